/*
 * Two Robolectric scenarios for the device settings screen, which is opened with the show_devices
 * extra. The first writes a version-94 devices table straight into the app's database file, then
 * opens the settings screen. It checks that the card's settings row shows OTA updates switched on.
 * The second gives the Wi-Fi manager one scanned network and walks the add-device menu twice. The
 * third choice must show a toast and start the subscription screen. The second choice must lead
 * through the network list and the passphrase dialog to a saved Wi-Fi configuration and a listed
 * device.
 */
package com.syverio.android.mobi.activities.fragments;

import static com.syverio.android.mobi.LibraryScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceActivity.Header;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.CameraConfigureActivity;
import com.syverio.android.mobi.activities.GPlaySubscriptionActivity;
import com.syverio.android.mobi.activities.SettingsActivityFragments;
import com.syverio.android.mobi.activities.SettingsProCardActivity;
import com.syverio.android.mobi.dao.IWifiDao;
import com.syverio.android.mobi.dao.SyveRioDatabase;
import com.syverio.android.mobi.dao.sql.SqlBaseDao;
import com.syverio.android.mobi.dao.sql.SqlWifiDao;
import com.syverio.android.mobi.domain.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Add a device: Settings "Manage devices" -> add -> a FlashAir card, picked from the scanned networks with its
 * passphrase, is stored and listed. A Wi-Fi camera stays for cloud members or buyers: an unpaid user gets the store.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddJobTest {

	@Before
	public void freshStart() {
		// each test starts the app afresh, without the database an earlier test left open
		SqlBaseDao.closeDatabase("test");
	}

	@Test
	public void cardFromAnOlderVersionKeepsOtaUpdatesOnAfterTheUpgrade() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// an install at database version 94 with an activated card, as that version stored it
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(SyveRioDatabase.DATABASE_NAME), null);
		// The schema has no OTA column, so whatever the row shows later comes from how the app
		// treats this older file, not from data written here.
		old.execSQL("create table devices (mac_address text not null primary key, type integer not null, name text, upload_key text,"
				+ " soft_ap_ssid text, soft_ap_passphrase text, report_status integer not null default 0, firmware_version varchar(15))");
		old.execSQL("insert into devices (mac_address, type, name, upload_key) values ('00-18-56-00-00-41', 5, 'Mobi', '00000000000000000000000000000000')");
		// The file is marked as version 94 and closed before the activity runs, so the app meets
		// it as an install of that version.
		old.setVersion(94);
		old.close();

		// Location is granted before the screen is built, as in the second test, where scan
		// results depend on it.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		SettingsActivityFragments settings = Robolectric.buildActivity(SettingsActivityFragments.class,
				new Intent(app, SettingsActivityFragments.class).putExtra("show_devices", true)).setup().get();
		ListView cards = (ListView) settings.findViewById(R.id.lvPairedCards);
		// Clicking the first row, the only card stored above, makes settings start the card
		// screen; that intent is then built into a real activity.
		cards.performItemClick(cards, 0, 0);
		SettingsProCardActivity card = Robolectric.buildActivity(SettingsProCardActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		ListAdapter rows = card.getListView().getAdapter();
		// Rows are matched by header id rather than position, so reordering the card's settings
		// leaves the test intact; the loop returns on the first match.
		for (int i = 0; i < rows.getCount(); i++) {
			if (((Header) rows.getItem(i)).id == R.id.proOTAEnable) {
				// as on a fresh install, where a new card's row allows OTA updates
				Switch ota = (Switch) rows.getView(i, null, card.getListView()).findViewById(R.id.checkPref);
				assertTrue("OTA updates on", ota.isChecked());
				return;
			}
		}
		// Reached only when no row carries the OTA id.
		throw new AssertionError("no OTA row");
	}

	@Test
	public void addedWifiCardIsSavedAndListedWhileCamerasStayPaid() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Wi-Fi scan results need location (SettingsActivityFragments.onShowDevices asks for it)
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		// The SSID and BSSID set here come back later as the saved network name, the device MAC
		// and the list subtitle.
		ScanResult card = new ScanResult();
		card.SSID = "flashair_e8e0b7";
		card.BSSID = "e8:e0:b7:12:34:56";
		card.capabilities = "[WPA2-PSK-CCMP][ESS]";
		card.level = -40;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(card));

		ActivityController<SettingsActivityFragments> devices = Robolectric.buildActivity(SettingsActivityFragments.class,
				new Intent(app, SettingsActivityFragments.class).putExtra("show_devices", true)).setup();
		SettingsActivityFragments settings = devices.get();

		// Wi-Fi camera, as an unpaid local user: the purchase gate
		ListView choices = openAddChoices(settings);
		// Position 2 of the choice list is the Wi-Fi camera, and position 1, used below, is the
		// card. The menu is opened afresh for each choice.
		choices.performItemClick(choices, 2, 2);
		idle();
		assertEquals(settings.getString(R.string.onlyForCloudUsers), ShadowToast.getTextOfLatestToast());
		assertEquals(GPlaySubscriptionActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// FlashAir card
		choices = openAddChoices(settings);
		choices.performItemClick(choices, 1, 1);
		idle();
		// The configure screen's intent is taken from the application's queue of started
		// activities.
		Intent configure = shadowOf(app).getNextStartedActivity();
		assertEquals(CameraConfigureActivity.class.getName(), configure.getComponent().getClassName());
		CameraConfigureActivity config = Robolectric.buildActivity(CameraConfigureActivity.class, configure).setup().get();
		ListView networks = (ListView) config.findViewById(R.id.lvNetworks);
		// Exactly one network is listed: the single scan result set above.
		assertEquals(1, networks.getAdapter().getCount());
		networks.performItemClick(networks, 0, 0);
		idle();
		// The passphrase dialog is found by its fragment tag, and its text field is found by
		// walking the dialog's view tree instead of by id.
		DialogFragment ask = (DialogFragment) config.getFragmentManager().findFragmentByTag("WifiPassphrase");
		EditText passphrase = findEditText(ask.getDialog().getWindow().getDecorView());
		passphrase.setText("card-pass");
		ask.getDialog().findViewById(R.id.primaryBtn).performClick();
		idle();

		// A separate DAO instance reads the stored network back from the database and is closed
		// straight after the read.
		IWifiDao wifi = new SqlWifiDao();
		wifi.initialize(app);
		WifiConfiguration saved = wifi.getNetwork("flashair_e8e0b7", null);
		wifi.close();
		assertNotNull("Wi-Fi config saved", saved);
		assertEquals("card-pass", saved.preSharedKey);

		// The list is read after a pause and resume, as when the user comes back from the
		// configure screen.
		devices.pause().resume(); // back on the device list
		ListView cards = (ListView) settings.findViewById(R.id.lvPairedCards);
		assertEquals(1, cards.getAdapter().getCount());
		Device added = (Device) cards.getAdapter().getItem(0);
		// getType returns a Long, so the expected value is boxed for assertEquals to compare equal
		// objects.
		assertEquals(Long.valueOf(7L), added.getType());
		assertEquals("e8:e0:b7:12:34:56", added.getMac());
		TextView subtitle = (TextView) cards.getAdapter().getView(0, null, cards).findViewById(R.id.item_row_mobicode_text);
		assertEquals("flashair_e8e0b7", subtitle.getText().toString());
	}

	/**
	 * Opens the add-device menu item and returns the list inside the dialog tagged
	 * SelectionDialog. Callers click its rows by position.
	 */
	private static ListView openAddChoices(SettingsActivityFragments settings) {
		shadowOf(settings).clickMenuItem(R.id.menu_add_device);
		idle();
		DialogFragment choice = (DialogFragment) settings.getFragmentManager().findFragmentByTag("SelectionDialog");
		return (ListView) choice.getView().findViewById(R.id.itemListView);
	}

	/**
	 * Depth-first search that returns the first EditText in child order, or null when the tree
	 * holds none.
	 */
	private static EditText findEditText(android.view.View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
