/*
 * Extracts the sender from Snapchat notifications containing "from", otherwise reports a generic
 * message under the service name.
 */
package com.melvinor.services.acc;

import android.content.Context;

import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;

public class SnapchatService  extends AccessibilityPopService{

    public static final String NAME = "snapchat";
    
    public static final String PACKAGE_NAME = "com.snapchat.android";
    
    public SnapchatService(Context context, int i_Index) {
        super(context, i_Index);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "Snapchat";
    }

    @Override
    public String[] getPackagesNames() {
        return new String[] { PACKAGE_NAME };
    }

    @Override
    protected void fillMessageFromNotification(String text, PopMessage message) {
        Logger.l(text);
        String name;
        
        int fromIndex = text.indexOf("from");
        // Requires "from" after the start of the text; "New snap from Anna!" gives index 9, then "
        // Anna!" trimmed and stripped of "!" becomes sender "Anna", with the whole text kept.
        if(fromIndex > 0) {
            name = text.substring(fromIndex + "from".length()).trim().replace("!", "");
            message.setSenderName(name);
            message.setText(text);
        }else {
            // The sender is the lower-case service name "snapchat", not the friendly name.
            message.setSenderName(getName());
            message.setText(getContext().getString(R.string.new_app_message).replace("[app_name]", getFriendlyName()));
        }
    }

}
