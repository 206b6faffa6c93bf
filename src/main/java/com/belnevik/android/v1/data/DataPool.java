/*
 * Static state and constants shared across the app, all held in one class so any code can read or
 * change them without passing objects around. It keeps screen metrics, device, city, user and
 * location values, fixed key strings, the server base address and a set of integer event codes.
 * The non-final fields start at fixed defaults and change only when other code assigns them; every
 * reader sees the latest value. getSharedData opens the app's private preferences file by a fixed
 * name.
 */
package com.belnevik.android.v1.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DataPool {
	
	/**
	 * Screen metrics default to 320x480 at density 160 and stay so until other code assigns them.
	 */
	public static int width = 320;
	public static int height = 480;
	public static float density = 160;
	
	public static String device_id = "";
	public static String city = "";
	public static String new_city = "";

	public static int USER_ID = 0;
	public static String user_name = "";
	public static int USER_MONEY = 0;

	/**
	 * Default coordinates, used until other code stores a real position here.
	 */
	public static double latitude = 39.88056;
	public static double longitude = 116.407839;
	
	/**
	 * Fixed key strings kept in one place so a value written under a key is read back under the
	 * identical string.
	 */
	public static final String AUTO_LOGIN = "AUTO_LOGIN";
	public static final String PASSWORD = "PASSWORD";
	public static final String USER_NAME = "USERNAME";
	public static final String CITY_NAME = "CITY_NAME";
	public static final String USER_ID_S = "USER_ID";
	public static final String FIRST_INSTALL = "FIRST_INSTALL";
	public static final String LATITUDE = "LATITUDE";
	public static final String LONGITUDE = "LONGITUDE";
	public static final String ALL_CITY = "ALL_CITY";
	public static final String HOT_CITY = "HOT_CITY";
	public static final String SHOW_DETAIL = "SHOW_DETAIL";
	public static final String SHOW_IMG = "SHOW_IMG";

	
	/**
	 * Base server address ending in a slash, so a path appended to it needs no leading slash.
	 */
	public static final String URL = "http://api.dealserver.example/mobile/";
	public static String IMAGE_CACHE_DIR = "";
	
	/**
	 * Distinct integer codes, so a receiver can switch on them without clashes; values jump from 5
	 * to 11, and EXIT_APP takes 0, so a new code must avoid every value already used.
	 */
	public static final int CAT_LIST = 1;
	public static final int SITE_LIST = 2;
	public static final int SEARCH_TUAN = 3;
	public static final int SEARCH_SITE = 4;
	public static final int CHANGE_CITY = 5;
	public static final int ORDER_LIST = 11;
	public static final int FILL_IMAGE = 12;
	public static final int COUNT_DOWN = 13;
	public static final int GET_CITY = 14;
	public static final int UPDATE_TUAN_LIST = 15;
	public static final int SHOW_SIFT = 16;
	public static final int SHOW_SIFT_CAT = 17;
	public static final int LOAD_DATA_ERROR = 18;
	public static final int LOAD_DATA_EMPTY = 19;
	public static final int SHOW_RATING = 20;
	public static final int NO_LOGIN = 21;
	public static final int SHOW_MESSAGE = 22;
	public static final int FILL_MONEY = 23;
	public static final int FILL_SITE = 24;
	public static final int ADD_SHOUCANG = 25;
	public static final int ADD_YIMAI = 26;
	public static final int DELETE_ITEM = 27;
	public static final int SAVE_DATA = 28;
	public static final int GPS_NOT_ACCESS = 29;
	public static final int DEL_LIST_ITEM = 30;
	public static final int EXIT_APP = 0;

	/**
	 * Default of 50 per page; not final, so other code may change it.
	 */
	public static int PAGE_NUM = 50;
	public static String del_key = "";

	/**
	 * Status values start at 0.
	 */
	public static int city_data_status = 0;
	public static int location_status = 0;
	public static boolean isGetSiteList = false;

	public static boolean city_change = false;
	
	/**
	 * Starts empty; maps a single character to a list of city names.
	 */
	public static Map<Character, ArrayList<String>> cityList = new HashMap<Character, ArrayList<String>>();
	public static JSONObject allCity = new JSONObject();
	
	/**
	 * Always uses the same file name, so every caller with any Context shares one preferences
	 * store; MODE_PRIVATE keeps it readable only by this app.
	 */
	public static SharedPreferences getSharedData(Context context){
		
		SharedPreferences prefs = context.getSharedPreferences(
				   "tuan138", Context.MODE_PRIVATE);
		
		return prefs;
	}

}
