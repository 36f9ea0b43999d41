/*
 * Applies bundled Roboto typefaces to view trees, and shrinks a TextView's text until it fits the
 * view's width. getFont loads each typeface from assets on its first request and caches it in a
 * static map keyed by enum ordinal, so later calls share one instance per font.
 */
package com.melvinor.ui.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.melvinor.common.Logger;

public class FontUtils {

	/**
	 * Maps each Font ordinal to its asset file name; every Font constant needs an entry here, or
	 * getFont passes a null name to the asset loader.
	 */
	private static SparseArray<String> sFontFileMap = new SparseArray<String>();
	private static SparseArray<Typeface> sFontMap = new SparseArray<Typeface>();
	
	static {
		sFontFileMap.put(Font.REGULAR.ordinal(), "roboto_regular.ttf");
		sFontFileMap.put(Font.BOLD.ordinal(), "roboto_bold.ttf");
		sFontFileMap.put(Font.BLACK_ITALIC.ordinal(), "roboto_blackitalic.ttf");
	}
	
	public enum Font {
		REGULAR, BOLD, BLACK_ITALIC
	};
	
	public static void setFontForChilds(ViewGroup container, Font fontType) {
		Typeface tf = getFont(container.getContext(), fontType);
		setFontForChilds(container, tf);
	}
	
	/**
	 * Walks the tree depth first. Nested groups are recursed into, and TextViews, including
	 * subclasses such as Button, get the typeface plus subpixel text rendering. Other views are
	 * left alone, and the container itself is not changed.
	 */
	public static void setFontForChilds(ViewGroup container, Typeface font) {
		int size = container.getChildCount();
		for (int i = 0; i < size; i++) {
			View childAt = container.getChildAt(i);
			if (childAt instanceof ViewGroup) {
				setFontForChilds((ViewGroup) childAt, font);
			}
			else if (childAt instanceof TextView) {
				((TextView)childAt).setTypeface(font);
				((TextView)childAt).getPaint().setFlags(((TextView)childAt).getPaint().getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			}
		}
	}
	
	public static Typeface getFont(Context ctx, Font fontType) {
		if (sFontMap.get(fontType.ordinal()) == null) {
			sFontMap.put(fontType.ordinal(),Typeface.createFromAsset(ctx.getAssets(), sFontFileMap.get(fontType.ordinal())));
		}
		return sFontMap.get(fontType.ordinal());
	}

	public static void fitTextSize(final TextView view, final int initialSize) {
		// A width of 0 means the view has not been laid out yet, so measuring waits for the next
		// global layout. The listener removes itself first, so it runs only once.
		if (view.getWidth() == 0) {
			ViewTreeObserver vto = view.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					fitTextSizeRec(view, initialSize, view.getWidth());
				}
			});
		}
		else {
			fitTextSizeRec(view, initialSize, view.getWidth());
		}
	}

	private static void fitTextSizeRec(TextView view, int initialSize, int viewWidth) {
		// The text must fit in 95% of the view's pixel width: a 400 px view allows 380 px. Sizes
		// step down from the initial one, so 20 sp tries 19, then 18.5, then 18, and so on.
		int maxWidth = (int) (viewWidth * .95f);
		float size = initialSize;
		float scale = 0.95f;
		String text = view.getText().toString();
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		TextPaint tp = view.getPaint();
		Rect bounds = new Rect();
		tp.getTextBounds(text, 0, text.length(), bounds);
		// shrink relative to the initial size by a growing step until the text fits; with no
		// width to fit, or once the scale is down to its last step, the size is left as it is
		while (maxWidth > 0 && bounds.width() > maxWidth && scale > 0.025f) {
			float newSize = scale * size;
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
			tp.getTextBounds(text, 0, text.length(), bounds);
			Logger.l("fit: " + text + " => " + newSize + ",  " + bounds.width() + "x" + bounds.height() + ",  " + maxWidth);
			scale -= 0.025f;
		}
	}
}
