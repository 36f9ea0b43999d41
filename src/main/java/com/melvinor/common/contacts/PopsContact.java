package com.melvinor.common.contacts;

/**
 * A contact with a pop set for it: the pop-in id (a My Pops id, -1 or -999 for the default pop,
 * -5 for a shuffle pack) and the pop's image URL, which is never null.
 */
public class PopsContact {
	private long mContactId;
	private int mPopInId;
	private String mPopInImageURL;

	public PopsContact(long contactId, int popInId, String popInImageURL) {
		mContactId = contactId;
		mPopInId = popInId;
		// Null becomes an empty string here, so callers can test the URL with isEmpty() and need
		// no null check.
		mPopInImageURL = (popInImageURL == null) ? "" : popInImageURL;
	}

	public long getContactId() {
		return mContactId;
	}

	public int getPopInId() {
		return mPopInId;
	}

	public String getPopInImageURL() {
		return mPopInImageURL;
	}
}
