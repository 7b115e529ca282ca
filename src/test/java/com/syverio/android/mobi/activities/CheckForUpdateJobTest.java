/*
 * Serves a release description from a local CloudServer and points the app's API URL at it. The
 * test then clicks the "Check for update" header in SettingsPrefActivity and polls until a
 * ManualUpdateDialog shows. Pressing the dialog's primary button must start a VIEW intent for the
 * https form of the release address. The served versionCode is always one above the installed one,
 * so the check always finds a newer release.
 */
package com.syverio.android.mobi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity.Header;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.ManualUpdateDialog;

import cloudstub.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Settings → "Check for update" finds a newer release on the (stand-in) download host and offers it. */
@RunWith(RobolectricTestRunner.class)
public class CheckForUpdateJobTest {
	private CloudServer cloud;

	@After
	public void stopCloud() {
		if (cloud != null) {
			cloud.stop();
		}
	}

	@Test
	public void aNewerReleaseIsOfferedForDownload() throws Exception {
		// This temp directory is the server's data root; files written under it are served.
		File data = Files.createTempDirectory("cloud").toFile();
		cloud = new CloudServer(data);
		// Port 0 lets the system pick a free port, which getPort reads back.
		cloud.start(0);
		String release = "127.0.0.1:" + cloud.getPort() + "/android/app.apk";
		new File(data, "android").mkdirs();
		// With an installed versionCode of 41, for example, the file offers 42.
		Files.write(new File(data, "android/apkinfo.json").toPath(), ("{\"versionName\":\"next\",\"versionCode\":"
				+ (SyveRioAndroid.versionCode + 1) + ",\"url\":\"" + release + "\"}").getBytes(StandardCharsets.UTF_8));
		Context app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the setting is in place before the settings screen is
		// built.
		app.getSharedPreferences("syverio", Context.MODE_PRIVATE).edit()
				.putString(SyveRioAndroid.PREF_API_URL, cloud.getBaseUrl()).commit();

		SettingsPrefActivity settings = Robolectric.buildActivity(SettingsPrefActivity.class).setup().get();
		ListView list = settings.getListView();
		ListAdapter headers = list.getAdapter();
		int position = 0;
		// The loop walks the headers until the checkForUpdate id; with no such header it runs past
		// the end and fails.
		while (((Header) headers.getItem(position)).id != R.id.checkForUpdate) {
			position++;
		}
		list.performItemClick(headers.getView(position, null, list), position, headers.getItemId(position));
		// There are up to 800 rounds of 20 ms, about 16 s of sleep. Each round runs the main
		// looper's queued work, then sleeps so the background check can progress.
		for (int i = 0; i < 800 && !(ShadowDialog.getLatestDialog() instanceof ManualUpdateDialog); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue("update offered (installed version " + SyveRioAndroid.versionCode + ")", offer instanceof ManualUpdateDialog);
		assertTrue(offer.isShowing());
		// The dialog's title must be the updateAvailable string.
		assertEquals(app.getString(R.string.updateAvailable), ((TextView) offer.findViewById(R.id.navtitle)).getText().toString());
		offer.findViewById(R.id.primaryBtn).performClick();
		Intent download = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(Uri.parse("https://" + release), download.getData());
	}
}
