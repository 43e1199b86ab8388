/*
 * Runs get-off reminders as a started service. onStart loads the enabled alarms for the selected
 * city, and a Handler checks them every 5 seconds against the current WGS84 location. An alarm
 * whose station is nearer than its own distance raises a notification and is spoken after 2
 * seconds. It is then switched off in the database, dropped from the list, and announced by a
 * local broadcast.
 */
package com.belmedor.busassistant.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.info.AlarmGetoffInfo;
import com.belmedor.busassistant.util.CollectRms;
import com.belmedor.busassistant.util.LocationUtil;
import com.belmedor.busassistant.util.NotificationUtil;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class AlarmGetoff extends Service
{
	private FinalDb finalDb;
	private List<AlarmGetoffInfo> list;
	/**
	 * Static, so stop() can read it without an instance. onStart sets it and onDestroy clears it.
	 */
	private static boolean isStart;
	private Handler handler;

	public AlarmGetoff()
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		finalDb = FinalDb.create(this);
		initHander();
	}

	private void initHander()
	{
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				for (int i = 0; i < list.size(); i++)
				{
					final AlarmGetoffInfo alarmInfo = list.get(i);
					// A distance is only compared once a location is known. The alarm's
					// coordinates are stored as text and parsed here, so non-numeric text throws
					// NumberFormatException.
					if (LocationUtil.isLocation && (LocationUtil.getDistance(Double.parseDouble(alarmInfo.getLng()), Double.parseDouble(alarmInfo.getLat()), LocationUtil.geoPointWgs84.lng, LocationUtil.geoPointWgs84.lat) < alarmInfo
							.getDistance()))
					{
						NotificationUtil.addNotificaction(AlarmGetoff.this, "下车提醒", "即将到达" + alarmInfo.getStationName() + "请做好下车准备");
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								AppContext.mSpeechSynthesizer.speak("即将到达" + alarmInfo.getStationName() + "请做好下车准备");
							}
						}, 2000);
						// Stored as the text "false", because the query in onStart matches
						// alarmSwitch = 'true', so this alarm is not loaded again.
						alarmInfo.setAlarmSwitch("false");
						finalDb.update(alarmInfo);
						// Stepping back keeps the next alarm from being skipped.
						list.remove(i--);
						LocalBroadcastManager.getInstance(AlarmGetoff.this).sendBroadcast(new Intent("com.belmedor.busassistant.fragment.AlarmGetoffFragment"));
					}
				}
				
				// Clearing pending messages first keeps one polling chain even if several onStart
				// calls queued one each. The chain keeps going every 5 seconds even after the list
				// is empty.
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 5000);
			}
		};
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		isStart = false;
		// The pending check is dropped, so polling ends with the service.
		handler.removeMessages(0);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		isStart = true;
		String cityNo = new CollectRms (this).getSelectCity().getCityNo();
		// Single quotes in the city number are doubled so it stays one SQL string literal. A null
		// number becomes the text "null".
		list = finalDb.findAllByWhere(AlarmGetoffInfo.class, "alarmSwitch = 'true' and cityNo = '" + String.valueOf(cityNo).replace("'", "''") + "'");
		if (handler == null)
		{
			initHander();
		}
		if (list.size() > 0)
		{
			handler.sendEmptyMessageDelayed(0, 5000);
		} else
		{
			handler.removeMessages(0);
		}
	}

	public static void stop(Context context)
	{
		if (isStart)
		{
			context.stopService(new Intent(context, AlarmGetoff.class));
		}
	}

	private int getTime(double d)
	{
		if (d >= 30000)
		{
			return 3000;
		} else if (d >= 20000 && d < 30000)
		{
			return 1800;
		} else if (d >= 10000 && d < 20000)
		{
			return 600;
		} else if (d >= 5000 && d < 10000)
		{
			return 300;
		} else if (d >= 2000 && d < 5000)
		{
			return 120;
		} else if (d < 2000)
		{
			return -1;
		}
		return -1;
	}
}
