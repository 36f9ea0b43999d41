package com.melvinor.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvinor.common.Logger;
import com.melvinor.common.stats.PopsTrackEvent;

import java.util.ArrayList;

/**
 * SQLite store of tracked events waiting to be sent: one row per event, time (yyyyMMdd) and daily
 * flag, with a count of how often it happened. Daily and other events are kept apart and taken out
 * separately. Public methods are synchronized and open and close the database on each call.
 */
public class PopsStatsDB {

	private static final String DATABASE_NAME = "com.melvinor.stats";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_EVENTS = "events";

	public static final String KEY_EVENT = "event";
	public static final String KEY_TIME = "time";
	public static final String KEY_COUNT = "count";
	public static final String KEY_DAILY = "daily";

	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDB;

	public PopsStatsDB(Context context) {
		mDBHelper = new DatabaseHelper(context);
	}

	/** Counts one more occurrence of the event on that date. */
	public synchronized void insert(String event, String date, boolean daily) {
		reInsert(event, date, 1, daily);
	}

	/** Adds count occurrences of the event at that time, e.g. to put back events that weren't sent. */
	public synchronized void reInsert(String event, String time, int count, boolean daily) {
		try {
			open();
			try {
				// The table has no key, so this look-up-then-write is what keeps one row per
				// event, time and daily flag. Rows written any other way would split the counts.
				String where = KEY_EVENT + "=? AND " + KEY_TIME + "=? AND " + KEY_DAILY + "=?";
				// The "1" and "0" strings match the integer daily column through SQLite's numeric
				// affinity.
				String[] args = new String[] { event, time, daily ? "1" : "0" };
				Cursor c = mDB.query(TABLE_EVENTS, new String[] { KEY_COUNT }, where, args, null, null, null);
				int oldCount = c.moveToFirst() ? c.getInt(0) : -1;
				c.close();
				ContentValues cv = new ContentValues();
				if (oldCount >= 0) {
					// Counts add up: 3 stored plus a reInsert of 2 leaves 5.
					cv.put(KEY_COUNT, oldCount + count);
					mDB.update(TABLE_EVENTS, cv, where, args);
				} else {
					cv.put(KEY_EVENT, event);
					cv.put(KEY_TIME, time);
					cv.put(KEY_COUNT, count);
					cv.put(KEY_DAILY, daily ? 1 : 0);
					mDB.insert(TABLE_EVENTS, null, cv);
				}
			} catch (Exception e) {
				Logger.l(e);
			}
			close();
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/** Takes all daily (or all other) events out of the store and returns them. */
	public synchronized ArrayList<PopsTrackEvent> remove(boolean daily) {
		ArrayList<PopsTrackEvent> retVal = new ArrayList<PopsTrackEvent>();
		try {
			open();
			try {
				String[] args = new String[] { daily ? "1" : "0" };
				// Read and delete in one transaction. On any failure endTransaction rolls both
				// back and the rows stay stored, and the list is cleared below so those events are
				// not sent as well.
				mDB.beginTransaction();
				try {
					Cursor c = mDB.query(TABLE_EVENTS, new String[] { KEY_EVENT, KEY_TIME, KEY_COUNT },
							KEY_DAILY + "=?", args, null, null, null);
					while (c.moveToNext()) {
						retVal.add(new PopsTrackEvent(c.getString(0), c.getString(1), c.getInt(2)));
					}
					c.close();
					mDB.delete(TABLE_EVENTS, KEY_DAILY + "=?", args);
					mDB.setTransactionSuccessful();
				} finally {
					mDB.endTransaction();
				}
			} catch (Exception e) {
				Logger.l(e);
				retVal.clear();
			}
			close();
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}

	private PopsStatsDB open() throws SQLException {
		mDB = mDBHelper.getWritableDatabase();
		return this;
	}

	private void close() {
		mDBHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_EVENTS + " (" + KEY_EVENT + " text not null, "
					+ KEY_TIME + " text not null, " + KEY_COUNT + " integer, " + KEY_DAILY + " integer);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops all unsent events.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
			onCreate(db);
		}
	}
}
