/*
 * Shows one bus line's stations in one direction, lets the rider mark boarding and alighting stops
 * or save the line, and speaks arrival hints when the phone is shaken. queryLine fetches the line
 * into lineInfo. On success updateList picks upStations or downStations by isUpDown, feeds
 * BusLineView, restores saved marks from the local FinalDb and starts getBusState and
 * getRoadCondition. Each poll's callback posts the next MyHander message, and the handler calls
 * the same method again, until onDestroy nulls the handler. lineNo, lineName and the starting
 * direction are read from the hosting BusWaitActivity when the view is built.
 */
package com.belmedor.busassistant.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.belmedor.busassistant.activity.StationDetailActivity;
import com.belmedor.busassistant.info.AlarmGetoffInfo;
import com.belmedor.busassistant.info.AlarmGetonInfo;
import com.belmedor.busassistant.info.BusState;
import com.belmedor.busassistant.info.LineCollectInfo;
import com.belmedor.busassistant.info.LineInfo;
import com.belmedor.busassistant.info.LineStationInfo;
import com.belmedor.busassistant.info.RoadState;
import com.belmedor.busassistant.service.AlarmGetoff;
import com.belmedor.busassistant.service.AlarmGeton;
import com.belmedor.busassistant.util.AppUtil;
import com.belmedor.busassistant.util.CollectRms;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.LocationUtil;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.view.BusLineView;
import com.belmedor.busassistant.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxParams;

/**
 * 公交线路界面
 * 
 */
@SuppressLint("HandlerLeak")
public class LineFragment extends Fragment implements View.OnClickListener,
		SensorEventListener {

	private ImageView img_collect;// 收藏
	private TextView tv_timeS;// 工作时间
	private TextView tv_timeE;// 工作时间
	private TextView tv_orientation;

	private String lineNo;// 线路编号
	private String lineName;// 线路名称
	private LineInfo lineInfo;// 线路上下行信息
	private TextView tv_msg;// 全程站数及票价
	private ProgressBar progressBar;// 实时公交进度条
	private BusWaitActivity context;// 所在的activity

	private MultiStateView mMultiStateView;// 线路信息多状态控制器

	private BusLineView busLineView;// 公交线路View

	private TextView tv_top;// 标题
	/**
	 * 0 selects upStations and any other value selects downStations; the same value keys every
	 * saved alarm, collected line and server request.
	 */
	private int isUpDown = 0;// 上行还是下行
	private ImageButton btnChange;// 切换上下行的按钮

	/**
	 * Station holding a boarding alarm in the current direction, or null; the shake handler counts
	 * stops from it to the nearest bus.
	 */
	public LineStationInfo getOnStation;
	public LineStationInfo getOffStation;// 准备下车的站点，收到这一站的到站提醒
	/**
	 * Null until the first successful updateList; positions here match the indexes BusLineView
	 * passes to the click listeners.
	 */
	ArrayList<LineStationInfo> selectStations;// 上下行的站集合

	private SpeechSynthesizer mTts;// 播放语音

	boolean busStateLoading = false;// 获取实时车辆是否正在请求
	boolean roadStateLoading = false;// 获取实时路况是否正在请求
	boolean firstTag = true;// 是否初次加载
	private MyHander handler = null;// 发送handler

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be a BusWaitActivity, whose fields and getSelectCity and
		// captureTrack are used throughout the fragment.
		context = (BusWaitActivity) getActivity();
		handler = new MyHander();
		mTts = AppContext.mSpeechSynthesizer;
		// Only obtained here; the accelerometer is registered in onResume and released in onPause.
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.fragment_line, container, false);
		busLineView = (BusLineView) rootView.findViewById(R.id.busLineView);
		img_collect = (ImageView) rootView.findViewById(R.id.img_collect);
		btnChange = (ImageButton) rootView.findViewById(R.id.btn_change);
		tv_orientation = (TextView) rootView.findViewById(R.id.tv_orientation);
		tv_timeS = (TextView) rootView.findViewById(R.id.tv_timeS);
		tv_timeE = (TextView) rootView.findViewById(R.id.tv_timeE);
		tv_msg = (TextView) rootView.findViewById(R.id.tv_msg);
		tv_top = (TextView) rootView.findViewById(R.id.tv_top);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		mMultiStateView = (MultiStateView) rootView
				.findViewById(R.id.multiStateView);
		// Tapping the error or empty placeholder runs queryLine again.
		mMultiStateView.getView(MultiStateView.ViewState.ERROR)
				.setOnClickListener(layoutClick);
		mMultiStateView.getView(MultiStateView.ViewState.EMPTY)
				.setOnClickListener(layoutClick);

		lineName = context.lineName;
		lineNo = context.lineNo;
		// Starting direction; queryLine overrides it when the server returns only one direction.
		isUpDown = context.isUpDown;
		tv_top.setText(lineName);
		rootView.findViewById(R.id.btn_back).setOnClickListener(this);
		rootView.findViewById(R.id.btn_refresh).setOnClickListener(this);
		rootView.findViewById(R.id.btn_map).setOnClickListener(this);
		img_collect.setOnClickListener(this);
		busLineView.setOnPointClick(new BusLineView.PointClickListenner() {

			@Override
			public void onStartchecked(int index, boolean isChecked) {
				// index is the station's position in selectStations as drawn by the view.
				LineStationInfo station = selectStations.get(index);
				if (isChecked) {// 选中
					getOnStation = station;
					// 可添加上车提醒
					AlarmGetonInfo alarminfo = new AlarmGetonInfo();
					alarminfo.setLabelNo(station.labelNo);
					alarminfo.setStationName(station.stationName);
					alarminfo.setLineName(lineName);
					alarminfo.setLineNo(lineNo);
					// The boarding alarm is stored as one stop ahead, active all day and switched
					// on, with the current direction's last station as its orientation text.
					alarminfo.setStationCount(1);
					alarminfo.setOrientationInfo(selectStations.get(
							selectStations.size() - 1).stationName);
					alarminfo.setStartTime("00:00");
					alarminfo.setEndTime("23:59");
					alarminfo.setIsUpDown(isUpDown);
					alarminfo.setCityNo(context.getSelectCity().getCityNo());
					alarminfo.setAlarmSwitch(true);
					AlarmGeton.getAlarmManager(context).addNewAlarm(alarminfo);
					Toast.makeText(context, "添加上车提醒成功,可在上车提醒中查看", Toast.LENGTH_SHORT)
							.show();
				} else {
					getOnStation = null;
					// Removal matches on labelNo, line name and direction through the AlarmGeton
					// manager, not on city.
					AlarmGeton.getAlarmManager(context).removeAlarm(
							station.labelNo, lineName, isUpDown);
					Toast.makeText(context, "取消闹铃提醒成功", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onEndchecked(int index, boolean isChecked) {
				LineStationInfo station = selectStations.get(index);
				if (isChecked) {// 选中
					getOffStation = station;
					// 可添加下车提醒
					AlarmGetoffInfo alarminfo = new AlarmGetoffInfo();
					alarminfo.setLabelNo(station.labelNo);
					alarminfo.setStationName(station.stationName);
					alarminfo.setLineName(lineName);
					alarminfo.setLineNo(lineNo);
					alarminfo.setLat(station.lat + "");
					alarminfo.setLng(station.lng + "");
					// Coordinates are stored as strings with a distance of 500, and the switch is
					// the string "true", unlike the boolean used for boarding alarms.
					alarminfo.setDistance(500);
					alarminfo.setIsUpDown(isUpDown);
					alarminfo.setCityNo(context.getSelectCity().getCityNo());
					alarminfo.setAlarmSwitch("true");

					// The row is written before AlarmGetoff is started, and the service is started
					// again after a deletion, so every change is followed by a start.
					FinalDb.create(context).save(alarminfo);
					context.startService(new Intent(context, AlarmGetoff.class));
					Toast.makeText(context, "添加下车提醒成功,可在下车提醒中查看",
							Toast.LENGTH_SHORT).show();
				} else {
					getOffStation = null;
					// The condition has the same shape as isSavedGetoff: labelNo, lineName,
					// isUpDown and cityNo, with text values quoted and escaped.
					FinalDb.create(context).deleteByWhere(
							AlarmGetoffInfo.class,
							"labelNo = " + station.labelNo + " and lineName= '"
									+ escapeSql(lineName) + "' and isUpDown= " + isUpDown
									+ " and cityNo= '"
									+ escapeSql(context.getSelectCity().getCityNo()) + "'");
					context.startService(new Intent(context, AlarmGetoff.class));
					Toast.makeText(context, "取消下车提醒成功", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});
		busLineView.setOnStationClick(new BusLineView.StationClickListenner() {

			@Override
			public void onClick(int index) {
				// 点击站点图标进入站点详情界面
				LineStationInfo station = selectStations.get(index);
				// Station details are opened by station name only.
				Intent intent = new Intent();
				intent.putExtra("stationName", station.stationName);
				intent.setClass(context, StationDetailActivity.class);
				context.startActivity(intent);
			}
		});
		btnChange.setOnClickListener(this);
		// 查询线路相关信息
		queryLine(lineNo);
		return rootView;
	}

	/**
	 * 当多状态控制器为失败或空布局时，点击事件重新加载消息
	 */
	View.OnClickListener layoutClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			queryLine(lineNo);
		}
	};

	/** 转义SQL条件中的单引号 */
	private static String escapeSql(String value) {
		// Doubling quotes keeps a value inside its SQL literal, so O'Hare becomes O''Hare; null is
		// returned as null and then concatenates as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/** 变换按钮的动画方法 */
	protected void startFloatingButtonAnimation(int startY, int toY) {
		// Moves only along Y from startY to toY over 500 ms, and fill-after leaves the button at
		// toY.
		TranslateAnimation animation = new TranslateAnimation(0, 0, startY,
				toY);
		animation.setFillAfter(true);
		animation.setDuration(500);
		animation.setRepeatCount(0);
		btnChange.startAnimation(animation);
	}

	/** 判断当前线路是否已经被收藏 */
	private boolean isLineSaved(String lineNo) {
		// Collected lines are keyed by lineNo, direction and the city from CollectRms, the same
		// condition the collect button deletes with.
		FinalDb finalDb = FinalDb.create(context);
		String cityNo = new CollectRms(context).getSelectCity().getCityNo();
		List<LineCollectInfo> collects = finalDb.findAllByWhere(
				LineCollectInfo.class, "lineNo= '" + escapeSql(lineNo)
						+ "' and isUpDown = " + isUpDown + " and cityNo = '"
						+ escapeSql(cityNo) + "'");
		// Any matching row counts, so duplicates still give true.
		return null != collects && collects.size() > 0;
	}

	/** 判断当前站点是否已经设置成上车提醒 */
	private boolean isSavedGeton(int labelNo) {
		FinalDb finalDb = FinalDb.create(context);
		String cityNo = context.getSelectCity().getCityNo();
		// Same lookup as isSavedGetoff, against the boarding alarm table.
		List<AlarmGetonInfo> collects = finalDb.findAllByWhere(AlarmGetonInfo.class,
				"labelNo = " + labelNo + " and lineName= '" + escapeSql(lineName)
						+ "' and isUpDown= " + isUpDown + " and cityNo= '" + escapeSql(cityNo)
						+ "'");
		return null != collects && collects.size() > 0;
	}

	/** 判断当前站点是否已经设置成下车提醒 */
	private boolean isSavedGetoff(int labelNo) {
		FinalDb finalDb = FinalDb.create(context);
		String cityNo = context.getSelectCity().getCityNo();
		List<AlarmGetoffInfo> collects = finalDb.findAllByWhere(AlarmGetoffInfo.class,
				"labelNo = " + labelNo + " and lineName= '" + escapeSql(lineName)
						+ "' and isUpDown= " + isUpDown + " and cityNo= '" + escapeSql(cityNo)
						+ "'");
		return null != collects && collects.size() > 0;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is removed only if onResume registered it, and speech is stopped while the
		// fragment is paused.
		if (isSensorReg) {
			sensorManager.unregisterListener(this);
		}
		mTts.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetched on each resume for the shake handler's vibrations.
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Shake announcements listen only when the "voice" setting is true, defaulting to true.
		boolean voiceEnabled = new CollectRms(context).loadConfigData("voice", true);
		if (voiceEnabled) {
			isSensorReg = true;
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping both message kinds and nulling the handler ends polling: callbacks that arrive
		// later see null and schedule nothing.
		if (handler != null) {
			handler.removeMessages(MSG_RTBUS);
			handler.removeMessages(MSG_ROADCONDITION);
			handler = null;
		}
		firstTag = true;
	}

	/** 根据公交信息 获取实时公交的方法 */
	public void getBusState() {
		if (busStateLoading) {
			return;
		}
		AjaxParams params = new AjaxParams();
		params.put("lineNo", lineNo);
		params.put("isUpDown", isUpDown + "");
		// Sends lineNo and direction; the reply is parsed as a JSON array of BusState.
		HttpUtils.getSington(context).post(ServerURL.url_getBusWaiting, params,
				new HttpUtils.ResultCallBack() {

					@Override
					public void onStart() {
						// busStateLoading is set when the request starts and cleared on both success and
						// failure. Otherwise getBusState would never run again.
						busStateLoading = true;
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(Object t) {
						progressBar.setVisibility(View.INVISIBLE);
						// The list is cleared before parsing, so a reply that fails to parse
						// leaves busStates empty while the view keeps the buses it drew last.
						busStates.clear();
						busStateLoading = false;
						try {
							ArrayList<BusState> data = new Gson().fromJson(
									t.toString(),
									new TypeToken<ArrayList<BusState>>() {
									}.getType());
							for (BusState busState : data) {
								busStates.add(busState);
							}
							if (busStates.size() > 0) {
								mTts.stop();
								busLineView.setBusStateList(busStates);
							}
							// captureTrack is called even when the list is empty.
							context.captureTrack(busStates);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The handler is nulled in onDestroy, which ends polling.
						if (handler == null) {
							return;
						}
						// Removing pending messages first keeps at most one scheduled bus
						// refresh. Polling runs every 15 seconds after success, a bad reply and
						// failure.
						handler.removeMessages(MSG_RTBUS);
						handler.sendEmptyMessageDelayed(MSG_RTBUS, 15 * 1000);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						progressBar.setVisibility(View.INVISIBLE);
						busStateLoading = false;
						// Failure clears the drawn buses, unlike an empty success reply, which
						// leaves them.
						busLineView.setBusStateList(null);
						if (handler == null) {
							return;
						}
						handler.removeMessages(MSG_RTBUS);
						handler.sendEmptyMessageDelayed(MSG_RTBUS, 15 * 1000);
					}
				});
	}

	/** 获取实时公交路况 */
	public void getRoadCondition() {
		if (roadStateLoading) {
			return;
		}
		AjaxParams params = new AjaxParams();
		params.put("lineNo", lineNo);
		params.put("isUpDown", isUpDown + "");
		HttpUtils.getSington(context).post(ServerURL.url_queryRoadState, params,
				new HttpUtils.ResultCallBack() {

					@Override
					public void onStart() {
						roadStateLoading = true;
					}

					@Override
					public void onSuccess(Object t) {
						roadStateLoading = false;
						try {
							List<RoadState> roadStates = new Gson().fromJson(
									t.toString(),
									new TypeToken<ArrayList<RoadState>>() {
									}.getType());
							busLineView.setRoadCondition(roadStates);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The handler is nulled in onDestroy, which ends polling.
						if (handler == null) {
							return;
						}
						handler.removeMessages(MSG_ROADCONDITION);
						// Road conditions refresh every 60 seconds after success but retry after
						// 10 seconds after a failure.
						handler.sendEmptyMessageDelayed(MSG_ROADCONDITION,
								1 * 60 * 1000);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						roadStateLoading = false;
						if (handler == null) {
							return;
						}
						handler.removeMessages(MSG_ROADCONDITION);
						handler.sendEmptyMessageDelayed(MSG_ROADCONDITION,
								10 * 1000);
					}
				});
	}

	/**
	 * 获取线路相关数据
	 * 
	 * @param lineNo
	 *            线路id
	 */
	private void queryLine(String lineNo) {
		AjaxParams params = new AjaxParams();
		params.put("lineNo", lineNo);
		HttpUtils.getSington(context).post(ServerURL.url_getLineAll, params, true,
				new HttpUtils.ResultCallBack() {

					@Override
					public void onSuccess(Object t) {
						try {
							AppContext.printLog("线路信息:" + t.toString());
							lineInfo = new Gson().fromJson(t.toString(),
									LineInfo.class);
							// Null times and fares become empty strings so updateList can split
							// them; "".split("-") has one element, which hides the time views.
							if (lineInfo.up_time == null) {
								lineInfo.up_time = "";
							}
							if (lineInfo.up_pay == null) {
								lineInfo.up_pay = "";
							}
							if (lineInfo.down_time == null) {
								lineInfo.down_time = "";
							}
							if (lineInfo.down_pay == null) {
								lineInfo.down_pay = "";
							}
							// With neither direction present, lineInfo is reset, which also makes
							// the map, refresh and direction buttons do nothing but the map toast.
							if (lineInfo.upStations == null
									&& lineInfo.downStations == null) {
								lineInfo = null;
								mMultiStateView
										.setViewState(MultiStateView.ViewState.EMPTY);
								return;
							}
							mMultiStateView
									.setViewState(MultiStateView.ViewState.CONTENT);
							// When only one direction exists, isUpDown is forced to it so
							// updateList does not pick the null list, and the switch button is
							// hidden.
							if (lineInfo.upStations != null
									&& lineInfo.downStations == null) {
								// 找不到下行 隐藏切换线路按钮
								btnChange.setVisibility(View.INVISIBLE);
								isUpDown = 0;
							}
							if (lineInfo.upStations == null
									&& lineInfo.downStations != null) {
								// 找不到上行 隐藏切换线路按钮
								btnChange.setVisibility(View.INVISIBLE);
								isUpDown = 1;
							}
							// 更新上下行View
							updateList(isUpDown);
							if (firstTag) {
								firstTag = false;
							}
						} catch (Exception e) {
							// Any exception, including one thrown inside updateList after CONTENT
							// was set, ends in the empty state with lineInfo cleared.
							e.printStackTrace();
							lineInfo = null;
							mMultiStateView
									.setViewState(MultiStateView.ViewState.EMPTY);
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						// With lineInfo null, the map, refresh and direction buttons do nothing
						// until a retry succeeds.
						lineInfo = null;// 初始化线路数据为null
						mMultiStateView
								.setViewState(MultiStateView.ViewState.ERROR);
					}

					@Override
					public void onStart() {
						// The loading state shows before every request, including retries from the
						// placeholder.
						mMultiStateView
								.setViewState(MultiStateView.ViewState.LOADING);
					}
				});

	}

	/**
	 * 更新上下行站点视图的函数
	 * 
	 */
	protected void updateList(int upDown) {
		if (upDown == 0) {
			selectStations = lineInfo.upStations;
		} else {
			selectStations = lineInfo.downStations;
		}

		busLineView.setStations(selectStations);
		// Marks of the other direction do not carry over.
		getOnStation = null;
		getOffStation = null;

		// Each station costs two queries. A station with both alarms shows only the boarding mark
		// because of the else-if, and if several stations match, the fields end on the last one.
		for (int i = 0; i < selectStations.size(); i++) {
			LineStationInfo station = selectStations.get(i);
			if (isSavedGeton(station.labelNo)) {
				// 设置上车提醒已有的效果
				getOnStation = station;
				busLineView.setStartIndex(i);
			} else if (isSavedGetoff(station.labelNo)) {
				// 设置下车提醒已有的效果
				busLineView.setEndIndex(i);
				getOffStation = station;
			}
		}

		if (upDown == 0) {// 上行
			// Hours are expected as "start-end": "06:00-22:30" fills both views, and a value
			// without exactly one hyphen hides them.
			String[] up_time = lineInfo.up_time.split("-");
			if (up_time.length == 2) {
				tv_timeS.setVisibility(View.VISIBLE);
				tv_timeE.setVisibility(View.VISIBLE);
				tv_timeS.setText(up_time[0]);
				tv_timeE.setText(up_time[1]);
			} else {
				tv_timeS.setVisibility(View.GONE);
				tv_timeE.setVisibility(View.GONE);
			}

			// With 12 stations this reads "全程12站  " followed by the fare text from getPriceString.
			tv_msg.setText("全程" + selectStations.size() + "站  "
					+ lineInfo.getPriceString(lineInfo.up_pay));
		} else {// 下行
			String[] down_time = lineInfo.down_time.split("-");
			if (down_time.length == 2) {
				tv_timeS.setVisibility(View.VISIBLE);
				tv_timeE.setVisibility(View.VISIBLE);
				tv_timeS.setText(down_time[0]);
				tv_timeE.setText(down_time[1]);
			} else {
				tv_timeS.setVisibility(View.GONE);
				tv_timeE.setVisibility(View.GONE);
			}

			tv_msg.setText("全程" + selectStations.size() + "站  "
					+ lineInfo.getPriceString(lineInfo.down_pay));
		}
		// Needs at least one station, since get(0) and the last index are read directly.
		tv_orientation.setText(selectStations.get(0).stationName + "→"
				+ selectStations.get(selectStations.size() - 1).stationName);
		// The icon reflects whether this line is saved for the current direction and city.
		if (isLineSaved(lineNo)) {
			img_collect.setImageResource(R.drawable.icon_collect);
		} else {
			img_collect.setImageResource(R.drawable.icon_nocollect);
		}

		// Each direction change or reload restarts both polls. The busStateLoading and roadStateLoading guards drop a
		// call while a request of the same kind is still pending.
		getBusState();
		getRoadCondition();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			context.finish();
			break;
		case R.id.btn_map://地图模式
			if (lineInfo == null) {
				Toast.makeText(context, "未查询到数据", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent=new Intent(context,MapBuswaitActivity.class);
			// The map screen gets the whole LineInfo and the current direction.
			intent.putExtra("lineInfo", lineInfo);
			intent.putExtra("isUpDown", isUpDown);
			context.startActivity(intent);
			break;
		case R.id.btn_refresh:// 点击刷新按钮立即重新获取车辆信息
			// Only bus positions are refreshed; road conditions keep their own schedule, and a
			// pending request makes this a no-op.
			if (lineInfo != null) {
				getBusState();
			}
			break;
		case R.id.btn_change:// 改变上下行条目
			// Nothing to switch until line data has loaded.
			if (lineInfo == null) {
				return;
			}
			// Toggles between 0 and 1, then reloads the view, marks and both polls for the new
			// direction.
			if (isUpDown == 0) {
				isUpDown = 1;
			} else {
				isUpDown = 0;
			}
			updateList(isUpDown);
			break;
		case R.id.img_collect:// 收藏
			// Nothing to save until line data has loaded.
			if (selectStations == null) {
				return;
			}
			// Collecting is per direction, so saving the up direction leaves the down direction
			// unsaved.
			if (isLineSaved(lineNo)) {// 已被收藏
				FinalDb finalDb = FinalDb.create(context);
				String cityNo = new CollectRms(context).getSelectCity()
						.getCityNo();
				finalDb.deleteByWhere(LineCollectInfo.class, "lineNo= '"
						+ escapeSql(lineNo) + "' and isUpDown = " + isUpDown
						+ " and cityNo = '" + escapeSql(cityNo) + "'");
				img_collect.setImageResource(R.drawable.icon_nocollect);
			} else {
				LineCollectInfo info = new LineCollectInfo();
				info.setLineName(lineName);
				info.setLineNo(lineNo);
				info.setIsUpDown(isUpDown);
				// The current direction's terminal station is stored as the end station.
				info.setEndStation(selectStations.get(selectStations.size() - 1).stationName);
				info.setCityNo(new CollectRms(context).getSelectCity()
						.getCityNo());

				FinalDb.create(context).save(info);
				img_collect.setImageResource(R.drawable.icon_collect);
			}
			break;
		}
	}

	/** 实时车辆列表 */
	private ArrayList<BusState> busStates = new ArrayList<BusState>();

	/**
	 * Message codes for MyHander; removeMessages in the callbacks and onDestroy relies on these
	 * two values.
	 */
	private static final int MSG_RTBUS = 0;// 刷新实时车辆
	private static final int MSG_ROADCONDITION = 2;// 刷新路况

	/** 刷新实时车辆及路况的handler */
	class MyHander extends Handler {
		/**
		 * Runs on the thread that created it in onCreate, so the polls and the speech reset share
		 * that thread with the UI code.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RTBUS:
				// In the background or while speech plays, the bus poll is put off by 15 seconds.
				// Otherwise it runs only with loaded line data; if lineInfo is null nothing is
				// posted and bus polling stops until updateList starts it.
				if (AppUtil.isApplicationBroughtToBackground(context)
						|| AppContext.isSpeaking) {
					sendEmptyMessageDelayed(msg.what, 15 * 1000);
				} else {
					if (lineInfo != null) {
						getBusState();
					}
				}
				break;
			case MSG_ROADCONDITION:
				// Road polling ignores speech and only waits 60 seconds while the app is in the
				// background.
				if (AppUtil.isApplicationBroughtToBackground(context)) {
					sendEmptyMessageDelayed(msg.what, 60 * 1000);
				} else {
					getRoadCondition();
				}
				break;
			}
		}
	}

	/**
	 * Last announced text; while set, speakMsg drops that same text.
	 */
	String lastSpokenMsg;

	/** 语音播报的方法 */
	void speakMsg(String msg) {
		// The same text is not spoken again until lastSpokenMsg is cleared 3 seconds later, so repeated
		// shakes do not repeat one announcement.
		if (!TextUtils.isEmpty(msg) && !msg.equals(lastSpokenMsg)) {
			lastSpokenMsg = msg;
			mTts.speak(msg);
			if (!TextUtils.isEmpty(lastSpokenMsg)) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						lastSpokenMsg = null;
					}
				}, 3000);
			}
		}
	}

	/** 是否已注册传感器监听 */
	boolean isSensorReg = false;

	SensorManager sensorManager = null; // 传感器管理
	Vibrator vibrator = null;

	/**
	 * True while the latest accelerometer reading exceeds the threshold, false otherwise.
	 */
	boolean isSensorShake = false;

	@Override
	public void onSensorChanged(SensorEvent event) {

		int sensorType = event.sensor.getType();
		float[] values = event.values;

		// Only accelerometer readings are handled, and only with a network connection; any other
		// case resets isSensorShake.
		if (sensorType == Sensor.TYPE_ACCELEROMETER
				&& AppUtil.isNetworkAvailable(context)) {

			// A reading counts as a shake when any axis exceeds 17 m/s² in magnitude; gravity
			// alone gives about 9.8, so holding the phone still stays below it.
			if (Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17
					|| Math.abs(values[2]) > 17) {
				AppContext.printLog("X轴:" + values[0] + "Y轴:" + values[1] + "Z轴:"
						+ values[2] + "LineFragment");

				isSensorShake = true;

				// On the bus with an alighting stop set, it vibrates and speaks the distance from
				// the last WGS84 fix to that stop. A distance of 0 or less is not spoken, and the
				// double is appended unformatted.
				if (context.isOnBus && getOffStation != null) {// 上车要提示
					// 振动
					vibrator.vibrate(500);
					double length = LocationUtil.getDistance(
							getOffStation.lng, getOffStation.lat,
							LocationUtil.geoPointWgs84.lng,
							LocationUtil.geoPointWgs84.lat);
					if (length > 0) {
						speakMsg("距离" + getOffStation.stationName + "还有"
								+ length + "米");
					}
				} else if (!context.isOnBus && getOnStation != null
						&& busStates.size() > 0) {// 候车需要提示
					// Finds the closest bus that has not passed the boarding stop. With the stop
					// at labelNo 8 and buses at 5, 7 and 9, the bus at 9 is skipped and 7 wins
					// with 1 stop; a bus at 8 with onStation 1 gives 0, "vehicle has arrived".
					int nearestStationNum = -1;
					BusState nearestBus = null;
					// 查找尚未驶过上车站点的最近车辆
					for (BusState busState : busStates) {
						// A bus at the boarding stop is kept only when onStation is 1; any bus
						// further along is skipped.
						if (busState.labelNo >= getOnStation.labelNo) {
							if (!(busState.labelNo == getOnStation.labelNo && busState.onStation == 1)) {
								continue;
							}
						}
						if (getOnStation.labelNo - busState.labelNo < nearestStationNum
								|| nearestStationNum == -1) {// 找到最近的一个公交车
							nearestStationNum = getOnStation.labelNo
									- busState.labelNo;
							nearestBus = busState;
						}
					}
					// The phone vibrates even when no bus qualifies, before the waiting message.
					vibrator.vibrate(500);
					if (nearestBus != null) {
						if (nearestStationNum > 0) {
							speakMsg("最近车辆距离" + getOnStation.stationName
									+ "还有" + nearestStationNum + "站,请做好乘车准备");
						} else {
							speakMsg("车辆已进站,请上车");
						}
					} else {
						speakMsg("暂无车辆信息,请耐心等待");
					}
				}

			} else {
				isSensorShake = false;
			}
		} else {
			isSensorShake = false;
		}
	}

	/**
	 * Accuracy changes are ignored; only readings are used.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

}
