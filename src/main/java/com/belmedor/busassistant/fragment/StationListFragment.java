/*
 * Shows the stations of one bus line in one direction and overlays live bus positions, road
 * congestion and detour stations on that list. It also lets the user switch direction, open a map,
 * save the line, or shake the phone to hear an announcement. onCreateView copies the line,
 * direction and station from the hosting BusWaitActivity and calls queryLine, whose success path
 * runs updateList. updateList builds a fresh BusWaitAdapter and starts getBusState,
 * getRoadCondition, getAwayStations and getNearStation. The bus and road requests keep themselves
 * going by posting messages 0 and 2 to MyHander, and the latest bus reply kept in busStates is
 * read again by the shake handler in onSensorChanged.
 */
package com.belmedor.busassistant.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.tts.client.SpeechSynthesizer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.activity.BusWaitActivity;
import com.belmedor.busassistant.activity.MapBuswaitActivity;
import com.belmedor.busassistant.adapter.BusWaitAdapter;
import com.belmedor.busassistant.info.BusState;
import com.belmedor.busassistant.info.LineCollectInfo;
import com.belmedor.busassistant.info.LineInfo;
import com.belmedor.busassistant.info.LineStationInfo;
import com.belmedor.busassistant.info.RaoXing;
import com.belmedor.busassistant.info.RoadState;
import com.belmedor.busassistant.util.AppUtil;
import com.belmedor.busassistant.util.CollectRms;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.HttpUtils.ResultCallBack;
import com.belmedor.busassistant.util.LocationUtil;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.view.MultiStateView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;

/**
 * Acts as the click listener for its own buttons and as the accelerometer listener; every callback
 * and handler message touches the same fields below.
 */
@SuppressLint("HandlerLeak")
public class StationListFragment extends Fragment implements OnClickListener,SensorEventListener {

	/**
	 * Host activity, cast in onCreate; it supplies the line parameters and receives captureTrack,
	 * isOnBus checks and finish.
	 */
	private BusWaitActivity context;

	private ListView listView_result;
	private String lineName, lineNo,stationName;
	private ImageButton btnChange;
	/**
	 * 0 selects upStations, up_time and up_pay; 1 selects the down fields. It is sent to the
	 * server as a string and is also part of the saved-line key.
	 */
	private int isUpDown = 0;
	private LineInfo lineInfo;
	private TextView tv_orientation,tv_timeS,tv_timeE,tv_msg,tv_top;
	/**
	 * In-flight guards for the two polling requests, set in onStart and cleared when a reply or
	 * failure arrives.
	 */
	boolean busStateLoading=false,roadStateLoading=false;
	boolean firstTag = true;
	private ProgressBar progressBar;
	/**
	 * Becomes null in onDestroy; every network callback checks it before re-posting, so a late
	 * reply cannot restart polling.
	 */
	private MyHander handler = null;
	SensorManager sensorManager = null;
	private BusWaitAdapter busWaitAdapter;
	private MultiStateView mMultiStateView;
	private SpeechSynthesizer mTts;
	private ImageView img_collect;
	Vibrator vibrator = null;
	/**
	 * Sorted copy of the latest successful bus reply, cleared at the start of each success; a
	 * failed request leaves the previous contents in place.
	 */
	private ArrayList<BusState> busStates=new ArrayList<BusState>();
	JSONArray roadConditionArr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a BusWaitActivity, otherwise this cast throws.
		context = (BusWaitActivity) getActivity();
		handler = new MyHander();
		// Shared speech synthesizer from AppContext; it is stopped in onPause so speech ends when
		// the screen is left.
		mTts = AppContext.mSpeechSynthesizer;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_stationlist, container,
				false);
		listView_result = ((ListView) rootView.findViewById(R.id.listView_result));
		btnChange = (ImageButton)rootView.findViewById(R.id.btn_change);
		tv_orientation = (TextView) rootView.findViewById(R.id.tv_orientation);
		tv_timeS = (TextView) rootView.findViewById(R.id.tv_timeS);
		tv_timeE = (TextView) rootView.findViewById(R.id.tv_timeE);
		tv_msg = (TextView) rootView.findViewById(R.id.tv_msg);
		tv_top = (TextView) rootView.findViewById(R.id.tv_top);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		img_collect = (ImageView) rootView.findViewById(R.id.img_collect);
		
		mMultiStateView = (MultiStateView ) rootView.findViewById(R.id.multiStateView);
		// Both the error and the empty placeholder retry the line query through layoutClick.
		mMultiStateView.getView(MultiStateView.ViewState.ERROR).setOnClickListener(layoutClick);
		mMultiStateView.getView(MultiStateView.ViewState.EMPTY).setOnClickListener(layoutClick);
		
		// These are read once per view creation; queryLine may later overwrite isUpDown when the
		// line has only one direction.
		lineName = context.lineName;
		lineNo = context.lineNo;
		isUpDown = context.isUpDown;
		stationName = context.stationName;
		
		tv_top.setText(lineName);
		
		rootView.findViewById(R.id.btn_back).setOnClickListener(this);
		rootView.findViewById(R.id.btn_refresh).setOnClickListener(this);
		rootView.findViewById(R.id.btn_map).setOnClickListener(this);
		btnChange.setOnClickListener(this);
		img_collect.setOnClickListener(this);

		queryLine(lineNo);//---线路经过的站点
		return rootView;
	}
	
	//线路无数据点击更新数据
	OnClickListener layoutClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			//重新刷新数据
			queryLine(lineNo);//---线路经过的站点
		}
	};
	
	/**
	 * 浮动按钮下滑效果
	 * 
	 * @param fromY
	 * @param toY
	 */
	protected void startFloatingButtonAnimation(final int fromY,
			final int toY) {
		// Slides btnChange vertically from fromY to toY over 500 ms; setFillAfter keeps the button
		// at the end position.
		TranslateAnimation floatingButtonAnimation = new TranslateAnimation(0, 0,
				fromY, toY);
		floatingButtonAnimation.setFillAfter(true);
		floatingButtonAnimation.setDuration(500);
		floatingButtonAnimation.setRepeatCount(0);
		btnChange.startAnimation(floatingButtonAnimation);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener was registered only if the voice setting was on when the fragment resumed.
		if(isSensorReg){
			sensorManager.unregisterListener(this);	
		}
		mTts.stop();
	}
	boolean isSensorReg=false;
	@Override
	public void onResume() {
		super.onResume();
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// The "voice" setting defaults to true, so shake announcements are enabled unless turned
		// off.
		boolean isVoice = new CollectRms(context).loadConfigData("voice", true);
		if(isVoice){
			isSensorReg=true;
			//启动震动感应动态监听
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both polls end here: messages 0 and 2 are removed, and the network callbacks do not
		// reschedule once the handler is null.
		if (handler != null) {
			handler.removeMessages(0);
			handler.removeMessages(2);
			handler = null;
		}
		firstTag=true;
	}
	/**
	 * 实时获取候车数据
	 */
	public void getBusState() {
		// busStateLoading is set in onStart and cleared in both onSuccess and onFailure, so a second request
		// is dropped while one is in flight. Every outcome, a bad reply too, re-posts message 0
		// after 15 s, which keeps polling going until onDestroy.
		if (busStateLoading)
			return;
		AjaxParams params = new AjaxParams();
		params.put("lineNo", lineNo);
		params.put("isUpDown", isUpDown+"");
		HttpUtils.getSington(context).post(ServerURL.url_getBusWaiting, params,
				new ResultCallBack() {

					@Override
					public void onStart() {
						busStateLoading=true;
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(Object jsonObject) {
						try {
							progressBar.setVisibility(View.INVISIBLE);
							busStateLoading=false;
							// The clear happens before parsing, so an empty or unparsable reply
							// leaves busStates empty.
							busStates.clear();
							Gson gson = new Gson();
							ArrayList<BusState> infos = gson.fromJson(
									jsonObject.toString(),
									new TypeToken<ArrayList<BusState>>() {
									}.getType());
							if (infos!=null && infos.size() > 0) {
								//复制车辆数据
								for (BusState info : infos) {
									busStates.add(info);
								}
								//按站序倒序排序，同站时在站车辆优先
								Collections.sort(busStates,
										new Comparator<BusState>() {
									@Override
									public int compare(BusState lhs,
											BusState rhs) {
										// Sorts by labelNo descending. Example: buses at 3 and 5
										// give 5 - 3 = 2 when lhs is 3, so 5 comes first; at an
										// equal labelNo a bus with onStation 1 comes before one
										// with 0.
										int distance = rhs.labelNo
												- lhs.labelNo;
										if(distance==0){
											return rhs.onStation-lhs.onStation;
										}else{
											return distance;
										}
									}
								});
								// The adapter only receives buses once it has station rows, but
								// captureTrack below still gets every reply.
								if(busWaitAdapter.getCount()>0){
									mTts.stop();
									busWaitAdapter.setBusStateList(busStates);
								}
									
								context.captureTrack(busStates);
								
							}
							AppContext.printLog("候车数据:"+jsonObject.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (handler == null) {
							return;
						}
						handler.removeMessages(0);
						handler.sendEmptyMessageDelayed(0, 1000 * 15);
					}
					@Override
					public void onFailure(Throwable t, int errno, String strMsg) {
						progressBar.setVisibility(View.INVISIBLE);
						busStateLoading=false;
						// The list stops showing buses while busStates keeps the last good reply,
						// which the shake handler can still use.
						busWaitAdapter.setBusStateList(null);
						if (handler == null)
							return;
						handler.removeMessages(0);
						handler.sendEmptyMessageDelayed(0,
								1000 * 15);
					}
				});
	}
	
	/**
	 * 实时获取拥堵路况
	 */
	public void getRoadCondition() {
		// roadStateLoading works like busStateLoading. Message 2 is re-posted after 60 s on success and after 10 s on
		// failure.
		if (roadStateLoading)
			return;
		AjaxParams params = new AjaxParams();
		params.put("lineNo", lineNo);
		params.put("isUpDown", isUpDown+"");
		HttpUtils.getSington(context).post(ServerURL.url_queryRoadState, params,
				new ResultCallBack() {

					@Override
					public void onStart() {
						roadStateLoading=true;
					}

					@Override
					public void onSuccess(Object jsonObject) {
						roadStateLoading=false;
						// Road data is ignored when the reply is null or the adapter has no rows,
						// but the next poll is still scheduled below.
						if(jsonObject!=null && busWaitAdapter.getCount()>0){
							try {
								//在列表显示
								Gson gson = new Gson();
								List<RoadState> roads = gson.fromJson(
										jsonObject.toString(),
										new TypeToken<ArrayList<RoadState>>() {
										}.getType());
								// An empty reply keeps whatever road condition the adapter already
								// holds.
								if (roads!=null &&roads.size() > 0) {
									busWaitAdapter.setRoadCondition(roads);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (handler == null) {
							return;
						}
						handler.removeMessages(2);
						handler.sendEmptyMessageDelayed(2, 1000 * 60);
					}

					@Override
					public void onFailure(Throwable t, int errno, String strMsg) {
						roadStateLoading=false;
						if (handler == null) {
							return;
						}
						handler.removeMessages(2);
						handler.sendEmptyMessageDelayed(2, 1000 * 10);
					}
				});
	}

	/**
	 * 更新数据
	 */
	private void queryLine(String lineNo) {
		
		AjaxParams params = new AjaxParams();
		params.put("lineNo", lineNo);
		HttpUtils.getSington(context).post(ServerURL.url_getLineAll, params,true,
				new ResultCallBack() {
					@Override
					public void onStart() {
						mMultiStateView.setViewState(MultiStateView.ViewState.LOADING);
					}
					@Override
					public void onSuccess(Object object) {
						try {
							AppContext.printLog("线路信息:" + object.toString());
							Gson gson = new Gson();
							lineInfo = gson.fromJson(object.toString(),
									LineInfo.class);
							
							// Null times and fares become "" so that updateList can split and
							// format them without null checks.
							if (lineInfo.up_time==null) {
								lineInfo.up_time="";
							} 
							if (lineInfo.up_pay==null) {
								lineInfo.up_pay="";
							} 
							if (lineInfo.down_time==null) {
								lineInfo.down_time="";
							} 
							if (lineInfo.down_pay==null) {
								lineInfo.down_pay="";
							} 
							// With neither direction present, lineInfo is cleared so the refresh,
							// switch and map buttons do nothing.
							if(lineInfo.upStations==null && lineInfo.downStations==null){
								lineInfo=null;
								mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
								return;
							}
							mMultiStateView.setViewState(MultiStateView.ViewState.CONTENT);
							
							// When only one direction exists, the switch button is hidden and
							// isUpDown is forced to the direction that exists.
							if(lineInfo.upStations!=null && lineInfo.downStations==null){
								btnChange.setVisibility(View.INVISIBLE);
								isUpDown=0;
							}
							if(lineInfo.upStations==null && lineInfo.downStations!=null){
								btnChange.setVisibility(View.INVISIBLE);
								isUpDown=1;
							}
							updateList(isUpDown);
							if(firstTag){
								firstTag=false;
							}

						} catch (Exception e) {
							// Any parsing error, or any exception thrown inside updateList, ends
							// in the empty state with lineInfo cleared.
							e.printStackTrace();
							lineInfo=null;
							mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						lineInfo=null;
						mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
					}
				});
	}
	
	ArrayList<LineStationInfo> selectStations;
	
	/**
	 * 更新listview
	 */
	protected void updateList(final int isUpDown) {
		// The chosen station list is kept in a field because saving the line and the shake handler
		// read it later.
		selectStations=(isUpDown == 0) ? lineInfo.upStations:lineInfo.downStations;
		
		String[] times;
		if (isUpDown == 0) {
			// A value such as "06:00-22:00" splits into two parts and both times are shown; ""
			// splits into one element, so both views are hidden.
			times=lineInfo.up_time.split("-");
			if(times.length==2){
				tv_timeS.setVisibility(View.VISIBLE);
				tv_timeE.setVisibility(View.VISIBLE);
				tv_timeS.setText(times[0]);
				tv_timeE.setText(times[1]);
			}else{
				tv_timeS.setVisibility(View.GONE);
				tv_timeE.setVisibility(View.GONE);
			}
			tv_msg.setText("全程"+selectStations.size()+"站  "+lineInfo.getPriceString(lineInfo.up_pay));
		} else {
			times=lineInfo.down_time.split("-");
			if(times.length==2){
				tv_timeS.setVisibility(View.VISIBLE);
				tv_timeE.setVisibility(View.VISIBLE);
				tv_timeS.setText(times[0]);
				tv_timeE.setText(times[1]);
			}else{
				tv_timeS.setVisibility(View.GONE);
				tv_timeE.setVisibility(View.GONE);
			}
			tv_msg.setText("全程"+selectStations.size()+"站  "+lineInfo.getPriceString(lineInfo.down_pay));
		}

		// This line needs at least one station; the heading runs from the first station to the
		// last.
		tv_orientation.setText(selectStations.get(0).stationName+"→"+selectStations.get(selectStations.size()-1).stationName);
		img_collect.setImageResource(isLineSaved(lineNo)?R.drawable.icon_collect:R.drawable.icon_nocollect);
		
		// A new adapter is built on each call, so bus, road and detour data for the old direction
		// is dropped and refilled by the requests below.
		busWaitAdapter = new BusWaitAdapter(selectStations, lineName, lineNo,
				isUpDown, context);
		listView_result.setAdapter(busWaitAdapter);
		
		// If a bus or road request is already in flight, its guard makes this call return early
		// and the next scheduled poll uses the new direction.
		getBusState();//--获取候车信息
		getRoadCondition();//获取拥堵路况
		getAwayStations(isUpDown);
		//计算最近站点
		getNearStation(selectStations);
	}
	
	/**
	 * 寻找最近站点
	 * @param list
	 */
	void getNearStation(List<LineStationInfo> list){
		// index tracks the position of the nearest station. i counts stations up to and including
		// the first whose name equals stationName, stopping once a match is found. Example: with
		// stations A, B, C and stationName "B", i ends at 2.
		int index=0,i=0;
		double distance = 0,mDistance;
		boolean isSame=false;
		for (LineStationInfo stationInfo : list) {
			if(!isSame)
				i++;
			
			mDistance=LocationUtil.getDistance( stationInfo.lng,stationInfo.lat,
					LocationUtil.geoPointWgs84.lng,LocationUtil.geoPointWgs84.lat);
			// A distance of 0 means nothing has been measured yet; after that a station replaces
			// the best only when strictly closer, so a tie keeps the earlier station.
			if(distance!=0){
				if(mDistance<distance){
					//计算最小点站点位置
					distance=mDistance;
					index=list.indexOf(stationInfo);
				}
			}else{
				distance=mDistance;
				index=list.indexOf(stationInfo);
			}
			//判断站点是否存在
			if(!isSame && stationInfo.stationName.equals(stationName)){
				isSame=true;
			}
			
		}
		
		//站点不存在，选中最近站点
		if(TextUtils.isEmpty(stationName) || !isSame){
			
			int toP,sections=0;
			// Example: nearest index 6 gives toP 5 and sections 3, so the list scrolls to row 3
			// while row 6 is highlighted.
			toP=index-1;
			//下标大于2时上方多显示两个站点
			if(toP>2){
				sections=toP-2;
			}else{
				sections=toP;
			}
			busWaitAdapter.selectStation(index);
			//滑动定位到对应的站点
			listView_result.setSelection(sections);
		}else{
			//站点存在，选中此站点
			int toP,sections=0;
			// i is 1-based, so toP is the zero-based position of the matched station; in the A, B,
			// C example it is 1.
			toP=i-1;
			//下标大于2时上方多显示两个站点
			if(toP>2){
				sections=toP-2;
			}else{
				sections=toP;
			}
			busWaitAdapter.selectStation(toP);
			//滑动定位到对应的站点
			listView_result.setSelection(sections);
		}
	}
	
	/**
	 * 获取绕行站点及原因
	 * @param isUpDown
	 */
	public void getAwayStations(int isUpDown) {
		AjaxParams params = new AjaxParams();
		params.put("lineNo", lineNo);
		params.put("isUpDown", isUpDown+"");
		// Detour data is fetched once per updateList call; failures are ignored and not retried.
		HttpUtils.getSington(context).post(ServerURL.url_getAway, params,true,
				new ResultCallBack() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(Object jsonObject) {
						try {
							Gson gson = new Gson();
							List<RaoXing> raolist = gson.fromJson(
									jsonObject.toString(), new TypeToken<List<RaoXing>>() {
									}.getType());
							// The hint toast appears only when detours exist and the list has rows
							// to mark.
							if(raolist!=null && raolist.size()>0 && busWaitAdapter.getCount()>0){
								Toast.makeText(context, "点击绕行站点查看绕行原因", Toast.LENGTH_SHORT).show();
								busWaitAdapter.setRaoxingList(raolist);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable t, int errno, String strMsg) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		int newUpDown;
		switch (v.getId()) {
		case R.id.btn_back:
			context.finish();
			break;
		case R.id.btn_refresh:
			if(lineInfo!=null)
				getBusState();
			break;
		case R.id.btn_change:
			// Nothing to switch until line data has loaded.
			if(lineInfo==null)
				return;
			// Toggles between 0 and 1 and rebuilds the list, which starts new bus, road and detour
			// requests for the other direction.
			newUpDown =isUpDown == 0 ? 1 : 0;
			this.isUpDown = newUpDown;
			this.updateList(newUpDown);
			break;
		case R.id.btn_map:
			if(lineInfo==null){
				Toast.makeText(context, "未查询到数据", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(context, MapBuswaitActivity.class);
			// The map screen receives the whole line object together with the currently shown
			// direction.
			intent.putExtra("lineInfo", lineInfo);
			intent.putExtra("isUpDown", isUpDown);
			startActivity(intent);
			break;
		case R.id.img_collect:
			// Nothing to save until line data has loaded.
			if(selectStations==null)
				return;
			// A saved line is keyed by lineNo, the current direction and the selected city, so
			// each direction is saved separately.
			if(isLineSaved(lineNo)){
				
				FinalDb db=FinalDb.create(context);
				CollectRms crms=new CollectRms(context);
				String mCityNo = crms.getSelectCity().getCityNo();
				// String values are quoted with sqlEscapeString, while isUpDown is an int and goes
				// in directly; every matching row is removed.
				db.deleteByWhere(LineCollectInfo.class,"lineNo= "+DatabaseUtils.sqlEscapeString(String.valueOf(lineNo))+" and isUpDown = "+isUpDown+" and cityNo = "+DatabaseUtils.sqlEscapeString(String.valueOf(mCityNo)));

				img_collect.setImageResource(R.drawable.icon_nocollect);
				
			}else{
				LineCollectInfo lineCollectInfo=new LineCollectInfo();
				lineCollectInfo.setLineName(lineName);
				lineCollectInfo.setLineNo(lineNo);
				lineCollectInfo.setIsUpDown(isUpDown);
				// The saved entry records the last station of the current direction as its
				// destination.
				lineCollectInfo.setEndStation(selectStations.get(selectStations.size()-1).stationName);
				CollectRms crms=new CollectRms(context);
				lineCollectInfo.setCityNo(crms.getSelectCity().getCityNo());
				
				FinalDb db=FinalDb.create(context);
				db.save(lineCollectInfo);
				
				img_collect.setImageResource(R.drawable.icon_collect);
			}
			break;
		default:
			break;
		}

	}
	
	//判断线路是否收藏
	private boolean isLineSaved(String lineNo){
		FinalDb db=FinalDb.create(context);
		CollectRms crms=new CollectRms(context);
		String cityNo = crms.getSelectCity().getCityNo();
		// The query reads the isUpDown field, not a parameter, so the result depends on the
		// direction currently shown.
		List<LineCollectInfo> list = db.findAllByWhere(LineCollectInfo.class, "lineNo= "+DatabaseUtils.sqlEscapeString(String.valueOf(lineNo))+" and isUpDown = "+isUpDown+" and cityNo = "+DatabaseUtils.sqlEscapeString(String.valueOf(cityNo)));
		if(list!=null && list.size()>0)
			return true;
		
		return false;
	}
	/**
	 * The last text passed to the synthesizer, used to drop immediate repeats.
	 */
	String lastSpokenMsg;
	/**
	 * 语言播报
	 * @param msg
	 */
	void speakMsg(String msg){
		if(TextUtils.isEmpty(msg))
			return;
		// The same message is not spoken again until lastSpokenMsg is cleared 3 s after it was spoken.
		if(msg.equals(lastSpokenMsg))
			return;
		lastSpokenMsg=msg;
		mTts.speak(msg);
		if(!TextUtils.isEmpty(lastSpokenMsg)){
			// The clearing runnable runs on the fragment's handler, so this method needs the
			// handler to exist.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					lastSpokenMsg=null; 
				}
				
			}, 3000);
		}
		
	}
	boolean isSensorShake=false;
	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		//values[0]:X轴，values[1]：Y轴，values[2]：Z轴
		float[] values = event.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// Shake announcements only work while the network is available and the line has loaded.
			if(!AppUtil.isNetworkAvailable(context) || busWaitAdapter==null){
				return;
			}
			// A reading above 17 on any axis counts as a shake, which is well above the roughly
			// 9.8 that gravity gives at rest. isSensorShake latches so one shake gives one
			// announcement.
			if ((Math.abs(values[0]) > 17
					|| Math.abs(values[1]) > 17 || Math.abs(values[2]) > 17) && !isSensorShake) {
				AppContext.printLog("X轴:"+values[0]+"Y轴:"+values[1]+"Z轴:"+values[2]+"StationListFragment");
				//避免重复计算
				isSensorShake=true;
				// When riding, the user hears the distance from the current position to the stop
				// chosen for getting off.
				if(context.isOnBus && busWaitAdapter.getOffStation!=null){
					vibrator.vibrate(500);
					double distance = LocationUtil.getDistance( busWaitAdapter.getOffStation.lng,
							busWaitAdapter.getOffStation.lat,
							LocationUtil.geoPointWgs84.lng,
							LocationUtil.geoPointWgs84.lat);
					// A distance of 0 or less produces no speech, but the vibration above still
					// runs.
					if (distance > 0) {
						speakMsg("距离"+busWaitAdapter.getOffStation.stationName+"还有"+distance+"米");
					}
				}else if(!context.isOnBus && busWaitAdapter.getOnStation!=null && busStates.size()>0){
					BusState busState=null;
					int min = -1;
					// The bus chosen is the one with the fewest stops before the boarding stop;
					// buses past it are skipped. Example: boarding labelNo 8 with buses at 5, 7
					// and 9 picks 7 with min 1, and a bus at 8 with onStation 1 gives min 0.
					for (BusState state : busStates) {
						//只考虑未到站的车辆或已在本站的车辆
						if(state.labelNo < busWaitAdapter.getOnStation.labelNo
								|| (state.labelNo == busWaitAdapter.getOnStation.labelNo && state.onStation==1)){
							if(busWaitAdapter.getOnStation.labelNo-state.labelNo<min || min==-1){
								min=busWaitAdapter.getOnStation.labelNo-state.labelNo;
								busState = state;
							}
						}
					}
					// The vibration runs whether or not a bus was found.
					vibrator.vibrate(500);
					if(busState!=null){
						if(min>0){
							speakMsg("最近车辆距离"+busWaitAdapter.getOnStation.stationName+"还有"+min+"站,请做好乘车准备");
						}else{
							speakMsg("车辆已进站,请上车");
						}
					}else{
						speakMsg("暂无车辆信息,请耐心等待");
					}
				}
			}else if(Math.abs(values[0]) <= 17 && Math.abs(values[1]) <= 17 && Math.abs(values[2]) <= 17){
				isSensorShake=false;
			}

		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/**
	 * 数据定时刷新
	 */
	class MyHander extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Bus polling pauses while the app is in the background or speech is playing and
				// retries every 15 s until both are false.
				if(!AppUtil.isApplicationBroughtToBackground(context) && !AppContext.isSpeaking){
					if (lineInfo != null)
						getBusState();
				}else{
					sendEmptyMessageDelayed(0, 1000 * 15);
				}
				break;
			case 2:
				// Road polling pauses only in the background, retrying every 60 s.
				if(!AppUtil.isApplicationBroughtToBackground(context)){
					getRoadCondition();	
				}else{
					sendEmptyMessageDelayed(2, 1000 * 60);
				}
				break;
			}
		}
	}
}
