/*
 * Holds one message with sender, text, time, read and pop-out flags and a JSON-backed data
 * payload, and converts it to and from JSON text and an Android Parcel. The Parcel path records
 * the payload's runtime class and rebuilds it by reflection, so a subclass payload keeps its type.
 * The JSON path rebuilds the payload as a plain PopMessageData. toString returns the JSON text,
 * which the String constructor parses back.
 */
package com.melvinor.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvinor.common.Logger;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

public class PopMessage implements Parcelable {

    private int 			mType;
    private String			mSenderName;
    private long 			mSenderId;
    private String			mAddress;
    private String 			mText;
    private long 			mTime;
    private int             mPopId;
    private boolean 		mRead;
    private boolean			mPopOut;
    private PopMessageData 	mData;

    public static final int TYPE_POPS = 10000;

    /**
     * Fields not set here keep Java defaults: time and pop id are 0 and both flags are false. The
     * payload starts as an empty JSON object.
     */
    public PopMessage(int type){
        mType = type;
        mSenderName = "";
        mSenderId = -1;
        mAddress = "";
        mText = "";
        mData = new PopMessageData();
    }

    public PopMessage(String jsonStr) throws Exception {
        // Runs the typed constructor first, so an absent "address" key leaves the empty default;
        // any other missing key or malformed text throws.
        this(-1);
        setFromJSON(new JSONObject(jsonStr));
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    public int getType(){
        return mType;
    }

    public String getSenderName(){
        return mSenderName;
    }

    public long getSenderId(){
        return mSenderId;
    }

    public String getAddress(){
        return mAddress;
    }

    public String getText(){
        return mText;
    }

    public long getTime(){
        return mTime;
    }

    public int getPopId(){
        return mPopId;
    }

    public boolean isRead(){
        return mRead;
    }

    public boolean isPopOut(){
        return mPopOut;
    }

    public PopMessageData getData(){
        return mData;
    }

    public void setSenderName(String n){
        mSenderName = n;
    }

    public void setSenderId(long id){
        mSenderId = id;
    }

    public void setAddress(String a){
        mAddress = a;
    }

    public void setText(String t){
        mText = t;
    }

    public void setTime(long t){
        mTime = t;
    }

    public void setPopId(int id){
        mPopId = id;
    }

    public void markAsRead(){
        mRead = true;
    }

    public void markAsPopOut(){
        mPopOut = true;
    }

    public void setData(PopMessageData d){
        mData = d;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here must match the read order in the Parcel constructor; changing one
        // without the other shifts every later field. Booleans travel as ints, with true written
        // as 1.
        parcel.writeInt(mType);
        parcel.writeString(mSenderName);
        parcel.writeLong(mSenderId);
        parcel.writeString(mAddress);
        parcel.writeString(mText);
        parcel.writeLong(mTime);
        parcel.writeInt(mPopId);
        parcel.writeInt(mRead ? 1 : 0);
        parcel.writeInt(mPopOut ? 1 : 0);
        // The class name is written before the payload so the reader can pick the concrete
        // PopMessageData subclass to rebuild.
        parcel.writeString(mData.getClass().getName());
        parcel.writeString(mData.toString());
    }

    public static final Parcelable.Creator<PopMessage> CREATOR = new Parcelable.Creator<PopMessage>() {
        public PopMessage createFromParcel(Parcel in) {
            return new PopMessage(in);
        }

        public PopMessage[] newArray(int size) {
            return new PopMessage[size];
        }
    };

    private PopMessage(Parcel in) {
        mType = in.readInt();
        mSenderName = in.readString();
        mSenderId = in.readLong();
        mAddress = in.readString();
        mText = in.readString();
        mTime = in.readLong();
        mPopId = in.readInt();
        // Only the value 1 reads as true; any other int, such as 0, gives false.
        mRead = (1 == in.readInt());
        mPopOut = (1 == in.readInt());
        String className = in.readString();
        String data = in.readString();
        // Rebuild the data object as its concrete subclass via its String constructor
        try {
            // getConstructor finds only public constructors, so a payload subclass needs a public
            // String constructor. If loading or construction fails, the error is logged and mData
            // is left null.
            ClassLoader cl = this.getClass().getClassLoader();
            Class<? extends PopMessageData> clazz = cl.loadClass(className).asSubclass(PopMessageData.class);
            Constructor<? extends PopMessageData> cons = clazz.getConstructor(String.class);
            mData = cons.newInstance(data);
        } catch (Exception e) {
            Logger.l(e);
        }
    }

    private void setFromJSON(JSONObject json) throws Exception {
        // getInt, getString, getLong and getBoolean throw when a key is missing, so every key
        // except "address" is required.
        mType = json.getInt("type");
        mSenderName = json.getString("sender");
        mSenderId = json.getLong("sender_id");
        if (json.has("address")) {
            mAddress = json.getString("address");
        }
        mText = json.getString("text");
        mTime = json.getLong("time");
        mRead = json.getBoolean("read");
        mPopOut = json.getBoolean("popout");
        // The payload is rebuilt as the base class, whichever subclass wrote it.
        mData = new PopMessageData(json.getString("data"));
    }

    private JSONObject toJSON() {
        JSONObject retVal = new JSONObject();
        // A failed put is logged and the partly filled object is returned, so toString never
        // throws from here.
        try {
            retVal.put("type", mType);
            retVal.put("sender", mSenderName);
            retVal.put("sender_id", mSenderId);
            retVal.put("address", mAddress);
            retVal.put("text", mText);
            retVal.put("time", mTime);
            retVal.put("read", mRead);
            retVal.put("popout", mPopOut);
            retVal.put("data", mData.toString());
        } catch(Exception e) {
            Logger.l(e);
        }
        return retVal;
    }
}
