/*
 * Shows the app-store-not-supported layout with the action bar's up arrow enabled, so the theme
 * must provide an action bar.
 */
package com.syverio.android.mobi.activities;

import android.app.Activity;
import android.os.Bundle;

import com.syverio.android.mobi.R;

public class AppStoreNotSupported extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_store_not_supported);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }


}
