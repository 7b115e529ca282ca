/*
 * Each test builds a camera's folder of media on disk, serves it from the matching camera stub,
 * and calls join. join stores that camera as a device, fakes the phone's Wi-Fi connection to its
 * network and asks the app to check for a connected camera. The test then polls for results: files
 * in the media library, matched by content signature, or copies in the app's video folder with
 * their contents or timestamps. The camera field is shared with tearDown, which stops camera
 * processing before the stub, so no transfer runs on into the next test.
 */
package com.syverio.android.mobi.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.ExifInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import camerastub.CameraStub;
import camerastub.CamlinkStub;
import camerastub.FlashAirStub;
import camerastub.GoproStub;
import camerastub.OlympusStub;
import camerastub.PentaxStub;
import camerastub.ThetaStub;
import fi.bralanor.commons.domain.MediaFileInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** The Wi-Fi camera job: joined to a known camera's network, the app downloads the stand-in's folder (Olympus, Ricoh Theta). */
@RunWith(RobolectricTestRunner.class)
public class CameraTransferTest {

	private CameraStub camera;

	@After
	public void tearDown() throws Exception {
		CameraTransfer.terminateCameraProcessing();
		if (camera != null) camera.stop();
	}

	@Test
	public void transfersTheCameraFolderIntoTheLibrary() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// storage granted: the app boots, as the home screen does before it checks for a camera
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		((SyveRioAndroid) app).finishBoot();
		File folder = Files.createTempDirectory("olympus").toFile();
		File dir = new File(folder, "100OLYMP");
		assertTrue(dir.mkdirs());
		File[] photos = { new File(dir, "P1010001.JPG"), new File(dir, "P1010002.JPG") };
		// A fixed seed gives the same pixels on every run, while photos drawn in turn from one
		// generator differ, so their signatures differ.
		Random random = new Random(10);
		for (File p : photos) {
			writePhoto(p, random);
		}
		camera = new OlympusStub(folder).start();
		join(app, "camera_url_olympus", "00:0e:31:00:00:01", "E-M1-P-00000001", CameraType.OLYMPUS_OMD_M1);
		assertInLibrary(photos);
	}

	@Test
	public void thetaVideosThatCannotBeStitchedAreMovedToStorage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		((SyveRioAndroid) app).finishBoot();
		File folder = Files.createTempDirectory("theta").toFile();
		File dir = new File(folder, "100RICOH");
		assertTrue(dir.mkdirs());
		Random random = new Random(11);
		File[] media = { new File(dir, "R0010001.JPG"), new File(dir, "R0010002.MP4"), new File(dir, "R0010003.MP4") };
		writePhoto(media[0], random);
		for (int i = 1; i < media.length; i++) {
			byte[] clip = new byte[4096];
			random.nextBytes(clip);
			Files.write(media[i].toPath(), clip);
		}
		camera = new ThetaStub(folder, 2).start();
		join(app, "camera_url_ricoh", "00:26:73:00:00:01", "THETAXS00000001.OSC", CameraType.RICOH_THETA_S);
		// Only the photo is expected in the library; the two videos are checked in the video
		// folder below.
		assertInLibrary(new File[] { media[0] });
		// the stitcher (no codec here) fails, so each original video goes to the app's video folder
		for (int i = 1; i < media.length; i++) {
			File stored = new File(SyveRioStorage.getInstance(app).getVideoDir(), media[i].getName());
			// Polls every 200 ms for at most 150 tries, about 30 seconds, the same limit
			// assertInLibrary uses per file.
			for (int t = 0; t < 150 && !stored.exists(); t++) {
				Thread.sleep(200);
			}
			assertTrue("in storage: " + stored, stored.exists());
			// Byte equality shows that the video reached storage unchanged, not re-encoded.
			assertArrayEquals(Files.readAllBytes(media[i].toPath()), Files.readAllBytes(stored.toPath()));
		}
	}

	@Test
	public void flashAirFolderWithASpaceIsTransferred() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		((SyveRioAndroid) app).finishBoot();
		File folder = Files.createTempDirectory("flashair").toFile();
		// a folder made on a computer under DCIM
		File dir = new File(folder, "Summer trip");
		assertTrue(dir.mkdirs());
		File[] photos = { new File(dir, "IMG_0001.JPG") };
		writePhoto(photos[0], new Random(12));
		camera = new FlashAirStub(folder, 3).start();
		join(app, "camera_url_flashair", "b8:6b:23:00:00:01", "flashair_b86b23000001", CameraType.FLASHAIR_V03);
		assertInLibrary(photos);
	}

	@Test
	public void casioVideoKeepsTheTimeTheCameraListsForIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		((SyveRioAndroid) app).finishBoot();
		File folder = Files.createTempDirectory("casio").toFile();
		File video = writeVideo(new File(folder, "100CASIO"), "CIMG0001.MOV");
		camera = new CamlinkStub(folder).start();
		join(app, "camera_url_casio", "00:1f:c7:00:00:01", "EX-10", CameraType.CASIO_EX_10);
		assertStoredWithItsTime(app, video);
	}

	@Test
	public void goproVideoKeepsTheTimeTheCameraListsForIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		((SyveRioAndroid) app).finishBoot();
		File folder = Files.createTempDirectory("gopro").toFile();
		File video = writeVideo(new File(folder, "100GOPRO"), "GOPR0001.MP4");
		camera = new GoproStub(folder).start();
		join(app, "camera_url_gopro", "d4:d9:19:00:00:01", "GP00000001", CameraType.GOPRO_HERO4);
		assertStoredWithItsTime(app, video);
	}

	@Test
	public void pentaxFileThatKeepsFailingIsTriedOncePerVisit() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		((SyveRioAndroid) app).finishBoot();
		File folder = Files.createTempDirectory("pentax").toFile();
		File dir = new File(folder, "100_0101");
		assertTrue(dir.mkdirs());
		File[] photos = { new File(dir, "IMGP0001.JPG"), new File(dir, "IMGP0002.JPG") };
		Random random = new Random(13);
		for (File p : photos) {
			writePhoto(p, random);
		}
		writePhoto(new File(dir, "IMGP0003.JPG"), random);
		// Incremented on the stub's request thread and read on the test thread, hence an atomic
		// counter.
		AtomicInteger asked = new AtomicInteger();
		// the camera lists IMGP0003.JPG but never sends it
		camera = new PentaxStub(folder) {
			@Override
			protected void answer(Exchange ex, String path, String query) throws IOException {
				// Only the third photo is answered with status 500 and an empty body; every other
				// path goes to the normal stub handling.
				if (path.endsWith("/IMGP0003.JPG")) {
					asked.incrementAndGet();
					send(ex, 500, "text/plain", "");
				} else {
					super.answer(ex, path, query);
				}
			}
		}.start();
		join(app, "camera_url_pentax", "00:26:73:00:00:02", "PENTAX_K-1_000002", CameraType.PENTAX_K1);
		// The two good photos must still arrive although the third keeps failing.
		assertInLibrary(photos);
		// the job looks at the camera again every 10 seconds (then for new media only); between visits it leaves the file
		Thread.sleep(15000);
		// Fifteen seconds leaves room for the first visit plus one or two later ones, so three
		// requests is the ceiling. Retrying within a single visit would exceed it.
		assertTrue("download requests: " + asked.get(), asked.get() <= 3);
	}

	/** Stores the camera's row, as adding a Wi-Fi camera does (CameraConfigureActivity), and joins its network. */
	private void join(Application app, String urlKey, String mac, String ssid, CameraType type) {
		// the setting is read when the brand's API class builds its URLs
		app.getSharedPreferences("syverio", Context.MODE_PRIVATE).edit().putString(urlKey, camera.url()).commit();
		Device d = new Device();
		d.setMac(mac);
		d.setType(4L);
		d.setBrand("Wireless Camera");
		d.setSoftApSsid(ssid);
		d.setSoftAPPassphrase("12345678");
		d.setName(type.modelDescription());
		d.setUploadKey("00000000000000000000000000000000");
		d.setCameraType(type);
		d.setAllowOTAUpdate(0);
		// A false result stops the test here instead of leaving it to time out waiting for media.
		assertTrue(SyveRioAndroidUtils.insertDevice(d));
		WifiInfo joined = ShadowWifiInfo.newInstance();
		shadowOf(joined).setSSID(ssid);
		shadowOf(joined).setBSSID(mac);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
		SyveRioAndroid.checkCameraConnected();
	}

	/**
	 * Looks up each file in the library by a signature computed from the file with a 256 * 1024
	 * size argument. It polls every 200 ms for up to 30 seconds per file. The final assert runs
	 * after the deadline, so a missing item fails with the file's name.
	 */
	private static void assertInLibrary(File[] files) throws Exception {
		for (File p : files) {
			String sig = MediaFileInfo.computeFileSignature(p.getAbsolutePath(), 256 * 1024);
			long end = System.currentTimeMillis() + 30000;
			while (SyveRioAndroid.getMediaLibrary().getMediaItem(sig) == null && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertNotNull("in library: " + p.getName(), SyveRioAndroid.getMediaLibrary().getMediaItem(sig));
		}
	}

	/** A short clip, last changed at a whole second (2016-05-01 10:20:30 GMT), as the camera lists it. */
	private static File writeVideo(File dir, String name) throws Exception {
		assertTrue(dir.mkdirs());
		File video = new File(dir, name);
		byte[] clip = new byte[4096];
		// Seeding with the name's hash gives each clip its own fixed bytes.
		new Random(name.hashCode()).nextBytes(clip);
		Files.write(video.toPath(), clip);
		// setLastModified reports false when the time is not set, and the assertion catches that.
		assertTrue(video.setLastModified(1462098030000L));
		return video;
	}

	/**
	 * After the library check, it compares the modification time of the copy in the video folder
	 * with the source file's time.
	 */
	private static void assertStoredWithItsTime(Application app, File video) throws Exception {
		assertInLibrary(new File[] { video });
		File stored = new File(SyveRioStorage.getInstance(app).getVideoDir(), video.getName());
		assertEquals(video.lastModified(), stored.lastModified());
	}

	/** A small JPEG with the EXIF make and model that a camera writes. */
	public static void writePhoto(File file, Random random) throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, random.nextInt(0x1000000));
			}
		}
		ImageIO.write(image, "jpg", file);
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "OLYMPUS CORPORATION");
		exif.setAttribute(ExifInterface.TAG_MODEL, "E-M1");
		exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2016:05:01 10:20:30");
		exif.saveAttributes();
	}
}
