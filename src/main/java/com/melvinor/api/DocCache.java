/*
 * Stores response documents in one SQLite table, each keyed by the hash of its request URL and
 * stamped with its write time. Readers pass a maximum age. An entry older than that reads as an
 * empty string, the same result as a missing entry. Each public method is synchronized and opens
 * and closes the database around its own work, so no connection stays open between calls.
 */
package com.melvinor.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvinor.common.Logger;

public class DocCache {
  private static final String KEY_URL = "id";
  private static final String KEY_DOC = "doc";
  private static final String KEY_TIME = "time";
  
  private static final String DATABASE_NAME = "com.melvinor.docs";
  private static final String TABLE_DOCS = "docs";
  private static final int DATABASE_VERSION = 2;
  
  /**
   * 86,400,000 ms. The int product fits below 2,147,483,647, so it does not overflow before it
   * widens to long.
   */
  public static final long DEFAULT_MAX_CACHE_AGE = 1 * 86400 * 1000; //1day
  
  private DatabaseHelper mDBHelper;
  private SQLiteDatabase mDB;

  public DocCache(Context context) {
    mDBHelper = new DatabaseHelper(context);
  }
  
  /**
   * Returns the new row id after an insert, the number of updated rows after an update, or -1 when
   * either step throws.
   */
  public synchronized long insertDoc(String url, String doc) {
    long retVal = -1;
    
    try {
      open();
      try {
    	// Rows are keyed by the URL's hashCode, not its text, so URLs with equal hash codes read
    	// and write the same row.
    	int key = url.hashCode(); 
        
        // cursor will be used to check if there is item with given key
        Cursor c = mDB.query(TABLE_DOCS, null, KEY_URL + "=" + key, null, null, null, null);
       	// The existence check picks insert or update. Either way the document and its timestamp
       	// are replaced with the current values.
       	boolean isNewDoc = c.getCount() == 0;
       	c.close();

        ContentValues cv = new ContentValues();
        cv.put(KEY_DOC, doc);
        cv.put(KEY_TIME, System.currentTimeMillis());
        
        if(isNewDoc) {
          try {
            cv.put(KEY_URL, key);
            retVal = mDB.insert(TABLE_DOCS, null, cv);
          } catch (Exception ex2) {
              Logger.l(ex2);
          }
        } else {
          try {
             retVal = mDB.update(TABLE_DOCS, cv, KEY_URL + "=" + key, null); 
          } catch (Exception ex3) {
            Logger.l(ex3);
          }
        }
      } catch (Exception ex) {
        Logger.l(ex);
      }
      // The close runs only when open succeeded. Failures inside the inner block are caught first,
      // so they still reach it.
      close();
    } catch (Exception ex0) {
      Logger.l(ex0);
    }
    
    return retVal;
  }
  
  public synchronized String getDoc(String url) {
	  return getDoc(url, DEFAULT_MAX_CACHE_AGE);
  }
  
  /**
   * maxCacheAge is in milliseconds. Long.MAX_VALUE accepts any entry with a non-negative age.
   */
  public synchronized String getDoc(String url, long maxCacheAge) {
    String retVal = "";
    try {
      open();
      try {
    	int key = url.hashCode();
        Cursor c = mDB.query(TABLE_DOCS, null, KEY_URL + "=" + key, null, null, null, null);
        if(c.moveToFirst()) {
            // Columns come back in table order (id, doc, time), so index 2 is the write time and
            // index 1 is the document.
            long time = c.getLong(2);
            // Example: with the one-day default, an entry written 90,000,000 ms ago fails
            // 90,000,000 < 86,400,000 and yields "".
            if(System.currentTimeMillis() - time < maxCacheAge) {
              retVal = c.getString(1);
            }
        }
        c.close();
      } catch(Exception ex) {
        Logger.l(ex);
      }
      close();
    } catch(Exception ex0) {
      Logger.l(ex0);
    }
    
    return retVal;
  }
  
  public synchronized void clearCache() {
      try {
        open();
        try {
          // A null where clause deletes every row. The returned count is only logged.
          long retVal = mDB.delete(TABLE_DOCS, null, null);
          Logger.l("delete result " + retVal);
        } catch(Exception ex) {
          Logger.l(ex);
        }
        close();
      } catch(Exception ex0) {
        Logger.l(ex0);
      }
  }
  
  /**
   * The helper creates or upgrades the table here on first use, through onCreate or onUpgrade.
   */
  private DocCache open() throws SQLException {
    mDB = mDBHelper.getWritableDatabase();
    return this;
  }

  private void close() {
    mDBHelper.close();
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Yields "create table docs (id integer primary key, doc text not null,time integer);" once
     * prefixed in onCreate.
     */
    private static final String TABLE_DOCS_CREATE_PARAMS = KEY_URL + " integer primary key, " + KEY_DOC
        + " text not null," + KEY_TIME + " integer);";

    public DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      try {
        db.execSQL("create table " + TABLE_DOCS + " (" + TABLE_DOCS_CREATE_PARAMS);
      } catch(Exception ex) {
        Logger.l(ex);
      }
      
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Logger.l("Upgrading database from version " + oldVersion + " to " + newVersion
          + ", which will destroy all old data");
      // Any version change drops every cached document before the table is rebuilt empty.
      db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOCS);
      onCreate(db);
    }
  }
}
