// Stand-in for AMap's Projection: screen points <-> GCJ-02 points around the camera target, with a
// linear scale of 256 * 2^zoom pixels per 360 degrees of longitude (latitude shrunk by cos(lat)).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private final CameraPosition camera;
    private final double centreX, centreY;

    /** centreX/centreY: the map view's centre on the screen. */
    Projection(CameraPosition camera, double centreX, double centreY) {
        this.camera = camera;
        this.centreX = centreX;
        this.centreY = centreY;
    }

    static double degreesPerPixel(float zoom) {
        return 360.0 / (256 * Math.pow(2, zoom));
    }

    private double latDegreesPerPixel() {
        return degreesPerPixel(camera.zoom) * Math.cos(Math.toRadians(camera.target.latitude));
    }

    public LatLng fromScreenLocation(Point p) {
        return new LatLng(camera.target.latitude - (p.y - centreY) * latDegreesPerPixel(),
                camera.target.longitude + (p.x - centreX) * degreesPerPixel(camera.zoom));
    }

    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(centreX + (p.longitude - camera.target.longitude) / degreesPerPixel(camera.zoom)),
                (int) Math.round(centreY - (p.latitude - camera.target.latitude) / latDegreesPerPixel()));
    }
}
