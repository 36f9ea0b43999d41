/*
 * Adds a link key name to the inherited message data.
 */
package com.melvinor.common.data;

public class CustomPopMessageData extends PopMessageData {
    public static final String KEY_LINK = "link";
}
