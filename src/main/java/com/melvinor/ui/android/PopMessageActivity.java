/*
 * Keeps a static reference to the instance while it is between onResume and onPause, letting
 * outside code check isActive and pass new pop messages to the visible screen.
 */
package com.melvinor.ui.android;

import com.melvinor.common.data.PopMessage;
import com.melvinor.ui.PopMessageBaseActivity;

public class PopMessageActivity extends PopMessageBaseActivity {

	private static PopMessageActivity sInstance;

	@Override
	protected void onResume() {
		super.onResume();
		sInstance = this;
	}

	@Override
	protected void onPause() {
		sInstance = null;
		super.onPause();
	}

	public static boolean isActive() {
		return sInstance != null;
	}

	/**
	 * Dereferences sInstance, so callers must see isActive() return true first.
	 */
	public static void newPop(PopMessage msg) {
		sInstance.handleNewPop(msg);
	}

}
