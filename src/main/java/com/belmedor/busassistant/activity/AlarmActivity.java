/*
 * Screen that switches between get-on and get-off alarm fragments using a radio group, showing the
 * get-on fragment first. It reads the line name and number from the launching intent into public
 * fields. A local broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * listens for two actions and asks the matching fragment to refresh its UI.
 */
package com.belmedor.busassistant.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RadioGroup;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.fragment.AlarmGetoffFragment;
import com.belmedor.busassistant.fragment.AlarmGetonFragment;

@SuppressLint("HandlerLeak")
public class AlarmActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
	/**
	 * These action strings are the local broadcast actions the receiver filters on; their values
	 * match the fragment class names.
	 */
	public static final String GETON_TAG = "com.belmedor.busassistant.fragment.AlarmGetonFragment";
	public static final String GETOFF_TAG = "com.belmedor.busassistant.fragment.AlarmGetoffFragment";
	private RadioGroup radioGroup;
	private AlarmGetonFragment getonFragment;
	private AlarmGetoffFragment getoffFragment;

	/**
	 * Both are taken from intent extras in onCreate and are null when the launcher did not supply
	 * them.
	 */
	public String lineName;
	public String lineNo;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		lineName = getIntent().getStringExtra("lineName");
		lineNo = getIntent().getStringExtra("lineNo");

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Built eagerly here so the first screen is the get-on view; onCheckedChanged reuses this
		// same instance.
		getonFragment = new AlarmGetonFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_container, getonFragment);
		ft.commit();
		registerBroadcastReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		switch (checkedId) {
			case R.id.radio0:
				// Each fragment is created lazily and then reused, so switching back and forth
				// keeps one instance per tab rather than creating a new one on every change.
				if (getonFragment == null)
					getonFragment = new AlarmGetonFragment();
				ft.replace(R.id.fragment_container, getonFragment);
				break;
			case R.id.radio1:
				if (getoffFragment == null)
					getoffFragment = new AlarmGetoffFragment();
				ft.replace(R.id.fragment_container, getoffFragment);
				break;
		}
		// An id matching neither case commits an empty transaction, leaving the current fragment
		// in place.
		ft.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// broadcastManager is set by registerBroadcastReceiver in onCreate, which this unregister
		// call pairs with.
		broadcastManager.unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two registered actions arrive here, so anything other than GETON_TAG is the
			// get-off action. The null checks cover a broadcast arriving before the user has
			// opened that fragment.
			if (intent.getAction().equals(GETON_TAG)) {
				if (getonFragment != null) getonFragment.updateUI();
			} else {
				if (getoffFragment != null) getoffFragment.updateUI();
			}
		}
	};

	private void registerBroadcastReceiver() {
		broadcastManager = LocalBroadcastManager.getInstance(this);//获取实例
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(GETON_TAG);
		myIntentFilter.addAction(GETOFF_TAG);
		//注册广播
		broadcastManager.registerReceiver(receiver, myIntentFilter);
	}
}
