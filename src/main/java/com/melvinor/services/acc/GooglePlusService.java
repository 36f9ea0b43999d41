/*
 * Parses Google+ notifications into sender and text, trying a colon split, then a "started a
 * conversation" phrase, then a generic fallback.
 */
package com.melvinor.services.acc;

import android.content.Context;

import com.melvinor.app.R;
import com.melvinor.common.data.PopMessage;

public class GooglePlusService extends AccessibilityPopService {

    public static final String NAME = "googleplus";

    public static final String PACKAGE_NAME = "com.google.android.apps.plus";

    public GooglePlusService(Context context, int i_Index) {
        super(context, i_Index);
    }
    
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "Google+";
    }

    @Override
    public String[] getPackagesNames() {
        return new String[] { PACKAGE_NAME };
    }

    @Override
    protected void fillMessageFromNotification(String text, PopMessage message) {
        // Colon case: "Anna: hello" gives sender "Anna" and text "hello", split at the first colon
        // and trimmed.
        int colonIndex = text.indexOf(':');
        if(-1 != colonIndex){
            message.setSenderName(text.substring(0, colonIndex).trim());
            message.setText(text.substring(colonIndex + 1).trim());
        } else {
            // Group of friends
            // or
            // conversation text
            
            int conversationIndex = text.indexOf("started a conversation");
            if (-1 != conversationIndex) {
                message.setSenderName(text.substring(0, conversationIndex).trim());
                // The text keeps the phrase itself, so "Anna started a conversation" gives sender
                // "Anna" and text "started a conversation".
                message.setText(text.substring(conversationIndex).trim());
            } else {
                // Neither pattern matched, so the sender is the fixed app name and the text is the
                // new-message template with [app_name] set to "Google+".
                message.setSenderName("Google+");
                message.setText(getContext().getString(R.string.new_app_message).replace("[app_name]", getFriendlyName()));
            }
        }
    }

}
