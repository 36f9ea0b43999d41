/*
 * Small helpers for pop files: whether a file is available, whether its name marks an image, the
 * screen width, and the pops directory under external storage.
 */
package com.melvinor.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.File;

public class PopUtils 
{
	static public boolean isPopFileReady(String fileName)
	{
		boolean ready = false;
		// android.resource URIs count as ready without any check; any other name must exist on
		// disk, and an empty or null name is never ready.
		if (TextUtils.isEmpty(fileName))
		{
			// Do Nothing
		}
		else if (fileName.startsWith("android.resource"))
		{
			ready = true;
		}
   		else
   		{
			File file = new File(fileName);
			if (file.exists())
			{
				ready = true;
			}
   		}
		return ready;
	}
	static public boolean isImagePop(String fileName)
	{
		if (fileName != null)
		{
			String lowerName = fileName.toLowerCase();
			// Case-insensitive suffix check, so Photo.JPG and x.jpop both count as images.
			if 	(
					lowerName.endsWith(".jpg") ||
					lowerName.endsWith(".png") ||
					lowerName.endsWith(".jpop") ||
					lowerName.endsWith(".jpeg")
				)
			{
				return true;
			}
		}
		return false;
	}
	
    static public int getScreenWidth(Context context) 
    {
    	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	return wm.getDefaultDisplay().getWidth();
    }
    
	static public String getExternalStorageDirectory(Context context)
	{
		String retVal = null;
		File cache = Environment.getExternalStorageDirectory();
        // From Froyo on, the app's external cache dir is used, and a null there gives a null
        // result; otherwise the pops subdirectory is created if needed and its absolute path
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
        	cache = context.getExternalCacheDir();
		}
        
        if (cache != null)
        {
            String path = cache + "/pops";
            File outFileDir = new File(path);
            outFileDir.mkdirs();
            retVal = outFileDir.getAbsolutePath();
        }
        
        return retVal;
	}
}
