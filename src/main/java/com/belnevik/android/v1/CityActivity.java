/*
 * Lets the user pick a city from DataPool.cityList, with a side list of letters that jumps the
 * city list to each letter's block. index_num is filled by getIndexData while initView builds the
 * letter adapter, so its entries line up one to one with the letters shown. Picking a city saves
 * it, returns it to the caller and sets DataPool flags.
 */
package com.belnevik.android.v1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.belnevik.android.v1.adapter.CityAdapter;
import com.belnevik.android.v1.data.DataPool;

import java.util.ArrayList;
import java.util.List;

public class CityActivity extends Activity {

	private Button bt_back;
	private ListView city_list;		//城市列表
	private ListView index_list;	//索引表
	
	/**
	 * Row offsets into the city list, one per letter in the index list and in the same order, so a
	 * letter's position picks its offset directly.
	 */
	List<Integer> index_num = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosecity);
		
		index_num = new ArrayList<Integer>();
		
		findView();
		initView();
	}

	private void findView(){
		bt_back = (Button)findViewById(R.id.bt_back);
		city_list = (ListView)findViewById(R.id.city_list);
		index_list = (ListView)findViewById(R.id.index_list);
	}
	
	private void initView(){
		
		//返回按钮点击事件处理
		bt_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back reports RESULT_CANCELED, so the caller gets no city.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		CityAdapter cityAdapter = new CityAdapter(this);	//城市列表适配器
		city_list.setAdapter(cityAdapter);		//加载城市列表
		city_list.setVerticalScrollBarEnabled(false);		//去除滚动条
		
		//城市列表监听事件
		city_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				
				//捕获当前城市名字，并保存为全局静态变量
				String city_name = ((CityAdapter)city_list.getAdapter()).getItem(position).toString();
				// Names of one character or less are ignored: the screen stays open and no result
				// is set.
				if(city_name.length()>1){
					DataPool.city = city_name;
					DataPool.getSharedData(CityActivity.this).edit().putString("CITY_NAME", city_name).commit();
					Intent i = new Intent();
					i.putExtra("city_name", city_name);
					setResult(Activity.RESULT_OK,i);
					
					// These DataPool flags are only written here, after the name has been saved to
					// DataPool and the shared preferences.
					DataPool.city_data_status = 2;
					DataPool.isGetSiteList = false;
					DataPool.city_change = true;
					finish();
				}
			}
			
		});
		
		//加载索引表
		ArrayAdapter<String> indexAdapter = new ArrayAdapter<String>(this,R.layout.cityindex,getIndexData());
		index_list.setAdapter(indexAdapter);		
		index_list.setVerticalScrollBarEnabled(false);
		index_list.setDividerHeight(0);
		//索引表上添加监听事件
		index_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int index = index_num.get(position);
				city_list.setSelectionFromTop(index, 0);		//城市列表转去对应位置
			}
		});
	}
	
	private List<String> getIndexData(){
		
		List<String> data = new ArrayList<String>();
		int sum_num = 0;
		// Scans characters '@' through 'Z' in order. Each letter found takes its city count plus
		// one row, so with 3 cities under A and 2 under B, A starts at row 0, B at row 4 and the
		// next letter at row 7.
		for(int i=64;i<91;i++){
			if(DataPool.cityList.containsKey((char)i)){
				data.add(""+(char)i);
				index_num.add(sum_num);
				sum_num += DataPool.cityList.get((char)i).size()+1;
			}
		}
		
		return data;
	}
	
}
