/*
 * Mutable holder pairing an event name with a time and a count.
 */
package com.melvinor.common.stats;

public class PopsTrackEvent {

    private String mEvent;
    /**
     * The time is held as a String, not a number, so its format is up to the caller.
     */
    private String mTime;
    private int mCount;

    public PopsTrackEvent(String event,String time,int count){
        mEvent = event;
        mTime = time;
        mCount = count;

    }

    public String getEvent(){
        return mEvent;
    }

    public String getTime(){
        return mTime;
    }

    public int getCount(){
        return mCount;
    }

    public void setEvent(String event){
        mEvent = event;
    }

    public void setTime(String time){
        mTime = time;
    }

    public void setCount(int count){
        mCount = count;
    }



}
