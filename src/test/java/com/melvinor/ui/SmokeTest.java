package com.melvinor.ui;

import static org.junit.Assert.*;

import com.melvinor.PopsTestBase;
import com.melvinor.common.Pref;
import com.melvinor.ui.android.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTest extends PopsTestBase {
	@Test
	public void launches() throws Exception {
		Pref.setPrefBoolean("first_time_guide_seen", true);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(a);
	}
}
