/*
 * Reports whether external storage is usable: mounted always counts, and mounted read-only counts
 * only when write access is not required.
 */
package com.melvinor.utils;

import android.os.Environment;

public class SDCardUtils {

    static public boolean hasStorage(boolean requireWriteAccess)
    {
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state))
        	return true;
            
        if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            return true;
        
        return false;
    }
}
