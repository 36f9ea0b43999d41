/*
 * Builds a button from an inflated layout holding an image child and a text child. Once inflation
 * finishes it styles the text, and on each draw it picks one of two drawable resources according
 * to the pressed state.
 */
package com.melvinor.ui.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvinor.app.R;
import com.melvinor.ui.utils.FontUtils;
import com.melvinor.ui.utils.ViewUtils;

public class CreatePopButton extends LinearLayout {
	
	private TextView mText;
	private ImageView mImage;
	private int mNormalImage;
	private int mPressedImage;

	public CreatePopButton(Context context) {
		super(context);
	}
	
	public CreatePopButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		// Both lookups expect children with ids image and text in the inflated layout; without a
		// text child the next line fails.
		mImage = (ImageView) findViewById(R.id.image);
		mText = (TextView) findViewById(R.id.text);
		mText.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.BLACK_ITALIC));
		// Only screens wider than 480 pixels get the 14sp size; narrower screens keep the size
		// given in the layout.
		if (ViewUtils.getScreenSize(getContext()).x > 480) {
			mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}
	}
	
	/**
	 * These resource ids are what onDraw shows, so set them before the view is first drawn.
	 */
	public void setImageState(int normal, int pressed) {
		mNormalImage = normal;
		mPressedImage = pressed;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The image is chosen again on every draw, so it follows press and release without any
		// listener.
		if (isPressed()) {
			mImage.setImageResource(mPressedImage);
		} else {
			mImage.setImageResource(mNormalImage);
		}
		super.onDraw(canvas);
	}
}
