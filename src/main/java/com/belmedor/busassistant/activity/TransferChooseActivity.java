/*
 * Lets the user pick a start or end place for a transfer search and hands it back to the calling
 * screen as a TrafficInfo under the "name" extra with RESULT_OK. Each non-empty edit of the place
 * field sends an asynchronous place-suggestion query limited to the selected city. The listener
 * converts each suggestion that has a point to Mercator coordinates and refills likeStations,
 * which the inner adapter reads directly. Tapping a row, or the location button (current
 * position), ends the screen through exit; the map button opens the map screen instead.
 */
package com.belmedor.busassistant.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Inputtips.InputtipsListener;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.info.LonLatInfo;
import com.belmedor.busassistant.info.TrafficInfo;
import com.belmedor.busassistant.util.AppUtil;
import com.belmedor.busassistant.util.LocationUtil;
import com.belmedor.busassistant.util.bdyuyin.RecordUtil;

import java.util.ArrayList;
import java.util.List;

public class TransferChooseActivity extends BaseActivity implements
		OnClickListener, InputtipsListener {

	private EditText editText_place;
	private ImageButton btnVoice;
	private ListView lvChangeResult;
	private Button btnRefresh;
	private ProgressBar progressBar;
	private Context context;
	/**
	 * Read from the "startorend" extra with a default of 0; this screen only forwards it to the
	 * map screen and never branches on it.
	 */
	int startOrEnd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer_choose);
		context = this;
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

	private void getViews() {
		editText_place = (EditText) findViewById(R.id.editText_place);
		lvChangeResult = (ListView) findViewById(R.id.listView);
		btnRefresh = (Button) findViewById(R.id.btn_refresh);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		btnVoice = (ImageButton) findViewById(R.id.btn_voice);
	}

	private void init() {
		btnVoice.setVisibility(View.VISIBLE);
		btnVoice.setOnClickListener(this);
		findViewById(R.id.btn_locaiton).setOnClickListener(this);
		findViewById(R.id.btn_map).setOnClickListener(this);
		
		editText_place.addTextChangedListener(new TextChange());
		startOrEnd = getIntent().getIntExtra("startorend", 0);
		findViewById(R.id.btn_back).setOnClickListener(this);
		btnRefresh.setVisibility(View.GONE);
		btnRefresh.setOnClickListener(this);

		// The adapter is installed before any results exist and reads likeStations itself, so
		// later results only need notifyDataSetChanged.
		lvcAdapter = new TrafficAdapter(this);
		lvChangeResult.setAdapter(lvcAdapter);
		lvChangeResult.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A tap while the list is empty is ignored, so exit is only reached with a real
				// row.
				if (likeStations == null || !(likeStations.size() > 0))
					return;
				exit(likeStations.get(position));
			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	protected void onDestroy() {
		super.onDestroy();
		// Stops any voice input started from the voice button so it does not outlive this screen.
		RecordUtil.getInstance(this).cancel();
	}

	/**
	 * The caller reads the chosen place back from the "name" extra; the result is only set on this
	 * path, so back or the back button return without data.
	 */
	private void exit(TrafficInfo trafficInfo) {
		Intent data = new Intent();
		data.putExtra("name", trafficInfo);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			// The check uses the untrimmed text, so whitespace-only input passes here and becomes
			// an empty query after the trim below.
			if (TextUtils.isEmpty(editText_place.getText().toString())) {
				showShortToast("输入框不可为空");
				return;
			}
			progressBar.setVisibility(View.VISIBLE);
			String newText = editText_place.getText().toString().trim();
			// The query is keyed by the selected city's number, and setCityLimit keeps results
			// inside that city.
			InputtipsQuery inputquery = new InputtipsQuery(newText, getSelectCity().getCityNo());
			inputquery.setCityLimit(true);
			Inputtips inputTips = new Inputtips(context, inputquery);
			inputTips.setInputtipsListener(this);
			inputTips.requestInputtipsAsyn();
			break;
		case R.id.btn_voice:
			// Recognised speech is written into the place field, which fires TextChange and so
			// starts a suggestion query like typing does.
			RecordUtil.getInstance(context).bindEditText(editText_place, btnVoice);
			break;
		case R.id.btn_map: {
			Intent intent = new Intent(context, MapDisplayActivity.class);
			intent.putExtra("flag", 4);
			intent.putExtra("startorend", startOrEnd);
			startActivity(intent);
			break;
		}
		case R.id.btn_locaiton:{
			TrafficInfo trafficInfo=new TrafficInfo();
			// The current GCJ-02 position is converted to Mercator just as suggestions are, so
			// every returned place uses the same coordinate system.
			trafficInfo.setId(123);
			trafficInfo.setName("我的位置");
			LonLatInfo mercator=AppUtil.lonLat2Mercator(LocationUtil.geoPointGCJ02.lng,LocationUtil.geoPointGCJ02.lat);
			trafficInfo.setLng(mercator.lng);
			trafficInfo.setLat(mercator.lat);
			exit(trafficInfo);
		}break;
		default:
			break;
		}

	}

	@Override
	public void onGetInputtips(List<Tip> tiplist, int rCode) {
		// The spinner is hidden for every result code, success or not.
		progressBar.setVisibility(View.INVISIBLE);
		if (rCode == 1000) {
			// Only code 1000 refills the list; clearing first makes each successful response
			// replace the previous rows instead of appending to them.
			likeStations.clear();

			for (int i = 0; i < tiplist.size(); i++) {
				// A tip without a point, such as a bus line or a category, cannot be a start or end.
				if (tiplist.get(i).getPoint() == null) {
					continue;
				}
				TrafficInfo place = new TrafficInfo();
				place.name = tiplist.get(i).getName();
				place.msg = tiplist.get(i).getDistrict();
				LonLatInfo mercator = AppUtil.lonLat2Mercator(tiplist.get(i)
						.getPoint().getLongitude(), tiplist.get(i).getPoint()
						.getLatitude());
				place.lng = mercator.lng;
				place.lat = mercator.lat;
				likeStations.add(place);
			}
			// lvcAdapter is set in init, so after onCreate this normally takes the else branch.
			if (lvcAdapter == null) {
				lvcAdapter = new TrafficAdapter(this);
				lvChangeResult.setAdapter(new TrafficAdapter(context));
			} else {
				lvcAdapter.notifyDataSetChanged();
			}
		} else {
			showShortToast("未找到结果");
		}
	}

	/**
	 * Holds no data of its own: count, items and row text all come from the outer likeStations
	 * list.
	 */
	class TrafficAdapter extends BaseAdapter {

		LayoutInflater inflater;

		public TrafficAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (likeStations.size() > 0) {
				return likeStations.size();
			} else {
				return 0;
			}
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
			ViewHolder holder;
			// Rows are inflated once and reused; the ViewHolder kept in the tag saves the
			// findViewById lookups on reuse.
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.adapter_traffic, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.tvMessage = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.image_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every row gets the same search icon; only the title (place name) and message
			// (district) vary.
			holder.icon.setImageResource(R.drawable.icon_search);
			holder.tvTitle.setText(likeStations.get(position).name);
			holder.tvMessage.setText(likeStations.get(position).msg);
			return convertView;
		}

		class ViewHolder {
			TextView tvTitle, tvMessage;
			public ImageView imagDelete, icon;
		}
	}

	TrafficAdapter lvcAdapter;
	/**
	 * Shared by the suggestion listener, the item click handler and the adapter; the instance is
	 * never replaced, only cleared and refilled, so the adapter always sees current data.
	 */
	List<TrafficInfo> likeStations = new ArrayList<TrafficInfo>();

	/**
	 * 输入提示文字改变的监听器
	 *
	 */
	class TextChange implements TextWatcher {

		/**
		 * An empty field shows the voice button and hides refresh; any other text swaps them and
		 * sends a new query on every edit, so several requests can be in flight at once.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(s.toString())) {
				btnRefresh.setVisibility(View.GONE);
				btnVoice.setVisibility(View.VISIBLE);
			} else {
				btnRefresh.setVisibility(View.VISIBLE);
				btnVoice.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				String newText = s.toString().trim();
				InputtipsQuery inputquery = new InputtipsQuery(newText,getSelectCity().getCityNo());
				inputquery.setCityLimit(true);
				Inputtips inputTips = new Inputtips(context, inputquery);
				inputTips.setInputtipsListener(TransferChooseActivity.this);
				inputTips.requestInputtipsAsyn();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

}
