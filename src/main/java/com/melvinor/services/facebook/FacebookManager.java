/*
 * Polls Facebook and turns new notifications and unread inbox messages into PopMessage objects
 * added to the app. checkForUpdates takes the active Session, then either serves a Bundle request
 * or, at most once per 20 seconds, fetches the notifications list. The async callback compares
 * that list with the snapshot from the previous poll, and only when no new friend request or
 * notification turns up does it fetch the inbox. extractNewestMessage reports just the newest
 * unread message later than mLastMessageTimestamp, where 0 means no baseline yet. The network
 * callbacks update the shared state, and stop() sets a flag that these callbacks check before
 * acting on inbox results or posting notifications.
 */
package com.melvinor.services.facebook;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.melvinor.PopsApp;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.contacts.ContactsManager;
import com.melvinor.common.data.PopMessage;
import com.melvinor.services.WebServiceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager extends WebServiceManager
{
    /**
     * Bundle keys read by handleRequestedUpdate; when both are true only EXTRA_MESSAGES is acted
     * on.
     */
    public static final String EXTRA_MESSAGES = "messages";
    public static final String EXTRA_UPDATE_NEWEST_MESSAGE_TIME = "update_newest_message_time";

    /**
     * Holds one parsed inbox message; mTime is in epoch milliseconds and is 0 when the date could
     * not be read, because parseDate then returns 0.
     */
    public class FacebookMessage
    {
        public String mId;
        public long mSenderFacebookId;
        public String mSenderName;
        public String mText;
        public long mTime;
    }
    
    /**
     * represent the status of the user when requesting a notification update
     */
    public class UpdateStatus
    {
        /**
         * Friend requests are compared as plain strings, while notifications are kept as raw JSON
         * and compared by their "notification_id" field.
         */
        public ArrayList<String> mFriendRequests = new ArrayList<String>();
        public ArrayList<JSONObject> mNotifications = new ArrayList<JSONObject>();
    }
    
    private Context mContext;

    /**
     * Facebook id to name, filled from the cached JSON; left empty when there is no cache or it
     * fails to parse.
     */
    private HashMap<String, String> mFriends;

    /**
     * Snapshot from the previous completed poll. It stays null until the first callback succeeds,
     * which makes that first poll only set a message baseline instead of reporting anything.
     */
    private UpdateStatus mUpdateStatus;

    private Session mSession;
    
    /**
     * Epoch milliseconds of the newest message already handled; 0 means the first inbox extraction
     * has not run yet, and only strictly newer messages count.
     */
    private long mLastMessageTimestamp;
    
    /**
     * Read and written only inside the synchronized isReadyForUpdate.
     */
    private long mLastUpdateTime;
    
    /**
     * Epoch milliseconds of the most recent inbox request.
     */
    private long mLastExtractRequest;
        
    /**
     * Set once by stop() and never cleared; FacebookService builds a new manager on each start
     * instead of reusing this one.
     */
    private boolean mStopped;
    
    public FacebookManager(Context context, int serviceIndex)
    {
        super(context, serviceIndex, PopsApp.ALARM_CODE_FACEBOOK);
        
        // The cache is read synchronously from preferences, so mFriends is usable as soon as the
        // constructor returns.
        mFriends = getCachedFriendsList();
        
        updateFriendsList();
        
        mContext = context.getApplicationContext();
        
        initAlarm();
    }
    
    public void stop()
    {
        // Requests already in flight still complete; only their callbacks see the flag and skip
        // posting results.
        mStopped = true;
    }

    /**
     * A Bundle comes from the Facebook notification reader; anything else is the alarm's poll,
     * which is followed by the next alarm.
     */
    @Override
    public void checkForUpdates(Object data)
    {
        // Refreshed on every call, so both the notifications request and the inbox request use
        // whichever session is active at that moment.
        mSession = Session.getActiveSession();
        if (data instanceof Bundle)
        {
            handleRequestedUpdate((Bundle)data);
        }
        else if (isReadyForUpdate())
        {
            getNotificationsList(new UpdateStatus());
        }
        // Runs after either branch, including when the 20-second throttle skipped the poll.
        restartAlarm();
    }

    private HashMap<String, String> getCachedFriendsList()
    {
        HashMap<String, String> retVal = new HashMap<String, String>();
        
        // The cached value is expected to look like {"data":[{"id":..., "name":...}]}.
        String cache = Pref.getPrefString("friends_list_cache");
        
        if (!TextUtils.isEmpty(cache))
        {
            parseFriendsList(cache, retVal);
        }
        
        return retVal;
    }

    /**
     * Fills the given map in place. Any parse error clears it, so a cache whose third entry lacks
     * "name" yields an empty map rather than a partial one.
     */
    private void parseFriendsList(String json, HashMap<String, String> map)
    {
        try
        {
            JSONObject root = new JSONObject(json);
            JSONArray dataArray = root.getJSONArray("data");
            for (int i=0; i<dataArray.length(); i++)
            {
                JSONObject friend = dataArray.getJSONObject(i);
                map.put(friend.getString("id"), friend.getString("name"));
            }
        }
        catch (Exception e)
        {
            Logger.l(e);
            map.clear();
        }
    }

    private void updateFriendsList()
    {
    }

    /**
     * Synchronized so two calls in the same window cannot both pass. Example: last update at
     * 100000 ms, a call at 115000 gives 15000, not above 20000, so false; a call at 120001 returns
     * true and stores 120001. A gap of exactly 20000 still returns false.
     */
    private synchronized boolean isReadyForUpdate()
    {
        long currTime = System.currentTimeMillis();
        if (currTime - mLastUpdateTime > 20000) // last update was more than 20 seconds ago.  
        {
            mLastUpdateTime = currTime;
            
            return true;
        }
        
        Logger.l("facebook was just updated");
        
        return false;
    }
    
    /**
     * The request has no graph path; the method name travels in the "method" parameter instead.
     */
    private void getNotificationsList(final UpdateStatus updateStatus)
    {
        Logger.l("getNotificationsList");
        
        Bundle params = new Bundle();

        params.putString("method", "notifications.getList");

        new Request(mSession, null, params, HttpMethod.GET, new Request.Callback()
        {
            @Override
            public void onCompleted(Response response)
            {
                try
                {
                    // Any exception while reading the response, including a missing graph object,
                    // is logged and the poll ends without replacing mUpdateStatus, so the next
                    // poll compares against the older snapshot.
                    JSONObject json = response.getGraphObject().getInnerJSONObject();
                    JSONArray requests = json.optJSONArray("friend_requests");
                    // The null check in the loop condition treats a missing array as empty.
                    for (int i=0; requests!=null && i<requests.length(); i++)
                    {
                        updateStatus.mFriendRequests.add(requests.getString(i));
                    }
                    JSONArray notifications = json.optJSONArray("notifications");
                    for (int i=0; notifications!=null && i<notifications.length(); i++)
                    {
                        updateStatus.mNotifications.add(notifications.getJSONObject(i));
                    }
                }
                catch (Exception e)
                {
                    Logger.l(e);
                    return;
                }
                // Reached only when both arrays were read without error.
                checkForNewUpdateStatus(updateStatus);
            }
        }).executeAsync();
    }

    /**
     * Checks run in a fixed order: friend requests, then notifications, then the inbox. A later
     * check runs only when every earlier one found nothing, so at most one item is acted on per
     * poll.
     */
    private void checkForNewUpdateStatus(UpdateStatus newUpdateStatus)
    {
        if (mUpdateStatus!=null)
        {
            boolean newStateFound = checkForNewFriendRequests(newUpdateStatus);

            if (!newStateFound)
            {
                newStateFound = checkForNewNotifications(newUpdateStatus);
            }
            
            if (!newStateFound)
            {
                extractNewMessages();
            }
        }
        else
        {
            Logger.l("First time check");
            
            extractNewMessages();
        }
        
        // Stored even when an earlier check ended the comparison, so every item in this snapshot
        // counts as seen on the next poll.
        mUpdateStatus = newUpdateStatus;
    }

    private void handleRequestedUpdate(Bundle receivedData)
    {
        Logger.l("handleRequestedUpdate");
        
        // Fetches the inbox right away, bypassing the 20-second poll throttle.
        boolean updateMessages = receivedData.getBoolean(EXTRA_MESSAGES);
        if (updateMessages)
        {
            extractNewMessages();
        }
        else if (receivedData.getBoolean(EXTRA_UPDATE_NEWEST_MESSAGE_TIME))
        {
            // Moving the baseline to now means only messages with a later time can be reported
            // afterwards.
            mLastMessageTimestamp = System.currentTimeMillis();
        }
    }

    private boolean onNewFBNotification(JSONObject o)
    {
        try
        {
            // A failed cast, a missing "title_text" or any other exception is caught below and
            // yields false.
            PopsApp context = (PopsApp)getContext().getApplicationContext();

            PopMessage msg = new PopMessage(getServiceIndex());
            
            // Notifications carry no contact: sender id -1 and a fixed sender name.
            msg.setSenderId(-1);
            msg.setSenderName("Facebook");
            msg.setText(o.getString("title_text"));
            
            long msgTime = System.currentTimeMillis();
            
            // Prefers "updated_time" and falls back to "created_time". If the chosen key is
            // missing, getString throws, the inner catch logs it, and msgTime keeps the current
            // time.
            if (o.has("updated_time"))
            {
                try
                {
                    msgTime = parseDate(o.getString("updated_time"));
                }
                catch (Exception e)
                {
                    Logger.l(e);
                }
            }
            else
            {
                try
                {
                    msgTime = parseDate(o.getString("created_time"));
                }
                catch (Exception e)
                {
                    Logger.l(e);
                }
            }
            
            // if the time is more than a whole day old, the current time is used instead
            
            if (System.currentTimeMillis() - msgTime > 24 * 3600 * 1000)
            {
                // The limit is 24 * 3600 * 1000 = 86,400,000 ms. A date that failed to parse comes
                // back from parseDate as 0 and is therefore always replaced here.
                msgTime = System.currentTimeMillis();
            }
            
            msg.setTime(msgTime);
            
            FacebookMessageData msgData = new FacebookMessageData();
            
            msgData.setMessageType(FacebookMessageData.TYPE_NOTIFICATION);
            
            // TODO: Do we actually need a sender for notifications for Facebook app?
            
            msgData.setSenderFacebookId(0); 
            
            // Type TYPE_NOTIFICATION is what FacebookService uses to choose the notifications
            // screen when the message is opened.
            msg.setData(msgData);
            
            context.addMessage(msg);
            
            // True means something was reported, which makes checkForNewFriendRequests' caller
            // skip the inbox fetch for this poll.
            return true;
        }
        catch (Exception e)
        {
            Logger.l(e);
        }
        
        return false;
    }

    /**
     * Finds the first request id that is absent from the previous snapshot by scanning the old
     * list for each new entry. Example: old [a, b] and new [b, c] gives c. Only that first new id
     * is passed on.
     */
    private boolean checkForNewFriendRequests(UpdateStatus newUpdateStatus)
    {
        String newFriendRequestUid = null;
        for (int i=0; newFriendRequestUid==null && i<newUpdateStatus.mFriendRequests.size(); i++)
        {
            String newFriendRequestId = newUpdateStatus.mFriendRequests.get(i);

            boolean found = false;

            for (int j = 0; !found && j < mUpdateStatus.mFriendRequests.size(); j++)
            {
                String oldFriendRequest = mUpdateStatus.mFriendRequests.get(j);
                
                found = oldFriendRequest.equals(newFriendRequestId);
            }

            if (!found)
            {
                newFriendRequestUid = newFriendRequestId;
            }
        }
        
        if (newFriendRequestUid!=null)
        {
            // Returning true here also skips the notification and inbox checks for this poll.
            retrieveNewFriendRequest(newFriendRequestUid);
            
            return true;
        }
        
        return false;
    }
    
    private void retrieveNewFriendRequest(String senderFacebookUID)
    {
        Logger.l("retreiveNewFriendRequest "+senderFacebookUID);
    }

    /**
     * Uses the same first-absent-id scan as friend requests, keyed by "notification_id". An entry
     * without that key throws, which is logged and returns false. A false result, including a
     * failed onNewFBNotification, lets the caller go on to the inbox.
     */
    private boolean checkForNewNotifications(UpdateStatus newUpdateStatus)
    {
        try
        {
            JSONObject newFacebookNotification = null;
            for (int i=0; newFacebookNotification==null && i<newUpdateStatus.mNotifications.size(); i++)
            {
                JSONObject newNotification = newUpdateStatus.mNotifications.get(i);

                String newNotificationId = newNotification.getString("notification_id");

                boolean found = false;

                for (int j = 0; !found && j < mUpdateStatus.mNotifications.size(); j++)
                {
                    String oldNotificationId = mUpdateStatus.mNotifications.get(j).getString("notification_id");
                    
                    found = oldNotificationId.equals(newNotificationId);
                }

                if (!found)
                {
                    newFacebookNotification = newNotification;
                }
            }

            // Checked after the scan and before anything is posted, so a stopped manager reports
            // no notification.
            if (mStopped)
            {
                return false;
            }
            
            if (newFacebookNotification != null)
            {
                return onNewFBNotification(newFacebookNotification);
            }
        }
        catch (Exception e)
        {
            Logger.l(e);
        }
        
        return false;
    }
    
    private void extractNewMessages()
    {
        Logger.l("extractNewMessages");
        
        if (System.currentTimeMillis()-mLastExtractRequest<8000)
        {
            Logger.l("call too many times to extract messages - ignore");
        }
        
        // Updated on every call.
        mLastExtractRequest = System.currentTimeMillis();

        Bundle params = new Bundle();

        // "U" asks for Unix-second timestamps. parseDate's pattern then fails, and
        // fallbackParseDate turns them into milliseconds.
        params.putString("date_format", "U");
        // Only the five most recent threads are fetched, so unread messages in older threads are
        // not seen.
        params.putString("limit", "5");

        new Request(mSession, "me/inbox", params, HttpMethod.GET, new Request.Callback()
        {
            @Override
            public void onCompleted(Response response)
            {
                ArrayList<FacebookMessage> messages = new ArrayList<FacebookMessage>();
                try
                {
                    // Each thread is parsed on its own, and parseFacebookThreadNew swallows its
                    // own errors. A bad thread therefore adds nothing, while a missing "data"
                    // array or graph object ends the callback.
                    JSONArray threads = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
                    for (int i=0; i<threads.length(); i++)
                    {
                        messages.addAll(parseFacebookThreadNew(threads.getJSONObject(i)));
                    }
                }
                catch (Exception e)
                {
                    Logger.l(e);
                    return;
                }
                // Results of a request that finishes after stop() are dropped.
                if (!mStopped)
                {
                    extractNewestMessage(messages);
                }
            }
        }).executeAsync();
    }
    
    /**
     * Sets the baseline to the newest time in the batch without reporting anything, so messages
     * already unread at startup stay silent. Example: times 100, 300 and 200 give 300. An empty
     * batch uses the current time.
     */
    private void handleFirstTimeMessageExtraction(ArrayList<FacebookMessage> messages)
    {
        Logger.l("mLastMessageTimestamp==0");
        
        if (!messages.isEmpty())
        {
            FacebookMessage newestMessage = messages.get(0);

            for (int i=1; i<messages.size(); i++)
            {
                FacebookMessage msg = messages.get(i);

                if (msg.mTime > newestMessage.mTime)
                {
                    newestMessage = msg;
                }
            }

            mLastMessageTimestamp = newestMessage.mTime;
        }
        else
        {
            mLastMessageTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Picks the single message with the greatest time strictly above the baseline and moves the
     * baseline to it. Example: baseline 1000 and times 900, 1500, 1200 report 1500 only; 1200 is
     * never reported because the baseline is now 1500.
     */
    private void extractNewestMessage(ArrayList<FacebookMessage> messages)
    {
        Logger.l("extractNewestMessage");
        
        if (0 != mLastMessageTimestamp) // this means this is not the first messages extraction request
        {
            FacebookMessage newestMessage = null;

            for (int i = 0; i < messages.size(); i++)
            {
                FacebookMessage msg = messages.get(i);

                if (msg.mTime > mLastMessageTimestamp)
                {
                    if (newestMessage == null)
                    {
                        newestMessage = msg;
                    }
                    else
                    {
                        if (msg.mTime > newestMessage.mTime)
                        {
                            newestMessage = msg;
                        }
                    }
                }
            }

            if (newestMessage != null)
            {
                // saving time stamp of the newest message for checking in next time
                
                mLastMessageTimestamp = newestMessage.mTime;
                
                Logger.l("newestMessage.mTime="+mLastMessageTimestamp);
                
                // checking if newer than about 30 minutes that message is
                
                long messageAge = System.currentTimeMillis() - newestMessage.mTime;
                Logger.l("messageAge="+messageAge);
                
                // 30 * 60 * 1000 = 1,800,000 ms. An older message still advanced the baseline
                // above, so it is skipped for good.
                if (messageAge < 30 * 60 * 1000) // 30 minutes
                {
                    notifyOnNewMessage(newestMessage);
                }
            }
        }
        else
        {
            handleFirstTimeMessageExtraction(messages);
        }
    }

    /**
     * Maps the Facebook sender id to a local contact id through ContactsManager and posts the
     * message with type TYPE_MESSAGE.
     */
    private void notifyOnNewMessage(FacebookMessage fbMessage)
    {
        PopMessage msg = new PopMessage(getServiceIndex());
        
        ContactsManager cm = ((PopsApp)getContext().getApplicationContext()).getContactsManager();
        
        msg.setSenderId(cm.getContactIdByFacebookId(fbMessage.mSenderFacebookId));

        msg.setSenderName(fbMessage.mSenderName);
        msg.setText(fbMessage.mText);
        msg.setTime(fbMessage.mTime);
        
        FacebookMessageData messageData = new FacebookMessageData();

        // TODO: Add data (FB user, thread ID etc'...)
        
        messageData.setMessageType(FacebookMessageData.TYPE_MESSAGE);
        messageData.setSenderFacebookId(fbMessage.mSenderFacebookId);
        
        msg.setData(messageData);
        
        ((PopsApp)getContext().getApplicationContext()).addMessage(msg);
    }

    /**
     * Reads each entry of the "data" array of a thread's comments. A bad entry is logged and
     * skipped without stopping the loop. A missing "data" array throws to the caller. The time
     * comes from "created_time", and entries with empty text are dropped.
     */
    private void parseThreadWithComments(JSONObject commentsThread, ArrayList<FacebookMessage> retVal) throws JSONException
    {
        JSONArray messagesWithComments = commentsThread.getJSONArray("data");
        
        for (int j=0; j<messagesWithComments.length(); j++)
        {
            JSONObject messageWithComments = messagesWithComments.getJSONObject(j);
            
            try
            {
                FacebookMessage fmsg = new FacebookMessage();

                fmsg.mId = messageWithComments.getString("id");
                fmsg.mText = messageWithComments.getString("message");
                
                try
                {
                    fmsg.mTime = parseDate(messageWithComments.getString("created_time"));
                }
                catch (Exception e)
                {
                    Logger.l(e);
                }

                fmsg.mSenderName = messageWithComments.getJSONObject("from").getString("name");
                
                if (!TextUtils.isEmpty(fmsg.mText))
                {
                    retVal.add(fmsg);
                }
            }
            catch (Exception e)
            {
                Logger.l(e);
                Logger.l(messageWithComments.toString());
            }
        }
    }

    /**
     * Builds one message from a thread without comments, using "updated_time" for its time. A
     * missing "id", "message" or "from.name" throws to parseFacebookThreadNew, which logs it.
     */
    private void parseThread(JSONObject thread, ArrayList<FacebookMessage> retVal) throws JSONException
    {
        FacebookMessage fmsg = new FacebookMessage();

        fmsg.mId = thread.getString("id");
        fmsg.mText = thread.getString("message");

        try
        {
            fmsg.mTime = parseDate(thread.getString("updated_time"));
        }
        catch (Exception e)
        {
            Logger.l(e);
        }
        fmsg.mSenderName = thread.getJSONObject("from").getString("name");

        if (!TextUtils.isEmpty(fmsg.mText))
        {
            retVal.add(fmsg);
        }
    }

    /**
     * gets either a thread:
     *   {
     *       "id": "t_id.1234343434",
     *       "unseen": 6,
     *       "comments": {
     *           "data":[
     *              {
     *                "id": "id_1",
     *                "message": "message text",
     *                "created_time": "2013-01-01T13:43:14+0000",
     *                "from":{
     *                   "id": "from.id",
     *                   "name": "James Bond"
     *                }
     *              }
     *           ]
     *       }
     *   }
     * 
     * or:
     *  {
     *      "id": "t_id.1234343434",
     *      "unseen": 1,
     *      "message": "message text",
     *      "updated_time": "2013-01-01T13:43:14+0000",
     *      "from":{
     *         "id": "from.id",
     *         "name": "James Bond"
     *      }
     *   }
     * 
     * 
     * @param thread the thread object to be parsed
     * @return list of new messages as extracted from the thread object
     */
    private ArrayList<FacebookMessage> parseFacebookThreadNew(JSONObject thread)
    {
        // Returned even after an error, holding whatever was added before the exception, which may
        // be nothing.
        ArrayList<FacebookMessage> retVal = new ArrayList<FacebookMessage>();
        
        try
        {
            boolean threadUnread = false;
            
            // "unseen" may come either as an integer or as a boolean
            
            if (thread.has("unseen"))
            {
                try
                { 
                    // Any count above 0 means unread, like the example value 6 above.
                    threadUnread = 0 < thread.getInt("unseen");
                }
                catch (Exception e)
                {
                    // Reached when "unseen" is not numeric. If getBoolean also fails, the outer
                    // catch logs it and the thread counts as read.
                    threadUnread = thread.getBoolean("unseen");
                }
            }
                    
            if (threadUnread)
            {
                // Threads with a "comments" object yield one message per comment; otherwise the
                // thread itself is the message.
                if (thread.has("comments"))
                {  
                    // there is a thread with new messages
                    
                    parseThreadWithComments(thread.getJSONObject("comments"), retVal);
                }
                else
                {
                    parseThread(thread, retVal);
                }
            }
        }
        catch (Exception e)
        {    
            Logger.l(e);
            Logger.l("json="+thread);
        }
        
        return retVal;
    }

    // returns time in milliseconds or 0 if date format isn't known
    private long fallbackParseDate(String date)
    {
        try
        {
            // Example: "1500" parses to 1500 seconds and returns 1,500,000 ms.
            long timeSecs = Long.parseLong(date);
            
            return timeSecs * 1000;
        }
        catch (Exception e)
        {
            Logger.l(e);
        }
        
        return 0;
    }
    
    /**
     * Tries the ISO pattern first, then numeric seconds. It never throws and returns 0 when
     * neither works.
     */
    private long parseDate(String date)
    {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe. The
        // zone offset at the end (e.g. "+0000") sets the zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try
        {
            Date d = sdf.parse(date);
            return d.getTime();
        }
        catch (Exception e)
        {
            Logger.l(e);
        }

        return fallbackParseDate(date);
    }
}
