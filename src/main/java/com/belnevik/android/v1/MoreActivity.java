/*
 * Settings tab. Rows open the city, about and feedback screens, and two checkbox rows control
 * image display and detail display. Both flags are stored as ints in shared preferences with
 * inverted encoding: 0 (also the default when unset) means checked, and 1 means unchecked.
 * initView loads them, onPause and the back key write them back, and the back key then asks
 * whether to exit the app.
 */
package com.belnevik.android.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belnevik.android.v1.data.DataPool;

public class MoreActivity extends Activity {
	private LinearLayout bt_switch_city,bt_about,bt_feedback;
	private CheckBox is_show_img,is_show_detail;
	/**
	 * These are tappable rows; each toggles the checkbox it contains.
	 */
	private RelativeLayout bt_show_img,bt_show_detail;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		
		findView();
		initView();
	}
	
	private void findView(){
		bt_switch_city = (LinearLayout)findViewById(R.id.bt_switch_city);
		bt_about = (LinearLayout)findViewById(R.id.bt_about);
		bt_show_img = (RelativeLayout)findViewById(R.id.bt_show_img);
		is_show_img = (CheckBox)findViewById(R.id.is_show_img);
		bt_show_detail = (RelativeLayout)findViewById(R.id.bt_show_detail);
		is_show_detail = (CheckBox)findViewById(R.id.is_show_detail);
		bt_feedback = (LinearLayout)findViewById(R.id.bt_feedback);
	}
	
	private void initView(){
		bt_switch_city.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this,CityActivity.class);
				startActivity(i);
			}
			
		});
		
		bt_about.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this,AboutActivity.class);
				startActivity(i);
			}
			
		});
		
		bt_show_img.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Flips the checkbox from anywhere on the row, matching the auto-login row on the
				// login screen.
				if(is_show_img.isChecked()){
					is_show_img.setChecked(false);
				}else{
					is_show_img.setChecked(true);
				}
			}
			
		});
		
		bt_show_detail.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(is_show_detail.isChecked()){
					is_show_detail.setChecked(false);
				}else{
					is_show_detail.setChecked(true);
				}
			}
			
		});
		
		bt_feedback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this,FeedbackActivity.class);
				startActivity(i);
			}
			
		});
		
		// 初始化 是否显示图片单选框 
		if(DataPool.getSharedData(this).getInt("SHOW_IMG", 0)==0){
			// A stored 0, or a missing key through the default of 0, means enabled, so the box
			// starts checked.
			is_show_img.setChecked(true);
		}else{
			is_show_img.setChecked(false);
		}
		
		// 初始化 是否显示详情单选框 
		if(DataPool.getSharedData(this).getInt("SHOW_DETAIL", 0)==0){
			// Same inverted encoding as SHOW_IMG.
			is_show_detail.setChecked(true);
		}else{
			is_show_detail.setChecked(false);
		}
	}
	@Override
	public void onPause() {
		// Saves the boxes whenever the screen pauses, for example when switching tabs, using the
		// inverted encoding (checked is 0).
		if(is_show_img.isChecked()){
			DataPool.getSharedData(this).edit().putInt("SHOW_IMG", 0).commit();
		}else{
			DataPool.getSharedData(this).edit().putInt("SHOW_IMG", 1).commit();
		}
		
		if(is_show_detail.isChecked()){
			DataPool.getSharedData(this).edit().putInt("SHOW_DETAIL", 0).commit();
		}else{
			DataPool.getSharedData(this).edit().putInt("SHOW_DETAIL", 1).commit();
		}
		super.onPause();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Saved here as well because confirming the exit dialog kills the process while this
			// activity is still in front, and onPause would not write these values first.
			if(is_show_img.isChecked()){
				DataPool.getSharedData(this).edit().putInt("SHOW_IMG", 0).commit();
			}else{
				DataPool.getSharedData(this).edit().putInt("SHOW_IMG", 1).commit();
			}
			
			if(is_show_detail.isChecked()){
				DataPool.getSharedData(this).edit().putInt("SHOW_DETAIL", 0).commit();
			}else{
				DataPool.getSharedData(this).edit().putInt("SHOW_DETAIL", 1).commit();
			}
			// Back does not close the tab directly; it asks for confirmation first.
			showDialog(DataPool.EXIT_APP);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id){
		case DataPool.EXIT_APP:
			builder.setTitle("提示");
			builder.setMessage("您确定要退出么？");
			builder.setPositiveButton("确定", 
				  new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// The location service is stopped by its action string before the process
						// is killed, so it does not keep running on its own.
						Intent i = new Intent("com.belnevik.android.util.LOCATIONSERVICE");
						stopService(i);
						android.os.Process.killProcess(android.os.Process.myPid());
						finish();
					}
			  });
			// The empty listener lets cancel just close the dialog and keep the app open.
			builder.setNegativeButton("取消", 
					  new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
			 });
			dialog = builder.create();
			break;
		}
		return dialog;
	}
}
