/*
 * Shows a scrollable list of deals fetched as JSON from a deals API: all deals, one category, or a
 * keyword search, chosen by the starting intent's "user_intent" extra. The first batch comes from
 * a GetTuanList TimerTask run on a Timer thread. Further batches of 10 are appended by
 * addToTuanList on a new thread whenever the list is scrolled to its end. These background threads
 * write shared fields (tuanList, from, data_over, page_num, list_data) and post messages to
 * handler, which builds or refreshes the TuanAdapter on the main thread. The sort buttons and the
 * filter screen's result call resetParams and then getTuanList, which restarts paging at offset 0.
 */
package com.belnevik.android.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevik.android.v1.adapter.TuanAdapter;
import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.data.ImageCache;
import com.belnevik.android.v1.util.ConnectUtil;
import com.belnevik.android.v1.util.DrawableUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuanListActivity extends Activity implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	/**
	 * True while no append request is in flight. onScroll starts a new one only when this is true
	 * and clears it first, so one batch loads at a time.
	 */
	private boolean download_over = true;
	/**
	 * True once no more batches should be appended for the current page. It is passed to the
	 * adapter through setData_over.
	 */
	private boolean data_over = false;
	/**
	 * fillList increments this after installing an adapter, so 1 means the first page is on
	 * screen; onItemClick relies on that.
	 */
	private int page_index;
	/**
	 * Completed pages keyed by page number; getPage shows a cached page without a network call.
	 */
	private Map<Integer, JSONArray> list_data;
	private int user_intent; // 用户的意图 0 Default 1 按分类获取 2 按关键字搜索
	private int cat; // 团购分类
	private String keywords; // 搜索关键字
	private int from = 0; // 获取团购列表的起始位置
	private String order; // 排序 renqi price zhekou bt
	private int range; // 筛选 价格
	private int today; // 筛选 展示天数
	/**
	 * Next key to use in list_data; it is incremented each time a page is stored.
	 */
	private int page_num = 0;

	private TextView title;
	private Button bt_back;
	private Button sift;
	private Button order_renqi;
	private Button order_price;
	private Button order_zhekou;
	private Button order_bt;
	private ListView tuan_list;
	private LinearLayout process_bar;

	/**
	 * Task for the current first-batch request. It is replaced on each getTuanList call because a
	 * TimerTask can be scheduled only once. addToTuanList compares its identity to detect a
	 * restart.
	 */
	private GetTuanList getTuanList;
	/**
	 * Array shown by the current adapter. UPDATE_TUAN_LIST appends batches to it in place.
	 */
	private JSONArray tuanList;
	private Timer timer;

	/**
	 * Created on the main thread, so every view update triggered by the worker threads runs here.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DataPool.ORDER_LIST:
				try {
					fillList(tuanList);
					process_bar.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			// arg1 is the deal id, used as the image view's id. The drawable is also cached under
			// that id in ImageCache.drawable_map before the rows are redrawn.
			case DataPool.FILL_IMAGE:
				TuanAdapter ad = (TuanAdapter) (tuan_list.getAdapter());
				if (ad != null) {
					ImageView imageView = (ImageView) tuan_list
							.findViewById(msg.arg1);
					if (imageView != null) {
						imageView.setImageDrawable((Drawable) msg.obj);
					}
					ImageCache.drawable_map
							.put((long) msg.arg1, (Drawable) msg.obj);
					ad.notifyDataSetChanged();
				}
				break;

			// Skipped when there is no adapter, for example after getTuanList has cleared the list
			// for a restart.
			case DataPool.UPDATE_TUAN_LIST:
				TuanAdapter adapter = (TuanAdapter) tuan_list.getAdapter();

				if (adapter != null) {
					JSONArray addList = (JSONArray) msg.obj;
					for (int i = 0; i < addList.length(); i++) {
						try {
							tuanList.put(addList.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					adapter.setData_over(data_over);
					adapter.notifyDataSetChanged();
				}
				break;

			// The dialog is built once by onCreateDialog for this id.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuanlist);

		list_data = new HashMap<Integer, JSONArray>();
		getTuanList = new GetTuanList();

		// dealData reads the intent extras and findView fetches the views; getTuanList needs both,
		// so it runs last.
		dealData();
		findView();
		initView();

		getTuanList(user_intent);
	}

	@Override
	public void onDestroy() {
		// Stops pending Timer tasks only; threads started by addToTuanList and fillImage keep
		// running.
		timer.cancel();
		super.onDestroy();
	}

	private void dealData() {

		timer = new Timer();

		Intent i = getIntent();
		// 0 and 1 use the deal-list endpoint, and 2 uses the search endpoint with keywords.
		user_intent = i.getIntExtra("user_intent", 0);
		switch (user_intent) {
		case 1:
			cat = i.getIntExtra("cat", 0);
			// The title is looked up here because findView does not fetch it. A cat with no case
			// below, such as 6, keeps the layout's title.
			title = (TextView) findViewById(R.id.title);
			switch (cat) {
			case 1:
				title.setText("餐饮美食");
				break;
			case 2:
				title.setText("休闲娱乐");
				break;
			case 3:
				title.setText("生活服务");
				break;
			case 4:
				title.setText("精品网购");
				break;
			case 5:
				title.setText("摄影写真");
				break;
			case 9:
				title.setText("其他团购");
				break;
			}
			break;
		case 2:
			keywords = i.getStringExtra("keywords");
			break;
		}
	}

	private void findView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		sift = (Button) findViewById(R.id.sift);
		order_renqi = (Button) findViewById(R.id.order_renqi);
		order_price = (Button) findViewById(R.id.order_price);
		order_zhekou = (Button) findViewById(R.id.order_zhekou);
		order_bt = (Button) findViewById(R.id.order_bt);
		tuan_list = (ListView) findViewById(R.id.tuan_list);
		process_bar = (LinearLayout) findViewById(R.id.process_bar);
	}

	private void initView() {

		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		sift.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sends the current filters; the choice comes back to onActivityResult under
				// request code 2.
				Intent i = new Intent(TuanListActivity.this, SiftActivity.class);
				i.putExtra("msg", 1);
				i.putExtra("today", today);
				i.putExtra("price", range);

				startActivityForResult(i, 2);
			}
		});

		order_renqi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				order = "renqi";
				resetParams();
				getTuanList(user_intent);
			}
		});

		order_price.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				order = "price";
				resetParams();
				getTuanList(user_intent);
			}
		});

		order_zhekou.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				order = "zhekou";
				resetParams();
				getTuanList(user_intent);
			}
		});

		order_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				order = "bt";
				resetParams();
				getTuanList(user_intent);
			}
		});

		tuan_list.setOnScrollListener(this);
		tuan_list.setOnItemClickListener(this);
	}

	/**
	 * Called before a new sort or filter so paging restarts from offset 0 with an empty page cache.
	 */
	private void resetParams() {
		download_over = true;
		data_over = false;
		page_index = 0;
		page_num = 0;
		from = 0;
		list_data.clear();
	}

	/**
	 * Cancels the previous task and builds a fresh one. It also clears the list and shows the
	 * progress bar before the new request runs.
	 */
	private void getTuanList(int what) {

		if (getTuanList != null) {
			getTuanList.cancel();
			getTuanList = new GetTuanList();
		}

		process_bar.setVisibility(View.VISIBLE);
		tuan_list.setAdapter(null);

		StringBuffer url = null;

		try {
			switch (what) {
			case 0: // an intent without category or search lists all of the city's deals
			case 1:
				url = new StringBuffer("http://api.deals.example/mobile/goods_api/getDealList?");
				break;
			case 2:
				url = new StringBuffer("http://api.deals.example/mobile/goods_api/search?");
				url.append("keywords="
						+ URLEncoder.encode(keywords, "UTF-8"));
				break;
			}
			url.append(DataPool.city == null ? "" : "&city="
					+ URLEncoder.encode(DataPool.city, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Example: city null, cat 3, from 20, order "price", range 0, today 0 gives
		// "...getDealList?&cat=3&from=20&num=10&order=price".
		url.append(cat == 0 ? "" : "&cat=" + cat);
		url.append("&from=" + from + "&num=10");
		url.append(order == null ? "" : "&order=" + order);
		url.append(range == 0 ? "" : "&r=" + range);
		url.append(today == 0 ? "" : "&today=" + today);

		getTuanList.setUrl(url.toString());
		// Delay 0 runs the task at once on the Timer's thread.
		timer.schedule(getTuanList, 0);
	}

	private void addToTuanList(final int what) {
		// Captured so the worker can tell whether a restart replaced the task while it waited on
		// the network.
		final GetTuanList loaded = getTuanList;
		new Thread(new Runnable() {

			@Override
			public void run() {

				StringBuffer url = null;

				switch (what) {
				case 0:
				case 1:
					url = new StringBuffer("http://api.deals.example/mobile/goods_api/getDealList?");
					break;
				case 2:
					url = new StringBuffer("http://api.deals.example/mobile/goods_api/search?");
					try {
						url.append("keywords="
								+ URLEncoder.encode(keywords, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					break;
				}
				try {
					url.append(DataPool.city == null ? "" : "&city="
							+ URLEncoder.encode(DataPool.city, "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				url.append(cat == 0 ? "" : "&cat=" + cat);
				url.append("&from=" + from + "&num=10");
				url.append(order == null ? "" : "&order=" + order);
				url.append(range == 0 ? "" : "&r=" + range);
				url.append(today == 0 ? "" : "&today=" + today);

				try {

					// Blocks this worker thread, not the UI.
					String json = ConnectUtil.getResponseFromWeb(url.toString());
					// A new sort or filter started meanwhile; its paging is not this batch's.
					if (loaded != getTuanList) {
						return;
					}

					// An empty response skips the append, but download_over is still reset so the
					// next scroll can retry.
					if (!json.equals("")) {

						JSONArray addList = new JSONArray(json);

						// A full batch moves from forward by 10. Once from lands on a multiple of
						// DataPool.PAGE_NUM (for example 10→20 when 20 is a multiple), the page is
						// complete: it is stored and data_over stops further loads.
						if (addList.length() >= 10) {
							from += 10;
							data_over = false;
							if (from % DataPool.PAGE_NUM == 0) {
								// The map keeps the same JSONArray object that message UPDATE_TUAN_LIST later
								// appends to, so the stored page still receives this batch.
								list_data.put(page_num, tuanList);
								page_num++;
								data_over = true;
							}
						} else {
							list_data.put(page_num, tuanList);
							page_num++;
							data_over = true;
						}
						Message msg = new Message();
						msg.what = DataPool.UPDATE_TUAN_LIST;
						msg.obj = addList;
						handler.sendMessage(msg);
						// Loads images only for the new batch, not the whole list.
						fillImage(addList);

					}
					download_over = true;
				} catch (JSONException e) {
					e.printStackTrace();
					download_over = true;
				}
			}
		}).start();
	}

	/**
	 * 获取指定页的数据
	 */
	public void getPage(int page_index) {
		// A cached page is shown directly through ORDER_LIST. Otherwise from is set to the page's
		// first offset, e.g. page 2 → 2 * PAGE_NUM, and the page is fetched.
		if (list_data.containsKey(page_index)) {
			this.page_index = page_index;
			tuanList = list_data.get(page_index);
			data_over = true;
			handler.sendEmptyMessage(DataPool.ORDER_LIST);
		} else {
			data_over = false;
			download_over = true;
			from = page_index * DataPool.PAGE_NUM;
			getTuanList(user_intent);
		}
	}

	/**
	 * 填充数据
	 * 
	 * @param tuanList
	 * @throws JSONException
	 */
	private void fillList(final JSONArray tuanList) throws JSONException {

		// An empty array leaves the list unset; the handler still hides the progress bar.
		if (tuanList.length() != 0) {
			// The adapter receives page_index before the increment below.
			TuanAdapter t = new TuanAdapter(this, tuanList, page_index);
			t.setData_over(data_over);
			tuan_list.setAdapter(t);
			page_index += 1;
			fillImage(tuanList);
		}
	}

	private void fillImage(final JSONArray tuanList) {
		/* 开启子线程加载图片 */
		if (DataPool.getSharedData(this).getInt("SHOW_IMG", 0) != 1) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < tuanList.length(); i++) {
						try {
							JSONObject tuan_info = tuanList.getJSONObject(i);
							String url = tuan_info.getString("image");
							// The cache file is the directory plus the deal id plus the URL's last
							// four characters: id 42 with ".../a.jpg" gives "DIR/42.jpg". Math.max
							// guards against URLs shorter than four characters.
							String name = DataPool.IMAGE_CACHE_DIR
									+ "/"
									+ tuan_info.getInt("id")
									+ url.substring(Math.max(0, url.length() - 4),
											url.length());
							Drawable d = DrawableUtil.getDrawable(
									TuanListActivity.this, url, name);
							// Images that could not be loaded are skipped silently.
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

	/*
	 * 监听ListView滚动事件
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last row is visible; the non-zero check keeps an empty list from
		// triggering a load.
		if ((firstVisibleItem + visibleItemCount) == totalItemCount
				&& totalItemCount != 0) {
			if (download_over && !data_over) {
				download_over = false;
				addToTuanList(user_intent);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		// On the first page, row position tuanList.length() is the trailing loading row.
		if (page_index == 1) {
			// 第一页 最后一项是正在加载
			if (tuanList.length() == position) {
				// 点击了最后一行 不做处理
			} else {
				Intent i = new Intent(this, TuanActivity.class);
				i.putExtra("id", id);
				startActivity(i);
			}
		} else {
			// 非第一页 第一项是TitleView 最后一项是正在加载 这里都不做处理
			if (position == 0 || (tuanList.length()) + 1 == position) {
				// 点击了titleView 或者 最后一行
			} else {
				Intent i = new Intent(this, TuanActivity.class);
				i.putExtra("id", id);
				startActivity(i);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 2 matches the launch from the sift button.
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {

			range = data.getIntExtra("price", 0);
			today = data.getIntExtra("today", 0);

			process_bar.setVisibility(View.VISIBLE);
			tuan_list.setAdapter(null);

			resetParams();
			getTuanList(user_intent);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = null;
		switch (id) {
		// The chosen index becomes range and the list reloads. Paging is not reset here, so from
		// keeps its current value.
		case DataPool.SHOW_SIFT:
			builder.setSingleChoiceItems(R.array.price_range, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							range = which;

							getTuanList(user_intent);
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		case DataPool.LOAD_DATA_ERROR:

			builder.setTitle("提示");
			builder.setMessage("网络故障，获取数据失败，请重试！");
			// Retry reissues the same request with the current from.
			builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					getTuanList(user_intent);
				}
			});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog = builder.create();
			break;

		case DataPool.LOAD_DATA_EMPTY:
			builder.setTitle("提示");
			builder.setMessage("没有搜索到相关团购！");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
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
		// The back key finishes the activity, just like bt_back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 获取团购列表的任务类
	 * 
	 */
	class GetTuanList extends TimerTask {

		/**
		 * Must be set with setUrl before the task is scheduled.
		 */
		private String url;

		public void setUrl(String url) {
			this.url = url;
		}

		@Override
		public void run() {

			try {
				String json = ConnectUtil.getResponseFromWeb(url);
				// An empty string from ConnectUtil means the request failed (dialog LOAD_DATA_ERROR). A literal
				// "[]" means no matches (dialog LOAD_DATA_EMPTY).
				if (!json.equals("")) {
					if (json.equals("[]")) {
						handler.sendEmptyMessage(DataPool.LOAD_DATA_EMPTY);
					} else {
						// Assigned on the Timer thread; ORDER_LIST then makes the main thread
						// display it.
						tuanList = new JSONArray(json);
						// A full first batch moves from forward by 10 and allows appends. A
						// shorter one is the whole page, so it is cached right away.
						if (tuanList.length() >= 10) {
							from += 10;
							data_over = false;
						} else {
							data_over = true;
							list_data.put(page_num, tuanList);
							page_num++;
						}
						handler.sendEmptyMessage(DataPool.ORDER_LIST);
					}
				} else {
					handler.sendEmptyMessage(DataPool.LOAD_DATA_ERROR);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON parse failure is reported as a network failure.
				handler.sendEmptyMessage(DataPool.LOAD_DATA_ERROR);
			}
		}
	}
}
