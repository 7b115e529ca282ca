/*
 * A nav bar contract: it reports clicks to an INavBarCallbacks, shows a title and busy state, and
 * toggles buttons by long id.
 */
package com.syverio.android.mobi.activities.fragments;

public interface INavBar {
    
    public void setCallback(INavBarCallbacks callbacks);

    public void setTitle(String string);
    public void showBusy(boolean bBusy);
    public void disableButtons(final long[] buttons);
    public void enableButtons(final long[] buttons);
}
