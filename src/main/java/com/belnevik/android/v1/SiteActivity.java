/*
 * Shows a paged list fetched from a web API: either one site's deals, when the starting intent has
 * user_intent 1 and a site id, or the results of a site search, when it has user_intent 2 and
 * keywords. The first page is fetched by a GetTuanList task on the Timer thread, and later pages
 * are fetched by addTuanList threads once scrolling reaches the bottom. Both workers write shared
 * fields (siteList, site, contentType, from, data_over, download_over) and then post a message,
 * and only the main-thread handler builds the layout and adapters from those fields. The shape of
 * the response picks the layout: "list" gives a plain list (contentType 2), and "site" gives the
 * order bar plus a site header (contentType 1).
 */
package com.belnevik.android.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevik.android.v1.adapter.SiteAdapter;
import com.belnevik.android.v1.adapter.SiteListAdapter;
import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.data.ImageCache;
import com.belnevik.android.v1.util.ConnectUtil;
import com.belnevik.android.v1.util.DrawableUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteActivity extends Activity implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	private Button bt_back;
	private LinearLayout bottom_bar;
	/**
	 * 1 means a site with its deals and the order bar, 2 means a plain list of sites; workers set
	 * it from the response shape before the handler reads it.
	 */
	private int contentType;
	private String keywords;
	private ListView list;
	private LinearLayout middle_bar;
	/**
	 * Sort key sent as the order parameter; null leaves the parameter out of the URL.
	 */
	private String order;
	private Button order_bt;
	private Button order_price;
	private Button order_renqi;
	private Button order_zhekou;
	/**
	 * Price filter returned by SiftActivity; 0 leaves the r parameter out.
	 */
	private int range;
	private Button sift;
	private JSONArray siteList;
	private TextView title;
	private long site_id;
	private JSONObject site;
	/**
	 * Offset of the next page to request; the first page sets it and each full page of 5 adds 5.
	 */
	private int from;
	/**
	 * True when the server has no more rows, so onScroll stops asking for pages.
	 */
	private boolean data_over;
	/**
	 * False while a page request is in flight, so scroll callbacks cannot start a second one.
	 */
	private boolean download_over = true;
	private Timer timer;
	private int user_intent;;
	/**
	 * Day filter returned by SiftActivity; 0 leaves the today parameter out.
	 */
	private int today;
	private LinearLayout process_bar;
	/**
	 * The current first-page task; addTuanList compares against it to notice a reload that
	 * happened meanwhile.
	 */
	private GetTuanList getTuanList = new GetTuanList();
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// dealData must run after setContentView because it looks up the title view, and it
		// creates the timer that getTuanList schedules on.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site);
		//数据处理
		dealData();

		//找view
		findView();
		
		//初始化view
		initView();
		
		// 初始化团购列表
		getTuanList(user_intent);
	}

	@Override
	public void onDestroy() {
		// Timer.cancel discards tasks not yet run; a task already running finishes, but its result
		// only reaches the handler.
		timer.cancel();
		super.onDestroy();
	}

	//数据处理
	private void dealData() {
		timer=new Timer();
		Intent i = getIntent();
		user_intent = i.getIntExtra("user_intent", 0);
		// Any value other than 1 or 2 leaves both site_id and keywords unset.
		switch (user_intent) {
		case 1:
			site_id = i.getLongExtra("id", 0);
			// Only the single-site case replaces the layout's title with the site name passed in.
			title = (TextView) findViewById(R.id.title);
			title.setText(i.getStringExtra("site_name"));
			break;
		case 2:
			keywords=i.getStringExtra("keywords");
			break;
		}
	}

	//找view
	private void findView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		sift = (Button) findViewById(R.id.sift);
		middle_bar=(LinearLayout) findViewById(R.id.middle_bar);
		// The list is inflated but not attached yet. It exists so getTuanList() can clear its
		// adapter before the first response, and adaptContent() replaces it.
		list = (ListView) LayoutInflater.from(this).inflate(
				R.layout.sitelistview1, null);
		bottom_bar=(LinearLayout) findViewById(R.id.bottom_bar);
		process_bar=(LinearLayout) findViewById(R.id.process_bar);
	}

	//初始化view
	private void initView() {
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The filter screen gets the current today and range values and returns new ones to
		// onActivityResult under request code 3.
		sift.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SiteActivity.this, SiftActivity.class);
				i.putExtra("msg", 1);
				i.putExtra("today", today);
				i.putExtra("price", range);
				startActivityForResult(i, 3);
			}
		});
		list.setOnItemClickListener(this);
		list.setOnScrollListener(this);
	}

	/**
	 * Each call inflates a new ListView, so the listeners are attached again and any adapter on
	 * the old list is dropped with it.
	 */
	private void adaptContent(int contentType){
		this.contentType=contentType;
		switch (contentType) {
		case 1:
			findOrderBar();
			initOrderBar();
			break;
		case 2:
			// For plain site lists, the list takes the middle bar itself, the bottom bar is
			// emptied and the filter button is hidden.
			list=(ListView) LayoutInflater.from(this).inflate(R.layout.sitelistview2, null);
			//初始化listview，设置按键
			  list.setOnItemClickListener(this);
			//	设置拖动监听器
			  list.setOnScrollListener(this);
			middle_bar.removeAllViews();
			bottom_bar.removeAllViews();
			middle_bar.addView(list);
			sift.setVisibility(View.GONE);
			break;
		}
	}
	
	//找orderbar控件
	private void findOrderBar() {
		// The order bar goes into the middle bar and the list goes into the bottom bar below it.
		View order_bar = LayoutInflater.from(this).inflate(R.layout.orderbar,
				null);
		order_renqi = (Button) order_bar.findViewById(R.id.order_renqi);
		order_price = (Button) order_bar.findViewById(R.id.order_price);
		order_zhekou = (Button) order_bar.findViewById(R.id.order_zhekou);
		order_bt = (Button) order_bar.findViewById(R.id.order_bt);
		//清空middle里的view
		middle_bar.removeAllViews();
		//往middle里放orderbar
		middle_bar.addView(order_bar);
		//创建listview控件,加载布局文件
        list=(ListView) LayoutInflater.from(this).inflate(R.layout.sitelistview1, null);
		//初始化listview，设置按键
		  list.setOnItemClickListener(this);
		//	设置拖动监听器
		  list.setOnScrollListener(this);
		
		  bottom_bar.removeAllViews();
		  //往bottom里放listview
		  bottom_bar.addView(list);
		  // With no deals, a centred notice is added under the empty list.
		  if (siteList.length()==0) {
			TextView nodata =new TextView(this);
			nodata.setText("该团购网站暂时没有团购信息");
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			nodata.setLayoutParams(params);
			nodata.setGravity(Gravity.CENTER);
			nodata.setTextColor(Color.BLACK);
			bottom_bar.addView(nodata);
		}
	}

	//初始化orderbar 设置按键
	private void initOrderBar() {
		// Each sort button sets its key and reloads from offset 0 with the same intent.
		order_renqi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				order = "renqi";
				getTuanList(user_intent);
			}
		});
		order_price.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				order = "price";
				getTuanList(user_intent);
			}
		});
		order_zhekou.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				order = "zhekou";
				getTuanList(user_intent);
			}
		});
		order_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				order = "bt";
				getTuanList(user_intent);
			}
		});
		//listview设置监听
		list.setOnItemClickListener(this);//初始化listview
		list.setOnScrollListener(this);//设置拖动监听器
	}

	//获取团购列表

	private void getTuanList(int what){
		process_bar.setVisibility(View.VISIBLE);
		if (getTuanList!=null) {
			// A TimerTask can be scheduled only once, so a fresh task replaces the old one;
			// cancelling the old one stops it only if it has not started yet.
			getTuanList.cancel();
			getTuanList=new GetTuanList();
		}
		// The old rows are cleared while the new request runs. The progress bar stays up until
		// message ORDER_LIST, LOAD_DATA_ERROR or LOAD_DATA_EMPTY.
		list.setAdapter(null);
		// Example: what 1, site_id 42, city null, order "price", range and today 0 builds
		// ".../getSiteInfo?id=42&from=0&num=10&order=price".
		StringBuffer url = null;
		try {
			switch (what) {
			case 1:
				url = new StringBuffer("http://api.sitedata.example/mobile/goods_api/getSiteInfo?id=" + site_id);
				break;
			case 2:
				url = new StringBuffer("http://api.sitedata.example/mobile/goods_api/searchsite?");
				url.append("keywords=" + URLEncoder.encode(keywords, "UTF-8"));
				break;
			}
			url.append(DataPool.city != null ? "&city="
					+ URLEncoder.encode(DataPool.city, "UTF-8") : "");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The first page asks for 10 rows from offset 0, while later pages ask for 5.
		url.append("&from=0&num=10");
		url.append(order != null ? "&order=" + order : "");
		url.append(range != 0 ? "&r=" + range : "");
		url.append(today != 0 ? "&today=" + today : "");

		getTuanList.setUrl(url.toString());
		// A delay of 0 runs the task at once on the timer's single background thread.
		timer.schedule(getTuanList, 0L);
	}
	
	//增加更多团购信息
	private void addTuanList() {
		// The task current at request time is kept so a reply that arrives after a sort or filter
		// reload can be told apart and dropped.
		final GetTuanList loaded = getTuanList;
		new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuffer url = null;
				try {
					switch (user_intent) {
					case 1:
						url = new StringBuffer("http://api.sitedata.example/mobile/goods_api/getSiteInfo?id=" + site_id);
						break;
					case 2:
						url = new StringBuffer("http://api.sitedata.example/mobile/goods_api/searchsite?");
						url.append("keywords=" + URLEncoder.encode(keywords, "UTF-8"));
						break;
					}
					url.append(DataPool.city != null ? "&city="
							+ URLEncoder.encode(DataPool.city, "UTF-8") : "");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// Same URL as the first page, but starting at from with 5 rows.
				url.append("&from=" + from + "&num=5");
				url.append(order != null ? "&order=" + order : "");
				url.append(range != 0 ? "&r=" + range : "");
				url.append(today != 0 ? "&today=" + today : "");
				try {
					String json=ConnectUtil.getResponseFromWeb(url.toString());
					// A new order started meanwhile; its paging is not this page's.
					if (loaded != getTuanList) {
						return;
					}
					// An empty reply is reported as an error and "[]" as no results; anything else
					// is parsed as one page.
					if (!json.equals("")) {
						if (json.equals("[]")) {
							handler.sendEmptyMessage(DataPool.LOAD_DATA_EMPTY);
						}else {
							//发信息的容器
							Message msg=new Message();
							msg.what=DataPool.UPDATE_TUAN_LIST;
							//处理json对象
							if (json.substring(0, 10).contains("list")) {
								contentType=2;
								JSONObject temp = new JSONObject(json);
								JSONArray tempsiteList = temp.getJSONArray("list");
								msg.obj=tempsiteList;
								// Example: after a first page of 10, a page of 5 moves from to 15
								// and keeps paging; a page of 3 sets data_over and stops.
								if (tempsiteList.length() >= 5) {
									from = from + 5;
									data_over = false;
								} else {
									data_over = true;
								}
							}else if (json.substring(0, 10).contains("site")) {
								contentType=1;
								JSONObject temp = new JSONObject(json);
								JSONArray tempsiteList ;
								switch (user_intent) {
								case 1:
									site = temp.getJSONObject("site");
									tempsiteList= temp.getJSONArray("team");
									msg.obj=tempsiteList;
									if (tempsiteList.length() >= 5) {
										from = from + 5;
										data_over = false;
									} else {
										data_over = true;
									}
									break;
								case 2:
									site = temp.getJSONObject("site").getJSONObject("site");
									tempsiteList= temp.getJSONObject("site").getJSONArray("team");
									msg.obj=tempsiteList;
									if (tempsiteList.length() >= 5) {
										from = from + 5;
										data_over = false;
									} else {
										data_over = true;
									}
									break;
								}
							}
							// Reset before the message is sent, so the next scroll to the bottom
							// can request again.
							download_over=true;
							handler.sendMessage(msg);
						}
					}else {
						handler.sendEmptyMessage(DataPool.LOAD_DATA_ERROR);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					download_over=true;
				}
			}
		}).start();
	}
	
	//填充listview控件
	private void fillList(JSONArray siteList) throws JSONException {
		// The site layout adds the header row from site and also loads deal images; the plain list
		// uses siteList alone.
		switch (contentType) {
		case 2:
			list.setAdapter(new SiteListAdapter(this, siteList, data_over));
			break;
		case 1:
			list.setAdapter(new SiteAdapter(this, site,siteList,data_over));
			fillImage(siteList);
			break;
		}
	}
	
	//填充图片
	private void fillImage(final JSONArray tuanList) {
		// Images load unless the stored SHOW_IMG preference is 1.
		if (DataPool.getSharedData(this).getInt("SHOW_IMG", 0) != 1) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < tuanList.length(); i++) {
						try {
							JSONObject tuan_info = tuanList.getJSONObject(i);
							String url = tuan_info.getString("image");
							// The cache name is the deal id plus the URL's last 4 characters, e.g.
							// id 123 and ".../a.jpg" give "123.jpg" in the cache dir; Math.max
							// keeps URLs shorter than 4 characters whole.
							String name = DataPool.IMAGE_CACHE_DIR + "/"
									+ tuan_info.getInt("id")
									+ url.substring(Math.max(0, url.length() - 4), url.length());
							Drawable d = DrawableUtil.getDrawable(SiteActivity.this,
									url, name);
							// Only decoded images are posted, one message per deal, with the deal
							// id in arg1.
							if (d != null) {
								Message msg = new Message();
								msg.what = DataPool.FILL_IMAGE;
								msg.arg1 = tuan_info.getInt("id");
								msg.obj = d;
								handler.sendMessage(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}
	
		@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: firstVisibleItem 2, visibleItemCount 8, totalItemCount 10 means the last row is
		// showing, so one page is fetched if none is in flight and more remain.
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount != 0 && download_over && !data_over) {
			// Cleared before the thread starts, so the many scroll callbacks that follow do not
			// start duplicate requests.
			download_over = false;
			// 更新下一页
			addTuanList();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
			Intent i=null;
			switch (contentType) {
			case 2:
				// In the plain list, the row at index siteList.length() lies past the data, so
				// clicks on it are ignored.
				if (position == siteList.length()) {
					return;
				}
				// A chosen site opens another SiteActivity in single-site mode, with the adapter's
				// item id as the site id.
				i = new Intent(getApplicationContext(), SiteActivity.class);
				i.putExtra("user_intent", 1);
				i.putExtra("id", id);
				try {
					i.putExtra("site_name",((JSONObject)siteList.get(position)).getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 1:
				// In the site layout, row 0 is the site header and deals start at row 1, so row
				// siteList.length()+1 is past the data.
				if (position - 1 == siteList.length()||position==0) {
					return;
				}
				i = new Intent(this, TuanActivity.class);
				i.putExtra("id", id) ;
				break;
			}
			startActivity(i);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an accepted result from the filter screen started in initView triggers a reload.
		if (requestCode == 3&&resultCode==RESULT_OK) {
			range = data.getIntExtra("price", 0);
			today = data.getIntExtra("today", 0);
			process_bar.setVisibility(View.VISIBLE);
			list.setAdapter(null);
			// Paging flags are reset so the reloaded first page can start paging again.
			download_over=true;
			data_over=false;
			getTuanList(user_intent);
		}
	}



	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Dialog ids are the same constants the handler receives as message codes.
		switch (id) {
		case DataPool.SHOW_SIFT:
			builder.setSingleChoiceItems(R.array.price_range, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							range = which;
							getTuanList(11);
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		case DataPool.LOAD_DATA_ERROR:
			builder.setTitle("提示");
			builder.setMessage("网络故障，获取数据失败，请重试！");
			builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Retry repeats the first-page request with the original intent and the
					// current order and filters.
					getTuanList(user_intent);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog = builder.create();
			break;
		case DataPool.LOAD_DATA_EMPTY:
			builder.setTitle("提示");
			builder.setMessage("没有搜索到相关网站！");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Created on the UI thread, so the worker threads post results here and only this handler
	 * touches views. ORDER_LIST means the first page is in, FILL_IMAGE means an image is ready
	 * (arg1 holds the deal id), UPDATE_TUAN_LIST means a page was appended, LOAD_DATA_ERROR
	 * means an empty response and LOAD_DATA_EMPTY means no results.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reached after GetTuanList has set contentType, site and siteList, so the layout is
			// rebuilt for that shape before the adapter is filled.
			case DataPool.ORDER_LIST:
				try {
					adaptContent(contentType);
					// 填充数据
					fillList(siteList);
					for(int i=0;i<siteList.length();i++);
					process_bar.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case DataPool.FILL_IMAGE:
				switch (contentType) {
				case 1:
					// The image view is looked up with the deal id as its view id; when it is off
					// screen, the drawable is still cached.
					SiteAdapter adapter = (SiteAdapter) list.getAdapter();
					if (adapter != null) {
						ImageView v = (ImageView) list.findViewById(msg.arg1);
						if (v != null) {
							v.setImageDrawable((Drawable) msg.obj);
						}
						// Cached under the deal id, so rows drawn later can take the drawable from
						// ImageCache.
						ImageCache.drawable_map.put((long) msg.arg1, (Drawable) msg.obj);
					}
					break;
				case 2:
					break;
				}
				break;
			case DataPool.UPDATE_TUAN_LIST:
				// A reload in between dropped the adapter, and the page belongs to the old list.
				if (list.getAdapter() == null) {
					break;
				}
				// The rows join the adapter's list here, on the main thread, before it is told.
				JSONArray added = (JSONArray) msg.obj;
				for (int i = 0; i < added.length(); i++) {
					siteList.put(added.opt(i));
				}
				switch (contentType) {
				case 1:
					SiteAdapter siteAdapter=(SiteAdapter)list.getAdapter();
					// 设置是否获取数据完成，如果为true，则不显示刷新界面，否则显示
					siteAdapter.setData_over(data_over);
					// 加载新增团购的图片
					fillImage((JSONArray) msg.obj);
					// Rows were appended to siteList above, so the list must be told to redraw.
					siteAdapter.notifyDataSetChanged();
					break;
				case 2:
					// Plain lists load no images, so only the footer flag and a redraw are needed.
					SiteListAdapter adapter_list=(SiteListAdapter)list.getAdapter();
					// 设置是否获取数据完成，如果为true，则不显示刷新界面，否则显示
					adapter_list.setData_over(data_over);
					adapter_list.notifyDataSetChanged();
					break;
				}
				break;
			case DataPool.LOAD_DATA_ERROR:
				process_bar.setVisibility(View.GONE);
				showDialog(DataPool.LOAD_DATA_ERROR);
				break;
			case DataPool.LOAD_DATA_EMPTY:
				process_bar.setVisibility(View.GONE);
				showDialog(DataPool.LOAD_DATA_EMPTY);
				break;
			}
		}
	};
	
	/**
	 * Fetches the first page on the Timer thread, stores it in the shared fields and posts
	 * ORDER_LIST, LOAD_DATA_EMPTY or LOAD_DATA_ERROR.
	 */
	class GetTuanList extends TimerTask{

		private String url ;
		
		/**
		 * Must be called before the task is scheduled, because run reads url.
		 */
		public void setUrl(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			try {
				String json = ConnectUtil.getResponseFromWeb(url);
				if (!json.equals("")) {
					if (json.equals("[]")) {
						handler.sendEmptyMessage(DataPool.LOAD_DATA_EMPTY);
					} else {
						// 处理json对象
						if (json.substring(0, 10).contains("list")) {
							// For list-shaped replies, data_over is always set true here, so no
							// further page follows the first one.
							contentType = 2;
							JSONObject temp = new JSONObject(json);
							siteList = temp.getJSONArray("list");
							data_over = true;
						}else if (json.substring(0, 10).contains("site")) {
							contentType = 1;
							JSONObject temp = new JSONObject(json);
							switch (user_intent) {
							case 1:
								site = temp.getJSONObject("site");
								siteList = temp.getJSONArray("team");
								break;
							case 2:
								site = temp.getJSONObject("site")
										.getJSONObject("site");
								siteList = temp.getJSONObject("site")
										.getJSONArray("team");
								break;
							}
							// Example: 7 deals give from 7 and data_over true; 10 or more give
							// from 10 and data_over false, so scrolling loads from row 10.
							from =siteList.length();
							if (from>=10) {
								from=10;
								data_over=false;
							}else {
								data_over=true;
							}
						} 
						// The fields are written before the message is sent, so the handler reads
						// the new page when it handles ORDER_LIST.
						download_over=true;
						handler.sendEmptyMessage(DataPool.ORDER_LIST);
					} 
				}else {
					handler.sendEmptyMessage(DataPool.LOAD_DATA_ERROR);
				}
			} catch (JSONException e) {
				// Unlike later pages, a parse failure here is reported to the user as a load
				// error.
				e.printStackTrace();
				handler.sendEmptyMessage(DataPool.LOAD_DATA_ERROR);
			}
		}
		
	}
}
