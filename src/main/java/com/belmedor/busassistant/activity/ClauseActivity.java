/*
 * Displays a text page whose title comes from the launching intent's "title" extra and whose body
 * is the asset named by its "fileName" extra. readAsset loads the whole asset into memory and
 * decodes it as UTF-8 before it is set on the content view.
 */
package com.belmedor.busassistant.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 条款页面: 标题取 "title", 正文为 assets 中 "fileName" 指定的 UTF-8 文本
 */
public class ClauseActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clause);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.tv_content)).setText(readAsset(getIntent().getStringExtra("fileName")));
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Collects all bytes before decoding, so a multi-byte UTF-8 character split across two
     * 4096-byte reads still decodes correctly.
     */
    private String readAsset(String fileName) {
        // A missing extra, and any read failure below, gives an empty body instead of a crash.
        if (fileName == null) {
            return "";
        }
        try {
            InputStream is = getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            is.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
