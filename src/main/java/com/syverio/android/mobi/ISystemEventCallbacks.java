/*
 * Declares two notifications: a database change and a preference change.
 */
package com.syverio.android.mobi;

/**
 * System-wide event notifications
 */
public interface ISystemEventCallbacks {
    public void onDbUpdate();
    public void onPreferenceUpdate();
}
