/*
 * Shows one chosen transfer solution as a vertical list of steps between the start and end places
 * passed in the intent. queryAllLine first loads a map from line name to line number, then calls
 * getTransferDetail whether that load succeeds or fails. getTransferDetail sends both endpoints
 * and the solution's line segments to a transfer-analysis service, parses each returned segment
 * into a SinglePath in list, and then calls addPaths. addPaths adds a start row, one row per
 * segment and an end row; each bus row also starts a station query that fills in its passed stops
 * using lineMap. The map button hands list to the map screen.
 */
package com.belmedor.busassistant.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.navi.model.NaviLatLng;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.info.LineItem;
import com.belmedor.busassistant.info.LonLatInfo;
import com.belmedor.busassistant.info.SinglePath;
import com.belmedor.busassistant.info.SolutionItems;
import com.belmedor.busassistant.info.TrafficInfo;
import com.belmedor.busassistant.util.AppUtil;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.HttpUtils.ResultCallBack;
import com.belmedor.busassistant.util.LocationUtil;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.publicxing.gaode.GaoDeBasicWalkNaviActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferSolutionDetailActivity extends BaseActivity {
	protected ProgressDialog progressDialog;
	protected TextView tvTitle;
	protected TextView tvStart;
	protected TextView tvEnd;
	protected LinearLayout lvChangeResult;

	private TrafficInfo startInfo, endInfo;
	private SolutionItems items;
	/**
	 * Line name to line number, filled by queryAllLine and read by stationQueryThread; a name that
	 * is absent gives null.
	 */
	Map<String, String> lineMap = new HashMap<String, String>();
	/**
	 * Parsed segments in server order; shared between rendering and the map button.
	 */
	ArrayList<SinglePath> list=new ArrayList<SinglePath>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer_solution_detail);
		getViews();
		initEvent();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void getViews() {
		tvTitle=(TextView) findViewById(R.id.textView1);
		tvStart=(TextView) findViewById(R.id.tv_start);
		tvEnd=(TextView) findViewById(R.id.tv_end);
		lvChangeResult=(LinearLayout) findViewById(R.id.lv_changeResult);
	}

	private void initEvent() {
		progressDialog=new ProgressDialog(this);
		findViewById(R.id.btn_map).setOnClickListener(new ClickListener());
		Intent intent=getIntent();
		startInfo=(TrafficInfo)intent.getSerializableExtra("start");
		endInfo=(TrafficInfo)intent.getSerializableExtra("end");
		// The "start", "end" and "items" extras are dereferenced without checks, so callers must
		// supply all three.
		tvStart.setText(startInfo.name);
		tvEnd.setText(endInfo.name);
		items=(SolutionItems)intent.getSerializableExtra("items");
		findViewById(R.id.btn_back).setOnClickListener(new ClickListener());
		tvTitle.setText(items.title);
		// Starts the request chain; the step list only appears after both network calls return.
		queryAllLine();
	}



	/**
	 * Appends to the layout without clearing it, so it is meant to run once per parsed response.
	 */
	private void addPaths(ArrayList<SinglePath> paths) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemStartView = inflater.inflate(R.layout.adapter_start_end, null);
		ImageView startIcon=(ImageView) itemStartView.findViewById(R.id.imageView_type);
		startIcon.setImageResource(R.drawable.fromto_bus_detail_start_icon);
		TextView tv = (TextView) itemStartView.findViewById(R.id.textView1);
		tv.setText(startInfo.name);
		lvChangeResult.addView(itemStartView);

		for (final SinglePath singlePath : paths) {
			if (singlePath.isWalking) {
				View itemView = inflater.inflate(
						R.layout.adapter_transfer_solution_detail, null);
				TextView tvItem = (TextView) itemView
						.findViewById(R.id.textView1);
				View detailButton=itemView.findViewById(R.id.iv_navigator);
				detailButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Segment points are stored in Mercator and converted back to longitude
						// and latitude for navigation; the start is the device's current GCJ-02
						// position, not the segment's start point, and NaviLatLng takes latitude
						// first.
						LonLatInfo lastEndPoint=AppUtil.Mercator2lonLat(singlePath.endPoint.lng,singlePath.endPoint.lat);
						NaviLatLng mStartLatlng = new NaviLatLng(
								LocationUtil.geoPointGCJ02.lat,
								LocationUtil.geoPointGCJ02.lng);
						NaviLatLng mEndLatlng = new NaviLatLng(lastEndPoint.lat,
								lastEndPoint.lng);
						Intent intent = new Intent(context,
								GaoDeBasicWalkNaviActivity.class);
						intent.putExtra("mStartLatlng", mStartLatlng);
						intent.putExtra("mEndLatlng", mEndLatlng);
						startActivityForResult(intent, 11);
					}
				});
				tvItem.setText(singlePath.msg);

				lvChangeResult.addView(itemView);
			} else {
				View itemView = inflater.inflate(
						R.layout.adapter_transfer_solution_detail2, null);
				TextView tvStart = (TextView) itemView
						.findViewById(R.id.tv_start);
				TextView tvEnd = (TextView) itemView.findViewById(R.id.tv_end);
				final TextView tvPassStation = (TextView) itemView
						.findViewById(R.id.tv_pass);
				TextView tvEndStation = (TextView) itemView
						.findViewById(R.id.tv_endstation);
				CheckBox cbNum = (CheckBox) itemView.findViewById(R.id.cb_num);
				// Only lineType 0 gets the bus icon, the passed-stops query and the expandable
				// stop list; any other type gets the other icon and a plain label.
				if (singlePath.lineType == 0) {// 公交车
					new stationQueryThread(singlePath,tvPassStation);
					ImageView imageIcon=(ImageView) itemView.findViewById(R.id.imageView_type);
					imageIcon.setImageResource(R.drawable.default_path_pathinfo_bus_normal);
					// With passStopCount 2 the label reads "1站" and the checkbox gets no listener
					// and no drawable, so the passed-stops text cannot be toggled.
					if (singlePath.passStopCount != 2) {
						cbNum.setOnCheckedChangeListener(new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
								tvPassStation.setVisibility(isChecked?View.VISIBLE:View.GONE);
							}
						});
					} else {
						cbNum.setCompoundDrawables(null, null, null, null);
					}
				} else {
					ImageView imageIcon=(ImageView) itemView.findViewById(R.id.imageView_type);
					imageIcon.setImageResource(R.drawable.default_path_pathinfo_transaction_normal);
					cbNum.setCompoundDrawables(null, null, null, null);
				}

				// The label is passStopCount minus one, e.g. 5 gives "4站".
				cbNum.setText(singlePath.passStopCount - 1 + "站");
				tvStart.setText(singlePath.startStopName);
				tvEnd.setText(singlePath.endStopName);
				tvEndStation.setText(singlePath.lineName + " "
						+ singlePath.endStation);

				lvChangeResult.addView(itemView);
			}
		}
		View itemEndView = inflater.inflate(R.layout.adapter_start_end, null);
		ImageView endIcon=(ImageView) itemEndView.findViewById(R.id.imageView_type);
		endIcon.setImageResource(R.drawable.fromto_bus_detail_end_icon);
		TextView tv2 = (TextView) itemEndView
				.findViewById(R.id.textView1);
		tv2.setText(endInfo.name);
		lvChangeResult.addView(itemEndView);
	}

	private void getTransferDetail() {
		AjaxParams params = new AjaxParams();
		// Sends the two endpoints as a JSON array with x as longitude and y as latitude, e.g.
		// [{"x":1.0,"y":2.0},{"x":3.0,"y":4.0}], using the coordinates stored in the TrafficInfo
		// objects.
		params.put("points", "[" +
				"{\"x\":" + startInfo.lng + 
				",\"y\":" + startInfo.lat + "}," +
				"{\"x\":" + endInfo.lng + 
				",\"y\":" + endInfo.lat + "}]");
		try {
			// If building the segment list throws, the transferLines parameter is left out and the
			// request is still sent.
			params.put("transferLines", getTransferLines());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String cityNo = getSelectCity().getCityNo();
		// The selected city's number is inserted twice, once in the service name and once in the
		// network name.
		String url = ServerURL.host("http://203.0.113.10:10521/iserver/services/traffictransferanalyst-TM" + cityNo + "/restjsr/traffictransferanalyst/transferNetwork-TM" + cityNo + "/path.json");
		HttpUtils.getSington(context).get(url, params, true, new ResultCallBack() {
			@Override
			public void onSuccess(Object t) {
				// Clearing first keeps list matched to this response only.
				list.clear();
				try {
					JSONObject response = new JSONObject(t.toString());
					JSONArray segments = response.getJSONArray("items");
					for (int i = 0; i < segments.length(); i++) {
						SinglePath singlePath = new SinglePath();
						JSONObject segment = segments.getJSONObject(i);
						
						singlePath.startStopName = segment.getString("startStopName");
						singlePath.endStopName = segment.getString("endStopName");
						singlePath.startIndex = segment.getInt("startIndex");
						singlePath.endIndex = segment.getInt("endIndex");
						singlePath.passStopCount = segment.getInt("passStopCount");
						singlePath.isWalking = segment.getBoolean("isWalking");
						singlePath.startPoint = new LonLatInfo(
								segment.getJSONObject("startPosition").optDouble("x"),
								segment.getJSONObject("startPosition").optDouble("y"));
						singlePath.endPoint = new LonLatInfo(
								segment.getJSONObject("endPosition").optDouble("x"),
								segment.getJSONObject("endPosition").optDouble("y"));
						//单个路径的描述信息
						if(singlePath.isWalking){
							// Keeps only the digits before any decimal point, e.g. "356.82" and
							// "356" become "步行356米".
							singlePath.msg="步行"+segment.getString("distance").split("\\.")[0]+"米";
						}else{
							// The line name is expected as three '#'-separated parts, e.g.
							// "12#1#Terminus" gives lineName "12", isUpDown 1 and endStation
							// "Terminus".
							String[] lineNameParts=segment.getString("lineName").split("#");
							singlePath.lineName=lineNameParts[0];
							singlePath.lineType=segment.getInt("lineType");
							singlePath.isUpDown=Integer.parseInt(lineNameParts[1]);
							singlePath.endStation=lineNameParts[2];
							singlePath.msg="乘坐"+lineNameParts[0]+"("+lineNameParts[2]+")经"+singlePath.passStopCount+"站，在"+singlePath.endStopName+"下车";
						}
						
						
						// Route points are kept as raw x/y pairs for drawing on the map screen.
						JSONObject route=segment.getJSONObject("route");
						JSONArray routePoints=route.getJSONArray("points");
						List<LonLatInfo> points=new ArrayList<LonLatInfo>();
						for (int j = 0; j < routePoints.length(); j++) {
							JSONObject point=routePoints.getJSONObject(j);
							LonLatInfo lonLat=new LonLatInfo(point.optDouble("x"),point.optDouble("y"));
							points.add(lonLat);
						}
						singlePath.points=points;
						list.add(singlePath);
					}
					// Rows are built only after every segment parses; a JSONException in any
					// segment skips rendering and shows the server-error toast instead.
					addPaths(list);
				} catch (JSONException e) {
					e.printStackTrace();
					showShortToast(getString(R.string.common_server_error));
				}
			}
			
			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				showShortToast(getString(R.string.net_error));
			}
		});
	}

	/**
	 * Builds one object per line item of the solution, e.g.
	 * [{"lineID":7,"startStopIndex":2,"endStopIndex":6}], as a string parameter.
	 */
	private String getTransferLines() throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (LineItem item : items.lineItems) {
			JSONObject json = new JSONObject();
			json.put("lineID", item.lineID);
			json.put("startStopIndex", item.startStopIndex);
			json.put("endStopIndex", item.endStopIndex);
			jsonArray.put(json);
		}
		return jsonArray.toString();
	}

	/**
	 * Both onSuccess and onFailure call getTransferDetail, so the details still load if the line
	 * list fails; lineMap is then empty or partial and later stop lookups send a null line number.
	 */
	protected void queryAllLine() {
		HttpUtils.getSington(context).post(ServerURL.url_getAllLines, null, true, new ResultCallBack() {
			
			@Override
			public void onSuccess(Object t) {
				try {
					JSONArray array=new JSONArray(t.toString());
					// A later entry with the same line name overwrites an earlier one.
					for (int i = 0; i < array.length(); i++) {
						lineMap.put(array.getJSONObject(i).getString("lineName"), array.getJSONObject(i).getString("lineNo"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				getTransferDetail();
			}
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				getTransferDetail();
			}
		});
	}

	private class ClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_map:
				// Does nothing until at least one segment has been parsed.
				if(list.size()<1){
					return;
				}
				Bundle bundle=new Bundle();
				bundle.putSerializable("paths", list);
				bundle.putInt("flag", 3);
				openActivity(MapDisplayActivity.class, bundle);
				break;
			default:
				break;
			}
		}
	}
	
	//查询经过的站点
		class stationQueryThread {
			SinglePath singlePath;
			TextView tv_pass;

			/**
			 * Despite its name, the object only issues an asynchronous request from its
			 * constructor; the callback fills the captured TextView.
			 */
			public stationQueryThread(SinglePath singlePath,TextView tv_pass) {
				this.singlePath=singlePath;
				this.tv_pass=tv_pass;
				queryLine(singlePath.lineName,singlePath.isUpDown);
			}

			private void queryLine(String lineName, int isUpDown) {
				AjaxParams params = new AjaxParams();
				// Uses the short line name parsed from the segment to look up the server's line
				// number.
				params.put("lineNo", lineMap.get(lineName));
				params.put("isUpDown", isUpDown+"");
				HttpUtils.getSington(context).post(ServerURL.url_lineOnly, params, true, new ResultCallBack() {
					
					@Override
					public void onSuccess(Object t) {
						try {
							JSONArray array=new JSONArray(t.toString());
							StringBuffer sb=new StringBuffer();
							// Lists the stops strictly between the segment's start and end
							// indexes, e.g. startIndex 2 and endIndex 6 give stations 3, 4 and 5,
							// each followed by a newline and, except the last, an extra blank
							// line.
							for (int i = singlePath.startIndex+1; i < singlePath.endIndex; i++) {
								sb.append(array.getJSONObject(i).getString("stationName")+"\n");
								if(i!=singlePath.endIndex-1){
									sb.append("\n");
								}
							}
							tv_pass.setText(sb.toString());
						} catch (Exception e) {
							tv_pass.setVisibility(View.GONE);
						}
					}
					
					@Override
					public void onStart() {
					}
					
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						tv_pass.setVisibility(View.GONE);
						showShortToast("网络错误");
					}
				});

			}
		}

}
