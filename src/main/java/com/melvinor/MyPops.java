package com.melvinor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvinor.common.Logger;
import com.melvinor.common.data.Pop;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * SQLite store of the pops kept on the device (set, custom and shuffle pops), one row per pop id
 * holding the pop as Pop.toJSON(). Lists come oldest first. Public methods are synchronized and
 * open and close the database on each call.
 */
public class MyPops {

	private static final String DATABASE_NAME = "com.melvinor.mypops";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_POPS = "pops";

	public static final String KEY_ID = "id";
	public static final String KEY_GROUP = "group_id";
	public static final String KEY_POP = "pop";
	public static final String KEY_TIME = "time";

	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDB;

	public MyPops(Context context) {
		mDBHelper = new DatabaseHelper(context);
	}

	/** Adds the pop, or updates the row of a pop with the same id; returns the row id or count, -1 on failure. */
	public synchronized long insert(Pop pop) {
		// Stays -1 when open or the write throws; the inner catch still goes on to close().
		long retVal = -1;
		try {
			open();
			try {
				String[] args = new String[] { String.valueOf(pop.getId()) };
				// toJSON drops null strings, which Pop(JSONObject) needs to read the pop back
				JSONObject json = pop.toJSON();
				for (String key : new String[] { "name", "file_name", "image_small", "image_large" }) {
					if (!json.has(key)) json.put(key, "");
				}
				ContentValues cv = new ContentValues();
				// group_id is rewritten on every insert or update, so getAllByGroup follows the
				// pop's current group.
				cv.put(KEY_GROUP, pop.getGroupId());
				cv.put(KEY_POP, json.toString());
				// Update first and insert only when no row has this id, so an updated pop keeps
				// its first time and its place in the oldest-first lists. update returns the rows
				// changed (1 here, as id is the key); insert returns the new row id.
				retVal = mDB.update(TABLE_POPS, cv, KEY_ID + "=?", args);
				if (retVal == 0) {
					cv.put(KEY_ID, pop.getId());
					cv.put(KEY_TIME, System.currentTimeMillis());
					retVal = mDB.insert(TABLE_POPS, null, cv);
				}
			} catch (Exception e) {
				Logger.l(e);
			}
			close();
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}

	public synchronized void delete(int id) {
		try {
			open();
			try {
				mDB.delete(TABLE_POPS, KEY_ID + "=?", new String[] { String.valueOf(id) });
			} catch (Exception e) {
				Logger.l(e);
			}
			close();
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/** The pop with this id, or null. */
	public synchronized Pop get(int id) {
		// id is the primary key, so at most one row matches.
		ArrayList<Pop> pops = query(KEY_ID + "=?", new String[] { String.valueOf(id) });
		return pops.isEmpty() ? null : pops.get(0);
	}

	public synchronized boolean has(int id) {
		return get(id) != null;
	}

	public synchronized ArrayList<Pop> getAll() {
		return query(null, null);
	}

	public synchronized ArrayList<Pop> getAllByGroup(int groupId) {
		return query(KEY_GROUP + "=?", new String[] { String.valueOf(groupId) });
	}

	private ArrayList<Pop> query(String where, String[] args) {
		ArrayList<Pop> retVal = new ArrayList<Pop>();
		try {
			open();
			try {
				Cursor c = mDB.query(TABLE_POPS, new String[] { KEY_POP }, where, args, null, null,
						KEY_TIME + " ASC");
				while (c.moveToNext()) {
					try {
						// A row whose JSON fails to parse is logged and skipped; the other rows
						// are still returned.
						retVal.add(new Pop(new JSONObject(c.getString(0))));
					} catch (Exception e) {
						Logger.l(e);
					}
				}
				c.close();
			} catch (Exception e) {
				Logger.l(e);
			}
			close();
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}

	private MyPops open() throws SQLException {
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
			db.execSQL("create table " + TABLE_POPS + " (" + KEY_ID + " integer primary key, "
					+ KEY_GROUP + " integer, " + KEY_POP + " text not null, " + KEY_TIME + " integer);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops every stored pop; no data is carried over.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_POPS);
			onCreate(db);
		}
	}
}
