package com.melvinor.services.acc;

import android.content.Context;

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
        String[] packagesNames = { PACKAGE_NAME };
        return packagesNames;
    }

    @Override
    protected void fillMessageFromNotification(String text, PopMessage message) {
        if(text.contains(":")) {
            // split divides on every colon, so only the parts before the first and second colon
            // are used.
            String[] inMessage = text.split(":");
            if(inMessage[0].contentEquals("From"))
                message.setSenderName(inMessage[0].replace("", "From").trim());
            message.setSenderName(inMessage[0]);
            message.setText(inMessage[1]);
        }else {
            // With no colon, the whole text becomes the body under the sender "Pinger".
            message.setSenderName("Pinger");
            message.setText(text);
        }

    }

}
