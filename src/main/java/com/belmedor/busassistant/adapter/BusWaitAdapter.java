/*
 * Feeds a list view with the stations of one bus line in one direction, one row per station,
 * showing its number, name, a connector coloured by road condition, a reminder icon, and icons for
 * buses standing at or entering that station. The row picked through nearStationTag expands into a
 * panel of up to three approaching buses with their distance in stations and a crowding colour;
 * when no bus qualifies, a server request fills the first slot with a departure time. The activity
 * pushes live data through setBusStateList, setRaoxingList, setRoadCondition and selectStation,
 * and each of them triggers a redraw. Each bind queries the local alarm database to mark reminder
 * stations and records their positions in startIndex and endIndex, which the icon click handler
 * then uses to choose between adding and cancelling.
 */
package com.belmedor.busassistant.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.activity.BusWaitActivity;
import com.belmedor.busassistant.activity.StationDetailActivity;
import com.belmedor.busassistant.base.BaseDialog;
import com.belmedor.busassistant.info.AlarmGetoffInfo;
import com.belmedor.busassistant.info.AlarmGetonInfo;
import com.belmedor.busassistant.info.BusState;
import com.belmedor.busassistant.info.LineStationInfo;
import com.belmedor.busassistant.info.RaoXing;
import com.belmedor.busassistant.info.RoadState;
import com.belmedor.busassistant.service.AlarmGetoff;
import com.belmedor.busassistant.service.AlarmGeton;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.util.ViewUtil;
import com.belmedor.busassistant.view.MarqueeTextView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxParams;

@SuppressLint("NewApi")
public class BusWaitAdapter extends BaseAdapter {

	private BusWaitActivity context;
	private int isUpDown;
	private String lineName;
	private String lineNo;

	/**
	 * Row positions of the stations holding a saved boarding or alighting reminder, -1 when none;
	 * getView sets them while binding and only the icon click handler resets them to -1.
	 */
	private int startIndex = -1;
	private int endIndex = -1;
	/**
	 * Station objects matching startIndex and endIndex, set alongside them and cleared to null
	 * when the reminder is cancelled.
	 */
	public LineStationInfo getOnStation;
	public LineStationInfo getOffStation;

	/**
	 * Position of the expanded row with the live bus panel, -1 until a station is tapped or
	 * selectStation is called.
	 */
	private int nearStationTag = -1;

	/**
	 * One connector colour per station position, all green at first; setRoadCondition overwrites
	 * entries at index labelNo - 1.
	 */
	private int[] lineColors;

	private List<LineStationInfo> list;

	private LayoutInflater inflater;

	/**
	 * Detour ranges whose start and end are 1-based station numbers, compared against position + 1
	 * in getView.
	 */
	private List<RaoXing> raoxingzhandianList = new ArrayList<RaoXing>();

	/**
	 * 实时线路中的公交车
	 */
	private List<BusState> busStateList = new ArrayList<BusState>();

	/**
	 * The argument must be non-null, because lineColors is sized from it directly rather than from
	 * the field that setList fills.
	 */
	public BusWaitAdapter(List<LineStationInfo> list, String lineName, String lineNo, int isUpDown, BusWaitActivity context) {

		this.context = context;
		this.lineName = lineName;
		this.lineNo = lineNo;
		this.isUpDown = isUpDown;
		setList(list);
		lineColors = new int[list.size()];

		for (int i = 0; i < lineColors.length; i++) {
			lineColors[i] = this.context.getResources().getColor(R.color.green);
		}

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * A null list becomes an empty one, so getCount returns 0 instead of throwing.
	 */
	public void setList(List<LineStationInfo> list) {
		if (list != null) {
			this.list = list;
		} else {
			this.list = new ArrayList<LineStationInfo>();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a row and caches its child views in a ViewHolder only when no recycled view is
	 * given; a recycled view reuses the holder stored in its tag.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder = null;
		if (convertView == null) {
			view = inflater.inflate(R.layout.adapter_buswaitresult, null);
			holder = new ViewHolder();
			holder.stationName = (MarqueeTextView) view.findViewById(R.id.station_name);
			holder.stationNo = (TextView) view.findViewById(R.id.station_no);
			holder.tv_line = (TextView) view.findViewById(R.id.tv_line);
			holder.shixian = (ImageView) view.findViewById(R.id.shixian);
			holder.img_icon = (ImageView) view.findViewById(R.id.img_icon);
			holder.linearLayout = (LinearLayout) view.findViewById(R.id.linnerlayout);
			holder.linner_onstation = (LinearLayout) view.findViewById(R.id.linner_onstation);
			holder.tv_bg1 = (LinearLayout) view.findViewById(R.id.tv_bg1);
			holder.tv_bg2 = (LinearLayout) view.findViewById(R.id.tv_bg2);
			holder.tv_bg3 = (LinearLayout) view.findViewById(R.id.tv_bg3);
			holder.tv_layout = (LinearLayout) view.findViewById(R.id.tv_layout);
			holder.tv_busnum1 = (TextView) view.findViewById(R.id.tv_busnum1);
			holder.tv_busnum2 = (TextView) view.findViewById(R.id.tv_busnum2);
			holder.tv_busnum3 = (TextView) view.findViewById(R.id.tv_busnum3);
			holder.tv_busdis1 = (TextView) view.findViewById(R.id.tv_busdis1);
			holder.tv_busdis2 = (TextView) view.findViewById(R.id.tv_busdis2);
			holder.tv_busdis3 = (TextView) view.findViewById(R.id.tv_busdis3);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		// Each bind runs up to two database queries. The boarding check comes first, so a station
		// saved for both reminders shows only the boarding icon and only updates startIndex.
		if (isSavedGeton(list.get(position).labelNo)) {
			holder.img_icon.setImageResource(R.drawable.no_up);
			this.startIndex = position;
			getOnStation = list.get(position);
		} else if (isSavedGetoff(list.get(position).labelNo)) {
			holder.img_icon.setImageResource(R.drawable.no_down);
			this.endIndex = position;
			getOffStation = list.get(position);
		} else {
			holder.img_icon.setImageResource(R.drawable.no_bottom);
		}

		final LineStationInfo stationinfo = list.get(position);
		// Branch order decides the action: cancel boarding on the boarding station, cancel
		// alighting on the alighting station, add boarding when none exists and the station lies
		// before the alighting station, or add alighting when none exists and the station lies
		// after the boarding one. Example: startIndex 3, endIndex -1; tapping position 1 matches
		// no branch, while tapping position 5 adds an alighting reminder.
		holder.img_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (startIndex == position) {
					AlarmGeton.getAlarmManager(context).removeAlarm(stationinfo.labelNo, lineName, isUpDown);
					startIndex = -1;
					getOnStation = null;
					Toast.makeText(context, "取消闹铃提醒成功", Toast.LENGTH_SHORT).show();
				} else if (endIndex == position) {
					// Deletes the alighting reminder with the same where clause isSavedGetoff
					// uses, then starts the AlarmGetoff service again.
					FinalDb db = FinalDb.create(context);
					int labelNo = stationinfo.labelNo;
					String cityNo = context.getSelectCity().getCityNo();
					db.deleteByWhere(AlarmGetoffInfo.class, "labelNo = " + labelNo + " and lineName= " + "'" + escapeSql(lineName) + "' and isUpDown= " + isUpDown + " and cityNo= '" + escapeSql(cityNo) + "'");

					context.startService(new Intent(context, AlarmGetoff.class));
					Toast.makeText(context, "取消下车提醒成功", Toast.LENGTH_SHORT).show();
					endIndex = -1;
					getOffStation = null;
				} else if (startIndex == -1 && (position < endIndex || endIndex == -1)) {
					AlarmGetonInfo info = new AlarmGetonInfo();
					info.setLabelNo(stationinfo.labelNo);
					info.setStationName(stationinfo.stationName);
					info.setLineName(lineName);
					info.setLineNo(lineNo);
					info.setStationCount(1);
					// The direction shown is the name of the last station in the list.
					info.setOrientationInfo(list.get(list.size() - 1).stationName);
					// The reminder covers the whole day and counts a single station.
					info.setStartTime("00:00");
					info.setEndTime("23:59");
					info.setIsUpDown(isUpDown);
					info.setCityNo(context.getSelectCity().getCityNo());
					info.setAlarmSwitch(true);

					AlarmGeton.getAlarmManager(context).addNewAlarm(info);
					Toast.makeText(context, "添加上车提醒成功,可在上车提醒中查看", Toast.LENGTH_SHORT).show();
				} else if (endIndex == -1 && position > startIndex) {

					AlarmGetoffInfo info = new AlarmGetoffInfo();
					info.setLabelNo(stationinfo.labelNo);
					info.setLineName(lineName);
					info.setLineNo(lineNo);
					info.setStationName(stationinfo.stationName);
					info.setLat(stationinfo.lat + "");
					info.setLng(stationinfo.lng + "");
					info.setDistance(500); // 提前500米提醒
					info.setIsUpDown(isUpDown);
					info.setCityNo(context.getSelectCity().getCityNo());
					info.setAlarmSwitch("true");

					FinalDb db = FinalDb.create(context);
					db.save(info);
					context.startService(new Intent(context, AlarmGetoff.class));
					Toast.makeText(context, "添加下车提醒成功,可在下车提醒中查看", Toast.LENGTH_SHORT).show();
				}
				// The redraw re-runs the database checks, so a newly added reminder sets
				// startIndex or endIndex on that next bind.
				notifyDataSetChanged();
			}
		});

		holder.shixian.setBackgroundColor(lineColors[position]);
		// The last station has no following segment, so its connector is hidden.
		holder.shixian.setVisibility(list.size() == (position + 1) ? View.INVISIBLE : View.VISIBLE);

		holder.stationNo.setText("" + (position + 1));
		holder.stationName.setText(list.get(position).stationName);

		// Only the expanded row gets the larger highlighted name, the station-detail link and the
		// three-slot bus panel.
		if (nearStationTag == position) {
			holder.stationName.setTextColor(context.getResources().getColor(R.color.theme_color));
			holder.stationName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.tv_layout.setVisibility(View.VISIBLE);
			holder.tv_line.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("stationName", list.get(position).stationName);
					intent.setClass(context, StationDetailActivity.class);
					context.startActivity(intent);
				}
			});
			// The three slots are refreshed only when live bus data exists.
			if (busStateList != null && busStateList.size() > 0) {
				// Slot 1 takes the first bus in list order that is either behind this station
				// (labelNo between 1 and this station's labelNo, exclusive) or entering it
				// (onStation 1). Example: station labelNo 7 with buses listed at labelNo 9, 5 and
				// 3 gives index 1, shown as "2站".
				int index = -1;
				for (BusState state : busStateList) {
					if ((state.labelNo < stationinfo.labelNo && state.labelNo > 0) || (state.labelNo == stationinfo.labelNo && state.onStation == 1)) {
						index = busStateList.indexOf(state);
						break;
					}
				}

				if (index != -1) {
					holder.tv_busnum1.setText(busStateList.get(index).busNo);
					if (busStateList.get(index).labelNo == stationinfo.labelNo && busStateList.get(index).onStation == 1) {
						holder.tv_busdis1.setText("进站");
						holder.tv_bg1.setBackgroundResource(R.drawable.btn_blue);
					} else {
						// Distance is the labelNo difference, for example 7 - 5 = 2 stations.
						holder.tv_busdis1.setText((stationinfo.labelNo - busStateList.get(index).labelNo) + "站");
						setTvbg(holder.tv_bg1, busStateList.get(index));
					}
				} else {
					holder.tv_bg1.setBackgroundResource(R.drawable.btn_yellow);
					holder.tv_busnum1.setText("");
					holder.tv_busdis1.setText("——");
					// With no approaching bus, slot 1 shows a placeholder, then a planned
					// departure time request overwrites these two views if it succeeds.
					new busPlanThread(lineNo, isUpDown + "", holder.tv_busnum1, holder.tv_busdis1);
				}

				// Slot 2 starts at the list entry after slot 1's bus; index stays -1 when slot 1
				// found nothing, and that clears both later slots.
				if (index != -1) {
					index = index + 1;
				}

				if (index != -1 && index < busStateList.size()) {
					// 跳过停在本站但未进站的车辆
					for (; index < busStateList.size(); index++) {
						if (!(busStateList.get(index).labelNo == stationinfo.labelNo && busStateList.get(index).onStation == 0)) {
							break;
						}
					}

					// Unlike slot 1, slot 2 accepts any remaining entry with a positive labelNo
					// and does not check that it is behind this station.
					if (index < busStateList.size() && busStateList.get(index).labelNo > 0) {
						holder.tv_busnum2.setText(busStateList.get(index).busNo);
						if (busStateList.get(index).labelNo == stationinfo.labelNo && busStateList.get(index).onStation == 1) {
							holder.tv_busdis2.setText("进站");
							holder.tv_bg2.setBackgroundResource(R.drawable.btn_blue);
						} else {
							holder.tv_busdis2.setText((stationinfo.labelNo - busStateList.get(index).labelNo) + "站");
							setTvbg(holder.tv_bg2, busStateList.get(index));
						}
					} else {

						holder.tv_bg2.setBackgroundResource(R.drawable.btn_yellow);
						holder.tv_busnum2.setText("");
						holder.tv_busdis2.setText("——");
					}

				} else {
					holder.tv_bg2.setBackgroundResource(R.drawable.btn_yellow);
					holder.tv_busnum2.setText("");
					holder.tv_busdis2.setText("——");
				}

				// Slot 3 takes the entry directly after slot 2's index, without the skip loop.
				if (index != -1) {
					index = index + 1;
				}
				if (index != -1 && index < busStateList.size() && busStateList.get(index).labelNo > 0) {
					holder.tv_busnum3.setText(busStateList.get(index).busNo);
					if (busStateList.get(index).labelNo == stationinfo.labelNo && busStateList.get(index).onStation == 1) {
						holder.tv_bg3.setBackgroundResource(R.drawable.btn_blue);
						holder.tv_busdis3.setText("进站");

					} else {
						holder.tv_busdis3.setText((stationinfo.labelNo - busStateList.get(index).labelNo) + "站");
						setTvbg(holder.tv_bg3, busStateList.get(index));
					}
				} else {
					holder.tv_bg3.setBackgroundResource(R.drawable.btn_yellow);

					holder.tv_busnum3.setText("");
					holder.tv_busdis3.setText("——");
				}
			}

		} else {
			holder.stationName.setTextColor(context.getResources().getColor(R.color.black));
			holder.stationName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.tv_layout.setVisibility(View.GONE);
		}

		// Tapping the name expands this row; detour stations get a different listener below.
		holder.stationName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nearStationTag = position;
				notifyDataSetChanged();
			}
		});

		// Each matching range overrides the name, colour and listener, so with overlapping ranges
		// the last match in the list decides the dialog message. Example: a range 4 to 6 marks
		// positions 3, 4 and 5.
		for (final RaoXing raoXing : raoxingzhandianList) {
			if ((position + 1) >= raoXing.startLabelNo && (position + 1) <= raoXing.endLabelNo) {
				holder.stationName.setText(list.get(position).stationName + " (绕)");
				holder.stationName.setTextColor(context.getResources().getColor(R.color.dark_gray));
				holder.stationName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseDialog.getDialog(context, "提示", raoXing.message, "关闭", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
					}
				});
			}
		}

		// Recycled rows still hold bus icons from their previous station, so both containers are
		// emptied before refilling.
		holder.linner_onstation.removeAllViews();
		holder.linearLayout.removeAllViews();
		if (busStateList != null && busStateList.size() > 0) {
			for (BusState state : busStateList) {
				if (state.labelNo == stationinfo.labelNo) {
					View busView = null;
					// A bus standing at the station shows a crowding icon labelled with its
					// fullRate: 0 gives an unlabelled icon, above 5 one icon, 2 or below another,
					// and 3 to 5 keep the default. Entering buses go to the separate container
					// without a label.
					if (state.onStation == 0) {
						int imgResource = R.drawable.bus_zhengchang;
						if (state.getFullRate() == 0) {
							imgResource = R.drawable.bus_zhengchang2;
						} else if (state.getFullRate() > 5) {
							imgResource = R.drawable.bus_shushi;
						} else if (state.getFullRate() <= 2) {
							imgResource = R.drawable.bus_yongji;
						}
						busView = ViewUtil.getView(state.getFullRate() == 0 ? "" : state.getFullRate() + "", context, imgResource);
						holder.linearLayout.addView(busView);
					} else {
						busView = ViewUtil.getView("", context, R.drawable.bus_jinzhan);
						holder.linner_onstation.addView(busView);
					}

				}
			}
		}

		return view;
	}

	/**
	 * Colours a slot's background with the same thresholds as the bus icons: fullRate 0 or 3 to 5
	 * yellow, above 5 green, 2 or below red, and blue for any entering bus.
	 */
	private void setTvbg(LinearLayout linearLayout, BusState busState) {
		if (busState.onStation == 0) {
			if (busState.getFullRate() == 0) {
				linearLayout.setBackgroundResource(R.drawable.btn_yellow);
			} else if (busState.getFullRate() > 5) {
				linearLayout.setBackgroundResource(R.drawable.btn_green);
			} else if (busState.getFullRate() <= 5 && busState.getFullRate() > 2) {
				linearLayout.setBackgroundResource(R.drawable.btn_yellow);
			} else if (busState.getFullRate() <= 2) {
				linearLayout.setBackgroundResource(R.drawable.btn_red);
			}
		} else {
			linearLayout.setBackgroundResource(R.drawable.btn_blue);
		}
	}

	/**
	 * Holds a row's looked-up child views so rebinding skips findViewById.
	 */
	private class ViewHolder {
		MarqueeTextView stationName;
		TextView stationNo;
		TextView tv_line;
		ImageView shixian;
		ImageView img_icon;
		LinearLayout linearLayout;
		LinearLayout tv_layout;
		LinearLayout linner_onstation;
		LinearLayout tv_bg1;
		LinearLayout tv_bg2;
		LinearLayout tv_bg3;
		TextView tv_busnum1;
		TextView tv_busnum2;
		TextView tv_busnum3;
		TextView tv_busdis1;
		TextView tv_busdis2;
		TextView tv_busdis3;
	}

	/**
	 * 设置实时车辆状态
	 */
	public void setBusStateList(List<BusState> busStateList) {
		// The list is kept by reference; null is accepted because getView checks for it and then
		// shows no buses.
		this.busStateList = busStateList;
		notifyDataSetChanged();
	}

	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubling quotes turns ab'c into ab''c for embedding in the where clauses; String.valueOf
		// turns a null value into the text "null".
		return String.valueOf(value).replace("'", "''");
	}

	private boolean isSavedGeton(int labelNo) {
		// Matches reminders on station labelNo, line name, direction and the currently selected
		// city; any match counts as saved.
		FinalDb db = FinalDb.create(this.context);
		String cityNo = context.getSelectCity().getCityNo();
		List<AlarmGetonInfo> list = db.findAllByWhere(AlarmGetonInfo.class, "labelNo = " + labelNo + " and lineName= " + "'" + escapeSql(lineName) + "' and isUpDown= " + isUpDown + " and cityNo= '" + escapeSql(cityNo) + "'");
		if (list != null && list.size() > 0) {
			return true;
		}
		return false;
	}

	private boolean isSavedGetoff(int labelNo) {
		// Same query shape as isSavedGeton, run against the alighting reminder table.
		FinalDb db = FinalDb.create(this.context);
		String cityNo = context.getSelectCity().getCityNo();
		List<AlarmGetoffInfo> list = db.findAllByWhere(AlarmGetoffInfo.class, "labelNo = " + labelNo + " and lineName= " + "'" + escapeSql(lineName) + "' and isUpDown= " + isUpDown + " and cityNo= '" + escapeSql(cityNo) + "'");
		if (list != null && list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setRaoxingList(List<RaoXing> raoxingzhandianList) {
		// The entries are copied into the adapter's own list, so later changes to the caller's
		// list have no effect until this is called again.
		this.raoxingzhandianList.clear();
		for (RaoXing raoXing : raoxingzhandianList) {
			this.raoxingzhandianList.add(raoXing);
		}
		notifyDataSetChanged();
	}

	/**
	 * Speed 1, 2 and 3 map to red, orange and green; other speeds and stations absent from the
	 * list keep their current colour. labelNo is a 1-based string, so labelNo "4" with speed 1
	 * makes lineColors[3] red, the connector below row 4.
	 */
	public void setRoadCondition(List<RoadState> list) {
		int speed = 0;
		int count = list.size();
		for (int i = 0; i < count; i++) {
			speed = list.get(i).speed;
			switch (speed) {
			case 1:
				lineColors[Integer.parseInt(list.get(i).labelNo) - 1] = context.getResources().getColor(R.color.red);
				break;
			case 2:
				lineColors[Integer.parseInt(list.get(i).labelNo) - 1] = context.getResources().getColor(R.color.orange);
				break;
			case 3:
				lineColors[Integer.parseInt(list.get(i).labelNo) - 1] = context.getResources().getColor(R.color.green);
				break;

			default:
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Lets the activity expand a row the same way a tap on a station name does.
	 */
	public void selectStation(int position) {
		nearStationTag = position;
		notifyDataSetChanged();
	}

	/**
	 * Constructing it sends the departure-time request at once; the instance only keeps the two
	 * views the response fills.
	 */
	class busPlanThread {
		String lineNo;
		String isUpDown;
		TextView tvTime;
		TextView tvTitle;

		public busPlanThread(String lineNo, String isUpDown, TextView tvTitle, TextView tvTime) {
			this.lineNo = lineNo;
			this.isUpDown = isUpDown;
			this.tvTitle = tvTitle;
			this.tvTime = tvTime;
			getBusPlan();
		}

		public void getBusPlan() {
			AjaxParams ajaxParams = new AjaxParams();
			ajaxParams.put("lineNo", lineNo);
			ajaxParams.put("isUpDown", isUpDown);

			HttpUtils.getSington(context).post(ServerURL.url_getPlan, ajaxParams, new HttpUtils.ResultCallBack() {

				@Override
				public void onSuccess(final Object data) {
					// An empty response or the literal text "null" leaves the slot 1 placeholder
					// in place.
					if (!TextUtils.isEmpty(data.toString()) && !data.toString().equals("null")) {
						tvTitle.setText("发车时间");
						tvTime.setText(data.toString());
					} else {
						return;
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// A failure is only logged, so the placeholder stays.
					AppContext.printLog("" + strMsg);
				}

				@Override
				public void onStart() {

				}
			});
		}
	}

}
