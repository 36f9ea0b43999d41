/*
 * Loads bitmaps through one shared Picasso instance whose downloader keeps its own file cache, and
 * can also save raw image bytes into that cache for callers outside Picasso. The downloader names
 * each cached file from the URL's hash code and reads that file back before any network access. On
 * a miss it downloads and decodes the image and writes it back as JPEG. with must run before
 * addToCache, because the static downloader is only created there. downloadToCache builds its own
 * downloader on each call and shares only the files on disk.
 */
package com.melvinor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.melvinor.common.Logger;
import com.melvinor.utils.FileUtils;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader 
{
	private static Picasso sPicasso = null;

	private static MyDownloader mDownloader;
	
	public static Picasso with(Context context)
	{
		if (null == sPicasso)
		{
			// The builder gets the application context, while the downloader keeps the context
			// that was passed in.
			Picasso.Builder builder = new Picasso.Builder(context.getApplicationContext());

			mDownloader = new MyDownloader(context);
			builder.downloader(mDownloader);
			sPicasso = builder.build();
		}
		return sPicasso;	
	}
	
	public static void addToCache(String imageURL, Bitmap bm)
	{
		mDownloader.cacheImage(imageURL, bm);
	}
	
    public static String getProfileImageURL(String id, int size)
    {
    	// For example, id 42 and size 100 give a picture URL with width=100 and height=100.
    	return "http://graph.facebook.com/" + id +"/picture?width=" + size + "&height=" + size;
    }
    
    public static boolean hasCache(Context context, String imageURL)
    {
    	return MyDownloader.hasCache(context, imageURL);
    }

    public static String downloadToCache(Context context, String imageURL)
    {
    	MyDownloader downloader = new MyDownloader(context.getApplicationContext());
    	return downloader.downloadToCache(imageURL);
    }
    
    public static String getCachedFileName(String imageURL)
    {
    	// Takes the text after the last slash, so a URL ending in /pics/a.jpg gives a.jpg; with no
    	// slash the whole string comes back. This is not the hash-based name the downloader uses.
    	int startIndex = imageURL.lastIndexOf('/');
    	if (-1 != startIndex)
    	{
    		return imageURL.substring(startIndex + 1);
    	}

    	return imageURL;
    }

	private static class MyDownloader implements Downloader
	{
		private Context mContext = null;
		
		public MyDownloader(Context context)
		{
			mContext = context;
		}
		
		public static boolean hasCache(Context context, String imageURL)
		{
	        // Cache files are named img_ plus the URL's hash code plus .jpg, for example
	        // img_-12345.jpg for a negative hash, so two URLs with the same hash share one file.
	        return FileUtils.isFileExists(context, "img_" + imageURL.hashCode() + ".jpg");
		}
		
		public static File getCachedFileName(Context context, String imageURL)
	    {
	    	return FileUtils.getOutputMediaFile(context, "img_" + imageURL.hashCode() + ".jpg");
	    }
		
		@Override
		public Response load(Uri uri, boolean localCacheOnly) throws IOException 
		{
			String url = uri.toString();
			// A cache hit skips the network entirely, and the Response reports it as loaded from
			// cache.
			Bitmap bm = get(url);
			
			boolean fromCache = (null == bm) ? false : true;
			
			if (!fromCache)
			{
				int maxRetries = 3;
				int i;
				// Makes up to three attempts, sleeping 100 ms after each failure except the last;
				// if all three fail, the Response carries a null bitmap.
				for (i = 0; null == bm && i < maxRetries; i++)
				{
					bm = downloadImage(url);
					if (null == bm && i + 1 < maxRetries)
					{
						try {
							Thread.sleep(100);
						} 
						catch (InterruptedException e) {}					
					}
				}
			}
			
			return new Response(bm, fromCache);
		}
		
	    public String downloadToCache(String imageURL)
	    {
	    	String fileName = null;
	    	
	    	int i, maxRetries = 3;
			
			// Loops until a file path comes back or three attempts are used; a failure inside an
			// attempt is logged and the next attempt starts at once, with no delay.
			for (i = 0; TextUtils.isEmpty(fileName) && i < maxRetries; i++)
			{
				try
				{
					URL imageUrl = new URL(imageURL);
					Logger.l("downloadToCache: " + imageUrl);
					
					HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection(); 
					// Uses 15-second connect and read timeouts, against the 5 seconds
					// downloadImage uses.
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					conn.setDoInput(true); 
					conn.connect();
					
				    try
				    {
				    	InputStream is = conn.getInputStream();
						// save stream to the cache file
						fileName = saveStream(is, imageURL);
		        	    is.close();
				    }
				    catch (Exception e) 
				    {
				    	Logger.l(e);
					}
					
					conn.disconnect();
				} 
				catch (Exception e) 
				{
					Logger.l(e);
				}    
			}
			
			return fileName;
		}
	    
	    private String saveStream(InputStream is, String url)
	    {
	    	String retVal = null;
	    	// The target is the same hash-named file that get and load read, so a saved file is
	    	// served later as a cache hit.
	    	File file = getCachedFileName(mContext, url);
	    	
	    	if (null != file)
	    	{
	    		try
	    		{
	    			FileOutputStream output = new FileOutputStream(file);
	    			
	    			if (null != output)
	    			{
	    				boolean done = false;
	    				try 
	    				{
	    				    byte[] buffer = new byte[4096];
	    				    int bytesRead = is.read(buffer);
	    				    // Copies in 4096-byte chunks until read returns -1 at the end of the
	    				    // stream.
	    				    while (bytesRead > 0) {
	    				        output.write(buffer, 0, bytesRead);
	    				        bytesRead = is.read(buffer);
	    				    }
	    				    done = true;
	    				} catch (Exception e)
	    				{
	    					Logger.l(e);
	    				}
	    				output.close();
	    				
		    			// A partly written file is deleted, so a failed copy never leaves a
		    			// truncated image for get to decode later.
		    			if (done)
		    			{
		    				retVal = file.getAbsolutePath();
		    			}
		    			else
		    			{
		    				file.delete();
		    			}
	    			}
	    		}
	    		catch (Exception e)
	    		{
	    			Logger.l(e);
	    			file.delete();
	    		}
	    	}
	    	
	    	return retVal;
	    }
	    
	    private Bitmap downloadImage(String imageURL)
	    {
	    	Bitmap retVal = null;
	    	
			try
			{
				URL imageUrl = new URL(imageURL);
				
				HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection(); 
				// A timeout here is caught and gives null, which lets load retry.
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.setDoInput(true); 
				conn.connect();
				
			    try
			    {
			    	InputStream is = conn.getInputStream();
					// download bitmap from stream
					retVal = decodeStream(is, imageURL);
	        	    is.close();
			    }
			    catch (Exception e) 
			    {
			    	Logger.l(e);
				}
				
				conn.disconnect();
			} 
			catch (Exception e) 
			{
				Logger.l(e);
			}        	    
	    	
	    	return retVal;
	    }
	    
	    public Bitmap get(String imageURL)
	    {
	    	Bitmap retVal = null;

	    	try
	    	{
	    		// An empty URL, a missing cache file (its FileNotFoundException lands in the outer
	    		// catch) or an undecodable file all yield null, which load treats as a miss.
	    		boolean empty = TextUtils.isEmpty(imageURL);
	    		if (!empty)
	    		{
	    			InputStream is = openCacheFileInput(imageURL);
	    			if (null != is)
	    			{
	    				try
	    				{
	    					retVal = BitmapFactory.decodeStream(is);
	    				}
	    				catch (Exception e)
	    				{
	    					Logger.l(e);
	    				}
	    				
	    				is.close();
	    			}
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    	}
	    	
	    	return retVal;
	    }
	    
	    private Bitmap decodeStream(InputStream is, String url)
	    {
	    	Bitmap retVal = null;
			try  
			{ 
			    retVal = BitmapFactory.decodeStream(is); 
			    if (null != retVal)
			    {
			    	// Only a decoded bitmap is written back, so a failed decode leaves no cache
			    	// file.
			    	cacheImage(url, retVal);
			    }
			}  
			catch (Exception e)  
			{ 
				Logger.l(e); 
			}

			return retVal;
	    }

		private FileOutputStream openCacheFileOutput(String url) throws FileNotFoundException
		{
			return new FileOutputStream(getCachedFileName(mContext, url));
		}
		
		private FileInputStream openCacheFileInput(String url) throws FileNotFoundException
		{
			return new FileInputStream(getCachedFileName(mContext, url));
		}
		
		private void cacheImage(String url, Bitmap bm)
		{
			try
			{
				FileOutputStream output = openCacheFileOutput(url);
				// Re-encodes the bitmap as JPEG at quality 100 instead of storing the downloaded
				// bytes, and overwrites any existing file for the URL.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, output);
				output.close();
			}
			catch(Exception e)
			{
				Logger.l(e);
			}
		}
	}
}
