/*
 * Parses Line notifications into sender and text at the first colon, with a generic fallback.
 */
package com.melvinor.services.acc;

import android.content.Context;

import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessage;

public class LineService extends AccessibilityPopService{

    public static final String NAME = "line";
    
    public static final String PACKAGE_NAME = "jp.naver.line.android";
    
    public LineService(Context context, int i_Index) {
        super(context, i_Index);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "Line";
    }

    @Override
    public String[] getPackagesNames() {
        return new String[] { PACKAGE_NAME };
    }

    @Override
    protected void fillMessageFromNotification(String text, PopMessage message) {
        Logger.l(text);
        int colonIndex = text.indexOf(':');
        if(-1 != colonIndex){
            // Both halves are trimmed and later colons stay in the text, so "Ken: a:b" gives
            // sender "Ken" and text "a:b".
            message.setSenderName(text.substring(0, colonIndex).trim());
            message.setText(text.substring(colonIndex + 1).trim());
        } else {
            // No colon: the sender stays unset and the text is the template with [app_name]
            // replaced by "Line".
            message.setText(getContext().getString(R.string.new_app_message).replace("[app_name]", getFriendlyName()));
        }
    }
    
}
