/*
 * Shows the waiting screen for one bus line and tracks when a nearby bus passes the user's
 * position. onCreate reads the line and station from the launching Intent and shows the station
 * list first. The radio group swaps between the station list and the line view. captureTrack is
 * called from elsewhere with each batch of bus positions. It records the nearest bus within 200 of
 * the WGS84 fix in trackList and sets isOnBus, then clears both once no bus has been near for over
 * 40 seconds.
 */
package com.belmedor.busassistant.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.fragment.LineFragment;
import com.belmedor.busassistant.fragment.StationListFragment;
import com.belmedor.busassistant.info.BusState;
import com.belmedor.busassistant.util.LocationUtil;
import com.belmedor.busassistant.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class BusWaitActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
	private RadioGroup radioGroup;
	private StationListFragment stationListFragment;
	private LineFragment lineFragment;
	/**
	 * Each entry holds "labelNo" (Integer) and "time" (epoch millis, Long). Entries are only
	 * appended while a bus is near, so the last one is always the latest sighting.
	 */
	public List<Map<String, Object>> trackList= new ArrayList<Map<String,Object>>();
	public boolean isOnBus=false;
	
	/**
	 * Copied from the launching Intent in onCreate; missing string extras stay null and isUpDown
	 * defaults to 0.
	 */
	public String lineName,lineNo;
	public int isUpDown;
	public String stationName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buswait);
		
		lineName=getIntent().getStringExtra("lineName");
		lineNo=getIntent().getStringExtra("lineNo");
		isUpDown=getIntent().getIntExtra("isUpDown",0);
		stationName=getIntent().getStringExtra("stationName");
		
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(this);			
		
		//默认加载站点列表
		stationListFragment = new StationListFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// replace rather than add, so the container always holds exactly one fragment.
		transaction.replace(R.id.fragment_container, stationListFragment);
		transaction.commit();

		//app指导页
    	List<Integer> data=new ArrayList<Integer>();
    	data.add(R.drawable.guid_buswait);
    	// Adds a guide image over the main layout; the "guid" key is passed through to ViewUtil as
    	// is.
    	ViewUtil.setGuidImage(BusWaitActivity.this, R.id.mainlayout, data, "guid");
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	
	@Override
	public void onCheckedChanged(RadioGroup radiogroup, int checkedId) {

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		switch (checkedId) {
		case R.id.radio0:
			// Each tab switch builds a fresh fragment instance, so no state is kept in the
			// previous one.
			stationListFragment = new StationListFragment();
			transaction.replace(R.id.fragment_container, stationListFragment);
			break;
		case R.id.radio1:
			lineFragment = new LineFragment();
			transaction.replace(R.id.fragment_container, lineFragment);
			break;
		default:
			break;
		}
		// Unknown ids still commit, as an empty transaction.
		transaction.commit();
		
	}
	
	// 跟踪提示车辆的经过 
	public void captureTrack(ArrayList<BusState> busstate) {
		// Stays -1 unless some bus that became the closest so far was under 200 away.
		int tracklabelNo=-1;
		double nearestDistance=0,distance=0;
		for(BusState bus:busstate){
			//计算每个车距离定位点的距离
			distance= LocationUtil.getDistance(bus.lng, bus.lat, LocationUtil.geoPointWgs84.lng,LocationUtil.geoPointWgs84.lat);	
			// nearestDistance of 0 stands for "no bus compared yet", so the first bus always becomes
			// the closest.
			if(nearestDistance==0 || distance<nearestDistance){
				nearestDistance=distance;
				// The closest distance only shrinks, so the final label is that of the nearest bus
				// whenever it is under 200.
				if(distance<200)
					tracklabelNo=bus.labelNo;
			}
		}
		if(tracklabelNo!=-1){
			Map<String,Object> map=new HashMap<String, Object>();
			map.put("labelNo", tracklabelNo);
			map.put("time",System.currentTimeMillis());
			trackList.add(map);
			isOnBus=true;
		}
		else { //车辆已经经过站台
			if(trackList.size()<1)return;
			// No bus is near now, so measure the seconds since the last sighting with integer
			// division. For example, 40.9 s truncates to 40 and keeps the track, while 41 s clears
			// it.
			long lasttime=(Long)trackList.get(trackList.size()-1).get("time");
			long tracktime = (System.currentTimeMillis()-lasttime)/1000;
		 	if(tracktime>40){
		 		trackList.clear();
		 		isOnBus=false;
		 	}
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Both values are public instance state, reset here as the screen goes away.
		trackList.clear();
		isOnBus=false;
	}	

}
