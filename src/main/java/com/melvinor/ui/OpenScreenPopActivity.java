/*
 * Shows a pop message as a transparent card sized from the screen width, and keeps a static
 * reference to the live instance so other code can test isActive and hand new messages to newPop.
 * Tapping the card calls onReply and the close button finishes the activity. When the activity is
 * destroyed, a floating tooltip appears once; tapping it reopens MainActivity with a settings
 * flag.
 */
package com.melvinor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvinor.app.R;
import com.melvinor.common.Pref;
import com.melvinor.common.data.PopMessage;
import com.melvinor.ui.android.MainActivity;
import com.melvinor.ui.android.views.FloatingView;
import com.melvinor.ui.utils.FontUtils;
import com.melvinor.ui.utils.ViewUtils;

public class OpenScreenPopActivity extends PopMessageBaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy; newPop dereferences it directly, so callers must
     * check isActive first or a NullPointerException follows.
     */
    private static OpenScreenPopActivity sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sInstance = this;
    }

    @Override
    protected void onDestroy() {
        sInstance = null;
        super.onDestroy();

        // The tooltip is created with the application context, which lets it appear while this
        // activity is being torn down.
        showTooltipOnClose();
    }

    public static boolean isActive() {
        return sInstance != null;
    }

    public static void newPop(PopMessage msg) {
        sInstance.handleNewPop(msg);
    }

    @Override
    protected void setLayout() {
        setTheme(R.style.Theme_Transparent);
        setContentView(R.layout.open_screen_pop_dialog);
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        LinearLayout.LayoutParams containerLP = (LinearLayout.LayoutParams) container.getLayoutParams();
        // Width is 87.5% of the screen and height 1.538 times that, so a 1080 px wide screen gives
        // a 945 by 1453 px card.
        containerLP.width = (int) (ViewUtils.getScreenSize(this).x * 0.875f);
        containerLP.height = (int)(containerLP.width * 1.538f);
        container.setLayoutParams(containerLP);
        // At 9% of the card width, the 945 px card leaves an 85 px margin on every side of the
        // canvas.
        int pad = (int)(containerLP.width * 0.09f);
        ViewGroup canvas = (ViewGroup) findViewById(R.id.canvas);
        RelativeLayout.LayoutParams canvasLP = (RelativeLayout.LayoutParams) canvas.getLayoutParams();
        canvasLP.setMargins(pad, pad, pad, pad);
        canvas.setLayoutParams(canvasLP);

        initCloseButton();

        findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReply();
            }
        });
    }

    @Override
    protected boolean shouldMute() {
        return true;
    }

    private void showTip() {
        FloatingView toast = new FloatingView(getApplicationContext(), ViewUtils.DPIToPixels(getApplicationContext(), 70 + 50));
        ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.view_openscreen_tooltip, null, true);
        // The tag carries the FloatingView so the click handler can hide it without capturing a
        // field.
        view.setTag(toast);
        FontUtils.setFontForChilds(view, FontUtils.Font.REGULAR);
        ((TextView) view.findViewById(R.id.go)).setTypeface(FontUtils.getFont(getApplicationContext(), FontUtils.Font.BLACK_ITALIC));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FloatingView) v.getTag()).hide();

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // Together these flags discard the existing task and start MainActivity fresh,
                // with the extra asking it to open settings.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("start_settings",  true);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        toast.setView(view);
        toast.setShowTime(2000L);
        toast.show();
    }

    private void initCloseButton() {
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showTooltipOnClose() {
        // The flag is set before showing, so the tooltip appears only on the first close.
        if(!Pref.getPrefBoolean( "openscreen_tooltip_seen" )) {
            trackEvent("tooltip", "openscreen_tooltip", "shown", null);
            Pref.setPrefBoolean("openscreen_tooltip_seen", true);

            showTip();
        }
    }
}
