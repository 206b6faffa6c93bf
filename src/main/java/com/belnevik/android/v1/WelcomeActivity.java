/*
 * Startup screen that stores the screen metrics and the device id in static DataPool fields, then
 * shows a no-network dialog, shows a first-run settings dialog when not on wifi, or starts loading
 * data. Loading runs on worker threads: an optional auto-login, then the city list from the server
 * or from SharedPreferences, then a lookup of this device's city. The lookup thread posts message
 * 1 to the handler, which may adopt that city and then opens MainActivity on the UI thread. The
 * local-list path can post message 0 to show the network dialog instead, and a launch that finds
 * no list anywhere stays on this screen.
 */
package com.belnevik.android.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.util.ConnectUtil;
import com.belnevik.android.v1.util.FileUtil;
import com.belnevik.android.v1.util.NetWorkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {
	private DisplayMetrics outMetrics;
	private TelephonyManager tm;
	/**
	 * Written by the getCityByApi worker thread and read by the handler after message 1; it stays
	 * "" when the server returns nothing usable.
	 */
	private String city_name = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.welcome);
        
		outMetrics = new DisplayMetrics();  
        Display display = getWindowManager().getDefaultDisplay();// 得到分辨率  
        display.getMetrics(outMetrics); // 获取屏幕参数  
        // These values go into static DataPool fields rather than onto this activity.
        DataPool.density = outMetrics.density;
        DataPool.width = display.getWidth();
        DataPool.height = display.getHeight();
        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Appending "" turns a null device id into the text "null" instead of null; the value is
        // later sent as "seno" by getCityByApi.
        DataPool.device_id = tm.getDeviceId() + "";
        
        // Dialog 3 only appears while FIRST_INSTALL is unset and wifi is off. Its OK button calls
        // initData, so loading starts from that button instead of from here.
        if(!NetWorkUtil.isNetworkAvailable(this)){
        	showDialog(0);
        }
        else if(!DataPool.getSharedData(this).getBoolean("FIRST_INSTALL", false) && !NetWorkUtil.isWifiAvailable(this)){
        	showDialog(3);		//first launch and not on wifi
        }
        else{
        	initData();	//get the data and  connect the mainActivity
        }
    }
	
	/**
	 * The Handler is built on the UI thread with the activity, so worker threads post here
	 * whenever they need to show a dialog or start an activity.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:
					showDialog(0);
					break;
				case 1:
					// The looked-up name replaces new_city only if it equals a value in
					// DataPool.allCity, so an empty or unknown name leaves new_city unchanged.
					if(WelcomeActivity.this.contain(WelcomeActivity.this.city_name)){
						DataPool.new_city = WelcomeActivity.this.city_name;
					}
					// Status 1 is set by initData when no CITY_NAME was saved, so only a launch
					// without a saved city adopts and saves the looked-up one.
					if(DataPool.city_data_status==1 && !DataPool.new_city.equals("")){
						DataPool.city = DataPool.new_city;
						DataPool.city_data_status = 0;
						DataPool.getSharedData(WelcomeActivity.this).edit().putString("CITY_NAME", DataPool.city).commit();
					}
					Intent i = new Intent(WelcomeActivity.this, MainActivity.class);
			        WelcomeActivity.this.startActivity(i);
			        WelcomeActivity.this.finish();
					break;
			}
		}
	};
	
	/**
	 * Message 1 is also sent after an empty reply or a JSON error, so startup moves on to
	 * MainActivity with city_name still "" in those cases.
	 */
	private void getCityByApi(){
		(new Thread(new Runnable(){
			public void run(){
				HashMap<String, String> datas = new HashMap<String, String>();
				datas.put("seno", DataPool.device_id);
				String city_list = ConnectUtil.postToServer("http://api.groupbuy.example/mobile/goods_api/getCity", datas);
				try{
					if(!city_list.equals("[]") && !city_list.equals("")){
						JSONObject city_json = new JSONObject(city_list);
						city_name = city_json.getString("city");
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
				handler.sendEmptyMessage(1);
			}
		})).start();
	}
	
	/**
	 * The login thread and the city list thread run in parallel, and nothing waits for the login
	 * before MainActivity opens.
	 */
	private void initData(){
		FileUtil.initImageCache(this);
		if(DataPool.getSharedData(this).getInt("AUTO_LOGIN", 0)==1){
			final String username = DataPool.getSharedData(this).getString("USERNAME", "");
			final String password = DataPool.getSharedData(this).getString("PASSWORD", "");
			HashMap<String, String> datas = new HashMap<String, String>();
			datas.put("username", username);
			datas.put("password", password);
			doLogin(datas);
		}
		DataPool.city = DataPool.getSharedData(this).getString("CITY_NAME", "");
		if(DataPool.city.equals("")) DataPool.city_data_status = 1;
		getCityList();
	}
	
	/**
	 * The user fields are filled only when the reply carries an id above 0. An empty reply, an id
	 * of 0 or less, or a JSON error leaves them as they were, and nothing is reported.
	 */
	private void doLogin(final HashMap<String, String> datas){
		(new Thread(new Runnable(){
			public void run(){
				String response = ConnectUtil.postToServer("http://api.groupbuy.example/mobile/user_api/login", datas);
				JSONObject json;
				try{
					if(!response.equals("[]") && !response.equals("")){
						json = new JSONObject(response);
						int id = json.getInt("id");
						if(id>0){
							DataPool.USER_ID = id;
							DataPool.user_name = datas.get("username");
							DataPool.del_key = json.getString("key");
						}
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		})).start();
	}
	
	/**
	 * This is the start of the chain list, then city lookup, then MainActivity. Each step runs on
	 * this worker thread, and the handler is reached only at the end.
	 */
	private void getCityList(){
		(new Thread(new Runnable(){
			public void run(){
				String city_list = ConnectUtil.getResponseFromWeb("http://api.groupbuy.example/mobile/goods_api/getCityList");
				DataPool.cityList.clear();	//a launch in a process still alive lists each city once
				if(!city_list.equals("") && !city_list.equals("[]")){
					saveCityList(city_list);
				}
				else{
					getCityListFromLocal();
					if(DataPool.cityList.isEmpty()) return;	//no list anywhere: dialog 0 stays up
				}
				getCityByApi();	//must run after the city list is loaded
			}
		})).start();
	}
	
	/**
	 * The raw hot and all objects are cached under HOT_CITY and ALL_CITY so that
	 * getCityListFromLocal can rebuild the list offline. cityList then maps '@' to the hot names
	 * and each letter to the names from all whose keys start with it.
	 */
	private void saveCityList(String city_list){
		try {
			JSONObject list_json = new JSONObject(city_list);
			JSONObject hot_json = (JSONObject)list_json.get("hot");
			JSONObject all_json = (JSONObject)(list_json.get("all"));
			DataPool.getSharedData(this).edit().putString("HOT_CITY", hot_json+"").commit();
			DataPool.getSharedData(this).edit().putString("ALL_CITY", all_json+"").commit();
			
			ArrayList<String> hot_city_name = new ArrayList<String>();
			Iterator<String> hot_it = hot_json.keys();
			while(hot_it.hasNext()){
				hot_city_name.add(hot_json.getString(hot_it.next()));
			}
			DataPool.cityList.put('@', hot_city_name);
			
			if(all_json.length()>0){
				DataPool.allCity = all_json;
				Iterator<String> all_it = all_json.keys();
				while (all_it.hasNext()) {
					String key_name = all_it.next();
					// Subtracting 32 turns an ASCII lowercase first letter into uppercase. For
					// example, a key starting with 'a' (97) files its name under 'A' (65).
					char index = (char)(key_name.charAt(0) - 32);
					if(DataPool.cityList.get(index)!=null){
						DataPool.cityList.get(index).add(all_json.getString(key_name));
					}
					else{
						ArrayList<String> char_city_name = new ArrayList<String>();
						char_city_name.add(all_json.getString(key_name));
						DataPool.cityList.put(index, char_city_name);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This builds the same map as saveCityList but from the saved strings. When either string is
	 * still the "[]" default, it posts message 0 instead, so the network dialog is shown.
	 */
	private void getCityListFromLocal(){
		String hot_str = DataPool.getSharedData(this).getString("HOT_CITY", "[]");
		String all_str = DataPool.getSharedData(this).getString("ALL_CITY", "[]");
		if(!hot_str.equals("[]") && !all_str.equals("[]")){
			try {
				JSONObject hot_json = new JSONObject(hot_str);
				JSONObject all_json = new JSONObject(all_str);
				
				ArrayList<String> hot_city_name = new ArrayList<String>();
				Iterator<String> hot_it = hot_json.keys();
				while(hot_it.hasNext()){
					hot_city_name.add(hot_json.getString(hot_it.next()));
				}
				DataPool.cityList.put('@', hot_city_name);
				
				if(all_json.length()>0){
					DataPool.allCity = all_json;
					Iterator<String> all_it = all_json.keys();
					while (all_it.hasNext()) {
						String key_name = all_it.next();
						char index = (char)(key_name.charAt(0) - 32);
						if(DataPool.cityList.get(index)!=null){
							DataPool.cityList.get(index).add(all_json.getString(key_name));
						}
						else{
							ArrayList<String> char_city_name = new ArrayList<String>();
							char_city_name.add(all_json.getString(key_name));
							DataPool.cityList.put(index, char_city_name);
						}
					}
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * The check compares against the values of allCity (the names), not its keys. A JSON error on
	 * one entry is logged and the scan goes on.
	 */
	private boolean contain(String city_name) {
		Iterator<String> it = DataPool.allCity.keys();
		while (it.hasNext()) {
			try {
				if(city_name.equals(DataPool.allCity.getString(it.next())))
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Ids 0 and 3 are the ones this activity passes to showDialog; any other id returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
			case 0:
				builder.setTitle("提示");
				builder.setMessage("您的手机网络现在不可用，请点击确定按钮检测网络的状态" +
						"，确保网络可用，然后重新启动团购盒子客户端");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opening the wireless settings also finishes this activity, so the user
						// has to start the app again afterwards.
						Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			            startActivity(intent);
			            WelcomeActivity.this.finish();
					}
				});	
				
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						WelcomeActivity.this.finish();
					}
				});
				dialog = builder.create();
				break;
			case 3:
				builder.setTitle("提示");
				View view = LayoutInflater.from(this).inflate(R.layout.setnotwifi, null);
				RelativeLayout bt_show_img = (RelativeLayout) view.findViewById(R.id.bt_show_img);
				final CheckBox is_show_img = (CheckBox) view.findViewById(R.id.is_show_img);
				RelativeLayout bt_show_detail = (RelativeLayout) view.findViewById(R.id.bt_show_detail);
				final CheckBox is_show_detail = (CheckBox) view.findViewById(R.id.is_show_detail);
				bt_show_img.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(is_show_img.isChecked()) is_show_img.setChecked(false);
						else is_show_img.setChecked(true);
					}
				});
				bt_show_detail.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(is_show_detail.isChecked()) is_show_detail.setChecked(false);
						else is_show_detail.setChecked(true);
					}
				});
				builder.setView(view);
				// Because the dialog cannot be cancelled, Back cannot skip it, and OK is the only
				// way on to initData.
				builder.setCancelable(false);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A checked box saves 0 and an unchecked box saves 1 for both SHOW_IMG and
						// SHOW_DETAIL.
						if(is_show_img.isChecked()) DataPool.getSharedData(WelcomeActivity.this).edit().putInt("SHOW_IMG", 0).commit();
						else  DataPool.getSharedData(WelcomeActivity.this).edit().putInt("SHOW_IMG", 1).commit();
						if(is_show_detail.isChecked()) DataPool.getSharedData(WelcomeActivity.this).edit().putInt("SHOW_DETAIL", 0).commit();
						else DataPool.getSharedData(WelcomeActivity.this).edit().putInt("SHOW_DETAIL", 1).commit();
						// Setting FIRST_INSTALL to true keeps onCreate from showing this dialog on
						// later launches, even when wifi is off.
						DataPool.getSharedData(WelcomeActivity.this).edit().putBoolean("FIRST_INSTALL", true).commit();
						WelcomeActivity.this.initData();
					}
				});
				dialog = builder.create();
				break;
		}
		return dialog;
	}
}
