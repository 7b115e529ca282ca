package com.syverio.android.mobi.utils;

import fi.bralanor.api.util.SyveRioApiConstants;

/**
 * App-wide constants and start-flow flags. The non-final flags are set at run time.
 */
public class SyveRioAndroidConstants {

	/** The OOBE activity is running (set by OOBEActivity, cleared by the home screen). */
	public static boolean OOBE_FLOW = false;
	/** The legacy login flow is running (set by LoginActivity). */
	public static boolean OLD_OOBE_FLOW = false;
	/** Show the OOBE to unregistered users; loaded from the "showOobeFlow" preference. */
	public static boolean SHOW_OOBE_FLOW = true;
	/** The OOBE layouts are in use for shared dialogs. */
	public static final boolean NEW_OOBE_FLOW = true;
	/** Days of cloud credit shown on the OOBE welcome; 90 unless the server says otherwise. */
	public static long OOBE_WELCOME_CREDIT = 90L;

	public static boolean CONFLICT_APP_CHECKED = false;
	public static boolean DELETE_ORIGINALS_TRASH_VIEW = false;
	public static final boolean DELETE_ORIGINALS_DEFAULT = false;
	public static final boolean DELETE_RAW_FILES_DEFAULT = false;
	public static final boolean DELETE_VIDEO_FILES_DEFAULT = false;

	/** Edge size in pixels of the thumbnails fetched from the cloud. */
	public static final int THUMB_SIZE = 320;

	/** Prices reported to analytics with a purchase. Only the yearly one (49.99) is in the code. */
	public static final Double CLOUD_SUBSCRIPTION_ANNUAL_FEE = 49.99;
	public static final Double CLOUD_SUBSCRIPTION_MONTHLY_FEE = 0.0;

	/**
	 * Reachability probe: the API's echo call. SyveRioAndroid points it at the configured API
	 * base (the same setting as the API service).
	 */
	public static String MH_ECHO_URL = SyveRioApiConstants.SYVERIO_V3_API_DEFAULT_URL + "/test/echo";
}
