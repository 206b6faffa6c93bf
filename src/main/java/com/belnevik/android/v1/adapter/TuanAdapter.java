/*
 * Feeds a paged list of deals from a JSON array, with page_index deciding the row layout. Page 0
 * lists deals from row 0, while later pages start with a page navigation row. The last row is a
 * loading row until setData_over(true) turns it into another navigation row. Navigation buttons
 * call getPage on the hosting TuanListActivity with the neighbouring page index, then clear the
 * shared ImageCache drawable map that deal rows read their images from.
 */
package com.belnevik.android.v1.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevik.android.v1.R;
import com.belnevik.android.v1.TuanListActivity;
import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.data.ImageCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuanAdapter extends BaseAdapter {

	private JSONArray tuanList;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Starts false, so the last row shows the loading layout until setData_over(true) is called.
	 */
	private boolean data_over;
	private int page_index;

	public TuanAdapter(Context context, JSONArray tuanList, int page_index) {
		this.tuanList = tuanList;
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.page_index = page_index;
	}

	public void setData_over(boolean data_over) {
		this.data_over = data_over;
	}

	@Override
	public int getCount() {
		// Page 0 has deals then one footer row, and later pages add a navigation row in front.
		// Example: 20 deals give 21 rows on page 0 and 22 on page 1. data_over changes only the
		// footer's layout, not the count.
		return page_index == 0 ? tuanList.length() + 1 : tuanList.length() + 2;
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		try {
			// Non-deal rows (the footer, and on later pages the leading row) give null; deal rows
			// map to index position on page 0 and position - 1 otherwise.
			if (page_index == 0) {
				if (position != tuanList.length()) {
					o = tuanList.get(position);
				}
			} else {
				if (position != 0 && position != tuanList.length() + 1) {
					o = tuanList.get(position - 1);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		long l = 0;

		try {
			if (page_index == 0) {
				if (position != tuanList.length()) {
					l = ((JSONObject) tuanList.get(position)).getLong("id");
				}
			} else {
				if (position != 0 && position != tuanList.length() + 1) {
					l = ((JSONObject) tuanList.get(position - 1))
							.getLong("id");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Non-deal rows report 0, but an unreadable entry falls back to its position as id.
			l = position;
		}

		return l;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// On page 0 the last row is the footer; on other pages row 0 is navigation and row length
		// + 1 is the footer; all other rows are deals, shifted by one on later pages. convertView
		// is never reused.
		return page_index == 0 ? (position == tuanList.length() ? (data_over ? getPageDevideView()
				: inflater.inflate(R.layout.listprocess, null))
				: getListView(position))
				: (position == 0 ? getPageDevideView()
						: (position == tuanList.length() + 1 ? (data_over ? getPageDevideView()
								: inflater.inflate(R.layout.listprocess, null))
								: getListView(position - 1)));

	}

	public View getPageDevideView() {

		View pageDevideView = inflater.inflate(R.layout.page_devide, null);

		Button pre_page = (Button) pageDevideView.findViewById(R.id.pre_page);
		Button next_page = (Button) pageDevideView.findViewById(R.id.next_page);

		// The previous button is hidden on the first page.
		if (page_index == 0) {
			pre_page.setVisibility(View.GONE);
		}

		// A page with fewer than DataPool.PAGE_NUM deals hides the next button, so next is offered
		// only for full pages.
		if (tuanList.length() < DataPool.PAGE_NUM) {
			next_page.setVisibility(View.GONE);
		}

		// Both listeners cast context to TuanListActivity, so this adapter must be built with that
		// activity or a click throws ClassCastException; the image map is cleared after getPage
		// returns.
		pre_page.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((TuanListActivity) context).getPage(page_index - 1);
				ImageCache.drawable_map.clear();
			}
		});

		next_page.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((TuanListActivity) context).getPage(page_index + 1);
				ImageCache.drawable_map.clear();
			}
		});

		return pageDevideView;
	}

	/**
	 * Builds one deal row the same way as SiteAdapter's deal rows: the image comes from the shared
	 * cache keyed by the id as a Long, a title over 45 characters is cut to 40 plus "...", and the
	 * discount is team over market price times 10, cut to 4 characters. Example: 59 over 199 gives
	 * 2.9648..., shown as 2.96. Any exception leaves the row partly filled.
	 */
	private View getListView(int position) {
		View tuanListView = null;
		tuanListView = inflater.inflate(R.layout.tuan, null);
		try {
			JSONObject tuan_info = tuanList.getJSONObject(position);

			ImageView tuan_image = (ImageView) tuanListView
					.findViewById(R.id.tuan_image);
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
			TextView price = (TextView) tuanListView.findViewById(R.id.price);
			TextView zhekou = (TextView) tuanListView.findViewById(R.id.zhekou);

			String title = tuan_info.getString("title");
			if (title.length() > 45) {
				title = title.substring(0, 40) + "...";
			}
			tuan_title.setText(title);
			count_down.setText(countDown(tuan_info.getLong("end_time")));
			site_name.setText(tuan_info.getString("site_name"));
			price.setText("￥" + tuan_info.getString("team_price"));
			// A zero market price shows 0 rather than dividing.
			if (tuan_info.getDouble("market_price") == 0) {
				zhekou.setText("0折");
			} else {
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
		return tuanListView;
	}

	/**
	 * Shows the time left until end_time, in seconds, as whole days, hours and minutes. The tests
	 * are strict, so 3600 seconds shows 0 days, 0 hours and 60 minutes; an end_time at or before
	 * now shows the ended text.
	 */
	private String countDown(long end_time) {
		long now_time = System.currentTimeMillis() / 1000;
		StringBuffer countDown = new StringBuffer();
		if (end_time > now_time) {
			long interval = end_time - now_time;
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
			countDown.append("团购已经结束");
		}

		return countDown.toString();
	}

}
