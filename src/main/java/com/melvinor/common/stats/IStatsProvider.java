/*
 * Tracking for events, page views and custom variables, plus dispatch and session restart;
 * GoogleStatsProvider implements it.
 */
package com.melvinor.common.stats;

public interface IStatsProvider {

    public void trackEvent(String category, String action, String label);

    public void trackEvent(String category, String action, int value);

    public void trackPageView(String page);

    public void dispatch();

    public void setCustomVar(int index, String name, String value, int scope);

    public void restartSession();

}
