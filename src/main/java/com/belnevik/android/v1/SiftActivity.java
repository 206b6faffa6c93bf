/*
 * Lets the user pick filter values on one of two pages and returns them to the calling activity.
 * The caller picks the page with the integer extra "msg". Page 1 edits a price code and a today
 * flag, and page 2 edits a category code and a maximum distance, each seeded from the matching
 * extras. Tapping a row opens a list dialog whose choice is posted to the handler, which updates
 * the field and its label. The sift button then puts the current fields back as extras with
 * RESULT_OK, while back returns RESULT_CANCELED with no data.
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
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SiftActivity extends Activity {
	private Button bt_back, bt_sift;
	
	private LinearLayout sift_distance,sift_price,common_sift,nearby_sift;
	private RelativeLayout sift_today;
	private LinearLayout sift_cat;
	private TextView tuan_cat,price_range,distance ;

	private CheckBox istoday;

	private int show_page;
	/**
	 * Filter values shared by the row listeners, the handler and the result. price is a list
	 * position 0–5, today is 0 or 1, maxdis is in metres with 0 meaning all, and cat is a category
	 * code.
	 */
	private int price,today,maxdis,cat;


	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sift);
		// getData must run before showPage, which reads the fields it fills. findView must run
		// before initView, which attaches listeners to the views it finds.
		getData();
		findView();
		initView();
		showPage(show_page);

	}

	private void getData() {
		show_page = getIntent().getIntExtra("msg", 0);
		// Only the extras of the chosen page are read. With any other "msg" value every field
		// stays 0, showPage makes neither panel visible, and the sift button does nothing.
		switch(show_page){
		case 1:
			today = getIntent().getIntExtra("today", 0);
			price = getIntent().getIntExtra("price", 0);
			break;
		case 2:
			cat = getIntent().getIntExtra("cat", 0);
			maxdis = getIntent().getIntExtra("maxdis", 0);
			break;
		}

	}

	private void findView() {
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_sift = (Button) findViewById(R.id.sift);
		
		common_sift = (LinearLayout) findViewById(R.id.common_sift);
		sift_price = (LinearLayout) findViewById(R.id.sift_price);
		price_range = (TextView) findViewById(R.id.price_range);
		sift_today = (RelativeLayout) findViewById(R.id.sift_today);
		istoday = (CheckBox) findViewById(R.id.istoday);
		
		nearby_sift = (LinearLayout) findViewById(R.id.nearby_sift);
		sift_distance = (LinearLayout) findViewById(R.id.sift_distance);
		distance = (TextView) findViewById(R.id.distance);
		sift_cat = (LinearLayout) findViewById(R.id.sift_cat);
		tuan_cat = (TextView) findViewById(R.id.tuan_cat);
		
	}

	private void initView() {
		bt_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				SiftActivity.this.finish();
			}
		});
		
		bt_sift.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i;
				switch (show_page) {
				case 1:
					i = new Intent();
					i.putExtra("price", price);
					// The checkbox state, not the earlier today value, decides the returned flag.
					if (istoday.isChecked())
						today = 1;
					else
						today = 0;
					i.putExtra("today", today);
					setResult(RESULT_OK, i);
					SiftActivity.this.finish();
					break;
				case 2:
					i = new Intent();
					i.putExtra("cat", cat);
					i.putExtra("maxdis", maxdis);
					setResult(RESULT_OK, i);
					SiftActivity.this.finish();
					break;
				}
			}
		});
		
		sift_price.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(1);
			}
		});
		
		sift_today.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the whole row flips both the field and the checkbox so they stay in
				// step. A today value other than 0 or 1 is left unchanged.
				switch (today) {
				case 0:
					istoday.setChecked(true);
					today = 1;
					break;
				case 1:
					istoday.setChecked(false);
					today = 0;
					break;
				}
			}
		});
		
		sift_distance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(2);
			}
		});
		
		sift_cat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(3);
			}
		});
		
	}

	private void showPage(int show_page) {
		this.show_page = show_page;
		switch (show_page) {
		case 1:
			common_sift.setVisibility(View.VISIBLE);
			// A code with no case leaves the label text unchanged.
			switch (price) {
			case 0:
				price_range.setText("全部");
				break;
			case 1:
				price_range.setText("0元-50元");
				break;
			case 2:
				price_range.setText("50元-100元");
				break;
			case 3:
				price_range.setText("100元-200元");
				break;
			case 4:
				price_range.setText("200元-300元");
				break;
			case 5:
				price_range.setText("300元以上");
				break;
			}
			if (today == 1)
				istoday.setChecked(true);
			else
				istoday.setChecked(false);
			break;
		case 2:
			nearby_sift.setVisibility(View.VISIBLE);
			// maxdis is matched here as metres, while the handler receives dialog positions and
			// converts them to these values.
			switch (maxdis) {
			case 0:
				distance.setText("全部");
				break;
			case 500:
				distance.setText("500米以内");
				break;
			case 1000:
				distance.setText("1000米以内");
				break;
			case 2000:
				distance.setText("2000米以内");
				break;
			case 3000:
				distance.setText("3000米以内");
				break;
			case 5000:
				distance.setText("5000米以内");
				break;
			}
			switch (cat) {
			case 0:
				tuan_cat.setText("全部类别");
				break;
			case 1:
				tuan_cat.setText("餐饮美食");
				break;
			case 2:
				tuan_cat.setText("休闲娱乐");
				break;
			case 3:
				tuan_cat.setText("生活服务");
				break;
			case 4:
				tuan_cat.setText("精品网购");
				break;
			case 5:
				tuan_cat.setText("摄影写真");
				break;
			case 9:
				tuan_cat.setText("其他团购");
				break;
			}
			break;
		}
	}

	/**
	 * Created on the main thread, so messages sent by the dialog listeners run there and may
	 * update views. Each message's what gives the dialog id and arg1 gives the chosen list
	 * position.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The price position is stored as the code itself, so position 3 stores price 3.
				price = msg.arg1;
				switch (msg.arg1) {
				case 0:
					price_range.setText("全部");
					break;
				case 1:
					price_range.setText("0元-50元");
					break;
				case 2:
					price_range.setText("50元-100元");
					break;
				case 3:
					price_range.setText("100元-200元");
					break;
				case 4:
					price_range.setText("200元-300元");
					break;
				case 5:
					price_range.setText("300元以上");
					break;
				}
				break;
			case 2:
				// Positions map to metres. For example, position 3 sets maxdis to 2000, which
				// matches the codes showPage expects.
				switch (msg.arg1) {
				case 0:
					maxdis = 0;
					distance.setText("全部");
					break;
				case 1:
					maxdis = 500;
					distance.setText("500米以内");
					break;
				case 2:
					maxdis = 1000;
					distance.setText("1000米以内");
					break;
				case 3:
					maxdis = 2000;
					distance.setText("2000米以内");
					break;
				case 4:
					maxdis = 3000;
					distance.setText("3000米以内");
					break;
				case 5:
					maxdis = 5000;
					distance.setText("5000米以内");
					break;
				}
				break;
			case 3:
				cat = msg.arg1;
				switch (msg.arg1) {
				case 0:
					tuan_cat.setText("全部类别");
					break;
				case 1:
					tuan_cat.setText("餐饮美食");
					break;
				case 2:
					tuan_cat.setText("休闲娱乐");
					break;
				case 3:
					tuan_cat.setText("生活服务");
					break;
				case 4:
					tuan_cat.setText("精品网购");
					break;
				case 5:
					tuan_cat.setText("摄影写真");
					break;
				case 6:
					// Position 6 is stored as code 9, the code showPage uses for this label.
					// Positions 0–5 are stored unchanged.
					cat=9;
					tuan_cat.setText("其他团购");
					break;
				}
			}
		}
	};


	/**
	 * The activity calls this once per id from showDialog and reuses the dialog it returns
	 * afterwards. Ids 1, 2 and 3 match the what codes the handler switches on.
	 */
	public Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 1:
			builder.setTitle("选择价格区间");
			builder.setItems(R.array.price_range,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = which;
							handler.sendMessage(msg);
							dialog.dismiss();
						}
					});
			return builder.create();
		case 2:
			builder.setTitle("选择距离");
			builder.setItems(R.array.distance_range,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Message msg = new Message();
							msg.what = 2;
							msg.arg1 = which;
							handler.sendMessage(msg);
							dialog.dismiss();
						}
					});
			return builder.create();
		case 3:
			builder.setTitle("选择分类");
			builder.setItems(R.array.cat_range,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Message msg = new Message();
							msg.what = 3;
							msg.arg1 = which;
							handler.sendMessage(msg);
							dialog.dismiss();
						}
					});
			return builder.create();

		default:
			return super.onCreateDialog(id);
		}

	}

}
