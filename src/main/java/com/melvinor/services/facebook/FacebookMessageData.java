/*
 * Stores the Facebook-specific fields of a message in the JSON object from getData() of the base
 * PopMessageData, under "sender_facebook_id" and "message_type". Getters return -1 when a key is
 * missing or unreadable, and both getters and setters log failures instead of throwing.
 */
package com.melvinor.services.facebook;

import com.melvinor.common.Logger;
import com.melvinor.common.data.PopMessageData;

public class FacebookMessageData extends PopMessageData
{
    /**
     * Values stored under "message_type"; FacebookService switches on them to choose where an
     * opened message leads.
     */
    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_NOTIFICATION = 1;
    public static final int TYPE_FRIEND_REQUEST = 2;
    
    public FacebookMessageData()
    {
        super();
    }
    
    /**
     * Rebuilds the data from a JSON string; any exception from the base constructor reaches the
     * caller.
     */
    public FacebookMessageData(String jsonData) throws Exception
    {
        super(jsonData);
    }
    
    public long getSenderFacebookId()
    {
        long senderId = -1;
        
        try
        {
            senderId = getData().getLong("sender_facebook_id");
        }
        catch (Exception e)
        {
            Logger.l(e);
        }
        
        return senderId;
    }
    
    public int getMessageType()
    {
        int messageType = -1;
        
        try
        {
            messageType = getData().getInt("message_type");
        }
        catch (Exception e)
        {
            Logger.l(e);
        }
        
        return messageType;
    }

    public void setSenderFacebookId(long facebookId)
    {
        try
        {
            getData().put("sender_facebook_id", facebookId);
        }
        catch (Exception e)
        {
            Logger.l(e);
        }
    }
    
    public void setMessageType(int msgType)
    {
        try
        {
            getData().put("message_type", msgType);
        }
        catch (Exception e)
        {
            Logger.l(e);
        }
    }
}
