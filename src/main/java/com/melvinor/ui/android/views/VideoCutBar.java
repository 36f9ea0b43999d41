/*
 * A trim bar for a video clip that draws a start handle, an end handle and a playback cursor along
 * a horizontal track, each as a fraction from 0 to 1 of its length. Touching within 0.1 of a
 * handle's fraction and dragging moves that handle while keeping start and end more than 0.1
 * apart. Lifting the finger reports that handle's value to the listener. The cursor moves only
 * through setCursor, and onDraw asks for another draw each time it runs.
 */
package com.melvinor.ui.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.melvinor.common.Logger;
import com.melvinor.ui.utils.ViewUtils;

public class VideoCutBar extends LinearLayout {
	
	/**
	 * These drag types are passed to the listener; inside the touch handler, 0 means no handle is
	 * held.
	 */
	public final static int DRAG_START = 1;
	public final static int DRAG_END = 2;
	
	private Paint mPaint;
	private int mPadding;
	private float mStart;
	private float mEnd;
	private float mCur;
	private RectF mCursor;
	
	private OnVideoIndicatorChangedListener mListener;
	
	public interface OnVideoIndicatorChangedListener {
		public void onVideoIndicatorChanged(int dragType, float progress);
	}
	
	public void setOnVideoIndicatorChangedListener(OnVideoIndicatorChangedListener listener) {
		mListener = listener;
	}
	
	/**
	 * Only the lower bound is clamped here; values above 1 are kept.
	 */
	public void setStart(float start) {
		mStart = start < 0 ? 0 : start;
	}
	
	/**
	 * Only the upper bound is clamped here; negative values are kept.
	 */
	public void setEnd(float end) {
		mEnd = end > 1 ? 1 : end;
	}
	
	public void setCursor(float cur) {
		if (cur > 1) {
			cur = 1;
		} else if (cur < 0) {
			cur = 0;
		}
		mCur = cur;
	}
	
	public float getStart() {
		return mStart;
	}
	
	public float getEnd() {
		return mEnd;
	}
	
	public boolean isCurrOnEnd() {
		// The 0.001 tolerance lets a cursor just short of the end count as there; for example,
		// 0.7995 with an end of 0.8 passes.
		return mCur >= mEnd - 0.001f;
	}

	public VideoCutBar(Context context) {
		super(context);
		init();
	}
	
	public VideoCutBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();		
	}
	
	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPadding = ViewUtils.DPIToPixels(getContext(), 15);
		mCursor = new RectF();
        setOnTouchListener(new OnTouchListener() {
        	
        	private float mDragStartX;
        	private float mDragStartProgress;
        	private int	mDragType;
        	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getX();
				// Progress is measured across the full width, while onDraw places the handles
				// within the padding.
				float progress = x / getWidth();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The start handle is checked first, so when both handles are within 0.1 of
					// the touch, the start handle is taken. Example: with width 1000 and start
					// 0.2, a touch at x=250 gives 0.25, which is 0.05 away, so the start handle is
					// grabbed.
					if (Math.abs(progress - mStart) < 0.1f) {
						mDragStartX = x;
						mDragStartProgress = mStart;
						mDragType = DRAG_START;
						Logger.l("start drag: " + mDragType + ", " + mDragStartX + ", " + mDragStartProgress);
					} else if (Math.abs(progress - mEnd) < 0.1f) {
						mDragStartX = x;
						mDragStartProgress = mEnd;
						mDragType = DRAG_END;
						Logger.l("start drag: " + mDragType + ", " + mDragStartX + ", " + mDragStartProgress);
					} else {
						mDragType = 0;
					}
				} else {
					if (mDragType != 0) {
						// Every action other than down, including move and up, measures from where
						// the drag began, not from the previous event. Continuing the example,
						// moving to x=400 gives 0.15, so the new start is 0.35, applied only if it
						// stays more than 0.1 below the end.
						float delta = event.getX() - mDragStartX;
						float progressDelta = delta / getWidth();
						if (DRAG_START == mDragType) {
							float st = mDragStartProgress + progressDelta; 
							if (st < mEnd - 0.1f) {
								setStart(st);
							}
						} else if (DRAG_END == mDragType) {
							float end = mDragStartProgress + progressDelta;
							if (end > mStart + 0.1f) {
								setEnd(end);
							}
						}
						if (MotionEvent.ACTION_UP == event.getAction() && mListener != null) {
							// The reported value is the stored start or end, as clamped, or kept
							// when the move was rejected.
							mListener.onVideoIndicatorChanged(mDragType, DRAG_START == mDragType ? mStart : mEnd);
						}
					}
				}
				
				// Consuming every event keeps the rest of the gesture coming to this listener.
				return true;
			}
        });
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setColor(0xFFFFFFFF);
		mPaint.setStyle(Paint.Style.FILL);
		float cy = getHeight() / 2;
		// dw is the track length between the paddings, and each fraction f is drawn at mPadding +
		// f * dw.
		float dw = getWidth() - 2 * mPadding;
		canvas.drawRect(mPadding, cy, getWidth()-mPadding, cy + 1, mPaint);
		mPaint.setColor(0xFFF4299E);
		canvas.drawRect(mPadding + mStart * dw, cy - 2, mPadding + mEnd * dw, cy + 2, mPaint);
		mPaint.setColor(0xAAF4299E);
		// Each handle is a translucent outer disk of radius height/3 with an opaque inner disk of
		// radius height/7.
		canvas.drawCircle(mPadding + mStart * dw, cy, getHeight() / 3, mPaint);
		mPaint.setColor(0xFFF4299E);
		canvas.drawCircle(mPadding + mStart * dw, cy, getHeight() / 7, mPaint);
		mPaint.setColor(0xAAF4299E);
		canvas.drawCircle(mPadding + mEnd * dw, cy, getHeight() / 3, mPaint);
		mPaint.setColor(0xFFF4299E);
		canvas.drawCircle(mPadding + mEnd * dw, cy, getHeight() / 7, mPaint);
		
		mPaint.setColor(0xFFFFFFFF);
		mPaint.setStyle(Paint.Style.STROKE);	
		mPaint.setStrokeWidth(3f);
		// The cursor is a white ring whose square bounds are height/3 wide, centered on the cursor
		// position, with a filled dot inside.
		mCursor.left = mPadding + mCur * dw - getHeight() / 6;
		mCursor.right = mCursor.left + getHeight() / 3;
		mCursor.top = cy - getHeight() / 6;
		mCursor.bottom = mCursor.top + getHeight() / 3;
		canvas.drawArc(mCursor, 0, 360, false, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(mPadding + mCur * dw, cy, getHeight() / 8, mPaint);
		
		// Invalidating from onDraw keeps the view redrawing continuously, so changes made through
		// the setters show up without a separate invalidate call.
		invalidate();
	}
}
