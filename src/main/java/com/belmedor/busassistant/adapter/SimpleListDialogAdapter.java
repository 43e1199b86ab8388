/*
 * Fills dialog list rows with the adapter's strings, one text view per item, relying on
 * BaseArrayListAdapter for the data, getItem and mInflater.
 */
package com.belmedor.busassistant.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.base.BaseArrayListAdapter;

import java.util.List;

public class SimpleListDialogAdapter extends BaseArrayListAdapter{

	public SimpleListDialogAdapter(Context context,
			List<String> dataSet) {
		super(context, dataSet);
	}
	
	/**
	 * Lets callers pass the strings directly, without building a list.
	 */
	public SimpleListDialogAdapter(Context context,
			String... dataSet) {
		super(context, dataSet);
	}


	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycled rows are reused and only their text is reset.
		if (view == null) {
			view = mInflater.inflate(R.layout.listitem_dialog, null);
		}
		((TextView) view.findViewById(R.id.listitem_dialog_text)).setText((CharSequence) getItem(position));
		return view;
	}
}
