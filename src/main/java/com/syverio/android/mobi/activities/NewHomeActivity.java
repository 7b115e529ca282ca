/*
 * Drives the home screen. It sets up an action-bar drop-down whose entries switch screens or open
 * smart-view and camera-filter dialogs, puts a GalleryViewFragment into the layout, and shapes the
 * options menu around MultiSelectInfo's multiselect state and the selection count. Sync callbacks
 * and a local import-status broadcast receiver feed refresh flags; while the activity is hidden,
 * sync notices only set mBackgroundSync, which onResume later clears. The scroll position (curPos,
 * curOffset) moves between the saved-instance bundle and the "syverio" shared preferences across
 * onStop and onCreate. Background work runs on one import thread at a time, a sync thread,
 * AsyncTasks for the media-store check and share links, and delayed Handler messages, while
 * one-time guidance tooltips record their dismissal in the same preferences.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.SyveRioUploadEventProcessor;
import com.syverio.android.mobi.ISyncEventCallbacks;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.DialogSimpleCallback;
import com.syverio.android.mobi.activities.fragments.GalleryViewFragment;
import com.syverio.android.mobi.activities.fragments.GenericDialogFragment;
import com.syverio.android.mobi.activities.fragments.IDialogSimpleCallback;
import com.syverio.android.mobi.activities.fragments.MultiSelectInfo;
import com.syverio.android.mobi.components.ActionItem;
import com.syverio.android.mobi.components.SyveRioToast;
import com.syverio.android.mobi.components.GetCameraFilterDialog;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.components.QuickAction;
import com.syverio.android.mobi.components.SelectSmartViewDialog;
import com.syverio.android.mobi.domain.AppInstalled;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.domain.SyveRioCloudExpiredDialog;
import com.syverio.android.mobi.domain.SyveRioIntent;
import com.syverio.android.mobi.domain.FileSet;
import com.syverio.android.mobi.domain.ImportAllDialogAfterSignUp;
import com.syverio.android.mobi.domain.ImportMediaTask;
import com.syverio.android.mobi.domain.InterstitialTabletDialog;
import com.syverio.android.mobi.domain.NetworkStatusDialog;
import com.syverio.android.mobi.domain.SyncUpdateTask;
import com.syverio.android.mobi.domain.TagDialogView;
import com.syverio.android.mobi.domain.TransformHelper;
import com.syverio.android.mobi.domain.ValidateAccount;
import com.syverio.android.mobi.tileviewer.HomeEventModel;
import com.syverio.android.mobi.tileviewer.ISignUpAdListener;
import com.syverio.android.mobi.tileviewer.ITileHomecallback;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.domain.ShareUrl;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.IAlbumService;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import gnu.trove.list.TLongList;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NewHomeActivity extends BaseMediaViewActivity implements ActionBar.OnNavigationListener, ISignUpAdListener, ITileHomecallback, SyveRioAndroidUtils.IImportMediaCallback, ToolTipView.OnToolTipViewClickedListener {
    /**
     * Log tag, also passed to SyveRioUploadEventProcessor in registerSyncEvents.
     */
    final String TAG = "NewHomeActivity";

    private AppInstalled mAppInstalled;
    private final String REFRESH = "_refresh";

    public Handler validateHandler = new Handler();
    private SpinnerAdapter mSpinnerAdapter;
    private boolean mRegistered = false;

    private int DELAY = 100;

    /** Camera filter values and the columns they apply to */
    protected String[] cameraNameFilter = null;
    /**
     * Both arrays are null when no camera filter is active. clearCameraFilter decides whether a
     * filter was set by testing cameraNameFilter alone, and getFilterParams and getFilterColumns
     * return the arrays as they are.
     */
    protected String[] filterColumn = null;

    public static final int MENU_PAGER_INDEX = 0;
    public static final int NUM_VIEW_PAGES = 2;

    /** Intent extras */
    public static final String ARG_PAGE_SELECTED = "page_selected";
    /**
     * These keys are used both in the saved-instance bundle and in the "syverio" preferences, so a
     * position moves between the two unchanged.
     */
    public static final String CUR_POS = "cur_pos";
    public static final String CUR_OFFSET = "cur_yoffset";

    /**
     * Gallery position and offset. onStop stores them in preferences when either is non-zero, and
     * onCreate restores them from the bundle or from preferences.
     */
    int curPos = 0;
    int curOffset = 0;

    /**
     * Index into default_action_list, -1 until onCreate reads it. It is used to skip reselection
     * of the same entry, to decide whether to finish after navigating, and to reselect the
     * drop-down entry on resume and after multiselect ends.
     */
    protected int mCurrentNavPosition = -1;
    /**
     * Compared with the MediaSet set-type constants to choose between the delete and remove items,
     * the delete action and filter-item visibility.
     */
    protected int mCurrActivitySetType = 1;

    /** Navigation mode */
    protected enum NavType {
        NAV_LIST, NAV_NONE
    }

    protected NavType navType = NavType.NAV_NONE;

    /**
     * When true, onResume skips drop-down reselection, pending album creation, the crash check and
     * background-sync bookkeeping.
     */
    protected boolean isSingleGalleryPiggyBack;
    final int TILE_PAGER_ID = 1;
    final int ACTIVITY_REQUEST_FROM_HOME = 100;

    int mCurrentPagePosition = TILE_PAGER_ID;

    protected GalleryViewFragment galleryFrag;

    protected TextView statusBarText;

    ActionMode _actionMode;

    private ActionTitleHelper mActionTitleHelper = ActionTitleHelper.getInstance();

    /** Flag to update expanded screen */
    private boolean mExpandedNeedRefresh = false;

    private int mImportProgressCount = 0;
    private int mImportBlockCount = 0;

    /** Flag whether to show share icon on ActionMenu */
    private boolean showShareIcon = true;

    private Intent albumCreateIntent = null;
    /**
     * Set together with albumCreateIntent by onActivityResult for request 83, and consumed once in
     * onResume.
     */
    private boolean isAlbumCreated = false;

    /** Intent extras */
    public static final String CREATE_ALBUM_FRAG = "create_album_frag";

    /** For restoring when going back to this activity */
    private int mGalleryRestorePos = 0;

    /** Indicates that a new set was added for the home screen */
    private boolean mHasNewSetAdded = false;

    /** Page indexes */
    public static final int EXPANDED_PAGE_INDEX = 1;
    public static final int HOME_PAGE_INDEX = 0;

    /** Activity result requests */
    public static final int REQ_SHARE_FROM_ALBUM_LIST = 1234;

    /**
     * Static, so it is shared by all instances. callbackCall writes it and the voice-tagging
     * result in onActivityResult reads it.
     */
    private static TLongList listOfFileIds;

    /**
     * Set by sync callbacks while the activity is hidden, and cleared in onResume.
     */
    private boolean mBackgroundSync = false;

    /**
     * True from construction until the first onResume that finds no pending background sync.
     */
    boolean activityCreated = true;

    private boolean mUserStartedShareApp = false;

    private MediaSet mMediaSetInAction = null;

    protected boolean mHideMultiSelMenu = false;

    Handler dismissHandler = new Handler();

    public static final int DETAILS_PAGE = 1;
    public static final int CREATE_ALBUM = 2;

    public ToolTipView myToolTipViewAddEventTitle;
    public ToolTipView myToolTipViewSelectEvent;

    /** Fragment tag name for dialogs */
    static final String TAG_FRAG_DIALOG = "tag_frag_dialog";

    /**
     * Columns requested by the media-store check in CheckIfImagesPresentInMediaLibrary, where only
     * the row count is used.
     */
    protected String[] shortImageProj = new String[] { "_id", "datetaken", "_data", "bucket_display_name", "bucket_id", "_data" };

    /**
     * These handlers are static nested classes holding weak references, so delayed messages do not
     * keep a finished activity reachable.
     */
    private Handler mEmptyScreenHandler = new EmptyScreenHandler(this);
    private Handler mNotifyAdapterHandler = new NotifyHandler(this);
    private Handler mMenuRefreshHandler = new RefreshMenuHandler(this);

    /**
     * An action mode started with this callback has no items. Prepare and click report no change,
     * and destroying the mode finishes it and drops _actionMode.
     */
    protected ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mode.finish();
            _actionMode = null;
        }
    };

    public String[] getFilterColumns() {
        return filterColumn;
    }

    public String[] getFilterParams() {
        return cameraNameFilter;
    }

    public Long getSmartViewId() {
        return null;
    }

    /**
     * Returns null here, so setMultiSelectActionBarTitle falls back to the ActionTitleHelper album
     * title for albums and leaves the title null for label and smart-view sets.
     */
    protected String getSmartViewName() {
        return null;
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts it to pixels for the current
     * display metrics. Returns 0 when the theme does not define the attribute.
     */
    int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Creates the upload event processor once; later calls do nothing while mUploadEventProcessor
     * is set. The events argument is a bit mask: bit value 8 hooks the sync callbacks, and bit
     * value 4 hooks the card callbacks to this activity and turns off unregisteredEnable before
     * enableEvents runs. For example, onCreate passes 12 (8 | 4), so both callbacks are set and
     * enableEvents receives false; passing 8 alone would leave it true.
     */
    @Override
    protected void registerSyncEvents(Context context, int events) {
        if (mUploadEventProcessor == null) {
            mUploadEventProcessor = new SyveRioUploadEventProcessor(this, TAG);
            boolean unregisteredEnable = true;
            // sync events
            if ((events & 8) > 0) {
                mUploadEventProcessor.setSyncEventCallback(getSyncEventCallbacks());
            }

            // card events
            if ((events & 4) > 0) {
                mUploadEventProcessor.setCardEventCallback(this);
                unregisteredEnable = false;
            }

            mUploadEventProcessor.enableEvents(context, unregisteredEnable);
        }
    }

    @Override
    protected ISyncEventCallbacks getSyncEventCallbacks() {
        return this;
    }

    /**
     * Shows a GenericDialogFragment under TAG_FRAG_DIALOG after removing any dialog already shown
     * with that tag, so this fragment manager holds at most one such dialog. Adding the
     * transaction to the back stack lets Back pop it. The result is false whatever the user picks,
     * so callers must act in the callback, not on the return value.
     */
    @Override
    protected boolean requestDialog(IDialogSimpleCallback cb, String title, String msg, String yes, String no) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(TAG_FRAG_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        GenericDialogFragment newFragment = GenericDialogFragment.newInstance(cb, title, msg, yes, no);
        newFragment.show(ft, TAG_FRAG_DIALOG);
        return false;
    }

    /**
     * Maps the chosen drop-down entry by comparing its label with the Timeline, Albums, Tags,
     * Videos, Cameras and Trash strings, so default_action_list must hold those exact labels for
     * an entry to act. Positions past the array end, and reselecting the current entry, return
     * false without doing anything. Each matched branch records a "type" for the nav analytics
     * event; after a branch that does not return early, the options menu is rebuilt and true is
     * returned.
     */
    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        String[] strings = getResources().getStringArray(R.array.default_action_list);
        if (position >= strings.length)
            return false; // do nothing

        // Cameras is exempt from the same-position test, so picking it again reopens the filter
        // dialog; any other repeated selection is ignored.
        if (position == mCurrentNavPosition && !strings[position].equals(getResources().getString(R.string.Cameras))) {
            // Special case is for camera filtering which displays same spinner item
            return false;
        }

        JSONObject navParams = new JSONObject();
        try {
            // Timeline ends this activity and returns false. The finally block still runs after
            // the put, so the "events" nav event is tracked.
            if (strings[position].equals(getResources().getString(R.string.Timeline))) {
                finish();
                navParams.put("type", "events");
                return false;
            } else if (strings[position].equals(getResources().getString(R.string.Albums))) {
                clearCameraFilter(false);
                onAlbumSelected(position);
                navParams.put("type","albums");
                // The activity finishes only when it was not opened at entry 0, so the entry-0
                // screen stays on the stack while screens opened at later entries close after
                // handing off.
                if (mCurrentNavPosition != 0) {
                    finish();
                }
            } else if (strings[position].equals(getResources().getString(R.string.Tags))) {
                clearCameraFilter(false);
                onTagSelected(position);
                navParams.put("type", "tags");
                if (mCurrentNavPosition != 0) {
                    finish();
                }
            } else if (strings[position].equals(getResources().getString(R.string.Videos))) {
                clearCameraFilter(false);
                navParams.put("type", "videos");
                onVideosSelected(position);
                if (mCurrentNavPosition != 0) {
                    finish();
                }
            } else if (strings[position].equals(getResources().getString(R.string.Cameras))) {
                clearCameraFilter(false);
                // Cameras keeps this activity open and shows the camera filter dialog; an empty
                // set list only produces a toast.
                onMediaFilter(position);
                navParams.put("type", "cameras");
            } else if (strings[position].equals(getResources().getString(R.string.Trash))) {
                clearCameraFilter(false);
                onTrashSelected(position);
                navParams.put("type", "trash");
                if (mCurrentNavPosition != 0) {
                    finish();
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } finally {
             // Runs on every exit, including the early Timeline return and a JSONException. It
             // sends the nav event only when a type was recorded, so an unmatched label sends
             // nothing.
             if (navParams.length() > 0) {
                SyveRioAndroid.mixPanel.track("nav", navParams);
            }
        }
        invalidateOptionsMenu();
        return true;        // true per docs, we handled this item
    }

    /**
     * Clears any camera filter, then starts SmartViewActivity with the drop-down position,
     * smart-view id and name as extras; this activity stays open.
     */
    protected void onSmartViewSelected(int position, long id, String name) {
        clearCameraFilter(false);
        Intent intent = new Intent(getApplicationContext(), SmartViewActivity.class);
        intent.putExtra("app_screen_selection", position);
        intent.putExtra("smartview_id", id);
        intent.putExtra("smartview_name", name);
        startActivity(intent);
    }

    /**
     * Asks the media library for a list of sets. A null or empty list only shows a toast;
     * otherwise the list goes into a SelectSmartViewDialog whose SmartViewListener opens the
     * chosen set through onSmartViewSelected. Any dialog already shown under TAG_FRAG_DIALOG is
     * removed first.
     */
    protected void onSmartViewSelect() {
        List<MediaSet> setList = SyveRioAndroid.getMediaLibrary().getMediaSets(16, 1);

        if (setList == null || setList.size() == 0) {
            Toast.makeText(SyveRioAndroid.mContext, getString(R.string.noSmartViews), Toast.LENGTH_LONG).show();
        } else {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag(TAG_FRAG_DIALOG);
            if (prev != null) {
                ft.remove(prev);
            }

            ft.addToBackStack(null);

            String title = getString(R.string.selectSmartview);
            SelectSmartViewDialog smartviewDialog = SelectSmartViewDialog.newInstance(new SmartViewListener(), title, setList, getString(R.string.ok),
                    getString(R.string.cancel));

            smartviewDialog.show(fm, TAG_FRAG_DIALOG);
        }
    }

    /**
     * Same flow as onSmartViewSelect, but with the camera set list, GetCameraFilterDialog and a
     * SetFilterListener callback.
     */
    protected void onMediaFilter(int position) {
        List<MediaSet> setList = SyveRioAndroid.getMediaLibrary().getMediaSets(4, 1);

        if (setList == null || setList.size() == 0) {
            Toast.makeText(SyveRioAndroid.mContext, getString(R.string.noCameraSets), Toast.LENGTH_LONG).show();
        } else {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag(TAG_FRAG_DIALOG);
            if (prev != null) {
                ft.remove(prev);
            }

            ft.addToBackStack(null);

            String title = getString(R.string.selectCameraFilter);
            GetCameraFilterDialog filterDialog = GetCameraFilterDialog.newInstance(new SetFilterListener(), title, setList, getString(R.string.ok),
                    getString(R.string.cancel));

            filterDialog.show(fm, TAG_FRAG_DIALOG);
        }
    }

    /**
     * Unregistered or logged-out users get a tracked signup offer: an activity on phones or an
     * interstitial dialog on tablets, both tagged with the "from adhoc share" source. Registered
     * users whose account reports isExpired get the expired dialog. Everyone else goes to
     * ShareEmailActivity with intentSource passed along.
     */
    public void adhocEmailShare(String intentSource) {
        String msg = "Adhoc share from: " + intentSource;
        if (SyveRioAndroid.unregistered || !SyveRioAndroid.isLoginUser()) {
            SyveRioAndroid.mixPanel.trackServiceSignupOffer("from adhoc share", null, null);
            if (!SyveRioAndroid.isTablet()) {
                Intent i = new Intent(this, NonOobeSignUpActivity.class);
                i.putExtra("source_screen", "from adhoc share");
                startActivity(i);
            } else {
                FragmentManager fm = getFragmentManager();
                InterstitialTabletDialog cloudSignUpInfoDialog = new InterstitialTabletDialog();
                cloudSignUpInfoDialog.setSource("from adhoc share");
                cloudSignUpInfoDialog.show(fm, "interstitial tablet dialog");
            }
        } else {
            if (SyveRioAndroid.isExpired()) {
                SyveRioCloudExpiredDialog mSyveRioCloudExpiredDialog = new SyveRioCloudExpiredDialog(this, 0);
                mSyveRioCloudExpiredDialog.show();
            } else {
                Intent intentShareEmail = new Intent(this, ShareEmailActivity.class);
                intentShareEmail.putExtra("intent_source", intentSource);
                startActivity(intentShareEmail);
            }
        }
    }

    private Menu _menu;

    /**
     * Inflates the home menu and sets showShareIcon back to true on every rebuild. The sync item
     * is hidden here outside debug mode, while onPrepareOptionsMenu toggles it only in debug mode.
     * The no-Wi-Fi warning and multiselect visibility are applied last; invalidateOptionsMenu
     * reruns this whole chain.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String msg = "onCreateOptionsMenu() page=" + mCurrentPagePosition;
        _menu = menu;
        boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();

        getMenuInflater().inflate(R.menu.ef_home_page, menu);
        MenuItem mi = menu.findItem(R.id.action_share_provider);

        if (!SyveRioAndroid.debugMode) {
            MenuItem itemSync = menu.findItem(R.id.action_sync);
            itemSync.setVisible(false);
        }
        showShareIcon = true;

        MenuItem mitem = menu.findItem(R.id.action_menu_add_album);
        if (mitem != null) {
            mitem.setIcon(new IconDrawable(this, Iconify.IconValue.albumAddIcon ).colorRes(this, R.color.white).actionBarSize());
        }
        adjustMenuForNoWiFi(menu);
        controlMultiselectActionMenu(menu);
        return true;
    }

    /**
     * May be called off the UI thread, so the work is posted with runOnUiThread. Code 0 calls
     * markSignUpAdSuppress(true). Code 1 opens CloudBenefitsSignin with source "from banner" only
     * when isNetworkAvailable returns true; otherwise that call shows a network dialog instead.
     * Other codes do nothing.
     */
    @Override
    public void onSignUpCommand(final int signUpCmdCode) {
        String msg = "onSignUpCommand code=" + signUpCmdCode;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (signUpCmdCode) {
                    case 0:
                        markSignUpAdSuppress(true);
                        break;
                    case 1:
                        if (isNetworkAvailable()) {
                            Intent intent = new Intent(NewHomeActivity.this, CloudBenefitsSignin.class);
                            intent.putExtra("source_screen", "from banner");
                            startActivity(intent);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Sets mExpandedNeedRefresh whatever page index is passed; the index appears only in the log
     * text. Import progress, import completion and finished rotations call this with
     * HOME_PAGE_INDEX.
     */
    public void setFragmentDirty(final int fragPageIndex) {
        String msg = "setFragmentDirty() for page : " + fragPageIndex;
        mExpandedNeedRefresh = true;

    }


    /**
     * Allows 'special actions' to be added to options or ActionBar. This is a stub - override in subclasses to fill this in!
     * 
     * @param menu
     * @return
     */
    protected ActionItem[] getSpecialActions(Menu menu) {
        if (Locale.getDefault().equals(Locale.CHINA))
            return null;

        ActionItem shareAction = new ActionItem();
        shareAction.icon = getResources().getDrawable(R.mipmap.app_icon);
        shareAction.title = getResources().getString(R.string.syverioShare);
        shareAction.listener = new QuickAction.OnClickListener() {
            @Override
            public void onClick(View view, ActionItem actObj) {
                adhocEmailShare("from photos");
            }
        };

        return null;
    }

    /**
     * Runs before each display of the menu. The share provider item shows only when showShareIcon
     * is set, multiselect is on and getNumSelected is non-zero. The settings and help items, and
     * in debug mode the import-all and sync items, are hidden during multiselect. For example,
     * with multiselect on and 0 selected, share stays hidden but the rotate items show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String msg = "onPrepareOptionsMenu() page=" + mCurrentPagePosition;

        MenuItem mi = menu.findItem(R.id.action_share_provider);
        boolean sel = MultiSelectInfo.getInstance().isMultiSelect();
        if (mi != null) {
            boolean enable = sel && (getNumSelected() != 0);
            mi.setVisible(showShareIcon && enable);

            IconDrawable icon = new IconDrawable(this, Iconify.IconValue.thirdPartyShare ).colorRes(this, R.color.white).actionBarSize();
            mi.setIcon(icon);
        }
        setupMenuShareAction(menu, sel);

        boolean multiselectEnabled = MultiSelectInfo.getInstance().isMultiSelect();

        MenuItem miSettings = menu.findItem(R.id.action_settings);
        if (miSettings != null) {
            miSettings.setVisible(!multiselectEnabled);
        }

        MenuItem miViewSelect = menu.findItem(R.id.action_settings);
        if (miViewSelect != null) {
            miViewSelect.setVisible(!multiselectEnabled);
        }

        if (SyveRioAndroid.debugMode) {
            MenuItem miImportAll = menu.findItem(R.id.action_import_all);
            if (miImportAll != null) {
                miImportAll.setVisible(!multiselectEnabled);
            }

            MenuItem miSync = menu.findItem(R.id.action_sync);
            if (miSync != null) {
                miSync.setVisible(!multiselectEnabled);
            }
        }

        MenuItem miHelp = menu.findItem(R.id.action_beta_info);
        if (miHelp != null) {
            miHelp.setVisible(!multiselectEnabled);
        }

        // The rotate items are shown exactly when multiselect is on. onOptionsItemSelected maps
        // them to rotatePhotos(true) for left and rotatePhotos(false) for right. Both items must
        // exist in the inflated menu, because they are used without null checks.
        MenuItem miRotateLeft = menu.findItem(R.id.action_rotate_left);
        MenuItem miRotateRight = menu.findItem(R.id.action_rotate_right);
        boolean hasVideos = false;
        if (hasVideos) {
            miRotateLeft.setVisible(false);
            miRotateRight.setVisible(false);
        } else {
            miRotateLeft.setVisible(multiselectEnabled);
            miRotateRight.setVisible(multiselectEnabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true and unknown ids return false. The finally block sends a nav
     * analytics event for the items that record a type: up, settings, import all, rotate left and
     * rotate right. The up item only records its event and returns true, with no navigation. The
     * help item opens a browser on a help address ending in the locale code from
     * getLocaleForWebUrl.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        String msg = "onOptionsItemSelected itemId=" + itemId;

        JSONObject navParams = new JSONObject();
        try {
            switch (itemId) {

                case android.R.id.home: {
                    navParams.put("type", "up");
                    return true;
                }
                case R.id.action_smartview: {
                    onSmartViewSelect();
                    break;
                }

                case R.id.action_filter: {
                    onMediaFilter(0);
                    break;
                }

                case R.id.action_menu_add_album: {
                    break;
                }

                // Returns false after asking to enable Wi-Fi. mMenuRefreshHandler is passed in so
                // the menu can be invalidated later and the warning item rechecked.
                case R.id.action_menu_nowifi_warning: {
                    super.askEnableWiFi(mMenuRefreshHandler);
                    return false;
                }

                case R.id.action_sync: {
                    syncUpdates();
                    break;
                }

                case R.id.action_settings: {
                    showSettings();
                    navParams.put("type", "settings");
                    break;
                }
                case R.id.action_import_all: {
                    importAll();
                    navParams.put("type", "import all");
                    break;
                }
                case R.id.action_rotate_left: {
                    rotatePhotos(true);
                    navParams.put("type", "rotate left");
                    break;
                }
                case R.id.action_rotate_right: {
                    rotatePhotos(false);
                    navParams.put("type", "rotate right");
                    break;
                }
                case R.id.action_share_provider:
                    break;

                case R.id.action_select: {
                    invalidateOptionsMenu(); // Updates action menu
                    break;
                }

                case R.id.action_beta_info: {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/hc/" + SyveRioAndroidUtils.getLocaleForWebUrl()));
                    startActivity(browserIntent);
                    break;
                }

                case R.id.action_menu_label:
                    break;
                // Both ids share one branch. For the MediaSet.SETS_TYPE_LABELS set type, items are
                // deleted directly without confirmation; otherwise deleteMultipleRequest runs, and
                // a DeleteRequest callback can answer it with doDelete.
                case R.id.action_remove_multiple:
                case R.id.action_delete_multiple: {
                    if (mCurrActivitySetType == MediaSet.SETS_TYPE_LABELS) {
                        // remove from trash on delete of selected in trash - no confirmation
                        doDelete();
                    } else {
                        // deleting from other sets
                        deleteMultipleRequest();
                    }
                    break;
                }
                default:
                    return false;
            }

            // Reached by every break in the switch. The finally block runs before this value is
            // returned; a JSONException skips this line and falls through to false.
            return true;

        } catch (JSONException je) {
            je.printStackTrace();
        } finally {
            if (navParams.length() > 0) {
                SyveRioAndroid.mixPanel.track("nav", navParams);
            }
        }

        return false;
    }

    /*
     * method to be overriden by descendents to save their position
     */

    protected void saveCurrentPosition(Bundle outSaveState) {
    }

    /**
     * Writes curPos and curOffset into the private "syverio" preferences with apply, which returns
     * at once and writes in the background. onStop calls this only when one of the two values is
     * non-zero.
     */
    protected void saveCurrentPositionToPrefs(){
        SharedPreferences prefs = getSharedPreferences("syverio", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(CUR_POS, curPos);
        edit.putInt(CUR_OFFSET, curOffset);
        edit.apply();
    }

    /**
     * Reads both values only if the bundle holds CUR_POS; a bundle with CUR_POS but no CUR_OFFSET
     * gives an offset of 0. A null or unrelated bundle leaves the current fields untouched.
     */
    protected void restoreSavedPosition(Bundle inSavedState) {
        if (inSavedState != null && inSavedState.containsKey(CUR_POS)) {
            curPos = inSavedState.getInt(CUR_POS, 0);
            curOffset = inSavedState.getInt(CUR_OFFSET, 0);
            String msg="onRestoreInstanceState "+curPos+" "+curOffset;
        }
    }

    /**
     * Reads the stored position and removes both keys straight away, so a stored position serves
     * one onCreate only; with nothing stored, both fields become 0. It reads through
     * SyveRioAndroid.mContext while saveCurrentPositionToPrefs writes through this activity; both
     * use the same preferences name and mode.
     */
    protected void restorePositionFromPrefs() {
        SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        curPos = prefs.getInt(CUR_POS, 0);
        curOffset = prefs.getInt(CUR_OFFSET, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(CUR_POS);
        edit.remove(CUR_OFFSET);
        edit.apply();
    }

    /*
     * Method to be overriden by descendents to keep position pointed at right location
     */
    protected void updateCurrentPosition()  {
    }

    /**
     * Removes the stored position and zeroes both fields, so the next onStop stores nothing until
     * a new position is set. clearCameraFilter calls this whenever it runs.
     */
    protected void clearCurrentPosition()  {
        SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(CUR_POS);
        edit.remove(CUR_OFFSET);
        edit.apply();
        curPos = 0;
        curOffset = 0;
    }

    /**
     * Hands the bundle to saveCurrentPosition, which does nothing in this class, so CUR_POS
     * reaches the bundle only when an override writes it.
     */
    public void onSaveInstanceState(Bundle uiState) {
        saveCurrentPosition(uiState);
    }

    /**
     * Lets the base class restore its state first, then reloads curPos and curOffset from the same
     * bundle.
     */
    public void onRestoreInstanceState(Bundle inSavedState) {
        super.onRestoreInstanceState(inSavedState);
        restoreSavedPosition(inSavedState);
    }

    /**
     * Sets up menu item in action bar or overflow for sharing (basic only so far).
     * @param menu
     * @param multiSelect
     */
    protected void setupMenuShareAction(Menu menu, boolean multiSelect) {
        // Returns early when the menu has no share provider item. If the item carries an
        // ImageButton action view, the button gets the share icon and a click listener that takes
        // no action.
        MenuItem mi = menu.findItem(R.id.action_share_provider);
        if (mi == null)
            return;
        IconDrawable icon = new IconDrawable(this, Iconify.IconValue.thirdPartyShare ).colorRes(this, R.color.white).actionBarSize();
        String msg = "share icon: " + icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight();

        ImageButton ib = (ImageButton) mi.getActionView();
        if (ib != null) {
            ib.setImageDrawable(icon);
            ib.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    protected void onShareClick(View anchorView) {

    }

    /**
     * Order matters here. AppInstalled is built before onResume uses it, the drop-down adapter and
     * selected position are set before list navigation is in use, and the stored position is
     * restored before goToFragment builds the gallery. An "AndroidTesting" extra set to true
     * switches debugMode on for the whole app when it was off.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppInstalled = new AppInstalled(this);
        // When transferWizState is false, getOutFromOOBETrap may set it if the library already
        // holds sets. OOBE_FLOW is then cleared in every case.
        if (!SyveRioAndroid.transferWizState) {
            getOutFromOOBETrap();
        }

        SyveRioAndroidConstants.OOBE_FLOW = false;

        ActionBar abar = getActionBar();
        if (abar != null) {
            abar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        }

        // Without extras the drop-down starts at entry 0; with extras, a missing
        // "app_screen_selection" also gives 0.
        Bundle fillArgs = getIntent().getExtras();
        if (fillArgs != null) {
            mCurrentNavPosition = fillArgs.getInt("app_screen_selection", 0);
            if (!SyveRioAndroid.debugMode) {
                boolean testing = fillArgs.getBoolean("AndroidTesting", false);

                if (testing) {
                    SyveRioAndroid.debugMode = true;
                }
            }
        } else {
            mCurrentNavPosition = 0;
        }
        String msg = "Starting screen: " + mCurrentNavPosition;

        // The adapter reads default_action_list, the same array onNavigationItemSelected indexes,
        // so drop-down positions and handler positions line up.
        mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.default_action_list, android.R.layout.simple_spinner_dropdown_item);
        if (abar != null) {
            abar.setListNavigationCallbacks(mSpinnerAdapter, this);
            abar.setSelectedNavigationItem(mCurrentNavPosition);
            abar.setDisplayShowTitleEnabled(false);
            abar.setBackgroundDrawable(new ColorDrawable(SyveRioAndroid.mContext.getResources().getColor(R.color.titleBarColor)));
        }
        navType = NavType.NAV_LIST; // override in subclasses

        // Below API 19, the private ViewConfiguration field sHasPermanentMenuKey is set to false
        // by reflection so the action bar shows an overflow button on devices with a hardware menu
        // key. Any failure, such as a missing field, is caught and ignored, which leaves the
        // platform default.
        if (Build.VERSION.SDK_INT < 19) {
            try {
                // force the overflow menu to show even with a hardware menu key
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception e) {
            }

        }
        // restore positions
        if (savedInstanceState != null && savedInstanceState.containsKey(CUR_POS)) {
            // A saved bundle holding CUR_POS takes precedence; otherwise the position comes from
            // preferences, which also removes it there.
            restoreSavedPosition(savedInstanceState);
        } else {
            restorePositionFromPrefs();
        }


        if (unregistered()) {
           goToFragment();
        } else {
            // Both branches build the gallery through goToFragment. For a registered user with
            // verifyAccount set, account validation is posted to run 60000 ms (one minute) later
            // and the static flag is cleared at once, so another onCreate within that minute
            // schedules no second check.
            if (SyveRioAndroid.verifyAccount) {
                validateHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ValidateAccount(new ResponseCallback());
                    }
                }, 60000);
                SyveRioAndroid.verifyAccount = false;
            }
            goToFragment();

        }
        // After the update check, registerSyncEvents is called with 12, which sets both the sync
        // (8) and card (4) bits, so this activity receives both kinds of callback.
        checkForUpdates();

        // sync and card events
        registerSyncEvents(this, 12);

        // On the first unregistered entry, and whenever signupImportAll is set, a background
        // media-store check runs; if both flags hold, two checks start. firstTimeUnregisteredEntry
        // is cleared here so that path runs once per process, while signupImportAll is cleared
        // later in onPostExecute, and only if images are found.
        if(SyveRioAndroid.firstTimeUnregisteredEntry){
            CheckIfImagesPresentInMediaLibrary mCheckIfImagesPresentInMediaLibrary = new CheckIfImagesPresentInMediaLibrary();
            mCheckIfImagesPresentInMediaLibrary.execute(new String[] { "Checking Media Library" });
            SyveRioAndroid.firstTimeUnregisteredEntry=false;
        }
        if (SyveRioAndroid.signupImportAll) {
            CheckIfImagesPresentInMediaLibrary mCheckIfImagesPresentInMediaLibrary = new CheckIfImagesPresentInMediaLibrary();
            mCheckIfImagesPresentInMediaLibrary.execute(new String[] { "Checking Media Library" });
        }
    }

    /**
     * Builds a text/plain ACTION_SEND intent carrying a fixed sample text.
     */
    private Intent createTestIntentForText() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Acme text/plain. No images yet.");
        return shareIntent;
    }

    protected void updateShareIntent(MenuItem item) {
    }

    /**
     * Replaces the whole content view and puts a new GalleryViewFragment into the homefrag
     * container, discarding any earlier fragment there. statusBarText is looked up again from the
     * new layout, which clearCameraFilter later hides. This runs from onCreate and again when
     * request code 6 returns.
     */
    public void goToFragment()
    {
        setContentView(R.layout.ef_homeactivity);
        statusBarText = (TextView) findViewById(R.id.statusBar);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft;
        ft = fm.beginTransaction();
        galleryFrag = GalleryViewFragment.newInstance(1, null, null);
        ft.replace(R.id.homefrag, galleryFrag);
        ft.commit();

    }


    /**
     * Set Title in Action bar according to what set type has been selected and if Multiselect mode is on.
     *
     * @param multiSelect
     * @param setType
     */
    public void
    setMultiSelectActionBarTitle(boolean multiSelect, int setType) {
        // In multiselect the title is set to null, which clears it. Otherwise label and smart-view
        // sets use getSmartViewName, albums use it when non-null and fall back to the
        // ActionTitleHelper album title, and events use the timeline title; any other set type
        // also yields null.
        ActionTitleHelper titleHelper = ActionTitleHelper.getInstance();

        String eventTitleStr = null;

        if (!multiSelect) {
            switch (setType) {
                case MediaSet.SETS_TYPE_LABELS:
                    eventTitleStr = getSmartViewName();
                    break;
                case MediaSet.SETS_TYPE_SMARTVIEW:
                    eventTitleStr = getSmartViewName();
                    break;

                case MediaSet.SETS_TYPE_ALBUMS:
                    String svn = getSmartViewName();
                    if (svn == null) {
                        eventTitleStr = titleHelper.getTitle(ActionTitleHelper.AB_TITLE_ALBUM);
                    } else {
                        eventTitleStr = svn;
                    }
                    break;

                case MediaSet.SETS_TYPE_EVENTS:
                    eventTitleStr = titleHelper.getTitle(ActionTitleHelper.AB_TITLE_TIMELINE);
                    break;
            }
        }
        String msg = "setMultiSelectActionBarTitle() multiSelect?=" + multiSelect + " title = " + eventTitleStr;
        ActionBar abar = getActionBar();
        if (abar != null) {
            abar.setTitle(eventTitleStr);
        }
    }

    /**
     * Override in subclasses
     *
     * @return
     */
    protected int getNumSelected() {
        return 0;
    }


    /**
     * Controls what menu items are visible when there is or isn't a multiselect active. Override in descendents to conrol these items.
     *
     * @param menu
     */
    protected void controlMultiselectActionMenu(Menu menu) {
        // The delete, remove, delete-album, share and filter items are used without null checks,
        // so the inflated menu must contain them. Add-to-album, label, delete and remove show only
        // when multiselect is on and at least one item is selected. For example, multiselect on
        // with 3 selected in a label set shows remove and hides delete.
        boolean multiSelect = MultiSelectInfo.getInstance().isMultiSelect();
        String msg = "controlMultiselectActionMenu isMultiSelect?=" + multiSelect;

        MenuItem mi = menu.findItem(R.id.action_filter);
        MenuItem miSelect = menu.findItem(R.id.action_select);
        if (miSelect != null) {
            miSelect.setIcon(new IconDrawable(this, Iconify.IconValue.selectSolidIcon).colorRes(this, R.color.white).actionBarSize());
            miSelect.setVisible(!multiSelect && !mHideMultiSelMenu);
        }

        MenuItem miDelete = menu.findItem(R.id.action_delete_multiple);
        MenuItem miRemove = menu.findItem(R.id.action_remove_multiple);
        MenuItem miDeleteAlbum = menu.findItem(R.id.action_menu_delete_album);
        MenuItem miShare = menu.findItem(R.id.action_share_provider);
        MenuItem miLabel = menu.findItem(R.id.action_menu_label);
        MenuItem miAddToAlbum = menu.findItem(R.id.action_menu_add_album);
        int num = getNumSelected();
        boolean enable = multiSelect && (num != 0);
        msg = "controlMultiselectActionMenu enable?=" + enable;

        if (miAddToAlbum != null) {
            miAddToAlbum.setVisible(enable);
        }
        if (miLabel != null) {
            miLabel.setVisible(enable);
        }
        // MediaSet.SETS_TYPE_LABELS swaps delete for remove; every other set type shows delete and
        // hides remove. The delete-album item is hidden in both cases.
        if (mCurrActivitySetType == MediaSet.SETS_TYPE_LABELS) {
            miDelete.setVisible(false);
            miRemove.setVisible(enable);
        } else {
            // show delete only when not in trash mode
            miDelete.setVisible(enable);
            miRemove.setVisible(false);
        }
        miDeleteAlbum.setVisible(false);

        msg = "controlMultiselectActionMenu() isEmptyScreen?=" + isEmptyScreen();
        // On an empty screen, select, share and filter are hidden, overriding the earlier
        // settings. Otherwise the filter item shows only for the events set type outside
        // multiselect.
        if (isEmptyScreen()) {
            if (miSelect != null) {
                miSelect.setVisible(false);
            }
            miShare.setVisible(false);

            mi.setVisible(false);
        } else {
            if ((mCurrActivitySetType == MediaSet.SETS_TYPE_EVENTS) && !multiSelect) {
                mi.setVisible(true);
            } else {
                mi.setVisible(false);
            }

        }

    }

    public String getGridViewTitle() {
        return "Fake gridview title";
    }

    /**
     * Media import callbacks - not used
     */
    @Override
    public boolean shouldImport(File file) {
        return false;
    }

    @Override
    public void numberOfFilesProcessed(int count) {

    }

    @Override
    public boolean importFile(File file, long timeDate) {
        return false;
    }

    @Override
    public boolean shouldTerminate() {
        return false;
    }

    /**
     * Called when the import thread ends. Dismissal of waitDialog is posted to dismissHandler with
     * a 1 ms delay so it runs on the thread that created that handler; the inner null check covers
     * a dismissal that already happened. importMediaTask is cleared at once, under the same lock
     * as importMedia, so a new import may start.
     */
    @Override
    public synchronized void done() {
        if (waitDialog != null) {
            dismissHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                        waitDialog = null;
                    }
                }
            }, 1);
        }
        importMediaTask = null;
    }

    /**
     * Returns the inherited waitDialog for the scanning phase. importing and syncing return null,
     * so those phases get no dialog from this activity.
     */
    @Override
    public ProgressDialog scanning() {
        return waitDialog;
    }

    @Override
    public ProgressDialog importing(int fileCount) {
        return null;
    }

    @Override
    public ProgressDialog syncing() {
        return null;
    }

    @Override
    public void importProgress(int fileNum, int fileTotal) {
    }

    /**
     * Import Media functionality. Direct import of media from device.
     */
    ImportMediaTask importMediaTask;

    /**
     * Synchronized with done so that at most one ImportMediaTask exists at a time; a second
     * request shows the "already running" toast and returns. Before the thread starts, it gets a
     * Handler bound to the calling thread, the app context, the count, day limit and media types,
     * this activity as callback, external storage as its base directory, three progress messages,
     * minimum priority and the app's uncaught-exception handler.
     */
    public synchronized void importMedia(int numToImport, int mediaTypes, int days) {
        if (importMediaTask != null) {
            Toast.makeText(SyveRioAndroid.mContext, getResources().getString(R.string.importAlreadyRunning), Toast.LENGTH_LONG).show();
            return;
        }

        importMediaTask = new ImportMediaTask();
        importMediaTask.setHandler(new Handler());
        importMediaTask.setContext(SyveRioAndroid.mContext);
        importMediaTask.setNumberToImport(numToImport);
        importMediaTask.setMaxDays(days);
        importMediaTask.setMediaTypes(mediaTypes);
        importMediaTask.setMediaCallback(this);
        String baseStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        importMediaTask.setBaseDirectory(baseStorage);
        importMediaTask.setMessage(getString(R.string.scanningPhotos), getString(R.string.importingMedia), getString(R.string.syncingPhotos));
        importMediaTask.setPriority(Thread.MIN_PRIORITY);
        importMediaTask.setName("ImportTask");
        importMediaTask.setUncaughtExceptionHandler(SyveRioAndroid.genExceptionHandler);
        importMediaTask.start();

    }

    /**
     * Callback for the import-all confirmation dialog. A positive answer starts an import with the
     * arguments 0, 1 and 1440 and, only when no import was already running, stores
     * allPhotosImported in preferences and sets SyveRioAndroid.allImported. Any throwable is
     * logged so a failure does not escape the dialog callback. Negative and close answers call the
     * local done, which takes no action.
     */
    private IDialogSimpleCallback importAllCB = new DialogSimpleCallback() {

        @Override
        public void onPositiveClick() {
            try {
                // Captured before importMedia runs, because importMedia returns without starting
                // when a task exists; checked afterwards, the field could not tell a new start
                // from a refused one.
                boolean alreadyRunning = importMediaTask != null;
                importMedia(0, 1, 1440);
                if (alreadyRunning) {
                    return;
                }

                // mark all photos as imported
                SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("allPhotosImported", true);
                // commit writes synchronously on the calling thread and reports success, unlike
                // the apply used for positions.
                edit.commit();
                SyveRioAndroid.allImported = true;

            } catch (Throwable t) {
                Log.e(TAG, "Unable to import photos: " + t.getMessage());
            }
        }

        private void done() {
        }

        @Override
        public void onNegativeClick() {
            Log.i(TAG, "Declined import all");
            done();
        }

        @Override
        public void onThirdOptionClick() {
        }

        @Override
        public void onClose() {
            done();
        }
    };

    /**
     * Invokes confirm import all dialog box
     */
    public void importAll() {
        // Only opens the confirmation dialog; the import itself starts from importAllCB.
        requestDialog(importAllCB, getString(R.string.importAllTitle), getString(R.string.importAllMsg), getString(R.string.importAllBtn),
                getString(R.string.cancel));
    }

    /**
     * Called just before displaying activity after being created for the first time.
     */
    @Override
    protected void onStart() {
        // Marks overlay images as freeable while this screen is starting; onPause passes false.
        super.onStart();

        OverlayImageView.setFreeable(true, "EFHome");
        String msg = "onStart()  hasBackgroundSync?=" + mBackgroundSync;
        // Launch reporting and camera processing start only while launchReported is false.
        if (!SyveRioAndroid.launchReported) {
            ((SyveRioAndroid) getApplication()).reportLaunch();
            SyveRioAndroid.startCameraProcessing();
        }
    }

    /**
     * Called when another activity is taking focus
     */
    @Override
    protected void onPause() {
        // Stops listening for import broadcasts and marks the activity invisible, so later sync
        // callbacks only set mBackgroundSync. An open add-event-title tooltip is removed and
        // recorded as seen for good; an open select-event tooltip is hidden for ten days instead.
        super.onPause();
        OverlayImageView.setFreeable(false, "NewHomeActivity");

        setSlideState(SlideshowDisplayState.PREVENT);
        unregisterEvents();
        markActivityVisible(false);
        if(myToolTipViewAddEventTitle != null){
            removeToolTip();
            updateSharedPrefAppGuidance(true);
        }else if(myToolTipViewSelectEvent != null) {
            removeToolTipTemporarily();
        }
        unregisterUpdates();
    }

    /**
     * Marks the activity visible and registers the import receiver before the remaining steps,
     * mirroring onPause.
     */
    @Override
    protected void onResume() {

        super.onResume();
        // The conflicting-app check stops once handleAppInstalled returns true, because
        // CONFLICT_APP_CHECKED then stays set; until then it runs on every resume.
        if (!SyveRioAndroidConstants.CONFLICT_APP_CHECKED && mAppInstalled.handleAppInstalled()) {
            SyveRioAndroidConstants.CONFLICT_APP_CHECKED = true;
        }
        markActivityVisible(true);
        registerEvents();

        boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
        if (isMultiSelect) {
            setSlideState(SlideshowDisplayState.ASK);
        } else {
            setSlideState(SlideshowDisplayState.SHOW);
        }
        if (mUserStartedShareApp) {

            mUserStartedShareApp = false;

        }

        String msg = "onResume() isSingleGalleryPiggyBack = "+ isSingleGalleryPiggyBack;
        if (!isSingleGalleryPiggyBack) {

            ActionBar abar = getActionBar();
            if ((abar != null) && (abar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) && (abar.getNavigationItemCount() > 0)) {
                abar.setSelectedNavigationItem(mCurrentNavPosition);
            }

            // An album result stored by onActivityResult for request 83 is consumed here. The flag
            // is cleared first so the album is created once, and an empty name creates nothing.
            if (mRegistered && isAlbumCreated) {
                isAlbumCreated = false;
                String msgCreateAlbum = albumCreateIntent.getStringExtra("createAlbumName");
                if (msgCreateAlbum.length() > 0) {
                    createAlbum(msgCreateAlbum);
                }
            }

            // checkForCrashes is wrapped so any throwable it raises is logged and the rest of
            // onResume continues.
            try {
                checkForCrashes();
            } catch (Throwable t) {
                Log.e("NewHomeActivity", "Bad hockeyapp!");
            }

            // A pending background-sync mark is consumed here. When none is pending,
            // activityCreated is cleared instead, so it stays true only until the first resume
            // without pending sync.
            msg = "mBackgroundSync?=" + mBackgroundSync;
            if (mBackgroundSync) {
                mBackgroundSync = false;
            } else {
                activityCreated = false;
            }
        }
    }

    /**
     * Stores the position only when it differs from 0/0, so an unscrolled screen leaves no entry
     * in preferences.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((curPos != 0) || (curOffset != 0)) {
            saveCurrentPositionToPrefs();
        }
    }

    /**
     * Analytics are flushed before the activity is torn down, and sync events are unregistered
     * after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        SyveRioAndroid.mixPanel.flush();
        super.onDestroy();
        unregisterSyncEvents(this);
    }

    /**
     * Multiselect switches the action bar to standard mode with a visible title and no home or up
     * icon. Leaving multiselect restores list navigation with the same adapter and reselects
     * mCurrentNavPosition; for a non-camera entry, onNavigationItemSelected ignores that
     * reselection. A null adapter leaves the bar as it is and logs an error.
     */
    @Override
    public void notifyMultiselectModeChange(boolean isMultiSelect) {
        String a = "notifyMultiselectModeChange multiSelect?=" + isMultiSelect;

        setSlideState(isMultiSelect ? SlideshowDisplayState.ASK : SlideshowDisplayState.SHOW);
        ActionBar ab = getActionBar();
        if (ab != null) {
            if (isMultiSelect) {
                ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                ab.setDisplayShowTitleEnabled(true);

                ab.setDisplayShowHomeEnabled(false);
                ab.setDisplayHomeAsUpEnabled(false);
            } else {
                if (mSpinnerAdapter != null) {
                    ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                    ab.setListNavigationCallbacks(mSpinnerAdapter, this);
                    ab.setSelectedNavigationItem(mCurrentNavPosition);
                    ab.setDisplayShowTitleEnabled(false);
                    ab.setDisplayShowHomeEnabled(true);
                    ab.setDisplayHomeAsUpEnabled(false);
                } else {
                    Log.e(TAG, "Spinner not populated");
                }
            }

        }

    }

    /**
     * Method called by onBackClearFilter to clear filter from Camera name; also calls method to clear persisted position info when a filter is cleared;
     * @return
     */
    private boolean clearCameraFilter(boolean updateModel) {
        // The finally block runs even on the early return, so the status bar is hidden and the
        // stored position cleared whether or not a filter was set. The result is true only when
        // cameraNameFilter was non-null. Every drop-down branch except Timeline calls this first.
        try {
            if (cameraNameFilter == null) {
                return false;
            }
            cameraNameFilter = null;
            filterColumn = null;
        } finally {
            if (statusBarText != null) {
                statusBarText.setVisibility(View.GONE);
            }

            clearCurrentPosition();
        }
        return true;
    }


    /**
     * Returns true, and requests an update of all events, only when a camera filter was actually
     * cleared, so a caller can fall back to normal Back handling on false.
     */
    protected boolean onBackClearFilter() {
        boolean cleared = false;
        if (clearCameraFilter(true)) {
            cleared = true;
            updateAllEvents("Back event");
        }
        return cleared;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String msg = "*onKeyDown keyCode=" + keyCode;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = super.dispatchKeyEvent(event);
        return handled;
    }

    /**
     * The fetch-progress dialog is dismissed only once the media library exists and is attached;
     * otherwise it stays up until a later sync start.
     */
    @Override
    public void onSyncStart() {
        // Remove fetch progress dialog if running
        MediaLibrary ml = SyveRioAndroid.getMediaLibrary();
        if ((ipdFetchPhotos != null) && (ml != null) && ml.isAttached()) {
            ipdFetchPhotos.dismissNow();
            ipdFetchPhotos = null;
        }
    }

    @Override
    public void onSyncStop() {
    }

    /**
     * Assigns the changed media set to an event item.
     * 
     * @param newHmItem -
     *            A single event which was updated.
     * @param set -
     *            the updated media set
     */
    protected void updateSet(EventItem newHmItem, MediaSet set) {
        newHmItem.setMediaSet(set);
    }

    /**
     * While the activity is hidden, sync notices set mBackgroundSync and stop, and onResume later
     * sees the flag. A set id of 0 triggers an update of all events; other ids are only logged.
     */
    @Override
    public void onSyncNotifySetUpdated(long setId, String storage) {
        if (!isActivityVisible()) {
            mBackgroundSync = true;
            return;
        }

        String msg = "*onSyncNotifySetUpdated() setId:"+setId;

        if (setId == 0) {
            updateAllEvents("onSyncNotifySetUpdate()");
        }

    }

    /**
     * Loads the set by the event's id when none is passed, attaches it to the event, forces the
     * event's media manager (if any) to reload, and adds the event header to HomeEventModel again.
     * Returns the set, which is null when the event is null or the library has no such set.
     */
    protected MediaSet refreshMediaSet(EventItem eventItem, MediaSet set) {
        if (eventItem != null) {
            if (set == null) {
                set = SyveRioAndroid.getMediaLibrary().getMediaSet(eventItem.getEventId());
            }
            if (set != null) {
                String msg = "update set: " + set.getId()+" "+set.getName();
                eventItem.setMediaSet(set);
                if (eventItem.getMediaManager() != null) {
                    eventItem.getMediaManager().setDirty();
                    eventItem.getMediaManager().setForceUpdate();
                    eventItem.getMediaManager().refresh();
                }
                HomeEventModel.addHeader(eventItem);
            }
        }

        return set;
    }

    protected void refreshAdapter(MediaSet set) {
        // Override in decendents
    }

    protected int activityEventType() {
        return 1;
    }

    protected String activityEventTypeStr() {
        return "EVENT_LIST_EVENTS";
    }

    protected void updateAllEvents(String arg) {
        if (MultiSelectInfo.getInstance().isMultiSelect()) {
        }

    }

    @Override
    public void onSyncNotifyNewSet(long setId, String storage) {

    }

    @Override
    public void onSyncNotifySetDeleted(long setId, String storage) {
    }

    /**
     * Follows the same visibility rule as the other sync callbacks; newFiles must be non-null when
     * the activity is visible, because its size is read.
     */
    @Override
    public void onSyncNotifyNewFiles(List<FileSet> newFiles) {
        if (!isActivityVisible()) {
            mBackgroundSync = true;
            return;
        }
        String msg = "*onSyncNotifyNewFiles() #files=" + newFiles.size();
    }

    @Override
    public void onSyncNotifyNewFile(long fileId, String storage) {
        if (!isActivityVisible()) {
            mBackgroundSync = true;
            return;
        }
        fileRefresh(fileId);
        String msg = "*onSyncNotifyNewFile fileId=" + fileId;

    }

    /**
     * When the activity is visible, both file deletions and file updates go through fileRefresh;
     * when it is hidden, they only set mBackgroundSync.
     */
    @Override
    public void onSyncNotifyFileDeleted(long fileId, String storage) {

        String msg = "onSyncNotifyFileDeleted() fileId:" + fileId;
        if (!isActivityVisible()) {
            mBackgroundSync = true;
        } else {

            fileRefresh(fileId);
        }
    }

    @Override
    public void onSyncNotifyFileUpdated(long fileId, String storage) {
        String msg = "onSyncNotifyFileUpdated() fileId:" + fileId;
        if (!isActivityVisible()) {
            mBackgroundSync = true;
        } else {
            fileRefresh(fileId);
        }
    }

    protected void fileRefresh(long fileId) {
        MediaLibrary mediaLibrary = SyveRioAndroid.getMediaLibrary();

        List<MediaSet> mediaSets = mediaLibrary.getMediaSets(fileId, 1, 1);
        for (MediaSet mediaSet : mediaSets) {

        }

    }

    Handler mLayoutHandler = new Handler();

    /**
     * Queues the adapter on mNotifyAdapterHandler with a 2000 ms delay, so notifyDataSetChanged
     * runs on that handler's thread two seconds later; several calls queue several refreshes.
     */
    protected void notifyDataSetChangedForAdapter(BaseAdapter adapter) {
        int delay = 2000;
        String msg = "notifyDataSetChangedForAdapter in UI thread with delay=" + delay;

        Message m = mNotifyAdapterHandler.obtainMessage();
        m.obj = adapter;
        mNotifyAdapterHandler.sendMessageDelayed(m, delay);

    }

    /**
     * Static with a weak reference, so pending messages do not keep the activity alive; once the
     * activity is gone, queued refreshes are dropped. msg.obj must be a BaseAdapter, as
     * notifyDataSetChangedForAdapter sets it.
     */
    public static class NotifyHandler extends Handler {
        Runnable r;

        WeakReference<NewHomeActivity> refAct;

        public NotifyHandler(NewHomeActivity act) {
            refAct = new WeakReference<NewHomeActivity>(act);
        }

        @Override public void handleMessage(Message msg) {
            NewHomeActivity act = refAct.get();
            if (act != null) {
                BaseAdapter adapter = (BaseAdapter) msg.obj;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Uses the same weak-reference pattern; it only reads the message code.
     */
    public static class EmptyScreenHandler extends Handler {
        Runnable r;

        WeakReference<NewHomeActivity> refAct;

        public EmptyScreenHandler(NewHomeActivity act) {
            refAct = new WeakReference<NewHomeActivity>(act);
        }

        @Override public void handleMessage(Message msg) {
            NewHomeActivity act = refAct.get();
            if (act != null) {
                int what = msg.what;
            }
        }
    }

    /**
     * Sends a local broadcast for the service event, then starts a SyncUpdateTask thread at
     * minimum priority with the API service and media library. SyveRioAndroid.mContext is cast to
     * the application class, so it must be that application object.
     */
    private void syncUpdates() {

        Intent i = new SyveRioIntent("com.syverio.android.mobi.events.MobiServiceEvent");
        LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(i);

        SyveRioAndroid app = (SyveRioAndroid) SyveRioAndroid.mContext;
        ISyveRioService apiService = app.getApiService();
        MediaLibrary ml = SyveRioAndroid.getMediaLibrary();
        SyncUpdateTask updateTask = new SyncUpdateTask();
        updateTask.initialize(apiService, ml);
        updateTask.setPriority(Thread.MIN_PRIORITY);
        updateTask.setName("SyncUpdateTask");
        updateTask.start();

    }

    /**
     * Registers local broadcast receiver for import status
     */
    protected void registerEvents() {
        // mRegistered allows only one registration at a time, so a second onResume without an
        // onPause between them adds no second receiver. The application context is used for both
        // register and unregister, so both calls reach the same LocalBroadcastManager.
        if (!mRegistered) {
            Context c = getApplicationContext();
            IntentFilter f = new IntentFilter();
            f.addAction("com.syverio.android.mobi.IMPORT_SERVICE_STATUS");

            LocalBroadcastManager.getInstance(c).registerReceiver(mNotifyImportReceiver,f);

            mRegistered = true;
        }
    }

    /**
     * Unregisters local broadcast receiver for import status
     */
    protected void unregisterEvents() {
        // Mirror of registerEvents; it unregisters only when registered, so repeated onPause calls
        // do not fail.
        if (mRegistered) {
            Context c = getApplicationContext();
            LocalBroadcastManager.getInstance(c).unregisterReceiver(mNotifyImportReceiver);
            mRegistered = false;
        }

    }

    /**
     * Broadcast listener for import status
     */
    private final BroadcastReceiver mNotifyImportReceiver = new BroadcastReceiver() {
        // Only the import status action is handled; a null intent is logged and ignored.
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                Log.e(TAG, "onReceive() intent == null");
            } else {
                final String action = intent.getAction();
                final int statusCode = intent.getIntExtra("com.syverio.android.mobi.STATUS_CODE_ID", -1);
                if (action.equals("com.syverio.android.mobi.IMPORT_SERVICE_STATUS")) {
                    handleImportStatus(intent);
                }
            }
        }
    };

    /**
     * Status 0 posts an empty runnable, status 30 counts progress, and status 1 shows the finished
     * toast on the UI thread, marks the home page dirty and resets both counters. Other codes,
     * including the -1 default for a missing extra, do nothing.
     */
    private void handleImportStatus(Intent intent) {
        final int statusCode = intent.getIntExtra("com.syverio.android.mobi.STATUS_CODE_ID", -1);

        switch (statusCode) {
            case 0: // import started

                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });

                break;

            // On every 15th progress message, the home page is marked dirty and the counter
            // restarts, so refreshes come in batches. For example, after 45 progress messages the
            // page has been marked three times and mImportBlockCount is 3.
            case 30: // import progress
                mImportProgressCount++;
                if ((mImportProgressCount % 15) == 0) {
                    mImportBlockCount++;
                    String msg = "==Import.IMPORT_PROGRESS handle refresh  " + mImportBlockCount;
                    setFragmentDirty(HOME_PAGE_INDEX);
                    mImportProgressCount = 0;
                }
                break;

            case 1: // import complete

                runOnUiThread(new Runnable() {
                    public void run() {

                        String msgEnd = getResources().getString(R.string.importFinished);
                        Toast.makeText(NewHomeActivity.this, msgEnd, Toast.LENGTH_SHORT).show();

                    }
                });

                setFragmentDirty(HOME_PAGE_INDEX);
                mImportBlockCount = 0;
                mImportProgressCount = 0;

                break;
        }
    }


    /**
     * Request 6 rebuilds the gallery fragment whatever the result code. Request 83 keeps the
     * returned intent for onResume, which runs after this callback.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 6:
                goToFragment();
                break;
            case 82: // speech recognizer result for tagging
                // listOfFileIds holds the file ids to tag
                TagDialogView tdv = new TagDialogView(this, "photos");

                // The tag dialog opens for the ids stored by callbackCall even when recognition
                // fails; only a RESULT_OK with data fills its text, using the first spoken result
                // in the list.
                tdv.handleDialogMultipleItems(listOfFileIds);

                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        ArrayList<String> resultsArray = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        String text = resultsArray.get(0);
                        tdv.updateAutoCompleteFromVoice(text);
                    }
                }
                break;
            case 83: // album created
                if (data != null) {
                    albumCreateIntent = data;
                    isAlbumCreated = true;
                }
                break;
        }
    }

    /**
     * callback to return a list of file ids coming from super class (Rate/tag/likeUnlike)
     */

    @Override
    public TLongList callbackCall(TLongList longs) {
        // Keeps the ids in the static listOfFileIds for a later voice-tagging result, and returns
        // null.
        listOfFileIds = longs;
        return null;
    }

    /**
     * Compares the id with a fixed threshold: 1999999 gives false, while 2000000 and above give
     * true.
     */
    private boolean isRemoteSet(long setId) {
        return setId >= 2000000L;
    }

    /**
     * Creates album for Selected items from Gallery view.
     * @param albumName
     */
    private void createAlbum(String albumName) {
        MediaLibrary mediaLibrary = SyveRioAndroid.getMediaLibrary();

        try {
            long currentTime = System.currentTimeMillis();
            // Adds the default time zone's offset to the UTC time and converts to seconds, giving
            // local wall-clock seconds. For example, 1000000000000 ms with an offset of 3600000 ms
            // (one hour) gives 1000003600; the new set uses this value as both its start and its
            // end.
            long currentTimeSecond = (TimeZone.getDefault().getOffset(currentTime) + currentTime) / 1000;

            // If createMediaSet throws a ModelException, the trace is printed and neither the
            // toast nor the analytics event follows, since both come after the call.
            mediaLibrary.createMediaSet(2, currentTimeSecond, currentTimeSecond, albumName);
            Toast.makeText(this, String.format(getResources().getString(R.string.newAlbumCreated), albumName), Toast.LENGTH_SHORT).show();
            SyveRioAndroid.mixPanel.trackAlbumCreate("from photos", null, null);
        } catch (ModelException me) {
            me.printStackTrace();
        }
    }

    private boolean findSetInHomeEventModel(long setId) {

        boolean checkSetInTempHomeItemList = false;

        return checkSetInTempHomeItemList;
    }

    private void doDelete() {

    }

    protected void deleteMultipleRequest() {

    }

    /**
     * Calls to Network status handling method to handle the network availability.
     */
    private boolean isNetworkAvailable() {
        // Returns true only when the device is on a network other than the card's. On the card's
        // network, the no-network dialog is shown with code 2; with no connection at all, it is
        // shown with code 1; in both cases false is returned.
        boolean runAnyway = false;
        NetworkStatusDialog mNetworkStatus = new NetworkStatusDialog(this);
        boolean isConnectedToRequiredWiFi = mNetworkStatus.isDeviceConnectedToMobicard();
        boolean isConnected = mNetworkStatus.isNetworkConnected();
        if (isConnectedToRequiredWiFi) {
            // device is connected to the card's network. So, handle no network error
            mNetworkStatus.handleNoNetworkDialog(2);
        } else if (!isConnected) {
            mNetworkStatus.handleNoNetworkDialog(1);
        } else {
            // Device is connected to some other network.
            runAnyway = true;
        }

        return runAnyway;

    }

    /**
     * Checks off the UI thread whether the media store holds any image. Then, on the UI thread, it
     * either shows the post-signup import dialog or starts an import of up to 1000 items with the
     * arguments 7 and 365.
     */
    class CheckIfImagesPresentInMediaLibrary extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... arg0) {
            // LIMIT 1 is appended to the sort clause so the query returns at most one row, the
            // newest by DATE_TAKEN; the count alone answers the question. Any exception yields
            // false, and the cursor is closed on every path.
            StringBuilder _sortOrder = new StringBuilder(200);
            _sortOrder.append(MediaStore.Images.ImageColumns.DATE_TAKEN);
            _sortOrder.append(" DESC ");
            _sortOrder.append(" LIMIT 1");
            Cursor mImageCursor = null;
            try {
                mImageCursor = SyveRioAndroid.mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        shortImageProj, // which columns to return
                        null, // which rows to return (all rows)
                        null, // selection arguments (none)
                        _sortOrder.toString());

                if (mImageCursor != null && mImageCursor.getCount() > 0) {
                    return true;
                } else if (mImageCursor == null) {
                    return false;
                } else {
                    return (mImageCursor.getCount() > 0);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mImageCursor != null) {
                    mImageCursor.close();
                }
            }
            return false;

        }

        @Override
        protected void onPostExecute(Boolean isImagesPresent) {
            // Nothing happens when no image was found. signupImportAll is cleared only here, when
            // images exist, so without images it stays set for the next onCreate.
            if (isImagesPresent) {
                if (SyveRioAndroid.signupImportAll) {
                    SyveRioAndroid.signupImportAll = false;
                    ImportAllDialogAfterSignUp mImportAllDialogAfterSignUp = new ImportAllDialogAfterSignUp(NewHomeActivity.this);
                    mImportAllDialogAfterSignUp.showDialog();
                } else {
                    importMedia(1000, 7, 365);
                }
            }
        }
    }

    /**
     * Callback for a delete confirmation; only the positive answer acts, by calling doDelete.
     */
    public class DeleteRequest implements IDialogSimpleCallback {

        @Override
        public void onPositiveClick() {
            doDelete();
        }

        @Override
        public void onNegativeClick() {

        }

        @Override
        public void onThirdOptionClick() {

        }

        @Override
        public void onClose() {

        }

    }

    /**
     * Opens the chosen smart view through onSmartViewSelected with drop-down position 0; the
     * button and close callbacks take no action.
     */
    public class SmartViewListener implements SelectSmartViewDialog.SmartViewListener {

        @Override
        public void onPositiveClick() {
        }

        @Override
        public void onNegativeClick() {
        }

        @Override
        public void onFilterSelected(MediaSet set) {
            onSmartViewSelected(0, set.getId(), set.getName());
        }

        @Override
        public void onClose() {
        }
    }

    /**
     * Callback for the camera filter dialog shown by onMediaFilter; its methods take no action in
     * this class.
     */
    public class SetFilterListener implements GetCameraFilterDialog.CameraFilterListener {

        @Override
        public void onPositiveClick() {
        }

        @Override
        public void onNegativeClick() {
        }

        @Override
        public void onFilterSelected(MediaSet set) {
         }

        @Override
        public void onClose() {
        }
    }

    protected  void rotatePhotos(boolean fLeft) {
    }

    /**
     * Progress listener for a rotation batch. count starts at initialCount and rises with each
     * finished item, and the progress dialog shows "count of max"; for example, RotateListener(0,
     * 5) after two completions shows 2 of 5. Callbacks may come from another thread, so dialog and
     * toast work goes through runOnUiThread.
     */
    class RotateListener implements TransformHelper.TransformListener {
        int count = 0;
        int errorCount;
        int max;

        public RotateListener(int initialCount, int max) {
            count = initialCount;
            this.max = max;
        }

        @Override
        public void onTransformComplete(MediaItem anItem, boolean modReq) {
            // count is read when the runnable runs, not when it is posted, so quick completions
            // may show a later number.
            count++;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((ipd != null) && (ipd.getDialog() != null)) {
                        ipd.setMessage(String.format(getResources().getString(R.string.rotatingXofN), count, max));
                    }
                }

            });
        }

        /**
         * Each error raises errorCount, refreshes the progress text and picks a toast by code: 0
         * shows none, -1 shows the online-to-edit message, -2 and -3 show the edit error, and any
         * other code shows the general edit error.
         */
        @Override
        public void onTransformError(MediaItem anItem, final int errorCode) {
            errorCount++;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (ipd != null) {
                        ipd.setMessage(String.format(getResources().getString(R.string.rotatingXofN), count, max));
                    }
                    switch (errorCode) {
                        case 0:
                            break;
                        case -1:
                            Toast.makeText(SyveRioAndroid.mContext, getString(R.string.onlineToEdit), Toast.LENGTH_LONG).show();
                            break;
                        case -2:
                        case -3:
                            Toast.makeText(SyveRioAndroid.mContext, getString(R.string.editError), Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(SyveRioAndroid.mContext, getString(R.string.editGenError), Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            });
        }

        /**
         * Cancel and completion both dismiss ipd and set it to null; completion also marks the
         * home page dirty and turns multiselect off on the UI thread.
         */
        @Override
        public void onCanceled(String resource) {
            if (ipd != null) {
                ipd.dismissNow();
            }
            ipd = null;

        }

        @Override
        public void onComplete() {
            if (ipd != null) {
                ipd.dismissNow();
            }
            ipd = null;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setFragmentDirty(HOME_PAGE_INDEX);
                    MultiSelectInfo.getInstance().setMultiSelect(false);

                }
            });
        }
    }

    /**
     * Handles the delayed account check. Error codes 1, 6 and 401 deauthorize with a LoginActivity
     * intent that asks for login only; code 6 shows a login-expired toast first; other codes
     * change nothing. A null response is ignored.
     */
    private class ResponseCallback implements ValidateAccount.ResponseCallback {

        @Override
        public void onResponse(ISyveRioApiResponse response) {
            if (response != null) {
                if (response.hasError()) {
                    final Intent loginIntent = new Intent(NewHomeActivity.this, LoginActivity.class);
                    loginIntent.putExtra("show_login_only", true);
                    switch (response.getError().getErrorCode()) {
                        case 1: {
                            onDeauthorized(true, loginIntent);
                            break;
                        }
                        case 6: {
                            Toast.makeText(SyveRioAndroid.mContext, getString(R.string.loginExpired), Toast.LENGTH_LONG).show();
                            onDeauthorized(true, loginIntent);
                            break;
                        }
                        case 401: {
                            onDeauthorized(true, loginIntent);
                        }
                        break;
                    }
                    String msg = "Validate account error: " + response.getError().getErrorMessage() + response.getError().getErrorCode();
                } else {
                    SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);

                    SharedPreferences.Editor edit = prefs.edit();
                    // On success, the next check time is stored as now plus 86400000 ms (24
                    // hours), the verify flag is cleared, and push/pull updates start.
                    edit.putLong("last_verified", System.currentTimeMillis() + 86400000L);
                    edit.commit();

                    SyveRioAndroid.verifyAccount = false;

                    SyveRioAndroid.doPushPullUpdates();
                }
            }
        }

        @Override
        public void onDeauthenticated() {
        }

    }

    /**
     * Weak-reference handler that rebuilds the options menu; it is passed to askEnableWiFi so the
     * Wi-Fi warning is rechecked after the user answers.
     */
    public static class RefreshMenuHandler extends Handler {
        Runnable r;

        WeakReference<NewHomeActivity> refAct;

        public RefreshMenuHandler(NewHomeActivity act) {
            refAct = new WeakReference<NewHomeActivity>(act);
        }

        @Override public void handleMessage(Message msg) {
            NewHomeActivity act = refAct.get();
            if (act != null) {
                act.invalidateOptionsMenu();
            }
        }
    }

    /**
     * The warning item shows only when Wi-Fi is off, the user has not just turned it on, and
     * multiselect is off. Any other case hides it and resets wifiTurnedOnByUser, so that flag
     * suppresses the warning for one menu rebuild only. A menu without the item logs a warning and
     * returns.
     */
    private void adjustMenuForNoWiFi(Menu menu) {

        MenuItem m = menu.findItem(R.id.action_menu_nowifi_warning);
        if (m == null) {
            Log.w(TAG, "No wifi warning menu..");
            return;
        }
        boolean multiSelectEnabled = MultiSelectInfo.getInstance().isMultiSelect();
        boolean isWifiEnabled = isMyWifiEnabled();
        String msg = "multiSelectEnabled = " + multiSelectEnabled;
        msg = "isWifiEnabled = " + isWifiEnabled;
        msg = "adjustMenuForWiFi() isWifiEnabled=" + isWifiEnabled;

        if (!wifiTurnedOnByUser && !isWifiEnabled && !multiSelectEnabled) {
            m.setVisible(true);
        } else {
            m.setVisible(false);
            wifiTurnedOnByUser = false; // reset wifi flag
        }
    }

    /**
     * Marks that the user picked a share target; onResume clears the mark.
     */
    protected ShareActionProvider.OnShareTargetSelectedListener mShareTargetSelectListener = new ShareActionProvider.OnShareTargetSelectedListener() {
        @Override
        public boolean onShareTargetSelected(ShareActionProvider arg0, Intent intent) {
            String msg = "intent = " + intent.toString();
            mUserStartedShareApp = true;
            return false;
        }
    };

    /**
     * Unregistered or logged-out users get a tracked signup offer, with type stored as both
     * "Offer" and "type": an activity on phones or an interstitial dialog on tablets. Registered
     * users for whom isExpired is true get the expired dialog; other registered users get no
     * action here.
     */
    public void copyShareSelectedItems(String type) {
        if (SyveRioAndroid.unregistered || !SyveRioAndroid.isLoginUser()) {
            JSONObject params = new JSONObject();
            try {
                params.put("Offer", type);
                params.put("type",type);
            } catch (JSONException je) {
            }
            SyveRioAndroid.mixPanel.track("service signup offer", params);

            if (!SyveRioAndroid.isTablet()) {
                Intent i = new Intent(this, NonOobeSignUpActivity.class);
                startActivity(i);
            }else {
                FragmentManager fm = getFragmentManager();
                InterstitialTabletDialog cloudSignUpInfoDialog = new InterstitialTabletDialog();
                cloudSignUpInfoDialog.setSource("NewHomeActivity");
                cloudSignUpInfoDialog.show(fm, "interstitial tablet dialog");
            }
        } else{
            if (SyveRioAndroid.isExpired()) {
                SyveRioCloudExpiredDialog mSyveRioCloudExpiredDialog = new SyveRioCloudExpiredDialog(this, 0);
                mSyveRioCloudExpiredDialog.show();
            }
        }
    }



    /**
     * Gets a share link for selected files off the UI thread. param[0] must be an IAlbumService
     * and param[1] a List<Long> of file ids. The ids are mapped to synced media items, sorted, and
     * sent to getLink with a title; onPostExecute copies the URL to the clipboard and tracks the
     * share, or reports the error.
     */
    private class GetLinkTask extends AsyncTask<Object, Void, ShareUrl> {
        List<Long> fileIds;
        long start;    // analytic track time
        List<MediaItem> trueIds;

        @Override
        protected ShareUrl doInBackground(Object... param) {
            // trueIds collects items that have a synced (web) id; local items that are not synced yet are skipped.
            IAlbumService service = (IAlbumService) param[0];
            fileIds = (List<Long>) param[1];
            trueIds = new ArrayList<MediaItem>(fileIds.size());
            String setTitle = null;
            String setDesc = null;
            start = SyveRioAndroidUtils.perfStart(); // time stats
            MediaLibrary ml = SyveRioAndroid.getMediaLibrary();
            long setId = -1;
            boolean sameSet = true;    // were all items from the same set
            // The first item found in a set fixes setId and setTitle. Once an item from a
            // different set appears, sameSet turns false and set lookups stop for the remaining
            // items; the title from the first set is passed to getLink either way.
            for (Long fileId : fileIds) {
                MediaItem mi = null;
                if (sameSet) {
                    List<MediaSet> st = ml.getMediaSets(fileId, 1, 0);
                    if (st.size() > 0) {
                        MediaSet ms = st.get(0);
                        if (setId == -1) {
                            setId = ms.getId();
                            setTitle = ms.getName();
                        } else if (setId != ms.getId()) {
                            sameSet = false;
                        }
                    }
                }
                // An id below 2000000000 is looked up; when the found item's id is also below the
                // threshold, it is replaced by the item found through its signature, and skipped
                // if that one is still below. Ids at or above the threshold are used as found, and
                // missing items are skipped. For example, ids 5 and 2000000007, where 5's
                // signature finds only item 5, leave one item.
                if (fileId < 2000000000L) {
                    mi = ml.getMediaItem(fileId);
                    if ((mi != null) && (mi.getId() < 2000000000L)) {
                        // look up the synced item by signature
                        mi = ml.getMediaItem(mi.getSignature());
                        if (mi.getId() < 2000000000L) {
                            // a genuinely not synch'd yet image
                            String msg = "Couldn't find sync'd media item: " + mi.getId() + " " + mi.getSignature();
                            continue; // don't add it to set of ids to share
                        }
                    } else if (mi == null) {
                        continue; // skip it, didn't find it to add to list
                    }

                } else {
                    mi = ml.getMediaItem(fileId);
                    if (mi == null) {
                        continue; // skip it, didn't find it to add to list
                    }
                }
                trueIds.add(mi);
            }
            // get the url for the synced items
            List<MediaItem> sorted = SyveRioAndroidUtils.sortMediaList(trueIds);
            // fileIds is rebuilt from the sorted items, so getLink and the analytics count both
            // see only the ids that passed the filter, in sorted order.
            fileIds = new ArrayList<Long>(sorted.size());
            for (MediaItem imi : sorted) {
                fileIds.add(imi.getId());
            }
            ShareUrl reply = service.getLink(fileIds, setTitle, setDesc, null);
            return reply;
        }

        @Override
        protected void onPostExecute(ShareUrl result) {
            // Elapsed time is measured from the start of doInBackground, and the progress dialog
            // is dismissed before the result is shown. result must be non-null here, because
            // hasError is called on it.
            long diff = SyveRioAndroidUtils.perfStop(start, "GetLinkTask");
            if (ipd != null) {
                ipd.dismissNow();
                ipd = null;
            }
            // On success, the URL goes to the primary clipboard as plain text, a toast confirms
            // it, and the share is tracked with its duration and the number of ids sent. On
            // failure, the error is logged, a failure toast is shown, and an error event with
            // duration, count 1, code and any message is sent.
            if (!result.hasError()) {
                ClipboardManager cb = (ClipboardManager) SyveRioAndroid.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("acme Share", result.getUrl());
                cb.setPrimaryClip(clip);
                String msg = "Get link: " + result.getUrl();

                String str = getResources().getString(R.string.copyClipboard);

                SyveRioToast mSyveRioToast = new SyveRioToast(NewHomeActivity.this);
                mSyveRioToast.setText(str);
                mSyveRioToast.show();

                JSONObject json = new JSONObject();
                try {
                    json.put("duration", diff);
                    json.put("from", "from photos");
                } catch (JSONException e) {
                }

                SyveRioAndroid.mixPanel.trackMediaShare("copy link", fileIds.size(), json);

            } else {
                Log.e(TAG,
                        "Get link to adhoc share failed: " + result.getError().getErrorCode() + ", " + result.getError().getErrorMessage());
                String str = getResources().getString(R.string.copyLinkFailed);

                SyveRioToast mSyveRioToast = new SyveRioToast(NewHomeActivity.this);
                mSyveRioToast.setText(str);
                mSyveRioToast.show();

                JSONObject json = new JSONObject();
                try {
                    json.put("duration", diff);
                    json.put("count", 1);
                    json.put("type", "error");
                    String msg = result.getError().getErrorMessage();
                    if (msg != null) {
                        json.put("msg", msg);
                    }
                    json.put("code", result.getError().getErrorCode());
                } catch (JSONException je) {
                }
                SyveRioAndroid.mixPanel.track("media share error", json);
            }
        }
    }

    /**
     * When the media library exists and getFilteredSets returns at least one set, transferWizState
     * is set to true both in memory and in preferences, so onCreate skips this check while the
     * flag stays true. With no library or no sets, nothing changes.
     */
    private void getOutFromOOBETrap() {
        String msg = null;
        MediaLibrary ml = SyveRioAndroid.getMediaLibrary();
        if (ml != null) {
            List<MediaSet> setList = ml.getFilteredSets(1, 0, 10, 0, null);
            msg = "setList.size : " + setList.size();
            if (setList.size() > 0) {
                SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
                SyveRioAndroid.transferWizState = true;
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("com.syverio.android.mobi.transferWizState", true);
                edit.commit();
            }
        }

    }


    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        // Tapping a tooltip drops its reference and records it as seen for good, whether it is the
        // add-event-title tip or the select-event tip. Other tooltip views are ignored.
        if (myToolTipViewAddEventTitle == toolTipView) {
            myToolTipViewAddEventTitle = null;
            updateSharedPrefAppGuidance(true);
        }else if (myToolTipViewSelectEvent == toolTipView) {
            myToolTipViewSelectEvent = null;
            updateSharedPrefAppGuidance(false);
        }
    }

    /**
     * Shows the add-event-title tip, anchored on the date view, only when guidance is enabled, the
     * tip was not seen before, the anchor exists and no such tip is already up. The tooltip layout
     * must be in the content view; without it nothing is shown.
     */
    private void showInAppGuidanceAddEventTitle(View view) {
        if(SyveRioAndroid.enableInAppGuidance) {
            TextView txtviewTitleDate = (TextView) view.findViewById(R.id.tvFlowBlockDate);
            if(!SyveRioAndroid.inAppGuidanceAddEventName && txtviewTitleDate!=null && myToolTipViewAddEventTitle==null) {
                ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
                if(toolTipRelativeLayout!=null){
                    ToolTip toolTip = new ToolTip()
                                    .withText(getResources().getString(R.string.inAppGuidanceAddEventTitle))
                                    .withColor(getResources().getColor(R.color.mh_app_guidance_blue))
                                    .withAnimationType(ToolTip.AnimationType.FROM_TOP);
                    myToolTipViewAddEventTitle = toolTipRelativeLayout.showToolTipForView(toolTip, txtviewTitleDate);
                    myToolTipViewAddEventTitle.setOnToolTipViewClickedListener(this);
                }
            }
        }
    }

    /**
     * Uses the same checks as the add-event-title tip, anchored on the title block.
     */
    private void showInAppGuidanceSelectEvent(View view) {
        if(SyveRioAndroid.enableInAppGuidance) {
            // While a temporary hide is active and its stored time is still in the future, the
            // method returns. Once that time has passed, the hide flag is cleared and the tip may
            // show again.
            if(SyveRioAndroid.inAppGuidanceDisableTemp){
                SharedPreferences prefs = getSharedPreferences("syverio", Context.MODE_PRIVATE);
                long timeInPref = prefs.getLong("com.syverio.android.mobi.APP_GUIDANCE_TEMPORARY_DATE",0);
                if(timeInPref>System.currentTimeMillis()){
                    return;
                }else{
                    SyveRioAndroid.inAppGuidanceDisableTemp=false;
                }
            }
            RelativeLayout relLayoutimage = (RelativeLayout) view.findViewById(R.id.titleBlock);
            if(!SyveRioAndroid.inAppGuidanceSelectEvent && relLayoutimage!=null&& myToolTipViewSelectEvent==null) {
                ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
                if(toolTipRelativeLayout!=null){
                    ToolTip toolTip = new ToolTip()
                            .withText(getResources().getString(R.string.inAppGuidanceSelectEvent))
                            .withColor(getResources().getColor(R.color.mh_app_guidance_blue))
                            .withAnimationType(ToolTip.AnimationType.FROM_TOP);
                    myToolTipViewSelectEvent = toolTipRelativeLayout.showToolTipForView(toolTip, relLayoutimage);
                    myToolTipViewSelectEvent.setOnToolTipViewClickedListener(this);
                }
            }
        }
    }
    private void ShowInAppGuidance() {
    }


    /**
     * Persists the guidance flag matching the argument: true records the add-event-name tip, false
     * records the select-event tip. A flag already set skips its write, so each flag is written at
     * most once per process.
     */
    private void updateSharedPrefAppGuidance(boolean isAddEventTitle){
        if(!SyveRioAndroid.inAppGuidanceAddEventName&&isAddEventTitle) {
            SharedPreferences prefs = getSharedPreferences("syverio", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("com.syverio.android.mobi.APP_GUIDANCE_ADD_EVENT_NAME", true);
            edit.commit();
            SyveRioAndroid.inAppGuidanceAddEventName = true;
        }
        if(!SyveRioAndroid.inAppGuidanceSelectEvent&&!isAddEventTitle) {
            SharedPreferences prefs = getSharedPreferences("syverio", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("com.syverio.android.mobi.APP_GUIDANCE_SELECT_EVENT", true);
            edit.commit();
            SyveRioAndroid.inAppGuidanceSelectEvent = true;
        }
    }

    /**
     * Removes whichever tooltips are showing and clears their references, so the show methods can
     * create them again.
     */
    private void removeToolTip() {
        if(myToolTipViewAddEventTitle!=null){
            myToolTipViewAddEventTitle.remove();
            myToolTipViewAddEventTitle = null;
        }
        if(myToolTipViewSelectEvent!=null){
            myToolTipViewSelectEvent.remove();
            myToolTipViewSelectEvent = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change handles tooltips the same way as onPause: the add-event-title tip
        // is removed for good, and the select-event tip is hidden for ten days.
        super.onConfigurationChanged(newConfig);
        if(myToolTipViewAddEventTitle!=null){
            removeToolTip();
            updateSharedPrefAppGuidance(true);
        }else if(myToolTipViewSelectEvent!=null) {
                removeToolTipTemporarily();
        }
    }

    /**
     * Runs only when no temporary hide is already active. It removes both tips and stores now plus
     * 10 * 24 * 60 * 60 * 1000 = 864000000 ms (ten days) as the time before which
     * showInAppGuidanceSelectEvent stays silent. The product fits in an int, so it does not
     * overflow before being added to the long time.
     */
    private void removeToolTipTemporarily(){
        if(!SyveRioAndroid.inAppGuidanceDisableTemp) {
            removeToolTip();
            //will display after 10 days
            long timAfterTenDays = System.currentTimeMillis()+ 10 * 24 * 60 * 60 * 1000;
            String msg = "timAfterTenDays : "+timAfterTenDays;
            SharedPreferences prefs = getSharedPreferences("syverio", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("com.syverio.android.mobi.APP_GUIDANCE_TEMPORARY", true);
            edit.putLong("com.syverio.android.mobi.APP_GUIDANCE_TEMPORARY_DATE", timAfterTenDays);
            edit.commit();
            SyveRioAndroid.inAppGuidanceDisableTemp = true;
        }
    }
}
