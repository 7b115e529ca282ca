/*
 * Click callback that receives the clicked nav bar button as a long id.
 */
package com.syverio.android.mobi.activities.fragments;

public interface INavBarCallbacks {
	
    public boolean onNavBarClick(long btn);
}
