/*
 * Shows the bus lines that serve one station, whose name arrives in the "stationName" intent
 * extra. The name is posted to the server, the reply is parsed as a JSON array and handed to the
 * list adapter, and the MultiStateView switches among loading, empty, content and error. Tapping
 * the error or empty view repeats the query. Tapping a row opens BusWaitActivity with the station
 * name plus that row's lineName and lineNo.
 */
package com.belmedor.busassistant.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.adapter.LineAndStationResultAdapter;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.view.MultiStateView;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;

public class StationDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    // 控件
    private ListView lvStationResult;// 站点线路以及委车情况lv
    private TextView tvtop;

    // 适配器
    private LineAndStationResultAdapter resultAdapter;
    private String stationName;
    private MultiStateView mMultiStateView;
    /**
     * This is the last parsed reply. onItemClick reads rows from it by list position, so it must
     * be the same array the current adapter was built from, and each successful query replaces
     * both together.
     */
    private JSONArray array;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_detail);
        getViews();
        initEvent();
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
        this.tvtop = (TextView) this.findViewById(R.id.tv_top);
        this.lvStationResult = (ListView) this.findViewById(R.id.lv_stationResult);
        this.mMultiStateView = (MultiStateView) findViewById(R.id.multiStateView);
        // The error and empty views share one retry handler, so tapping either one re-runs the
        // query.
        mMultiStateView.getView(MultiStateView.ViewState.ERROR).setOnClickListener(layoutClick);
        mMultiStateView.getView(MultiStateView.ViewState.EMPTY).setOnClickListener(layoutClick);
    }

    View.OnClickListener layoutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The retry uses the stationName saved in initEvent, so initEvent must have run before
            // any retry.
            queryStationByName(stationName);
        }
    };

    private void initEvent() {
        this.findViewById(R.id.btn_back).setOnClickListener(this);
        this.stationName = this.getIntent().getStringExtra("stationName");
        this.tvtop.setText(stationName);
        this.queryStationByName(stationName);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        bundle.putString("stationName", stationName);
        // optString returns an empty string when the key is missing, so a row without lineName or
        // lineNo still opens the next screen with blank values.
        bundle.putString("lineName", this.array.optJSONObject(position).optString("lineName"));
        bundle.putString("lineNo", this.array.optJSONObject(position).optString("lineNo"));
        openActivity(BusWaitActivity.class, bundle);
    }

    /**
     * 车站查找
     * */
    private void queryStationByName(String name) {
        AjaxParams params = new AjaxParams();
        params.put("stationName", name);
        HttpUtils.getSington(context).post(ServerURL.url_getLineInThisStation, params, true, new HttpUtils.ResultCallBack() {

            @Override
            public void onSuccess(Object t) {
                try {
                    // A reply that is not a JSON array throws and lands in the catch, which shows
                    // the error view. A valid but empty array shows the empty view instead.
                    array = new JSONArray(t.toString());
                    if (array == null || array.length() == 0) {
                        mMultiStateView.setViewState(MultiStateView.ViewState.EMPTY);
                    } else {

                        mMultiStateView.setViewState(MultiStateView.ViewState.CONTENT);
                        resultAdapter = new LineAndStationResultAdapter(StationDetailActivity.this, array);
                        lvStationResult.setAdapter(resultAdapter);
                        // The item listener is set only once content arrives, so rows cannot be
                        // tapped before array holds the data.
                        lvStationResult.setOnItemClickListener(StationDetailActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
                }
            }

            @Override
            public void onStart() {
                // The loading view is shown as each request starts, including retries, and stays
                // until a success or failure callback replaces it.
                mMultiStateView.setViewState(MultiStateView.ViewState.LOADING);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
            }
        });
    }

    // 控件点击

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
        }
    }
}
