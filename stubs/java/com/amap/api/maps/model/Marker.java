// Stand-in for AMap's Marker: a marker on the map, made by AMap.addMarker from its options.
package com.amap.api.maps.model;

public class Marker {
    private final MarkerOptions options;
    private final Runnable remover;

    /** Made by the map; remover takes the marker and its view off the map. */
    public Marker(MarkerOptions options, Runnable remover) {
        this.options = options;
        this.remover = remover;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void remove() {
        remover.run();
    }
}
