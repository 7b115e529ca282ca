/*
 * Toggles a stored newsletter flag kept under "com.syverio.android.mobi.CIRC_NEWSLETTER", which
 * reads false when unset. onClick reads the flag and writes its inverse through setState, which
 * commits the editor and then runs the base commit.
 */
package com.syverio.android.mobi.activities.menu;

import android.content.Context;
import android.content.SharedPreferences;

public class SendNewsletterMenuAction extends MenuAction
{
    @SuppressWarnings("unused")
    private static final String TAG = "SendNewsletterMenuAction";

    public SendNewsletterMenuAction(Context context, SharedPreferences prefs)
    {
        super(context, prefs);
    }

    @Override
    public boolean getState()
    {
        return prefs.getBoolean("com.syverio.android.mobi.CIRC_NEWSLETTER", false);
    }

    @Override
    public boolean setState(boolean newState)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("com.syverio.android.mobi.CIRC_NEWSLETTER", newState);
        edit.commit();
        commit();
        // Returns true even if the editor commit reported failure.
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
