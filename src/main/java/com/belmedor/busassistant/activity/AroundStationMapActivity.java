/*
 * Map screen showing bus stations near the user. It centres on the current location and asks the
 * server for stations within 800 m of the WGS84 position, then draws markers converted from GPS to
 * the map's coordinates. When the camera stops, it derives a new centre from the progress image's
 * screen position, converts it back to WGS84, and queries again if it lies more than 500 m from
 * the last query centre. Tapping a station marker opens its detail screen, and the MapView
 * lifecycle calls are forwarded from the activity's.
 */
package com.belmedor.busassistant.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.info.LonLatInfo;
import com.belmedor.busassistant.info.StationInfo;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.LocationUtil;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.util.WGSTOGCJ02;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

/**附近的站点
 */
public class AroundStationMapActivity extends BaseActivity implements View.OnClickListener {
	private MapView mapView;
	private AMap aMap;
	private ImageView img_progress;

	private UiSettings mUiSettings;//定义一个UiSettings对象
	/**
	 * Longitude and latitude (WGS84) of the last query centre; each camera change measures its
	 * distance from here.
	 */
	private LonLatInfo tempCenterPoint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aroundstation_map);

		mapView = (MapView) findViewById(R.id.mapview);
		// The MapView must receive onCreate with the saved state before getMap is used in getView.
		mapView.onCreate(savedInstanceState);

		//隐藏高德地图右下logo
		((ViewGroup) mapView.getChildAt(0)).getChildAt(2).setVisibility(View.GONE);

		// getView has to run first because initEvent uses aMap and img_progress.
		getView();
		initEvent();
	}

	private void initEvent() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.location).setOnClickListener(this);//定位我的位置
		findViewById(R.id.btn_zoomin).setOnClickListener(this);//地图放大
		findViewById(R.id.btn_zoomout).setOnClickListener(this);//地图缩小

		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				// getLocationOnScreen gives the top-left corner of the progress image, and that
				// point is what gets turned into map coordinates.
				int[] location = new int[2];
				img_progress.getLocationOnScreen(location);
				int x = location[0];
				int y = location[1];
				Point screenPoint = new Point(x, y);
				LatLng gcjLatLng = aMap.getProjection().fromScreenLocation(screenPoint);//定位中心点转成经纬度
				//把GCJ02坐标转换为WGS84
				Map<String, Double> wgsMap = WGSTOGCJ02.gcj2wgs(gcjLatLng.longitude, gcjLatLng.latitude);
				LatLng latLng = new LatLng(wgsMap.get("lat"), wgsMap.get("lon"));
				// With the 500 threshold, a 300 m pan keeps the current markers, while a 600 m pan
				// moves the centre to the new point and reloads stations.
				double distance = LocationUtil.getDistance(tempCenterPoint.lng, tempCenterPoint.lat,
						latLng.longitude, latLng.latitude);
				//移动超过500米，则重新获取附近的公交站
				if (distance > 500) {
					tempCenterPoint = new LonLatInfo(latLng.longitude, latLng.latitude);
					queryNearStation(tempCenterPoint.lng, tempCenterPoint.lat);
				}
			}

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
			}
		});

		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// The own-location marker has no title, so tapping it does not navigate. Returning
				// false keeps the map's default marker-click handling.
				if (marker.getTitle() != null) {
					Intent intent = new Intent(context, StationDetailActivity.class);
					intent.putExtra("stationName", marker.getTitle());
					startActivity(intent);
				}
				return false;
			}
		});
		// The camera uses the GCJ-02 position, but the query uses the WGS84 one, because station
		// coordinates are treated as GPS and converted only for display.
		LatLonPoint mylocationPoint = new LatLonPoint(LocationUtil.geoPointGCJ02.lat, LocationUtil.geoPointGCJ02.lng);
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(mylocationPoint.getLatitude(), mylocationPoint.getLongitude()), 15));
		tempCenterPoint = new LonLatInfo(LocationUtil.geoPointWgs84.lng, LocationUtil.geoPointWgs84.lat);
		queryNearStation(tempCenterPoint.lng, tempCenterPoint.lat);
	}

	private void getView() {
		img_progress = (ImageView) findViewById(R.id.img_progress);

		aMap = mapView.getMap();
		//隐藏高德地图放大缩小按钮
		mUiSettings = aMap.getUiSettings();
		mUiSettings.setZoomControlsEnabled(false);//隐藏
		mUiSettings.setCompassEnabled(true);
		// Zoom is limited to levels 5 through 21.
		aMap.setMaxZoomLevel(21);
		aMap.setMinZoomLevel(5);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null)
			mapView.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	protected void addMarks(List<StationInfo> stations) {
		// Clearing first means each query result replaces the previous markers. The user's own
		// marker is then added again at the top.
		aMap.clear();
		//自已坐标
		aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
				.position(
						new CoordinateConverter(context)
								.from(CoordinateConverter.CoordType.GPS)
								.coord(new LatLng(LocationUtil.geoPointWgs84.lat, LocationUtil.geoPointWgs84.lng))
								.convert())
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_geo))
				.zIndex(9).draggable(true));
		// Each station marker's icon is a rendered view showing its name, and its title is the
		// station name that the click listener passes on.
		for (StationInfo s : stations) {
			aMap.addMarker(new MarkerOptions()
					.position(new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS)
							.coord(new LatLng(s.getLat(), s.getLng())).convert())
					.icon(BitmapDescriptorFactory.fromView(getView(s.getStationName(), context)))
					.title(s.getStationName())
					.zIndex(9).draggable(true));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			//回到我的位置
			case R.id.location:
				// Without a location fix there is nowhere to move, so the button does nothing.
				if (LocationUtil.geoPointGCJ02 != null) {
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(LocationUtil.geoPointGCJ02.getLat(), LocationUtil.geoPointGCJ02.getLng()), 15));
				}

				break;
			//地图放大
			case R.id.btn_zoomin:
				aMap.animateCamera(CameraUpdateFactory.zoomIn());
				break;
			//地图缩小
			case R.id.btn_zoomout:
				aMap.animateCamera(CameraUpdateFactory.zoomOut());
				break;

			case R.id.btn_back:
				finish();
				break;
		}
	}

	private void startLoadingAnimation() {
		// Spins around its own centre once every 1.2 s and repeats until stopAnimation clears it.
		RotateAnimation loadingAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		loadingAnim.setDuration(1200);
		loadingAnim.setInterpolator(new LinearInterpolator());
		loadingAnim.setRepeatCount(Animation.INFINITE);
		img_progress.setVisibility(View.VISIBLE);
		img_progress.startAnimation(loadingAnim);
	}

	private void stopAnimation() {
		img_progress.clearAnimation();
		// INVISIBLE rather than GONE keeps the view in the layout, so its screen position stays
		// usable as the centre point for camera changes.
		img_progress.setVisibility(View.INVISIBLE);
	}

	/**
	 * 获取附近的公交站
	 *
	 * @param lng
	 * @param lat
	 */
	private void queryNearStation(Double lng, Double lat) {
		AjaxParams params = new AjaxParams();
		params.put("lng", lng.toString());
		params.put("lat", lat.toString());
		// The search radius in metres; it is larger than the 500 m re-query distance, so
		// neighbouring result areas overlap.
		params.put("len", "800");   //查询范围 m
		HttpUtils.getSington(context).post(ServerURL.url_getNearStation, params, new HttpUtils.ResultCallBack() {
			@Override
			public void onSuccess(Object result) {
				// The spinner is stopped on both success and failure before anything else happens.
				stopAnimation();
				try {
					ArrayList<StationInfo> dataList = new Gson().fromJson(result.toString(), new TypeToken<List<StationInfo>>() {
					}.getType());
					// A null or empty result leaves the existing markers unchanged rather than
					// clearing the map.
					if (null != dataList && dataList.size() > 0) {
						addMarks(dataList);
					}
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					// Malformed JSON is reported with the "empty" message instead of the network
					// error message.
					showShortToast(getString(R.string.empty_msg));
				}
			}

			@Override
			public void onStart() {
				startLoadingAnimation();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(context, context.getString(R.string.net_error), Toast.LENGTH_SHORT).show();
				stopAnimation();
			}
		});
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity directly and consumes the event; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	// 生成显示站名的 marker View
	public static View getView(String str, Context context) {
		// Inflated with no parent, then measured as unspecified and laid out at its measured size,
		// so it has real dimensions when the map draws it into a marker bitmap.
		View markerFrame = LayoutInflater.from(context).inflate(R.layout.station_marker, null);//设置气泡的布局文件
		((TextView) markerFrame.findViewById(R.id.textView)).setText(str);
		markerFrame.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		markerFrame.layout(0, 0, markerFrame.getMeasuredWidth(), markerFrame.getMeasuredHeight());
		return markerFrame;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map's own state is saved alongside the activity state so onCreate can restore it.
		mapView.onSaveInstanceState(outState);
	}

}
