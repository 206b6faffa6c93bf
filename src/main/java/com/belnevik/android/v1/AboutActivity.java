package com.belnevik.android.v1;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.util.ConnectUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends Activity {

	private Button bt_back;		//返回按钮
	
	private String aboutInfo = "";
	private TextView about138;
	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			case 1:
				about138.setText("\t"+aboutInfo);
				break;
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		bt_back = (Button)findViewById(R.id.bt_back);
		about138 = (TextView)findViewById(R.id.about138);
		
		bt_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		getAboutInfo();
	}
	
	/**
	 * Fetches the about text on a worker thread. An empty, "[]" or unreadable response falls back
	 * to the cached "ABOUT" value or a default text, and a parsed response refreshes that cache.
	 */
	private void getAboutInfo(){
		
		new Thread(new Runnable() {
			public void run() {
				
				String url = "http://api.deals.example/mobile/goods_api/getAboutInfo";
				String result = ConnectUtil.getResponseFromWeb(url);
				if(result.equals("") || result.equals("[]")){
					aboutInfo = DataPool.getSharedData(AboutActivity.this).getString("ABOUT", "暂时没有关于团购盒子的信息");
				}else{
					try {
						JSONObject about = new JSONObject(result);
						aboutInfo = about.getString("about");
						DataPool.getSharedData(AboutActivity.this).edit().putString("ABOUT", aboutInfo).commit();
					} catch (JSONException e) {
						e.printStackTrace();
						aboutInfo = DataPool.getSharedData(AboutActivity.this).getString("ABOUT", "暂时没有关于团购盒子的信息");
					}
				}
				
				// The TextView is only updated on the UI thread through message 1. After a
				// JSONException it shows the cached or default text too.
				handler.sendEmptyMessage(1);
			}
		}).start();
		
	}
	
}
