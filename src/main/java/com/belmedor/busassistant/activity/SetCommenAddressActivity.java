/*
 * Lets the user pick a home or work address from AMap input tips for the selected city; the
 * commonaddress extra chooses which one. Each non-empty edit, or a refresh tap, sends an
 * asynchronous Inputtips request limited to that city. onGetInputtips turns the tips that have a
 * point into TrafficInfo entries in likeStations and rebuilds the list adapter. Tapping an entry
 * saves it to history if its name is new, stores it as JSON in crm under home or company plus the
 * city number, and returns RESULT_OK.
 */
package com.belmedor.busassistant.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.google.gson.Gson;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.info.LonLatInfo;
import com.belmedor.busassistant.info.TrafficInfo;
import com.belmedor.busassistant.util.AppUtil;
import com.belmedor.busassistant.util.bdyuyin.RecordUtil;

import java.util.ArrayList;
import java.util.List;

public class SetCommenAddressActivity extends BaseActivity implements View.OnClickListener,Inputtips.InputtipsListener{

	/**
	 * Set to this activity in onCreate and passed to each Inputtips request.
	 */
	private Context context;
	
	private View btnBack,btnRefresh;
	private ImageButton btnVoice;
	private EditText editText_place;
	private ListView lvChangeResult;
	/**
	 * Filled only by onGetInputtips; TrafficAdapter and the item click handler both read it by
	 * position.
	 */
	List<TrafficInfo> likeStations = new ArrayList<TrafficInfo>();
	private ProgressBar progressBar;
	
	 /**
	  * Compared with TransferActivity.CODE_HOME and CODE_COMPANY in exit; it is 0 when the extra
	  * is missing.
	  */
	 int commonaddress;// 要设置的是家地址还是单位地址
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setcommenaddress);
		this.context = this;
		getViews();
		init();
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
	protected void onDestroy() {
		// Cancels the shared recorder before teardown, which stops any voice input still bound to
		// this screen's text box.
		RecordUtil.getInstance(this).cancel();
		super.onDestroy();
	}

	private void getViews() {
		editText_place = (EditText) findViewById(R.id.editText_place);
		lvChangeResult = (ListView) findViewById(R.id.listView);
		btnBack = findViewById(R.id.btn_back);
		btnRefresh = findViewById(R.id.btn_refresh);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		btnVoice = (ImageButton) findViewById(R.id.btn_voice);
	}

	private void init() {
		btnVoice.setVisibility(View.VISIBLE);
		btnVoice.setOnClickListener(this);
		editText_place.addTextChangedListener(new TextChange());
		commonaddress=  getIntent().getIntExtra("commonaddress", 0);
		btnBack.setOnClickListener(this);
		btnRefresh.setVisibility(View.GONE);
		btnRefresh.setOnClickListener(this);
		lvChangeResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes likeStations, so taps do nothing before any tips arrive.
				if(likeStations==null||likeStations.size()<=0){
					return;
				}
				if(!historyIssaved(likeStations.get(position).getName())){
					finalDb.save(likeStations.get(position));
				}
				exit(likeStations.get(position));
			}

			
				});
	}
	
	private boolean historyIssaved(String name) {
		// 单引号转义，避免拼接 SQL 时被注入
		List<TrafficInfo> list = finalDb.findAllByWhere(TrafficInfo.class, "name = '"+name.replace("'", "''")+"'");
		// Matches on name alone, unlike the city-scoped check on the search screen, so a name
		// saved in one city counts as saved in every city.
		return list.size() > 0;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * 点击结果后保存并退出
	 * @param info 选中的地址
	 */
	private void exit(TrafficInfo info){
		Gson gson = new Gson();
		// Any code other than home or company saves nothing but still returns RESULT_OK.
		switch (commonaddress) {
		case TransferActivity.CODE_HOME:
			// For example, a home address chosen in city number 12 is stored under the key home12.
			crm.saveData("home"+crm.getSelectCity().getCityNo(), gson.toJson(info));
			break;
		case TransferActivity.CODE_COMPANY:
			crm.saveData("company"+crm.getSelectCity().getCityNo(), gson.toJson(info));
			break;
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			if (TextUtils.isEmpty(editText_place.getText().toString())) {
				showShortToast("输入框不可为空");
				return;
			}
			progressBar.setVisibility(View.VISIBLE);
			String key = editText_place.getText().toString().trim();

			InputtipsQuery inputquery = new InputtipsQuery(key, getSelectCity()
					.getCityNo());
			// Limits tips to the selected city, so a saved address belongs to the city named in
			// its storage key.
			inputquery.setCityLimit(true);
			Inputtips inputTips = new Inputtips(context, inputquery);
			inputTips.setInputtipsListener(this);
			inputTips.requestInputtipsAsyn();

			break;

		case R.id.btn_voice:
			RecordUtil.getInstance(context).bindEditText(editText_place,
					btnVoice);
			break;
		}

	}
	@Override
	public void onGetInputtips(List<Tip> list, int rCode) {
		// Hidden on every reply, whether it succeeded or not.
		progressBar.setVisibility(View.INVISIBLE);

		// Only rCode 1000 rebuilds likeStations. Any other code keeps the previous list and shows
		// a toast.
		if (rCode == 1000) {
			
			likeStations.clear();
			for (int i = 0; i < list.size(); i++) {
				// A tip without a point, such as a district or a category, is no address.
				if (list.get(i).getPoint() == null) {
					continue;
				}
				TrafficInfo info = new TrafficInfo();
				info.name = list.get(i).getName();
				info.msg = list.get(i).getDistrict();
				// Each tip's longitude and latitude are converted by AppUtil.lonLat2Mercator
				// before being stored in lng and lat.
				LonLatInfo mercator = AppUtil.lonLat2Mercator(list.get(i).getPoint().getLongitude(),
						list.get(i).getPoint().getLatitude());
				info.lng = mercator.lng;
				info.lat = mercator.lat;
				likeStations.add(info);

			}
			// A new adapter is built for each reply; it reads likeStations directly rather than a
			// copy.
			lvChangeResult.setAdapter(new TrafficAdapter(SetCommenAddressActivity.this));
		} else {
			showShortToast("未找到结果");

		}
	}

	class TrafficAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public TrafficAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if(likeStations.size()>0){
				return likeStations.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return likeStations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is inflated fresh and convertView is ignored, so the holder set as the tag
			// is never read back.
			convertView = inflater.inflate(R.layout.adapter_traffic, null);
			ViewHolder holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.textView1);
			holder.tvMessage = (TextView) convertView
					.findViewById(R.id.textView2);
			holder.icon = (ImageView) convertView.findViewById(
					R.id.image_icon);
			convertView.setTag(holder);
			holder.icon.setImageResource(R.drawable.icon_search);
			holder.tvTitle.setText(likeStations.get(position).getName());
			holder.tvMessage.setText(likeStations.get(position).getMsg());
			return convertView;
		}

		class ViewHolder {
			public ImageView icon;
			public ImageView imagDelete;
			TextView tvTitle, tvMessage;
		}

	}
	
	
	class TextChange implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (TextUtils.isEmpty(editable.toString())) {
				btnRefresh.setVisibility(View.GONE);
				btnVoice.setVisibility(View.VISIBLE);
				return;
			}
			btnRefresh.setVisibility(View.VISIBLE);
			btnVoice.setVisibility(View.GONE);

			// Each non-empty change sends its own request. Replies are not matched to the text
			// that sent them, and each successful one replaces likeStations.
			progressBar.setVisibility(View.VISIBLE);
			String key = editable.toString().trim();

			InputtipsQuery inputquery = new InputtipsQuery(key, getSelectCity()
					.getCityNo());
			inputquery.setCityLimit(true);
			Inputtips inputTips = new Inputtips(context, inputquery);
			inputTips.setInputtipsListener(SetCommenAddressActivity.this);
			inputTips.requestInputtipsAsyn();

		}

	}

}
