/*
 * Runs voice dictation into an EditText through the Baidu speech EventManager. bindEditText shows
 * a popup and calls start, which registers this listener and sends asr.start with the parameter
 * JSON built once in initParam. onEvent updates the popup for each engine event; final partial
 * results are kept in finalResult, and on asr.finish a successful description writes that text,
 * with Chinese numbers in route names turned into digits, into the bound field and closes the
 * popup. Any other description shows an error with tap-to-retry. Dismissing the popup cancels
 * recognition and re-enables the voice button.
 */
package com.belmedor.busassistant.util.bdyuyin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.google.gson.Gson;
import com.belmedor.busassistant.AppContext;
import com.belmedor.busassistant.R;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class RecordUtil implements EventListener {
    /**
     * One shared instance, built with the Context of the first getInstance call; later contexts
     * are ignored.
     */
    private static RecordUtil instance = null;
    private EventManager asr;
    private EditText tvLog;
    private Context cxt;
    private EditText ext;
    View contextView;
    PopupWindow dialog;
    TextView dialogTxt;
    ImageView dialogImg;
    /**
     * Best text of the latest "final_result" partial; each new one overwrites it.
     */
    private String finalResult;

    private RecordUtil(Context context) {
        cxt = context;
        asr = EventManagerFactory.create(context, "asr");
        initParam();
    }

    public static RecordUtil getInstance(Context context) {
        if (instance == null) {
            instance = new RecordUtil(context);
        }
        return instance;
    }

    /**
     * Set by initParam in the constructor and sent unchanged with every asr.start.
     */
    String json = null; // 可以替换成自己的json
    /**
     * 停止识说话
     */
    public void stop() {
        // Unlike cancel, leaves this listener registered.
        asr.send("asr.stop", null, null, 0, 0);
    }

    /**
     * 取消说话
     */
    public void cancel() {
        // Unregisters first so that events from the cancelled session no longer reach onEvent.
        asr.unregisterListener(this);
        asr.send("asr.cancel", "{}", null, 0, 0);
    }

    /**
     * 绑定输入框，显示语音对话框并开始识别
     */
    public void bindEditText(EditText ext, final ImageButton btnVoice) {
        // Disabled until the popup is dismissed, when onDismiss enables it again, so a second
        // session cannot start while one is running.
        btnVoice.setEnabled(false);
        this.ext = ext;
        // Each call builds a new view and popup and replaces the fields, so onEvent always updates
        // the most recent popup.
        contextView = View.inflate(this.cxt, R.layout.speechdialog_layout, null);
        dialogTxt = contextView.findViewById(R.id.txt_dialog);
        dialogImg = contextView.findViewById(R.id.img_dialog);
        dialogImg.setEnabled(false);
        dialog = new PopupWindow(cxt);
        // A touch outside dismisses the popup, which through onDismiss cancels recognition.
        dialog.setOutsideTouchable(true);
        dialog.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(contextView);
        dialog.showAtLocation(ext, Gravity.CENTER, 0, 0);
        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                cancel();
                btnVoice.setEnabled(true);
            }
        });
        start();
    }

    /**
     * 开始录音
     */
    private void start() {
        // Registered before asr.start is sent so that the first events, such as asr.ready, reach
        // onEvent.
        asr.registerListener(this); //  EventListener 中 onEvent方法
        asr.send("asr.start", json, null, 0, 0);
        printResult("输入参数：" + json);
    }

    private void initParam() {
        // LinkedHashMap keeps insertion order, so the keys appear in the JSON in this order.
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

        params.put("pid", 1536);
        params.put("decoder", 0);
        params.put("vad", "dnn");
        params.put("vad.endpoint-timeout", 1000);

        params.put("accept-audio-data", false); //开启后实时返回音频数据

        params.put("accept-audio-volume", false);

        json = new JSONObject(params).toString();
    }

    /**
     * 设置EditText控制析输出结果
     */
    private void printResult(String message) {
        // Writes nothing while tvLog is null.
        if (tvLog != null) {
            tvLog.append(message + "\n"); // 添加换行符
        }
    }

    /**
     * 解析部分识别的json数据
     * @param data
     */
    private void parseAsrPartialJsonData(String data) {
        // Only "final_result" partials update finalResult, each one overwriting the last; other
        // partials are ignored. Null or malformed data ends in the catch and is logged.
        try {
            Gson gson = new Gson();
            AsrPartialJsonData asrPartialJsonData = gson.fromJson(data, AsrPartialJsonData.class);
            String resultType = asrPartialJsonData.getResult_type();
            // The null check covers partials whose JSON has no result_type key.
            if (resultType != null && resultType.equals("final_result")) {
                //每次采集到数据后直接覆盖计总值
                //获取最有可能的分析结果
                finalResult = asrPartialJsonData.getBest_result();
            }
        } catch (Exception e) {
            AppContext.printLog("data:" + data);
            e.printStackTrace();
        }
    }

    /**
     * 解析完成后的json数据
     * @param data
     */
    private void parseAsrFinishJsonData(String data) {
        try {
            Gson gson = new Gson();
            AsrFinishJsonData asrFinishJsonData = gson.fromJson(data, AsrFinishJsonData.class);
            //结果格式 : Speech Recognize success.
            String resultStr = asrFinishJsonData.getDesc();
            // Only this exact description counts as success; any other text, including null, goes
            // to the error branch.
            if ("Speech Recognize success.".equals(resultStr)) {
                // finalResult is not cleared here, so it keeps the last final partial.
                String resultText = getResultText(finalResult);
                // The cursor goes to the end of the inserted text; an empty finalResult gives ""
                // and a cursor at 0.
                ext.setText(resultText);
                ext.setSelection(resultText.length());
                // Dismissing runs onDismiss, which cancels the engine and re-enables the voice
                // button.
                dialog.dismiss();

                dialogTxt.setText("请说话");
                dialogImg.setImageResource(R.drawable.voice_empty);
            }
            else {
                String msg = "";
                // For example "Network is not available" shows 没有网络, while any other failure shows
                // 解析失败.
                if ("Network is not available".equals(resultStr)) {
                    //无网络提示更新界面
                    msg = "没有网络";
                } else {
                    msg = "解析失败";
                }
                dialogTxt.setText(msg);
                //异常时可点击图片重新识别
                dialogImg.setImageResource(R.drawable.warning);
                dialogImg.setEnabled(true);
                dialogImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retrying calls start again, which re-registers the listener and resends
                        // asr.start with the same parameters.
                        start();
                        dialogTxt.setText("请说话");
                        dialogImg.setEnabled(false);
                        dialogImg.setImageResource(R.drawable.voice_empty);
                    }
                });
            }

        } catch (Exception e) {
            AppContext.printLog("finishdata:" + data);
            e.printStackTrace();
        }
    }

    /**
     * 实现BDSEventManager的方法
     */
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) { // 引擎回调消息

        String logTxt = ""; // 组装语音识别音控制台log日志

        // Names are matched exactly; any other event adds nothing and logs an empty line.
        if (name.equals("asr.ready")) {
            // 引擎准备就绪，可以开始说话
            logTxt += "引擎准备就绪，可以开始说话";
            // Shows the popup again if it is no longer visible when the engine becomes ready.
            if(!dialog.isShowing()) dialog.showAtLocation(ext, Gravity.CENTER, 0, 0);

        } else if (name.equals("asr.begin")) {
            // 检测到用户的已经开始说话
            logTxt += "检测到用户的已经开始说话";
            //修改说话图片
            dialogImg.setImageResource(R.drawable.voice_full);

        } else if (name.equals("asr.end")) {
            // 检测到用户的已经停止说话
            logTxt += "检测到用户的已经停止说话";

            if (params != null && !params.isEmpty()) {
                logTxt += "params :" + params + "\n";
            }
            dialogTxt.setText("解析中");
            dialogImg.setImageResource(R.drawable.waiting);
            // 语音识别临时结果，可用于刷屏更新UI
        } else if (name.equals("asr.partial")) {
            logTxt += "识别临时识别结果";
            if (params != null && !params.isEmpty()) {
                logTxt += "params :" + params + "\n";
            }
            parseAsrPartialJsonData(params);
            // 语音识别完成
        } else if (name.equals("asr.finish")) {
            logTxt += "识别结束";
            // Sends asr.stop as soon as recognition finishes, before the result is parsed.
            asr.send("asr.stop", null, null, 0, 0);
            if (params != null && !params.isEmpty()) {
                logTxt += "params :" + params + "\n";
            }
            parseAsrFinishJsonData(params);
        }

        printResult(logTxt);
    }




    /**
     * 将识别结果中的中文数字转换为阿拉伯数字
     * @param content
     */
    String getResultText(String content) {
        // Null or empty input returns "", so callers can always take the length of the result.
        if (TextUtils.isEmpty(content)) {
            return "";
        } else {
            // Checked first because the next branch would turn "十路" into "0路".
            if ("十路".equals(content)) {
                content = "10路";
            } else if (content.endsWith("十") || content.endsWith("十路")) {
                content = content.replace("一", "1");
                content = content.replace("二", "2");
                content = content.replace("三", "3");
                content = content.replace("四", "4");
                content = content.replace("五", "5");
                content = content.replace("六", "6");
                content = content.replace("七", "7");
                content = content.replace("八", "8");
                content = content.replace("九", "9");
                content = content.replace("十", "0");
            } else if (content.endsWith("路")) {
                content = content.replace("一", "1");
                content = content.replace("二", "2");
                content = content.replace("三", "3");
                content = content.replace("四", "4");
                content = content.replace("五", "5");
                content = content.replace("六", "6");
                content = content.replace("七", "7");
                content = content.replace("八", "8");
                content = content.replace("九", "9");
                content = content.replaceAll("(\\d)十(?=\\d)", "$1");
                content = content.replace("十", "1");
            }
        }
        // Text that does not end in 十 or 路, such as a plain sentence, is returned unchanged.
        return content;
    }



}
