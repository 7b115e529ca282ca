package com.syverio.android.mobi.activities.menu;

import android.content.Context;
import android.content.SharedPreferences;

/** auto upload toggle menu action. This toggles the
 * automatic camera uploads preference
 * 
 *
 */
public class AutoUploadMenuAction extends MenuAction
{	
    public AutoUploadMenuAction(Context context, SharedPreferences prefs)
    {
        super(context, prefs);
    }
    
    /** return status of the auto upload flag
     *
     */
    @Override
    public boolean getState()
    {
    	// Defaults to true, so automatic uploads are on until the user turns them off.
    	return prefs.getBoolean("enable_automatic_camera_uploads", true);
    }
    
    /** set the specified state
     */
    @Override
    public boolean setState(boolean newState)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("enable_automatic_camera_uploads", newState);        
        // Stored synchronously before commit() so the global refresh runs after the new value is
        // saved.
        edit.commit();
        commit();
        return true;
    }
    
    /**
     * Flips the stored flag and always reports the click as handled.
     */
    @Override
    public boolean onClick()
    {
        boolean currentState = getState();
        setState(!currentState);        
        return true;
    }
}
