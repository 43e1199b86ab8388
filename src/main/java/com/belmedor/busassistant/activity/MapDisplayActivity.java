/*
 * Shows an AMap map in one of two modes chosen by the integer "flag" extra: 3 draws a transit
 * route passed as serialized SinglePath segments, and 4 lets the user pan the map to pick a point
 * whose address is reverse-geocoded. onCreate sets up the views, reads the intent and queues the
 * mode's work on uiHandler, so drawing or picking runs after onCreate returns. In pick mode each
 * camera stop sends an async reverse-geocode query. onRegeocodeSearched stores the latest
 * successful result as the tag of tvAddress, and the submit button reads that tag to hand a
 * TrafficInfo to TransferActivity. The MapView lifecycle calls are forwarded from the activity's
 * own.
 */
package com.belmedor.busassistant.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.ActivityStackControlUtil;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.info.LonLatInfo;
import com.belmedor.busassistant.info.SinglePath;
import com.belmedor.busassistant.info.TrafficInfo;
import com.belmedor.busassistant.util.AppUtil;
import com.belmedor.busassistant.util.LocationUtil;
import com.belmedor.busassistant.util.ToastUtils;
import com.belmedor.busassistant.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class MapDisplayActivity  extends BaseActivity implements View.OnClickListener,
		GeocodeSearch.OnGeocodeSearchListener {
	/**
	 * Kept from initEvent so uiHandler can read the "paths" extra when its message is handled.
	 */
	private Intent intent;
	private MapView mapView = null;
	private AMap aMap;
	private UiSettings mUiSettings;
	/**
	 * Mode from the "flag" extra; any value other than 3 or 4, including the default -1, leaves
	 * only the base map and the location marker.
	 */
	private int flag;
	// 显示地图需要的变量
	private GeocodeSearch geocoderSearch;// 地址解析
	/**
	 * Shows the picked address; its tag carries the RegeocodeResult that produced the text, or
	 * null when the last lookup failed.
	 */
	private TextView tvAddress;
	private TextView tvTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_display);
		mapView = (MapView) findViewById(R.id.mapview);// 找到地图控件
		mapView.onCreate(savedInstanceState);// 必须要写
		getViews();
		initEvent();
		// Marks the current GCJ-02 position, anchored at the icon centre;
		// LocationUtil.geoPointGCJ02 must already be set here, since it is read without the null
		// check that the location button uses.
		aMap.addMarker(new MarkerOptions()
				.position(
						new LatLng(LocationUtil.geoPointGCJ02.lat
								.doubleValue(),
								LocationUtil.geoPointGCJ02.lng
										.doubleValue()))
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.icon_geo))
				.anchor(0.5f, 0.5f));
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onPause() {
		super.onPause();
		// AMap's MapView needs each activity lifecycle callback forwarded to keep its rendering in
		// step with the activity.
		mapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	/**
	 * 方法必须重写
	 *
	 * @param outState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Adds nothing beyond the base class; the map's saved state reaches it through
	 * mapView.onCreate in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void getViews() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		// Must run before initEvent, because the mode handlers and onCreate's marker use aMap, and
		// initEvent writes to tvTitle.
		aMap = mapView.getMap();
		mUiSettings = aMap.getUiSettings();
		mUiSettings.setZoomControlsEnabled(false);
		mUiSettings.setCompassEnabled(true);
		// Zoom is clamped to levels 5 through 21, so the custom zoom buttons stop at these limits.
		aMap.setMaxZoomLevel(21f);
		aMap.setMinZoomLevel(5f);

		ViewGroup group = (ViewGroup) mapView.getChildAt(0);
		// 隐藏地图logo
		group.getChildAt(2).setVisibility(View.GONE);
	}

	@SuppressLint("NewApi")
	private void initEvent() {
		intent = getIntent();
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		findViewById(R.id.location).setOnClickListener(this);
		flag = intent.getIntExtra("flag", -1);
		switch (flag) {

		case 3:// 换乘地图
			tvTitle.setText("换乘");
			findViewById(R.id.img_center).setVisibility(View.GONE);
			// Posted rather than run inline, so the route drawing executes on the main looper
			// after onCreate finishes.
			uiHandler.sendEmptyMessage(3);
			break;
		case 4:// 地图选点
			tvTitle.setText("地图选点");
			findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);
			findViewById(R.id.img_center).setVisibility(View.VISIBLE);
			uiHandler.sendEmptyMessage(4);

		}

	}

	/**
	 * Created on the main thread, so messages 3 and 4 are handled there; each what value repeats
	 * the flag that queued it.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				// Unchecked cast of the serialized extra; the caller must put an ArrayList of
				// SinglePath under "paths".
				ArrayList<SinglePath> paths = (ArrayList<SinglePath>) intent.getSerializableExtra("paths");
				drawtransitOnMap(paths);
				break;
			case 4:
				selectPoiOnMap();
				break;

			}
		}
	};

	/**
	 * 地图选点
	 */
	private void selectPoiOnMap() {
		// Adds the hint label at full width to view_layout, centres the camera on the current
		// position at zoom 15, and starts a reverse-geocode there so an address shows before any
		// drag.
		LinearLayout layout = (LinearLayout) findViewById(R.id.view_layout);
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tv.setTextColor(getResources().getColor(R.color.white));
		tv.setText("拖动地图选择位置");
		tv.setBackground(getResources().getDrawable(
				R.drawable.theme_map_more_background));
		layout.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LonLatInfo lonlat = LocationUtil.geoPointGCJ02;
		LatLonPoint lp = new LatLonPoint(lonlat.lat, lonlat.lng);
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lp
				.getLatitude(), lp.getLongitude()), 15));
		// 构造 GeocodeSearch 对象，并设置监听。
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		// 逆地理编码查询条件：逆地理编码查询的地理坐标点、查询范围、坐标类型。
		LatLonPoint latLonPoint = new LatLonPoint(lp.getLatitude(),
				lp.getLongitude());
		// Radius 200 with AMap coordinates; the same query shape is reused after each drag.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);
		// 异步查询
		geocoderSearch.getFromLocationAsyn(query);

		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cameraposition) {
			}

			@Override
			public void onCameraChangeFinish(CameraPosition cameraposition) {
				LatLng latlng = cameraposition.target;
				LatLonPoint latLonPoint = new LatLonPoint(latlng.latitude,
						latlng.longitude);
				RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
						GeocodeSearch.AMAP);
				geocoderSearch.getFromLocationAsyn(query);
			}
		});

		tvAddress = (TextView) findViewById(R.id.tv_address);
		Button btn_submit = (Button) findViewById(R.id.btn_submit);

		// 0, which is also the default, sends the pick to TransferActivity as the start; any other
		// value sends it as the end.
		final int startOrEnd = intent.getIntExtra("startorend", 0);
		// 提交按钮监听
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while the label still shows the loading text.
				if (tvAddress.getText().toString().equals("获取位置信息中...")) {

					return;
				}

				RegeocodeResult tagResult = (RegeocodeResult) tvAddress
						.getTag();
				// A null tag means no lookup has succeeded yet or the last one failed.
				if (tagResult==null) {
					ToastUtils.showShort("未查询出结果，请手动输入！");
					return;
				}
				TrafficInfo info = new TrafficInfo();
				info.setId(1234);
				info.setName(tagResult.getRegeocodeAddress().getFormatAddress());
				// Coordinates come from the query point, which is the camera target the user
				// stopped on, not from the geocoded address. They are converted to Mercator, the
				// same form drawtransitOnMap converts back from.
				LatLonPoint lonLat = tagResult.getRegeocodeQuery().getPoint();
				LonLatInfo mercator = AppUtil.lonLat2Mercator(lonLat.getLongitude(),
						lonLat.getLatitude());
				info.setLng(mercator.lng);
				info.setLat(mercator.lat);
				// Requires a TransferActivity in ActivityStackControlUtil's stack, since the
				// lookup's result is cast and used without a check.
				if (startOrEnd == 0) {
					((TransferActivity) ActivityStackControlUtil
							.getActivityStackControlUtil().getActivity(
							TransferActivity.class)).setStart(info);
				} else {
					((TransferActivity) ActivityStackControlUtil
							.getActivityStackControlUtil().getActivity(
							TransferActivity.class)).setEnd(info);
				}

				// 关闭界面
				finish();
				// Also finishes TransferChooseActivity through the stack utility.
				ActivityStackControlUtil.getActivityStackControlUtil()
						.finishActivity(TransferChooseActivity.class);
			}
		});
	}

	/**
	 * 显示换乘的路线
	 *
	 * @param paths
	 */
	private void drawtransitOnMap(ArrayList<SinglePath> paths)
	{
		// Accumulates every segment point so the camera can fit the whole route at the end.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		for (int i = 0; i < paths.size(); i++) {
			SinglePath path = paths.get(i);
			List<LatLng> latLngs = new ArrayList<LatLng>();
			// Each path needs at least one point, because its marker is placed at latLngs.get(0).
			for (int j = 0; j < path.points.size(); j++) {
				LonLatInfo point = path.points.get(j);

				// Points arrive in Mercator and are converted to lon/lat; LatLng takes latitude
				// first.
				LonLatInfo info = AppUtil.Mercator2lonLat(point.lng, point.lat);
				LatLng latlonTmp = new LatLng(info.lat.doubleValue(), info.lng.doubleValue());
				latLngs.add(latlonTmp);
				builder.include(latlonTmp);
			}

			// Walking segments are drawn in green and others in line_color, all at width 10.
			aMap.addPolyline(new PolylineOptions().width(10).color(
					getResources().getColor(
							path.isWalking ? R.color.green
									: R.color.line_color)).addAll(latLngs));
			// Icon for the segment's first point: the start bubble for segment 0 whatever its
			// type, otherwise step for walking, bus for lineType 0 and metro for any other
			// lineType. For example, walk, bus (lineType 0) and subway (lineType 1) give start,
			// bus and metro.
			int img = 0;
			// 起点
			if (i ==0) {
				img = R.drawable.bubble_start;
			}
			else if(path.isWalking)
			{
				img = R.drawable.step;
			}
			else if(path.lineType == 0){
				img = R.drawable.bus;
			}
			else {
				img = R.drawable.metro;
			}
			aMap.addMarker(new MarkerOptions()
					.position(
							new LatLng(latLngs.get(0).latitude, latLngs.get(0).longitude))
					.icon(BitmapDescriptorFactory.fromResource(img)).zIndex(9)
					.draggable(true));
			// 终点
			if ( i  == paths.size() - 1) {
				LonLatInfo end = AppUtil.Mercator2lonLat(path.endPoint.lng, path.endPoint.lat);
				aMap.addMarker(new MarkerOptions()
						.position(
								new LatLng(end.lat.doubleValue(),end.lng.doubleValue()) )
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.bubble_end)).zIndex(9)
						.draggable(true));
			}
		}
		// Fits all route points with padding 30; moveCamera jumps without animation.
		aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
				30));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.btn_zoomin:
			aMap.animateCamera(CameraUpdateFactory.zoomIn());
			break;

		case R.id.btn_zoomout:
			aMap.animateCamera(CameraUpdateFactory.zoomOut());
			break;
		case R.id.location:
			// Without a known location, the button does nothing.
			if (LocationUtil.geoPointGCJ02 != null) {
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						LocationUtil.geoPointGCJ02.getLat()
								.doubleValue(),
						LocationUtil.geoPointGCJ02.getLng()
								.doubleValue()), 15));
			}
			break;
		}
	}

	// 自定义marker样式

	BitmapDescriptor initButton(String text, int textSize) {

		// Builds a marker icon from a button whose text is stacked one character per line. For
		// "AB" the loop yields "A\nB\n", and trim drops the trailing newline, leaving "A\nB". The
		// 18dp max width keeps one character per row.
		Button button = new Button(context);
		button.setBackgroundResource(R.drawable.map_popup_top_transparent);
		String name = "";
		for (int i = 0; i < text.length(); i++) {
			name = name.concat(text.substring(i, i + 1)).concat("\n");
		}
		button.setText(name.trim());
		button.setPadding(3, 11, 3, 3);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		button.setMaxWidth(AppUtil.dip2px(context, 18f));
		return ViewUtil.getBitmapFromView(button);

	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Only result code 1000 with a non-empty formatted address is shown and kept as the tag.
		// Anything else shows the failure text and clears the tag, so submit refuses it.
		if (rCode == 1000) {
			String address = result.getRegeocodeAddress().getFormatAddress();
			if (!TextUtils.isEmpty(address)) {
				tvAddress.setText(address);
				tvAddress.setTag(result);

			} else {
				tvAddress.setText("未查询出信息");
				tvAddress.setTag(null);
			}
		} else {
			tvAddress.setText("未查询出信息");
			tvAddress.setTag(null);
		}
	}
}
