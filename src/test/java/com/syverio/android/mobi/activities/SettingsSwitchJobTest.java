/*
 * Exercises SettingsPrefActivity through its header list the way a user taps it. The helpers find
 * a header's position by its id, build that row from the adapter and perform an item click on it.
 * The first test flips two switches and checks both the stored preference and, after pause, the
 * app's static fields. The second follows Version into the libraries screen, and the third unlocks
 * the developer entry and runs each tool in turn. NoNetwork makes every UDP socket created
 * afterwards in the JVM fail at creation, so the discovery tools fail fast.
 */
package com.syverio.android.mobi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity.Header;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.mikepenz.aboutlibraries.ui.LibsActivity;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.AppRater;
import com.syverio.android.mobi.utils.javatest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Settings: the switch rows show the stored choice, a tap flips it, and the app takes it up when the screen is left;
 * Version shows the libraries, and the developer entry, unlocked by 13 taps on in-app guidance, runs its tools.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSwitchJobTest {

	@Test
	public void tappingTheMobileDataAndGuidanceSwitchesChangesWhatTheAppUses() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("syverio", Context.MODE_PRIVATE);
		// Starts from a known stored false so the first tap has a defined state to flip; commit
		// writes synchronously before the activity reads it.
		prefs.edit().putBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", false).commit();
		ActivityController<SettingsPrefActivity> controller = Robolectric.buildActivity(SettingsPrefActivity.class).setup();
		ListView list = controller.get().getListView();

		// mobile data allowed: the row's switch is on
		Switch mobileData = tap(list, R.id.prefWifi);
		// Before the tap the switch shows on while the stored wifi-only flag is false, so this row
		// shows the inverse of ENABLE_WIFI_ONLY.
		assertTrue(mobileData.isChecked());
		// The tap stored wifi-only as true, and a freshly built row from switchOf now shows the
		// switch off.
		assertTrue(prefs.getBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", false));
		assertFalse(switchOf(list, R.id.prefWifi).isChecked());

		Switch guidance = tap(list, R.id.prefAppGuidance);
		// Guidance was shown on before the tap, and a rebuilt row shows it off afterwards.
		assertTrue(guidance.isChecked());
		assertFalse(switchOf(list, R.id.prefAppGuidance).isChecked());

		// The new values reach SyveRioAndroid only on pause: wifi-only is now true and in-app
		// guidance now false.
		controller.pause();
		assertTrue(SyveRioAndroid.getEnableWifiOnly());
		assertFalse(SyveRioAndroid.enableInAppGuidance);
	}

	@Test
	public void versionOpensTheLibrariesScreen() throws Exception {
		SettingsPrefActivity settings = Robolectric.buildActivity(SettingsPrefActivity.class).setup().get();
		click(settings.getListView(), R.id.prefAppVersion);

		Intent libraries = shadowOf(settings).getNextStartedActivity();
		assertEquals(LibsActivity.class.getName(), libraries.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(LibsActivity.class.asSubclass(Activity.class), libraries).setup().get();
		// The list id is looked up by name in the activity's package rather than through R.
		RecyclerView list = (RecyclerView) screen.findViewById(screen.getResources().getIdentifier("cardListView", "id", screen.getPackageName()));
		// Waits up to 100 rounds of 100 ms, idling the main looper so results posted back are
		// applied; fewer than two items means only the header is there.
		for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 2; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(list.getAdapter().getItemCount() > 1); // the header and the libraries found
	}

	@Test
	public void developerEntryOpensItsToolsAndEachRuns() throws Exception {
		// no network for SSDP and mDNS, as on a phone without Wi-Fi; mDNS names this machine
		System.setProperty("net.mdns.interface", "127.0.0.1");
		// Applies to every DatagramSocket created afterwards in this JVM; the factory can be set
		// only once per JVM, and a second call throws SocketException.
		DatagramSocket.setDatagramSocketImplFactory(NoNetwork::new);
		SettingsPrefActivity settings = Robolectric.buildActivity(SettingsPrefActivity.class).setup().get();
		// Thirteen taps on in-app guidance unlock the developer entry.
		for (int i = 0; i < 13; i++) {
			click(settings.getListView(), R.id.prefAppGuidance);
		}
		// Taps one to thirteen have added the entry; the fourteenth tap below must leave this
		// count unchanged.
		int rows = settings.getListView().getAdapter().getCount();
		click(settings.getListView(), R.id.prefAppGuidance);
		assertEquals("a further tap adds no second developer entry", rows, settings.getListView().getAdapter().getCount());
		click(settings.getListView(), R.id.prefAppDeveloper);

		Intent opened = shadowOf(settings).getNextStartedActivity();
		assertEquals(DeveloperPrefActivity.class.getName(), opened.getComponent().getClassName());
		DeveloperPrefActivity developer = Robolectric.buildActivity(DeveloperPrefActivity.class, opened).setup().get();
		// Runs the five tools in order. After each click, the test waits up to 300 × 100 ms (30 s)
		// for gphotoTestTask to clear, so tools never overlap; a tool that leaves no task passes
		// straight through.
		for (int tool : new int[] { R.id.testPtp, R.id.testCamera, R.id.testMDiscovery, R.id.viewDevicesWithFirmwareNum, R.id.appRater }) {
			click(developer.getListView(), tool);
			for (int i = 0; i < 300 && developer.gphotoTestTask != null; i++) {
				Thread.sleep(100);
			}
			assertNull(developer.gphotoTestTask); // a test task ran to its end
		}
		assertFalse(ShadowLog.getLogsForTag(javatest.TAG).isEmpty()); // PTP reached the gphoto2 binding
		// Exactly two: one socket each for SSDP and mDNS, and each attempt fails in create.
		assertEquals(2, NoNetwork.asked); // SSDP and mDNS got as far as their sockets
		// The firmware tool's started activity is still at the head of the queue after the later
		// clicks.
		Intent firmware = shadowOf(developer).getNextStartedActivity();
		assertEquals(ViewMobiCardsFirmwareActivity.class.getName(), firmware.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(ViewMobiCardsFirmwareActivity.class, firmware).setup().get().isFinishing());
		// The rater is the latest dialog because appRater is the last tool clicked.
		Dialog rater = ShadowDialog.getLatestDialog();
		assertTrue(rater instanceof AppRater && rater.isShowing());
	}

	/** A machine without a network: no UDP socket opens. Counts the sockets asked for. */
	static class NoNetwork extends DatagramSocketImpl {
		/**
		 * Incremented in create before the throw, so it counts attempts rather than open sockets;
		 * it is static and is not reset between tests.
		 */
		static int asked;
		/**
		 * Throwing here makes opening the socket fail with this exception.
		 */
		protected void create() throws SocketException { asked++; throw new SocketException("Network is unreachable"); }
		protected void bind(int port, InetAddress address) { }
		protected void send(DatagramPacket packet) { }
		protected int peek(InetAddress address) { return 0; }
		protected int peekData(DatagramPacket packet) { return 0; }
		protected void receive(DatagramPacket packet) { }
		protected void setTTL(byte ttl) { }
		protected byte getTTL() { return 0; }
		protected void setTimeToLive(int ttl) { }
		protected int getTimeToLive() { return 0; }
		protected void join(InetAddress group) { }
		protected void leave(InetAddress group) { }
		protected void joinGroup(SocketAddress group, NetworkInterface netIf) { }
		protected void leaveGroup(SocketAddress group, NetworkInterface netIf) { }
		protected void close() { }
		public void setOption(int optId, Object value) { }
		public Object getOption(int optId) { return null; }
	}

	/** Taps the header's row as the user does; returns the switch as it was shown before the tap. */
	private static Switch tap(ListView list, int headerId) {
		// Builds the row before clicking and returns that pre-click view; the switch must be
		// visible, so a header row without one fails here.
		Switch shown = (Switch) click(list, headerId).findViewById(R.id.checkPref);
		assertEquals(View.VISIBLE, shown.getVisibility());
		return shown;
	}

	private static View click(ListView list, int headerId) {
		int position = positionOf(list, headerId);
		// getView with no convertView builds a new row, so it reflects the adapter's state at this
		// moment.
		View row = list.getAdapter().getView(position, null, list);
		// performItemClick calls the list's item-click listener as a real tap would, with this
		// row, position and id.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		return row;
	}

	private static Switch switchOf(ListView list, int headerId) {
		return (Switch) list.getAdapter().getView(positionOf(list, headerId), null, list).findViewById(R.id.checkPref);
	}

	/**
	 * Linear scan of the headers by id where the first match wins; a missing id fails the test
	 * with AssertionError instead of returning -1.
	 */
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
