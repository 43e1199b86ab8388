/*
 * Lists the saved transfer searches (start and end station) for the selected city, newest first,
 * with a trailing "clear" row. The data comes from FinalDb through update(), which the constructor
 * also runs. Rows show the two station names and a delete button for that entry. The last position
 * deletes all entries and reloads.
 */
package com.belmedor.busassistant.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belmedor.busassistant.R;
import com.belmedor.busassistant.info.HistorytransferInfo;
import com.belmedor.busassistant.util.CollectRms;

import java.util.Collections;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class HistoryTransferAdapter extends BaseAdapter {
	private FinalDb finalDb;
	private List<HistorytransferInfo> list;
	LayoutInflater inflater;
	private Context context;
	private Gson gson;

	public HistoryTransferAdapter(Context context) {
		this.context = context;
		gson = new Gson();
		finalDb = FinalDb.create(context);
		// list stays null until this runs, so it must come before any getCount call.
		update();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Adds one row for the clear view; with no entries nothing is shown, e.g. 2 entries give 3
		// rows.
		if (list.size() > 0) {
			return list.size() + 1;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		View view;
		ViewHolder viewHolder = null;
		// The position equal to the entry count is the clear row.
		if (position == list.size()) {
			view = inflater.inflate(R.layout.clear_view, null);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deletes each stored entry, then update() reloads the now empty list from the
					// database.
					for (HistorytransferInfo transferInfo : list) {
						finalDb.delete(transferInfo);
					}
					update();
				}
			});
			return view;
		} else {

			// A fresh row is inflated on every call; convertView is not reused.
			view = inflater.inflate(R.layout.adapter_his_transfer, null);
			viewHolder = new ViewHolder();
			viewHolder.textView1 = (TextView) view.findViewById(R.id.textView1);
			viewHolder.textView2 = (TextView) view.findViewById(R.id.textView2);
			viewHolder.imagDelete = (ImageView) view.findViewById(R.id.imageView_delete);
			view.setTag(viewHolder);

			viewHolder.textView1.setText(list.get(position).getStartStationName());

			viewHolder.textView2.setText(list.get(position).getEndStationName());

			viewHolder.imagDelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The captured position is re-read at click time; notifyDataSetChanged rebinds
					// rows so later entries get their shifted positions.
					finalDb.delete(list.get(position));
					list.remove(position);
					notifyDataSetChanged();

				}
			});
			return view;
		}
	}

	public void update() {
		list = finalDb.findAllByWhere(HistorytransferInfo.class, "cityNo = '"+String.valueOf(new CollectRms(context).getSelectCity().getCityNo()).replace("'", "''")+"'");
		// Trimming happens before reversal, so the removed row is the one that would end up at the
		// bottom. Only one row goes per call, e.g. 13 stored entries leave 12.
		if (list.size() > 10) {
			finalDb.delete(list.get(0));
			list.remove(0);
		}
		Collections.reverse(list);
		this.notifyDataSetChanged();
	}

	class ViewHolder {
		public ImageView icon;
		public ImageView imagDelete;
		TextView textView1, textView2;
	}

}
