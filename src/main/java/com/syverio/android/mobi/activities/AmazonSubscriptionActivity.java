/*
 * Subclass of SubscriptionActivity that adds only its own log tag.
 */
package com.syverio.android.mobi.activities;

public class AmazonSubscriptionActivity extends SubscriptionActivity {
    public static final String TAG = "AmazonSubActivity";
}
