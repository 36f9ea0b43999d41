/*
 * Wraps a JSONObject as a message payload. Subclasses read it through getData, and toString gives
 * the JSON text that the String and copy constructors parse back.
 */
package com.melvinor.common.data;

import org.json.JSONObject;

public class PopMessageData
{
    private JSONObject	mData;

    public PopMessageData(){
        mData = new JSONObject();
    }

    public PopMessageData(String str) throws Exception{
        mData = new JSONObject(str);
    }

    public PopMessageData(PopMessageData other) throws Exception{
        this(other.toString());
    }

    @Override
    public String toString(){
        return mData.toString();
    }

    protected JSONObject getData(){
        return mData;
    }
}
