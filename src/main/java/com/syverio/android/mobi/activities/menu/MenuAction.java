/*
 * Base for preference-backed menu items; it holds the context and preferences that each action
 * reads and writes. Its defaults report true, store nothing and return a null value. Subclasses
 * therefore override only what they use, and each must supply onClick.
 */
package com.syverio.android.mobi.activities.menu;

import android.content.Context;
import android.content.SharedPreferences;

import com.syverio.android.mobi.SyveRioAndroid;

public abstract class MenuAction implements IMenuAction
{	
	protected Context context;
    protected SharedPreferences prefs;

    public MenuAction(Context context, SharedPreferences prefs)
    {
        this.context = context;
        this.prefs = prefs;
    }
    
    @Override
    public boolean getState()
    {
        return true;
    }
    
    @Override
    public boolean setState(boolean newState)
    {
        return true;
    }
    
    @Override
    public String getValue()
    {
        return null;
    }
    
    @Override
    public boolean setValue(String state) 
    {
        return true;
    }
    
    /** force saved setting to commit global
     */
    protected void commit()
    {
        // Subclasses call this after their own editor commit; it passes the context given at
        // construction.
        SyveRioAndroid.updatePreferences(context);
    }
    
    @Override
    public abstract boolean onClick();
}
