/*
 * Shows the tag (album) list and, on tablets, a gallery of the selected tag beside it, and keeps
 * both current as sync callbacks and user actions arrive. Sync callbacks mark fragments dirty with
 * setFragmentDirty and post messages to RefreshHandler. RefreshHandler calls refreshIfNeededInUI,
 * which reloads the tag list fragment's HomeEventModel. notifyModelChange then restores or chooses
 * a selection and hands it to selectTagFromList, which redraws the cover highlight and loads the
 * gallery. While the activity is hidden, callbacks only set mBackgroundSync, and onResume turns
 * that flag into one delayed refresh. Deletion is confirmed in a dialog; adjustCurrTagIfNeeded
 * then moves the selection.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ShareActionProvider;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.SyveRioUploadEventProcessor;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.MultiSelectInfo;
import com.syverio.android.mobi.activities.fragments.TiledBoxImageFragment;
import com.syverio.android.mobi.activities.fragments.TiledGalleryFragment;
import com.syverio.android.mobi.components.ActionItem;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.components.QuickAction;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.domain.SyveRioCloudExpiredDialog;
import com.syverio.android.mobi.domain.FileSet;
import com.syverio.android.mobi.domain.InAppGuidanceViewOnBigScreenDialog;
import com.syverio.android.mobi.domain.InterstitialTabletDialog;
import com.syverio.android.mobi.tileviewer.GalleryTiledListAdapter;
import com.syverio.android.mobi.tileviewer.HomeEventModel;
import com.syverio.android.mobi.tileviewer.HomeTiledListAdapter;
import com.syverio.android.mobi.tileviewer.IHomeEventModelListener;
import com.syverio.android.mobi.tileviewer.ITagControlListener;
import com.syverio.android.mobi.tileviewer.ITileHomecallback;
import com.syverio.android.mobi.tileviewer.TiledListAdapter;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import gnu.trove.list.TLongList;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

// Native Tags (aka Albums)
public class TagListActivity extends BaseMediaViewActivity
		implements ActionBar.OnNavigationListener, BaseMediaViewActivity.AsyncResponse, ITagControlListener,
		ITileHomecallback, ToolTipView.OnToolTipViewClickedListener {

	static final String TAG = "TagListActivity";
	private ToolTipView myToolTipAddTag;
	/**
	 * Non-null only while the add-photos bubble is on screen; addInAppGuidanceToAddPhotos checks
	 * it so it does not show a second bubble, and removeToolTip and onToolTipViewClicked reset it
	 * to null.
	 */
	private ToolTipView myToolTipAddPhotos;
	private ToolTipView myToolTipViewShareTag;
	/**
	 * Set by registerEvents in onResume and cleared by unregisterEvents in onPause, so it is true
	 * while the activity is in the foreground; onResume reads it before creating a tag from
	 * albumCreateIntent.
	 */
	private boolean mRegistered = false;
	/**
	 * Static, so the last tapped position carries over to new instances of this activity;
	 * onTagSelect writes it and notifyModelChange reads it to reselect that tag when a fresh model
	 * arrives.
	 */
	private static int lastSelectedTagIndex = 0;
	/**
	 * Delay in milliseconds for refresh messages posted to mRefreshHandler; the setId 0 update
	 * path uses 1000 instead.
	 */
	private int DELAY = 100;
	/**
	 * Kept from onCreateOptionsMenu so the gallery share path can build the quick-action items
	 * later through getSpecialActions.
	 */
	private Menu _menu;
	private SpinnerAdapter mSpinnerAdapter;

	/**
	 * Set to true by notifyModelChange when a newly added tag set is selected at index 0.
	 */
	public static boolean tagAdded = false;

	/**
	 * Used as Message.what; RefreshHandler turns a what of 1 into setKeepPrevSelection(true), and
	 * messages built without it carry what 0, which turns the flag off.
	 */
	public final int IS_SETID_ZERO = 1;
	/**
	 * Dirty flags read and cleared by refreshIfNeededInUI; the tag list flag triggers a full
	 * reload of the model, while the gallery flag only notifies its adapter.
	 */
	private boolean mTagListNeedRefresh = false;
	private boolean mTagGalleryNeedRefresh = false;
	/**
	 * Result data from request 97; onActivityResult stores it and sets mIsTagCreatedByMe, and
	 * onResume reads its "createTagName" extra to create the tag.
	 */
	private Intent albumCreateIntent = null;
	/**
	 * Also read by onSyncNotifyNewSet: when the tag created here comes back as a remote label set,
	 * item 0 is updated in place instead of reloading the list.
	 */
	private boolean mIsTagCreatedByMe = false;

	/**
	 * Restore positions: mGalleryRestorePos is where notifyModelChange scrolls the gallery on a
	 * non-fresh model, mTagListRestorePos is computed by refreshIfNeededInUI and
	 * notifyModelChange, and mTagGalleryScrollOffset is saved in onPause and reapplied by
	 * selectTagFromList.
	 */
	private int mGalleryRestorePos = 0;
	private int mTagListRestorePos = 0;
	private int mTagGalleryScrollOffset = 0;

	/**
	 * Spinner position currently shown; onNavigationItemSelected does nothing for a position equal
	 * to it.
	 */
	protected int mCurrentNavPosition = -1;
	/**
	 * Set by onSyncNotifyNewSet for a new local label set; notifyModelChange then selects index 0
	 * and clears it, so only one model change treats the list as having a new tag, and
	 * refreshIfNeededInUI uses it to scroll to the top.
	 */
	private boolean mHasNewTagSetAdded = false;
	/**
	 * Decided once in onCreate by setLargeScreenIfAny; true gives the dual layout with both the
	 * list and gallery fragments, false gives the list alone, with mGalleryFrag left null.
	 */
	private boolean mShowDualFrag = false;

	/**
	 * Cached tag of the current selection; controlMultiselectActionMenu takes the media count from
	 * it, and the share quick action takes the tag name from it.
	 */
	private EventItem mSelectedEventItem = null;

	/**
	 * Position passed to onTagTrash; adjustCurrTagIfNeeded compares it with the current selection
	 * after the set is removed.
	 */
	private int mTagIndexToDelete = -1;
	/**
	 * Set by adjustCurrTagIfNeeded after a deletion so the next fresh model goes through the
	 * restore branch of notifyModelChange, which clears it again.
	 */
	private boolean mTagDeleted = false;
	private TiledBoxImageFragment mTagListFrag = null;
	private TiledGalleryFragment mGalleryFrag;
	protected SyveRioUploadEventProcessor mUploadEventProcessor;

	private final int TAG_LIST_FRAG = 0;
	private final int TAG_GALLERY_FRAG = 1;

	/**
	 * Position from the add-photos result or the tablet create broadcast; notifyModelChange
	 * scrolls the list to it when it is 0 or more, and -1 means none.
	 */
	private int mTagIndex = -1;
	private InAppGuidanceViewOnBigScreenDialog inAppGuidanceViewOnBigScreenDialog = null;

	/**
	 * Set by RefreshHandler from the message type; selectTagFromList consumes it by resetting it
	 * to false.
	 */
	protected boolean mKeepPrevSelection = false;
	private Handler mRefreshHandler = new RefreshHandler(this);
	/**
	 * Set when a local set is added or deleted so the matching remote notification that follows
	 * does not trigger another refresh; refreshIfNeededInUI and the remote-delete path reset it.
	 */
	private boolean mIgnoreRemoteSet = false;
	/**
	 * Set by any sync callback that arrives while the activity is hidden, and by request 96 and
	 * the tablet create broadcast; onResume consumes it with one delayed refresh.
	 */
	private boolean mBackgroundSync = false;
	/**
	 * Set when the user picks a target in the share provider; onResume then leaves multi-select in
	 * the gallery and resets it.
	 */
	private boolean mUserStartedShareApp = false;

	/**
	 * Remote set id handled by the last onSyncNotifySetUpdated; a second update for the same id is
	 * skipped once and resets this to 0.
	 */
	private long mLastUpdateRemoteSetId = 0;
	/**
	 * Last remote set id whose deletion scheduled a refresh, so a repeated deletion notice for
	 * that id does not refresh again.
	 */
	private long mLastDeletedTagSetId = 0;
	private boolean mIgnoreSingleEventCreation = false;
	/**
	 * Event id of the tag last passed to selectTagFromList, 0 when none; share, copy-link and
	 * add-photos act on this id.
	 */
	private long mSetId = 0;

	/**
	 * Deletion adjusts the selection in adjustCurrTagIfNeeded; TagNew leaves it unchanged.
	 */
	private enum TagActionType {
		TagNew,
		TagDel
	}

	/**
	 * Keys for updateSharedPrefAppGuidance; only ADD_ALBUM and ADD_PHOTOS write a preference.
	 */
	private enum BubbleType {
		ADD_ALBUM,
		ADD_PHOTOS,
		SHARE_ALBUM
	}

	/**
	 * Static with a WeakReference, so delayed messages that are still queued do not keep a
	 * destroyed activity in memory; once the activity is collected, messages are dropped.
	 */
	public static class RefreshHandler extends Handler {
		WeakReference<TagListActivity> refAct;
		Runnable r;

		public RefreshHandler(TagListActivity activity) {
			refAct = new WeakReference<TagListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TagListActivity act = refAct.get();
			if (act != null) {
				String byWhom = "undefined";
				if (msg.obj instanceof String) {
					byWhom = (String) msg.obj;
				}
				// The flag is set before the refresh so selectTagFromList, reached from the
				// reload, sees the type of the message that caused it.
				act.setKeepPrevSelection(msg.what == 1);
				String logText = "call refreshIfNeededInUI(), byWhom : " + byWhom;
				act.refreshIfNeededInUI();
			}
		}
	}

	/**
	 * The bubble is posted to the next pass of the main loop so the tooltip layout is found after
	 * the views are attached; it is shown only if guidance is enabled, it was not shown before,
	 * and no bubble is up.
	 */
	private void addInAppGuidanceToAddPhotos() {
		if (SyveRioAndroid.enableInAppGuidance) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (!SyveRioAndroid.inAppGuidanceAddPhotosShown && myToolTipAddPhotos == null) {
						ToolTipRelativeLayout toolTipRelativeLayout =
								(ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
						if (toolTipRelativeLayout != null) {
							ToolTip toolTip = new ToolTip()
									.withText(getResources().
											getString(R.string.inAppGuidanceTapToAddPhotos)).
											withColor(
													getResources().getColor(R.color.mh_app_guidance_blue)).
											withAnimationType(ToolTip.AnimationType.FROM_TOP);
							// Anchored at the action bar overflow menu; a tap is routed to
							// onToolTipViewClicked, which starts the add-photos flow.
							myToolTipAddPhotos =
									toolTipRelativeLayout.showToolTipForActionBarOverflowMenu(TagListActivity.this,
											toolTip);
							myToolTipAddPhotos.setOnToolTipViewClickedListener(TagListActivity.this);
						}
					}
				}
			});
		}
	}

	private void addInAppGuidanceToShareAlbum() {
		if (SyveRioAndroid.enableInAppGuidance && TagGalleryActivity.IS_FULL_IMAGE_FROM_TAG_VIEW) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	private void addInAppGuidanceToAddTag() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Called from onCreateOptionsMenu in the dual layout. Until the gallery fragment and its
	 * adapter exist, all four gallery items are hidden. After that, Select shows outside
	 * multi-select when there is media, Add photos shows outside multi-select when a tag is
	 * selected, and Remove shows only in multi-select with at least one checked image. For
	 * example, entering multi-select with nothing checked hides both Select and Remove.
	 */
	protected void controlMultiselectActionMenu(Menu menu) {
		MenuItem menuItemSelect = menu.findItem(R.id.action_select);
		MenuItem menuItemShareProvider = menu.findItem(R.id.action_share_provider);
		MenuItem menuItemRemoveMulti = menu.findItem(R.id.action_remove_multiple);
		MenuItem menuAddPhotos = menu.findItem(R.id.action_add_photos);

		if (menuAddPhotos != null) {
			menuAddPhotos.setIcon(new IconDrawable(this, Iconify.IconValue.addPhotoIcon)
					.colorRes(this, R.color.white).actionBarSize());
		}
		if (menuItemShareProvider != null) {
			setupShareActionProvider(menu);
		} else {
			Log.e(TAG, "ShareActionProvider MenuItem is NULL!");
		}
		TiledGalleryFragment galFrag = getGalleryFrag();
		if (galFrag == null || galFrag.getListAdapter() == null) {
			Log.e(TAG, "GalleryFrag||ListAdapter is not ready!");
			menuItemShareProvider.setVisible(false);
			menuItemRemoveMulti.setVisible(false);
			menuItemSelect.setVisible(false);
			menuAddPhotos.setVisible(false);
		} else {
			int mediaCount;
			// The selected tag's own count is used when a tag is cached, so a tag without media
			// hides Select even if the adapter has rows.
			if (mSelectedEventItem != null) {
				mediaCount = mSelectedEventItem.getCount();
			} else {
				mediaCount = galFrag.getListAdapter().getCount();
			}
			String logText = "gallery mediaCount = " + mediaCount;

			boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
			logText = "controlMultiselectActionMenu isMultiSelect?=" + isMultiSelect;

			if (menuItemSelect != null) {
				menuItemSelect.setIcon(
						new IconDrawable(this, Iconify.IconValue.selectSolidIcon).
								colorRes(this, R.color.white).actionBarSize());
			}
			menuItemSelect.setVisible(!isMultiSelect && mediaCount > 0);
			// getSelectedIndex is -1 when nothing is selected, for instance after the only tag is
			// deleted, so Add photos is hidden then.
			boolean enableAddPhotos = !isMultiSelect && getTagListFrag().getSelectedIndex() >= 0;
			menuAddPhotos.setVisible(enableAddPhotos);
			int numSelected = 0;
			if (galFrag != null) {
				GalleryTiledListAdapter galTiledListAdapter = galFrag.getTiledListAdapter();
				numSelected = galTiledListAdapter.getCheckedImages().size();
			}
			boolean canRemoveMulti = isMultiSelect && numSelected != 0;

			menuItemShareProvider.setVisible(true);
			menuItemRemoveMulti.setVisible(canRemoveMulti);
		}
	}

	/**
	 * Only sets a flag; the actual reload happens when refreshIfNeededInUI runs, and any other
	 * index is ignored.
	 */
	public void setFragmentDirty(int fragIndex) {
		String logText = "setFragmentDirty() index=" + fragIndex;
		if (fragIndex == TAG_LIST_FRAG) {
			mTagListNeedRefresh = true;
		} else if (fragIndex == TAG_GALLERY_FRAG) {
			mTagGalleryNeedRefresh = true;
		}
	}

	/**
	 * In either branch the share item is visible only when the gallery fragment and its adapter
	 * exist, which on phones (no gallery fragment) means it is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItemShareProvider = menu.findItem(R.id.action_share_provider);
		if (menuItemShareProvider != null) {
			boolean galleryReady = getGalleryFrag() != null && getGalleryFrag().getListAdapter() != null;
			if (albumGalleryMode() && !Locale.getDefault().equals(Locale.CHINA)) {
				menuItemShareProvider.setVisible(galleryReady);
			} else {
				menuItemShareProvider.setVisible(galleryReady);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The tablet menu holds the gallery actions and gets their visibility at once; phones get the
	 * cover menu only. Returning true makes the menu shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String logText = "onCreateOptionsMenu()  isTablet?=" + SyveRioAndroid.isTablet();

		_menu = menu;
		if (isDualFragments()) {
			getMenuInflater().inflate(R.menu.tag_cover_menu_tablet_activity, menu);
			controlMultiselectActionMenu(menu);
			mTagListFrag.getNumEventItems();
		} else {
			getMenuInflater().inflate(R.menu.tag_cover_menu, menu);
		}
		return true;
	}

	/**
	 * Add photos removes any guidance bubble first, which also records the bubble as seen; every
	 * other id not listed goes to the gallery handler, with a null fragment on phones.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		String logText = "onOptionsItemSelected itemId=" + id;

		JSONObject navParams = new JSONObject();
		try {
			switch (id) {
				case R.id.action_add_photos:
					removeToolTip();
					addPhotosToTag();
					break;
				case R.id.action_settings:
					showSettings();
					navParams.put("type", "settings");
					break;
				default:
					String logText1 = "Gallery menu item id=" + id;
					onOptionsItemSelectedForGallery(item, getGalleryFrag());
					break;
			}
		} catch (JSONException je) {
			je.printStackTrace();
			handled = false;
		} finally {
			// Only the settings case puts a type, so only that choice is tracked as a nav event.
			if (navParams.length() > 0) {
				SyveRioAndroid.mixPanel.track("nav", navParams);
			}
		}

		return handled;
	}

	/**
	 * Matches the chosen spinner label by text against the string resources. Timeline, Trash and
	 * Videos finish this activity and return true at once. Albums also finishes but continues to
	 * the list-type check and returns true. Any other label only reloads the list if the model's
	 * list type changed.
	 */
	@Override
	public boolean onNavigationItemSelected(int pos, long itemId) {
		boolean handled = false;

		String[] strings = getResources().getStringArray(R.array.default_action_list);
		// Positions past the end of the array are ignored and reported as not handled.
		if (pos < strings.length) {
			// onCreate sets mCurrentNavPosition before the spinner selects the starting item, so a
			// callback for that same position does nothing.
			if (mCurrentNavPosition == pos) {
				String logText = "onNavigationItemSelected: skip - no pos change: " + pos;
			} else {
				// The list type is read before the handlers run and compared after them; clearing
				// the smart view id first means the list reloads only when its type actually
				// changed.
				HomeEventModel hem = getTagListFrag().getSmartEventModel();
				int currentEventListType = 0;
				if (hem != null) {
					hem.setSmartViewId(null);
					currentEventListType = hem.getEventListType();
				}

				JSONObject navParams = new JSONObject();
				try {
					if (strings[pos].equals(getResources().getString(R.string.Timeline))) {
						navParams.put("type", "events");
						handled = true;
						finish();
						return handled;
					}
					if (strings[pos].equals(getResources().getString(R.string.Albums))) {
						onAlbumSelected(pos);
						navParams.put("type", "albums");
						finish();
					}
					if (strings[pos].equals(getResources().getString(R.string.Trash))) {
						navParams.put("type", "trash");
						onTrashSelected(pos);
						handled = true;
						finish();
						return handled;
					}
					if (strings[pos].equals(getResources().getString(R.string.Videos))) {
						navParams.put("type", "videos");
						onVideosSelected(pos);
						handled = true;
						finish();
						return handled;
					}
					if (hem != null && currentEventListType != hem.getEventListType()) {
						mTagListNeedRefresh = true;
						Message msg = mRefreshHandler.obtainMessage();
						msg.obj = "onNavigationItemSelected() pos=" + Integer.toString(pos);
						mRefreshHandler.sendMessageDelayed(msg, DELAY);
					}
				} catch (JSONException je) {
					je.printStackTrace();
				} finally {
					if (navParams.length() > 0) {
						SyveRioAndroid.mixPanel.track("nav", navParams);
					}
				}

				// Rebuilds the action bar menu so the item visibility follows the new screen.
				invalidateOptionsMenu();
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * The order matters: setLargeScreenIfAny must run before goToFragment, which reads
	 * mShowDualFrag to choose the layout, and the nav position is stored before the spinner is set
	 * up. The phone create-tag receiver lives from here until onDestroy, while the tablet one is
	 * tied to onStart and onStop.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLargeScreenIfAny();
		int startingScreen = 0;
		// The starting spinner position comes from the "app_screen_selection" extra and defaults
		// to 0.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			startingScreen = extras.getInt("app_screen_selection", 0);
			String logText = "Starting screen: " + startingScreen;
		}
		mCurrentNavPosition = startingScreen;

		ActionBar abar = getActionBar();
		if (abar != null) {
			abar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			mSpinnerAdapter = ArrayAdapter.createFromResource(this,
					R.array.default_action_list, android.R.layout.simple_spinner_dropdown_item);
			abar.setListNavigationCallbacks(mSpinnerAdapter, this);
			abar.setSelectedNavigationItem(startingScreen);
			abar.setDisplayShowTitleEnabled(false);
			abar.setBackgroundDrawable(new ColorDrawable(
					SyveRioAndroid.mContext.getResources().getColor(R.color.titleBarColor)));
		}
		// Force the overflow menu even on devices with a hardware menu key
		try {
			// Clears a private framework field by reflection; if the field is missing or not
			// writable, the exception is swallowed and the device keeps its default menu-key
			// behavior.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
		}

		goToFragment();

		checkForUpdates();
		// Paired with unregisterSyncEvents in onDestroy; from here on the onSync callbacks below
		// are delivered.
		registerSyncEvents(this, 12);

		setSlideState(SlideshowDisplayState.SHOW);

		IntentFilter filterPhone = new IntentFilter();
		filterPhone.addAction("com.syverio.android.mobi.CREATE_TAG_PHONE");
		LocalBroadcastManager.getInstance(this).registerReceiver(mPhoneCreateTagReceiver, filterPhone);
	}

	/**
	 * Builds new fragments on every call and replaces the old ones, so their models, selection and
	 * scroll are discarded. It runs from onCreate, after requests 6 and 96, and on the tablet
	 * create broadcast. On phones mGalleryFrag stays as it was, which in this class is null.
	 */
	public void goToFragment() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (!isDualFragments()) {
			setContentView(R.layout.album_cover_activity);
			mTagListFrag = TiledBoxImageFragment.newInstance(3);
			ft.replace(R.id.albumListContainer, mTagListFrag);
		} else {
			setContentView(R.layout.tag_dual_activity);
			mTagListFrag = TiledBoxImageFragment.newInstance(3);
			mTagListFrag.setTabletScreenView();
			ft.replace(R.id.albumListContainer, mTagListFrag);
			mGalleryFrag = TiledGalleryFragment.newInstance(3);
			mGalleryFrag.setTabletScreenView();
			ft.replace(R.id.singleAlbumContainer, mGalleryFrag);
		}
		// The commit is asynchronous, so the new fragments are not yet attached when this method
		// returns.
		ft.commit();
	}

	public TiledBoxImageFragment getTagListFrag() {
		return mTagListFrag;
	}

	public TiledGalleryFragment getGalleryFrag() {
		return mGalleryFrag;
	}

	/**
	 * In multi-select the title is the select-items prompt when nothing is checked, or the
	 * N-selected format filled with the count, so 3 checked images give the count 3 in that title.
	 * Outside multi-select the title is the timeline title. Multi-select switches the slideshow to
	 * ASK, and leaving it switches back to SHOW. The gallery fragment must exist when
	 * multiselectMode is true.
	 */
	public void setMultiSelectActionBarTitle(boolean multiselectMode) {
		ActionTitleHelper titleHelper = ActionTitleHelper.getInstance();
		String title = null;
		if (multiselectMode) {
			int numSelected = getGalleryFrag().getNumCheckedImages();
			if (numSelected == 0) {
				title = titleHelper.getTitle(
						ActionTitleHelper.AB_TITLE_SELECT_ITEMS);
			} else {
				title = titleHelper.getTitle(
						ActionTitleHelper.AB_TITLE_N_SELECTED);
				title = String.format(title, numSelected);
			}
		} else {
			title = titleHelper.getTitle(
					ActionTitleHelper.AB_TITLE_TIMELINE);
		}

		setSlideState(
				multiselectMode ? SlideshowDisplayState.ASK : SlideshowDisplayState.SHOW);
		ActionBar abar = getActionBar();
		if (abar != null) {
			abar.setTitle(title);
		}
	}

	/**
	 * Reacts to a new model of the tag list. On tablets it first scrolls the gallery back or
	 * resets its restore position. A fresh model that is not the result of a deletion reselects
	 * lastSelectedTagIndex, or index 0 when a new tag arrived. Otherwise the fragment's current
	 * selection is reapplied. For example, with lastSelectedTagIndex 2 and no new tag, the item at
	 * 2 is loaded into the gallery.
	 */
	public void notifyModelChange(int numEventItems, boolean isFreshModel) {
		String logText = "notifyModelChange() : numEventItems="
				+ numEventItems + " isFreshModel=" + isFreshModel;
		String byWhom = "TagListActivity::notifyModelChange";

		HomeEventModel hem;
		int size = 0;
		// Needs the tag list fragment and its model to exist; a null event list counts as size 0,
		// which skips selection on a fresh model.
		List<EventItem> eventItemList = getTagListFrag().getSmartEventModel().
				getEventList();
		if (eventItemList != null) {
			size = eventItemList.size();
		}

		// A non-fresh model keeps the gallery where the user was by scrolling to
		// mGalleryRestorePos with the current child offset; a fresh model resets the restore
		// position to 0.
		if (getGalleryFrag() != null && isDualFragments()) {
			if (!isFreshModel) {
				String logText1 = "restore gallery pos to : " + mGalleryRestorePos;
				int yOffset = getGalleryFrag().getFirstVisibleListChildOffset();

				getGalleryFrag().scrollToListPosition(mGalleryRestorePos, yOffset, byWhom);
			} else {
				mGalleryRestorePos = 0;
			}
		}
		if (getTagListFrag() != null) {
			if (isFreshModel && !mTagDeleted) {
				int currIndex = 0;
				mTagListRestorePos = 0;
				if (size > 0) {
					// The expression equals lastSelectedTagIndex; a stored -1 makes the fragment
					// select index 0, and the index it returns is used.
					currIndex = (lastSelectedTagIndex == 0 ? 0 : lastSelectedTagIndex);
					if (currIndex == -1) {
						currIndex = getTagListFrag().setSelectedIndex(0);
					}
					String logText1 = "init currIndex:" + currIndex
							+ " addedNewTag?=" + mHasNewTagSetAdded;
					// A newly added tag is put first, so the list is scrolled to the top and item
					// 0 selected.
					if (mHasNewTagSetAdded) {
						currIndex = 0;
						getTagListFrag().setSelection(0);
						getTagListFrag().setSelectedIndex(0);
						tagAdded = true;
					}
					hem = getTagListFrag().getSmartEventModel();
					mSelectedEventItem = hem.getEventItemAt(currIndex);
					if (mSelectedEventItem != null) {
						String logText2 = "selectTagFromList(" + currIndex + ")"
								+ "  eventItem=" + mSelectedEventItem.toStringDbg();
						selectTagFromList(mSelectedEventItem, currIndex);
					}
				}
			} else {
				// Reapplies the fragment's current selection so the gallery follows the same tag
				// after a non-fresh reload or a deletion; with -1, nothing is selected.
				int currIndex = getTagListFrag().getSelectedIndex();
				mTagListRestorePos = currIndex;
				String logText1 = "restore album list pos to : " + mTagListRestorePos;
				if (currIndex >= 0) {
					mSelectedEventItem = getTagListFrag().getSmartEventModel()
							.getEventItemAt(currIndex);
					selectTagFromList(mSelectedEventItem, currIndex);
					getTagListFrag().getFirstVisibleListChildOffset();
				}
				// Clearing here means only the first model change after a deletion skips the
				// fresh-model selection.
				mTagDeleted = false;
			}
		}
		// The index from the add-photos result or tablet broadcast scrolls the list there; index 0
		// also resets the remembered selection to the first tag.
		if (getTagListFrag() != null && mTagIndex >= 0) {
			String logText1 = "mTagIndex in notifyModelChange : " + mTagIndex;
			getTagListFrag().setSelection(mTagIndex);
			if (mTagIndex == 0) {
				lastSelectedTagIndex = 0;
			}
		}
		mHasNewTagSetAdded = false;
	}

	/**
	 * Delegates with the list's size, so newEventList must be non-null.
	 */
	public void notifyModelChange(List<EventItem> newEventList, boolean isFreshModel) {
		notifyModelChange(newEventList.size(), isFreshModel);
	}

	public void setKeepPrevSelection(boolean val) {
		mKeepPrevSelection = val;
	}

	/**
	 * Runs on the main thread from RefreshHandler. A dirty tag list is switched to the tags list
	 * type, cleared and refilled by a setup thread that reports to the fragment's listener. The
	 * restore position is the first visible item plus one, or 0 after a new tag; for example, a
	 * first visible item of 4 gives 5. The gallery adapter is notified only when flagged, and its
	 * flag stays set when the adapter is null, so a later call retries.
	 */
	public synchronized void refreshIfNeededInUI() {
		String logText = "--refreshIfNeededInUI-- mTagListNeedRefresh?=" + mTagListNeedRefresh;

		if (getTagListFrag() != null) {
			if (mTagListNeedRefresh) {
				HomeEventModel hemList = getTagListFrag().getSmartEventModel();
				if (hemList != null) {
					int type = hemList.getEventListType();
					String logText1 = "Current event list type should be (2) : " + type;
					// Forces the tags list type whatever type the model had before, so the reload
					// always fills it with tags.
					hemList.setEventListType(HomeEventModel.EVENT_LIST_TAGS, null);
					IHomeEventModelListener listener =
							getTagListFrag().getHomeEventModelListener();
					// The list is emptied first so the setup thread fills a clean list rather than
					// adding to the old items.
					hemList.clearEventList();
					hemList.runSetupThread(listener);
				}
			}
			mTagListRestorePos = getTagListFrag().getFirstVisibleItemPos();
			String logText1 = "checking mHomeResotePos="
					+ mTagListRestorePos + " mHasNewTagSetAdded?=" + mHasNewTagSetAdded;
			// After a local change, mIgnoreRemoteSet was set, so the restore position is left at
			// the first visible item.
			if (mTagListNeedRefresh && !mIgnoreRemoteSet) {
				if (mHasNewTagSetAdded) {
					mTagListRestorePos = 0;
				} else {
					mTagListRestorePos++;
				}
			}
			mIgnoreRemoteSet = false;
			HomeTiledListAdapter homeTiledListAdapter = getTagListFrag().getTiledListAdapter();
			homeTiledListAdapter.notifyDataSetChanged();
		}
		// Cleared even when the tag list fragment does not exist yet, so a refresh requested
		// before the fragments are built is dropped.
		mTagListNeedRefresh = false;
		if (getGalleryFrag() != null && mTagGalleryNeedRefresh && !mIgnoreRemoteSet) {
			GalleryTiledListAdapter galTiledListAdapter = getGalleryFrag().getTiledListAdapter();
			if (galTiledListAdapter != null) {
				galTiledListAdapter.notifyDataSetChanged();
				mTagGalleryNeedRefresh = false;
			}
		}
	}

	/**
	 * Returns the single-tag string whatever the list type is; the type is only read for the log
	 * text.
	 */
	public String getGridViewTitle() {
		HomeEventModel hem = getTagListFrag().getSmartEventModel();
		int eventListType = hem.getEventListType();
		String title = getResources().getString(R.string.SingleTag);
		String logText = "getGridViewTitle() : " + title + " eventListType:" + eventListType;
		return title;
	}

	/**
	 * OverlayImageView.setFreeable is set true here and in onResume and false in onPause. The
	 * tablet create-tag receiver registered here is removed in onStop, so it also hears broadcasts
	 * while the activity is paused.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		OverlayImageView.setFreeable(true, "TagList");
		String logText = "onStart()  hasBackgroundSync?=" + mBackgroundSync;

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.syverio.android.mobi.CREATE_TAG_TABLET");
		LocalBroadcastManager.getInstance(this).registerReceiver(mTabletCreateTagReceiver, filter);
	}

	/**
	 * Marking the activity hidden makes later sync callbacks only set mBackgroundSync.
	 * Multi-select is cancelled, and the gallery's scroll offset is saved for selectTagFromList to
	 * restore. The guidance dialog and bubbles are closed; removing the bubbles also records them
	 * as seen.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		OverlayImageView.setFreeable(false, "TagList");
		setSlideState(SlideshowDisplayState.PREVENT);
		unregisterEvents();
		markActivityVisible(false);
		if (getGalleryFrag() != null) {
			getGalleryFrag().cancelMultiSelect("onPause");

			mTagGalleryScrollOffset = getGalleryFrag().getFirstVisibleListChildOffset();
			String logText = "remembering gallery scrollOffset : " + mTagGalleryScrollOffset;
		}

		if (inAppGuidanceViewOnBigScreenDialog != null) {
			inAppGuidanceViewOnBigScreenDialog.closeDialog();
		}
		removeToolTip();
	}

	/**
	 * registerEvents runs before the create-tag check, so mRegistered is true there and
	 * mIsTagCreatedByMe decides it; onActivityResult runs before onResume, so a name returned by
	 * request 97 is created here. A background sync flag becomes one delayed refresh. On tablets
	 * the gallery is then reloaded from the cached tag, or from index 0 when none is cached, and
	 * with an empty model selectTagFromList only resets mSetId to 0.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		OverlayImageView.setFreeable(true, "TagList");
		markActivityVisible(true);
		registerEvents();

		if (mRegistered && mIsTagCreatedByMe) {
			String albumName = albumCreateIntent.getStringExtra("createTagName");
			// An empty name creates nothing and leaves mIsTagCreatedByMe set, so the next resume
			// tries again.
			if (albumName.length() > 0) {
				createTag(albumName);
				mIsTagCreatedByMe = false;
			}
		}

		// The user returned from the app chosen in the share provider, so multi-select is left
		// before the screen is used again.
		if (mUserStartedShareApp) {
			getGalleryFrag().cancelMultiSelect("onResume");
			mUserStartedShareApp = false;
		}
		// Any Throwable from the crash check is logged and swallowed so it cannot stop the resume.
		try {
			checkForCrashes();
		} catch (Throwable e) {
			Log.e(TAG, "Bad hockeyapp!");
		}
		String logText = "mBackgroundSync?=" + mBackgroundSync;
		if (mBackgroundSync) {
			mBackgroundSync = false;
			setFragmentDirty(TAG_LIST_FRAG);
			Message msg = mRefreshHandler.obtainMessage();
			msg.obj = "onResume()";
			mRefreshHandler.sendMessageDelayed(msg, DELAY);
		}
		boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
		if (isMultiSelect) {
			setSlideState(SlideshowDisplayState.ASK);
		} else {
			setSlideState(SlideshowDisplayState.SHOW);
		}
		// Only the dual layout has a gallery fragment, so phones skip this reselection.
		if (getGalleryFrag() != null) {
			int currIndex = -1;
			HomeEventModel hem = getTagListFrag().getSmartEventModel();
			int size = hem.getEventList().size();
			if (size == 0) {
				selectTagFromList(null, currIndex);
			} else {
				if (mSelectedEventItem == null) {
					int initIndex = getTagListFrag().setSelectedIndex(0);
					mSelectedEventItem = hem.getEventItemAt(initIndex);
				}
				if (mSelectedEventItem != null) {
					String logText1 = "first Tag info() = " + mSelectedEventItem.toStringDbg();
					currIndex = getTagListFrag().getSelectedIndex();
					selectTagFromList(mSelectedEventItem, currIndex);
				}
			}

		}

		// Shown at most while these flags allow it; the reference is kept so onPause can close the
		// dialog.
		if (SyveRioAndroid.enableInAppGuidance && !SyveRioAndroid.unregistered &&
				TagGalleryActivity.IS_FULL_IMAGE_FROM_TAG_VIEW &&
				!SyveRioAndroid.inAppGuidancePopUpWebView) {
			inAppGuidanceViewOnBigScreenDialog = new
					InAppGuidanceViewOnBigScreenDialog(this);
			inAppGuidanceViewOnBigScreenDialog.show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mTabletCreateTagReceiver);
	}

	/**
	 * Ends what onCreate started: the phone create-tag receiver and the sync event registration.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPhoneCreateTagReceiver);
		unregisterSyncEvents(this);
	}

	@Override
	public void notifyMultiselectModeChange(boolean multiselectMode) {
		String logText = "notifyMultiselectModeChange multiSelect?=" + multiselectMode;

		ActionBar ab = getActionBar();
		if (ab != null) {
			getGalleryFrag();
		}
	}

	/**
	 * Back is offered to the gallery fragment first; if it consumes the key, the press is tracked
	 * as a back nav event and the activity stays. Otherwise the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		String logText = "*onKeyDown keyCode=" + keyCode;

		if (keyCode == KeyEvent.KEYCODE_BACK &&
				getGalleryFrag() != null &&
				getGalleryFrag().onKeyDown(keyCode, event)) {
			JSONObject params = new JSONObject();
			try {
				params.put("type", "back");
			} catch (JSONException je) {
			}
			SyveRioAndroid.mixPanel.track("nav", params);

			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onSyncStart() {
	}

	@Override
	public void onSyncStop() {
	}

	/**
	 * Hidden activity: only mBackgroundSync is set. A repeat update for the remote set handled
	 * last time is skipped once. setId 0 reloads the whole list after 1000 ms and keeps the
	 * previous selection. A non-zero id not in the model is ignored. Otherwise the tag is
	 * refreshed from the library when either fragment is dirty, the set is remote, or it is the
	 * selected tag. For example, remote set 2000005 is handled and stored, and its next update is
	 * skipped and the stored id reset.
	 */
	@Override
	public void onSyncNotifySetUpdated(long setId, String sig) {
		if (!isActivityVisible()) {
			mBackgroundSync = true;
		} else {
			if (setId != 0 && setId == mLastUpdateRemoteSetId) {
				mLastUpdateRemoteSetId = 0;
			} else {
				boolean isTagListFragDirty = false;
				boolean isGalleryFragDirty = false;
				if (getTagListFrag() != null && getTagListFrag().isFragDirty()) {
					isTagListFragDirty = true;
				}
				if (getGalleryFrag() != null && getGalleryFrag().isFragDirty()) {
					isGalleryFragDirty = true;
				}
				// isRemoteSet treats ids of 2000000 and above as remote; a remote set always
				// counts as dirty below and is remembered at the end of the method.
				boolean updateRemoteSet = isRemoteSet(setId);
				String logText = "*onSyncNotifySetUpdated() setId:" + setId;

				// setId 0 names no single set, so the whole list is marked dirty and reloaded.
				if (setId == 0) {
					try {
						setFragmentDirty(TAG_LIST_FRAG);
						Message msg = mRefreshHandler.obtainMessage();
						msg.obj = "onSyncNotifySetUpdated()";
						msg.what = IS_SETID_ZERO;
						mRefreshHandler.sendMessageDelayed(msg, 1000);
					} catch (Exception ex) {
						Log.e(TAG, " onSyncNotifyUpdated with setId=0, ex=" + ex.getMessage());
						ex.printStackTrace();
					}
				} else {
					String logText1 = " onSyncNotifySetUpdated Non-Zero setId - " + setId;
					// Returning here also skips storing mLastUpdateRemoteSetId, so a later update
					// of that set is not skipped.
					boolean isSetInMyModel = findSetInHomeEventModel(setId);
					logText1 += " isSetInMyModel?=" + isSetInMyModel;
					if (!isSetInMyModel) {
						return;
					}
					boolean isAnythingDirty = false;
					if (isTagListFragDirty || isGalleryFragDirty || updateRemoteSet) {
						isAnythingDirty = true;
					}
					// The selected tag always counts as dirty, so its gallery refreshes even when
					// neither fragment flagged a change.
					if (mSelectedEventItem != null) {
						if (mSelectedEventItem.getEventId() == setId) {
							isAnythingDirty = true;
						}
					}
					HomeEventModel hem = getTagListFrag().getSmartEventModel();
					if (hem == null) {
						Log.e(TAG, " HEM is NULL!");
					}
					if (hem != null) {
						EventItem eventItemUpdated = hem.getEventItemForId(setId);
						logText1 = "eventItemUpdated= " + eventItemUpdated.toStringDbg();
						try {
							logText1 = " Existing set changed. Call nofifyDataSetChanged()" +
									" if isAnythingDirty?=" + isAnythingDirty;

							if (getTagListFrag() != null) {
								TiledListAdapter homeAdapter = (TiledListAdapter) getTagListFrag().getListAdapter();
								if (homeAdapter != null) {
									if (isAnythingDirty) {
										// refreshMediaSet reloads the set from the library and
										// forces the item's media manager to refresh before the
										// covers are redrawn.
										MediaSet mediaSet = refreshMediaSet(eventItemUpdated);
										if (mediaSet != null) {
											String setAttr = mediaSet.getAttributes();
											String logText2 = "TagCover new mediaSet:" + mediaSet.getName() +
													",\t attr = " + setAttr;
										}
										getTagListFrag().setFragDirty(false);
										int itemPos = hem.getEventItemIndexForId(setId);
										int newCount = hem.getEventItemAt(itemPos).getCount();

										// Calls inZeroItemClub for the set, then joinZeroItemClub
										// only when the refreshed count is 0.
										hem.inZeroItemClub(setId);
										// With dontOptimize true, the whole list adapter is
										// notified rather than only the cover at itemPos being
										// redrawn.
										boolean dontOptimize = true;
										if (dontOptimize) {
											notifyDataSetChangedForAdapter(homeAdapter, DELAY);
										} else {
											String logText2 = "optimize updating item at : " + itemPos;
											ViewGroup vGroup =
													getTagListFrag().getItemViewAt(itemPos);
											getTagListFrag().updateCover(vGroup, newCount);
										}
										if (newCount == 0) {
											hem.joinZeroItemClub(setId);
										}
									}
								}
							}
							if (getGalleryFrag() != null) {
								TiledListAdapter galAdapter = (TiledListAdapter) getGalleryFrag().getListAdapter();
								if (galAdapter != null) {
									if (isAnythingDirty) {
										refreshMediaSet(eventItemUpdated);
										getGalleryFrag().setFragDirty(false);
									}
									// The gallery adapter is notified whether or not anything was
									// dirty; only the set reload depends on the dirty check.
									notifyDataSetChangedForAdapter(galAdapter, DELAY * 3);
								}
							}
						} catch (Exception ex) {
							Log.e(TAG, "Error in notifying each adapter : " + ex);
							if (ex != null) {
								ex.printStackTrace();
							}
						}
					}
				}

				// Stored only after a remote set was processed, so the next identical notification
				// is skipped once.
				if (updateRemoteSet) {
					mLastUpdateRemoteSetId = setId;
				}
			}
		}
	}

	@Override
	public void onSyncNotifyNewSet(long setId, String sig) {
		String logText = "*onSyncNotifyNewSet(). setId:" + setId;
		// Checked before the visibility test, so a new local label set sets both flags even while
		// the activity is hidden.
		MediaSet mediaSet = SyveRioAndroid.getMediaLibrary().getMediaSet(setId);
		if (mediaSet != null && mediaSet.getType() == MediaSet.SETS_TYPE_LABELS &&
				!isRemoteSet(setId)) {
			mHasNewTagSetAdded = true;
			mIgnoreRemoteSet = true;
		}

		if (!isActivityVisible()) {
			mBackgroundSync = true;
		} else {
			HomeEventModel hem = getTagListFrag().getSmartEventModel();
			// setId 0 marks the list dirty and reloads it while keeping the previous selection,
			// the same as in onSyncNotifySetUpdated.
			if (setId == 0) {
				setFragmentDirty(TAG_LIST_FRAG);
				Message msg = mRefreshHandler.obtainMessage();
				msg.obj = "onSyncNotifyNewSet(setId=0)";
				msg.what = IS_SETID_ZERO;
				mRefreshHandler.sendMessageDelayed(msg, DELAY);
			} else if (mIsTagCreatedByMe && isRemoteSet(setId) &&
					mediaSet != null && mediaSet.getType() == MediaSet.SETS_TYPE_LABELS) {
				// A tag created here is expected at the top of the list, so its item at position 0
				// takes the remote set id in place and no reload is needed.
				int pos = 0;
				hem.updateEvenItemAt(pos, setId);
				mIsTagCreatedByMe = false;
			} else {
				// Any other new set reloads the list after DELAY.
				setFragmentDirty(TAG_LIST_FRAG);
				Message msg = mRefreshHandler.obtainMessage();
				msg.obj = "onSyncNotifyNewSet() setId=" + setId;
				mRefreshHandler.sendMessageDelayed(msg, DELAY);
			}
		}
	}

	/**
	 * Returns 3, the same number this class passes as the set type to createMediaSet and to
	 * TagGalleryActivity.
	 */
	protected int activityEventType() {
		return 3;
	}

	protected String activityEventTypeStr() {
		return "EVENT_LIST_TAGS";
	}

	/**
	 * Clears the fragment's last touched event id if that set is gone. A non-zero set not in the
	 * model is ignored. A local deletion reloads the list and sets mIgnoreRemoteSet, so the remote
	 * deletion that follows does not reload again and only clears the flag. A remote deletion
	 * reloads only when no local one preceded it and the id differs from the last remote id
	 * deleted.
	 */
	@Override
	public void onSyncNotifySetDeleted(long setId, String sig) {
		String logText = "*onSyncNotifySetDeleted() setId:" + setId;

		if (!isActivityVisible()) {
			mBackgroundSync = true;
		} else {
			if (getTagListFrag() != null) {
				long lastTouchedEventId = getTagListFrag().getLastEventId();
				if (setId == lastTouchedEventId) {
					String logText1 = "Your lastEventId completely deleted = " + lastTouchedEventId;
					getTagListFrag().clearLastEventId();
				}
			}
			boolean isSetInMyModel = findSetInHomeEventModel(setId);
			logText = "Del notification with setId - " + setId + ". isSetInMyModel?=" + isSetInMyModel;
			if (setId != 0 && !isSetInMyModel) {
				Log.w(TAG, "WARNING. Set not in my list, should ignore... setId=" + setId);
				String logText1 = "The UI update might have been already handled by onSyncNotifyUpdated()." +
						" setId=" + setId;
			} else {
				// The list is marked dirty even when no message is sent below, so the next refresh
				// that runs will still reload it.
				setFragmentDirty(TAG_LIST_FRAG);
				Message msg = mRefreshHandler.obtainMessage();
				boolean isRemoteSet = isRemoteSet(setId);
				if (!isRemoteSet) {
					String logText1 = "onSync:LocalSet refreshing...  setId=" + setId;
					msg.obj = "onSyncNotifySetDeleted(local)";
					mRefreshHandler.sendMessageDelayed(msg, DELAY);
					mIgnoreRemoteSet = true;
				} else {
					if (!mIgnoreRemoteSet) {
						if (mLastDeletedTagSetId != setId) {
							String logText1 = "onSync:remoteSet refreshing:" + setId;
							msg.obj = "onSyncNotifySetDeleted() remote setId=" + Long.toString(setId);
							mRefreshHandler.sendMessageDelayed(msg, DELAY);
						}
						mLastDeletedTagSetId = setId;
					}
					mIgnoreRemoteSet = false;
				}
			}
		}
	}

	/**
	 * New files while visible change nothing here; only a hidden activity records them for the
	 * next resume.
	 */
	@Override
	public void onSyncNotifyNewFiles(List<FileSet> files) {
		if (!isActivityVisible()) {
			mBackgroundSync = true;
		} else {
			String logText = "*onSyncNotifyNewFiles() NoOp. #files=" + files.size();
		}
	}

	@Override
	public void onSyncNotifyNewFile(long fileId, String sig) {
		if (!isActivityVisible()) {
			mBackgroundSync = true;
		} else {
			String logText = "*onSyncNotifyNewFile NoOp. fileId=" + fileId;
		}
	}

	/**
	 * Formats the current time as hours, minutes, seconds and milliseconds in the device's default
	 * time zone.
	 */
	private String getCurrTimeStamp() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss:SSS");
		String dateFormatted = fmt.format(date);
		return dateFormatted;
	}

	/**
	 * Returns the set as the library has it now and attaches it to the item; when the library has
	 * no such set, null is returned and the item is left unchanged.
	 */
	private MediaSet refreshMediaSet(EventItem eventItem) {
		MediaSet mediaSet = SyveRioAndroid.getMediaLibrary().getMediaSet(eventItem.getEventId());
		if (mediaSet != null) {
			eventItem.setMediaSet(mediaSet);
			// Marking the manager dirty and forcing an update makes refresh() reload the media
			// rather than reuse cached results.
			if (eventItem.getMediaManager() != null) {
				eventItem.getMediaManager().setDirty();
				eventItem.getMediaManager().setForceUpdate();
				eventItem.getMediaManager().refresh();
			}
		}
		return mediaSet;
	}

	/**
	 * Runs notifyDataSetChanged on the UI thread: at once when already on it, otherwise posted to
	 * it. Sync callbacks and the selection runnable both go through here.
	 */
	protected void notifyDataSetChangedForAdapter(final BaseAdapter adapter, int delay) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Only toggles mRegistered; calling it twice has the same effect as once, and unregisterEvents
	 * mirrors it.
	 */
	protected void registerEvents() {
		if (!mRegistered) {
			getApplicationContext();
			mRegistered = true;
		}
	}

	protected void unregisterEvents() {
		if (mRegistered) {
			getApplicationContext();
			mRegistered = false;
		}
	}

	/**
	 * Only the request code is checked; resultCode is not examined, so any returned data counts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// Rebuilds both fragments from scratch.
			case 6:
				goToFragment();
				break;
			// Returning from ShareEmailActivity, started by onTagShare and albumShare, redraws the
			// covers so a changed share state shows.
			case 89:
				if (getTagListFrag() != null) {
					TiledListAdapter homeAdapter = (TiledListAdapter) getTagListFrag().getListAdapter();
					if (homeAdapter != null) {
						notifyDataSetChangedForAdapter(homeAdapter, DELAY);
					}
				}
				break;
			// Only stores the intent; onResume, which runs after this, creates the tag named in
			// it.
			case 97:
				if (data != null) {
					albumCreateIntent = data;
					mIsTagCreatedByMe = true;
				}
				break;
			// Returning from TagGalleryActivity or ChoosePhotosActivity: the tag's index is kept
			// for notifyModelChange, and with mBackgroundSync set the rebuilt list is reloaded in
			// onResume.
			case 96:
				if (data != null) {
					mTagIndex = data.getIntExtra("PhotosAddedTagPositionIndex", -1);
					String logText = "onActivityResult from ChoosePhotosActivity : " + mTagIndex;
				}
				mBackgroundSync = true;
				goToFragment();
				break;
			default:
				break;
		}
	}

	@Override
	public TLongList callbackCall(TLongList listOfFileIdsMultiple) {
		return null;
	}

	/**
	 * Ids at or above 2000000 count as remote, so 1999999 is local and 2000000 is remote.
	 */
	private boolean isRemoteSet(long setId) {
		boolean isRemoteSet = false;
		if (setId >= 2000000L) {
			isRemoteSet = true;
		}
		return isRemoteSet;
	}

	/**
	 * Creates a label set named albumName whose start and end are the current time. A
	 * ModelException is only printed, and no toast is shown then.
	 */
	private void createTag(String albumName) {
		MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
		try {
			// Adds the zone offset to UTC milliseconds before dividing, giving local wall-clock
			// seconds; at UTC+2 the offset is 7200000 ms, so the value is 7200 s more than the UTC
			// epoch seconds.
			long curTimeInSecs = (TimeZone.getDefault().
					getOffset(System.currentTimeMillis()) +
					System.currentTimeMillis()) / 1000;
			mediaLib.createMediaSet(3, curTimeInSecs, curTimeInSecs, albumName);
			Toast.makeText(this, String.format(getResources().getString(R.string.newTagCreated), albumName),
					Toast.LENGTH_SHORT).show();
		} catch (ModelException me) {
			me.printStackTrace();
		}
	}

	/**
	 * Requires the tag list fragment and its model to exist; true only when the model holds an
	 * item for setId.
	 */
	protected boolean findSetInHomeEventModel(long setId) {
		boolean found = false;
		HomeEventModel hem = getTagListFrag().getSmartEventModel();
		EventItem eventItem = hem.getEventItemForId(setId);
		if (eventItem != null) {
			found = true;
			String logText = "findSetInHomeEventModel found setId:" + setId;
		}
		return found;
	}

	/**
	 * On tablets, tapping the tag already selected is ignored. Otherwise multi-select is
	 * cancelled, the position is stored in lastSelectedTagIndex and the item cached. The set is
	 * looked up in the circ library: a missing set shows the deletion toast and drops the item
	 * from the adapter. A tablet shows it in the gallery pane, and a phone opens
	 * TagGalleryActivity with request 96.
	 */
	@Override
	public void onTagSelect(EventItem eventItem, int pos) {
		if (eventItem != null) {
			int prevSelect = getTagListFrag().getSelectedIndex();
			if (prevSelect == pos && SyveRioAndroid.isTablet()) {
				String logText = "Tablet. Ignore selecting same position : " + pos;
			} else {
				if (MultiSelectInfo.getInstance().isMultiSelect()) {
					String logText = "Cancel prev MultiSelect set for EventItem @pos : " + prevSelect;
					getGalleryFrag().cancelMultiSelect("onTagSelect:" + pos);
				}

				lastSelectedTagIndex = getTagListFrag().setSelectedIndex(pos);
				// Cache selected event item for splitscreen
				mSelectedEventItem = eventItem;

				String logText = "== onTagSelect(" + pos + ") eventItem=" + eventItem.toStringDbg();

				mIgnoreSingleEventCreation = true;
				MediaLibrary circLibrary = SyveRioAndroid.getCircLibrary();
				MediaSet mediaSet = null;
				long setId = eventItem.getEventId();

				try {
					String logText1 = "Checking if mediaSet exists. setId=" + setId;
					// Any exception from the lookup is logged and treated like a missing set.
					mediaSet = circLibrary.getMediaSet(setId);
				} catch (Exception e) {
					Log.e(TAG, "ERROR getting MediaSet for :" + setId);
				}

				if (mediaSet == null) {
					String message = getResources().getString(R.string.deleteAblumProgress);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					TiledListAdapter homeAdapter = (TiledListAdapter) getTagListFrag().getListAdapter();
					if (homeAdapter != null) {
						boolean removed = homeAdapter.removeEventItem(eventItem);
						String logText1 = "homeAdapter notifyDataSetChanged.  removed=" + removed;
						notifyDataSetChangedForAdapter(homeAdapter, DELAY);
					}
				} else {
					if (isDualFragments()) {
						selectTagFromList(eventItem, pos);
					} else {
						// The extras name the tag, its title and its list position; the result
						// comes back as request 96.
						Intent intent = new Intent(this, TagGalleryActivity.class);
						int setType = 3;
						intent.putExtra("set_type", setType);
						intent.putExtra("set_id", setId);
						intent.putExtra("title", mediaSet.getName());
						intent.putExtra("mCurrentIndex", pos);
						startActivityForResult(intent, 96);
					}
				}
			}
		}
	}

	/**
	 * Unregistered or logged-out users get the sign-up screen on phones or the interstitial dialog
	 * on tablets, and expired accounts get the expired dialog. Everyone else opens
	 * ShareEmailActivity for the tag with request 89. The item's media set must be non-null here.
	 */
	@Override
	public void onTagShare(EventItem eventItem) {
		if (SyveRioAndroid.unregistered || !SyveRioAndroid.isLoginUser()) {
			if (!SyveRioAndroid.isTablet()) {
				Intent intentInterstitial = new Intent(TagListActivity.this,
						NonOobeSignUpActivity.class);
				intentInterstitial.putExtra("source_screen",
						"from albums");
				startActivity(intentInterstitial);
			} else {
				FragmentManager fm = getFragmentManager();
				InterstitialTabletDialog interstitialTabletDialog = new InterstitialTabletDialog();
				interstitialTabletDialog.setSource("from albums");
				interstitialTabletDialog.show(fm, "interstitial tablet dialog");
			}
		} else if (SyveRioAndroid.isExpired()) {
			SyveRioCloudExpiredDialog mSyveRioCloudExpiredDialog =
					new SyveRioCloudExpiredDialog(this, 0);
			mSyveRioCloudExpiredDialog.show();
		} else {
			if (eventItem != null) {
				String logText = "onTagShare() eventItem=" + eventItem.toStringDbg();
				MediaSet set = eventItem.getMediaSet();
				Intent intent = new Intent(TagListActivity.this, ShareEmailActivity.class);
				intent.putExtra("setId", set.getId());
				intent.putExtra("setName", set.getName());
				intent.putExtra("intent_source",
						"from albums");

				String logText1 = "Start ShareEmailActivity for setId=" + set.getId() +
						" setName=" + set.getName();
				startActivityForResult(intent, 89);
			}
		}
	}

	/**
	 * The position is kept for adjustCurrTagIfNeeded, which runs after the user confirms the
	 * deletion.
	 */
	@Override
	public void onTagTrash(EventItem eventItem, int albumPos) {
		if (eventItem != null) {
			String logText = "onTagTrash(" + albumPos + ") eventItem=" + eventItem.toStringDbg();
			mTagIndexToDelete = albumPos;
			trashTag(eventItem);
		}
	}

	protected void onShareClick(View v) {

	}

	/**
	 * Before the chosen app runs, the checked images are copied to the share directory. The
	 * target's class name is tracked, or "thirdparty" when the intent has no component.
	 * mUserStartedShareApp makes the next onResume leave multi-select.
	 */
	protected ShareActionProvider.OnShareTargetSelectedListener mShareTargetSelectListener =
			new ShareActionProvider.OnShareTargetSelectedListener() {
				@Override
				public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
					String logText = "intent = " + intent.toString();
					mUserStartedShareApp = true;
					if (getGalleryFrag() != null) {
						TiledListAdapter galAdapter = (TiledListAdapter) getGalleryFrag().getListAdapter();
						if (galAdapter != null) {
							List<Long> listOfFileIds = galAdapter.getCheckedImagesFileIdList();
							SyveRioAndroidUtils.copyFilesToShareDir(listOfFileIds, true);

							String shareTarget = "thirdparty";
							if (intent.getComponent() != null) {
								shareTarget = intent.getComponent().getClassName();
							}
							SyveRioAndroid.mixPanel.trackMediaShare(shareTarget, null, null);
						}
					}
					return false;
				}
			};

	/**
	 * Stores the tag's id in mSetId, or 0 for null. With a position of -1, that is all it does.
	 * Otherwise eventItem must be non-null: the model's selection moves to it, only the old and
	 * new covers are redrawn, and after 100 ms the gallery loads the tag, the menu is rebuilt and
	 * the saved scroll offset is reapplied.
	 */
	private void selectTagFromList(EventItem eventItem, int newPos) {
		mSetId = eventItem == null ? 0 : eventItem.getEventId();
		String logText1 = "selectTagFromList(" + newPos
				+ ") setId=" + mSetId + ", eventItem=" + eventItem;

		// An index of -1 means there is nothing to select
		if (newPos != -1) {
			HomeEventModel hem = getTagListFrag().getSmartEventModel();
			// Read before clearSelection so the previously highlighted cover can be switched off
			// below.
			int prevPos = hem.getCurrSelectItemPos();
			hem.clearSelection();
			EventItem newEventItem;
			// Only consumes the flag so it does not affect the next selection.
			if (mKeepPrevSelection) {
				mKeepPrevSelection = false;
				String logText2 = "TODO: Use prev selection since setId was 0. " +
						"Select eventItem at oldPos :" + newPos;
			}
			eventItem.isSelected = true;
			boolean optimize = true;
			newEventItem = eventItem;

			// Only need to redraw the Selection ViewGroup
			if (optimize) {
				String logText2 = "selectTagFromList() prevPos = " + prevPos + ", newPos = " + newPos;
				// prevPos is -1 when nothing was selected, so there is no old cover to switch off.
				if (prevPos != -1) {
					ViewGroup vGroup = getTagListFrag().getItemViewAt(prevPos);
					getTagListFrag().updateCoverSelection(vGroup, false);
				}
				if (newPos != -1) {
					ViewGroup vGroup = getTagListFrag().getItemViewAt(newPos);
					getTagListFrag().updateCoverSelection(vGroup, true);
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TiledListAdapter listAdapter =
								(TiledListAdapter) getTagListFrag().getListAdapter();
						if (listAdapter != null) {
							notifyDataSetChangedForAdapter(listAdapter, 50);
						}
					}
				});
			}
			// Copied now, so the runnable applies the offset saved in onPause even if it changes
			// before the delay ends.
			final int scrollOffset = mTagGalleryScrollOffset;
			String logText2 = "Gallery scrollOffset = " + scrollOffset;

			Runnable galleryUpdateRunnable = new Runnable() {
				@Override
				public void run() {
					setSingleGalleryEventItem(getGalleryFrag(), newEventItem, true);
					invalidateOptionsMenu();
					if (scrollOffset != 0) {
						if (getGalleryFrag() != null) {
							String logText = "Restoring gallery scroll pos : " + scrollOffset;
							getGalleryFrag().scrollToListPosition(0, scrollOffset,
									"selectTagFromList");
						}
					}
				}
			};
			// Delayed so the gallery update and menu rebuild run after the cover redraw above.
			new Handler().postDelayed(galleryUpdateRunnable, 100);
		}
	}

	/**
	 * The slideshow is prevented while the confirmation is shown. The set is stored in
	 * mMediaSetToDelete for the dialog handler. A set the library no longer has shows an error
	 * toast and the slideshow state returns to SHOW.
	 */
	private void trashTag(EventItem eventItem) {
		if (eventItem == null) {
			Log.e(TAG, "trashTag() event item is null");
		} else {
			setSlideState(SlideshowDisplayState.PREVENT);

			String logText = "trashTag(): " + eventItem.toStringDbg();

			long setIdToDelete = eventItem.getEventId();
			MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
			mMediaSetToDelete = mediaLib.getMediaSet(setIdToDelete);
			if (mMediaSetToDelete != null) {
				String msg = getResources().getString(R.string.deleteTagAsk);
				String albumName = mMediaSetToDelete.getName();
				String fmtString = String.format(msg, albumName);
				confirmationMessageBox(fmtString);
			} else {
				String errMsg = getResources().getString(R.string.deleteTagErr);
				Log.e(TAG, "trashTag() " + errMsg);
				Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
				setSlideState(SlideshowDisplayState.SHOW);
			}
		}
	}

	/**
	 * Shared by trashTag and mConfirmMsgHandler: the dialog removes whichever set trashTag stored
	 * last.
	 */
	private MediaSet mMediaSetToDelete = null;
	/**
	 * Handles both dialog buttons. Only -1, DialogInterface.BUTTON_POSITIVE, deletes: the
	 * published flag and count are read before remove() for the tracking call, the list is marked
	 * dirty and the selection adjusted. Any exception shows the error toast. For either button the
	 * slideshow state is restored to match multi-select and the cover list is redrawn.
	 */
	DialogInterface.OnClickListener mConfirmMsgHandler =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String logText = "onClick which=" + which;

					if (which == -1) {
						try {
							if (mMediaSetToDelete != null) {
								boolean shared = mMediaSetToDelete.isPublished();
								int count = mMediaSetToDelete.getCount();
								String logText1 = "MediaSet to remove()! : " +
										mMediaSetToDelete.getName();
								mMediaSetToDelete.remove();
								setFragmentDirty(TAG_LIST_FRAG);

								// Read from the fragment before the model reloads, so it still
								// includes the removed tag; adjustCurrTagIfNeeded relies on that.
								int sizeBeforeAction = mTagListFrag.getNumEventItems();
								adjustCurrTagIfNeeded(TagActionType.TagDel, sizeBeforeAction);
								JSONObject params = new JSONObject();
								try {
									params.put("shared", shared);
								} catch (JSONException je) {
								}
								SyveRioAndroid.mixPanel.trackTagDelete("from albums", count, params);
							}
							String msg = getResources().getString(R.string.deleteTagSuccess);
							Toast.makeText(TagListActivity.this, msg, Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							// Also reached when tracking or the success toast fails after the set
							// was already removed.
							String msg = getResources().getString(R.string.deleteTagErr);
							Log.e(TAG, "MediaSet remove error - " + msg);
							Toast.makeText(TagListActivity.this, msg, Toast.LENGTH_LONG).show();
						}
					}
					// Restores whichever slideshow state the multi-select mode needs, replacing
					// the PREVENT set by trashTag.
					if (MultiSelectInfo.getInstance().isMultiSelect()) {
						setSlideState(SlideshowDisplayState.ASK);
					} else {
						setSlideState(SlideshowDisplayState.SHOW);
					}
					dialog.dismiss();

					TiledListAdapter homeAdapter = (TiledListAdapter) getTagListFrag().getListAdapter();
					if (homeAdapter != null) {
						notifyDataSetChangedForAdapter(homeAdapter, DELAY);
					}
				}
			};

	/**
	 * Both buttons share mConfirmMsgHandler, which tells them apart by the which argument.
	 */
	private void confirmationMessageBox(String msg) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle(null);
		dlgAlert.setMessage(msg);
		String okMsg = getResources().getString(R.string.ok);
		String cancelMsg = getResources().getString(R.string.cancel);
		dlgAlert.setPositiveButton(okMsg, mConfirmMsgHandler);
		dlgAlert.setNegativeButton(cancelMsg, mConfirmMsgHandler);
		dlgAlert.show();
	}

	/**
	 * Registered only between onStart and onStop. An index of 0 rebuilds the fragments and sets
	 * mBackgroundSync so the next onResume reloads the list; any other index is only kept in
	 * mTagIndex for notifyModelChange.
	 */
	private BroadcastReceiver mTabletCreateTagReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				Log.e(TAG, "onReceive() intent == null");
			} else {
				if (intent.getAction().equals("com.syverio.android.mobi.CREATE_TAG_TABLET")) {
					mTagIndex = intent.getIntExtra("mCurrentIndex", -1);
					if (mTagIndex == 0) {
						mBackgroundSync = true;
						goToFragment();
					}
				}
			}
		}
	};

	/**
	 * Registered from onCreate to onDestroy, so a tag is created from the "createTagName" extra
	 * even while the activity is stopped.
	 */
	private BroadcastReceiver mPhoneCreateTagReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				Log.e(TAG, "onReceive() intent == null");
			} else {
				if (intent.getAction().equals("com.syverio.android.mobi.CREATE_TAG_PHONE")) {
					String albumName = intent.getStringExtra("createTagName");
					createTag(albumName);
				}
			}
		}
	};

	/**
	 * Only turns dual mode on; it is never turned off afterwards.
	 */
	private void setLargeScreenIfAny() {
		if (SyveRioAndroid.isTablet()) {
			mShowDualFrag = true;
		}
	}

	private boolean isDualFragments() {
		String logText = "isDualFragments()? = " + mShowDualFrag;
		return mShowDualFrag;
	}

	/**
	 * Runs after a set was removed but before the model reloads, so model indices still count the
	 * removed tag. Deleting the selected tag at 2 of 5 keeps the selection at 2 and loads old item
	 * 3, which moves up. Deleting the selected last tag, 4 of 5, moves the selection to 3.
	 * Deleting the only tag selects -1. Deleting 1 while 3 is selected moves the selection to 2
	 * and loads old item 3, the same tag.
	 */
	private void adjustCurrTagIfNeeded(TagActionType albumAction, int sizeBeforeAction) {
		// Restore Tags' selection for GalleryFrag
		EventItem newCurrEventItem = null;
		int currIndex = getTagListFrag().getSelectedIndex();

		switch (albumAction) {
			case TagNew:
				break;
			case TagDel:
				mTagDeleted = true;
				String logText = "TagDel index=" + mTagIndexToDelete + " currTagIndex=" + currIndex;
				if (mTagIndexToDelete == currIndex) {
					// An empty list breaks out with no item, so on tablets the gallery shows its
					// empty screen.
					if (sizeBeforeAction < 1) {
						Log.e(TAG, "ERR: There is nothing to delete");
						break;
					} else if (sizeBeforeAction == 1) {
						// the only tag in the list is deleted, so nothing stays selected
						currIndex = getTagListFrag().setSelectedIndex(-1);
					} else if (mTagIndexToDelete == sizeBeforeAction - 1) {
						currIndex = getTagListFrag().setSelectedIndex(currIndex - 1);
						newCurrEventItem = mTagListFrag.getOwnEventModel().
								getEventItemAt(currIndex);
						String logText1 = "Tag - deleting the last located album. New Index="
								+ currIndex;
					} else {
						// not the last one - stay at the index because the next cover moves up
						newCurrEventItem = mTagListFrag.getOwnEventModel().
								getEventItemAt(currIndex + 1);
						String logText1 = "Tag - currIndex stays at:" + currIndex +
								", but next AlumCover below moves up : ";
					}
				} else if (mTagIndexToDelete < currIndex) {
					currIndex = getTagListFrag().setSelectedIndex(currIndex - 1);
					String logText1 = "New currIndex after del = " + currIndex;
					// The model is not reloaded yet, so the current tag is still one row
					// further down in it.
					newCurrEventItem = mTagListFrag.getOwnEventModel().
							getEventItemAt(currIndex + 1);
				}
				break;
		}
		// On tablets a null item shows the empty gallery; otherwise the tag is selected and loaded
		// at once, and selectTagFromList loads it again after its delay.
		if (isDualFragments()) {
			if (newCurrEventItem == null) {
				mGalleryFrag.showEmptyScreen(0, true);
			} else {
				String logText1 = "set new album gallery for : " +
						newCurrEventItem.toStringDbg() + " albumIndex" + currIndex;
				selectTagFromList(newCurrEventItem, currIndex);
				setSingleGalleryEventItem(getGalleryFrag(), newCurrEventItem, true);
			}
		}
	}

	/**
	 * The share item shares the whole tag in album mode (tablet, not multi-select), or otherwise
	 * opens the quick-action page for the checked images, with a null list reported as not
	 * handled. Select turns multi-select on and passes the new state to the fragment. Remove
	 * deletes the checked items and marks the tag list dirty, since the tag's covers change.
	 * Exceptions in each case are printed and the item still counts as handled.
	 */
	public boolean onOptionsItemSelectedForGallery(MenuItem item, TiledGalleryFragment galFrag) {
		boolean handled = true;
		int id = item.getItemId();

		JSONObject navParams = new JSONObject();
		try {
			switch (id) {
				case R.id.action_share_provider:
					try {
						if (albumGalleryMode()) {
							if (galFrag != null) {
								shareTagUsingSyverioServices();
							}
						} else {
							if (galFrag != null) {
								List<Long> ids = galFrag.getCheckedImages();
								if (ids != null) {
									// Looks up the framework's action bar container view by name
									// to use as the anchor for the share page; without it, or
									// without a saved menu, nothing is shown.
									int resId = getResources().getIdentifier(
											"action_bar_container", "id", "android");
									View v = findViewById(resId);
									if (v != null) {
										if (_menu != null) {
											toSharePage(ids, v, SyveRioAndroid.getMediaLibrary(), getSpecialActions(_menu));
										}
									}
								} else {
									handled = false;
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case R.id.action_select:
					try {
						// setMultiSelect's return value is passed to the fragment, and the menu is
						// rebuilt so the Select and Remove items switch.
						MultiSelectInfo multiSelectInfo = MultiSelectInfo.getInstance();
						galFrag.onMultiselectModeChange(multiSelectInfo.setMultiSelect(true));
						invalidateOptionsMenu();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case R.id.action_remove_multiple:
					try {
						HomeEventModel hem = galFrag.getSmartEventModel();
						// Deletes the checked items using the gallery model's list type.
						galFrag.deleteSelectedItems(hem.getEventListType());
						// The tag list fragment is flagged dirty because the tag's covers change
						// after its media are removed.
						getTagListFrag().setFragDirty(true);
						String logText = "deletedSelectedItem eventListType = " + hem.getEventListType();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				default:
					break;
			}
		} finally {
			if (navParams.length() > 0) {
				SyveRioAndroid.mixPanel.track("nav", navParams);
			}
		}

		return handled;
	}

	/**
	 * Returns null in the China locale, otherwise two items: an email share and a copy-link
	 * action.
	 */
	protected ActionItem[] getSpecialActions(Menu menu) {
		ActionItem[] qaItems = null;
		if (!Locale.getDefault().equals(Locale.CHINA)) {
			// Share Action Item
			ActionItem shareAction = new ActionItem();
			shareAction.icon = getResources().getDrawable(R.mipmap.app_icon);
			shareAction.title = getResources().getString(R.string.syverioShare);
			shareAction.listener = new QuickAction.OnClickListener() {
				@Override
				public void onClick(View view, ActionItem actionItem) {
					// The tag name is passed only when the cached item is a set; otherwise an
					// empty name is sent.
					String setName = "";
					if (mSelectedEventItem != null
							&& mSelectedEventItem.getDataType() == EventItem.DataItemType.SetDataType) {
						setName = mSelectedEventItem.getName();
						adhocEmailShare("from albums", getGalleryFrag(), setName);
					} else {
						adhocEmailShare("from albums", getGalleryFrag(), setName);
					}
				}
			};
			// Create Link Action Item
			ActionItem copyLinkAction = new ActionItem();
			copyLinkAction.icon = new IconDrawable(this, Iconify.IconValue.linkCopyIcon).
					colorRes(this, R.color.black).actionBarSize();
			copyLinkAction.title = getResources().getString(R.string.createLink);
			copyLinkAction.listener = new QuickAction.OnClickListener() {
				@Override
				public void onClick(View view, ActionItem actionItem) {
					// In multi-select, a link is copied for the selected items; otherwise a link
					// for the whole tag in mSetId is copied.
					boolean inMultiselect = MultiSelectInfo.getInstance().isMultiSelect();
					if (inMultiselect) {
						copyShareSelectedItems("from albums", getGalleryFrag());
					} else {
						String logText = "Tag share and copy link. setId = " + mSetId;
						copyAlbumShareLink("from tags", getGalleryFrag(), mSetId);
					}
				}
			};
			qaItems = new ActionItem[2];
			qaItems[0] = shareAction;
			qaItems[1] = copyLinkAction;
		}
		return qaItems;
	}

	private void shareTagUsingSyverioServices() {
		albumShare(mSetId);
	}

	/**
	 * The caller here passes mSetId, so the non-zero check and the lookups see the same id.
	 * Sign-in and expiry are checked in the same order as onTagShare; then ShareEmailActivity
	 * opens with request 89, or an error is logged if the set is missing.
	 */
	protected void albumShare(Long setId) {
		if (SyveRioAndroid.unregistered || !SyveRioAndroid.isLoginUser()) {
			if (!SyveRioAndroid.isTablet()) {
				Intent intentInterstitial = new Intent(TagListActivity.this,
						NonOobeSignUpActivity.class);
				intentInterstitial.putExtra("source_screen",
						"from album");
				startActivity(intentInterstitial);
			} else {
				FragmentManager fm = getFragmentManager();
				InterstitialTabletDialog interstitialTabletDialog = new InterstitialTabletDialog();
				interstitialTabletDialog.setSource("from album");
				interstitialTabletDialog.show(fm, "interstitial tablet dialog");
			}
		} else if (SyveRioAndroid.isExpired()) {
			SyveRioCloudExpiredDialog mSyveRioCloudExpiredDialog =
					new SyveRioCloudExpiredDialog(this, 0);
			mSyveRioCloudExpiredDialog.show();
		} else {
			if (setId != 0) {
				MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
				MediaSet mediaSet = mediaLib.getMediaSet(mSetId);
				if (mediaSet == null) {
					Log.e(TAG, "albumShare failed - unable to get media set");
				} else {
					String albumName = mediaSet.getName();
					String logText = "albumShare() albumName=" + albumName;

					Intent intent;
					intent = new Intent(TagListActivity.this, ShareEmailActivity.class);
					intent.putExtra("intent_source",
							"from album");
					intent.putExtra("setId", mSetId);
					intent.putExtra("setName", albumName);
					String logText1 = "Start ShareEmailActivity for setId=" + mSetId;
					startActivityForResult(intent, 89);
				}
			}
		}
	}

	/**
	 * True only on tablets outside multi-select, when share and menu actions act on the whole tag
	 * rather than on checked images.
	 */
	private boolean albumGalleryMode() {
		boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
		return isDualFragments() && !isMultiSelect;
	}

	/**
	 * Receives the tag's name and link from the asynchronous request. Only in album mode is a
	 * share intent built and set on the inherited provider, and only when both exist.
	 */
	@Override
	public void processFinish(String albumName, String albumUrl) {
		if (albumGalleryMode()) {
			String logText = "Get album link third party share output: " + albumUrl;
			Intent shareIntent = super.albumShareIntent(albumName, albumUrl);
			if (mShareActionProvider != null && shareIntent != null) {
				mShareActionProvider.setShareIntent(shareIntent);
			}
		}
	}

	/**
	 * The share button's click behavior is chosen when the menu is built: whole-tag sharing in
	 * album mode, otherwise the share page for the checked images. So a mode change needs
	 * invalidateOptionsMenu, which the Select action calls.
	 */
	private void setupShareActionProvider(Menu menu) {
		boolean isAlbumIntent = albumGalleryMode();
		getGalleryFrag();
		MenuItem mi = menu.findItem(R.id.action_share_provider);
		if (mi != null) {
			IconDrawable icon = new IconDrawable(this, Iconify.IconValue.thirdPartyShare).
					colorRes(this, R.color.white).actionBarSize();
			String logText1 = "share icon: " + icon.getIntrinsicWidth()
					+ "x" + icon.getIntrinsicHeight();
			// The item's action view must be an ImageButton; without one, no icon or click
			// listener is set.
			ImageButton ib = (ImageButton) mi.getActionView();
			if (ib != null) {
				ib.setImageDrawable(icon);
				if (isAlbumIntent) {
					ib.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TiledGalleryFragment galFrag = getGalleryFrag();
							if (galFrag != null) {
								shareTagUsingSyverioServices();
							}
						}
					});
				} else {
					ib.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TiledGalleryFragment galFrag = getGalleryFrag();
							if (galFrag != null) {
								List<Long> ids = galFrag.getCheckedImages();
								if (ids != null) {
									toSharePage(ids, v, SyveRioAndroid.getMediaLibrary(), getSpecialActions(menu));
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * A tapped bubble is recorded as seen and its reference cleared before its action starts, so
	 * removeToolTip will not remove it a second time.
	 */
	@Override
	public void onToolTipViewClicked(ToolTipView toolTipView) {
		if (myToolTipAddTag == toolTipView) {
			updateSharedPrefAppGuidance(BubbleType.ADD_ALBUM);
			myToolTipAddTag = null;
			createTagFlow();
		} else if (myToolTipAddPhotos == toolTipView) {
			updateSharedPrefAppGuidance(BubbleType.ADD_PHOTOS);
			myToolTipAddPhotos = null;
			addPhotosToTag();
		}
	}

	/**
	 * Removes any guidance bubble 20 ms after the change, which also records it as seen.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeToolTip();
			}
		}, 20);
	}

	/**
	 * Each bubble is written to the "syverio" preferences once. commit() is synchronous, and the
	 * in-memory flag prevents repeat writes.
	 */
	private void updateSharedPrefAppGuidance(BubbleType bubbleType) {
		// SHARE_ALBUM falls to the default case and writes nothing.
		switch (bubbleType) {
			case ADD_ALBUM:
				if (!SyveRioAndroid.inAppGuidanceAddTagShown) {
					SharedPreferences prefs = this.getSharedPreferences(
							"syverio", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean(
							"com.syverio.android.mobi.APP_GUIDANCE_ADD_TAG", true);
					edit.commit();
					SyveRioAndroid.inAppGuidanceAddTagShown = true;
				}
				break;
			case ADD_PHOTOS:
				if (!SyveRioAndroid.inAppGuidanceAddPhotosShown) {
					SharedPreferences prefs = this.getSharedPreferences(
							"syverio", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean(
							"com.syverio.android.mobi.APP_GUIDANCE_ADD_PHOTOS", true);
					edit.commit();
					SyveRioAndroid.inAppGuidanceAddPhotosShown = true;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Any bubble removed here is also recorded as seen, so closing it by pausing, rotating or
	 * using the menu counts the same as tapping it.
	 */
	private void removeToolTip() {
		if (myToolTipAddTag != null) {
			myToolTipAddTag.remove();
			myToolTipAddTag = null;
			updateSharedPrefAppGuidance(BubbleType.ADD_ALBUM);
		}
		if (myToolTipAddPhotos != null) {
			myToolTipAddPhotos.remove();
			myToolTipAddPhotos = null;
			updateSharedPrefAppGuidance(BubbleType.ADD_PHOTOS);
		}
	}

	private void createTagFlow() {
	}

	/**
	 * Opens ChoosePhotosActivity for the selected tag; mSetId is 0 when none is selected. The
	 * result comes back as request 96, which reads the tag index and rebuilds the fragments.
	 */
	private void addPhotosToTag() {
		Intent intent = new Intent(this, ChoosePhotosActivity.class);
		intent.putExtra("mSetId", mSetId);
		intent.putExtra("from", "albums");
		// The list position is sent so the result can return it as "PhotosAddedTagPositionIndex"
		// for notifyModelChange to scroll to.
		if (getTagListFrag() != null) {
			intent.putExtra("mCurrentIndex", getTagListFrag().getSelectedIndex());
		}
		startActivityForResult(intent, 96);
	}

}
