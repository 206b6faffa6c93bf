/*
 * Shows a "my group-buy" screen that presents either login and register buttons or the signed-in
 * user's avatar, name and balance, depending on DataPool.USER_ID. Each resume re-checks that id,
 * swaps the two panels and starts two background threads that fetch the avatar and balance and
 * post the results to a main-thread Handler, which updates the views. Logout clears the shared id
 * and saved preferences and swaps the panels back. The back key opens an exit dialog, and the
 * collection button opens the list only for a signed-in user, otherwise a login prompt.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.util.ConnectUtil;
import com.belnevik.android.v1.util.DrawableUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的团购界面
 * 
 */
public class MyTuanActivity extends Activity{
	
	private LinearLayout bt_collect;
	/**
	 * user_login and user_info are shown one at a time; every path that makes one VISIBLE sets the
	 * other to GONE.
	 */
	private LinearLayout user_login;
	
	private Button index_login;
	private Button index_reg;
	
	private LinearLayout user_info;
	
	private ImageView user_image;
	private TextView user_name;
	private TextView user_money;
	private Button logout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mytuan);
		
		// findView must run first: initView attaches listeners to the fields it assigns, which
		// would still be null otherwise.
		findView();
		initView();
	}
	
	private void findView(){
		bt_collect = (LinearLayout)findViewById(R.id.bt_collect);
		user_login = (LinearLayout)findViewById(R.id.user_login);
		
		index_login = (Button)findViewById(R.id.index_login);
		index_reg = (Button)findViewById(R.id.index_reg);
		
		user_info = (LinearLayout)findViewById(R.id.user_info);
		user_image = (ImageView)findViewById(R.id.user_iamge);
		user_name = (TextView) findViewById(R.id.user_name);
		user_money = (TextView)findViewById(R.id.user_money);
		logout = (Button)findViewById(R.id.logout);
	}
	
	private void initView(){
		bt_collect.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// A nonzero USER_ID is treated as signed in throughout this class; zero means
				// signed out.
				if (DataPool.USER_ID != 0) {
					//已经登录，查看收藏
					Intent i = new Intent(MyTuanActivity.this,MyTuanListActivity.class);
					i.putExtra("userIntent", 1);
					startActivity(i);
				}
				else {
					//弹出提示
					showDialog(DataPool.NO_LOGIN);
				}
			}
			
		});
		
		index_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyTuanActivity.this,LoginActivity.class);
				startActivity(i);
			}
		});
		
		index_reg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyTuanActivity.this,RegisterActivity.class);
				startActivity(i);
			}
		});
		
		logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//清空全局参数
				DataPool.USER_ID = 0;
				// Each key is written in its own editor and committed synchronously before the
				// next, so all three are stored when the toast appears.
				DataPool.getSharedData(MyTuanActivity.this).edit().putInt("AUTO_LOGIN", 0).commit();
				DataPool.getSharedData(MyTuanActivity.this).edit().putInt("USER_ID", 0).commit();
				DataPool.getSharedData(MyTuanActivity.this).edit().putString("USERNAME", "").commit();
				
				//提示
				Toast.makeText(MyTuanActivity.this, "已经成功注销", Toast.LENGTH_SHORT).show();
				
				//更改布局
				user_info.setVisibility(View.GONE);
				user_login.setVisibility(View.VISIBLE);
			}
		});
	}
	
	@Override
	public void onResume() {
		//判断用户登录信息
		if (DataPool.USER_ID != 0) {
			//登录
			user_login.setVisibility(View.GONE);
			user_info.setVisibility(View.VISIBLE);
			
			//获取信息
			getUserImage();
			getUserMoney();
			user_name.setText(DataPool.user_name);
		}
		else {
			//未登录
			user_info.setVisibility(View.GONE);
			user_login.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}
	
	
	/**
	 * The balance is read from the "tuanb" field of the JSON reply; an empty reply or a
	 * JSONException sends the cached DataPool.USER_MONEY instead, so a failed fetch leaves the
	 * shown value unchanged.
	 */
	private void getUserMoney() {
		new Thread(new Runnable(){

			@Override
			public void run() {
				String url = "http://api.groupbuy-service.example/mobile/user_api/getUserInfo/"+DataPool.USER_ID;
				String json = ConnectUtil.getResponseFromWeb(url);
				if (!json.equals("")) {
					try {
						JSONObject user_info = new JSONObject(json);
						Message msg = new Message();
						msg.what = DataPool.FILL_MONEY;
						msg.arg1 = user_info.getInt("tuanb");
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						// obtainMessage(what, arg1, arg2) builds the same message as the manual
						// form in the else branch.
						handler.sendMessage(handler.obtainMessage(DataPool.FILL_MONEY, DataPool.USER_MONEY, 0));
					}
				}
				else {
					Message msg = new Message();
					msg.what = DataPool.FILL_MONEY;
					msg.arg1 = DataPool.USER_MONEY;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * 获取图片
	 */
	private void getUserImage() {
		Thread get_image_thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The avatar is cached under a per-user name, e.g. USER_ID 42 gives
				// IMAGE_CACHE_DIR + "/u42".
				String name = DataPool.IMAGE_CACHE_DIR + "/u" + DataPool.USER_ID;
				String url = "http://www.groupbuy-portal.example/uc/avatar.php?uid="+DataPool.USER_ID+"&size=small";
				Drawable image = DrawableUtil.getDrawable(MyTuanActivity.this, url, name);
				// When no image is obtained nothing is posted, so the ImageView keeps whatever it
				// showed before.
				if (image != null) {
					Message msg = new Message();
					msg.what = DataPool.FILL_IMAGE;	//message's code
					msg.obj = image;//message's data
					handler.sendMessage(msg);					
				}
			}
			
		});
		get_image_thread.start();
	}

	/**
	 * Created during field initialization on the UI thread, so handleMessage runs there; the
	 * worker threads must send results here instead of touching views themselves.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DataPool.FILL_IMAGE:
				user_image.setImageDrawable((Drawable)msg.obj);
				break;
			case DataPool.FILL_MONEY:
				user_money.setText(msg.arg1+"");
				// Storing the value makes it the fallback the next failed balance fetch will
				// display.
				DataPool.USER_MONEY = msg.arg1;
				break;
			default:
				break;
			}
		}
		
	};	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Returning true consumes the back key, so the default behaviour of finishing the activity
		// is replaced by the exit prompt.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//退出提示
			showDialog(DataPool.EXIT_APP);
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	/**
	 * Called by showDialog for the EXIT_APP and NO_LOGIN ids; any other id returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DataPool.EXIT_APP:
			//退出提示
			builder.setTitle("提示");
			builder.setMessage("您确定要退出么？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The location service is stopped first because the process is killed right
					// after.
					stopService(new Intent("com.belnevik.android.util.LOCATIONSERVICE"));
					//退出
					android.os.Process.killProcess(android.os.Process.myPid());
					MyTuanActivity.this.finish();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//取消提示框
				}
			});
			dialog = builder.create();
			break;
		case DataPool.NO_LOGIN:
		//用户没有登录提示
			builder.setTitle("提示");
			builder.setMessage("您还没有登录，请登录后查看！");
			// After signing in and returning, onResume re-reads USER_ID and switches to the user
			// panel.
			builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(MyTuanActivity.this,LoginActivity.class);
					startActivity(i);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//取消提示框
				}
			});
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}
}
