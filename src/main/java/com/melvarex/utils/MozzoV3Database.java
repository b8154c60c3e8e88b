/*
 * Keeps one process-wide writable SQLite database, ContentStore.db, opened by init and then used
 * through static methods that run raw SQL or queries. The schema has three tables, and moving to a
 * newer DATABASE_VERSION rebuilds only MozzoGGLContent. init must be called before any other
 * method, since they all use dbWriter.
 */
package com.melvarex.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MozzoV3Database {
    private static DatabaseHelper databaseHelper = null;
    private static SQLiteDatabase dbWriter = null;
    private static String DATABASE_NAME = "ContentStore.db";
    private static final int DATABASE_VERSION = 6;
    
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
        	 super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
               

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS MozzoGGLContent (ContentID TEXT PRIMARY KEY, State INT, OrderId TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS FCCS_Favoris (ContentID TEXT, PageNum INT, Description TEXT, Date DATE DEFAULT CURRENT_DATE)");
			db.execSQL("CREATE TABLE IF NOT EXISTS FCCS_FileInfos (ContentID TEXT, MZDate TEXT, IADate TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only this table is dropped and recreated, losing its rows; FCCS_Favoris and
			// FCCS_FileInfos keep their data across upgrades.
			db.execSQL("DROP TABLE IF EXISTS MozzoGGLContent");
			db.execSQL("CREATE TABLE IF NOT EXISTS MozzoGGLContent (ContentID TEXT PRIMARY KEY, State INT, OrderId TEXT)");
		}
    }
    
    public static void init(Context context)
    {
    	// Later calls do nothing; getWritableDatabase opens the file once and runs onCreate or
    	// onUpgrade as needed.
    	if(databaseHelper == null) {
			databaseHelper = new DatabaseHelper(context);
	        dbWriter = databaseHelper.getWritableDatabase();
    	}
    }  
 
	/**
	 * createTable, insert, delete and update all run the statement unchanged via execSQL, so their
	 * names do not change behavior, and a failing statement throws an SQLException to the caller.
	 */
	public static  void createTable(String statement) {
		dbWriter.execSQL(statement);
	}
 
	public static void insert(String statement) {
		dbWriter.execSQL(statement);
	}
	
	public static void delete(String statement) {
		dbWriter.execSQL(statement);
	}
	
	public static void update(String statement) {
		dbWriter.execSQL(statement);
	}
       
    public static Cursor selectIfExists(String tableName, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, boolean verifyUniqueInstance) {
  	
    	Cursor cursorResult = null;
    	boolean selectionReturned = true;
    	
    	boolean uniqueCase = false;
    	
    	try 
    	{
        	cursorResult = dbWriter.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);

        	// Example: with verifyUniqueInstance true and 2 matching rows, uniqueCase stays false,
        	// so the cursor is closed and null is returned; with exactly 1 row, the cursor is
        	// returned.
        	if (verifyUniqueInstance)
        	{
        		/* If exactly one row is found */
        		if (cursorResult.getCount() == 1) 
        			uniqueCase = true;
        		
        		selectionReturned = selectionReturned && uniqueCase;
        	}
        	
        	if (!selectionReturned && cursorResult != null) 
        		cursorResult.close();
    	}
    	catch (Exception e) 
    	{
    		/* query failed */
    		selectionReturned = false;
		}
    	
    	// A returned cursor is open and belongs to the caller, who must close it; a query that
    	// throws also yields null.
    	if (selectionReturned) 
    		return cursorResult;
    	
    	return null;
	}
}
