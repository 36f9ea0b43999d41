/*
 * Turns Instagram notifications into messages, recognising likes and "said:" comments and
 * otherwise passing the text through with no sender.
 */
package com.melvinor.services.acc;

import android.content.Context;

import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;

public class InstagramService extends AccessibilityPopService {
 
    public static final String NAME = "instagram";
    
    public static final String PACKAGE_NAME = "com.instagram.android";

    public InstagramService(Context context, int i_Index) {
        super(context, i_Index);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "Instagram";
    }

    @Override
    public String[] getPackagesNames() {
        return new String[] { PACKAGE_NAME };
    }

    @Override
    protected void fillMessageFromNotification(String text, PopMessage message) {
        
        Logger.l(text);
        
        // Checked first, so text holding both phrases is treated as a like; the sender is
        // everything before the first space, e.g. "anna liked your post" gives "anna", and the
        // text stays whole.
        if(text.contains("liked your post")){
            message.setSenderName(text.substring(0, text.indexOf(' ')));
            message.setText(text);
        }
        else if(text.contains("said:")){
            int saidIndex = text.indexOf("said:");
            message.setSenderName(text.substring(0, saidIndex).trim());
            // Skips the five characters of "said:", so "bob said: nice" gives sender "bob" and
            // text "nice".
            message.setText(text.substring(saidIndex + "said:".length()).trim());
        }
        else {
            message.setText(text);
        }
    }

}
