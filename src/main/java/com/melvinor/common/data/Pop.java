/*
 * Holds one pop's metadata: ids, name, animation file, image URLs, timestamp, looping, lock value,
 * popularity and featured artwork URLs. It converts that data between the server schema, a JSON
 * form, a Parcel and copies. The server constructor prepends the media server address to each
 * path, while the JSON and Parcel forms carry the finished strings and read back what toJSON and
 * writeToParcel wrote. Every constructor first runs the no-argument one, so the inner featured
 * object is never null. Id ranges decide whether a pop counts as custom, custom pop-out or
 * shuffle.
 */
package com.melvinor.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvinor.common.Logger;
import com.melvinor.popscommon.schema.CommonFeatured;
import com.melvinor.popscommon.schema.CommonPop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For every pop, we retrieve the following information
 *      1. ID
 *      2. Name
 *      3. URL to download.
 */

public class Pop implements Parcelable, Newable {
    public static final int CUSTOM_POP_OUT_GROUP_ID = 2000000;
    /**
     * Any id at or above this also passes isCustomPop, because it is larger than
     * CustomPop.BASE_CUSTOM_POP_ID.
     */
    public static final int CUSTOM_POP_OUT_BASE_ID = 2000000;
    public static final int SHUFFLE_POP_ID = -5;

    private int mId;
    private int mGroupId;
    private String mName;
    /**
     * Epoch milliseconds of the last update. It stays 0 unless set, and isNew treats 0 as long
     * past.
     */
    private long mTimestamp;
    private String mFileName;

    // We may have optional Small and Large images
    private String mImageSmallURL;
    private String mImageLargeURL;

    private boolean mLoop;
    /**
     * PopGroup's lock checks skip pops whose lock value is 1.
     */
    private int mLock;
    private boolean mTest;
    private FeaturedDetails mFeatured;
    private boolean mIsPopular;
    private int mPopularOrder;

    /**
     * Inner class, so each instance belongs to one Pop, and Pop's code writes its private fields
     * directly. The card URL has no setter; only Pop's constructors fill it.
     */
    public class FeaturedDetails {

        private String mCardURL;
        private String mThumbURL;
        private String mLogoURL;
        private String mBackgroundURL;

        public String getCardURL() {
            return mCardURL;
        }

        public String getThumbURL() {
            return mThumbURL;
        }

        public String getLogoURL() {
            return mLogoURL;
        }

        public String getBackgroundURL() {
            return mBackgroundURL;
        }

        public void setBackgroundURL(String url) {
            mBackgroundURL = url;
        }

        public void setLogoURL(String url) {
            mLogoURL = url;
        }

        public void setThumbURL(String url) {
            mThumbURL = url;
        }
    }

    public Pop() {
        // Every other constructor chains here, so mFeatured exists before they assign into it.
        mFeatured = new FeaturedDetails();
    }

    public Pop(int id) {
        this();
        mId = id;
    }

    // Constructor
    public Pop(int popId, int popGroupId, String popName, String popFileName, String popSmallImageURL,
            String popLargeImageURL, boolean isLooping, int lock) {
        this();
        this.mId = popId;
        this.mGroupId = popGroupId;
        this.mName = popName;
        this.mFileName = popFileName;
        this.mImageSmallURL = popSmallImageURL;
        this.mImageLargeURL = popLargeImageURL;
        this.mLoop = isLooping;
        this.mLock = lock;
    }

    /// Constructor from a CommonPop retrieved from the Server.
    /// We need the Media Server to prepend to all the Pop URLs
    /// The server may send a null group ID, which falls back to -1.
    public Pop(CommonPop pop, String mediaServer) {
        this();
        this.mId = pop.getId();
        this.mGroupId = (pop.getGroup_id() == null) ? -1 : pop.getGroup_id();
        this.mName = pop.getName();
        // Plain concatenation: a media server "S/" and file "a.pop" give "S/a.pop". Both images
        // and the four featured URLs are joined the same way.
        this.mFileName = mediaServer + pop.getFile_name();
        this.mImageSmallURL = mediaServer + pop.getImage_small();
        this.mImageLargeURL = mediaServer + pop.getImage_large();
        // Expects the server to send an update time; its Date becomes the epoch milliseconds that
        // isNew compares.
        this.mTimestamp = pop.getUpdated_timestamp().getTime();
        // When loop or popular order is null, the fields keep false and 0.
        if (pop.getLoop() != null) {
            this.mLoop = pop.getLoop();
        }
        this.mLock = pop.getLock();
        this.mIsPopular = pop.getIs_popular();
        if (pop.getPopularOrder() != null) {
            this.mPopularOrder = pop.getPopularOrder();
        }

        CommonFeatured featured = pop.getFeatured();
        // Without featured data the four URLs stay null, so toJSON later writes no featured block.
        if (featured != null) {
            this.mFeatured.mBackgroundURL = mediaServer + pop.getFeatured().getBackground();
            this.mFeatured.mCardURL = mediaServer + pop.getFeatured().getCard();
            this.mFeatured.mLogoURL = mediaServer + pop.getFeatured().getLogo();
            this.mFeatured.mThumbURL = mediaServer + pop.getFeatured().getThumb();
        }
    }

    /**
     * Copies field by field into this instance's own FeaturedDetails, so the copy and the source
     * never share that object; only the immutable strings are shared.
     */
    public Pop(Pop pop) {
        this();
        this.mId = pop.mId;
        this.mGroupId = pop.mGroupId;
        this.mName = pop.mName;
        this.mFileName = pop.mFileName;
        this.mImageSmallURL = pop.mImageSmallURL;
        this.mImageLargeURL = pop.mImageLargeURL;
        this.mTimestamp = pop.mTimestamp;
        this.mLoop = pop.mLoop;
        this.mLock = pop.mLock;
        this.mTest = pop.mTest;
        this.mIsPopular = pop.mIsPopular;
        this.mPopularOrder = pop.mPopularOrder;
        this.mFeatured.mBackgroundURL = pop.mFeatured.mBackgroundURL;
        this.mFeatured.mCardURL = pop.mFeatured.mCardURL;
        this.mFeatured.mLogoURL = pop.mFeatured.mLogoURL;
        this.mFeatured.mThumbURL = pop.mFeatured.mThumbURL;
    }

    /// Constructor from a JSONObject as written by toJSON().
    public Pop(JSONObject o) throws JSONException {
        this();
        // The keys id through is_popular must be present, or JSONException is thrown.
        // popular_order, test and featured are optional and keep their defaults when absent.
        this.mId = o.getInt("id");
        this.mGroupId = o.getInt("pack_id");
        this.mName = o.getString("name");
        this.mFileName = o.getString("file_name");
        this.mImageSmallURL = o.getString("image_small");
        this.mImageLargeURL = o.getString("image_large");
        this.mTimestamp = o.getLong("timestamp");
        this.mLoop = o.getBoolean("loop");
        this.mLock = o.getInt("lock");
        this.mIsPopular = o.getBoolean("is_popular");
        if (o.has("popular_order")) {
            this.mPopularOrder = o.getInt("popular_order");
        }
        if (o.has("test")) {
            this.mTest = o.getBoolean("test");
        }

        if (o.has("featured")) {
            // When featured is present, all four of its keys are read.
            JSONObject featured = o.getJSONObject("featured");
            this.mFeatured.mBackgroundURL = featured.getString("background");
            this.mFeatured.mCardURL = featured.getString("card");
            this.mFeatured.mLogoURL = featured.getString("logo");
            this.mFeatured.mThumbURL = featured.getString("thumb");
        }
    }

    /**
     * Failures are logged, and the partly filled object is returned instead of thrown. A null
     * string field is left out, because JSONObject.put with null removes the key.
     */
    public JSONObject toJSON() {
        JSONObject retVal = new JSONObject();

        try {
            retVal.put("id", mId);
            retVal.put("pack_id", mGroupId);
            retVal.put("name", mName);
            retVal.put("file_name", mFileName);
            retVal.put("image_small", mImageSmallURL);
            retVal.put("image_large", mImageLargeURL);
            retVal.put("timestamp", mTimestamp);
            retVal.put("loop", mLoop);
            retVal.put("lock", mLock);
            retVal.put("test", mTest);
            retVal.put("is_popular", mIsPopular);
            retVal.put("popular_order", mPopularOrder);
            // The featured block is written only when the card URL is set; the JSON constructor
            // reads it only when the key exists.
            if (mFeatured.mCardURL != null) {
                JSONObject featured = new JSONObject();
                featured.put("background", mFeatured.mBackgroundURL);
                featured.put("card", mFeatured.mCardURL);
                featured.put("logo", mFeatured.mLogoURL);
                featured.put("thumb", mFeatured.mThumbURL);
                retVal.put("featured", featured);
            }
        } catch (Exception e) {
            Logger.l(e);
        }

        return retVal;
    }

    public int getId() {
        return mId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public String getName() {
        return mName;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getImageSmallURL() {
        return mImageSmallURL;
    }

    public String getImageLargeURL() {
        return mImageLargeURL;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public FeaturedDetails getFeatured() {
        return mFeatured;
    }

    public boolean isLoop() {
        return mLoop;
    }

    public int getLock() {
        return mLock;
    }

    public boolean isPopular() {
        return mIsPopular;
    }

    public int getPopularOrder() {
        return mPopularOrder;
    }

    public boolean isTest() {
        return mTest;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public void setSmallImageURL(String imageURL) {
        this.mImageSmallURL = imageURL;
    }

    public void setTest(boolean test) {
        this.mTest = test;
    }

    public boolean isCustomPop() {
        // True for ids from 1000000 up, so every custom pop-out id also passes.
        return this.mId >= CustomPop.BASE_CUSTOM_POP_ID;
    }

    public boolean isCustomPopOut() {
        return this.mId >= CUSTOM_POP_OUT_BASE_ID;
    }

    public boolean isShufflePop() {
        return (SHUFFLE_POP_ID == this.mId);
    }

    public void setGroupId(int groupId) {
        this.mGroupId = groupId;
    }

    /**
     * Returns whether this Pop was created recently enough to deem it still new. The life time
     * is set by the NEW_LIFETIME constant.
     *
     * @return true if it was created within the life time and false otherwise
     */
    @Override
    public boolean isNew() {
        // Example: a timestamp three days old leaves a difference under the 604800000 ms lifetime,
        // so the result is true; eight days gives false. A future timestamp gives a negative
        // difference and counts as new.
        return (System.currentTimeMillis() - mTimestamp) < NEW_LIFETIME;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // The field order here must match Pop(Parcel) exactly, because the reader is positional.
        // Booleans travel as int 1 or 0.
        p.writeInt(mId);
        p.writeInt(mGroupId);
        p.writeString(mName);
        p.writeString(mFileName);
        p.writeString(mImageSmallURL);
        p.writeString(mImageLargeURL);
        p.writeLong(mTimestamp);
        p.writeInt(mLoop ? 1 : 0);
        p.writeInt(mLock);
        p.writeInt(mIsPopular ? 1 : 0);
        p.writeInt(mPopularOrder);
        p.writeInt(mTest ? 1 : 0);
        p.writeString(mFeatured.mBackgroundURL);
        p.writeString(mFeatured.mCardURL);
        p.writeString(mFeatured.mLogoURL);
        p.writeString(mFeatured.mThumbURL);
    }

    /**
     * CustomPop and DefaultPop use this to set their ids after construction.
     */
    protected void setId(int id) {
        mId = id;
    }

    protected void setName(String name) {
        mName = name;
    }

    protected void setSmallImage(String small) {
        mImageSmallURL = small;
    }

    protected void setLargeImage(String large) {
        mImageLargeURL = large;
    }

    protected void setTimeStamp() {
        // Stamping the current time makes isNew true for the next seven days.
        mTimestamp = System.currentTimeMillis();
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    public void setLock(int lock) {
        mLock = lock;
    }

    public static final Parcelable.Creator<Pop> CREATOR = new Parcelable.Creator<Pop>() {
        @Override
        public Pop createFromParcel(Parcel in) {
            return new Pop(in);
        }

        @Override
        public Pop[] newArray(int size) {
            return new Pop[size];
        }

    };

    protected Pop(Parcel in) {
        this();

        // Reads in the order writeToParcel writes. A 1 becomes true; any other value becomes
        // false.
        mId = in.readInt();
        mGroupId = in.readInt();
        mName = in.readString();
        mFileName = in.readString();
        mImageSmallURL = in.readString();
        mImageLargeURL = in.readString();
        mTimestamp = in.readLong();
        mLoop = (1 == in.readInt());
        mLock = in.readInt();
        mIsPopular = (1 == in.readInt());
        mPopularOrder = in.readInt();
        mTest = (1 == in.readInt());
        mFeatured.mBackgroundURL = in.readString();
        mFeatured.mCardURL = in.readString();
        mFeatured.mLogoURL = in.readString();
        mFeatured.mThumbURL = in.readString();
    }
}
