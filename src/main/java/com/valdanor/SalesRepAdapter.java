/*
 * Renders section headers and sales reps for a picker screen and hands the tapped rep back to the
 * hosting activity. getView casts each item by isHeader, so headers must be SectionHeaderItem and
 * every other item a SalesRepItem. With showSelection on, the last picked position is read from
 * DealershipApplication to pre-check that row's radio button. Tapping a rep row or its radio saves
 * the position there, sets result code 99 and finishes the activity.
 */
package com.valdanor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorverex.DealershipApplication;
import com.dorverex.R;

import java.util.ArrayList;

public class SalesRepAdapter extends ArrayAdapter<RepListItem> {
	private LayoutInflater inflater;
	private ArrayList<RepListItem> reps;
	private String repName;
	private Activity activity;
	private boolean showSelection;
	/**
	 * Refreshed from the stored position each time a rep row is bound with showSelection on.
	 */
	private int selectedPosition;

	public SalesRepAdapter(final Activity activity,
			final ArrayList<RepListItem> reps, final boolean showSelection) {
		super(activity, 0, reps);
		this.activity = activity;
		this.reps = reps;
		this.showSelection = showSelection;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Shared by both click listeners; the activity finishes at once, so its caller receives extras
	 * rep_name and position with result code 99.
	 */
	private void returnSelection(final String repName, final int position) {
		notifyDataSetChanged();

		this.repName = repName;
		Intent intent = new Intent();
		intent.putExtra("rep_name", this.repName);
		intent.putExtra("position", position);
		activity.setResult(99, intent);
		activity.finish();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// A layout is inflated on every call and convertView is never reused, so each row gets
		// fresh listeners.
		final RepListItem item = reps.get(position);
		if (item != null) {
			if (item.isHeader()) {
				final SectionHeaderItem section = (SectionHeaderItem) item;
				convertView = inflater.inflate(R.layout.refferal_sales_rep_sub_title, null);
				// Clearing listeners keeps header rows inert, so only rep rows can return a
				// selection.
				convertView.setOnClickListener(null);
				convertView.setOnLongClickListener(null);
				convertView.setLongClickable(false);
				final TextView sectionView = ((TextView) convertView.findViewById(R.id.list_title));
				sectionView.setText(section.getTitle());
			} else {
				final SalesRepItem salesRep = (SalesRepItem) item;
				convertView = inflater.inflate(R.layout.refferal_sales_rep_row, null);
				final TextView nameView = (TextView) convertView.findViewById(R.id.name_text);
				nameView.setText(salesRep.repName);
				RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.refferal_sales_rep_selection);

				if (showSelection) {
					selectedPosition = DealershipApplication.getInt("ref_sales_rep_temp_position");
					// Positions count header rows too, so the stored value is the adapter index,
					// not an index among reps.
					if (position == selectedPosition) {
						radioButton.setChecked(true);
					}
				}

				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						DealershipApplication.saveInt("ref_sales_rep_temp_position", position);
						returnSelection(salesRep.repName, position);
					}
				});
				radioButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						DealershipApplication.saveInt("ref_sales_rep_temp_position", position);
						returnSelection(salesRep.repName, position);
					}
				});
			}
		}
		return convertView;
	}
}
