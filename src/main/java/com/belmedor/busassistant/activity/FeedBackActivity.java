/*
 * Collects a feedback message and a phone number, checks them, and posts them to the feedback URL
 * with the app's version name appended. The screen closes only when the server's JSON reply has a
 * true "state"; otherwise a toast reports failure. A separate header item copies a fixed string to
 * the clipboard.
 */
package com.belmedor.busassistant.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.util.EmojiExcludeFilter;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.util.StringUtils;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
	private Button tv_submit;
	private TextView tv_qq;
	
	private EditText etPhone,etContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		etContent = (EditText) findViewById(R.id.et_content);
		etPhone = (EditText) findViewById(R.id.et_phone);
		
		tv_submit = (Button) findViewById(R.id.tv_submit);
		tv_qq = (TextView) findViewById(R.id.tv_qq);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		tv_qq.setOnClickListener(this);
		tv_submit.setOnClickListener(this);
		
		//限制可编辑内容长度，不支持emoji表情符编辑
		etContent.setFilters(new InputFilter[]{EmojiExcludeFilter.inputFilter(500)});
	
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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The back button is looked up again on each click and compared by identity; the other
		// views use stored fields.
		if (v == findViewById(R.id.btn_back)) {
			finish();

		} else if (v == tv_submit) {
			feedBack();

		} else if (v == tv_qq) {

			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// Copies a fixed plain-text string labelled "text".
			clipboard.setPrimaryClip(ClipData.newPlainText("text","123456789"));
			showShortToast("已复制到剪切板");
			

		}
	}

	/**
	 * Checks run in order: empty content, empty phone, then mobile format. The first failure shows
	 * a toast and returns before any request is made.
	 */
	private void feedBack() {
		String suggestion = etContent.getText().toString();
		String phone = etPhone.getText().toString();

		if (TextUtils.isEmpty(suggestion)) {
			showShortToast("反馈内容不能为空");
			return;
		}
		if (TextUtils.isEmpty(phone)) {
			showShortToast("联系方式不能为空");
			return;
		}
		if(!StringUtils.isMobileNO(phone)){
			showShortToast("手机号格式不正确");
			return;
		}

		// 附加应用版本号
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The versionName follows " From  Android" with no space between them.
			suggestion += " From  Android" + info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the feedback is sent without the version suffix.
			e.printStackTrace();
		}
		
		AjaxParams params = new AjaxParams();
		params.put("phone", phone);
		params.put("message", suggestion);
		HttpUtils.getSington(context).post(ServerURL.url_feedBack, params,new HttpUtils.ResultCallBack() {
					@Override
					public void onStart() {}
					
					@Override
					public void onSuccess(Object result) {
						try {
							JSONObject object = new JSONObject(result.toString());
							// A missing or non-boolean "state" counts as false and shows the
							// failure toast.
							if(object.optBoolean("state")){
								showShortToast("提交成功");
								finish();
							}
							
							else 
								showShortToast("提交失败");
						} catch (JSONException e) {
							// An unparsable response counts as a failure.
							e.printStackTrace();
							showShortToast("提交失败");
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,String strMsg) {}
				});
		
	}

}
