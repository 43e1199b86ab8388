/*
 * Displays a caller-supplied list of SearchInfo results as rows with a name and a type icon.
 * Recycled rows are reused through a ViewHolder stored as the view's tag. It has no extra row and
 * does not touch the database.
 */
package com.belmedor.busassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.info.SearchInfo;

import java.util.List;

public class SearchResultAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, and getCount reads its size on every call, so changes made by
	 * the caller show after notifyDataSetChanged.
	 */
	List<SearchInfo> resultData;
	Context context;
	LayoutInflater inflater;

	public SearchResultAdapter(List<SearchInfo> resultData, Context context) {
		this.resultData = resultData;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return resultData.size();
	}

	@Override
	public Object getItem(int position) {
		return resultData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		// Only new rows are inflated; recycled rows carry their holder in the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.adapter_search, null);
			viewHolder = new ViewHolder();
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.textView1);
			viewHolder.icon = (ImageView) view.findViewById(R.id.image_icon);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Type 0 gets the line icon and type 1 the station icon. Any other type leaves a recycled
		// row's previous title and icon, e.g. a row that showed a line keeps that name.
		switch (resultData.get(position).getType()) {
		case 0:
			viewHolder.tvTitle.setText(resultData.get(position).getName());
			viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_hisline));
			break;
		case 1:
			viewHolder.tvTitle.setText(resultData.get(position).getName());
			viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_hisstation));
			break;
		default:
			break;
		}
		return view;
	}

	class ViewHolder {
		TextView tvTitle;
		ImageView icon;
	}

}
