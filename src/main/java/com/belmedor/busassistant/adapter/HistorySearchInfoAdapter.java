/*
 * Lists the saved line and station searches for the currently selected city, newest first, with
 * one extra "clear" row at the bottom. The constructor and update() both read the SearchInfo rows
 * for the selected city number from FinalDb, reverse them and drop one surplus entry. getView
 * renders each entry with its name and type icon. Each entry row has a delete button for that
 * entry and, on a click, opens the bus wait screen for a line or the station detail screen for a
 * station. The trailing row deletes every entry and reloads.
 */
package com.belmedor.busassistant.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedor.busassistant.R;
import com.belmedor.busassistant.activity.BusWaitActivity;
import com.belmedor.busassistant.activity.StationDetailActivity;
import com.belmedor.busassistant.info.SearchInfo;
import com.belmedor.busassistant.util.CollectRms;
import com.umeng.analytics.MobclickAgent;

import java.util.Collections;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class HistorySearchInfoAdapter extends BaseAdapter {

	private List<SearchInfo> list;
	
	private FinalDb finalDb;

	LayoutInflater inflater;

	private Context context;
	

	public HistorySearchInfoAdapter(final Context context) {
		this.context = context;

		finalDb = FinalDb.create(context);
		
		
		String cityNo = new CollectRms(context).getSelectCity().getCityNo();
		
		// Single quotes are doubled so the city number stays a single SQL string literal, e.g. O'x
		// becomes 'O''x'; String.valueOf turns a null city number into the text null.
		list = finalDb.findAllByWhere(SearchInfo.class  , "cityNo = '" + String.valueOf(cityNo).replace("'", "''") + "'");
		// After reversal the rows the query returned last sit at the top.
		Collections.reverse(list);
		// Only one row is removed per call, so 12 stored entries become 11, not 10; the row is
		// deleted from the database and from the list so the two stay matched.
		if (list.size() > 10) {
			finalDb.delete(list.get(list.size() - 1));
			list.remove(list.size() - 1);
		}

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The extra position is the clear row, e.g. 3 entries give 4 rows with the clear row at
		// position 3; an empty history shows nothing, not even the clear row.
		if (list.size() > 0) {
			return list.size() + 1;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Valid only for positions below list.size(); the clear row's position would throw.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		View view;
		ViewHolder viewHolder = null;
		// The position one past the last entry is the clear row.
		if (position == list.size()) {
			view = inflater.inflate(R.layout.clear_view, null);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each entry is deleted from the database, then update() reloads from it so
					// the list matches what is stored.
					for (SearchInfo searchInfo : list) {
						finalDb.delete(searchInfo);
					}
					update();
				}
			});
			return view;
		} else {
			// convertView is ignored, so every call inflates a fresh row.
			view = inflater.inflate(R.layout.adapter_historyinfo, null);
			viewHolder = new ViewHolder();	
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.textView1);
			viewHolder.tvMessage = (TextView) view.findViewById(R.id.textView2);
			viewHolder.imagDelete = (ImageView) view.findViewById(R.id.imageView_delete);
			viewHolder.icon = (ImageView) view.findViewById(R.id.image_icon);
			view.setTag(viewHolder);
			
			// Types other than 0 and 1 leave the title and icon as inflated.
			switch (list.get(position).getType()) {
			case 0:
				viewHolder.tvTitle.setText(list.get(position).getName());
				viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_hisline));
				break;
			case 1:
				viewHolder.tvTitle.setText(list.get(position).getName());
				viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_hisstation));

				break;
			}
			viewHolder.tvMessage.setVisibility(View.GONE);
			viewHolder.imagDelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// position is captured when the row is bound; removing it shifts later entries
					// up, and notifyDataSetChanged rebinds the rows so their listeners get the new
					// positions.
					finalDb.delete(list.get(position));
					list.remove(position);
					notifyDataSetChanged();

				}
			});
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SearchInfo info = list.get(position);
					Intent intent = new Intent();

					switch (info.getType()) {
					case 0:
						MobclickAgent.onEvent(context, "search", info.getName());
						// A line passes its name and its value as lineNo, while a station passes
						// only its name.
						intent.putExtra("lineName", info.getName());
						intent.putExtra("lineNo", info.getValue());
						intent.setClass(context, BusWaitActivity.class);
						break;
					case 1:

						MobclickAgent.onEvent(context, "search", info.getName());
						intent.putExtra("stationName", info.getName());
						intent.setClass(context, StationDetailActivity.class);
						break;
					}
					context.startActivity(intent);

				}
			});
		}

		return view;
	}

	/**
	 * Repeats the constructor's load and trim, then redraws the list.
	 */
	public void update() {
		
		
		String cityNo = new CollectRms(context).getSelectCity().getCityNo();
		list = finalDb.findAllByWhere(SearchInfo.class, "cityNo = '" + String.valueOf(cityNo).replace("'", "''") + "'");
		Collections.reverse(list);
		if (list.size() > 10) {
			finalDb.delete(list.get(list.size() - 1));
			list.remove(list.size() - 1);
		}
		this.notifyDataSetChanged();
	}

	class ViewHolder {
		TextView tvTitle;
		TextView tvMessage;
		ImageView imagDelete, icon;
	}

}
