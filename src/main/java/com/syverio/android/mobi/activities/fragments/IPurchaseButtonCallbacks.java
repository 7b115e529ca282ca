/*
 * Host callbacks for a purchase button press, which carries the chosen
 * SubscriptionActivity.PurchaseType, and for closing.
 */
package com.syverio.android.mobi.activities.fragments;

import com.syverio.android.mobi.activities.SubscriptionActivity;

public interface IPurchaseButtonCallbacks {    
    public void onPurchaseButtonClicked(SubscriptionActivity.PurchaseType p);
    public void closeFinish();
}
