/*
 * Loads a photo named by a URI on a background thread and hands a screen-sized bitmap to a
 * listener. run first resolves the URI to a local path: http URIs, and URIs that carry or resolve
 * to an http URL, are downloaded into the cache; other URIs are looked up in the MediaStore DATA
 * column, with the URI text as the last fallback. The image is then decoded twice, for bounds and
 * then for pixels, and rotated when EXIF asks. cancel only suppresses listener calls; the work
 * still runs.
 */
package com.melvinor.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.melvinor.ImageLoader;
import com.melvinor.common.Logger;
import com.melvinor.ui.utils.ViewUtils;

import java.io.InputStream;
import java.net.URLDecoder;

public class LoadUriPhotoThread extends Thread 
{
	private Context mContext;
	private Uri mUri;
	private Bitmap mBitmap;
	
	private OnLoadUriPhotoDoneListener mListener;
	private boolean mCancelled;
	
	public LoadUriPhotoThread(Context context, Uri uri)
	{
		mContext = context;
		mUri = uri;
	}
	
	public void setListener(OnLoadUriPhotoDoneListener listener)
	{
		mListener = listener;
	}
	
	public void cancel()
	{
		mCancelled = true;
	}
	
	@Override
	public void run() 
	{
        try
        {	
			String path = null;
    		// Any URI whose text starts with http, https included, is fetched through the image
    		// cache; on failure the listener is told with a null bitmap and URI.
    		if (mUri.toString().startsWith("http"))
    		{
    			String url = URLDecoder.decode(mUri.toString(), "utf-8");
    			path = ImageLoader.downloadToCache(mContext, url);
    			if (path == null && mListener != null && !mCancelled)
    			{
    				mListener.onLoadUriPhotoDone(null, null);
    			}
    		}
    		else
    		{
				// A null from getPhotoUri ends in the outer catch, so the listener gets mBitmap as
				// it stands, null here.
				Uri photoUri = getPhotoUri(mUri);
    			if (photoUri.toString().startsWith("http"))
    			{
	    			String url = URLDecoder.decode(photoUri.toString(), "utf-8");
	    			path = ImageLoader.downloadToCache(mContext, url);
	    			if (path == null && mListener != null && !mCancelled)
	    			{
	    				mListener.onLoadUriPhotoDone(null, null);
	    			}
    			}
    			else
    			{
	            	 // Queries mUri, not photoUri, and reads only the first row's DATA column; a
	            	 // missing column leaves path null.
	            	 Cursor cursor = mContext.getContentResolver().query(mUri, null, null, null, null);
	                 if (cursor != null)
	                 {
	                	 if (cursor.moveToNext())
	                	 {
		                    try
		                    {
		                    	// orientation is not needed now
		                    	cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
		                    }
		                    catch (Exception e)
		                    {
		                    	Logger.l(e);
		                    }
		                    
		                    int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		                    if (idx >= 0)
		                    {
		                        path = cursor.getString(idx);
		                    }
	                	 }
	                    cursor.close();
	                 }
	    		}
        	}
             
             if (path == null) {
                 //not from MediaStore, 
                 path = mUri.toString();
             }

        	int imgWidth = 0;
        	int imgHeight = 0;
        	int scaleW = 1;
        	int scaleH = 1;
			try
			{
	        	BitmapFactory.Options o = new BitmapFactory.Options();
	    		o.inJustDecodeBounds = true;
	        	// A path still in content: form was not resolved to a file, so the stream is
	        	// opened from mUri instead.
	        	if (path.startsWith("content"))
	        	{
            		InputStream istream = mContext.getContentResolver().openInputStream(mUri);
	                BitmapFactory.decodeStream(istream, null, o);
	        	}
	        	else
	        	{
	                BitmapFactory.decodeFile(path, o);
	        	}
	        	imgWidth = o.outWidth;
	        	imgHeight = o.outHeight;
	
	        	// The longer side is divided by the matching screen side and truncated: a
	        	// 4000x3000 photo on a 1080-wide screen gives 4000/1080 = 3.7, so a sample size of
	        	// 3; images smaller than the screen keep 1.
	        	if (imgWidth > imgHeight)
	        	{
	        		scaleW = Math.max(1, (int)((float)imgWidth / (float)ViewUtils.getScreenSize(mContext).x));
	        	}
	        	else
	        	{
	        		scaleH = Math.max(1, (int)((float)imgHeight / (float)ViewUtils.getScreenSize(mContext).y));
	        	}
			}
			catch (Exception e)
			{
				Logger.l(e);
			}
			
            int imgScale = Math.max(scaleW, scaleH);
			Logger.l("load image (scale=" + imgScale + ")");
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = imgScale;

            if (path.startsWith("content"))
            {
        		InputStream istream = mContext.getContentResolver().openInputStream(mUri);
                mBitmap = BitmapFactory.decodeStream(istream, null, opts);
            }
            else
            {
                mBitmap = BitmapFactory.decodeFile(path, opts);
            }
       
     		ExifInterface exif;
             try
             {
     			exif = new ExifInterface(path);
     		} 
             catch (Exception e)
             {
     			exif = null;
             	Logger.l(e);
     		}
     		if (exif != null)
     		{
     			try
     			{
     				int width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
     				int height = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
     				int orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));

     				// Rotation happens only for a wide image tagged ROTATE_90; any missing tag
     				// makes parseInt throw, which is caught and leaves the bitmap as decoded.
     				if (width > height)
     				{
     					if (ExifInterface.ORIENTATION_ROTATE_90 == orientation)
     					{
				    		Bitmap bitmap = rotateImage(mBitmap);
				    		if (bitmap != null)
				    		{
				    			mBitmap = bitmap;
				    		}
				    	}
     				}
     			} 
     			catch (Exception e)
     			{
     				Logger.l(e);
     			}
     		}
        }
        catch (Exception e)
        {
        	Logger.l(e);
        }
		// Reached on success and after any caught error, so the bitmap may be null; a cancelled
		// load calls nothing here.
		if (mListener != null && !mCancelled)
		{
			mListener.onLoadUriPhotoDone(mBitmap, mUri);
		}
	}
	
	/**
	 * Rotates 90 degrees clockwise through the native holder; the input bitmap is recycled once
	 * the holder is built, so only the returned bitmap may be used afterwards, and null comes back
	 * on failure.
	 */
	private Bitmap rotateImage(Bitmap bitmap)
	{
		Bitmap retVal = null;
	    try
	    {
	        JniBitmapHolder bitmapHolder = new JniBitmapHolder(bitmap);
	        bitmap.recycle();
	        bitmapHolder.rotateBitmapCw90();
	        retVal = bitmapHolder.getBitmapAndFree();
	    }
	    catch (Exception e)
	    {
	    	Logger.l(e);
	    }
		return retVal;
	}
	
	/**
	 * An embedded http URL wins; otherwise the first query row gives either the gallery3d URI
	 * itself, moved to the com.google.android.gallery3d authority, when a DISPLAY_NAME column
	 * exists, or the DATA column parsed as a URI. With no cursor, a non-empty input URI is
	 * returned as is.
	 */
	private Uri getPhotoUri(Uri selectedImage)
	{
		Uri retVal = getURLFromPhotoUri(selectedImage); 
		if (retVal == null)
		{
			Cursor cursor = mContext.getContentResolver().query(selectedImage, null, null, null, null);
			if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider"))
			{
				selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
			}
			if( cursor != null ) 
			{
	            cursor.moveToFirst();
	            StringUtils.printCursor(cursor);
	            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	            if (selectedImage.toString().startsWith("content://com.google.android.gallery3d"))
	            {
	            	int displayNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
	                if (displayNameIndex != -1)
	                {
	                    retVal = selectedImage;
	                }
	            }
	            else
	            {
		        	String str = cursor.getString(columnIndex);
		        	if (!TextUtils.isEmpty(str))
		        	{
		        		retVal = Uri.parse(str);
		        	}
	            }
	            cursor.close();
	        } 
			else if (selectedImage != null && selectedImage.toString().length() > 0)
			{
	        	retVal = selectedImage;
	        }
		}
	    return retVal;
	}

	private Uri getURLFromPhotoUri(Uri uri)
	{
		Uri retVal = null;
		String str = uri.toString();
		int nIndex = str.indexOf("http");
		if (-1 != nIndex)
		{
			retVal = Uri.parse(str.substring(nIndex));
		}
		return retVal;
	}
	
	public interface OnLoadUriPhotoDoneListener
	{
		public void onLoadUriPhotoDone(Bitmap bitmap, Uri uri);
	}
}
