/*
 * Shows the user's favourite deals (userIntent 1) or bought deals (userIntent 2) in a list. The
 * deals come from a web API as JSON arrays of up to ten items per request. Scrolling to the end of
 * the list fetches the next chunk. Network work runs on a TimerTask or on plain threads, which
 * post messages to the handler; the handler changes the adapter and dialogs on the main thread.
 * The fields tuanList, from, page_num, data_over and download_over hold the paging state that both
 * sides share. A long press opens a delete menu, which posts to the server and reloads the list
 * from offset 0 when the server reports success. Images are downloaded afterwards and matched to
 * rows by deal id.
 */
package com.belnevik.android.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevik.android.v1.adapter.MyTuanAdapter;
import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.data.DatabaseHelper;
import com.belnevik.android.v1.data.ImageCache;
import com.belnevik.android.v1.util.ConnectUtil;
import com.belnevik.android.v1.util.DrawableUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTuanListActivity extends Activity {
	
	private LinearLayout process_bar;
	private Button bt_back;
	private TextView title;
	private ListView tuan_list;
	
	private ProgressDialog pd;
	
	private Timer timer;
	private GetTuanList getTuanList;
	
	/**
	 * The array now shown. A full load replaces it, and UPDATE_TUAN_LIST messages extend it in
	 * place.
	 */
	private JSONArray tuanList;
	/**
	 * Cache from page number to array. An entry is added when a chunk returns fewer than ten
	 * items, or when from reaches a multiple of DataPool.PAGE_NUM.
	 */
	private Map<Integer, JSONArray> list_data;
	/**
	 * Lets only one append request run at a time. onScroll sets it false, and the append thread
	 * sets it back to true when it ends.
	 */
	private boolean download_over = true;
	/**
	 * True once the current page has nothing more to fetch. Its value is handed to the adapter and
	 * blocks further scroll loads.
	 */
	private boolean data_over = false;
	/**
	 * fillList raises it after each adapter is built, so it reads 1 while the first page is shown.
	 * The click checks depend on this.
	 */
	private int page_index;
	private int page_num;
	/**
	 * Offset sent as the from query parameter. It grows by 10 for each full chunk of ten.
	 */
	private int from;
	
	/**
	 * 1 selects favourites and 2 selects bought deals. Any other value leaves the request URLs
	 * empty.
	 */
	private int userIntent;
	private long item_id;
	
	/**
	 * The server's tip or message from the last delete, shown by a toast or by the DEL_LIST_ITEM
	 * dialog.
	 */
	private String message = "";
	
	private DatabaseHelper databaseHelper;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mytuanlist);
        databaseHelper = new DatabaseHelper(this);
        userIntent = this.getIntent().getIntExtra("userIntent", 0);
        tuanList = new JSONArray();
        timer = new Timer();
        list_data = new HashMap<Integer, JSONArray>();
        // Must run after list_data is created, because resetParams calls clear() on it.
        resetParams();
        // Must exist before getTuanList(int) runs: that method replaces the task only when it is
        // non-null, and otherwise calls setUrl on it directly.
        getTuanList = new GetTuanList();
        findView();
        initView();
        getTuanList(userIntent);
    }
    
	public void findView()
	{
		bt_back = (Button) findViewById(R.id.bt_back);
		title = (TextView) findViewById(R.id.title);
		tuan_list = (ListView) findViewById(R.id.mytuan_list);
		process_bar = (LinearLayout) findViewById(R.id.process_bar);
	}
	
	public void initView()
	{
		bt_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyTuanListActivity.this.finish();
			}
		});
		
		// Any other userIntent keeps the title from the layout.
		switch(userIntent)
		{
		case 1:
			title.setText("我的收藏");
			break;
		case 2:
			title.setText("我的已购");
			break;
		}
		
		
		tuan_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// On the first page, only positions 0 to length-1 open a deal; position length is
				// not an item row. With 10 items, tapping position 10 does nothing.
				if (page_index == 1)
	        	{
	        		if (tuanList.length() != position)
	        		{
	        			Intent i = new Intent(MyTuanListActivity.this, TuanActivity.class);
		        		i.putExtra("id", id);
		        		MyTuanListActivity.this.startActivity(i);
	        		}
	        	}
	        	else
	        	{
	        		// On later pages, items sit at positions 1 to length, so position 0 and
	        		// position length+1 are skipped.
	        		if (position != 0 && tuanList.length() + 1 != position)
	        		{
	        			Intent i = new Intent(MyTuanListActivity.this, TuanActivity.class);
		        		i.putExtra("id", id);
		        		MyTuanListActivity.this.startActivity(i);
	        		}
	        	}
			}
		});
		
		tuan_list.setOnScrollListener(new AbsListView.OnScrollListener() {
    		
    		@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// load the next chunk once the end of the list is visible
				if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0){
					if(download_over && !data_over)
					{
						// Cleared before the thread starts, so the repeated onScroll calls during
						// the download do not start a second request.
						download_over = false;
						addToTuanList(userIntent);
					}
				}
			}
		});
		
		tuan_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (page_index == 1)
	        	{
	        		if (tuanList.length() != position)
	        		{
	        			// The menu reads item_id only when an entry is clicked, so setting it
	        			// after showDialog still works.
	        			showDialog(DataPool.DELETE_ITEM);
	        			item_id = id;
	        		}
	        	}
	        	else
	        	{
	        		if (position != 0 && tuanList.length() + 1 != position)
	        		{
	        			showDialog(DataPool.DELETE_ITEM);
	        			item_id = id;
	        		}
	        	}
				return true;
			}
			
		});
	}
	
	private void getTuanList(int what)
	{
		// A TimerTask cannot be scheduled twice. The previous one is cancelled and a new one is
		// made before each load.
		if (getTuanList != null)
		{
			getTuanList.cancel();
			getTuanList = new GetTuanList();
		}
		
		process_bar.setVisibility(View.VISIBLE);
		// Clears the old rows while the progress bar is shown. ORDER_LIST later sets a new
		// adapter.
		tuan_list.setAdapter(null);
		
		String url = "";
		switch(userIntent)
		{
		case 1:
			url = "http://api.deals.example/mobile/goods_api/getUserFavList?uid=" + DataPool.USER_ID + "&from=" + from + "&num=10";
			break;
		case 2:
			url = "http://api.deals.example/mobile/goods_api/getUserBoughtList?uid=" + DataPool.USER_ID + "&from=" + from + "&num=10";
			break;
		}
		getTuanList.setUrl(url);
		// Runs at once on the Timer's own background thread.
		timer.schedule(getTuanList, 0);
	}
	
	//get tuan list
	class GetTuanList extends TimerTask{

		private String url;
		
		public void setUrl(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			try {
				String json = ConnectUtil.getResponseFromWeb(url);
				// An empty reply is treated as a network failure.
				if(!json.equals("")){
					// A literal empty array shows the "nothing saved" dialog instead of a list.
					if(json.equals("[]"))
					{
						handler.sendEmptyMessage(DataPool.LOAD_DATA_EMPTY);
					}
					else
					{
						tuanList = new JSONArray(json);
						// Example: from=0 and ten results sets from=10 and keeps the page open for
						// scrolling. Seven results marks the page done, stores it as
						// list_data[page_num], and moves page_num to 1.
						if (tuanList.length() >= 10)
						{
							from += 10;
							data_over = false;
						}
						else
						{
							data_over = true;
							list_data.put(page_num, tuanList);
		        			page_num ++;
						}
						handler.sendEmptyMessage(DataPool.ORDER_LIST);
					}
				}
				else
				{
					handler.sendEmptyMessage(DataPool.LOAD_DATA_ERROR);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(DataPool.LOAD_DATA_ERROR);
			}
		}
		
	}
	
    private void addToTuanList(int what)
    {
    	new Thread(new Runnable(){
			@Override
			public void run() {
				// The URL is built when the thread runs, so it uses the from value left by the
				// previous chunk.
				String url = "";
				switch(userIntent)
				{
				case 1:
					url = "http://api.deals.example/mobile/goods_api/getUserFavList?uid=" + DataPool.USER_ID + "&from=" + MyTuanListActivity.this.from + "&num=10";
					break;
				case 2:
					url = "http://api.deals.example/mobile/goods_api/getUserBoughtList?uid=" + DataPool.USER_ID + "&from=" + MyTuanListActivity.this.from + "&num=10";
					break;
				}
				try {
					String json = ConnectUtil.getResponseFromWeb(url);
					if(!json.equals("")){
						JSONArray addList = new JSONArray(json);
						
						if (addList.length() >= 10)
						{
							from += 10;
							data_over = false;
							// from grows 10, 20, and so on. When it is a whole multiple of
							// PAGE_NUM, the page is full, so it is cached and data_over stops
							// further scroll loads.
							if (from%DataPool.PAGE_NUM == 0)
							{
								// list_data keeps a reference to tuanList, not a copy; chunks
								// appended later by message UPDATE_TUAN_LIST also show up in the cached page.
								list_data.put(page_num, tuanList);
		        				page_num ++;
		        				data_over = true;
							}
						}
						else
						{
							list_data.put(page_num, tuanList);
		        			page_num ++;
		        			data_over = true;
						}
						
						// The new items go to the handler instead of being added here, so the
						// adapter is changed only on the main thread.
						Message msg = new Message();
						msg.what = DataPool.UPDATE_TUAN_LIST;
						msg.obj = addList;
						handler.sendMessage(msg);
						
						fillImage(addList);
					}
					// Reset whether or not the reply was empty, so a later scroll can try again.
					// An empty reply leaves data_over unchanged.
					download_over = true;
				} catch (JSONException e) {
					e.printStackTrace();
					download_over = true;
				}
			}
    	}).start();
    }
    
    private void resetParams()
    {
    	download_over = true;
    	data_over = false;
    	page_index = 0;
    	page_num = 0;
    	from = 0;
    	// Dropping cached pages makes getPage fetch them from the server again.
    	list_data.clear();
    }
    
    public void getPage(int page_index) {
    	// On a cache hit, the stored array is shown with data_over true. On a miss, the offset is
    	// computed and fetched: page 2 gives from = 2 * PAGE_NUM.
    	if(list_data.containsKey(page_index))
    	{
    		this.page_index = page_index;
    		tuanList = list_data.get(page_index);
    		data_over = true;
    		handler.sendEmptyMessage(DataPool.ORDER_LIST);
    	}
    	else
    	{
    		data_over = false;
    		download_over = true;
    		from = page_index * DataPool.PAGE_NUM;
    		getTuanList(userIntent);
    	}
    }
    
    private void fillList(JSONArray tuanList) throws JSONException {
    	// An empty array sets no adapter, so the list stays cleared.
    	if (tuanList.length() != 0)
    	{
    		// The adapter gets page_index before it is raised, which makes it 0 for the first
    		// page.
    		MyTuanAdapter tuanAdapter = new MyTuanAdapter(this, tuanList, page_index);
    		tuanAdapter.setData_over(data_over);
    		tuan_list.setAdapter(tuanAdapter);
    		
    		page_index ++;
    		
    		fillImage(tuanList);
    	}
	}
	
	private void fillImage(final JSONArray tuanList)
	{
		// Images are skipped when the SHOW_IMG setting equals 1.
		if(DataPool.getSharedData(this).getInt("SHOW_IMG", 0) != 1){
			new Thread(new Runnable(){
				@Override
				public void run() {
					for (int i = 0; i < tuanList.length(); i++) {
						try {
							JSONObject tuan_info = tuanList.getJSONObject(i);
							String url = tuan_info.getString("image");
							// The cache file name is the deal id plus the last four characters of
							// the URL. Id 42 with a URL ending "a.png" gives "42.png". Math.max
							// keeps substring valid for URLs shorter than four characters.
							String name = DataPool.IMAGE_CACHE_DIR + "/" + tuan_info.getInt("id") + url.substring(Math.max(0, url.length() - 4), url.length());
							Drawable d = DrawableUtil.getDrawable(MyTuanListActivity.this, url, name);
							// Images that fail to load send no message.
							if(d != null){
								Message msg = new Message();
								msg.what = DataPool.FILL_IMAGE;
								// arg1 carries the deal id. The handler looks up the ImageView
								// whose view id equals it.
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
	
	public void deleteTuan(final String tids)
	{
		// The user can cancel this dialog. Each handler path that ends a delete dismisses it if it
		// is still showing.
		pd = ProgressDialog.show(this, null, "正在删除...");
		pd.setCancelable(true);
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				String url = "";
				switch(userIntent)
				{
				case 1:
					url = "http://api.deals.example/mobile/goods_api/delUserFav";
					break;
				case 2:
					url = "http://api.deals.example/mobile/goods_api/delUserBought";
					break;
				}
				
				HashMap<String, String> datas = new HashMap<String, String>();
				datas.put("uid", DataPool.USER_ID + "");
				// tid is either a single id or a comma-joined list built by the delete menu.
				datas.put("tid", tids);
				datas.put("key", DataPool.del_key);
				String response = ConnectUtil.postToServer(url, datas);
				if(!response.equals(""))
				{
					// A reply that is not valid JSON is reported as a load error, and the method
					// stops.
					JSONObject json = new JSONObject();
					try {
						json = new JSONObject(response);
					} catch (JSONException e1) {
						e1.printStackTrace();
						handler.sendEmptyMessage(DataPool.LOAD_DATA_ERROR);
						return;
					}
					try {
						Message msg = new Message();
						msg.what = DataPool.DELETE_ITEM;
						// A status of 0 sends arg1 0, which shows a toast and reloads. Any other
						// status sends arg1 1, which shows the tip in a dialog.
						if (json.getInt("status") == 0)
						{
							message = json.getString("tip");
							msg.arg1 = 0;
						}
						else
						{
							message = json.getString("tip");
							msg.arg1 = 1;
						}
						handler.sendMessage(msg);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					try {
						Message msg = new Message();
						msg.what = DataPool.DELETE_ITEM;
						// A reply carrying an id field of 0 sends a second DELETE_ITEM with arg1 1
						// and the server's message text. If the field is missing, the exception is
						// caught and nothing more is sent.
						if (json.getInt("id") == 0)
						{
							message = json.getString("message");
							msg.arg1 = 1;
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Created on the main thread with the activity, so handleMessage runs on the UI thread for
	 * posts from every worker.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// image downloaded
			case DataPool.FILL_IMAGE:
				MyTuanAdapter tuanAdapter = (MyTuanAdapter) tuan_list.getAdapter();
				if(tuanAdapter != null){
					// A row that is not on screen yields null, but the drawable is still cached
					// below.
					ImageView imgview = (ImageView) tuan_list.findViewById(msg.arg1);
					if(imgview != null)
					{
						imgview.setImageDrawable((Drawable) msg.obj);
					}
					// Stored in ImageCache.drawable_map under the deal id, and the adapter is told
					// to redraw.
					ImageCache.drawable_map.put((long) msg.arg1, (Drawable) msg.obj);
					tuanAdapter.notifyDataSetChanged();
				}
				break;
				
			// list loaded or cached page shown
			case DataPool.ORDER_LIST:
				try {
					fillList(tuanList);
					process_bar.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
				
			// loading failed
			case DataPool.LOAD_DATA_ERROR:
				if (pd != null && pd.isShowing()){pd.dismiss();}
				process_bar.setVisibility(View.GONE);
				showDialog(DataPool.LOAD_DATA_ERROR);
				break;
				
			// list is empty
			case DataPool.LOAD_DATA_EMPTY:
				if (pd != null && pd.isShowing()){pd.dismiss();}
				process_bar.setVisibility(View.GONE);
				showDialog(DataPool.LOAD_DATA_EMPTY);
				break;
				
			// more items appended
			case DataPool.UPDATE_TUAN_LIST:
				// Appends are dropped when no adapter is set, for example after a reload has
				// cleared the list.
				MyTuanAdapter adapter = (MyTuanAdapter) tuan_list.getAdapter();
				if(adapter != null){
					JSONArray addList = (JSONArray) msg.obj;
					for (int i = 0; i < addList.length(); i++) {
						try {
							tuanList.put(addList.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Passes the latest data_over so the adapter knows whether more data may
					// follow.
					adapter.setData_over(data_over);
					adapter.notifyDataSetChanged();
				}
				break;
			// delete result
			case DataPool.DELETE_ITEM:
				if (pd != null && pd.isShowing()){pd.dismiss();}
				// The user may have cancelled the progress dialog and left the screen meanwhile.
				if (isFinishing()) break;
				if(msg.arg1 == 0)
				{
					Toast.makeText(MyTuanListActivity.this, message, Toast.LENGTH_SHORT).show();
					// A successful delete clears the paging state and the cache, then reloads from
					// offset 0.
					resetParams();
					getTuanList(userIntent);
				}
				else
				{
					MyTuanListActivity.this.showDialog(DataPool.DEL_LIST_ITEM);
				}
				break;
			}
		}
	};
	
	@Override
	public void onDestroy() {
		// Stops the Timer thread and any pending load. The plain threads started elsewhere still
		// run to completion.
		timer.cancel();
		super.onDestroy();
	}
	
	/**
	 * showDialog reuses dialog DEL_LIST_ITEM once built, so the latest delete result is set each time.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		if (id == DataPool.DEL_LIST_ITEM) ((AlertDialog) dialog).setMessage(message);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		switch (id) {
		case DataPool.LOAD_DATA_ERROR:
			builder.setTitle("提示");
        	builder.setMessage("网络故障，获取数据失败，请重试！");
        	
        	builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Retry reloads with the current from value, which is the offset of the failed
					// request.
					MyTuanListActivity.this.getTuanList(userIntent);
				}
			});
        	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
		    
		    dialog = builder.create();
			break;
		case DataPool.LOAD_DATA_EMPTY:
			builder.setTitle("提示");
        	builder.setMessage("您还没有收藏或者购买相关团购！");
        	
		    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
		    
		    dialog = builder.create();
			break;
		case DataPool.DELETE_ITEM:
			// Entry 0 deletes the long-pressed deal. Entry 1 deletes every deal in tuanList.
			builder.setItems(new String[]{"删除当前所选团购","删除当前列表中所有团购"}, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A writable database is opened for each click and closed after the choice is
					// handled.
					SQLiteDatabase database = databaseHelper.getWritableDatabase();
					switch(which)
					{
					case 0:
						switch(userIntent)
						{
						case 1:
							MyTuanListActivity.this.deleteTuan(item_id + "");
							break;
						case 2:
							MyTuanListActivity.this.deleteTuan(item_id + "");
							break;
						}
						break;
					case 1:
						StringBuffer ids = new StringBuffer();
						switch(userIntent)
						{
						case 1:
							try {
								// Joins every id with commas. Ids 5, 8 and 13 give "5,8,13".
								ids.append(tuanList.getJSONObject(0).getString("id"));
								for (int i = 1; i < tuanList.length(); i++) {
									ids.append("," + tuanList.getJSONObject(i).getString("id"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							MyTuanListActivity.this.deleteTuan(ids.toString());
							break;
						case 2:try {
								ids.append(tuanList.getJSONObject(0).getString("id"));
								for (int i = 1; i < tuanList.length(); i++) {
									ids.append("," + tuanList.getJSONObject(i).getString("id"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							MyTuanListActivity.this.deleteTuan(ids.toString());
							break;
						}
						break;
					}
					database.close();
					// The menu is a managed dialog, so it is dismissed through the activity to
					// keep its state consistent.
					dismissDialog(DataPool.DELETE_ITEM);
				}
				
			});
			dialog = builder.create();
			break;
		case DataPool.DEL_LIST_ITEM:
			builder.setTitle("提示");
        	builder.setMessage(message);
        	
		    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
		    
		    dialog = builder.create();
			break;
		default:
			// Ids this switch does not handle fall back to the Activity's own handling.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
