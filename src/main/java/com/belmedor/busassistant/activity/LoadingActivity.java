/*
 * Runs the launch screen. On a first start, or when the stored version no longer matches the
 * installed versionName, it drops the FinalDb database, clears crm's data, sets a default city and
 * shows a two-page guide. Otherwise it goes straight to fetching a launch image. On the guide's
 * last page the user must tick the agreement checkbox and acknowledge a permission notice dialog
 * before runtime permissions are requested. The permission result handler records firstTime and
 * version so that the guide is skipped next time. Whether fetching the launch image succeeds or
 * fails, MainActivity opens two seconds later and this activity finishes.
 */
package com.belmedor.busassistant.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.base.BaseDialog;
import com.belmedor.busassistant.info.ServiceInfo;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.ServerURL;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONObject;

//欢迎页面
public class LoadingActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate and used as the Context for the package lookup, the HTTP
     * helper and intents.
     */
    private Context context;
    private ViewPager vp;
    /**
     * version and firstTime hold what the last completed guide saved in crm, while versionName is
     * the installed app's versionName, or null if the package lookup fails.
     */
    private String version;
    private String versionName;
    private String firstTime;
    /**
     * Target of the launch image shown by getLoadImage.
     */
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        transparentStateBar(this);
        setContentView(R.layout.activity_loading);
        imageView = (ImageView) findViewById(R.id.imageView);
        vp = (ViewPager) findViewById(R.id.viewpager);
        versionName = null;
        try {
            // If this lookup throws, versionName stays null and version.equals(null) is false, so
            // the guide branch below is taken on every launch.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version = crm.loadData("version");
        firstTime = crm.loadData("firstTime");
        // The id is created once with 32 characters, because a random UUID's 36-character string
        // loses its four dashes.
        if (TextUtils.isEmpty(crm.loadData("uuid"))) {

            crm.saveData("uuid", UUID.randomUUID().toString().replace("-", ""));
        }
        AppContext.printLog("uuid:" + crm.loadData("uuid"));
        // The guide is shown when any check holds. For example, stored version 1.0 with installed
        // versionName 1.1 makes !equals true, so the guide returns after an update.
        if (TextUtils.isEmpty(firstTime) || TextUtils.isEmpty(version) || !version.equals(versionName)) {

            vp.setVisibility(View.VISIBLE);
            // 初始化FinalDb数据库，重置数据库信息
            FinalDb.create(context).dropDb();
            crm.clearData();
            initViewPager();
            // A fixed default city (code 410100) is set here because the guide path never calls
            // getSelectCity.
            ServiceInfo serviceInfo = new ServiceInfo("郑州市", "410100", "", "", "0");
            crm.setSelectCity(serviceInfo);
        } else {
            vp.setVisibility(View.GONE);

            // Returning users skip the guide and go straight to the launch image, which in turn
            // opens MainActivity.
            getSelectCity();
            getLoadImage();
        }
    }


    /**
     * 申请运行时权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<String>();
            // 定位精确位置
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            // 读写权限
            if (addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // 照相
            if (addPermission(permissions, Manifest.permission.CAMERA)) {
                permissions.add(Manifest.permission.CAMERA);
            }
            // 读取电话状态权限
            if (addPermission(permissions, Manifest.permission.READ_PHONE_STATE)) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            // 震动
            if (addPermission(permissions, Manifest.permission.VIBRATE)) {
                permissions.add(Manifest.permission.VIBRATE);
            }
            //录音
            if (addPermission(permissions, Manifest.permission.RECORD_AUDIO)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            // On API 23 and above, the five permissions passed through addPermission are always in
            // the list, so the request always goes out.
            if (permissions.size() > 0) {
                // Results arrive in onRequestPermissionsResult, which closes the guide whatever
                // was granted.
                requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
            }
        } else {
            // Below API 23 permissions are granted at install, so no result callback arrives: the
            // guide is closed here as the callback would.
            onRequestPermissionsResult(SDK_PERMISSION_REQUEST, new String[0], new int[0]);
        }
    }

    /**
     * Returns false only after itself adding an ungranted permission that needs no rationale. It
     * returns true when the permission is already granted or a rationale should be shown, and the
     * caller then adds it. Traced both ways, each permission lands in the list exactly once.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果应用没有获得对应权限,则添加到列表中,准备批量申请
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            } else {
                permissionsList.add(permission);
                return false;
            }

        } else {
            return true;
        }
    }

    /**
     * Ignores requestCode and grantResults, so any answer, even all denials, hides the guide. It
     * then marks firstTime, stores the current versionName so the next launch of the same version
     * skips the guide, and loads the launch image.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        vp.setVisibility(View.GONE);
        crm.saveData("firstTime", "true");
        crm.saveData("version", versionName);
        getLoadImage();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 初始化滑动层
     */
    private void initViewPager() {
        // The last inflated page must contain btn_guidance and cb_check, since the adapter looks
        // them up when that page is instantiated.
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        List<View> views = new ArrayList<View>();
        views.add(layoutInflater.inflate(R.layout.guidance_one, null));
        views.add(layoutInflater.inflate(R.layout.guidance_two, null));
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(views);
        vp.setAdapter(viewPagerAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Request code passed to requestPermissions and to the direct callback below API 23; the
     * result handler does not check it.
     */
    private final int SDK_PERMISSION_REQUEST = 127;

    /**
     * 启动图接口
     */
    private void getLoadImage() {

        // No request parameters are sent, and each callback path below that runs ends in
        // startActivityDelayed.
        HttpUtils.getSington(context).post(ServerURL.url_Image_get, null, new HttpUtils.ResultCallBack() {
            @Override
            public void onSuccess(Object o) {
                try {
                    JSONArray jsonArray = new JSONArray(o.toString());

                    // Only the first entry with type 1 is shown, and the return skips the rest
                    // while the finally block still schedules MainActivity. If no entry has type 1
                    // or parsing fails, imageView is left unchanged.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int type = jsonObject.optInt("type");
                        if (type == 1) {
                            String path = ServerURL.host("http://cloud.transit.example:15873") + jsonObject.optString("path");
                            ImageLoader.getInstance().displayImage(path, imageView, AppContext.getInstance().loadingImgOptions());
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    startActivityDelayed();
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // A failed request still moves on to MainActivity after the same delay.
                startActivityDelayed();
            }
        });
    }

    /**
     * Waits 2000 ms so the launch image stays visible, then opens MainActivity and finishes this
     * activity. The slide-left transition is set right after, so it applies to this switch.
     */
    private void startActivityDelayed() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                startActivity(new Intent(context, MainActivity.class));
                finish();
                LoadingActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Serves the fixed list of guide pages. Each page is added to the pager when instantiated and
     * removed when destroyed, and the page view itself is the key object, which isViewFromObject
     * compares by identity.
     */
    class ViewPagerAdapter extends PagerAdapter {

        private List<View> views;

        public ViewPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public int getCount() {
            // A null list gives zero pages instead of a NullPointerException.
            if (views != null) {
                return views.size();
            }
            return 0;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position), 0);
            // Only the last page is wired with the agreement text and the continue button.
            if (position == views.size() - 1) {

                // Looked up through the pager, which now holds the page just added, so these ids
                // must occur in the last page's layout.
                final Button button = (Button) container.findViewById(R.id.btn_guidance);
                final CheckBox cbCheck = (CheckBox) container.findViewById(R.id.cb_check);

                SpannableStringBuilder spannable = new SpannableStringBuilder(cbCheck.getText().toString());
                ForegroundColorSpan blueSpantext = new ForegroundColorSpan(Color.parseColor("#3072F6"));

                ClickableSpan yinsi = new ClickableSpan() {
                    /**
                     * 点击事件实现
                     */
                    @Override
                    public void onClick(View widget) {
                        // Opens ClauseActivity with a title and the name of the text file to show,
                        // both set in an instance initializer of an anonymous Intent subclass.
                        startActivity(new Intent(LoadingActivity.this, ClauseActivity.class) {
                            {
                                putExtra("title", "隐私政策");
                                putExtra("fileName", "yinsi_agreement.txt");
                            }
                        });
                    }

                    /**
                     * 设置画笔元素
                     */
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Link color with no underline, applied whenever the span is drawn.
                        ds.setColor(Color.parseColor("#3072F6"));
                        ds.setUnderlineText(false);
                    }
                };

                ClickableSpan yonghu = new ClickableSpan() {
                    /**
                     * 点击事件实现
                     */
                    @Override
                    public void onClick(View widget) {
                        startActivity(new Intent(LoadingActivity.this, ClauseActivity.class) {
                            {
                                putExtra("title", "用户协议");
                                putExtra("fileName", "user_agreement.txt");
                            }
                        });
                    }

                    /**
                     * 设置画笔元素
                     */
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(Color.parseColor("#3072F6"));
                        ds.setUnderlineText(false);
                    }
                };
                // Fixed character offsets into the checkbox's text: characters 7 to 12 (end 13 is
                // exclusive) become the privacy-policy link, and 14 to the end the user-agreement
                // link. Changing that text means changing these numbers.
                spannable.setSpan(yinsi, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(yonghu, 14, cbCheck.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Without LinkMovementMethod the ClickableSpans would not receive taps.
                cbCheck.setMovementMethod(LinkMovementMethod.getInstance());
                cbCheck.setText(spannable);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Permissions are requested only after the box is ticked and the notice
                        // dialog is acknowledged.
                        if (cbCheck.isChecked()) {
                            BaseDialog dialog = BaseDialog.getDialog(LoadingActivity.this, "权限说明", "<strong>权限获取说明</strong><br/>" +
                                    "尊敬的用户，为了更好的向您提供服务，公交行将在您同意后，进行相应权限的获取。<br/><br/>" +
                                    "<strong>存储权限 </strong>" + "<br/>开启后，我们将为您推送最新的版本更新，让您享受到最优的出行服务<br/><br/>" +
                                    "<strong>设备信息权限</strong><br/>\n" + "开启后，我们将用作bug的统计以及消息推送" +
                                    "<br/><br/>" +
                                    "<strong>位置权限</strong><br/>" + "基于位置信息，为您提供附近线路的查询服务，以及更加便捷的出行查询服务" +
                                    "<br/><br/>" +
                                    "<strong>录音权限</strong><br/>" + "将乘客语音识别为线路名、地址，为您提供更加便捷的语音查询服务" +
                                    "<br/>", "我知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getPermissions();
                                }
                            });
                            // Back and outside touches cannot close the dialog, so its button,
                            // which starts the permission request, is the only way on.
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        } else {
                            Toast.makeText(LoadingActivity.this, "请阅读并同意隐私政策和用户协议!", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }

            // The page view itself is returned as the key object for this position.
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {

            return view == o;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null here and ignoring restoreState means no adapter state is kept across
            // state restoration.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }
    }
}
