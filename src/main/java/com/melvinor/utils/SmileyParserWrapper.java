/*
 * Borrows the emoticon parser of the system messaging app through reflection: its code is loaded
 * into this process, initialised once, and addSmileySpans is invoked on demand. When the app is
 * absent, not a system app, or any reflective step fails, the method field stays null and text
 * passes through unchanged.
 */
package com.melvinor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.melvinor.common.Logger;

import java.lang.reflect.Method;

public class SmileyParserWrapper 
{
    private Object smileyParser;
    private Method addSmileySpansMethod;

    public SmileyParserWrapper(Context ctx)
    {
        try {
            // Only the system's own messaging app is trusted to run its code in this process.
            if ((ctx.getPackageManager().getApplicationInfo("com.android.mms", 0).flags & ApplicationInfo.FLAG_SYSTEM) == 0)
            {
                return;
            }
            // CONTEXT_INCLUDE_CODE makes the package's class loader usable here; the class is
            // initialised on load, and init must run before getInstance.
            Context mmsCtx = ctx.createPackageContext("com.android.mms", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            ClassLoader classLoader = mmsCtx.getClassLoader();
            Class<?> smileyParserClass = Class.forName("com.android.mms.util.SmileyParser", true, classLoader);
            
            Method initMethod = smileyParserClass.getMethod("init", Context.class);
            initMethod.invoke(null, mmsCtx);

            Method getInstanceMethod = smileyParserClass.getMethod("getInstance");
            smileyParser = getInstanceMethod.invoke(null);
            addSmileySpansMethod = smileyParserClass.getMethod("addSmileySpans", CharSequence.class);
        } 
        catch (Exception e) 
        {
        	Logger.l(e);
        }
    }

    public CharSequence addSmileySpans(CharSequence text)
    {
        try {
            if (addSmileySpansMethod != null) 
            {
                // An exception from the call is logged and the original text returned.
                text = (CharSequence) addSmileySpansMethod.invoke(smileyParser, text);
            }
        } 
        catch (Exception e) 
        {
        	Logger.l(e);
        }
        return text;
    }
}
