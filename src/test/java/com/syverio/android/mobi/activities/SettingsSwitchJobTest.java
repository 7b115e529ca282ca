package com.syverio.android.mobi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity.Header;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Settings: the switch rows show the stored choice, a tap flips it, and the app takes it up when the screen is left. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSwitchJobTest {

	@Test
	public void tappingTheMobileDataAndGuidanceSwitchesChangesWhatTheAppUses() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("syverio", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", false).commit();
		ActivityController<SettingsPrefActivity> controller = Robolectric.buildActivity(SettingsPrefActivity.class).setup();
		ListView list = controller.get().getListView();

		// mobile data allowed: the row's switch is on
		Switch mobileData = tap(list, R.id.prefWifi);
		assertTrue(mobileData.isChecked());
		assertTrue(prefs.getBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", false));
		assertFalse(switchOf(list, R.id.prefWifi).isChecked());

		Switch guidance = tap(list, R.id.prefAppGuidance);
		assertTrue(guidance.isChecked());
		assertFalse(switchOf(list, R.id.prefAppGuidance).isChecked());

		controller.pause();
		assertTrue(SyveRioAndroid.getEnableWifiOnly());
		assertFalse(SyveRioAndroid.enableInAppGuidance);
	}

	/** Taps the header's row as the user does; returns the switch as it was shown before the tap. */
	private static Switch tap(ListView list, int headerId) {
		int position = positionOf(list, headerId);
		View row = list.getAdapter().getView(position, null, list);
		Switch shown = (Switch) row.findViewById(R.id.checkPref);
		assertEquals(View.VISIBLE, shown.getVisibility());
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		return shown;
	}

	private static Switch switchOf(ListView list, int headerId) {
		return (Switch) list.getAdapter().getView(positionOf(list, headerId), null, list).findViewById(R.id.checkPref);
	}

	private static int positionOf(ListView list, int headerId) {
		ListAdapter headers = list.getAdapter();
		for (int i = 0; i < headers.getCount(); i++) {
			if (((Header) headers.getItem(i)).id == headerId) {
				return i;
			}
		}
		throw new AssertionError("no header " + headerId);
	}
}
