/*
 * Shows a view in its own system-alert window pinned to the bottom of the display, fades it in,
 * then after a set delay fades it out and removes the window. Callers set the view and the show
 * time, then call show. The end of the fade-in starts the delayed hide through a Handler, and the
 * end of the fade-out removes the view from the WindowManager. The view must contain a child with
 * id window, which is the part that gets animated.
 */
package com.melvinor.ui.android.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.melvinor.app.R;
import com.melvinor.common.Logger;

public class FloatingView {
	
	private WindowManager mWM;
	private View mView;
	private WindowManager.LayoutParams mWindowParams;
	private long mShowTime;
	/**
	 * The Handler is created on the constructing thread, so the delayed hide runs on that thread's
	 * looper.
	 */
	private Handler mHandler = new Handler();
	private Animation mOpenAnimation;
	private Animation mCloseAnimation;
	private boolean mStartClosing;
	
	public FloatingView(Context ctx, int height) {
		mWM = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);		
		
		mWindowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

    	mWindowParams.alpha = 1.0f;
    	// The window never takes key focus and is told about touches outside it, so input keeps
    	// reaching the windows behind.
    	mWindowParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
       	mWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
       	// The window spans the full display width at the caller's height, anchored bottom-center
       	// with no offset.
       	mWindowParams.width = mWM.getDefaultDisplay().getWidth();
       	mWindowParams.height = height;
       	mWindowParams.format = PixelFormat.OPAQUE;
       	mWindowParams.token = null;
       	mWindowParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
       	mWindowParams.x = 0;
       	mWindowParams.y = 0;
        // This overrides the OPAQUE format set above, since the last assignment wins, so the
        // window supports transparency.
        mWindowParams.format = PixelFormat.TRANSLUCENT;

    
       	mOpenAnimation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
       	mOpenAnimation.setDuration(700);
       	mOpenAnimation.setAnimationListener(new Animation.AnimationListener() {		
			public void onAnimationStart(Animation animation) {}		
			public void onAnimationRepeat(Animation animation) {}		
			// The auto-hide delay is counted from the end of the fade-in, not from the call to
			// show.
			public void onAnimationEnd(Animation animation) {
				startAutoHide();
			}
		});
       	
       	mCloseAnimation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
       	mCloseAnimation.setDuration(700);
	}
	
	public void setView(View view) {
		mView = view;
	}
	
	public void setShowTime(long time) {
		mShowTime = time;
	}

	public void show() {
		mWM.addView(mView, mWindowParams);
		mView.findViewById(R.id.window).startAnimation(mOpenAnimation);
	}
	
	public void hide() {
		// The flag is never cleared, so only the first hide runs; later calls do nothing,
		// including the timed one after a manual hide.
		if (!mStartClosing) {
			mStartClosing = true;
			mCloseAnimation.setAnimationListener(new Animation.AnimationListener() {		
				public void onAnimationStart(Animation animation) {}		
				public void onAnimationRepeat(Animation animation) {}		
				public void onAnimationEnd(Animation animation) {
					Logger.l("remove view");
					mWM.removeView(mView);
				}
			});
			mView.findViewById(R.id.window).startAnimation(mCloseAnimation);
		}
	}
	
	private void startAutoHide() {
		Logger.l("startAutoHide");
		// With the default show time of 0, the fade-out starts as soon as the fade-in ends.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				hide();
			}
		}, mShowTime);
	}

}
