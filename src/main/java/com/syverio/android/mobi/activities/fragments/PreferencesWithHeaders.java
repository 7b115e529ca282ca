/*
 * Fills a PreferenceActivity's header list from the settings_preference XML resource; the
 * framework calls onBuildHeaders and displays the headers it loads.
 */
package com.syverio.android.mobi.activities.fragments;

import android.preference.PreferenceActivity;

import com.syverio.android.mobi.R;

import java.util.List;

public class PreferencesWithHeaders extends PreferenceActivity {
    /**
     * @param target
     * @see PreferenceActivity#loadHeadersFromResource(int, List)
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.settings_preference, target);
    }

}
