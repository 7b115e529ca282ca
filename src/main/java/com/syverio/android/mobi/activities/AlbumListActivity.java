/*
 * Shows the user's albums as a grid of covers and, on tablets, a second pane with the selected
 * album's photos, reacting to media-library sync callbacks and to menu, share, create, add-photo
 * and delete actions. Sync callbacks and activity results mostly mark a pane dirty through
 * setFragmentDirty and post a delayed message to RefreshHandler. Its handleMessage calls
 * refreshIfNeededInUI, which reloads the album model and notifies the adapters. notifyModelChange
 * then picks the album to select and calls selectAlbumFromList to fill the gallery pane, so
 * mSelectedEventItem, mSetId, the static lastSelectedAlbumIndex and the list fragment's selected
 * index must be kept in step. While the activity is hidden, sync callbacks only set
 * mBackgroundSync, which onResume turns into one refresh; setLargeScreenIfAny must run before
 * goToFragment, because the gallery fragment is only created on the dual pane and its null checks
 * act as the pane test.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.app.Activity;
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
import android.net.Uri;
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
import com.syverio.android.mobi.domain.CreateAlbumTabletDialog;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.domain.SyveRioCloudExpiredDialog;
import com.syverio.android.mobi.domain.FileSet;
import com.syverio.android.mobi.domain.GootenPrinting;
import com.syverio.android.mobi.domain.InAppGuidanceViewOnBigScreenDialog;
import com.syverio.android.mobi.domain.InterstitialTabletDialog;
import com.syverio.android.mobi.tileviewer.GalleryTiledListAdapter;
import com.syverio.android.mobi.tileviewer.HomeEventModel;
import com.syverio.android.mobi.tileviewer.HomeTiledListAdapter;
import com.syverio.android.mobi.tileviewer.IAlbumControlListener;
import com.syverio.android.mobi.tileviewer.IHomeEventModelListener;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.photosource.PhotoSource;
import print.io.photosource.impl.phone.PhonePhotoSource;
import print.io.photosource.impl.preselected.PreselectedPhotoSource;

/**
 * Listens for the action bar's list navigation, the async share-link result, album tile callbacks
 * and tooltip clicks, so the fragments and dialogs it hosts call straight back into this activity.
 */
public class AlbumListActivity extends 
                BaseMediaViewActivity implements 
                        ActionBar.OnNavigationListener,
                        BaseMediaViewActivity.AsyncResponse,
                        IAlbumControlListener,
                        ITileHomecallback,
                        ToolTipView.OnToolTipViewClickedListener
{
    final static String TAG = "AlbumListActivity";

    /**
     * Static, so the last album picked in onAlbumSelect survives this activity being finished and
     * recreated; notifyModelChange reads it to reselect that row on a fresh model and resets it to
     * 0 when a result points at the first album.
     */
    private static int lastSelectedAlbumIndex = 0;
    /**
     * Raised when notifyModelChange selects a newly added local album; it is public and static so
     * other classes can read it, and this class never clears it.
     */
    public static boolean albumAdded = false;

	/**
	 * Menu saved in onCreateOptionsMenu so the gallery share path can build the special share
	 * actions outside the menu callbacks; it is null until the menu is first created.
	 */
	private Menu _menu;
    /**
     * Gallery pane fragment, assigned only in the dual-pane branch of goToFragment, so it stays
     * null on phones and every getGalleryFrag() null check also tells which layout is active.
     */
    private TiledGalleryFragment mGalleryFrag;
    private SpinnerAdapter mSpinnerAdapter;
    protected SyveRioUploadEventProcessor mUploadEventProcessor;
    /**
     * Flipped by registerEvents in onResume and unregisterEvents in onPause; onResume only carries
     * out a pending album creation while it is true.
     */
    private boolean mRegistered = false;
    /**
     * Delay in milliseconds for posted refreshes and for the gallery update in
     * selectAlbumFromList; the whole-library update path in onSyncNotifySetUpdated uses a fixed
     * 1000 ms instead.
     */
    private int DELAY = 100;
    /**
     * Message.what value telling RefreshHandler the refresh came from a whole-library notice
     * (setId 0); any other what, including the default 0 from obtainMessage, clears
     * mKeepPrevSelection.
     */
    public final int IS_SETID_ZERO = 1;
    /**
     * Dirty flags written by setFragmentDirty and consumed by refreshIfNeededInUI: the list flag
     * causes a full model reload, the gallery flag only an adapter notify.
     */
    private boolean mAlbumListNeedRefresh = false;
    private boolean mAlbumGalleryNeedRefresh = false;
    /**
     * Result intent from CreateAlbumActivity, kept until onResume reads its createAlbumName extra;
     * onActivityResult runs before onResume, so the album is created once the activity is back in
     * front.
     */
    private Intent albumCreateIntent = null;
    /**
     * True from a request-83 result until onResume creates the album; onSyncNotifyNewSet also
     * consumes it to update row 0 in place when the matching remote set arrives.
     */
    private boolean mIsAlbumCreatedByMe = false;

    // NOTE: recovering scroll position hard-coded for smartphones w/o smartlayout
    private int mGalleryRestorePos = 0;
    /**
     * Album list position worked out by notifyModelChange and refreshIfNeededInUI: 0 after a fresh
     * model, the selected or first visible row otherwise.
     */
    private int mAlbumListRestorePos = 0;
    /**
     * Gallery first-child offset saved in onPause and reapplied by the delayed runnable in
     * selectAlbumFromList once the gallery has its album; 0 means there is nothing to restore.
     */
    private int mAlbumGalleryScrollOffset = 0;

    /**
     * Nav-list position set at start from the launch extra; onNavigationItemSelected treats a
     * selection equal to it as no change.
     */
    protected int mCurrentNavPosition = -1;
    /**
     * Set by onSyncNotifyNewSet for a new local album; refreshIfNeededInUI and notifyModelChange
     * then jump position and selection to the first row, and notifyModelChange clears it at its
     * end.
     */
    private boolean mHasNewAlbumSetAdded = false;
    /**
     * Fixed once in onCreate by setLargeScreenIfAny; goToFragment and every pane decision read it
     * through isDualFragments.
     */
    private boolean mShowDualFrag = false;
    /**
     * Album currently shown in the gallery; it supplies the media count for the menu, marks an
     * updated set as the shown one in onSyncNotifySetUpdated, and gives the album name for email
     * sharing.
     */
    private EventItem mSelectedEventItem = null;
    /**
     * Row of the album the user asked to trash, stored by onAlbumTrash before the confirmation
     * dialog so adjustCurrAlbumIfNeeded can compare it with the selected row.
     */
    private int mAlbumIndexToDelete = -1;
    /**
     * Set by adjustCurrAlbumIfNeeded after a deletion so the next fresh-model notifyModelChange
     * keeps the current row instead of jumping to the stored index; that branch clears it again.
     */
    private boolean mAlbumDeleted = false;
    private TiledBoxImageFragment mAlbumListFrag = null;
    /**
     * Indexes accepted by setFragmentDirty: 0 marks the album list, 1 the gallery.
     */
    private final int ALBUM_LIST_FRAG = 0;
    private final int ALBUM_GALLERY_FRAG = 1;
    /**
     * Album row reported by a request-85 result or the tablet create-album broadcast; -1 means
     * none, otherwise notifyModelChange scrolls the album list to it.
     */
    private int mAlbumIndex = -1; 
    /**
     * Kept so onPause can close the guidance dialog opened in onResume.
     */
    private InAppGuidanceViewOnBigScreenDialog inAppGuidanceViewOnBigScreenDialog = null;

    /**
     * Set by RefreshHandler for whole-library refreshes and consumed once in selectAlbumFromList.
     */
    protected boolean mKeepPrevSelection = false;

    /**
     * Created lazily by setupPrinting; gotoPrinting calls into it directly, so setupPrinting has
     * to run first.
     */
    private GootenPrinting gootenPrinting;

    /**
     * One handler per activity instance; messages posted by the sync callbacks and onResume reach
     * refreshIfNeededInUI after their delays.
     */
    private Handler mRefreshHandler = new RefreshHandler(this);

    /**
     * Holds the activity through a WeakReference so queued delayed messages do not keep a finished
     * activity alive.
     */
    public static class RefreshHandler extends Handler {
        WeakReference<AlbumListActivity> refAct;
        Runnable r;
        public RefreshHandler(AlbumListActivity act) {
            this.refAct = new WeakReference<AlbumListActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected, in which case the message is dropped.
            AlbumListActivity act = refAct.get();
            if (act != null ) {
                String byWhom = "undefined";
                if (msg.obj instanceof String) {
                    byWhom = (String) msg.obj;
                }
                // Example: a setId-0 notice sets what to IS_SETID_ZERO (1), so keep-selection
                // becomes true; the message from onResume leaves what at 0, so it becomes false.
                act.setKeepPrevSelection(msg.what == act.IS_SETID_ZERO);
                String handlerMessage = "call refreshIfNeededInUI(), byWhom : " + byWhom;
                act.refreshIfNeededInUI();
            }
        }
    }

    /**
     * Set when a local set is created or deleted so the next refresh does not push the restore
     * position down a row and the following remote delete notice is absorbed; refreshIfNeededInUI
     * and the remote-delete path reset it.
     */
    private boolean mIgnoreRemoteSet = false;
    /**
     * Set by any sync callback while the activity is hidden, by a request-85 result and by the
     * tablet create broadcast; onResume clears it and posts one album-list refresh.
     */
    private boolean mBackgroundSync = false;
    /**
     * Set when the user picks a share target; onResume then ends gallery multi-select.
     */
    private boolean mUserStartedShareApp = false;
    private boolean mIgnoreSingleEventCreation = false;


    /****
     * 
     * The following are nav bar controls
     * 
     ****/
    
    @Override
    public boolean onNavigationItemSelected(int pos, long itemId) {
        // Positions map to labels of the same string array that feeds the spinner, and the label
        // text rather than the index decides the action, so the array can be reordered without
        // changing behavior.
        String[] strings = getResources().getStringArray(R.array.default_action_list);
        // A position beyond the array returns false, leaving the event unhandled.
        if (pos < strings.length) {
            if (mCurrentNavPosition == pos) {
                String skipMessage = "onNavigationItemSelected: skip - no pos change: " + pos;
            } else {
                // List type captured before acting, so a change made by the tag, trash or video
                // helpers can be detected afterwards and trigger a list refresh.
                HomeEventModel hem = getAlbumListFrag().getSmartEventModel();
                int currentEventListType = (hem != null) ? hem.getEventListType() : 0;

                JSONObject navParams = new JSONObject();
                try {
					// Timeline, Trash and Videos finish this activity and return at once; Tags
					// finishes but still falls through to the refresh check and menu invalidation;
					// Albums does nothing because this activity already shows albums.
					if (strings[pos].equals(getResources().getString(R.string.Timeline))) {
						navParams.put("type", "events");
						finish();
						return true;
					} else if (strings[pos].equals(getResources().getString(R.string.Albums))) {
						//don't need to do anything because we are on album read for view
					} else if (strings[pos].equals(getResources().getString(R.string.Tags))) {
						onTagSelected(pos);
						navParams.put("type", "tags");
						finish();
					} else if (strings[pos].equals(getResources().getString(R.string.Trash))) {
						navParams.put("type", "trash");
						onTrashSelected(pos);
						finish();
						return true;
					} else if (strings[pos].equals(getResources().getString(R.string.Videos))) {
						navParams.put("type", "videos");
						onVideosSelected(pos);
						finish();
						return true;
					}

                    // Only a change of the model's list type marks the album list dirty and posts
                    // a refresh after DELAY.
                    if (hem != null && currentEventListType != hem.getEventListType()) {
                        mAlbumListNeedRefresh = true;
                        Message msg = mRefreshHandler.obtainMessage();
                        msg.obj = "onNavigationItemSelected() pos=" + Integer.toString(pos);
                        mRefreshHandler.sendMessageDelayed(msg, DELAY);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                } finally {
                    // The finally block sends a nav event only when a type was stored, so choosing
                    // Albums tracks nothing.
                    if (navParams.length() > 0) {
                        SyveRioAndroid.mixPanel.track("nav", navParams);
                    }
                }

                invalidateOptionsMenu();
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String menuMessage = "onCreateOptionsMenu()  isTablet?=" + SyveRioAndroid.isTablet();

		//Save the Menu for later user.
		_menu = menu;

        // Tablets get the dual-pane menu, whose item visibility is decided by
        // controlMultiselectActionMenu, and the add-photos tooltip appears only when at least one
        // album exists; phones get only the create-album item with its own tooltip.
        if (isDualFragments()) {
            getMenuInflater().inflate(R.menu.album_cover_menu_tablet_activity, menu);
            controlMultiselectActionMenu(menu);
            int albumList = mAlbumListFrag.getNumEventItems();
            if (albumList > 0) {
                addInAppGuidanceToAddPhotos();
            }

        } else {
            getMenuInflater().inflate(R.menu.album_cover_menu, menu);
            MenuItem menuItemCreate = menu.findItem(R.id.action_menu_create_album);

            menuItemCreate.setIcon(new IconDrawable(this, Iconify.IconValue.albumAddIcon).colorRes(this, R.color.white).actionBarSize());
            menuItemCreate.setVisible(true);
            addInAppGuidanceToAddAlbum();
        }


        return true;
    }

    /**
     * Shows the add-photos tooltip once: the work is posted to the main thread queue so it runs
     * after the current menu creation returns and the tooltip layout exists, and it is skipped
     * when guidance is off, the tip is recorded as shown, or one is already on screen.
     */
    private void addInAppGuidanceToAddPhotos() {
        if (SyveRioAndroid.enableInAppGuidance) {
            new Handler().post(new Runnable() {
                public void run() {
                    if (!SyveRioAndroid.inAppGuidanceAddPhotosShown && myToolTipAddPhotos == null) {
                        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
                        if (toolTipRelativeLayout != null) {
                            ToolTip toolTip = new ToolTip()
                                    .withText(getResources().getString(R.string.inAppGuidanceTapToAddPhotos))
                                    .withColor(getResources().getColor(R.color.mh_app_guidance_blue))
                                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);

                            // Anchored to the overflow menu rather than a view; the returned view
                            // is kept so clicks and removeToolTip can recognize it.
                            myToolTipAddPhotos = toolTipRelativeLayout.showToolTipForActionBarOverflowMenu(AlbumListActivity.this, toolTip);
                            myToolTipAddPhotos.setOnToolTipViewClickedListener(AlbumListActivity.this);
                        }
                    }
                }
            });
        }
    }

    private void addInAppGuidanceToShareAlbum() {
        if (SyveRioAndroid.enableInAppGuidance && SingleGalleryActivity.IS_FULL_IMAGE_FROM_ALBUM_VIEW) {
            new Handler().post(new Runnable() {
                public void run() {
                }
            });
        }
    }

    /**
     * Same pattern for the create-album item, but anchored to that item's view, which is looked up
     * inside the posted runnable and may be null; this path does not check enableInAppGuidance.
     */
    private void addInAppGuidanceToAddAlbum() {
        new Handler().post(new Runnable() {
            public void run() {
                View menuItemView = findViewById(R.id.action_menu_create_album);
                if (!SyveRioAndroid.inAppGuidanceAddAlbumShown &&
                        menuItemView != null
                        && myToolTipAddAlbum == null){
                    ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
                    if (toolTipRelativeLayout != null) {
                        ToolTip toolTip = new ToolTip()
                                .withText(getResources().getString(R.string.inAppGuidanceTapToAddAlbum))
                                .withColor(getResources().getColor(R.color.mh_app_guidance_blue))
                                .withAnimationType(ToolTip.AnimationType.FROM_TOP);

                        myToolTipAddAlbum = toolTipRelativeLayout.showToolTipForView(toolTip,
                                menuItemView);
                        myToolTipAddAlbum.setOnToolTipViewClickedListener(AlbumListActivity.this);
                    }
                }
            }
        });
    }

	// Updates icons and visibility of the action menu items for the current multi-select state
	protected void controlMultiselectActionMenu(Menu menu) {
		MenuItem menuItemCreate = menu.findItem(R.id.action_menu_create_album);

        menuItemCreate.setIcon(new IconDrawable(this, Iconify.IconValue.albumAddIcon).colorRes(this, R.color.white).actionBarSize());

		MenuItem menuItemSelect = menu.findItem(R.id.action_select);
		MenuItem menuItemShareProvider = menu.findItem(R.id.action_share_provider);
		MenuItem menuItemRemoveMulti = menu.findItem(R.id.action_remove_multiple);
        MenuItem menuAddPhotos = menu.findItem(R.id.action_add_photos);


        if (menuAddPhotos != null) {
            menuAddPhotos.setIcon(new IconDrawable(this, Iconify.IconValue.addPhotoIcon).colorRes(this, R.color.white).actionBarSize());
        }

		if (menuItemShareProvider != null) {
			setupShareActionProvider(menu);
		} else {
			Log.e(TAG, "ShareActionProvider MenuItem is NULL!");
		}

		// Until the gallery fragment and its adapter exist, the share, remove, select and
		// add-photos items are hidden and nothing else is decided.
		TiledGalleryFragment galFrag = getGalleryFrag();
		if (galFrag == null || galFrag.getListAdapter() == null) {
			//we are still loading the fragment
            Log.e(TAG, "GalleryFrag||ListAdapter is not ready!");
            if (menuItemShareProvider != null) {
			    menuItemShareProvider.setVisible(false);
            }
			menuItemRemoveMulti.setVisible(false);
            menuItemSelect.setVisible(false);
            if (menuAddPhotos != null) {
                menuAddPhotos.setVisible(false);
            }
			return;
		}

        // The count comes from the shown album when one is selected, otherwise from the gallery
        // adapter; it decides whether Select is offered.
        int mediaCount = 0;
        if (mSelectedEventItem != null) {
            mediaCount = mSelectedEventItem.getCount();
        } else {
            mediaCount = galFrag.getListAdapter().getCount(); 
        }

		String mediaCountMessage = "gallery mediaCount = " + mediaCount;
		boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
        String multiSelectMessage = "controlMultiselectActionMenu isMultiSelect?=" + isMultiSelect;

        if (menuItemSelect != null) {
            menuItemSelect.setIcon(
                new IconDrawable(this, Iconify.IconValue.selectSolidIcon).colorRes(this, R.color.white)
                .actionBarSize());
        }

        // Worked example: multi-select off, 12 photos, row 0 selected shows create, select and
        // add-photos and hides remove; multi-select on with 3 checked hides create, select and
        // add-photos and shows remove.
        menuItemCreate.setVisible(!isMultiSelect);
        if (menuItemSelect != null) {
            menuItemSelect.setVisible(!isMultiSelect && mediaCount > 0);
        }

        // getSelectedIndex below 0 means no album is selected, which hides add-photos.
        boolean enableAddPhotos = !isMultiSelect && getAlbumListFrag().getSelectedIndex() >= 0;
        if (menuAddPhotos != null) {
            menuAddPhotos.setVisible(enableAddPhotos);
        }

        int numSelected = 0;
		if (galFrag != null) {
			GalleryTiledListAdapter galTiledListAdapter = galFrag.getTiledListAdapter();
			numSelected = galTiledListAdapter.getCheckedImages().size();
		}

        // Remove appears only in multi-select with at least one checked image, while share is
        // shown whenever the gallery is ready.
        boolean removeMultiVisible = (isMultiSelect && numSelected != 0);
		if (menuItemShareProvider != null) {
			menuItemShareProvider.setVisible(true);
        }
        menuItemRemoveMulti.setVisible(removeMultiVisible);
    }

    /**
     * Only 0 (list) and 1 (gallery) are recognized; other values are ignored. The flags take
     * effect on the next refreshIfNeededInUI.
     */
    public void setFragmentDirty(int fragIndex) {

        String dirtyMessage = "setFragmentDirty() index=" + fragIndex;
        if (fragIndex == 0)  {
            mAlbumListNeedRefresh = true;
        } else if (fragIndex == 1) {
            mAlbumGalleryNeedRefresh = true;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItemShareProvider = menu.findItem(R.id.action_share_provider); 
        if (menuItemShareProvider != null) {
            // Both branches show the share item exactly when the gallery fragment and its adapter
            // exist.
            boolean galleryReady = getGalleryFrag() != null && getGalleryFrag().getListAdapter() != null;
            if (albumGalleryMode() && !Locale.getDefault().equals(Locale.CHINA)) {
			    menuItemShareProvider.setVisible(galleryReady);
		    } else {
			    menuItemShareProvider.setVisible(galleryReady);
		    }
        }
		return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;

        String itemMessage = "onOptionsItemSelected itemId=" + id;
        JSONObject navParams = new JSONObject();
        try {
            switch (id) {
                case R.id.action_settings:
                    showSettings();
                    navParams.put("type", "settings");
                    break;

                // Add-photos removes the tooltip before starting ChoosePhotosActivity;
                // create-album starts its flow first and then removes the tooltip, which records
                // any visible tip as shown.
                case R.id.action_add_photos:
                    removeToolTip();
                    addPhotosToAlbum();
                    break;

                case R.id.action_menu_create_album:
                    createAlbumFlow();
                    removeToolTip();
                    break;

                // Other ids go to the gallery handler; its return value is not used, so this
                // method reports them as handled.
                default:
                    String galleryItemMessage = "Gallery menu item id=" + id;
                    onOptionsItemSelectedForGallery(item, getGalleryFrag());
            }
        } catch (JSONException je) {
            je.printStackTrace();
            handled = false;
        } finally {
            if (navParams.length() > 0) {
                SyveRioAndroid.mixPanel.track("nav", navParams);
            }
        }
        return handled;
    }


/****
 * Setup controls
 * 
 ****/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before goToFragment, which picks the single or dual layout from mShowDualFrag.
        setLargeScreenIfAny();
        Bundle extras = getIntent().getExtras();
        int startingScreen = 0;

        if (extras != null) {
            // app_screen_selection picks the initial nav entry; it is stored as
            // mCurrentNavPosition before the spinner is set, so a selection callback for that same
            // position is treated as no change.
            startingScreen = extras.getInt("app_screen_selection", 0);
            String startingMessage = "Starting screen: " + startingScreen;
        }
        mCurrentNavPosition = startingScreen;

        ActionBar abar = getActionBar();
        if (abar != null) {
            abar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.default_action_list, android.R.layout.simple_spinner_dropdown_item);
            abar.setListNavigationCallbacks(mSpinnerAdapter, this);
            abar.setSelectedNavigationItem(startingScreen);
            abar.setDisplayShowTitleEnabled(false);
            abar.setBackgroundDrawable(new ColorDrawable(SyveRioAndroid.mContext.getResources().getColor(R.color.titleBarColor)));
        }

        try {
            // make sure HC or later phones still show dots for menu
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private platform field; any failure is swallowed and the device
            // keeps its own menu-key setting.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        goToFragment();

        checkForUpdates();
        // From here until unregisterSyncEvents in onDestroy the onSyncNotify callbacks can arrive,
        // including while the activity is stopped.
        registerSyncEvents(this, 12);

        setSlideState(SlideshowDisplayState.SHOW);

		// The phone create-album receiver lives from onCreate to onDestroy, so it also creates
		// albums while the activity is stopped; the tablet receiver only lives from onStart to
		// onStop.
		IntentFilter filterPhone = new IntentFilter();
		filterPhone.addAction("com.syverio.android.mobi.CREATE_ALBUM_PHONE");
		LocalBroadcastManager.getInstance(this).registerReceiver(mPhoneCreateAlbumReceiver, filterPhone);
    }

    /**
     * Rebuilds the content view and replaces the fragments on each call (onCreate, results 6 and
     * 85, and the tablet create broadcast), so fragment references held anywhere else become stale
     * afterwards.
     */
    public void goToFragment() {
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (!isDualFragments()) {
            // Album list fragment only.
            setContentView(R.layout.album_cover_activity);
            // Uses the same list type 2 that refreshIfNeededInUI sets and activityEventType
            // returns.
            mAlbumListFrag = TiledBoxImageFragment.newInstance(2);
            ft.replace(R.id.albumListContainer, mAlbumListFrag);
        } else {
            // Album list fragment in the first pane
            // and the gallery fragment in the second one.
            setContentView(R.layout.album_dual_activity);
            mAlbumListFrag = TiledBoxImageFragment.newInstance(2);
			mAlbumListFrag.setTabletScreenView();
            ft.replace(R.id.albumListContainer, mAlbumListFrag);
			mGalleryFrag = TiledGalleryFragment.newInstance(-1);
			mAlbumListFrag.setTabletScreenView();
            ft.replace(R.id.singleAlbumContainer, mGalleryFrag);
        }

        // commit schedules the transaction, so the new fragments are not yet attached when this
        // method returns.
        ft.commit();
    }

    public TiledBoxImageFragment getAlbumListFrag() {
        return mAlbumListFrag;
    }

    public TiledGalleryFragment getGalleryFrag() {
        return mGalleryFrag;
    }

    /**
     * In multi-select the title is the select prompt when nothing is checked, otherwise the
     * N-selected string formatted with the count, e.g. 3; leaving multi-select shows the timeline
     * title. The multi-select branch reads the gallery fragment, so it is only valid on the dual
     * pane.
     */
    public void setMultiSelectActionBarTitle(boolean multiselectMode) {
        String title = null;
        ActionTitleHelper titleHelper = ActionTitleHelper.getInstance();
        if (multiselectMode) {
            int numSelected = getGalleryFrag().getNumCheckedImages();
            if (numSelected == 0) {
                title = titleHelper.getTitle(ActionTitleHelper.AB_TITLE_SELECT_ITEMS);
            } else {
                title = titleHelper.getTitle(ActionTitleHelper.AB_TITLE_N_SELECTED);
                title = String.format(title, numSelected);
            }
        } else {
            title = titleHelper.getTitle(ActionTitleHelper.AB_TITLE_TIMELINE);
        }

        // Prevent auto playing slideshow while in multi-select mode
        setSlideState(multiselectMode ? SlideshowDisplayState.ASK
                : SlideshowDisplayState.SHOW);
        
    	ActionBar abar = getActionBar();
        if (abar != null) {
            abar.setTitle(title);
        }
    }

    /**
     * Called when the album model has been reloaded: a fresh model chooses which album to select
     * and fills the gallery, a non-fresh one reselects the row already selected. mAlbumDeleted
     * forces the non-fresh branch once after a deletion.
     */
    public void notifyModelChange(int numEventItems, boolean isFreshModel) {
        String modelMessage = "notifyModelChange() : numEventItems=" + numEventItems + " isFreshModel=" + isFreshModel;
        String byWhom = "AlbumListActivity::" + "notifyModelChange";

        List<EventItem> eventItemList = getAlbumListFrag().getSmartEventModel().getEventList();
        int size = 0;
        if (eventItemList != null) {
            size = eventItemList.size();
        }

        // Only the dual-pane gallery restores its scroll; a fresh model resets the stored gallery
        // position to 0.
        if (getGalleryFrag() != null && isDualFragments()) {

            if (isFreshModel == false) {
                String galleryRestoreMessage = "restore gallery pos to : " + mGalleryRestorePos;
                int yOffset = getGalleryFrag().getFirstVisibleListChildOffset();
                getGalleryFrag().scrollToListPosition(
                        mGalleryRestorePos, yOffset, byWhom);
            } else {
                mGalleryRestorePos = 0;
            }
        }

        if (getAlbumListFrag() != null) {
            if (isFreshModel && !mAlbumDeleted) {
                /***
                 * This is a new itemAdapter for the grid list of albums. The right gallery pane might
                 * have pre-existing fgures to restore since this could have been triggered by
                 * album edits while the Albums-tab was not focused. If so, we want to restore 
                 * its position 
                 */

                mAlbumListRestorePos = 0;

                if (size > 0 ) {
                    // Select an album and set gallery. The flow context is as follows:
                    // 1. Level0: user comes from camera roll or SideBar... lastSelectedAlbumIndex=0
                    // 2. Level1: user comes back from SingleGalleryView..... lastSelectedAlbumIndex != 0
                    //
                    // On both levels, we choose the former one, if applicable.
                    int currIndex = (lastSelectedAlbumIndex != 0) ? lastSelectedAlbumIndex : 0;
                    // The stored lastSelectedAlbumIndex is used as is; a stored -1 falls back to
                    // selecting row 0 and using whatever index setSelectedIndex returns.
                    if (currIndex == -1) {
                        currIndex = getAlbumListFrag().setSelectedIndex(0);
                    }

                    String initMessage = "init currIndex:" + currIndex +
                        " addedNewAlbum?=" + mHasNewAlbumSetAdded;
                    // A newly added local album overrides the stored index: row 0 is scrolled to
                    // and selected, and albumAdded is raised.
                    if (mHasNewAlbumSetAdded) {
                        currIndex = 0;
                        getAlbumListFrag().setSelection(0);
                        getAlbumListFrag().setSelectedIndex(0);
                        albumAdded = true;
                    }
                    HomeEventModel hem = getAlbumListFrag().getSmartEventModel();
                    mSelectedEventItem = hem.getEventItemAt(currIndex);
                    if (mSelectedEventItem != null)  {
                        String selectMessage = "selectAlbumFromList(" + currIndex + 
                            ")  eventItem=" + mSelectedEventItem.toStringDbg();
                        selectAlbumFromList(mSelectedEventItem, currIndex);
                    }
                }
            }  else  {
                // Reset gallery. That is, try and maintain any prev selections.
                int currIndex = getAlbumListFrag().getSelectedIndex();
                // Keeps the current selection: the row stays and the gallery is refilled with the
                // model's item at that row, which after a deletion can be a different album than
                // before.
                mAlbumListRestorePos = currIndex;
                String listRestoreMessage = "restore album list pos to : " + mAlbumListRestorePos;

                if (currIndex >= 0) {
                    mSelectedEventItem = getAlbumListFrag().getSmartEventModel()
                        .getEventItemAt(currIndex);
                    selectAlbumFromList(mSelectedEventItem, currIndex);
                    int yOffset = getAlbumListFrag().getFirstVisibleListChildOffset();
                }

                mAlbumDeleted = false;
            }
        }

        // A row reported by an add-photos result or the tablet create broadcast is scrolled to;
        // row 0 also resets lastSelectedAlbumIndex so the next fresh model starts at the top.
        if (getAlbumListFrag() != null && mAlbumIndex >= 0) {
			String albumIndexMessage = "mAlbumIndex in notifyModelChange : " + mAlbumIndex;
			getAlbumListFrag().setSelection(mAlbumIndex);
            if (mAlbumIndex == 0)  {
                lastSelectedAlbumIndex = 0;
            }
        }
        // Cleared last so both branches above could read it.
        mHasNewAlbumSetAdded = false;
    }

    /**
     * Delegates with the list size; the list must not be null.
     */
    public void notifyModelChange(List<EventItem> newEventList, boolean isFreshModel) {
        notifyModelChange(newEventList.size(), isFreshModel);
    }

    public void setKeepPrevSelection(boolean val) {
        mKeepPrevSelection = val;
    }

    /**
     * Reloads the album list model if it is dirty and refreshes the adapters
     * of the album list and, if needed, the gallery.
     */
    public synchronized void refreshIfNeededInUI() {
        String refreshMessage = "--refreshIfNeededInUI-- mAlbumListNeedRefresh?=" + mAlbumListNeedRefresh;

        if (getAlbumListFrag() != null) {

            // A dirty list switches the model to list type 2, empties it and hands the fragment's
            // model listener to runSetupThread, which drives the reload.
            if (mAlbumListNeedRefresh) {
                HomeEventModel hemList = getAlbumListFrag().getSmartEventModel();
                if (hemList != null) {
                    int type = hemList.getEventListType();
                    String listTypeMessage = "Current event list type should be (2) : " + type;
                    hemList.setEventListType(2, null);
                    IHomeEventModelListener listener = getAlbumListFrag().getHomeEventModelListener();
                    // refills album list
                    hemList.clearEventList();
                    hemList.runSetupThread(listener);
                }
            }

            // Restore position is the first visible row, moved to 0 after a new local album, or
            // one row further down when a refresh was needed for a non-local change. Example:
            // first visible 4 with a remote refresh gives 5; with a new local album it gives 0.
            mAlbumListRestorePos = getAlbumListFrag().getFirstVisibleItemPos();
            String restorePosMessage = "checking mHomeResotePos=" + mAlbumListRestorePos +
                    " mHasNewAlbumSetAdded?=" + mHasNewAlbumSetAdded;

            // Recover incorrect position
            if (mAlbumListNeedRefresh && !mIgnoreRemoteSet) {
                if (mHasNewAlbumSetAdded) {
                    mAlbumListRestorePos = 0;
                } else {
                    mAlbumListRestorePos++;
                }
            }
            
            // Reset here, before the gallery check below, so whenever the album list fragment
            // exists that check sees it false.
            mIgnoreRemoteSet = false;

            HomeTiledListAdapter homeTiledListAdapter = getAlbumListFrag().getTiledListAdapter();
            homeTiledListAdapter.notifyDataSetChanged();
        }
        // The list flag is cleared even when there is no album list fragment.
        mAlbumListNeedRefresh = false;

        // The gallery flag is cleared only when the adapter exists, so a refresh that arrives
        // before the adapter is ready stays pending.
        if (getGalleryFrag() != null && mAlbumGalleryNeedRefresh && !mIgnoreRemoteSet) {
            GalleryTiledListAdapter galTiledListAdapter = getGalleryFrag().getTiledListAdapter();
            if (galTiledListAdapter != null) {
                galTiledListAdapter.notifyDataSetChanged();
                mAlbumGalleryNeedRefresh = false;
            }
        }
    }

	//Called by base class
	public String getGridViewTitle() {
		// The model's list type is read, but the returned title is always the single-album string.
		HomeEventModel hem = getAlbumListFrag().getSmartEventModel();
		int eventListType = hem.getEventListType();
		String title = getResources().getString(R.string.SingleAlbum);
		String titleMessage = "getGridViewTitle() : " + title + " eventListType:" + eventListType;
		return title;
	}

    /** 
     * ***********************************************
     * Overrides for Activity life cycle start here
     * 
     */

    @Override
    protected void onStart() {
        super.onStart();

        // Sets OverlayImageView's freeable flag for this screen; onPause clears it and onResume
        // sets it again.
        OverlayImageView.setFreeable(true, "AlbumList");
        String startMessage = "onStart()  hasBackgroundSync?=" + mBackgroundSync;

        // The tablet create-album receiver registered here is unregistered in onStop.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.syverio.android.mobi.CREATE_ALBUM_TABLET");
        LocalBroadcastManager.getInstance(this).registerReceiver(mTabletCreateAlbumReceiver,
                                                                 filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        OverlayImageView.setFreeable(false, "AlbumList");

        // The slideshow is held and events unregistered first; marking the activity invisible
        // makes later sync callbacks only set mBackgroundSync.
        setSlideState(SlideshowDisplayState.PREVENT);
        unregisterEvents();

        markActivityVisible(false);
        if (getGalleryFrag() != null) {
            // Multi-select is cancelled on leaving, and the gallery's first child offset is saved
            // for selectAlbumFromList to restore.
            getGalleryFrag().cancelMultiSelect("onPause");
            mAlbumGalleryScrollOffset = getGalleryFrag().getFirstVisibleListChildOffset();
            String scrollMessage = "remembering gallery scrollOffset : " + mAlbumGalleryScrollOffset;
        }

        if (inAppGuidanceViewOnBigScreenDialog != null)
            inAppGuidanceViewOnBigScreenDialog.closeDialog();

        // Removing tooltips also records them as shown, so they do not come back after returning.
        removeToolTip();
    }

    // make sure the new photos are shown when shown either on a single
    // or double image panel
    @Override
    protected void onResume() {
        super.onResume();

        OverlayImageView.setFreeable(true, "AlbumList");
        // Visibility is set before anything else so sync callbacks arriving during resume act
        // immediately instead of being deferred.
        markActivityVisible(true);
        registerEvents();

        // registerEvents just above leaves mRegistered true, so a pending album creation from
        // request 83 is carried out here; an empty name leaves the request pending.
        if(mRegistered)
        {
            if (mIsAlbumCreatedByMe) {

                String albumName = albumCreateIntent.getStringExtra("createAlbumName");
                if (albumName.length() > 0) {
                    createAlbum(albumName);
                    mIsAlbumCreatedByMe = false;
                }
            }
        }

        // After the user picked a share target, multi-select is ended on return.
        if (mUserStartedShareApp) {
            getGalleryFrag().cancelMultiSelect("onResume");
            mUserStartedShareApp = false;
        }

        try {
            checkForCrashes();
        } catch (Throwable t) {
            Log.e(TAG, "Bad hockeyapp!");
        }

        String syncMessage = "mBackgroundSync?=" + mBackgroundSync;
        // Changes seen while hidden are applied now as one album-list refresh after DELAY.
        if (mBackgroundSync) {
            mBackgroundSync= false;
            setFragmentDirty(ALBUM_LIST_FRAG);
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

        // Dual pane only: an empty model empties the gallery through selectAlbumFromList(null,
        // -1), which sets mSetId to 0; otherwise the shown album, or row 0 when none, is
        // reselected so new photos appear.
        if (getGalleryFrag() != null) {
            HomeEventModel hem = getAlbumListFrag().getSmartEventModel();
            int size = hem.getEventList().size();
            if (size == 0) {
                selectAlbumFromList(null, -1);
            } else {
                if (mSelectedEventItem == null) {
                    int initIndex = getAlbumListFrag().setSelectedIndex(0);
                    mSelectedEventItem = hem.getEventItemAt(initIndex);
                }
                if (mSelectedEventItem  != null) {
                    String firstAlbumMessage = "first Album info() = " + 
                            mSelectedEventItem.toStringDbg();
 
                    int currIndex = getAlbumListFrag().getSelectedIndex();
                    selectAlbumFromList(mSelectedEventItem, currIndex);
                }
            }
        }

        // The big-screen guidance dialog opens only for registered users with guidance enabled,
        // after a full image opened from the album view, and only while the web-view guidance flag
        // is off.
        if (SyveRioAndroid.enableInAppGuidance && !SyveRioAndroid.unregistered &&
            SingleGalleryActivity.IS_FULL_IMAGE_FROM_ALBUM_VIEW &&
            !SyveRioAndroid.inAppGuidancePopUpWebView)  {
            inAppGuidanceViewOnBigScreenDialog =
                new InAppGuidanceViewOnBigScreenDialog(AlbumListActivity.this);
            inAppGuidanceViewOnBigScreenDialog.show();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTabletCreateAlbumReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPhoneCreateAlbumReceiver);
        // Sync callbacks stop only here, so they keep arriving while the activity is stopped and
        // go to mBackgroundSync through isActivityVisible.
        unregisterSyncEvents(this);
    }

    /****
     * 
     * Select mode stuff begins here
     * 
     ****/
    @Override
    public void notifyMultiselectModeChange(boolean multiselectMode) {
        String multiselectMessage = "notifyMultiselectModeChange multiSelect?=" + multiselectMode;
        ActionBar ab = getActionBar();
        if (ab != null) {
            TiledGalleryFragment galFrag = getGalleryFrag();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String keyMessage = "*onKeyDown keyCode=" + keyCode;
        boolean handled = true;

        // Back goes to the gallery fragment first; if it consumes the key, a back nav event is
        // tracked and the activity stays, otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && getGalleryFrag() != null &&
            getGalleryFrag().onKeyDown(keyCode, event)) {

            JSONObject params = new JSONObject();
            try {
                params.put("type", "back");
            } catch (JSONException e) {}
            SyveRioAndroid.mixPanel.track("nav", params);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /****
     * 
     * Event handling section
     ****/
    public void onSyncStart() {
        // Do not do anything
    }

    public void onSyncStop() {
        // Do not do anything
    }

    public void onSyncNotifySetUpdated(long setId, String sig) {

        // Hidden: only mark for a refresh on resume. Visible with the same remote id as the last
        // processed update: skip this notice and clear the id. Example: two updates for 2000005 in
        // a row process the first and skip the second; a third is processed again.
        if (!isActivityVisible()) {
            mBackgroundSync = true;
        } else if (setId != 0 && setId == mLastUpdateRemoteSetId) {
            mLastUpdateRemoteSetId = 0L;
        } else {
            // Handle any pending updates if visible
    
            boolean isAlbumListFragDirty = false;
            if (getAlbumListFrag() != null && getAlbumListFrag().isFragDirty()) {
                isAlbumListFragDirty = true;
            }
    
            boolean isGalleryFragDirty = false;
            if (getGalleryFrag() != null && getGalleryFrag().isFragDirty()) {
                isGalleryFragDirty = true;
            }
    
            // Remote means setId at or above 2000000 (see isRemoteSet); a remote update counts as
            // dirty and its id is remembered at the end.
            boolean updateRemoteSet = isRemoteSet(setId);
            String updateMessage = "*onSyncNotifySetUpdated() setId:" + setId;
    
            // setId 0 means every set changed: mark the list dirty and post a keep-selection
            // refresh after 1000 ms.
            if (setId == 0) {
                // 0(1) About refreshing all sets
                try {
                    setFragmentDirty(ALBUM_LIST_FRAG);
                    Message msg = mRefreshHandler.obtainMessage();
                    msg.obj = "onSyncNotifySetUpdated()";
                    msg.what = IS_SETID_ZERO;
                    mRefreshHandler.sendMessageDelayed(msg, 1000);
                } catch (Exception ex) {
                    Log.e(TAG, " onSyncNotifyUpdated with setId=0, ex=" + ex.getMessage());
                    ex.printStackTrace();
                }
            } else {
                // 0(2). About refreshing 'a set'
                // Check current model if it has the set
                boolean isSetInMyModel = findSetInHomeEventModel(setId);
    
                String setInModelMessage = " onSyncNotifySetUpdated Non-Zero setId - " + setId +
                    " isSetInMyModel?=" + isSetInMyModel;
    
                // Sets not in the album model are ignored, including the remote-id bookkeeping at
                // the end.
                if (!isSetInMyModel) {
                    return; // Do not have the set to be updated. 
                }
    
                boolean isAnythingDirty = (
                        isAlbumListFragDirty ||
                        isGalleryFragDirty ||
                        updateRemoteSet) ? true : false;
    
                // An update to the album shown in the gallery always counts as dirty.
                if (mSelectedEventItem != null &&
                        mSelectedEventItem .getEventId() == setId) {
                    isAnythingDirty = true;
                }
    
                HomeEventModel hem = getAlbumListFrag().getSmartEventModel();
                if (hem == null) {
                    Log.e(TAG, " HEM is NULL!");
                }
    
                if (hem != null) {
                    // Captured as final for the UI-thread runnables below; each runnable reloads
                    // the set from the media library through refreshMediaSet.
                    final EventItem eventItemUpdated = hem.getEventItemForId(setId);
                    final HomeEventModel finalHem = hem;
                    String eventItemMessage = "eventItemUpdated= " + eventItemUpdated.toStringDbg();
                    // Decide if UI fragments need to be updated
                    try {
                        String dirtyMessage = " Existing set changed. Call nofifyDataSetChanged() if isAnythingDirty?=" + isAnythingDirty;
    
                        // Operation to AlbumListview
                        if (getAlbumListFrag() != null) {
                            final TiledListAdapter homeAdapter = (TiledListAdapter)
                                getAlbumListFrag().getListAdapter();

                            if (homeAdapter != null) {

                                if (isAnythingDirty) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            MediaSet mediaSet =
                                            refreshMediaSet(eventItemUpdated);
                                            if (mediaSet != null) {
                                                String setAttr = mediaSet.getAttributes();
                                                String mediaSetMessage = "AlbumCover new mediaSet:"
                                                    + mediaSet.getName()
                                                    + ",\t attr = " + setAttr;
                                            }

                                            getAlbumListFrag().setFragDirty(false);
                                            // The row and count are looked up inside the runnable,
                                            // so they reflect the model when it runs rather than
                                            // when the notice arrived.
                                            int itemPos = finalHem.getEventItemIndexForId(setId);
                                            int newCount = finalHem.getEventItemAt(itemPos).getCount();
                                            finalHem.inZeroItemClub(setId);

                                            // The optimized single-item update path is disabled.
                                            boolean dontOptimize = true;
                                            if (dontOptimize) {
                                                homeAdapter.notifyDataSetChanged();
                                            } else {
	                                            String optimizeMessage = "optimize updating item at : " + itemPos; 
	                                            ViewGroup vGroup =
	                                                getAlbumListFrag().getItemViewAt(itemPos);
	                                            getAlbumListFrag().updateCover(vGroup, newCount);
                                            }

                                            // Only after setting new content for the view, it will be
                                            // inserted into the finalHem's to-be-reused-join-list
                                            if (newCount == 0) {
                                                finalHem.joinZeroItemClub(setId);
                                            }
                                        }
                                    });
                                }
                            }
                        }
    
                        // Operation to Gallery view
                        if (getGalleryFrag() != null) {
                            final TiledListAdapter galAdapter = (TiledListAdapter) getGalleryFrag().getListAdapter();
                            if (galAdapter != null)  {
                                // Dirty: reload the set and notify the gallery on the UI thread;
                                // clean: only notify the gallery adapter.
                                if (isAnythingDirty) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            MediaSet mediaSet = refreshMediaSet(eventItemUpdated);
                                            getGalleryFrag().setFragDirty(false);
                                            galAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    notifyDataSetChangedForAdapter(galAdapter, DELAY * 3);
                                }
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
    
            // Stored after processing so the next notice with the same remote id is skipped by the
            // check at the top.
            if (updateRemoteSet) {
                mLastUpdateRemoteSetId = setId;
            }
        }
    }




    public void onSyncNotifyNewSet(long setId, String sig) {
        String newSetMessage = "*onSyncNotifyNewSet(). setId:" + setId;

        // Runs even when hidden: a new local set of type 2, the type createAlbum makes, flags a
        // new album and marks the change as local. Example: setId 15 sets both flags; 2000015
        // leaves them unchanged.
        MediaLibrary ml = SyveRioAndroid.getMediaLibrary();
        MediaSet ms = ml.getMediaSet(setId);
        if (ms != null && ms.getType() == 2) {
            if (!isRemoteSet(setId)) {
                mHasNewAlbumSetAdded = true;	// Set only if it's local
                mIgnoreRemoteSet = true;
            }
        }


        if (!isActivityVisible()) {
            mBackgroundSync = true;
        } else {
            final HomeEventModel hem = getAlbumListFrag().getSmartEventModel();
    
            // setId 0 posts a keep-selection full refresh after DELAY.
            if (setId == 0) {
                setFragmentDirty(ALBUM_LIST_FRAG);
                Message msg = mRefreshHandler.obtainMessage();
                msg.obj = "onSyncNotifyNewSet(setId=0)";
                msg.what = IS_SETID_ZERO; 
                mRefreshHandler.sendMessageDelayed(msg, DELAY);
            } else {
                // When this activity created an album and a remote type-2 set arrives, the model's
                // row 0 is switched to the new id in place instead of reloading, and the pending
                // flag is cleared.
                if (mIsAlbumCreatedByMe && isRemoteSet(setId)
                        && ms != null && ms.getType() == 2) {
                    int pos = 0;
                    hem.updateEvenItemAt(pos, setId);
                    mIsAlbumCreatedByMe = false;
                } else {
                    setFragmentDirty(ALBUM_LIST_FRAG);
                    Message msg = mRefreshHandler.obtainMessage();
                    msg.obj = "onSyncNotifyNewSet() setId=" + setId;
                    mRefreshHandler.sendMessageDelayed(msg, DELAY);
                }
            }
        }
    }

    /**
     * Same list type 2 that the album fragments and refreshIfNeededInUI use.
     */
    protected int activityEventType() {
        return 2;
    }

    protected String activityEventTypeStr() {
        return "EVENT_LIST_ALBUMS";
    }

    /**
     * Remote set id whose update was last processed; 0 means none, and the next notice with this
     * id is skipped.
     */
    private long mLastUpdateRemoteSetId = 0L;
    /**
     * Remote set id whose deletion last posted a refresh; a repeated delete notice for it posts
     * nothing.
     */
    private long mLastDeletedAlbumSetId = 0L;

    public void onSyncNotifySetDeleted(long setId, String sig) {

        String deletedMessage = "*onSyncNotifySetDeleted() setId:" + setId;

        if (!isActivityVisible()) {
            mBackgroundSync = true;
        } else {

            if (getAlbumListFrag()  != null) {
                // The fragment's last touched event is forgotten when that set is the one deleted.
                long lastTouchedEventId = getAlbumListFrag().getLastEventId();
                if (setId == lastTouchedEventId) {
                    String lastTouchedMessage = "Your lastEventId completely deleted = " +
                        lastTouchedEventId;
                    getAlbumListFrag().clearLastEventId();
                }
            }

            boolean isSetInMyModel = findSetInHomeEventModel(setId);

            String delNotifyMessage = "Del notification with setId - " + setId +
                ". isSetInMyModel?=" + isSetInMyModel;

            // A non-zero set that is not in the model is ignored; setId 0 always refreshes.
            if ((setId != 0) && !isSetInMyModel) {
                Log.w(TAG, "WARNING. Set not in my list, should ignore... setId=" + setId);
                String handledMessage = "The UI update might have been already handled by onSyncNotifyUpdated()"
                        + ". setId=" + setId;
            } else {
                setFragmentDirty(ALBUM_LIST_FRAG);
                Message msg = mRefreshHandler.obtainMessage();
                // If local set is deleted, no need to check whether immediate refresh
                // is required. We will most probably want that.
                boolean isRemoteSet = isRemoteSet(setId);
                // A local delete refreshes and sets mIgnoreRemoteSet so the next remote delete
                // notice is absorbed; a remote delete refreshes only when not absorbed and not the
                // same id as the previous one. Example: local 12 then remote 2000012 gives one
                // refresh; remote 2000012 twice also gives one.
                if (!isRemoteSet) {
                    String localMessage = "onSync:LocalSet refreshing...  setId=" + setId;
    
                    msg.obj = "onSyncNotifySetDeleted(local)";
                    mRefreshHandler.sendMessageDelayed(msg, DELAY);
                    mIgnoreRemoteSet = true;
                } else {
                    if (!mIgnoreRemoteSet) {
                        // try avoid unnecessary refresh for downloaded
                        // and then subsequently deleted local album
                        if (mLastDeletedAlbumSetId != setId) {
                            String remoteMessage = "onSync:remoteSet refreshing:" + setId;
        
                            msg.obj = "onSyncNotifySetDeleted() remote setId=" + Long.toString(setId);
                            mRefreshHandler.sendMessageDelayed(msg, DELAY);
                        }
                        mLastDeletedAlbumSetId = setId;
                    }
                    mIgnoreRemoteSet = false;
                }
            }
        }
    }

    /**
     * Only visibility bookkeeping; while visible, new files cause no refresh here, and the same
     * holds for onSyncNotifyNewFile.
     */
    public void onSyncNotifyNewFiles(List<FileSet> files) {

        if (!isActivityVisible()) {
            mBackgroundSync = true;
        } else {
            String filesMessage ="*onSyncNotifyNewFiles() NoOp. #files=" + files.size();
        }

    }

    public void onSyncNotifyNewFile(long fileId, String sig) {
        if (!isActivityVisible()) {
            mBackgroundSync = true;
        } else {
            String fileMessage = "*onSyncNotifyNewFile NoOp. fileId=" + fileId;
        }
    }


    /**
     * ***********************************************
     * Non-override methods below
     * 
     */
    private MediaSet refreshMediaSet(EventItem eventItem) {
        // Replaces the item's media set with the library's current one and forces its media
        // manager to reload; a set missing from the library leaves the item untouched and returns
        // null.
        MediaSet mediaSet = SyveRioAndroid.getMediaLibrary().getMediaSet(eventItem.getEventId());
        if (mediaSet != null) {
            eventItem.setMediaSet(mediaSet);
            if (eventItem.getMediaManager() != null) {
                eventItem.getMediaManager().setDirty();
                eventItem.getMediaManager().setForceUpdate();
                eventItem.getMediaManager().refresh();
            }
        }

        return mediaSet;
    }


    /**
     * Posts notifyDataSetChanged to the UI thread, so the sync callbacks can call it from any
     * thread.
     */
    protected void notifyDataSetChangedForAdapter(final BaseAdapter adapter, int delay) {
        runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * ********************************************* private //protected
     * methods from here
     */
    protected void registerEvents() {
        // Only flips mRegistered, which onResume checks right after calling this.
        if (mRegistered == false) {
            Context context = getApplicationContext();
            // nop
            mRegistered = true;
        }
    }

    protected void unregisterEvents() {
        if (mRegistered == true) {
            Context context = getApplicationContext();
            // nop
            mRegistered = false;
        }
    }


    /*****
     * 
     * Share stuff begins here
     * 
     *****/
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes handled: 83 comes from CreateAlbumActivity, 84 from ShareEmailActivity, 85
        // from ChoosePhotosActivity and SingleGalleryActivity; 6 rebuilds the fragments.
        switch (requestCode) {
            case 6:
                goToFragment();
            break;

            case 83:
                if (data != null) {
                    albumCreateIntent = data;
                    mIsAlbumCreatedByMe = true;	// the album is created in onResume()
                }
            break;

            case 84:
                // After sharing, the album list adapter is notified again.
                if (getAlbumListFrag() != null) {
                    TiledListAdapter homeAdapter = (TiledListAdapter) getAlbumListFrag()
                        .getListAdapter();
                    if (homeAdapter != null) {
                        notifyDataSetChangedForAdapter(homeAdapter, DELAY);
                    }
                }
            break;

            case 85:	// Refresh albums but don't force pos to top
                if (data != null)
                {
                    // notifyModelChange later scrolls to this row; mBackgroundSync makes onResume
                    // post a list refresh, and goToFragment recreates the panes.
                    mAlbumIndex = data.getIntExtra("PhotosAddedAlbumPositionIndex", -1);
                    String resultMessage = "onActivityResult from ChoosePhotosActivity : " +
                            mAlbumIndex;
                }
                mBackgroundSync = true; // trigger implicit  album view model refresal
                goToFragment();
            break;

            default:
            break;
        }
    }


    /****
     * Stubs
     */
    public TLongList callbackCall(TLongList listOfFileIdsMultiple) {
        return null;
    }

    /**
     * Id threshold only: 1999999 counts as local and 2000000 as remote; 0 is local.
     */
    private boolean isRemoteSet(long setId) {
        return setId >= 2000000L; 
    }

    private void createAlbum(String albumName) {
        MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
        try {
            // Local wall-clock seconds: UTC millis plus the zone offset, divided by 1000. Example:
            // offset 3600000 ms at 1000000000000 ms gives 1000003600, used for both times.
            long curTimeInSecs = (TimeZone.getDefault().getOffset(System.currentTimeMillis())
                            +System.currentTimeMillis())/1000L;
            // Type 2 matches the type onSyncNotifyNewSet checks to flag a new album. A
            // ModelException skips the toast and tracking and is only printed.
            mediaLib.createMediaSet(2, curTimeInSecs,
                    curTimeInSecs, albumName);

            Toast.makeText(AlbumListActivity.this, String.format(
                    getResources().getString(R.string.newAlbumCreated), albumName),
                    Toast.LENGTH_SHORT).show();

            JSONObject params = null;
            SyveRioAndroid.mixPanel.trackAlbumCreate("from albums", null, params);
        }
        catch (ModelException me) {
            me.printStackTrace();
        }
    }

    /*
     * Returns whether the album list model currently holds the given set.
     */
    protected boolean findSetInHomeEventModel(long setId) {

        boolean found = false;
        // Needs the album list fragment and its model to exist.
        HomeEventModel hem = getAlbumListFrag().getSmartEventModel();
        EventItem eventItem = hem.getEventItemForId(setId);
        if (eventItem != null) {
            found = true;
            String foundMessage = "findSetInHomeEventModel found setId:" + setId;
        }

        return found;
    }


    /****
     * TiledListAdapter Callbacks below
     * 
     */
    @Override
    public void onAlbumSelect(EventItem eventItem, int pos) {
        if (eventItem == null) {
            return;
        }

        int prevSelect = getAlbumListFrag().getSelectedIndex();
        // On tablets a tap on the already selected row does nothing; phones always open the album.
        if ((prevSelect == pos) && SyveRioAndroid.isTablet()) {
            String ignoreMessage = "Tablet. Ignore selecting same position : " + pos;
            return;
        }

        // Any gallery multi-select is ended before switching albums.
        if (MultiSelectInfo.getInstance().isMultiSelect()) {
            String cancelMessage = "Cancel prev MultiSelect set for EventItem @pos : " + prevSelect;
            getGalleryFrag().cancelMultiSelect("onAlbumSelect:" + pos);
        }

        // Stored statically so notifyModelChange can reselect this row after the activity is
        // recreated.
        lastSelectedAlbumIndex = getAlbumListFrag().setSelectedIndex(pos);
        mSelectedEventItem = eventItem;
        String selectMessage = "== onAlbumSelect(" + pos + ") eventItem=" + eventItem.toStringDbg();

        mIgnoreSingleEventCreation = true;
        MediaLibrary circLibrary = SyveRioAndroid.getCircLibrary();

        MediaSet mediaSet = null;
        long setId = eventItem.getEventId();

        try {
            String checkMessage = "Checking if mediaSet exists. setId="+ setId;
            // Presence is checked in the circ library; when the set is missing, the
            // deletion-progress toast is shown and the item is removed from the album adapter
            // instead of being opened.
            mediaSet = circLibrary.getMediaSet(setId);

        } catch (Exception e) {
            Log.e(TAG, "ERROR getting MediaSet for :" + setId);
        }

        if (mediaSet == null) {
            String message = getResources().getString(
                    R.string.deleteAblumProgress);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            final TiledListAdapter homeAdapter = (TiledListAdapter)getAlbumListFrag().getListAdapter();
            if (homeAdapter != null) {
                boolean removed = homeAdapter.removeEventItem(eventItem);
                String removedMessage = "homeAdapter notifyDataSetChanged.  removed=" + removed;
			    notifyDataSetChangedForAdapter(homeAdapter, DELAY);
            }
        } else {
            // Tablets fill the right pane; phones open SingleGalleryActivity with request 85, so
            // its return is handled like an add-photos result.
            if (isDualFragments()) {
                selectAlbumFromList(eventItem, pos);
            } else {
                Intent intent = new Intent(this, SingleGalleryActivity.class);
                int setType = 2;

                intent.putExtra("set_type", setType);

                intent.putExtra("set_id", setId);
                intent.putExtra("mCurrentIndex", pos);
                startActivityForResult(intent, 85);
            }
        }
    }

    /**
     * Registered, logged-in users get the expired dialog or ShareEmailActivity with request 84;
     * everyone else gets the tablet interstitial dialog or the phone sign-up activity.
     */
    @Override
    public void onAlbumShare(EventItem eventItem) {

        //show SyveRioCloudDialog if its not loginuser
        if(!SyveRioAndroid.unregistered && SyveRioAndroid.isLoginUser()) {
            if (SyveRioAndroid.isExpired()) {
                SyveRioCloudExpiredDialog mSyveRioCloudExpiredDialog = new SyveRioCloudExpiredDialog(AlbumListActivity.this, 0);
                mSyveRioCloudExpiredDialog.show();
            } else {
                if (eventItem != null) {

                    String shareMessage = "onAlbumShare() eventItem=" + eventItem.toStringDbg();
                    MediaSet set = eventItem.getMediaSet();
                    Intent intent = new Intent(this, ShareEmailActivity.class);
                    intent.putExtra("setId", set.getId());
                    intent.putExtra("setName", set.getName());
                    intent.putExtra("intent_source", "from albums");

                    String startMessage = "Start ShareEmailActivity for setId=" +
                            set.getId() + " setName=" + set.getName();
                    startActivityForResult(intent, 84);
                }
            }

        } else {
            if (SyveRioAndroid.isTablet()) {
                FragmentManager fm = getFragmentManager();
                InterstitialTabletDialog interstitialTabletDialog = new InterstitialTabletDialog();
                interstitialTabletDialog.setSource("from albums");
                interstitialTabletDialog.show(fm, "interstitial tablet dialog");
            } else {
                Intent intentInterstitial = new Intent(this, NonOobeSignUpActivity.class);
                intentInterstitial.putExtra("source_screen", "from albums");
                startActivity(intentInterstitial);
            }
        }

    }


	/**
	 * Id of the album the gallery, add-photos and share actions act on; set by selectAlbumFromList
	 * (0 when there is no album) and by onAlbumAddPhotos.
	 */
	private long mSetId = 0;

    @Override
    public void onAlbumAddPhotos(EventItem eventItem, int pos) {
        if (eventItem != null) {

            MediaSet set = eventItem.getMediaSet();
			// Also overwrites mSetId, which later share and add-photos actions use.
			mSetId = set.getId();
			Intent intent = new Intent(this, ChoosePhotosActivity.class);

			intent.putExtra("mSetId", mSetId);

            //So that when we come back from adding we can reset the index to previous position.
            intent.putExtra("mCurrentIndex", pos);

			intent.putExtra("from", "albums");

            startActivityForResult(intent, 85);
        }
    }

    @Override
    public void onAlbumTrash(EventItem eventItem, int albumPos) {
        if (eventItem != null) {
            String trashMessage = "onAlbumTrash(" + albumPos + ") eventItem=" +
                eventItem.toStringDbg();
            mAlbumIndexToDelete = albumPos;
            trashAlbum(eventItem);
        }
    }


    protected void onShareClick(View target)
    {
    }

    private void selectAlbumFromList(final EventItem eventItem, final int newPos) {

        // mSetId follows the given item even when newPos is -1; with -1 nothing else happens, so
        // an empty state leaves mSetId at 0.
        mSetId = (eventItem == null) ? 0 : eventItem.getEventId();
        String selectListMessage = "selectAlbumFromList(" + newPos + ") setId="
                + mSetId + ", eventItem=" + eventItem;

        if (newPos != -1) {
            final HomeEventModel hem = getAlbumListFrag().getSmartEventModel();
            int prevPos = hem.getCurrSelectItemPos();

            // prevPos is read before the model's selection is cleared so its cover can be
            // unhighlighted; only the new item is then flagged.
            hem.clearSelection();

            if (mKeepPrevSelection) {
                mKeepPrevSelection = false;
                String todoMessage = "TODO: Use prev selection since setId was 0. " +
                        "Select eventItem at oldPos :" + newPos;
            }

            if (eventItem != null) {
                eventItem.isSelected = true;
            }
			// With optimize true, only the previous and new cover views are updated in place
			// instead of notifying the whole adapter.
			boolean optimize = true;
            final EventItem newEventItem = eventItem;

            if (optimize) {
            
                String optimizeMessage =
                    "selectAlbumFromList() prevPos = " + prevPos + ", newPos = " + newPos;

                if (prevPos != -1)  {
                    ViewGroup vGroup = getAlbumListFrag().getItemViewAt(prevPos);
                    getAlbumListFrag().updateCoverSelection(vGroup, false);
                }

                if (newPos != -1)  {
                    ViewGroup vGroup = getAlbumListFrag().getItemViewAt(newPos);
                    getAlbumListFrag().updateCoverSelection(vGroup, true);
                }
                 
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        TiledListAdapter listAdapter = (TiledListAdapter)
                            getAlbumListFrag().getListAdapter();
                        if (listAdapter != null) {
                            notifyDataSetChangedForAdapter(listAdapter, (DELAY/20));
                        }
                    }
                });
            }


            // Offset saved in onPause, captured now for the delayed runnable.
            final int scrollOffset =  mAlbumGalleryScrollOffset;
            String scrollOffsetMessage = "Gallery scrollOffset = " + scrollOffset;

            Runnable galleryUpdateRunnable = new Runnable() {
                public void run() {
                    setSingleGalleryEventItem(getGalleryFrag(), 
                            newEventItem, true);
                    invalidateOptionsMenu();

                    if (scrollOffset != 0 && getGalleryFrag() != null) {
                        String restoreMessage = "Restoring gallery scroll pos : " + scrollOffset;
                        getGalleryFrag().scrollToListPosition(0, scrollOffset,
                            "selectAlbumFromList");
                    }
                }
            };

            // The gallery is filled after DELAY, then the menu is rebuilt so its items reflect the
            // new album's count.
            new Handler().postDelayed(galleryUpdateRunnable, DELAY);
        }
    }

    
//
// Delete Album logic goes below. (remove )
//


    private MediaSet mMediaSetToDelete = null;

    /**
     * Looks up the set and asks for confirmation; the removal itself happens in
     * mConfirmMsgHandler. The slideshow is held while the dialog is up and released here when the
     * set no longer exists.
     */
    private void trashAlbum(EventItem eventItem) {
        if (eventItem == null) {
            Log.e(TAG, "trashAlbum() event item is null");
            return;
        }
        
        // Don't auto play slideshow while showing confiramtion dialog
        setSlideState(SlideshowDisplayState.PREVENT);
        String trashAlbumMessage = "trashAlbum(): " + eventItem.toStringDbg();
        long setIdToDelete = eventItem.getEventId();
        MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
        mMediaSetToDelete = mediaLib.getMediaSet(setIdToDelete);

        if (mMediaSetToDelete != null) {
            String msg = getResources().getString(R.string.deleteAlbumAsk);
            String albumName = mMediaSetToDelete.getName();
            String fmtString = String.format(msg, albumName);
            confirmationMessageBox(fmtString);
        } else {
            String errMsg = getResources().getString(R.string.deleteAlbumErr);
            Log.e(TAG, "trashAlbum() " + errMsg);
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            setSlideState(SlideshowDisplayState.SHOW);
        }

    }

    /**
     * Shared by OK and Cancel; only BUTTON_POSITIVE removes. Either way the slideshow state is
     * restored, the dialog dismissed and the album adapter notified.
     */
    DialogInterface.OnClickListener mConfirmMsgHandler = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            String clickMessage = "onClick which=" + which;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                try {
                    if (mMediaSetToDelete != null) {

                        // Published flag and count are read before remove() so they can be tracked
                        // after the set is gone.
                        boolean shared = mMediaSetToDelete.isPublished();

                        int count = mMediaSetToDelete.getCount();
                        String removeMessage = "MediaSet to remove()! : " +
                        mMediaSetToDelete.getName();
                        mMediaSetToDelete.remove();	

                        setFragmentDirty(ALBUM_LIST_FRAG);
                        // Size is taken before the model reloads, so adjustCurrAlbumIfNeeded sees
                        // the old row count.
                        int sizeBeforeAction = mAlbumListFrag.getNumEventItems();
                        adjustCurrAlbumIfNeeded(AlbumActionType.AlbumDel,
                            sizeBeforeAction);

                        // Track the album deletion
                        JSONObject params = new JSONObject();
                        try {
                            params.put("shared", shared);

                        } catch (JSONException e) {
                        }


                        SyveRioAndroid.mixPanel.trackAlbumDelete("from albums",
                            count, params);

                    }
                    String msg = getResources().getString(R.string.deleteAlbumSuccess);
                    Toast.makeText(AlbumListActivity.this, msg, Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    String msg = getResources().getString(R.string.deleteAlbumErr);
                    Log.e(TAG, "MediaSet remove error - " + msg); 
                }
            }

            if (MultiSelectInfo.getInstance().isMultiSelect())  {
                setSlideState(SlideshowDisplayState.ASK);
            } else {
                setSlideState(SlideshowDisplayState.SHOW);
            }
            dialog.dismiss();

            final TiledListAdapter homeAdapter = (TiledListAdapter)getAlbumListFrag().getListAdapter();
            if (homeAdapter != null) {
                notifyDataSetChangedForAdapter(homeAdapter, DELAY);
            }
        }
    };


    /**
     * Untitled dialog whose OK and Cancel buttons both go to mConfirmMsgHandler.
     */
    private void confirmationMessageBox(String msg)
    {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

        dlgAlert.setTitle(null);
        dlgAlert.setMessage(msg);
        String okMsg = getResources().getString(R.string.ok);
        String cancelMsg = getResources().getString(R.string.cancel);

        dlgAlert.setPositiveButton(okMsg, mConfirmMsgHandler);
        dlgAlert.setNegativeButton(cancelMsg, mConfirmMsgHandler);
        dlgAlert.show();
    }


//
// Helpers for large-screen display
//

    private void setLargeScreenIfAny() {
        if (SyveRioAndroid.isTablet()) {
            mShowDualFrag = true;
        }
    }

    private boolean isDualFragments() {
        String dualMessage = "isDualFragments()? = " + mShowDualFrag;
        return mShowDualFrag;
    }

    // For albums
    private enum AlbumActionType {
        AlbumNew,
        AlbumDel
    }

    /**
     * Picks the album to show after a deletion from the not yet reloaded model, hence the +1
     * lookups. Examples with 5 albums: current 3, delete 1 selects row 2 and shows old row 3;
     * delete current 4 (the last) selects row 3 and shows old row 3; delete current 2 keeps row 2
     * and shows old row 3.
     */
    private void adjustCurrAlbumIfNeeded(AlbumActionType albumAction, int sizeBeforeAction) {

        EventItem newCurrEventItem = null;
        int currIndex = getAlbumListFrag().getSelectedIndex();

        switch (albumAction) {
        case AlbumNew: {
            }
            break;

        case AlbumDel: {
                mAlbumDeleted = true;
                String delMessage = "AlbumDel index=" + mAlbumIndexToDelete +
                    " currAlbumIndex=" + currIndex;

                // Case #A: An album other than the current album(currIndex) has been
                // deleted.
                if (mAlbumIndexToDelete != currIndex) {
                    if (mAlbumIndexToDelete < currIndex) {
                        // An album above the current one is gone, so the current
                        // album moved up by one
                        currIndex = getAlbumListFrag().setSelectedIndex(currIndex -1);
                        String newIndexMessage = "New currIndex after del = " + currIndex;
                        // The model is not reloaded yet, so the current album is still one row
                        // further down in it.
                        newCurrEventItem = mAlbumListFrag.getOwnEventModel().getEventItemAt(currIndex + 1);
                    }				
                } else {	// Case #B
                    // The 'currIndex' has been deleted
                    // B-1. "Empty state" - there is nothing to delete..
                    if (sizeBeforeAction < 1) {
                        Log.e(TAG, "ERR: There is nothing to delete");
                    } else if (sizeBeforeAction == 1) {
                        // B-2. "Empty state" - now the album cover is gone..
                        currIndex = getAlbumListFrag().setSelectedIndex(-1);
                    } else if (mAlbumIndexToDelete == (sizeBeforeAction -1)) {
                        // B-3. The last album is deleted; select the previous one
                        currIndex = getAlbumListFrag().setSelectedIndex(currIndex -1);
                        newCurrEventItem = mAlbumListFrag.getOwnEventModel().getEventItemAt(currIndex);
                        String lastMessage = "Album - deleting the last located album. New Index=" + currIndex;
                    } else {
                        // B-4. 'currIndex' stays at same position, the next album moves up
                        newCurrEventItem = mAlbumListFrag.getOwnEventModel().getEventItemAt(currIndex + 1);
                        String stayMessage = "Album - currIndex stays at:" + currIndex +
                            ", but next AlumCover below moves up : ";
                    }
                }
            }
            break;

        default:
        }


		// Dual pane only: a null item shows the empty gallery screen, otherwise the item is
		// selected and the gallery set immediately as well as through selectAlbumFromList's
		// delayed update.
		if (isDualFragments())
        {
            if (newCurrEventItem == null) {
				// Set empty fragment
	            mGalleryFrag.showEmptyScreen(0, true);
            } else {
                String galleryMessage =
                "set new album gallery for : " + newCurrEventItem.toStringDbg() +
                " albumIndex" + currIndex;
				selectAlbumFromList(newCurrEventItem, currIndex);
				setSingleGalleryEventItem(
                        getGalleryFrag(), newCurrEventItem, true);
            }
		}
    }

    /**
    * Handles the gallery menu actions.
    */

    public boolean onOptionsItemSelectedForGallery(MenuItem item, TiledGalleryFragment galFrag) {
        boolean handled = true;
        int id = item.getItemId();

        JSONObject navParams = new JSONObject();

        try {
            switch (id) {
            // The value returned by setMultiSelect(true) is passed to the fragment;
            // invalidateOptionsMenu rebuilds the menu so controlMultiselectActionMenu applies the
            // multi-select visibility.
            case R.id.action_select:
                //multiselect mode change
                galFrag.onMultiselectModeChange(MultiSelectInfo.getInstance().setMultiSelect(true));
                invalidateOptionsMenu();
            break;


            case R.id.action_share_provider:
                // Album gallery mode (dual pane, no multi-select) shares the whole album;
                // otherwise the checked images go to the share page anchored at the platform's
                // action bar container, found by resource name.
                if (albumGalleryMode()) {
                    if (galFrag != null) {
                        shareAlbumUsingSyverioServices();
                    }

                } else if (galFrag != null) {
                    List<Long> ids = galFrag.getCheckedImages();
                    if (ids != null) {
                        View v = null;
                        int resId = getResources().getIdentifier("action_bar_container", "id", "android");
                        v = this.findViewById(resId);
                        if (v != null) {
                            if (_menu != null) { 
                                toSharePage(ids, v,
                                    SyveRioAndroid.getMediaLibrary(),
                                    getSpecialActions(_menu));
                            }
                        }
                    } else {
                        // A null checked list reports unhandled; a missing anchor view or menu
                        // does nothing but still reports handled.
                        handled = false;
                    }
                }
            break;


            //remove selection via menu when in multi-select mode.
            case R.id.action_remove_multiple:
                // Deletes the checked gallery items for the gallery model's list type and marks
                // the album list fragment dirty, so the next update notice for a known set treats
                // it as changed.
                try {
                    SyveRioAndroid.mixPanel.trackAlbumRemoveItems("from album", galFrag.getNumCheckedImages(), null);
                    HomeEventModel hem = galFrag.getSmartEventModel();
                    galFrag.deleteSelectedItems(hem.getEventListType());
                    getAlbumListFrag().setFragDirty(true);

                    String removeMessage = "deletedSelectedItem eventListType = " +
                    hem.getEventListType();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            break;

            default:
            break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (navParams.length() > 0) {
                SyveRioAndroid.mixPanel.track("nav", navParams);
            }
        }

        return handled;
    }

    /**
     * Returns null under the China locale, otherwise two actions for the share page: email share
     * and copy link.
     */
    protected ActionItem[] getSpecialActions(Menu menu) {
        ActionItem[] items = null;

		// No special share actions for the China locale
		if (Locale.getDefault().equals(Locale.CHINA)) {
			items = null;
		} else {
            ActionItem shareAction = new ActionItem();

            shareAction.icon = getResources().getDrawable(R.mipmap.app_icon);


            shareAction.title = getResources().getString(R.string.syverioShare);
            shareAction.listener = new QuickAction.OnClickListener() {
                public void onClick(View v, ActionItem ai) {
                    // The album name is passed only when the shown item is an album set; otherwise
                    // an empty name is used.
                    if (mSelectedEventItem != null && mSelectedEventItem.getDataType() == EventItem.DataItemType.SetDataType) {
                        adhocEmailShare("from albums", getGalleryFrag(),
                            mSelectedEventItem.getName());
                    } else {
                        adhocEmailShare("from albums", getGalleryFrag(), "");
                    }
                }
            };

            //Copy Action
            ActionItem copyLinkAction = new ActionItem();

            copyLinkAction.icon = new IconDrawable(AlbumListActivity.this, Iconify.IconValue.linkCopyIcon).colorRes(AlbumListActivity.this, R.color.black).actionBarSize();
            copyLinkAction.title = getResources().getString(R.string.createLink);
            copyLinkAction.listener = new QuickAction.OnClickListener() {
                public void onClick(View v, ActionItem ai) {
                    boolean inMultiselect = MultiSelectInfo.getInstance().isMultiSelect();
                    // In multi-select the checked items are copied as a share; otherwise the link
                    // of album mSetId is copied.
                    if (inMultiselect) {
                        copyShareSelectedItems("from albums", getGalleryFrag());
                    } else {
                        // Only for Album! it should copy album url
                        String linkMessage = "Album share and copy link. setId = " + mSetId;
                        copyAlbumShareLink("from albums", getGalleryFrag(),
                            mSetId);

                    }
                }
            };

            items = new ActionItem[] { shareAction, copyLinkAction };
		}
		return items;
    }

    /**
     * The click behavior is fixed when the menu is built, so invalidateOptionsMenu must run after
     * a mode change for the button to switch between album share and checked-image share.
     */
    private void setupShareActionProvider(final Menu menu) {
        TiledGalleryFragment galFrag = getGalleryFrag();

        MenuItem mi = menu.findItem(R.id.action_share_provider);
        if (mi != null) {
            IconDrawable icon = new  IconDrawable(this, Iconify.IconValue.thirdPartyShare).colorRes(this, R.color.white).actionBarSize();
            String iconMessage = "share icon: " + icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight();

            // The share item uses an ImageButton action view; without one neither icon nor
            // listener is set.
            ImageButton ib = (ImageButton)mi.getActionView();
            if (ib != null) {
                ib.setImageDrawable(icon);
                if (albumGalleryMode()) {
                    ib.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TiledGalleryFragment galFrag = getGalleryFrag();
                            if (galFrag != null) {
                                shareAlbumUsingSyverioServices();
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


	private void shareAlbumUsingSyverioServices() {
		albumShare(mSetId);
	}

	//Start an intent ShareEmailActivity or show the sign-up / expired dialog
	protected void albumShare(Long setId)
	{
        //show SyveRioCloudDialog if its not loginuser
        if(!SyveRioAndroid.unregistered && SyveRioAndroid.isLoginUser()) {
			// Same login gating as onAlbumShare. The only caller here passes mSetId, so the 0
			// check and the lookup refer to the same album; 0 means no album and does nothing.
			if (SyveRioAndroid.isExpired()) {
				SyveRioCloudExpiredDialog mSyveRioCloudExpiredDialog = new SyveRioCloudExpiredDialog(AlbumListActivity.this, 0);
				mSyveRioCloudExpiredDialog.show();
			} else {
				//Get the mediaSet for the selected album
				if (setId != 0)
				{
					MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
					MediaSet mediaSet = mediaLib.getMediaSet(mSetId);
					// A missing set is only logged; no screen opens.
					if (mediaSet == null) {
                        Log.e(TAG, "albumShare failed - unable to get media set");
                    } else {
						String albumName = mediaSet.getName();
						String albumMessage = "albumShare() albumName=" + albumName;
						Intent intent = new Intent(this, ShareEmailActivity.class);
                        // Put header
                        intent.putExtra("intent_source", "from album");
						intent.putExtra("setId", mSetId);
						intent.putExtra("setName", albumName);
						String startMessage = "Start ShareEmailActivity for setId=" + mSetId;
						startActivityForResult(intent, 84);
					}
				}
			}
        } else {
            if (SyveRioAndroid.isTablet()) {
                FragmentManager fm = getFragmentManager();
                InterstitialTabletDialog interstitialTabletDialog = new InterstitialTabletDialog();
                interstitialTabletDialog.setSource("from album");
                interstitialTabletDialog.show(fm, "interstitial tablet dialog");
            } else {
                Intent intentInterstitial = new Intent(this, NonOobeSignUpActivity.class);
                intentInterstitial.putExtra("source_screen", "from album");
                startActivity(intentInterstitial);
            }
        }
	}

	/**
	 * True only on the dual pane outside multi-select; it decides between album share and
	 * checked-image share.
	 */
	private boolean albumGalleryMode() {
        boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
		return isDualFragments() && !isMultiSelect;
	}


    /**
     * Async share-link result: in album gallery mode the inherited mShareActionProvider gets an
     * intent built from the name and URL; otherwise the result is dropped.
     */
    @Override
    public void processFinish(String albumName, String albumUrl) {
        //This should only happen if we are in albumGalleryMode. 
		if (albumGalleryMode()) {
			String linkMessage = "Get album link third party share output: " + albumUrl;
			Intent i = super.albumShareIntent(albumName, albumUrl);
			if (mShareActionProvider != null && i != null) {
				mShareActionProvider.setShareIntent(i);
			}
		}
	}


	/**
	 * Copies the checked files into the share directory before the target app runs and sets
	 * mUserStartedShareApp so onResume ends multi-select.
	 */
	protected ShareActionProvider.OnShareTargetSelectedListener mShareTargetSelectListener = new ShareActionProvider.OnShareTargetSelectedListener() {
		@Override
		public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
			String intentMessage = "intent = " + intent.toString();
			mUserStartedShareApp = true;

			// Prepare for intent from the selected source and get this image
			// ready in the folder for external access.
			if (getGalleryFrag() != null) {
				TiledListAdapter galAdapter = (TiledListAdapter) getGalleryFrag().getListAdapter();
				if (galAdapter != null) {
					List<Long> listOfFileIds = galAdapter.getCheckedImagesFileIdList();
					SyveRioAndroidUtils.copyFilesToShareDir(listOfFileIds, true);

					String shareTarget;
					// The tracked target is the chosen component's class name, or thirdparty when
					// the intent names no component.
					if (intent.getComponent() != null) {
						shareTarget = intent.getComponent().getClassName();
					} else {
						shareTarget = "thirdparty";
					}
					SyveRioAndroid.mixPanel.trackMediaShare(shareTarget, null, null);
                }
            }
            return false;
        }
    };


    @Override
	public void onToolTipViewClicked(ToolTipView toolTipView) {
        // The tip is matched by reference; its field is cleared before starting the flow so
        // removeToolTip does not remove it again.
        if(myToolTipAddAlbum == toolTipView) {
            updateSharedPrefAppGuidance(BubbleType.ADD_ALBUM);

            myToolTipAddAlbum = null;
            createAlbumFlow();

        } else if (myToolTipAddPhotos == toolTipView)  {
            updateSharedPrefAppGuidance(BubbleType.ADD_PHOTOS);

            myToolTipAddPhotos = null;
            addPhotosToAlbum();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // remove tooltip during rotation, after a short delay
        Handler handler = new Handler();
        // Removal runs 20 ms later, and removeToolTip also records the tips as shown.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                removeToolTip();
            }

        }, 20);

    }

    /**
     * SHARE_ALBUM has no case in updateSharedPrefAppGuidance, so recording it writes nothing.
     */
    private enum BubbleType {
        ADD_ALBUM,
        ADD_PHOTOS,
        SHARE_ALBUM
    }

    /**
     * Records in shared prefs that the bubble has been viewed.
     */
    private void updateSharedPrefAppGuidance(BubbleType bubbleType) {
        // Writes the preference and sets the static flag once per bubble; commit writes the
        // preference synchronously.
        switch (bubbleType) {
        case ADD_ALBUM:
            if (!SyveRioAndroid.inAppGuidanceAddAlbumShown) {
                SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("com.syverio.android.mobi.APP_GUIDANCE_ADD_ALBUM", true);
                edit.commit();
                SyveRioAndroid.inAppGuidanceAddAlbumShown = true;
            }
            break;
        case ADD_PHOTOS:
            if (!SyveRioAndroid.inAppGuidanceAddPhotosShown) {
                SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("com.syverio.android.mobi.APP_GUIDANCE_ADD_PHOTOS", true);
                edit.commit();
                SyveRioAndroid.inAppGuidanceAddPhotosShown = true;
            }
            break;
        }
    }

    /**
     * Each visible tip is removed, its field cleared and recorded as shown, so it is not offered
     * again.
     */
    private void removeToolTip() {
        if(myToolTipAddAlbum != null) {
            myToolTipAddAlbum.remove();
            myToolTipAddAlbum = null;
            updateSharedPrefAppGuidance(BubbleType.ADD_ALBUM);
        }

        if(myToolTipAddPhotos != null) {
            myToolTipAddPhotos.remove();
            myToolTipAddPhotos = null;
            updateSharedPrefAppGuidance(BubbleType.ADD_PHOTOS);
        }
    }

    /**
     * Visible tooltips, null when none; the add-guidance methods only create a tip while its field
     * is null.
     */
    private ToolTipView myToolTipAddAlbum;
    private ToolTipView myToolTipAddPhotos;
    private ToolTipView myToolTipViewShareAlbum;
    /**
     * Only a broadcast carrying mCurrentIndex 0 rebuilds the panes, with mBackgroundSync set so
     * onResume refreshes; other indexes are just stored in mAlbumIndex for notifyModelChange.
     */
    private BroadcastReceiver mTabletCreateAlbumReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive() intent == null");
                return;
            }

            if (intent.getAction().equals("com.syverio.android.mobi.CREATE_ALBUM_TABLET")) {

                mAlbumIndex = intent.getIntExtra("mCurrentIndex", -1); 

                if (mAlbumIndex == 0) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mBackgroundSync = true; 
                            goToFragment();
                        }
                    });
                }
                
            }
        }
    };

	/**
	 * Creates the album named in the broadcast directly, with no activity result round-trip.
	 */
	private BroadcastReceiver mPhoneCreateAlbumReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) 
		{
			if (intent == null) 
			{
				Log.e(TAG, "onReceive() intent == null");
				return;
			}

			if (intent.getAction().equals("com.syverio.android.mobi.CREATE_ALBUM_PHONE")) 
			{
				String albumName = intent.getStringExtra("createAlbumName");
				createAlbum(albumName);
			}
		}
	};

    /**
     * Tablets open a dialog in place; phones start CreateAlbumActivity with request 83, whose
     * result becomes createAlbum in onResume.
     */
    private void createAlbumFlow() {
        if (SyveRioAndroid.isTablet()) {
            CreateAlbumTabletDialog mCreateAlbumTabletDialog = new CreateAlbumTabletDialog(this, 0);
            mCreateAlbumTabletDialog.show();

        } else {
            Intent i = new Intent(this, CreateAlbumActivity.class);
            startActivityForResult(i, 83);
           
        }
    }

	/**
	 * Passes mSetId and the selected row so the request-85 result can scroll back to it; with no
	 * album selected mSetId is 0.
	 */
	private void addPhotosToAlbum() {
		Intent intent = new Intent(this, ChoosePhotosActivity.class);
		intent.putExtra("mSetId", mSetId);
		intent.putExtra("from", "albums");

        if (getAlbumListFrag() != null)  {
            intent.putExtra("mCurrentIndex", 
                getAlbumListFrag().getSelectedIndex());
        }

        startActivityForResult(intent, 85);
    }

    /**
     * Synchronized lazy creation of the shared printing instance; it must run before gotoPrinting.
     */
    private synchronized void setupPrinting(final Activity context) {
        if (gootenPrinting == null) {
            gootenPrinting = GootenPrinting.getInstance(SyveRioAndroid.mContext);
        }
    }

    /**
     * Null or empty id lists do nothing. Logged-in users print from server URLs; otherwise the
     * files are copied to the share folder and their URIs passed as strings.
     */
    private void gotoPrinting(final Activity context, final List<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return;
        }

        final BaseMediaViewActivity.FileSummary fs = new BaseMediaViewActivity.FileSummary();

        if (SyveRioAndroid.isLoggedIn()) {
            //Convert the list to urls
            ArrayList<String> urlList = null;
            try {
                urlList = idsToUrls(ids, SyveRioAndroid.getMediaLibrary(), fs);

                int i = 0;
                for (String url : urlList) {
                    String urlMessage = "url("+i+"): " + url;
                    i++;
                }
            } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();

                // An id with no server original stops the print with a toast.
                Toast.makeText(this, getString(R.string.orignalNotAvailableOnServer), Toast.LENGTH_LONG).show();
                return;
            }

            if (urlList.size() == 0)
            {
                Log.e(TAG, "No valid uris");
                return;
            }

            for (String url: urlList) {
                String uriMessage = "uri: " + url;
            }

            //We launch with a list of photo pickers. The first one takes precedence over the second.
            gootenPrinting.doPrint(context, context.getComponentName().getClassName(), urlList,
                    Arrays.asList((PhotoSource)
                        new PreselectedPhotoSource(),
                        new PhonePhotoSource()));
        } else {
            //download to a share folder and then we can print these    
            ArrayList<Uri> uriList = urisToShareDir(ids, SyveRioAndroid.getMediaLibrary(), fs);

            // A null or empty URI list only logs and stops.
            if (uriList != null && uriList.size() != 0)
            {
                List<String> urlList = new ArrayList<String>(uriList.size());
                int i = 0;
                for (Uri uri: uriList) {
                    urlList.add(uri.toString());
                    String uriMessage = "url("+i+"): " + uri.toString();
                    i++;
                }

                //We launch with a list of photo pickers. The first one takes precedence over the second.
                gootenPrinting.doPrint(context, context.getComponentName().getClassName(), urlList,
                        Arrays.asList((PhotoSource)
                            new PreselectedPhotoSource(),
                            new PhonePhotoSource()));
            } else {
                Log.e(TAG, "No valid urls");
                return;
            }
        }

    }

}
