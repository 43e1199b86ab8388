/*
 * Shows a list of transit transfer solutions between two places, which arrive as Serializable
 * extras named "start" and "end" in the launching Intent. onCreate wires the views and sends a
 * first query with the LESS_TIME tactic, and each radio-button change sends the query again with
 * another tactic. getTransferSolutions posts both coordinates to a transfer-analysis service
 * through HttpUtils. Its success callback refills solutionItemslist in place and notifies the
 * BusChangeAdapter, which reads that same list. Tapping a row opens TransferSolutionDetailActivity
 * with both endpoints and the chosen solution.
 */
package com.belmedor.busassistant.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.info.LineItem;
import com.belmedor.busassistant.info.SolutionItems;
import com.belmedor.busassistant.info.TrafficInfo;
import com.belmedor.busassistant.util.AppUtil;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.util.StatisticsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 换乘方案列表
 * 
 */
public class TransferSolutionsListActivity extends BaseActivity implements View.OnClickListener {

    private BusChangeAdapter adapter;
    /**
     * The adapter holds this same list object, so it must be cleared and refilled, never
     * reassigned; a new list would leave the adapter drawing the old one.
     */
    List<SolutionItems>      solutionItemslist = new ArrayList<SolutionItems>();
    protected ListView       listview;
    private ProgressDialog   dialog;
    protected Context        context;
    private RadioGroup       radiogroup;
    private TrafficInfo      startInfo;
    private TrafficInfo      endInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_transfer_solutionlist);
        // The extras bundle and both entries are required: if any is missing, a
        // NullPointerException follows here or when the statistics call reads name.
        Bundle bundle = getIntent().getExtras();
        startInfo = (TrafficInfo) bundle.getSerializable("start");
        endInfo = (TrafficInfo) bundle.getSerializable("end");
        StatisticsUtils.saveSearchTransfer(context, startInfo.name, endInfo.name);
        listview = (ListView) findViewById(R.id.listview);
        radiogroup = (RadioGroup) findViewById(R.id.radiogroup);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position is used directly as the list index, since the list has no header
                // rows and getItemId returns the position itself.
                SolutionItems item = adapter.getItem(position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("start", startInfo);
                bundle.putSerializable("end", endInfo);
                bundle.putSerializable("items", item);
                openActivity(TransferSolutionDetailActivity.class, bundle);
            }
        });
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // There is no default branch, so an unlisted id sends no query; the listener fires
                // only when the checked button actually changes.
                switch (checkedId) {
                    case R.id.radio1:
                        getTransferSolutions("LESS_TIME");
                        break;
                    case R.id.radio2:
                        getTransferSolutions("LESS_TRANSFER");
                        break;
                    case R.id.radio3:
                        getTransferSolutions("LESS_WALK");
                        break;
                    case R.id.radio4:
                        getTransferSolutions("MIN_DISTANCE");
                        break;

                }
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(this);
        dialog = new ProgressDialog(context);
        dialog.setMessage("查询中,请稍后...");
        dialog.setCancelable(true);
        adapter = new BusChangeAdapter(solutionItemslist, context);
        listview.setAdapter(adapter);
        getTransferSolutions("LESS_TIME");
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * 获取换乘方案
     * 
     * @param preference 线路偏好 最少时间 最少换乘，最少步行，最小距离
     */
    private void getTransferSolutions(String preference) {
        // Asks for five solutions with the chosen tactic as transferTactic; the other parameters
        // stay the same for every tactic.
        AjaxParams param = new AjaxParams();
        param.put("solutionCount", "5");
        param.put("transferTactic", preference);
        param.put("transferPreference", "NONE");
        param.put("walkingRatio", "10");

        // travelTime is the device's current local time in 24-hour form, e.g. 14:05 at five past
        // two in the afternoon.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        param.put("travelTime", sdf.format(new Date()));

        // Builds a two-point JSON array with x as longitude and y as latitude, start first; lng
        // 116.4 and lat 39.9 give {"x":116.4,"y":39.9}, with the numbers inserted unquoted.
        String points = "[{\"x\":" + startInfo.lng + ",\"y\":" + startInfo.lat + "},{\"x\":" + endInfo.lng + ",\"y\":" + endInfo.lat + "}]";
        param.put("points", points);

        // The city number appears twice in the service path, once for the service and once for the
        // network, so each city is queried against its own data.
        String cityNo = getSelectCity().getCityNo();
        String url = ServerURL.host("http://203.0.113.10:10521/iserver/services/traffictransferanalyst-TM" + cityNo + "/restjsr/traffictransferanalyst/transferNetwork-TM" + cityNo + "/solutions.json");
        HttpUtils.getSington(context).get(url, param, true, new HttpUtils.ResultCallBack() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object t) {
                // Declared outside the try so the finally block can read it; it stays false if
                // parsing fails before suggestWalking is read.
                Boolean suggestWalking = false;
                try {
                    // Cleared first so a new tactic's results replace the old ones instead of
                    // adding to them; if parsing fails partway, the list keeps only the solutions
                    // parsed before the error.
                    solutionItemslist.clear();
                    AppContext.printLog("换乘结果" + t.toString());
                    JSONObject response = new JSONObject(t.toString());
                    suggestWalking = response.optBoolean("suggestWalking");
                    AppContext.printLog("suggestWalking" + suggestWalking);
                    // getJSONArray throws JSONException when solutionItems is absent, which leaves
                    // the list empty and shows the no-data message.
                    JSONArray solutionItems = response.getJSONArray("solutionItems");
                    for (int i = 0; i < solutionItems.length(); i++) {
                        List<LineItem> items = new ArrayList<LineItem>();
                        JSONObject item = solutionItems.getJSONObject(i);// 方案列表
                        JSONArray linesItems = item.getJSONArray("linesItems");
                        String title = "";
                        for (int j = 0; j < linesItems.length(); j++) {
                            JSONObject line = linesItems.getJSONObject(j);// 方案的线路
                            JSONArray lineItems = line.getJSONArray("lineItems");// 方案的线路
                            // Only the first entry of each segment's lineItems is read; an empty
                            // lineItems array throws JSONException and ends parsing.
                            JSONObject detail = lineItems.getJSONObject(0);// 方案的线路的详情
                            LineItem lineItem = new LineItem();
                            lineItem.startStopIndex = detail.getInt("startStopIndex");
                            lineItem.endStopIndex = detail.getInt("endStopIndex");
                            String lineName = detail.getString("lineName");
                            // Keeps the text before the first '#', so "K1#up" becomes "K1"; a name
                            // with no '#' is kept whole.
                            String[] nameParts = lineName.split("#");
                            lineItem.lineName = nameParts[0];

                            lineItem.lineID = detail.getString("lineID");
                            // Segment names are joined with arrows, so segments K1 and K2 build
                            // "K1→K2→" before the last arrow is cut off.
                            title += (nameParts[0] + "→");
                            items.add(lineItem);
                        }
                        // Removes the trailing arrow; with an empty linesItems the title is "" and
                        // substring(0, -1) throws StringIndexOutOfBoundsException, which the
                        // JSONException catch does not handle.
                        title = title.substring(0, title.length() - 1);

                        SolutionItems solution = new SolutionItems();
                        solution.title = title;
                        solution.lineItems = items;
                        solutionItemslist.add(solution);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // This runs in finally, so the list refreshes, an earlier message goes, and
                    // the empty message appears even after a JSON error.
                    adapter.notifyDataSetChanged();
                    findViewById(R.id.tv_msg).setVisibility(View.GONE);
                    if (solutionItemslist.size() < 1) {
                        TextView msg = (TextView) findViewById(R.id.tv_msg);
                        msg.setVisibility(View.VISIBLE);
                        // When no solutions come back, suggestWalking chooses between the walking
                        // hint and the general no-data text.
                        if (suggestWalking) {
                            msg.setText("距离较近,建议步行到达");
                        }
                        else {
                            msg.setText("抱歉,未查询到相关数据");
                        }
                    }
                }

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // The list is not cleared on failure, so the previous tactic's rows stay visible;
                // the toast tells a lack of network apart from other errors.
                if (!AppUtil.isNetworkAvailable(context)) {
                    showShortToast(getString(R.string.net_error));
                }
                else {
                    showShortToast("抱歉,未查询到相关数据");
                }
            }
        });
    }

    /**
     * Renders solutions from the list it is given, which is the activity's own list, so
     * notifyDataSetChanged is enough to show new results.
     */
    class BusChangeAdapter extends BaseAdapter {
        List<SolutionItems>    solutionItemslist;
        LayoutInflater inflater;

        public BusChangeAdapter(List<SolutionItems> solutionItemslist, Context context) {
            super();
            this.solutionItemslist = solutionItemslist;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Treats a null list as empty so the ListView can be set up before any data exists.
            return solutionItemslist == null ? 0 : solutionItemslist.size();
        }

        @Override
        public SolutionItems getItem(int position) {
            return solutionItemslist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles row views through a ViewHolder stored in the view's tag, so findViewById
            // runs only when a row is first inflated.
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_buschange, null);
                viewHolder = new ViewHolder();
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.textView1);
                viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.textView2);
                viewHolder.img_tuijian = (ImageView) convertView.findViewById(R.id.img_tuijian);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Rows are numbered from 1, so position 0 is labelled as plan 1.
            viewHolder.tvTitle.setText("乘车方案" + (position + 1));
            viewHolder.tvMessage.setText(solutionItemslist.get(position).title);
            // Only the first row shows the recommendation icon; the visibility is set on every
            // bind because a recycled view keeps its previous state, and INVISIBLE keeps the row
            // layout the same for every row.
            viewHolder.img_tuijian.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }

        class ViewHolder {
            TextView  tvTitle;// 标题，乘车方案
            TextView  tvMessage;// 数据，哪条路
            ImageView img_tuijian;// 是否推荐

        }

    }
}
