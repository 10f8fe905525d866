package com.gmail.orrett3.cloudbrowse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter for the navigation drawer with one row per entry in logos. Positions 0 and 6 are text
 * rows and every other position shows a logo image.
 */
public class DrawerArrayAdapter extends BaseAdapter {

	private Context mContext;
	private int[] logos;

	// Gets the context so it can be used later
	public DrawerArrayAdapter(Context c, int[] newLogos) {
		mContext = c;
		logos = newLogos;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// Total number of things contained within the adapter
	public int getCount() {
		return logos.length;
	}

	// Require for structure, not really used in my code.
	public Object getItem(int position) {
		return logos[position];
	}

	// Require for structure, not really used in my code. Can
	// be used to get the id of an item in the adapter for
	// manual control.
	public long getItemId(int position) {
		return position;
	}

	LayoutInflater inflater;

	public View getView(int position, View convertView, ViewGroup parent) {

		View row;

		if (convertView == null) {
			row = inflater.inflate(R.layout.drawer_list_item, null, true);

		} else {
			row = convertView;
		}
		// A recycled row may still show the other kind's label or logo.
		((TextView) row.findViewById(android.R.id.text1)).setText("");
		((ImageView) row.findViewById(R.id.drawer_logo)).setImageDrawable(null);

		// Only positions 0 and 6 skip the image lookup. Every other index must hold a real
		// drawable id, because it is passed straight to getDrawable.
		if (position == 0) {
			TextView textView = (TextView) row.findViewById(android.R.id.text1);
			textView.setText("File Browser");
		} else if (position == 6) {
			TextView textView = (TextView) row.findViewById(android.R.id.text1);
			textView.setText("Exit");
		} else {
			ImageView cloudProviderLogo = (ImageView) row
					.findViewById(R.id.drawer_logo);
			cloudProviderLogo
					.setImageDrawable(mContext.getResources().getDrawable(
							logos[position]));
		}

		return row;

	}

}
