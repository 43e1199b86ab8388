// Stand-in for AMap's navigation view (a renderer): shows the engine's state and guidance text and
// an exit button that reports onNaviCancel to its AMapNaviViewListener.
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Unlike AMap's navigation view, which draws the route on a map, this stub shows only guidance
 * text and an exit button, and its onResume and onPause do nothing.
 */
public class AMapNaviView extends FrameLayout {
    private final TextView guidance;
    private AMapNaviViewListener viewListener;
    private final AMapNaviListener naviListener = new AMapNaviListener() {
        @Override
        public void onInitNaviSuccess() {
        }

        @Override
        public void onCalculateRouteSuccess() {
            guidance.setText("路线规划成功");
        }

        @Override
        public void onCalculateRouteFailure(int errorCode) {
            guidance.setText("路线规划失败");
        }

        @Override
        public void onGetNavigationText(String text) {
            guidance.setText(text);
        }
    };

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        guidance = new TextView(context);
        guidance.setText("路线规划中...");
        Button exit = new Button(context);
        exit.setText("退出导航");
        exit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewListener != null) viewListener.onNaviCancel();
            }
        });
        addView(guidance, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        addView(exit, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        viewListener = listener;
    }

    public void onCreate(Bundle savedInstanceState) {
        AMapNavi.getInstance(getContext()).addAMapNaviListener(naviListener);
    }

    /** Nothing runs in the background while paused, so resume and pause have nothing to do. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        AMapNavi.getInstance(getContext()).removeAMapNaviListener(naviListener);
    }
}
