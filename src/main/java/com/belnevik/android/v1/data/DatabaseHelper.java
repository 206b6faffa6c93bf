/*
 * Creates and opens the app's SQLite database with two tables, SHOUCANG and YIMAI, that share one
 * schema. Android calls onCreate the first time the database is opened and onUpgrade when
 * DATABASE_VERSION rises. Upgrading drops both tables and recreates them, so all stored rows are
 * lost. The reader and writer methods just open the database through the helper.
 */
package com.belnevik.android.v1.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	
	private static final String DATABASE_NAME = "Tuan138.db";
	private static final int DATABASE_VERSION = 1;
	
	public static final String SHOUCANG = "SHOUCANG";
	public static final String YIMAI = "YIMAI";
	
	/**
	 * Both tables get the same columns: an auto-increment _id, uid and team_id defaulting to 0, an
	 * image BLOB and a tuan text column.
	 */
	private static final String CREATE_SHOUCANG_TABLE_SQL = "CREATE TABLE SHOUCANG (_id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL" 
		+",uid INTEGER DEFAULT 0" 
		+",team_id INTEGER DEFAULT 0" 
		+",image BLOB" 
		+",tuan text" + ")";
	
private static final String CREATE_YIMAI_TABLE_SQL = "CREATE TABLE YIMAI (_id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL" 
		+",uid INTEGER DEFAULT 0" 
		+",team_id INTEGER DEFAULT 0" 
		+",image BLOB" 
		+",tuan text" + ")";

	public DatabaseHelper(Context context) {
		// Version 1; raising DATABASE_VERSION makes the next open call onUpgrade, which wipes both
		// tables.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SHOUCANG_TABLE_SQL);
		db.execSQL(CREATE_YIMAI_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// "if exists" lets the drop succeed even when a table was never created.
		db.execSQL("drop table if exists " + SHOUCANG);
		db.execSQL("drop table if exists " + YIMAI);
		onCreate(db);
	}
	
	/**
	 * The first call creates the database file and runs onCreate.
	 */
	public SQLiteDatabase getDataBaseWriter(){
		
		return this.getWritableDatabase();
	}
	
	public SQLiteDatabase getDataBaseReader(){
		
		return this.getReadableDatabase();
	}
	
	

}
