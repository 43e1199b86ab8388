/*
 * Shows the lineName of each object in a JSONArray as one text row, reusing recycled rows through
 * a ViewHolder kept as the view's tag.
 */
package com.belmedor.busassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmedor.busassistant.R;

import org.json.JSONArray;

public class LineAndStationResultAdapter extends BaseAdapter {
	/**
	 * getCount reads the array's length on every call.
	 */
	public JSONArray array;
	public Context context;
	LayoutInflater inflater;

	public LineAndStationResultAdapter(Context context, JSONArray array) {
		this.context = context;
		this.array = array;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return array.length();
	}

	public Object getItem(int position) {
		// Always null, so callers must read the data from array by position.
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {

		View view;
		ViewHolder holder;
		// Recycled views keep their ViewHolder as tag, so only the text is reset.
		if (convertView == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.adapter_lineandstation_result, null);
			holder.tvResult=(TextView) view.findViewById(R.id.tv_result);
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		// Each element must be a JSON object, since optJSONObject gives null for other values; a
		// missing lineName shows as an empty string.
		holder.tvResult.setText(array.optJSONObject(position).optString("lineName"));
		
		return view;
	}

	private class ViewHolder {
		private TextView tvResult;
	}

}
