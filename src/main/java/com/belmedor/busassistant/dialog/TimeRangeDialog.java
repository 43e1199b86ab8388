/*
 * Shows two 24-hour time pickers in a dialog. Once the start is strictly earlier than the end, it
 * reports both times to a registered listener as zero-padded HH:mm strings. Callers fill the
 * pickers with setValues, register an OnConfirmListener, then show the dialog. The two static
 * timeChange methods convert between minutes past midnight and HH:mm text.
 */
package com.belmedor.busassistant.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseDialog;

public class TimeRangeDialog extends BaseDialog {
	private OnConfirmListener onConfirmListener;
	private TimePicker timePicker1,timePicker2;
	private Context appcontext;
	public TimeRangeDialog(Context context) {
		super(context);
		appcontext=context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.timerview, null);
		timePicker1=(TimePicker)view.findViewById(R.id.timePicker1);
		timePicker2=(TimePicker)view.findViewById(R.id.timePicker2);
		timePicker1.setIs24HourView(true);
		timePicker2.setIs24HourView(true);
		setDialogContentView(view);
		setButton1("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both times become minutes past midnight so they compare as single integers; for
				// example 08:30 gives 510 and 17:15 gives 1035.
				int startMinutes=timePicker1.getCurrentHour()*60+timePicker1.getCurrentMinute();
				int endMinutes=timePicker2.getCurrentHour()*60+timePicker2.getCurrentMinute();
				// Equal times are rejected, and so are ranges that cross midnight, such as 22:00
				// to 06:00 (1320 against 360); the method returns before dismiss(), so the
				// listener is not called.
				if(startMinutes>=endMinutes){
					Toast.makeText(appcontext, "起始时间需小于结束时间", Toast.LENGTH_SHORT).show();
					return;
				}
				if(onConfirmListener!=null){
					String h1=""+timePicker1.getCurrentHour();
					// Single-digit values are padded, so 9 becomes "09", matching the HH:mm form
					// that setValues and timeChange(String) split on the colon.
					if(h1.length()==1){h1="0"+h1;}
					String m1=""+timePicker1.getCurrentMinute();
					if(m1.length()==1){m1="0"+m1;}
					
					String h2=""+timePicker2.getCurrentHour();
					if(h2.length()==1){h2="0"+h2;}
					String m2=""+timePicker2.getCurrentMinute();
					if(m2.length()==1){m2="0"+m2;}
					
					onConfirmListener.onConfirmClick(h1+":"+m1, h2+":"+m2);
				}
				dismiss();
			}
		});
		setButton2("取消",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
	}
	
	public void setValues(String startTime,String endTime){
		// Each argument must contain a colon with numeric hour and minute parts, otherwise the
		// array index or Integer.parseInt throws.
		String times[]=startTime.split(":");
		timePicker1.setCurrentHour(Integer.parseInt(times[0]));
		timePicker1.setCurrentMinute(Integer.parseInt(times[1]));
		
		String times2[]=endTime.split(":");
		timePicker2.setCurrentHour(Integer.parseInt(times2[0]));
		timePicker2.setCurrentMinute(Integer.parseInt(times2[1]));
	}
	
	// 定义接口
	public interface OnConfirmListener {
		public void onConfirmClick(String startTime,String endTime);
	}

	public void setOnConfirmListener(OnConfirmListener l) {
		onConfirmListener = l;
	}
	
	/**
	 * 把分钟转化为HH:mm格式
	 */
	public static String timeChange(int time){
		// Integer division gives the hours and the remainder gives the minutes, so 545 becomes
		// "09:05"; hours are not wrapped at 24, so 1500 gives "25:00".
		String hour=""+time/60;
		if(hour.length()<2){
			hour="0"+hour;
		}
		String minute=""+time%60;
		if(minute.length()<2){
			minute="0"+minute;
		}
		return hour+":"+minute;
	}
		
	/**
	 * 把HH:mm格式转换为分钟
	 */
	public static int timeChange(String time){
		String times[]=time.split(":");
		return Integer.parseInt(times[0])*60+Integer.parseInt(times[1]);
	}

}
