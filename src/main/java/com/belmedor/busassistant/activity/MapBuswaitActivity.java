/*
 * Shows one bus line's route for one direction on an AMap map, with a horizontal strip of its
 * stations, and redraws the live bus positions every 15 seconds. onCreate sets up the map and
 * views, then initEvent reads the line and starting direction from the Intent and calls
 * updateList. updateList fills the header, the strip and the route drawing, then starts
 * getBusState, whose reply (success or failure) calls poll. poll queues a handler message that
 * calls getBusState again. The fields isUpDown, selection, selectmarker and busMarkers are shared
 * by the direction switch, the station adapter and the polling chain.
 */
package com.belmedor.busassistant.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.info.BusState;
import com.belmedor.busassistant.info.LineInfo;
import com.belmedor.busassistant.info.LineStationInfo;
import com.belmedor.busassistant.util.AppUtil;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.LocationUtil;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

/**
 * 路线详情
 */
public class MapBuswaitActivity extends BaseActivity implements View.OnClickListener {

	private MapView mapView=null;
	private AMap aMap;
	private UiSettings mUiSettings;

	private RecyclerView recyclerView_one;

	private ArrayList<LineStationInfo> selectStations;

	private Handler handler;

	private Marker selectmarker;
	private LineInfo lineInfo;
	private TextView tvTitle;
	private TextView tv_orientation;

	private Intent intent;
	private int isUpDown;
	private TextView tv_timeS;
	private TextView tv_timeE;
	private TextView tv_msg;

	private ImageButton btnChange;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_buswait);
		mapView = this.findViewById(R.id.mapview);
		// MapView needs every lifecycle call forwarded (onCreate, onResume, onPause, onDestroy),
		// as the overrides below do, or the map does not render or release its resources.
		mapView.onCreate(savedInstanceState);
		((ViewGroup)mapView.getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
		getViews();
		initEvent();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Dropping queued refreshes here ends the polling chain; a reply already in flight is
		// stopped by the isDestroyed check in poll.
		if (handler != null) {
			handler.removeMessages(0);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * 初始化AMap对象
	 */
	private void getViews() {
		aMap = mapView.getMap();
		mUiSettings = aMap.getUiSettings();
		mUiSettings.setZoomControlsEnabled(false);
		mUiSettings.setCompassEnabled(true);
		aMap.setMaxZoomLevel(21);
		aMap.setMinZoomLevel(5);
		
		tvTitle = findViewById(R.id.tv_title);
		
		tv_orientation = findViewById(R.id.tv_orientation);
		tv_timeS = findViewById(R.id.tv_timeS);
		tv_timeE = findViewById(R.id.tv_timeE);
		tv_msg = findViewById(R.id.tv_msg);
		btnChange = findViewById(R.id.btn_change);
		recyclerView_one = findViewById(R.id.recyclerView_one);
		// mutate() gives this view its own drawable copy, so the alpha of 180 (of 255) does not
		// leak to other views that share the same background resource.
		recyclerView_one.getBackground().mutate().setAlpha(180);
		LinearLayout top_layout = findViewById(R.id.top_layout);
		top_layout.getBackground().mutate().setAlpha(180);

		// Recyclerview 水平的横向列表
		recyclerView_one.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView_one.setLayoutManager(linearLayoutManager);
		
	}
	@SuppressLint("NewApi") 
	private void initEvent() {
		// Any message re-fetches bus positions. getBusState schedules the next message after every
		// reply, until the screen is closed.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				getBusState();
			}
		};
		
		intent = getIntent();
        findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		findViewById(R.id.location).setOnClickListener(this);
		btnChange.setOnClickListener(this);

		lineInfo = (LineInfo) intent.getSerializableExtra("lineInfo");
		isUpDown = intent.getIntExtra("isUpDown", 0);

		switch (isUpDown) {
		case 0:
			selectStations = lineInfo.upStations;
			break;
		case 1:
			selectStations = lineInfo.downStations;
			break;

		default:
			break;
		}
		// When only one direction has stations, the toggle is hidden and isUpDown is forced to the
		// direction that exists, overriding the Intent value.
		if (lineInfo.upStations != null && lineInfo.downStations == null) {
			btnChange.setVisibility(View.INVISIBLE);
			isUpDown = 0;
		}
		if (lineInfo.upStations == null && lineInfo.downStations != null) {
			btnChange.setVisibility(View.INVISIBLE);
			isUpDown = 1;
		}
		tvTitle.setText(lineInfo.lineName);
		// updateList picks selectStations again from the direction, so the switch above only
		// chooses the starting direction.
		updateList(isUpDown);
	}
	protected void updateList(int direction) {
		// Clears the strip highlight and the picked-station marker, because indexes from the old
		// direction would point at different stations.
		selection = -1;
		if (selectmarker != null) {
			selectmarker.remove();
		}

		selectStations = direction == 0 ? lineInfo.upStations : lineInfo.downStations;
		// updown 上下行
		if (direction==0) {
			// A time span such as "06:00-22:00" splits into two parts and fills both labels; any
			// other part count hides both labels.
			String[] times = lineInfo.up_time.split("-");
			if (times.length == 2) {
				tv_timeS.setVisibility(View.VISIBLE);
				tv_timeE.setVisibility(View.VISIBLE);
				tv_timeS.setText(times[0]);
				tv_timeE.setText(times[1]);
			}else {
				tv_timeS.setVisibility(View.GONE);
				tv_timeE.setVisibility(View.GONE);
			}
			tv_msg.setText("全程" + selectStations.size() + "站  " + lineInfo.getPriceString(lineInfo.up_pay));
		}else {
			String[] times = lineInfo.down_time.split("-");
			if (times.length == 2) {
				tv_timeS.setVisibility(View.VISIBLE);
				tv_timeE.setVisibility(View.VISIBLE);
				tv_timeS.setText(times[0]);
				tv_timeE.setText(times[1]);
			}else {
				tv_timeS.setVisibility(View.GONE);
				tv_timeE.setVisibility(View.GONE);
			}
			tv_msg.setText("全程" + selectStations.size() + "站  " + lineInfo.getPriceString(lineInfo.down_pay));
		}
		
		// Needs at least one station: shows first → last, and a single-station list shows the same
		// name twice.
		tv_orientation.setText(selectStations.get(0).stationName + "→" + selectStations.get(selectStations.size() - 1).stationName);

		// A new adapter is built on each direction change instead of swapping the list in the old
		// one.
		StationRecyclerAdapter adapter = new StationRecyclerAdapter(selectStations);
		recyclerView_one.setAdapter(adapter);
		
		drawBusWaitOnMap(selectStations);
		
		// getBusState reads the field isUpDown, not direction, so callers must set the field
		// first.
		getBusState();
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_change:
			isUpDown = isUpDown == 0 ? 1 : 0;
			updateList(isUpDown);
			break;
		case R.id.btn_zoomin:
			aMap.animateCamera(CameraUpdateFactory.zoomIn());
			break;
		case R.id.btn_zoomout:
			aMap.animateCamera(CameraUpdateFactory.zoomOut());
			break;
		case R.id.location:
			if(LocationUtil.geoPointGCJ02!=null) {
				// The stored fix is already in GCJ-02, so it is used without the GPS conversion
				// that station coordinates get.
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LocationUtil.geoPointGCJ02.getLat(), LocationUtil.geoPointGCJ02.getLng()), 15));
			}            
			break;
		default:
			break;
		}
	}
	
	public void getBusState() {
		AjaxParams params = new AjaxParams();
		params.put("lineNo", lineInfo.lineNo);
		// Direction is sent as text, "0" for up and "1" for down, matching the stationlist choice
		// in updateList.
		params.put("isUpDown",""+isUpDown);
		HttpUtils.getSington(context).post(ServerURL.url_getBusWaiting, params, new HttpUtils.ResultCallBack() {
			
			@Override
			public void onSuccess(Object t) {
				try {
					Gson gson = new Gson();
					// The response must be a JSON array of BusState. A parse or update exception
					// keeps the buses drawn last; the next refresh is still scheduled.
					ArrayList<BusState> busStates=gson.fromJson(t.toString(), new TypeToken<ArrayList<BusState>>(){}.getType());
					busStateUpdate(busStates);
				} catch (Exception e) {
					e.printStackTrace();
				}
				poll();
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				poll();
			}
		});
	}

	/** Next refresh in 15 s, replacing a pending one so a direction switch keeps one chain; none once the screen is destroyed. */
	private void poll() {
		if (!isDestroyed()) {
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, 15000);
		}
	}
	
	/**
	 * Index of the highlighted station in the strip, or -1 for none; written by the row click
	 * listener and by updateList, read when rows are bound.
	 */
	int selection = -1;
	public class StationRecyclerAdapter extends RecyclerView.Adapter<StationRecyclerAdapter.MyViewHolder> {

		/**
		 * Holds the list passed in, so it keeps showing one direction even after the activity's
		 * field changes.
		 */
		private ArrayList<LineStationInfo> selectStations;
		
		public StationRecyclerAdapter(ArrayList<LineStationInfo> selectStations) {
			this.selectStations = selectStations;
		}

		private LayoutInflater mInflater = LayoutInflater.from(context);

		class MyViewHolder extends RecyclerView.ViewHolder {
			public TextView item_tv;

			public MyViewHolder(View itemView) {
				super(itemView);
				item_tv = (TextView) itemView.findViewById(R.id.item_tv);
			}

		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = mInflater.inflate(R.layout.item_recycler_layout, parent, false);
			MyViewHolder holder = new MyViewHolder(view);
			return holder;
		}

		@SuppressLint("NewApi") 
		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			// ASCII and full-width parentheses become the vertical-form brackets ︵ and ︶, so they
			// sit upright when the name is laid out as a column.
			String label = selectStations.get(position).stationName.trim().replace("(", "︵").replace(")", "︶").replace("（", "︵").replace("）", "︶");
			holder.item_tv.setText(label);
			// 根据条目 长度进行设置 控件样式
			setTvStyleByTextCount(holder.item_tv ,  label.length(), holder.item_tv.getMaxLines());

			// Only the row at selection gets the theme color; every other row is reset, because
			// recycled holders may still carry the old color.
			if (selection == position) {
				holder.item_tv.setTextColor(context.getResources().getColor(R.color.theme_color));
			}else {
				holder.item_tv.setTextColor(context.getResources().getColor(R.color.text_color_default));
			}
			holder.item_tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Only one picked-station marker exists at a time: the old one is removed
					// before the new one is added.
					if (selectmarker != null) {
						selectmarker.remove();
					}
					selection = position;
					LineStationInfo lineStationInfo = selectStations.get(position);
					// Station coordinates are stored as GPS and are converted to AMap's coordinate
					// system before they are used as a map position.
					selectmarker = aMap.addMarker(new MarkerOptions()
							.position(new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS).coord(new LatLng(lineStationInfo.lat, lineStationInfo.lng)).convert())
							.anchor(0.5f, 1f).zIndex(9.0f).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_locate)).draggable(true));

					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS).coord(new LatLng(lineStationInfo.lat, lineStationInfo.lng)).convert(), 15));

					// Rebinds every row so the old highlight clears and the new one shows.
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getItemCount() {
			return selectStations.size();
		}

	}


	private void drawBusWaitOnMap(ArrayList<LineStationInfo> sList) {
		
		// Removes every overlay on the map, including station markers, the route line and bus
		// markers from earlier calls, so switching direction never leaves the other route on
		// screen.
		aMap.clear();
		// Own position, once a location fix exists.
		if (LocationUtil.geoPointGCJ02 != null) {
			aMap.addMarker(new MarkerOptions()
			.position(new LatLng(LocationUtil.geoPointGCJ02.lat, LocationUtil.geoPointGCJ02.lng))
			.zIndex(9.0f)
			.icon(BitmapDescriptorFactory
				
			.fromResource(R.drawable.icon_geo)).anchor(0.5f, 0.5f));
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		List<LatLng> points=new ArrayList<LatLng>();
		// Converts each station once per use; the converted points keep station order, so the
		// polyline follows the route in sequence.
		for (LineStationInfo stationInfo : sList) {
			points.add(new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS).coord(new LatLng(stationInfo.lat, stationInfo.lng)).convert());
			builder.include(new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS).coord(new LatLng(stationInfo.lat, stationInfo.lng)).convert());
		}

		PolylineOptions mPolylineOptionsback = new PolylineOptions().width(10).color(getResources().getColor(R.color.line_color)).addAll(points);
		aMap.addPolyline(mPolylineOptionsback);

		// Needs a non-empty list. The start and end stations each get two markers: a bubble icon
		// and a vertical name label. Anchor (0.5, 0) hangs the label below the point.
		LatLng startP=points.get(0);
		aMap.addMarker(
				new MarkerOptions().position(startP).icon(BitmapDescriptorFactory.fromResource(R.drawable.bubble_start)).zIndex(9.0f).draggable(true).title(sList.get(0).stationName));
		
		aMap.addMarker(
				new MarkerOptions()
				.position(startP)
				.anchor(0.5f, 0)
				.icon(initButton(sList.get(0).stationName, 13))
				.zIndex(9.0f)
				.draggable(true));

		LatLng lastP=points.get(points.size()-1);
		aMap.addMarker(new MarkerOptions().position(lastP).icon(BitmapDescriptorFactory.fromResource(R.drawable.bubble_end)).zIndex(9.0f).draggable(true).title(sList.get(sList.size()-1).stationName));
		aMap.addMarker(new MarkerOptions().position(lastP).anchor(0.5f, 0).icon(initButton(sList.get(sList.size()-1).stationName, 13)).zIndex(9.0f).draggable(true));

		// Runs over the inner stations only, from 1 to size-2. With one or two stations it adds
		// nothing, since both ends are already marked.
		for (int i = 1; i < points.size() - 1; i++) {
			// 根据经纬度重新布局站台名
			aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(points.get(i)).icon(BitmapDescriptorFactory.fromResource(R.drawable.station_poi)).zIndex(9.0f).draggable(true).title(sList.get(i).stationName));
			aMap.addMarker(new MarkerOptions().position(points.get(i)).anchor(0.5f, 0).icon(initButton(sList.get(i).stationName, 13)).zIndex(9.0f).draggable(true));
		}
		 // Centres on the station nearest the user (the first one before a fix) at zoom 16, not
		 // on the whole route.
		 aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LocationUtil.geoPointGCJ02 != null ? getNearStation(points) : points.get(0),16));
	
	}

	/**
	 * Linear scan for the point closest to the user's fix. The distance 0 doubles as "nothing
	 * chosen yet". Example: distances 300, 120, 500 give the second point. An empty list returns
	 * null.
	 */
	LatLng getNearStation(List<LatLng> points) {
		LatLng nearest=null;
		double nearestDistance=0;
		double curDistance=0;
		for (LatLng point : points) {
			// getDistance takes longitude before latitude for both points.
			curDistance=LocationUtil.getDistance(point.longitude, point.latitude, LocationUtil.geoPointGCJ02.lng, LocationUtil.geoPointGCJ02.lat);
			if(nearestDistance==0||curDistance<nearestDistance) {
				nearest=point;
				nearestDistance=curDistance;
			}
		}
		return nearest;
	}

	BitmapDescriptor initButton(String msg, int sp) {
		Button button = new Button(context);
		button.setBackgroundResource(R.drawable.map_popup_top_transparent);

		// Builds a vertical label by putting a newline after each character: "人民路" becomes
		// "人\n民\n路\n", and trim() drops the last newline.
		String label = "";
		for (int i = 0; i < msg.length(); i++) {
			label = label.concat(msg.substring(i, i + 1)).concat("\n");
		}
		// Brackets are swapped after splitting, each on its own line, so a swapped bracket still
		// gets its own row.
		label = label.replace("(", "︵").replace(")", "︶").replace("（", "︵").replace("）", "︶").trim();
		button.setText(label);
		button.setPadding(3, 11, 3, 3);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		// A maximum width of 18 dp keeps the button one character wide; the view is then drawn to
		// a bitmap, because a marker icon must be a bitmap, not a live view.
		button.setMaxWidth(AppUtil.dip2px(context, 18));
		return ViewUtil.getBitmapFromView(button);
	}

	private List<Marker> busMarkers=new ArrayList<Marker>();
	/**
	 * Called on each poll reply. It removes the previous bus markers before adding new ones, so
	 * each bus appears once per refresh.
	 */
	private void busStateUpdate(List<BusState> busStates) {
		
		for (Marker marker : busMarkers) {
			marker.remove();
		}
		busMarkers.clear();
		for (BusState busState : busStates) {
				BitmapDescriptor bitmap=null;
			// A bus at a station gets its own icon whatever its rate. Otherwise, a rate of 0 gets
			// a plain icon with no number. Higher rates get the number drawn on one of three
			// icons: above 5, 3 to 5, and 2 or below. For example, a rate of 4 gets bus_zhengchang
			// with the label "4".
			if (busState.onStation==1) {
				bitmap=ViewUtil.getBitmapFromView("", context, R.drawable.bus_jinzhan);
			}else if (busState.getFullRate() == 0 ) {
				bitmap=ViewUtil.getBitmapFromView("", context, R.drawable.bus_zhengchang2);
			}else {
				if (busState.getFullRate() > 5 ) {
					bitmap=ViewUtil.getBitmapFromView(busState.getFullRate() + "", context, R.drawable.bus_shushi);
				}else if (busState.getFullRate() <= 5 && busState.getFullRate() > 2) {
					bitmap=ViewUtil.getBitmapFromView(busState.getFullRate() + "", context, R.drawable.bus_zhengchang);
				}else if (busState.getFullRate() <= 2) {
					bitmap=ViewUtil.getBitmapFromView(busState.getFullRate() + "", context, R.drawable.bus_yongji);
				}
			}
			// Bus positions arrive as GPS and are converted like station positions. The marker is
			// centered on the point with anchor (0.5, 0.5).
			Marker marker = aMap.addMarker(new MarkerOptions().position(new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS).coord(new LatLng(busState.lat, busState.lng)).convert()).anchor(0.5f, 0.5f)
					.icon(bitmap)
					.zIndex(9.0f).draggable(true));
			busMarkers.add(marker);
		}
	}
	
	// 文字长度超过最大行数时 设置控件滚动
	public void setTvStyleByTextCount(TextView tv,int textLength,int maxLines ) {
        // Compares the character count with the line limit. For example, 4 characters with
        // maxLines 5 leaves the view unchanged, while 7 characters sets a scrolling movement
        // method so the hidden part can be scrolled into view.
        if(textLength <= maxLines){
            return;
        }

        tv.setMovementMethod(ScrollingMovementMethod.getInstance());

    }

    
}
