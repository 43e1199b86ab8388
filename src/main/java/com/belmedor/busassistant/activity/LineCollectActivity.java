/*
 * Lists the saved lines for the selected city and opens the bus waiting screen for the tapped one.
 * The list is rebuilt from the local database in onResume. Two parallel collections are kept in
 * step: collects holds the records and the adapter holds their display strings, so one list
 * position indexes both.
 */
package com.belmedor.busassistant.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.info.LineCollectInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏的线路: the current city's saved lines; a tap opens the line's bus waiting screen.
 */
public class LineCollectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Same order and length as the adapter's rows. onItemClick relies on this to map a position
	 * back to its record.
	 */
	private List<LineCollectInfo> collects = new ArrayList<LineCollectInfo>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_line_collect);
		((TextView) findViewById(R.id.tv_top)).setText("我的收藏");
		findViewById(R.id.btn_back).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setEmptyView(findViewById(R.id.tv_empty));
		adapter = new ArrayAdapter<String>(this, R.layout.adapter_lineandstation_result, R.id.tv_result);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every return, since a favourite can be removed on the line screens.
		String cityNo = getSelectCity().getCityNo();
		// Both are cleared together so that positions stay aligned after the reload.
		collects.clear();
		adapter.clear();
		for (LineCollectInfo info : finalDb.findAll(LineCollectInfo.class, null)) {
			// Every saved line is loaded here and filtered by city number, so lines saved in other
			// cities are skipped.
			if (cityNo.equals(info.getCityNo())) {
				collects.add(info);
				adapter.add(info.getLineName() + "  开往 " + info.getEndStation());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LineCollectInfo info = collects.get(position);
		Bundle bundle = new Bundle();
		bundle.putString("lineName", info.getLineName());
		bundle.putString("lineNo", info.getLineNo());
		bundle.putInt("isUpDown", info.getIsUpDown());
		openActivity(BusWaitActivity.class, bundle);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
