/*
 * Shows a walking navigation screen: onCreate binds the AMapNaviView, forwards the saved state to
 * it and registers this activity with the AMapNavi instance, whose callbacks then drive the flow.
 * Once navigation has initialised, the start and end points from the launching intent are used to
 * plan a walking route. A planned route starts GPS navigation, and a failed plan shows a toast.
 * Spoken guidance text goes to the app's speech synthesizer, and cancelling navigation closes the
 * screen. The view's lifecycle calls follow the activity's, and onDestroy unregisters this
 * listener before destroying the navigator.
 */
package com.belmedor.publicxing.gaode;

import android.os.Bundle;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.NaviLatLng;
import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;

/**
 * 步行导航: 规划从 "mStartLatlng" 到 "mEndLatlng" (NaviLatLng, GCJ-02) 的步行路线并开始导航
 */
public class GaoDeBasicWalkNaviActivity extends BaseActivity implements AMapNaviListener, AMapNaviViewListener {
	private AMapNaviView naviView;
	private AMapNavi aMapNavi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gaode_walk_navi);
		naviView = (AMapNaviView) findViewById(R.id.navi_view);
		naviView.onCreate(savedInstanceState);
		naviView.setAMapNaviViewListener(this);
		aMapNavi = AMapNavi.getInstance(getApplicationContext());
		aMapNavi.addAMapNaviListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		naviView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		naviView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		naviView.onDestroy();
		aMapNavi.removeAMapNaviListener(this);
		aMapNavi.destroy();
	}

	@Override
	public void onInitNaviSuccess() {
		NaviLatLng from = getIntent().getParcelableExtra("mStartLatlng");
		NaviLatLng to = getIntent().getParcelableExtra("mEndLatlng");
		aMapNavi.calculateWalkRoute(from, to);
	}

	@Override
	public void onCalculateRouteSuccess() {
		aMapNavi.startNavi(NaviType.GPS);
	}

	@Override
	public void onCalculateRouteFailure(int errorCode) {
		showShortToast("步行路线规划失败");
	}

	@Override
	public void onGetNavigationText(String text) {
		AppContext.mSpeechSynthesizer.speak(text);
	}

	@Override
	public void onNaviCancel() {
		finish();
	}
}
