/*
 * Searches bus lines and stations of the selected city as the user types, then opens the chosen
 * result. Each text change or refresh tap runs queryAllLine, which fetches all lines and keeps
 * those whose name contains the upper-cased text. It then calls queryLikeStation, which appends
 * the stations that match and shows the combined list. Both callbacks compare the list they
 * captured with tempData, so only the newest search can fill resultData. With empty text the list
 * shows saved history instead, and a tapped result is stored in history before the line or station
 * screen opens.
 */
package com.belmedor.busassistant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.adapter.HistorySearchInfoAdapter;
import com.belmedor.busassistant.adapter.SearchResultAdapter;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.info.SearchInfo;
import com.belmedor.busassistant.util.AppUtil;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.util.StatisticsUtils;
import com.belmedor.busassistant.util.bdyuyin.RecordUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;

/**
 * 线路和站点查询
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Backs the SearchResultAdapter. It is refilled from tempData only when a search's station
	 * phase ends, so the list never shows a half-built search.
	 */
	private List<SearchInfo> resultData = new ArrayList<SearchInfo>();// 查询到结果集合
	private ListView listview_result;
	private View btnBack, btnRefresh;
	private ImageButton btnVoice;
	/**
	 * Upper-cased text of the last non-empty input. Both requests read it when their code runs,
	 * not when the search started.
	 */
	private String searchText;
	/**
	 * Collects matching lines, then stations, during one search. Each search gets a new list, and
	 * replies of an earlier search, which hold the old list, are dropped.
	 */
	private List<SearchInfo> tempData = new ArrayList<SearchInfo>();//临时数据
	private EditText editSearch;
	private RecordUtil recordUtil;
	private ProgressBar progressBar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		getViews();
		initEvent();
	}

	private void initEvent() {
		btnBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		btnRefresh.setVisibility(View.GONE);
		btnVoice.setVisibility(View.VISIBLE);
		btnVoice.setOnClickListener(this);
		editSearch.addTextChangedListener(textWatcher);
		recordUtil = RecordUtil.getInstance(context);
		// With the showvoice extra, voice input starts at once. Posting to btnVoice defers the
		// bind to a later turn of the UI message queue, after onCreate returns.
		if(getIntent().getBooleanExtra("showvoice", false)){
			btnVoice.post(new Runnable() {
				@Override
				public void run() {
					recordUtil.bindEditText(editSearch, btnVoice);
				}
			});
		}
		listview_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// position indexes resultData, so taps do nothing while it is empty.
				if (resultData == null || resultData.size() <= 0) {
					return;
				}
				SearchInfo item = resultData.get(position);
				// History holds one entry per name and city, so a repeated selection is not saved
				// again.
				if (!historyIssaved(item.getName())) {
					finalDb.save(item);
				}
				
				Intent intent = new Intent();
				// Type 0 is a line whose value is its lineNo, and type 1 is a station; both types
				// are set in the two queries below.
				switch (item.getType()) {
				case 0:
					MobclickAgent.onEvent(context, "search", item.getName());
					StatisticsUtils.saveSearchLine(context, item.getValue());
					intent.putExtra("lineName", item.getName());
					intent.putExtra("lineNo", item.getValue());
					intent.setClass(context, BusWaitActivity.class);
					break;
				case 1:
					MobclickAgent.onEvent(context, "search", item.getName());
					StatisticsUtils.saveSearchStation(context, item.getName());
					intent.putExtra("stationName", item.getName());
					intent.setClass(context, StationDetailActivity.class);
					break;
				}
				startActivity(intent);
				// Finishing here takes the search screen off the back stack, so Back from the
				// detail screen does not return to it.
				finish();
			}

		});
	}

	/**
	 * history info exists?
	 */
	public boolean historyIssaved(String name) {
		// 单引号转义，避免拼接 SQL 时被注入
		List<SearchInfo> list = finalDb.findAllByWhere(SearchInfo.class,
				"name = '" + name.replace("'", "''") + "' and cityNo = '"
						+ getSelectCity().getCityNo().replace("'", "''") + "'");
		// True when any saved SearchInfo has this name in the selected city. Quotes are doubled
		// before concatenation, so O'Brien becomes O''Brien inside the SQL literal.
		return list.size() > 0;
	}

	private void getViews() {
		listview_result = (ListView) findViewById(R.id.listView_result);
		btnBack = findViewById(R.id.btn_back);
		editSearch = (EditText) findViewById(R.id.et_inputLine);
		btnRefresh = findViewById(R.id.btn_refresh);
		btnVoice = (ImageButton) findViewById(R.id.btn_voice);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume, so entries saved while away show up; this also replaces any
		// search results still on screen.
		listview_result.setAdapter(new HistorySearchInfoAdapter(context));
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String content = s.toString();
			// The network check runs before the empty check, so while offline every change, even
			// clearing the box, only shows a toast.
			if (!AppUtil.isNetworkAvailable(context)) {
				showShortToast(getString(R.string.net_error));
				return;
			}
			if (!TextUtils.isEmpty(content)) {
				// For example, typed k7 becomes K7 and matches any line name containing K7.
				searchText = s.toString().toUpperCase();
				btnRefresh.setVisibility(View.VISIBLE);
				btnVoice.setVisibility(View.GONE);
				queryAllLine();

			} else {
				btnRefresh.setVisibility(View.GONE);
				btnVoice.setVisibility(View.VISIBLE);
				listview_result.setAdapter(new HistorySearchInfoAdapter(context));
			}

		}
	};

	/**
	 * 获取所有线路数据
	 */
	protected void queryAllLine() {
		// Each search gets a fresh list. When a newer search replaces tempData, the identity
		// checks in older callbacks fail and those callbacks return.
		final List<SearchInfo> search = tempData = new ArrayList<SearchInfo>();
		HttpUtils.getSington(context).post(ServerURL.url_getAllLines, null,
				true, new HttpUtils.ResultCallBack() {

					@Override
					public void onStart() {
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(Object result) {
						// A reply from an earlier search is dropped without touching tempData or
						// the progress bar.
						if (search != tempData) {
							return;
						}
						tempData.clear();
						try {
							// A parse error keeps the lines gathered so far and still goes on to
							// the station query.
							JSONArray arr = new JSONArray(result.toString());
							for (int i = 0; i < arr.length(); i++) {
								// 线路名包含搜索内容则匹配
								if (arr.getJSONObject(i)
										.getString("lineName")
										.contains(searchText)) {
									SearchInfo info = new SearchInfo();
									info.setType(0);
									info.setCityNo(getSelectCity().getCityNo());
									info.setName(arr.getJSONObject(i)
											.getString("lineName"));
									info.setValue(arr.getJSONObject(i)
											.getString("lineNo"));
									tempData.add(info);
								}
							}
							// Sorts shorter names first. For input 1, lines named 1, 11 and 101
							// (lengths 1, 2, 3) appear in that order.
							Collections.sort(tempData,
									new Comparator<SearchInfo>() {

										@Override
										public int compare(SearchInfo lhs,
														   SearchInfo rhs) {
											return lhs.getName().length()
													- rhs.getName().length();
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 获取站点搜索结果
						queryLikeStation();
					}

					@Override
					public void onFailure(Throwable error, int errorNo,
										   String message) {
						// A failed line request still runs the station query, so stations can show
						// without any lines.
						if (search != tempData) {
							return;
						}
						// 获取站点搜索结果
						queryLikeStation();
					}
				});
	}

	/**
	 * 调用站点模糊查询接口
	 */
	protected void queryLikeStation() {
		// This is the same list used in the line phase of this search, so the check passes only
		// while no newer search has started.
		final List<SearchInfo> search = tempData;
		AjaxParams params = new AjaxParams();
		// Sends the upper-cased searchText, not the raw input.
		params.put("stationName", searchText);
		HttpUtils.getSington(context).post(ServerURL.url_getStationLike, params,
				true, new HttpUtils.ResultCallBack() {

					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(Object result) {
						if (search != tempData) {
							return;
						}
						// The progress bar is hidden only here and in onFailure, so it stays
						// visible until the station phase of the latest search ends.
						progressBar.setVisibility(View.INVISIBLE);
						try {

							JSONArray arr = new JSONArray(result.toString());
							for (int i = 0; i < arr.length(); i++) {
								SearchInfo info = new SearchInfo();
								info.setType(1);
								info.setCityNo(getSelectCity().getCityNo());
								info.setName(arr.getJSONObject(i).getString(
										"stationName"));
								info.setValue(arr.getJSONObject(i).getString(
										"stationNo"));
								tempData.add(info);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						// If the box was cleared in the meantime, the history list set by the text
						// watcher stays and these results are discarded.
						if (TextUtils.isEmpty(editSearch.getText().toString())) {
							return;
						}
						// Results are copied into resultData rather than sharing the list, so the
						// next search fills its own tempData while this one stays on screen.
						resultData.clear();
						resultData.addAll(tempData);
						listview_result.setAdapter(new SearchResultAdapter(
								resultData, context));
						if (resultData.size() < 1) {
							showShortToast("未匹配出相关数据");
						}

					}

					@Override
					public void onFailure(Throwable error, int errorNo, String message) {
						if (search != tempData) {
							return;
						}
						progressBar.setVisibility(View.INVISIBLE);

					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any voice input bound to the search box.
		recordUtil.cancel();
	}

	@Override
	public void onPause() {
		super.onPause();
		editSearch.clearFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			// Reruns the search for searchText, as last set by the text watcher.
			if (TextUtils.isEmpty(editSearch.getText().toString())) {
				showShortToast("输入框不可为空");
				return;
			}
			queryAllLine();

			break;

		case R.id.btn_voice:
			recordUtil.bindEditText(editSearch, btnVoice);
			break;
		}

	}
}
