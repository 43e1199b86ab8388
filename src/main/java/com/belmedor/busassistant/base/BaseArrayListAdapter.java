/*
 * Holds a private copy of a string list and answers count, item and id queries from it. getView is
 * left to subclasses, which use the shared inflater.
 */
package com.belmedor.busassistant.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 字符串列表适配器基类, 子类只需实现 getView
 */
public abstract class BaseArrayListAdapter extends BaseAdapter {
    protected LayoutInflater mInflater;
    protected List<String> mDatas = new ArrayList<String>();

    /**
     * The input is copied, so later changes to the caller's list are not seen. A null list gives
     * an empty adapter.
     */
    public BaseArrayListAdapter(Context context, List<String> datas) {
        mInflater = LayoutInflater.from(context);
        if (datas != null) {
            mDatas.addAll(datas);
        }
    }

    public BaseArrayListAdapter(Context context, String... datas) {
        // Arrays.asList wraps the varargs array, and the other constructor then copies it into
        // mDatas.
        this(context, Arrays.asList(datas));
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself.
        return position;
    }
}
