/*
 * Camera variant of the card settings screen. Non-flashair devices get the camera header XML, the
 * action bar gets a help button, and the camera status header is dropped for some devices through
 * shouldAdd. The title is set in onCreate and may be replaced in onStart depending on the device
 * type. The help dialog is picked with the same flashair test used for the headers.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.components.FlashAirHelp;
import com.syverio.android.mobi.components.WifiCameraHelp;
import com.syverio.android.mobi.domain.Device;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.List;

public class SettingsWifiCameraActivity extends SettingsProCardActivity {

	private static final String TAG = SettingsWifiCameraActivity.class.getSimpleName();

	// Extras
	public static final String FLASHAIR = "flashairCard";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		// flashairCard was already read from the extras in super.onCreate, so the cameras title is
		// set only for non-flashair requests.
		if (extras == null)
			Log.e(TAG, "No bundle info for settings");
		else if (!flashairCard)
			this.getActionBar().setTitle(getString(R.string.prefManageCameras));
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.select_network_menu, menu);

		MenuItem whelp = menu.findItem(R.id.menu_wifi_help);
		if (whelp != null) {
			// Question mark icon, tinted white and sized for the action bar.
			whelp.setIcon(new IconDrawable(this, Iconify.IconValue.questionIcon)
				    .colorRes(this, R.color.white)
				    .actionBarSize());
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		String itemText = "onOptionsItemSelected itemId=" + itemId;

		// Home goes back and the help item opens the dialog; any other id returns false so it is
		// not consumed.
		switch (itemId) {
			case android.R.id.home: {
				this.onBackPressed();
			} break;

			case R.id.menu_wifi_help: {
				showHelp();
			} break;

			default:
				return false;
		}
		return true;
	}

	/**
	 * Removes any dialog already under "wifi_help" so at most one is shown, and adds the
	 * transaction to the back stack so Back dismisses the new one; show commits the transaction.
	 */
	protected void showHelp() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment help = fm.findFragmentByTag("wifi_help");
		if (help != null)
			ft.remove(help);
		ft.addToBackStack(null);
		if ((mDevice != null && mDevice.getType().longValue() == Device.FLASHAIR_DEVICE) || flashairCard)
			FlashAirHelp.newInstance().show(ft, "wifi_help");
		else
			WifiCameraHelp.newInstance().show(ft, "wifi_help");
	}

	/**
	 * Drops the camera status header for type 7. For type 4 it drops it when a camera type is
	 * known and its make is not CAMERA_MAKE_GOPRO. Without a device, every header is kept.
	 */
	@Override
	protected boolean shouldAdd(Header header) {
		CharSequence headerCaption = header.title;
		if (mDevice != null) {
			if (mDevice.getType().longValue() == Device.CAMERA_DEVICE) {
				CameraType ct = mDevice.getCameraType();
				if (ct != null && ct.cameraMake() != CameraNames.CAMERA_MAKE_GOPRO && header.id == R.id.prefCameraStatus)
					return false;
			}
			if (mDevice.getType().longValue() == Device.FLASHAIR_DEVICE && header.id == R.id.prefCameraStatus)
				return false;
		}
		return true;
	}
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		String deviceText = "Device type: " + ((mDevice != null) ? mDevice.getType() : "empty") + " flashairCard " + isFlashairCard();
		// Same test as the parent class; only the non-flashair resource differs,
		// settings_wifi_camera instead of settings_pro_card.
		if ((mDevice != null && mDevice.getType().longValue() == Device.FLASHAIR_DEVICE) || isFlashairCard())
			loadHeadersFromResource(R.xml.settings_flashair_card, target);
		else
			loadHeadersFromResource(R.xml.settings_wifi_camera, target);
		mHeaders = target;
	}
	
	@Override
	public void onStart() {
		super.onStart();

    // A flashair device gets the wifi cards title and no device gets the cameras title; any other
    // device keeps the title set in onCreate.
    final ActionBar abar = getActionBar();
    if (abar != null) {
			if (mDevice != null) {
				if (mDevice.getType().longValue() == Device.FLASHAIR_DEVICE) {
					String deviceInfo = "Device type: " + mDevice.getType();
					abar.setTitle(getString(R.string.prefManageWifiCards));
				} else {
					String deviceInfo = "Device type not flashiar: " + mDevice.getType();
				}
			} else {
	      abar.setTitle(getString(R.string.prefManageCameras));
			}
    }
	}


}
