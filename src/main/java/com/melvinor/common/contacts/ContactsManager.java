package com.melvinor.common.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract.RawContacts;

import com.melvinor.common.Logger;

import java.util.ArrayList;

/**
 * SQLite store of the pop set per contact (the "everyone" contact 9223372036854775806 holds the
 * default pop), plus stable virtual contact ids for senders that are no Android contact. Public
 * methods are synchronized and open and close the database on each call.
 */
public class ContactsManager {

	private static final String DATABASE_NAME = "com.melvinor.contacts";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_CONTACTS = "contacts";
	private static final String TABLE_VIRTUAL = "virtual_contacts";

	public static final String KEY_CONTACT_ID = "contact_id";
	public static final String KEY_POP_IN_ID = "pop_in_id";
	public static final String KEY_POP_IN_IMAGE = "pop_in_image";
	public static final String KEY_ID = "id";
	public static final String KEY_ADDRESS = "address";

	private Context mContext;
	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDB;

	public ContactsManager(Context context) {
		mContext = context;
		mDBHelper = new DatabaseHelper(context);
	}

	/** The contact's pop, or null when no pop is set for it. */
	public synchronized PopsContact get(long contactId) {
		ArrayList<PopsContact> contacts = query(KEY_CONTACT_ID + "=?",
				new String[] { String.valueOf(contactId) });
		return contacts.isEmpty() ? null : contacts.get(0);
	}

	public synchronized ArrayList<PopsContact> getAll() {
		return query(null, null);
	}

	/** Sets the pop for the contact, adding the contact if it has none yet. */
	public synchronized void updatePopIn(long contactId, int popId, String imageURL) {
		Logger.l("updatePopIn " + contactId + " = " + popId);
		try {
			open();
			try {
				String[] args = new String[] { String.valueOf(contactId) };
				ContentValues cv = new ContentValues();
				cv.put(KEY_POP_IN_ID, popId);
				cv.put(KEY_POP_IN_IMAGE, imageURL);
				// contact_id is the key, so this update-or-insert keeps one row per contact. A
				// null imageURL is stored as null; PopsContact reads it back as an empty string.
				if (mDB.update(TABLE_CONTACTS, cv, KEY_CONTACT_ID + "=?", args) == 0) {
					cv.put(KEY_CONTACT_ID, contactId);
					mDB.insert(TABLE_CONTACTS, null, cv);
				}
			} catch (Exception e) {
				Logger.l(e);
			}
			close();
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/** Removes the contact's pop, and with it the contact. */
	public synchronized void clearPopIn(long contactId) {
		Logger.l("clearPopIn " + contactId);
		try {
			open();
			try {
				mDB.delete(TABLE_CONTACTS, KEY_CONTACT_ID + "=?", new String[] { String.valueOf(contactId) });
			} catch (Exception e) {
				Logger.l(e);
			}
			close();
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	/**
	 * A stable id for an address that is no Android contact: -2, -3, ... in order of first use
	 * (-1 means "no contact" elsewhere). Returns -1 on failure.
	 */
	public synchronized long getVirtualContactId(String address) {
		long retVal = -1;
		try {
			open();
			try {
				// The address column is unique; looking it up first gives an address the same id
				// on every call.
				String[] args = new String[] { address };
				Cursor c = mDB.query(TABLE_VIRTUAL, new String[] { KEY_ID }, KEY_ADDRESS + "=?", args,
						null, null, null);
				long id = c.moveToFirst() ? c.getLong(0) : -1;
				c.close();
				if (id == -1) {
					ContentValues cv = new ContentValues();
					cv.put(KEY_ADDRESS, address);
					// insert returns -1 on failure, which the id > 0 check below turns into a -1
					// result.
					id = mDB.insert(TABLE_VIRTUAL, null, cv);
				}
				if (id > 0) {
					// Row ids start at 1 and autoincrement never reuses one, so the first address
					// maps to -2 and the second to -3, keeping -1 free.
					retVal = -(id + 1);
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

	/** The Android contact synced from this Facebook user, or -1. */
	public long getContactIdByFacebookId(long facebookId) {
		long retVal = -1;
		try {
			Cursor c = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
					new String[] { RawContacts.CONTACT_ID },
					RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.SOURCE_ID + "=?",
					new String[] { "com.facebook.auth.login", String.valueOf(facebookId) }, null);
			// The provider can return a null cursor.
			if (c != null) {
				if (c.moveToFirst()) {
					retVal = c.getLong(0);
				}
				c.close();
			}
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}

	private ArrayList<PopsContact> query(String where, String[] args) {
		ArrayList<PopsContact> retVal = new ArrayList<PopsContact>();
		try {
			open();
			try {
				Cursor c = mDB.query(TABLE_CONTACTS, new String[] { KEY_CONTACT_ID, KEY_POP_IN_ID,
						KEY_POP_IN_IMAGE }, where, args, null, null, null);
				// No order is given, so getAll lists contacts in no set order.
				while (c.moveToNext()) {
					retVal.add(new PopsContact(c.getLong(0), c.getInt(1), c.getString(2)));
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

	private ContactsManager open() throws SQLException {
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
			db.execSQL("create table " + TABLE_CONTACTS + " (" + KEY_CONTACT_ID + " integer primary key, "
					+ KEY_POP_IN_ID + " integer, " + KEY_POP_IN_IMAGE + " text);");
			db.execSQL("create table " + TABLE_VIRTUAL + " (" + KEY_ID + " integer primary key autoincrement, "
					+ KEY_ADDRESS + " text unique);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
			// An upgrade drops both tables, so every pop choice is lost and virtual ids start
			// again at -2. An id handed out before may then map to another address.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIRTUAL);
			onCreate(db);
		}
	}
}
