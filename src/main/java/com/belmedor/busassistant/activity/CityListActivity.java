/*
 * Lets the user pick a service city from a list fetched from the server. It can also pick the city
 * where the device is located. getServiceList fills serviceInfos from a JSON array. filledData
 * turns it into City rows keyed by the uppercase first pinyin letter and sorted by City's own
 * ordering. Typing in the search box re-filters that list through filterData. A header row shows
 * the current selection and the GPS city, which reverse geocoding of LocationUtil.geoPointGCJ02
 * resolves asynchronously. Picking a city that matches a ServiceInfo by name saves it through
 * CollectRms and finishes with RESULT_OK.
 */
package com.belmedor.busassistant.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.adapter.CityListAdapter;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.info.City;
import com.belmedor.busassistant.info.ServiceInfo;
import com.belmedor.busassistant.util.AbCharacterParser;
import com.belmedor.busassistant.util.CollectRms;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.LocationUtil;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.view.MultiStateView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityListActivity extends BaseActivity implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {
	private TextView city_gps_textview,tv_selectcity;
	private ProgressBar progressbar;
	private MultiStateView mMultiStateView;
	private GeocodeSearch geocoderSearch;
	private AbCharacterParser characterParser;
	private ListView mListView = null;
	private EditText mSearchEditText = null;
	private CityListAdapter mCityListAdapter = null;
	/**
	 * Source of truth for the list; every adapter list is rebuilt from it, and selections are
	 * matched back to it by city name.
	 */
	private ArrayList<ServiceInfo> serviceInfos = new ArrayList<ServiceInfo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_citylist);
		
		mMultiStateView = (MultiStateView)findViewById(R.id.multiStateView);
		// Tapping the error or empty state retries the download.
		mMultiStateView.getView(MultiStateView.ViewState.ERROR).setOnClickListener(layoutClick);
		mMultiStateView.getView(MultiStateView.ViewState.EMPTY).setOnClickListener(layoutClick);
		
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		characterParser = new AbCharacterParser();
		
		View headerview=LayoutInflater.from(this).inflate(R.layout.city_header, null);
		city_gps_textview = (TextView)headerview.findViewById(R.id.city_gps_textview);
		headerview.findViewById(R.id.city_gps_layout).setOnClickListener(this);
		tv_selectcity = (TextView)headerview.findViewById(R.id.tv_selectcity);
		tv_selectcity.setText(getSelectCity().getCityName());
		tv_selectcity.setOnClickListener(this);
		progressbar=(ProgressBar)headerview.findViewById(R.id.progressbar);
		
		mListView = (ListView) findViewById(R.id.listView);
		mListView.addHeaderView(headerview);
		findViewById(R.id.btn_back).setOnClickListener(this);
		mSearchEditText = (EditText) findViewById(R.id.editText);
		// serviceInfos is still empty here, so this first adapter has no rows until getServiceList
		// succeeds.
		mCityListAdapter = new CityListAdapter(context, filledData(serviceInfos));
		mListView.setAdapter(mCityListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header view, so adapter rows are offset by one.
				if(position==0)return;
				City cityresult=mCityListAdapter.getItem(position-1);
				for(ServiceInfo s :serviceInfos){
					// City carries only the name, so the name links back to its ServiceInfo; with
					// duplicate names the first wins.
					if (s.getCityName().equals(cityresult.getServiceName())) {
						new CollectRms(context).setSelectCity(s);
						setResult(RESULT_OK);
						finish();
						break;
					}
				}
			}
		});
		
		mSearchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String filterString = mSearchEditText.getText().toString().trim();
				// Filtering is skipped until the server list has loaded.
				if(mCityListAdapter != null && serviceInfos.size() > 0)
					mCityListAdapter.updateListView(filterData(filterString));

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		getServiceList();//获取服务器列表
		//gps定位
		if(LocationUtil.geoPointGCJ02!=null){
			LatLonPoint latLonPoint = new LatLonPoint(LocationUtil.geoPointGCJ02.lat,LocationUtil.geoPointGCJ02.lng);
			// AMap's LatLonPoint takes latitude first; 200 is the search radius and AMAP marks the
			// point as GCJ-02 coordinates.
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,GeocodeSearch.AMAP);
			geocoderSearch.getFromLocationAsyn(query);
		}
		
	}
	
    View.OnClickListener layoutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	getServiceList();
        }
    };
    
	//获取所有服务器列表
	public void getServiceList() {
		// No request parameters; the result arrives in the callbacks below, which drive the
		// MultiStateView between LOADING, CONTENT, EMPTY and ERROR.
		HttpUtils.getSington(context).post(ServerURL.url_getCityList, null, new HttpUtils.ResultCallBack() {
	
					@Override
					public void onStart() {
						mMultiStateView.setViewState(MultiStateView.ViewState.LOADING);
					}
	
					@Override
					public void onSuccess(Object result) {
						AppContext.printLog("服务器列表:"+result.toString());
						if (!TextUtils.isEmpty(result.toString())) {
							try {
								JSONArray cityArray = new JSONArray(result.toString());
								// Cleared before refilling so a retry does not duplicate cities.
								serviceInfos.clear();
								for (int i = 0; i < cityArray.length(); i++) {
									// A non-object element gives null here; the exception it
									// causes is caught below and shows the EMPTY state.
									JSONObject jsonobj = cityArray.optJSONObject(i);
									ServiceInfo serviceinfo = new ServiceInfo(
											jsonobj.optString("cityName"), //城市名
											jsonobj.optString("cityNo"),//城市cityNo
											jsonobj.optString("message"),//消息或出错提示
											jsonobj.optString("dzgj_url"),
											jsonobj.optString("dzgj_status"));
									serviceInfos.add(serviceinfo);
								}
								if(serviceInfos.size()>0){
									mMultiStateView.setViewState(MultiStateView.ViewState.CONTENT);
									// A new adapter replaces the old one instead of updating it.
									mCityListAdapter = new CityListAdapter(context,filledData(serviceInfos));
									mListView.setAdapter(mCityListAdapter);
								}
								else 
									mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
							}
							catch (Exception e) {
								e.printStackTrace();
								mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
							}
						}
					}
	
					@Override
					public void onFailure(Throwable t, int errorNo,String strMsg) {	
						mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
					}
				});
	
	}

	/**
	 * 为ListView填充数据
	 * 
	 * @param serviceInfos
	 * @return
	 */
	private List<City> filledData(List<ServiceInfo> serviceInfos) {
		List<City> mSortList = new ArrayList<City>();
		for (int i = 0; i < serviceInfos.size(); i++) {
			City sortModel = new City();
			sortModel.setServiceName(serviceInfos.get(i).getCityName());
			String pinyin = characterParser.getStringPinYin(serviceInfos.get(i).getCityName());
			// Only the first pinyin character decides the section. Names whose pinyin starts with
			// a non-letter fall into "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]")) {
				sortModel.setFirstLetter(sortString.toUpperCase());
			} else {
				sortModel.setFirstLetter("#");
			}
			mSortList.add(sortModel);
		}
		Collections.sort(mSortList);
		return mSortList;
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private List<City> filterData(String filterStr) {
		List<City> filteredList = new ArrayList<City>();

		if (TextUtils.isEmpty(filterStr)) {
			filteredList = filledData(serviceInfos);
		} else {
			filteredList.clear();
			for (City city : filledData(serviceInfos)) {
				String name = city.getServiceName();
				// A city matches if its name contains the text anywhere, or if its pinyin starts
				// with it. Pinyin is matched only as a prefix, so a filter found mid-pinyin does
				// not match.
				if (name.indexOf(filterStr) != -1 || characterParser.getStringPinYin(name).startsWith(filterStr)) {
					filteredList.add(city);
				}
			}
		}
		// 根据a-z进行排序
		Collections.sort(filteredList);
		return filteredList;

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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.city_gps_layout:
			// A visible progress bar means no GPS city has been resolved yet, so the tap re-sends
			// the reverse geocode query instead of selecting.
			if (progressbar.isShown()) {
				if(LocationUtil.geoPointGCJ02!=null){
					LatLonPoint latLonPoint = new LatLonPoint(LocationUtil.geoPointGCJ02.lat,LocationUtil.geoPointGCJ02.lng);
					RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,GeocodeSearch.AMAP);
					geocoderSearch.getFromLocationAsyn(query);
				}
				break;
			}
			boolean isusable=false;
			if(serviceInfos!=null && serviceInfos.size()>0){
				for(ServiceInfo s :serviceInfos){
					// Compares the resolved city name with each server city name exactly.
					if (s.getCityName().equals(city_gps_textview.getText().toString())) {
						crm.setSelectCity(s);
						setResult(RESULT_OK);
						isusable=true;
						finish();
						break;
					}
				}
				if(!isusable)showShortToast("暂不支持该城市");
			}
			else 
				showShortToast("暂不支持该城市");
			break;
		// The currently selected city is already saved, so tapping it just closes the screen.
		case R.id.tv_selectcity:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// 1000 is the AMap search success code. Other codes, or an empty city, leave the progress
		// bar visible, so a header tap retries.
		if (rCode == 1000) {
			if(!TextUtils.isEmpty(result.getRegeocodeAddress().getCity())){
				city_gps_textview.setText(result.getRegeocodeAddress().getCity());
				progressbar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
	}
}
