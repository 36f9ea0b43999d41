/*
 * Parses Nimbuzz notifications of the form "sender: text", with a generic fallback.
 */
package com.melvinor.services.acc;

import android.content.Context;

import com.melvinor.app.R;
import com.melvinor.common.data.PopMessage;

public class NimbuzzService extends AccessibilityPopService {

    public static final String NAME = "nimbuzz";

    public static final String PACKAGE_NAME = "com.nimbuzz";

    public NimbuzzService(Context context, int i_Index) {
        super(context, i_Index);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "Nimbuzz";
    }

    @Override
    public String[] getPackagesNames() {
        return new String[] { PACKAGE_NAME };
    }

    @Override
    protected void fillMessageFromNotification(String text, PopMessage message) {
        int colonIndex = text.indexOf(':');
        if (-1 != colonIndex) {
            // Cut at the first colon and trimmed, so "Max : hi there" gives sender "Max" and text
            // "hi there".
            message.setSenderName(text.substring(0, colonIndex).trim());
            message.setText(text.substring(colonIndex + 1).trim());
        } else {
            // A notification with no colon gets no sender, only the template text naming
            // "Nimbuzz".
            message.setText(getContext().getString(R.string.new_app_message).replace("[app_name]", getFriendlyName()));
        }
    }
}
