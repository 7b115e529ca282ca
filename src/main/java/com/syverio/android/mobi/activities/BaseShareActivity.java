package com.syverio.android.mobi.activities;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.domain.ImportMediaTask;
import com.syverio.android.mobi.domain.ShareDetails;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.utils.SyveRioMediaInfo;

import fi.bralanor.commons.providers.SyveRioMediaProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the items being shared in a list that getShareDetails creates on first use. The list is
 * filled from share Intents, and each URI is checked before it is added.
 */
public class BaseShareActivity extends BaseActivity {
	protected static final String SYVERIO_SHARE_CHECKED_PROFILES = "fi.bralanor.android.SYVERIO_SHARE_CHECKED_PROFILES";
	protected static final String SYVERIO_SHARE_DETAILS_PARCEL = "fi.bralanor.android.SHARE_DETAILS_PARCEL";

	private static final String TAG = "BaseShareActivity";

	/*
	 * Handles three kinds of Share Intent - SEND: a single item is shared, its URI in the EXTRA_STREAM bundle.
	 * SEND_MULTIPLE: multiple items are shared, an ArrayList<URI> of them in the EXTRA_STREAM bundle. SENDTO is
	 * accepted but has no handler.
	 */
	protected void readUrisFromIntent(Intent intent) {
		String action = intent.getAction();
		// SENDTO gets through this check, but it matches neither branch below, so it only reaches
		// the log line.
		if (Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_SEND.equals(action)
			|| Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			boolean hasExtraStream = intent.hasExtra(Intent.EXTRA_STREAM);
			if (Intent.ACTION_SEND_MULTIPLE.equals(action) && hasExtraStream) {
				ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (list != null) {
					for (Parcelable parcelable : list) {
						// Every element must be a Uri, or this cast throws ClassCastException;
						// null elements are skipped.
						Uri uri = (Uri)parcelable;
						if (uri != null) {
							addUpload(uri);
						}
					}
				}
			}
			else if (Intent.ACTION_SEND.equals(action) && hasExtraStream) {
				String mimeType = intent.getType();
				Uri uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
				// A single SEND is added only when the Intent also has a MIME type; SEND_MULTIPLE
				// does not check the type.
				if (uri != null && mimeType != null) {
					addUpload(uri);
				}
			}
			else {
				Log.i(TAG, "No handler for intent: " + action.toString());
			}
		}
	}

	protected String summarizeShare(List<ShareDetails> shareDetails) {
		Map<Integer, Integer> mediaTypes = countMediaTypes(shareDetails);
		// These unboxings rely on countMediaTypes always putting keys 1, 2 and 4; if a key were
		// missing, get would return null and unboxing would throw.
		int numPhotos = mediaTypes.get(1);
		int numVideos = mediaTypes.get(2);

		// RAW photos get counted as photos for summary purposes
		int numRAW = mediaTypes.get(4);
		numPhotos += numRAW;
		String photoResource = getString(numPhotos == 1 ? R.string.photo : R.string.photos);
		String videoResource = getString(numVideos == 1 ? R.string.video : R.string.videos);
		String shareSummary;
		// With 2 photos, 1 RAW and 0 videos, numPhotos is 3 and the photo-only branch runs. With
		// nothing countable, that same branch reports zero photos.
		if (numPhotos >= 1 && numVideos >= 1) {
			shareSummary = getString(R.string.shareSummaryMultipleMedia, "" + numPhotos, photoResource, "" + numVideos, videoResource);
		}
		else if (numVideos == 0) {
			shareSummary = getString(R.string.shareSummary, "" + numPhotos, photoResource);
		}
		else {
			shareSummary = getString(R.string.shareSummary, "" + numVideos, videoResource);
		}
		return shareSummary;
	}

	@Override
	protected void onFailedAuthDueToNetworkConnectivity() {
		super.onFailedAuthDueToNetworkConnectivity();
		setContentView(R.layout.offline);
	}

	/**
	 * RAW is tested before isPhoto, so a RAW item is counted once and not also as a photo. Items
	 * that are none of the three types are not counted.
	 */
	protected Map<Integer, Integer> countMediaTypes(List<ShareDetails> shareDetails) {
		Map<Integer, Integer> mediaTypes = new HashMap<Integer, Integer>();

		int numPhotos = 0;
		int numVideos = 0;
		int numRaw = 0;

		for (ShareDetails shareInfoItem : shareDetails) {
			if (shareInfoItem.isRAWPhoto()) {
				numRaw++;
			}
			else if (shareInfoItem.isPhoto()) {
				numPhotos++;
			}
			else if (shareInfoItem.isVideo()) {
				numVideos++;
			}
		}

		// keys: 1 = photo, 2 = video, 4 = RAW photo
		mediaTypes.put(1, numPhotos);
		mediaTypes.put(2, numVideos);
		mediaTypes.put(4, numRaw);
		return mediaTypes;
	}

	protected List<ShareDetails> refreshShareList() {
		return doRefreshShareList(null);
	}

	protected List<ShareDetails> refreshShareList(Intent intent) {
		return doRefreshShareList(intent);
	}

	protected void startUploadSession() {
		// The list is emptied before the upload service starts and before the session broadcast
		// goes out.
		clearShareDetails();
		startUploadService();

		Intent identifyIntent = new Intent("com.syverio.android.mobi.SYVERIO_INITIATE_UPLOAD_SESSION");
		identifyIntent.setAction("com.syverio.android.mobi.SYVERIO_INITIATE_UPLOAD_SESSION");
		LocalBroadcastManager.getInstance(this).sendBroadcast(identifyIntent);
	}

	/**
	 * The shared items go into the library and the upload queue as ImportMediaTask puts the phone's
	 * own files. An item from the MediaStore is read from its file there.
	 */
	protected void importShareDetails() {
		ImportMediaTask importer = new ImportMediaTask();
		importer.setContext(this);
		importer.setHandler(new Handler());
		importer.setMediaTypes(SyveRioMediaInfo.ACCEPTABLE_TYPES);
		for (ShareDetails item : getShareDetails()) {
			String path = item.getAltFilePath();
			if (path == null) {
				path = ImageLoader.getImagePath(item.isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this, item.getFileId());
			}
			if (path != null) {
				File file = new File(path);
				importer.importFile(file, file.lastModified());
			}
		}
	}

	protected void clearShareDetails() {
		if (getShareDetails() != null) {
			getShareDetails().clear();
		}
	}

	/**
	 * Sources are tried in order: the SYVERIO_SHARE_DETAILS_PARCEL extra, then the last
	 * non-configuration instance, then the URIs of the launching Intent.
	 */
	protected ArrayList<ShareDetails> doRefreshShareList(Intent intent) {
		ArrayList<ShareDetails> refreshedShareList = new ArrayList<ShareDetails>();

		// check our intent first to see if this data coming from that
		if (intent != null) {
			refreshedShareList = intent.getParcelableArrayListExtra(SYVERIO_SHARE_DETAILS_PARCEL);
		}

		// If not, fallback first to non config instance
		if (refreshedShareList == null || refreshedShareList.size() == 0) {
			Object savedConfigurationChangeList = getLastNonConfigurationInstance();
			if (savedConfigurationChangeList != null) {
				// The retained instance must be an ArrayList of ShareDetails; this cast is
				// unchecked.
				refreshedShareList = (ArrayList<ShareDetails>)savedConfigurationChangeList;
			}
			// If not exists, rebuild the list from the URIs of the launching intent
			if (savedConfigurationChangeList == null) {
				// Dropping the list makes getShareDetails create a new ArrayList, which
				// readUrisFromIntent fills. That is why the cast back to ArrayList holds.
				setShareDetails(null);
				readUrisFromIntent(getIntent());
				refreshedShareList = (ArrayList<ShareDetails>)getShareDetails();
			}
		}

		return refreshedShareList;
	}

	private void addUpload(Uri uri) {
		ShareDetails shareInfo = createShareInfo(uri);
		// A null result, such as a duplicate, an unreadable item or an app-private path, is
		// dropped without logging.
		if (shareInfo != null) {
			if (shareInfo.isShareable()) {
				String s = "addUpload: uri " + uri;
				getShareDetails().add(shareInfo);
			}
			else {
				Log.i(TAG, "Unable to add upload to shareList" + uri);
			}
		}
	}

	/**
	 * @param uri - a content://media/external/images/media/xxx or a file:///
	 * @return ShareInfo
	 */
	private ShareDetails createShareInfo(Uri uri) {
		ShareDetails shareInfoItem = new ShareDetails();
		boolean bHavePathOnly = false;
		String uriStr = uri.toString();

		// we can set this directly from the Intent
		boolean bIsVideo = (uriStr.indexOf("video") != -1 ? true : false);

		String mimeType;
		Cursor c;
		String[] proj;

		// if it looks like our media content uri we can set mimeType directly
		if (uriStr.indexOf(SyveRioMediaProvider.CONTENT_URI.toString()) != -1) {
			mimeType = "image/jpeg";
			proj = new String[] {
				"name"
			};
			c = managedQuery(uri, proj, null, null, null);
		}
		else if (bIsVideo) {
			mimeType = "video/unknown";
			proj = new String[] {
				"_display_name"
			};
			c = managedQuery(uri, proj, null, null, null);
		}
		else {
			// it's not an syveRio URI or a video, so image/jpeg by blind faith!
			mimeType = "image/jpeg";
			proj = new String[] {
				"_display_name"
			};
			c = managedQuery(uri, proj, null, null, null);
		}

		if (c == null) {
			Log.i(TAG, "invalid cursor: uri=" + uri.toString());
			return null;
		}
		// After this call the activity no longer manages the cursor, so the close in the finally
		// block is its only release.
		stopManagingCursor(c);

		try {
			// App-private files are rejected before the cursor is checked or the file is looked
			// up.
			if (isInAppDataDir(uri.getPath())) {
				Log.e(TAG, "path not shareable: " + uri.getPath());
				return null;
			}

			// An empty cursor means the item is not in the media store, so the item falls back to
			// the raw file path, which must exist.
			if (c == null || c.getCount() == 0) {
				Log.i(TAG, "not in media store library so use direct path" + uri.getPath());
				File testFile = new File(uri.getPath());
				if (!testFile.exists()) {
					Log.e(TAG, "file does not exist: " + uri.getPath());
					return null;
				}
				// there's a file, but don't try to get the fileId from the cursor (we have none!)
				bHavePathOnly = true;
			}

			long fileId = -1;
			if (!bHavePathOnly) {
				// the id is always stuck onto the end of the uri
				try {
					// parseId reads the last path segment as the id. If that segment is not a
					// number, the item falls back to path-only handling.
					fileId = ContentUris.parseId(uri);
					String s = "fileId = " + fileId;
				}
				catch (NumberFormatException e) {
					String s = "Unable to parse uri, use path directly: " + uri.getPath();
					bHavePathOnly = true;
				}
			}

			// skip items already in the share list
			if (!bHavePathOnly && !isUnique(fileId)) {
				return null;
			}

			if (bHavePathOnly) {
				String s = "Path only: " + uri.getPath();
				shareInfoItem.setPath(uri.getPath());
				shareInfoItem.setAltFilePath(uri.getPath());
				shareInfoItem.setMimeType(SyveRioMediaInfo.encodeMimeType(mimeType));
				return shareInfoItem;
			}

			if (c.moveToFirst()) {
				shareInfoItem.setFileId(fileId);
				shareInfoItem.setPath(uri.getPath());
				shareInfoItem.setMimeType(SyveRioMediaInfo.encodeMimeType(mimeType));
				String s = "fileID=" + fileId + ", path=" + uri.getPath() + ", fname=" + c.getString(0) + ", mtype="
					+ SyveRioMediaInfo.encodeMimeType(mimeType);
				return shareInfoItem;
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		// Reached when the cursor has rows by count but moveToFirst fails.
		return null;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator is appended so that a sibling
	 * directory such as "/data/data/app2" does not match the prefix "/data/data/app". A null path
	 * counts as outside, and an IOException counts as inside, which rejects the path.
	 */
	private boolean isInAppDataDir(String path) {
		if (path == null) {
			return false;
		}
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		}
		catch (IOException e) {
			return true;
		}
	}

	private boolean isUnique(long fileId) {
		boolean isUnique = true;

		for (ShareDetails item : getShareDetails()) {
			if (item.getFileId() == fileId) {
				isUnique = false;
				break;
			}
		}
		return isUnique;
	}

	private List<ShareDetails> shareDetails;

	/**
	 * Never returns null, even after setShareDetails(null).
	 */
	protected List<ShareDetails> getShareDetails() {
		if (shareDetails == null) {
			shareDetails = new ArrayList<ShareDetails>();
		}
		return shareDetails;
	}

	protected void setShareDetails(List<ShareDetails> shareDetails) {
		this.shareDetails = shareDetails;
	}

}
