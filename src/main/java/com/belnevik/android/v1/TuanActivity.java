/*
 * Shows the detail screen for one deal, whose id arrives as the "id" intent extra. onCreate binds
 * the views, wires the click listeners, then getTuanInfo fetches the deal JSON on a background
 * thread. Worker threads never touch views; they post message codes to the handler, which runs on
 * the main thread and fills the text and stars, starts the image download, or shows dialogs built
 * in onCreateDialog. Every listener except back checks isReady, so none reads tuan before the
 * reply has been parsed; favouriting goes through notifyServerAdd, which leaves the server's tip
 * text in message for the dialog.
 */
package com.belnevik.android.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.data.DatabaseHelper;
import com.belnevik.android.v1.util.ConnectUtil;
import com.belnevik.android.v1.util.DrawableUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class TuanActivity extends Activity {

	private TextView tuan_price, yuan_price, zhekou, save_price, count_down;
	private TextView site_name, tuan_title, yigou;
	private Button bt_buy, bt_back, bt_share, bt_comment, sift;
	/**
	 * Set to true only when the ORDER_LIST message is handled, which happens after tuan has been
	 * assigned; the click listeners test it so they never read a null tuan.
	 */
	private boolean isReady;
	/**
	 * Deal id from the intent, 0 when the extra is absent; it goes into both request URLs and is
	 * passed to the comment screen as team_id.
	 */
	private long id;
	/**
	 * Written by the worker thread in notifyServerAdd before it posts its message, then read on
	 * the main thread by onCreateDialog and onPrepareDialog.
	 */
	private String message;
	private LinearLayout add_shoucang, tuan_tip, tip_info, process_bar,
			tuan_detail, detail_info;
	/**
	 * The whole server reply; the code reads its "deal" object for prices, texts and ids, and its
	 * "site" object for the site id and rank.
	 */
	private JSONObject tuan;
	private ProgressDialog pd;
	private DatabaseHelper databaseHelper;

	private ImageView tuan_img, star_1, star_2, star_3, star_4, star_5;
	private RelativeLayout site_info;
	/**
	 * Stay 0.0 when the deal carries no coordinates, so the map query then points at 0,0.
	 */
	private double lat, lng;

	/**
	 * Built with no looper argument while the activity is constructed, so it is bound to the main
	 * thread and every handleMessage call may update views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The progress dialog can be cancelled and the screen left before a reply comes; no
			// dialog is shown then.
			switch (msg.what) {
			// fillData runs before fillImage; both rely on tuan having been set by getTuanInfo's
			// thread before it posted this message.
			case DataPool.ORDER_LIST:
				isReady = true;
				fillData();
				fillImage();
				process_bar.setVisibility(View.GONE);
				break;
			case DataPool.LOAD_DATA_ERROR:
				process_bar.setVisibility(View.GONE);
				// LOAD_DATA_ERROR comes from both getTuanInfo and notifyServerAdd, and only the
				// latter creates pd, so pd can still be null here.
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				if (!isFinishing()) showDialog(DataPool.LOAD_DATA_ERROR);
				break;
			case DataPool.FILL_IMAGE:
				tuan_img.setImageDrawable((Drawable) msg.obj);
				break;
			case DataPool.LOAD_DATA_EMPTY:
				process_bar.setVisibility(View.GONE);
				showDialog(DataPool.LOAD_DATA_EMPTY);
				break;
			case DataPool.ADD_SHOUCANG:
				// Reached only through notifyServerAdd, which creates pd before starting its
				// thread; arg1 (0 for success, 1 for failure) is not read, so both outcomes show
				// the server's tip text.
				if (pd.isShowing()) {
					pd.dismiss();
				}
				if (!isFinishing()) showDialog(DataPool.ADD_SHOUCANG);
				break;
			case DataPool.ADD_YIMAI:
				if (pd.isShowing()) {
					pd.dismiss();
				}
				if (!isFinishing()) showDialog(DataPool.ADD_YIMAI);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.tuandetail);
		databaseHelper = new DatabaseHelper(this);
		id = getIntent().getLongExtra("id", 0);
		// findView must run before initView, because initView attaches listeners to the fields
		// that findView fills.
		findView();
		initView();
		getTuanInfo();
	}

	public void findView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		sift = (Button) findViewById(R.id.sift);
		tuan_price = (TextView) findViewById(R.id.tuan_price);
		yuan_price = (TextView) findViewById(R.id.yuan_price);
		zhekou = (TextView) findViewById(R.id.zhekou);
		save_price = (TextView) findViewById(R.id.save_price);
		bt_buy = (Button) findViewById(R.id.bt_buy);
		tuan_img = (ImageView) findViewById(R.id.tuan_img);
		tuan_title = (TextView) findViewById(R.id.tuan_title);
		count_down = (TextView) findViewById(R.id.count_down);
		yigou = (TextView) findViewById(R.id.yigou);

		site_info = (RelativeLayout) findViewById(R.id.site_info);
		site_name = (TextView) findViewById(R.id.site_name);
		star_1 = (ImageView) findViewById(R.id.star_1);
		star_2 = (ImageView) findViewById(R.id.star_2);
		star_3 = (ImageView) findViewById(R.id.star_3);
		star_4 = (ImageView) findViewById(R.id.star_4);
		star_5 = (ImageView) findViewById(R.id.star_5);

		bt_share = (Button) findViewById(R.id.bt_share);
		bt_comment = (Button) findViewById(R.id.bt_comment);
		add_shoucang = (LinearLayout) findViewById(R.id.add_shoucang);

		tuan_tip = (LinearLayout) findViewById(R.id.tuan_tip);
		tip_info = (LinearLayout) findViewById(R.id.tip_info);

		tuan_detail = (LinearLayout) findViewById(R.id.tuan_detail);
		detail_info = (LinearLayout) findViewById(R.id.detail_info);
		process_bar = (LinearLayout) findViewById(R.id.process_bar);
	}

	public void initView() {
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TuanActivity.this.finish();
			}
		});
		sift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isReady) {
					// Builds a map query from the stored coordinates; for example lat 39.9 and lng
					// 116.4 give q=39.9,116.4. The button is made visible only by fillData, after
					// the coordinates have been parsed.
					Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="+lat+","+lng));
					startActivity(i);
				}
			}
		});
		bt_buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isReady) {
					Uri uri;
					try {
						// If the deal has no go_url, the JSONException is only logged and no
						// browser opens.
						uri = Uri.parse(tuan.getJSONObject("deal").getString(
								"go_url"));
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(i);
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			}
		});
		site_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isReady) {
					Intent i = new Intent(TuanActivity.this, SiteActivity.class);
					i.putExtra("user_intent", 1);
					try {
						// The server sends site as an empty array "[]" when no site exists;
						// getString returns that array's text, and in that case no screen is
						// opened.
						if (!tuan.getString("site").equals("[]")) {
							i.putExtra("id", tuan.getJSONObject("site").getLong(
									"id"));
							i.putExtra("site_name", tuan.getJSONObject("deal")
									.getString("site_name"));
							TuanActivity.this.startActivity(i);
						}
					} catch (JSONException e) {

						e.printStackTrace();
					}

				}
			}
		});
		bt_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isReady) {
					try {
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain"); // 纯文本
						i.putExtra(Intent.EXTRA_SUBJECT, "来自示例团购导航的分享");
						String url = tuan.getJSONObject("deal").getString(
								"share_url");
						String title = tuan.getJSONObject("deal").getString(
								"title");
						// keep the shared text within 140 characters; a longer url is shared alone
						if ((url.length() + title.length()) > 140) {
							// Example: a 30-character url and a 120-character title total 150, so
							// the title is cut to its first 110 characters and the text is exactly
							// 140 long.
							i.putExtra(Intent.EXTRA_TEXT, title.substring(0,
									Math.max(0, 140 - url.length()))
									+ url);
						} else {
							i.putExtra(Intent.EXTRA_TEXT, title + url);
						}
						// The empty chooser title lets the user pick any app that accepts
						// text/plain.
						startActivity(Intent.createChooser(i, ""));
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			}
		});
		bt_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isReady) {
					try {
						Intent i = new Intent(TuanActivity.this, CommentActivity.class);
						i.putExtra("team_id", id);
						// When site is the empty array, getJSONObject throws and the comment
						// screen is not opened.
						i.putExtra("site_id", tuan.getJSONObject("site").getLong("id"));
						startActivity(i);
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			}
		});
		add_shoucang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isReady) {
					// A USER_ID of 0 is treated as not logged in, and the login prompt is offered
					// instead of the server call.
					if (DataPool.USER_ID == 0) {
						showDialog(DataPool.NO_LOGIN);
					} else {
						notifyServerAdd(DataPool.ADD_SHOUCANG);
					}
				}
			}
		});
	}

	/**
	 * 
	 * @param uid
	 * @param team_id
	 * @param table
	 * @return true: in data base false: not
	 */
	private boolean isInDataBase(int uid, long team_id, String table) {
		// Counts the rows of the given table whose uid and team_id match; at least one match gives
		// true.
		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		Cursor cursor = database.query(table, new String[] { "_id" }, "uid="
				+ uid + " and team_id=" + team_id, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			database.close();
			return false;
		}
	}

	private void notifyServerAdd(final int type) {
		// The dialog is shown before the thread starts, so the ADD_* handler cases always find pd
		// set; being cancelable lets the user close it while the request runs.
		pd = ProgressDialog.show(TuanActivity.this, null, "正在添加...");
		pd.setCancelable(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String uri = "";
				switch (type) {
				case DataPool.ADD_SHOUCANG:
					uri = "http://api.dealguide.example/mobile/goods_api/addUserFav?uid=" + DataPool.USER_ID
							+ "&tid=" + id;
					break;
				case DataPool.ADD_YIMAI:
					uri = "http://api.dealguide.example/mobile/goods_api/addUserBought?uid=" + DataPool.USER_ID
							+ "&tid=" + id;
					break;
				}
				String data = ConnectUtil.getResponseFromWeb(uri);
				// An empty reply is treated as a network failure and leads to the retry dialog.
				if (!data.equals("")) {
					JSONObject json;
					try {
						json = new JSONObject(data);
						int status = json.getInt("status");
						// Both branches store the tip text and post the same what code, differing
						// only in arg1.
						if (status == 0) {

							message = json.getString("tip");
							Message msg = new Message();
							msg.what = type;
							msg.arg1 = 0;
							handler.sendMessage(msg);

						} else {

							message = json.getString("tip");
							Message msg = new Message();
							msg.what = type;
							msg.arg1 = 1;
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler
								.sendEmptyMessage(DataPool.LOAD_DATA_ERROR);
					}
				} else {
					handler.sendEmptyMessage(DataPool.LOAD_DATA_ERROR);
				}
			}
		}).start();
	}

	public void getTuanInfo() {
		process_bar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuilder builder = new StringBuilder("http://api.dealguide.example/mobile/goods_api/getDealInfo?id=");
				builder.append(id);
				try {
					String data = ConnectUtil.getResponseFromWeb(builder
							.toString());
					if (!data.equals("")) {
						// tuan is assigned before ORDER_LIST is posted, so the handler and the
						// listeners only see a parsed object.
						tuan = new JSONObject(data);
						handler.sendEmptyMessage(DataPool.ORDER_LIST);

					} else {
						handler.sendEmptyMessage(DataPool.LOAD_DATA_ERROR);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(DataPool.LOAD_DATA_ERROR);
				}
			}
		}).start();
	}

	private void fillData() {
		try {
			tuan_price.setText("￥"
					+ tuan.getJSONObject("deal").getString("team_price"));
			yuan_price.setText("￥"
					+ tuan.getJSONObject("deal").getString("market_price"));
			tuan_title.setText(tuan.getJSONObject("deal").getString("title"));
			// A market price of 0 would divide by zero, so a fixed "0折" is shown instead.
			if (tuan.getJSONObject("deal").getDouble("market_price") == 0) {
				zhekou.setText("0折");
			} else {
				// Discount in tenths of the market price; for example 50/80*10 = 6.25 gives
				// "6.25折", and 50/150*10 = 3.3333333333333335 is cut to its first four characters,
				// "3.33折".
				String zk = tuan.getJSONObject("deal").getDouble("team_price")
						/ tuan.getJSONObject("deal").getDouble("market_price")
						* 10 + "";
				if (zk.length() > 4) {
					zk = zk.substring(0, 4) + "折";
				} else {
					zk += "折";
				}
				zhekou.setText(zk);
			}

			// Plain double subtraction, so 100 - 39 is shown as "￥61.0".
			save_price.setText("￥"
					+ (tuan.getJSONObject("deal").getDouble("market_price") - tuan
							.getJSONObject("deal").getDouble("team_price")));
			// end_time is in seconds since the epoch, matching the seconds countDown derives from
			// the system clock.
			count_down.setText("剩余:"
					+ countDown(tuan.getJSONObject("deal").getLong("end_time")));
			yigou.setText("已有"
					+ tuan.getJSONObject("deal").getString("now_number") + "人购买");
			site_name
					.setText(tuan.getJSONObject("deal").getString("site_name"));
			String tip = tuan.getJSONObject("deal").getString("tip");
			// getString turns a JSON null into the text "null", so both that and an empty string
			// keep the tips section hidden.
			if (!tip.equals("null") && !tip.equals("")) {
				tuan_tip.setVisibility(View.VISIBLE);
				WebView webView = new WebView(this);
				webView.loadDataWithBaseURL(null, tip, "text/html", "utf-8",
						null);
				tip_info.addView(webView);
			}
			String detail = tuan.getJSONObject("deal").getString("detail");
			if (!detail.equals("null")
					&& !detail.equals("")
					&& (DataPool.getSharedData(this).getInt(
							"SHOW_DETAIL", 0)) == 0) {
				tuan_detail.setVisibility(View.VISIBLE);
				WebView webView = new WebView(this);
				webView.loadDataWithBaseURL(null, detail, "text/html", "utf-8",
						null);
				detail_info.addView(webView);
			}
			// get division_lat or division_lng
			try {
				String lat_str = tuan.getJSONObject("deal").getString(
						"division_lat");
				String lng_str = tuan.getJSONObject("deal").getString(
						"division_lng");
				if (!lat_str.equals("null") && !lat_str.equals("")) {
					lat = Double.parseDouble(lat_str);
				}
				if (!lng_str.equals("null") && !lng_str.equals("")) {
					lng = Double.parseDouble(lng_str);
				}
				sift.setVisibility(View.VISIBLE);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// rank is counted in half stars: star_1 is a full star, star_3 a half one
		try {
			// Example: rank 7 gives 7/2 = 3 and 7%2 = 1, so star_1 to star_3 become full, star_4
			// becomes half, and star_5 keeps its layout image.
			int rank = tuan.getJSONObject("site").getInt("rank");
			if ((rank / 2) == 0 && (rank % 2) == 1) {
				star_1.setImageResource(R.drawable.star_3);
			} else if ((rank / 2) > 0) {
				star_1.setImageResource(R.drawable.star_1);
			}
			if ((rank / 2) == 1 && (rank % 2) == 1) {
				star_2.setImageResource(R.drawable.star_3);
			} else if ((rank / 2) > 1) {
				star_2.setImageResource(R.drawable.star_1);
			}
			if ((rank / 2) == 2 && (rank % 2) == 1) {
				star_3.setImageResource(R.drawable.star_3);
			} else if ((rank / 2) > 2) {
				star_3.setImageResource(R.drawable.star_1);
			}
			if ((rank / 2) == 3 && (rank % 2) == 1) {
				star_4.setImageResource(R.drawable.star_3);
			} else if ((rank / 2) > 3) {
				star_4.setImageResource(R.drawable.star_1);
			}
			if ((rank / 2) == 4 && (rank % 2) == 1) {
				star_5.setImageResource(R.drawable.star_3);
			} else if ((rank / 2) > 4) {
				star_5.setImageResource(R.drawable.star_1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String countDown(long end_time) {
		// Seconds, to match the end_time sent by the server.
		long now_time = System.currentTimeMillis() / 1000;
		StringBuffer countDown = new StringBuffer();
		if (end_time > now_time) {
			long interval = end_time - now_time;
			// Example: 90061 seconds left gives 1天, leaving 3661, then 1小时, leaving 61, then 1分钟;
			// leftover seconds are dropped. Because the tests use ">", exactly 86400 seconds shows
			// as 0天24小时0分钟.
			if (interval > 3600 * 24) {
				countDown.append((interval / (3600 * 24)) + "天");
				interval %= (3600 * 24);
			} else {
				countDown.append("0天");
			}
			if (interval > 3600) {
				countDown.append((interval / 3600) + "小时");
				interval %= 3600;
			} else {
				countDown.append("0小时");
			}
			if (interval > 60) {
				countDown.append((interval / 60) + "分钟");
			} else {
				countDown.append("0分钟");
			}
		} else {
			countDown.append("团购已经结束");
		}
		return countDown.toString();
	}

	private void fillImage() {
		// The SHOW_IMG preference set to 1 turns image loading off; the layout's own image then
		// stays.
		if (DataPool.getSharedData(this).getInt("SHOW_IMG", 0) != 1) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String img_url = tuan.getJSONObject("deal").getString(
								"image");
						// Cache file is "L", the deal id, and the last four characters of the url;
						// for example, id 123 with a url ending in ".jpg" gives L123.jpg. Math.max
						// keeps urls shorter than four characters from throwing.
						String imgFile = DataPool.IMAGE_CACHE_DIR + "/L"
								+ tuan.getJSONObject("deal").getInt("id")
								+ img_url.substring(Math.max(0, img_url.length() - 4),
										img_url.length());
						Drawable d = DrawableUtil.getDrawable(
								TuanActivity.this, img_url, imgFile);
						// When no drawable comes back, no message is sent and the current image
						// stays.
						if (d != null) {
							Message msg = new Message();
							msg.what = DataPool.FILL_IMAGE;
							msg.arg1 = tuan.getJSONObject("deal").getInt("id");
							msg.obj = d;
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	@Override
	public void onPrepareDialog(int func, Dialog dialog) {
		AlertDialog aDialog = (AlertDialog) dialog;
		switch (func) {
		case DataPool.ADD_SHOUCANG:
			aDialog.setMessage(message);
			break;
		case DataPool.ADD_YIMAI:
			aDialog.setMessage(message);
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(int func) {
		AlertDialog alertDialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (func) {
		case DataPool.LOAD_DATA_ERROR:
			builder.setTitle("提示");
			builder.setMessage("网络故障，获取数据失败，请重试！");
			builder.setPositiveButton("重试",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							getTuanInfo();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			alertDialog = builder.create();
			break;
		case DataPool.LOAD_DATA_EMPTY:
			builder.setTitle("提示");
			builder.setMessage("对不起，没有符合您要求的团购！");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			builder.setPositiveButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			alertDialog = builder.create();
			break;
		case DataPool.NO_LOGIN:
			builder.setTitle("提示");
			builder.setMessage("您还没有登录，请登录在进行操作！");
			builder.setPositiveButton("登录",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent i = new Intent(TuanActivity.this,
									LoginActivity.class);
							TuanActivity.this.startActivity(i);
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			alertDialog = builder.create();
			break;
		case DataPool.ADD_SHOUCANG:
			builder.setTitle("提示");
			builder.setMessage(message);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			alertDialog = builder.create();
			break;
		case DataPool.ADD_YIMAI:
			builder.setTitle("提示");
			builder.setMessage(message);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			alertDialog = builder.create();
			break;
		}
		// Ids that match no case give null, so showDialog displays nothing for them.
		return alertDialog;
	}

	private void saveTuan(String table) {
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("uid", DataPool.USER_ID);
			values.put("team_id", tuan.getJSONObject("deal").getLong("id"));
			String img_name = tuan.getJSONObject("deal").getString("image");
			// A missing cache file only leaves out the image column; the row is still inserted.
			try {
				FileInputStream fis = new FileInputStream(
						DataPool.IMAGE_CACHE_DIR + "/"
								+ tuan.getJSONObject("deal").getInt("id")
								+ img_name.substring(Math.max(0, img_name.length() - 4)));
				Bitmap bitmap = BitmapFactory.decodeStream(fis);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				values.put("image", os.toByteArray());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			values.put("tuan", tuan.getJSONObject("deal").toString());
			database.insert(table, null, values);
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and JSON failure, so the database is closed whether or not the
			// insert happened.
			database.close();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes the screen and returns true, so the back key is consumed here and not passed on
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			TuanActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
