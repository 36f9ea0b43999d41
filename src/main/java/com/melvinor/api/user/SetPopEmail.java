/*
 * Posts a pop to an email address as a multipart form with email, name, pop id, sender account and
 * last message, plus the contact's photo as a JPEG file part when there is one. The constructor
 * copies the photo to a temporary file on external storage and looks up the primary Google account
 * as sender. buildRequest assembles the parts, and onRequestDone deletes the temporary file
 * afterwards. getParams adds nothing and parse only logs the reply, so GetLandingPageUrl reuses
 * the same body with its own URL and parser.
 */
package com.melvinor.api.user;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.melvinor.api.APIPostMethod;
import com.melvinor.common.Logger;
import com.melvinor.utils.AccountUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class SetPopEmail extends APIPostMethod {

	private String mThumbFileName;
	private String mEmail;
	private String mName;
	private String mPopId;
	private String mFrom;
	private String mLastMessage;

	public SetPopEmail(Context context, String email, String name, String popId, String lastMessage, long contactId) {
		super(context);

		mEmail = email;
		mName = name;
		mPopId = popId;
		mLastMessage = lastMessage;
		// The thumbnail is written during construction, so the file stays on disk until
		// onRequestDone runs. The value is null when contactId is not positive, the contact has no
		// photo, or saving fails.
		mThumbFileName = createContactThumb (context, contactId);
		mFrom = AccountUtils.getPrimaryGoogleAccount(context);
		
		// With no primary account the sender is sent as an empty string.
		if (mFrom == null) mFrom = "";

		setCacheable(false);
	}

	@Override
	protected HttpRequestBase buildRequest(String url) {
		HttpPost retVal = new HttpPost (url);
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			getParams(params);
			// This URL-encoded entity is replaced below by the multipart one, so it is sent only
			// if building the parts throws.
			retVal.setEntity(new UrlEncodedFormEntity(params));

			MultipartEntity reqEntity = new MultipartEntity();
			if (!TextUtils.isEmpty(mThumbFileName))
				reqEntity.addPart("pop", new FileBody(new File(mThumbFileName)));
			reqEntity.addPart("email", new StringBody(mEmail));
			// The name and last message parts set an explicit UTF-8 charset; the other string parts
			// use StringBody defaults.
			reqEntity.addPart("name", new StringBody(mName, "text/plain", Charset.forName("UTF-8")));
			reqEntity.addPart("popId", new StringBody(mPopId));
			reqEntity.addPart("from", new StringBody(mFrom));
			reqEntity.addPart("lastMessage", new StringBody(mLastMessage, "text/plain", Charset.forName("UTF-8")));

			retVal.setEntity(reqEntity);
		} catch (Exception e) {
			Logger.l(e);
		}
		return retVal;
	}

	@Override
	protected void getParams(ArrayList<NameValuePair> params) {

	}

	@Override
	protected String getURL() {
		return getBaseAPIURL() + "api/userPops/setPopEmail";
	}

	@Override
	protected boolean parse(String doc) {
		Logger.l("SetPopEmail result: " + doc);
		return false;
	}

	@Override
	protected void onRequestDone() {
		try {
			if (!TextUtils.isEmpty(mThumbFileName)) {
				Logger.l("delete: " + mThumbFileName);
				File toDelete = new File(mThumbFileName);
				// The result of delete is ignored, so a failed delete leaves the file behind.
				toDelete.delete();
			}
		} catch (Exception e) {
			Logger.l(e);
		}
	}

	private String createContactThumb(Context context, long contactId) {
		String retVal = null;

		// Ids of zero or below skip the contact lookup.
		if (contactId > 0) {
			ContentResolver cr = context.getContentResolver();
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			try {
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream (cr, uri);
				if (input != null) {
					try {
						Bitmap bm = BitmapFactory.decodeStream (input);
						if (bm != null) {
							retVal = saveBitmapToSDCard (context, bm);
							// The bitmap is recycled once it is written; only the file path is
							// kept.
							bm.recycle();
						}
					} catch (Exception e) {
						Logger.l(e);
					}
					// The inner catch lets the stream close even when decoding fails.
					input.close();
				}
			} catch (Exception e) {
				Logger.l(e);
			}
		}

		return retVal;
	}

	private String saveBitmapToSDCard (Context context, Bitmap bm) {
		String retVal = null;

		File sdCardPath = Environment.getExternalStorageDirectory ();
		// From Froyo onward the app's external cache directory is used when it is available;
		// otherwise the external storage root is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			File externalCacheDir = context.getExternalCacheDir ();
			if (externalCacheDir != null) sdCardPath = externalCacheDir;
		}


		if (sdCardPath != null) {
			String path = sdCardPath + "/pops";
			File pathFile = new File (path);
			// The result of mkdirs is unchecked; a missing folder shows up as a FileOutputStream
			// failure below.
			pathFile.mkdirs ();
			// The name takes the form tmp<current millis>.jpg under the "pops" folder.
			String fileName = pathFile.getAbsolutePath() + "/tmp" + System.currentTimeMillis() + ".jpg";
			try {
				FileOutputStream output = new FileOutputStream (fileName);
				// 100 is the highest JPEG quality. On any write failure the method returns null
				// and no photo part is sent.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, output);
				output.close();

				retVal = fileName;
			} catch (Exception e) {
				Logger.l(e);
			}
		}

		return retVal;
	}
}
