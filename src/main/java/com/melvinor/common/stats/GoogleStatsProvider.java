/*
 * Forwards analytics to GoogleAnalyticsTracker and, for page views and dispatch, to an optional
 * PopsStatsTracker given through setPopsTracker. One instance is created lazily from the
 * application context. Its constructor reads version code, partner id and debug flag, and starts a
 * session only when the configuration enables the tracker. Each public tracking call first
 * compares mLastCall with SESSION_TIME_OUT, stopping and restarting the session when too much time
 * has passed, then forwards the call and updates mLastCall. Tracker exceptions are caught and
 * logged inside each call.
 */
package com.melvinor.common.stats;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melvinor.PopsApp;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.utils.VersionUtils;

public class GoogleStatsProvider implements IStatsProvider {

    private static GoogleStatsProvider sInstance;
    private GoogleAnalyticsTracker mTracker;
    private Context mAppContext;
    /**
     * Version code and partner id are folded into the category of integer-valued events.
     */
    private int mVersionNumber;
    /**
     * Millisecond time of the last tracked call; the idle-time check uses it to decide when a new
     * session is needed.
     */
    private long mLastCall;
    private int mPartner;
    private boolean mDebug;
    private PopsStatsTracker mPopTracker;

    /**
     * 3 * 60 * 1000 = 180,000 ms of inactivity. Example: last call at 1,000,000 ms, new call at
     * 1,200,000 ms, difference 200,000, so the session is restarted first.
     */
    private final long SESSION_TIME_OUT = 3 * 60 * 1000;// m * mill

    private GoogleStatsProvider(Context context) {
        mAppContext = context.getApplicationContext();
        mVersionNumber = VersionUtils.getVersionCode(context);
        // The application context must be a PopsApp, or this cast throws ClassCastException.
        mPartner = ((PopsApp) mAppContext).getPartnerId();
        mDebug = ((PopsApp) mAppContext).getConfiguration().isInDebugMode();
        Logger.l("stats: debug=" + mDebug);
        // When disabled, mTracker stays null and the handle* methods skip the analytics tracker.
        if(((PopsApp)mAppContext).getConfiguration().isGoogleAnalyticsEnabled()) {
            try {
                mTracker = GoogleAnalyticsTracker.getInstance();
                mTracker.setDebug(mDebug);
                startSessionPrivate();
            } catch (Exception ex) {
                Logger.l(ex);
            }
        }
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static GoogleStatsProvider getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleStatsProvider(context);

        return sInstance;
    }

    @Override
    public void restartSession() {
        stopSessionPrivate();
        startSessionPrivate();

    }

    @Override
    public void trackEvent(String category, String action, String label) {
        // Spaces become underscores, so "new user" becomes "new_user"; a null label passes through
        // unchanged.
        if (null != label)
            label = label.replace(" ", "_");

        long now = System.currentTimeMillis();
        try {
            //first make sure session exists.
            if (now - mLastCall > SESSION_TIME_OUT) {
                stopSessionPrivate();
                startSessionPrivate();
            }
            // The value is whole seconds since the previous call; right after a restart,
            // startSessionPrivate has just reset mLastCall, so it is about 0.
            handleTrackEvent(category, action, label, (int) (now - mLastCall) / 1000);
            mLastCall = now;
        } catch (Exception ex){
            Logger.l(ex);
        }

        Logger.l("stats: trackEvent(" + category + "," + action + "," + label
                + "," + (int) (now - mLastCall) / 1000 + ")");
    }

    @Override
    public void trackEvent(String category, String action, int value) {
        try {
            long now = System.currentTimeMillis();
            //first make sure session exists.
            if (now - mLastCall > SESSION_TIME_OUT) {
                stopSessionPrivate();
                startSessionPrivate();
            }
            // Here mLastCall is updated before forwarding. The call below also sends the value as
            // label text: with partner 7 and version 42, ("send", "tap", 3) becomes ("send_7_42",
            // "tap", "3", 3).
            mLastCall = now;

            //handle event + partner + version number
            handleTrackEvent(new StringBuilder(String.valueOf(category)).append("_").append(
                    mPartner).append("_").append(mVersionNumber).toString(), action, value+"",value);
        }
        catch (Exception ex){
            Logger.l(ex);
        }

        Logger.l("stats: trackEvent(" + category + "_" + mPartner + "_"+ mVersionNumber + "," + action + "," + value
                + "," + value + ")");

    }

    @Override
    public void trackPageView(String page) {
        try {
            long now = System.currentTimeMillis();
            if (now - mLastCall > SESSION_TIME_OUT) {
                stopSessionPrivate();
                startSessionPrivate();
            }
            mLastCall = now;
            handleTrackPageView(page);
        } catch (Exception ex) {
            Logger.l(ex);
        }
        Logger.l("stats: trackPageView(" + page + ")");
    }

    @Override
    public void setCustomVar(int index, String name, String value, int scope) {
        try {
            long now = System.currentTimeMillis();
            if (now - mLastCall > SESSION_TIME_OUT) {
                stopSessionPrivate();
                startSessionPrivate();
            }
            mLastCall = now;
            handleSetCustomVar(index, name, value, scope);
        } catch (Exception ex) {
            Logger.l(ex);
        }
        Logger.l("stats: setCustomVar(" + index + "," + name + "," + value
                + "," + scope + ")");
    }

    @Override
    public void dispatch() {
        // Flushes only the PopsStatsTracker; the analytics tracker is dispatched when a session is
        // stopped.
        if(mPopTracker != null)
        {
            mPopTracker.dispatch();
        }
    }

    public void setPopsTracker(PopsStatsTracker tracker){
        mPopTracker = tracker;
    }

    private void startSessionPrivate() {

        try {
            // Set first, so mLastCall is refreshed even if starting the session throws.
            mLastCall = System.currentTimeMillis();
            if (mDebug) {
                Logger.l("stats: debug mode UA-00000000-1");
                // Debug and release builds use different account ids; 10 * 60 is the library's
                // automatic dispatch period of 600 seconds.
                mTracker.startNewSession("UA-00000000-1", 10 * 60,
                        mAppContext);
            } else {
                Logger.l("stats: real mode UA-00000000-2");
                mTracker.startNewSession("UA-00000000-2", 10 * 60,
                        mAppContext);
            }
            // A non-empty "referrer" preference value is attached to every new session.
            if(!TextUtils.isEmpty(Pref.getPrefString("referrer"))) {
                mTracker.setReferrer(Pref.getPrefString("referrer"));
                Logger.l(Pref.getPrefString("referrer"));
            }

        } catch (Exception ex){
            Logger.l(ex);
        }
        Logger.l("stats: start session");
}

    private void stopSessionPrivate() {
        try {
            // Queued hits are dispatched before the session is stopped.
            mTracker.dispatch();
            mTracker.stopSession();
        } catch (Exception ex) {
            Logger.l(ex);
        }
        Logger.l("stats: stop session");
    }

    private void handleTrackEvent(String category, String action, String label,
                                  int value) {
        if (null != mTracker)
            mTracker.trackEvent(category, action, label, value);
    }

    private void handleTrackPageView(String page) {
        if (null != mTracker)
            mTracker.trackPageView(page);
        // Page views are the only calls also recorded in PopsStatsTracker, stamped with the
        // current time.
        if(null != mPopTracker)
        {
            mPopTracker.track(System.currentTimeMillis(),page);
        }
    }

    private void handleSetCustomVar(int index, String name, String value,
                                    int scope) {
        if (null != mTracker)
            mTracker.setCustomVar(index, name, value, scope);
    }
}
