/*
 * Toggles the Wi-Fi-only flag stored under "com.syverio.android.mobi.ENABLE_WIFI_ONLY", which
 * reads false when unset. onClick flips it through setState. That method commits the editor, runs
 * the base commit and then sends a local broadcast, in that order.
 */
package com.syverio.android.mobi.activities.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.syverio.android.mobi.SyveRioAndroid;

public class WifiOnlyMenuAction extends MenuAction
{
    public WifiOnlyMenuAction(Context context, SharedPreferences prefs)
    {
        super(context, prefs);
    }

    @Override
    public boolean getState()
    {
        return prefs.getBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", false);
    }

    @Override
    public boolean setState(boolean newState)
    {
        SharedPreferences.Editor edit = prefs.edit();
        
        edit.putBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", newState);
        edit.commit();
        commit(); 
        
        // ask for a new upload session so the changed setting takes effect
        Intent intent = new Intent("com.syverio.android.mobi.SYVERIO_INITIATE_UPLOAD_SESSION");
        // Uses the application-wide SyveRioAndroid.mContext rather than the stored context; a
        // local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);
        return true;
    }

    @Override
    public boolean onClick()
    {
        boolean currentState = getState();
        setState(!currentState);
        return true;
    }
}
