/*
 * Feeds a list view with one row per site in a JSON array, each showing name, kefu, domain and a
 * five-star rank. A trailing loading row follows while data_over is false. setData_over toggles
 * that row, and getItem, getItemId and getView all treat position siteList.length() as the loading
 * row.
 */
package com.belnevik.android.v1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevik.android.v1.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteListAdapter extends BaseAdapter {

	private JSONArray siteList;
	private LayoutInflater inflater;
	private boolean data_over;

	public SiteListAdapter(Context context, JSONArray siteList,
			boolean data_over) {
		this.siteList = siteList;
		inflater = LayoutInflater.from(context);
		this.data_over = data_over;
	}

	public void setData_over(boolean data_over) {
		this.data_over = data_over;
	}

	@Override
	public int getCount() {
		// Row i is site i; the +1 is the listprocess row, counted only while data_over is false.
		// Example: 10 sites give 11 rows while loading.
		return data_over ? siteList.length() : siteList.length() + 1;
	}

	@Override
	public Object getItem(int position) {

		try {
			// The loading position returns null, as does an entry that cannot be read.
			if (position != siteList.length()) {
				return siteList.get(position);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public long getItemId(int position) {

		try {
			// The loading row and entries without a readable long id report id 0.
			if (position != siteList.length()) {
				return ((JSONObject) siteList.get(position)).getLong("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View siteListView = null;
		// Every call inflates a new view because convertView is ignored.
		if (position == siteList.length()) {
			siteListView = inflater.inflate(R.layout.listprocess, null);
		} else {
			siteListView = inflater.inflate(R.layout.sitelist, null);
			TextView site_name = (TextView) siteListView
					.findViewById(R.id.site_name);
			TextView phone = (TextView) siteListView.findViewById(R.id.phone);
			TextView domain = (TextView) siteListView.findViewById(R.id.domain);
			try {
				// A missing key stops filling at that point, so later fields and stars keep their
				// layout defaults.
				JSONObject site = siteList.getJSONObject(position);
				site_name.setText(site.getString("name"));
				phone.setText(site.getString("kefu"));
				domain.setText(site.getString("domain"));
				int rank = site.getInt("rank");

				ImageView star_1 = (ImageView) siteListView
						.findViewById(R.id.start_1);
				ImageView star_2 = (ImageView) siteListView
						.findViewById(R.id.start_2);
				ImageView star_3 = (ImageView) siteListView
						.findViewById(R.id.start_3);
				ImageView star_4 = (ImageView) siteListView
						.findViewById(R.id.start_4);
				ImageView star_5 = (ImageView) siteListView
						.findViewById(R.id.start_5);
				// Stars follow rank in half steps: rank/2 stars get star_1 and an odd rank sets
				// the next one to star_3. Example: rank 4 sets stars 1 and 2 only, and rank 10
				// fills all five.
				if (rank / 2 == 0 && rank % 2 == 1) {
					star_1.setImageResource(R.drawable.star_3);
				} else if (rank / 2 > 0) {
					star_1.setImageResource(R.drawable.star_1);
				}
				if (rank / 2 == 1 && rank % 2 == 1) {
					star_2.setImageResource(R.drawable.star_3);
				} else if (rank / 2 > 1) {
					star_2.setImageResource(R.drawable.star_1);
				}
				if (rank / 2 == 2 && rank % 2 == 1) {
					star_3.setImageResource(R.drawable.star_3);
				} else if (rank / 2 > 2) {
					star_3.setImageResource(R.drawable.star_1);
				}
				if (rank / 2 == 3 && rank % 2 == 1) {
					star_4.setImageResource(R.drawable.star_3);
				} else if (rank / 2 > 3) {
					star_4.setImageResource(R.drawable.star_1);
				}
				if (rank / 2 == 4 && rank % 2 == 1) {
					star_5.setImageResource(R.drawable.star_3);
				} else if (rank / 2 > 4) {
					star_5.setImageResource(R.drawable.star_1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return siteListView;
	}
}
