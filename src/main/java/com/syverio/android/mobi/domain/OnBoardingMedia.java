/*
 * When a user id is stored, a background task runs onboarding. It sets the app's user id and
 * queues eligible local media rows in the upload DAO. It then clears the on_boarding preference
 * and broadcasts new imports, and finally registers card devices with the media library.
 * uploadLocalMedia must finish, including onBoardingComplete, before the cards are registered,
 * because both run in sequence in doInBackground.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.activities.BaseActivity;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.services.CardHelper;

import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import java.util.Collections;
import java.util.List;

public class OnBoardingMedia extends BaseActivity {
	private static final String TAG = "OnBoardingMedia";

	private IServerUploadDao mServerUploadDao;
	private Context mContext;

	public OnBoardingMedia(Context context) {
		mContext = context;
	}

	/**
	 * A missing user_id reads as 0, in which case no task starts.
	 */
	public void onBoardMediaExecute() {
		Long prefUserId = mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE).getLong("user_id", 0);

		if (prefUserId != 0L) {
			new OnBoarding().execute(prefUserId);
		}
	}

	/**
	 * Prefers the cached original, then the device-resolution copy; null when neither is cached,
	 * and the caller then skips the item.
	 */
	private String getMediaPath(fi.bralanor.commons.media.MediaItem mediaItem) {
		String mediaPath = null;
		if (mediaItem.isOriginalCached()) {
			mediaPath = mediaItem.getOriginalFile();
		} else if (mediaItem.isDeviceResCached()) {
			mediaPath = mediaItem.getDeviceResFile();
		}
		return mediaPath;
	}

	private void uploadLocalMedia() {
		// The DAO is closed on both exits: the early return after a ModelException and the normal
		// end.
		mServerUploadDao = new SqlServerUploadDao();
		mServerUploadDao.initialize(mContext);
		MediaLibrary mediaLib;
		List<MediaSet> mediaSets;

		try {
			mediaLib = EFLibrary.getInstance();
			mediaSets = mediaLib.getFilteredSets(1, 0, 2000, 1, null);
		} catch (ModelException e) {
			// On this path nothing is queued and onBoardingComplete is not called, so the
			// on_boarding flag keeps its value.
			e.printStackTrace();
			mServerUploadDao.close();
			return;
		}

		if (mediaSets != null) {
			String s = "mediaSets count : " + mediaSets.size();

			SharedPreferences prefs = mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
			// Defaults to an empty string and is written into every queued upload row.
			String storedMac = prefs.getString("storedMac", "");

			for (MediaSet mediaSet : mediaSets) {
				List<fi.bralanor.commons.media.MediaItem> mediaItemList;

				try {
					mediaItemList = mediaSet.getItems(1);
					// Sets that are empty, null or throw while loading are logged and skipped; the
					// other sets still run.
					if (mediaItemList == null || mediaItemList.size() == 0) {
						Log.e(TAG, "Set has no items or null");
						continue;
					}

				} catch (ModelException e) {
					Log.e(TAG, "No joy getting items from set: " + mediaSet.getId());
					continue;
				}

				for (fi.bralanor.commons.media.MediaItem mediaItem : mediaItemList) {
					// Items with ids at or above 2000000000 are skipped, and the rest are reloaded
					// as local items by signature, skipping those not found locally.
					if (mediaItem.getId() >= 2000000000L)
						continue;
					mediaItem = mediaLib.getLocalItem(mediaItem.getSignature());
					if (mediaItem == null)
						continue;
					int mediaType = mediaItem.getType();
					String s1 = "mediaType : " + mediaType;

					String mediaPath = getMediaPath(mediaItem);
					if (mediaPath == null)
						continue;

					// Types 1, 2 and 4 always pass; any other type passes only with flag bit 0x40
					// set. For example, type 3 with flags 0x40 is kept, and type 3 with flags 0 is
					// skipped.
					if (mediaType != 1 && mediaType != 4
							&& mediaType != 2 && (mediaItem.getFlags() & 0x40L) <= 0)
						continue;

					long dateTaken = mediaItem.getDateTimeTaken();

					String sig = mediaItem.getSignature();
					// A signature already present in the upload table is skipped, so rerunning
					// onboarding does not queue the same media twice.
					if (mServerUploadDao.checkInserted(sig)) {
						String sx = "Already inserted: " + sig;
						continue;
					}

					String sy = "Adding media to upload queue, original path : " + mediaPath;
					mServerUploadDao.addUpload(mediaItem.getId(), Collections.singletonList(Integer.valueOf(-4)), mediaType,
							"", 0, 1, storedMac, mediaPath, null, null, null, 0, 0, Long.valueOf(dateTaken), sig);
				}
			}
		}

		mServerUploadDao.close();

		// Runs even when getFilteredSets returned null.
		onBoardingComplete();
	}

	private void onBoardingComplete() {
		SharedPreferences prefs = mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("on_boarding", false);
		editor.commit();

		Intent intent = new Intent("com.syverio.android.mobi.SYVERIO_NEW_IMPORTS");
		// sendBroadcastSync runs the receivers synchronously on this background thread.
		LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(intent);
	}

	private class OnBoarding extends AsyncTask<Object, Void, Long> {

		@Override
		protected Long doInBackground(Object... params) {

			// params[0] must be a Long, as onBoardMediaExecute passes.
			Long userId = (Long) params[0];
			SyveRioAndroid.setUserId(userId);

			uploadLocalMedia();

			List<Device> cards = CardHelper.getCardDevices(5);

			for (Device card : cards) {
				MobiDecoderRing decoderRing = new MobiDecoderRing();
				// Each card's passphrase is decoded to an entropy value, which is registered as a
				// string together with the card's MAC and name.
				decoderRing.decodeKey(card.getSoftAPPassphrase());
				long entropyBits = decoderRing.getEntropy();
				SyveRioAndroid.getMediaLibrary().addMobiCard(card.getMac(), String.valueOf(entropyBits),
						card.getName());

				String s = "Onboard mobi card: " + card.getMac() + " name: " + card.getName();

			}

			return userId;
		}

		@Override
		protected void onPostExecute(Long userId) {
		}
	}

}
