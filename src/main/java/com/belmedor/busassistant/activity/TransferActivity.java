/*
 * Lets the user pick a start and an end point, checks them, records each new pair in a per-city
 * history table and opens TransferSolutionsListActivity with both points. Points arrive from four
 * places: TransferChooseActivity results, a tapped history row, the saved home or company address,
 * or the swap button. Every route ends in startQuery. startInfo and endInfo hold the chosen points
 * and are what gets sent. The labels in the two input views are what verification checks.
 */
package com.belmedor.busassistant.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.adapter.HistoryTransferAdapter;
import com.belmedor.busassistant.adapter.SimpleListDialogAdapter;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.dialog.SimpleListDialog;
import com.belmedor.busassistant.info.HistorytransferInfo;
import com.belmedor.busassistant.info.LonLatInfo;
import com.belmedor.busassistant.info.TrafficInfo;
import com.belmedor.busassistant.util.AppUtil;
import com.belmedor.busassistant.util.LocationUtil;


import java.util.List;

/**
 * 换乘查询
 */
public class TransferActivity extends BaseActivity implements View.OnClickListener{
	private TextView etInputStart,etInputEnd;
	private Button btnChangeQuery;
	private ListView listView_result;
	private ImageButton btnchange,imgHome,imgCompany;
	/**
	 * startInfo is preset in initEvent to the current location. endInfo stays null until an end
	 * point is chosen, a history row is tapped or a saved address is used.
	 */
	private TrafficInfo startInfo,endInfo;
	private TextView tvHome,tvCompany;
	private HistoryTransferAdapter adapter;
	/**
	 * Both drawables are given bounds once in initEvent. setCompoundDrawables draws only drawables
	 * that have bounds, so they must be set before any setter below runs.
	 */
	private Drawable drawableLocation,drawableIcon;
	private Gson gson = null;
	
	//选择站点界面返回时使用的请求码
	public static final int CODE_START = 0;
	public static final int CODE_END = 1;
	/**
	 * CODE_HOME and CODE_COMPANY are also sent as the "commonaddress" extra, so
	 * SetCommenAddressActivity knows which address it edits.
	 */
	public static final int CODE_HOME = 2;
	public static final int CODE_COMPANY = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gson = new Gson();
		setContentView(R.layout.activity_transfer);
		getViews();
		initEvent();
	}
	
	private void getViews(){
		etInputStart = (TextView)findViewById(R.id.et_inputStart);
		etInputEnd = (TextView)findViewById(R.id.et_inputEnd);
		btnChangeQuery = (Button)findViewById(R.id.btn_query);
		btnchange = (ImageButton)findViewById(R.id.button_change);
		listView_result = (ListView)findViewById(R.id.listView_result);
		initTopview();
	}
	
	private void initTopview(){
		View topview = View.inflate(context, R.layout.transfer_topview, null);
		imgHome = (ImageButton) topview.findViewById(R.id.image_homeset);
		imgCompany = (ImageButton) topview.findViewById(R.id.image_companyset);
		tvHome = (TextView) topview.findViewById(R.id.tv_home);
		tvCompany = (TextView) topview.findViewById(R.id.tv_company);
		topview.findViewById(R.id.layout_home).setOnClickListener(this);
		topview.findViewById(R.id.layout_company).setOnClickListener(this);
		imgHome.setOnClickListener(this);
		imgCompany.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		// The top view is added as a list header, so it takes adapter position 0. The item click
		// handler must subtract one to reach a history row.
		listView_result.addHeaderView(topview);
		// setHome and setCompany run here, after tvHome, tvCompany, imgHome and imgCompany are
		// found, because both write into those views.
		setHome();
		setCompany();
	}
	
	
	private void initEvent(){
		drawableLocation = getResources().getDrawable(R.drawable.transfer_icon_location);
		drawableIcon = getResources().getDrawable(R.drawable.transfer_icon);
		drawableLocation.setBounds(0, 0, drawableLocation.getMinimumWidth(), drawableLocation.getMinimumHeight());
		drawableIcon.setBounds(0, 0, drawableIcon.getMinimumWidth(), drawableIcon.getMinimumHeight());
		startInfo = new TrafficInfo();
		startInfo.setId(123);
		startInfo.setName("我的位置");
		// The current GCJ-02 fix is converted with lonLat2Mercator, and the "我的位置" point keeps the
		// converted lng and lat.
		LonLatInfo lonLatInfo = AppUtil.lonLat2Mercator(LocationUtil.geoPointGCJ02.lng, LocationUtil.geoPointGCJ02.lat);
		startInfo.lng  = lonLatInfo.lng;
		startInfo.lat = lonLatInfo.lat;
		etInputStart.setText(startInfo.getName());
		etInputStart.setCompoundDrawables(drawableLocation, null, null, null);
		etInputEnd.setCompoundDrawables(drawableIcon, null, null, null);
		btnChangeQuery.setOnClickListener(this);
		btnchange.setOnClickListener(this);
		etInputStart.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN opens the chooser, so one tap starts one activity instead of
				// one per move or up event. Returning false leaves the touch unconsumed.
				if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
				//跳转到选择站点界面，传递代表起点的参数
				Intent intent = new Intent();
				intent.putExtra("startorend", 0);
				intent.setClass(context, TransferChooseActivity.class);
				startActivityForResult(intent, CODE_START);
				return false;
			}
		});
		etInputEnd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
				//跳转到选择站点界面，传递代表终点的参数
				Intent intent = new Intent();
				intent.putExtra("startorend", 1);
				intent.setClass(context, TransferChooseActivity.class);
				startActivityForResult(intent, CODE_END);
				return false;
			}
		});
		//历史查询
		adapter = new HistoryTransferAdapter(context);
		listView_result.setAdapter(adapter);
		listView_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header view, which has no history row behind it.
				if(position <= 0){
					return;
				}
				// The stored JSON is turned back into full TrafficInfo objects, coordinates
				// included, and the query runs at once without verification.
				HistorytransferInfo history = (HistorytransferInfo)adapter.getItem(position -1);
				startInfo = gson.fromJson(history.getStartStationInfo(), TrafficInfo.class);
				endInfo = gson.fromJson(history.getEndStationInfo(), TrafficInfo.class);
				etInputStart.setText(startInfo.getName());
				etInputEnd.setText(endInfo.getName());
				startQuery(startInfo, endInfo);
			}
		});
	}
	
	/**
	 * Unlike setEnd, this does not start a query, so choosing only a start point never leaves the
	 * screen.
	 */
	public void setStart(TrafficInfo  startInfo){
		this.startInfo = startInfo;
		etInputStart.setText(startInfo.getName());
		if(startInfo.name.equals("我的位置")){
			etInputStart.setCompoundDrawables(drawableLocation, null, null, null);
		}else{
			etInputStart.setCompoundDrawables(drawableIcon, null, null, null);
		}
	}
	
	public void setEnd(TrafficInfo  endInfo){
		this.endInfo = endInfo;
		etInputEnd.setText(endInfo.getName());
		if(endInfo.name.equals("我的位置")){
			etInputEnd.setCompoundDrawables(drawableLocation, null, null, null);
		}else{
			etInputEnd.setCompoundDrawables(drawableIcon, null, null, null);
		}
		// Choosing an end point starts the query right away if both labels pass verification.
		verification();
	}
	
	/**校验查询条件 */
	private void verification() {
		String start = etInputStart.getText().toString();
		// Spaces are removed before comparing, so "A B" and "AB" count as the same station and a
		// label of only spaces counts as empty.
		start = start.replaceAll(" ", "");
		String end = etInputEnd.getText().toString();
		end = end.replaceAll(" ", "");
		if("".equals(start) || "".equals(end)){
			showShortToast("输入的站点不能为空");
			return ;
		}
		// Two labels of "地图选点" are allowed through, since two map-picked points can share that
		// label and still differ.
		if(start.equals(end) && !start.equals("地图选点")){
			showShortToast("起点和终点不能相同");
			return ;
		}
		startQuery(startInfo, endInfo);
	}

	private void startQuery(TrafficInfo startTrafficInfo,TrafficInfo endTrafficInfo){
		// A "我的位置" point gets fresh coordinates from the latest location fix each time. A point
		// replayed from history therefore uses where the user is now, not where they were when it
		// was saved.
		if(startTrafficInfo.getName().equals("我的位置")){
			startTrafficInfo.setId(123);
			startTrafficInfo.setName("我的位置");
			LonLatInfo lonLatInfo = AppUtil.lonLat2Mercator(LocationUtil.geoPointGCJ02.lng, LocationUtil.geoPointGCJ02.lat);
			startTrafficInfo.lng  = lonLatInfo.lng;
			startTrafficInfo.lat = lonLatInfo.lat;
		}
		if(endTrafficInfo.getName().equals("我的位置")){
			endTrafficInfo.setId(123);
			endTrafficInfo.setName("我的位置");
			LonLatInfo lonLatInfo = AppUtil.lonLat2Mercator(LocationUtil.geoPointGCJ02.lng, LocationUtil.geoPointGCJ02.lat);
			endTrafficInfo.lng  = lonLatInfo.lng;
			endTrafficInfo.lat = lonLatInfo.lat;
		}
		AppContext.printLog("起始点"+startTrafficInfo.lng+","+startTrafficInfo.lat);
		AppContext.printLog("结束点"+endTrafficInfo.lng+","+endTrafficInfo.lat);
		// Duplicates are found by start name, end name and city, not by coordinates. Two map picks
		// with the same labels count as one history entry.
		boolean isSaved = historyIssaved(startTrafficInfo, endTrafficInfo);
		if(!isSaved){
			HistorytransferInfo info = new HistorytransferInfo();
			info.setStartStationName(startTrafficInfo.getName());
			info.setEndStationName(endTrafficInfo.getName());
			// Full JSON is stored next to the names, so a tapped history row can rebuild both
			// points in the item click handler.
			info.setStartStationInfo(new Gson().toJson(startTrafficInfo));
			info.setEndStationInfo(new Gson().toJson(endTrafficInfo));
			info.setCityNo(getSelectCity().getCityNo());
			finalDb.save(info);
			// The adapter reloads right after the save, so the new row shows in the list at once.
			adapter.update();
		}
		
		// Both points go through the Intent as Serializable extras under the keys "start" and
		// "end".
		Intent it = new Intent(context, TransferSolutionsListActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("start", startTrafficInfo);
		b.putSerializable("end", endTrafficInfo);
		it.putExtras(b);
		startActivity(it);
	}
	
	public boolean historyIssaved(TrafficInfo startTrafficInfo,TrafficInfo endTrafficInfo){
		// Station names are user-visible text that goes into a quoted SQL literal, so every single
		// quote is doubled first.
		String start = escapeSql(startTrafficInfo.name);
		String end = escapeSql(endTrafficInfo.name);
		String cityNo = escapeSql(getSelectCity().getCityNo());
		List<HistorytransferInfo> matches = finalDb.findAllByWhere(HistorytransferInfo.class, "startStationName = '"+start+"' and endStationName = '"+end+"' and cityNo = '"+cityNo+"'");
		return matches.size() >0;
	}
	
	/** 转义单引号，供拼接到SQL字符串字面量中 */
	private static String escapeSql(String value){
		// For example, O'Neil becomes O''Neil, so the quote stays inside the literal. A null value
		// is returned as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			//返回
			finish();
			break;
		case R.id.button_change:
			//换
			TrafficInfo temp = startInfo;
			startInfo = endInfo;
			endInfo = temp;
			// A null side clears its label and falls back to the plain station icon.
			if(startInfo != null){
				etInputStart.setText(startInfo.getName());
				if(startInfo.name.equals("我的位置")){
					etInputStart.setCompoundDrawables(drawableLocation, null, null, null);
				}else{
					etInputStart.setCompoundDrawables(drawableIcon, null, null, null);
				}
			}else{
				etInputStart.setText(null);
				etInputStart.setCompoundDrawables(drawableIcon, null, null, null);
			}
			if(endInfo != null){
				etInputEnd.setText(endInfo.getName());
				if(endInfo.name.equals("我的位置")){
					etInputEnd.setCompoundDrawables(drawableLocation, null, null, null);
				}else{
					etInputEnd.setCompoundDrawables(drawableIcon, null, null, null);
				}
			}else{
				etInputEnd.setText(null);
				etInputEnd.setCompoundDrawables(drawableIcon, null, null, null);
			}
			break;
		case R.id.btn_query:
			//查询
			verification();
			break;
		case R.id.image_homeset:
			//设置家
			showSelectDialog(0);
			break;
		case R.id.image_companyset:
			//设置公司
			showSelectDialog(1);
			break;
		case R.id.layout_home:
			//查家
			String homeJson = crm.loadData("home"+getSelectCity().getCityNo());
			if(TextUtils.isEmpty(homeJson)){
				Intent it_h = new Intent();
				it_h.putExtra("commonaddress", CODE_HOME);
				it_h.setClass(context, SetCommenAddressActivity.class);
				// Request code CODE_HOME makes onActivityResult refresh the home label
				// when the address is set.
				startActivityForResult(it_h, CODE_HOME);
			}else{
				// With a saved home, the route always goes from the current location to that
				// address.
				endInfo = new Gson().fromJson(homeJson, TrafficInfo.class);
				startInfo = new TrafficInfo();
				LonLatInfo lonLatInfo = AppUtil.lonLat2Mercator(LocationUtil.geoPointGCJ02.lng, LocationUtil.geoPointGCJ02.lat);
				startInfo.lng  = lonLatInfo.lng;
				startInfo.lat = lonLatInfo.lat;
				startInfo.setId(123);
				startInfo.setName("我的位置");
				etInputStart.setText(startInfo.getName());
				etInputEnd.setText(endInfo.getName());
				// startQuery is called directly here, skipping verification, so the same-name
				// check does not apply.
				startQuery(startInfo, endInfo);
			}
			break;
		case R.id.layout_company:
			//查公司
			String companyJson = crm.loadData("company"+getSelectCity().getCityNo());
			if(TextUtils.isEmpty(companyJson)){
				Intent it_c = new Intent(context, SetCommenAddressActivity.class);
				it_c.putExtra("commonaddress", CODE_COMPANY);
				// Request code CODE_COMPANY makes the company label refresh on return.
				startActivityForResult(it_c, CODE_COMPANY);
			}else{
				endInfo = new Gson().fromJson(companyJson, TrafficInfo.class);
				startInfo = new TrafficInfo();
				LonLatInfo lonLatInfo = AppUtil.lonLat2Mercator(LocationUtil.geoPointGCJ02.lng, LocationUtil.geoPointGCJ02.lat);
				startInfo.lng  = lonLatInfo.lng;
				startInfo.lat = lonLatInfo.lat;
				startInfo.setId(123);
				startInfo.setName("我的位置");
				etInputStart.setText(startInfo.getName());
				etInputEnd.setText(endInfo.getName());
				startQuery(startInfo, endInfo);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * An address value of 0 means home, and any other value means company. Dialog position 0
	 * deletes the saved address, and position 1 opens the editor.
	 */
	public void showSelectDialog(final int address){
		SimpleListDialog d = new SimpleListDialog(context);
		d.setTitle("您要选择的操作是");
		d.setTitleLineVisibility(View.GONE);
		d.setAdapter(new SimpleListDialogAdapter(context,  "删除","编辑"));
		d.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
			@Override
			public void onItemClick(int position) {
				Intent intent = null;
				switch (position) {
					case 0:
						// After the key is removed, setHome or setCompany finds no JSON and clears
						// the label and hides the edit button.
						crm.removeData((address == 0?"home":"company")+getSelectCity().getCityNo());
						if(address == 0){
							setHome();
						}else{
							setCompany();
						}
						break;
					case 1:
						intent = new Intent(context, SetCommenAddressActivity.class);
						// The matching request code makes onActivityResult refresh the right label
						// after editing.
						int code = address == 0?CODE_HOME:CODE_COMPANY;
						intent.putExtra("commonaddress", code);
						startActivityForResult(intent, code);
						break;
					default:
						break;
				}
			}
		});
		d.show();
	}
	
	public void setHome(){
		// An empty or missing value hides the edit button with INVISIBLE, so the header layout
		// keeps its space.
		String homeJson = crm.loadData("home"+crm.getSelectCity().getCityNo());
		if(!TextUtils.isEmpty(homeJson)){
			TrafficInfo t = new Gson().fromJson(homeJson, TrafficInfo.class);
			tvHome.setText(t.getName());
			imgHome.setVisibility(View.VISIBLE);
		}else{
			tvHome.setText(null);
			imgHome.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setCompany(){
		String companyJson = crm.loadData("company"+getSelectCity().getCityNo());
		if(!TextUtils.isEmpty(companyJson)){
			TrafficInfo c = new Gson().fromJson(companyJson, TrafficInfo.class);
			tvCompany.setText(c.getName());
			imgCompany.setVisibility(View.VISIBLE);
		}else{
			tvCompany.setText(null);
			imgCompany.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled chooser, leaves all state
		// unchanged.
		if(resultCode != RESULT_OK){
			return;
		}
		switch (requestCode) {
		case CODE_START://起点选点
			// The chooser returns the chosen TrafficInfo under the extra key "name", not a plain
			// string.
			TrafficInfo traffic_start = (TrafficInfo)data.getSerializableExtra("name");
			setStart(traffic_start);
			break;
		case CODE_END://终点选点
			TrafficInfo traffic_end = (TrafficInfo)data.getSerializableExtra("name");
			setEnd(traffic_end);
			break;
		case CODE_HOME://设置家
			setHome();
			break;
		case CODE_COMPANY://设置公司
			setCompany();
			break;
		default:
			break;
		}
	}
}
