/*
 * Registers a package named fi.bralanor.android with Robolectric's package manager, starts
 * OOBEActivity and checks the dialog it shows. The dialog must carry the removeSyveRioTitle text
 * and must not be cancelable. Its secondary button must start the system app-details screen for
 * that package and close the dialog.
 */
package com.syverio.android.mobi.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.OOBEActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** With the conflicting app installed, the first screen is blocked by a dialog whose uninstall opens that app's details. */
@RunWith(RobolectricTestRunner.class)
public class ConflictingAppJobTest {

	@Test
	public void theConflictingAppBlocksTheAppUntilUninstalled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo other = new PackageInfo();
		other.packageName = "fi.bralanor.android";
		// Installed before the activity is built, so the package is present while setup runs the
		// activity's creation.
		shadowOf(app.getPackageManager()).installPackage(other);

		OOBEActivity oobe = Robolectric.buildActivity(OOBEActivity.class).setup().get();

		Dialog blocking = ShadowDialog.getLatestDialog();
		assertTrue(blocking.isShowing());
		assertEquals(app.getString(R.string.removeSyveRioTitle), ((TextView) blocking.findViewById(R.id.navtitle)).getText().toString());
		// Not cancelable means Back or an outside touch cannot dismiss it, which leaves the
		// buttons.
		assertFalse(shadowOf(blocking).isCancelable());
		blocking.findViewById(R.id.secondaryBtn).performClick();
		// Read from the activity's shadow; the expected data is the package URI
		// "package:fi.bralanor.android".
		Intent details = shadowOf(oobe).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals(Uri.parse("package:fi.bralanor.android"), details.getData());
		assertFalse(blocking.isShowing());
	}
}
