/*
 * On a non-empty submission, submitAdvise shows a cancellable progress dialog and posts the text
 * from a worker thread. The worker stores the reply text in message, then sends SHOW_MESSAGE to
 * handler, which closes the progress dialog on the UI thread and opens the reply dialog unless the
 * screen is finishing. message is the only field the two threads share, and both branches of the
 * worker write it before the message is sent.
 */
package com.belnevik.android.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.util.ConnectUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends free-text feedback with the user id and platform, then shows the server's "tip" text in
 * dialog SHOW_MESSAGE.
 */
public class FeedbackActivity extends Activity {

	private Button bt_back;	//返回按钮
	private EditText content;			//留言内容
	private Button submit;			//提交按钮
	
	private ProgressDialog pd;			//提示框
	
	/**
	 * Server tip or fallback text, read by onCreateDialog and onPrepareDialog.
	 */
	private String message;			//提示信息
	
	//处理进程
	private Handler handler = new Handler(){

		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case DataPool.SHOW_MESSAGE:
				// The progress dialog can be cancelled, so it may already be gone, and the screen
				// with it.
				if(pd.isShowing()){
					pd.dismiss();
				}
				if(!isFinishing()) showDialog(DataPool.SHOW_MESSAGE);
				break;
			}
			
			
		};
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		findView();
		initView();
	}

	private void findView(){
		bt_back = (Button)findViewById(R.id.bt_back);
		content = (EditText)findViewById(R.id.content);
		submit = (Button)findViewById(R.id.submit);
	}
	
	private void initView(){
		//返回按钮点击事件
		bt_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//提交按钮点击事件
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a wholly empty field is refused; text of spaces alone is sent.
				String str = content.getText()+"";
				if(str.equals("")){
					Toast.makeText(FeedbackActivity.this, "您还没有填写您的意见，请填写后发表", Toast.LENGTH_LONG).show();
				}else{
					HashMap<String,String> datas = new HashMap<String,String>();
					// No login check here: USER_ID is sent with whatever value it holds.
					datas.put("uid", DataPool.USER_ID+"");
					datas.put("platform", "android");
					datas.put("content", str);
					submitAdvise(datas);
				}
			}
		});
	}
	
	private void submitAdvise(HashMap<String,String> datas){
		
		pd = ProgressDialog.show(this, null, "正在提交您的评论...");
		// Cancelling only closes the progress dialog; the post still runs and its reply dialog
		// still appears if the screen is open.
		pd.setCancelable(true);
		
		new Thread(new Runnable() {
			
			public void run() {
				
				String url = "http://api.deals.example/mobile/goods_api/feedback";
				String response = ConnectUtil.postToServer(url, datas);
				
				try {
					JSONObject response_json = new JSONObject(response);
					// A reply that is not JSON or lacks "tip" throws JSONException and gets the
					// fallback text below.
					message = response_json.getString("tip");
				} catch (JSONException e) {
					e.printStackTrace();
					message = "网络连接出现异常，请稍候重试！";
				}
				
				// Sent even after a JSONException, so the dialog then tells of the failure.
				handler.sendEmptyMessage(DataPool.SHOW_MESSAGE);
			}
		}).start();
	}
	
	/**
	 * showDialog reuses dialog SHOW_MESSAGE after its first creation, so its message is refreshed on
	 * every show.
	 */
	public void onPrepareDialog(int id, Dialog dialog) {
		
		AlertDialog aDialog = (AlertDialog)dialog;
		
		switch (id) {
		case DataPool.SHOW_MESSAGE:
			aDialog.setMessage(message);
			break;
		}
		
		
	};
		
	public Dialog onCreateDialog(int id) {
			
		Dialog dialog = null;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
		switch (id) {
			
		case DataPool.SHOW_MESSAGE:
			builder.setTitle("提示");
			builder.setMessage(message);
			// OK only closes the dialog; the entered text stays in the field.
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog = builder.create();
			break;
		}
			
			
		return dialog;
	
	};

	/**
	 * Back finishes the screen and consumes the key; other keys get default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}
			
		return super.onKeyDown(keyCode, event);
	}
	
}
