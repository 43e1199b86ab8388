// Stand-in for AMap's map controller (a renderer): keeps the markers, polylines and camera that
// MapView shows, applies camera updates at once and reports them to the camera listener on the
// main Looper; marker icon taps go to the marker-click listener, and show the marker's title when
// there is none or it returns false.
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final Map<Marker, ImageView> markers = new LinkedHashMap<Marker, ImageView>();
    final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
    private float minZoom = 3, maxZoom = 20;
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerListener;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoomLevel(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoomLevel(float zoom) {
        maxZoom = zoom;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Projection(camera, at[0] + view.getWidth() / 2.0, at[1] + view.getHeight() / 2.0);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom + update.zoomBy : update.zoom;
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            target = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                    (b.southwest.longitude + b.northeast.longitude) / 2);
            int w = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
            int h = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
            double lngSpan = b.northeast.longitude - b.southwest.longitude;
            double latSpan = (b.northeast.latitude - b.southwest.latitude) / Math.cos(Math.toRadians(target.latitude));
            double span = Math.max(lngSpan / Math.max(1, w - 2 * update.padding),
                    latSpan / Math.max(1, h - 2 * update.padding));
            // The zoom comes from this stub's flat scale of 256 * 2^zoom pixels per 360 degrees,
            // with the latitude span stretched by 1/cos of the centre latitude, not from AMap's
            // Mercator projection. For example, 0.1 degrees of longitude over 1000 usable pixels
            // gives 1e-4 degrees per pixel and a zoom of log2(360 / 0.0256) ≈ 13.78 before
            // clamping. A single-point box has zero span and gets the max zoom.
            zoom = span > 0 ? (float) (Math.log(360 / (256 * span)) / Math.log(2)) : maxZoom;
        }
        setCamera(new CameraPosition(target, Math.max(minZoom, Math.min(maxZoom, zoom))), true);
    }

    /** The stand-in does not animate: the camera moves at once and reports like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Drags the map by a screen distance, as a finger does. */
    void scrollBy(float dx, float dy, boolean finished) {
        Projection p = getProjection();
        android.graphics.Point centre = p.toScreenLocation(camera.target);
        LatLng target = p.fromScreenLocation(new android.graphics.Point(Math.round(centre.x - dx), Math.round(centre.y - dy)));
        setCamera(new CameraPosition(target, camera.zoom), finished);
    }

    private void setCamera(final CameraPosition position, final boolean finished) {
        camera = position;
        view.showTitle(null);
        view.redraw();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener == null) return;
                cameraListener.onCameraChange(position);
                if (finished) cameraListener.onCameraChangeFinish(position);
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        final ImageView icon = new ImageView(view.getContext());
        final Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                view.removeView(icon);
                markers.values().remove(icon);
            }
        });
        if (options.getIcon() != null) options.getIcon().showIn(icon);
        icon.setContentDescription(options.getTitle());
        icon.setZ(options.getZIndex());
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.showTitle(markerListener == null || !markerListener.onMarkerClick(marker) ? marker : null);
            }
        });
        markers.put(marker, icon);
        view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMapScreenMarkers() {
        // Returns every added marker, even those outside the view, while AMap lists only the
        // markers currently on screen.
        return new ArrayList<Marker>(markers.keySet());
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options);
        polylines.add(line);
        view.redraw();
        return line;
    }

    /** The polylines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    public void clear() {
        for (ImageView icon : markers.values()) view.removeView(icon);
        markers.clear();
        polylines.clear();
        view.redraw();
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
