/*
 * Builds a first-run guide overlay that is recorded in preferences, and turns a TextView over a
 * drawable into an AMap marker icon through BitmapDescriptorFactory.fromView.
 */
package com.belmedor.busassistant.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;

import java.util.List;

/**
 * 视图工具: 首次使用引导图、车辆图标、视图转地图标记
 */
public class ViewUtil {

    /** 首次进入时在 rootViewId(FrameLayout/RelativeLayout)上逐张覆盖引导图, 点击翻页, 看完后记入 prefKey */
    public static void setGuidImage(Activity activity, int rootViewId, final List<Integer> drawableIds, final String prefKey) {
        final CollectRms crm = new CollectRms(activity);
        if (crm.loadConfigData(prefKey, false) || drawableIds.isEmpty()) {
            return;
        }
        final ViewGroup root = (ViewGroup) activity.findViewById(rootViewId);
        final ImageView guide = new ImageView(activity);
        guide.setScaleType(ImageView.ScaleType.FIT_XY);
        guide.setImageResource(drawableIds.get(0));
        // The tag holds the index of the image shown, starting at 0; each click advances it.
        guide.setTag(0);
        guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int next = (Integer) guide.getTag() + 1;
                if (next < drawableIds.size()) {
                    guide.setTag(next);
                    guide.setImageResource(drawableIds.get(next));
                } else {
                    // The flag is saved only after the last image is dismissed, so leaving midway
                    // shows the guide again next time.
                    root.removeView(guide);
                    crm.saveConfigData(prefKey, true);
                }
            }
        });
        // Added last and sized to match the parent, so in a FrameLayout it covers the existing
        // children.
        root.addView(guide, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** 车辆图标, text(满载率)显示在图标上 */
    public static View getView(String text, Context context, int drawableRes) {
        TextView view = new TextView(context);
        view.setBackgroundResource(drawableRes);
        view.setGravity(Gravity.CENTER);
        // The size is 10 sp, and the text is white and centred over the background drawable.
        view.setTextSize(10);
        view.setTextColor(Color.WHITE);
        view.setText(text);
        return view;
    }

    public static BitmapDescriptor getBitmapFromView(String text, Context context, int drawableRes) {
        return getBitmapFromView(getView(text, context, drawableRes));
    }

    public static BitmapDescriptor getBitmapFromView(View view) {
        // The view is rendered into the marker bitmap, so its text and background must be set
        // before this call.
        return BitmapDescriptorFactory.fromView(view);
    }
}
