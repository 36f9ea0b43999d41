/*
 * Splits Viber notification text into sender and text at the first colon, and blanks both when the
 * text reports a contact joining.
 */
package com.melvinor.services.acc;

import android.content.Context;
import android.text.TextUtils;

import com.melvinor.common.data.PopMessage;

public class ViberService extends AccessibilityPopService {

	public static final String NAME = "viber";
    public static final String PACKAGE_NAME = "com.viber.voip";
    
    public ViberService(Context context, int index) {
        super(context, index);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "Viber";
    }
    
    @Override
    public String[] getPackagesNames() {
        return new String[] { PACKAGE_NAME };
    }

    @Override
    protected void fillMessageFromNotification(String notificationText, PopMessage message) {
    	// Viber: sender: message text
        // Viber: <contact> has joined Viber
        int startIndex = notificationText.indexOf(':');
        // The first colon wins, so "Bob: at 10:30" yields sender "Bob" and text "at 10:30"; with
        // no colon the message is left as it was.
        if (-1 != startIndex) {
            message.setSenderName(notificationText.substring(0, startIndex).trim());
            message.setText(notificationText.substring(startIndex + 1).trim());
        }
        // This is checked against the message's text even when no colon was found, so any text
        // already present is tested too.
        if (!TextUtils.isEmpty(message.getText()) && message.getText().contains("joined Viber")) {
        	message.setSenderName("");
        	message.setText("");
        }
    }
}
