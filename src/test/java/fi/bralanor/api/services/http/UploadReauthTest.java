/*
 * Starts a cloud server on a temporary folder, adds and signs in an account, queues one photo and
 * prepares an UploaderTask, then replaces the current credential's token with "expired" before
 * running the upload thread. The test passes only if the server's "files" folder ends up with
 * exactly one file whose bytes equal the photo, so the upload has to get past the rejected token.
 * tearDown stops the server only when the test got far enough to start it.
 */
package fi.bralanor.api.services.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.services.UploadJobTest;
import com.syverio.android.mobi.services.UploaderTask;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** An upload whose access token has run out: UploadThread's chunk is sent again after the reauth. */
@RunWith(RobolectricTestRunner.class)
public class UploadReauthTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServer cloud;

	@After
	public void tearDown() {
		// cloud is still null when the test fails before CloudTestServer.start returns.
		if (cloud != null) {
			cloud.stop();
		}
	}

	@Test
	public void photoSentWithAnExpiredTokenArrivesWhole() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File data = tmp.newFolder();
		cloud = CloudTestServer.start(data);
		CloudTestServer.addAccount("ed@example.com", "secret5", "Ed Fors");
		CloudTestServer.signIn("ed@example.com", "secret5");
		File photo = UploadJobTest.takeQueuedPhoto(app);
		UploaderTask uploader = new UploaderTask(new CloudTestServer.NoOtherTasks());
		uploader.initialize(app);

		// The token is replaced after sign-in and initialize, so the first request of the upload
		// goes out with it.
		SyveRioAndroid.getInstance().getApiService().getCurrentCredential().setAuthToken("expired");
		UploadJobTest.runUploadThread(uploader);

		File[] sent = new File(data, "files").listFiles();
		assertEquals(1, sent.length);
		// Comparing whole contents, not just the count, catches a chunk that was lost or written
		// twice around the retry.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(sent[0].toPath()));
	}
}
