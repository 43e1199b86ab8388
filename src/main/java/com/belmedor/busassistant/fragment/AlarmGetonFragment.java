/*
 * Lists the get-on reminders held by the AlarmGeton manager and lets the user switch each on or
 * off, choose how many stops ahead to warn, set a daily time window, or delete it. updateUI
 * rebuilds the list by creating a fresh AlarmGetonAdapter from the manager's current reminders,
 * and shows an empty image when there are no rows. Switching and deleting go through the manager.
 * Stop-count and time-window edits are written directly with FinalDb and then redrawn.
 */
package com.belmedor.busassistant.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.adapter.SimpleListDialogAdapter;
import com.belmedor.busassistant.base.BaseDialog;
import com.belmedor.busassistant.dialog.SimpleListDialog;
import com.belmedor.busassistant.dialog.TimeRangeDialog;
import com.belmedor.busassistant.info.AlarmGetonInfo;
import com.belmedor.busassistant.service.AlarmGeton;
import com.belmedor.busassistant.view.SwitchButton;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 上车提醒
 * 
 */
@SuppressLint("HandlerLeak")
public class AlarmGetonFragment extends Fragment {

	private View rootView;
	ListView lvAlarm;
	AlarmGetonAdapter alarmGetonAdapter;
	private View empty;
	
	private Context context;

  

    /**
     * Returns a new instance of AlarmGetoffFragment.
     */
    public static AlarmGetoffFragment newInstance(String param1) {
    	AlarmGetoffFragment fragment = new AlarmGetoffFragment();
        Bundle args = new Bundle();
        args.putString("hello", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept as the context for the manager, the dialogs and the database calls.
        context=getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_alarm, container, false);
        getViews();
        // The list is not filled here; onResume calls updateUI, so the reminders are reloaded each
        // time the fragment resumes.
        return rootView;
    }

	@Override
	public void onResume() {
		super.onResume();
		updateUI();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	public void updateUI(){
		// The adapter is built before the guard, but lvAlarm stays null until onCreateView has run
		// getViews, so a call made earlier only returns.
		alarmGetonAdapter = new AlarmGetonAdapter(context);
		if (lvAlarm == null){
			return;
		}
		lvAlarm.setAdapter(alarmGetonAdapter);
		
		if (empty == null){
			return;
		}
		// The count comes from the adapter, so the empty image shows exactly when the manager
		// returned no reminders or a null list.
		empty.setVisibility(lvAlarm.getCount()>0?View.GONE:View.VISIBLE);
	}
	
	private void getViews(){
		lvAlarm=(ListView)rootView.findViewById(R.id.lv_alarm);
		empty=rootView.findViewById(R.id.image_empty);
	}
	
	/**
	 *上车提醒适配器
	 */
	class AlarmGetonAdapter extends BaseAdapter
	{
		Context context;
		ViewHolder holder = null;
		List<AlarmGetonInfo> data;
		LayoutInflater inflater;

		public AlarmGetonAdapter(Context context){
			// The list is fetched once here; updateUI fetches it again by building a new adapter.
			data = AlarmGeton.getAlarmManager(context).getAlarmGetonInfos();
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// A null list from the manager is treated as empty.
			return data==null?0:data.size();
		}
		
		@Override
		public long getItemId(int i) {
			return i;
		}
		
		@Override
		public AlarmGetonInfo getItem(int i) {
			return data.get(i);
		}
		
		
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if(view==null){
				view=inflater.inflate(R.layout.adapter_alarmgeton, null);
				holder=new ViewHolder();
				holder.tvOption = (TextView) view.findViewById(R.id.tv_option);
				holder.btnSwitch = (SwitchButton) view.findViewById(R.id.btn_switch);
				holder.tv_distance = (TextView) view.findViewById(R.id.tv_distance);
				
				holder.tv_stationcount_select_layout= (LinearLayout) view.findViewById(R.id.tv_stationcount_select_layout);
				holder.tv_stationcount_select= (TextView) view.findViewById(R.id.tv_stationcount_select);
				
				holder.tv_time_select_layout= (LinearLayout) view.findViewById(R.id.tv_time_select_layout);
				holder.tv_time_select= (TextView) view.findViewById(R.id.tv_time_select);
				
				holder.tv_delete= (TextView) view.findViewById(R.id.tv_delete);
				
				view.setTag(holder);
			}else{
				holder=(ViewHolder)view.getTag();
			}
			
			final AlarmGetonInfo info=getItem(position);
			holder.tvOption.setText(info.getStationName());
			// This row shows the line name and the direction instead of a distance.
			holder.tv_distance.setText(info.getLineName()+"  开往:"+info.getOrientationInfo());
			
			// The listener is set before setChecked below, so any callback it triggers acts on
			// this row's info. Turning the switch on resumes the alarm through the manager, and
			// turning it off stops it.
			holder.btnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					info.setAlarmSwitch(isChecked);
					
					if(isChecked){
						//开启
						AlarmGeton.getAlarmManager(context).resumeAlarm(info);
					}else{
						//停止
						AlarmGeton.getAlarmManager(context).stopAlarm(info);
					}
				}
			});
			holder.btnSwitch.setChecked(info.getAlarmSwitch());
			
			// These are the stop-count labels; a choice like "3站" is parsed to 3 by removing the
			// suffix.
			datas=new ArrayList<>();
			datas.add("1站");
			datas.add("2站");
			datas.add("3站");
			datas.add("4站");
			datas.add("5站");
			
			holder.tv_stationcount_select.setText("提前提醒:"+info.getStationCount()+"站");
			holder.tv_stationcount_select_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final SimpleListDialog dialog = new SimpleListDialog(context);
					dialog.setTitle("设定提前提醒");
					dialog.setTitleLineVisibility(View.GONE);
					dialog.setAdapter(new SimpleListDialogAdapter(
							context, datas));
					dialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
						@Override
						public void onItemClick(int index) {
							info.setStationCount(Integer.parseInt(datas.get(index).replace("站", "")));
							// The new stop count is saved straight to the database, then the list
							// is redrawn to show it.
							FinalDb.create(context).update(info);
							notifyDataSetChanged();
						}
					});
					dialog.show();
				}
			});
			
			holder.tv_time_select.setText(info.getStartTime()+"-"+info.getEndTime());
			holder.tv_time_select_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 设置提醒时间段
					TimeRangeDialog dialog=new TimeRangeDialog(context);
					dialog.setTitle("设置提醒时间段");
					// The stored start and end must be in HH:mm form, because setValues splits
					// them on the colon.
					dialog.setValues(info.getStartTime(), info.getEndTime());
					dialog.setOnConfirmListener(new TimeRangeDialog.OnConfirmListener() {
						
						@Override
						public void onConfirmClick(String startTime,String endTime) {
							// This only runs after TimeRangeDialog has checked that the start is
							// earlier than the end, so a window saved here never crosses midnight.
							info.setStartTime(startTime);
							info.setEndTime(endTime);
							FinalDb.create(context).update(info);
							notifyDataSetChanged();
						}
					});
					dialog.show();
				}
			});
			
			holder.tv_delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BaseDialog.getDialog(context, "提示", "是否删除此闹铃?", "确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							// Deletion goes through the manager rather than through FinalDb
							// directly.
							AlarmGeton.getAlarmManager(context).removeAlarm(info);
							notifyDataSetChanged();
							
							// If the adapter's list is empty, updateUI builds a new adapter from
							// the manager and updates the empty image.
							if(data.size()<1){
								updateUI();
							}
						}
					}, "取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}
			});
			
			return view;
		}
		
		
		class ViewHolder
		{
			TextView tvOption;
			SwitchButton btnSwitch;
			TextView tv_distance;
			
			LinearLayout tv_stationcount_select_layout;
			TextView tv_stationcount_select;
			
			LinearLayout tv_time_select_layout;
			TextView tv_time_select;
			
			TextView tv_delete;
		}
		/**
		 * Labels for the stop-count picker, rebuilt on every getView call and shared by all rows.
		 */
		List<String> datas;
	}
}
