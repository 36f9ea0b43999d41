/*
 * Reports every Kik notification as the same generic new-message text; the notification content is
 * only logged.
 */
package com.melvinor.services.acc;

import android.content.Context;

import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;

public class KikService extends AccessibilityPopService {

    public static final String NAME = "kik";

    public static final String PACKAGE_NAME = "kik.android";

    public KikService(Context context, int i_Index) {
        super(context, i_Index);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "Kik";
    }

    @Override
    public String[] getPackagesNames() {
        return new String[] { PACKAGE_NAME };
    }

    @Override
    protected void fillMessageFromNotification(String text, PopMessage message) {
        Logger.l(text);
        // The sender stays unset and the text never depends on the notification; [app_name] in the
        // template becomes "Kik".
        message.setText(getContext().getString(R.string.new_app_message).replace("[app_name]", getFriendlyName()));
    }

}
