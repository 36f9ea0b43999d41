package com.melvinor.services.acc;

import android.content.Context;
import android.text.TextUtils;

import com.melvinor.app.R;
import com.melvinor.common.data.PopMessage;

/**
 * PACKAGE_NAME holds a class-qualified name. Matching and launching compare against it exactly.
 */
public class PingerService  extends AccessibilityPopService{
  
    public static final String NAME = "pinger";
    
    public static final String PACKAGE_NAME = "com.pinger.textfree.app.TFApplication";

    public PingerService(Context context, int i_Index) {
        super(context, i_Index);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFriendlyName() {
        return "Pinger";
    }

    @Override
    public String[] getPackagesNames() {
        return new String[] { PACKAGE_NAME };
    }

    @Override
    protected void fillMessageFromNotification(String text, PopMessage message) {
        if(text.contains(":")) {
            // The sender is before the first colon and the text after it, later colons included.
            // "From: name" carries only the sender, and an empty text reads as a new message.
            String[] inMessage = text.split(":", 2);
            if(inMessage[0].contentEquals("From"))
                inMessage = new String[] { inMessage[1].trim(), "" };
            message.setSenderName(inMessage[0]);
            message.setText(TextUtils.isEmpty(inMessage[1].trim()) ? getContext().getString(R.string.new_app_message).replace("[app_name]", getFriendlyName()) : inMessage[1]);
        }else {
            // With no colon, the whole text becomes the body under the sender "Pinger".
            message.setSenderName("Pinger");
            message.setText(text);
        }

    }

}
