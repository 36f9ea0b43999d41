/*
 * Static helpers for views: dp and pixel conversion by display density, a progress dialog that is
 * already showing, state-based button backgrounds, size suffixes on pop image URLs, and the screen
 * size. The methods share no state; each reads what it needs from the given context or view.
 */
package com.melvinor.ui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ViewUtils {

	/**
	 * Scales by density and adds 0.5 so the truncating cast rounds to nearest: 3 dp at density 1.5
	 * is 4.5, and adding 0.5 gives 5 px.
	 */
	public static int DPIToPixels(Context context, int n) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) ((n) * density + 0.5f);
	}

	/**
	 * Subtracts 0.5 before dividing, then truncates: 15 px at density 1.5 gives 14.5 / 1.5 = 9.67,
	 * so 9.
	 */
	public static int PixelsToDPI(Context context, int n) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) ((n - 0.5f)/density);
	}

    /**
     * msg is a string resource id. The dialog is already showing when it is returned, and the
     * caller must dismiss it.
     */
    public static Dialog showLoadingProgress(Activity activity, int msg) {
		ProgressDialog dlg = new ProgressDialog(activity);
		dlg.setMessage(activity.getString(msg));
		dlg.show();

		return dlg;
	}

    public static void setButtonStates(View button, int normalImg, int pressedImg) {
    	int enabled =android.R.attr.state_enabled;
		int focused	=android.R.attr.state_focused;
		int pressed =android.R.attr.state_pressed;
		
    	Resources res 				= button.getContext().getApplicationContext().getResources();
		Drawable button_normal 		= res.getDrawable(normalImg);
		Drawable button_selected 	= res.getDrawable(pressedImg);
		Drawable button_pressed 	= res.getDrawable(pressedImg);

		// Focused and pressed both use the pressed image. Every entry requires the enabled state,
		// so no listed state matches a disabled button.
		StateListDrawable btn1_list = new StateListDrawable();

		btn1_list.addState(new int[]{enabled, -focused, -pressed}, button_normal);
		btn1_list.addState(new int[]{enabled, focused, -pressed}, button_selected);
		btn1_list.addState(new int[]{enabled, pressed, -focused}, button_pressed);
		btn1_list.addState(new int[]{enabled, pressed, focused}, button_pressed);

		button.setBackgroundDrawable(btn1_list);
    }
    
    /**
     * Uses the same enabled entries as the three-argument version, plus four disabled entries that
     * cover every focused and pressed combination with disableImg.
     */
    public static void setButtonStates(View button, int normalImg, int pressedImg, int disableImg) {

		int enabled =android.R.attr.state_enabled;
		int focused	=android.R.attr.state_focused;
		int pressed =android.R.attr.state_pressed;
		
    	Resources res 				= button.getContext().getApplicationContext().getResources();
		Drawable button_normal 		= res.getDrawable(normalImg);
		Drawable button_selected 	= res.getDrawable(pressedImg);
		Drawable button_pressed 	= res.getDrawable(pressedImg);
		Drawable button_disabled 	= res.getDrawable(disableImg);

		StateListDrawable btn1_list = new StateListDrawable();

		btn1_list.addState(new int[]{ enabled, -focused, -pressed}, button_normal);
		btn1_list.addState(new int[]{ enabled, focused, -pressed},  button_selected);
		btn1_list.addState(new int[]{ enabled, pressed, -focused},  button_pressed);
		btn1_list.addState(new int[]{ enabled, pressed, focused},   button_pressed);
		btn1_list.addState(new int[]{-enabled, -focused, -pressed}, button_disabled);
		btn1_list.addState(new int[]{-enabled, focused, -pressed},  button_disabled);
		btn1_list.addState(new int[]{-enabled, -focused, pressed},  button_disabled);
		btn1_list.addState(new int[]{-enabled, focused, pressed},  button_disabled);

		button.setBackgroundDrawable(btn1_list);
	}

    /**
     * Rewrites each featured pop's small image URL in place, with size raised to at least 60: a
     * size of 40 appends ?60x60.jpg. A second call appends another suffix to the already changed
     * URL.
     */
    public static void updatePackFeaturedImages(ArrayList<PopGroup> packs, int size) {
        size = Math.max(size, 60);
        for (int i = 0; i < packs.size(); i++) {
            PopGroup pack = packs.get(i);
            for (int j = 0; j < pack.getFeatured().size(); j++) {
                Pop pop = pack.getFeatured().get(j);
                String newUrl = pop.getImageSmallURL() + "?" + size + "x" + size + ".jpg";
                pop.setSmallImageURL(newUrl);
            }
        }
    }
    
    /**
     * Returns null when the URL is empty or the size is not positive; otherwise a size of 120
     * appends ?120x120.jpg.
     */
    public static String getPackCoverUrl(String imageFull, int imageSize) {
        String imageUrl = null;
        if (!TextUtils.isEmpty(imageFull) && imageSize > 0) {
            imageUrl = imageFull + "?" + imageSize + "x" + imageSize + ".jpg";
        }

        return imageUrl;
    }
    
    /**
     * 
     * Get screen size.
     * 
     * @param context
     * @return Point with the device width and height
     */
    public static Point getScreenSize(Context context) {
        Point retVal = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        
        // Display.getSize is looked up by reflection. If the lookup or the call throws, the older
        // getWidth and getHeight values are used instead.
        try {
            Method newGetSize = Display.class.getMethod("getSize", Point.class);
            newGetSize.invoke(display, retVal);
        } catch (Exception e) {
            retVal = new Point(display.getWidth(), display.getHeight());
        }
        
        return retVal;
    }

    

}
