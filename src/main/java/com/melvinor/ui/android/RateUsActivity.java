package com.melvinor.ui.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.widget.TextView;

import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.ui.utils.FontUtils;
import com.melvinor.utils.VersionUtils;

/**
 * Opened from the rate-us notification: "I like it" goes to the app's store page, "let us know"
 * to a feedback e-mail.
 */
public class RateUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and listeners are set only when the base activity reports it is initialized;
		// otherwise the screen stays empty.
		if (isInitialized()) {
			setContentView(R.layout.activity_rateus);

			((TextView) findViewById(R.id.do_you_link)).setTypeface(FontUtils.getFont(this, FontUtils.Font.BLACK_ITALIC));

			TextView good = (TextView) findViewById(R.id.good);
			good.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
			good.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRate(true);
				}
			});

			TextView bad = (TextView) findViewById(R.id.bad);
			bad.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
			bad.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRate(false);
				}
			});
		}
	}

	private void onRate(boolean good) {
		trackEvent("settings", "rate-us", good ? "good" : "bad", null);
		// The flag is set before any intent is started, so a launch that throws and is only logged
		// still counts as rated.
		Pref.setPrefBoolean("has_rated_us", true);
		try {
			if (good) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
				startActivity(intent);
			} else {
				ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
				builder.setType("message/rfc822");
				builder.addEmailTo("support@feedback.example");
				// getVersion returns "" when the version can't be read, and the subject then ends
				// in "(version )".
				builder.setSubject("Feedback (version " + VersionUtils.getVersion(getApplicationContext()) + ")");
				builder.setChooserTitle(getString(R.string.send_feedback));
				builder.startChooser();
			}
		} catch (Exception e) {
			Logger.l(e);
		}
		// The screen closes after a successful launch and after a logged failure alike.
		finish();
	}
}
