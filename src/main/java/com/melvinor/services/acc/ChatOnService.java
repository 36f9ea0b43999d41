/*
 * Reports ChatOn notifications, splitting "sender: text" strings and falling back to a generic
 * new-message text.
 */
package com.melvinor.services.acc;

import android.content.Context;

import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;

public class ChatOnService  extends AccessibilityPopService{

    public static final String NAME = "chaton";
    
    public static final String PACKAGE_NAME = "com.sec.chaton";
    
    public ChatOnService(Context context, int i_Index) {
        super(context, i_Index);
    }
    
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "ChatOn";
    }

    @Override
    public String[] getPackagesNames() {
        return new String[] { PACKAGE_NAME };
    }

    @Override
    protected void fillMessageFromNotification(String text, PopMessage message) {
        Logger.l(text);
        // Splits at the first colon only, so "Anna: hi: there" gives sender "Anna" and text "hi:
        // there", both trimmed.
        int colonIndex = text.indexOf(':');
        if(-1 != colonIndex){
            message.setSenderName(text.substring(0, colonIndex).trim());
            message.setText(text.substring(colonIndex + 1).trim());
        } else {
            // Without a colon the sender stays unset and the text is the new-message template with
            // [app_name] replaced by "ChatOn".
            message.setText(getContext().getString(R.string.new_app_message).replace("[app_name]", getFriendlyName()));
        }
    }

}
