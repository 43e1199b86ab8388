/*
 * Builds a dialog in code as a vertical stack: an optional title with a divider, a content frame
 * that fills the remaining height, and a row of up to two equal-width buttons. The title, divider,
 * buttons and their row start hidden and appear only when a setter fills them, so unused parts
 * take no space. A button click passes the dialog and a positive or negative code to its listener,
 * and leaves dismissal to that listener. The static getDialog factories assemble message dialogs:
 * plain text in the three-argument form, HTML in the others.
 */
package com.belmedor.busassistant.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 通用对话框: 标题、内容区和至多两个按钮; 按钮只回调监听器, 不自动关闭
 */
public class BaseDialog extends Dialog {
    private TextView mTitle;
    private View mTitleLine;
    private FrameLayout mContent;
    private LinearLayout mButtons;
    private Button mButton1, mButton2;

    public BaseDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp converted to pixels, e.g. 32 px at density 2.0.
        int p = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        mTitle = new TextView(context);
        mTitle.setTextSize(18);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setPadding(p, p, p, p / 2);
        mTitle.setVisibility(View.GONE);
        root.addView(mTitle);
        mTitleLine = new View(context);
        mTitleLine.setBackgroundColor(Color.LTGRAY);
        mTitleLine.setVisibility(View.GONE);
        // The divider is 2 pixels high at any screen density.
        root.addView(mTitleLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        mContent = new FrameLayout(context);
        // Zero height with weight 1 lets the content take whatever height the title and buttons
        // leave.
        root.addView(mContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mButtons = new LinearLayout(context);
        mButtons.setVisibility(View.GONE);
        mButton1 = addButton(context);
        mButton2 = addButton(context);
        root.addView(mButtons);
        setContentView(root);
    }

    /**
     * Each button has weight 1, so a single visible button fills the row and two buttons split it
     * evenly. A GONE button takes no room.
     */
    private Button addButton(Context context) {
        Button button = new Button(context);
        button.setVisibility(View.GONE);
        mButtons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    /**
     * The window's own title was removed in the constructor, so setTitle fills the custom header
     * and also reveals the divider.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
        mTitleLine.setVisibility(View.VISIBLE);
    }

    public void setTitleLineVisibility(int visibility) {
        mTitleLine.setVisibility(visibility);
    }

    /**
     * Replaces the old content instead of adding to it, so only the last view set is shown.
     */
    public void setDialogContentView(View view) {
        mContent.removeAllViews();
        mContent.addView(view);
    }

    /** 可滚动的文字内容 */
    private void setMessage(CharSequence message) {
        // The text is wrapped in a ScrollView so that long messages scroll inside the dialog.
        int p = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        TextView text = new TextView(getContext());
        text.setTextColor(Color.DKGRAY);
        text.setPadding(p, p, p, p);
        text.setText(message);
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(text);
        setDialogContentView(scroll);
    }

    public void setButton1(String text, DialogInterface.OnClickListener listener) {
        setButton(mButton1, text, listener, DialogInterface.BUTTON_POSITIVE);
    }

    public void setButton2(String text, DialogInterface.OnClickListener listener) {
        setButton(mButton2, text, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * which is the standard positive or negative code, so one listener shared by both buttons can
     * tell them apart.
     */
    private void setButton(Button button, String text, final DialogInterface.OnClickListener listener, final int which) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // Showing either button also shows the row; nothing here hides the row again.
        mButtons.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the button does nothing, and it does not close the dialog
                // either.
                if (listener != null) {
                    listener.onClick(BaseDialog.this, which);
                }
            }
        });
    }

    /** 纯文本提示(如协议全文), 带"关闭"按钮 */
    public static BaseDialog getDialog(Context context, String title, String message) {
        BaseDialog dialog = new BaseDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // The listener must dismiss explicitly, because button clicks never close the dialog on
        // their own.
        dialog.setButton1("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public static BaseDialog getDialog(Context context, String title, String message, String button1,
                                       DialogInterface.OnClickListener listener1) {
        // The one-button form passes null for the second button, so that button stays hidden.
        return getDialog(context, title, message, button1, listener1, null, null);
    }

    /** message 为 HTML */
    public static BaseDialog getDialog(Context context, String title, String message, String button1,
                                       DialogInterface.OnClickListener listener1, String button2,
                                       DialogInterface.OnClickListener listener2) {
        BaseDialog dialog = new BaseDialog(context);
        dialog.setTitle(title);
        // The message is parsed as HTML here, while the three-argument form shows it as raw text.
        dialog.setMessage(Html.fromHtml(message));
        dialog.setButton1(button1, listener1);
        // A null second label leaves the second button hidden, and listener2 is then ignored.
        if (button2 != null) {
            dialog.setButton2(button2, listener2);
        }
        return dialog;
    }
}
