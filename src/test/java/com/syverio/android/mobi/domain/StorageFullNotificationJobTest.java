/*
 * Starts the cloud test server, signs in an account, mounts external storage and registers
 * statistics for its directory that leave little free space, then builds EFHomeActivity. The
 * notification posted under id 801 must carry notifyStorageFull as its text. Firing its content
 * PendingIntent must start EFHomeActivity.
 */
package com.syverio.android.mobi.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.EFHomeActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** A signed-in user opens the app on a full phone: the status notification says so, and its tap opens home. */
@RunWith(RobolectricTestRunner.class)
public class StorageFullNotificationJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServer cloud;

	/**
	 * cloud stays null if starting the server threw.
	 */
	@After
	public void stopCloud() {
		if (cloud != null) {
			cloud.stop();
		}
	}

	@Test
	public void aFullPhoneIsNotifiedAndTheTapOpensHome() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount("fay@example.com", "secret6", "Fay");
		CloudTestServer.signIn("fay@example.com", "secret6");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100 blocks of 4 KB left: less than the 10 MB a movie needs
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 100, 100);

		// The notification is read right after setup without waiting, so it must be posted during
		// setup.
		Robolectric.buildActivity(EFHomeActivity.class).setup();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification full = shadowOf(nm).getNotification(801);
		assertNotNull("storage-full notification", full);
		assertEquals(app.getString(R.string.notifyStorageFull), shadowOf(full).getContentText().toString());
		// Cleared so the next started activity is the one the tap starts, not any started during
		// setup.
		shadowOf(app).clearNextStartedActivities();
		// send throws PendingIntent.CanceledException if the intent was cancelled.
		full.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(EFHomeActivity.class.getName(), opened.getComponent().getClassName());
	}
}
