/*
 * A single callback, mobiCardAdded, that a settings host implements.
 */
package com.syverio.android.mobi.activities.fragments;

public interface ISettingsCallbacks {
    
	public void mobiCardAdded();

}
