/*
 * Shows cities grouped by first letter, with a letter header and divider shown only on the first
 * row of each group. A section number is the character code of a city's first letter, and
 * getPositionForSection scans for the first city whose uppercased first letter equals it. A header
 * therefore appears on exactly one row per letter only when the list is already sorted by letter.
 * updateListView replaces the contents of the held list in place.
 */
package com.belmedor.busassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.info.City;

import java.util.List;

/**
 * 城市数据列表适配器
 */
public class CityListAdapter extends BaseAdapter implements SectionIndexer {
	private List<City> list = null;
	private Context mContext;

	public CityListAdapter(Context mContext, List<City> list) {
		this.mContext = mContext;
		this.list = list;
	}

	public int getCount() {
		// A null list counts as empty here.
		return this.list == null ? 0 : this.list.size();
	}

	public City getItem(int position) {
		return this.list == null ? null : this.list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		City city = list.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.city_list_item, null);
			viewHolder.cityLetter = (TextView) convertView.findViewById(R.id.city_letter);
			viewHolder.line_divider = convertView.findViewById(R.id.line_divider);
			viewHolder.cityName = ((TextView) convertView.findViewById(R.id.city_name));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The row shows the header only when it is the first position for its letter. Example:
		// letters B, B, C show headers at positions 0 and 2.
		int section = getSectionForPosition(position);
		if (position == getPositionForSection(section)) {
			viewHolder.cityLetter.setVisibility(View.VISIBLE);
			viewHolder.line_divider.setVisibility(View.VISIBLE);
			viewHolder.cityLetter.setText(city.getFirstLetter());
		} else {
			viewHolder.cityLetter.setVisibility(View.GONE);
			viewHolder.line_divider.setVisibility(View.GONE);
		}
		viewHolder.cityName.setText(this.list.get(position).getServiceName());

		return convertView;
	}

	static final class ViewHolder {
		TextView cityLetter;
		View line_divider;
		TextView cityName;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 */
	public void updateListView(List<City> list) {
		// Clears and refills the list instance passed to the constructor, so the adapter must have
		// been built with a non-null list.
		this.list.clear();
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	public int getSectionForPosition(int position) {
		// Returns the character code of the first letter, for example 66 for "B"; every city needs
		// a non-empty first letter.
		return list.get(position).getFirstLetter().charAt(0);
	}

	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getFirstLetter().toUpperCase();
			char firstChar = sortStr.charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		// -1 means no city starts with that letter.
		return -1;
	}

	private String getAlpha(String str) {
		// Takes the first trimmed character and uppercases it; a letter from A to Z is returned as
		// is, and anything else becomes "#".
		String sortStr = str.trim().substring(0, 1).toUpperCase();
		if (sortStr.matches("[A-Z]")) {
			return sortStr;
		} else {
			return "#";
		}
	}

	public Object[] getSections() {
		return null;
	}
}
