package com.syverio.android.mobi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.SyveRioUploadEventProcessor;
import com.syverio.android.mobi.ISyncEventCallbacks;
import com.syverio.android.mobi.IUploadEventCallbacks;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.activities.fragments.GenericDialogFragment;
import com.syverio.android.mobi.activities.fragments.IDialogSimpleCallback;
import com.syverio.android.mobi.activities.fragments.IndeterminateProgressDialog;
import com.syverio.android.mobi.activities.fragments.TiledGalleryFragment;
import com.syverio.android.mobi.components.ActionItem;
import com.syverio.android.mobi.components.CenteredProgressDialog;
import com.syverio.android.mobi.components.ExifInfoList;
import com.syverio.android.mobi.components.SyveRioToast;
import com.syverio.android.mobi.components.QuickAction;
import com.syverio.android.mobi.domain.BasicMediaItem;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.domain.SyveRioCloudExpiredDialog;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.domain.FileSet;
import com.syverio.android.mobi.domain.InterstitialTabletDialog;
import com.syverio.android.mobi.domain.MobiTransferManager;
import com.syverio.android.mobi.domain.QuickActionManager;
import com.syverio.android.mobi.media.CircMediaManager;
import com.syverio.android.mobi.media.MediaManager;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.tileviewer.GalleryTiledListAdapter;
import com.syverio.android.mobi.tileviewer.TiledListAdapter;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.SyveRioMediaInfo;
import com.syverio.android.mobi.utils.MimeType;

import fi.bralanor.api.domain.ShareUrl;
import fi.bralanor.api.domain.User;
import fi.bralanor.api.services.IAlbumService;
import fi.bralanor.card.receiver.ISyveRioCardEventCallbacks;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.providers.SyveRioMediaProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMediaViewActivity extends AuthErrorHandlingActivity implements ISyncEventCallbacks, IUploadEventCallbacks, ISyveRioCardEventCallbacks {

	private static final String TAG = "BaseMediaViewActivity";
	public static final int EVENTS_UPLOAD = 1;
	public static final int EVENTS_SYSTEM = 2;
	public static final int EVENTS_CARD = 4;
	public static final int EVENTS_SYNC = 8;
	public static final int EVENTS_ALL = 0xffff;
	public static final int SERVICE_SHARE = 1;
	protected boolean permissionsGranted = false;

	protected int noofScans = 0;

	protected boolean inMultiSelectMode = false;
	protected IndeterminateProgressDialog ipd;
	protected IndeterminateProgressDialog ipdFetchPhotos = null;
	private boolean mIsEmptyScreen = false;
	CenteredProgressDialog pdialog = null;
	protected ShareActionProvider mShareActionProvider;
	private boolean mIsVisible = false;
	AlertDialog.Builder dialog;
	protected SyveRioUploadEventProcessor mUploadEventProcessor;
	private final Runnable checkForSoftAPTask = new Runnable() {
		@Override
		public void run() {
			Intent i = new Intent("com.syverio.android.mobi.events.MobiCheckForSoftAP");
			LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(i);
			if (noofScans < 10) {
				checkForSoftAPHandler.postDelayed(checkForSoftAPTask, 8000);
			} else {
				checkForSoftAPHandler.postDelayed(checkForSoftAPTask, 14000);
			}
			noofScans++;
		}
	};

	final Handler checkForSoftAPHandler = new Handler();
	boolean paused = false;

	protected String[] filterColumn;
	protected String[] filterParam;
	protected Long filterSetId; // if filtering by set
	
	/**
	 * slideshow display management
	 */
	public enum SlideshowDisplayState {
		SHOW, // go ahead and display the slide
		ASK, // ask before starting the slideshow
		PREVENT; // do not start slideshow
	}

	
	protected SlideshowDisplayState slideshowState = SlideshowDisplayState.PREVENT;

	public Long getFilterSetId() {
		return filterSetId;
	}

	/**
	 * set whether the overall screen is empty and refresh the options menu
	 * 
	 * @param setEmpty
	 */
	public void setEmptyScreen(boolean setEmpty) {
		String s = "setEmptyScreen : " + setEmpty +" invalidateOptionsMenu().." ;
		mIsEmptyScreen = setEmpty;
		invalidateOptionsMenu();

	}

	/**
	 * return whether the overall screen is empty
	 */
	public boolean isEmptyScreen() {
		String s = "isEmptyScreen? = " + mIsEmptyScreen + " this=" + this;
		return mIsEmptyScreen;
	}

	/*
	 * Event processing is by default disabled
	 */
	protected void registerSyncEvents(Context app, int types) {
		if (mUploadEventProcessor == null) {
			mUploadEventProcessor = new SyveRioUploadEventProcessor(this,TAG);
			boolean syncOnly = true;
			if ((types & EVENTS_SYNC) > 0) {
				mUploadEventProcessor.setSyncEventCallback(getSyncEventCallbacks());
			}
			if ((types & EVENTS_CARD) > 0) {
				mUploadEventProcessor.setCardEventCallback(this);
				syncOnly = false;
			}
			mUploadEventProcessor.enableEvents(app, syncOnly);
		}
	}

	protected void unregisterSyncEvents(Context app) {
		if (mUploadEventProcessor != null) {
			mUploadEventProcessor.disableEvents(app);
			mUploadEventProcessor.setSyncEventCallback(null);
			mUploadEventProcessor = null;
		}
	}

	/*
	 * Return the callback Object that will process the sync events. Default is
	 * "this". Override this method to re-direct events elsewhere
	 */
	protected ISyncEventCallbacks getSyncEventCallbacks() {
		return this;
	}

	protected void markActivityVisible(boolean visible) {
		mIsVisible = visible;
	}

	protected boolean isActivityVisible() {
		return mIsVisible;
	}

	protected void onTrashSelected(int pos) {
		Intent intent = new Intent(this, TrashAndVideosViewActivity.class);
		int setType = 6; // trash set
		intent.putExtra("set_type", setType);

		MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();

		MediaSet mediaSet = mediaLib.getMediaSet(setType);
		if (null == mediaSet) {
			Log.e(TAG, "No Trash!!!");
		} else {
			MediaSet comboSet = mediaLib.getMediaSet(mediaSet.getSignature());
			if (null != comboSet) {
				// use the set found by its signature
				mediaSet = comboSet;
			}
			intent.putExtra("set_id", mediaSet.getId());
			intent.putExtra("app_screen_selection", pos);
			startActivity(intent);
		}
	}

	protected void onTagSelected(int pos) {
		Intent intent = new Intent(getApplicationContext(), TagListActivity.class);
		intent.putExtra("app_screen_selection", pos);
		startActivity(intent);
	}

	protected void onAlbumSelected(int pos) {
		Intent intent = new Intent(getApplicationContext(), AlbumListActivity.class);
		intent.putExtra("app_screen_selection", pos);
		startActivity(intent);
	}

	// Starts the Video Activity
	protected void onVideosSelected(int pos) {
		Intent intent = new Intent(getApplicationContext(), VideoViewActivity.class);
		intent.putExtra("app_screen_selection", pos);
		startActivity(intent);
	}

	/*
	 * Show a single event in the given TiledGalleryFragment.
	 */
	protected void setSingleGalleryEventItem(TiledGalleryFragment galFrag, EventItem eventItem, boolean withRefresh) {
		List<EventItem> listOfEvents = new ArrayList<EventItem>();
		boolean isSingleEvent = true;
		if (null != galFrag && eventItem != null) {
			if (eventItem.getEventId() > 0) { // only events with a valid id
				String s = "changeGallerySingleEvent: event = " + eventItem.toStringDbg();

				listOfEvents.add(eventItem);
				eventItem.setRefresh(true);

				galFrag.setGallerySets(listOfEvents, withRefresh, 0, isSingleEvent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerAuthErrorHandling(this);
	}

	public ComponentName findPackage(String inPack) {
		ComponentName cn = null;

		PackageManager pm = getApplicationContext().getPackageManager();
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> list = pm.queryIntentActivities(i, 0);

		for (ResolveInfo ri : list) {
			ActivityInfo ai = ri.activityInfo;
			String pname = ai.packageName;
			if (pname.equals(inPack)) {
				Log.i("findPackage", "found package: " + inPack);
				cn = new ComponentName(ai.packageName, ai.name);
				break;
			}

		}

		return cn;
	}

	public boolean isAppAvailable(Intent intent) {
		PackageManager packageManager = getApplicationContext().getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		return list.size() > 0;
	}

	/*
	 * append a "Sign in" ad item at the beginning of the list on the home
	 * screen; this adItem is to sign in from current page
	 */
	protected void appendSignUpAdItem(List<EventItem> eventList,
			Activity activity) {
		if (activity instanceof EFHomeActivity) {
			if (null != eventList && eventList.size() >= 1) {
				EventItem firstItem = eventList.get(0);
				if (firstItem.getDataType() != EventItem.DataItemType.SignUpAd) {
					EventItem eventItem = new EventItem(
							EventItem.DataItemType.SignUpAd);
					// insert this card at the beginning
					eventList.add(0, eventItem);
					String s = "appendSignUpAdItem() at the beginning!  total="
							+ eventList.size();
				}
			}
		}
	}

	protected boolean removeSignUpAdItem(List<EventItem> eventList) {
		boolean remvSuccess = false;
		if (null != eventList) {
			synchronized (eventList) {
				if (eventList.size() >= 1) {
					EventItem firstItem = eventList.get(0);
					if (firstItem.getDataType() == EventItem.DataItemType.SignUpAd) {
						remvSuccess = eventList.remove(firstItem);
					}
				}
			}
		}
		String s = "removeSingUpAdItem success=? : " + remvSuccess;
		return remvSuccess;
	}

	/* remembers that the user said no thanks to the "Sign in" ad card */
	protected void markSignUpAdSuppress(boolean suppress) {
		getSharedPreferences("syverio", Context.MODE_PRIVATE).edit().putBoolean("signin_no_thanks", suppress).apply();
	}

	/*
	 * Return TRUE to show the SIGN_IN AD card
	 */
	protected boolean shouldShowSignUpAd(final Runnable serverCheckRunnable) {
		boolean bShow = false;
		if (!Locale.getDefault().equals(Locale.CHINA)) {
			bShow = true; // not for China
			Boolean bSaidNoThanks = getSharedPreferences("syverio", Context.MODE_PRIVATE).getBoolean("signin_no_thanks", false);
			if (!bSaidNoThanks && bShow) {
				bShow = true; // show signIn page
			} else {
				bShow = false; // do not show
			}

			// check if can connect to the server
			boolean isServerConnectable = this.isServerConnectable();
			String s = "shouldShowSignUpAd() said No Thanks? : " + bSaidNoThanks;
			String s1 = "shouldShowSignUpAd() isServerConnectable? : " + isServerConnectable;

			if (!isServerConnectable) {
				// set another check runnable;
				Handler serverCheckHandler = new Handler();
				serverCheckHandler.postDelayed(serverCheckRunnable, 1000 * 1);
			}

			if (bShow && isServerConnectable) {
				bShow = true;
			} else {
				bShow = false;
			}
			String s2 = "shouldShowSignUpAd() final! ==> " + bShow;
		}

		return bShow;
	}

	/*
	 * The server is considered reachable when a network is connected and it
	 * is not the Wi-Fi of a transfer device (card).
	 */
	protected boolean isServerConnectable() {
		ConnectivityManager cm = (ConnectivityManager) SyveRioAndroid.mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		boolean isOnline = (netInfo != null && netInfo.isConnected());
		boolean res = false;
		if (isOnline) {
			// a connected card has no route to the server
			isOnline = !ConnectivityTask
					.isWifiTransferDeviceConnected(SyveRioAndroid.mContext);
		}
		res = isOnline;
		String s = "isServerConnected? = " + res;
		return res;
	}

	// return true if the view has been updated - meaning caller should not.
	protected boolean processUnregistered() {
		boolean res = true;
		if (SyveRioAndroid.isLoginUser()) {
			// in the middle of an authentication attempt or they are partially authenticated
			// invoke the login activity which will show them they have authenticated and then 
			// move them into the next flow again if need be.
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("show_login_only", true);
			startActivity(intent);
			
			finish(); // finish this activity.
			
		} else {
			// not even logged in
			if (SyveRioAndroid.mobiCardRegistered) {
				// check if presently in SetUp
				if (!SyveRioAndroid.transferWizState) {
					// not in setup so send them to the transfer wizard 
					Intent i = new Intent(this, MobiTransferActivity.class);
					startActivity(i);
					finish();
				} else {
					res = false; // in setup so stay where we are
				}
			}  else if(SyveRioAndroidConstants.SHOW_OOBE_FLOW)  {
				// not logged in, no card, so send out for handling OOBE
				// --   OOBE will transition to the proper flow
				Intent intent = new Intent(this, OOBEActivity.class);
				startActivity(intent);
				finish(); // finish this activity.
			} else {
				res = false; // still here on device, so will show their media
			}
		}

		return res;
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (unregistered()) {
			Log.i(TAG, "Device is unregistered. Sending to LoginActivity");
		} else {
			Log.i(TAG, "Device is registered. Sending to EFHomeActivity");

			// reset OOBE global var
			SyveRioAndroidConstants.OOBE_FLOW = false;
			
			if (SyveRioAndroid.firstTimeLogin) {
				SyveRioAndroid.firstTimeLogin = false;
				final FragmentManager fm = getFragmentManager();
				String message = getResources().getString(R.string.fetchingAccountDetails);
				ipdFetchPhotos = IndeterminateProgressDialog.show(fm, "EF", message, 60000, "BaseMediaViewActivity");
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				getWindow().setDimAmount(1.0f);
			}

			// is there sufficient space; there is enough room for at least ONE
			// movie. 10MB?
			if (SyveRioAndroid.isSdcardMounted() && SyveRioAndroidUtils.isStorageSpaceAvailable(10 * 1024 * 1024) == 0) {
				// flag the lack of space; do not do any background
				// transfers or update scanning
				SyveRioAndroid.appState.setMediaState(false, 2);
			} else {
				Intent i = new Intent("com.syverio.android.mobi.events.MobiCheckForSoftAP");
				LocalBroadcastManager.getInstance(this).sendBroadcast(i);

				// restart the periodic check for the card's access point
				checkForSoftAPHandler.removeCallbacks(checkForSoftAPTask);
				checkForSoftAPHandler.postDelayed(checkForSoftAPTask, 1000 * 11);

			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onPause() {

		paused = true;
		noofScans = 4;
		// stop checking for the Syverio AP
		checkForSoftAPHandler.removeCallbacks(checkForSoftAPTask);
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!unregistered() || SyveRioAndroid.mobiCardRegistered) {
			checkForSoftAPHandler.removeCallbacks(checkForSoftAPTask);
			checkForSoftAPHandler.postDelayed(checkForSoftAPTask, 1000 * 11);
		}

		paused = false;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// unregister listeners
		cleanUpUploadListener();
	}


	/**
	 * Share the link of a set's web page with third party apps
	 * 
	 * @param fileIds
	 */
	protected final void toShareSetToThirdParty(ArrayList<Uri> fileIds, View view, ActionItem[] seeAllActions) {
		
		Intent intent = new Intent();
		intent.setType("text/plain");
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		if (fileIds.size() == 1) {
			// one file
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			intent.putExtra(Intent.EXTRA_TEXT, (fileIds.get(0)).toString());
		}

		String s = "Share set Uri" + String.valueOf(fileIds.get(0));
		QuickAction qaShareApps = constructShareIntentQuickAction(view, intent,
				seeAllActions, 4);
		qaShareApps.show();

	}

	/**
	 * Share images with third party apps
	 * 
	 * @param fileIds
	 */
	protected final void toSharePageThirdParty(ArrayList<Uri> fileIds, View view) {
		Intent intent = new Intent();

		intent.setType("image/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		if (fileIds.size() == 1) {
			// one file
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, fileIds.get(0));

			String s = "share file : " + fileIds.size() +
					"Uri" + String.valueOf(fileIds.get(0));
		}

		else if (fileIds.size() > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileIds);

			String s = "share file : " + fileIds.size();
		}

		String s = "share files : " + fileIds.size() + 
				"Uri" + String.valueOf(fileIds.get(0));

		QuickAction qaShareApps = constructShareIntentQuickAction(view, intent, null,4);
		qaShareApps.show();
	}

	/**
	 * build content uris for the files and show the supported app list
	 * 
	 * @param files
	 */
	protected final void toSharePage(List<Long> files, View v, MediaLibrary mediaLib, ActionItem[] seeAllActions) {

		Intent intent = new Intent();

		FileSummary fs = new FileSummary();
		ArrayList<Uri> fileIds = urisToShareDir(files, SyveRioAndroid.getMediaLibrary(), fs);

		if (fileIds.size() == 0) {
			Log.e(TAG, "No valid uris");
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			String mimeStr;
			if (fs.imageCount > 0) {
				if (fs.videoCount > 0) {
					mimeStr = "*/*";
				} else {
					mimeStr = "image/jpg";
				}
			} else {
				mimeStr = "video/*";
			}
			intent.setType(mimeStr);

			if (fileIds.size() == 1) {
				// one file
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, fileIds.get(0));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else if (fileIds.size() > 1) {
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileIds);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			QuickAction qaShareApps = constructShareIntentQuickAction(v, intent, seeAllActions, 5);
			qaShareApps.show();

		}

	}

	private QuickAction constructShareIntentQuickAction(View view,
			final Intent shareIntent, ActionItem[] actionItems, int count) {
		PackageManager pm = getApplicationContext().getPackageManager();

		QuickActionManager qam = QuickActionManager.getInstance(SyveRioAndroid.mContext);

		QuickAction quickActions = new QuickAction(view);
		// add the given actions first
		if (null != actionItems) {
			for (ActionItem actionItem : actionItems) {
				quickActions.addActionItem(actionItem);
			}
		}

		final QuickAction qa = qam.getQuickActions(pm, quickActions, shareIntent);
		if (count != 0) {
			final ActionItem seeAll = new ActionItem();
			seeAll.title = getApplicationContext().getString(R.string.seeAll);
			// place the full listing on the See More item
			seeAll.userData = actionItems;
			seeAll.anchorView = view;
			seeAll.intent = shareIntent;
			seeAll.listener = new QuickAction.OnClickListener() {
				@Override
				public void onClick(View v, ActionItem actionItem) {
					if (null != actionItem) {
						qa.dismiss();
						QuickAction newQA = constructShareIntentQuickAction(actionItem.anchorView, actionItem.intent, (ActionItem[]) actionItem.userData,0);
						newQA.show();

					}
				}
			};
			qa.setMaxItems(count, seeAll);
		}

		qa.setAnimStyle(ExifInfoList.ANIM_AUTO);
		return qa;
	}

	private Bitmap getServiceIcon(int serviceType) {
		switch (serviceType) {
		case 1: // FB
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_sharing_fb);
			
		case 2: // YouTube
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_sharing_yt);
			
		case 3: // Twitter
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_sharing_twitter);
			
		case 4: // Mixi
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.mixi);
			
		default:
			return BitmapFactory.decodeResource(getResources(), R.drawable.mixi);
			
		}
	}

	/**
	 * Publish the set on the share website.
	 *
	 * @param setId
	 */
	public void publishSetUri(final long setId,final View anchorView, final ActionItem[] seeAllActions) {
		MediaLibrary circLibrary = SyveRioAndroid.getCircLibrary();
		// Getting circLibrary
		MediaSet mediaSet = circLibrary.getMediaSet(setId);
		//Getting the media set to which these pages belong
		if (mediaSet != null) {
			String url = mediaSet.getPublishUrl();
				if (url != null && url.length() != 0) {
					// page already exists
					doSetShare(url, anchorView, seeAllActions);
				} else {
					pdialog = CenteredProgressDialog.show(this, null, null, true, true);
					final PublishSetTask pubTask = new PublishSetTask();
					final SyveRioAndroid app = SyveRioAndroid.getInstance();
					pubTask.execute(app.getApiService().getSetsService(),
							setId, SyveRioAndroid.mContext, true, anchorView, new Runnable() {
						@Override
						public void run() {
							doSetShare(pubTask.url, anchorView, seeAllActions);
						}
					});


				}
		}
	}

	protected void doSetShare(String shareUrl, View anchorView, ActionItem[] seeAllActions) {
		if (shareUrl == null) {
			return;
		}
		String s = "Share this set: " + shareUrl;
		Uri setUri = Uri.parse(shareUrl);
		s = setUri.toString();

		ArrayList<Uri> setUriList = new ArrayList<Uri>();
		setUriList.add(setUri);

			toShareSetToThirdParty(setUriList, anchorView, seeAllActions); // Calls apps
	}

	protected void updateExifInfo(File f, BasicMediaItem bmi) {
		ExifInterface exif;
		try {
			exif = new ExifInterface(f.getAbsolutePath());
		} catch (IOException e) {
			Log.e(TAG, "Error loading EXIF for " + f.getAbsolutePath());
			return;
		}
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		exif.setAttribute(ExifInterface.TAG_DATETIME, formatter.format(bmi.getDateTaken() * 1000L));
		try {
			exif.saveAttributes();
		} catch (IOException e) {
			Log.e(TAG, "Error saving EXIF for " + f.getAbsolutePath());
			return;
		}

		Log.i(TAG, "Update exif with date: " + formatter.format(bmi.getDateTaken()));
	}

	/**
	 * Get orignal if it exists
	 * if not, best to get device res
	 * if no device res, then return thumbnail
	 * @param mi
	 * @return
	 */
	protected String getBestMediaPath(MediaItem mi) {
		return (mi.isOriginalCached() ? mi.getOriginalFile() : mi.isDeviceResCached()
				? mi.getDeviceResFile() : mi.getThumbnailFile()); 
	}

	/**
	 * Build content uris for the media in the list and count them by type
	 * @param listOfFileIds
	 * @param mediaLib
	 * @param summary
	 * @return
	 */
	protected ArrayList<Uri> urisToShareDir(List<Long> listOfFileIds, MediaLibrary mediaLib, FileSummary summary) {
		ArrayList<Uri> uriList = new ArrayList<Uri>();

		MediaItem mi;
		for (Long id : listOfFileIds) {
			mi = mediaLib.getMediaItem(id);
			if (mi != null) {
				switch (mi.getType()) {
				case 1: summary.imageCount++; break; // image
				case 2: summary.videoCount++; break; // video
				case 4: summary.rawCount++; break; // raw
				}

				String filename = mi.getName();
				String s = "urisToShareDir: " + filename;

				String ext = "";
				if (filename != null) {
					filename = filename.toLowerCase();
					int dotpos = filename.lastIndexOf(".");
					if (dotpos != -1) {
						ext = "." + filename.substring(dotpos + 1);
					}
				}
				uriList.add(Uri.withAppendedPath(SyveRioMediaProvider.CONTENT_URI, id + ext));
			}
		}
		return uriList;
	}

	public static String getOriginalUrl(long fileid, String signature) {
		String originalUrl = String.format(SyveRioAndroidUtils.apiHost("https://api.photoshare.example") + "/3/files/%s/media?signature=%s",
				String.valueOf(fileid), signature);
		return originalUrl;
	}

	protected ArrayList<String> idsToUrls(List<Long> listOfFileIds, MediaLibrary mediaLib, FileSummary summary) {
		ArrayList<String> urlList = new ArrayList<String>();

		MediaItem mi;
		for (Long id : listOfFileIds) {
			mi = mediaLib.getMediaItem(id);
			if (mi != null) {
				if (id < 2000000000L) {
					// local only (not from server)
					mi = mediaLib.getMediaItem(mi.getSignature());
					if (mi != null) {
						Log.e(TAG, "skipping local only file: " + id + " " + mi.getOriginalFile());
					}
					continue;
				}

				if ((mi.getFlags() & 2L) == 0) { // original available
					throw new IllegalArgumentException("original not present");
				}
				switch (mi.getType()) {
				case 1: summary.imageCount++; break; // image
				case 2: summary.videoCount++; continue; // video
				case 4: summary.rawCount++; continue; // raw
				}

				String url = getOriginalUrl(id, mi.getSignature()) + "&auto_rotate=true";

				String s = "id list(" + mi.getName() + "): " + url;

				urlList.add(url);
			}
		}
		
		return urlList;
	}

	protected ArrayList<Uri> copyFilesToShareDir(List<Long> listOfFileIds, MediaManager mediaMgr) {
		SyveRioStorage efStore = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
		String extMediaDir = efStore.getExportDir();

		ArrayList<Uri> uriList = new ArrayList<Uri>();

		for (Long id : listOfFileIds) {
			BasicMediaItem bmi = mediaMgr.getBasicMediaItemByFileId(id);
			if ((bmi.getMtype() & 1) != 0) { // JPEG
				String ext = ".JPG";
				String pathSrc = getFilePathFromId(id, mediaMgr);

				if (pathSrc != null) {
					String pathDst = extMediaDir + "/" + id + "_CIRC" + ext;
					File srcFile = new File(pathSrc);
					if (!srcFile.exists()) {
						Log.w(TAG, "no src file exists : " + pathSrc);
						continue;
					}
					File dstFile = new File(pathDst);

					if (SyveRioAndroidUtils.copyFileIfDiffer(srcFile, dstFile)) {
						String s = "copyFilesToShareDir() success : " + pathDst;
						updateExifInfo(dstFile, bmi);
					}

					Uri dstUri = Uri.fromFile(dstFile);
					Log.i(TAG, "Exporting " + id + " " + dstUri.toString());
					uriList.add(dstUri);
				}

			}
		}

		return uriList;
	}

	protected String getFilePathFromId(Long encId, MediaManager mediaMgr) {
		String path;
		if (encId == null) {
			path = null;
		} else {
			com.syverio.android.mobi.domain.MediaItem mItem = mediaMgr.getMediaItemByFileId(encId);
			path = mItem.getPath();

			String s = "getFileUriFromIWithExt = encId:" + encId + " path:" + path;
		}

		return path;
	}

	public final boolean isInMultiSelectMode() {
		return inMultiSelectMode;
	}

	public abstract void notifyMultiselectModeChange(boolean inMultiSelect);

	public void handleSlideEvent(final Intent intent) {

		if (SyveRioAndroid.fullScreenMode) {
			switch (slideshowState) {
			case SHOW: {
				startActivity(intent);
				break;
			}
			case ASK: {
				MobiTransferManager tMgr = SyveRioAndroid.getTransferManager();
				if (tMgr.allowAsk()) {
					requestDialog(new AskSlideShow(intent),
							getString(R.string.askShowSlideshowTitle),
							getString(R.string.askShowSlideshow),
							getString(R.string.yes),
							getString(R.string.notNow));
				}
				break;
			}
			case PREVENT: {
				break;
			}
			}
		}

	}

	public void setSlideState(SlideshowDisplayState sds) {
		slideshowState = sds;
	}

	public void processReceiveUploadStart(RxUploadInfo rxInfo) {
	}

	public void processReceiveUploadStartBody(RxUploadInfo rxInfo) {
	}

	/**
	 * When an alternate image has been received, offer a slideshow of the
	 * current virtual set.
	 */
	@Override
	public void onReceiverServiceAltImageComplete(RxUploadInfo rxUploadInfo) {
		String s = "onReceiverServiceAltImageComplete: " + SyveRioAndroid.fullScreenMode;
		if (SyveRioAndroid.fullScreenMode && !paused) {
			MobiTransferManager tMgr = SyveRioAndroid.getTransferManager();
			long vsetId = tMgr.getCurrentVirtualSet();
			String s1 = " vsetId = " + vsetId;
			if (vsetId != -1) {
				Intent intent = new Intent(this, MobiSlideshowActivity.class);
				intent.putExtra("imageSetID", vsetId);
				intent.putExtra("inSetPosition", 0);
				intent.putExtra("eventPosition", 0L);
				handleSlideEvent(intent);
			}
		}
	}

	public void processReceiveUploadFinish(RxUploadInfo rxUploadInfo) {
	}

	public void processReceiveUploadUpdate(RxUploadInfo rxUploadInfo) {
	}

	private void cleanUpUploadListener() {

	}

	protected long[] convertListToPrimitiveArray(List<Long> listOfFileIds) {
		long[] longAry = null;

		int size = listOfFileIds.size();
		if (size == 0) {
			Log.e(TAG, "convertListToPrimitiveArray #:" + size);
		} else {
			longAry = new long[size];
			// now convert them to PRIMITIVE longs before adding them to Array
			// list
			int i = 0;
			for (Long fid : listOfFileIds) {
				longAry[i++] = fid.longValue();
			}
		}
		return longAry;

	}

	@Override
	public void onUploaderServiceStart() {
	}

	@Override
	public void onUploaderServiceStop() {
	}

	@Override
	public void onUploaderServiceStartUpload(RxUploadInfo rxInfo) {
	}

	public void onUploaderServiceStartBody(RxUploadInfo rxInfo) {
	}

	@Override
	public void onUploaderServiceProgressUpload(RxUploadInfo rxUploadInfo) {
		if (rxUploadInfo != null) {
			onUpdateViewStatus(rxUploadInfo.getFileId());
		}
	}

	@Override
	public void onUploaderServiceInterruptedUpload(RxUploadInfo rxUploadInfo) {
	}

	@Override
	public void onUploaderServiceFinishUpload(RxUploadInfo rxUploadInfo) {
	}

	@Override
	public void onUploaderServiceUploadSessionStart(int totalUploads) {
	}

	@Override
	public void onUploaderServiceUploadSessionComplete(int totalUploads) {
	}

	@Override
	public void onUploaderServiceError() {
	}

	@Override
	public void onReceiverServiceStart() {
	}

	@Override
	public void onReceiverServiceStop() {
	}

	@Override
	public void onReceiverServiceStartUpload(RxUploadInfo rxInfo) {
		processReceiveUploadStart(rxInfo);
	}

	@Override
	public void onReceiverServiceStartBody(RxUploadInfo rxInfo) {
		processReceiveUploadStartBody(rxInfo);
	}

	@Override
	public void onReceiverServiceProgressUpload(RxUploadInfo rxUploadInfo) {
		processReceiveUploadUpdate(rxUploadInfo);
	}

	@Override
	public void onReceiverServiceInterruptedUpload(RxUploadInfo rxUploadInfo) {
	}

    protected void showSettings() {
        Intent intent = new Intent(this, SettingsPrefActivity.class);
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        startActivity(intent);
    }


	@Override
	public void onCardAvailable(int noofAPs, String ssid) {

		if (noofAPs == 1) {
			// dialog already shown or listening disabled: do not show card available
			if (dialog != null  || !SyveRioAndroid.listenerEnabled)
				return;
			if (SyveRioAndroid.softapActiveCheck) {
				SyveRioAndroid.enableActiveListening(true); // continue listening
				// for card to
				// become present
				return;
			}
		}

		checkForSoftAPHandler.removeCallbacks(checkForSoftAPTask);// killing the loop
		String msg;
		int buttonMsgRes;

		if (noofAPs > 1) {
				buttonMsgRes = R.string.gotoWifiSelect;
				msg = getString(R.string.cardAvailable);

		} else {
			buttonMsgRes = R.string.connect;
			msg = String.format(getString(R.string.softapConnectWarning), ssid == null ? "Eye-Fi Card" : ssid);
		}

		SyveRioAndroid.softapActiveCheck = true;
		dialog = new AlertDialog.Builder(this);
		dialog.setMessage(msg);
		if (noofAPs > 1) {
			dialog.setPositiveButton(getString(buttonMsgRes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int id) {
							startActivity(new Intent(
									BaseMediaViewActivity.this,
									WifiSelectActivity.class));
							dialog = null;
						}
					});
		} else {
			dialog.setPositiveButton(getString(buttonMsgRes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int id) {
							SyveRioAndroid.activeListenerEnabled = true;
							// continue listening for card to become present
							SyveRioAndroid.enableActiveListening(true);
							dialog = null;
						}
					});
		}

		dialog.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int id) {
						// check again for the card later, in case the
						// network state changes back to regular wifi
						checkForSoftAPHandler.postDelayed(
								checkForSoftAPTask, 1000 * 31);
						dialog = null;

					}
				});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				// check again for the card later
				checkForSoftAPHandler.postDelayed(
						checkForSoftAPTask, 1000 * 31);
				dialog = null;
			}
		});

		dialog.show();
	}

	public void onUpdateViewStatus(long fileid) {
	}

	@Override
	public void onMediaQueued() {
		onUpdateViewStatus(-1);// '-1' is used to check all view updates.

	}

	/**
	 * When a file is uploaded, it has been moved into position, so we can try
	 * and show it.
	 * 
	 */
	@Override
	public void onReceiverServiceFinishUpload(RxUploadInfo rxUploadInfo) {

		onUpdateViewStatus(rxUploadInfo.getFileId());

		if (SyveRioAndroid.fullScreenMode) { // might still wish to view the last
			// file received (greater than current)

			// try and load the uploaded file - have to wait for a scan
			final String mime = SyveRioMediaInfo.getMimeTypeFromPath(rxUploadInfo.getPath());

			// could be related to images (2) or could be related to video (1)
			final char provider = (mime == null) || mime.contains("video") ? '\u0001' : '\u0002';
			MediaManager mediaMgr = SyveRioAndroid.getMediaManager();
			mediaMgr.setDirty();
			mediaMgr.refresh();

			MimeType mimeType = new MimeType();
			mimeType.type = provider;
			com.syverio.android.mobi.domain.MediaItem mediaItem = mediaMgr
					.getMediaItemByFileId(
							MimeType.encodeFileId(
									rxUploadInfo.getFileId(), mimeType),
							provider);
			if (mediaItem == null
					|| !SyveRioAndroidUtils.compareFilenames(
							rxUploadInfo.getPath(), mediaItem.getPath())) {
				if (provider == '\u0002') {
					// retry the lookup as video
					mimeType.type = '\u0001';
					mediaItem = mediaMgr.getMediaItemByFileId(
							MimeType.encodeFileId(
									rxUploadInfo.getFileId(), mimeType),
							1);
				}
			}

			if (mediaItem == null) {
				Log.e(TAG, "failed media lookup - not viewing this media");
			}

		}
		processReceiveUploadFinish(rxUploadInfo);
	}

	@Override
	public void onReceiverServiceError() {
	}

	@Override
	public void onReceiverServiceUploadSessionComplete() {
	}

	protected final boolean unregistered() {
		return SyveRioAndroid.unregistered;
	}

	// from ISyncEventCallbacks
	@Override
	public void onSyncStart() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onSyncStop() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});

	}

	@Override
	public void onSyncNotifyFileDeleted(long fileId, String sig) {
		String s = "onSyncNotifyFileDeleted() fileId:" + fileId;
	}

	@Override
	public void onSyncNotifySetDeleted(long setId, String sig) {
		String s = "onSyncNotifySetDeleted() fileId:" + setId;
	}

	@Override
	public void onCardGone() {
	}

	@Override
	public void onCardConnected() {
	}

	@Override
	public void onCardConnecting() {
	}

	@Override
	public void onCardDisconnected() {
	}

	@Override
	public void onCardSearching() {
	}

	@Override
	public void onSyncNotifyNewFile(long fileId, String sig) {
		String s = "onSyncNotifyNewFile() fileId:" + fileId;		
	}

	@Override
	public void onSyncNotifyFileUpdated(long fileId, String sig) {
		String s = "onSyncNotifyFileUpdated() fileId:" + fileId;
	}

	@Override
	public void onSyncNotifySetUpdated(long setId, String sig) {
		String s = "onSyncNotifySetUpdated() setId:" + setId;
	}

	@Override
	public void onSyncNotifyNewSet(long setId, String sig) {
		String s = "onSyncNotifyNewSet() setId:" + setId;
	}

	@Override
	public void onSyncNotifyAcctUpdate() {
	}

	@Override
	public void onSyncNotifyFileUpdated(List<FileSet> files) {
		String s = "onSyncNotifyFileUpdated() #files=" + files.size();
	}

	@Override
	public void onSyncNotifyNewFiles(List<FileSet> files) {
		String s = "onSyncNotifyNewFiles() #FileSet=" + files.size();
	}
	// end of ISyncEventCallbacks

	/**
	 * launch dialog for simple message to user.
	 * This is will be done using a dialog fragment. For specifics on 
	 * managing a DialogFragment, see the android docs
	 * 
	 */
	protected boolean requestDialog(IDialogSimpleCallback cb, String title, String msg, String positiveLabel, String cancelLabel) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		boolean res = false;
		final FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		Fragment prev = fm.findFragmentByTag("tag_frag_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		GenericDialogFragment mDialogFragment = 
			GenericDialogFragment.newInstance(cb, title, msg, positiveLabel, cancelLabel);
		
		mDialogFragment.show(ft, "tag_frag_dialog");	

		return res;
	}

	public class AskSlideShow implements IDialogSimpleCallback {
		Intent mIntent;

		public AskSlideShow(Intent intent) {
			mIntent = intent;
		}

		@Override
		public void onPositiveClick() {
			MobiTransferManager tMgr = SyveRioAndroid.getTransferManager();
			tMgr.ask();
			startActivity(mIntent);
		}

		@Override
		public void onNegativeClick() {
			MobiTransferManager tMgr = SyveRioAndroid.getTransferManager();
			tMgr.ask();
		}

		@Override
		public void onThirdOptionClick() {
		}

		@Override
		public void onClose() {
		}
	}

	/**
	 * Process action for copy/share current multiselected files to destinations
	 * outside of CIRC.  Because we are going against backend APIs, these files
	 * MUST have a fileid so that the sets service can make a signed URL to the
	 * media.
	 */
	public void copyShareSelectedItems(String fromScreen, TiledGalleryFragment galleryFrag) {

		if (galleryFrag != null) {

			// check if they are registered to actually do the following.
			if (!SyveRioAndroid.unregistered && SyveRioAndroid.isLoginUser()) {

				if (SyveRioAndroid.isExpired()) {
					
					// launch dialog for showing subscription expired.
					SyveRioCloudExpiredDialog mSyveRioCloudExpiredDialog = new SyveRioCloudExpiredDialog(this,0);
					mSyveRioCloudExpiredDialog.show();
					galleryFrag.cancelMultiSelect("copyShareSelectedItems");

				} else {
					GalleryTiledListAdapter tiledListAdapter = galleryFrag.getTiledListAdapter();

					List<Long> listOfFileIds = tiledListAdapter.getCheckedImagesFileIdList();

					// IF any item is unsync'ed, then various effects occur
					// (a) the media item does not have a URL to move
					// (b) the media item might not even exist in the backend
					boolean isAllSync = true;
					for (Long id : listOfFileIds) {
						if (id < 2000000000L) { // local only id
							isAllSync = false;
							break;
						}
					}

					// If an item is unsync'ed, then disallow the operation
					if (isAllSync) {
						SyveRioAndroid app = SyveRioAndroid.getInstance();
						GetLinkTask task = new GetLinkTask(galleryFrag);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								app.getApiService().getAlbumService(), 
								listOfFileIds);
						final FragmentManager fm = getFragmentManager();
						String title = getResources().getString(R.string.copyLinkDialogTitle);
						ipd = IndeterminateProgressDialog.show(fm, title, title, 2000, "BaseMediaViewActivity");
					} else {

						AlertDialog.Builder dialog = new AlertDialog.Builder(this);
						dialog.setMessage(getString(R.string.notallsynced));
						dialog.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int id) {
								d.dismiss();

							}
						});
						dialog.show();

					} // not all items are synced
				} // subscription expired

			} else { // not registered

				if (!SyveRioAndroid.isTablet()) {
					// ---------------------------------
					// show dialog only for Non-Tablets
					// ---------------------------------
					Intent intentInterstitial = new Intent(this, com.syverio.android.mobi.activities.NonOobeSignUpActivity.class);
					intentInterstitial.putExtra("source_screen", fromScreen);
					startActivity(intentInterstitial);		
				} else {
					final FragmentManager fm = getFragmentManager();
					final InterstitialTabletDialog interstitialTabletDialog = new InterstitialTabletDialog();
					interstitialTabletDialog.setSource(fromScreen);
					interstitialTabletDialog.show(fm, "interstitial tablet dialog");
				}

				galleryFrag.cancelMultiSelect("copyShareSelectedItems");
			}
		}

	}

	/**
	 * From within an album, allow a share of the media (or a shared media link to it)
	 * to a friend.
	 * @param galFrag
	 */
	protected void copyAlbumShareLink(String fromScreen, TiledGalleryFragment galFrag, long setId) {

		// check if they are registered to actually do the following.
		if (!SyveRioAndroid.unregistered && SyveRioAndroid.isLoginUser()) {
			String albumPublicUrl;
			MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
			MediaSet mediaSet = mediaLib.getMediaSet(setId);
			if (mediaSet == null) {
				Log.e(TAG, "albumShare failed - unable to get media set");
				// bread crumb
				String s = getResources().getString(R.string.copyLinkFailed);
				Toast.makeText(this, s, Toast.LENGTH_LONG).show();
			} else {
				// copy to the clipboard
				albumPublicUrl = mediaSet.getPublishUrl();
					SyveRioAndroid app = SyveRioAndroid.getInstance();
					GetAlbumLinkTask task = new GetAlbumLinkTask(galFrag);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							app.getApiService().getAlbumService(), 
							mediaSet);
					final FragmentManager fm = getFragmentManager();
					String title = getResources().getString(R.string.copyLinkDialogTitle);
					String message = getResources().getString(R.string.copyLinkDialogMessage);
					ipd = IndeterminateProgressDialog.show(fm, title, title, 2000, "BaseMediaViewActivity");
			} // could get the album name
		} else {
			Intent intent = new Intent(this, com.syverio.android.mobi.activities.NonOobeSignUpActivity.class);
			intent.putExtra("source_screen", fromScreen);
			startActivity(intent);
			
			if (null != galFrag) {
				galFrag.cancelMultiSelect("SingleGalleryActivity.copyAlbumShareLink");
			}

		}

	}

	public void adhocEmailShare(String fromScreen, TiledGalleryFragment galleryFrag, String setName) {
		if (galleryFrag == null) {
			Log.e(TAG, "galleryFrag null");
			return;
		}

		// check if they are registered to actually do the following.
		if (SyveRioAndroid.unregistered || !SyveRioAndroid.isLoginUser()) {
			if(!SyveRioAndroid.isTablet()) {
				//---------------------------------
				// show dialog only for Non-Tablets
				//---------------------------------
				Intent intentInterstitial = new Intent(this, com.syverio.android.mobi.activities.NonOobeSignUpActivity.class);
				intentInterstitial.putExtra("source_screen", fromScreen);
				startActivity(intentInterstitial);		
			} else {
				final FragmentManager fm = getFragmentManager();
				final InterstitialTabletDialog interstitialTabletDialog = new InterstitialTabletDialog();
				interstitialTabletDialog.setSource(fromScreen);
				interstitialTabletDialog.show(fm, "interstitial tablet dialog");
			}

			galleryFrag.cancelMultiSelect("adhocEmailShare");
		} else {

			if (SyveRioAndroid.isExpired()) {
		
				// launch dialog for showing subscription expired.
				SyveRioCloudExpiredDialog mSyveRioCloudExpiredDialog = new SyveRioCloudExpiredDialog(this,0);
				mSyveRioCloudExpiredDialog.show();
				galleryFrag.cancelMultiSelect("adhocEmailShare");

			} else {// item count is restricted in Email activity
				Intent i = new Intent(this, ShareEmailActivity.class);
				i.putExtra("intent_source", fromScreen);
				TiledListAdapter galAdapter = (TiledListAdapter) galleryFrag.getListAdapter();
				if (galAdapter == null) {
					Log.e(TAG, "galAdapter null");

				} else {
					List<Long> listOfFileIds = galAdapter.getCheckedImagesFileIdList();
					if (listOfFileIds == null || listOfFileIds.size() == 0) {
						Log.e(TAG, "List of file ids invalid");
					} else {
						long[] fidArray = this.convertListToPrimitiveArray(listOfFileIds);
						i.putExtra("file_id_array", fidArray);

						// See if the items are from an album with a name.
						// if setName set to "", then there is no setname
						if (setName == null) { // then find it
							String s = SyveRioAndroidUtils.findCommonSetName(fidArray);
							if (s != null) {
								i.putExtra("setName", s);
							}
						} else {
							if (setName.length() > 0) {
								i.putExtra("setName", setName);
							}
						}
						
						startActivityForResult(i, 86);
					}
				}
			}
		}
	}

	public interface AsyncResponse {
		void processFinish(String setName, String shareUrl); 
	}

	public class GetLinkTask extends AsyncTask<Object, Void, ShareUrl> {
		List<Long> fileIds;
		List<MediaItem> trueIds;
		TiledGalleryFragment galleryFrag;

		long start;

		public GetLinkTask(TiledGalleryFragment tgf) {
			galleryFrag = tgf;
		}

		@Override
		protected ShareUrl doInBackground(Object... args) {

			IAlbumService albumService = (IAlbumService) args[0];
			fileIds = (List<Long>) args[1];

			trueIds = new ArrayList<MediaItem>(fileIds.size());
			start = SyveRioAndroidUtils.perfStart();

			// order IDs by their locations in CIRC media lib.
			MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
			long matchSetId = -1;
			boolean useSetName = true;
			String setName = null;
			for (Long id : fileIds) {
				if (useSetName) {
					List<MediaSet> sets = mediaLib.getMediaSets(id, 1, 0);
					if (sets.size() > 0) {
						MediaSet set = sets.get(0);
						if (matchSetId == -1) {
							String s = "match set id: " + set.getId();
							matchSetId = set.getId();
							setName = set.getName();
						} else {
							if (matchSetId != set.getId()) { // not a match
								String s = "match set doesn't match: " + set.getId();
								useSetName = false;
							}
						}
					}
				}

				MediaItem item;
				if (id < 2000000000L) {
					// local only (not from server)
					item = mediaLib.getMediaItem(id);
					if (item != null) {
						if (item.getId() < 2000000000L) {
							item = mediaLib.getMediaItem(item.getSignature());
							if (item == null) {
								continue;
							}
							if (item.getId() < 2000000000L) {
								String s = "Couldn't find sync'd media item: " + item.getId() + " " + item.getSignature();
								continue;
							}
						}						
					} else {
						continue;
					}
				} else {
					item = mediaLib.getMediaItem(id);
					if (item == null)
						continue;
				}
				trueIds.add(item);
			}

			List<MediaItem> sortedList = SyveRioAndroidUtils.sortMediaList(trueIds);
			fileIds = new ArrayList<Long>(sortedList.size());
			for (MediaItem item : sortedList) {
				fileIds.add(item.getId());
			}

			// now do the http request, pass along the set name (from set or events)
			// The setname is used only if all items match the source
			return albumService.getLink(fileIds, setName, null, null);
		}

		@Override
		protected void onPostExecute(ShareUrl shareUrl) {
			long diff = SyveRioAndroidUtils.perfStop(start, "GetLinkTask");
			if (ipd != null) {
				ipd.dismissNow();
				ipd = null;
			}
			if (shareUrl.hasError() || shareUrl.getUrl() == null) {
				Log.e(TAG, "Get link to adhoc share failed: " + shareUrl.getError().getErrorCode() + ", " + shareUrl.getError().getErrorMessage());
				// bread crumb
				String s = getResources().getString(R.string.copyLinkFailed);
				SyveRioToast mSyveRioToast = new SyveRioToast(BaseMediaViewActivity.this);            
				mSyveRioToast.setText(s);
				mSyveRioToast.show();
				JSONObject params = new JSONObject();
				try {
					params.put("Duration", diff);

					params.put("Num Items", 0);
					params.put("Error", shareUrl.getError().getErrorMessage() + ": " + shareUrl.getError().getErrorCode());
				} catch (JSONException e) {
				}
				SyveRioAndroid.mixPanel.track("Media Share Error", params);
			} else {
				ClipboardManager cb = (ClipboardManager) SyveRioAndroid.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				if (cb != null) {
					ClipData clip = ClipData.newPlainText("syverio Share", shareUrl.getUrl());
					cb.setPrimaryClip(clip);
					String s = "Get link: " + shareUrl.getUrl();
					s = getResources().getString(R.string.copyClipboard);
					
					SyveRioToast mSyveRioToast = new SyveRioToast(BaseMediaViewActivity.this);            
	                mSyveRioToast.setText(s);
	                mSyveRioToast.show();
	                

					if (galleryFrag != null) {
						galleryFrag.cancelMultiSelect("GetLinkTask.onPostExecute");
					}
					JSONObject params = new JSONObject();
					try {
						params.put("Duration", diff);
					} catch (JSONException e) {
					}
					SyveRioAndroid.mixPanel.trackMediaShare("from photos", fileIds.size(), params);

				}
			}
		}
	}

	/*
	 * Get the share link of an album and copy it to the clipboard.
	 */
	private class GetAlbumLinkTask extends AsyncTask<Object, Void, ShareUrl> {

		protected TiledGalleryFragment galFrag;
		
		MediaSet set = null;
		long start;
		public AsyncResponse delegate = null; 
		private boolean albumThirdPartyShare = false;

		public GetAlbumLinkTask(TiledGalleryFragment tgf) {
			galFrag = tgf;
		}

		@Override
		protected ShareUrl doInBackground(Object... args) {

			IAlbumService albumService = (IAlbumService) args[0];
			set = (MediaSet) args[1];
			if (args.length > 2) {
				albumThirdPartyShare = (Boolean) args[2];
			}
			start = SyveRioAndroidUtils.perfStart();

			// now do the http request for the album share link
			return albumService.shareAlbum(set.getId(), set.getName());
		}

		@Override
		protected void onPostExecute(ShareUrl shareUrl) {
			long diff = SyveRioAndroidUtils. perfStop(start, "GetAlbumLinkTask");
			if (ipd != null) {
				ipd.dismissNow();
				ipd = null;
			}
			String s;
			if (shareUrl.hasError() || shareUrl.getUrl() == null) {

				Log.e(TAG, "Get link to adhoc share failed: " + shareUrl.getError().getErrorCode() + ", " + shareUrl.getError().getErrorMessage());     			
				s = getResources().getString(R.string.copyLinkFailed);
				SyveRioToast mSyveRioToast = new SyveRioToast(BaseMediaViewActivity.this);
				mSyveRioToast.setText(s);
				mSyveRioToast.show();
				JSONObject params = new JSONObject();
				try {
					params.put("Duration", diff);
					params.put("Error", shareUrl.getError().getErrorMessage() + ": " + shareUrl.getError().getErrorCode());
					params.put("Num Items", 0);

				} catch (JSONException e) {

				}
				SyveRioAndroid.mixPanel.track("Album Share Error", params);
				if (delegate != null) {
					this.delegate.processFinish(null, null);
				}
			} else {
				// success.
				if(!albumThirdPartyShare) {
					
					ClipboardManager cb = (ClipboardManager) SyveRioAndroid.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
					if (cb != null) {					
						ClipData clip = ClipData.newPlainText("syverio Share", shareUrl.getUrl());
						cb.setPrimaryClip(clip);
						s = getResources().getString(R.string.copyClipboard);
					} else {
						return;
					}
				} else {
					s = getResources().getString(R.string.copyClipboard);
				}
				
				String s1 = "Get album link: " + shareUrl.getUrl();

				SyveRioToast mSyveRioToast = new SyveRioToast(BaseMediaViewActivity.this);            
                mSyveRioToast.setText(s);
                mSyveRioToast.show();
                
				if (galFrag != null) {
					galFrag.cancelMultiSelect("SingleGalleryActivity.GetAlbumLinkTask.onPostExecute");
				}
				JSONObject params = new JSONObject();
				try {
					params.put("duration", diff);
				} catch (JSONException e) {
				}
				SyveRioAndroid.mixPanel.trackAlbumShare("from album", null, params);
				if (delegate != null) {
					this.delegate.processFinish(set.getName(), shareUrl.getUrl());
				}
			}
		}
	}

	private class PublishSetTask extends AsyncTask<Object, Void, Void> {
		String url;

		Long setId;
		Boolean publish = null;
		View anchorView;
		Runnable successCallback;
		@Override
		protected Void doInBackground(Object... o) {

			setId = (Long) o[1];
			Context context = (Context) o[2];
			publish = (Boolean) o[3];
			anchorView = (View)o[4];
			successCallback = (Runnable)o[5];

			String s = "setId = " + setId;
			MediaLibrary circLibrary = SyveRioAndroid.getCircLibrary();
			MediaSet mediaSet = circLibrary.getMediaSet(setId);

			if (mediaSet != null) {
				url = mediaSet.getPublishUrl();

				try {
					if (publish) {
						url = mediaSet.publish(SyveRioAndroid.getInstance().getApiService());
					} else {
						mediaSet.unpublish(SyveRioAndroid.getInstance().getApiService());
					}
				} catch (ModelException me) {
					me.printStackTrace();
					url = null;

				}

			}

			Intent intent = new Intent("com.syverio.android.mobi.events.MobiServiceEvent");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			return null;
		}

		@Override
		protected void onPostExecute(Void o) {
			if (pdialog != null) {
				pdialog.dismiss();
				pdialog = null;
			}

			if (url != null && successCallback != null) {
				successCallback.run();
			}
		}
	}

	/**
	 * get the media manager for the eventId
	 * @param eventId
	 * @return
	 */
	protected MediaManager getEventMediaMgr(long eventId) {

		MediaManager mediaMgr = CircMediaManager.getInstance(SyveRioAndroid.mContext, 0, 0, eventId, filterSetId);
		if (!mediaMgr.isInitialized()) {
			mediaMgr.setSortOrder(SyveRioAndroid.sortOrder);
			mediaMgr.setSortingDirection(" DESC ");
			mediaMgr.setFilter(3);
			mediaMgr.setFilterSet(filterSetId);
			((CircMediaManager)mediaMgr).setMediaFilter(filterColumn, filterParam);

			mediaMgr.initialize();
		}
		return mediaMgr;
	}


	/**
	 * Craft album share message.
	 * @param albumName
	 * @param albumUrl
	 * @return
	 */
	public Intent albumShareIntent(String albumName, String albumUrl) {
		final MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
		User user = mediaLib.getUser();
		String name = "";
		String album = "";
		if (user != null) {
			if (user.getName() != null) {
				name = user.getName();
			}
		}
		if (albumName != null) {
			album = albumName;
		}
		String subject = String.format(getResources().getString(R.string.albumLinkSubject), name);
		String message = String.format(getResources().getString(R.string.albumLinkMessage), name, album, albumUrl);

		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		i.putExtra(android.content.Intent.EXTRA_TEXT, message);

		return i;
	}


	public static class FileSummary {
		public int imageCount;
		public int videoCount;
		public int rawCount;
	}
	

	public static class MyShareActionProvider extends ShareActionProvider {
		public MyShareActionProvider(Context c) {
			super(c);
		}
		
		@Override
		@SuppressLint("NewApi")
		public View onCreateActionView(MenuItem item) {
			String s = "MenuItem: hasSub: " + item.hasSubMenu() + " " + item.getTitle();
			return null;
		}
		@Override
		public View onCreateActionView() {
			return super.onCreateActionView();
		}
		
		
		@Override
		public boolean hasSubMenu() { 
			return true; }
		
		@Override
		public void onPrepareSubMenu(@NonNull SubMenu subMenu) { 
			String s = "onPrepareSubMenu: " + subMenu.size(); 
			super.onPrepareSubMenu(subMenu);
			
		}
		
	}

	private static class SeeAllContainer {
		public View view;
		public ActionItem[] actions;
		public Intent intent;

		public SeeAllContainer(View view, ActionItem[] actions, Intent intent) {
			this.view = view;
			this.actions = actions;
			this.intent = intent;
		}
	}

} // BaseMediaViewActivity
