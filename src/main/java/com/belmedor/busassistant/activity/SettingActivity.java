/*
 * Shows a settings screen with three controls: a switch for stop announcements stored under the
 * "voice" config key, a row that opens a list for picking a speech voice, and a row that checks
 * the server for a newer app version. The chosen voice is saved under "voicer" and also set on the
 * shared speech synthesizer right away. An update check posts to the server and parses the JSON
 * reply into UpdateInfo. If the server's version is newer, a confirm dialog appears, and
 * confirming downloads the APK behind a progress dialog. The file goes to the system installer
 * only if its package name and signature set match the installed app.
 */
package com.belmedor.busassistant.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.baidu.tts.client.SpeechSynthesizer;
import com.google.gson.Gson;
import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.adapter.SimpleListDialogAdapter;
import com.belmedor.busassistant.base.BaseActivity;
import com.belmedor.busassistant.base.BaseDialog;
import com.belmedor.busassistant.dialog.SimpleListDialog;
import com.belmedor.busassistant.info.UpdateInfo;
import com.belmedor.busassistant.util.CollectRms;
import com.belmedor.busassistant.util.HttpUtils;
import com.belmedor.busassistant.util.ServerURL;
import com.belmedor.busassistant.util.StringUtils;
import com.belmedor.busassistant.view.SwitchButton;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import net.tsz.afinal.http.AjaxCallBack;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private SwitchButton voiceSwitch;
    private TextView tv_language;
    private SpeechSynthesizer mTts;
    /**
     * Display names and stored values of the voices come from two resource arrays read in
     * parallel: index i in one matches index i in the other, and both the label lookup and the
     * picker dialog rely on that.
     */
    private String[] mCloudVoicersEntries;
    private String[] mCloudVoicersValue;
    private TextView tvVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // This is the same synthesizer reference held by AppContext, so the speaker set on it in
        // the picker changes the shared instance.
        mTts = AppContext.mSpeechSynthesizer;
        mCloudVoicersEntries = getResources().getStringArray(R.array.voicer_cloud_entries);
        mCloudVoicersValue = getResources().getStringArray(R.array.voicer_cloud_values);

        initView();
        initEvent();
    }

    private void initView() {
        voiceSwitch = (SwitchButton) findViewById(R.id.swit1);
        tv_language = (TextView) findViewById(R.id.tv_language);
        tvVersion = (TextView) findViewById(R.id.tv_version);
    }

    public void initEvent() {
        findViewById(R.id.btn_back).setOnClickListener(this);

        findViewById(R.id.layout_item2).setOnClickListener(this);
        findViewById(R.id.layout_item3).setOnClickListener(this);

        // 获取报站设置
        voiceSwitch.setChecked(crm.loadConfigData("voice", true));
        // The listener is attached after setChecked, so loading the stored state does not fire it
        // and write the value back.
        voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                crm.saveConfigData("voice", isChecked);
            }
        });

        // 获取语音设置
        String voicer = new CollectRms(getApplicationContext()).loadData("voicer");
        // A missing voicer falls back to "0" for this screen only. A non-numeric one, such as
        // "abc", is also overwritten with "0" in storage. The parseInt result is discarded because
        // it serves only as a check.
        if (TextUtils.isEmpty(voicer)) {
            voicer = "0";
        } else {
            try {
                Integer.parseInt(voicer);
            } catch (Exception e) {
                e.printStackTrace();
                voicer = "0";
                new CollectRms(this).saveData("voicer", "0");
            }
        }
        // If no value matches the stored voicer, tv_language keeps whatever text the layout gives
        // it.
        for (int i = 0; i < mCloudVoicersValue.length; i++) {
            if (voicer.equals(mCloudVoicersValue[i])) {
                tv_language.setText(mCloudVoicersEntries[i]);
                break;
            }
        }

        // 获取版本号
        try {
            // If the package lookup fails, it is only logged and the version label is left
            // unchanged.
            tvVersion.setText("版本:" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.layout_item2:
                // 设定发音方式
                final SimpleListDialog dialog = new SimpleListDialog(context);
                dialog.setTitle("设定发音方式");
                dialog.setTitleLineVisibility(View.GONE);
                dialog.setAdapter(new SimpleListDialogAdapter(context, mCloudVoicersEntries));
                dialog.setOnSimpleListItemClickListener(new SimpleListDialog.onSimpleListItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        String text = mCloudVoicersEntries[position];
                        String voicer = mCloudVoicersValue[position];
                        tv_language.setText(text);
                        crm.saveData("voicer", voicer);
                        // The speaker is applied to the synthesizer at once, so the new voice
                        // takes effect without reopening this screen.
                        mTts.setParam(SpeechSynthesizer.PARAM_SPEAKER, voicer);
                    }
                });
                dialog.show();
                break;
            case R.id.layout_item3:
                // 版本更新
                updateCheck();
                break;
        }
    }

    public void updateCheck() {
        HttpUtils.getSington(context).post(ServerURL.url_update, null, new HttpUtils.ResultCallBack() {

            @Override
            public void onSuccess(Object t) {
                // An empty reply ends the check with no toast at all.
                if (TextUtils.isEmpty(t.toString())) {
                    return;
                }
                Gson gson = new Gson();

                try {
                    final UpdateInfo updateInfo = gson.fromJson(t.toString(), UpdateInfo.class);
                    String installedVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    // Version names are compared part by part, numbers by value (1.9 before 1.10).
                    // An update is offered only when the installed version is older than the
                    // server's and the server's does not contain "nothing".
                    if (StringUtils.compareVersion(installedVersion, updateInfo.getVersion()) < 0 && !updateInfo.getVersion().contains("nothing")) {
                        showUpdataDialog(updateInfo);
                    } else {
                        showShortToast("已是最新版本");
                    }
                } catch (Exception e) {
                    // Any failure here, such as a reply that is not JSON or has no version, is
                    // only logged and shows no message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Only a network failure shows the generic net_error message. Parse errors are
                // handled silently in onSuccess.
                showShortToast(getString(R.string.net_error));
            }

            @Override
            public void onStart() {
            }
        });
    }

    protected void showUpdataDialog(final UpdateInfo updateInfo) {
        // The confirm button dismisses the dialog and starts the download. The cancel button only
        // dismisses it.
        BaseDialog.getDialog(context, "版本升级", updateInfo.getMessage(), "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downloadApkDialog(updateInfo);
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    public void downloadApkDialog(UpdateInfo updateInfo) {
        // The dialog is not cancelable, so it stays up until onFailure or onSuccess dismisses it.
        final ProgressDialog pdialog = new ProgressDialog(this);
        pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdialog.setMessage("正在下载");
        pdialog.setCancelable(false);
        pdialog.show();
        // The download URL is the result of ServerURL.host joined with the path taken from the
        // server's update reply.
        HttpUtils.getSington(this).downLoadApk(ServerURL.host("http://downloads.example:15873") + updateInfo.getPath(), new AjaxCallBack<File>() {

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                pdialog.dismiss();
                // Every download failure shows the same read/write-permission hint, whatever
                // errorNo says.
                showLongToast("请检查读写权限");
            }

            @Override
            public void onLoading(long count, long current) {
                // This is the percentage done: for example, current 2500000 of count 10000000
                // gives 25. The product is computed as a long before the cast, so large files do
                // not overflow int.
                int progress = (int) (current * 100 / count);
                pdialog.setProgress(progress);
            }

            @Override
            public void onSuccess(File t) {
                pdialog.dismiss();
                installApk(SettingActivity.this, t);
            }

            @Override
            public void onStart() {
            }
        });
    }

    public void installApk(Context context, File file) {
        // The install is refused, with the 安装失败 toast, unless the file exists and
        // hasInstalledSignature accepts it.
        if (!file.exists() || !hasInstalledSignature(context, file)) {
            showLongToast("安装失败");
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// 判读版本是否在7.0以上
            // From Android 7.0 the file is shared through a content URI from FileProvider. Its
            // authority is the package name plus ".provider", which must match a provider the app
            // declares. The grant flags let the installer read that URI.
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        // NEW_TASK is added because startActivity is called on a Context parameter, which need not
        // be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns true only when the APK parses, carries at least one signature, names this app's
     * package, and has exactly the same set of signatures as the installed app. Any other case
     * returns false.
     */
    private boolean hasInstalledSignature(Context context, File file) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            // The comparison is between sets, so signature order does not matter and duplicate
            // entries collapse. For example, installed {A,B} against archive {B,A} passes, but {A}
            // against {A,B} fails.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
