/*
 * Contract for a menu item with a boolean state, a string value and a click handler.
 */
package com.syverio.android.mobi.activities.menu;

public interface IMenuAction 
{
    boolean getState();
   
    boolean setState(boolean newState);
    
    String getValue();
    
    boolean setValue(String state);
    
    boolean onClick();
    
}
