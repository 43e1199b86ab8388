/*
 * Stores each incoming push text as a Message stamped with the current local time. It then clears
 * the readmsg flag so the UI shows an unread mark, and notifies local listeners with
 * MessageActivity's action.
 */
package com.belmedor.busassistant.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belmedor.busassistant.activity.MessageActivity;
import com.belmedor.busassistant.info.Message;
import com.belmedor.busassistant.util.CollectRms;

import net.tsz.afinal.FinalDb;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 推送消息接收: 保存消息(带时间), 标记未读, 并通知界面(首页角标、消息列表)
 */
public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.belmedor.busassistant.PUSH_RECEIVED";
    public static final String EXTRA_MESSAGE = "message";

    @Override
    public void onReceive(Context context, Intent intent) {
        Message message = new Message();
        message.setMessage(intent.getStringExtra(EXTRA_MESSAGE));
        message.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        // The save comes before the broadcast, so receivers that reload from FinalDb already see
        // the new row.
        FinalDb.create(context).save(message);
        new CollectRms(context).saveConfigData("readmsg", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MessageActivity.MESSAGE_RECEIVED_ACTION));
    }
}
