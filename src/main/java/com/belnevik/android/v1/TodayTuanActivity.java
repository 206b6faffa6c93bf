/*
 * Home screen that lets the user browse group-buy deals by category or browse recommended sites,
 * or search either one by keyword, and then opens the matching list screen. The tab value
 * user_intent (1 for group-buy, 2 for sites) decides which row is visible. Category buttons pass
 * it unchanged to intent_to, while the search button adds 2 to it. The site list is fetched on a
 * worker thread that stores the parsed array in siteList and posts FILL_SITE or LOAD_DATA_ERROR to
 * handler, which builds the site buttons on the UI thread. Static state in DataPool (city,
 * city_data_status, isGetSiteList) is shared with other screens and checked again on every
 * onResume.
 */
package com.belnevik.android.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.util.ConnectUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * 首页
 * 分搜索团购和搜索网站两种
 */
public class TodayTuanActivity extends Activity{
	
	/**
	 * The six category buttons set cat to 1, 2, 3, 4, 5 and 9 before leaving the screen.
	 */
	private Button sift,search_bt1,search_bt2,bt_search,cat_bt1,cat_bt2,cat_bt3,cat_bt4,cat_bt5,cat_bt6;//search_bt1,团购，search_bt2,网站
	private EditText search_text;
	private TextView city_name;
	private LinearLayout main_layout,cat_layout,process_bar;//缓冲条
	/**
	 * Written by the loader thread before it posts FILL_SITE, then read by handler on the UI
	 * thread.
	 */
	private JSONArray siteList;
	private HorizontalScrollView scroll_site;
	
	private String keywords;
	/**
	 * user_intent is 1 for the group-buy tab and 2 for the site tab, and it doubles as the code
	 * given to intent_to; cat holds the category picked last and is sent only with CAT_LIST.
	 */
	private int user_intent,cat;
	/**
	 * A Handler built without a looper binds to the thread that creates it, here the main thread
	 * during construction, so handleMessage may touch views.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				case DataPool.FILL_SITE://站点列表已加载
					fillSiteList(siteList);
					break;
				case DataPool.LOAD_DATA_ERROR://站点列表加载失败，下次进入网站选项时重新加载
					// Clearing the flag lets the next switchCat(2), or onResume while the site tab
					// is showing, start a new load.
					DataPool.isGetSiteList = false;
					process_bar.setVisibility(View.GONE);
					Toast.makeText(TodayTuanActivity.this, "网络故障，获取数据失败，请重试！", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
			
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.todaytuan);
		
		// Starts on the group-buy tab; switchCat is not called, so tab backgrounds and visibility
		// come from the layout until a tab is tapped.
		user_intent = 1;
		// An empty array keeps siteList non-null before any load finishes.
		siteList = new JSONArray();
		
		findView();
		initView();
	}
	
	@Override
	public void onResume() {
		//判断当前城市是否有改变
		city_name.setText(DataPool.city);
		
		// Status 1 asks the user to pick a city; status 2 means city data arrived, and it is reset
		// to 0 so it is handled only once.
		if(DataPool.city_data_status == 1){
			//提示用户选择城市
			showDialog(DataPool.CHANGE_CITY);
		}else if(DataPool.city_data_status == 2){
			//有城市数据
			city_name.setText(DataPool.city);
			DataPool.city_data_status = 0;
		}
		
    	//判断，如果当前城市没有站点信息，就必须先加载
		if(!DataPool.isGetSiteList && user_intent==2){
			//加载之前
			process_bar.setVisibility(View.VISIBLE);
			// Reached when the site tab is still showing but no list is loaded, for example after
			// a failed load followed by a trip to another screen.
			getSiteList();
			// The flag is set as soon as loading starts, not when it succeeds, so neither this nor
			// switchCat starts a second load; a failed load clears it again.
			DataPool.isGetSiteList = true;
		}
		
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Must run after setContentView, because every view is looked up in the todaytuan layout.
	 */
	private void findView(){
		city_name = (TextView) findViewById(R.id.title);
		sift = (Button) findViewById(R.id.sift);
		search_bt1 = (Button) findViewById(R.id.search_bt1);
		search_bt2 = (Button) findViewById(R.id.search_bt2);
		search_text = (EditText) findViewById(R.id.search);
		bt_search = (Button) findViewById(R.id.bt_search);
		cat_layout = (LinearLayout) findViewById(R.id.cat_layout);
		scroll_site = (HorizontalScrollView) findViewById(R.id.scroll_site);
		process_bar = (LinearLayout) findViewById(R.id.process_bar);
		main_layout = (LinearLayout) findViewById(R.id.main_layout);
		cat_bt1 = (Button) findViewById(R.id.cat_button1);
		cat_bt2 = (Button) findViewById(R.id.cat_button2);
		cat_bt3 = (Button) findViewById(R.id.cat_button3);
		cat_bt4 = (Button) findViewById(R.id.cat_button4);
		cat_bt5 = (Button) findViewById(R.id.cat_button5);
		cat_bt6 = (Button) findViewById(R.id.cat_button6);
	}
	
	/**
	 * Needs the fields that findView filled; each listener reads user_intent when it is clicked,
	 * not when it is wired, so later tab switches take effect.
	 */
	private void initView(){
		city_name.setText(DataPool.city);//当前城市
		
		sift.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//切换城市界面
				Intent i = new Intent(TodayTuanActivity.this,CityActivity.class);
				startActivityForResult(i, DataPool.GET_CITY); //---将会跳转到CityActivity
			}
		});
			
		search_bt1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchCat(1);
			}
		});
		
		search_bt2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchCat(2);
			}
		});
		
		bt_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Appending "" turns the Editable into a String; whitespace-only text is not
				// treated as empty.
				keywords = search_text.getText()+"";
        		
        		// On non-empty input, user_intent+2 maps tab 1 to 3 and tab 2 to 4, and intent_to
        		// matches that value against its DataPool case constants.
        		if(keywords.equals("")){
        			keywords = null;//清空关键字
        			//弹出提示
        			Toast.makeText(TodayTuanActivity.this, "您还没有输入相关搜索内容！", Toast.LENGTH_LONG).show();
        		}
        		else{
        			//进行查询
        			intent_to(user_intent+2);
        		}
			}
		});
		
		cat_bt1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//当前分类
				cat = 1;
				//intent出去
				intent_to(user_intent);
			}
		});
		
		cat_bt2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cat = 2;
				intent_to(user_intent);
			}
		});
		
		cat_bt3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cat = 3;
				intent_to(user_intent);
			}
		});
		
		cat_bt4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cat = 4;
				intent_to(user_intent);
			}
		});
		
		cat_bt5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cat = 5;
				intent_to(user_intent);
			}
		});
		
		cat_bt6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cat = 9;
				intent_to(user_intent);
			}
		});
	}
	
	/**
	 * The tapped tab gets search_tab and the other gets search_tab_on. On the site tab, the list
	 * is only fetched if DataPool says none is loaded; otherwise the existing buttons are shown.
	 */
	public void switchCat(int user_intent){
		
		// The parameter hides the field, so this. is what stores the chosen tab.
		this.user_intent = user_intent;
		
		switch(user_intent){
			case 1://团购选项
				search_bt1.setBackgroundResource(R.drawable.search_tab);
				search_bt2.setBackgroundResource(R.drawable.search_tab_on);
				cat_layout.setVisibility(View.VISIBLE);
				scroll_site.setVisibility(View.GONE);
				process_bar.setVisibility(View.GONE);
				break;
			case 2://网站选项
				search_bt1.setBackgroundResource(R.drawable.search_tab_on);
				search_bt2.setBackgroundResource(R.drawable.search_tab);
				cat_layout.setVisibility(View.GONE);

				// scroll_site is not shown on this path; fillSiteList shows it once the data
				// arrives.
				if(!DataPool.isGetSiteList){
					process_bar.setVisibility(View.VISIBLE);
					//加载之前
					getSiteList();
					DataPool.isGetSiteList = true;
				}else{
					scroll_site.setVisibility(View.VISIBLE);
				}
				
				break;
		}
	}
	
	/**
	 * Lays out buttons two per vertical column: each even index opens a new column holding its
	 * button, and the next odd index adds the second button and appends the column to main_layout.
	 * With 5 sites the columns are [0,1], [2,3], [4], and the last one is appended by the early
	 * break.
	 */
	public void fillSiteList(JSONArray siteList){
		
		process_bar.setVisibility(View.GONE);
		// The group-buy tab may be showing again by the time the list arrives.
		if(user_intent == 2) scroll_site.setVisibility(View.VISIBLE);
		
		// Drops columns from an earlier load so a reload does not duplicate buttons.
		main_layout.removeAllViews();
		//建立列参数
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout tempLayout = null;
		
		//分行
		for(int i=0;i<siteList.length();i++){
			if(i%2 == 0){
				tempLayout = new LinearLayout(this);
				tempLayout.setOrientation(LinearLayout.VERTICAL);
				
				tempLayout.setLayoutParams(params);
				
				LinearLayout button_layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.sitelist_index, null);
				//210是该Layout的宽度，为了让左右间距均等，所以要算一下
				button_layout.setPadding((int)((DataPool.width - 210)/4/DataPool.density), 0, 0, 40);
				
				Button button = (Button) button_layout.findViewById(R.id.button_site);
				
				try {
					
					String name = siteList.getJSONObject(i).getString("name");
					//规定长度为3，少于3的不作改动，大于3的会分行
					if(name.length() > 3){
						name = name.substring(0,name.length()/2) + "\n" + name.substring(name.length()/2); 
					}
					button.setText(name);
					
					//设置随机的颜色
					button.setTextColor(getRandomColor());
					
					// These final copies are captured by the listener; site_name is read again so
					// SiteActivity gets the name without the inserted newline.
					final long id = siteList.getJSONObject(i).getLong("id");
					final String site_name = siteList.getJSONObject(i).getString("name");
					
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(TodayTuanActivity.this,SiteActivity.class);
							intent.putExtra("user_intent", 1);
							intent.putExtra("id", id);//网站id
							intent.putExtra("site_name", site_name);//网站名称
							TodayTuanActivity.this.startActivity(intent);
						}
					});
					
				} catch (JSONException e) {
					// On a JSON error the button is still added, but with neither the site's text
					// nor a click listener.
					e.printStackTrace();
				}
				
				//加入布局
				tempLayout.addView(button_layout);
				
				//如果到头了，就不用剩下一格了
				if(i == siteList.length()-1){
					// An odd-length list ends on an even index, so this single-button column has
					// to be added here because no odd step follows.
					main_layout.addView(tempLayout);
					break;
				}
			}else{
				
				// tempLayout is never null here, because index i-1 was even and created it.
				LinearLayout button_layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.sitelist_index, null);
				//210是该Layout的宽度，为了让左右间距均等，所以要算一下
				button_layout.setPadding((int)((DataPool.width - 210)/4/DataPool.density), 0, 0, 0);
				
				Button button = (Button) button_layout.findViewById(R.id.button_site);
				
				try {
					
					String name = siteList.getJSONObject(i).getString("name");
					//规定长度为3，少于3的不作改动，大于3的会分行
					if(name.length() > 3){
						name = name.substring(0,name.length()/2) + "\n" + name.substring(name.length()/2); 
					}
					button.setText(name);
					
					//设置随机的颜色
					button.setTextColor(getRandomColor());
					
					final long id = siteList.getJSONObject(i).getLong("id");
					final String site_name = siteList.getJSONObject(i).getString("name");
					
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(TodayTuanActivity.this,SiteActivity.class);
							intent.putExtra("user_intent", 1);
							intent.putExtra("id", id);//网站id
							intent.putExtra("site_name", site_name);//网站名称
							TodayTuanActivity.this.startActivity(intent);
						}
					});
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				//加入布局
				tempLayout.addView(button_layout);
				
				//加入行
				main_layout.addView(tempLayout);
			}
			
		}
	}
	
	/**
	 * new Random() is created on every call. nextInt(6) yields 0 to 5, so one of the six cases
	 * always replaces the default black.
	 */
	private int getRandomColor(){
		Random random = new Random();
		int i = random.nextInt(6);
		int color = 0xff000000;
		switch(i){
			case 0:
				color = 0xffc50000;
				break;
			case 1:
				color = 0xffc7297e;
				break;
			case 2:
				color = 0xff356b0a;
				break;
			case 3:
				color = 0xff414141;
				break;
			case 4:
				color = 0xff187eb3;
				break;
			case 5:
				color = 0xffe74700;
				break;
		}
		
		return color;
	}
	
	private void getSiteList(){
		// Runs off the UI thread because the network call blocks; results reach the views only
		// through the handler's message FILL_SITE.
		new Thread(new Runnable() {
			public void run() {
				String url = "http://api.tuanapp.example/mobile/goods_api/getRecommendSites?";
				
				//城市
				try {
					// Without a city the URL ends in a bare "?". UTF-8 is a charset every Java
					// platform must support, so the catch is not expected to run.
					url += (DataPool.city != null ? "city="+URLEncoder.encode(DataPool.city, "UTF-8") : "");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				try {
					
					String response = ConnectUtil.getResponseFromWeb(url);
					// An empty or unreadable response is a failure (message LOAD_DATA_ERROR).
					if(!response.equals("")){
						
						// siteList is replaced before the message is sent, so handler reads the
						// new array.
						siteList = new JSONArray(response);
						handler.sendEmptyMessage(DataPool.FILL_SITE);//告诉handler站点列表可以加入了
						
					}else{
						handler.sendEmptyMessage(DataPool.LOAD_DATA_ERROR);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(DataPool.LOAD_DATA_ERROR);
				}
			}
			
		}).start();
	}
	
	//页面跳转，分类选择参数
	private void intent_to(int user_intent){
		Intent i = null;
		// Only CAT_LIST sends cat and only the two search cases send keywords; SITE_LIST opens
		// SiteActivity with user_intent 1 and no site id.
		switch(user_intent){
			case DataPool.CAT_LIST:
				i = new Intent(TodayTuanActivity.this,TuanListActivity.class);
				i.putExtra("user_intent", 1);
				i.putExtra("cat", cat);
				break;
			case DataPool.SITE_LIST:
				i = new Intent(TodayTuanActivity.this,SiteActivity.class);
				i.putExtra("user_intent", 1);
				break;
			case DataPool.SEARCH_TUAN:
				i = new Intent(TodayTuanActivity.this,TuanListActivity.class);
				i.putExtra("user_intent", 2);
				i.putExtra("keywords", keywords);
				break;
			case DataPool.SEARCH_SITE:
				i = new Intent(TodayTuanActivity.this,SiteActivity.class);
				i.putExtra("user_intent", 2);
				i.putExtra("keywords", keywords);
				break;
		}
		startActivity(i);
	}
	
	//接受了城市选择后，更改标题文字
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// GET_CITY is the request code both the sift button and dialog CHANGE_CITY use to open
		// CityActivity.
		if(requestCode == DataPool.GET_CITY && resultCode == RESULT_OK){
			//然后进行更改本界面标题文字
			city_name.setText(data.getStringExtra("city_name"));
		}
	}
	
	//监听按键动作
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the exit prompt and returns true, so the default back action that finishes
        // the activity does not run; other keys go to the superclass.
        boolean isSuccess = true;
       
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	showDialog(DataPool.EXIT_APP);
        } else {
        	isSuccess = super.onKeyDown(keyCode, event);
        }
		
		return isSuccess;
    }
    
    /**
     * Ids: EXIT_APP is the exit prompt, CHANGE_CITY is shown from onResume when no city could be
     * located.
     * Cancelling dialog CHANGE_CITY also ends the process.
     */
    public Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = null;
        switch (id) {
            case DataPool.EXIT_APP://退出对话框
            	builder.setTitle("提示");
            	builder.setMessage("您确定要退出么？");
            	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			//点击了确认后直接结束进程
            			//先结束定位服务
            			TodayTuanActivity.this.stopService(new Intent("com.belnevik.android.util.LOCATIONSERVICE"));
    					android.os.Process.killProcess(android.os.Process.myPid());
    					//所有activity都必须finish()，不然全部都后台运行了
    					TodayTuanActivity.this.finish();
            		}
            	});
            	// The empty listener just lets the dialog close and keeps the app running.
            	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			
            		}
            	});
                alertDialog = builder.create();
                break;
            case DataPool.CHANGE_CITY://定位不到城市
            	builder.setTitle("提示");
            	builder.setMessage("暂时定位不到您所在的城市，请点击切换城市按钮手动指定您所在的城市");
            	builder.setPositiveButton("切换城市", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			//进入切换城市界面
            			Intent i = new Intent(TodayTuanActivity.this,CityActivity.class);
        				startActivityForResult(i, DataPool.GET_CITY);
            		}
            	});
            	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			//点击了取消后直接结束进程
            			//先结束定位服务
            			TodayTuanActivity.this.stopService(new Intent("com.belnevik.android.util.LOCATIONSERVICE"));
    					android.os.Process.killProcess(android.os.Process.myPid());
    					//所有activity都必须finish()，不然全部都后台运行了
    					TodayTuanActivity.this.finish();
            		}
            	});
            	alertDialog = builder.create();
            	
            	break;
        }
        // Ids other than the two cases return null.
        return alertDialog;
    }
	
}
