/*
 * Resets a forgotten password in two server round trips. An image captcha is fetched and its typed
 * answer is sent with the phone number to request an SMS code. The SMS code and the new password
 * are then posted to reset the account. The captcha object fetched by getImageCode is shared state
 * that the SMS request needs. Both submissions go through post, which runs the success action only
 * when the JSON reply has state true. A successful send starts a 60-second lock on the send
 * button.
 */
package com.belmedor.busassistant.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.info.ImageCode;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.NetworkCheck;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.util.StringUtils;
import com.belmedor.busassistant.util.ToastUtils;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码: 手机号 + 图文码 + 短信验证码 + 新密码, 由服务器重置密码
 */
public class ForgotPwdActivity extends BaseActivity implements View.OnClickListener {

	private EditText etPhone, etImageCode, etCode, etPwd;
	private ImageView imgCode;
	private Button btnYzm;
	/**
	 * The last captcha received. It is null until one loads or after a reply with an empty body.
	 * Its cptid travels with the typed answer in the SMS request.
	 */
	private ImageCode imageCode;
	/**
	 * Kept so onDestroy can cancel it. Otherwise its ticks would keep changing the button after
	 * the screen is gone.
	 */
	private CountDownTimer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_pwd_activity);
		((TextView) findViewById(R.id.tvTitle)).setText("忘记密码");
		etPhone = (EditText) findViewById(R.id.et_phone);
		etImageCode = (EditText) findViewById(R.id.et_image_code);
		etCode = (EditText) findViewById(R.id.et_code);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		imgCode = (ImageView) findViewById(R.id.img_code);
		btnYzm = (Button) findViewById(R.id.btn_yzm);
		// Prefills the phone field from the "username" key, which the reset success path writes
		// back.
		etPhone.setText(crm.loadData("username"));
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btn_reset).setOnClickListener(this);
		imgCode.setOnClickListener(this);
		btnYzm.setOnClickListener(this);
		// A captcha is requested as soon as the screen opens. Tapping the image requests a fresh
		// one.
		getImageCode();
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.img_code:
			getImageCode();
			break;
		case R.id.btn_yzm:
			if (!checkPhone()) {
				return;
			}
			// Checks run in this order and only the first failure is shown. The network check is
			// made only for this request, not for the reset.
			if (imageCode == null) {
				showShortToast("请点击获取图文码");
			} else if (StringUtils.isEmpty(etImageCode.getText().toString())) {
				showShortToast("请输入图文码");
			} else if (!NetworkCheck.checkNetWork(context)) {
				showShortToast(getResources().getString(R.string.common_network_error));
			} else {
				AjaxParams params = new AjaxParams();
				params.put("telphone", etPhone.getText().toString());
				params.put("actionName", "-forgot");
				params.put("cptid", imageCode.getCptid());
				params.put("vcode", etImageCode.getText().toString());
				// The button is locked only on a true state. A failure reply leaves it enabled for
				// another try.
				post(ServerURL.url_sendCode, params, new Runnable() {
					public void run() {
						showShortToast("发送成功");
						startTimer();
					}
				});
			}
			break;
		// The reset sends only the phone, SMS code and new password. Whether they match is decided
		// by the server's reply.
		case R.id.btn_reset:
			if (!checkPhone()) {
				return;
			}
			if (StringUtils.isEmpty(etCode.getText().toString())) {
				showShortToast("请输入短信验证码");
			} else if (StringUtils.isEmpty(etPwd.getText().toString())) {
				showShortToast("请输入新密码");
			} else {
				AjaxParams params = new AjaxParams();
				params.put("telphone", etPhone.getText().toString());
				params.put("yzm", etCode.getText().toString());
				params.put("password", etPwd.getText().toString());
				post(ServerURL.url_resetPwd, params, new Runnable() {
					public void run() {
						// Saves the phone under the same key that onCreate prefills from, so the
						// next visit shows it.
						crm.saveData("username", etPhone.getText().toString());
						showShortToast("密码重置成功");
						finish();
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The empty check runs first, so an empty field and a malformed number get different messages.
	 */
	private boolean checkPhone() {
		if (StringUtils.isEmpty(etPhone.getText().toString())) {
			showShortToast("请输入手机号");
			return false;
		}
		if (!StringUtils.isMobileNO(etPhone.getText().toString())) {
			showShortToast("手机号不合法，请重新输入");
			return false;
		}
		return true;
	}

	/**
	 * Posts with no parameters. The reply body is the captcha JSON itself, not the state/message
	 * wrapper that post expects.
	 */
	private void getImageCode() {
		HttpUtils.getSington(context).post(ServerURL.url_getimage_code, new AjaxParams(),
				new HttpUtils.ResultCallBack() {
					@Override
					public void onSuccess(Object result) {
						// An empty body counts as no captcha. The SMS request then stays blocked
						// until a later fetch succeeds.
						imageCode = StringUtils.isEmpty(result.toString()) ? null
								: new Gson().fromJson(result.toString(), ImageCode.class);
						// A captcha without an image string counts as a failure, and the user is
						// prompted to tap to retry.
						if (imageCode != null && !StringUtils.isEmpty(imageCode.getImage())) {
							imgCode.setImageBitmap(LoginOneActivity.stringToBitmap(imageCode.getImage()));
						} else {
							showShortToast("获取图文码失败，请点击重试");
						}
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						showShortToast(getResources().getString(R.string.common_server_error));
					}
				});
	}

	/** 提交请求; 返回 state 为 true 时执行 onOk, 否则提示 message */
	private void post(String url, AjaxParams params, final Runnable onOk) {
		// Both callbacks dismiss this dialog, so it closes whenever a request completes.
		final ProgressDialog waitDialog = ToastUtils.showProgressDialog(this, "");
		HttpUtils.getSington(context).post(url, params, new HttpUtils.ResultCallBack() {
			@Override
			public void onSuccess(Object result) {
				// The dialog is dismissed before parsing, so a malformed reply still closes it.
				waitDialog.dismiss();
				JSONObject json;
				try {
					json = new JSONObject(result.toString());
				} catch (JSONException e) {
					showShortToast(getResources().getString(R.string.common_server_error));
					return;
				}
				// A missing state reads as false, and then the server's message is shown (empty
				// when absent).
				if (json.optBoolean("state")) {
					onOk.run();
				} else {
					showShortToast(json.optString("message"));
				}
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				waitDialog.dismiss();
				showShortToast(getResources().getString(R.string.common_server_error));
			}
		});
	}

	/** 60 秒内验证码按钮不可用 */
	private void startTimer() {
		// The grey background marks the lock. onFinish restores the theme background and the
		// label.
		btnYzm.setEnabled(false);
		btnYzm.setBackgroundResource(R.drawable.selector_disabled_round_corner_btn);
		// Runs 60000 ms with a tick every 1000 ms. The label shows whole seconds left by integer
		// division, e.g. 59990 ms left shows 59.
		timer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				btnYzm.setText("重新发送(" + (millisUntilFinished / 1000) + "秒)");
			}

			@Override
			public void onFinish() {
				btnYzm.setEnabled(true);
				btnYzm.setBackgroundResource(R.drawable.selector_common_theme_round_corner_btn);
				btnYzm.setText("获取验证码");
			}
		}.start();
	}
}
