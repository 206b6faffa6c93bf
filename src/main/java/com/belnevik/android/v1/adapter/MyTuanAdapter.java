/*
 * Shows one page of deal entries from a JSON array, plus the controls to move between pages. The
 * first page (page_index 0) has the entries and one trailing row, and later pages also get a
 * leading page-switch row, so entry i sits at row i+1. The trailing row is a progress view until
 * setData_over(true) marks that no more data is coming. After that it becomes the page-switch row,
 * whose buttons ask the hosting MyTuanListActivity for the neighbouring page and empty the shared
 * image cache.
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

import com.belnevik.android.v1.MyTuanListActivity;
import com.belnevik.android.v1.R;
import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.data.ImageCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTuanAdapter extends BaseAdapter {

	private JSONArray tuanList;
	private LayoutInflater inflater;
	private Context context;
	private int page_index;
	private boolean data_over;

	public MyTuanAdapter(Context context, JSONArray tuanList, int page_index) {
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
		if (page_index == 0) {
			return tuanList.length() + 1;
		}
		// Example: page 2 with 20 entries gives 22 rows, where 0 is the page-switch row and 21 is
		// the trailing row.
		return tuanList.length() + 2;
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		try {
			if (page_index == 0) {
				if (position != tuanList.length()) {
					o = tuanList.get(position);
				}
			} else {
				// On later pages the first and last rows carry no entry and return null, while
				// other rows shift back by one.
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
		// Non-entry rows keep id 0. A JSONException, such as an entry without an id, falls back to
		// the row position.
		long l = 0;
		try {
			if (page_index == 0) {
				if (position != tuanList.length()) {
					l = ((JSONObject) tuanList.get(position)).getLong("id");
				}
			} else {
				if (position != 0 && position != tuanList.length() + 1) {
					l = ((JSONObject) tuanList.get(position - 1)).getLong("id");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			l = position;
		}
		return l;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (page_index == 0) { // 第一页
			if (position == tuanList.length()) {
				if (data_over) { // 后面没有后台数据
					return getPageDevideView();
				} else {
					View processView = inflater.inflate(R.layout.listprocess,
							null);
					return processView;
				}
			} else {
				return getListView(position);
			}
		} else { // 后面的页
			if (position == 0) {
				return getPageDevideView();
			} else if (position == tuanList.length() + 1) {
				if (data_over) {
					return getPageDevideView();
				} else {
					View processView = inflater.inflate(R.layout.listprocess,
							null);
					return processView;
				}
			} else {
				return getListView(position - 1);
			}
		}
	}

	public View getPageDevideView() {
		View pageDevideView = inflater.inflate(R.layout.page_devide, null);
		Button pre_page = (Button) pageDevideView.findViewById(R.id.pre_page);
		Button next_page = (Button) pageDevideView.findViewById(R.id.next_page);
		if (page_index == 0) { // 第一页没有上一页的按钮
			pre_page.setVisibility(View.GONE);
		}

		// 不足一页数据没有下一页按钮
		if (tuanList.length() < DataPool.PAGE_NUM) {
			next_page.setVisibility(View.GONE);
		}

		// The context must be a MyTuanListActivity, or the click throws a ClassCastException. The
		// image cache is cleared after the new page is requested.
		pre_page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MyTuanListActivity) context).getPage(page_index - 1);
				ImageCache.drawable_map.clear();
			}
		});

		next_page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MyTuanListActivity) context).getPage(page_index + 1);
				ImageCache.drawable_map.clear();
			}
		});
		return pageDevideView;
	}

	private View getListView(int position) {
		View tuanListView = inflater.inflate(R.layout.tuan, null);
		try {
			JSONObject tuan_info = tuanList.getJSONObject(position);
			ImageView tuan_image = (ImageView) tuanListView
					.findViewById(R.id.tuan_image);

			// The image view takes the deal id as its view id. It is filled right away only if a
			// drawable for that id is already cached under a Long key.
			tuan_image.setId(tuan_info.getInt("id"));
			Drawable d = ImageCache.drawable_map.get(new Long(tuan_info
					.getInt("id")));
			if (d != null) {
				tuan_image.setImageDrawable(d);
			}

			TextView tuan_title = (TextView) tuanListView
					.findViewById(R.id.tuan_title);
			TextView site_name = (TextView) tuanListView
					.findViewById(R.id.site_name);
			TextView price = (TextView) tuanListView.findViewById(R.id.price);
			TextView zhekou = (TextView) tuanListView.findViewById(R.id.zhekou);
			String title = tuan_info.getString("title");
			if (title.length() > 45) {
				title = title.substring(0, 40) + "...";
			}
			tuan_title.setText(title);
			site_name.setText(tuan_info.getString("site_name"));
			price.setText("￥" + tuan_info.getString("team_price"));
			// A zero market price shows 0 instead of dividing. Otherwise the ratio times ten is
			// cut, not rounded, to four characters, so 20 over 30 gives 6.666... and shows 6.66.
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
}
