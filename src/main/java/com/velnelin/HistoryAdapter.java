/*
 * Binds HistoryEntry objects to transaction_list rows, reusing inflated rows through a ViewHolder
 * kept as the view tag. Long descriptions are cut to 100 characters with a visible more marker,
 * and point strings longer than three characters get thousands grouping.
 */
package com.velnelin;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorverex.R;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HistoryEntry> entries;
	/**
	 * Shared across getView calls; it holds the holder of whichever row is being bound at that
	 * moment.
	 */
	private ViewHolder holder;

	public HistoryAdapter(Activity activity,
			ArrayList<HistoryEntry> historyEntries) {
		this.activity = activity;
		entries = historyEntries;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public HistoryEntry getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the id, so ids shift if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HistoryEntry entry = entries.get(position);
		// Only a freshly inflated row has its views looked up; a recycled row reuses its tagged
		// holder.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.transaction_list, null);
			holder = new ViewHolder();
			holder.dateView = (TextView) convertView
					.findViewById(R.id.transdate);
			holder.descriptionView = (TextView) convertView
					.findViewById(R.id.descriptionn);
			holder.pointsView = (TextView) convertView
					.findViewById(R.id.ponitsearned);
			holder.moreView = (TextView) convertView.findViewById(R.id.more);
			holder.clickArea = (RelativeLayout)convertView.findViewById(R.id.wholeitemclick);
			convertView.setTag(holder);
		}

		else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.dateView.setText(entry.getDate());
		// The tag keeps the full text even when the visible text is shortened.
		holder.descriptionView.setTag(entry.getDescription());
		String text = entry.getDescription();
		// A 150-character description shows its first 100 characters plus "...", 103 in all, and
		// reveals the more view.
		if (text.length() > 100) {
			text = text.substring(0, 100);
			text = text + "...";
			holder.moreView.setVisibility(View.VISIBLE);
			
		}
		else
		{
			holder.moreView.setVisibility(View.GONE);
		}
		holder.descriptionView.setText(text);

		String points = entry.getPoints();
		// "2500" becomes "2,500 Points" while "50" stays "50 Points"; "#,##,###" groups by its
		// last interval, every three digits, and the string must parse as a number.
		if (points.length() > 3) {
			points = new java.text.DecimalFormat("#,##,###").format(Double.parseDouble(points));
			holder.pointsView.setText(points + " Points");
		}

		else
			holder.pointsView.setText(points + " Points");
		return convertView;
	}

	
	static class ViewHolder {
		private TextView dateView;
		private TextView descriptionView;
		private TextView pointsView;
		private TextView moreView;
		private RelativeLayout clickArea;
	}
}
