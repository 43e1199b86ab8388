/*
 * Shows the about screen: a back button that closes it and a version label built from the
 * installed package's versionName.
 */
package com.belmedor.busassistant.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;

/**
 * 关于我们: 应用名称和版本号
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Looking up the app's own package is not expected to fail, but the checked exception must
        // be caught. If it is thrown, the version label keeps its layout text.
        try {
            ((TextView) findViewById(R.id.tv_version)).setText("版本:"
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
