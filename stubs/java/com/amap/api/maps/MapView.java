// Stand-in for AMap's MapView (a renderer): child 0 is the map layer (plain ground, the polylines
// drawn around the camera target, the logo as its child 2); each marker is an ImageView child placed
// at its point, tapped to reach the marker-click listener; a tapped marker's title shows above it until
// the next tap or camera move; a finger drag moves the camera.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;

import java.util.Map;

public class MapView extends FrameLayout {
    private static final String CAMERA_KEY = "com.amap.api.maps.camera";
    private final AMap map;
    private final View lines;
    private final TextView title;
    private Marker titled;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FrameLayout layer = new FrameLayout(context);
        // The ground is a flat colour with no map tiles or labels, unlike AMap's MapView, which
        // draws the base map under the overlays.
        View ground = new View(context);
        ground.setBackgroundColor(0xfff2efe9);
        lines = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawPolylines(canvas);
            }
        };
        TextView logo = new TextView(context);
        logo.setText("高德地图");
        layer.addView(ground, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layer.addView(lines, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layer.addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
        addView(layer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        title = new TextView(context);
        title.setBackgroundColor(0xffffffff);
        title.setTextColor(0xff333333);
        title.setPadding(12, 6, 12, 6);
        title.setZ(100);
        title.setVisibility(GONE);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] c = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA_KEY);
        if (c != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(c[0], c[1]), (float) c[2]));
    }

    /** Nothing runs in the background while paused, so resume and pause have nothing to do. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.destroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = map.getCameraPosition();
        outState.putDoubleArray(CAMERA_KEY, new double[]{c.target.latitude, c.target.longitude, c.zoom});
    }

    /** Shows the marker's title above it, or hides the title shown when the marker is null or has none. */
    void showTitle(Marker marker) {
        titled = marker != null && marker.getTitle() != null ? marker : null;
        if (titled != null) title.setText(titled.getTitle());
        title.setVisibility(titled != null ? VISIBLE : GONE);
    }

    void redraw() {
        requestLayout();
        lines.invalidate();
    }

    private Projection localProjection() {
        return new Projection(map.getCameraPosition(), getWidth() / 2.0, getHeight() / 2.0);
    }

    private void drawPolylines(Canvas canvas) {
        Projection p = localProjection();
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.polylines) {
            Path path = new Path();
            for (LatLng ll : line.getPoints()) {
                Point at = p.toScreenLocation(ll);
                if (path.isEmpty()) path.moveTo(at.x, at.y);
                else path.lineTo(at.x, at.y);
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Projection p = localProjection();
        for (Map.Entry<Marker, ImageView> e : map.markers.entrySet()) {
            MarkerOptions o = e.getKey().getOptions();
            View v = e.getValue();
            if (o.getPosition() == null) continue;
            Point at = p.toScreenLocation(o.getPosition());
            int x = at.x - Math.round(o.getAnchorU() * v.getMeasuredWidth());
            int y = at.y - Math.round(o.getAnchorV() * v.getMeasuredHeight());
            v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
            if (e.getKey() == titled) {
                x = (v.getLeft() + v.getRight() - title.getMeasuredWidth()) / 2;
                title.layout(x, v.getTop() - title.getMeasuredHeight(), x + title.getMeasuredWidth(), v.getTop());
            }
        }
        if (titled != null && !map.markers.containsKey(titled)) showTitle(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only single-finger drags are handled: there is no pinch or double-tap zoom, rotation or
        // fling as in AMap's MapView. Each move or up event pans by the finger's offset since the
        // previous event, and only the up event reports the camera change as finished.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) showTitle(null);
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            map.scrollBy(event.getX() - lastX, event.getY() - lastY, action == MotionEvent.ACTION_UP);
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
