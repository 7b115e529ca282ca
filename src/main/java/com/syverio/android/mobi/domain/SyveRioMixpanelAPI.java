/*
 * Routes app analytics events to Firebase Analytics, a Google Analytics tracker and Intercom
 * through one lazily created shared instance. The named report methods go through trackItem or
 * trackSetItem, and track goes directly, into trackEvent. trackEvent posts a Runnable to a private
 * background HandlerThread, where the properties are merged with the registered super properties
 * and sent to Firebase, Google Analytics and Intercom in that order. Identity methods derive a
 * distinct ID, store it in the "syverio" shared preferences and keep it in userId, so later Google
 * Analytics hits carry it as custom dimension 1.
 */
package com.syverio.android.mobi.domain;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import fi.bralanor.commons.SyveRioDigestUtils;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SyveRioMixpanelAPI implements MixpanelReports {
	public static final String TAG = "SyveRioMixpanelAPI";

	/**
	 * Hashed ahead of the decimal user ID in updateIdentity, so a given user ID always maps to the
	 * same distinct ID while this salt stays the same.
	 */
	private static final String SALT = "YOUR_DISTINCT_ID_SALT";

	/**
	 * Set on the first getInstance call and never cleared afterwards, not even by close.
	 */
	private static SyveRioMixpanelAPI mixpanelAPI;

	private boolean peopleSetup = false;

	private FirebaseAnalytics firebaseAnalytics;
	private Tracker gaTracker;
	private TagManager tagManager;

    /**
     * Merged into every event's properties on the metrics thread. registerSuperProperties keeps
     * the caller's object itself, not a copy.
     */
    private JSONObject superproperties;
	/**
	 * Holds the distinct ID string, not the numeric user ID. It is set by updateIdentity and
	 * identify, and reportToGA sends it as custom dimension 1 whenever it is non-null.
	 */
	private String userId;
	
	/**
	 * Every event report runs on this one thread, in the order it was posted, so callers never
	 * wait on the network libraries.
	 */
	private HandlerThread handlerThread;
	private Handler handler;

	/**
	 * Constructor.
	 */	
	public SyveRioMixpanelAPI() {
		firebaseAnalytics = FirebaseAnalytics.getInstance(SyveRioAndroid.mContext);
		// The cast requires the static context to be the SyveRioAndroid application object, or it
		// throws ClassCastException.
		gaTracker = ((SyveRioAndroid) SyveRioAndroid.mContext).getDefaultTracker();
		tagManager = TagManager.getInstance(SyveRioAndroid.mContext);

		// Must run before any Intercom.client() call, which happens in reportToIntercom and
		// identify.
		Intercom.initialize((SyveRioAndroid) SyveRioAndroid.mContext, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");

        handlerThread = new HandlerThread("Metrics");
        // start() has to come first: getLooper() waits until the started thread has created its
        // looper.
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
	}
	
	/**
	 * quit() discards any reports still queued. The shared instance remains in mixpanelAPI
	 * afterwards.
	 */
	public void close() {
        if (handlerThread != null)
            handlerThread.quit();
	}

	/**
	 * Lazily creates the one shared instance. Context and token are ignored; the constructor reads
	 * SyveRioAndroid.mContext instead.
	 */
	public static SyveRioMixpanelAPI getInstance(Context context, String token) {
		if (mixpanelAPI == null) {
			mixpanelAPI = new SyveRioMixpanelAPI();
		}
		return mixpanelAPI;
	}
	
	/**
	 * Lowercases the entire serialized text, so keys and string values both change; for example
	 * {"Type":"Photo"} becomes {"type":"photo"}. It returns the input object itself when it is
	 * null or when reparsing fails.
	 */
	public final JSONObject makeLowerCase(JSONObject j) {
		JSONObject result = j;
		if (j != null) {
			try {
				String s = j.toString();
				s = s.toLowerCase();
				result = new JSONObject(s);
			} catch (final JSONException e) {
				Log.e(TAG, "makeLowerCase: " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * The event must be non-null, or toLowerCase throws. The whole call does nothing while the
	 * tracker is null.
	 */
	public synchronized void track(String event, JSONObject j) {
		if (gaTracker != null) {
			event = event.toLowerCase().trim();

			final JSONObject properties = makeLowerCase(j);
			
			trackEvent(event, properties);

			// This block only reads values. A count that can't be read as an int raises a
			// JSONException, which is printed rather than thrown.
			if (properties != null && properties.has("type")) {
				try {
					String reportItem = event + " (" + properties.getString("type") + ")";
					int count = 1;
					if (properties.has("count"))
						count = properties.getInt("count");
					String msg = "track people: " + reportItem + " " + count;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Converts params to a Bundle, replacing spaces with underscores in the event name and in each
	 * key; for example "album create" becomes album_create. Only String, Integer, Long, Double,
	 * Float and Boolean values are copied. Nested objects, arrays and JSON nulls are skipped.
	 */
	private void reportToFirebase(final String metric, final String category,
								  final JSONObject params) {
		Bundle params_bundle = new Bundle();
		final String name = metric.replaceAll(" ", "_");

		if (params != null) {
			for (final Iterator<String> iter = params.keys(); iter.hasNext();) {
				String key = iter.next();
				try {
					final Object value = params.get(key);
					key = key.replaceAll(" ", "_");
					if (value instanceof String) {
						String v = (String) value;
						params_bundle.putString(key, v);
					} else if (value instanceof Integer) {
						Integer v = (Integer) value;
						params_bundle.putInt(key, v);
					} else if (value instanceof Long) {
						Long v = (Long) value;
						params_bundle.putLong(key, v);
					} else if (value instanceof Double) {
						Double v = (Double) value;
						params_bundle.putDouble(key, v);
					} else if (value instanceof Float) {
						Float v = (Float) value;
						params_bundle.putFloat(key, v);
					} else if (value instanceof Boolean) {
						Boolean v = (Boolean) value;
						params_bundle.putBoolean(key, v);
					} else {
						String msg = "Unknown JSON object type: " + key + " " + value;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Put after the loop, so the category argument overwrites any "category" key that params
		// carried.
		params_bundle.putString("category", category);
		firebaseAnalytics.logEvent(name, params_bundle);
	}
	/**
	 * Unlike reportToFirebase, this passes every value through unchanged whatever its type. Keys
	 * get the same space-to-underscore rewrite, and category again wins over a same-named key.
	 */
	private void reportToIntercom(String metric, final String category, final JSONObject params) {
		Map<String, Object> intercom_data = new HashMap<>();
		final String name = metric.replaceAll(" ", "_");

		if (params != null) {
			for (final Iterator<String> iter = params.keys(); iter.hasNext();) {
				String key = iter.next();
				try {
					final Object value = params.get(key);
					key = key.replaceAll(" ", "_");
					intercom_data.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		intercom_data.put("category", category);
        Intercom.client().logEvent(name, intercom_data);
	}
	/**
	 * Writes each super property into the event object in place, overwriting keys with the same
	 * name. For example, super {"plan":"free"} applied to {"plan":"pro"} leaves "free". The
	 * mutated object is the one the caller originally passed to trackEvent.
	 */
	private JSONObject addSuperProperties(final JSONObject event) {
		if (superproperties != null) {
			for (final Iterator<String> iter = superproperties.keys(); iter.hasNext();) {
				String key = iter.next();
				try {
					final Object value = superproperties.get(key);
					event.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return event;
	}

	/**
	 * The hit's action is the metric name and its value is "count", which optInt turns to 1 when
	 * count is absent or not numeric. When "type" exists, its text becomes the label. params must
	 * be non-null, and trackEvent guarantees that.
	 */
	private void reportToGA(String metric, final String category, final JSONObject params) {
		final Integer count = params.optInt("count", 1);
		String event = null;
		if (params.has("type")) {
			event = params.optString("type", "");
		}

		final HitBuilders.EventBuilder hbuilder = new HitBuilders.EventBuilder()
	            .setCategory(category)
	            .setAction(metric)
	            .setValue(count);
		if (userId != null) {
			hbuilder.setCustomDimension(1, userId);  // dimension1 is custom
		}

		if (event != null)
			hbuilder.setLabel(event);

		gaTracker.send(hbuilder.build());
	}

	private synchronized void trackEvent(final String event,
										 final JSONObject properties) {
		// While the app is terminating, events are dropped instead of queued.
		if (!SyveRioAndroid.isTerminating()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					final String msg;
					if (properties != null) {
						msg = "track event: " + event + " " + properties.toString();
					} else {
						msg = "track event: " + event;
					}

					JSONObject props;
					// A null argument is replaced by an empty object so that every reporter, and
					// reportToGA in particular, which reads params directly, gets an object.
					if (properties == null) {
						props = new JSONObject();
					} else {
						props = properties;
					}
					// Runs on the metrics thread, so super properties registered after the post
					// but before this runs are still included.
					addSuperProperties(props);

					reportToFirebase(event, "mobi-droid", props);

					reportToGA(event, "mobi-droid", props);

					reportToIntercom(event, "mobi-droid", props);
				}
			});
		}
	}

	public synchronized void trackPeople(String reportItem, String event, Integer count) {
	}
	
	public synchronized void trackPeopleSet(String reportItem, String event) {
	}
	

    /**
     * Replaces the previous set entirely. Passing null stops any further merging.
     */
    public synchronized void registerSuperProperties(JSONObject superProperties) {
    	superproperties = superProperties;
    }
	
	public synchronized void flush() {
	}
	
	/**
	 * Sets the Google Analytics user ID field for later hits. An empty ID throws, which can happen
	 * through initAlias when hashing failed and nothing was stored before.
	 */
	private synchronized void alias(String alias) {
		if (gaTracker != null) {
			if (alias == null || alias.length() == 0) {
				throw new IllegalArgumentException("ID must not be null");
			}
			gaTracker.set("&uid", alias);

			String msg = "alias : set ID to " + alias;
		}
	}

	/**
	 * A stored distinctId longer than 10 characters is returned unchanged. Otherwise, with userId
	 * 0 and a stored origDistinctId, that original is reused; in every other case SALT plus the
	 * decimal userId (for example "42") is hashed with SHA-1 and converted by
	 * SyveRioDigestUtils.toHex. When the tracker is null it returns "" without touching
	 * preferences.
	 */
	public String updateIdentity(long userId) {
		//Load or generate distinctId
		if (gaTracker == null) {
			return "";
		}
		SharedPreferences settings = SyveRioAndroid.mContext.getSharedPreferences("syverio", Activity.MODE_PRIVATE);
		String distinctId = settings.getString("distinctId", "");

		String origDistinctId = settings.getString("origDistinctId", "");
		// IDs of 10 characters or fewer count as unset or anonymous. A stored 8-character ID is
		// therefore regenerated, while a longer one is kept.
		if (distinctId.length() == 0 || distinctId.length() <= 10) {
			// not set or anonymous distinct id, regenerate it
			if (userId == 0 && origDistinctId.length() > 0) {
				distinctId = origDistinctId;
			} else {
				try {
					final MessageDigest digest = MessageDigest.getInstance("SHA1");
					digest.reset();
					digest.update(SALT.getBytes());
					digest.update(String.valueOf(userId).getBytes());
					final byte[] bytes = digest.digest();
					distinctId = SyveRioDigestUtils.toHex(bytes);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					JSONObject error_desc = new JSONObject();
					try {
						error_desc.put("Error", "SHA1 digest error: " + e.getMessage());
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				}
			}

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("distinctId", distinctId);
			// origDistinctId is written back unchanged; nothing in this method creates it.
			editor.putString("origDistinctId", origDistinctId);
			// commit writes synchronously on the calling thread before this method returns.
			editor.commit();
		}

		String msg = "updateIdentity() ID = " + distinctId;
		this.userId = distinctId;

		return distinctId;
	}

	/**
	 * Derives and persists the distinct ID first, then sets it as the tracker's user ID field.
	 */
	public void initAlias(long userId) {
		String distinctId = updateIdentity(userId);
		alias(distinctId);
	}

	public String fakeIdentify() {
		
		if (gaTracker == null) {
			return "";
		}
		
		// Math.random() is in [0, 1), so the truncated result lies between 0 and Integer.MAX_VALUE
		// - 2. It is only returned, not stored in userId or sent anywhere.
		int userid = (int)(Math.random() * (double)(Integer.MAX_VALUE - 1));

		peopleSetup = true;

		String msg = "fakeIdentify(): set ID to " + userid;
		
		return userid + "";
	}

	/**
	 * A stored ID of 10 characters or fewer is regenerated through updateIdentity when the app
	 * supplies a numeric user ID. If getUserId_2 returns null, a short stored ID is used as it is.
	 */
	public synchronized void identify() {
		if (gaTracker != null) {
			SharedPreferences settings = SyveRioAndroid.mContext.getSharedPreferences("syverio", Activity.MODE_PRIVATE);
			String distinctId = settings.getString("distinctId", "");

			if (distinctId.length() <= 10) {
				// set new Distinct Id based on user id
				Long userid = SyveRioAndroid.getUserId_2();
				if (userid != null) {
					distinctId = updateIdentity(userid);
				}
			}
			// For example, an empty store combined with no user ID ends here with an
			// IllegalArgumentException.
			if (distinctId.length() == 0) {
				throw new IllegalArgumentException("id is must be set");
			}

			peopleSetup = true;

			// Logged-in users are registered with Intercom under the distinct ID; everyone else is
			// registered as unidentified.
			if (SyveRioAndroid.isLoggedIn()) {
                Registration user = Registration.create().withUserId(distinctId);
                Intercom.client().registerIdentifiedUser(user);
			} else {
                Intercom.client().registerUnidentifiedUser();
			}

			gaTracker.set("&uid", distinctId);

			String msg = "identify(): set ID to " + distinctId;

			userId = distinctId;
		}
	}
	
	public void setDebug(boolean debug) {
		return;
	}
	
	public void showSurveyIfAvailable(Activity activity) {
		return;
	}
	
	public void showSurveyById(int surveyID, Activity activity) {
		return;
	}

	/**
	 * Puts "type" and "count" (a null count becomes 1) into params, creating a new object when
	 * params is null, and then queues the event. Unlike track, nothing is lowercased or trimmed.
	 * The caller's object is modified, and any existing type or count is overwritten.
	 */
	protected void trackItem(String event, String type, Integer count, JSONObject params) {
		trackPeople(event, type, count);
		
		if (params != null) {
			try {
				params.put("type", type);
				params.put("count", (count == null)? 1: count);
			} catch (JSONException e) {
			}
			trackEvent(event, params);
		}
		else {
			params = new JSONObject();
			try {
				params.put("type", type);
				params.put("count", (count == null)? 1: count);
			} catch (JSONException e) {
			}
			trackEvent(event, params);
		}
	}
	
	/**
	 * Like trackItem but without a count. reportToGA then sends 1 unless params already held a
	 * numeric "count".
	 */
	protected void trackSetItem(String event, String type, JSONObject params) {
		trackPeopleSet(event, type);
		
		if (params != null) {
			try {
				params.put("type", type);
			} catch (JSONException e) {
			}
			trackEvent(event, params);
		}
		else {
			params = new JSONObject();
			try {
				params.put("type", type);
			} catch (JSONException e) {
			}
			trackEvent(event, params);
		}
	}

	@Override
	public void trackAlbumAddItems(String type, Integer count, JSONObject params) {
		trackItem("album add items", type, count, params);
	}

	@Override
	public void trackAlbumCreate(String type, Integer count, JSONObject params) {
		trackItem("album create", type, count, params);
		// AppRater is notified right after the event is queued, without waiting for it to be
		// reported.
		AppRater.createAlbum();
	}

	@Override
	public void trackAlbumDelete(String type, Integer count, JSONObject params) {
		trackItem("album delete", type, count, params);
	}

	@Override
	public void trackAlbumRemoveItems(String type, Integer count, JSONObject params) {
		trackItem("album remove items", type, count, params);
	}

	@Override
	public void trackAlbumShare(String type, Integer count, JSONObject params) {
		trackItem("album share", type, count, params);
		AppRater.photoShared();
	}

	@Override
	public void trackCameraImportBatch(String type, Integer count, JSONObject params) {
		// count is auto-unboxed, so a null count throws NullPointerException. Zero or negative
		// batches are not reported at all.
		if (count > 0)
			trackItem("camera import batch", type, count, params);
	}

	@Override
	public void trackCardTransferBatch(String type, Integer count, JSONObject params) {
		if (count > 0) {
			trackItem("card transfer batch", type, count, params);
			// AppRater hears about a transfer only when the batch was non-empty and actually
			// reported.
			AppRater.photoTransferred();
		}
	}

	@Override
	public void trackMediaShare(String type, Integer count, JSONObject params) {
		trackItem("media share", type, count, params);
		AppRater.photoShared();
	}
	
	@Override
	public void trackAppInstall(String type, Integer count, JSONObject params) {
		trackItem("app install", type, count, params);
	}
	
	@Override
	public void trackAppUpgrade(String type, JSONObject params) {
		trackSetItem("app upgrade", type, params);
	}

	@Override
	public void trackAppLaunch(String type, Integer count, JSONObject params) {
		// Unlike the other AppRater hooks, this one runs before the event is queued.
		AppRater.appLaunched();
		trackItem("app launch", type, count, params);
	}

	@Override
	public void trackEventRename(String type, Integer count, JSONObject params) {
		trackItem("event rename", type, count, params);
	}

	@Override
	public void trackAlbumRename(String type, Integer count, JSONObject params) {
		trackItem("album rename", type, count, params);
	}

	@Override
	public void trackTagRename(String type, Integer count, JSONObject params) {
		trackItem("tag rename", type, count, params);
	}

	@Override
	public void trackPhotoEdit(String type, Integer count, JSONObject params) {
		trackItem("photo edit", type, count, params);
	}
	
	@Override
	public void trackPurchaseOffer(String type, Integer count, JSONObject params) {
		trackItem("purchase offer", type, count, params);
	}
	
	@Override
	public void trackPurchaseComplete(String type, Integer count, JSONObject params) {
		trackItem("purchase complete", type, count, params);
	}
	
	@Override
	public void trackPurchaseStart(String type, Integer count, JSONObject params) {
		trackItem("purchase start", type, count, params);
	}
	
	@Override
	public void trackPurchaseVerify(String type, Integer count, JSONObject params) {
		trackItem("purchase verify", type, count, params);
	}
	
	@Override
	public void trackPurchaseVerifyError(String type, Integer count, JSONObject params) {
		trackItem("purchase verify error", type, count, params);
	}
	
	@Override
	public void trackSearchLaunch(String type, Integer count, JSONObject params) {
		trackItem("search launch", type, count, params);
	}

	@Override
	public void trackSearchParameterAdd(String type, Integer count, JSONObject params) {
		trackItem("search parameter add", type, count, params);
	}

	@Override
	public void trackServiceSignupOffer(String type, Integer count, JSONObject params) {
		trackItem("service signup offer", type, count, params);
	}
	
	@Override
	public void trackServiceSignupComplete(String type, Integer count, JSONObject params) {
		trackItem("service signup complete", type, count, params);
	}
	
	@Override
	public void trackServiceSignupStart(String type, Integer count, JSONObject params) {
		trackItem("service signup start", type, count, params);
	}
	
	@Override
	public void trackServiceSignupError(String type, Integer count, JSONObject params) {
		trackItem("service signup error", type, count, params);
	}
	
	@Override
	public void trackOobeSignupComplete(String type, Integer count, JSONObject params) {
		trackItem("oobe signup complete", type, count, params);
	}
	
	@Override
	public void trackOobeSignupStart(String type, Integer count, JSONObject params) {
		trackItem("oobe signup start", type, count, params);
	}
	
	@Override
	public void trackOobeSignupError(String type, Integer count, JSONObject params) {
		trackItem("oobe signup error", type, count, params);
	}

	@Override
	public void trackTagDelete(String type, Integer count, JSONObject params) {
		trackItem("tag delete", type, count, params);
	}
	@Override
	public void trackTagItems(String type, Integer count, JSONObject params) {
		trackItem("tag items", type, count, params);
	}

	@Override
	public void trackTrashEmpty(String type, Integer count, JSONObject params) {
		trackItem("trash empty", type, count, params);
	}
	@Override
	public void trackTrashItems(String type, Integer count, JSONObject params) {
		trackItem("trash items", type, count, params);
	}
	@Override
	public void trackTrashRestore(String type, Integer count, JSONObject params) {
		trackItem("trash restore", type, count, params);
	}

	@Override
	public void trackUploadCompleteBatch(String type, Integer count, JSONObject params) {
		if (count > 0) {
			trackItem("upload complete batch", type, count, params);
			// A completed upload batch counts as a photo share for AppRater.
			AppRater.photoShared();
		}
	}

	@Override
	public void trackWifiCamera(String type, Integer count, JSONObject params) {
		// Reported under the event name "wifi camera add".
		trackItem("wifi camera add", type, count, params);
	}

	@Override
	public void trackFlashairCard(String type, Integer count, JSONObject params) {
		trackItem("flashair card", type, count, params);
	}
	
	@Override
	public void trackVideoError(String type, Integer count, JSONObject params) {
		trackItem("video error", type, count, params);
	}
	
	@Override
	public void trackWifiTransferBatch(String type, Integer count, JSONObject params) {
		if (count > 0)
			trackItem("wifi transfer batch", type, count, params);
	}

	@Override
	public void trackifiCameraUsage(String type, Integer count, JSONObject params) {
		// Reported under the event name "wifi transfer usage", and like the other batch methods it
		// skips counts of zero or less.
		if (count > 0)
			trackItem("wifi transfer usage", type, count, params);
	}

	@Override
	public void trackShowAppRater(String type, Integer count, JSONObject params) {
		trackItem("show app rater", type, count, params);
	}

	@Override
	public void trackAppRaterResult(String type, Integer count, JSONObject params) {
		trackItem("app rater result", type, count, params);
	}
}
