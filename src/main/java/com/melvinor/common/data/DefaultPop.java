/*
 * Builds the built-in fallback pop with a fixed id, group and name. For its animation file and
 * both images it uses a file in the external storage directory when one exists there, and
 * otherwise a resource URI inside the app package. The animation file also depends on the default
 * display's width.
 */
package com.melvinor.common.data;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.melvinor.utils.PopUtils;

import java.io.File;

public class DefaultPop extends Pop {
	public static final int DEFAULT_POP_ID = -999;

	public DefaultPop(Context context) {
		// Prefer a default .pop file (and images) from external storage if present,
		// otherwise fall back to the bundled resources.
		setId(DEFAULT_POP_ID);
		setGroupId(-1);
		setName("Default");

		String path = PopUtils.getExternalStorageDirectory(context);
		// With no storage directory, this placeholder path makes every exists() check fail, so the
		// bundled resources are used.
		if (path == null) path = "patherror";
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Widths up to 320 take the ld variant; wider displays take the sd variant.
		if (d.getWidth() <= 320) {
			File defaultFile = new File(path + "/default_ld.pop");
			if (defaultFile.exists()) {
				setFileName(defaultFile.getAbsolutePath());
			} else {
				setFileName("android.resource://" + context.getPackageName() + "/raw/" + "default_ld");
			}
		} else {
			File defaultFile = new File(path + "/default_sd.pop");
			if (defaultFile.exists()) {
				setFileName(defaultFile.getAbsolutePath());
			} else {
				setFileName("android.resource://" + context.getPackageName() + "/raw/" + "default_sd");
			}
		}
		
		// Above 480, an hd file on storage replaces the choice made above. No bundled hd resource
		// exists, so without the file the sd choice stands: width 720 with no default_hd.pop keeps
		// default_sd.
		if (d.getWidth() > 480) {
			File defaultFile = new File(path + "/default_hd.pop");
			if (defaultFile.exists()) {
				setFileName(defaultFile.getAbsolutePath());
			}
		}
		
        File defaultSmall = new File(path + "/default_pop_small.png");
        if (defaultSmall.exists()) {
            setSmallImage(defaultSmall.getAbsolutePath());
        } else {
            setSmallImage("android.resource://" + context.getPackageName() + "/drawable/default_pop_small");
        }

        File defaultLarge = new File(path + "/default_pop_large.png");
        if (defaultLarge.exists()) {
            setLargeImage(defaultLarge.getAbsolutePath());
        } else {
            setLargeImage("android.resource://" + context.getPackageName() + "/drawable/default_pop_large");
        }
	}
}
