/*
 * Keeps a small SQLite table that maps an integer id to a preview file path, stamped with the time
 * it was last used, and evicts the oldest row as the table grows. Each public method opens the
 * database, works through the shared mDB field and closes the helper again. All of them are
 * synchronized, so these open/close cycles do not interleave on one instance. Because get and
 * insert refresh the time stamp, eviction drops the least recently read or written entry and
 * deletes its file too. Errors are logged and swallowed; callers see only a null from get.
 */
package com.melvinor.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class PreviewCache {
	
	private static final String DATABASE_NAME = "com.melvinor.preview";
	/**
	 * Eviction runs only when there are more than this many rows before a new id is inserted, so
	 * the table settles at 11 rows. With 10 rows a new id is added without eviction, giving 11;
	 * the next new id finds 11 > 10, evicts one and inserts, staying at 11.
	 */
	private static final int MAX_CACHE_ITEMS = 10;
	
	/**
	 * Raising this makes onUpgrade run, which drops the table and every cached entry.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_PREVIEW = "preview";	
	
	public static final String KEY_ID = "id";
	public static final String KEY_FILENAME = "filename";
	public static final String KEY_TIME = "time";
	
	private DatabaseHelper mDBHelper;
    /**
     * Valid only between open and close within one synchronized call; deleteOldestPreview relies
     * on its caller having opened it.
     */
    private SQLiteDatabase mDB;
	
	public PreviewCache (Context context) {    	
		mDBHelper = new DatabaseHelper(context);
	}

	/**
	 * An existing id has its filename and time overwritten, and the file it pointed to before is
	 * not deleted. A new id first gives deleteOldestPreview a chance to evict, then is inserted.
	 */
	public synchronized void insert(int id, String fileName) {
		Logger.l("insert preivew cache " + id);
		long retVal;
		try {
			open();
			try {
				Cursor c = mDB.query(TABLE_PREVIEW, null, KEY_ID + "=" + id, null, null, null, null);
				boolean isNew = c.getCount() == 0;
				c.close();
				
				ContentValues cv = new ContentValues();
				cv.put(KEY_FILENAME, fileName);
				cv.put(KEY_ID, id);
				cv.put(KEY_TIME, System.currentTimeMillis());
				if (isNew) {
				    deleteOldestPreview();
					try {
						cv.put(KEY_ID, id);
                        retVal = mDB.insert(TABLE_PREVIEW, null, cv);
                        Logger.l("insert " + retVal);
					} catch (Exception e) {
					    Logger.l(e);
					}
				} else {
					try {
                        retVal = mDB.update(TABLE_PREVIEW, cv, KEY_ID + "=" + id, null);
                        Logger.l("update " + retVal);
					} catch (Exception e) {
					    Logger.l(e);
					}
				}
			} catch (Exception e) {Logger.l(e);}
			// Reached even when the inner block fails, because that block catches its own
			// exceptions; an exception from open skips it.
			close();
		} catch (Exception e) {Logger.l(e);}
	}
	
	/**
	 * Removes only the row; the preview file on disk stays in place, unlike eviction in
	 * deleteOldestPreview.
	 */
	public synchronized void remove(int id) {
		Logger.l("remove preview cache for " + id);
		int retVal;
		try {
			open();
			try {
				retVal = mDB.delete(TABLE_PREVIEW, KEY_ID + "=" + id, null);
				Logger.l("remove retVal: " + retVal);
			} catch (Exception e) {
			    Logger.l(e);
			}
			close();
		} catch (Exception e) {Logger.l(e);}
	}
	
	/** return "filename" or null if not exists. */
	public synchronized String get(int id) {
		// A hit stamps the row with the current time, which moves it to the back of the eviction
		// order.
		String retVal = null;
		try {
			open();
			try {
				Cursor c = mDB.query(TABLE_PREVIEW, null, KEY_ID + "=" + id, null, null, null, null);
				if (c.moveToFirst()) {
					retVal = c.getString(c.getColumnIndex(KEY_FILENAME));					
				}
				c.close();
			} catch (Exception e) {
			    Logger.l(e);
			}
			if (retVal != null) {
				ContentValues cv = new ContentValues();
				cv.put(KEY_TIME, System.currentTimeMillis());
				long result = 0;
				try {
					result = mDB.update(TABLE_PREVIEW, cv, KEY_ID + "=" + id, null);
					Logger.l("update result: " + result);
				} catch (Exception e) {
				    Logger.l(e);
				}
			}
			close();			
		} catch (Exception e) {Logger.l(e);}
		return retVal;
	}
	
	private PreviewCache open() throws SQLException {
        // getWritableDatabase creates or upgrades the database through DatabaseHelper when needed.
        mDB = mDBHelper.getWritableDatabase();
        return this;
	}
    
    private void close() {
        // Closing the helper closes mDB; the field still points to the closed database until the
        // next open.
        mDBHelper.close();
    }
	
	/**
	 * Reads the row with the smallest time and deletes that row and its file if there are more
	 * than MAX_CACHE_ITEMS rows. Because -1 means no candidate, a row whose id is 0 or negative is
	 * never evicted here.
	 */
	private synchronized void deleteOldestPreview() {
		Logger.l("deleteOldestPreview");
		int removePopId = -1;
		String fileNameToDelete = null;
		try {
			Cursor c = mDB.query(TABLE_PREVIEW, null, null, null, null, null, KEY_TIME + " ASC");
			if (c.getCount() > MAX_CACHE_ITEMS) {
				if (c.moveToFirst()) {
					removePopId = c.getInt(c.getColumnIndex(KEY_ID));
					fileNameToDelete = c.getString(c.getColumnIndex(KEY_FILENAME));
				}
			}
			c.close();
			if (removePopId > 0) {
				// The result of File.delete is ignored, so the row is removed even if the file is
				// already gone.
				File f = new File(fileNameToDelete);
				f.delete();
				int retVal = mDB.delete(TABLE_PREVIEW, KEY_ID + "=" + removePopId, null);
				Logger.l("deleteOldestPreview retVal: " + retVal + ", " + fileNameToDelete);
			}
		} catch (Exception e) {
		    Logger.l(e);
		}
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Ends with the closing parenthesis and semicolon, so onCreate only adds the table name
		 * and the opening parenthesis. Because id is the primary key, each id has at most one row.
		 */
		private static final String TABLE_PREVIEW_CREATE_PARAMS =
					KEY_ID + " integer primary key, " +
					KEY_FILENAME + " text not null, " +					
	                KEY_TIME + " integer " +
					");";
		
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL("create table " + TABLE_PREVIEW + " (" + TABLE_PREVIEW_CREATE_PARAMS);
			} catch (Exception e) {
			    Logger.l(e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.l("Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PREVIEW);
			onCreate(db);
		}
	}
}
