/*
 * Lists stored Message rows from FinalDb, newest first, and keeps the list current. updateUI
 * refills the list at startup, after a confirmed long-press delete, and whenever a local broadcast
 * with MESSAGE_RECEIVED_ACTION arrives. Opening the screen and each broadcast both set the
 * "readmsg" config flag to true. The receiver is registered in onCreate and unregistered in
 * onDestroy, and MessageAdapter renders the shared list.
 */
package com.belmedor.busassistant.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.base.BaseDialog;
import com.belmedor.busassistant.info.Message;
import com.belmedor.busassistant.util.CollectRms;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class MessageActivity extends BaseActivity implements View.OnClickListener {

    private MessageReceiver mMessageReceiver;
    /**
     * Action string that must be broadcast through LocalBroadcastManager to make an open screen
     * refresh.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.belmedor.busassistant.MESSAGE_RECEIVED_ACTION";
    private Context context;
    private FinalDb finalDb;
    /**
     * Shared by reference with the adapter; it is cleared and refilled, never replaced, so the
     * adapter keeps seeing the current data.
     */
    private List<Message> list = new ArrayList<Message>();
    private MessageAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // Registered before the rest of setup; the receiver uses the context passed to onReceive,
        // so the context field does not need to be set yet.
        registerMessageReceiver(); // used for receive msg
        context = this;
        finalDb = FinalDb.create(this);
        // Opening the screen records "readmsg" as true in the stored config.
        new CollectRms(context).saveConfigData("readmsg", true);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ListView listview = (ListView) findViewById(R.id.listview);

        adapter = new MessageAdapter(this, list);
        listview.setAdapter(adapter);
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final Message message = list.get(position);
                // Deletion happens only on the confirm button; cancel just dismisses the dialog.
                BaseDialog.getDialog(context, "提示", "是否删除此消息?", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The message pressed is deleted, even if the list was reloaded while the
                        // dialog was open.
                        finalDb.delete(message);
                        updateUI();
                    }
                }, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
        updateUI();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the local receiver does not stay attached
        // after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }


    /**
     * 自定义接收器
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                new CollectRms(context).saveConfigData("readmsg", true);
                showShortToast("收到消息");
                updateUI();
            }
        }
    }

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Reloads every row ordered by the date column descending, replacing the list contents. It
     * then shows textView1 only when there are rows and img_null only when there are none.
     */
    public void updateUI() {
        list.clear();
        list.addAll(finalDb.findAll(Message.class, "date DESC"));

        // adapter is null only if this is called before onCreate creates it.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        findViewById(R.id.textView1).setVisibility(
				list.size() > 0 ? View.VISIBLE
						: View.GONE);
        findViewById(R.id.img_null).setVisibility(
				list.size() > 0 ? View.GONE
						: View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    class MessageAdapter extends BaseAdapter {

        private List<Message> messages;
        private Context mContext;
        private LayoutInflater mInflater = null;

        public MessageAdapter(Context mContext, List<Message> messages) {
            super();
            this.messages = messages;
            this.mContext = mContext;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are not stable across reloads or deletes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates a row only when there is no recycled view; the ViewHolder stored as the
            // view's tag saves the findViewById lookups on reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.message_list_item, null);
                holder.tv_message = (TextView) convertView
                        .findViewById(R.id.tv_message);
                holder.tv_date = (TextView) convertView
                        .findViewById(R.id.tv_date);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Message message = messages.get(position);
            holder.tv_message.setText(message.getMessage());
            holder.tv_date.setText(message.getDate());
            return convertView;
        }

        class ViewHolder {
            TextView tv_message, tv_date;
        }
    }

}
