/*
 * Secondary tracker that takes timestamped event names and has a separate dispatch call.
 */
package com.melvinor.common.stats;

public interface PopsStatsTracker {

    public void track(long time, String event);

    public void dispatch();
}
