/*
 * Message data for accessibility-sourced notifications, adding nothing to PopMessageData beyond
 * its two constructors.
 */
package com.melvinor.services.acc;

import com.melvinor.common.data.PopMessageData;

public class AccessibilityMessageData extends PopMessageData {

    
    public AccessibilityMessageData() {

    }

    public AccessibilityMessageData(String data) throws Exception {
        super(data);
    }

}
