/*
 * Shows a caller-supplied adapter as a list in the base dialog's content area. A tap reports the
 * row position to the registered listener and then closes the dialog.
 */
package com.belmedor.busassistant.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belmedor.busassistant.base.BaseDialog;

/**
 * 列表选择对话框: 点击一项后回调其下标并关闭
 */
public class SimpleListDialog extends BaseDialog implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private onSimpleListItemClickListener mListener;

    public SimpleListDialog(Context context) {
        super(context);
        mListView = new ListView(context);
        mListView.setOnItemClickListener(this);
        // The list fills the content frame, so the base title and buttons can still be added
        // around it.
        setDialogContentView(mListView);
    }

    public void setAdapter(BaseAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    public void setOnSimpleListItemClickListener(onSimpleListItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
            mListener.onItemClick(position);
        }
        // The dialog is dismissed even when no listener is set, so any tap closes it.
        dismiss();
    }

    public interface onSimpleListItemClickListener {
        void onItemClick(int position);
    }
}
