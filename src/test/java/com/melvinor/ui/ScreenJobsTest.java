package com.melvinor.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvinor.PopsTestBase;
import com.melvinor.app.R;
import com.melvinor.common.Pref;
import com.melvinor.ui.android.FirstTimeGuideActivity;
import com.melvinor.ui.android.MainActivity;
import com.melvinor.ui.android.SplashActivity;

import org.junit.Test;

/** Jobs 1-10 (the screens), each followed from its start. */
public class ScreenJobsTest extends PopsTestBase {

	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** The activity the shown screen started next, launched as Android would; null when none. */
	private Activity next(Class<? extends Activity> expected) throws Exception {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return launch(expected, intent);
	}

	private MainActivity catalogue() throws Exception {
		Pref.setPrefBoolean("first_time_guide_seen", true);
		MainActivity main = launch(MainActivity.class, launcher().setClass(app, MainActivity.class));
		assertTrue(waitFor(() -> ((ListView) main.findViewById(R.id.groups)).getAdapter() != null));
		return main;
	}

	// job 1, first run: splash, the three guide pages, the last page's button opens the catalogue
	@Test
	public void launchFirstRun() throws Exception {
		Pref.setPrefBoolean("first_time_guide_seen", false);
		MainActivity main = launch(MainActivity.class, launcher().setClass(app, MainActivity.class));
		assertTrue(main.isFinishing());
		next(SplashActivity.class);
		FirstTimeGuideActivity guide = (FirstTimeGuideActivity) next(FirstTimeGuideActivity.class);
		ViewPager pager = guide.findViewById(R.id.guide_pager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		TextView button = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View b = pager.getChildAt(i).findViewById(R.id.button);
			if (b.getVisibility() == View.VISIBLE) {
				button = (TextView) b;
			}
		}
		assertEquals(guide.getString(R.string.guide_page_4_text), button.getText().toString());
		button.performClick();
		next(MainActivity.class);
		assertTrue(Pref.getPrefBoolean("first_time_guide_seen"));
	}

	// job 1, later runs: the catalogue from the server, "My pops" first, group 145 in the trending pager
	@Test
	public void launchShowsCatalogue() throws Exception {
		MainActivity main = catalogue();
		ListView groups = main.findViewById(R.id.groups);
		View firstLine = groups.getAdapter().getView(0, null, groups);
		assertEquals(main.getString(R.string.my_pops), ((TextView) firstLine.findViewById(R.id.item_1).findViewById(R.id.name)).getText().toString());
		assertEquals("Funny", ((TextView) firstLine.findViewById(R.id.item_2).findViewById(R.id.name)).getText().toString());
		// 4 server groups besides 145, and My pops: 2 lines of 3
		assertEquals(2, groups.getAdapter().getCount());
		ViewPager trending = main.findViewById(R.id.trending_pager);
		assertEquals(View.VISIBLE, trending.getVisibility());
		assertEquals(1, trending.getAdapter().getCount());
		assertEquals(View.GONE, main.findViewById(R.id.no_sim_popup).getVisibility());
	}
}
