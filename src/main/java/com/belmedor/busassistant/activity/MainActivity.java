/*
 * Runs the app's main screen: a two-page pager holding a home page and a more page, kept in step
 * with a radio group. On creation it starts the boarding alarms and, if any drop-off alarm for the
 * selected city is switched on, the drop-off service. It then wires the views, checks for an
 * update, starts location and registers broadcast receivers. An update reply newer than the
 * installed version leads through a confirm dialog to an APK download, a package and signature
 * check, and an install intent. A reverse-geocoded location is matched against a city list, cached
 * under "cityArray" or fetched from the server, and a different city prompts a switch that reloads
 * content and restarts the alarms.
 */
package com.belmedor.busassistant.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.adapter.FragmentViewPagerAdapter;
import com.belmedor.busassistant.base.ActivityStackControlUtil;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.base.BaseDialog;
import com.belmedor.busassistant.fragment.HomeFragment;
import com.belmedor.busassistant.fragment.MoreFragment;
import com.belmedor.busassistant.info.AlarmGetoffInfo;
import com.belmedor.busassistant.info.ServiceInfo;
import com.belmedor.busassistant.info.UpdateInfo;
import com.belmedor.busassistant.receiver.NetBroadcastReceiver;
import com.belmedor.busassistant.service.AlarmGetoff;
import com.belmedor.busassistant.service.AlarmGeton;
import com.belmedor.busassistant.util.CollectRms;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.LocationUtil;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.util.StringUtils;
import com.belmedor.busassistant.util.UserInfoUtils;
import com.belmedor.busassistant.view.MainViewPaper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页
 */
@SuppressLint("NewApi")
public class MainActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		ViewPager.OnPageChangeListener, GeocodeSearch.OnGeocodeSearchListener {
	/**
	 * Built in initEvent over fragmentsList and the pager, then installed on the pager.
	 */
	private FragmentViewPagerAdapter adapter;
    private LocalBroadcastManager broadcastManager;
	private RadioGroup radioGroup;
	/**
	 * Created in onCreate; reverseGeoCode queries through it and results come back to
	 * onRegeocodeSearched.
	 */
	private GeocodeSearch geocoderSearch;

	private MainViewPaper mPager;
	/**
	 * Index 0 is the home page and index 1 the more page, the same order that onCheckedChanged and
	 * onPageSelected map the radio buttons to.
	 */
	private ArrayList<Fragment> fragmentsList;

	private HomeFragment homeFragment;
	private MoreFragment moreFragment;
	private Context context;
	private ImageView  image_theme;
	/**
	 * Holds the city list last parsed from the local cache in onRegeocodeSearched.
	 */
	private JSONArray cityArray ;
	/**
	 * Registered for connectivity changes in registerBroadcastReceiver and unregistered in
	 * onDestroy.
	 */
	private NetBroadcastReceiver netReceiver = new NetBroadcastReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;
		fragmentsList = new ArrayList<Fragment>();
		// The field initializers further down set both maps to null, so they must be created here
		// before any city-list or geocode callback fills them.
		cityNoHashMap=new HashMap<String,ServiceInfo>();
		cityNameHashMap=new HashMap<String,ServiceInfo>();
		//开启上客闹铃
		AlarmGeton.getAlarmManager(context).openAlarms();
		
		//开启下车闹铃
		List<AlarmGetoffInfo> alarmGetoffs = finalDb.findAllByWhere(AlarmGetoffInfo.class, "alarmSwitch = 'true' and cityNo = '"+crm.getSelectCity().getCityNo()+"'");
		if (alarmGetoffs.size() > 0) {
			Intent serviceIntent = new Intent(context, AlarmGetoff.class);
			context.startService(serviceIntent);
		}
		homeFragment = HomeFragment.newInstance("Hello");
		moreFragment = MoreFragment.newInstance("Hello");

		fragmentsList.add(homeFragment);
		fragmentsList.add(moreFragment);

		// initView must run first because initEvent attaches the listener to the radio group that
		// initView looks up.
		initView();
		initEvent();
        // Passing false keeps the startup check quiet when no newer version exists; a network
        // failure still shows a toast.
        updateCheck(false);
		LocationUtil.startLoction(context);
		// Must exist before reverseGeoCode is called, since that method queries through this
		// object.
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		registerBroadcastReceiver();
		
		transparentStateBar(this);
	}

	/**
	 * Both receivers registered here are unregistered in onDestroy, so this must run exactly once
	 * per creation.
	 */
	private void registerBroadcastReceiver(){
        //注册本地广播监听
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        // This action makes the receiver call onFirstLocation on the home page; the second action
        // makes it call updateLable.
        intentFilter.addAction("com.belmedor.busassistant.fragment.HomeFragment");
        intentFilter.addAction("com.belmedor.busassistant.MESSAGE_RECEIVED_ACTION");
        broadcastManager.registerReceiver(receiver, intentFilter);
        registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

	private void initEvent() {
		mPager = (MainViewPaper) findViewById(R.id.vPager);
		// A limit of 3 is above the two pages, so both fragments stay alive and are not recreated
		// when the user switches pages.
		mPager.setOffscreenPageLimit(3);
		radioGroup.setOnCheckedChangeListener(this);

		adapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), mPager, fragmentsList);

		mPager.setAdapter(adapter);
		mPager.addOnPageChangeListener(this);
		mPager.setCurrentItem(0);
		// Requested only after initView, because the reply is loaded into image_theme.
		getThemeImage();
	}

	private void initView() {
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		image_theme = (ImageView) findViewById(R.id.image_theme);
	}
	
	@Override
	public void onClick(View view) {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 更新检查
	 */
	public void updateCheck(final boolean isShowToast) {
		
		HttpUtils.getSington(this).post(ServerURL.url_update, null, new HttpUtils.ResultCallBack() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(Object t) {
				// An empty reply is dropped without a toast, even when isShowToast is true.
				if (TextUtils.isEmpty(t.toString())) {
					return;
				}

				try {
					final UpdateInfo updateInfo = new Gson().fromJson(t.toString(), UpdateInfo.class);
					// A lookup failure here throws and lands in the catch below, so no dialog and
					// no toast appear.
					String installedVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
					String serverVersion = updateInfo.getVersion();

					// Versions are compared part by part, numbers by value. The dialog appears
					// only when the installed version is older than the server's and the
					// server's version does not contain "nothing". A reply that is not JSON or
					// has no version throws and is swallowed by the catch below.
					if (StringUtils.compareVersion(installedVersion, serverVersion) < 0&&!updateInfo.getVersion().contains("nothing")) {
						showUpdataDialog(updateInfo);
					} else if (isShowToast) {
						showShortToast("已是最新版本");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Shown whatever isShowToast is, so even the silent startup check reports a
				// network failure.
				showShortToast(getString(R.string.net_error));
			}
		});

	}

	/**
	 * 更新版本Dialog
	 * void
	 */
	protected void showUpdataDialog(final UpdateInfo updateInfo) {

		// Confirming closes the dialog and starts the download; cancelling only closes it.
		BaseDialog.getDialog(context, "版本升级", updateInfo.getMessage(), "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				downloadApkDialog(updateInfo);
			}
		}, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * 下载apk
	 * 
	 * @param info
	 */
	public void downloadApkDialog(UpdateInfo info) {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("正在下载");
		// The user cannot dismiss the dialog mid-download; it closes only on success or failure.
		progressDialog.setCancelable(false);
		progressDialog.show();

		// The download address is the server host followed by the path from the update reply.
		HttpUtils.getSington(this).downLoadApk(ServerURL.host("http://cloud.example:15873") + info.getPath(), new AjaxCallBack<File>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(File file) {
				progressDialog.dismiss();
				// The file is not installed directly; installApk first checks that it exists and
				// matches this app's signature.
				installApk(MainActivity.this, file);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				progressDialog.dismiss();
				// Every download failure shows the same read/write permission message, whatever
				// its cause.
				showLongToast("请检查读写权限");
			}

			@Override
			public void onLoading(long count, long current) {
				// Multiplying before dividing keeps precision in long arithmetic: 500,000 of
				// 2,000,000 bytes gives 500,000 * 100 / 2,000,000 = 25.
				int progress = (int) (current * 100 / count);
				progressDialog.setProgress(progress);
			}

		});

	}

	/**
	 * 安装apk
	 * */
	public void installApk(Context c, File file) {
		// Refuses to install unless the file exists and carries this app's package name and
		// signatures.
		if (!file.exists() || !isSignedLikeInstalledApp(c, file)) {
			showLongToast("安装失败");
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// 判断是否是AndroidN以及更高的版本
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// From Android N a plain file URI cannot be handed to another app, so a content URI
			// with the authority package name plus ".provider" is built and read access is
			// granted.
			Uri uri = FileProvider.getUriForFile(c, c.getPackageName() + ".provider", file);
			intent.setDataAndType(uri,"application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		}
		// Needed because c may be a non-activity context, which cannot start an activity without a
		// new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(intent);
	}

	/**
	 * 校验安装包与当前应用的包名及签名是否一致
	 */
	@SuppressWarnings("deprecation")
	private boolean isSignedLikeInstalledApp(Context c, File file) {
		try {
			PackageManager pm = c.getPackageManager();
			// Reads the signatures of the downloaded archive without installing it.
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
			// True only if the archive parsed, has at least one signature, names this same
			// package, and its signature array equals the installed one element by element in
			// order.
			return archive != null && archive.signatures != null && archive.signatures.length > 0
					&& c.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, such as an unreadable archive, counts as a mismatch and blocks the
			// install.
			return false;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps each radio button to its pager index; any other id is ignored.
		switch (checkedId) {
		case R.id.radio0:
			mPager.setCurrentItem(0);
			break;
		case R.id.radio1:
			mPager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes both registrations made in registerBroadcastReceiver, then stops location updates
		// and removes this activity from the shared activity stack.
		broadcastManager.unregisterReceiver(receiver);
		unregisterReceiver(netReceiver);
		LocationUtil.disposeLoction();
		ActivityStackControlUtil.getActivityStackControlUtil().finishActivity(MainActivity.this);
	}


    /**
     * Dispatches the two local actions to the home page; the null checks skip delivery if the
     * fragment does not exist yet.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.belmedor.busassistant.fragment.HomeFragment")) {
				if(homeFragment!=null){
				    homeFragment.onFirstLocation();
				}
			} else if (action.equals("com.belmedor.busassistant.MESSAGE_RECEIVED_ACTION")) {
                if(homeFragment!=null){
                    homeFragment.updateLable();
                }
            }
		}
	};
	
	/**
	 * Set by the first back press and cleared after 3 seconds, giving a press-twice-to-exit rule.
	 */
	boolean isWaitingExit = false;
	
    //退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 判断用户是否点击了“返回键”
            if (isWaitingExit) {
                // 执行退出操作
            	isWaitingExit = false;
            	// Dropping the cached city list means the next geocode result after relaunch
            	// fetches a fresh list from the server.
            	crm.removeData("cityArray");
            	ActivityStackControlUtil.getActivityStackControlUtil().AppExit(context);
            } else {
            	showShortToast("再按一次退出");
                isWaitingExit = true;//将变量置为true
                // Example: a press at 0 ms sets the flag, and a second press before 3000 ms exits;
                // after 3000 ms the flag clears and the next press only shows the hint again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isWaitingExit = false;
                    }
                }, 3000);
            }
            // Consuming every back press stops the default behaviour of finishing the activity.
            return true;// 返回真表示返回键被屏蔽掉
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     *
     * @param title  分享标题
     * @param subject 分享主题
     * @param text  分享内容
     * @param imagePath 分享图片
     */
	public void shareMsg(String title, String subject, String text,
			String imagePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);   
		// With no image path the share is plain text; otherwise it is typed as an image and the
		// file is attached as a stream, with subject and text added in both cases.
		if (TextUtils.isEmpty(imagePath)) {
			intent.setType("text/plain"); // 纯文本
		} else {
			File f = new File(imagePath);
			intent.setType("image/*");
			Uri uri = Uri.fromFile(f);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}

		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, title));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the city picker, request code CODE_SELECTCITY, refreshes
		// the page.
		if(requestCode==CODE_SELECTCITY&&resultCode==RESULT_OK){
			updatePageContent();
		}
	}

	private void updatePageContent(){
		// Refreshes the home page, then stops the running services before reopening alarms, so the
		// alarms restarted below follow the newly selected city's cityNo.
		homeFragment.upDate();
		//关闭服务
		ActivityStackControlUtil.getActivityStackControlUtil().stopServiceRunning(context);
		//开启上客闹铃
		AlarmGeton.getAlarmManager(context).openAlarms();
		
		//开启下车闹铃
		List<AlarmGetoffInfo> alarmGetoffs = finalDb.findAllByWhere(AlarmGetoffInfo.class, "alarmSwitch = 'true' and cityNo = '"+getSelectCity().getCityNo()+"'");
		if (alarmGetoffs.size() > 0) {
			Intent serviceIntent = new Intent(context, AlarmGetoff.class);
			context.startService(serviceIntent);
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the radio buttons in step with swipes; checking a button calls onCheckedChanged,
		// which sets the same page again.
		switch (position) {
		case 0:
			radioGroup.check(R.id.radio0);
			break;
		case 1:
			radioGroup.check(R.id.radio1);
			break;

		}

	}
	
	@Override
	public void onPageScrollStateChanged(int state) {

	}
	
	/**
	 * Serves fragments by position from the list passed to its two-argument constructor.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> fragmentsList;

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			fragmentsList = fragments;
		}

		@Override
		public int getCount() {
			return fragmentsList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentsList.get(position);
		}

	}
	
	/**
	 * Request code that onActivityResult compares to recognise the city-picker result.
	 */
	public final int CODE_SELECTCITY=1;
	/**
	 * Index the same city entries by cityNo and by cityName; both are refilled from the city list
	 * before each match.
	 */
	private HashMap<String,ServiceInfo> cityNoHashMap=null;
	private HashMap<String,ServiceInfo> cityNameHashMap= null;
	
	/**
	 * 获取服务列表
	 */
	public void getServiceList(final RegeocodeAddress mRegeocodeAddress){
		// Fetches the city list, caches it under "cityArray" for later geocode results, rebuilds
		// both maps, and then matches the given address.
		HttpUtils.getSington(context).post(ServerURL.url_getCityList, null, new HttpUtils.ResultCallBack() {
			@Override
			public void onStart() {
			}
			@Override
			public void onSuccess(Object t) {
				if(TextUtils.isEmpty(t.toString())){
					return;
				}
				
				try{
					JSONArray array=new JSONArray(t.toString());
					crm.saveData("cityArray", array.toString());
					
					cityNameHashMap.clear();
					cityNoHashMap.clear();
					for(int i=0;i<array.length();i++){
						JSONObject object=array.optJSONObject(i);
						// A key missing from an entry reads as an empty string, and when two
						// entries share a key the later one replaces the earlier in the map.
						String no=object.optString("cityNo");
						String cityName=object.optString("cityName");
						ServiceInfo serviceInfo=new ServiceInfo(cityName,no,object.optString("message"),object.optString("dzgj_url"),object.optString("dzgj_status"));
						cityNoHashMap.put(no, serviceInfo);
						cityNameHashMap.put(cityName, serviceInfo);
					}
					//判断定位到的区域与当前选择的区域是否匹配
					ServiceInfo serviceInfo=cityNoHashMap.get(mRegeocodeAddress.getAdCode());
					if(serviceInfo==null){//匹配不到，再次通过区域名称查找
						serviceInfo=cityNameHashMap.get(mRegeocodeAddress.getCity());
						}
					
					//定位区域与当前选择不同时提示切换
					if(serviceInfo!=null&&!serviceInfo.getCityName().equals(getSelectCity().getCityName())){
						showCityUpdateDialog(serviceInfo);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
		
			}
			
			// A failed fetch is ignored, so no city switch is offered for that location.
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				
			}
		});
	}

    /**
     * 城市切换提示
     * 
     * void
     */
    protected void showCityUpdateDialog(final ServiceInfo serviceInfo) {
        BaseDialog.getDialog(context, "区域切换", "检测到当前为:"+serviceInfo.getCityName()+",是否切换", "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The new city is saved before updatePageContent, so its alarm query uses the new
                // city's cityNo.
                new CollectRms(context).setSelectCity(serviceInfo);
                updatePageContent();
    			if (UserInfoUtils.getSington(context).getUserModel() != null
    					&& !StringUtils.isEmpty(UserInfoUtils.getSington(context).getUserModel().getUserTelphone())) {
    			}
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }
    
    /**
     * 获取主题图片
     */
    private void getThemeImage() {
    	// Shows the first entry whose type is 3 in the theme image view; the loop stops there, and
    	// any later type-3 entry is ignored.
    	HttpUtils.getSington(context).post(ServerURL.url_Image_get, null, new HttpUtils.ResultCallBack() {
    		@Override
    		public void onStart() {
    		}
    		@Override
    		public void onSuccess(Object t) {
    			try{
    			JSONArray array=new JSONArray(t.toString());
    			for(int i=0;i<array.length();i++){
    				JSONObject object=array.getJSONObject(i);
    				if(object.optInt("type")==3){
    					String imgPath = object.optString("path");
    					String imgUrl = ServerURL.host("http://cloud.example:15873")+imgPath;
    					ImageLoader.getInstance().displayImage(imgUrl, image_theme, AppContext.getInstance().themeImgOptions());
    					break;
    				}
    			}
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    			
    		}
    		@Override
    		public void onFailure(Throwable t, int errorNo, String strMsg) {
    			
    		}
    	});
    }
	
	@Override
	public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
		// Results with any other code are ignored, so no match or dialog happens.
		if (rCode == 1000) {
			RegeocodeAddress mRegeocodeAddress= regeocodeResult.getRegeocodeAddress();
			AppContext.printLog("定位地区:\t"+mRegeocodeAddress.getCity()+" \t定位CODE:\t"+mRegeocodeAddress.getAdCode());
			
			 ServiceInfo selectCity =getSelectCity();
			 String curCityNo = selectCity.getCityNo();
			 String curCityName = selectCity.getCityName();
			 
			 String str_cityList = crm.loadData("cityArray");
			 // The cache decides the path: an empty cache fetches from the server, which then
			 // caches the list, and otherwise the cached list is parsed locally.
			 if(StringUtils.isEmpty(str_cityList)){//本地无城市数据,服务端获取
				 getServiceList(regeocodeResult.getRegeocodeAddress());
			 }else {//本地有,与定位进行比较
				 try {
					   cityArray = new JSONArray(str_cityList);
					   cityNameHashMap.clear();
						cityNoHashMap.clear();
						for(int i=0;i<cityArray.length();i++){
							JSONObject object=cityArray.optJSONObject(i);
							String no=object.optString("cityNo");
							String cityName=object.optString("cityName");
							ServiceInfo serviceInfo=new ServiceInfo(cityName,no,object.optString("message"),object.optString("dzgj_url"),object.optString("dzgj_status"));
							cityNoHashMap.put(no, serviceInfo);
							cityNameHashMap.put(cityName, serviceInfo);
						}
						//判断定位到的区域与当前选择的区域是否匹配
						ServiceInfo serviceInfo=cityNoHashMap.get(mRegeocodeAddress.getAdCode());
						if(serviceInfo==null){//匹配不到，再次通过区域名称查找
							serviceInfo=cityNameHashMap.get(mRegeocodeAddress.getCity());
							}
						
						//定位区域与当前选择不同时提示切换
						if(serviceInfo!=null&&!curCityName.equals(serviceInfo.getCityName())){
							showCityUpdateDialog(serviceInfo);
						}
				 } catch (JSONException e) {
						// A malformed cache is only logged; it is not refetched, so no switch is
						// offered.
						e.printStackTrace();
					}
			 }
		} 
	}
	
	//逆编码
	public void reverseGeoCode(){
		// Does nothing until LocationUtil has stored a location fix; otherwise it asks for an
		// asynchronous reverse geocode within a 200-metre radius.
		if(LocationUtil.geoPointGCJ02!=null){
			LatLonPoint mLatLonPoint= new LatLonPoint(LocationUtil.geoPointGCJ02.lat, LocationUtil.geoPointGCJ02.lng);
			RegeocodeQuery  query = new RegeocodeQuery (mLatLonPoint, 200,
					GeocodeSearch.AMAP);// 设置逆地理编码请求
			geocoderSearch.getFromLocationAsyn(query);
		}
				
		}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

	}
}
