/*
 * Holds a pop pack: its id, name, timestamp, cover images, featured and full pop lists, download
 * address and flags. It converts the pack to and from the server schema, a JSON form, a Parcel and
 * deep copies. Each pop inside goes through Pop's matching constructor or Pop.toJSON, so the group
 * and its pops share the same formats. Lock state is not stored here; isLocked and getLockType ask
 * the application's lock manager about each pop. Depending on the constructor, the featured and
 * full lists hold separate or shared Pop instances.
 */
package com.melvinor.common.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.melvinor.PopsApp;
import com.melvinor.common.Logger;
import com.melvinor.popscommon.schema.CommonPopGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For every PopGroup, we retrieve the following information
 * 1. ID.
 * 2. List of Pops - Array of type PopInfo
 * 3. Name
 */

public class PopGroup implements Parcelable, Newable {
    public static final int ID_MY = -1;

    private int mId; // Group ID
    private String mName; // Name
    private long mTimestamp; // Timestamp when it was last updated.
    private String mCoverURL; // Cover picture for the group
    /**
     * The server constructor fills this with at most the first six pops.
     */
    private ArrayList<Pop> mFeatured = new ArrayList<Pop>();
    private ArrayList<Pop> mPops = new ArrayList<Pop>();
    private String mDownloadURL; // Full URL to the downloadable ZIP file
    private boolean mExternal;
    private String mFeaturedCover;
    private boolean mIsFeatured;
    private int mFeaturedOrder;

    public PopGroup() {
        // The cover defaults to an empty string, so it stays non-null when the server sends none.
        this.mCoverURL = "";
    }

    // Constructor
    public PopGroup(int popGroupId, String popGroupName) {
        this();
        mId = popGroupId;
        mName = popGroupName;
    }

    // Constructor from a CommonPopGroup retrieved from the Server.
    // We need the Media Server to prepend to all the Pop URLs
    public PopGroup(CommonPopGroup group, String mediaServer) {
        this();

        this.mId = group.getId();
        this.mName = group.getName();
        // A missing server time becomes -1, which isNew treats as long past.
        this.mTimestamp = (group.getUpdated_timestamp() == null) ? -1 : group
                .getUpdated_timestamp().getTime();

        if (group.getCover() != null) {
            this.mCoverURL = mediaServer + group.getCover();
        }

        this.mFeaturedCover = group.getFeaturedCover();
        // The featured cover is prefixed only when non-empty, so null or empty values stay as
        // received.
        if (!TextUtils.isEmpty(this.mFeaturedCover)) {
            this.mFeaturedCover = mediaServer + this.mFeaturedCover;
        }
        this.mIsFeatured = group.isIsFeatured();
        Integer order = group.getOrder();
        if (order != null) {
            this.mFeaturedOrder = order.intValue();
        }

        // Featured pops: the first six.
        for (int i = 0; i < Math.min(6, group.getPops().size()); i++) {
            // Each featured entry is a separate Pop built from the same server entry, not the
            // instance later added to mPops, so a change to one does not show in the other. With
            // four server pops, all four are featured.
            Pop p = new Pop(group.getPops().get(i), mediaServer);
            // Forces the group id to this group's id, replacing the server value or its -1
            // fallback.
            p.setGroupId(this.mId);

            this.mFeatured.add(p);
        }

        // All the pops
        for (int i = 0; i < group.getPops().size(); i++) {
            Pop p = new Pop(group.getPops().get(i), mediaServer);
            p.setGroupId(this.mId);

            this.mPops.add(p);
        }
    }

    /**
     * Deep copy: Pop(Pop) duplicates every Pop, so the two groups share no list or Pop object.
     */
    public PopGroup(PopGroup group) {
        this();
        this.mId = group.mId;
        this.mName = group.mName;
        this.mTimestamp = group.mTimestamp;
        this.mCoverURL = group.mCoverURL;

        // Copy the Featured Pops.
        for (int i = 0; i < group.mFeatured.size(); i++) {
            Pop p = new Pop(group.mFeatured.get(i));
            this.mFeatured.add(p);
        }

        for (int i = 0; i < group.mPops.size(); i++) {
            Pop p = new Pop(group.mPops.get(i));
            this.mPops.add(p);
        }

        this.mDownloadURL = group.mDownloadURL;
        this.mExternal = group.mExternal;
        this.mFeaturedCover = group.mFeaturedCover;
        this.mIsFeatured = group.mIsFeatured;
        this.mFeaturedOrder = group.mFeaturedOrder;
    }

    // Constructor from a JSONObject as written by toJSON().
    public PopGroup(JSONObject group) throws JSONException {
        this();

        // id, name, timestamp, cover, is_featured and featured_order must be present, or
        // JSONException is thrown. The last two are read after the lists are already filled.
        this.mId = group.getInt("id");
        this.mName = group.getString("name");
        this.mTimestamp = group.getLong("timestamp");
        this.mCoverURL = group.getString("cover");

        // The external field is optional.
        if(group.has("external")) {
            this.mExternal = group.getBoolean("external");   
        }
        
        // Featured Pops
        if (group.has("featured")) {
            // A bad featured or pops array is logged and keeps whatever was read so far, so the
            // group is still built.
            try {
                JSONArray featured = group.getJSONArray("featured");
                readJSONPopArray(featured, mFeatured);
            } catch (Exception e) {
                Logger.l(e);
            }
        }

        // Read the JSON Object data and populate the Array
        if (group.has("pops")) {
            try {
                JSONArray pops = group.getJSONArray("pops");
                readJSONPopArray(pops, mPops);
            } catch (Exception e) {
                Logger.l(e);
            }
        } else {
            // Default to having the featured pops for this PopGroup
            for (int i = 0; i < mFeatured.size(); i++) {
                // Here the same Pop instances go into both lists, so a change to one shows in the
                // other. Because toJSON drops empty lists, a group written with three featured
                // pops and no pops reads back with those three as its pops.
                mPops.add(mFeatured.get(i));
            }
        }

        if(group.has("download_url")) {
            this.mDownloadURL = group.getString("download_url");
        }
        
        if (group.has("featured_cover")) {
            this.mFeaturedCover = group.getString("featured_cover");
        }
        this.mIsFeatured = group.getBoolean("is_featured");
        this.mFeaturedOrder = group.getInt("featured_order");
    }

    public JSONObject toJSON() {
        // Failures are logged and whatever was built is returned. Empty lists and empty download
        // or featured cover values are left out, and the JSON constructor reads missing keys as
        // absent.
        JSONObject retVal = new JSONObject();

        try {
            retVal.put("id", this.mId);
            retVal.put("name", this.mName);
            retVal.put("timestamp", this.mTimestamp);
            retVal.put("cover", this.mCoverURL);
            retVal.put("external", this.mExternal);
            if (!this.mFeatured.isEmpty()) {
                JSONArray featured = createJSONPopArray(mFeatured);
                retVal.put("featured", featured);
            }

            if (!this.mPops.isEmpty()) {
                retVal.put("pops", createJSONPopArray(mPops));
            }

            if (!TextUtils.isEmpty(mDownloadURL)) {
                retVal.put("download_url", mDownloadURL);
            }

            if (!TextUtils.isEmpty(mFeaturedCover)) {
                retVal.put("featured_cover", mFeaturedCover);
            }
            retVal.put("is_featured", this.mIsFeatured);
            retVal.put("featured_order", this.mFeaturedOrder);
        } catch (Exception e) {
            Logger.l(e);
        }

        return retVal;
    }

    public int getId() {
        return this.mId;
    }
    public String getName() {
        return this.mName;
    }
    public long getTimestamp() {
        return this.mTimestamp;
    }
    public String getCoverURL() {
        return this.mCoverURL;
    }

    public ArrayList<Pop> getFeatured() {
        // Returns the live list, not a copy, so changes made by callers alter this group.
        return this.mFeatured;
    }

    public ArrayList<Pop> getPops() {
        // Also the live list; isEmpty reflects any change made through it.
        return this.mPops;
    }

    public boolean isEmpty() {
        return mPops.isEmpty();
    }

    public String getDownloadURL() {
        return mDownloadURL;
    }

    public boolean isExternal() {
        return mExternal;
    }

    public String getFeaturedCover() {
        return this.mFeaturedCover;
    }

    public boolean isFeatured() {
        return this.mIsFeatured;
    }

    public int getFeaturedOrder() {
        return this.mFeaturedOrder;
    }

    public boolean isLocked(Context context) {
        // Returns true as soon as one pop that is not the shuffle pop and has a lock value other
        // than 1 is reported locked by the lock manager. The application context must be a PopsApp
        // for the cast to work.
        PopsLockManager lm = ((PopsApp) context.getApplicationContext()).getPopsLockManager();
        // setPops can store null, in which case no pop is checked.
        if (mPops != null) {
            for (int i = 0; i < mPops.size(); i++) {
                final Pop pop = mPops.get(i);
                if (!pop.isShufflePop() && pop.getLock() != 1
                        && lm.isPopLocked(pop))
                    return true;
            }
        }
        return false;
    }

    public int getLockType(Context context) {
        // Uses the same test as isLocked but returns the lock value of the first matching pop, or
        // 1 when none matches. Example: for pops with lock values 1 and 3, where the manager
        // reports the second as locked, the result is 3.
        PopsLockManager lm = ((PopsApp) context.getApplicationContext()).getPopsLockManager();
        if (mPops != null) {
            for (int i = 0; i < mPops.size(); i++) {
                final Pop pop = mPops.get(i);
                if (!pop.isShufflePop() && pop.getLock() != 1
                        && lm.isPopLocked(pop))
                    return pop.getLock();
            }
        }
        return 1;
    }

    public void setTime(long timestamp) {
        mTimestamp = timestamp;
    }

    public void setPops(ArrayList<Pop> pops) {
        // Stores the caller's list itself, not a copy.
        this.mPops = pops;
    }

    public void setFeatured(ArrayList<Pop> featured) {
        this.mFeatured = featured;
    }

    public void setDownloadURL(String downloadURL) {
        this.mDownloadURL = downloadURL;
    }

    public void setExternal(boolean isExternal) {
        this.mExternal = isExternal;
    }

    public void markAsFeatured(boolean isFeatured) {
        this.mIsFeatured = isFeatured;
    }

    public void setFeaturedCover(String imageURL) {
        this.mFeaturedCover = imageURL;
    }

    /**
     * Returns whether this PopGroup was created recently enough to deem it still new. The life time
     * is set by the NEW_LIFETIME constant.
     *
     * @return true if it was created within the life time and false otherwise
     */
    @Override
    public boolean isNew() {
        // A timestamp of -1 or 0 gives a difference far beyond the seven-day lifetime, so such a
        // group is not new.
        return (System.currentTimeMillis() - mTimestamp) < NEW_LIFETIME;
    }

    // Parcelable Implementation.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // The order must match PopGroup(Parcel). Each list goes out as its size followed by its
        // Pops. writeParcelable records each Pop's class, so a CustomPop comes back as a
        // CustomPop.
        p.writeInt(mId);
        p.writeString(mName);
        p.writeLong(mTimestamp);
        p.writeString(mCoverURL);

        p.writeInt(mFeatured.size());
        for (int i = 0; i < mFeatured.size(); i++) {
            p.writeParcelable(mFeatured.get(i), flags);
        }

        p.writeInt(mPops.size());
        for (int i = 0; i < mPops.size(); i++) {
            p.writeParcelable(mPops.get(i), flags);
        }
        p.writeInt((mIsFeatured) ? 1 : 0);
        p.writeInt(mFeaturedOrder);
        // The featured cover is written only when the flag is set, so the reader must read the
        // flag first to know whether a string follows.
        if (mIsFeatured) {
            p.writeString(mFeaturedCover);
        }

        p.writeInt(mExternal ? 1 : 0);
        p.writeString(mDownloadURL);
    }

    public static final Parcelable.Creator<PopGroup> CREATOR = new Parcelable.Creator<PopGroup>() {
        @Override
        public PopGroup createFromParcel(Parcel in) {
            return new PopGroup(in);
        }

        @Override
        public PopGroup[] newArray(int size) {
            return new PopGroup[size];
        }

    };

    private PopGroup(Parcel in) {
        this();

        mId = in.readInt();
        mName = in.readString();
        mTimestamp = in.readLong();
        mCoverURL = in.readString();

        // The count written before each list bounds the loop that reads it back.
        final int fSize = in.readInt();
        for (int i = 0; i < fSize; i++) {
            // Pop's class loader is used to resolve the class that writeParcelable recorded.
            Pop f = in.readParcelable(Pop.class.getClassLoader());
            mFeatured.add(f);
        }

        final int pSize = in.readInt();
        for (int i = 0; i < pSize; i++) {
            Pop f = in.readParcelable(Pop.class.getClassLoader());
            mPops.add(f);
        }

        this.mIsFeatured = (1 == in.readInt());
        this.mFeaturedOrder = in.readInt();
        if (this.mIsFeatured) {
            mFeaturedCover = in.readString();
        }

        mExternal = (1 == in.readInt());
        mDownloadURL = in.readString();
    }

    /**
     * Elements that fail to convert to a Pop are logged and skipped, so the list can end up
     * shorter than the array. A non-object element throws JSONException out of the loop instead.
     */
    private void readJSONPopArray(JSONArray pops, ArrayList<Pop> array) throws JSONException {
        // Read the JSON Object data and populate the Array
        for (int i = 0; i < pops.length(); i++) {
            JSONObject obj = pops.getJSONObject(i);

            Pop pop = null;

            try {
                pop = new Pop(obj);
            } catch (Exception e) {
                Logger.l(e);
            }

            if (pop != null) {
                array.add(pop);
            }
        }
    }

    /**
     * Serialises each Pop with Pop.toJSON and keeps the list order.
     */
    private JSONArray createJSONPopArray(ArrayList<Pop> array) throws JSONException {
        JSONArray retVal = new JSONArray();

        for (int i = 0; i < array.size(); i++) {
            Pop p = array.get(i);
            retVal.put(p.toJSON());
        }

        return retVal;
    }
}
