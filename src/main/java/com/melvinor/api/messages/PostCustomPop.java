/*
 * Uploads a custom pop file and its thumbnail as a multipart POST, reports upload progress and
 * keeps the server's new pop id. Before upload, the constructor shrinks image pops that are much
 * wider than the screen into a temporary JPEG; parse deletes that file once the reply arrives.
 * buildRequest sets the byte totals that the counting stream divides by, so progress is valid only
 * for the request it builds.
 */
package com.melvinor.api.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.melvinor.api.APIPostMethod;
import com.melvinor.common.Logger;
import com.melvinor.utils.PopUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class PostCustomPop extends APIPostMethod {

	/**
	 * Receives percentages from 0 upward as bytes are written, and a final 100 from parse.
	 */
	public interface OnPostProgressChangeListener {
		public void onProgressChanged(int progress);
	}
		
	private String mPopFileName;
	private String mThumbFileName;
	/**
	 * Set only when prepareFile wrote a scaled copy; parse uses it to delete that copy.
	 */
	private String mScaledFileName;
	
	/**
	 * -1 until parse reads a "Value" from the reply.
	 */
	private int mResultPopId;
	
	private OnPostProgressChangeListener mListener;
	
	/**
	 * Both counters are reset per built request and read by the counting stream in the inner
	 * class.
	 */
	private long mBytesUploaded;
	private long mTotalBytes;
	private int mListenerUpdateRate;
	
	public PostCustomPop(Context context, String popFileName, String thumbFileName) {
		super(context);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		mPopFileName = prepareFile(popFileName, wm.getDefaultDisplay().getWidth());
		mThumbFileName = thumbFileName;
		mResultPopId = -1;
		setCacheable(false);
	}
	
	public void setOnPostProgressChangeListener(OnPostProgressChangeListener listener) {
		mListener = listener;
	}

	public int getResultPopId() {
		return mResultPopId; 
	}

	@Override
	protected HttpRequestBase buildRequest(String url) {
		HttpPost retVal = new HttpPost(url);
		
		try {
			ArrayList<NameValuePair> prms = new ArrayList<NameValuePair>();
			getParams(prms);
			
			retVal.setEntity(new UrlEncodedFormEntity(prms));
			
			Logger.l("post file: " + mPopFileName);
			Logger.l("post thumb: " + mThumbFileName);
			
			File popFile = new File(mPopFileName);
			File thumbFile = new File(mThumbFileName);

			mBytesUploaded = 0;
			// The total counts the two file bodies only, so progress is measured against file
			// bytes.
			mTotalBytes = popFile.length() + thumbFile.length();
			mListenerUpdateRate =  (int)(mTotalBytes / 100);
			Logger.l("total="+mTotalBytes + ", step=" + mListenerUpdateRate);
			
			FileBody pop = new FileBody(popFile);
			FileBody thumb = new FileBody(thumbFile);
			
			// Uses the text after the last dot as the type part, so "a.gif" sends "gif"; with no
			// dot the index is 0 and the whole path is sent.
			int startPosition = mPopFileName.lastIndexOf(".") + 1;
			StringBody fileType = new StringBody(mPopFileName.substring(startPosition,  mPopFileName.length()));
			
			CustomMultiPartEntity reqEntity = new CustomMultiPartEntity();
			reqEntity.addPart("pop", pop);
			reqEntity.addPart("thumb", thumb);
			reqEntity.addPart("type", fileType);
			
			retVal.setEntity(reqEntity);
			
		} catch (Exception e) {
			Logger.l(e);
		}
		
		return retVal;
	}

	@Override
	protected String getURL() {		
		return new StringBuilder()
		.append(getBaseAPIURL()).append("api/userPops/PostCustomPop")
		.toString();
	}

	@Override
	protected void getParams(ArrayList<NameValuePair> params) {
	}

	@Override
	protected boolean parse(String doc) {
		Logger.l("PostCustomPop result: " + doc);
		
		try {
			if (!TextUtils.isEmpty(doc)) {
				JSONObject json = new JSONObject(doc);
				// A missing or non-integer "Value" throws, is logged, and leaves the id at -1.
				mResultPopId = json.getInt("Value");
			}
		} catch (Exception ex) {
			Logger.l(ex);
		}
		
		// The scaled copy is removed after the reply whatever the outcome, while the original file
		// is never touched.
		if (!TextUtils.isEmpty(mScaledFileName)) {
			File file = new File(mScaledFileName);
			file.delete();
		}
		
		if (null != mListener) {
			mListener.onProgressChanged(100);
		}
		
		// The result is delivered through getResultPopId, and the return value is false in every
		// case.
		return false;
	}
	
	/**
	 * Wraps the output stream during writeTo so each byte the multipart body writes is counted
	 * toward progress.
	 */
	private class CustomMultiPartEntity extends MultipartEntity {

		public CustomMultiPartEntity() {
			super();
		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			super.writeTo(new CountingOutputStream(outstream));
		}

		private class CountingOutputStream extends FilterOutputStream {

			public CountingOutputStream(OutputStream out) {
				super(out);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				updateListener(len);
				out.write(b, off, len);
			}

			@Override
			public void write(int b) throws IOException {
				updateListener(1);
				out.write(b);
			}
			
			//call listener
			private void updateListener(int len) {
				mBytesUploaded += len;
				
				if (null != mListener) {
					// Multiplies before dividing to keep integer precision, so 50,000 of 200,000
					// bytes gives 100 * 50000 / 200000 = 25.
					int progress = (int)(100 * mBytesUploaded/mTotalBytes);
					mListener.onProgressChanged(progress);
				}
			}

		}
	}
	
	/**
	 * Returns the path to upload: the original, or a scaled JPEG when the image is wider than 110%
	 * of the matching screen side.
	 */
	private String prepareFile(String fileName, int screenWidth) {
		//check if the image is small enough, else create scale image
		String retVal = fileName;
		if (PopUtils.isImagePop(fileName)) {
			Logger.l("prepare image file: " + fileName);
			try {
				ExifInterface fileDetails = new ExifInterface(fileName);
				// A missing EXIF size makes parseInt throw, which is caught below, so the original
				// file is uploaded.
				Integer imageWidth = Integer.parseInt(fileDetails.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
				Integer imageHeight = Integer.parseInt(fileDetails.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));

				Logger.l("orignal size: " + imageWidth + "x" + imageHeight);
				
				WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay(); 
				int fitSize = display.getWidth(); //the image can be width or height... 
				// A landscape image is compared against the display height, a portrait or square
				// one against the display width.
				if (imageWidth > imageHeight) {
					fitSize = display.getHeight();
				}
				BitmapFactory.Options opts = new BitmapFactory.Options();
				int desiredImageWidth =  (int)(fitSize * 1.1f); //a 10% overscale is ok.
				if (imageWidth > desiredImageWidth) {
					// Integer division sets the factor: a 2592 wide landscape image on a 480x800
					// display gives fitSize 800, desired 880, and 2592 / 880 = 2. BitmapFactory
					// rounds this down to a power of two, so the decode is 1296 wide.
					opts.inSampleSize =  imageWidth / desiredImageWidth;
					Logger.l("scale image down by " + opts.inSampleSize);
					Bitmap bm = BitmapFactory.decodeFile(fileName, opts);
					if (null != bm) {
						Logger.l("scaled image size: " + bm.getWidth() + "x" + bm.getHeight());
						
						mScaledFileName = saveScaledImageFile(bm);
						if(!TextUtils.isEmpty(mScaledFileName))
						{
							retVal = mScaledFileName;
						}
						// The bitmap is released once it has been written to disk.
						bm.recycle();
					}
				}

			} catch (Exception e) {
				Logger.l(e);
			}
		}
		
		return retVal;

	}
	
	/**
	 * Writes the bitmap as a maximum-quality JPEG named "i" plus the current milliseconds under
	 * the app's external storage path, and returns that path, or null when there is no path or a
	 * write step fails.
	 */
	private String saveScaledImageFile(Bitmap bm) {
		try {
			String retVal = null;
			
			String path = PopUtils.getExternalStorageDirectory(getContext());
			if (!TextUtils.isEmpty(path)) {
				String fileName = new StringBuilder()
				.append(path).append("/i").append(System.currentTimeMillis()).append(".jpg")
				.toString();
				
				FileOutputStream output = new FileOutputStream(fileName);
				try {
					bm.compress(Bitmap.CompressFormat.JPEG, 100, output);
					retVal = fileName;
				} catch (Exception ex) {
					Logger.l(ex);
					try {
						File file = new File(fileName);
						file.delete();
					} catch (Exception e) {
						Logger.l(e);
					}
					retVal = null;
				}
				
				output.close();
			
			}
			
			return retVal;
		} catch (Exception e) {
			Logger.l(e);
		}
		return null;
		
	}

}
