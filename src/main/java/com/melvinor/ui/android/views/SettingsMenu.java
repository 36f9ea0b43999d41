package com.melvinor.ui.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melvinor.app.R;

import java.util.ArrayList;

/**
 * Layout that stays hidden until shown. Tapping anywhere on it calls hide.
 */
public class SettingsMenu extends LinearLayout {
	
	private class MenuItem {
		public String mText;
		public View.OnClickListener mClickListener;
	}
	
	private ArrayList<MenuItem> mItems;
	
	public SettingsMenu(Context context) {
		super(context);
		init();
	}
	
	public SettingsMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Items added after inflation are not part of this pass over mItems.
	 */
	@Override
	protected void onFinishInflate() {
		LinearLayout items = (LinearLayout) findViewById(R.id.items);
		for (MenuItem item: mItems) {
		}
	}
	
	/**
	 * Items are kept in insertion order, and duplicates are allowed.
	 */
	public void addItem(String text, OnClickListener clickListener) {
		MenuItem mi = new MenuItem();
		mi.mText = text;
		mi.mClickListener = clickListener;
		mItems.add(mi);
	}
	
	public void show() {
		
	}
	
	public void hide() {
		
	}
	
	private void init() {
		mItems = new ArrayList<MenuItem>();
		setOnClickListener(new OnClickListener() {		
			public void onClick(View v) {
				hide();
			}
		});
		setVisibility(View.GONE);
	}
}
