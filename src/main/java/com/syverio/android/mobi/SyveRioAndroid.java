/*
 * Process-wide setup and shared state for the app. onCreate records screen metrics and loads
 * account and settings flags from the "syverio" preferences into static fields. It then starts
 * handler threads for messages and notifications and registers a connectivity receiver and a
 * foreground tracker. Work that needs storage waits for finishBoot: the media library setup, the
 * media and transfer managers, and the upload event processor whose StatusNotifier feeds the
 * notification managers. The API service is built lazily from the stored server settings and
 * credential, and it is dropped and rebuilt whenever the account changes. The static helpers read
 * mContext, so they need onCreate to have run first.
 */
package com.syverio.android.mobi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.birbit.android.jobqueue.JobManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.syverio.android.mobi.activities.GPlaySubscriptionActivity;
import com.syverio.android.mobi.camera.CameraTransfer;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.dao.IGPSDao;
import com.syverio.android.mobi.dao.sql.SqlGPSDao;
import com.syverio.android.mobi.domain.AppState;
import com.syverio.android.mobi.domain.CardNotificationMgr;
import com.syverio.android.mobi.domain.GpsLogger;
import com.syverio.android.mobi.domain.ImportMediaTask;
import com.syverio.android.mobi.domain.MobiTransferManager;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.services.SyncTask;
import com.syverio.android.mobi.domain.NotifyActions;
import com.syverio.android.mobi.domain.ServerNotificationMgr;
import com.syverio.android.mobi.domain.StatusNotificationMgr.TransactionStatus;
import com.syverio.android.mobi.domain.SyncUpdateTask;
import com.syverio.android.mobi.domain.SyveRioAccount;
import com.syverio.android.mobi.domain.SyveRioMixpanelAPI;
import com.syverio.android.mobi.media.CircMediaManager;
import com.syverio.android.mobi.media.MediaManager;
import com.syverio.android.mobi.services.CardHelper;
import com.syverio.android.mobi.services.SyveRioMediaService;
import com.syverio.android.mobi.utils.GpsInfo;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.Theme;

import fi.bralanor.api.SyveRioUserCredential;
import fi.bralanor.api.json.JsonSyveRioService;
import fi.bralanor.api.services.json.JsonAccountService;
import fi.bralanor.api.services.json.JsonAlbumService;
import fi.bralanor.api.services.json.JsonAuthService;
import fi.bralanor.api.services.json.JsonDownloadService;
import fi.bralanor.api.services.json.JsonFilesService;
import fi.bralanor.api.services.json.JsonFirmwareService;
import fi.bralanor.api.services.json.JsonLicensesService;
import fi.bralanor.api.services.json.JsonProfilesService;
import fi.bralanor.api.services.json.JsonPubsubService;
import fi.bralanor.api.services.json.JsonServicesService;
import fi.bralanor.api.services.json.JsonSetsService;
import fi.bralanor.api.services.json.JsonSyncService;
import fi.bralanor.api.services.json.JsonTestService;
import fi.bralanor.api.services.json.JsonTrashService;
import fi.bralanor.api.services.json.JsonUploadService;
import fi.bralanor.api.util.SyveRioApiConstants;
import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.ModelException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The application: holds the app-wide state flags (loaded from and saved to the "syverio"
 * preferences), the media library, the API service, the job manager and the analytics facade.
 */
public class SyveRioAndroid extends Application {
	/**
	 * Used both for log messages and as the tag handed to the upload event processor in
	 * finishBoot.
	 */
	private static final String TAG = "SyveRioAndroid";

	/** Settings (prefs "syverio") that point the cloud API at another server, e.g. this machine. */
	public static final String PREF_API_URL = "com.syverio.android.mobi.API_URL";
	/**
	 * Read by allocateApiService; a missing key or secret becomes an empty string.
	 */
	public static final String PREF_API_KEY = "com.syverio.android.mobi.API_KEY";
	public static final String PREF_API_SECRET = "com.syverio.android.mobi.API_SECRET";

	/**
	 * The application itself, set at the start of onCreate; every static helper that reads
	 * preferences goes through it.
	 */
	public static Context mContext;
	public static String packageName;
	public static int versionCode;
	/**
	 * Display density, 1.0 until onCreate; convertDipsToPixels multiplies by it.
	 */
	public static float SCALE = 1.0f;
	public static int mScreenWidth;
	public static int mScreenHeight;
	public static long vmSize;
	/**
	 * onCreate raises this to the larger screen side, capped at 2048. A 1080x1920 screen gives
	 * 1920 and a 1440x2560 screen gives 2048. altResSize then becomes half of it.
	 */
	public static int deviceResSize = 1024;
	public static int altResSize = 512;
	public static int galleryThumbSize = 100;
	public static int sortOrder = MediaLibrary.SORT_DESCEND;
	/**
	 * Read from the default preferences' "MediaFilter" string, 0 when that string is not a number;
	 * finishBoot passes it to the media manager.
	 */
	public static int filterMedia = 0;

	// account / start flow state
	public static boolean unregistered = true;
	public static boolean mobiCardRegistered = false;
	public static boolean transferWizState = false;
	public static boolean verifyAccount = false;
	public static boolean firstTimeUnregisteredEntry = false;
	public static boolean firstTimeLogin = false;
	public static boolean firstTimeLoginNewOOBE = false;
	public static boolean signupImportAll = false;
	/**
	 * Set by finishBoot so its setup runs at most once per process.
	 */
	public static boolean finishedBoot = false;
	public static boolean launchReported = false;
	public static boolean allImported = false;
	public static boolean x2_user = false;
	public static boolean auoneCheckComplete = false;
	public static boolean wifiCameraPurchased = false;
	public static boolean debugMode = false;
	public static boolean buffaloBuild = false;
	public static boolean minixBuild = false;
	public static boolean locale_specific = false;

	// card receiving and transfers
	public static boolean listenerEnabled = true;
	public static boolean activeListenerEnabled = true;
	public static boolean activeListening = false;
	public static boolean passiveListening = true;
	public static boolean softapActiveCheck = false;
	public static boolean autoConnect = true;
	public static boolean useScreenLock = false;
	public static boolean receiveRawFiles = false;
	public static boolean receiveVideoFiles = true;
	public static boolean xmpSidecarEnabled = false;
	public static boolean hasWirelessDevices = false;
	public static long cardDisconnectTime = 0;
	public static int mRxThreadCount = 0;
	/**
	 * Receives the listener state when toggleListener flips listenerEnabled.
	 */
	public static MasterServerThread masterThread;
	public static TransferStatus xferStatus = new TransferStatus();
	public static StatusMsg cardStatusMsg = new StatusMsg();
	public static StatusMsg uploadStatusMsg = new StatusMsg();

	// uploads and sync
	public static boolean enableWifiOnly = false;
	public static boolean pauseAllUploads = false;
	public static boolean pauseUploadImportAll = false;
	public static boolean wimaxIsMobile = true;
	public static long lastSyncTime = 0;
	public static long lastSyncTxn = 0;
	public static String syncDbPath;
	public static Long savedMediaStoreDate = 0L;
	public static final Object dbGlobalLock = new Object();
	public static final ReentrantLock guiLock = new ReentrantLock();
	public static List<Long> missingImages = new ArrayList<Long>();

	// geo tagging
	public static boolean allowGpsTagging = true;
	public static boolean gpsTagEnable = false;
	public static boolean geoBatterySave = true;
	/**
	 * Three days in milliseconds, 259,200,000, which fits in an int. It is used as both the before
	 * and the after window when looking up GPS fixes. A stored "geoTimeRange" replaces it in
	 * updatePreferences.
	 */
	public static int geoTimeRange = 3 * 24 * 60 * 60 * 1000;
	public static int minGpsDistance = 100;

	// in-app guidance
	public static boolean enableInAppGuidance = true;
	public static boolean inAppGuidanceAddAlbumShown = false;
	public static boolean inAppGuidanceAddEventName = false;
	public static boolean inAppGuidanceAddPhotosShown = false;
	public static boolean inAppGuidanceAddTagShown = false;
	public static boolean inAppGuidanceDisableTemp = false;
	public static boolean inAppGuidancePopUpWebView = false;
	public static boolean inAppGuidanceSelectEvent = false;
	public static boolean inAppGuidanceShareAlbumShown = false;

	public static boolean fullScreenMode = false;
	/**
	 * Created in onCreate; reportLaunch sends the launch event through it.
	 */
	public static SyveRioMixpanelAPI mixPanel;
	public static Theme theme = new Theme();
	public static AppState appState;
	public static NotifyActions notifyActions;
	public static ServerNotificationMgr serverNotifyMgr;
	/**
	 * Registered in onCreate for the local "MobiServerStatus" broadcast.
	 */
	public static ConnectivityStatusReceiver mConnStatusReceiver = new ConnectivityStatusReceiver();
	public static HandlerThread mMessageThread;
	public static ImportMediaTask importMediaTask;
	/**
	 * Attached to the camera-check thread and to each push/pull task: their uncaught failures are
	 * logged with the thread name, and the thread then ends.
	 */
	public static Thread.UncaughtExceptionHandler genExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Log.e(TAG, "Uncaught exception in " + thread.getName(), ex);
		}
	};

	/**
	 * Null before onCreate; isLoginUser and isLoggedIn then return false.
	 */
	private static SyveRioAndroid instance;
	/**
	 * Built on first use by getApiService; setCurrentAccount sets it to null so the next call
	 * rebuilds it with the new credential.
	 */
	private static JsonSyveRioService apiService;
	private static JobManager jobManager;
	/**
	 * Null until finishBoot creates it; StatusNotifier calls it.
	 */
	private static MobiTransferManager transferManager;
	private static MediaManager mediaManager;
	private static GpsLogger gpsLogger;
	private static Long userId;
	private static boolean terminating = false;
	private static int cachedImageCount = 0;
	private static int cardUploadCount = 0;
	/**
	 * Bound to the main looper, so the runnables that doPushPull delays run on the main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * 0 when no login is stored, 1 when a login has no password, and 2 when both are stored;
	 * unregistered is kept equal to loginState != 2.
	 */
	private int loginState = 0;
	/**
	 * Number of activities between onStart and onStop, kept by ForegroundTracker.
	 */
	private int startedActivities = 0;
	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else, because loadState, getMediaLibrary and the static helpers read
		// instance and mContext.
		instance = this;
		mContext = this;
		packageName = getPackageName();
		// If the package lookup fails, versionCode is 0, and that is the value reportLaunch sends.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
			versionCode = 0;
		}
		Iconify.with(new IoniconsModule());

		DisplayMetrics dm = getResources().getDisplayMetrics();
		SCALE = dm.density;
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		vmSize = Runtime.getRuntime().maxMemory();
		// Takes the larger screen side, keeps it at least the default of 1024, and caps it at
		// 2048.
		deviceResSize = Math.min(2048, Math.max(deviceResSize, Math.max(mScreenWidth, mScreenHeight)));
		altResSize = deviceResSize / 2;

		// loadState runs before the settings load and before finishBoot because it sets
		// syncDbPath, which getMediaLibrary reads.
		loadState();
		updatePreferences(this);
		// the phone's MAC, which the upload rows the app queues carry
		getSharedPreferences("syverio", MODE_PRIVATE).edit()
				.putString("storedMac", SyveRioAndroidUtils.getMacAddressOfAndroidDevice(this)).apply();

		// Each HandlerThread is started before its looper is used; getLooper on an unstarted
		// thread returns null.
		mMessageThread = new HandlerThread("SyveRioMessages");
		mMessageThread.start();
		HandlerThread notifyThread = new HandlerThread("SyveRioNotify");
		notifyThread.start();
		notifyActions = new NotifyActions();
		// Notification actions are posted on the dedicated notify thread and sent through local
		// broadcasts.
		notifyActions.initialize(new Handler(notifyThread.getLooper()), LocalBroadcastManager.getInstance(this));

		LocalBroadcastManager.getInstance(this).registerReceiver(mConnStatusReceiver,
				new IntentFilter("com.syverio.android.mobi.events.MobiServerStatus"));

		appState = new AppState(this);
		serverNotifyMgr = new ServerNotificationMgr(this);
		mixPanel = new SyveRioMixpanelAPI();

		// From here on, activity starts and stops drive the foreground and background broadcasts.
		registerActivityLifecycleCallbacks(new ForegroundTracker());
	}

	@Override
	public void onTerminate() {
		// Only sets the flag read by isTerminating; Android calls onTerminate only in emulated
		// process environments.
		terminating = true;
		super.onTerminate();
	}

	/** Loads the start-flow flags from the "syverio" preferences. */
	private void loadState() {
		SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
		String login = prefs.getString("login", "");
		String password = prefs.getString("password", "");
		// For example, a stored login with an empty password gives 1; an empty login gives 0
		// whatever the password is.
		loginState = login.length() == 0 ? 0 : (password.length() == 0 ? 1 : 2);
		unregistered = loginState != 2;
		mobiCardRegistered = prefs.getBoolean("mobiDeviceAdded", false);
		transferWizState = prefs.getBoolean("com.syverio.android.mobi.transferWizState", false);
		SyveRioAndroidConstants.SHOW_OOBE_FLOW = prefs.getBoolean("showOobeFlow", true);
		// True when signed in and the stored re-check time has passed. A missing key reads as 0,
		// so it is true; setCurrentAccount stores now plus one day, so it stays false for a day.
		verifyAccount = !unregistered && prefs.getLong("last_verified", 0) < System.currentTimeMillis();
		allImported = prefs.getBoolean("allPhotosImported", false);
		wifiCameraPurchased = prefs.getBoolean("wifi_camera_purchased", false);
		// The configured server, or the default one, plus "/test/echo"; allocateApiService
		// recomputes it the same way.
		SyveRioAndroidConstants.MH_ECHO_URL = prefs.getString(PREF_API_URL, SyveRioApiConstants.SYVERIO_V3_API_DEFAULT_URL) + "/test/echo";
		// the synced copy of the cloud library; SyncTask downloads the next one beside it as my.db1
		syncDbPath = SyveRioStorage.getInstance(this).getDatabaseDir() + "my.db";
		// A stored 0 means no user, kept as null.
		long uid = prefs.getLong("user_id", 0);
		userId = uid != 0 ? Long.valueOf(uid) : null;
	}

	/** Reloads the user settings kept in the "syverio" and default preferences. */
	private static final double GB = 1024.0 * 1024 * 1024;

	/**
	 * Static, so any screen that edits settings can reload these fields with its own Context.
	 */
	public static void updatePreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("syverio", MODE_PRIVATE);
		enableWifiOnly = prefs.getBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", false);
		pauseAllUploads = prefs.getBoolean("com.syverio.android.mobi.ENABLE_PAUSE_ALL", false);
		pauseUploadImportAll = prefs.getBoolean("com.syverio.android.mobi.PAUSE_UPLOADS_IMPORT_ALL", false);
		receiveRawFiles = prefs.getBoolean("com.syverio.android.mobi.ENABLE_Receive_Raw", false);
		xmpSidecarEnabled = prefs.getBoolean("com.syverio.android.mobi.events.ENABLE_XMP_SIDECAR", false);
		enableInAppGuidance = prefs.getBoolean("com.syverio.android.mobi.ENABLE_In_App_Guidance", true);
		fullScreenMode = prefs.getBoolean("enable_trade_show_mode", false);
		inAppGuidanceAddAlbumShown = prefs.getBoolean("com.syverio.android.mobi.APP_GUIDANCE_ADD_ALBUM", false);
		inAppGuidanceAddEventName = prefs.getBoolean("com.syverio.android.mobi.APP_GUIDANCE_ADD_EVENT_NAME", false);
		inAppGuidanceAddPhotosShown = prefs.getBoolean("com.syverio.android.mobi.APP_GUIDANCE_ADD_PHOTOS", false);
		inAppGuidancePopUpWebView = prefs.getBoolean("com.syverio.android.mobi.APP_GUIDANCE_POP_UP_WEB", false);
		inAppGuidanceSelectEvent = prefs.getBoolean("com.syverio.android.mobi.APP_GUIDANCE_SELECT_EVENT", false);
		inAppGuidanceShareAlbumShown = prefs.getBoolean("com.syverio.android.mobi.APP_GUIDANCE_SHARE_ALBUM", false);
		inAppGuidanceDisableTemp = prefs.getBoolean("com.syverio.android.mobi.APP_GUIDANCE_TEMPORARY", false);
		// These three use their current values as defaults, so a missing key keeps what is already
		// set.
		gpsTagEnable = prefs.getBoolean("gpsTagEnable", gpsTagEnable);
		geoBatterySave = prefs.getBoolean("geoBatterySave", geoBatterySave);
		geoTimeRange = prefs.getInt("geoTimeRange", geoTimeRange);
		// the storage screen's cache size, in GB, is the limit SyncTask trims the media cache to
		SyncTask.maxMedia = prefs.getFloat("storageCacheSize", (float) (SyncTask.maxMedia / GB)) * GB;
		// The stored value is in gigabytes and maxMedia is in bytes, so a stored 2.0 gives 2 ×
		// 1,073,741,824 = 2,147,483,648. With no stored value the current maxMedia is converted to
		// gigabytes and back.
		try {
			SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The default is the current filter as text, so a missing key keeps it; a non-numeric
			// value resets it to 0.
			filterMedia = Integer.parseInt(defPrefs.getString("MediaFilter", String.valueOf(filterMedia)));
		} catch (NumberFormatException e) {
			filterMedia = 0;
		}
	}

	/**
	 * Null before onCreate runs.
	 */
	public static SyveRioAndroid getInstance() {
		return instance;
	}

	/** Work that needs storage access: runs once the storage permissions are granted. */
	public void finishBoot() {
		if (finishedBoot) {
			return;
		}
		finishedBoot = true;
		// Configures the shared library with its listener and storage before the storage and
		// managers below are set up.
		getMediaLibrary();
		SyveRioStorage.getInstance(this).initAppStorage();
		mediaManager = new CircMediaManager(this);
		mediaManager.setFilter(filterMedia);
		// transferManager is created before the event processor so StatusNotifier's calls to it
		// find it set.
		transferManager = new MobiTransferManager();
		transferManager.init(this);
		// Connects the receiver and uploader status events to StatusNotifier.
		new SyveRioUploadEventProcessor(new StatusNotifier(this), TAG).enableEvents(this);
		checkWirelessDevices();
		startMediaService();
	}

	/**
	 * The library returned by EFLibrary is configured once, on the first call that finds it
	 * without a media listener. On ModelException the error is logged and null is returned, so
	 * callers get null instead of an exception.
	 */
	public static MediaLibrary getMediaLibrary() {
		try {
			MediaLibrary library = EFLibrary.getInstance(mContext);
			// A missing listener marks a library not yet configured, so later calls do not reset
			// its storage or sync database.
			if (library.getMediaListener() == null) {
				// the app hands the library its listener (the notify broadcasts) and its storage
				library.setMediaListener(notifyActions);
				library.setMediaStorage(SyveRioStorage.getInstance(mContext));
				// the last synced database, as SyncTask left it
				if (syncDbPath != null && new File(syncDbPath).exists()) {
					library.setSyncDb(syncDbPath);
				}
			}
			return library;
		} catch (ModelException e) {
			Log.e(TAG, "Media library unavailable: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the same object as getMediaLibrary.
	 */
	public static MediaLibrary getCircLibrary() {
		return getMediaLibrary();
	}

	public static MediaManager getMediaManager() {
		return mediaManager;
	}

	public static MobiTransferManager getTransferManager() {
		return transferManager;
	}

	public static NotifyActions getNotifyActions() {
		return notifyActions;
	}

	// ------------------------------------------------------------------ API service

	/** A new API service over the configured server, with no credential. */
	public static JsonSyveRioService allocateApiService() {
		// The preferences are read on every call, so server changes take effect on the next
		// allocation.
		SharedPreferences prefs = mContext.getSharedPreferences("syverio", MODE_PRIVATE);
		String apiUrl = prefs.getString(PREF_API_URL, SyveRioApiConstants.SYVERIO_V3_API_DEFAULT_URL);
		SyveRioAndroidConstants.MH_ECHO_URL = apiUrl + "/test/echo";
		Map<String, String> options = new HashMap<String, String>();
		options.put(SyveRioApiConstants.SYVERIO_API_URL, apiUrl);
		options.put(SyveRioApiConstants.SYVERIO_API_OAUTH_URL, apiRoot(apiUrl) + "/oauth/access_token");
		// With no configured URL, no bulk URL is passed and the service uses whatever it defaults
		// to.
		if (prefs.contains(PREF_API_URL)) {
			// a configured server serves the bulk calls too
			options.put(SyveRioApiConstants.SYVERIO_API_BULK_URL, apiUrl);
		}
		options.put(SyveRioApiConstants.SYVERIO_API_KEY, prefs.getString(PREF_API_KEY, ""));
		options.put(SyveRioApiConstants.SYVERIO_API_SECRET, prefs.getString(PREF_API_SECRET, ""));
		options.put(SyveRioApiConstants.SYVERIO_LOCALE, Locale.getDefault().toString());
		options.put(SyveRioApiConstants.SYVERIO_CLIENT_VERSION, SyveRioAndroidVer.version);
		JsonSyveRioService service = new JsonSyveRioService(new JsonAccountService(), new JsonAuthService(),
				new JsonDownloadService(), new JsonFilesService(), new JsonFirmwareService(), new JsonLicensesService(),
				new JsonProfilesService(), new JsonPubsubService(), new JsonServicesService(), new JsonSetsService(),
				new JsonSyncService(), new JsonTestService(), new JsonTrashService(), new JsonUploadService(),
				new JsonAlbumService());
		// Returned only after initialize has been given the options.
		service.initialize(options);
		return service;
	}

	/** The API base without its version path ("https://host/3" gives "https://host"). */
	public static String apiRoot(String apiUrl) {
		int slash = apiUrl.lastIndexOf('/');
		return slash > apiUrl.indexOf("//") + 1 ? apiUrl.substring(0, slash) : apiUrl;
	}

	/** The shared API service, signed in with the stored account when there is one. */
	public synchronized JsonSyveRioService getApiService() {
		if (apiService == null) {
			apiService = allocateApiService();
			// The MAC that onCreate stored under "storedMac".
			apiService.setDeviceMACAddress(getSharedPreferences("syverio", MODE_PRIVATE).getString("storedMac", null));
			SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
			String login = prefs.getString("login", "");
			if (login.length() > 0) {
				// The stored tokens are attached as they are; either may be null if none was
				// saved.
				SyveRioUserCredential cred = getUserCred(login, prefs.getString("password", ""));
				cred.setAuthToken(prefs.getString("access_token", null));
				cred.setRefreshToken(prefs.getString("refresh_token", null));
				apiService.addCredential(cred, true);
			} else {
				// signed out: a current credential with no password, as BaseActivity makes one
				apiService.addCredential(getUserCred(login, ""), true);
			}
		}
		return apiService;
	}

	public SyveRioUserCredential getUserCred(String login, String password) {
		return new SyveRioUserCredential(login, password);
	}

	/**
	 * Stores a signed-in account (tokens, user, password) and marks the app registered. A null
	 * account signs out.
	 */
	public void setCurrentAccount(SyveRioAccount account, String password) {
		// Uses the same preferences object before and after the edits, so the later password check
		// sees the committed values.
		SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Signing out clears the stored account, resets the in-memory state and drops the service,
		// so the next getApiService builds a signed-out one.
		if (account == null) {
			edit.remove("login");
			edit.remove("password");
			edit.remove("access_token");
			edit.remove("refresh_token");
			edit.remove("user_id");
			edit.commit();
			userId = null;
			loginState = 0;
			unregistered = true;
			if (apiService != null) {
				apiService.removeAllAuthTokens();
			}
			apiService = null;
			return;
		}
		// Falls back to the stored login when the account carries no email.
		String login = prefs.getString("login", "");
		if (account.user != null) {
			if (account.user.getEmail() != null) {
				login = account.user.getEmail();
			}
			if (account.user.getId() != null) {
				// The id is kept both in memory and in preferences, where loadState reads it back
				// on the next start.
				setUserId(account.user.getId());
				edit.putLong("user_id", account.user.getId());
			}
			if (account.user.getPremiumExpires() != null) {
				// Stored as given; expiration() and the checks below treat it as epoch seconds.
				edit.putLong("expiration", account.user.getPremiumExpires());
			}
		}
		edit.putString("login", login);
		// A null password keeps the stored one.
		if (password != null) {
			edit.putString("password", password);
		}
		// Tokens are saved only from an access token without an error; otherwise the previous
		// tokens stay.
		if (account.accessToken != null && !account.accessToken.hasError()) {
			edit.putString("access_token", account.accessToken.getAccessToken());
			edit.putString("refresh_token", account.accessToken.getRefreshToken());
		}
		// Pushes the next account check one day ahead, so verifyAccount stays false on starts
		// within that day.
		edit.putLong("last_verified", System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
		// Committed synchronously before loginState is worked out, because that step reads the
		// stored password back.
		edit.commit();
		// For example, an account with an email but no password, and none stored, gives 1, which
		// leaves the app unregistered.
		loginState = (login.length() > 0 && prefs.getString("password", "").length() > 0) ? 2 : 1;
		unregistered = loginState != 2;
		// Discards the old service so the rebuild below picks up the new login and tokens.
		apiService = null;
		getApiService();
	}

	public int getLoginState() {
		return loginState;
	}

	public void setLoginState(int state) {
		loginState = state;
		// Keeps unregistered in step with the state, the same way loadState does.
		unregistered = state != 2;
	}

	/** A login is stored, whether or not its sign-in has completed. */
	public static boolean isLoginUser() {
		return instance != null && instance.loginState >= 1;
	}

	/** Signed in with a complete account. */
	public static boolean isLoggedIn() {
		return instance != null && instance.loginState == 2;
	}

	public static String getLoginEmail() {
		// Empty string when no login is stored.
		return mContext.getSharedPreferences("syverio", MODE_PRIVATE).getString("login", "");
	}

	public static Long getUserId_2() {
		return userId;
	}

	public static void setUserId(Long id) {
		userId = id;
	}

	/** The account must be checked with the server again on the next start of the home screen. */
	public static void reverifyAccount() {
		// A stored 0 makes loadState set verifyAccount on the next start when a complete login is
		// stored.
		verifyAccount = true;
		SharedPreferences.Editor edit = mContext.getSharedPreferences("syverio", MODE_PRIVATE).edit();
		edit.putLong("last_verified", 0L);
		edit.commit();
	}

	// ------------------------------------------------------------------ subscription

	/** Subscription expiry in epoch seconds, 0 when none is stored. */
	private static long expiration() {
		return mContext.getSharedPreferences("syverio", MODE_PRIVATE).getLong("expiration", 0);
	}

	public static boolean isExpired() {
		// The stored value is in seconds, so it is multiplied to milliseconds; an expiry of 0
		// (none stored) counts as expired.
		return expiration() * 1000L <= System.currentTimeMillis();
	}

	public static boolean isMember() {
		return !unregistered && !isExpired();
	}

	/** Whole days since the subscription expired (negative while it runs). */
	public static int daysExpired() {
		// Integer division truncates toward zero. An expiry 36 hours ago gives 129,600 / 86,400 =
		// 1; an expiry 36 hours ahead gives -1; anything within a day on either side gives 0.
		return (int) ((System.currentTimeMillis() / 1000L - expiration()) / (24 * 60 * 60));
	}

	public static int daysTilSubscriptionExpires() {
		// An expiry 36 hours ahead gives 1.
		return -daysExpired();
	}

	/** The server refused a call because the account has expired. */
	public void accountExpired() {
		long now = System.currentTimeMillis() / 1000L;
		// Only moves the expiry back to now, never forward; afterwards isExpired is true.
		if (expiration() > now) {
			SharedPreferences.Editor edit = getSharedPreferences("syverio", MODE_PRIVATE).edit();
			edit.putLong("expiration", now);
			edit.commit();
		}
	}

	public static boolean isAmazon() {
		// The installer name is null for apps not installed through a store, which gives false.
		String installer = mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
		return installer != null && installer.startsWith("com.amazon");
	}

	public static Intent membershipStoreIntent(Context context) {
		return new Intent(context, GPlaySubscriptionActivity.class);
	}

	// ------------------------------------------------------------------ services

	public static void startMediaService() {
		mContext.startService(new Intent(mContext, SyveRioMediaService.class));
	}

	/**
	 * Created on first use with one to three consumers; synchronized so concurrent first calls
	 * share one instance.
	 */
	public static synchronized JobManager getJobManager() {
		if (jobManager == null) {
			jobManager = new JobManager(new com.birbit.android.jobqueue.config.Configuration.Builder(mContext)
					.minConsumerCount(1).maxConsumerCount(3).build());
		}
		return jobManager;
	}

	public static MasterServerThread getMasterThread() {
		return masterThread;
	}

	public static void setMasterThread(MasterServerThread thread) {
		masterThread = thread;
	}

	/** Starts the download from the Wi-Fi camera the phone is joined to, if it is a known one. */
	public static void startCameraProcessing() {
		// Returns quietly when Wi-Fi service or connection info is unavailable.
		WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm == null) {
			return;
		}
		WifiInfo info = wm.getConnectionInfo();
		if (info == null) {
			return;
		}
		// A null type means the network is not a recognised camera, and nothing is started.
		CameraType type = CameraTransfer.determineCameraType(info.getSSID(), info.getBSSID());
		if (type != null) {
			CameraTransfer.processCamera(type);
		}
	}

	public static void checkCameraConnected() {
		// The lookup and the camera processing run on their own thread, not the caller's, and
		// failures are only logged.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				startCameraProcessing();
			}
		}, "CameraCheck");
		t.setUncaughtExceptionHandler(genExceptionHandler);
		t.start();
	}

	/** Cameras (4) and FlashAir cards (7) are the wireless devices the home screen warns about. */
	public static void checkWirelessDevices() {
		hasWirelessDevices = !CardHelper.getCardDevices(4).isEmpty() || !CardHelper.getCardDevices(7).isEmpty();
	}

	public static void enableActiveListening(boolean enable) {
		// The flag is set before the broadcast, so receivers read the new value.
		activeListening = enable;
		Intent i = new Intent(enable ? "com.syverio.android.mobi.events.MobiStartActiveListening"
				: "com.syverio.android.mobi.events.MobiStopActiveListening");
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
	}

	public static void resetSoftAPActiveCheck() {
		softapActiveCheck = false;
	}

	public void toggleListener() {
		listenerEnabled = !listenerEnabled;
		// Without a master thread only the flag changes.
		if (masterThread != null) {
			masterThread.setListening(listenerEnabled);
		}
	}

	/** Pushes the queued library changes to the cloud after delayMs, then pulls. */
	public static void doPushPull(int delayMs) {
		// After the delay the main thread only starts the task; the push and pull run on the
		// task's own thread.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doPushPullUpdates();
			}
		}, delayMs);
	}

	public static void doPushPullUpdates() {
		// Nothing is pushed or pulled while not signed in.
		if (unregistered) {
			return;
		}
		SyncUpdateTask task = new SyncUpdateTask();
		// Needs instance set, since the API service is obtained through it.
		task.initialize(instance.getApiService(), getMediaLibrary());
		task.setUncaughtExceptionHandler(genExceptionHandler);
		task.start();
	}

	public static void setSyncTime(long time) {
		lastSyncTime = time;
		SharedPreferences.Editor edit = mContext.getSharedPreferences("syverio", MODE_PRIVATE).edit();
		edit.putLong("com.syverio.android.mobi.lastSyncInMillis", time);
		// apply writes the preference in the background, while lastSyncTime changes at once.
		edit.apply();
	}

	/** Periodic cleanup: drops GPS log entries older than the retention period. */
	public void doHousekeeping() {
		// The default retention is three days in milliseconds; log entries older than now minus
		// the retention are removed.
		int retention = getSharedPreferences("syverio", MODE_PRIVATE).getInt("geoDataRetention", 3 * 24 * 60 * 60 * 1000);
		IGPSDao dao = new SqlGPSDao();
		dao.initialize(this);
		try {
			((SqlGPSDao) dao).truncateDate(System.currentTimeMillis() - retention);
		} finally {
			dao.close();
		}
	}

	public void reportLaunch() {
		launchReported = true;
		// Sends the launch with the current registration state and the versionCode read in
		// onCreate.
		mixPanel.trackAppLaunch(unregistered ? "unregistered" : "registered", versionCode, null);
	}

	public synchronized Tracker getDefaultTracker() {
		// Created once, on first use, under this object's lock.
		if (mTracker == null) {
			// The code carries no tracking id; hits go nowhere until one is configured.
			mTracker = GoogleAnalytics.getInstance(this).newTracker("");
		}
		return mTracker;
	}

	public static boolean isTerminating() {
		return terminating;
	}

	// ------------------------------------------------------------------ settings

	public static boolean getEnableWifiOnly() {
		return enableWifiOnly;
	}

	public static boolean getPauseAllUploads() {
		return pauseAllUploads;
	}

	public static boolean getAutoCameraUploads() {
		// Defaults to true when the setting was never saved.
		return mContext.getSharedPreferences("syverio", MODE_PRIVATE).getBoolean("com.syverio.android.mobi.ENABLE_PHONE_CAMERA_IMPORT", true);
	}

	public static boolean getEnableRawFiles() {
		return receiveRawFiles;
	}

	public static boolean deleteRawEnabled() {
		return mContext.getSharedPreferences("syverio", MODE_PRIVATE).getBoolean("deleteRawFiles",
				SyveRioAndroidConstants.DELETE_RAW_FILES_DEFAULT);
	}

	public static boolean deleteVideoEnabled() {
		return mContext.getSharedPreferences("syverio", MODE_PRIVATE).getBoolean("deleteVideoFiles",
				SyveRioAndroidConstants.DELETE_VIDEO_FILES_DEFAULT);
	}

	/** Originals are optimized away (deleted once in the cloud) when the user chose so. */
	public static boolean optimizeOrig() {
		return mContext.getSharedPreferences("syverio", MODE_PRIVATE).getBoolean("deleteOriginals",
				SyveRioAndroidConstants.DELETE_ORIGINALS_DEFAULT);
	}

	public static int minSpacePercentage() {
		return 10;
	}

	public static boolean getGpsEnable() {
		// Both the global permission flag and the user setting must be on.
		return allowGpsTagging && gpsTagEnable;
	}

	public static GpsLogger getGpsLogger() {
		return gpsLogger;
	}

	public static void setGpsLogger(GpsLogger logger) {
		gpsLogger = logger;
	}

	/** The logged phone position closest to the given UTC time, or null. */
	public GpsInfo getGpsTagging(long time) {
		// Asks for fixes within geoTimeRange before and after the given time, then keeps the one
		// with the smallest time difference. For time 1000 with fixes at 900 and 1150, 900 wins
		// (100 < 150). On a tie the earlier fix in the list is kept. No fixes gives null, and the
		// DAO is closed whichever way the method exits.
		IGPSDao dao = new SqlGPSDao();
		dao.initialize(this);
		try {
			List<GpsInfo> fixes = dao.getFix(time, -1, geoTimeRange, geoTimeRange);
			GpsInfo best = null;
			if (fixes != null) {
				for (GpsInfo g : fixes) {
					if (best == null || Math.abs(g.time - time) < Math.abs(best.time - time)) {
						best = g;
					}
				}
			}
			return best;
		} finally {
			dao.close();
		}
	}

	// ------------------------------------------------------------------ helpers

	public static boolean isSdcardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isTablet() {
		// Both large and extra-large screen sizes count as tablets.
		return (mContext.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int convertDipsToPixels(int dips) {
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 10 dips at
		// density 2.625 is 26.25 + 0.5 = 26.75, which gives 26.
		return (int) (dips * SCALE + 0.5f);
	}

	public static int getDeviceResSize() {
		return deviceResSize;
	}

	/**
	 * Returns the int altResSize widened to float.
	 */
	public static float getAltResSize() {
		return altResSize;
	}

	public static void incrementCachedImageCount() {
		cachedImageCount++;
	}

	public static synchronized void incrementCardUploadCount(boolean successful) {
		// Only successful uploads are counted, under the class lock.
		if (successful) {
			cardUploadCount++;
		}
	}

	public static int getCardTransferId() {
		return MobiTransferManager.getNextId();
	}

	public static String determineUserAgentHeader() {
		// For example "Syverio Android/<version> (Android <release>; <model>)".
		return "Syverio Android/" + SyveRioAndroidVer.version + " (Android " + Build.VERSION.RELEASE + "; "
				+ Build.MODEL + ")";
	}

	/**
	 * Counts started activities and tells the media service when the app comes to the
	 * foreground (first activity started) or goes to the background (last one stopped).
	 */
	private class ForegroundTracker implements ActivityLifecycleCallbacks {
		@Override
		public void onActivityStarted(Activity activity) {
			// The post-increment compares the old count, so only the 0-to-1 step sends the
			// foreground event. Android starts the next activity before it stops the previous one,
			// so switching between activities keeps the count above 0.
			if (startedActivities++ == 0) {
				LocalBroadcastManager.getInstance(SyveRioAndroid.this).sendBroadcast(
						new Intent("com.syverio.android.mobi.events.MobiAppForeground"));
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// The pre-decrement compares the new count, so only the step down to 0 sends the
			// background event. For example, A starts (1, foreground), B starts (2), A stops (1),
			// B stops (0, background).
			if (--startedActivities == 0) {
				LocalBroadcastManager.getInstance(SyveRioAndroid.this).sendBroadcast(
						new Intent("com.syverio.android.mobi.events.MobiAppBackground"));
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	/**
	 * Feeds the card notification, the upload notification and the transfer manager from the
	 * receiver's and the uploader's status broadcasts.
	 */
	private static class StatusNotifier implements IUploadEventCallbacks {
		/**
		 * One card notification manager, created with the notifier.
		 */
		private final CardNotificationMgr cardNotifyMgr;

		StatusNotifier(Context context) {
			cardNotifyMgr = new CardNotificationMgr(context);
		}

		public void onReceiverServiceStartUpload(RxUploadInfo info) {
			// The stage is written into the info before it is passed on, so both the notification
			// and the transfer manager see the current stage.
			info.transactionStatus = TransactionStatus.TransactionBegin;
			cardNotifyMgr.notifyTransactionStart(info);
			transferManager.mobiConnected();
		}

		public void onReceiverServiceProgressUpload(RxUploadInfo info) {
			info.transactionStatus = TransactionStatus.TransactionProgress;
			cardNotifyMgr.processUpdate(info);
			transferManager.mobiReceiveUpdate(info);
		}

		public void onReceiverServiceFinishUpload(RxUploadInfo info) {
			info.transactionStatus = TransactionStatus.TransactionEnd;
			cardNotifyMgr.notifyTransactionFinish(info);
			transferManager.mobiReceiveComplete(info);
		}

		public void onReceiverServiceUploadSessionComplete() {
			cardNotifyMgr.notifySessionComplete();
			// The end of a receive session also tells the transfer manager the card disconnected.
			transferManager.mobiDisconnect();
		}

		public void onUploaderServiceUploadSessionStart(int size) {
			// Uploader events go to the server notification manager that onCreate created; the
			// transfer manager is not told.
			serverNotifyMgr.notifySessionStart(size);
		}

		public void onUploaderServiceStartUpload(RxUploadInfo info) {
			info.transactionStatus = TransactionStatus.TransactionBegin;
			serverNotifyMgr.notifyTransactionStart(info);
		}

		public void onUploaderServiceProgressUpload(RxUploadInfo info) {
			info.transactionStatus = TransactionStatus.TransactionProgress;
			serverNotifyMgr.processUpdate(info);
		}

		public void onUploaderServiceFinishUpload(RxUploadInfo info) {
			info.transactionStatus = TransactionStatus.TransactionEnd;
			serverNotifyMgr.notifyTransactionFinish(info);
		}

		public void onUploaderServiceUploadSessionComplete(int total) {
			serverNotifyMgr.notifySessionComplete();
		}

		/**
		 * The remaining callbacks are deliberately left empty, so those events do nothing here.
		 */
		public void onMediaQueued() {
		}

		public void onCardAvailable(int status, String tag) {
		}

		public void onCardGone() {
		}

		public void onReceiverServiceStart() {
		}

		public void onReceiverServiceStop() {
		}

		public void onReceiverServiceError() {
		}

		public void onReceiverServiceStartBody(RxUploadInfo info) {
		}

		public void onReceiverServiceAltImageComplete(RxUploadInfo info) {
		}

		public void onReceiverServiceInterruptedUpload(RxUploadInfo info) {
		}

		public void onUploaderServiceStart() {
		}

		public void onUploaderServiceStop() {
		}

		public void onUploaderServiceError() {
		}

		public void onUploaderServiceInterruptedUpload(RxUploadInfo info) {
		}
	}
}
