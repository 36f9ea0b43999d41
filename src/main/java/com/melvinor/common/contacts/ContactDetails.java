package com.melvinor.common.contacts;

/**
 * An Android contact found for a message sender: id, display name and photo id.
 */
public class ContactDetails {
	/**
	 * Filled through setters only; the ids read 0 and the name null until set.
	 */
	private long mContactId;
	private String mName;
	private long mPhotoId;

	public long getContactId() {
		return mContactId;
	}

	public String getName() {
		return mName;
	}

	public void setContactId(long contactId) {
		mContactId = contactId;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setPhotoId(long photoId) {
		mPhotoId = photoId;
	}
}
