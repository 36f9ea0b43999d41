/*
 * Fills a WhatsApp message with a sender name and, when one is found, a matching contact id. The
 * body is always a generic new-message string, never the notification's content.
 */
package com.melvinor.services.acc;

import android.content.Context;

import com.melvinor.app.R;
import com.melvinor.common.data.PopMessage;
import com.melvinor.utils.ContactUtils;

public class WhatsAppService extends AccessibilityPopService {
    public static final String NAME = "whatsapp";
    public static final String PACKAGE_NAME = "com.whatsapp";
    
    public WhatsAppService(Context context, int index) {
        super(context, index);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "WhatsApp";
    }
    
    @Override
    public String[] getPackagesNames() {
        return new String[] { PACKAGE_NAME };
    }

    @Override
    protected void fillMessageFromNotification(String notificationText, PopMessage message) {
        String messageFromStr = "Message from";
        int startIndex = notificationText.indexOf(messageFromStr);
        // The marker may appear anywhere in the text, and whatever follows it, trimmed, is the
        // name. So "Message from Ann" gives "Ann", which is then looked up among contacts by name.
        if (-1 != startIndex) {
            startIndex += messageFromStr.length();
            String name = notificationText.substring(startIndex).trim();
            message.setSenderName(name);
            message.setSenderId(ContactUtils.findContactIdByName(getContext(), name));
        } else {
            // No sender id is set on this path.
            message.setSenderName("WhatsApp");
        }
        message.setText(getContext().getString(R.string.new_app_message).replace("[app_name]", getFriendlyName()));
    }
}
