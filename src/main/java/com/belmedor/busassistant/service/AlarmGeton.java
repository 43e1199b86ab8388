package com.belmedor.busassistant.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

/**
 * isStart is set only in onStart and cleared in onDestroy.
 */
public class AlarmGeton extends Service
{
	private static AlarmGetonManager manager;
	private static boolean isStart;

	public AlarmGeton()
	{
	}

	/**
	 * Starts the service if it is not running and lazily creates the shared static manager. The
	 * same manager is returned until stop clears it.
	 */
	public static AlarmGetonManager getAlarmManager(Context context)
	{
		if (!isServiceRunning(context))
		{
			context.startService(new Intent(context, AlarmGeton.class));
		}
		if (manager == null)
		{
			manager = new AlarmGetonManager(context);
		}
		return manager;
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
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		isStart = true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		isStart = false;
	}

	/**
	 * 判断服务是否开启
	 */
	public static boolean isServiceRunning(Context con)
	{
		ActivityManager am = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE lists every running service. The match is on the exact class name.
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
		if (list == null || list.size() == 0)
			return false;
		boolean isRunning = false;
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).service.getClassName().equals(AlarmGeton.class.getName()))
			{
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	public static void stop(Context context)
	{
		// Pending polls are cancelled and the manager dropped at once (onDestroy comes later), so
		// alarms reopened right after a city change are the new city's.
		if (manager != null)
		{
			manager.stopAllAlarm();
			manager = null;
		}
		if (isStart)
		{
			context.stopService(new Intent(context, AlarmGeton.class));
		}
	}
}
