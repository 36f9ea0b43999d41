/*
 * Keeps the set of unlocked pop ids in memory and mirrors it to one preference string of ids
 * joined by ";". The set is loaded once in the constructor and rewritten in full after every
 * unlock. isPopLocked combines a pop's lock value with that set. unlockPops also collects the
 * distinct lock values above LOCK_NONE in the batch and, after saving, starts one background
 * UnlockThread per value to send an UnlockPops call.
 */
package com.melvinor;

import android.content.Context;
import android.text.TextUtils;

import com.melvinor.api.content.UnlockPops;
import com.melvinor.common.Pref;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopsLockManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class PopsLockManagerImpl implements PopsLockManager {

    /**
     * isPopLocked reads only this set, so ids are added here first and saveUnlockTypes then writes
     * the whole set out.
     */
    private HashSet<Integer> mUnlockPops;

    private Context mContext;

    public PopsLockManagerImpl(Context context) {
        mContext = context;
        mUnlockPops = loadUnlockPops();
    }

    @Override
    public boolean isPopLocked(Pop pop) {
        // A pop with a lock is locked unless its id was unlocked, so on an empty or unreadable store
        // every such pop reads as locked.
        return pop.getLock() != LOCK_NONE && !mUnlockPops.contains(pop.getId());
    }

    @Override
    public void unlockPop(Pop pop) {
        mUnlockPops.add(pop.getId());
        saveUnlockTypes();
    }

    @Override
    public void unlockPops(ArrayList<Pop> pops) {
        // A set, so a lock value shared by several pops sends one request: locks 2, 2, 3 send two
        // requests.
        HashSet<Integer> lockTypes = new HashSet<Integer>();
        for (int i = 0; i < pops.size(); i++) {
            mUnlockPops.add(pops.get(i).getId());
            if (pops.get(i).getLock() > LOCK_NONE) {
                lockTypes.add(pops.get(i).getLock());
            }
        }

        saveUnlockTypes();

        // the server keeps the lock types the user has unlocked
        for (Integer type : lockTypes) {
            sendUnlockRequest(type);
        }
    }

    /**
     * Each call gets its own thread; no result or failure comes back, and the local set has
     * already been saved either way.
     */
    private void sendUnlockRequest(int type) {
        UnlockThread thread = new UnlockThread(type);
        thread.start();
    }

    /**
     * Parts that fail to parse are skipped, so "4;x;7" loads {4, 7}; an empty or missing string
     * gives an empty set.
     */
    private HashSet<Integer> loadUnlockPops() {
        HashSet<Integer> retVal = new HashSet<Integer>();
        String unlockTypes = Pref.getPrefString("pop_uplock_types");
        if (!TextUtils.isEmpty(unlockTypes)) {
            String[] types = unlockTypes.split(";");
            for (int i = 0; i < types.length; i++) {
                try {
                    int type = Integer.parseInt(types[i]);
                    retVal.add(type);
                }
                catch (Exception e) {

                }
            }
        }
        return retVal;
    }

    /**
     * {4, 7} is written as "4;7" with no trailing separator, in HashSet iteration order; an empty
     * set writes an empty string, which loads back as empty.
     */
    private void saveUnlockTypes() {
        StringBuilder sb = new StringBuilder();
        Iterator<Integer> iter = mUnlockPops.iterator();
        while (iter.hasNext()) {
            String type = String.valueOf(iter.next()) + "";
            sb.append(type);
            if (iter.hasNext()) {
                sb.append(";");
            }
        }

        Pref.setPrefString("pop_uplock_types", sb.toString());
    }

    private class UnlockThread extends Thread
    {
        private int mUnlockType;

        public UnlockThread(int unlockType) {
            mUnlockType = unlockType;
        }

        @Override
        public void run() {
            // Runs on the worker thread, so unlockPops does not wait for the network call.
            UnlockPops unlock = new UnlockPops(mContext, mUnlockType);
            unlock.call();
        }
    }
}
