/*
 * Keeps the selected city's boarding alarms in memory and in the FinalDb table, each with its own
 * Myhandler that polls the server. A poll only runs while the clock is inside the alarm's HH:mm
 * window. The reply then either fires a notification and a spoken announcement and switches the
 * alarm off, or schedules another poll 15 seconds later. Adding, resuming, stopping and removing
 * keep the list, the database row and the pending poll in step. After stopAllAlarm the list is
 * null; only openAlarms and isActive check for that.
 */
package com.belmedor.busassistant.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.info.AlarmGetonInfo;
import com.belmedor.busassistant.util.CollectRms;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.NotificationUtil;
import com.belmedor.busassistant.util.ServerURL;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AlarmGetonManager
{

	private Context mContext;
	private List<AlarmGetonInfo> alarmGetonInfoList = new ArrayList<AlarmGetonInfo>();
	private FinalDb finalDb;
	/**
	 * Milliseconds between polls, used while waiting for the window and after a negative,
	 * unparsable or failed reply.
	 */
	private int intervalTime = 15000;

	/**
	 * Loads every alarm of the city, enabled or not, and gives each a handler without starting any
	 * poll. openAlarms or resumeAlarm starts them. Each handler binds to the Looper of the calling
	 * thread, so this must run on a thread that has one.
	 */
	public AlarmGetonManager(Context context)
	{
		mContext =  context;
		finalDb = FinalDb.create(mContext);
		
		String cityNo = new CollectRms(context).getSelectCity().getCityNo();
		// Single quotes in the city number are doubled so it stays inside one SQL literal.
		alarmGetonInfoList = finalDb.findAllByWhere(AlarmGetonInfo.class,"cityNo = '"+String.valueOf(cityNo).replace("'", "''")+"'");
		if (alarmGetonInfoList == null)
		{
			alarmGetonInfoList = new ArrayList<AlarmGetonInfo>();
		}
		for (AlarmGetonInfo alarmGetonInfo : alarmGetonInfoList)
		{
			Myhandler handler = new Myhandler(alarmGetonInfo);
			alarmGetonInfo.setHandler(handler);
		}
	}

	public int getAlarmGetonInfoListCount()
	{
		return alarmGetonInfoList.size();
	}

	public List<AlarmGetonInfo> getAlarmGetonInfos()
	{
		return alarmGetonInfoList;
	}

	public AlarmGetonInfo getAlarmGetonInfo(int index)
	{
		return alarmGetonInfoList.get(index);
	}

	/**
	 * Attaches a handler, adds and saves the alarm, then polls at once instead of waiting for the
	 * interval.
	 */
	public void addNewAlarm(AlarmGetonInfo alarmGetonInfo)
	{
		Myhandler handler = new Myhandler(alarmGetonInfo);
		alarmGetonInfo.setHandler(handler);
		alarmGetonInfoList.add(alarmGetonInfo);
		finalDb.save(alarmGetonInfo);
		handler.sendEmptyMessage(0);
	}

	public void resumeAlarm(int index)
	{
		resumeAlarm(alarmGetonInfoList.get(index));
	}

	public void resumeAlarm(AlarmGetonInfo alarmGetonInfo)
	{
		alarmGetonInfo.setAlarmSwitch(true);
		Handler handler = alarmGetonInfo.getHandler();
		finalDb.update(alarmGetonInfo);
		// Clearing the pending poll before sending keeps a single poll chain even if the alarm was
		// still running.
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
	}

	public void removeAlarm(int index)
	{
		removeAlarm(alarmGetonInfoList.get(index));
	}

	public void removeAlarm(int labelNo, String lineName,int isUpDown)
	{
		// Only the first match is removed. The break also leaves the for-each loop before it
		// reaches the list it has just changed.
		for (AlarmGetonInfo alarmGetonInfo : alarmGetonInfoList)
		{
			if (alarmGetonInfo.getLabelNo() == labelNo && alarmGetonInfo.getLineName().equals(lineName) && alarmGetonInfo.getIsUpDown()==isUpDown)
			{
				removeAlarm(alarmGetonInfo);
				break;
			}
		}
	}

	public void removeAlarm(AlarmGetonInfo alarmGetonInfo)
	{
		// Once the alarm is out of the list, a reply already in flight fails isActive and is
		// ignored.
		alarmGetonInfo.getHandler().removeMessages(0);
		alarmGetonInfoList.remove(alarmGetonInfo);
		finalDb.delete(alarmGetonInfo);
	}

	public void stopAlarm(int index)
	{
		stopAlarm(alarmGetonInfoList.get(index));
	}

	/**
	 * The alarm stays in the list and the database with its switch off, so isActive rejects late
	 * replies and openAlarms skips it.
	 */
	public void stopAlarm(AlarmGetonInfo alarmGetonInfo)
	{
		alarmGetonInfo.getHandler().removeMessages(0);
		alarmGetonInfo.setAlarmSwitch(false);
		finalDb.update(alarmGetonInfo);
	}

	public void stopAllAlarm()
	{
		for (AlarmGetonInfo alarmGetonInfo : alarmGetonInfoList)
		{
			alarmGetonInfo.getHandler().removeMessages(0);
		}
		// With the list null, isActive is false for every alarm, so replies still in flight do
		// nothing.
		alarmGetonInfoList = null;
	}

	/**
	 * Sends an immediate poll for each alarm whose switch is on, and does nothing when the list is
	 * null or empty.
	 */
	public void openAlarms()
	{
		if (alarmGetonInfoList == null || alarmGetonInfoList.size() < 1)
		{
			return;
		}
		for (AlarmGetonInfo alarmGetonInfo : alarmGetonInfoList)
		{
			if(alarmGetonInfo.getAlarmSwitch()){
				alarmGetonInfo.getHandler().sendEmptyMessage(0);
			}
		}
	}

	/**
	 * A reply for an alarm stopped or removed while its request was in flight neither notifies nor
	 * polls again.
	 */
	private boolean isActive(AlarmGetonInfo alarmGetonInfo)
	{
		return alarmGetonInfoList != null && alarmGetonInfoList.contains(alarmGetonInfo) && alarmGetonInfo.getAlarmSwitch();
	}

	/**
	 * One handler per alarm, always using message 0, so removeMessages(0) cancels only that
	 * alarm's pending check.
	 */
	public class Myhandler extends Handler
	{
		private AlarmGetonInfo alarmGetonInfo;

		private Myhandler(AlarmGetonInfo alarmGetonInfo)
		{
			this.alarmGetonInfo = alarmGetonInfo;
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			Date date = new Date();
			String now = dateFormat.format(date);
			// Zero-padded HH:mm strings sort like times. At "08:05", with a window from "07:30" to
			// "09:00", startCompare is positive and endCompare negative, so the poll runs. Both
			// ends of the window count as inside.
			int startCompare = now.compareTo(alarmGetonInfo.getStartTime());
			int endCompare = now.compareTo(alarmGetonInfo.getEndTime());
			// 仅在上车闹铃时间区间内查询
			if (startCompare >= 0 && endCompare <= 0)
			{
				// Sends the line, the label, the station count as alertLen, and the direction. The
				// next poll is scheduled only from the reply, so each chain waits for its answer
				// before asking again.
				AjaxParams params = new AjaxParams();
				params.put("lineNo", alarmGetonInfo.getLineNo());
				params.put("labelNo", "" + alarmGetonInfo.getLabelNo());
				params.put("alertLen", "" + alarmGetonInfo.getStationCount());
				params.put("isUpDown", ""+alarmGetonInfo.getIsUpDown());
				HttpUtils.getSington(mContext).post(ServerURL.url_naoling, params, new HttpUtils.ResultCallBack()
				{
					@Override
					public void onSuccess(Object t)
					{
						if (!isActive(alarmGetonInfo))
						{
							return;
						}
						try
						{
							JSONObject jsonObject = new JSONObject(t.toString());
							// optBoolean reads a missing status as false, which leads to another
							// poll after the interval.
							if (jsonObject.optBoolean("status"))
							{
								NotificationUtil.addNotificaction(mContext, "上车提醒", alarmGetonInfo.getLineNo() + "路即将进站,请做好乘车准备");
								new Handler().postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										// The line number is spelled out one character at a time,
										// so "15" becomes "1 5 " before the spoken suffix is
										// added.
										char [] digits = alarmGetonInfo.getLineNo().toCharArray();
										String lineNo = "";
										for(char c : digits){
											lineNo += c +" ";
										}
										AppContext.mSpeechSynthesizer.speak(lineNo + "路即将进站,请做好乘车准备");
									}
								}, 1000 * 2);
								// Switching the alarm off makes it fire only once. resumeAlarm
								// must be called to arm it again.
								stopAlarm(alarmGetonInfo);
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.belmedor.busassistant.fragment.AlarmGetonFragment"));
							} else
							{
								removeMessages(0);
								sendEmptyMessageDelayed(0, intervalTime);
							}
						} catch (JSONException e)
						{
							// An unparsable reply is retried just like a negative one.
							e.printStackTrace();
							removeMessages(0);
							sendEmptyMessageDelayed(0, intervalTime);
						}
					}

					@Override
					public void onStart()
					{

					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg)
					{
						// A network failure retries after the interval, but only while the alarm
						// is still active.
						if (!isActive(alarmGetonInfo))
						{
							return;
						}
						removeMessages(0);
						sendEmptyMessageDelayed(0, intervalTime);
					}
				});
			} else
			{
				// Outside the window no request is sent. The handler just checks again every 15
				// seconds until the window opens.
				AppContext.printLog("上车闹铃信息:"+alarmGetonInfo.getLineName() + "提前:" + alarmGetonInfo.getStationCount() + alarmGetonInfo.getStationName() + "未到指定时间区间");
				sendEmptyMessageDelayed(0, intervalTime);
			}
		}

	}
}
