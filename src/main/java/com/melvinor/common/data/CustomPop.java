/*
 * Creates user-made pops: each new instance takes the next id from a persisted counter, joins one
 * fixed group and gets a name built from its image source and that id. Parcel support adds no
 * fields, so writing and reading pass straight through Pop's layout.
 */
package com.melvinor.common.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.melvinor.common.Pref;

/**
 * This is a SubClass of Pop created for encapsulating
 * the constructors for custom Pops
 */

public class CustomPop extends Pop implements Parcelable {
    /**
     * Pop.isCustomPop compares ids against this value; any id at or above it counts as custom.
     */
    public final static int BASE_CUSTOM_POP_ID = 1000000;
    private final static int CUSTOM_POP_GROUP_ID = 12345;

    // Source of image
    public final static int SOURCE_CAMERA = 0;
    public final static int SOURCE_GALLERY = 1;

    /**
     * Each call uses up one id from the stored counter, even if the object is then thrown away.
     * Any source other than SOURCE_CAMERA gets the gallery name; for example, id 7 from the camera
     * gives MyPop_Camera_7.
     */
    public CustomPop(int source) {
        int id = getNextPopId();

        setId(id);
        setGroupId(CUSTOM_POP_GROUP_ID);

        if (source == SOURCE_CAMERA) {
            setName("MyPop_Camera_" + id);
        } else {
            setName("MyPop_Gallery_" + id);
        }
    }

    @Override
    public void setSmallImage(String small) {
        super.setSmallImage(small);
    }

    @Override
    public void setLargeImage(String large) {
        super.setLargeImage(large);
    }

    @Override
    public void setName(String name) {
        if (!TextUtils.isEmpty(name)) {
            super.setName(name);
        }
    }

    //------------------------------------------------------------------------//
    // Parcelable Implementation                                              //
    //------------------------------------------------------------------------//
    public static final Parcelable.Creator<CustomPop> CREATOR = new Parcelable.Creator<CustomPop>() {
        @Override
        public CustomPop createFromParcel(Parcel in) {
            return new CustomPop(in);
        }

        @Override
        public CustomPop[] newArray(int size) {
            return new CustomPop[size];
        }
    };

    /**
     * Returns the stored value and saves that value plus one; a stored 5 returns 5 and leaves 6.
     */
    private static int getNextPopId() {
        int retval = Pref.getPrefInt("custom_pop_id");
        Pref.setPrefInt("custom_pop_id", retval + 1);

        return retval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
    }

    protected CustomPop(Parcel in) {
        super(in);
    }
}
