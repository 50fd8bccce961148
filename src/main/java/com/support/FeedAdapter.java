/*
 * Binds a list of string maps to feed rows, filling title, description and time from the keys
 * "desc", "comments" and "date". Only adapter type 3 fills a row; for any other type getView hands
 * back convertView exactly as it was passed in.
 */
package com.support;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorverex.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> items;
	/**
	 * Static, so each new adapter replaces the inflater that all instances share.
	 */
	private static LayoutInflater inflater = null;
	int viewType=0;
	public FeedAdapter(Activity a, ArrayList<HashMap<String, String>> alistingItems,int type) {
		activity = a;
		items = alistingItems;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		new ImageLoader(activity
				.getApplicationContext());
		viewType=type;
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * Returns the position itself, not the map, so callers must read items directly.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		if(viewType==3){
			
		if (convertView == null)
			vi = inflater.inflate(R.layout.feed_item, null);

		TextView title = (TextView) vi.findViewById(R.id.title);
		TextView description = (TextView) vi.findViewById(R.id.description);
		TextView createdAt = (TextView) vi
				.findViewById(R.id.time);
		

		ImageView imageView = (ImageView) vi.findViewById(R.id.image);
		// The image view is hidden on every row, recycled rows included.
		imageView.setVisibility(View.GONE);

		HashMap<String, String> item = items.get(position);

		title.setText(item.get("desc"));
		description.setText(item.get("comments"));
		createdAt.setText(item.get("date"));
	
		}

		return vi;
	}

}
