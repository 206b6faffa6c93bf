/*
 * Finds deals near the device and shows them either as a ListView that loads more rows as you
 * scroll or as markers on a MapView. The first location fix from the GPS or network provider is
 * stored in DataPool.latitude and DataPool.longitude and starts getTuanList or getMapList. Those
 * methods build a query URL from city, coordinates, maxdis, cat, ismap and an offset on a worker
 * thread, parse the JSON array and post messages to handler. The handler builds the adapter,
 * appends rows, places images or shows dialogs on the main thread. Worker threads and the main
 * thread share tuanList, from, data_over, download_over, page_num and list_data. Filter and city
 * results from SiftActivity and CityActivity arrive in onActivityResult, which resets paging
 * before reloading.
 */
package com.belnevik.android.v1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.belnevik.android.v1.adapter.NearTuanAdapter;
import com.belnevik.android.v1.data.DataPool;
import com.belnevik.android.v1.data.ImageCache;
import com.belnevik.android.v1.util.ConnectUtil;
import com.belnevik.android.v1.util.DrawableUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MapActivity so the layout can host a MapView, and listens for location itself so the
 * first fix can start the first load.
 */
public class NearbyTuanActivity extends MapActivity implements
		LocationListener {
	private ListView list;
	private MapView mapView;
	/**
	 * The deals being shown: fetches replace it, message UPDATE_TUAN_LIST appends to it, and the
	 * adapter and MyOverlay read it.
	 */
	private JSONArray tuanList;
	/**
	 * Incremented every time message ORDER_LIST builds a new adapter.
	 */
	private int page_index;
	/**
	 * Radius filter returned by SiftActivity; 0 leaves it out of the URL, and in map mode it also
	 * selects zoom_level.
	 */
	private int maxdis;
	/**
	 * Category filter. 0 leaves it out of the URL; in map mode getMapList never sends it and
	 * MyOverlay filters markers by it instead.
	 */
	private int cat;
	/**
	 * Offset sent as &from= on list requests; each page of 10 or more rows moves it forward by 10.
	 */
	private int from;
	/**
	 * 1 in map mode, 0 in list mode; sent only when nonzero and chooses the branch of message
	 * ORDER_LIST.
	 */
	private int ismap;
	private LinearLayout process_bar;
	private GeoPoint myGeoPoint;
	private Button bt_back;
	private Button sift;
	private LocationManager locationManager;
	/**
	 * True while the map is visible; chooses the SiftActivity request code and which loader a fix
	 * or retry calls.
	 */
	private boolean switchMap;
	private String city;
	/**
	 * Pages already loaded, keyed by page number, so getPage can show them again without a
	 * request.
	 */
	private Map<Integer, JSONArray> list_data;
	/**
	 * Key under which the next finished page is stored in list_data.
	 */
	private int page_num;
	private MyOverlay myOverlay;
	/**
	 * Starts at 15; onActivityResult sets it from maxdis when the map filter changes.
	 */
	private int zoom_level = 15;
	private boolean isFirst = true;
	/**
	 * True when no append request is running; the scroll listener checks it before calling
	 * addTuanList.
	 */
	private boolean download_over = true;
	/**
	 * True once no more rows should be loaded by scrolling, either after a short page or at a page
	 * boundary.
	 */
	private boolean data_over;
	/**
	 * Set once a provider was enabled, so onResume does not ask for location again. It stays false
	 * after the settings dialog, so returning from settings retries.
	 */
	private boolean is_gps_open;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearbytuan);

		tuanList = new JSONArray();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		list_data = new HashMap<Integer, JSONArray>();

		// findView must run first because initView attaches listeners to the views it looks up.
		findView();
		initView();
	}

	public void findView() {
		process_bar = (LinearLayout) findViewById(R.id.process_bar);
		mapView = (MapView) findViewById(R.id.list_map);
		bt_back = (Button) findViewById(R.id.bt_back);
		sift = (Button) findViewById(R.id.sift);
		list = (ListView) findViewById(R.id.list);
	}

	public void initView() {
		sift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0 in map mode and 1 in list mode selects the branch of
				// onActivityResult that applies the chosen filters.
				Intent i = new Intent(NearbyTuanActivity.this,
						SiftActivity.class);
				i.putExtra("msg", 2);
				i.putExtra("cat", cat);
				if (switchMap) {
					i.putExtra("maxdis", maxdis);
					startActivityForResult(i, 0);
				} else {
					i.putExtra("maxdis", maxdis);
					startActivityForResult(i, 1);
				}
			}
		});
		
		bt_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Leaving the map reloads the list. Entering the map had set from to 0 and
				// getMapList never changes it, so the list restarts at offset 0.
				if(switchMap){
					ismap = 0;
					mapView.setVisibility(View.GONE);
					bt_back.setText("地图模式");
					switchMap = false;
					getTuanList();
				}else{
					// Entering the map resets all list paging and loads up to 1000 deals in one
					// request. It then centres on the last stored coordinates.
					ismap = 1;
					download_over = true;
					data_over = false;
					isFirst = true;
					page_index = 0;
					page_num = 0;
					from = 0;
					list_data.clear();
					getMapList();
					mapView.setVisibility(View.VISIBLE);
					bt_back.setText("返回列表");
					switchMap = true;
					myGeoPoint = new GeoPoint((int) (DataPool.latitude * 1E6),
							(int) (DataPool.longitude * 1E6));
					mapView.getController().animateTo(myGeoPoint);
					mapView.setBuiltInZoomControls(true);
					mapView.getController().setZoom(zoom_level);
					// The overlay reads tuanList when it draws, so markers appear once message
					// ORDER_LIST invalidates the map.
					myOverlay = new MyOverlay(NearbyTuanActivity.this);
					mapView.getOverlays().add(myOverlay);
				}
			}
			
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				// page_index is 1 after the first adapter is built. In that case only position
				// tuanList.length() is skipped: with 10 deals, positions 0 to 9 open a deal and 10
				// does not. In every other case positions 0 and tuanList.length() + 1 are skipped.
				if (page_index == 1) {
					if (tuanList.length() != position) {
						Intent i = new Intent(NearbyTuanActivity.this,
								TuanActivity.class);
						// The adapter's item id is passed as the deal id for TuanActivity.
						i.putExtra("id", id);
						startActivity(i);
					}
				} else {
					if (position != 0 && tuanList.length() + 1 != position) {
						Intent i = new Intent(NearbyTuanActivity.this,
								TuanActivity.class);
						i.putExtra("id", id);
						startActivity(i);
					}
				}

			}
		});

		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				//自动加载更多
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& totalItemCount != 0) {
					if (download_over && !data_over) {
						download_over = false;
						addTuanList();
					}
				}
			}

		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!is_gps_open) {
			startLocation();
		}
	}

	public void startLocation() {
		// Both providers are registered with a 0 ms interval and a 0 m distance so the first fix
		// comes as soon as possible. Whichever provider answers first wins, because
		// onLocationChanged removes all updates.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 判断GPS或网络定位是否可用
		if (locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			is_gps_open = true;
			process_bar.setVisibility(View.VISIBLE);
			// The city is captured here, and every later request URL uses this value until case 2
			// of onActivityResult refreshes it.
			city = DataPool.city;
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, this);
			}
			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}
		} else {
			is_gps_open = false;
			// No GPS or network provider is available, so dialog GPS_NOT_ACCESS offers the location
			// settings.
			showDialog(DataPool.GPS_NOT_ACCESS);
		}
	}

	@Override
	public void onDestroy() {
		// A screen left before its first fix stops listening too.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	public void onLocationChanged(Location location) {
		// These shared coordinates feed every request URL and the my-position marker in MyOverlay.
		DataPool.latitude = location.getLatitude();
		DataPool.longitude = location.getLongitude();
		process_bar.setVisibility(View.GONE);
		if(switchMap){
			myGeoPoint = new GeoPoint((int) (DataPool.latitude * 1E6),
					(int) (DataPool.longitude * 1E6));
			mapView.getController().animateTo(myGeoPoint);
			getMapList();
		}else{
			getTuanList();
		}
		// Updates stop after the first fix, so the list or map loads once per location request.
		locationManager.removeUpdates(this);
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * One request with from=0 and num=1000 loads all map deals. With a null city, lat 31.2, lng
	 * 121.4, ismap 1 and maxdis 1000, the URL ends with
	 * "?&lat=31.2&lng=121.4&ismap=1&maxdis=1000&from=0&num=1000".
	 */
	private void getMapList(){
        process_bar.setVisibility(View.VISIBLE);
        // An empty array is set first, so the overlay draws no deal markers while the request
        // runs.
        tuanList = new JSONArray();
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuffer url = new StringBuffer("http://api.deals.example/mobile/goods_api/getnearbylist?");
                try {
                    // If UTF-8 encoding throws, the city parameter is left out and the request
                    // still goes ahead.
                    url.append((city != null) ? "&city=" + URLEncoder.encode(city,"UTF-8") : "");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                // A coordinate of exactly 0 is treated as unknown and is not sent.
                url.append((DataPool.latitude != 0) ? "&lat=" + DataPool.latitude : "");
                url.append((DataPool.longitude != 0) ? "&lng=" + DataPool.longitude : "");
                url.append((ismap != 0) ? "&ismap=" + ismap : "");
                url.append((maxdis != 0) ? "&maxdis=" + maxdis : "");
                url.append((cat != 0 && ismap != 1) ? "&cat=" + cat : "");
                url.append("&from=0&num=1000");
                try {
                    String json = ConnectUtil.getResponseFromWeb(url.toString());
                    // An empty response leads to the error dialog, an empty array to the
                    // no-results dialog, and unparseable JSON to the error dialog.
                    if (!json.equals("")){
                        tuanList = new JSONArray(json);
                        if(tuanList.length() > 0){
                            handler.sendEmptyMessage(DataPool.ORDER_LIST);
                        }else{
                            handler.sendEmptyMessage(DataPool.LOAD_DATA_EMPTY);
                        }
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

	private void getTuanList() {
		process_bar.setVisibility(View.VISIBLE);
		list.setAdapter(null);
		// The handler reads tuanList when message ORDER_LIST arrives, so it must be replaced before that
		// message is sent.
		tuanList = null;
        new Thread(new Runnable() {
            @Override
            public
            void run() {
                // Requests one page of 10 rows starting at the current value of from.
                StringBuffer url = new StringBuffer("http://api.deals.example/mobile/goods_api/getnearbylist?");
                try {
                    url.append((city != null) ? "&city=" + URLEncoder.encode(city, "UTF-8") : "");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                url.append((DataPool.latitude != 0) ? "&lat=" + DataPool.latitude : "");
                url.append((DataPool.longitude != 0) ? "&lng=" + DataPool.longitude : "");
                url.append((maxdis != 0) ? "&maxdis=" + maxdis  : "");
                url.append((cat != 0  && ismap != 1) ? "&cat=" + cat  : "");
                url.append((ismap != 0) ? "&ismap=" + ismap : "");
                // For example, the second page in a fresh list sends &from=10&num=10.
                url.append("&from=" + from + "&num=10");
                try {
                    String json = ConnectUtil.getResponseFromWeb(url.toString());
                    if (!json.equals("")){
                        tuanList = new JSONArray(json);
                        if(tuanList.length() > 0){
                        	// A full page moves from forward, e.g. 0 to 10, and lets scrolling
                        	// fetch more. A short page, e.g. 7 rows, marks the end and is recorded
                        	// as a finished page under page_num.
                        	if(tuanList.length() >= 10){
                        		from += 10;
                        		data_over = false;
                        	}else{
                        		data_over = true;
                        	//记录
                        		list_data.put(page_num, tuanList);
                        		page_num++;
                        	}
                            handler.sendEmptyMessage(DataPool.ORDER_LIST);
                        }else{
                        	handler.sendEmptyMessage(DataPool.LOAD_DATA_EMPTY);
                        }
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
    public void getPage(int index) {
    	// A page already stored in list_data is shown without a network request. An unknown index
    	// starts a fresh fetch from that page's first deal.
    	if(list_data.containsKey(index)){
    		// page_index is set before ORDER_LIST so the new adapter gets this index; the handler
    		// then increments it.
    		page_index = index;
    		tuanList = list_data.get(index);
    		data_over = true;
    		handler.sendEmptyMessage(DataPool.ORDER_LIST);
    	}else{
    		data_over = false;
    		download_over = true;
    		// For example, index 2 starts the fetch at offset 2 * DataPool.PAGE_NUM.
    		from = index * DataPool.PAGE_NUM;
    		getTuanList();
    	}
    }

	private void addTuanList(){
		// Keeps the list that was shown at the start, so a result that returns after a reload can
		// be recognised and dropped.
		final JSONArray shown = tuanList;
        new Thread(new Runnable() {
            @Override
            public
            void run(){
                StringBuffer url = new StringBuffer("http://api.deals.example/mobile/goods_api/getnearbylist?");
                try {
                    url.append((city != null)?"&city=" + URLEncoder.encode(city, "UTF-8"):"");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                url.append((DataPool.latitude != 0)? "&lat=" + DataPool.latitude:"");
                url.append((DataPool.longitude != 0)?"&lng=" + DataPool.longitude:"");
                url.append((maxdis != 0)?"&maxdis=" + maxdis:"");
                // Here cat is sent whenever it is nonzero, whatever ismap is.
                url.append((cat != 0)?"&cat=" + cat:"");
                url.append((ismap != 0)?"&ismap=" + ismap:"");
                url.append("&from=" + from + "&num=10");
                try {
                    String json = ConnectUtil.getResponseFromWeb(url.toString());
                    // A new filter, mode or retry replaced the list meanwhile, with its own paging.
                    if (shown != tuanList) {
                        return;
                    }
                    if (!json.equals("")){
                        Message msg = new Message();
                        msg.what = DataPool.UPDATE_TUAN_LIST;
                        JSONArray tempList = new JSONArray(json);
                        msg.obj = tempList;
                        // After a full page, from moves forward, e.g. 30 to 40. If 40 is a
                        // multiple of DataPool.PAGE_NUM, the page is recorded and data_over stops
                        // scrolling loads at that boundary.
                        if(tempList.length() >= 10){
                        	 from += 10;
                        //继续下载判断 重记录
                        	data_over = false;
                        	if(from % DataPool.PAGE_NUM == 0){
                        		// This stores a reference to tuanList. The handler later appends
                        		// tempList's rows to the same array, so the stored page includes
                        		// them.
                        		list_data.put(page_num, tuanList);
                        		page_num++;
                        		data_over = true;
                        	}
                        }else{
                        	list_data.put(page_num, tuanList);
                    		page_num++;
                    		data_over = true;
                        }
                        // The message carries only the new rows; the handler appends them to
                        // tuanList on the main thread.
                        handler.sendMessage(msg);
                    }
                    // The scroll listener will not start another load until this is set.
                    download_over = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    download_over = true;
                }
            }
        }).start();
	}
	/**
	 * Created during activity construction on the main thread, so every message is handled there
	 * and can touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 发送什么东西都写会这个里
			switch (msg.what) {
			case DataPool.ORDER_LIST:// 加载新内容
				switch(ismap){
				case 0:
					// An empty list returns early and leaves the progress bar as it is.
					if(tuanList.length()!=0){
						isFirst = false;
						// A new adapter replaces the list contents. Appended rows go through
						// message UPDATE_TUAN_LIST instead.
						NearTuanAdapter nearTuanAdapter = new NearTuanAdapter(
								NearbyTuanActivity.this, tuanList, page_index);
						list.setAdapter(nearTuanAdapter);
						nearTuanAdapter.setData_over(data_over);
						// Incremented after the adapter is built, so the first adapter gets index
						// 0 and the item click listener then sees 1.
						page_index++;
						fillImage(tuanList);
					}else{
						return;
					}
					
					break;
				case 1:
					// The overlay draws from tuanList on each draw, so invalidating the map is
					// enough to show the new markers.
					mapView.invalidate();
					break;
				}
				process_bar.setVisibility(View.GONE);
				break;
			case DataPool.UPDATE_TUAN_LIST:// 向列表中添加新内容
				NearTuanAdapter nearTuanAdapter = (NearTuanAdapter) list
						.getAdapter();
				// A reload in between dropped the adapter, and the rows belong to the old list.
				if (nearTuanAdapter == null) {
					break;
				}
				// The rows join the adapter's list here, on the main thread, before it is told.
				JSONArray tempList = (JSONArray) msg.obj;
				for (int i = 0; i < tempList.length(); i++) {
					tuanList.put(tempList.opt(i));
				}
				// The adapter learns whether more rows will come before it refreshes.
				nearTuanAdapter.setData_over(data_over);
				// Only the new rows are passed, so images are not fetched again for rows already
				// shown.
				fillImage((JSONArray) msg.obj);
				nearTuanAdapter.notifyDataSetChanged();
				break;
			case DataPool.FILL_IMAGE:// 向列表中添加图片
				NearTuanAdapter nearTuanAdap = (NearTuanAdapter) list
						.getAdapter();
				if (nearTuanAdap != null) {
					// arg1 is the deal id, which is also the row's ImageView id, so a row that is
					// not currently laid out is simply missed.
					ImageView imageView = (ImageView) list.findViewById(msg.arg1);
					if (imageView != null) {
						imageView.setImageDrawable((Drawable) msg.obj);
					}
					// The drawable is cached under the deal id even when no row showed it, as long
					// as an adapter is set.
					ImageCache.drawable_map.put((long)msg.arg1, (Drawable) msg.obj);
				}
				break;
			case DataPool.LOAD_DATA_ERROR:// 网络故障时的提示
				process_bar.setVisibility(View.GONE);
				// The error dialog offers a retry that reloads the current mode.
				showDialog(DataPool.LOAD_DATA_ERROR);
				break;
			case DataPool.LOAD_DATA_EMPTY://没有符合要求的团购

				process_bar.setVisibility(View.GONE);
				showDialog(DataPool.LOAD_DATA_EMPTY);
				break;
			}
		}
	};
	
	/**
	 * The parameter hides the field, so the thread walks only the array it was given.
	 */
	private void fillImage(final JSONArray tuanList) {
		final SharedPreferences SHARED_DATA = DataPool.getSharedData(this);
		// Images load unless the SHOW_IMG preference is 1.
		if(SHARED_DATA.getInt("SHOW_IMG", 0) != 1){
			new Thread(new Runnable() {
				public void run() {
					JSONObject tuan_info;
					for (int i = 0; i < tuanList.length(); i++) {
						String name;
						try {
							tuan_info = tuanList.getJSONObject(i);
						String url = tuan_info.getString("image");
							// The cache file name is the cache directory, then the deal id, then
							// the last four characters of the URL. For example, id 812 with a URL
							// ending "a.jpg" gives "812.jpg" in that directory. Math.max keeps
							// substring valid for URLs shorter than four characters.
							name = DataPool.IMAGE_CACHE_DIR + "/"+ tuan_info.getInt("id") + url.substring(Math.max(0, url.length() - 4),url.length());
							Drawable d = DrawableUtil.getDrawable(NearbyTuanActivity.this, url, name);
							if (d != null) {
								Message msg=new Message();
								msg.what=DataPool.FILL_IMAGE;
								// The deal id is also used as the ImageView id, so case DataPool.FILL_IMAGE can
								// find the row's image by id.
								msg.arg1=tuan_info.getInt("id");
								msg.obj=d;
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

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results leave the filters and the current list unchanged.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case 0://地图模式
				maxdis = data.getIntExtra("maxdis", 0);
				// Larger radii zoom out: 500 gives 17, 1000 gives 16, 2000 gives 15, 3000 gives
				// 14, 5000 gives 13 and 0 gives 12. Any other value keeps the previous zoom.
				switch (maxdis){
				case 0:
					zoom_level = 12;
					break;
				case 500:
					zoom_level = 17;
					break;
				case 1000:
					zoom_level = 16;
					break;
				case 2000:
					zoom_level = 15;
					break;
				case 3000:
					zoom_level = 14;
					break;
				case 5000:
					zoom_level = 13;
					break;
				}
				// In map mode cat is not sent to the server; it only filters which markers
				// MyOverlay draws.
				cat = data.getIntExtra("cat", 0);
				mapView.invalidate();		
				mapView.getController().setZoom(zoom_level);
				mapView.getController().animateTo(myGeoPoint);
				getMapList();
				break;
			case 1://列表模式
				maxdis = data.getIntExtra("maxdis", 0);
				cat = data.getIntExtra("cat", 0);
				// Filter changes in list mode restart paging from offset 0 and clear the recorded
				// pages.
				process_bar.setVisibility(View.VISIBLE);
				list.setAdapter(null);
				download_over = true;
				data_over = false;
				isFirst = true;
				page_index = 0;
				page_num = 0;
				from = 0;
				list_data.clear();
				getTuanList();
				break;
			// Returning from CityActivity, started from dialog CHANGE_CITY, reloads the list for the newly
			// set city.
			case 2:
				process_bar.setVisibility(View.VISIBLE);
				list.setAdapter(null);
				download_over = true;
				data_over = false;
				isFirst = true;
				page_index = 0;
				page_num = 0;
				from = 0;
				list_data.clear();
				city = DataPool.city;
				getTuanList();
				break;
			}
		}
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key asks for confirmation instead of closing the screen directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(DataPool.EXIT_APP);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Called by showDialog. The builder is shared by all cases, and an id not listed here returns
	 * null.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DataPool.EXIT_APP: {
			builder.setTitle("提示");
			builder.setMessage("您确定要退出么？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Stops the location service by its action string and then ends the whole
					// process.
					stopService(new Intent(
							"com.belnevik.android.util.LOCATIONSERVICE"));
					android.os.Process.killProcess(android.os.Process.myPid());
					finish();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog = builder.create();
			break;
		}
		case DataPool.LOAD_DATA_ERROR:{
			builder.setTitle("提示");
			builder.setMessage("网络故障，获取数据失败，请重试！");
			builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					// Retry calls the loader for the current mode without resetting from or the
					// recorded pages.
					if(switchMap){
						getMapList();
					}else{
						getTuanList();
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
				}
			});
			dialog = builder.create();
			break;}
		case DataPool.SHOW_SIFT_CAT:{
			builder.setTitle("分类筛选");
			builder.setItems(R.array.cat_range, new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int which) {
					// The chosen item's position becomes the category directly, e.g. the third
					// item gives cat 2.
					cat = which;
					getTuanList();
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;}
		case DataPool.CHANGE_CITY:{
			builder.setTitle("提示");
			builder.setMessage("您当前所在的城市和目前设置的城市不一致，请您切换城市");
			builder.setPositiveButton("切换城市", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(NearbyTuanActivity.this, CityActivity.class);
					startActivityForResult(i, 2);
				}
			});
			dialog = builder.create();
			break;}
		case DataPool.GPS_NOT_ACCESS:{
			builder.setTitle("提示");
			builder
					.setMessage("您手机的定位功能没有打开，附近团购需要确定您的位置才能为您提供服务，请点击设置按钮设置无线网络定位或者GPS卫星定位可用！");
			builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Opens the system location settings; on return onResume calls startLocation
					// again, because is_gps_open is still false.
					Intent intent = new Intent(
							"android.settings.LOCATION_SOURCE_SETTINGS");
					startActivity(intent);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});
			dialog = builder.create();
			break;}
		case DataPool.LOAD_DATA_EMPTY:{
			builder.setTitle("提示");
			builder.setMessage("对不起，没有符合您要求的团购！");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog = builder.create();
			break;}
		}
		return dialog;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	/**
	 * Draws the device position and one marker per deal, and opens the deal whose marker is
	 * nearest a tap.
	 */
	class MyOverlay extends Overlay {
		/**
		 * Icons 0 to 5 stand for deal categories 1 to 6, and icon 5 is also used for every other
		 * category. width and height are half an icon so markers are centred on their point.
		 */
		Bitmap[] markBitmap = new Bitmap[6];
		Bitmap myBitmap = null;
		int width;
		int height;

		public MyOverlay(Context context) {
			// 小图标
			markBitmap[0] = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.mapico1);
			markBitmap[1] = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.mapico2);
			markBitmap[2] = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.mapico3);
			markBitmap[3] = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.mapico4);
			markBitmap[4] = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.mapico5);
			markBitmap[5] = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.mapico6);

			width = markBitmap[0].getWidth() / 2;
			height = markBitmap[0].getHeight() / 2;
			myBitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.myposition);
		}

		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			Projection projection = mapView.getProjection();
			// Degrees become microdegrees for GeoPoint, e.g. 31.23 becomes 31230000.
			GeoPoint myPoint = new GeoPoint(
					(int) (DataPool.latitude * 1E6),
					(int) (DataPool.longitude * 1E6));
			Point mypoint = projection.toPixels(myPoint, null);
			// The position bitmap is drawn with its bottom-right corner at the device's point.
			canvas.drawBitmap(myBitmap, mypoint.x - myBitmap.getWidth(),
					mypoint.y - myBitmap.getHeight(), null);

			if (tuanList.length() != 0) {
				double lat;
				double log;
				int cat;
				for (int i = 0; i < tuanList.length(); i++) {
					try {
						lat = Double.parseDouble(((JSONObject) tuanList.get(i))
								.getString("division_lat"));
						log = Double.parseDouble(((JSONObject) tuanList.get(i))
								.getString("division_lng"));
						cat = ((JSONObject) tuanList.get(i)).getInt("cat");
					} catch (NumberFormatException e) {
						// A deal with missing or non-numeric coordinates or category gets no
						// marker.
						continue;
					} catch (JSONException e) {
						continue;
					}
					GeoPoint geoPoint = new GeoPoint((int) (lat * 1E6),(int) (log * 1E6));
					if (geoPoint != null) {
						Point point = projection.toPixels(geoPoint, null);					
						// Activity cat 0 draws every deal. Values 1 to 5 and 9 draw only deals of
						// that category, and any other value draws none. A deal of category 9 uses
						// icon 5.
						switch (NearbyTuanActivity.this.cat) {
						case 0:
							canvas.drawBitmap(markBitmap[((cat <=6)&&(cat > 0))?(cat-1):5], point.x - width, point.y
									- height, null);
							break;
						case 1:
							if (cat == 1)
								canvas.drawBitmap(markBitmap[((cat <=6)&&(cat > 0))?(cat-1):5], point.x - width, point.y
										- height, null);
							break;
						case 2:
							if (cat == 2)
								canvas.drawBitmap(markBitmap[((cat <=6)&&(cat > 0))?(cat-1):5], point.x - width, point.y
										- height, null);
							break;
						case 3:
							if (cat == 3)
								canvas.drawBitmap(markBitmap[((cat <=6)&&(cat > 0))?(cat-1):5], point.x - width, point.y
										- height, null);
							break;
						case 4:
							if (cat == 4)
								canvas.drawBitmap(markBitmap[((cat <=6)&&(cat > 0))?(cat-1):5], point.x - width, point.y
										- height, null);
							break;
						case 5:
							if (cat == 5)
								canvas.drawBitmap(markBitmap[((cat <=6)&&(cat > 0))?(cat-1):5], point.x - width, point.y
										- height, null);
							break;
						case 9:
							if (cat == 9)
								canvas.drawBitmap(markBitmap[((cat <=6)&&(cat > 0))?(cat-1):5], point.x - width, point.y
										- height, null);
							break;
						}
					}
				}
			}
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			// With no deals the tap is consumed and nothing opens.
			if (tuanList.length() != 0) {
				int index = 0;
				double lat = 0;
				double log = 0;
				// The first deal starts as the nearest candidate. If its coordinates fail to
				// parse, lat and log stay 0 and its distance is measured from that point.
				try {
					lat = Double.parseDouble(((JSONObject) tuanList.get(0))
							.getString("division_lat"));
					log = Double.parseDouble(((JSONObject) tuanList.get(0))
							.getString("division_lng"));
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				Point tapPoint = mapView.getProjection().toPixels(p, null);
				Point firstPoint = mapView.getProjection().toPixels(
						new GeoPoint((int) (lat * 1E6), (int) (log * 1E6)),
						null);
				// Squared pixel distance is compared, so no square root is needed.
				double distance = Math.pow((tapPoint.x - firstPoint.x), 2)
						+ Math.pow((tapPoint.y - firstPoint.y), 2);
				for (int i = 1; i < tuanList.length(); i++) {
					try {
						lat = Double.parseDouble(((JSONObject) tuanList.get(i))
								.getString("division_lat"));
						log = Double.parseDouble(((JSONObject) tuanList.get(i))
								.getString("division_lng"));
						Point itemPoint = mapView.getProjection().toPixels(
								new GeoPoint((int) (lat * 1E6),
										(int) (log * 1E6)), null);
						double tempdis = Math.pow((tapPoint.x - itemPoint.x),
								2)
								+ Math.pow((tapPoint.y - itemPoint.y), 2);
						// Only a strictly smaller distance replaces the candidate, so on a tie the
						// earlier deal wins.
						if (distance > tempdis) {
							index = i;
							distance = tempdis;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// 225 is 15 pixels squared. A tap 10 px right of a marker and 10 px below it gives
				// 200 and opens that deal; anything farther goes to the default overlay handling.
				if (distance < 225) {
					Intent i = new Intent(NearbyTuanActivity.this,
							TuanActivity.class);
					try {
						i.putExtra("id", ((JSONObject) tuanList.get(index))
								.getLong("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					startActivity(i);
					return true;
				} else {
					return super.onTap(p, mapView);
				}

			} else {
				return true;
			}
		}

	}
}
