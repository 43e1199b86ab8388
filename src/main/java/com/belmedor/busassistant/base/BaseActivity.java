/*
 * Base screen class. onCreate sets up shared helpers (a context alias, the key-value store wrapper
 * and the local database handle) and registers the activity, and onDestroy unregisters it.
 * Subclasses must call super.onCreate before using these fields, since they stay null until then.
 * It also offers helpers for starting screens, showing toasts and making the status bar
 * transparent.
 */
package com.belmedor.busassistant.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.belmedor.busassistant.activity.LoginOneActivity;
import com.belmedor.busassistant.info.ServiceInfo;
import com.belmedor.busassistant.util.CollectRms;

import net.tsz.afinal.FinalDb;

/**
 * 所有界面的基类: 公共字段在子类 onCreate 之前初始化, 并登记到 ActivityStackControlUtil
 */
public class BaseActivity extends FragmentActivity {
    protected Context context;
    protected CollectRms crm;
    protected FinalDb finalDb;
    /**
     * A shared scratch bundle for subclasses; this class never reads it.
     */
    protected Bundle bundle = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        crm = new CollectRms(this);
        finalDb = FinalDb.create(this);
        // Registered only after the helpers exist. The matching removal in onDestroy keeps the
        // registry limited to live screens.
        ActivityStackControlUtil.getActivityStackControlUtil().add(this);
    }

    @Override
    protected void onDestroy() {
        ActivityStackControlUtil.getActivityStackControlUtil().remove(this);
        super.onDestroy();
    }

    /** 当前城市(同时按城市切换接口地址) */
    public ServiceInfo getSelectCity() {
        // Reads through the store wrapper, so it is only valid after onCreate has created crm.
        return crm.getSelectCity();
    }

    public void openActivity(Class<?> cls) {
        openActivity(cls, null);
    }

    public void openActivity(Class<?> cls, Bundle extras) {
        Intent intent = new Intent(this, cls);
        // A null bundle starts the screen with no extras.
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    /** 打开登录界面(where=0 登录) */
    public void gotoLoginActivity() {
        startActivity(new Intent(this, LoginOneActivity.class).putExtra("where", 0));
    }

    public void showShortToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /** 透明状态栏, 内容延伸到状态栏下 */
    public void transparentStateBar(Activity activity) {
        Window window = activity.getWindow();
        // From Android 5.0 the status bar colour can be set. The translucent flag is cleared, the
        // layout extends under the bar, and the bar is painted transparent. Older versions only
        // get the translucent-status flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
