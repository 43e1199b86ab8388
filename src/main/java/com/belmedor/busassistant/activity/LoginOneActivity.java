/*
 * Drives one screen for both phone login and new-account registration, picking the mode from the
 * "where" intent extra once in onCreate and showing or hiding views to match. Register mode first
 * fetches an image code; the SMS-code button checks the phone and typed image code, then posts
 * them with the image code's cptid and, on success, starts a 60-second countdown that runs from a
 * Timer thread through handler to the button text. The submit button runs checkDate, then posts
 * either login or register. On a successful reply the user record is saved through UserInfoUtils
 * and the screen finishes with result 999.
 */
package com.belmedor.busassistant.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.ActivityStackControlUtil;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.base.BaseDialog;
import com.belmedor.busassistant.info.ImageCode;
import com.belmedor.busassistant.info.UserModel;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.NetworkCheck;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.util.StringUtils;
import com.belmedor.busassistant.util.ToastUtils;
import com.belmedor.busassistant.util.UserInfoUtils;
import com.belmedor.busassistant.view.ClearEditText;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆、获取验证码
 */
public class LoginOneActivity extends BaseActivity implements View.OnClickListener {

	private EditText editPhone;// 手机号
	private EditText editCode;// 验证码
	private Button sendCode; // 获取验证码按钮
	private Button btnLogin; // 登录
	private Button btnRegister; // 注册
	private TextView txtForgot; // 忘记密码
	/**
	 * Read once in onCreate. 0 picks the login layout and request; initView treats any other value
	 * as register, while checkDate applies the register-only rules only when it equals 1.
	 */
	private int where; // 判断点击登录、注册（0,1）
	private TextView txtTitle;
	private RelativeLayout iconLL;
	private View code_line;
	private EditText editNickName; // 注册时填昵称
	private View nickName_line;// 昵称
	private ImageButton btnBack;
	private RelativeLayout agree_service_layout;// 注册时填写，同意服务协议
	private CheckBox ckb_ok;// 同意选择框
	private TextView service_agreement;// 服务协议
	private View sex_layout, sex_line;// 性别
	/**
	 * Stays null until getImageCode gets a non-empty reply, which Gson parses into this object
	 * even when it holds no image. Its cptid goes with the typed code in sendCode.
	 */
	ImageCode imageCode; // 验证码
	EditText et_image_code; // 图文验证码
	ImageView img_code; // 图文验证码
	View view_image_code; // 图文验证码
	LinearLayout image_code_layout; // 图文验证码
	LinearLayout ll_code;
	/** 设置定时器 */
	private Timer mTimer;
	/** 设置定时任务 */
	private TimerTask mTimerTask;
	/** 每隔1000 ms调用一次 */
	private static final int PERIOD_TIME = 1000;
	/** 延迟1000 ms再启动第一次 */
	private static final int DELAY_TIME = 1000;
	/** 按钮显示第x秒 */
	private static final int UPDATE_TEXTVIEW = 99;
	private ClearEditText et_pwd;// 密码

	/** 要启动的次数 */
	private int mCount = 60;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login_one_activity);
		where = getIntent().getIntExtra("where", 0);
		// Must run after where is read, because initView picks the visible fields and the title
		// from it.
		initView();
	}

	private void initView() {
		et_image_code = (EditText) findViewById(R.id.et_image_code);
		img_code = (ImageView) findViewById(R.id.img_code);
		view_image_code = findViewById(R.id.view_image_code);
		image_code_layout = (LinearLayout) findViewById(R.id.image_code_layout);

		btnBack = (ImageButton) findViewById(R.id.btnBack);
		txtTitle = (TextView) findViewById(R.id.tvTitle);

		btnRegister = (Button) findViewById(R.id.btn_register);
		editPhone = (EditText) findViewById(R.id.et_phone);

		editCode = (EditText) findViewById(R.id.et_code);
		sendCode = (Button) findViewById(R.id.btn_yzm);
		btnLogin = (Button) findViewById(R.id.login_btn);
		iconLL = (RelativeLayout) findViewById(R.id.icon_ll);
		editNickName = (EditText) findViewById(R.id.et_nickName);
		nickName_line = findViewById(R.id.nickName_line);
		sex_line = findViewById(R.id.sex_line);
		agree_service_layout = (RelativeLayout) findViewById(R.id.agree_service_layout);// 同意选择协议
		ckb_ok = (CheckBox) findViewById(R.id.ckb_ok);// 是否同意协议
		service_agreement = (TextView) findViewById(R.id.register_service_agreement);// 协议
		sex_layout = findViewById(R.id.sex_layout);// 性别
		txtForgot = (TextView) this.findViewById(R.id.txt_forgot);
		txtForgot.setOnClickListener(this);
		img_code.setOnClickListener(this);
		code_line = findViewById(R.id.viewLineCode);
		ll_code = (LinearLayout) findViewById(R.id.ll_code);
		et_pwd = (ClearEditText) findViewById(R.id.et_pwd);
		btnBack.setOnClickListener(this);
		sendCode.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		service_agreement.setOnClickListener(this);
		((CheckBox) findViewById(R.id.cb_pwd_status))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// A checked box masks the password, and an unchecked one shows it as plain
						// text.
						changeRePwdVisibleStatus(isChecked);
					}
				});
		((CheckBox) findViewById(R.id.cb_pwd_status)).setChecked(true);
		// In login mode the phone field is refilled from the "username" value that a successful
		// login or registration stores.
		if (where == 0) {
			editPhone.setText(crm.loadData("username"));
			txtTitle.setText("登录");
			btnLogin.setText("登录");

			btnRegister.setVisibility(View.VISIBLE);
			iconLL.setVisibility(View.VISIBLE);
			txtForgot.setVisibility(View.VISIBLE);

			editNickName.setVisibility(View.GONE);
			sex_layout.setVisibility(View.GONE);
			nickName_line.setVisibility(View.GONE);
			sex_line.setVisibility(View.GONE);
			agree_service_layout.setVisibility(View.GONE);// 注册时同意协议
			ll_code.setVisibility(View.GONE);
			code_line.setVisibility(View.GONE);
			view_image_code.setVisibility(View.GONE);
			image_code_layout.setVisibility(View.GONE);
		} else {
			// In register mode the image code is requested at once, since the SMS-code button
			// refuses to send without imageCode.
			editPhone.setText("");
			txtTitle.setText("注册");
			btnLogin.setText("注册");
			btnRegister.setVisibility(View.GONE);
			iconLL.setVisibility(View.GONE);
			txtForgot.setVisibility(View.GONE);

			editNickName.setVisibility(View.VISIBLE);
			sex_layout.setVisibility(View.VISIBLE);
			ll_code.setVisibility(View.VISIBLE);
			code_line.setVisibility(View.VISIBLE);
			view_image_code.setVisibility(View.VISIBLE);
			image_code_layout.setVisibility(View.VISIBLE);
			getImageCode();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.img_code:
			// This replaces imageCode, so the cptid later sent in sendCode belongs to the newly
			// shown image.
			getImageCode();// 重新获取一次验证码
			break;
		case R.id.btn_yzm:
			// The checks run in order and stop at the first failure, so only one toast shows and
			// no request is made.
			if (StringUtils.isEmpty(editPhone.getText().toString())) {
				showShortToast("请输入手机号");
				return;
			}

			if (!StringUtils.isMobileNO(editPhone.getText().toString())) {
				showShortToast("手机号不合法，请重新输入");
				return;
			}
			// imageCode can still be null here if the first fetch failed or has not returned yet.
			if (imageCode == null) {
				showShortToast("请点击获取图文码");
				return;
			}
			if (StringUtils.isEmpty(et_image_code.getText().toString())) {
				showShortToast("请输入图文码");
				return;
			}

			// 获取验证码
			if (NetworkCheck.checkNetWork(context)) {
				// sendCode reads imageCode without a null check and relies on the checks above
				// having passed.
				sendCode();
			} else {
				showShortToast(getResources().getString(
						R.string.common_network_error));
			}
			break;
		case R.id.btn_register:// 注册
			bundle.clear();
			bundle.putInt("where", 1);
			// Opens a second instance in register mode with request code 1, which onActivityResult
			// matches below.
			Intent intent = new Intent(context, LoginOneActivity.class).putExtra("where", 1);
			startActivityForResult(intent, 1);
			break;
		case R.id.register_service_agreement:// 服务协议
			AssetManager am = getAssets();
			InputStream is;
			try {
				is = am.open("agreement.txt");
				// The buffer is sized from available() and filled by one read, then decoded as
				// UTF-8 for the dialog text.
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
				String reg_agreement = new String(buffer, "UTF-8");
				BaseDialog.getDialog(context, "用户协议", reg_agreement).show();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			break;
		case R.id.txt_forgot:
			openActivity(ForgotPwdActivity.class);
			break;
		case R.id.login_btn:// 校验数据，提交登录/注册
			// checkDate has already shown a toast for the first rule that failed, so a false
			// result needs no more handling here.
			if (checkDate()) {
				if (where == 0) {
					// 登陆
					requstLogin();

				} else {
					// 注册
					requstRegister();
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * 密码以圆点/明文显示
	 * 
	 * @param masked
	 */
	private void changeRePwdVisibleStatus(boolean masked) {
		// Changing the input type moves the cursor, so both branches put it back at the end of the
		// current text.
		if (masked) {
			et_pwd.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			et_pwd.setSelection(et_pwd.getText().toString().length());
		} else {
			et_pwd.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			et_pwd.setSelection(et_pwd.getText().toString().length());
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// The countdown stops with the screen.
		stopTimer();
	}

	/**
	 * 
	 * @Description: 字段校验
	 * @return Boolean
	 */
	private Boolean checkDate() {
		// The phone checks apply in both modes: empty gives one message, and a value that
		// isMobileNO rejects gives another. The password only has to be non-empty.
		if (StringUtils.isEmpty(editPhone.getText().toString())) {
			showShortToast("请输入手机号");
			return false;
		} else if (!StringUtils.isMobileNO(editPhone.getText().toString())) {
			showShortToast("手机号不合法，请重新输入");
			return false;
		}
		if (StringUtils.isEmpty(et_pwd.getText().toString())) {
			showShortToast("请输入密码");
			return false;
		}
		// The SMS code, nickname and agreement checks apply only when where equals 1.
		if (1 == where) {
			if (StringUtils.isEmpty(editCode.getText().toString())) {
				showShortToast("请输入短信验证码");
				return false;
			}
			// The nickname pattern and the 2–10 length are both tested on trimmed text. For
			// example, " a " counts as 1.
			if (StringUtils.isEmpty(editNickName.getText().toString())) {
				showShortToast("请输入昵称");
				return false;
			}
			// 昵称中不能包含特殊字符和数字
			if (!(StringUtils
					.isNickName(editNickName.getText().toString().trim()))) {
				showShortToast("昵称中不能包含特殊字符和数字!");
				return false;
			}
			// 昵称长度2~10
			if (editNickName.getText().toString().trim().length() < 2
					|| editNickName.getText().toString().trim().length() > 10) {
				showShortToast("昵称长度在2~10");
				return false;
			}
			if (!ckb_ok.isChecked()) {
				showShortToast("请同意服务协议");
				return false;
			}
		}
		return true;
	}

	private void getImageCode() {
		// The request carries no parameters. The reply is expected as JSON that maps onto
		// ImageCode.
		AjaxParams params = new AjaxParams();
		HttpUtils.getSington(context).post(ServerURL.url_getimage_code, params,
				new HttpUtils.ResultCallBack() {

					@Override
					public void onSuccess(Object result) {
						if (StringUtils.isEmpty(result.toString())) {
							showShortToast(getResources().getString(
									R.string.common_server_error));
							return;
						}
						// The old imageCode is replaced even when the new reply has no image, so
						// the button's null check can pass with an image-less code.
						imageCode = new Gson().fromJson(
								result.toString(), ImageCode.class);

						if (imageCode != null
								&& !StringUtils.isEmpty(imageCode.getImage())) {// 有结果
							// stringToBitmap returns null on bad data, and setImageBitmap(null)
							// then clears the image view.
							img_code.setImageBitmap(stringToBitmap(imageCode
									.getImage()));
						} else {// 获取图文码失败
							showShortToast("获取图文码失败，请点击重试");
						}

					}

					@Override
					public void onStart() {

					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						showShortToast(getResources().getString(
								R.string.common_server_error));
					}
				});

	}

	/**
	 * 获取验证码
	 */
	private void sendCode() {
		AjaxParams params = new AjaxParams();
		params.put("telphone", editPhone.getText().toString());
		params.put("actionName", "-register");// 这个值传 -register 就好了
		// Ties the typed code in et_image_code to the image this screen is showing.
		params.put("cptid", imageCode.getCptid());
		params.put("vcode", et_image_code.getText().toString());
		HttpUtils.getSington(context).post(ServerURL.url_sendCode, params,
				new HttpUtils.ResultCallBack() {

					@Override
					public void onSuccess(Object result) {
						if (StringUtils.isEmpty(result.toString())) {
							showShortToast(getResources().getString(
									R.string.common_server_error));
							return;
						}
						JSONObject json = null;
						try {
							json = new JSONObject(result.toString());
						} catch (JSONException e) {
							e.printStackTrace();
							showShortToast(getResources().getString(
									R.string.common_server_error));
							return;
						}

						// Only a true "state" starts the countdown. Otherwise the server's
						// "message" is shown and the button stays enabled for another try.
						if (json.optBoolean("state")) {
							showShortToast("发送成功");
							// 开启定时器
							startTimer();
						} else {
							showShortToast(json.optString("message"));
						}
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						showShortToast(getResources().getString(
								R.string.common_server_error));
					}
				});
	}

	/**
	 * Description: 登陆
	 */
	private void requstLogin() {
		AjaxParams params = new AjaxParams();
		params.put("username", editPhone.getText().toString());
		params.put("password", et_pwd.getText().toString());
		final ProgressDialog waitDialog = ToastUtils.showProgressDialog(this,
				"");

		HttpUtils.getSington(context).post(ServerURL.url_login, params,
				new HttpUtils.ResultCallBack() {

					@Override
					public void onSuccess(Object result) {
						// The progress dialog is dismissed before any parsing, so it closes on
						// every success reply, including empty or unparsable ones.
						waitDialog.dismiss();
						if (StringUtils.isEmpty(result.toString())) {
							showShortToast(getResources().getString(
									R.string.common_server_error));
							return;
						}
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result.toString());
						} catch (JSONException e) {
							e.printStackTrace();
							showShortToast(getResources().getString(
									R.string.common_server_error));
							return;
						}
						// 解析返回的数据结果
						if (jsonObject.optBoolean("state")) {
							// 保存手机号
							crm.saveData("username",
									editPhone.getText().toString());
							showShortToast("登录成功");
							// The user fields come from data.result in the reply. optString gives
							// an empty string for a missing key, and optInt gives 0 for a missing
							// sex.
							JSONObject json = jsonObject.optJSONObject("data")
									.optJSONObject("result");
							UserModel model = new UserModel();
							model.setUserId(json.optString("id"));
							model.setUserName(json.optString("username"));
							model.setUserTelphone(json.optString("telphone"));
							model.setUserCardno(json.optString("cardno"));
							model.setUserPassword(json.optString("password"));
							model.setUserLogintime(json.optString("logintime"));
							model.setUserRealname(json.optString("realname"));
							model.setUserSex(json.optInt("sex"));
							model.setUserCurscroe(json.optString("curscroe"));
							if (!StringUtils.isEmpty(json.optString("imgpath"))) {
								// The icon is stored only when imgpath is non-empty, as the host
								// prefix joined with that path.
								model.setUserIcon(ServerURL.host("http://images.example:15873")
										+ json.optString("imgpath"));
							}
							model.setUserNickeName(json.optString("nickname"));
							UserInfoUtils.getSington(context).saveUserModel(
									model);
							// Result 999 tells the caller that login succeeded and the user model
							// is now saved.
							setResult(999);
							finish(); // 改变登录状态
						} else {
							showShortToast(jsonObject.optString("message"));
						}

					}

					@Override
					public void onStart() {

					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						waitDialog.dismiss();
						showShortToast(getResources().getString(
								R.string.common_server_error));
					}
				});
	}

	/**
	 * 注册
	 */
	private void requstRegister() {
		// The sex value is sent as "1" when radio1 is checked and "0" otherwise, whatever the
		// other radio's state.
		RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);
		AjaxParams params = new AjaxParams();
		params.put("telphone", editPhone.getText().toString());
		params.put("password", et_pwd.getText().toString());
		params.put("yzm", editCode.getText().toString());
		params.put("nickname", editNickName.getText().toString());
		params.put("sex", radio1.isChecked() ? "1" : "0");
		final ProgressDialog waitDialog = ToastUtils.showProgressDialog(this,
				"");

		HttpUtils.getSington(context).post(ServerURL.url_register, params,
				new HttpUtils.ResultCallBack() {

					@Override
					public void onSuccess(Object result) {
						waitDialog.dismiss();

						if (StringUtils.isEmpty(result.toString())) {

							showShortToast(getResources().getString(
									R.string.common_server_error));
							return;
						}
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result.toString());
						} catch (JSONException e) {
							e.printStackTrace();
							showShortToast(getResources().getString(
									R.string.common_server_error));
							return;
						}

						if (jsonObject.optBoolean("state")) {
							// 保存手机号
							crm.saveData("username",
									editPhone.getText().toString());
							showShortToast("注册成功");
							JSONObject json = jsonObject.optJSONObject("data")
									.optJSONObject("result");
							UserModel model = new UserModel();
							model.setUserId(json.optString("id"));
							model.setUserName(json.optString("username"));
							model.setUserTelphone(json.optString("telphone"));
							model.setUserCardno(json.optString("cardno"));
							model.setUserPassword(json.optString("password"));
							model.setUserLogintime(json.optString("logintime"));
							model.setUserRealname(json.optString("realname"));
							model.setUserSex(json.optInt("sex"));
							model.setUserCurscroe(json.optString("curscroe"));
							if (!StringUtils.isEmpty(json.optString("imgpath"))) {
								model.setUserIcon(ServerURL.host("http://images.example:15873")
										+ json.optString("imgpath"));
							}
							model.setUserNickeName(json.optString("nickname"));
							UserInfoUtils.getSington(context).saveUserModel(
									model);
							// Passes LoginOneActivity.class to the stack utility before this
							// instance finishes itself with result 999.
							ActivityStackControlUtil.getActivityStackControlUtil()
									.finishActivity(
											LoginOneActivity.class);
							setResult(999);
							finish(); // 改变登录状态
						} else {
							showShortToast(jsonObject.optString("message"));
						}

					}

					@Override
					public void onStart() {

					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						waitDialog.dismiss();
						showShortToast(getResources().getString(
								R.string.common_server_error));
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A screen closed without a result delivers null data, so this returns early.
		if (data == null)
			return;
		// Only request code 1 (the register screen opened above) with result code 1 and a "phone"
		// extra fills the phone field. Other results, including 999, change nothing here.
		if (requestCode == 1 && resultCode == 1) {
			if (data.hasExtra("phone")) {
				editPhone.setText(data.getStringExtra("phone"));
			}
		}
	}

	// 启动定时器
	private void startTimer() {
		// 开启线程前先将所有的线程全部关闭保证在同一时刻只有一个线程
		stopTimer();
		// 按钮变成不可用状态等待返回结果
		sendCode.setEnabled(false); // 启动后 获取验证码按钮不可用
		sendCode.setBackgroundResource(R.drawable.selector_disabled_round_corner_btn);
		// stopTimer has just set both fields to null, so a new Timer and TimerTask are always
		// built. A cancelled Timer or an already scheduled task cannot be scheduled again.
		if (mTimer == null) {
			mTimer = new Timer();
		}

		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					Message message = Message.obtain(handler, UPDATE_TEXTVIEW);
					handler.sendMessage(message);
					// This runs on the Timer's background thread, so it only posts a message. The
					// count and the button text change on the main thread through handler.
				}
			};
		}
		if (mTimer != null && mTimerTask != null) {
			// The first tick arrives after 1000 ms and the rest follow every 1000 ms, so with
			// mCount at 60 the button counts down from 59 and is re-enabled about 60 s later.
			mTimer.schedule(mTimerTask, DELAY_TIME, PERIOD_TIME);
		}
	}

	// 停止定时器并回复初始状态
	private void stopTimer() {
		// Restores the enabled state and theme background. startTimer calls this first and then
		// disables the button again, so the net result there is a disabled button.
		sendCode.setEnabled(true); // 停止后 获取验证码可用
		sendCode.setBackgroundResource(R.drawable.selector_common_theme_round_corner_btn);
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		// Resetting here gives each new countdown a full 60 seconds, whether the last one ended
		// normally or was cut short.
		mCount = 60;
		sendCode.setText("获取验证码");
	}

	/**
	 * Created on the main thread with the activity, so handleMessage, the count and the button
	 * text all change on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_TEXTVIEW) {
				// The count is lowered before the text update, so the first tick shows 59 and the
				// sixtieth tick reaches 0, which stops the timer.
				mCount--;
				updateTextView();
			}
		}
	};

	/**
	 * 在计时过程中修改按钮展示状态
	 */
	private void updateTextView() {
		// Example: mCount 5 shows "重新发送(5秒)", and mCount 0 calls stopTimer, which resets the count
		// to 60 and restores the label.
		if (mCount > 0) {
			if (mTimer != null && mTimerTask != null) {
				sendCode.setText("重新发送(" + mCount + "秒)");
			} else {
				// A message already queued when stopTimer ran can still arrive. With both timer
				// fields null, the button keeps its default label instead of showing a count.
				sendCode.setText("获取验证码");
			}
		} else {
			// 计时的逻辑如果已经结束。那么停止计时器
			stopTimer();
		}
	}

	// 把String转化成Bitmap
	public static Bitmap stringToBitmap(String string) {
		// 将字符串转换成Bitmap类型
		byte[] bitmapArray;
		Bitmap bitmap = null;
		try {
			// Only the text after the first comma is decoded, and anything after a second comma is
			// dropped; for example "a,b,c" decodes "b". Input without a comma throws an index
			// error, which the catch handles.
			bitmapArray = Base64.decode(string.split(",")[1], Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
					bitmapArray.length);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns null after any caught exception. decodeByteArray also returns null when the
		// bytes are not an image.
		return bitmap;
	}
}
