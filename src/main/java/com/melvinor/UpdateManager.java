/*
 * Drives periodic content checks. The constructor schedules a wake-up alarm that starts
 * PopsEventService with ACTION_UPDATE at the last update time plus the configured interval and
 * some jitter. checkForUpdates runs doUpdate on a new thread when the network is up and setup is
 * done. On the calling thread it also starts a ShuffleRefresher for each contact that uses the
 * shuffle pop, may ask the user to rate the app, and reveals one more pack with a notification on
 * a schedule. doUpdate asks the server for its update time; on a change, or on a one-time forced
 * update 72 hours after install, it refetches pack groups and notifies about newly locked pops,
 * then reschedules the alarm.
 */
package com.melvinor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvinor.api.content.GetPopGroups;
import com.melvinor.api.content.GetUpdateTime;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.contacts.PopsContact;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopGroup;
import com.melvinor.common.data.PopsLockManager;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class UpdateManager {

    private Context mContext;

    public UpdateManager(Context context) {
        mContext = context;
        restartAlarm();
    }

    public void checkForUpdates() {
        Logger.l("check for updates");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvail() && Pref.getPrefBoolean("setup_done_2")) {
                    doUpdate();
                }
            }
        }).start();

        for (PopsContact contact : ((PopsApp)mContext.getApplicationContext()).getContactsManager().getAll()) {
            if (Pop.SHUFFLE_POP_ID == contact.getPopInId()) {
                // The group id is the second "-"-separated part of the contact's image URL, so
                // "x-12" gives 12; a URL without "-" throws.
                int groupId = Integer.parseInt(contact.getPopInImageURL().split("-")[1]);
                Intent intent = new Intent(mContext, ShuffleRefresher.class);
                intent.putExtra("group_id", groupId);
                mContext.startService(intent);
            }
        }

        // The rating prompt fires only once. It needs at least one pop set and 48 hours since the
        // first one, and the flag is set before the notification is shown.
        if (!Pref.getPrefBoolean("has_rated_us", false)) {
            if (Pref.getPrefInt("pop_set_count") > 0) {
                if ((System.currentTimeMillis() - Pref.getPrefLong("first_pop_set_time")) > (48 * 3600 * 1000)) {
                    Pref.setPrefBoolean("has_rated_us", true);
                    ((PopsApp)mContext.getApplicationContext()).notifyRateUs();
                }
            }
        }

        // NOTIFY about new visible packs
        boolean showNewPack = false;
        long deltaFromLastAdd = System.currentTimeMillis() - Pref.getPrefLong("last_visible_packs_update");
        int visiblePacksCount = Pref.getPrefInt("visible_packs");
        // The wait grows with the number of visible packs: 24 hours at 11, 48 hours at 12, and 120
        // hours for any other count.
        if (11 == visiblePacksCount) {
            showNewPack = (deltaFromLastAdd > (24 * 3600 * 1000));
        } else if (12 == visiblePacksCount) {
            showNewPack = (deltaFromLastAdd > (48 * 3600 * 1000));
        } else {
            showNewPack = (deltaFromLastAdd > (120 * 3600 * 1000));
        }

        if (showNewPack && Pref.getPrefBoolean("notifications_enabled")) {
            int totalNumOfPacks = 0;

            GetPopGroups getPacks = new GetPopGroups(mContext);
            getPacks.useCacheOnly(true);
            getPacks.call();
            ArrayList<PopGroup> packs = getPacks.getResult();
            // The network fetch is used only when the cache holds no groups.
            if (packs.isEmpty()) {
                getPacks = new GetPopGroups(mContext);
                getPacks.call();
                packs = getPacks.getResult();
            }

            // Count the non-external packs
            for (PopGroup group : packs) {
                if (!group.isExternal()) {
                    totalNumOfPacks++;
                }
            }
            Logger.l("totalNumOfPacks=" + totalNumOfPacks);
            // With 11 visible and 14 non-external packs, 12 < 14, so the count becomes 12 and the
            // pack at index 11 of the full list, which also includes external packs, is announced.
            if ((visiblePacksCount + 1) < totalNumOfPacks) {
                Pref.setPrefInt("visible_packs", visiblePacksCount + 1);
                int packId = packs.get(visiblePacksCount).getId();
                if (!isExternalPackExists(packId)) {
                    NotificationBar nb = ((PopsApp)mContext.getApplicationContext()).getNotificationBar();
                    nb.showNewPackNotification(packId, null);
                }
            }
            // Written whenever the wait has passed, even if no pack was revealed, so the next
            // attempt waits another full interval.
            Pref.setPrefLong("last_visible_packs_update", System.currentTimeMillis());
        }
    }

    private boolean isExternalPackExists(int packId) {
        boolean found = false;
        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        if (apps != null) {
            ListIterator<ApplicationInfo> iter = apps.listIterator();
            while (iter.hasNext()) {
                ApplicationInfo ai = iter.next();
                if (ai.packageName.startsWith("com.melvinor.packs.")) {
                    try {
                        PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
                        // Compares packId with the third "."-separated part of versionName, so
                        // "1.0.42" gives 42; a name that fails to parse is logged and skipped.
                        if (packId == Integer.parseInt(pi.versionName.split("[.]")[2])) {
                            found = true;
                            break;
                        }
                    } catch (Exception e) {
                        Logger.l(e);
                    }
                }
            }
        }
        return found;
    }

    private boolean isNetworkAvail() {
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private void restartAlarm() {
        long lastUpdateTime = Pref.getPrefLong("last_update_time");
        // A negative stored time counts as unset and is replaced with now, so the first alarm
        // falls one interval from now.
        if (lastUpdateTime < 0) {
            lastUpdateTime = System.currentTimeMillis();
            Pref.setPrefLong("last_update_time", lastUpdateTime);
        }

        long updateInterval = ((PopsApp)mContext).getConfiguration().getUpdateInterval();

        // add a bit of randomness here
        updateInterval = updateInterval + (long)(Math.random() * (updateInterval / 24));

        try {
            AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(mContext, PopsEventService.class);
            intent.putExtra("action", PopsEventService.ACTION_UPDATE);
            // The fixed request code with FLAG_UPDATE_CURRENT makes each call replace the pending
            // alarm instead of adding another.
            PendingIntent operation = PendingIntent.getService(mContext, 8, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            am.set(AlarmManager.RTC_WAKEUP, lastUpdateTime + updateInterval, operation);
        }
        catch (Exception e) {
            Logger.l(e);
        }
    }

    private void doUpdate() {
        boolean forceUpdate = false;

        long installTime = Pref.getPrefLong("install_time");
        if (((System.currentTimeMillis() - installTime) >= (72 * 3600 * 1000)) && !Pref.getPrefBoolean("forced_update")) {
            Pref.setPrefBoolean("forced_update", true);
            forceUpdate = true;
        }

        long lastSavedServerUpdate = Pref.getPrefLong("last_server_update_time");
        GetUpdateTime method = new GetUpdateTime(mContext);
        method.call();
        long lastServerUpdate = method.getResult();

        // The forced update happens once because its flag is set before use. The server time is
        // saved before content is fetched, also when the fetch is deferred until reconnect.
        if (forceUpdate || ((lastServerUpdate > 0) && (lastSavedServerUpdate != lastServerUpdate))) {
            Pref.setPrefLong("last_server_update_time", lastServerUpdate);
            if (isNetworkAvail()) {
                updateContent();
            }
            else {
                PopsApp app = (PopsApp)mContext.getApplicationContext();
                app.doOnReconnect(new Runnable() {
                    @Override
                    public void run() {
                        updateContent();
                    }
                });
            }
        }

        // Runs whether or not content changed, so the next alarm is measured from this check.
        Pref.setPrefLong("last_update_time", System.currentTimeMillis());
        restartAlarm();
    }

    /**
     * Locked pops are counted from the cache before and after a forced refetch, and only a
     * positive difference sends a notification. synchronized keeps an immediate run and a
     * reconnect run on the same instance from overlapping.
     */
    private synchronized void updateContent() {
        Logger.l("updateContent");
        PopsApp app = PopsApp.getInstance(mContext);

        int preUpdateLockedPopsCount = countLockedPops();
        Logger.l("preUpdateLockedPopsCount=" + preUpdateLockedPopsCount);

        Logger.l("update featured");

        Logger.l("update packs");
        GetPopGroups getPacks = new GetPopGroups(mContext);
        getPacks.forceUpdate(true);
        getPacks.call();

        int postUpdateLockedPopsCount = countLockedPops();
        Logger.l("postUpdateLockedPopsCount=" + postUpdateLockedPopsCount);

        int newLockedPops = postUpdateLockedPopsCount - preUpdateLockedPopsCount;
        if (newLockedPops > 0) {
            // pack referenced by the lock notification
            int unlockPackId = 58;
            if (app.getConfiguration().isInDebugMode()) {
                unlockPackId = 27;
            }

            PopGroup lockedPack = null;
            ArrayList<PopGroup> groups = getPacks.getResult();
            for (int i = 0; lockedPack == null && i < groups.size(); i++) {
                if (groups.get(i).getId() == unlockPackId) {
                    lockedPack = groups.get(i);
                }
            }

            if (lockedPack == null) {
                app.getNotificationBar().showLockPopsNotification(newLockedPops, 0, "");
            }
            else {
                app.getNotificationBar().showLockPopsNotification(newLockedPops, lockedPack.getId(), lockedPack.getName());
            }
        }
    }

    /**
     * Counts across all cached groups through the lock manager, so pops whose ids were unlocked
     * are not counted.
     */
    private int countLockedPops() {
        int retVal = 0;
        Logger.l("countLockedPops");
        PopsApp app = PopsApp.getInstance(mContext);
        PopsLockManager lm = app.getPopsLockManager();

        GetPopGroups getPacks = new GetPopGroups(mContext);
        getPacks.useCacheOnly(true);
        getPacks.call();
        ArrayList<PopGroup> groups = getPacks.getResult();

        for (PopGroup group : groups) {
            for (Pop pop : group.getPops()) {
                if (lm.isPopLocked(pop)) {
                    retVal++;
                }
            }
        }

        return retVal;
    }
}
