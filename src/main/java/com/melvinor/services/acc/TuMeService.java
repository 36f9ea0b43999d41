/*
 * Reports TU Me notifications with a generic new-message text, using the whole notification text
 * as the sender when there is one.
 */
package com.melvinor.services.acc;

import android.content.Context;
import android.text.TextUtils;

import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;

public class TuMeService extends AccessibilityPopService {

    public static final String NAME = "tume";

    public static final String PACKAGE_NAME = "es.tid.yarn";

    public TuMeService(Context context, int i_Index) {
        super(context, i_Index);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "TU Me";
    }

    @Override
    public String[] getPackagesNames() {
        return new String[] { PACKAGE_NAME };
    }

    @Override
    protected void fillMessageFromNotification(String text, PopMessage message) {
        Logger.l(text);
        // TextUtils.isEmpty also covers null, and both branches set the same text with [app_name]
        // replaced by "TU Me"; only the sender differs.
        if(!TextUtils.isEmpty(text)){
            message.setSenderName(text);
            message.setText(getContext().getString(R.string.new_app_message).replace("[app_name]", getFriendlyName()));
        } else {
            // Empty or null input leaves the sender unset.
            message.setText(getContext().getString(R.string.new_app_message).replace("[app_name]", getFriendlyName()));
        }
    }

}
