/*
 * Shows and edits the signed-in user's profile in one of two modes chosen by the "where" extra:
 * mode 0 loads by telephone and edits nickname and sex, and any other mode loads by user id and
 * edits real name, card number and sex. onCreate lays out the rows for the mode and then fetches
 * the profile; the fetch callback fills the text views, merges the reply into the cached UserModel
 * and moves the MultiStateView from LOADING to CONTENT, EMPTY or ERROR. Row clicks open
 * UserInfoEditActivity with request codes 2 to 5, onActivityResult copies the edited text back by
 * result code, and Save posts whatever the text views currently show. The avatar goes through the
 * photo picker, a multipart upload and a reload of the returned path, and two dialogs lead to
 * account cancellation or sign-out, both of which clear the cached user.
 */
package com.belmedor.busassistant.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.base.BaseDialog;
import com.belmedor.busassistant.info.UserModel;
import com.belmedor.busassistant.util.AppUtil;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.util.StringUtils;
import com.belmedor.busassistant.util.ToastUtils;
import com.belmedor.busassistant.util.UserInfoUtils;
import com.belmedor.busassistant.view.CircleImageView;
import com.belmedor.busassistant.view.MultiStateView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the buttons and rows wired in initView, and dispatches by view id
 * in onClick.
 */
public class UserInfoOneActivity extends BaseActivity implements View.OnClickListener {

	private CircleImageView userIcon;
	private TextView userName;
	private TextView userRealName;
	private TextView userNickName;
	private TextView userSex;
	private TextView userCardid;
	private TextView userCount;
	private Button btnSave;
	private Button btnLoginOut;

	private ImageButton btnBack;
	private TextView txtTitle;

	/**
	 * Switches between LOADING, CONTENT, EMPTY and ERROR layouts. Only the two fetch methods
	 * change its state, so save, upload and cancellation failures show up as toasts instead.
	 */
	private MultiStateView userInfoStateView;

	private RelativeLayout user_info_username_ll;
	private RelativeLayout user_info_realName_ll;
	private RelativeLayout user_info_nickName_ll;
	private RelativeLayout user_info_sex_ll;
	private RelativeLayout user_info_cardid_ll;
	private RelativeLayout user_info_count_ll;
	/**
	 * Hidden in mode 0; other modes leave its layout visibility unchanged.
	 */
	private TextView user_info_sex_xing;

	/**
	 * Read once from the launching intent. 0 selects the telephone-keyed profile and any other
	 * value selects the id-keyed one, but the back handling tests for exactly 1. For example,
	 * where=2 loads the id-keyed data, yet back simply finishes without setting a result.
	 */
	private int where = 0;
	
	/**
	 * Request code for the photo picker; onActivityResult only reads a selection when this code
	 * arrives together with RESULT_OK.
	 */
	public static final int REQUESTCODE_IMG = 1000;
	/**
	 * First path of the latest picker selection, handed to updateIcon.
	 */
	private String mUploadPhotoPath;
	/**
	 * Latest picker selection. It is passed back to the picker so earlier choices show as
	 * selected, and each successful pick replaces it.
	 */
	ArrayList<String> imgPaths=new ArrayList<String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_one_activity);
		
		where = getIntent().getIntExtra("where", 0);
		// Views are bound before the fetch starts because the fetch callbacks write straight into
		// them and into the state view.
		initView();
		if (where == 0) {
			initCountryData();
		} else {
			initCityData();
		}
	}

	/**
	 * Binds every view, routes clicks to onClick and applies the row layout for the current mode.
	 * Save starts hidden and only a successful fetch reveals it.
	 */
	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		txtTitle = (TextView) findViewById(R.id.tvTitle);
		btnLoginOut = (Button) findViewById(R.id.btn_login_out);

		userIcon = (CircleImageView) findViewById(R.id.user_info_head_img);
		user_info_username_ll = (RelativeLayout) findViewById(R.id.user_info_username_ll);
		userName = (TextView) findViewById(R.id.user_info_username);
		user_info_realName_ll = (RelativeLayout) findViewById(R.id.user_info_realName_ll);
		userRealName = (TextView) findViewById(R.id.user_info_realName);
		user_info_nickName_ll = (RelativeLayout) findViewById(R.id.user_info_nickName_ll);
		userNickName = (TextView) findViewById(R.id.user_info_nickName);
		user_info_sex_ll = (RelativeLayout) findViewById(R.id.user_info_sex_ll);
		userSex = (TextView) findViewById(R.id.user_info_sex);
		user_info_sex_xing = (TextView) findViewById(R.id.user_info_sex_xing);
		user_info_cardid_ll = (RelativeLayout) findViewById(R.id.user_info_cardid_ll);
		userCardid = (TextView) findViewById(R.id.user_info_cardid);
		user_info_count_ll = (RelativeLayout) findViewById(R.id.user_info_count_ll);
		userCount = (TextView) findViewById(R.id.user_info_count);
		btnSave = (Button) findViewById(R.id.user_info_save);

		userInfoStateView = (MultiStateView) findViewById(R.id.user_info_StateView);

		txtTitle.setText("个人信息");

		btnBack.setOnClickListener(this);
		btnLoginOut.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		user_info_username_ll.setOnClickListener(this);
		user_info_realName_ll.setOnClickListener(this);
		user_info_nickName_ll.setOnClickListener(this);
		user_info_sex_ll.setOnClickListener(this);
		user_info_cardid_ll.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		// The sign-out button has no field; onClick matches it by id alone.
		findViewById(R.id.bt_out_login).setOnClickListener(this);
		btnSave.setVisibility(View.GONE);
		btnLoginOut.setVisibility(View.GONE);

		// Tapping the error or empty layout retries the fetch for the current mode through
		// layoutClick.
		userInfoStateView.getView(MultiStateView.ViewState.ERROR).setOnClickListener(
				layoutClick);
		userInfoStateView.getView(MultiStateView.ViewState.EMPTY).setOnClickListener(
				layoutClick);
		// Mode 0 shows nickname and sex. Other modes show real name, sex, card number and the
		// count row, which gets no click listener and so is display-only.
		if (where == 0) {
			btnLoginOut.setVisibility(View.VISIBLE);
			user_info_nickName_ll.setVisibility(View.VISIBLE);
			user_info_realName_ll.setVisibility(View.GONE);
			user_info_sex_ll.setVisibility(View.VISIBLE);
			user_info_cardid_ll.setVisibility(View.GONE);
			user_info_count_ll.setVisibility(View.GONE);
			user_info_sex_xing.setVisibility(View.GONE);
		} else {
			btnLoginOut.setVisibility(View.GONE);

			user_info_nickName_ll.setVisibility(View.GONE);
			user_info_realName_ll.setVisibility(View.VISIBLE);
			user_info_sex_ll.setVisibility(View.VISIBLE);
			user_info_cardid_ll.setVisibility(View.VISIBLE);
			user_info_count_ll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Retry handler shared by the error and empty layouts. Each tap reissues the fetch, and the
	 * fetch's onStart puts the view back into LOADING.
	 */
	View.OnClickListener layoutClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (where == 0) {
				initCountryData();
			} else {
				initCityData();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Runs each time the screen returns to the foreground, for example after coming back from
		// UserInfoEditActivity.
		AppUtil.closeSoftInput(context);
	}

	/**
	 * Fetches the profile by the cached user id. It reads the cached UserModel before posting, so
	 * a cached user must already exist. A state:true reply with data.customerInfo fills the
	 * id-mode fields and is written into the cached model.
	 */
	private void initCityData() {
		AjaxParams params = new AjaxParams();
		params.put("id", UserInfoUtils.getSington(context).getUserModel()
				.getUserId());
		HttpUtils.getSington(context).post(ServerURL.url_getUserCityInfo,
				params, new HttpUtils.ResultCallBack() {

					@Override
					public void onSuccess(Object t) {
						// An empty body, unparsable JSON, state false or an absent customerInfo
						// all end in the EMPTY layout, from which the retry listener can fetch
						// again.
						if (StringUtils.isEmpty(t.toString())) {
							userInfoStateView
									.setViewState(MultiStateView.ViewState.EMPTY);
						} else {
							JSONObject json = null;
							try {
								json = new JSONObject(t.toString());
							} catch (JSONException e1) {
								e1.printStackTrace();
								userInfoStateView
										.setViewState(MultiStateView.ViewState.EMPTY);
								return;
							}
							if (json.optBoolean("state")) {
								JSONObject customerInfo = json.optJSONObject(
										"data").optJSONObject("customerInfo");
								JSONObject attrs = json
										.optJSONObject("data").optJSONObject(
												"attrs");
								if (customerInfo != null) {

									userName.setText(customerInfo.optString
											("username"));
									userRealName.setText(customerInfo
											.optString("realname"));
									userNickName.setText(customerInfo
											.optString(""));
									// Sex arrives as the string "0" or "1" and is mapped to the
									// female or male label. Any other value leaves the previous
									// label in place.
									if ("0".equals(customerInfo
											.optString("sex"))) {
										userSex.setText("女");
									} else if ("1".equals(customerInfo
											.optString("sex"))) {
										userSex.setText("男");
									}
									userCardid.setText(customerInfo
											.optString("cardno"));
									userCount.setText(customerInfo
											.optString("curscroe"));
									//更新缓存用户信息
									UserModel userModel = UserInfoUtils
											.getSington(context).getUserModel();
									// The cached model is updated field by field from this reply
									// and then saved back.
									userModel.setUserId(customerInfo.optString("id"));
									userModel.setUserName(customerInfo.optString("username"));
									userModel.setUserTelphone(customerInfo.optString("telphone"));
									userModel.setUserCardno(customerInfo.optString("cardno"));
									userModel.setUserPassword(customerInfo.optString("password"));
									userModel.setUserLogintime(customerInfo.optString("logintime"));
									userModel.setUserRealname(customerInfo.optString("realname"));
									// Stored as an int; optInt yields 0 when the field is absent
									// or not numeric, which is the same code the female label
									// uses.
									userModel.setUserSex(customerInfo.optInt("sex"));
									userModel.setUserCurscroe(customerInfo.optString("curscroe"));
									// Nickname and icon are not in this reply, so they are copied
									// from the cached model and a refresh in this mode keeps what
									// mode 0 or an upload stored.
									userModel.setUserNickeName(UserInfoUtils.getSington(context).getUserModel().getUserNickeName());
									userModel.setUserIcon(UserInfoUtils.getSington(context).getUserModel().getUserIcon());
									UserInfoUtils.getSington(context)
											.saveUserModel(userModel);
									// The avatar is loaded from the cached icon address, which
									// mode 0 and updateIcon store already prefixed with the host.
									// An empty value shows the default drawable instead.
									if (!StringUtils.isEmpty(UserInfoUtils
											.getSington(context)
											.getUserModel().getUserIcon())) {
										// A progress dialog covers the image load. The failed,
										// complete and cancelled callbacks each dismiss it, and
										// onLoadingStarted does nothing.
										final ProgressDialog dialog = ToastUtils.showProgressDialog(
												UserInfoOneActivity.this, "");
										ImageLoader.getInstance().displayImage(UserInfoUtils
												.getSington(context)
												.getUserModel().getUserIcon(),
												userIcon,new ImageLoadingListener() {
													
													@Override
													public void onLoadingStarted(String imageUri, View view) {
														
													}
													
													@Override
													public void onLoadingFailed(String imageUri, View view,
															FailReason failReason) {
														dialog.dismiss();
													}
													
													@Override
													public void onLoadingComplete(String imageUri, View view,
															Bitmap loadedImage) {
														dialog.dismiss();
													}
													
													@Override
													public void onLoadingCancelled(String imageUri, View view) {
														dialog.dismiss();
													}
												});
									} else {
										userIcon.setImageResource(R.drawable.more_user);
									}
									// Save becomes visible only here, so saving is offered only
									// after a successful load.
									btnSave.setVisibility(View.VISIBLE);
									userInfoStateView
											.setViewState(MultiStateView.ViewState.CONTENT);
								} else {
									userInfoStateView
											.setViewState(MultiStateView.ViewState.EMPTY);
								}
							} else {
								userInfoStateView
										.setViewState(MultiStateView.ViewState.EMPTY);
							}
						}
					}

					// Switches to LOADING before the request runs, so a retry from the error
					// layout shows progress again.
					@Override
					public void onStart() {
						userInfoStateView
								.setViewState(MultiStateView.ViewState.LOADING);
					}

					// A network failure shows the ERROR layout rather than a toast.
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						userInfoStateView
								.setViewState(MultiStateView.ViewState.ERROR);
					}
				});
	}

	/**
	 * One Intent is created per click, and only the edit-row branches use it. Each edit branch
	 * sends the row's current text and uses the same number as both the request code and the
	 * "requestCode" extra.
	 */
	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.btnBack:
			// In mode 1 the back button goes through backTip so that incomplete info can be
			// confirmed; in every other mode it just finishes.
			if (1 == where) {
				backTip();
			} else {
				finish();
			}
			break;
		// Account cancellation. Confirming dismisses the dialog and calls logOut, which clears the
		// cache and closes the screen only when the server replies with state true.
		case R.id.btn_login_out:
			BaseDialog.getDialog(context, "注销须知：",
		"账户注销后，您将无法再使用本账号登录公交行APP，同时您在公交行APP中的信息也会被永久清空且无法恢复。",
					"确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							logOut();
						}
					}, "取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					}).show();
			break;
		case R.id.user_info_head_img:
			// With no cached user, this and each edit row below open this screen again in mode 0
			// instead of acting.
			if (UserInfoUtils
					.getSington(context).getUserModel() != null) {
				pickImg(this, imgPaths);
			} else {
				startActivity(new Intent(context, UserInfoOneActivity.class)
						.putExtra("where", 0));
			}
			break;
		// Real name uses code 2. onActivityResult fills the real name when a reply arrives with
		// result code 2, reading its userRealName extra.
		case R.id.user_info_realName_ll:
			if (UserInfoUtils
					.getSington(context).getUserModel() != null) {
				startActivityForResult(intent.setClass(context,
						UserInfoEditActivity.class)
						.putExtra("requestCode", 2).putExtra("userRealName",
						userRealName.getText().toString()), 2);
			} else {
				startActivity(new Intent(context, UserInfoOneActivity.class)
						.putExtra("where", 0));
			}
			break;
		// Nickname uses code 3, and the reply is read from the userNickName extra.
		case R.id.user_info_nickName_ll:
			if (UserInfoUtils
					.getSington(context).getUserModel() != null) {
				startActivityForResult(intent.setClass(context,
						UserInfoEditActivity.class)
						.putExtra("requestCode", 3).putExtra("userNickName",
								userNickName.getText().toString()), 3);
			} else {
				startActivity(new Intent(context, UserInfoOneActivity.class)
						.putExtra("where", 0));
			}
			break;
		// Sex uses code 4. The label text is sent, and the save methods later turn the label back
		// into 0 or 1 by comparing it with the female label.
		case R.id.user_info_sex_ll:
			if (UserInfoUtils
					.getSington(context).getUserModel() != null) {
				startActivityForResult(intent.setClass(context,
						UserInfoEditActivity.class)
						.putExtra("requestCode", 4).putExtra(
						"userSex", userSex.getText().toString()), 4);
			} else {
				startActivity(new Intent(context, UserInfoOneActivity.class)
						.putExtra("where", 0));
			}
			break;
		// Card number uses code 5, and the reply is read from the userCardid extra.
		case R.id.user_info_cardid_ll:
			if (UserInfoUtils
					.getSington(context).getUserModel() != null) {
				startActivityForResult(intent.setClass(context,
						UserInfoEditActivity.class)
						.putExtra("requestCode", 5).putExtra(
						"userCardid", userCardid.getText().toString()), 5);
			} else {
				startActivity(new Intent(context, UserInfoOneActivity.class)
						.putExtra("where", 0));
			}
			break;
		// Save posts the text currently shown in the fields, including edits the server has not
		// yet accepted.
		case R.id.user_info_save:
			if (where == 0) {
				updataCountryInfo();
			} else {
				updataCityInfo();
			}
			break;
		// Sign-out is local only: confirming removes the cached user and finishes, with no server
		// call.
		case R.id.bt_out_login:
			BaseDialog.getDialog(context, "提示", "确定退出登录？", "确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					UserInfoUtils.getSington(context).removeUserModel();
					finish();
				}
			}, "取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			break;
		default:
			break;
		}
	}

	/**
	 * In mode 1 the back key is consumed and backTip takes over. In any other mode backTip does
	 * nothing and the event falls through to the default back handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backTip();
			// In city mode backTip decides: it asks first, or closes with result 3.
			if (1 == where) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Acts only when where is 1. If UserInfoUtils reports complete info, the screen closes at once
	 * with result code 3. Otherwise a dialog asks first: confirming closes with result code 3, and
	 * cancelling keeps the screen open.
	 */
	private void backTip() {
		if (1 == where) {
			if (!UserInfoUtils.getSington(context)
					.checkInfoIsComplet()) {
				BaseDialog.getDialog(
						context,
						"提示",
						"信息不完整确定返回?",
						"确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Result code 3 is returned on both exits, so the caller cannot
								// tell complete and incomplete exits apart by code.
								setResult(3);
								finish();
							}
						},
						"取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
			} else {
				setResult(3);
				finish();
			}
		}
	}

	/**
	 * Edit results are told apart by result code rather than request code, and codes 1 to 5 each
	 * copy one extra into its text view. The picker branch also needs RESULT_OK, which is -1 and
	 * so never collides with codes 1 to 5.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1) {
			userName.setText(data.getStringExtra("userName"));
		} else if (resultCode == 2) {
			userRealName.setText(data.getStringExtra("userRealName"));
		} else if (resultCode == 3) {
			userNickName.setText(data.getStringExtra("userNickName"));
		} else if (resultCode == 4) {
			userSex.setText(data.getStringExtra("userSex"));
		} else if (resultCode == 5) {
			userCardid.setText(data.getStringExtra("userCardid"));
		}
		
		if (resultCode == RESULT_OK
				&& requestCode == REQUESTCODE_IMG) {
			// Only the first selected path is uploaded, and only when the cached user has a
			// telephone and the path is non-empty.
			imgPaths = data.getStringArrayListExtra("select_result");
			//上传图片
			if (imgPaths != null && imgPaths.size() > 0) {
				mUploadPhotoPath = imgPaths.get(0);
				if(!StringUtils.isEmpty(UserInfoUtils.getSington(context).getUserModel().getUserTelphone()) 
						&& !StringUtils.isEmpty(mUploadPhotoPath)){
					updateIcon(UserInfoUtils.getSington(context).getUserModel().getUserTelphone(),mUploadPhotoPath);
				}
			}
		}
	}

	/**
	 * Posts the user id, real name, card number and sex code from the screen. On state true it
	 * overwrites the cached model from data.result, leaving nickname and icon untouched; on state
	 * false it toasts the server message. Unlike the mode-0 save, no success toast is shown.
	 */
	private void updataCityInfo() {
		AjaxParams params = new AjaxParams();
		params.put("id", UserInfoUtils.getSington(context).getUserModel()
				.getUserId());
		params.put("realName", userRealName.getText().toString());
		params.put("cardNo", userCardid.getText().toString());
		// Only the exact female label sends "0". Any other text, including an empty label, sends
		// "1".
		if ("女".equals(userSex.getText().toString())) {
			params.put("sex", "0");
		} else {
			params.put("sex", "1");
		}
		HttpUtils.getSington(context).post(ServerURL.url_updataUserCityInfo,
				params, new HttpUtils.ResultCallBack() {

					@Override
					public void onSuccess(Object t) {
						// An empty body, unparsable JSON or a network failure all show the shared
						// server-error toast.
						if (StringUtils.isEmpty(t.toString())) {
							showShortToast(getResources().getString(
									R.string.common_server_error));
						} else {
							JSONObject json = null;
							try {
								json = new JSONObject(t.toString());
							} catch (JSONException e1) {
								e1.printStackTrace();
								showShortToast(getResources().getString(
										R.string.common_server_error));
								return;
							}
							if (json.optBoolean("state")) {
								JSONObject customerInfo = json.optJSONObject(
										"data").optJSONObject("result");
								
								//更新缓存用户信息
								UserModel userModel = UserInfoUtils
										.getSington(context).getUserModel();
								userModel.setUserId(customerInfo.optString("id"));
								userModel.setUserName(customerInfo.optString("username"));
								userModel.setUserTelphone(customerInfo.optString("telphone"));
								userModel.setUserCardno(customerInfo.optString("cardno"));
								userModel.setUserPassword(customerInfo.optString("password"));
								userModel.setUserLogintime(customerInfo.optString("logintime"));
								userModel.setUserRealname(customerInfo.optString("realname"));
								userModel.setUserSex(customerInfo.optInt("sex"));
								userModel.setUserCurscroe(customerInfo.optString("curscroe"));
								UserInfoUtils.getSington(context)
										.saveUserModel(userModel);
							} else {
								showShortToast(json.optString("message"));
							}
						}
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						showShortToast(getResources().getString(
								R.string.common_server_error));
					}
				});
	}

	/**
	 * Opens the photo picker in single-select mode with the camera entry shown, and passes earlier
	 * selections back only when the list is non-empty. The result comes back to the given
	 * activity's onActivityResult under REQUESTCODE_IMG; the only call here passes this screen.
	 */
	public void pickImg(BaseActivity activity, ArrayList<String> paths) {
		PhotoPickerIntent intent = new PhotoPickerIntent(activity);
		intent.setSelectModel(SelectModel.SINGLE);
		intent.setShowCarema(true); // 是否显示拍照
		intent.setMaxTotal(9); // 最多选择照片数量
		if (paths.size() > 0) {
			intent.setSelectedPaths(paths); // 已选中的照片地址， 用于回显选中状态
		}
		activity.startActivityForResult(intent, REQUESTCODE_IMG);
	}

	/**
	 * Uploads the chosen file together with the phone number. The reply body is taken as the new
	 * image path. An empty body restores the previous avatar, while a non-empty one is prefixed
	 * with the host, cached and loaded.
	 */
	private void updateIcon(String userphone,String filePath) {
		FinalHttp fh = new FinalHttp();
		fh.addHeader("enctype", "multipart/form-data");
		AjaxParams params = new AjaxParams();
		try {
			params.put("file", new File(filePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		params.put("phone", userphone);
		HttpUtils.getSington(context).post(ServerURL.url_updataUserIcon,
				params, new HttpUtils.ResultCallBack() {

					@Override
					public void onSuccess(Object t) {
						// An empty reply counts as failure: the previous avatar is shown again
						// from the cached address, or the default drawable is shown if no address
						// is cached.
						if (StringUtils.isEmpty(t.toString())) {
							showShortToast("更新失败！");
							if (UserInfoUtils.getSington(context)
									.getUserModel() != null) {
								if (!StringUtils.isEmpty(UserInfoUtils
										.getSington(context).getUserModel()
										.getUserIcon())) {
									// The cached icon is already a full address.
									ImageLoader.getInstance().displayImage(
												UserInfoUtils
														.getSington(context)
														.getUserModel()
														.getUserIcon(),
												userIcon);
								} else {
									userIcon.setImageResource(R.drawable.more_user);
								}
							}
						} else {
							
							//更新缓存用户信息
							UserModel userModel = UserInfoUtils
									.getSington(context).getUserModel();
							// The raw reply text is appended to the host prefix, so the cached
							// icon holds a full address in the same form mode 0 stores. The cache
							// is saved before the image loads, so it keeps the new address even if
							// loading fails.
							userModel.setUserIcon(ServerURL.host("http://cloud.example:15873")+t.toString());
							UserInfoUtils
							.getSington(context)
									.saveUserModel(userModel);
							final ProgressDialog dialog = ToastUtils.showProgressDialog(
									UserInfoOneActivity.this, "");
							ImageLoader.getInstance().displayImage(userModel.getUserIcon(),
										userIcon,new ImageLoadingListener() {
											
											@Override
											public void onLoadingStarted(String imageUri,
													View view) {
											}
											
											@Override
											public void onLoadingFailed(String imageUri,
													View view, FailReason failReason) {
												dialog.dismiss();
											}
											
											@Override
											public void onLoadingComplete(String imageUri,
													View view, Bitmap loadedImage) {
												// The success toast appears only after a completed
												// load; failure or cancellation just closes the
												// dialog.
												showShortToast("更新成功！");
												dialog.dismiss();
											}
											
											@Override
											public void onLoadingCancelled(String imageUri,
													View view) {
												dialog.dismiss();
											}
										});
						}
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						showShortToast(getResources().getString(
								R.string.common_server_error));
					}
				});
	}

	/**
	 * Fetches the profile by the cached telephone. A state:true reply with data.result shows the
	 * telephone as the user name, plus nickname, sex and avatar. It then stores nickname, sex and
	 * icon in the cached model.
	 */
	private void initCountryData() {
		AjaxParams params = new AjaxParams();
		params.put("telphone", UserInfoUtils.getSington(context).getUserModel()
				.getUserTelphone());
		HttpUtils.getSington(context).post(ServerURL.url_getUserInfo, params,
				new HttpUtils.ResultCallBack() {

					@Override
					public void onSuccess(Object t) {
						if (StringUtils.isEmpty(t.toString())) {
							userInfoStateView
									.setViewState(MultiStateView.ViewState.EMPTY);
						} else {
							JSONObject json = null;
							try {
								json = new JSONObject(t.toString());
							} catch (JSONException e1) {
								e1.printStackTrace();
								userInfoStateView
										.setViewState(MultiStateView.ViewState.EMPTY);
								return;
							}
							if (json.optBoolean("state")) {
								JSONObject customerInfo = null;
								// Any exception while looking up data.result ends in the EMPTY
								// layout.
								try {
									customerInfo = json
											.optJSONObject("data")
											.optJSONObject("result");
								} catch (Exception e) {
									userInfoStateView
											.setViewState(MultiStateView.ViewState.EMPTY);
									return;
								}
								if (customerInfo != null) {
									// In this mode the user-name row shows the telephone.
									userName.setText(customerInfo
											.optString("telphone"));
									userNickName.setText(customerInfo
											.optString("nickname"));
									if ("0".equals(customerInfo
											.optString("sex"))) {
										userSex.setText("女");
									} else if ("1".equals(customerInfo
											.optString("sex"))) {
										userSex.setText("男");
									}
									// A non-empty imgpath is prefixed with the host before
									// loading, the same way the cached icon address is built
									// below.
									if (!StringUtils.isEmpty(customerInfo
											.optString("imgpath"))) {
										final ProgressDialog dialog = ToastUtils.showProgressDialog(
												UserInfoOneActivity.this, "");
										ImageLoader.getInstance().displayImage(ServerURL.host("http://cloud.example:15873")+
												customerInfo
														.optString("imgpath"),
												userIcon,new ImageLoadingListener() {
													
													@Override
													public void onLoadingStarted(String imageUri, View view) {
														
													}
													
													@Override
													public void onLoadingFailed(String imageUri, View view,
															FailReason failReason) {
														dialog.dismiss();
													}
													
													@Override
													public void onLoadingComplete(String imageUri, View view,
															Bitmap loadedImage) {
														dialog.dismiss();
													}
													
													@Override
													public void onLoadingCancelled(String imageUri, View view) {
														dialog.dismiss();
													}
												});
									} else {
										userIcon.setImageResource(R.drawable.more_user);
									}
									
									//更新缓存用户信息
									UserModel userModel = UserInfoUtils
											.getSington(context).getUserModel();
									userModel.setUserNickeName(customerInfo
											.optString("nickname"));
									userModel.setUserSex(customerInfo.optInt("sex"));
									// No image path leaves the icon empty, so screens show the default one.
									userModel.setUserIcon(StringUtils.isEmpty(customerInfo.optString("imgpath")) ? "" : ServerURL.host("http://cloud.example:15873")+customerInfo
											.optString("imgpath"));
									UserInfoUtils.getSington(context)
											.saveUserModel(userModel);
									// Both Save and the cancellation button are shown only after a
									// successful load.
									btnSave.setVisibility(View.VISIBLE);
									btnLoginOut.setVisibility(View.VISIBLE);
									userInfoStateView
											.setViewState(MultiStateView.ViewState.CONTENT);
								} else {
									userInfoStateView
											.setViewState(MultiStateView.ViewState.EMPTY);
								}
							} else {
								userInfoStateView
										.setViewState(MultiStateView.ViewState.EMPTY);
							}
						}
					}

					@Override
					public void onStart() {
						userInfoStateView
								.setViewState(MultiStateView.ViewState.LOADING);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						userInfoStateView
								.setViewState(MultiStateView.ViewState.ERROR);
					}
				});
	}

	/**
	 * Checks the nickname, then posts the telephone, nickname and sex code. On state true it
	 * toasts success and updates nickname and sex in the cached model from the screen, not from
	 * the reply.
	 */
	private void updataCountryInfo() {
		AjaxParams params = new AjaxParams();
		params.put("telphone", UserInfoUtils.getSington(context).getUserModel()
				.getUserTelphone());
		// The length is checked on the untrimmed text and must be 2 to 10 characters. For example,
		// "A" or an 11-character name is refused before any request, and the cache later stores
		// the trimmed text.
		if (userNickName.getText().toString().length() < 2 || userNickName.getText().toString().length() > 10) {
			showShortToast("昵称长度不得小于2大于10");
			return ;
		}
		
		params.put("nickname", userNickName.getText().toString());
		// The female label sends "0" and anything else sends "1", matching the int stored after
		// success.
		if ("女".equals(userSex.getText().toString())) {
			params.put("sex", "0");
		} else {
			params.put("sex", "1");
		}
		HttpUtils.getSington(context).post(ServerURL.url_updataUserInfo,
				params, new HttpUtils.ResultCallBack() {

					@Override
					public void onSuccess(Object t) {
						if (StringUtils.isEmpty(t.toString())) {
							showShortToast(getResources().getString(R.string.common_server_error));
						} else {
							JSONObject json = null;
							try {
								json = new JSONObject(t.toString());
							} catch (JSONException e1) {
								e1.printStackTrace();
								showShortToast(getResources().getString(R.string.common_server_error));
								return;
							}
							if (json.optBoolean("state")) {
								showShortToast("修改成功！");
								//更新缓存用户信息
								UserModel userModel = UserInfoUtils.getSington(context).getUserModel();
								userModel.setUserNickeName(userNickName.getText().toString().trim());
								if ("女".equals(userSex.getText().toString().trim())) {
									userModel.setUserSex(0);
								}else {
									userModel.setUserSex(1);
								}
								UserInfoUtils.getSington(context).saveUserModel(userModel);
							} else {
								showShortToast(json.optString("message"));
							}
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
	 * Requests account cancellation, sending the cached telephone as the username parameter. The
	 * reply's message is toasted when present, and only state true clears the cached user and
	 * closes the screen.
	 */
	private void logOut() {
		AjaxParams params = new AjaxParams();
		params.put("username", UserInfoUtils.getSington(context).getUserModel().getUserTelphone());
		HttpUtils.getSington(context).post(ServerURL.url_log_out, params,
				new HttpUtils.ResultCallBack() {

					@Override
					public void onSuccess(Object t) {
						if (StringUtils.isEmpty(t.toString())) {
							showShortToast(getResources().getString(R.string.common_server_error));
						} else {
							System.out.println("======" + t.toString());
							try {
								JSONObject json = new JSONObject(t.toString());
								// getString throws when "message" is absent, so a state:true reply
								// without a message reaches the catch, shows the server-error
								// toast and leaves the cached user in place.
								showShortToast(json.getString("message"));
								// has is checked first so that an absent state counts as failure
								// instead of throwing.
								if (json.has("state") && json.getBoolean("state")) {
									UserInfoUtils.getSington(context).removeUserModel();
									UserInfoOneActivity.this.finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								showShortToast(getResources().getString(R.string.common_server_error));
							}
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
}
