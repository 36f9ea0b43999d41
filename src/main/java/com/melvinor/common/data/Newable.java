package com.melvinor.common.data;

/**
 * NEW_LIFETIME works out to 604,800,000 ms. It is multiplied as an int before widening to long,
 * and that value fits in an int.
 */
public interface Newable {
    /**
     * The life time of 7 days, where a group/Pop is considered to be "New" in milliseconds.
     */
    public static final long NEW_LIFETIME = 7 * 24 * 60 * 60 * 1000;

    /**
     * Returns whether the given Newable was created recently enough to deem it still new. The life
     * time is set by the NEW_LIFETIME constant.
     *
     * @return true if it was created within the life time and false otherwise
     */
    boolean isNew();
}
