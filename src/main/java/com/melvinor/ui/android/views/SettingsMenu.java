/*
 * A menu overlay, hidden at start, that lists text rows, each of which runs a click action. The
 * constructors register three default entries that open the contacts, pops and settings screens.
 * When inflation finishes, each registered entry becomes a TextView row inside the child with id
 * items. Tapping a row hides the menu and then runs that entry's action, while tapping the menu
 * itself only hides it.
 */
package com.melvinor.ui.android.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvinor.app.R;
import com.melvinor.ui.android.ContactsActivity;
import com.melvinor.ui.android.MyPopsActivity;
import com.melvinor.ui.android.SettingsActivity;

import java.util.ArrayList;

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
	
	@Override
	protected void onFinishInflate() {
		LinearLayout items = (LinearLayout) findViewById(R.id.items);
		// Rows are built only here, so entries added through addItem after inflation finishes
		// never appear.
		for (final MenuItem item: mItems) {
			TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_menu_item, items, false);
			view.setText(item.mText);
			view.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The menu is hidden before the entry's own action runs.
					hide();
					item.mClickListener.onClick(v);
				}
			});
			items.addView(view);
		}
	}
	
	public void addItem(String text, OnClickListener clickListener) {
		MenuItem mi = new MenuItem();
		mi.mText = text;
		mi.mClickListener = clickListener;
		mItems.add(mi);
	}
	
	public void show() {
		setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		setVisibility(View.GONE);
	}
	
	/**
	 * Each listener starts the given activity class from this view's context.
	 */
	private OnClickListener startScreen(final Class<?> screen) {
		return new OnClickListener() {
			public void onClick(View v) {
				getContext().startActivity(new Intent(getContext(), screen));
			}
		};
	}
	
	private void init() {
		mItems = new ArrayList<MenuItem>();
		addItem(getContext().getString(R.string.menu_contacts), startScreen(ContactsActivity.class));
		addItem(getContext().getString(R.string.menu_create_a_pop), startScreen(MyPopsActivity.class));
		addItem(getContext().getString(R.string.menu_configurations), startScreen(SettingsActivity.class));
		// Clicks that miss every row land on the menu itself and close it.
		setOnClickListener(new OnClickListener() {		
			public void onClick(View v) {
				hide();
			}
		});
		setVisibility(View.GONE);
	}
}
