/*
 * Feeds a list view with one site's details followed by its deals. Row 0 shows the site JSON
 * object, the next rows show the entries of the deal array, and a trailing loading row follows
 * while data_over is false. Calling setData_over(true) drops that trailing row from the count.
 * Every row is inflated fresh, and deal images come only from the shared ImageCache map.
 */
package com.belnevik.android.v1.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevik.android.v1.R;
import com.belnevik.android.v1.data.ImageCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteAdapter extends BaseAdapter {

	private JSONObject site;
	private JSONArray siteList;
	private LayoutInflater inflater;
	/**
	 * When true, the trailing loading row is left out of getCount.
	 */
	private boolean data_over;

	public SiteAdapter(Context context, JSONObject site, JSONArray siteList,
			boolean data_over) {
		this.site = site;
		this.siteList = siteList;
		inflater = LayoutInflater.from(context);
		this.data_over = data_over;
	}

	public void setData_over(boolean data_over) {
		this.data_over = data_over;
	}

	@Override
	public int getCount() {
		// Row 0 is the site header and index i of siteList is row i + 1; the extra +1 when
		// data_over is false is the listprocess row. Example: 3 deals give 5 rows while loading
		// and 4 after.
		return data_over ? siteList.length() + 1 : siteList.length() + 2;
	}

	@Override
	public Object getItem(int position) {

		// Returns null for the header (position 0), for the loading row (position length + 1) and
		// for an entry that cannot be read.
		if (position > 0 && siteList.length() != position - 1) {
			try {
				return siteList.get(position - 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The header, the loading row and entries whose id cannot be read as a long all get id 0.
		if (position > 0 && siteList.length() != position - 1) {
			try {
				return ((JSONObject) siteList.get(position - 1)).getLong("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView;
		// convertView is never reused, so each call inflates a new row; a missing JSON key stops
		// the header fill at that point, leaving later fields at their layout defaults.
		if (position == 0) {
			rowView = inflater.inflate(R.layout.siteinfo, null);
			TextView site_name = (TextView) rowView
					.findViewById(R.id.site_name);
			TextView phone = (TextView) rowView.findViewById(R.id.phone);
			TextView domain = (TextView) rowView.findViewById(R.id.domain);
			try {
				site_name.setText(site.getString("name"));
				phone.setText(site.getString("kefu"));
				domain.setText(site.getString("domain"));

				int rank = site.getInt("rank");
				ImageView star_1 = (ImageView) rowView
						.findViewById(R.id.start_1);
				ImageView star_2 = (ImageView) rowView
						.findViewById(R.id.start_2);
				ImageView star_3 = (ImageView) rowView
						.findViewById(R.id.start_3);
				ImageView star_4 = (ImageView) rowView
						.findViewById(R.id.start_4);
				ImageView star_5 = (ImageView) rowView
						.findViewById(R.id.start_5);
				// rank counts half steps: the first rank/2 stars get star_1, an odd rank gives the
				// next star star_3, and the rest keep the layout image. Example: rank 7 sets stars
				// 1 to 3 to star_1 and star 4 to star_3.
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
		} else if (position - 1 == siteList.length()) {
			rowView = inflater.inflate(R.layout.listprocess, null);
		} else {
			View tuanListView = inflater.inflate(R.layout.tuan, null);
			try {
				JSONObject tuan_info = siteList.getJSONObject(position - 1);

				ImageView tuan_image = (ImageView) tuanListView
						.findViewById(R.id.tuan_image);
				// The deal id replaces the image view's id, and the cache is looked up with that
				// id boxed as a Long; with no cached drawable the layout's default image stays.
				tuan_image.setId(tuan_info.getInt("id"));
				Drawable d = ImageCache.drawable_map.get(new Long(tuan_info
						.getInt("id")));
				if (d != null) {
					tuan_image.setImageDrawable(d);
				}
				TextView tuan_title = (TextView) tuanListView
						.findViewById(R.id.tuan_title);
				TextView count_down = (TextView) tuanListView
						.findViewById(R.id.count_down);
				TextView site_name = (TextView) tuanListView
						.findViewById(R.id.site_name);
				TextView price = (TextView) tuanListView
						.findViewById(R.id.price);
				TextView zhekou = (TextView) tuanListView
						.findViewById(R.id.zhekou);

				String title = tuan_info.getString("title");
				// Titles over 45 characters are cut to 40 plus "...", so a 50-character title
				// becomes 43 characters.
				if (title.length() > 45) {
					title = title.substring(0, 40) + "...";
				}
				tuan_title.setText(title);
				count_down.setText(countDown(tuan_info.getLong("end_time")));
				site_name.setText(tuan_info.getString("site_name"));
				price.setText("￥" + tuan_info.getString("team_price"));
				// A zero market price shows 0 instead of dividing, which would give Infinity or
				// NaN.
				if (tuan_info.getDouble("market_price") == 0) {
					zhekou.setText("0折");
				} else {
					// The ratio times 10 is turned into text and cut to 4 characters: 29.9 over 99
					// gives 3.0202..., shown as 3.02, while 39 over 100 gives 3.9 unchanged.
					String zk = tuan_info.getDouble("team_price")
							/ tuan_info.getDouble("market_price") * 10 + "";
					if (zk.length() > 4) {
						zk = zk.substring(0, 4) + "折";
					} else {
						zk = zk + "折";
					}
					zhekou.setText(zk);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			rowView = tuanListView;
		}

		return rowView;
	}

	/**
	 * Formats the time left until end_time, compared in seconds with the current clock, as days,
	 * hours and minutes; leftover seconds are dropped. Example: 90061 seconds left gives 1 day, 1
	 * hour and 1 minute.
	 */
	private String countDown(long end_time) {
		long now_time = System.currentTimeMillis() / 1000;
		StringBuffer countDown = new StringBuffer();
		if (end_time > now_time) {
			long interval = end_time - now_time;
			// Strict comparisons mean exactly 86400 seconds shows 0 days and 24 hours, and exactly
			// 60 seconds shows 0 minutes.
			if (interval > 24 * 3600) {
				countDown.append(interval / (24 * 3600) + "天");
				interval = interval % (24 * 3600);
			} else {
				countDown.append("0天");
			}

			if (interval > 3600) {
				countDown.append(interval / 3600 + "小时");
				interval = interval % 3600;
			} else {
				countDown.append("0小时");
			}

			if (interval > 60) {
				countDown.append(interval / 60 + "分钟");
			} else {
				countDown.append("0分钟");
			}

		} else {
			// An end_time at or before now gives the fixed ended text instead.
			countDown.append("团购已经结束");
		}

		return countDown.toString();
	}

}
