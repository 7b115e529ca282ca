package com.syverio.android.mobi.camera;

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
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import camerastub.OlympusStub;
import fi.bralanor.commons.domain.MediaFileInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

/** The Wi-Fi camera job: joined to a known camera's network, the app downloads an Olympus stand-in's folder into the library. */
@RunWith(RobolectricTestRunner.class)
public class CameraTransferTest {

	private OlympusStub camera;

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
		Random random = new Random(10);
		for (File p : photos) {
			writePhoto(p, random);
		}
		camera = new OlympusStub(folder);
		camera.start();
		// the setting is read when OlympusApi builds its URLs
		app.getSharedPreferences("syverio", Context.MODE_PRIVATE).edit().putString("camera_url_olympus", camera.url()).commit();

		// the camera's row, as adding a Wi-Fi camera stores it (CameraConfigureActivity)
		Device d = new Device();
		d.setMac("00:0e:31:00:00:01");
		d.setType(4L);
		d.setBrand("Wireless Camera");
		d.setSoftApSsid("E-M1-P-00000001");
		d.setSoftAPPassphrase("12345678");
		d.setName("Olympus E-M1");
		d.setUploadKey("00000000000000000000000000000000");
		d.setCameraType(CameraType.OLYMPUS_OMD_M1);
		d.setAllowOTAUpdate(0);
		assertTrue(SyveRioAndroidUtils.insertDevice(d));
		// the phone is joined to the camera's network
		WifiInfo joined = ShadowWifiInfo.newInstance();
		shadowOf(joined).setSSID("E-M1-P-00000001");
		shadowOf(joined).setBSSID("00:0e:31:00:00:01");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
		SyveRioAndroid.checkCameraConnected();

		for (File p : photos) {
			String sig = MediaFileInfo.computeFileSignature(p.getAbsolutePath(), 256 * 1024);
			long end = System.currentTimeMillis() + 30000;
			while (SyveRioAndroid.getMediaLibrary().getMediaItem(sig) == null && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertNotNull("in library: " + p.getName(), SyveRioAndroid.getMediaLibrary().getMediaItem(sig));
		}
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
