package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.app.Activity;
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
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.SyveRioUploadEventProcessor;
import com.syverio.android.mobi.ISyncEventCallbacks;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.activities.fragments.DialogSimpleCallback;
import com.syverio.android.mobi.activities.fragments.GenericDialogFragment;
import com.syverio.android.mobi.activities.fragments.IDialogSimpleCallback;
import com.syverio.android.mobi.activities.fragments.IndeterminateProgressDialog;
import com.syverio.android.mobi.activities.fragments.MultiSelectInfo;
import com.syverio.android.mobi.activities.fragments.TiledGalleryFragment;
import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.CameraTransfer;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.camera.gopro.GoproApi;
import com.syverio.android.mobi.camera.ricoh.RicohApi;
import com.syverio.android.mobi.components.ActionItem;
import com.syverio.android.mobi.components.CameraProfileDialog;
import com.syverio.android.mobi.components.SyveRioToast;
import com.syverio.android.mobi.components.GetCameraFilterDialog;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.components.QuickAction;
import com.syverio.android.mobi.components.SelectSmartViewDialog;
import com.syverio.android.mobi.domain.AppInstalled;
import com.syverio.android.mobi.domain.AppRater;
import com.syverio.android.mobi.domain.CameraBarController;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.domain.SyveRioCloudExpiredDialog;
import com.syverio.android.mobi.domain.SyveRioIntent;
import com.syverio.android.mobi.domain.FileSet;
import com.syverio.android.mobi.domain.GootenPrinting;
import com.syverio.android.mobi.domain.ImportAllDialogAfterSignUp;
import com.syverio.android.mobi.domain.ImportMediaTask;
import com.syverio.android.mobi.domain.InterstitialTabletDialog;
import com.syverio.android.mobi.domain.NetworkStatusDialog;
import com.syverio.android.mobi.domain.SyncUpdateTask;
import com.syverio.android.mobi.domain.TagDialogView;
import com.syverio.android.mobi.domain.TransformHelper;
import com.syverio.android.mobi.domain.ValidateAccount;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.tileviewer.GalleryTiledListAdapter;
import com.syverio.android.mobi.tileviewer.HomeEventModel;
import com.syverio.android.mobi.tileviewer.ISignUpAdListener;
import com.syverio.android.mobi.tileviewer.ITileHomecallback;
import com.syverio.android.mobi.tileviewer.TiledListAdapter;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.joanzapata.iconify.fonts.IoniconsIcons;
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
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.hockeyapp.android.metrics.MetricsManager;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.photosource.PhotoSource;
import print.io.photosource.impl.phone.PhonePhotoSource;

public class EFHomeActivity extends BaseMediaViewActivity implements ActionBar.OnNavigationListener, CameraProfileDialog.CameraProfileListener, ISignUpAdListener,
        ITileHomecallback, SyveRioAndroidUtils.IImportMediaCallback, ToolTipView.OnToolTipViewClickedListener {

    final String TAG = "EFHomeActivity";
    /**
     * Page indexes handed to setFragmentDirty; that method only logs the index and raises
     * mExpandedNeedRefresh, so every value has the same effect.
     */
    public static final int HOME_PAGE_INDEX = 0;
    public static final int DETAILS_PAGE = 1;
    public static final int CREATE_ALBUM = 2;
    /**
     * Static, so all instances of this activity share the remaining tries. mServerCheckRunnable
     * decrements it on each failed check and reschedules itself 30 s later, so 20 tries span 20 ×
     * 30 s = 600 s. This class never raises the value again.
     */
    static int sTryCounter = 20; // 10 minutes of tries.

    public final static int MENU_PAGER_INDEX = 0;
    public static final int NUM_VIEW_PAGES = 2;
    public static final int EXPANDED_PAGE_INDEX = 1;

    public static final int REQ_SHARE_FROM_ALBUM_LIST = 1234;

    public static final String ARG_PAGE_SELECTED = "page_selected";
    /**
     * The same two keys are used both in the instance-state Bundle and in the "syverio" shared
     * preferences, so a position saved by onStop and one saved by onSaveInstanceState are read
     * with identical names.
     */
    public static final String CUR_POS = "cur_pos";
    public static final String CUR_OFFSET = "cur_yoffset";
    private final String REFRESH = "_refresh";

    /**
     * Shared by the delayed account validation and by every scheduling of hideCameraBarTask.
     * Calling removeCallbacks(hideCameraBarTask) on it therefore cancels whichever hide is pending
     * before a new one is posted.
     */
    public Handler validateHandler = new Handler();
    /**
     * Guards registerEvents and unregisterEvents, so the receivers are registered at most once
     * between a resume and the next pause. onResume also reads it to decide whether a pending
     * album creation may run.
     */
    private boolean mRegistered = false;

    /**
     * Delay in milliseconds before a queued refresh message reaches RefreshHandler. It lets a
     * burst of model changes settle before refreshIfNeeded notifies the adapter.
     */
    private int DELAY = 100;
    /**
     * Each tooltip view is non-null only while it is on screen. onPause and onConfigurationChanged
     * use that nullness to decide which tooltip to retire and how to record it.
     */
    public ToolTipView myToolTipViewAddEventTitle;
    public ToolTipView myToolTipViewSelectEvent;
    private static float sPrevScrollOffset = 0F;
    final int TILE_PAGER_ID = 1;
    final int ACTIVITY_REQUEST_FROM_HOME = 100;
    private static boolean sLookAheadJobHandled = false;
    /**
     * Camera control bar from the layout. It is shown when the camera menu item starts a
     * CameraBarController, and it is hidden by hideCameraBarTask.
     */
    protected ViewGroup cameraControlBar;
    protected CameraBarController cameraController;
    private ProgressBar transferProgress;
    private TextView transferName;
    MenuItem cameraControl;

    protected TextView statusBarText;

    /**
     * Only logged and passed to setFragmentDirty, which ignores the value. It stays 1 unless code
     * elsewhere changes it.
     */
    int mCurrentPagePosition = 1;

    /**
     * Raised by setFragmentDirty and consumed by refreshIfNeeded, which notifies the gallery
     * adapter only while this is true and then clears it.
     */
    private boolean mExpandedNeedRefresh = false;
    /**
     * Counts import-progress broadcasts; handleImportStatus resets it to 0 every 15th broadcast
     * and when the import finishes. mImportBlockCount counts how many of those 15-broadcast
     * refreshes happened and is used only in logs.
     */
    private int mImportProgressCount = 0;
    private int mImportBlockCount = 0;
    private GootenPrinting gootenPrinting;

    private ViewGroup vgTransferProgress;
    /**
     * File ids handed over through callbackCall. They are used later when the tag dialog is
     * rebuilt after a voice-input result with request code 82.
     */
    private TLongList listOfFileIds;

    /**
     * Reset to true on every onCreateOptionsMenu. It gates the share menu item and whether
     * getSpecialActions returns any actions.
     */
    private boolean showShareIcon = true;
    static final String TAG_FRAG_DIALOG = "tag_frag_dialog";

    static final String LOC_FRAG_DIALOG = "loc_frag_dialog";
    private AppInstalled mAppInstalled;
    /**
     * Set together by onActivityResult for request code 83. onResume then reads the album name
     * from this intent, creates the album and clears isAlbumCreated so the album is created once.
     */
    private Intent albumCreateIntent = null;
    private boolean isAlbumCreated = false;
    /**
     * First visible list position, captured before a delete or a refresh. refreshIfNeeded may
     * shift it by one before scrolling back to it.
     */
    private int mGalleryRestorePos = 0;
    /**
     * Set when a sync callback reports a new set of type 1. refreshIfNeeded reads it to shift the
     * restore position, and notifyModelChange clears it after a full reload.
     */
    private boolean mHasNewSetAdded = false;

    /**
     * Menu from the last onCreateOptionsMenu. The share-provider option needs it to build the
     * special share actions.
     */
    private Menu _menu;

    /**
     * Whether the action bar uses the spinner list navigation; onCreate switches it to NAV_LIST
     * once the spinner adapter is installed.
     */
    protected enum NavType {
        NAV_LIST, NAV_NONE
    }

    protected NavType navType = NavType.NAV_NONE;
    /**
     * Index of this screen in the navigation spinner. It is -1 until onCreate reads the
     * "app_screen_selection" extra, or 0 when there are no extras. onNavigationItemSelected
     * finishes this activity for most entries when the value is not 0.
     */
    protected int mCurrentNavPosition = -1;
    /**
     * Compared with MediaSet.SETS_TYPE_LABELS and SETS_TYPE_EVENTS to choose between the delete
     * and remove menu items and to show the filter item.
     */
    protected int mCurrActivitySetType = 1;

    private SpinnerAdapter mSpinnerAdapter;

    public static final String CREATE_ALBUM_FRAG = "create_album_frag";

    /**
     * Parallel arrays handed to HomeEventModel.setFilter: column names and matching values. Both
     * are null when no filter is active, and _updateAllEvents removes zero-count events only while
     * filterColumn is set. The getters below return these arrays themselves.
     */
    protected String[] cameraNameFilter = null;
    protected String[] filterColumn = null;
    /**
     * When true, onResume returns right after the multiselect handling. It then skips reselecting
     * the navigation entry, the pending album creation and the background reload.
     */
    protected boolean isSingleGalleryPiggyBack = false;

    ActionMode _actionMode;

    /**
     * Checked and cleared by onResume, which then calls invalidateOptionsMenu once.
     */
    private boolean refreshOptionsMenu = false;

    private boolean resumed = false;

    private boolean started = false;

    protected TiledGalleryFragment galleryFrag;

    public String[] getFilterColumns() {
        return filterColumn;
    }

    public String[] getFilterParams() {
        return cameraNameFilter;
    }

    /**
     * Default with no smart view. The value is passed to setEventListType and createEventViews, so
     * an override changes which sets the model loads.
     */
    public Long getSmartViewId() {
        return null;
    }

    protected String getSmartViewName() {
        return null;
    }

    // Import status broadcast receiver
    private final BroadcastReceiver mNotifyImportReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is logged and ignored, so a bad broadcast cannot reach the action
            // check below.
            if (intent == null) {
                Log.e(TAG, "onReceive() intent == null");
                return;
            }
            String action = intent.getAction();
            int code = intent.getIntExtra("com.syverio.android.mobi.STATUS_CODE_ID", -1);

            // This receiver is registered through LocalBroadcastManager for this action only.
            // Status codes are decoded in handleImportStatus.
            if (action.equals("com.syverio.android.mobi.IMPORT_SERVICE_STATUS")) {
                handleImportStatus(intent);
            }
        }
    };

    private final BroadcastReceiver mNotifyLocationServices = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A location-provider or Wi-Fi state change invalidates the options menu. That makes
            // onCreateOptionsMenu run setAlertMenuItems again, so the warning icons follow the new
            // state.
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)
                    || intent.getAction().matches(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                invalidateOptionsMenu();
            }
        }
    };

    /**
     * Hides the camera control bar and resumes card transfer. It pairs with the
     * CameraTransfer.pauseOperation call made when the bar is shown, and it does nothing if the
     * layout has not been inflated.
     */
    private Runnable hideCameraBarTask = new Runnable() {
        @Override
        public void run() {
            if (cameraControlBar != null) {
                cameraControlBar.setVisibility(View.GONE);
                // Resume card transfer operations.
                CameraTransfer.resumeOperation();
            }
        }
    };
    private final BroadcastReceiver mWifiCaptureDeviceDetected = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both connect and disconnect rebuild the menu, because setAlertMenuItems and the
            // camera item depend on the connected device.
            if (intent.getAction().matches("com.syverio.android.mobi.services.circCardConnected")) {
                invalidateOptionsMenu();
            } else if (intent.getAction().matches("com.syverio.android.mobi.services.circCardDisconnected")) {
                invalidateOptionsMenu();
            }
            // Starts the hide of camera control bar after some time.
            if (!isWifiCameraControlAvailable()) {
                // Removing before posting restarts the 5000 ms timer on each broadcast instead of
                // queuing several hides.
                validateHandler.removeCallbacks(hideCameraBarTask);
                validateHandler.postDelayed(hideCameraBarTask, 5000);
            }
        }
    };

    /**
     * Set when the user picks a share target. The next onResume cancels multiselect and clears it,
     * so the selection is dropped after returning from the other app.
     */
    private boolean mUserStartedShareApp = false;

    /**
     * Called when the user picks an app from the share provider. The checked files are copied to
     * the share directory first, then the share is tracked with the target's class name, or
     * "thirdparty" when the intent names no component.
     */
    protected ShareActionProvider.OnShareTargetSelectedListener mShareTargetSelectListener = new ShareActionProvider.OnShareTargetSelectedListener() {
        @Override
        public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
            Log.d(TAG, "intent = " + intent.toString());
            mUserStartedShareApp = true;
            TiledGalleryFragment galFrag = galleryFrag;
            if (galFrag != null) {
                TiledListAdapter galAdapter = (TiledListAdapter) galFrag.getListAdapter();
                if (galAdapter != null) {
                    List<Long> listOfFileIds = galAdapter.getCheckedImagesFileIdList();
                    // Copying happens before the chosen app starts, so the files it receives
                    // already exist in the share directory.
                    SyveRioAndroidUtils.copyFilesToShareDir(listOfFileIds, true);
                    String shareTarget;
                    if (intent.getComponent() != null) {
                        shareTarget = intent.getComponent().getClassName();
                    } else {
                        shareTarget = "thirdparty";
                    }
                    SyveRioAndroid.mixPanel.trackMediaShare(shareTarget, listOfFileIds.size(), null);
                }
            }
            return false;
        }
    };

    boolean activityCreated = true;

    /**
     * Counts notifyModelChange calls up to 4. From the fifth call on, every call schedules the
     * in-app guidance.
     */
    int notifyModelChangeCount = 0;

    // Polls until the server is reachable, then reloads the current event list.
    private Runnable mServerCheckRunnable = new Runnable() {
        final long interval = 30000L;
        // Created together with the runnable, so it posts to the thread that built the activity.
        private Handler mServerCheckHandler = new Handler();

        @Override
        public void run() {
            // Polls the server. On success, the reload runs on the UI thread through
            // notifyModelChange with the model's current list. Otherwise the check is posted again
            // 30 s later while sTryCounter is above 0.
            boolean isServerConn = isServerConnectable();
            Log.d(TAG, "tryCounter=" + sTryCounter + " isServerConn?=" + isServerConn);
            if (isServerConn) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment and its model may be gone by the time this runs, so each
                        // step is checked for null before the list is reloaded.
                        if (galleryFrag != null) {
                            HomeEventModel hem = galleryFrag.getSmartEventModel();
                            if (hem != null) {
                                List<EventItem> currEventList = hem.getEventList();
                                if (currEventList != null) {
                                    Log.d(TAG, "ServerConnected! call notifyModelChange #eventItems=" + currEventList.size());
                                    notifyModelChange(currEventList, true);
                                }
                            }
                        }
                    }
                });
            } else if (sTryCounter > 0) {
                // The next attempt reuses this runnable through the outer field, so at most the
                // remaining sTryCounter attempts follow.
                mServerCheckHandler.postDelayed(EFHomeActivity.this.mServerCheckRunnable, 30000L);
                sTryCounter--;
            }
            Log.d(TAG, "mServerCheckRunnable run() terminated. isSeverConnectable yet ? = " + isServerConnectable());
        }
    };

    /**
     * The refresh handlers keep only a weak reference to the activity, so a delayed message does
     * not keep a finished activity reachable.
     */
    private Handler mRefreshHandler = new RefreshHandler(this);
    Handler mLayoutHandler = new Handler();
    private MediaSet mMediaSetInAction = null;

    /**
     * Confirmation callback for the import-all dialog. A positive answer starts an import and
     * persists "allPhotosImported", but only when that click actually started a new import task.
     */
    private IDialogSimpleCallback importAllCB = new DialogSimpleCallback() {
        @Override
        public void onPositiveClick() {
            try {
                // Read before importMedia, because importMedia itself fills
                // SyveRioAndroid.importMediaTask. If a task was already running, importMedia only
                // shows a toast, and this returns before the flag is written.
                boolean alreadyRunning = SyveRioAndroid.importMediaTask != null;
                // Passes 0 as the photo count, 7 as the media types and 1440 as the maximum days
                // to ImportMediaTask.
                importMedia(0, 7, 1440);
                if (alreadyRunning) {
                    return;
                }
                SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("allPhotosImported", true);
                // commit writes synchronously, so the flag is on disk before
                // SyveRioAndroid.allImported is set.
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
        }

        @Override
        public void onClose() {
            done();
        }

        @Override
        public void onThirdOptionClick() {
        }
    };

    /**
     * Minimal action-mode callback. Only onDestroyActionMode does work: it clears _actionMode and
     * cancels multiselect in the gallery, so closing the contextual bar also drops the selection.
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
            if (galleryFrag != null) {
                galleryFrag.cancelMultiSelect("ActionModeCallback");
            }
        }
    };

    /**
     * Each handler is bound to the thread that constructs the activity and holds it weakly.
     * Messages sent from background sync callbacks are therefore handled on that thread.
     */
    private Handler mEmptyScreenHandler = new EmptyScreenHandler(this);
    private Handler mNotifyAdapterHandler = new NotifyHandler(this);
    private Handler mMenuRefreshHandler = new RefreshMenuHandler(this);

    /**
     * Columns requested by CheckIfImagesPresentInMediaLibrary. Only whether the query returns a
     * row matters.
     */
    protected String[] shortImageProj = new String[] { "_id", "datetaken", "_data", "bucket_display_name", "bucket_id", "_data" };

    /**
     * Returns true only when the connected Wi-Fi device maps to a CameraType whose make and model
     * are in the set this class can control. That set is the same one the camera-connected menu
     * handler turns into a CameraApi. The result is false when there is no Wi-Fi info or no camera
     * type.
     */
    private boolean isWifiCameraControlAvailable() {
        boolean control_avail = false;
        WifiInfo wifiInfo = ConnectivityTask.getConnectedWifiDevice(this);
        if (wifiInfo == null) {
            Log.e(TAG, "isWifiCameraControlAvailable: no wifi info");
            return control_avail;
        }
        CameraType cameraType = CameraTransfer.determineCameraType(wifiInfo.getSSID(), wifiInfo.getBSSID());
        if (cameraType == null) {
            Log.e(TAG, "isWifiCameraControlAvailable: unable to determine camera type");
            return control_avail;
        }
        Integer cameraMake = cameraType.cameraMake();
        Integer cameraModel = cameraType.cameraModel();
        Log.d(TAG, "isWifiCameraControlAvailable(yes): " + cameraType.makeDescription() + " " + cameraType.modelDescription());

        // Switching on the boxed Integer unboxes it. The inner check per make accepts one model
        // for the first make and two models for the second; every other make or model leaves
        // control_avail false.
        switch (cameraMake) {
        case CameraNames.CAMERA_MAKE_RICOH:
            if (cameraModel.intValue() == CameraNames.CAMERA_MODEL_THETA_S) {
                // Handled
                control_avail = true;
            }
            break;
        case CameraNames.CAMERA_MAKE_GOPRO:
            switch (cameraModel) {
            case CameraNames.CAMERA_MODEL_HERO4:
            case CameraNames.CAMERA_MODEL_HERO5:
                // Handled
                control_avail = true;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        return control_avail;
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts it to pixels with the current
     * display metrics. It returns 0 when the theme does not define the attribute.
     */
    int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))

            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        return actionBarHeight;
    }

    /**
     * Creates the upload event processor once; later calls do nothing while it exists. eventmask
     * is a bit set: 8 attaches the sync callbacks, and 4 attaches the card callbacks and switches
     * enableEvents to non-sync mode.
     */
    @Override
    protected void registerSyncEvents(Context ctx, int eventmask) {
        boolean sync = true;
        if (mUploadEventProcessor == null) {
            mUploadEventProcessor = new SyveRioUploadEventProcessor(this, TAG);
            // finishSetup passes 12 = 8 | 4, so both branches run. The sync and card callbacks are
            // both set, and enableEvents receives sync = false.
            if ((eventmask & 8) > 0) {
                mUploadEventProcessor.setSyncEventCallback(getSyncEventCallbacks());
            }
            if ((eventmask & 4) > 0) {
                mUploadEventProcessor.setCardEventCallback(this);
                sync = false;
            }
            mUploadEventProcessor.enableEvents(ctx, sync);
        }
    }

    @Override
    protected ISyncEventCallbacks getSyncEventCallbacks() {
        return this;
    }

    @Override
    protected boolean requestDialog(IDialogSimpleCallback cb, String title, String msgText, String posStr, String negStr) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(TAG_FRAG_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        GenericDialogFragment.newInstance(cb, title, msgText, posStr, negStr).show(ft, TAG_FRAG_DIALOG);
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(int pos, long id) {
        boolean result = false;

        String[] strings = getResources().getStringArray(R.array.default_action_list);

        // Out-of-range positions and a missing gallery fragment are ignored before any resource
        // comparison.
        if (pos >= strings.length || galleryFrag == null) {
            return result;
        }
        // Reselecting the current entry does nothing, except the Cameras entry, which reopens the
        // camera filter dialog each time.
        if (pos == mCurrentNavPosition && !strings[pos].equals(getResources().getString(R.string.Cameras))) {
            return result;
        }

        if (galleryFrag != null) {
            galleryFrag.cancelMultiSelect("EFHome.onNavigationItemSelected()");
        }
        HomeEventModel hem = galleryFrag.getSmartEventModel();
        if (hem == null) {
            return result;
        }

        // Captured before the branches so the check after them can tell whether one of the
        // handlers switched the model's list type.
        int currentEventListType = hem.getEventListType();
        JSONObject navParams = new JSONObject();
        try {
            // The finally block still runs after this early return, so the "events" navigation is
            // tracked even though the activity finishes first.
            if (strings[pos].equals(getResources().getString(R.string.Timeline))) {
                finish();
                navParams.put("type", "events");
                return result;
            }
            if (strings[pos].equals(getResources().getString(R.string.Albums))) {
                clearCameraFilter(false);
                onAlbumSelected(pos);
                navParams.put("type", "albums");
                // A screen opened at a position other than 0 finishes, so moving between secondary
                // screens does not stack activities.
                if (mCurrentNavPosition != 0) {
                    finish();
                }
            } else if (strings[pos].equals(getResources().getString(R.string.Tags))) {
                clearCameraFilter(false);
                onTagSelected(pos);
                navParams.put("type", "tags");
                if (mCurrentNavPosition != 0) {
                    finish();
                }
            } else if (strings[pos].equals(getResources().getString(R.string.Videos))) {
                clearCameraFilter(false);
                navParams.put("type", "videos");
                onVideosSelected(pos);
                if (mCurrentNavPosition != 0) {
                    finish();
                }
            } else if (strings[pos].equals(getResources().getString(R.string.Cameras))) {
                clearCameraFilter(false);
                onMediaFilter(pos);
                navParams.put("type", "cameras");
            } else if (strings[pos].equals(getResources().getString(R.string.Trash))) {
                clearCameraFilter(false);
                onTrashSelected(pos);
                navParams.put("type", "trash");
                if (mCurrentNavPosition != 0) {
                    finish();
                }
                mBackgroundSync = true; // Assume something may be out of date in
                                        // background
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } finally {
            if (navParams.length() > 0) {
                SyveRioAndroid.mixPanel.track("nav", navParams);
            }
        }
        if (hem != null) {
            // A changed list type needs a delayed refresh. mExpandedNeedRefresh is raised
            // directly, and the refresh handler calls refreshIfNeeded after DELAY ms.
            if (currentEventListType != hem.getEventListType()) {
                // do not call setFragmentDirty()
                mExpandedNeedRefresh = true;
                Message msg = mRefreshHandler.obtainMessage();
                mRefreshHandler.sendMessageDelayed(msg, DELAY);
            }
        }

        invalidateOptionsMenu();
        result = true;
        return result;
    }

    /**
     * Opens SmartViewActivity for the chosen set. Any camera filter is cleared first, and the set
     * id and name go as extras.
     */
    protected void onSmartViewSelected(int pos, long setId, String setName) {
        clearCameraFilter(false);
        Intent smartViewIntent = new Intent(getApplicationContext(), SmartViewActivity.class);
        smartViewIntent.putExtra("app_screen_selection", pos);
        smartViewIntent.putExtra("smartview_id", setId);
        smartViewIntent.putExtra("smartview_name", setName);
        startActivity(smartViewIntent);
    }

    /**
     * Offers the library's smart-view sets in a SelectSmartViewDialog. An empty or null list only
     * shows a toast. A pick reaches onSmartViewSelected through SmartViewListener.
     */
    protected void onSmartViewSelect() {
        List<MediaSet> setList = SyveRioAndroid.getMediaLibrary().getMediaSets(16, 1);
        if (setList == null || setList.size() == 0) {
            Toast.makeText(SyveRioAndroid.mContext, getString(R.string.noSmartViews), Toast.LENGTH_LONG).show();
            return;
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(TAG_FRAG_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        SelectSmartViewDialog.newInstance(new SmartViewListener(), getString(R.string.selectSmartview), setList,
                getString(R.string.ok), getString(R.string.cancel)).show(fm, TAG_FRAG_DIALOG);
    }

    /**
     * Only onFilterSelected acts: it opens the chosen set with position 0, its id and its name.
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
     * Filters the timeline to the value "2" in the model's "type" column and shows the Videos
     * label in the status bar. updateAllEvents then reloads the list, and the reload drops events
     * left with no items.
     */
    protected void onVideoFilter() {
        HomeEventModel hem = galleryFrag.getSmartEventModel();

        cameraNameFilter = new String[] { "2" };
        filterColumn = new String[] { "type" };
        hem.setFilter(filterColumn, cameraNameFilter);

        if (statusBarText != null) {
            statusBarText.setText(String.format(getString(R.string.Videos)));
            statusBarText.setVisibility(View.VISIBLE);
        }

        updateAllEvents("FilterChange: Videos only");
    }

    /**
     * Does nothing unless the activity is running. The camera sets come from the media library.
     * Sets with a count of 0 are removed before the dialog lists them, so every choice has at
     * least one item.
     */
    protected void onMediaFilter(final int pos) {
        if (!mIsRunning) {
            return;
        }
        List<MediaSet> setList = SyveRioAndroid.getMediaLibrary().getMediaSets(4, 1);
        if (setList == null || setList.size() == 0) {
            Toast.makeText(SyveRioAndroid.mContext, getString(R.string.noCameraSets), Toast.LENGTH_LONG).show();
            return;
        }
        Iterator<MediaSet> it = setList.iterator();
        while (it.hasNext()) {
            MediaSet set = it.next();
            if (set.getCount() == 0) {
                it.remove();
            }
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(TAG_FRAG_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        GetCameraFilterDialog.newInstance(new SetFilterListener(), getString(R.string.selectCameraFilter), setList,
                getString(R.string.ok), getString(R.string.cancel)).show(fm, TAG_FRAG_DIALOG);
    }

    /**
     * Applies a camera filter. onFilterSelected builds a LIKE-style pattern on the "attr" column,
     * shows the camera name in the status bar and reloads all events.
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
            HomeEventModel hem = galleryFrag.getSmartEventModel();

            // For a set named Alpha, the pattern is %"camera":"Alpha"%. It matches rows whose attr
            // text contains that key and value anywhere.
            cameraNameFilter = new String[] { "%\"camera\":\"" + set.getName() + "\"%" };
            filterColumn = new String[] { "attr" };
            hem.setFilter(filterColumn, cameraNameFilter);

            if (statusBarText != null) {
                statusBarText.setText(String.format(getString(R.string.filterTitle), set.getName()));
                statusBarText.setVisibility(View.VISIBLE);
            }

            updateAllEvents("FilterChange " + set.getName());
        }

        @Override
        public void onClose() {

        }

    }

    /**
     * Starts the in-app email share for the checked items. An expired account gets the expiry
     * dialog and loses its selection. An unregistered user gets the sign-up offer instead: an
     * activity on phones, a dialog on tablets.
     */
    public void adhocEmailShare(String sourceScreen) {
        if (galleryFrag == null) {
            Log.e(TAG, "galleryFrag null");
            return;
        }
        String TAG1 = "Adhoc share from: ";
        Log.d(TAG, TAG1 + sourceScreen);
        // if user not registered for cloud service, do a non-oobe sign up first
        boolean isRegistered = !(SyveRioAndroid.unregistered || !SyveRioAndroid.isLoginUser());

        // isRegistered is true only when the user is not unregistered and is a login user. This
        // expression is the same as the one in copyShareSelectedItems, written through De Morgan's
        // rule.
        if (isRegistered) {
            if (SyveRioAndroid.isExpired()) {
                SyveRioCloudExpiredDialog mSyveRioCloudExpiredDialog = new SyveRioCloudExpiredDialog(this, 0);
                mSyveRioCloudExpiredDialog.show();

                if (galleryFrag != null) {
                    galleryFrag.cancelMultiSelect("adhocEmailShare");
                }
            } else {
                Intent i = new Intent(this, ShareEmailActivity.class);
                i.putExtra("intent_source", sourceScreen);
                TiledListAdapter galAdapter = (TiledListAdapter) galleryFrag.getListAdapter();

                if (galAdapter == null) {
                    Log.e(TAG, "galAdapter null");
                } else {
                    List<Long> listOfFileIds = galAdapter.getCheckedImagesFileIdList();
                    if (listOfFileIds == null || listOfFileIds.size() == 0) {
                        Log.e(TAG, "List of file ids invalid");
                    } else {
                        // The ids travel to ShareEmailActivity as a long[] extra.
                        long[] idArray = convertListToPrimitiveArray(listOfFileIds);
                        i.putExtra("file_id_array", idArray);
                        String setName;

                        // On screens whose event type is 3, the type-aware overload finds the set
                        // name the ids share. A null name means none is common, and no "setName"
                        // extra is added.
                        if (activityEventType() == 3) {
                            setName = SyveRioAndroidUtils.findCommonSetName(idArray, 3);
                        } else {
                            setName = SyveRioAndroidUtils.findCommonSetName(idArray);
                        }

                        if (setName != null) {
                            i.putExtra("setName", setName);
                        }

                        // Request code 86 is matched in onActivityResult, which cancels
                        // multiselect when the share returns RESULT_OK.
                        startActivityForResult(i, 86);
                    }
                }
            }
        } else {
            SyveRioAndroid.mixPanel.trackServiceSignupOffer("from adhoc share", null, null);
            if (!SyveRioAndroid.isTablet()) {
                Intent intentInterstitial = new Intent(this, NonOobeSignUpActivity.class);
                intentInterstitial.putExtra("source_screen", "from adhoc share");
                startActivity(intentInterstitial);
            } else {
                FragmentManager fm = getFragmentManager();
                InterstitialTabletDialog interstitialTabletDialog = new InterstitialTabletDialog();
                interstitialTabletDialog.setSource("from adhoc share");
                interstitialTabletDialog.show(fm, "interstitial tablet dialog");
            }
            if (galleryFrag != null) {
                galleryFrag.cancelMultiSelect("adhocEmailShare");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String TAG1 = "onCreateOptionsMenu() page=";
        Log.d(TAG, TAG1 + mCurrentPagePosition);
        _menu = menu;
        MultiSelectInfo.getInstance().isMultiSelect();
        getMenuInflater().inflate(R.menu.ef_home_page, menu);
        menu.findItem(R.id.action_share_provider);
        // The manual sync item exists only for debug mode.
        if (!SyveRioAndroid.debugMode) {
            menu.findItem(R.id.action_sync).setVisible(false);
        }
        showShareIcon = true;
        MenuItem addAlbumItem = menu.findItem(R.id.action_menu_add_album);
        if (addAlbumItem != null) {
            addAlbumItem.setIcon(new IconDrawable(this, Iconify.IconValue.albumAddIcon).colorRes(this, R.color.white).actionBarSize());
        }
        setAlertMenuItems(menu);
        controlMultiselectActionMenu(menu);
        return true;
    }

    @Override
    public void onSignUpCommand(final int signUpCmdCode) {
        String TAG1 = "onSignUpCommand code=";
        Log.d(TAG, TAG1 + signUpCmdCode);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (signUpCmdCode) {
                case 0: {
                    markSignUpAdSuppress(true);
                    HomeEventModel hem = galleryFrag.getSmartEventModel();
                    removeSignUpAdItem(hem.getEventList());
                    GalleryTiledListAdapter galTiledListAdapter = galleryFrag.getTiledListAdapter();
                    galTiledListAdapter.notifyDataSetChanged();
                    break;
                }
                case 1:
                    if (isNetworkAvailable()) {
                        Intent cloudBenefitsSignin = new Intent(EFHomeActivity.this, CloudBenefitsSignin.class);
                        cloudBenefitsSignin.putExtra("source_screen", "from banner");
                        startActivity(cloudBenefitsSignin);
                    }
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Only raises mExpandedNeedRefresh; the page index is logged and otherwise unused. A following
     * refreshIfNeeded, direct or through RefreshHandler, performs the refresh.
     */
    public void setFragmentDirty(int fragPageIndex) {
        String TAG1 = "setFragmentDirty() for page : ";
        Log.d(TAG, TAG1 + fragPageIndex);
        mExpandedNeedRefresh = true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String TAG1 = "onPrepareOptionsMenu() page=";
        Log.d(TAG, TAG1 + mCurrentPagePosition);
        MenuItem shareMenuItem = menu.findItem(R.id.action_share_provider);
        boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
        if (shareMenuItem != null) {
            boolean multiEnable = isMultiSelect && getNumSelected() != 0;
            shareMenuItem.setVisible(showShareIcon && multiEnable);
            IconDrawable idShare = new IconDrawable(this, Iconify.IconValue.thirdPartyShare).colorRes(this, R.color.white).actionBarSize();
            shareMenuItem.setIcon(idShare);
        }
        setupMenuShareAction(menu, isMultiSelect);

        boolean multiselectEnabled = MultiSelectInfo.getInstance().isMultiSelect();
        MenuItem settings = menu.findItem(R.id.action_settings);
        if (settings != null) {
            settings.setVisible(!multiselectEnabled);
        }
        MenuItem viewSelect = menu.findItem(R.id.action_settings);
        if (viewSelect != null) {
            viewSelect.setVisible(!multiselectEnabled);
        }
        if (SyveRioAndroid.debugMode) {
            MenuItem importPhotos = menu.findItem(R.id.action_import_all);
            if (importPhotos != null) {
                importPhotos.setVisible(!multiselectEnabled);
            }
            MenuItem sync = menu.findItem(R.id.action_sync);
            if (sync != null) {
                sync.setVisible(!multiselectEnabled);
            }
        }
        MenuItem help = menu.findItem(R.id.action_beta_info);
        if (help != null) {
            help.setVisible(!multiselectEnabled);
        }

        // Rotation needs multiselect, a screen that is neither a VideoViewActivity nor a
        // SmartViewActivity, and no checked video or raw item. For example, two photos plus one
        // video checked hide both rotate items.
        MenuItem rotateLeftMenuItem = menu.findItem(R.id.action_rotate_left);
        MenuItem rotateRightMenuItem = menu.findItem(R.id.action_rotate_right);
        boolean selectedVideos = false;
        boolean selectedRaw = false;
        if (galleryFrag != null) {
            if (galleryFrag.getNumCheckedVideos() > 0) {
                selectedVideos = true;
            }
            if (galleryFrag.getNumCheckedRaw() > 0) {
                selectedRaw = true;
            }
        }
        // Rotation is only offered for photos on the timeline.
        if (!(this instanceof VideoViewActivity) && !(this instanceof SmartViewActivity) && !selectedVideos && !selectedRaw) {
            rotateLeftMenuItem.setVisible(multiselectEnabled);
            rotateRightMenuItem.setVisible(multiselectEnabled);
        } else {
            rotateLeftMenuItem.setVisible(false);
            rotateRightMenuItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // processUnregistered returning true means it took over the flow, so no layout or fragment
        // is built.
        if (unregistered() && processUnregistered()) {
            return;
        }
        // From API 23 on, missing permissions send the user to PermissionActivity, and this
        // activity finishes without setting up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && needPermissions()) {
            Intent permissionIntent = new Intent(this, PermissionActivity.class);
            startActivity(permissionIntent);
            finish();
            return;
        }
        if (!SyveRioAndroid.finishedBoot) {
            SyveRioAndroid app = (SyveRioAndroid) getApplicationContext();
            app.finishBoot();
        }
        mAppInstalled = new AppInstalled(this);
        // If the transfer wizard never finished, getOutFromOOBETrap marks it finished once the
        // library already holds sets.
        if (!SyveRioAndroid.transferWizState) {
            getOutFromOOBETrap();
        }
        SyveRioAndroidConstants.OOBE_FLOW = false;

        ActionBar abar = getActionBar();
        if (abar != null) {
            abar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCurrentNavPosition = extras.getInt("app_screen_selection", 0);
            // The "AndroidTesting" extra can switch debug mode on but never off.
            if (!SyveRioAndroid.debugMode) {
                boolean testing = extras.getBoolean("AndroidTesting", false);
                if (testing) {
                    SyveRioAndroid.debugMode = true;
                }
            }
        } else {
            mCurrentNavPosition = 0;
        }
        String TAG1 = "Starting screen: ";
        Log.d(TAG, TAG1 + mCurrentNavPosition);

        // The spinner entries come from the same array resource that onNavigationItemSelected
        // reads, so positions and texts line up.
        mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.default_action_list, android.R.layout.simple_spinner_dropdown_item);
        if (abar != null) {
            abar.setListNavigationCallbacks(mSpinnerAdapter, this);
            abar.setSelectedNavigationItem(mCurrentNavPosition);
            abar.setDisplayShowTitleEnabled(false);
            abar.setBackgroundDrawable(new ColorDrawable(SyveRioAndroid.mContext.getResources().getColor(R.color.titleBarColor)));
        }
        navType = NavType.NAV_LIST;

        // Force the overflow menu even on devices with a hardware menu key.
        try {
            // Overrides the permanent-menu-key flag on the ViewConfiguration instance, so the
            // action bar shows an overflow button. Any reflection failure leaves the platform's
            // value untouched.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // Ignore; the default menu behaviour is kept.
        }

        // A bundle that holds a position wins. Otherwise the position stored in preferences by
        // onStop is read and then removed.
        if (savedInstanceState != null && savedInstanceState.containsKey(CUR_POS)) {
            restoreSavedPosition(savedInstanceState);
        } else {
            restorePositionFromPrefs();
        }

        MetricsManager.register(this, getApplication());
        checkForUpdates();
        try {
            checkForCrashes();
        } catch (Throwable e) {
            Log.e(TAG, "Bad hockeyapp!");
        }
        // Always reached when onCreate did not leave early, so finishSetup builds the fragment and
        // registers sync events.
        finishSetup();
    }

    /**
     * Builds the gallery fragment and registers sync events. For a registered account that still
     * needs verification and has fewer than 120 days counted by daysExpired, it checks stored
     * credentials first. It may also start the media-library probe.
     */
    protected void finishSetup() {
        if (unregistered()) {
            goToFragment();
        } else {
            if (SyveRioAndroid.verifyAccount && SyveRioAndroid.daysExpired() < 120) {
                SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
                String login = prefs.getString("login", "");
                String pw = prefs.getString("password", "");
                // Without both a stored login and a stored password the account cannot be
                // validated, so the login-only screen replaces this activity.
                if (login.length() == 0 || pw.length() == 0) {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    loginIntent.putExtra("show_login_only", true);
                    startActivity(loginIntent);
                    finish();
                    return;
                }
                // Validation waits one minute after setup, and verifyAccount is cleared right
                // away, so later resumes do not schedule a second check.
                validateHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ValidateAccount(new ResponseCallback());
                    }
                }, DateUtils.MINUTE_IN_MILLIS);
                SyveRioAndroid.verifyAccount = false;
            }
            goToFragment();
        }
        // Registered after goToFragment, so sync callbacks find galleryFrag in place.
        registerSyncEvents(this, 12);
        // The first unregistered entry probes the library once and clears its flag.
        // signupImportAll is not cleared here; the probe's onPostExecute clears it when it shows
        // the dialog.
        if (SyveRioAndroid.firstTimeUnregisteredEntry) {
            CheckIfImagesPresentInMediaLibrary mCheckIfImagesPresentInMediaLibrary = new CheckIfImagesPresentInMediaLibrary();
            mCheckIfImagesPresentInMediaLibrary.execute(new String[] { "Checking Media Library" });
            SyveRioAndroid.firstTimeUnregisteredEntry = false;
        }
        if (SyveRioAndroid.signupImportAll) {
            CheckIfImagesPresentInMediaLibrary mCheckIfImagesPresentInMediaLibrary = new CheckIfImagesPresentInMediaLibrary();
            mCheckIfImagesPresentInMediaLibrary.execute(new String[] { "Checking Media Library" });
        }
    }

    private Intent createTestIntentForText() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "SyveRio text/plain. No images yet.");
        return shareIntent;
    }

    @Override
    public void onSyncStart() {
        MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();

        if (ipdFetchPhotos != null && mediaLib != null && mediaLib.isAttached()) {
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (ipdFetchPhotos != null) { // can be cleared by
                                                  // another thread's call
                        ipdFetchPhotos.dismissNow();
                        ipdFetchPhotos = null;
                    }
                }
            });
        }
    }

    @Override
    public void onSyncStop() {
    }

    protected void updateSet(EventItem event, MediaSet set) {
        event.setMediaSet(set);
    }

    /**
     * Called when a set is changed.
     * 
     * @param setId
     *            : original setId from media library.
     * @param sig
     */
    @Override
    public void onSyncNotifySetUpdated(long setId, String sig) {
        // Hidden screens defer work to onResume. An id of 0 reloads the whole list. Otherwise the
        // set is found either directly in the model or through its signature, and only that item
        // and the adapter are refreshed on the UI thread.
        if (!isActivityVisible()) {
            mBackgroundSync = true;
            return;
        }
        String TAG1 = "*onSyncNotifySetUpdated() ";
        Log.d(TAG, TAG1 + "setId:" + setId);
        if (setId == 0L) {
            updateAllEvents("onSyncNotifySetUpdate()");
            return;
        }

        final HomeEventModel hem = galleryFrag.getSmartEventModel();
        if (hem == null) {
            return;
        }
        // A direct hit keeps set null, so refreshMediaSet fetches the set by the event's id.
        EventItem eventItem = hem.getEventItemForId(setId);
        EventItem refreshEventItem = null;

        MediaSet set = null;
        // Without a model entry, the id may belong to a copy of the set; the library is tried by
        // id and then by the signature.
        if (eventItem == null) {
            // check to see if it is a signature/sync'd set Id
            set = SyveRioAndroid.getMediaLibrary().getMediaSet(setId);
            if (set == null && sig != null) {
                set = SyveRioAndroid.getMediaLibrary().getMediaSet(sig);
            }
            if (set == null) {
                // This is an invalid state.
                updateAllEvents("onSyncNotifySetUpdate: invalid state");
                return;
            }
            // Sets of another type do not belong on this screen and are ignored.
            if (set.getType() != activityEventType()) {
                Log.d(TAG, "Not our set: " + setId + " type " + set.getType());
                return;
            }

            // Find it in our model.
            boolean found = false;
            // Re-reading by signature swaps in the set the library returns for that signature,
            // which is what the model items are compared against.
            set = SyveRioAndroid.getMediaLibrary().getMediaSet(set.getSignature());
            if (set == null) {
                // This is an invalid state.
                updateAllEvents("onSyncNotifySetUpdate: strange invalid state");
                return;
            }
            List<EventItem> eventList = hem.getEventList();
            if (eventList == null) {
                return;
            }
            // The list is locked while it is scanned, the same lock used when items are added or
            // removed. Sign-up ad items are skipped because they carry no media set.
            synchronized (eventList) {
                for (EventItem event : eventList) {
                    if ((event.getDataType() != EventItem.DataItemType.SignUpAd)) {
                        if (event.getMediaSet().getSignature().equals(set.getSignature())) {
                            refreshEventItem = event;
                            found = true;
                            break;
                        }
                    }
                }
            }
            // A set that matches no item is new content for this screen, so the whole list is
            // reloaded.
            if (found == false) {
                updateAllEvents("onSyncNotifySetUpdate: new lcl set w/content");
                return;
            }
        }

        // Copies into final locals so the UI runnable can capture them.
        final MediaSet refreshSet = set;
        final EventItem refreshItem = refreshEventItem;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaSet s = refreshMediaSet(refreshItem, refreshSet);
                refreshAdapter(s);
            }
        });
    }

    /**
     * Gives the event item a fresh MediaSet; when none was passed, it is read by the event's id.
     * The item's media manager is marked dirty, forced and refreshed, and its header is rebuilt.
     * The set is returned, null when none was found, so refreshAdapter can decide whether to
     * redraw.
     */
    protected MediaSet refreshMediaSet(EventItem eventItem, MediaSet set) {
        if (eventItem != null) {
            if (set == null) {
                set = SyveRioAndroid.getMediaLibrary().getMediaSet(eventItem.getEventId());
            }
            if (set != null) {
                Log.d(TAG, "update set: " + set.getId() + " " + set.getName());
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

    /**
     * A null set always redraws. Otherwise the fragment's shouldRefresh decides for that id.
     * Exceptions from the adapter are logged, so a failed redraw does not end the caller.
     */
    protected void refreshAdapter(MediaSet set) {
        try {
            TiledListAdapter galAdapter;
            if (galleryFrag != null) {
                galAdapter = (TiledListAdapter) galleryFrag.getListAdapter();
                if (galAdapter != null) {
                    if (set == null || galleryFrag.shouldRefresh(set.getId())) {
                        galAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error in notifying each adapter : " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Set type listed by this screen. Model loading, sync filtering, the fragment template and the
     * share set-name lookup all compare against this value.
     */
    protected int activityEventType() {
        return 1;
    }

    protected String activityEventTypeStr() {
        return "EVENT_LIST_EVENTS";
    }

    /**
     * Reloads the model for this screen's list type and hands the result to the fragment. Nothing
     * happens during multiselect, so checked items are not wiped by a background reload.
     */
    protected void _updateAllEvents(String byWhom) {
        boolean emptyBefore = true;
        boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();

        if (!isMultiSelect) {

            if (galleryFrag == null) {
                Log.i(TAG, "No gallery frag.");
                return;
            }
            HomeEventModel hem = galleryFrag.getSmartEventModel();
            if (hem == null) {
                Log.i(TAG, "No event model.");
                return;
            }
            Log.d(TAG, "updateAllEvents() " + " EventListType=" + hem.getEventListType() + " byWhom:" + byWhom);

            List<EventItem> oldList = hem.getEventList();
            // The list type is set before loadEventList, so the load uses this screen's type and
            // smart-view id.
            hem.setEventListType(this.activityEventType(), getSmartViewId());
            String eventStr = "updateAllEvents() - " + activityEventTypeStr();
            List<EventItem> newEventList = hem.loadEventList(eventStr);

            // With a camera or video filter active, events whose count is 0 are removed.
            if (filterColumn != null) {
                filterZeroEvents(newEventList);
            }

            // this call sets the home event model and changes the states of the
            // TileContainer to reflect both empty screen state
            String callnow = "updateAllEvents()";
            // emptyBefore tells the fragment whether the screen was showing its empty state before
            // this load.
            emptyBefore = oldList == null || oldList.size() == 0;
            galleryFrag.onHomeEventModelLoadFinished(newEventList, emptyBefore, callnow);
        }
    }

    /**
     * Removes items through the iterator, changing the passed list in place; removing through the
     * list during a for-each loop would throw ConcurrentModificationException.
     */
    private void filterZeroEvents(List<EventItem> newEventList) {
        Iterator<EventItem> it = newEventList.iterator();
        while (it.hasNext()) {
            EventItem ei = it.next();
            if (ei.getCount() == 0) {
                it.remove();
            }
        }
    }

    @Override
    public void onSyncNotifyNewSet(long setId, String oldSig) {
        if (setId != 0L) {
            MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
            MediaSet set = mediaLib.getMediaSet(setId);

            // Only sets of type 1 count for the scroll adjustment in refreshIfNeeded.
            if (set != null && set.getType() == 1L) {
                mHasNewSetAdded = true;
            }
        } else {
            mBackgroundSync = true; // We missed something.
        }
        // An empty list returns here. A null model or fragment only sets the flag, and the rest of
        // the method then handles those nulls itself.
        if (!isActivityVisible()) {
            // While hidden, only an empty or missing event list forces a
            // background refresh.
            if (galleryFrag != null) {
                HomeEventModel hem = galleryFrag.getSmartEventModel();
                if (hem != null) {
                    List<EventItem> oldList = hem.getEventList();
                    if (oldList != null && oldList.size() == 0) {
                        mBackgroundSync = true;
                        return;
                    }
                } else {
                    mBackgroundSync = true;
                }
            } else {
                mBackgroundSync = true;
            }
        }

        String TAG1 = "*onSyncNotifyNewSet() ";
        Log.d(TAG, TAG1 + "setId:" + setId);
        if (galleryFrag != null) {
            final HomeEventModel hem = galleryFrag.getSmartEventModel();
            if (hem == null) {
                return;
            }
            final List<EventItem> oldList = hem.getEventList();
            // Inserting a single item needs a real id and an existing non-empty list; anything
            // else falls to the full reload below.
            if (setId != 0L && oldList != null && oldList.size() != 0) {
                synchronized (oldList) {
                    EventItem eventItem = hem.getEventItemForId(setId);
                    if (eventItem == null) { // no event yet with this Id
                        int eventType = hem.getEventListType();
                        MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
                        MediaSet set = mediaLib.getMediaSet(setId);
                        // The set must match the model's list type and hold at least one item, or
                        // it is not shown.
                        if (set == null || set.getType() != eventType) {
                            return;
                        }
                        if (set.getCount() == 0) {
                            return;
                        }
                        EventItem eventToRemove = null;
                        // Ids at or above 2000000 are the ones isRemoteSet treats as remote. For
                        // such a set, the local set with the same signature is looked up so its
                        // event item can be removed when the new one is added, leaving one item
                        // per signature.
                        if (set.getId() >= 2000000L) {
                            // check to see if we have an old representation of
                            // this set and if so, make
                            // sure we remove the old signature/id event item
                            // from list.
                            MediaSet localSet = SyveRioAndroid.getMediaLibrary().getLocalMediaSet(set.getSignature());
                            if (localSet != null) {
                                eventToRemove = hem.getEventItemForId(localSet.getSignature());
                            }
                        }

                        String TAG2 = "Creating a new EventItem for set:";
                        Log.d(TAG, TAG2 + setId);
                        List<MediaSet> setList = new ArrayList<>();
                        setList.add(set);
                        // Builds the item through the same path as full loads, so its view data
                        // matches the other items.
                        final List<EventItem> singleEventList = HomeEventModel.createEventViews(setList, getSmartViewId());

                        final EventItem removeEvent = eventToRemove;
                        if (galleryFrag != null) {
                            // The list change and adapter update run on the UI thread under the
                            // list's lock. The removal happens first, then the new item is
                            // prepended with its header.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    List<EventItem> eventList = hem.getEventList();
                                    if (eventList != null) {
                                        synchronized (eventList) {
                                            Log.d(TAG, "Remove event: " + String.valueOf(removeEvent));
                                            if (removeEvent != null) {
                                                eventList.remove(removeEvent);
                                            }

                                            EventItem eItem = singleEventList.get(0);
                                            Log.d(TAG, "Add event: " + eItem.toString());
                                            hem.prependEvenItem(eItem);
                                            HomeEventModel.addHeader(eItem);
                                            if (galleryFrag != null && galleryFrag.getTiledListAdapter() != null) {
                                                // The adapter's event list is reset from the model
                                                // held by GalleryTiledListAdapter. The fragment is
                                                // marked dirty and refreshIfNeeded redraws, then
                                                // that model is closed.
                                                HomeEventModel adapterModel = GalleryTiledListAdapter.getHomeEventModel();
                                                if (adapterModel != null) {
                                                    GalleryTiledListAdapter.setHomeEventModel(adapterModel);
                                                    galleryFrag.getTiledListAdapter().setEventItemList(adapterModel.getEventList());
                                                    setFragmentDirty(mCurrentPagePosition);
                                                    refreshIfNeeded();
                                                    if (adapterModel != null) {
                                                        adapterModel.closeModel();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            } else {
                // invalid state
                updateAllEvents("onSyncNotifyNewSet()");
            }
        }
    }

    // called when a set is deleted from from owner.
    // so we need to delete the corresponding thumb nail list entry.
    @Override
    public void onSyncNotifySetDeleted(long setId, String sig) {
        // Removes the deleted set's item from the visible list. When only a sign-up ad would
        // remain, the list is emptied, and an empty list switches to the empty screen for that set
        // type. A hidden screen defers to onResume, and an id of 0 reloads everything.
        if (!isActivityVisible()) {
            mBackgroundSync = true;
            return;
        }
        String TAG1 = "*onSyncNotifySetDeleted() ";
        Log.d(TAG, TAG1 + "setId:" + setId);

        if (setId == 0L) {
            updateAllEvents("onSyncNotifySetDeleted()");
            return;
        }

        // Sets this screen does not show need no change.
        boolean isSetInMyModel = findSetInHomeEventModel(setId);
        Log.d(TAG, "onSync:delete setId - " + setId + " isSetInMyModel?=" + isSetInMyModel);

        if (!isSetInMyModel) {
            return;
        }
        HomeEventModel hem = galleryFrag.getSmartEventModel();
        if (hem == null) {
            return;
        }
        final EventItem eventItem = hem.getEventItemForId(setId);
        if (eventItem == null) {
            return;
        }

        // Read before removal because the empty-screen message needs the type of the last removed
        // item.
        final int setType = eventItem.getType();

        final List<EventItem> eventList = hem.getEventList();
        if (eventList != null && galleryFrag != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (eventList) {
                        eventList.remove(eventItem);

                        // A list whose only remaining entry is the sign-up ad counts as empty.
                        if (eventList.size() == 1) {
                            EventItem lastItem = eventList.get(0);
                            if (lastItem.getDataType() == EventItem.DataItemType.SignUpAd) {
                                eventList.clear();
                            }
                        }

                        if (galleryFrag != null && galleryFrag.getTiledListAdapter() != null) {
                            galleryFrag.getTiledListAdapter().setEventItemList(eventList);
                        }

                        // The empty screen goes through EmptyScreenHandler with the set type in
                        // msg.what. A non-empty list clears the empty state and rebuilds the menu.
                        if (eventList.size() == 0) {
                            Message msg = mEmptyScreenHandler.obtainMessage();
                            msg.what = setType;
                            mEmptyScreenHandler.sendMessage(msg);
                        } else {
                            setEmptyScreen(false);
                            invalidateOptionsMenu();
                        }
                    }
                }

            });
        }
        // Marks the fragment dirty and asks RefreshHandler for a redraw 10 ms later, after the
        // posted removal.
        setFragmentDirty(mCurrentPagePosition);
        Message msg = mRefreshHandler.obtainMessage();
        mRefreshHandler.sendMessageDelayed(msg, 10);
    }

    @Override
    public void onSyncNotifyNewFiles(List<FileSet> files) {
        if (!isActivityVisible()) {
            mBackgroundSync = true;
            return;
        }
        Log.d(TAG, "*onSyncNotifyNewFiles() #files=" + files.size());
    }

    @Override
    public void onSyncNotifyNewFile(long fileId, String sig) {
        if (!isActivityVisible()) {
            mBackgroundSync = true;
            return;
        }
        fileRefresh(fileId);
        Log.d(TAG, "*onSyncNotifyNewFile fileId=" + fileId);
    }

    @Override
    public void onSyncNotifyFileDeleted(long fileId, String sig) {
        Log.d(TAG, "onSyncNotifyFileDeleted() fileId:" + fileId);
        if (!isActivityVisible()) {
            mBackgroundSync = true;
            return;
        }
        fileRefresh(fileId);
    }

    @Override
    public void onSyncNotifyFileUpdated(long fileId, String sig) {
        Log.d(TAG, "onSyncNotifyFileUpdated() fileId:" + fileId);
        if (!isActivityVisible()) {
            mBackgroundSync = true;
            return;
        }
        fileRefresh(fileId);
    }

    /**
     * Asks the library for the sets tied to this file. Each set present in the model is refreshed
     * on the UI thread, and the adapter then redraws if needed. A null list means nothing to do.
     */
    protected void fileRefresh(long fileId) {
        MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
        List<MediaSet> setList = mediaLib.getMediaSets(fileId, 1, 1);
        if (setList == null) {
            return;
        }
        for (MediaSet s : setList) {
            if (s != null) {
                final MediaSet set = s;
                HomeEventModel hem = galleryFrag.getSmartEventModel();
                if (hem != null) {
                    final EventItem eventItem = hem.getEventItemForId(set.getId());
                    if (eventItem != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MediaSet rset = refreshMediaSet(eventItem, set);
                                refreshAdapter(rset);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Delays the adapter notification by 2000 ms through NotifyHandler, which calls
     * notifyDataSetChanged on the thread that built the activity.
     */
    protected void notifyDataSetChangedForAdapter(BaseAdapter adapter) {
        int delay = 2000;
        String TAG1 = "notifyDataSetChangedForAdapter in UI thread with delay=";
        Log.d(TAG, TAG1 + delay);
        Message msg = mNotifyAdapterHandler.obtainMessage();
        msg.obj = adapter;
        mNotifyAdapterHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Worker that reloads the event list off the main thread, skipping the reload once the
     * activity is no longer running.
     */
    public class UpdateThread extends Thread {
        private String tag;

        public void setTag(String t) {
            tag = t;
        }

        @Override
        public void run() {
            if (mIsRunning) {
                _updateAllEvents(tag);
            }
        }
    }

    /**
     * Reloads inline when already on a background thread. From the main thread it starts an
     * UpdateThread so loadEventList does not block the UI; the thread gets priority MAX_PRIORITY -
     * 1 = 9.
     */
    protected void updateAllEvents(String byWhom) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            _updateAllEvents(byWhom);
        } else {
            UpdateThread uat = new UpdateThread();
            uat.setPriority(Thread.MAX_PRIORITY - 1);
            uat.setName("UpdateAllEvents");
            uat.setTag(byWhom);
            uat.start();
        }
    }

    /**
     * Sends the local MobiServiceEvent broadcast and starts a SyncUpdateTask at minimum priority
     * with the app's API service and media library.
     */
    private void syncUpdates() {
        Intent intent = new SyveRioIntent("com.syverio.android.mobi.events.MobiServiceEvent");
        LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);

        // start media sync
        SyveRioAndroid app = (SyveRioAndroid) SyveRioAndroid.mContext;
        ISyveRioService apiService = app.getApiService();
        MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
        SyncUpdateTask task = new SyncUpdateTask();
        task.initialize(apiService, mediaLib);
        task.setPriority(Thread.MIN_PRIORITY);
        task.setName("SyncUpdateTask");
        task.start();
    }

    /**
     * Registers the three receivers once. Import status and card events use LocalBroadcastManager;
     * the location and Wi-Fi changes are system broadcasts, so they go through the activity's
     * registerReceiver. unregisterEvents must undo each one through the same manager.
     */
    protected void registerEvents() {
        if (!mRegistered) {
            Context ctx = getApplicationContext();
            // import and sync status
            IntentFilter i = new IntentFilter();
            i.addAction("com.syverio.android.mobi.IMPORT_SERVICE_STATUS");
            LocalBroadcastManager.getInstance(ctx).registerReceiver(mNotifyImportReceiver, i);

            // wifi notification
            IntentFilter i1 = new IntentFilter();
            // The location-provider action is only listened for from API 23, where
            // setAlertMenuItems also checks location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                i1.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            }
            i1.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(mNotifyLocationServices, i1);

            // camera notification
            IntentFilter i2 = new IntentFilter();
            i2.addAction("com.syverio.android.mobi.services.circCardConnected");
            i2.addAction("com.syverio.android.mobi.services.circCardDisconnected");
            LocalBroadcastManager.getInstance(ctx).registerReceiver(mWifiCaptureDeviceDetected, i2);
            mRegistered = true;
        }
    }

    protected void unregisterEvents() {
        if (mRegistered) {
            Context ctx = getApplicationContext();
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(mNotifyImportReceiver);

            unregisterReceiver(mNotifyLocationServices);

            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(mWifiCaptureDeviceDetected);
            mRegistered = false;
        }
    }

    /**
     * Asks for confirmation before moving items to trash; one item uses the singular text, and
     * otherwise the count fills the format, such as "3". A positive answer reaches doDelete
     * through DeleteRequest.
     */
    protected void deleteMultipleRequest() {
        if (galleryFrag != null) {
            String message = "";

            int noofItems = galleryFrag.getNumCheckedImages();

            if (noofItems == 1) {
                message = getString(R.string.deleteAsk1);
            } else {
                message = String.format(getString(R.string.deleteAsk), "" + noofItems);
            }
            IDialogSimpleCallback reqClass = new DeleteRequest();
            requestDialog(reqClass, getString(R.string.moveToTrash), message, getString(R.string.Trash), getString(R.string.cancel));
        }
    }

    /**
     * Handles import status codes: 0 does nothing, 1 means finished, 30 means progress, and
     * anything else is ignored.
     */
    private void handleImportStatus(Intent intent) {
        int id = intent.getIntExtra("com.syverio.android.mobi.STATUS_CODE_ID", -1);
        switch (id) {
        case 0:
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
            break;
        // Finished: the UI thread shows a toast, a refresh is queued after DELAY ms, and both
        // counters reset so the next import starts counting from 0.
        case 1:
            runOnUiThread(new Runnable() {
                public void run() {
                    String msgEnd = getResources().getString(R.string.importFinished);
                    Toast.makeText(EFHomeActivity.this, msgEnd, Toast.LENGTH_SHORT).show();
                }
            });

            setFragmentDirty(HOME_PAGE_INDEX);
            Message msg = mRefreshHandler.obtainMessage();
            mRefreshHandler.sendMessageDelayed(msg, DELAY);
            mImportBlockCount = 0;
            mImportProgressCount = 0;
            break;
        case 30:
            // refresh once every 15 progress notifications
            if (++mImportProgressCount % 15 == 0) {
                mImportBlockCount++;
                String TAG1 = "==Import.IMPORT_PROGRESS handle refresh  ";
                Log.d(TAG, TAG1 + mImportBlockCount);
                setFragmentDirty(HOME_PAGE_INDEX);
                // Reuses the msg variable declared under case 1; switch cases share one block
                // scope in Java, and it is assigned here before use.
                msg = mRefreshHandler.obtainMessage();
                mRefreshHandler.sendMessageDelayed(msg, DELAY);
                mImportProgressCount = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Stores the first visible row and its pixel offset under CUR_POS and CUR_OFFSET. Nothing is
     * stored without a gallery fragment.
     */
    protected void saveCurrentPosition(Bundle savedInstanceState) {
        if (galleryFrag != null) {
            curPos = galleryFrag.getFirstVisibleItemPos();
            curOffset = galleryFrag.getFirstVisibleListChildOffset();
            String TAG1 = "onSaveInstanceState save pos ";
            Log.d(TAG, TAG1 + curPos + " off " + curOffset);
            savedInstanceState.putInt(CUR_POS, curPos);
            savedInstanceState.putInt(CUR_OFFSET, curOffset);
        }
    }

    /**
     * apply writes asynchronously; onStop calls this only when the position is not 0/0.
     */
    protected void saveCurrentPositionToPrefs() {
        SharedPreferences prefs = getSharedPreferences("syverio", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(CUR_POS, curPos);
        edit.putInt(CUR_OFFSET, curOffset);
        edit.apply();
    }

    protected void restoreSavedPosition(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CUR_POS)) {
                curPos = savedInstanceState.getInt(CUR_POS, 0);
                curOffset = savedInstanceState.getInt(CUR_OFFSET, 0);
                String TAG1 = "onRestoreInstanceState ";
                Log.d(TAG, TAG1 + curPos + " " + curOffset);
            }
        }
    }

    /**
     * Reads the stored position and deletes it at once, so a position survives exactly one start.
     * Missing keys give 0.
     */
    protected void restorePositionFromPrefs() {
        Context context = SyveRioAndroid.mContext;
        SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        curPos = prefs.getInt(CUR_POS, 0);
        curOffset = prefs.getInt(CUR_OFFSET, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(CUR_POS);
        edit.remove(CUR_OFFSET);
        edit.apply();
    }

    protected void updateCurrentPosition() {

    }

    /**
     * Forgets the scroll position in memory and in preferences; clearCameraFilter calls it
     * whenever filters are cleared.
     */
    protected void clearCurrentPosition() {
        Context context = SyveRioAndroid.mContext;
        SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(CUR_POS);
        edit.remove(CUR_OFFSET);
        edit.apply();
        curPos = 0;
        curOffset = 0;
    }

    /**
     * Saves only the scroll position into the bundle, which onCreate or onRestoreInstanceState
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save the position of the scroll bar
        saveCurrentPosition(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreSavedPosition(savedInstanceState);
    }

    /**
     * Hides the item when there is no share provider or no share intent to give it.
     */
    protected void updateShareIntent(MenuItem menuItem) {
        // Fetch Uris for the SHARE intent
        Intent shareIntent = galleryFrag.createShareIntent();
        if (mShareActionProvider != null && shareIntent != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        } else {
            menuItem.setVisible(false);
        }
    }

    public void setGalleryFrag(TiledGalleryFragment _galleryFrag) {
        galleryFrag = _galleryFrag;
    }

    public TiledGalleryFragment getGalleryFrag() {
        return galleryFrag;
    }

    /**
     * Inflates the layout, looks up the status, camera-bar and transfer views, hides the transfer
     * area and replaces the homefrag container with a new gallery fragment for this screen's event
     * type. Calling it again, as request 6 does, replaces the fragment.
     */
    public void goToFragment() {
        setContentView(R.layout.ef_homeactivity);
        statusBarText = (TextView) findViewById(R.id.statusBar);
        cameraControlBar = (ViewGroup) findViewById(R.id.cameraControlBar);
        vgTransferProgress = (ViewGroup) findViewById(R.id.transferInfo);
        transferProgress = (ProgressBar) vgTransferProgress.findViewById(R.id.transferProgress);
        transferName = (TextView) vgTransferProgress.findViewById(R.id.transferName);
        vgTransferProgress.setVisibility(View.INVISIBLE);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        galleryFrag = TiledGalleryFragment.newInstance(activityEventType());
        ft.replace(R.id.homefrag, galleryFrag);
        ft.commit();
    }

    /**
     * During multiselect the title is the "select items" text with nothing checked, or the "N
     * selected" format with the count: 3 checked gives that format filled with 3. Otherwise it
     * depends on the set type.
     */
    public void setMultiSelectActionBarTitle(boolean multiSelectEnable, int smartsetType) {
        String title = null;
        ActionTitleHelper ath = ActionTitleHelper.getInstance();

        if (multiSelectEnable) {
            int selectedCount = galleryFrag.getNumCheckedImages();
            if (selectedCount == 0) {
                title = ath.getTitle(ActionTitleHelper.AB_TITLE_SELECT_ITEMS);
            } else {
                title = ath.getTitle(ActionTitleHelper.AB_TITLE_N_SELECTED);
                title = String.format(title, selectedCount);
            }
        } else {

            // Type 1 sets the timeline title, then falls into case 2, which replaces it with
            // getSmartViewName or the album title. Types 3 and 16 use the smart-view name, and
            // other types leave the title null.
            switch (smartsetType) {
            case 1:
                title = ath.getTitle(ActionTitleHelper.AB_TITLE_TIMELINE);
                // falls through
            case 2:
                String albumName = getSmartViewName();
                if (albumName != null) {
                    title = albumName;
                } else {
                    title = ath.getTitle(ActionTitleHelper.AB_TITLE_ALBUM);
                }
                break;
            case 3:
                title = getSmartViewName();
                break;
            case 16:
                title = getSmartViewName();
                break;
            default:
                break;
            }
        }

        String TAG1 = "setMultiSelectActionBarTitle() multiSelect?=" + multiSelectEnable + " title = ";
        Log.d(TAG, TAG1 + title);

        ActionBar abar = getActionBar();
        if (abar != null) {
            abar.setTitle(title);
        }
    }

    public void notifyModelChange(int numItems, boolean isFreshModel) {
        String TAG1 = "notifyModelChange() NoOp numEventItems=";
        Log.d(TAG, TAG1 + numItems);
    }

    /**
     * Replaces the model's list with newEventList on the UI thread. The sign-up ad is appended for
     * unregistered users on a type-1 list, and the gallery is redrawn. A saved scroll position is
     * applied once and then zeroed. From the fifth call on, in-app guidance is also scheduled.
     */
    public void notifyModelChange(final List<EventItem> newEventList, boolean isFreshModel) {
        String TAG1 = "-notifyModelChange(). ";
        Log.d(TAG, TAG1 + " numEventItems=" + newEventList.size() + " isFreshModel=" + isFreshModel);
        if (galleryFrag == null) {
            return;
        }
        final HomeEventModel hem = galleryFrag.getSmartEventModel();
        if (hem == null) {
            Log.e(TAG, "Invalid home event model");
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (galleryFrag == null) {
                    return;
                }
                hem.setEventListType(activityEventType(), getSmartViewId());

                int eventIndexJump = -1;
                int numEventItems = newEventList.size();

                // The ad is added only when the list already has items.
                if (shouldShowSignUpAd(mServerCheckRunnable) && numEventItems > 0) {
                    if (SyveRioAndroid.unregistered && hem.getEventListType() == 1) {
                        appendSignUpAdItem(newEventList, EFHomeActivity.this);
                    }
                }
                hem.setEventList(newEventList);

                // this call sets the home event model and changes the states of the
                // TileContainer to reflect both empty screen state
                galleryFrag.setGallerySets(newEventList, true, eventIndexJump, false);

                // Scrolls only when a position was saved, then zeroes it so later reloads keep the
                // user's place.
                if (curPos != 0 || curOffset != 0) {
                    galleryFrag.scrollToListPosition(curPos, curOffset, "onResume created");
                    curPos = curOffset = 0;
                }

                mHasNewSetAdded = false;
            }
        });

        // With the count starting at 0, calls one to four only raise it to 4, and call five and
        // every later call show guidance.
        if (notifyModelChangeCount > 3) {
            ShowInAppGuidance();
        } else {
            notifyModelChangeCount++;
        }

    }

    public void contentChanged() {

    }

    /**
     * Does nothing unless mExpandedNeedRefresh is set and the adapter exists. Otherwise it
     * redraws, and when a new set was prepended and the user is scrolled down it moves the restore
     * position by one. The flag is cleared afterwards.
     */
    private void refreshIfNeeded() {
        GalleryTiledListAdapter galTiledListAdapter;

        if (galleryFrag != null) {
            if (mExpandedNeedRefresh && galleryFrag.getTiledListAdapter() != null) {
                galTiledListAdapter = galleryFrag.getTiledListAdapter();
                mGalleryRestorePos = galleryFrag.getFirstVisibleItemPos();
                if (galTiledListAdapter != null) {
                    int count = galTiledListAdapter.getCount();
                    String TAG1 = "notifyDataSet.. for gallery  #items=";
                    Log.d(TAG, TAG1 + count);
                    galTiledListAdapter.notifyDataSetChanged();
                    // A prepended item pushes rows down by one. With row 5 at the top, the list
                    // scrolls to 6 at the same pixel offset, so the same content stays visible; at
                    // position 0 the new item is shown instead.
                    if (mHasNewSetAdded && mGalleryRestorePos > 0) {
                        mGalleryRestorePos += 1;
                        String TAG2 = "adjusting+ gallery resterePos : ";
                        Log.d(TAG, TAG2 + mGalleryRestorePos + " mHasNewSetAdded?=" + mHasNewSetAdded);
                        int yPosOffset = galleryFrag.getFirstVisibleListChildOffset();
                        String TAG3 = "EFHomeActivity::refreshIfNeeded";
                        galleryFrag.scrollToListPosition(mGalleryRestorePos, yPosOffset, TAG3);
                    }
                }
                mExpandedNeedRefresh = false;
            }
        }
    }

    /**
     * Lets a caller hide the "select" item; setHideMultiSelMenu rebuilds the menu so the change
     * shows immediately.
     */
    protected boolean mHideMultiSelMenu = false;

    public void setHideMultiSelMenu(boolean hide) {
        String TAG1 = "setHideMultiSelMenu = ";
        Log.d(TAG, TAG1 + hide);
        mHideMultiSelMenu = hide;
        invalidateOptionsMenu();
    }

    /**
     * Number of checked images in the gallery adapter, or 0 without a fragment.
     */
    protected int getNumSelected() {
        int selected = 0;
        if (galleryFrag != null) {
            GalleryTiledListAdapter galTiledListAdapter = galleryFrag.getTiledListAdapter();
            selected = galTiledListAdapter.getCheckedImages().size();
        }
        return selected;
    }

    /**
     * Sets the selection-dependent items. Add-album, smart view, video filter, tag and delete or
     * remove appear only in multiselect with at least one checked item. Print also needs an
     * English locale and only JPEG items checked. The menu must contain the delete, remove,
     * delete-album, share and filter items, which are used without null checks.
     */
    protected void controlMultiselectActionMenu(Menu menu) {
        boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
        String TAG1 = "controlMultiselectActionMenu isMultiSelect?=";
        Log.d(TAG, TAG1 + isMultiSelect);

        MenuItem deleteMulti, addAlbum;
        MenuItem select, remove, removeAlbum, print, share, filter;
        MenuItem smartViewsMenuItem, videoMenuItem;
        MenuItem tagMenuItem;

        filter = menu.findItem(R.id.action_filter);

        select = menu.findItem(R.id.action_select);
        smartViewsMenuItem = menu.findItem(R.id.action_smartview);
        videoMenuItem = menu.findItem(R.id.action_video_filter);
        if (select != null) {
            IconDrawable idSelect = new IconDrawable(this, Iconify.IconValue.selectSolidIcon).colorRes(this, R.color.white).actionBarSize();
            select.setIcon(idSelect);
            select.setVisible(!isMultiSelect && !mHideMultiSelMenu);
        }
        deleteMulti = menu.findItem(R.id.action_delete_multiple);
        remove = menu.findItem(R.id.action_remove_multiple);
        removeAlbum = menu.findItem(R.id.action_menu_delete_album);
        print = menu.findItem(R.id.action_print);
        share = menu.findItem(R.id.action_share_provider);
        tagMenuItem = menu.findItem(R.id.action_menu_label);
        addAlbum = menu.findItem(R.id.action_menu_add_album);

        int numSelected = getNumSelected();

        // need to disable printing for non-jpg items.
        boolean printSelected = true;
        if (galleryFrag != null) {
            GalleryTiledListAdapter galTiledListAdapter = galleryFrag.getTiledListAdapter();

            if (galTiledListAdapter != null) {
                // Printing is offered only when the adapter reports that every checked item is a
                // JPEG.
                printSelected = galTiledListAdapter.onlyCheckedJpgs();
            }
        }

        final boolean enable = isMultiSelect && numSelected != 0;

        String TAG2 = "controlMultiselectActionMenu enable?=";
        Log.d(TAG, TAG2 + enable);
        if (addAlbum != null) {
            addAlbum.setVisible(enable);
        }
        if (print != null) {
            com.joanzapata.iconify.IconDrawable pIcon = new com.joanzapata.iconify.IconDrawable(this, IoniconsIcons.ion_ios_printer_outline).colorRes(R.color.white).actionBarSize();
            print.setIcon(pIcon);

            // Print is hidden for any default language other than "en", whatever is selected.
            if (!Locale.getDefault().getLanguage().equals("en")) {
                print.setVisible(false);
            } else {
                print.setVisible(enable && printSelected);
            }
        }
        if (smartViewsMenuItem != null) {
            smartViewsMenuItem.setVisible(enable);
        }

        if (videoMenuItem != null) {
            videoMenuItem.setVisible(enable);
        }

        if (tagMenuItem != null) {
            tagMenuItem.setVisible(enable);
        }

        // Label screens offer "remove" and other screens offer "delete"; both ids lead to the same
        // handler, which chooses doDelete or the confirmation.
        if (mCurrActivitySetType == MediaSet.SETS_TYPE_LABELS) {
            deleteMulti.setVisible(false);
            remove.setVisible(enable);
        } else {
            deleteMulti.setVisible(enable);
            remove.setVisible(false);
        }

        removeAlbum.setVisible(false);

        String TAG3 = "controlMultiselectActionMenu() isEmptyScreen?=";
        Log.d(TAG, TAG3 + isEmptyScreen());
        // An empty screen hides select, share and filter. The filter is otherwise visible only on
        // event screens outside multiselect.
        if (isEmptyScreen()) {
            if (select != null) {
                select.setVisible(false);
            }
            share.setVisible(false);
            filter.setVisible(false);
        } else if (mCurrActivitySetType == MediaSet.SETS_TYPE_EVENTS && !isMultiSelect) {
            filter.setVisible(true);
        } else {
            filter.setVisible(false);
        }
    }

    /**
     * Gives the share item's action view the share icon and a click handler. The click opens the
     * share page for the checked ids, anchored to the tapped view.
     */
    protected void setupMenuShareAction(final Menu menu, boolean isMultiselect) {
        MenuItem shareMenuItem = menu.findItem(R.id.action_share_provider);

        if (shareMenuItem != null) {
            IconDrawable idShare = new IconDrawable(this, Iconify.IconValue.thirdPartyShare).colorRes(this, R.color.white).actionBarSize();
            String TAG1 = "share icon: ";
            Log.d(TAG, TAG1 + idShare.getIntrinsicWidth() + "x" + idShare.getIntrinsicHeight());

            ImageButton ib = (ImageButton) shareMenuItem.getActionView();
            if (ib != null) {
                ib.setImageDrawable(idShare);
                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (galleryFrag != null) {
                            TiledListAdapter galAdapter = (TiledListAdapter) galleryFrag.getListAdapter();
                            List<Long> listOfFileIds = galAdapter.getCheckedImagesFileIdList();
                            toSharePage(listOfFileIds, view, SyveRioAndroid.getMediaLibrary(), getSpecialActions(menu));
                        }
                    }
                });
            }
        }
    }

    /**
     * Picks a title by the model's list type. Albums use the single-album text when the fragment
     * shows one event. Unknown types keep the expanded-timeline text.
     */
    public String getGridViewTitle() {
        HomeEventModel hem = galleryFrag.getSmartEventModel();
        int eventListType = hem.getEventListType();
        String expandedTitle = getResources().getString(R.string.ExpandedTimeline);
        switch (eventListType) {
        case HomeEventModel.EVENT_LIST_ALBUMS:
            boolean isSingleEvent = galleryFrag.isSingleEvent();
            if (isSingleEvent) {
                expandedTitle = getResources().getString(R.string.SingleAlbum);
            } else {
                expandedTitle = getResources().getString(R.string.ExpandedAlbums);
            }
            break;
        case HomeEventModel.EVENT_LIST_TAGS:
            expandedTitle = getResources().getString(R.string.ExpandedTags);
            break;
        case HomeEventModel.EVENT_LIST_CAMERAS:
            expandedTitle = getResources().getString(R.string.ExpandedCameras);
            break;
        case HomeEventModel.EVENT_LIST_FAVORITES:
            expandedTitle = getResources().getString(R.string.Favorites);
            break;
        case HomeEventModel.EVENT_LIST_TRASH:
            expandedTitle = getResources().getString(R.string.Trash);
            break;
        default:
            break;
        }
        String TAG1 = "getExpandedTitle() : ";
        Log.d(TAG, TAG1 + expandedTitle);
        return expandedTitle;
    }

    // From IImportMediaCallback
    @Override
    public boolean shouldImport(File file) {
        // Import callbacks: this one, importFile and shouldTerminate return false for every input,
        // and the progress callbacks do nothing. The dialog and task bookkeeping live in done and
        // scanning.
        return false;
    }

    @Override
    public void numberOfFilesProcessed(int count) {

    }

    @Override
    public boolean importFile(File importFile, long now) {
        return false;
    }

    @Override
    public boolean shouldTerminate() {
        return false;
    }

    /**
     * Dismisses the wait dialog through a 1 ms post on dismissHandler and clears the static task,
     * so importMedia can start a new import. The dialog is checked again when the post runs,
     * because it may already be gone.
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
        SyveRioAndroid.importMediaTask = null;
    }

    @Override
    public ProgressDialog scanning() {
        return waitDialog;
    }

    @Override
    public ProgressDialog importing(int size) {
        return null;
    }

    @Override
    public ProgressDialog syncing() {
        return null;
    }

    @Override
    public void importProgress(int processed, int total) {

    }

    /**
     * Only one import runs at a time, tracked in the static SyveRioAndroid.importMediaTask. done()
     * clears it so a later import can start.
     */
    public synchronized void importMedia(final int maxPhotos, int mediaTypes, int maxDays) {
        if (SyveRioAndroid.importMediaTask != null) {
            Toast.makeText(SyveRioAndroid.mContext, getResources().getString(R.string.importAlreadyRunning), Toast.LENGTH_LONG).show();
            return;
        }
        // The task is created and stored before start, so a second call made during the setup
        // already sees it and only shows the toast.
        SyveRioAndroid.importMediaTask = new ImportMediaTask();
        SyveRioAndroid.importMediaTask.setHandler(new Handler());
        SyveRioAndroid.importMediaTask.setContext(SyveRioAndroid.mContext);
        SyveRioAndroid.importMediaTask.setNumberToImport(maxPhotos);
        SyveRioAndroid.importMediaTask.setMaxDays(maxDays);
        SyveRioAndroid.importMediaTask.setMediaTypes(mediaTypes);
        SyveRioAndroid.importMediaTask.setMediaCallback(this);

        // The scan is rooted at the external storage directory.
        String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        SyveRioAndroid.importMediaTask.setBaseDirectory(baseDir);
        SyveRioAndroid.importMediaTask.setMessage(getString(R.string.scanningPhotos), getString(R.string.importingMedia), getString(R.string.syncingPhotos));
        SyveRioAndroid.importMediaTask.setPriority(Thread.MIN_PRIORITY);
        SyveRioAndroid.importMediaTask.setName("ImportTask");
        SyveRioAndroid.importMediaTask.setUncaughtExceptionHandler(SyveRioAndroid.genExceptionHandler);
        SyveRioAndroid.importMediaTask.start();
    }

    /**
     * Asks before importing; the answer goes to importAllCB.
     */
    public void importAll() {
        requestDialog(importAllCB, getString(R.string.importAllTitle), getString(R.string.importAllMsg), getString(R.string.importAllBtn),
                getString(R.string.cancel));
    }

    @Override
    protected void onStart() {
        super.onStart();

        OverlayImageView.setFreeable(true, "EFHome");
        String TAG1 = "onStart()  hasBackgroundSync?=";
        Log.d(TAG, TAG1 + mBackgroundSync);

        if (!SyveRioAndroid.launchReported) {
            // Report launch so that usage can be tabulated.
            SyveRioAndroid application = (SyveRioAndroid) getApplication();
            application.reportLaunch();
            SyveRioAndroid.checkCameraConnected(); // Determine if wifi card camera
            // is connected.
        }
        if (AppRater.shouldShow()) {
            AppRater rater = new AppRater(this, 0);
            rater.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        OverlayImageView.setFreeable(false, TAG);
        setSlideState(SlideshowDisplayState.PREVENT);
        unregisterEvents();
        markActivityVisible(false);
        if (galleryFrag != null) {
            galleryFrag.cancelMultiSelect("EFHome.onPause()");
            curPos = galleryFrag.getFirstVisibleItemPos();
            curOffset = galleryFrag.getFirstVisibleListChildOffset();
        }

        // Only one branch runs; the add-title tooltip takes precedence when both fields are set.
        if (myToolTipViewAddEventTitle != null) {
            removeToolTip();
            updateSharedPrefAppGuidance(true);
        } else if (myToolTipViewSelectEvent != null) {
            removeToolTipTemporarily();
        }
        unregisterUpdates();
    }

    /**
     * Scroll position carried between pause, stop, state saving and the next reload. Each apply
     * zeroes it so it is used once.
     */
    int curPos = 0, curOffset = 0;

    @Override
    protected void onResume() {
        super.onResume();

        if (galleryFrag != null) {
            ListView lv = null;
            // The fragment may not have created its list yet, and getListView then throws
            // IllegalStateException. The loop retries up to 10 times with a 100 ms sleep after
            // each failure, so it waits at most about one second.
            for (long i = 0; i < 10; i++) {
                try {
                    lv = galleryFrag.getListView();
                    if (lv != null) {
                        break;
                    }
                } catch (IllegalStateException ise) {
                    Log.e(TAG, "ListView not created yet");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {

                    }
                }
            }
            if (lv != null) {
                final ViewTreeObserver vto = lv.getViewTreeObserver();
                // After the first layout pass, overlay images are made freeable again, and the
                // listener removes itself if the observer is still alive.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        OverlayImageView.setFreeable(true, TAG);
                        if (vto.isAlive()) {
                            vto.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
            // A fragment template other than 1 always forces a background reload.
            if (galleryFrag.getTemplateId() != 1) {
                // This might be overkill.
                mBackgroundSync = true;
            }
        }

        if (!SyveRioAndroidConstants.CONFLICT_APP_CHECKED && mAppInstalled.handleAppInstalled()) {
            SyveRioAndroidConstants.CONFLICT_APP_CHECKED = true;
        }
        markActivityVisible(true);
        registerEvents();

        // refresh of gallery in onSyncNotify..() could cause SignUpAd to
        // disappear without this
        HomeEventModel hem = galleryFrag.getSmartEventModel();
        int numEventItems = 0;
        if (hem != null && hem.getEventList() != null) {
            numEventItems = hem.getEventList().size();
        }
        String TAG1 = "onResume() - checking to see if SignUpAd needed. numEvents=";
        Log.d(TAG, TAG1 + numEventItems);
        // Sync callbacks while hidden can rebuild the list without the sign-up ad, so it is
        // appended again for unregistered users on a non-empty type-1 list.
        if (shouldShowSignUpAd(mServerCheckRunnable) && numEventItems > 0) {
            if ((SyveRioAndroid.unregistered) && (hem.getEventListType() == 1)) {
                appendSignUpAdItem(hem.getEventList(), this);
            }
        }

        // Multiselect puts the slideshow in ASK state, and normal browsing puts it in SHOW.
        boolean multiselect = MultiSelectInfo.getInstance().isMultiSelect();
        if (multiselect) {
            setSlideState(SlideshowDisplayState.ASK);
        } else {
            setSlideState(SlideshowDisplayState.SHOW);
        }

        // Returning from a share target drops the selection used for that share.
        if (mUserStartedShareApp) {
            galleryFrag.cancelMultiSelect("EFHomeActivity.onResume()");
            mUserStartedShareApp = false;
        }

        String TAG2 = "onResume() isSingleGalleryPiggyBack = ";
        Log.d(TAG, TAG2 + isSingleGalleryPiggyBack);

        if (isSingleGalleryPiggyBack) {
            return;
        }

        ActionBar abar = this.getActionBar();
        // Re-selects this screen in the spinner, since onNavigationItemSelected may have moved it
        // to another entry before that entry's activity opened.
        if (abar != null && abar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST && abar.getNavigationItemCount() > 0) {
            abar.setSelectedNavigationItem(this.mCurrentNavPosition);
        }

        // mRegistered is already true here because registerEvents ran above, so an album name
        // received through request 83 is created now, once. An empty name is skipped.
        if (mRegistered && isAlbumCreated) {
            isAlbumCreated = false;
            String createAlbumName = albumCreateIntent.getStringExtra("createAlbumName");
            if (createAlbumName.length() > 0) {
                createAlbum(createAlbumName);
            }
        }
        String TAG3 = "mBackgroundSync?=";
        Log.d(TAG, TAG3 + mBackgroundSync);
        if (refreshOptionsMenu) {
            invalidateOptionsMenu();
            refreshOptionsMenu = false;
        }
        // A deferred sync is handled by one full reload, then a redraw and a scroll back to the
        // saved position.
        if (mBackgroundSync) {
            mBackgroundSync = false;
            updateAllEvents("onResume()");
            setFragmentDirty(HOME_PAGE_INDEX);
            refreshIfNeeded();
            if (curPos != 0 || curOffset != 0) {
                galleryFrag.scrollToListPosition(curPos, curOffset, "onResume refresh");
                curPos = curOffset = 0;
            }
        } else {
            activityCreated = false;
        }

        // Registered users with a finished boot may still owe a verification; it is scheduled one
        // minute out and the flag is cleared so it runs once.
        if (!unregistered() && SyveRioAndroid.finishedBoot) {
            if (SyveRioAndroid.verifyAccount) {
                validateHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ValidateAccount accountValidation = new ValidateAccount(new ResponseCallback());
                    }
                }, DateUtils.MINUTE_IN_MILLIS);
                SyveRioAndroid.verifyAccount = false;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (curPos != 0 || curOffset != 0) {
            saveCurrentPositionToPrefs();
        }

    }

    @Override
    protected void onDestroy() {

        if (SyveRioAndroid.mixPanel != null) {
            SyveRioAndroid.mixPanel.flush();
        }

        super.onDestroy();

        if (galleryFrag != null) {
            galleryFrag.getListAdapter();
            HomeEventModel hem = galleryFrag.getSmartEventModel();
            if (hem != null) {
                hem.closeModel();
            }
            galleryFrag = null;
        }

        unregisterSyncEvents(this);
    }

    @Override
    public void notifyMultiselectModeChange(boolean enabled) {
        String TAG1 = "notifyMultiselectModeChange multiSelect?=";
        Log.d(TAG, TAG1 + enabled);

        setSlideState(enabled ? SlideshowDisplayState.ASK : SlideshowDisplayState.SHOW);

        ActionBar ab = getActionBar();

        if (ab == null) {
            return;
        }
        if (enabled) {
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

    /**
     * Returns true only when a camera or video filter was active; the model is reset only when
     * updateModel is true. The finally block always hides the status bar and clears the saved
     * scroll position, even when no filter was set.
     */
    private boolean clearCameraFilter(boolean updateModel) {
        try {
            if (cameraNameFilter == null) {
                return false;
            }
            cameraNameFilter = null;
            filterColumn = null;
            if (updateModel) {
                galleryFrag.getSmartEventModel().setFilter(null, null);

            }
            return true;
        } finally {
            if (statusBarText != null) {
                statusBarText.setVisibility(View.GONE);
            }
            clearCurrentPosition();
        }
    }

    /**
     * True means Back was used to drop a filter and reload the list, so the key is consumed.
     */
    protected boolean onBackClearFilter() {
        if (clearCameraFilter(true)) {
            updateAllEvents("Back event");
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String TAG1 = "*onKeyDown keyCode=";
        Log.d(TAG, TAG1 + keyCode);

        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && galleryFrag != null) {
            if (galleryFrag.onKeyDown(keyCode, event)) {
                JSONObject params = new JSONObject();
                try {
                    params.put("type", "back");
                } catch (JSONException je) {

                }
                SyveRioAndroid.mixPanel.track("nav", params);
                return result;
            }
            if (onBackClearFilter()) {
                return result;
            }
        }

        if (galleryFrag == null || !galleryFrag.onKeyDown(keyCode, event)) {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed = super.dispatchKeyEvent(event);
        if (!consumed && galleryFrag != null && galleryFrag.dispatchKeyEvent(event)) {
            consumed = true;
        }
        return consumed;
    }

    /**
     * Handles the account check. Codes 1, 6, 8 and 401 deauthorize and route to login; 6 first
     * shows the expiry toast. Success stores the next verification time and starts push/pull
     * updates. A null response is ignored.
     */
    private class ResponseCallback implements ValidateAccount.ResponseCallback {

        @Override
        public void onResponse(ISyveRioApiResponse response) {
            if (response != null) {
                if (response.hasError()) {
                    Intent loginIntent = new Intent(EFHomeActivity.this, LoginActivity.class);
                    loginIntent.putExtra("show_login_only", true);

                    switch (response.getError().getErrorCode()) {
                    case 1:
                        onDeauthorized(true, loginIntent);
                        break;
                    // Case 6 shows the toast and then falls into 8 and 401, so all three end in
                    // onDeauthorized.
                    case 6:
                        Toast.makeText(SyveRioAndroid.mContext, getString(R.string.loginExpired), Toast.LENGTH_LONG).show();
                        // Fall through
                    case 8:
                    case 401:
                        onDeauthorized(true, loginIntent);
                        break;
                    default:
                        break;
                    }

                    String TAG1 = "Validate account error: ";
                    Log.d(TAG, TAG1 + response.getError().getErrorMessage() + response.getError().getErrorCode());
                } else {
                    SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = prefs.edit();
                    // Stores now plus one day, e.g. now + 86,400,000 ms, under "last_verified";
                    // commit writes it before verifyAccount is cleared.
                    ed.putLong("last_verified", System.currentTimeMillis() + (24 * DateUtils.HOUR_IN_MILLIS));
                    ed.commit();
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
     * Background job that creates a share link for the checked files and copies it to the
     * clipboard. objs[0] must be the album service and objs[1] the List<Long> of file ids. The
     * progress dialog ipd is dismissed when the job finishes.
     */
    private class GetLinkTask extends AsyncTask<Object, Void, ShareUrl> {
        List<Long> fileIds;
        List<MediaItem> trueIds;
        long start;

        @Override
        protected ShareUrl doInBackground(Object... objs) {
            IAlbumService albumService = (IAlbumService) objs[0];
            fileIds = (List<Long>) objs[1];
            trueIds = new ArrayList<>(fileIds.size());

            start = SyveRioAndroidUtils.perfStart();
            MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
            long setId = -1;
            boolean isSameSet = true;
            String setName = null;

            // Each id is mapped to a media item, and ids that cannot be mapped are dropped. While
            // every file so far sits in the same set, that set's name is kept for the link.
            for (Long id : fileIds) {

                // The set lookup stops after the first file found in a different set.
                if (isSameSet) {
                    List<MediaSet> setList = mediaLib.getMediaSets(id, 1, 0);
                    if (setList.size() > 0) {
                        MediaSet ms = setList.get(0);
                        if (setId == -1) {
                            setId = ms.getId();
                            setName = ms.getName();
                        } else {
                            if (setId != ms.getId()) {
                                isSameSet = false; // then we don't attach the setName.
                            }
                        }
                    }
                }
                MediaItem item;
                // An id at or above 2000000000 is used as it is. A lower id is read, then re-read
                // through its signature, and kept only if that yields an item whose id is at least
                // 2000000000.
                if (id < 2000000000L) {
                    item = mediaLib.getMediaItem(id);
                    if (item == null) {
                        continue;
                    }
                    if (item.getId() < 2000000000L) {
                        item = mediaLib.getMediaItem(item.getSignature());
                        if (item.getId() < 2000000000L) {
                            String TAG1 = "Couldn't find sync'd media item: ";
                            Log.d(TAG, TAG1 + item.getId() + " " + item.getSignature());
                            continue;
                        }
                    }
                } else {
                    item = mediaLib.getMediaItem(id);
                    if (item == null) {
                        continue;
                    }
                }
                trueIds.add(item);
            }
            // Sort the items before requesting the link.
            List<MediaItem> list = SyveRioAndroidUtils.sortMediaList(trueIds);
            // fileIds is rebuilt in sorted order from the kept items, so the link request and the
            // tracked count both use only resolvable files.
            fileIds = new ArrayList<>(list.size());
            for (MediaItem item : list) {
                fileIds.add(item.getId());
            }

            return albumService.getLink(fileIds, setName, null, null);
        }

        @Override
        protected void onPostExecute(ShareUrl shareUrl) {
            long end = SyveRioAndroidUtils.perfStop(start, "GetLinkTask");
            if (ipd != null) {
                ipd.dismissNow();
                ipd = null;
            }

            if (!shareUrl.hasError()) {
                ClipboardManager clipboard = (ClipboardManager) SyveRioAndroid.mContext.getSystemService(Context.CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText("syverio Share", shareUrl.getUrl());
                clipboard.setPrimaryClip(clip);
                // copy the album url.
                String TAG1 = "Get link: ";
                Log.d(TAG, TAG1 + shareUrl.getUrl());
                String s = getResources().getString(R.string.copyClipboard);
                SyveRioToast toast = new SyveRioToast(EFHomeActivity.this);
                toast.setText(s);
                toast.show();

                if (galleryFrag != null) {
                    galleryFrag.cancelMultiSelect("GetLinkTask.onPostExecute");
                }
                JSONObject params = new JSONObject();
                try {
                    params.put("duration", end);
                    params.put("from", "from photos");
                } catch (JSONException je) {
                }
                SyveRioAndroid.mixPanel.trackMediaShare("copy link", fileIds.size(), params);
            } else {
                String TAG2 = "Get link to adhoc share failed: ";
                Log.e(TAG, TAG2 + shareUrl.getError().getErrorCode() + ", " + shareUrl.getError().getErrorMessage());
                String s = getResources().getString(R.string.copyLinkFailed);
                SyveRioToast toast = new SyveRioToast(EFHomeActivity.this);
                toast.setText(s);
                toast.show();
                JSONObject params = new JSONObject();
                try {
                    params.put("duration", end);
                    params.put("count", 1);
                    params.put("type", "error");
                    String msg = shareUrl.getError().getErrorMessage();
                    if (msg != null) {
                        params.put("msg", msg);
                    }
                    params.put("code", shareUrl.getError().getErrorCode());
                } catch (JSONException je) {
                }
                SyveRioAndroid.mixPanel.track("media share error", params);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        String TAG1 = "onOptionsItemSelected itemId=";
        Log.d(TAG, TAG1 + itemId);

        JSONObject navParams = new JSONObject();
        try {
            switch (itemId) {
            // Up is tracked but otherwise does nothing here.
            case android.R.id.home:
            {
                navParams.put("type", "up");
                return true;
            }
            case R.id.action_share_provider:
            {
                // Fetch Uris for the SHARE intent
                if (galleryFrag != null) {
                    TiledListAdapter galAdapter = (TiledListAdapter) galleryFrag.getListAdapter();
                    List<Long> listOfFileIds = galAdapter.getCheckedImagesFileIdList();
                    // Looks up the framework's action_bar_container view by name so the share page
                    // can be anchored to the action bar.
                    int viewResId = getResources().getIdentifier("action_bar_container", "id", "android");
                    View v = findViewById(viewResId);
                    if (v != null && _menu != null) {
                        toSharePage(listOfFileIds, v, SyveRioAndroid.getMediaLibrary(), getSpecialActions(_menu));
                    }
                }
                return true;
            }

            case R.id.action_print: {
                if (galleryFrag != null) {
                    TiledListAdapter galAdapter = (TiledListAdapter) galleryFrag.getListAdapter();
                    if (galAdapter != null) {
                        List<Long> listOfFileIds = galAdapter.getCheckedImagesFileIdList();
                        setupPrinting(this);
                        gotoPrinting(this, listOfFileIds);
                    }
                }
                break;
            }

            // On label screens the items are removed without a prompt; elsewhere a trash
            // confirmation comes first.
            case R.id.action_delete_multiple:
            case R.id.action_remove_multiple:
                if (mCurrActivitySetType == MediaSet.SETS_TYPE_LABELS) {
                    doDelete();
                } else {
                    deleteMultipleRequest();
                }
                return true;

            case R.id.action_settings:
                showSettings();
                navParams.put("type", "settings");
                return true;

            // setMultiSelect(true) returns the new state, which is passed to the fragment, and the
            // menu is rebuilt for multiselect.
            case R.id.action_select:
                galleryFrag.onMultiselectModeChange(MultiSelectInfo.getInstance().setMultiSelect(true));
                invalidateOptionsMenu();
                return true;

            case R.id.action_menu_add_album:
                galleryFrag.addAlbumSelectedItems();
                return true;

            case R.id.action_menu_label:
                galleryFrag.tagSelectedItems();
                return true;

            case R.id.action_menu_nowifi_warning:
                super.askEnableWiFi(mMenuRefreshHandler);
                break;

            case R.id.action_menu_noloc_warning:
                super.askEnableLoc(null);
                break;

            // Toggles the camera control bar. A visible bar is hidden at once, which also resumes
            // card transfer. Otherwise the connected device is matched to a camera API, and if one
            // exists card transfer pauses and a CameraBarController takes over the bar.
            case R.id.action_menu_camera_connected:
                if (cameraControlBar.getVisibility() == View.VISIBLE) {
                    validateHandler.removeCallbacks(hideCameraBarTask);
                    validateHandler.postDelayed(hideCameraBarTask, 1);
                    break;
                }

                WifiInfo info = ConnectivityTask.getConnectedWifiDevice(this);

                if (info == null) {
                    break;
                }
                CameraType camera = CameraTransfer.determineCameraType(info.getSSID(), info.getBSSID());
                if (camera == null) {
                    break;
                }

                CameraApi api = null;
                Integer cameraMake = camera.cameraMake();
                Integer cameraModel = camera.cameraModel();
                switch (cameraMake) {
                case CameraNames.CAMERA_MAKE_RICOH:
                    if (cameraModel.intValue() == CameraNames.CAMERA_MODEL_THETA_S) {
                        api = new RicohApi();
                    }
                    break;
                case CameraNames.CAMERA_MAKE_GOPRO:
                    switch (cameraModel) {
                    case CameraNames.CAMERA_MODEL_HERO4:
                    case CameraNames.CAMERA_MODEL_HERO5:
                        api = new GoproApi();
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }

                if (api == null) {
                    String TAG2 = "No control for this camera: ";
                    Log.d(TAG, TAG2 + camera.toString());
                    break;
                }

                // Any pending auto-hide is cancelled so it cannot hide the bar that is about to
                // open.
                validateHandler.removeCallbacks(hideCameraBarTask);
                CameraTransfer.pauseOperation();

                cameraController = new CameraBarController(this, cameraControlBar, api, info.getBSSID(), camera);
                cameraControlBar.setVisibility(View.VISIBLE);
                transferProgress.setVisibility(View.GONE);
                break;

            case R.id.action_filter:
                onMediaFilter(0);
                return true;

            case R.id.action_video_filter:
                onVideoFilter();
                return true;

            case R.id.action_smartview:
                onSmartViewSelect();
                return true;

            // The import confirmation is shown and "import all" is tracked.
            case R.id.action_import_all:
                importAll();
                navParams.put("type", "import all");
                return true;

            case R.id.action_sync:
                syncUpdates();
                return true;

            case R.id.action_rotate_left:
                rotatePhotos(true);
                navParams.put("type", "rotate left");
                return true;

            case R.id.action_rotate_right:
                rotatePhotos(false);
                navParams.put("type", "rotate right");
                return true;

            case R.id.action_beta_info:
                Intent help = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.photoapp.example/hc/"));
                startActivity(help);
                return true;

            default:
                break;
            }

        } catch (JSONException je) {
            je.printStackTrace();
        } finally {
            if (navParams.length() > 0) {
                SyveRioAndroid.mixPanel.track("nav", navParams);
            }
        }
        return false;
    }

    /**
     * Fetches the printing helper on first use and keeps it for later calls.
     */
    private synchronized void setupPrinting(Activity activity) {
        if (gootenPrinting == null) {
            gootenPrinting = GootenPrinting.getInstance(SyveRioAndroid.mContext);
        }
    }

    /**
     * Starts printing for the given ids; null or empty input does nothing. Logged-in users print
     * from server URLs, and an IllegalArgumentException from idsToUrls or an empty result shows a
     * toast. Other users print from URIs copied to the share directory.
     */
    private void gotoPrinting(Activity activity, List<Long> fileIds) {
        if (fileIds != null && fileIds.size() != 0) {
            FileSummary fileSummary = new FileSummary();
            ArrayList<String> urls;

            if (SyveRioAndroid.isLoggedIn()) {

                try {
                    urls = idsToUrls(fileIds, SyveRioAndroid.getMediaLibrary(), fileSummary);
                    int noofUrls = 0;
                    for (String u : urls) {
                        Log.d(TAG, "url(" + noofUrls + "): " + u);
                        noofUrls++;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.orignalNotAvailableOnServer), Toast.LENGTH_LONG).show();
                    return;
                }

                if (urls.size() == 0) {
                    Log.e(TAG, "No valid uris");
                    Toast.makeText(this, getString(R.string.allOriginalsNotAvailable), Toast.LENGTH_LONG).show();
                } else {
                    for (String s : urls) {
                        Log.d(TAG, "uri: " + s);
                    }
                    gootenPrinting.doPrint(activity, activity.getComponentName().getClassName(), SyveRioAndroid.getMediaLibrary(), fileIds, urls,
                            Arrays.asList((PhotoSource) new PhonePhotoSource()));
                }
            } else {
                ArrayList<Uri> uris = urisToShareDir(fileIds, SyveRioAndroid.getMediaLibrary(), fileSummary);

                if (uris == null || uris.size() == 0) {
                    Log.e(TAG, "No valid urls");
                } else {
                    List<String> urlStrings = new ArrayList<>(uris.size());
                    int noofUris = 0;
                    for (Uri u : uris) {
                        urlStrings.add(u.toString());
                        Log.d(TAG, "url(" + noofUris + "): " + u.toString());
                        noofUris++;
                    }
                    gootenPrinting.doPrint(activity, activity.getComponentName().getClassName(), SyveRioAndroid.getMediaLibrary(), fileIds, urlStrings,
                            Arrays.asList((PhotoSource) new PhonePhotoSource()));
                }
            }
        }
    }

    protected void onShareClick(View view) {

    }

    /**
     * Main-thread handler used by done() to dismiss the wait dialog from whatever thread the
     * import ends on.
     */
    Handler dismissHandler = new Handler();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 6:
            goToFragment();
            break;

        case 86:
            if (resultCode == RESULT_OK) {
                if (galleryFrag != null) {
                    galleryFrag.cancelMultiSelect("ADHOC_SHARE_ACTIVITY");
                }
            }
            break;

        case 98: {
                invalidateOptionsMenu();
            }
            break;

        case 83:
            if (data != null) {
                albumCreateIntent = data;
                isAlbumCreated = true;
            }
            break;

        case 82: {
                TagDialogView tDialogView = new TagDialogView(this, "photos");
                tDialogView.handleDialogMultipleItems(listOfFileIds);
                if (resultCode == RESULT_OK && data != null) {
                    // let's retain what has been said!
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String voiceInput = result.get(0);
                    tDialogView.updateAutoCompleteFromVoice(voiceInput);
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    public TLongList callbackCall(TLongList fileIds) {
        listOfFileIds = fileIds;
        return null;
    }

    /**
     * Set ids at or above 2000000 count as remote, the same threshold onSyncNotifyNewSet applies.
     */
    private boolean isRemoteSet(long setId) {
        return setId >= 2000000L;
    }

    /**
     * Creates a set of type 2 with the given name, with start and end both set to the current
     * local time in seconds. ModelException is logged, and no toast or tracking follows.
     */
    private void createAlbum(String newAlName) {
        MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
        try {
            // Adds the zone's current UTC offset to the UTC time before dividing. With an offset
            // of 7,200,000 ms, 1,000,000,000,000 ms becomes 1,000,007,200 seconds.
            long timeInSecs = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) + System.currentTimeMillis()) / 1000;
            mediaLib.createMediaSet(2, timeInSecs, timeInSecs, newAlName);
            Toast.makeText(this, String.format(getResources().getString(R.string.newAlbumCreated), newAlName), Toast.LENGTH_SHORT).show();

            SyveRioAndroid.mixPanel.trackAlbumCreate("from photos", null, null);
        } catch (ModelException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the connectivity warning items. The camera item is hidden every time and stored in
     * cameraControl. Without wireless devices both warnings are hidden. From API 23, a disabled
     * location shows only the location warning. Otherwise the Wi-Fi warning shows when Wi-Fi is
     * off, was not just turned on by the user, and multiselect is off.
     */
    private void setAlertMenuItems(Menu menu) {
        MenuItem warning = menu.findItem(R.id.action_menu_nowifi_warning);
        MenuItem loc_warning = menu.findItem(R.id.action_menu_noloc_warning);
        cameraControl = menu.findItem(R.id.action_menu_camera_connected);
        if (cameraControl != null) {
            cameraControl.setVisible(false);
        }
        if (warning == null || loc_warning == null) {
            Log.w(TAG, "No wifi warning menu..");
            return;
        }

        if (!SyveRioAndroid.hasWirelessDevices) {
            warning.setVisible(false);
            loc_warning.setVisible(false);
            return;
        }

        boolean isLocEnabled = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isLocEnabled = SyveRioAndroidUtils.isLocationEnabled(this);
        }

        if (!isLocEnabled) {
            String TAG1 = "isLocEnabled = ";
            Log.d(TAG, TAG1 + isLocEnabled);
            loc_warning.setVisible(true);
            warning.setVisible(false);

        } else {
            boolean multiSelectEnabled = MultiSelectInfo.getInstance().isMultiSelect();
            boolean isWiFiEnabled = isMyWifiEnabled();
            String TAG2 = "multiSelectEnabled = ";
            Log.d(TAG, TAG2 + multiSelectEnabled);

            String TAG3 = "isWifiEnabled = ";
            Log.d(TAG, TAG3 + isWiFiEnabled);

            String TAG4 = "setAlertMenuItems() isWifiEnabled=";
            Log.d(TAG, TAG4 + isWiFiEnabled);

            loc_warning.setVisible(false);

            // Once the warning is hidden, wifiTurnedOnByUser is reset, so the suppression lasts
            // one menu pass.
            if (!wifiTurnedOnByUser && !isWiFiEnabled && !multiSelectEnabled) {
                warning.setVisible(true);
            } else {
                warning.setVisible(false);
                wifiTurnedOnByUser = false;
            }
        }
    }

    /**
     * Creates a share link for the checked items on the thread-pool executor and shows a progress
     * dialog with a 2000 ms value. Expired accounts get the expiry dialog, and unregistered users
     * get the sign-up offer; both also lose the selection.
     */
    public void copyShareSelectedItems(String fromScreen) {
        if (galleryFrag == null) {
            return;
        }
        boolean isRegistered = !SyveRioAndroid.unregistered && SyveRioAndroid.isLoginUser();
        if (isRegistered) {
            if (SyveRioAndroid.isExpired()) {
                SyveRioCloudExpiredDialog mSyveRioCloudExpiredDialog = new SyveRioCloudExpiredDialog(this, 0);
                mSyveRioCloudExpiredDialog.show();
                if (galleryFrag != null) {
                    galleryFrag.cancelMultiSelect("copyShareSelectedItems");
                }
            } else {
                GalleryTiledListAdapter tiledListAdapter = galleryFrag.getTiledListAdapter();
                List<Long> listOfFileIds = tiledListAdapter.getCheckedImagesFileIdList();
                SyveRioAndroid app = (SyveRioAndroid) getApplication();
                GetLinkTask task = new GetLinkTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getApiService().getAlbumService(), listOfFileIds);
                FragmentManager fm = getFragmentManager();
                String title = getResources().getString(R.string.copyLinkDialogTitle);
                String message = getResources().getString(R.string.copyLinkDialogMessage);
                ipd = IndeterminateProgressDialog.show(fm, title, message, 2000L, TAG);
            }
        } else {
            JSONObject params = new JSONObject();
            try {
                params.put("Offer", fromScreen);
                params.put("type", fromScreen);
            } catch (JSONException je) {
            }
            SyveRioAndroid.mixPanel.track("service signup offer", params);
            if (!SyveRioAndroid.isTablet()) {
                Intent intentInterstitial = new Intent(this, NonOobeSignUpActivity.class);
                startActivity(intentInterstitial);
            } else {
                FragmentManager fm = getFragmentManager();
                InterstitialTabletDialog interstitialTabletDialog = new InterstitialTabletDialog();
                interstitialTabletDialog.setSource(TAG);
                interstitialTabletDialog.show(fm, "interstitial tablet dialog");
            }
            if (galleryFrag != null) {
                galleryFrag.cancelMultiSelect("copyShareSelectedItems");
            }
        }
    }

    /**
     * Handler that calls refreshIfNeeded when a message arrives, if the weakly referenced activity
     * still exists.
     */
    public static class RefreshHandler extends Handler {
        Runnable r;
        WeakReference<EFHomeActivity> refAct;

        public RefreshHandler(EFHomeActivity act) {
            refAct = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            EFHomeActivity act = refAct.get();
            if (act != null) {
                act.refreshIfNeeded();
            }
        }
    }

    /**
     * Switches the fragment and the activity to the empty screen for the set type carried in
     * msg.what, then rebuilds the menu so items that need content are hidden.
     */
    public static class EmptyScreenHandler extends Handler {
        Runnable r;
        WeakReference<EFHomeActivity> refAct;

        public EmptyScreenHandler(EFHomeActivity act) {
            refAct = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            EFHomeActivity act = refAct.get();
            if (act != null) {
                int setType = msg.what;
                act.galleryFrag.showEmptyScreen(setType, true);
                act.setEmptyScreen(true);
                String TAG1 = "showEmptyScreen with setType=";
                Log.d(act.TAG, TAG1 + setType + " isEmptyScreen=" + act.isEmptyScreen());

                // in order for the tile list view to update without requiring parent
                // screen to be exited and re-entered.
                act.invalidateOptionsMenu();
            }
        }
    }

    /**
     * msg.obj must be a BaseAdapter; it is notified on the handler's thread when the message is
     * delivered.
     */
    public static class NotifyHandler extends Handler {
        Runnable r;
        WeakReference<EFHomeActivity> refAct;

        public NotifyHandler(EFHomeActivity act) {
            refAct = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            EFHomeActivity act = refAct.get();
            if (act != null) {
                BaseAdapter adapter = (BaseAdapter) msg.obj;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds the options menu when the message is delivered; used as the completion handler for
     * the Wi-Fi enable prompt.
     */
    public static class RefreshMenuHandler extends Handler {
        Runnable r;
        WeakReference<EFHomeActivity> refAct;

        public RefreshMenuHandler(EFHomeActivity act) {
            refAct = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            EFHomeActivity act = refAct.get();
            if (act != null) {
                act.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Builds the two extra share-page actions: the in-app email share and copy link. The result is
     * null when the default locale equals Locale.CHINA or the share icon is turned off.
     */
    protected ActionItem[] getSpecialActions(Menu menu) {
        ActionItem[] specialActions = null;

        if (!Locale.getDefault().equals(Locale.CHINA)) {

            ActionItem create = new ActionItem();
            create.icon = getResources().getDrawable(R.mipmap.app_icon);
            create.title = getResources().getString(R.string.syverioShare);
            create.listener = new QuickAction.OnClickListener() {
                @Override
                public void onClick(View view, ActionItem item) {
                    adhocEmailShare("from photos");
                }
            };

            ActionItem copyLink = new ActionItem();
            IconDrawable id = new IconDrawable(this, Iconify.IconValue.linkCopyIcon).colorRes(this, R.color.black).actionBarSize();

            copyLink.icon = id;
            copyLink.title = getResources().getString(R.string.createLink);
            copyLink.listener = new QuickAction.OnClickListener() {
                @Override
                public void onClick(View view, ActionItem item) {
                    copyShareSelectedItems("from photos", galleryFrag);
                }
            };

            if (showShareIcon) {
                specialActions = new ActionItem[] { create, copyLink };
            }
        }

        return specialActions;
    }

    /**
     * True when the current model has an event item for the id. It assumes galleryFrag and its
     * model are present.
     */
    private boolean findSetInHomeEventModel(long setId) {
        boolean result = false;
        HomeEventModel hem = galleryFrag.getSmartEventModel();
        EventItem eventItem = hem.getEventItemForId(setId);

        if (eventItem != null) {
            result = true;
            String TAG1 = "findSetInHomeEventModel found setId:";
            Log.d(TAG, TAG1 + setId);
        }
        return result;
    }

    /**
     * Tracks the trash count, remembers the first visible row for refreshIfNeeded, and deletes the
     * checked items for the model's list type.
     */
    private void doDelete() {
        SyveRioAndroid.mixPanel.trackTrashItems("from photos", galleryFrag.getNumCheckedImages(), null);

        mGalleryRestorePos = galleryFrag.getFirstVisibleItemPos();
        HomeEventModel hem = galleryFrag.getSmartEventModel();
        galleryFrag.deleteSelectedItems(hem.getEventListType());
        String TAG1 = "deletedSelectedItem first visible restorePos = ";
        Log.d(TAG, TAG1 + mGalleryRestorePos);
    }

    /**
     * Confirmation callback for deleteMultipleRequest; only the positive button acts.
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
     * Returns true only when there is a network connection and the device is not on the card's
     * network. The card case shows the no-network dialog in mode 2, and the disconnected case
     * shows it in mode 1.
     */
    private boolean isNetworkAvailable() {
        boolean result = false;
        NetworkStatusDialog mNetworkStatus = new NetworkStatusDialog(this);
        boolean isConnectedToMobiCard = mNetworkStatus.isDeviceConnectedToMobicard();
        boolean isNetworkConnected = mNetworkStatus.isNetworkConnected();
        if (isConnectedToMobiCard) {
            mNetworkStatus.handleNoNetworkDialog(2);
        } else if (!isNetworkConnected) {
            mNetworkStatus.handleNoNetworkDialog(1);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Set when a sync callback arrives while the screen is hidden, or when a Trash navigation may
     * leave data stale. onResume clears it and does one full reload.
     */
    private boolean mBackgroundSync = false;

    /**
     * If the filtered library query returns at least one set, the transfer wizard is marked done
     * in memory and in preferences. A later onCreate then skips this check.
     */
    private void getOutFromOOBETrap() {
        MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
        if (mediaLib != null) {
            List<MediaSet> albumList = mediaLib.getFilteredSets(1, 0, 10, 0, null);
            String TAG1 = "setList.size : ";
            Log.d(TAG, TAG1 + albumList.size());
            if (albumList.size() > 0) {
                SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
                SyveRioAndroid.transferWizState = true;
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("com.syverio.android.mobi.transferWizState", true);
                edit.commit();
            }
        }
    }

    /**
     * Rotates the checked images with a TransformHelper, showing a progress dialog with a 60,000
     * ms timeout. A missing fragment, adapter or selection only logs.
     */
    protected void rotatePhotos(boolean rotateLeft) {
        if (galleryFrag == null) {
            Log.e(TAG, "gallery frag not ready");
            return;
        }
        TiledListAdapter galAdapter = (TiledListAdapter) galleryFrag.getListAdapter();
        if (galAdapter == null) {
            Log.e(TAG, "galAdapter null");
            return;
        }

        List<Long> listOfFileIds = galAdapter.getCheckedImagesFileIdList();
        if (listOfFileIds == null || listOfFileIds.size() == 0) {
            Log.e(TAG, "List of file ids invalid");
        } else {
            FragmentManager fm = getFragmentManager();
            String title = getResources().getString(R.string.rotatingPhotos);
            // The dialog opens with "1 of N" before any file is done; RotateListener then shows
            // the completed count.
            String msg = String.format(getResources().getString(R.string.rotatingXofN), 1, listOfFileIds.size());
            ipd = IndeterminateProgressDialog.show(fm, title, msg, 60 * 1000L, TAG);

            TransformHelper th = new TransformHelper(SyveRioAndroid.mContext);
            th.setFiles(listOfFileIds);
            th.setTransformListener(new RotateListener(0, listOfFileIds.size()));
            th.setTransform(rotateLeft ? TransformHelper.TransformType.TRANSFORM_ROTATE_LEFT : TransformHelper.TransformType.TRANSFORM_ROTATE_RIGHT, null);
            th.start();
        }
    }

    /**
     * Counts finished rotations for the progress message. Errors raise errorCount and show a toast
     * by code. Completion or cancellation dismisses the dialog, and completion also refreshes the
     * gallery and leaves multiselect.
     */
    class RotateListener implements TransformHelper.TransformListener {
        int count = 0;
        int errorCount;
        int max;

        public RotateListener(int start, int max) {
            count = start;
            this.max = max;
        }

        @Override
        public void onTransformComplete(MediaItem item, boolean copy) {
            count += 1;
            EFHomeActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (EFHomeActivity.this.ipd != null && EFHomeActivity.this.ipd.getDialog() != null) {
                        String msg = String.format(getResources().getString(R.string.rotatingXofN), count, max);
                        ipd.setMessage(msg);
                    }
                }
            });
        }

        @Override
        public void onTransformError(MediaItem item, final int error) {
            errorCount += 1;
            EFHomeActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (EFHomeActivity.this.ipd != null) {
                        String msg = String.format(getResources().getString(R.string.rotatingXofN), count, max);
                        ipd.setMessage(msg);
                    }
                    // Error -1 shows the "online to edit" toast, -2 and -3 the edit error, 0
                    // nothing, and any other code the generic edit error.
                    switch (error) {
                    case -1:
                        Toast.makeText(SyveRioAndroid.mContext, getString(R.string.onlineToEdit), Toast.LENGTH_LONG).show();
                        break;
                    case -2:
                    case -3:
                        Toast.makeText(SyveRioAndroid.mContext, getString(R.string.editError), Toast.LENGTH_LONG).show();
                        break;
                    case 0:
                        break;
                    default:
                        Toast.makeText(SyveRioAndroid.mContext, getString(R.string.editGenError), Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            });
        }

        @Override
        public void onCanceled(String reason) {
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

            EFHomeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setFragmentDirty(HOME_PAGE_INDEX);
                    refreshIfNeeded();

                    boolean multiSelectMode;
                    multiSelectMode = MultiSelectInfo.getInstance().setMultiSelect(false);
                    if (galleryFrag != null) {
                        galleryFrag.onMultiselectModeChange(multiSelectMode);
                        invalidateOptionsMenu();
                    }
                }
            });
        }
    }

    /**
     * Runs 100 ms later so the list has laid out. It shows at most one guidance tooltip on the
     * first row: add-title until that one is done, then select-event when the list has more than
     * one row. A first row whose top is more than 10 px down only logs.
     */
    private void ShowInAppGuidance() {
        this.mLayoutHandler.postDelayed(new Runnable() {
            public void run() {
                if (galleryFrag != null) {
                    if (!galleryFrag.isDetached() && !galleryFrag.isRemoving() && !galleryFrag.isInLayout()) {
                        try {

                            ListView listViewGallery = galleryFrag.getListView();

                            if (listViewGallery != null) {
                                int pos = listViewGallery.getFirstVisiblePosition();
                                // The index works out to 0, the first attached child of the list.
                                View v = listViewGallery.getChildAt(pos - listViewGallery.getFirstVisiblePosition());
                                if (v != null) {
                                    if (v.getTop() > 10) {
                                        String vTop = " vTop: " + v.getTop();
                                        Log.d(TAG, vTop);
                                    } else if (!SyveRioAndroid.inAppGuidanceAddEventName) {
                                        View eventItemView = listViewGallery.getChildAt(0);
                                        if (eventItemView != null) {
                                            eventItemView.requestLayout();
                                            eventItemView.invalidate();
                                            if (eventItemView.getVisibility() == View.VISIBLE) {
                                                EFHomeActivity.this.showInAppGuidanceAddEventTitle(eventItemView);
                                            }
                                        }
                                    } else if (!SyveRioAndroid.inAppGuidanceSelectEvent) {
                                        // The select-event tooltip waits until the add-title step
                                        // is recorded and the list has more than one row.
                                        if (listViewGallery.getCount() > 1 && SyveRioAndroid.inAppGuidanceAddEventName) {
                                            View eventItemView = listViewGallery.getChildAt(0);
                                            if (eventItemView != null) {
                                                eventItemView.requestLayout();
                                                eventItemView.invalidate();
                                                if (eventItemView.getVisibility() == View.VISIBLE) {
                                                    EFHomeActivity.this.showInAppGuidanceSelectEvent(eventItemView);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Trying to get content view before creation");
                        }
                    } else {
                        if (galleryFrag != null) {
                            String mTop = "isDetached: " + galleryFrag.isDetached() + " isRemoving: " + galleryFrag.isRemoving();
                            Log.d(TAG, mTop);
                        }
                    }
                }
            }
        }, 100);
    }

    // Shows the "add event title" tooltip on the first event item.
    private void showInAppGuidanceAddEventTitle(View eventItemView) {
        if (SyveRioAndroid.enableInAppGuidance) {
            TextView titleDateView = (TextView) eventItemView.findViewById(R.id.tvFlowBlockDate);
            // The tooltip is attached to the row's date view and shown only while the step is not
            // done and no add-title tooltip is already up. Its click reaches onToolTipViewClicked.
            if (!SyveRioAndroid.inAppGuidanceAddEventName && titleDateView != null && myToolTipViewAddEventTitle == null) {

                // Initialize the tooltip
                ToolTipRelativeLayout mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);

                if (mToolTipFrameLayout != null) {
                    final ToolTip toolTip = new ToolTip()
                            .withText(getResources().getString(R.string.inAppGuidanceAddEventTitle))
                            .withColor(getResources().getColor(R.color.mh_app_guidance_blue))
                            .withAnimationType(ToolTip.AnimationType.FROM_TOP);

                    myToolTipViewAddEventTitle = mToolTipFrameLayout.showToolTipForView(toolTip, titleDateView);

                    myToolTipViewAddEventTitle.setOnToolTipViewClickedListener(EFHomeActivity.this);
                }
            }
        }
    }

    /**
     * Shows the select-event tooltip on the row's title block. While the ten-day pause is still
     * running it returns. Once the stored date has passed, the pause flag is cleared and the
     * tooltip may show.
     */
    private void showInAppGuidanceSelectEvent(View eventItemView) {
        if (SyveRioAndroid.enableInAppGuidance) {

            if (SyveRioAndroid.inAppGuidanceDisableTemp) {
                SharedPreferences prefs = getSharedPreferences("syverio", Context.MODE_PRIVATE);
                long dataL = prefs.getLong("com.syverio.android.mobi.APP_GUIDANCE_TEMPORARY_DATE", 0);
                long curTimeInMillis = System.currentTimeMillis();

                if (dataL > curTimeInMillis) {
                    return;
                } else {
                    SyveRioAndroid.inAppGuidanceDisableTemp = false;
                }
            }

            RelativeLayout titleBlock = (RelativeLayout) eventItemView.findViewById(R.id.titleBlock);
            if (!SyveRioAndroid.inAppGuidanceSelectEvent && titleBlock != null && myToolTipViewSelectEvent == null) {

                // Initialize the tooltip
                ToolTipRelativeLayout mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
                if (mToolTipFrameLayout != null) {
                    final ToolTip toolTip = new ToolTip()
                            .withText(getResources().getString(R.string.inAppGuidanceSelectEvent))
                            .withColor(getResources().getColor(R.color.mh_app_guidance_blue))
                            .withAnimationType(ToolTip.AnimationType.FROM_TOP);

                    myToolTipViewSelectEvent = mToolTipFrameLayout.showToolTipForView(toolTip, titleBlock);
                    myToolTipViewSelectEvent.setOnToolTipViewClickedListener(EFHomeActivity.this);
                }
            }
        }
    }

    /**
     * true records the add-event-name step and false the select-event step. Each preference is
     * written only while its in-memory flag is still false, so repeat calls do not write again.
     */
    private void updateSharedPrefAppGuidance(boolean bSharedPrefKey) {
        if (!SyveRioAndroid.inAppGuidanceAddEventName && bSharedPrefKey) {
            SharedPreferences prefs = getSharedPreferences("syverio", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("com.syverio.android.mobi.APP_GUIDANCE_ADD_EVENT_NAME", true);
            edit.commit();
            SyveRioAndroid.inAppGuidanceAddEventName = true;
        }
        if (!SyveRioAndroid.inAppGuidanceSelectEvent && !bSharedPrefKey) {
            SharedPreferences prefs = getSharedPreferences("syverio", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("com.syverio.android.mobi.APP_GUIDANCE_SELECT_EVENT", true);
            edit.commit();
            SyveRioAndroid.inAppGuidanceSelectEvent = true;
        }
    }

    /**
     * Removes whichever tooltips are on screen and clears their fields, which is what the rest of
     * the class checks.
     */
    private void removeToolTip() {
        if (myToolTipViewAddEventTitle != null) {
            myToolTipViewAddEventTitle.remove();
            myToolTipViewAddEventTitle = null;
        }
        if (myToolTipViewSelectEvent != null) {
            myToolTipViewSelectEvent.remove();
            myToolTipViewSelectEvent = null;
        }
    }

    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        if (myToolTipViewAddEventTitle == toolTipView) {
            myToolTipViewAddEventTitle = null;
            updateSharedPrefAppGuidance(true);
        } else if (myToolTipViewSelectEvent == toolTipView) {
            myToolTipViewSelectEvent = null;
            updateSharedPrefAppGuidance(false);
        }
    }

    /**
     * CameraProfileListener callbacks; none of them does anything on this screen.
     */
    @Override
    public void onClose() {

    }

    @Override
    public void onAdd(JSONObject newProfile) {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onProfileUpdated(JSONObject updatedProfile) {

    }

    @Override
    public void onError(int errorCode, String errMsg) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (myToolTipViewAddEventTitle != null) {
            removeToolTip();
            updateSharedPrefAppGuidance(true);
        } else if (myToolTipViewSelectEvent != null) {
            removeToolTipTemporarily();
        }

    }

    /**
     * Runs at most once while the pause is active. It removes the tooltips, stores the flag and
     * the end time, and sets inAppGuidanceDisableTemp so showInAppGuidanceSelectEvent waits until
     * then.
     */
    private void removeToolTipTemporarily() {
        // Store time and flag for delayed removal and inappguidance temporarily off.
        if (SyveRioAndroid.inAppGuidanceDisableTemp == false) {
            removeToolTip();
            // 1000 × 60 × 60 × 24 × 10 = 864,000,000 ms, which fits in an int before it is added
            // to the long time.
            long timeAfterTenDays = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 10); // set next reminder after 10 days
            String timeAfter10Days = "timAfterTenDays : " + timeAfterTenDays;
            Log.d(TAG, timeAfter10Days);

            SharedPreferences prefs = getSharedPreferences("syverio", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("com.syverio.android.mobi.APP_GUIDANCE_TEMPORARY", true);
            edit.putLong("com.syverio.android.mobi.APP_GUIDANCE_TEMPORARY_DATE", timeAfterTenDays);
            edit.commit();
            SyveRioAndroid.inAppGuidanceDisableTemp = true;
        }

    }

    @Override
    public void onReceiverServiceStart() {
        super.onReceiverServiceStart();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vgTransferProgress != null) {
                    transferProgress.setProgress(0);
                    transferName.setText("");
                }
            }
        });
    }

    @Override
    public void onReceiverServiceStop() {
        super.onReceiverServiceStop();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vgTransferProgress != null) {
                    vgTransferProgress.setVisibility(View.INVISIBLE);
                    transferProgress.setProgress(0);
                    transferName.setText("");
                }
                invalidateOptionsMenu();
                validateHandler.removeCallbacks(hideCameraBarTask);
                validateHandler.postDelayed(hideCameraBarTask, 1);
            }
        });
    }

    @Override
    public void onReceiverServiceStartUpload(final RxUploadInfo rxInfo) {
        super.onReceiverServiceStartUpload(rxInfo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vgTransferProgress != null) {
                    vgTransferProgress.setVisibility(View.VISIBLE);
                    transferProgress.setProgress(0);
                    if (rxInfo.getFileName() != null) {
                        transferName.setText(rxInfo.getFileName());
                    }
                }
            }
        });
    }

    @Override
    public void onReceiverServiceStartBody(final RxUploadInfo rxInfo) {
        super.onReceiverServiceStartBody(rxInfo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vgTransferProgress != null) {
                    transferProgress.setProgress(rxInfo.getPercent());
                    if (rxInfo.getFileName() != null) {
                        transferName.setText(rxInfo.getFileName());
                    }
                }
            }
        });
    }

    @Override
    public void onReceiverServiceProgressUpload(final RxUploadInfo rxInfo) {
        super.onReceiverServiceProgressUpload(rxInfo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vgTransferProgress != null) {
                    String TAG1 = "progress upload: ";
                    Log.d(TAG, TAG1 + rxInfo.isComplete() + " " + rxInfo.getPercent());
                    vgTransferProgress.setVisibility(View.VISIBLE);
                    if (rxInfo.isComplete()) {
                        transferProgress.setProgress(100);
                    } else {
                        transferProgress.setProgress(rxInfo.getPercent());
                    }
                    if (rxInfo.getFileName() != null) {
                        transferName.setText(rxInfo.getFileName());
                    }
                }
            }
        });
    }

    @Override
    public void onReceiverServiceInterruptedUpload(final RxUploadInfo rxInfo) {
        super.onReceiverServiceInterruptedUpload(rxInfo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vgTransferProgress != null) {
                    transferProgress.setProgress(0);
                    transferName.setText("");
                }
            }
        });
    }

    @Override
    public void onReceiverServiceFinishUpload(final RxUploadInfo rxInfo) {
        super.onReceiverServiceFinishUpload(rxInfo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vgTransferProgress != null) {
                    transferProgress.setProgress(100);
                    if (rxInfo.getFileName() != null) {
                        rxInfo.getFileName();
                    }
                    transferName.setText(rxInfo.getFileName() + "(" + rxInfo.getFileSize() + ")");
                }
            }
        });
    }

    @Override
    public void onReceiverServiceError() {
        super.onReceiverServiceError();

    }

    @Override
    public void onReceiverServiceUploadSessionComplete() {
        super.onReceiverServiceUploadSessionComplete();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vgTransferProgress != null) {
                    vgTransferProgress.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onCardDisconnected() {
        super.onCardDisconnected();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();

                if (vgTransferProgress != null) {
                    vgTransferProgress.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * Checks in the background whether the device's image store holds at least one image. On true,
     * the post-sign-up import dialog is shown once if asked for; otherwise a limited import
     * starts.
     */
    class CheckIfImagesPresentInMediaLibrary extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // The sort clause carries "LIMIT 1", so at most the newest image by date taken is
            // returned.
            StringBuilder b = new StringBuilder(200);
            b.append(MediaStore.Images.Media.DATE_TAKEN);
            b.append(" DESC ");
            b.append(" LIMIT 1");
            Cursor dateCursor = null;
            boolean mediaExist = false;
            try {
                dateCursor = SyveRioAndroid.mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shortImageProj, null, null, b.toString());
                // Zero rows means no images. A null cursor, or an exception from the query, also
                // leaves the result false.
                if (dateCursor != null && dateCursor.getCount() <= 0) {
                    mediaExist = false;
                    return mediaExist;
                }

                if (dateCursor != null) {
                    mediaExist = true;
                    return mediaExist;
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (dateCursor != null) {
                    dateCursor.close();
                }
            }
            return mediaExist;
        }

        @Override
        protected void onPostExecute(Boolean isImportEverything) {
            if (isImportEverything) {
                if (SyveRioAndroid.signupImportAll && mIsRunning) {
                    SyveRioAndroid.signupImportAll = false;
                    ImportAllDialogAfterSignUp importAllDialogAfterSignUp = new ImportAllDialogAfterSignUp(EFHomeActivity.this);
                    importAllDialogAfterSignUp.showDialog();
                } else {
                    importMedia(1000, 7, 365);
                }

            }
        }
    }

}
