/*
 * Shows the bus stations near the user's position, each with the bus lines that stop there, and
 * keeps a live count of how many stops away each line's next bus is. queryNearLine is reached from
 * onFirstLocation, from initEvent once a location is flagged, from a swipe, from tapping the error
 * or empty view, and from upDate. It posts the stored WGS84 point and, on success, builds a new
 * ExpandableListAdapter after stopping every tracker in trackers. getChildView starts a
 * buswaitThread for each child row it binds; the tracker posts to the wait URL at once and again
 * 15 seconds after each answer until it is stopped. The collect icon adds or deletes
 * LineCollectInfo rows in FinalDb, matched by lineNo, isUpDown and the selected city's cityNo.
 */
package com.belmedor.busassistant.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.activity.AroundStationMapActivity;
import com.belmedor.busassistant.activity.BusWaitActivity;
import com.belmedor.busassistant.activity.CityListActivity;
import com.belmedor.busassistant.activity.LineCollectActivity;
import com.belmedor.busassistant.activity.MainActivity;
import com.belmedor.busassistant.activity.MessageActivity;
import com.belmedor.busassistant.activity.SearchActivity;
import com.belmedor.busassistant.activity.StationDetailActivity;
import com.belmedor.busassistant.activity.TransferActivity;
import com.belmedor.busassistant.info.LineCollectInfo;
import com.belmedor.busassistant.receiver.NetBroadcastReceiver;
import com.belmedor.busassistant.util.CollectRms;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.LocationUtil;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements NetBroadcastReceiver.NetEvevt {

	public static final String RECIEVE_TAG = "com.belmedor.busassistant.fragment.HomeFragment";
	private View rootView;
	private TextView unreadAddressLable;
	/**
	 * Host activity, captured in onCreate; initEvent and the click handlers use it without a null
	 * check, so onCreate must run before the view is built.
	 */
	private MainActivity context;
	private ExpandableListView listview_result;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ExpandableListAdapter nearAdapter;
	private TextView keyword;
	private TextView tvCity;
	private MultiStateView mMultiStateView;
	/**
	 * Live trackers of the current adapter; getChildView adds to it, and the adapter swap and
	 * onDestroy stop its entries.
	 */
	List<buswaitThread> trackers = new ArrayList<HomeFragment.buswaitThread>();
	/**
	 * Set only by onFirstLocation, so a location fix that arrives before the view exists still
	 * triggers the query when initEvent later runs.
	 */
	private Boolean isLocation = false;
	/**
	 * Static handle through which code outside this class can reach the current instance; it is
	 * cleared only by the same instance it points to.
	 */
	public static NetBroadcastReceiver.NetEvevt evevt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException unless the host is a MainActivity.
		context = (MainActivity) getActivity();
		// The static field points at the most recently created instance until it is destroyed.
		evevt = this;
	}

	/**
	 * Stores param1 under the key "hello"; nothing in this class reads that argument back.
	 */
	public static HomeFragment newInstance(String param1) {
		HomeFragment fragment = new HomeFragment();
		Bundle args = new Bundle();
		args.putString("hello", param1);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment's view is returned and the framework attaches
		// it.
		rootView = inflater.inflate(R.layout.fragment_home, container, false);
		findViews();
		initEvent();
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redrawing rebinds the visible rows, so their collect icons pick up changes made in other
		// screens; each rebind also replaces that row's tracker.
		updateLable();
		if (nearAdapter == null) {
			return;
		}
		nearAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (evevt == this) {
			evevt = null;
		}
		// Trackers are stopped here and when a new result replaces the adapter. Stopping them
		// cancels the next scheduled poll and keeps requests still in flight from scheduling
		// another.
		for (buswaitThread tracker : trackers) {
			tracker.stop();
		}
	}

	@Override
	public void onNetChange(int netState) {
	}

	/**
	 * When context is still null, only the flag is recorded and initEvent runs the query later;
	 * otherwise the activity reverse-geocodes and the nearby query starts at once.
	 */
	public void onFirstLocation() {
		isLocation = true;
		if (context == null) {
			return;
		}
		AppContext.printLog("接受首次定位信息");
		context.reverseGeoCode();
		queryNearLine();
	}

	private void initEvent() {
		tvCity.setText(context.getSelectCity().getCityName());
		tvCity.setOnClickListener(myClickListener);
		rootView.findViewById(R.id.home_collect).setOnClickListener(
				myClickListener);
		rootView.findViewById(R.id.home_map).setOnClickListener(
				myClickListener);
		rootView.findViewById(R.id.home_transefer).setOnClickListener(
				myClickListener);
		// mutate gives each view its own drawable state, so setting alpha to 100 of 255 does not
		// change other users of the same drawable.
		rootView.findViewById(R.id.line2).getBackground().mutate().setAlpha(100);
		rootView.findViewById(R.id.home_collect).getBackground().mutate().setAlpha(100);
		rootView.findViewById(R.id.home_map).getBackground().mutate().setAlpha(100);
		rootView.findViewById(R.id.home_transefer).getBackground().mutate().setAlpha(100);

		rootView.findViewById(R.id.btn_msg).setOnClickListener(myClickListener);
		keyword.setOnClickListener(myClickListener);
		listview_result
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						return true;
					}
				});
		// Nearby lines are queried here only after onFirstLocation has flagged a location.
		if (isLocation) {
			queryNearLine();
		}
	}

	private void findViews() {
		unreadAddressLable = (TextView) rootView
				.findViewById(R.id.unread_address_number);
		keyword = (TextView) rootView.findViewById(R.id.line_keyword);
		tvCity = (TextView) rootView.findViewById(R.id.tv_city);
		mMultiStateView = (MultiStateView) rootView
				.findViewById(R.id.multiStateView);
		// Tapping the error or empty state retries the query.
		mMultiStateView.getView(MultiStateView.ViewState.ERROR)
				.setOnClickListener(layoutClick);
		mMultiStateView.getView(MultiStateView.ViewState.EMPTY)
				.setOnClickListener(layoutClick);
		listview_result = (ExpandableListView) rootView
				.findViewById(R.id.listView);
		swipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipeLayout);
		swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1,
				R.color.swipe_color_2, R.color.swipe_color_3,
				R.color.swipe_color_4);
		swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
		// The spinner scales in and stops 100 pixels from the top.
		swipeRefreshLayout.setProgressViewEndTarget(true, 100);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				queryNearLine();
			}
		});
	}

	View.OnClickListener layoutClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			queryNearLine();
		}
	};

	private View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_city:
				// Started through the activity, not the fragment, so the result with request code
				// 1 is delivered to MainActivity.
				context.startActivityForResult(new Intent(context,
						CityListActivity.class), 1);
				break;
			case R.id.btn_msg:
				startActivity(new Intent(context, MessageActivity.class));
				break;
			case R.id.line_keyword:
				Intent intent = new Intent(context, SearchActivity.class);
				// The search screen is opened with the voice option off.
				intent.putExtra("showvoice", false);
				startActivity(intent);
				break;
			case R.id.home_collect:
				startActivity(new Intent(context, LineCollectActivity.class));
				break;
			case R.id.home_map:
				 intent = new Intent(context, AroundStationMapActivity.class);
				startActivity(intent);
				break;
			case R.id.home_transefer:
				startActivity(new Intent(context, TransferActivity.class));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends the current LocationUtil.geoPointWgs84 as strings with a fixed len of 800; onStart
	 * shows LOADING, then success shows EMPTY or CONTENT and failure shows ERROR.
	 */
	protected void queryNearLine() {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("lng", LocationUtil.geoPointWgs84.lng + "");
		ajaxParams.put("lat", LocationUtil.geoPointWgs84.lat + "");
		ajaxParams.put("len", "800");
		HttpUtils.getSington(context).post(ServerURL.url_getNearLine,
				ajaxParams, new HttpUtils.ResultCallBack() {
					// Stays null when the response does not parse, which sends the result into the
					// EMPTY branch; each query creates a new callback, so a parse failure here
					// never reuses an earlier array.
					private JSONArray array;

					@Override
					public void onSuccess(Object result) {
						// Done on both outcomes, so the spinner stops whether or not the query
						// began with a swipe.
						swipeRefreshLayout.setRefreshing(false);
						try {
							array = new JSONArray(result.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (array == null || array.length() < 1) {
							mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
							return;
						}
						mMultiStateView.setViewState(MultiStateView.ViewState.CONTENT);
						// The old rows' trackers stop with the old adapter.
						for (buswaitThread tracker : trackers) {
							tracker.stop();
						}
						trackers.clear();
						nearAdapter = new ExpandableListAdapter(context, array);
						listview_result.setAdapter(nearAdapter);
						// Every group is expanded, and with group clicks consumed they stay
						// expanded.
						for (int i = 0; i < array.length(); i++) {
							listview_result.expandGroup(i);
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						swipeRefreshLayout.setRefreshing(false);
						mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
					}

					@Override
					public void onStart() {
						mMultiStateView.setViewState(MultiStateView.ViewState.LOADING);
					}
				});
	}

	public void upDate() {
		queryNearLine();
		// Re-queries and refreshes the city label from the activity's selected city.
		tvCity.setText(context.getSelectCity().getCityName());
	}

	class ExpandableListAdapter extends BaseExpandableListAdapter {

		/**
		 * Station objects, each read for stationName, lng, lat and a "line" array of line objects.
		 */
		private JSONArray array;
		private Context context;
		LayoutInflater inflater;

		public ExpandableListAdapter(Context context, JSONArray array) {
			this.array = array;
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ChildViewHolder childViewHolder = null;
			if (convertView == null) {
				childViewHolder = new ChildViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.child_item, null);
				convertView.getBackground().mutate().setAlpha(100);
				childViewHolder.line_layout = convertView
						.findViewById(R.id.line_layout);

				childViewHolder.tv_line = (TextView) convertView
						.findViewById(R.id.tv_line);
				childViewHolder.tv_orientation = (TextView) convertView
						.findViewById(R.id.tv_orientation);
				childViewHolder.img_collect = (ImageView) convertView
						.findViewById(R.id.img_collect);
				childViewHolder.tv_msg = (TextView) convertView
						.findViewById(R.id.tv_msg);
				convertView.setTag(childViewHolder);
			} else {
				childViewHolder = (ChildViewHolder) convertView.getTag();
			}
			// getChildrenCount returns 0 for a group without "line", so this chain only runs for
			// groups that have it.
			final JSONObject jObject = array.optJSONObject(groupPosition)
					.optJSONArray("line").optJSONObject(childPosition);
			childViewHolder.tv_line.setText(jObject.optString("lineName"));
			childViewHolder.tv_orientation.setText("开往:"
					+ jObject.optString("toAddress"));
			String lineNo = jObject.optString("lineNo");
			int isUpDown = jObject.optInt("isUpDown");
			// Final copy so the click listener can swap the icon of this row.
			final ChildViewHolder childViewHolder2 = childViewHolder;
			// Each bind runs a database query to choose the icon.
			boolean isSaved = isLineSaved(lineNo, isUpDown);
			childViewHolder
					.img_collect
					.setImageResource((isSaved ? R.drawable.icon_collect
							: R.drawable.icon_nocollect));
			childViewHolder.img_collect
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Saved state is read again at click time instead of reusing the value
							// from bind time, since it can change after the row was drawn.
							String lineNo = jObject.optString("lineNo");
							int isUpDown = jObject.optInt("isUpDown");
							boolean isSaved = isLineSaved(lineNo, isUpDown);
							if (isSaved) {
								// The delete uses the same three keys as isLineSaved, so it
								// removes exactly the rows that made the icon show as saved.
								FinalDb db = FinalDb.create(context);
								String cityNo = new CollectRms(context)
										.getSelectCity().getCityNo();
								db.deleteByWhere(LineCollectInfo.class,
										"lineNo= '" + escapeSql(lineNo)
												+ "' and isUpDown = " + isUpDown
												+ " and cityNo = '" + escapeSql(cityNo)
												+ "'");
								childViewHolder2.img_collect
										.setImageResource(R.drawable.icon_nocollect);
							} else {
								LineCollectInfo collectInfo = new LineCollectInfo();
								collectInfo.setLineName(jObject
										.optString("lineName"));
								collectInfo.setLineNo(lineNo);
								collectInfo.setIsUpDown(isUpDown);
								collectInfo.setEndStation(jObject
										.optString("toAddress"));
								collectInfo
										.setCityNo(new CollectRms(context)
												.getSelectCity().getCityNo());
								FinalDb.create(context).save(collectInfo);
								childViewHolder2.img_collect
										.setImageResource(R.drawable.icon_collect);
							}
						}
					});
			childViewHolder.line_layout
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									BusWaitActivity.class);
							intent.putExtra("lineName",
									jObject.optString("lineName"));
							intent.putExtra("lineNo",
									jObject.optString("lineNo"));
							intent.putExtra("isUpDown",
									jObject.optInt("isUpDown"));
							// The station name comes from the enclosing group, not from the line
							// object.
							intent.putExtra("stationName", array.optJSONObject(groupPosition).optString("stationName"));
							intent.setClass(context, BusWaitActivity.class);
							startActivity(intent);
						}
					});
			// 线程处理: the row's earlier tracker stops, so only this line writes into it.
			if (childViewHolder.tracker != null) {
				childViewHolder.tracker.stop();
				trackers.remove(childViewHolder.tracker);
			}
			// isUpDown is passed as a string here, while the collect code reads it with optInt.
			buswaitThread tracker = childViewHolder.tracker = new buswaitThread(
					jObject.optString("labelNo"),
					jObject.optString("lineNo"),
					jObject.optString("isUpDown"),
					childViewHolder.tv_msg);
			// Each call to getChildView creates and registers a new tracker that starts polling at
			// once. The rest are stopped when a new result replaces the adapter, and in onDestroy.
			trackers.add(tracker);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (array == null) {
				return 0;
			}
			JSONArray lines = array.optJSONObject(groupPosition).optJSONArray(
					"line");
			// A group without a "line" array counts as having no children.
			return lines != null ? lines.length() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return array.opt(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return array == null ? 0 : array.length();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are positions, and hasStableIds reports them as stable.
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder groupViewHolder = null;
			if (convertView == null) {
				groupViewHolder = new GroupViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.adapter_near_line, null);
				convertView.getBackground().mutate().setAlpha(100);
				groupViewHolder.tv_station = (TextView) convertView
						.findViewById(R.id.tv_station);
				groupViewHolder.tv_distance = (TextView) convertView
						.findViewById(R.id.tv_distance);
				convertView.setTag(groupViewHolder);
			} else {
				groupViewHolder = (GroupViewHolder) convertView.getTag();
			}
			// Distance from the station to the user's current point, truncated to whole units for
			// the label.
			double distance = LocationUtil.getDistance(array.optJSONObject(
					groupPosition).optDouble("lng"), array.optJSONObject(
					groupPosition).optDouble("lat"),
					LocationUtil.geoPointWgs84.lng,
					LocationUtil.geoPointWgs84.lat);
			groupViewHolder.tv_station.setText(array.optJSONObject(
					groupPosition).optString("stationName"));

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							StationDetailActivity.class);
					intent.putExtra("stationName",
							array.optJSONObject(groupPosition).optString(
									"stationName"));
					startActivity(intent);
				}
			});
			// For a distance of 356.8 the label is "距离 356m", and the span from 0 to 3 colors the
			// first two characters and the following space with the theme color.
			String juli = "距离 "+(int) distance+"m";
			SpannableStringBuilder style=new SpannableStringBuilder(juli);     
	        //设置字体颜色     
	        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_color)),0, 3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);       
			groupViewHolder.tv_distance.setText(style);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Rows read their data directly from array in getChildView, not from this method.
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		class GroupViewHolder {
			TextView tv_station;
			TextView tv_distance;
		}

		class ChildViewHolder {
			TextView tv_line, tv_orientation, tv_msg;
			ImageView img_collect;
			View line_layout;
			/**
			 * The poller currently writing to tv_msg; kept so a rebind can stop it.
			 */
			buswaitThread tracker;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Counts any saved LineCollectInfo row with this lineNo, isUpDown and the selected city's
	 * cityNo as saved; it opens a FinalDb handle and a CollectRms on every call.
	 */
	private boolean isLineSaved(String lineNo, int isUpDown) {
		boolean isSaved = false;
		FinalDb db = FinalDb.create(context);
		String cityNo = new CollectRms(context).getSelectCity().getCityNo();
		List<LineCollectInfo> selectList = db.findAllByWhere(
				LineCollectInfo.class, "lineNo= '" + escapeSql(lineNo)
						+ "' and isUpDown = " + isUpDown + " and cityNo = '"
						+ escapeSql(cityNo) + "'");
		if (selectList != null && selectList.size() > 0) {
			isSaved = true;
		} else {
			isSaved = false;
		}
		return isSaved;
	}

	// Doubles single quotes so a value cannot break out of its SQL string literal
	private static String escapeSql(String value) {
		// A null value stays null, and string concatenation then writes it into the query as the
		// text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * The "readmsg" flag defaults to true; while it is true the unread badge is hidden.
	 */
	public void updateLable() {
		CollectRms collectRms = new CollectRms(context);
		if (collectRms.loadConfigData("readmsg", true)) {
			unreadAddressLable.setVisibility(View.INVISIBLE);
		} else {
			unreadAddressLable.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Not a thread: a Handler on the looper of the thread that builds it, and a message with what
	 * 0 triggers each poll; getChildView builds it, so polls start from the main thread.
	 */
	class buswaitThread {

		String labelNo, lineNo,isUpDown;
		TextView textView;
		Handler handler;

		public buswaitThread(String labelNo, String lineNo,String isUpDown, TextView textView) {
			this.labelNo = labelNo;
			this.lineNo = lineNo;
			this.isUpDown = isUpDown;
			this.textView = textView;
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					getBusState();
				}
			};
			// The first poll is queued rather than run inside the constructor, so it happens after
			// getChildView has returned.
			handler.sendEmptyMessage(0);
		}

		/**
		 * Nulling handler is the stop signal that the response callbacks check before writing
		 * and rescheduling.
		 */
		public void stop() {
			if (handler != null) {
				handler.removeMessages(0);
				handler = null;
			}
		}

		/**
		 * Posts labelNo, lineNo and isUpDown; the callbacks use handler both as the stop check and
		 * to schedule the next poll.
		 */
		public void getBusState() {
			AjaxParams ajaxParams = new AjaxParams();
			ajaxParams.put("labelNo", labelNo);
			ajaxParams.put("lineNo", lineNo);
			ajaxParams.put("isUpDown", isUpDown);
			HttpUtils.getSington(context).post(
					ServerURL.url_waitBus, ajaxParams,
					new HttpUtils.ResultCallBack() {
						@Override
						public void onSuccess(Object result) {
							// A stopped tracker's row may already show another line.
							if (handler == null) {
								return;
							}
							int station;
							try {
								station = Integer.parseInt(result.toString());
							} catch (Exception e) {
								// an unparsable answer is shown like "no bus"
								station = -1;
							}
							// For example, "3" shows "3站", "0" shows "已进站", and "-1" or an
							// unparsable answer shows "——".
							if (station == -1) {
								textView.setText("——");
							} else if (station == 0) {
								textView.setText("已进站");
							} else {
								textView.setText(station + "站");
							}
							if (handler != null) {
								// Pending polls are removed before rescheduling, so at most one
								// poll waits, 15000 ms, that is 15 seconds, ahead.
								handler.removeMessages(0);
								handler.sendEmptyMessageDelayed(0, 15000);
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {

							// Failures leave the text as it was but still reschedule, so polling
							// continues through network errors until stop.
							if (handler != null) {
								handler.removeMessages(0);
								handler.sendEmptyMessageDelayed(0, 15000);
							}
						}

						@Override
						public void onStart() {
						}
					});
		}
	}
}
