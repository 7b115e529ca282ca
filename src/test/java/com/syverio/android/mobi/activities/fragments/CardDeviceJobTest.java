/*
 * Drives a card's jobs from the settings screens against a local cloud server and a running
 * SyncTask. signedIn sets up the account and sync, activate stores a card row and registers it,
 * and manageDevices and openCard open the screens that list and show cards. Changes made on screen
 * go into the library's sync action queue. pushAsForAPaidAccount sends each queued action and then
 * deletes it, so the cloud receives them although the account is unpaid. The wizard test needs no
 * cloud: with a card marked as registered and location granted, the home screen sends the user to
 * the transfer wizard.
 */
package com.syverio.android.mobi.activities.fragments;

import static com.syverio.android.mobi.LibraryScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceActivity.Header;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.syverio.android.mobi.CloudTestServer;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.activities.MobiTransferActivity;
import com.syverio.android.mobi.activities.SettingsActivityFragments;
import com.syverio.android.mobi.activities.SettingsProCardActivity;
import com.syverio.android.mobi.dao.IDeviceDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceDao;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.domain.MobiActivation;
import com.syverio.android.mobi.services.SyncTask;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import fi.bralanor.commons.domain.ActionInfo;
import fi.bralanor.commons.domain.ApiExec;
import fi.bralanor.commons.eflib.EFLibrary;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A card's jobs from Settings "Manage devices": rename it on its screen, remove it with a long press; and the
 * transfer wizard an activated card's user is sent to.
 */
@RunWith(RobolectricTestRunner.class)
public class CardDeviceJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServer cloud;
	/**
	 * Set by signedIn and stopped in tearDown; both stay null in the wizard test, which never
	 * calls signedIn.
	 */
	private SyncTask sync;

	@After
	public void tearDown() {
		if (sync != null) {
			sync.terminate();
		}
		if (cloud != null) {
			cloud.stop();
		}
	}

	@Test
	public void renamedCardKeepsItsNameAfterTheHiresSwitchAndInTheCloud() throws Exception {
		EFLibrary library = signedIn("rn@example.com");
		activate("00-18-56-00-00-21", 4321);
		SettingsProCardActivity screen = openCard(0);
		click(screen, R.id.prefCardName);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.etName)).setText("Garden card");
		rename.findViewById(R.id.primaryBtn).performClick();
		// The new name reaches the device table asynchronously, so the test waits for the stored
		// name instead of reading it at once.
		CloudTestServer.waitFor(() -> "Garden card".equals(device("00-18-56-00-00-21").getName()));

		click(screen, R.id.hiresTransfer);
		// After the hires row is tapped, the stored name is read again and must be unchanged.
		assertEquals("Garden card", device("00-18-56-00-00-21").getName());

		pushAsForAPaidAccount(library);
		// Hands the sync task a service event, then waits for the card to show up in the library
		// with sync no longer busy.
		sync.processEvent(RuntimeEnvironment.getApplication(), new Intent("com.syverio.android.mobi.events.MobiServiceEvent"));
		CloudTestServer.waitFor(() -> library.getCard("00-18-56-00-00-21") != null && !SyncTask.isBusySync());
		assertEquals("Garden card", library.getCard("00-18-56-00-00-21").getName());
	}

	@Test
	public void removedCardLeavesTheCloudAndTheOtherStays() throws Exception {
		EFLibrary library = signedIn("rm@example.com");
		activate("00-18-56-00-00-31", 1111);
		activate("00-18-56-00-00-32", 2222);
		// Both cards must have keys in the cloud before the removal, or the null check below would
		// prove nothing.
		assertNotNull(cloud.getCardKey("00-18-56-00-00-31"));
		assertNotNull(cloud.getCardKey("00-18-56-00-00-32"));

		ListView cards = (ListView) manageDevices().findViewById(R.id.lvPairedCards);
		// The MACs are read from the adapter, because the list order decides which card sits at
		// position 0.
		String removed = ((Device) cards.getAdapter().getItem(0)).getMac();
		String kept = ((Device) cards.getAdapter().getItem(1)).getMac();
		// Calls the long-press listener for position 0 directly; idle then lets the confirmation
		// dialog appear.
		cards.getOnItemLongClickListener().onItemLongClick(cards, null, 0, 0);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.primaryBtn).performClick();
		// The list shrinks as soon as the removal is confirmed, before anything is pushed to the
		// cloud.
		assertEquals(1, cards.getAdapter().getCount());

		pushAsForAPaidAccount(library);
		// The cloud drops the removed card's key only after the queued actions are pushed; the
		// other card's key must survive.
		assertNull(cloud.getCardKey(removed));
		assertNotNull(cloud.getCardKey(kept));
	}

	@Test
	public void transferWizardOpensSearchingForTheCard() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a card activated by a user who has not signed in (SyveRioAndroidUtils.addMobiAccount)
		SyveRioAndroid.mobiCardRegistered = true;
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		// Location is both permitted and switched on before the home screen is created.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

		// Only create is run; the redirect is read from the intent that Robolectric recorded
		// during onCreate.
		EFHomeActivity home = Robolectric.buildActivity(EFHomeActivity.class).create().get();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(MobiTransferActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<MobiTransferActivity> controller = Robolectric.buildActivity(MobiTransferActivity.class, next).setup();
		MobiTransferActivity wizard = controller.get();
		assertTrue(wizard.getFragmentManager().findFragmentById(R.id.fragment_content) instanceof MobiTransferFrag);
		assertEquals(app.getString(R.string.takeSomePhotos), text(wizard.findViewById(R.id.tv_title_msg)));
		assertEquals(app.getString(R.string.transferSearching), text(wizard.findViewById(R.id.tv_sub_title_msg)));

		// back from another app, the wizard keeps its transfer screen
		Fragment shown = wizard.getFragmentManager().findFragmentById(R.id.fragment_content);
		// Runs the whole cycle of leaving and coming back; the very same fragment instance must
		// still be shown, not a new one.
		controller.pause().stop().restart().start().resume();
		assertSame(shown, wizard.getFragmentManager().findFragmentById(R.id.fragment_content));
	}

	/** A signed-in user on the cloud stand-in, whose library is attached to its synced copy. */
	private EFLibrary signedIn(String email) throws Exception {
		// Each test that calls this gets its own server in a fresh temporary folder.
		cloud = CloudTestServer.start(tmp.newFolder());
		CloudTestServer.addAccount(email, "secret7", "Card User");
		CloudTestServer.signIn(email, "secret7");
		EFLibrary library = (EFLibrary) SyveRioAndroid.getMediaLibrary();
		sync = new SyncTask(new CloudTestServer.NoOtherTasks());
		sync.initialize(RuntimeEnvironment.getApplication());
		sync.start();
		// Returns only once the library is attached and the first sync is no longer busy.
		CloudTestServer.waitFor(() -> library.isAttached() && !SyncTask.isBusySync());
		return library;
	}

	/** A card activated on the phone: its row as SyveRioAndroidUtils.addMobiAccount stores it, registered by MobiActivation. */
	private static void activate(String mac, long entropy) {
		Device card = new Device();
		card.setMac(mac);
		card.setType(Long.valueOf(5));
		card.setBrand("MOBI");
		card.setName(RuntimeEnvironment.getApplication().getString(R.string.MobiCardName));
		card.setUploadKey("00000000000000000000000000000000");
		// Allowing OTA updates is part of the row as activation stores it.
		card.setAllowOTAUpdate(1);
		assertTrue(SyveRioAndroidUtils.insertDevice(card));
		// run() is called directly, so activation finishes on the test thread; the card-key checks
		// right after activate rely on that.
		new MobiActivation(mac, entropy).run();
	}

	/** Settings "Manage devices" (its list asks for location). */
	private static SettingsActivityFragments manageDevices() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		// Location is granted before the screen is built, since the device list asks for it.
		return Robolectric.buildActivity(SettingsActivityFragments.class, new Intent().putExtra("show_devices", true)).setup().get();
	}

	/** Settings "Manage devices" -> the card at this position of the list. */
	private static SettingsProCardActivity openCard(int position) {
		SettingsActivityFragments settings = manageDevices();
		ListView cards = (ListView) settings.findViewById(R.id.lvPairedCards);
		// Passes the list itself as the clicked view; the card screen is then built from the
		// intent Robolectric recorded.
		cards.performItemClick(cards, position, position);
		Intent card = shadowOf(settings).getNextStartedActivity();
		return Robolectric.buildActivity(SettingsProCardActivity.class, card).setup().get();
	}

	/** Taps the card screen's row of this header. */
	private static void click(SettingsProCardActivity screen, int headerId) {
		ListView list = screen.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Matches headers by id, so a change in row order does not break the tests.
			if (((Header) rows.getItem(i)).id == headerId) {
				list.performItemClick(rows.getView(i, null, list), i, i);
			}
		}
		// Lets the dialog or screen that the tap opens appear before the caller looks for it.
		idle();
	}

	/** What pushUpdates hands ApiExec for each queued action of a paid account (the stand-in never pays). */
	private static void pushAsForAPaidAccount(EFLibrary library) {
		ApiExec exec = new ApiExec();
		exec.initialize(SyveRioAndroid.getInstance().getApiService(), library);
		for (ActionInfo action : library.getSyncActionDao().getActions()) {
			// Each send must succeed; the action is then deleted from the queue so a later call
			// does not send it again.
			assertTrue(exec.sendUpdate(action));
			library.getSyncActionDao().delete(action.getRowId());
		}
	}

	private static Device device(String mac) {
		// Opens a fresh DAO, reads the row and closes the DAO, so each check sees what is
		// currently stored.
		IDeviceDao dao = new SqlDeviceDao();
		dao.initialize(RuntimeEnvironment.getApplication());
		Device device = dao.getDevice(mac);
		dao.close();
		return device;
	}

	private static String text(android.view.View view) {
		// The cast assumes the view passed in is a TextView.
		return ((TextView) view).getText().toString();
	}
}
