/*
 * Shows the comments on one deal, identified by the team_id and site_id extras, and lets a
 * logged-in user post a rated comment. Network calls run on worker threads that store the parsed
 * reply in shared fields (comments, comment_num, from, downloadOver, message) and then post a
 * message to handler, which touches the views on the UI thread. getComments loads the first ten
 * and installs the adapter; addComments, started by scrolling to the end, fetches five more and
 * appends them to the same JSONArray. After a comment is posted, confirming the server's reply
 * reloads the list from the start.
 */
package com.belnevik.android.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.belnevik.android.v1.adapter.CommentAdapter;
import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.data.ImageCache;
import com.belnevik.android.v1.util.ConnectUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity {

	/**
	 * Both default to 0 when the extras are missing; team_id selects the comments, and both are
	 * sent with a new comment.
	 */
	private long team_id;
	private long site_id;
	
	private Button bt_back;				//返回键
	private LinearLayout rating_layout;			//评分layout
	private RatingBar rating_bar;		//评分条
	private EditText content_area;		//评论内容区
	private Button send_comment;		//提交评论
	private LinearLayout process_bar;			//进度条
	private ListView list;				//评论列表
	private ProgressDialog pd;			//提示框
	
	/**
	 * Reply text written by the commit worker and shown by dialog SHOW_MESSAGE.
	 */
	private String message;			//提示信息
	
	/**
	 * Offset of the next page for addComments; set to 10 after a full first page and raised by 5
	 * per fetched page.
	 */
	private int from;
	/**
	 * Total count from the last reply's pages.total, not the size of that page; it bounds the key
	 * loops in fillData and UPDATE_TUAN_LIST.
	 */
	private int comment_num;
	
	/**
	 * Last parsed reply, whose comments are read under the keys "0", "1" and so on, up to
	 * comment_num - 1.
	 */
	private JSONObject comments;
	private JSONArray commentList;
	
	/**
	 * True while another page may be fetched; set by the workers and cleared by onScroll before
	 * each fetch.
	 */
	private boolean downloadOver;
	private boolean data_over;
	
	//处理进程
	private Handler handler = new Handler(){

		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case DataPool.ORDER_LIST:
				fillData();
				process_bar.setVisibility(View.GONE);
				break;
			case DataPool.FILL_IMAGE:	//缓存图片
				// arg1 is widened to long to key the drawable in ImageCache.drawable_map.
				ImageCache.drawable_map.put((long)msg.arg1, (Drawable)msg.obj);
				break;
			case DataPool.UPDATE_TUAN_LIST:	
				CommentAdapter ca = ((CommentAdapter)list.getAdapter());
				if(ca!=null){
					// Same key loop as fillData, run on the latest page; keys missing from that
					// page throw and are skipped.
					for(int i=0;i<comment_num;i++){
						try {
							commentList.put(comments.getJSONObject(i+""));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					ca.notifyDataSetChanged();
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
			case DataPool.SHOW_MESSAGE:
				if(pd.isShowing()){
					pd.dismiss();
				}
				// The progress dialog can be cancelled and the screen left before the reply.
				if(!isFinishing()) showDialog(DataPool.SHOW_MESSAGE);
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		
		Intent i = getIntent();
		team_id = i.getLongExtra("team_id", 0);
		site_id = i.getLongExtra("site_id", 0);
		
		commentList = new JSONArray();
		
		findView();
		initView();
		getComments();
	}

	public void findView(){
		bt_back = (Button)findViewById(R.id.bt_back);
		rating_layout = (LinearLayout)findViewById(R.id.rating_layout);
		rating_bar = (RatingBar)findViewById(R.id.rating_bar);
		content_area = (EditText)findViewById(R.id.content_area);
		send_comment = (Button)findViewById(R.id.send_comment);
		process_bar = (LinearLayout)findViewById(R.id.process_bar);
		list = (ListView)findViewById(R.id.list);
	}
	
	public void initView(){
		bt_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		rating_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DataPool.SHOW_RATING);
			}
		});
		
		send_comment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// A USER_ID of 0 or an empty user name counts as not logged in, and dialog NO_LOGIN
				// offers the login screen.
				if(DataPool.USER_ID == 0 || DataPool.user_name.equals("")){
					showDialog(DataPool.NO_LOGIN);
				}else{
					String content = content_area.getText()+"";
					if(content.equals("")){
						Toast.makeText(CommentActivity.this, "您输入的内容为空，请正确填写", Toast.LENGTH_SHORT).show();
					}else{
						HashMap<String,String> datas = new HashMap<String,String>();
						datas.put("user_id", DataPool.USER_ID+"");
						datas.put("user_name", DataPool.user_name);
						datas.put("team_id", team_id+"");
						datas.put("site_id", site_id+"");
						datas.put("comment", content);
						// The rating is truncated to a whole number, so 3.5 stars is sent as 3.
						datas.put("score", (int)rating_bar.getRating()+"");
						commitComment(datas);
					}
				}
				
				
			}
		});
		
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// Fires when the last row is visible, never on the empty list of a load in progress.
				// downloadOver is cleared at once, so repeated scroll callbacks start only one
				// request until the worker sets it again.
				if (firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount != 0) {
					if (downloadOver) {
						addComments();
						downloadOver = false;
					}
				}
				
			}
		});
	}
	
	private void getComments(){
		
		process_bar.setVisibility(View.VISIBLE);
		// Dropping the adapter makes message UPDATE_TUAN_LIST a no-op until message ORDER_LIST
		// installs a new one, so a reload never appends to the old list.
		list.setAdapter(null);
		commentList = new JSONArray();
		
		new Thread(new Runnable() {
			
			public void run() {
				
				String url = "http://api.deals.example/mobile/goods_api/getCommentsByTeam?id="+team_id+"&from=0&num=10";
				try {
					String json = ConnectUtil.getResponseFromWeb(url);
					// An empty response is treated as a network failure and shows dialog LOAD_DATA_ERROR with a
					// retry. "[]" shows an empty list.
					if(!json.equals("")){
						if(json.equals("[]")){
							comment_num = 0;
							downloadOver = false;
						}else{
							comments = new JSONObject(json);
							// With a total under 10 the first page holds everything and paging
							// stays off; from 10 up the next fetch starts at offset 10, so a total
							// of exactly 10 still allows one more fetch.
							comment_num = comments.getJSONObject("pages").getInt("total");
							if(comment_num<10){
								downloadOver = false;
							}else{
								from = 10;
								downloadOver = true;
							}
						}
						handler.sendEmptyMessage(DataPool.ORDER_LIST);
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
	
	private void addComments(){
		
		new Thread(new Runnable() {
			
			public void run() {
				
				String url = "http://api.deals.example/mobile/goods_api/getCommentsByTeam?id="+team_id+"&from="+from+"&num=5";
				try {
					String json = ConnectUtil.getResponseFromWeb(url);
					
					// On an empty response or a parse error no message is sent and downloadOver
					// stays false, so scrolling fetches nothing more until getComments runs again.
					if(!json.equals("")){
						if(json.equals("[]")){
							comment_num = 0;
							downloadOver = false;
						}else{
							comments = new JSONObject(json);
							comment_num = comments.getJSONObject("pages").getInt("total");
							// Paging ends once this page reaches the total. With 23 comments, the
							// fetch at 10 moves from to 15, the one at 15 moves it to 20, and the
							// one at 20 meets 25 >= 23 and stops.
							if(from+5>=comment_num){
								downloadOver = false;
								data_over = true;
							}else{
								from += 5;
								downloadOver = true;
							}
						}
						handler.sendEmptyMessage(DataPool.UPDATE_TUAN_LIST);
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}).start();
		
	}
	
	private void commitComment(HashMap<String,String> datas){
		
		pd = ProgressDialog.show(this, null, "正在提交您的评论...");
		// Cancelling only closes the dialog; the post still completes and handler still receives
		// SHOW_MESSAGE.
		pd.setCancelable(true);
		
		new Thread(new Runnable() {
			
			public void run() {
				String url = "http://api.deals.example/mobile/goods_api/addCommentToTeam";
				String response = ConnectUtil.postToServer(url, datas);
				
				try {
					JSONObject response_json = new JSONObject(response);
					message = response_json.getString("tip");
				} catch (JSONException e) {
					e.printStackTrace();
					message = "网络连接出现异常，请稍候重试！";
				}
				
				// Sent even when parsing fails, with message telling of the failure.
				handler.sendEmptyMessage(DataPool.SHOW_MESSAGE);
			}
		}).start();
		
	}

	private void fillData(){
		
		// Every index below the total is tried; keys absent from this reply throw JSONException
		// and are skipped, leaving only the comments present. After "[]" comment_num is 0, so an
		// empty list is installed.
		for(int i=0;i<comment_num;i++){
			try {
				comments.getJSONObject(i+"");
				commentList.put(comments.getJSONObject(i+""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// UPDATE_TUAN_LIST later appends to this same commentList and then calls
		// notifyDataSetChanged on this adapter.
		CommentAdapter ca = new CommentAdapter(this, commentList, comment_num);
		list.setAdapter(ca);
		
	}
	
	/**
	 * Managed dialogs are built once and reused, so dialog SHOW_MESSAGE gets the latest server
	 * tip here on every show.
	 */
	public void onPrepareDialog(int id, Dialog dialog) {
		
		AlertDialog aDialog = (AlertDialog)dialog;
		
		switch (id) {
		case DataPool.LOAD_DATA_ERROR:
			break;
		case DataPool.NO_LOGIN:
			break;
		case DataPool.SHOW_MESSAGE:
			aDialog.setMessage(message);
			break;
		}
		
		
	};
	
	public Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch (id) {
		case DataPool.LOAD_DATA_ERROR:
			builder.setTitle("提示");
			builder.setMessage("网络故障，获取数据失败，请重试！");
			// Retry runs getComments again, which clears the list and shows the progress bar.
			builder.setPositiveButton("重试", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					getComments();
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
			builder.setMessage("对不起，该团购暂时没有评论！");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			dialog = builder.create();
			break;
		case DataPool.SHOW_RATING:
			builder.setTitle("评分");
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.ratingbar, null);
			// The dialog's own bar is copied to the page's rating_bar only on the positive button;
			// cancelling keeps the earlier score.
			final RatingBar rating_bar_dialog = (RatingBar)view.findViewById(R.id.rating_bar_dialog);
			builder.setView(view);
			builder.setPositiveButton("评分", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					rating_bar.setRating(rating_bar_dialog.getRating());
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			dialog = builder.create();
			break;
		case DataPool.NO_LOGIN:
			builder.setTitle("提示");
			builder.setMessage("您还没有登录，请登录后再评论！");
			builder.setPositiveButton("登录", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(CommentActivity.this, LoginActivity.class);
					startActivity(i);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			dialog = builder.create();
			break;
		
		case DataPool.SHOW_MESSAGE:
			builder.setTitle("提示");
			builder.setMessage(message);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// Confirming any reply, success or failure, reloads the comments from the
					// first page.
					getComments();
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
