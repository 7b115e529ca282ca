/*
 * Lets a screen list its action button ids and handle presses of them.
 */
package com.syverio.android.mobi.activities.fragments;

import java.util.List;

public interface INavigationInterface {
    
	public List<Integer> getActionButtons();
	
    public boolean onActionListener(int btn);

}
