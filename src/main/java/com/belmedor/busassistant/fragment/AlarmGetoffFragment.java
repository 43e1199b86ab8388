/*
 * Lists the get-off reminders stored for the currently selected city and lets the user switch each
 * one on or off, pick a warning distance, or delete it. updateUI queries FinalDb for that city,
 * wraps the rows in AlarmGetoffAdapter and shows an empty image when there are none. Each change
 * the adapter makes is written back with FinalDb and followed by starting the AlarmGetoff service.
 * The context set in onCreate is shared by the adapter for inflation, database and service calls.
 */
package com.belmedor.busassistant.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.belmedor.busassistant.activity.AlarmActivity;
import com.belmedor.busassistant.adapter.SimpleListDialogAdapter;
import com.belmedor.busassistant.base.BaseDialog;
import com.belmedor.busassistant.dialog.SimpleListDialog;
import com.belmedor.busassistant.info.AlarmGetoffInfo;
import com.belmedor.busassistant.service.AlarmGetoff;
import com.belmedor.busassistant.util.CollectRms;
import com.belmedor.busassistant.util.LocationUtil;
import com.belmedor.busassistant.view.SwitchButton;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**下车提醒
 *
 */
public class AlarmGetoffFragment extends Fragment {
	
    private ListView lvAlarm;
    private View rootView;
    private AlarmGetoffAdapter alarmAdapter;
	private FinalDb fd;
	private List<AlarmGetoffInfo> stationInfolist;
	private View empty;
	
	private Context context;



    /**
     * Returns a new instance of this fragment.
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
        // The host activity must be an AlarmActivity or this cast throws; the stored context is
        // used later by updateUI and by the adapter.
        context=(AlarmActivity)getActivity();
	   	fd=FinalDb.create(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_alarm, container, false);
        // Views are looked up before updateUI because it uses lvAlarm and empty.
        getViews();
        updateUI();
        return rootView;
    }

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void updateUI(){
		//获取当前城市的下车提醒
		CollectRms collectRms=new CollectRms(context);
		// Only reminders whose cityNo matches the selected city are loaded, so a different city
		// gives a different list the next time this runs.
		String curcityno=collectRms.getSelectCity().getCityNo();
		
		stationInfolist=fd.findAllByWhere(AlarmGetoffInfo.class, "cityNo = '"+curcityno+"'");
		// A new adapter is built on each call, which is how removing the last row ends up showing
		// the empty image.
		alarmAdapter=new AlarmGetoffAdapter(stationInfolist);
		lvAlarm.setAdapter(alarmAdapter);
		
		if(stationInfolist.size()>0){
			empty.setVisibility(View.GONE);
		}else{
			empty.setVisibility(View.VISIBLE);
		}
	}
	
	private void getViews(){
		lvAlarm=(ListView)rootView.findViewById(R.id.lv_alarm);
		empty=rootView.findViewById(R.id.image_empty);
	}
	
	class AlarmGetoffAdapter extends BaseAdapter
	{
		ViewHolder holder = null;
		List<AlarmGetoffInfo> data;
		LayoutInflater inflater;
		FinalDb finalDb;
		public AlarmGetoffAdapter(List<AlarmGetoffInfo> data){
			this.data = data;
			// The adapter keeps its own FinalDb handle for the updates and deletes triggered from
			// its rows.
			finalDb=FinalDb.create(context);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return data.size();
		}
		
		@Override
		public long getItemId(int i) {
			return i;
		}
		
		@Override
		public AlarmGetoffInfo getItem(int i) {
			return data.get(i);
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup){
			// Recycled rows reuse the ViewHolder stored in the view's tag, skipping the
			// findViewById calls.
			if(view==null){
				view=inflater.inflate(R.layout.adapter_alarmgetoff, null);
				holder=new ViewHolder();
				holder.tvOption = (TextView) view.findViewById(R.id.tv_option);
				holder.btnSwitch = (SwitchButton) view.findViewById(R.id.btn_switch);
				
				holder.tv_distance = (TextView) view.findViewById(R.id.tv_distance);
				
				holder.tv_distance_select_layout= (LinearLayout) view.findViewById(R.id.tv_distance_select_layout);
				holder.tv_distance_select= (TextView) view.findViewById(R.id.tv_distance_select);
				holder.tv_delete= (TextView) view.findViewById(R.id.tv_delete);
				
				view.setTag(holder);
			}else{
				holder=(ViewHolder)view.getTag();
			}
			
			final AlarmGetoffInfo info=getItem(position);
			holder.tvOption.setText(info.getStationName());
			
			//计算距离
			double stationLng = Double.parseDouble(info.getLng());
			// Station coordinates are stored as strings; Double.parseDouble throws if one is
			// missing or not numeric.
			double stationLat = Double.parseDouble(info.getLat());

			//获取当前坐标
			double lng = LocationUtil.geoPointWgs84.lng;
			double lat = LocationUtil.geoPointWgs84.lat;

			double distance = LocationUtil.getDistance(stationLng, stationLat, lng, lat);
			// The distance is truncated to whole metres, so 1234.9 shows as 1234.
			holder.tv_distance.setText("距离:"+(int)distance+"米");
			
			// The listener is attached before setChecked below, so any callback that setChecked
			// triggers writes to this row's info rather than to a previously bound row's.
			holder.btnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// The switch state is stored as the text "true" or "false", which is what the
					// equals check below compares against.
					info.setAlarmSwitch(isChecked+"");
					finalDb.update(info);
					AlarmGetoffAdapter.this.notifyDataSetChanged();
					
					Intent intent=new Intent(context,AlarmGetoff.class);
					context.startService(intent);
				}
			});
			if(info.getAlarmSwitch().equals("true"))
			holder.btnSwitch.setChecked(true);
			else
				holder.btnSwitch.setChecked(false);
			
			// These are the warning distances offered; a chosen label becomes a number by
			// stripping the metre suffix, so "1500米" gives 1500.
			datas=new ArrayList<String>();
			datas.add("500米");
			datas.add("1000米");
			datas.add("1500米");
			datas.add("2000米");
			datas.add("2500米");
			holder.tv_distance_select.setText("提醒距离: "+info.getDistance()+"米");
			holder.tv_distance_select_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final SimpleListDialog dialog = new SimpleListDialog(context);
					dialog.setTitle("设定提醒距离");
					dialog.setTitleLineVisibility(View.GONE);
					dialog.setAdapter(new SimpleListDialogAdapter(
							context, datas));
					dialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {

						public void onItemClick(final int index) {
							// The update is posted to the Handler of the current thread, so it
							// runs after the list dialog's click handling has finished.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									holder.tv_distance_select.setText("提醒距离: "+datas.get(index));
									
									info.setDistance(Integer.parseInt(datas.get(index).replace("米", "")));
									finalDb.update(info);
									AlarmGetoffAdapter.this.notifyDataSetChanged();
									
									Intent intent=new Intent(context,AlarmGetoff.class);
									context.startService(intent);
								}
							});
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

							// The row is removed from the database and from the adapter's list at
							// the captured position before the list is redrawn.
							finalDb.delete(info);
							data.remove(position);
							
							AlarmGetoffAdapter.this.notifyDataSetChanged();
							
							Intent intent=new Intent(context,AlarmGetoff.class);
							context.startService(intent);
							
							// When the last reminder is gone, updateUI reloads from the database
							// and shows the empty image.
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
			LinearLayout tv_distance_select_layout;
			TextView tv_distance_select;
			TextView tv_delete;
		}
		/**
		 * Labels for the distance picker, rebuilt on every getView call and shared by all rows.
		 */
		List<String> datas;
	}
}
