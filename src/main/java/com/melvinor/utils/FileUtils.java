/*
 * Static helpers for files in the app's external storage: building paths under the external cache
 * directory or the storage root, creating or checking files there, reading a text file and writing
 * a bitmap as JPEG. getMediaFileName is the base that isFileExists and getOutputMediaFile build
 * on, and save uses getOutputMediaFile for bare names. Failures are logged and reported as null,
 * false or an empty string, not thrown.
 */
package com.melvinor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.melvinor.common.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class FileUtils 
{	
	/**
	 * Lines are appended with no separator, so line breaks are lost; a missing or unreadable file
	 * gives an empty string, or whatever was read before the error.
	 */
	public static String readTextFile(String path)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			FileInputStream fis = new FileInputStream(path);
			if (fis != null)
			{
				try
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "utf-8"));
					try
					{
						String line = reader.readLine();
						while (line != null)
						{
							sb.append(line);
							line = reader.readLine();
						}
					}
					catch (Exception e2)
					{
						Logger.l(e2);
					}
					reader.close();
				}
				catch (Exception e1)
				{
					Logger.l(e1);
				}
			}
		}
		catch (Exception e)
		{
			Logger.l(e);
		}
		return sb.toString();
	}
	static public String save(Context context, Bitmap bm, String fileName)
	{
		String retVal = null;
		File outFile = null;
		// A name containing a slash is taken as a full path; a bare name goes to the media
		// directory, where getOutputMediaFile first creates an empty file, and a null from it
		// skips the write.
		if (fileName.contains("/"))
		{
			outFile = new File(fileName);
		}
		else
		{
			outFile = FileUtils.getOutputMediaFile(context, fileName);
		}
		if (outFile != null)
		{
        	try {
				FileOutputStream fos = new FileOutputStream(outFile);
				try 
				{ 
					if (fos != null) 
					{ 
						// Always JPEG at quality 100, whatever extension fileName carries.
						bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					}
				} 
				catch(Exception e) 
				{ 
					Logger.l(e); 
				}
				fos.close();
				retVal = outFile.getAbsolutePath();
			} 
        	catch (Exception e) 
        	{
        		Logger.l(e);
			}
		}
		return retVal;
	}
	
	static public String renameFile(String src, String dst) 
	{
		File file = new File(src);
        if (file.exists())
        {
        	// dst is only a file name and is resolved in src's parent directory, so renaming
        	// /a/b/x.jpg to y.jpg gives /a/b/y.jpg, which is returned; null if src is absent or
        	// renameTo fails.
        	dst = file.getParent() + "/" + dst;
        	File file2rename = new File(dst);
			if (file.renameTo(file2rename))
        	{
        		// file was renamed
        		Logger.l("rename: " + src + " to " + dst);
        		return dst;
        	}
        }
        return null;
	}
	static public String getMediaFileName(Context context, String fileName) 
	{
		String retVal = null;
		// Null unless storage is mounted writable; the app's external cache dir is preferred,
		// falling back to the storage root.
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) 
	    {
		    File cache = Environment.getExternalStorageDirectory();
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
	        	File extCache = context.getExternalCacheDir();
	        	if (extCache != null)
	        	{
	        		cache = extCache;
	        	}
			}
	        if (cache != null)
	        {
	            retVal = cache + "/" + fileName;
	        }
	    }
		return retVal;
	}
	static public boolean isFileExists(Context context, String fileName)
	{
		String path = getMediaFileName(context, fileName);
		if (!TextUtils.isEmpty(path))
		{
			File file = new File(path);
			if (file.exists())
			{
				return true;
			}
		}
		return false;
	}
	static public File getOutputMediaFile(Context context, String fileName) 
	{
		File retVal = null;

		String path = getMediaFileName(context, fileName);
		if (!TextUtils.isEmpty(path))
		{
			File file = new File(path);
			// An existing file is returned as is; otherwise an empty one is created, and null is
			// returned if it still does not exist afterwards.
			if (file.exists())
			{
				// file exists
				retVal = file;
			}
			else
			{
				try {
					file.createNewFile();
				} catch (Exception e) {
					Logger.l(e);
				}
				if (file.exists())
				{
					retVal = file;
				}
			}
		}
		
		return retVal;
	}
}
