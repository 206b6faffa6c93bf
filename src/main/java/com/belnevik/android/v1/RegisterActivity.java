/*
 * Registration screen that checks the username, password, confirmation and email in that order and
 * shows a toast for the first one that fails. Only when all four pass does it post them to the
 * server on a background thread behind a cancelable progress dialog. The worker stores the reply
 * text in the shared field message, then signals the handler. The handler, on the UI thread,
 * closes the progress dialog and shows a managed alert dialog that reads that field.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.util.ConnectUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity{
	//页面上的控件	
	private Button bt_reg;
	private Button bt_back;
	private Button sift;
	private EditText reg_username;
	private EditText reg_password;
	private EditText reg_password_re;
	private EditText reg_email;

	//等待对话框
	private ProgressDialog pd;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        
        findView();
        initView();
    }
    
    /**
     * 查找页面上的控件
     */
    private void findView(){
    	bt_back=(Button)findViewById(R.id.bt_back);
    	sift=(Button)findViewById(R.id.sift);
    	reg_username=(EditText)findViewById(R.id.reg_username);
    	reg_password=(EditText)findViewById(R.id.reg_password);
    	reg_password_re=(EditText)findViewById(R.id.reg_password_re);
    	reg_email=(EditText)findViewById(R.id.reg_email);
    	bt_reg=(Button)findViewById(R.id.bt_reg);
    }

    private void initView(){
    	//用户点击返回,关闭页面
    	bt_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});
    	//用户点击登录按钮,跳转到登录
    	sift.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent(RegisterActivity.this,LoginActivity.class);
				startActivity(i);
				RegisterActivity.this.finish();
			}
		});
    	//用户点击注册按钮
    	bt_reg.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Appending "" turns the Editable into a String; the text is not trimmed, so input
				// of only spaces passes the empty check.
				String username=reg_username.getText()+"";
				if(username.equals("")){
	    			Toast.makeText(RegisterActivity.this, "您输入的用户名不能为空，请正确填写", Toast.LENGTH_LONG).show();
				}else{
					String password=reg_password.getText()+"";
					if(password.equals("")){
						Toast.makeText(RegisterActivity.this, "您输入的密码不能为空，请正确填写", Toast.LENGTH_LONG).show();
					}else{
						String password_re=reg_password_re.getText()+"";
						// Fails when the confirmation is empty or differs from the password; for
						// example "abc" against "abd" shows the toast and sends no request.
						if(password_re.equals("") || !password.equals(password_re)){
							Toast.makeText(RegisterActivity.this, "您输入的确认密码不正确，请正确填写", Toast.LENGTH_LONG).show();
						}else{
							String email=reg_email.getText()+"";
							if(email.equals("")){
								Toast.makeText(RegisterActivity.this, "您输入的邮箱名不能为空，请正确填写", Toast.LENGTH_LONG).show();
							}else{
								// These keys are the parameter names handed to
								// ConnectUtil.postToServer, so they must match what the server
								// expects.
								HashMap<String,String> datas=new HashMap<String, String>();
								datas.put("username", username);
								datas.put("password", password);
								datas.put("email", email);
								reg(datas);
							}
						}
					}
				}
			}
		});
    	
    }
    
    
    /**
     * Written by the worker thread before it signals the handler, and read by onCreateDialog and
     * onPrepareDialog on the UI thread afterwards.
     */
    private String message;
    /**
     * Created on the UI thread, so the worker thread reaches the UI only through this handler.
     * Code SHOW_MESSAGE is also the dialog id.
     */
    private Handler handler=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case DataPool.SHOW_MESSAGE:
    			// The user may already have cancelled the progress dialog, since it is cancelable,
    			// and left the screen.
    			if(pd.isShowing()){
    				pd.dismiss();
    			}
    			if(!isFinishing()) showDialog(DataPool.SHOW_MESSAGE);
    			break;
    		}
    	}
    };
    /**
     * 用户点击注册的时候
     * @param datas
     */
    private void reg(final HashMap<String, String> datas){
    	// pd is replaced on each registration attempt, so the handler acts on the most recent
    	// progress dialog.
    	pd=ProgressDialog.show(RegisterActivity.this, null, "正在发送请求...");
        pd.setCancelable(true);
        
    	new Thread(new Runnable() {
			public void run() {
				String URL="http://api.deals.example/mobile/user_api/register";

				String response=ConnectUtil.postToServer(URL, datas);
				try {
						JSONObject json=new JSONObject(response);
						// If "id" is absent, getInt throws and the network-failure text replaces
						// any server message. An id of zero or less leaves DataPool.USER_ID
						// unchanged, but the server's message is still shown.
						int id=json.getInt("id");
						if(id>0){
							DataPool.USER_ID=id;
						}
						message=json.getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
						message="网络连接出现异常，请稍候重试！";
					}
				// Sent whether or not parsing succeeded, so the progress dialog is always closed;
				// after a parse failure, message tells of the failure.
				handler.sendEmptyMessage(DataPool.SHOW_MESSAGE);	
			}
		}).start();
    }
    
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen and consumes the event; all other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
    
    @Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// The cast holds because onCreateDialog builds an AlertDialog for SHOW_MESSAGE. A managed
		// dialog is created once and then reused, so setting the text here lets later attempts
		// show the current message instead of the first one.
		AlertDialog aDialog=(AlertDialog)dialog;
		switch (id) {
		case DataPool.SHOW_MESSAGE:
			aDialog.setMessage(message);
			break;
		}
	}
    /**
     * 创建对话框
     */
	public Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	switch (id) {
	    	case DataPool.SHOW_MESSAGE:
	    		builder.setTitle("提示");
	    		builder.setMessage(message);
	    		// The listener does nothing, so tapping the button only dismisses the dialog, as
	    		// AlertDialog buttons do by default.
	    		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}});
	    		dialog=builder.create();
	    		break;
	    	}
    	// Returns null for any id other than SHOW_MESSAGE.
    	return dialog;
	}
}
