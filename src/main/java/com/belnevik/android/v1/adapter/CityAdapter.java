/*
 * Presents the letter-indexed city map in DataPool as one flat list: each key from '@' through 'Z'
 * that has a list adds a header row holding that letter, followed by its city rows. getCount and
 * getItem walk the same key range in the same order, so row numbers agree as long as cityList is
 * unchanged between calls.
 */
package com.belnevik.android.v1.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnevik.android.v1.data.DataPool;

import java.util.ArrayList;

public class CityAdapter extends BaseAdapter {
	
	private Context context;
	
	public CityAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return getListNum();
	}

	@Override
	public Object getItem(int position) {
		return getItemContent(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		String name = getItemContent(position);
		// Rows shorter than two characters are drawn as non-clickable section headers, which
		// covers the one-letter headers and the empty string returned for a position past the end.
		if(name.length()<2) {
			if(position==0) {
				name="热门城市";
			}
			layout.setBackgroundColor(0xff666699);
			layout.setClickable(false);
			text.setTextSize(18);
			text.setPadding(20,0,0,0);
			text.setTextColor(0xffffffff);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			text.setLayoutParams(params);
		} else {
			text.setTextSize(20);
			text.setPadding(20,10,0,10);
			text.setTextColor(0xff000000);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			text.setLayoutParams(params);
		}
		text.setText(name);
		layout.addView(text);
		return layout;
	}

	private int getListNum() {
		int city_num = 0;
		int index_num = 0;
		for(int i=64; i<91; i++) {
			ArrayList<String> list = DataPool.cityList.get((char)i);
			if(list!=null) {
				city_num += list.size();
				index_num++;
			}
		}
		return city_num+index_num;
	}
	
	private String getItemContent(int position) {
		String city_name = "";
		int city_num = 0;
		int index_num = 0;
		for(int i=64; i<91; i++) {
			ArrayList<String> list = DataPool.cityList.get((char)i);
			if(list!=null) {
				city_num += list.size();
				index_num++;
				if(city_num+index_num>position) {
					// Example: '@' with 3 cities then 'A' with 2 gives rows @,c0,c1,c2,A,a0,a1.
					// For position 4 the sum reaches 7 at 'A' and 7-2 equals 5, so the header is
					// returned, while position 5 maps to list index 5-5=0.
					if(city_num+index_num-list.size()==position+1) {
						city_name = String.valueOf((char)i);
						break;
					}
					city_name = list.get(position-(city_num+index_num-list.size()));
					break;
				}
			}
		}
		return city_name;
	}
}
