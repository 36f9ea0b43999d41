/*
 * Declares lock kinds, and the calls that check a pop's lock and lift it for one pop or a list.
 */
package com.melvinor.common.data;

import java.util.ArrayList;

public interface PopsLockManager {

    public static int LOCK_NONE = 1;
    public static int LOCK_INVITE = 2;
    public static int LOCK_BUY = 3;
    public static int LOCK_TEST_BASE = 10000;

    public boolean isPopLocked(Pop pop);
    public void unlockPop(Pop pop);
    public void unlockPops(ArrayList<Pop> pops);
}
