/*
 * Builds the "more" tab of the main screen: the user header, the points and check-in rows, and
 * entries that open other activities. onCreate stores the host MainActivity, onCreateView finds
 * the views and routes every tappable item to onClick, and onResume redraws the header from
 * UserInfoUtils each time the tab returns. Check-in state comes from two server posts, haveSign
 * and sign, whose callbacks update the same icon, label and row. synchronizedState and
 * updateAddressLable let the host change the points text and badge visibility from outside.
 */
package com.belmedor.busassistant.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.activity.AboutActivity;
import com.belmedor.busassistant.activity.AlarmActivity;
import com.belmedor.busassistant.activity.ClauseActivity;
import com.belmedor.busassistant.activity.FeedBackActivity;
import com.belmedor.busassistant.activity.MainActivity;
import com.belmedor.busassistant.activity.SettingActivity;
import com.belmedor.busassistant.activity.UserInfoOneActivity;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.LocationUtil;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.util.StringUtils;
import com.belmedor.busassistant.util.UserInfoUtils;
import com.belmedor.busassistant.view.CircleImageView;

import java.io.File;

import net.tsz.afinal.http.AjaxParams;

public class MoreFragment extends Fragment implements View.OnClickListener {
    /**
     * 个人信息
     */
    private CircleImageView imgUser;
    private TextView tv_user, tv_qd, myCount;
    private ImageView img_qd;// 签到
    /**
     * Host activity, cast once in onCreate; used for login redirects, opening activities, reading
     * user data and posting work to the UI thread.
     */
    private MainActivity context;
    /**
     * Starts true; set by synchronizedState(), where false forces the points label to "+0" instead
     * of the stored score.
     */
    private Boolean synchronizedState = true;// 是否跟进同步状态
    private View rootView;
    /**
     * Check-in row whose clickability follows the check-in state: false once checked in, true
     * otherwise.
     */
    private View itemqd;
    private TextView unreadAddressLable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a MainActivity. It happens in onCreate, which runs
        // before onCreateView and onResume, so those methods and the click handlers can use
        // context.
        this.context = (MainActivity) getActivity();
    }

    /**
     * Factory that stores the given string as an argument under the key "hello".
     */
    public static MoreFragment newInstance(String str) {
        MoreFragment fragment = new MoreFragment();
        Bundle bundle = new Bundle();
        bundle.putString("hello", str);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_more, container, false);
        imgUser = (CircleImageView) rootView.findViewById(R.id.img_user);
        tv_user = (TextView) rootView.findViewById(R.id.tv_user);
        tv_qd = (TextView) rootView.findViewById(R.id.tv_qd);// 签到文字
        myCount = (TextView) rootView.findViewById(R.id.tv_jf);// 积分
        img_qd = (ImageView) rootView.findViewById(R.id.img_qd);// 签到图片
        unreadAddressLable = (TextView) rootView.findViewById(R.id.unread_address_number);
        /**
         * 用户个人信息
         */
        imgUser.setOnClickListener(this);
        // Every item below uses this fragment as its listener, so all taps reach onClick and are
        // told apart there by view id.
        rootView.findViewById(R.id.item_jf).setOnClickListener(this);
        itemqd = rootView.findViewById(R.id.item_qd);
        itemqd.setOnClickListener(this);
        rootView.findViewById(R.id.item_naoling).setOnClickListener(this);
        rootView.findViewById(R.id.item_personinfo).setOnClickListener(this);
        rootView.findViewById(R.id.item_coupon).setOnClickListener(this);
        rootView.findViewById(R.id.item_help).setOnClickListener(this);
        rootView.findViewById(R.id.item_setting).setOnClickListener(this);
        rootView.findViewById(R.id.item_about).setOnClickListener(this);
        rootView.findViewById(R.id.item_seriver_terms).setOnClickListener(this);
        rootView.findViewById(R.id.item_privacy_policy).setOnClickListener(this);
        rootView.findViewById(R.id.item_user_user_protocol).setOnClickListener(this);

        // The check-in icon and the points text have their own listeners, so tapping them acts
        // like tapping their rows.
        img_qd.setOnClickListener(this);
        myCount.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the tab comes back to the front, so changes made on the login or profile
        // screens show without rebuilding the view.
        if (UserInfoUtils.getSington(context).isLogin()) {
            // Shows the nickname if it is set, otherwise falls back to the account name.
            if (!StringUtils.isEmpty(UserInfoUtils.getSington(context).getUserModel().getUserNickeName())) {
                tv_user.setText(UserInfoUtils.getSington(context).getUserModel().getUserNickeName());
            } else {
                tv_user.setText(UserInfoUtils.getSington(context).getUserModel().getUserName());
            }
            if (!StringUtils.isEmpty(UserInfoUtils.getSington(context).getUserModel().getUserIcon())) {
                ImageLoader.getInstance().displayImage(UserInfoUtils.getSington(context).getUserModel().getUserIcon(),
                        imgUser);
            } else {
                imgUser.setImageResource(R.drawable.more_user);
            }
            // The score is shown with a plus sign, so a stored score of "12" appears as "+12"; an
            // empty score shows "+0".
            if (!StringUtils.isEmpty(UserInfoUtils.getSington(context).getUserModel().getUserCurscroe())) {
                myCount.setText("+" + UserInfoUtils.getSington(context).getUserModel().getUserCurscroe());
            } else {
                myCount.setText("+0");
            }
            // The check-in display is only set once the server answers; until then it keeps
            // whatever state it last had.
            haveSign(UserInfoUtils.getSington(context).getUserModel().getUserTelphone());

        } else {
            // Logged-out state: default avatar, login prompts, and a clickable check-in row marked
            // as not checked in.
            imgUser.setImageResource(R.drawable.more_user);
            tv_user.setText("立即登录");
            myCount.setText("请登录");
            img_qd.setImageResource(R.drawable.more_item_qd);
            itemqd.setClickable(true);
            tv_qd.setText("未签到");
        }
    }

    /**
     * Stores the flag before the null check, so a call made before onCreateView still records it
     * for later. While myCount is null there is no view to update, so the method returns early.
     */
    public void synchronizedState(Boolean synchronizedState) {
        this.synchronizedState = synchronizedState;
        if (myCount == null) {
            return;
        }
        if (this.synchronizedState) {
            if (!StringUtils.isEmpty(UserInfoUtils.getSington(context).getUserModel().getUserCurscroe())) {
                myCount.setText("+" + UserInfoUtils.getSington(context).getUserModel().getUserCurscroe());
            } else {
                myCount.setText("+0");
            }
        } else {
            myCount.setText("+0");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Items that need an account send a logged-out user to the login screen through the host
        // activity instead.
        switch (view.getId()) {
            case R.id.img_user:
                if (UserInfoUtils.getSington(context).isLogin()) {
                    startActivity(new Intent(context, UserInfoOneActivity.class).putExtra("where", 0));
                } else {
                    context.gotoLoginActivity();
                }
                break;
            case R.id.item_jf:
            // The points row and its text react only when logged out; a logged-in tap falls
            // through with no action.
            case R.id.tv_jf:
                if (!UserInfoUtils.getSington(context).isLogin()) {
                    context.gotoLoginActivity();
                }
                break;
            case R.id.item_qd:
            case R.id.img_qd:
                if (UserInfoUtils.getSington(context).isLogin()) {
                    // Check-in is keyed by the user's phone number, as in haveSign.
                    sign(UserInfoUtils.getSington(context).getUserModel().getUserTelphone());
                } else {
                    context.gotoLoginActivity();
                }
                break;
            case R.id.item_naoling:
                context.openActivity(AlarmActivity.class);
                break;
            case R.id.item_personinfo:
                if (UserInfoUtils.getSington(context).isLogin()) {
                    startActivity(new Intent(context, UserInfoOneActivity.class).putExtra("where", 0));
                } else {
                    context.gotoLoginActivity();
                }
                break;
            case R.id.item_help:
                context.openActivity(FeedBackActivity.class);
                break;
            case R.id.item_seriver_terms:
                // An anonymous Intent subclass sets the extras in its instance initializer.
                // ClauseActivity gets a display title and the name of the text file to show; the
                // two cases below differ only in these values.
                startActivity(new Intent(getActivity(), ClauseActivity.class) {
                    {
                        putExtra("title", "服务条款");
                        putExtra("fileName", "agreement.txt");
                    }
                });
                break;
            case R.id.item_privacy_policy:
                startActivity(new Intent(getActivity(), ClauseActivity.class) {
                    {
                        putExtra("title", "隐私政策");
                        putExtra("fileName", "yinsi_agreement.txt");
                    }
                });
                break;
            case R.id.item_user_user_protocol:
                startActivity(new Intent(getActivity(), ClauseActivity.class) {
                    {
                        putExtra("title", "用户协议");
                        putExtra("fileName", "user_agreement.txt");
                    }
                });
                break;
            case R.id.item_setting: // 设置
                context.openActivity(SettingActivity.class);
                break;
            case R.id.item_about:
                context.openActivity(AboutActivity.class);
                break;
        }

    }

    /*
     * 分享消息
     */
    public void shareMsg(String activityTitle, String msgTitle, String msgText, String imgPath) {
        // The MIME type depends on imgPath: an empty or null path sends plain text, otherwise an
        // image stream is attached.
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (TextUtils.isEmpty(imgPath)) {
            intent.setType("text/plain"); // 纯文本
        } else {
            File f = new File(imgPath);
            intent.setType("image/*");
            Uri u = Uri.fromFile(f);
            intent.putExtra(Intent.EXTRA_STREAM, u);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        // The chooser lets the user pick the target app, with activityTitle as its heading.
        startActivity(Intent.createChooser(intent, activityTitle));
    }

    /**
     * 查询是否已签到
     *
     * @param phone
     */
    public void haveSign(String phone) {
        // Posts the phone number to the check-in status endpoint and sets the icon, label and row
        // clickability from the reply.
        AjaxParams params = new AjaxParams();
        params.put("phone", phone);
        HttpUtils.getSington(context).post(ServerURL.url_haveSign, params, new HttpUtils.ResultCallBack() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object t) {
                // Only a reply whose string form is exactly "true" counts as checked in; any other
                // value shows the not-checked-in state.
                if (t.toString().equals("true")) {
                    img_qd.setImageResource(R.drawable.more_item_qd2);
                    itemqd.setClickable(false);
                    tv_qd.setText("已签到");
                } else {
                    img_qd.setImageResource(R.drawable.more_item_qd);
                    itemqd.setClickable(true);
                    tv_qd.setText("未签到");
                }
            }

            // On failure the display is left as it was.
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
            }
        });

    }

    /**
     * 签到
     *
     * @param phone
     */
    public void sign(String phone) {
        AjaxParams params = new AjaxParams();
        // Location is read from LocationUtil's static WGS84 point and turned into strings by
        // concatenating with an empty string.
        params.put("lng", "" + LocationUtil.geoPointWgs84.lng);
        params.put("lat", "" + LocationUtil.geoPointWgs84.lat);
        params.put("phone", phone);
        HttpUtils.getSington(context).post(ServerURL.url_sign, params, new HttpUtils.ResultCallBack() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object t) {
                // Only a "true" reply changes the UI. It shows a toast and the same checked-in
                // state that haveSign shows; any other reply or a failure leaves the screen as it
                // was, with no message.
                if (t.toString().equals("true")) {
                    Toast.makeText(context, "签到成功", Toast.LENGTH_SHORT).show();
                    img_qd.setImageResource(R.drawable.more_item_qd2);
                    itemqd.setClickable(false);
                    tv_qd.setText("已签到");
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
            }
        });
    }

    /**
     * visible is a View visibility constant such as View.VISIBLE or View.GONE. The change is
     * posted through runOnUiThread, so callers on any thread can use this method. The context
     * check covers calls before onCreate, and the label check covers calls before onCreateView.
     */
    public void updateAddressLable(final int visible) {
        if (context == null) {
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (unreadAddressLable != null) {
                    unreadAddressLable.setVisibility(visible);
                }
            }
        });

    }


}
