/*
 * Shows a login form, checks that the username and password are not empty, and posts them to the
 * server on a background thread through ConnectUtil while a cancelable progress dialog is shown.
 * The worker parses the JSON reply. A positive id fills DataPool's static session fields and
 * queues a SAVE_DATA message, so that the main-thread handler stores the id, username and password
 * in shared preferences. The worker then queues SHOW_MESSAGE, which closes the progress dialog,
 * writes the AUTO_LOGIN flag and shows the result alert. The fields islogin and message are
 * written by the worker and read later by the handler and the dialog callbacks.
 */
package com.belnevik.android.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.util.ConnectUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	/**
	 * Set to true by the worker thread when the server returns a positive id. The handler reads it
	 * to choose the AUTO_LOGIN value, and the alert button reads it to decide whether to close the
	 * screen.
	 */
	private boolean islogin;
	/**
	 * Text for the result alert: the server's "message" field, or a fixed network-error text when
	 * the reply cannot be parsed.
	 */
	private String message;
	
	private Button bt_back,sift,bt_login;
	private EditText login_username,login_password;
	private CheckBox auto_login;

	private RelativeLayout auto_login_layout;
	/**
	 * A new dialog is created on each login call; the SHOW_MESSAGE branch of the handler dismisses
	 * it.
	 */
	private ProgressDialog pd;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		// findView must run before initView, because initView attaches listeners to the fields
		// that findView fills.
		findView();
		initView();
	}
	
	private void findView(){
		bt_back = (Button)findViewById(R.id.bt_back);
		sift = (Button)findViewById(R.id.sift);
		login_username = (EditText)findViewById(R.id.login_username);
		login_password = (EditText)findViewById(R.id.login_password);
		auto_login_layout = (RelativeLayout)findViewById(R.id.auto_login_layout);
		auto_login = (CheckBox)findViewById(R.id.auto_login);
		bt_login = (Button)findViewById(R.id.bt_login);
	}
	
	private void initView(){
		bt_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		sift.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LoginActivity.this,RegisterActivity.class);
				startActivity(i);
				// Finishing here means the back key from registration does not return to this
				// form.
				finish();
			}
			
		});
		
		auto_login_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Tapping anywhere on the row flips the checkbox, which gives a larger touch
				// target than the box alone.
				if(auto_login.isChecked()){
					auto_login.setChecked(false);
				}else{
					auto_login.setChecked(true);
				}
			}
			
		});
		bt_login.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Appending "" turns the Editable into a String, so an empty field compares equal
				// to "".
				String username = login_username.getText()+"";
				if(username.equals("")){
					Toast.makeText(LoginActivity.this, "您输入的用户名不能为空，请正确填写", Toast.LENGTH_LONG).show();
					return;
				}
				
				String password = login_password.getText()+"";
				if(password.equals("")){
					Toast.makeText(LoginActivity.this, "您输入的密码不能为空，请正确填写", Toast.LENGTH_LONG).show();
					return;
				}
				
				// The same map serves as the POST body and as the SAVE_DATA payload, so what was
				// stored is exactly what was submitted.
				final HashMap<String,String> datas = new HashMap<String,String>();
				datas.put("username", username);
				datas.put("password", password);
				login(datas);
			}
			
		});
	}
	
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there; the worker
	 * posts messages here instead of touching dialogs or preferences directly.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
            case DataPool.SHOW_MESSAGE: // 登录
            	if(pd.isShowing()){
            		pd.dismiss();
            	}
            	// AUTO_LOGIN becomes 1 only after a successful login with the box ticked. A failed
            	// attempt writes 0 and clears any earlier setting.
            	if(islogin&&auto_login.isChecked()){
            		DataPool.getSharedData(LoginActivity.this).edit().putInt("AUTO_LOGIN", 1).commit();
            	}else{
            		DataPool.getSharedData(LoginActivity.this).edit().putInt("AUTO_LOGIN", 0).commit();
            	}
            	// The user may have cancelled the progress dialog and left the screen meanwhile.
            	if(!isFinishing()) showDialog(DataPool.SHOW_MESSAGE);
                break;
            case DataPool.SAVE_DATA: // 存数据
            	HashMap<String,String> datas = (HashMap<String,String>)msg.obj;
            	// arg1 carries the user id taken from the server reply.
            	DataPool.getSharedData(LoginActivity.this).edit().putInt("USER_ID", msg.arg1).commit();
            	DataPool.getSharedData(LoginActivity.this).edit().putString("USERNAME", datas.get("username")).commit();
            	DataPool.getSharedData(LoginActivity.this).edit().putString("PASSWORD", datas.get("password")).commit();
                break;
			}
		}
	};


	private void login(final HashMap<String,String> datas){
		pd = ProgressDialog.show(LoginActivity.this, null, "正在登录中...");
		// Cancelling only hides the dialog; the request thread keeps running and still posts its
		// messages.
		pd.setCancelable(true);
		new Thread(new Runnable() {
			public void run() {
				// A blocking network call, which is why it runs off the main thread.
				String response = ConnectUtil.postToServer("http://api.service.example/mobile/user_api/login", datas);
				try {
					JSONObject json = new JSONObject(response);
					int id = json.getInt("id");
					// A positive id means success. For a reply such as {"id":0,"message":"..."},
					// islogin stays false and only the alert is shown.
					if(id > 0){
						DataPool.USER_ID = id;
						DataPool.user_name = login_username.getText()+"";
						DataPool.del_key = json.getString("key");
						
						islogin = true;
						Message msg = new Message();
						msg.what = DataPool.SAVE_DATA;
						msg.arg1 = id;
						msg.obj = datas;
						handler.sendMessage(msg);
						
					}
					// The message is read after the success branch. If the field is missing, the
					// resulting JSONException substitutes the network-error text even though
					// SAVE_DATA may already be queued.
					message = json.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
					message = "网络连接出现异常，请稍候重试！";
				}
				handler.sendEmptyMessage(DataPool.SHOW_MESSAGE);
			}
		}).start();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back simply closes the form, with no confirmation.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// showDialog reuses the dialog built once per id, so each later attempt refreshes its text
		// here; otherwise the first attempt's message would stay.
		AlertDialog aDialog = (AlertDialog) dialog;
		switch(id){
		case DataPool.SHOW_MESSAGE:
			aDialog.setMessage(message);
			break;
		}
	}
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id){
		case DataPool.SHOW_MESSAGE:
			builder.setTitle("提示");
			builder.setMessage(message);
			builder.setPositiveButton("确定", 
				  new DialogInterface.OnClickListener(){
	                    @Override
	                    public void onClick(DialogInterface dialog,
	                    		int which) {
	                    	// Only a successful login closes the screen; after a failure the alert
	                    	// just dismisses and the form stays open for another try.
	                    	if(islogin){
	                    		finish();
	                    	}
	                    }
			  });
			dialog = builder.create();
			break;
		}
		return dialog;
	}
}
