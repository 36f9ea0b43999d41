package com.melvinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvinor.common.Pref;
import com.melvinor.ui.android.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the stub server, then the real PopsApp and its launcher activity in Robolectric.
 * mvn -B test -Dtest=StartApp -Dstart=first|later : prints the texts on the screen, writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends PopsTestBase {

	@Test
	public void start() throws Exception {
		// Any value but "first", the property's absence included, is a later start, with the guide
		// already marked seen.
		boolean firstRun = "first".equals(System.getProperty("start", "later"));
		Pref.setPrefBoolean("first_time_guide_seen", !firstRun);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class);
		Activity shown = launch(MainActivity.class, launch);
		// follow each screen that the shown one starts, as Android would
		for (int i = 0; i < 10; i++) {
			final Activity current = shown;
			final long since = SystemClock.uptimeMillis();
			// peek, not get, so the wait leaves the started intent in place for the next line to
			// take.
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || loaded(current, since));
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				break;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			shown = launch(cls, next);
		}
		long settled = System.currentTimeMillis() + 2000; // images load on their own threads
		waitFor(() -> System.currentTimeMillis() > settled);
		View root = shown.getWindow().getDecorView();
		// No real window lays the views out, so this is done by hand at 480x800, the same size the
		// text filter and the bitmap use.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("=== " + shown.getClass().getSimpleName() + " shows:\n" + texts);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== screenshot: " + png.getAbsolutePath());
	}

	/** The catalogue is loaded once its list holds more than "My pops"; other screens after 3 s. */
	private static boolean loaded(Activity activity, long since) {
		ListView list = activity.findViewById(com.melvinor.app.R.id.groups);
		if (!(activity instanceof MainActivity)) {
			return SystemClock.uptimeMillis() - since > 3000;
		}
		return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
	}

	private static void collectTexts(View view, StringBuilder out) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// A hidden view cuts off its whole subtree. Only the x position is checked, against [0,
		// 480).
		if (view.getVisibility() != View.VISIBLE || at[0] < 0 || at[0] >= 480) {
			return; // hidden, or off the screen (a pager's next page)
		}
		// Empty texts are skipped; each text prints on its own line, indented two spaces.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
