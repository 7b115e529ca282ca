/*
 * Shows one media set, the trash or the videos set, in a tiled gallery fragment, and lets the user
 * switch screens through the action bar's list navigation. The intent's set type and set id choose
 * the set. onResume hands the matching single event item to the fragment, and sync callbacks reset
 * and refresh it. Menu items are shown or hidden from the multi-select state, the selection count,
 * the item count and whether the trash is shown, and the menu actions delete, restore, share or
 * empty the trash. Emptying runs in a background task that reports progress into a dialog,
 * requests a sync and waits for onSyncStop before posting an empty-screen message through a
 * weak-reference handler.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ShareActionProvider;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.SyveRioUploadEventProcessor;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.IndeterminateProgressDialog;
import com.syverio.android.mobi.activities.fragments.MultiSelectInfo;
import com.syverio.android.mobi.activities.fragments.TiledGalleryFragment;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.tileviewer.GalleryTiledListAdapter;
import com.syverio.android.mobi.tileviewer.HomeEventModel;
import com.syverio.android.mobi.tileviewer.TiledListAdapter;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import fi.bralanor.api.json.JsonSyveRioService;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.commons.media.EmptyTrashListener;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gallery of the trash or videos set, switched through the action bar spinner navigation.
 */
public class TrashAndVideosViewActivity extends BaseMediaViewActivity implements ActionBar.OnNavigationListener {
    /**
     * Log tag, also passed to the upload event processor and to the progress dialog.
     */
    private final String TAG = "TrashAndVideosView";


    /**
     * Created in goToFragment, so it is null while onCreate sets up navigation; most callbacks
     * check it before use.
     */
    private TiledGalleryFragment galFrag;
    /**
     * Read from the SET_ID extra in goToFragment, which gives -1 when the extra is missing; sync
     * callbacks compare incoming set ids against it.
     */
    private long mSetId = 0;
    /**
     * Read from the SET_TYPE extra in goToFragment, which gives -1 when the extra is missing; it
     * is also the message code for the empty-screen handler.
     */
    private int mSetType = 0;
    /**
     * Static, so every instance of this activity shares it, and the one that most recently ran
     * goToFragment decides it; menu preparation reads it.
     */
    private static boolean isTrashView = false;
    /**
     * Intent extra keys written by onTrashSelected and onVideosSelected and read by goToFragment.
     */
    public static final String SET_TYPE = "set_type";
    public static final String SET_ID = "set_id";

    /**
     * Cleared by setupShareActionProvider when the fragment cannot build a share intent, which
     * keeps the share item hidden in onPrepareOptionsMenu.
     */
    private boolean showShareIcon = true;

    private SpinnerAdapter mSpinnerAdapter;
    /**
     * Index of this screen in default_action_list; onNavigationItemSelected ignores a selection of
     * this same index, and notifyMultiselectModeChange reselects it.
     */
    protected int mCurrentNavPosition = -1;
    protected NavType navType = NavType.NAV_NONE;
    /**
     * Volatile because onSyncStop sets it on the callback thread while EmptyTrashTask polls it on
     * a background thread.
     */
    protected volatile boolean waitForSync = false;
    protected SyveRioUploadEventProcessor mUploadEventProcessor;
    /**
     * Set by emptyTrash and cleared by onPostExecute; the progress callbacks check it for null
     * because they may run before it is set or after it is cleared.
     */
    IndeterminateProgressDialog ipd;

    protected enum NavType {
        NAV_LIST,
        NAV_NONE;
    }

    /**
     * Stays false until changeGallerySingleEvent hands the set to the fragment, so onResume
     * retries on every resume until that succeeds.
     */
    private boolean mIsAdapterInit = false;
    private EventItem mSingleEventItem = null;

    /**
     * Receives the message posted by EmptyTrashTask.onPostExecute after a successful empty.
     */
    private Handler mEmptyScreenHandler = new TrashAndVideosViewActivity.EmptyScreenHandler(this);

    public static final String IDP_TAG = "trash_frag_dialog";

    /**
     * Inflates the layout, reads the set type and id from the intent, and places a new gallery
     * fragment in the homefrag container; it must run before anything that uses galFrag.
     */
    public void goToFragment() {
        setContentView(R.layout.ef_homeactivity);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Intent intent = getIntent();
        mSetType = intent.getIntExtra(SET_TYPE, -1);
        mSetId = intent.getLongExtra(SET_ID, -1L);
        String logMsg = "goToFragment() galleryType=" + mSetType + " mSetId=" + mSetId;

        // The fragment is always created with template id -1 here.
        int templateId = -1;
        galFrag = TiledGalleryFragment.newInstance(templateId);
        ft.replace(R.id.homefrag, galFrag);
        ft.commit();

        // Set type 6 is the trash
        if (mSetType == MediaSet.SETS_TYPE_TRASH) {
            // Only the trash set type turns on trash mode; any other type, including a missing
            // extra (-1), turns it off.
            isTrashView = true;
        } else {
            isTrashView = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // List navigation mode has to be active before the spinner callbacks are registered.
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The screen index comes from the launching intent and falls back to 0 when there are
            // no extras.
            mCurrentNavPosition = extras.getInt("app_screen_selection", 0);
        }
        else {
            mCurrentNavPosition = 0;
        }
        String logMsg = "Starting screen: " + mCurrentNavPosition;

        mSpinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.default_action_list,
                android.R.layout.simple_spinner_dropdown_item);
        getActionBar().setListNavigationCallbacks(mSpinnerAdapter, this);
        // Selecting the current index may report it back to onNavigationItemSelected; that call is
        // ignored because the index matches mCurrentNavPosition and galFrag is still null.
        getActionBar().setSelectedNavigationItem(mCurrentNavPosition);
        getActionBar().setDisplayShowTitleEnabled(false);

        getActionBar().setBackgroundDrawable(new ColorDrawable(SyveRioAndroid.mContext.getResources().getColor(R.color.titleBarColor)));

        // goToFragment runs after navigation setup, so galFrag only exists from here on.
        navType = NavType.NAV_LIST;
        goToFragment();

        // 12 is 8 | 4, so registerSyncEvents turns on both set events and card events.
        registerSyncEvents(this, 12);

        setSlideState(SlideshowDisplayState.SHOW);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterSyncEvents(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // galFrag may be null if onPause comes before goToFragment has finished.
        if (galFrag != null) {
            // If leaving the page then cancel an in-progress multiselect.
            galFrag.cancelMultiSelect("TrashAndVideoViewActivity.onPause");
        }
        // Stops the slideshow option while the activity is not in front; onResume sets it again.
        setSlideState(SlideshowDisplayState.PREVENT);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The single event item is looked up lazily, so a lookup that fails leaves mIsAdapterInit
        // false and the next resume tries again.
        if (!mIsAdapterInit) {
            String logMsg = "goToFragment() setType=" + mSetType + " setId=" + mSetId;
            // mSetId may still be 0 or -1 here; the result is only used when non-null.
            mSingleEventItem = HomeEventModel.getSingleEventItem(mSetId, null);
            if (mSingleEventItem != null) {
                String logMsg1 = "mSingleEventItem = " + mSingleEventItem.toStringDbg();
                changeGallerySingleEvent(mSingleEventItem, true);
            }
            else {
                Log.e(TAG, "Null eventItem!");
            }
        }

        // The flag is set by mShareTargetSelectListener before the share app starts, so this
        // branch runs when the user comes back from it.
        if (mUserStartedShareApp) {
            // If we are returning from usage of share app, then disable multi-select.
            galFrag.cancelMultiSelect("TrashAndVideoViewActivity.onResume");
            mUserStartedShareApp = false;
        }

        // The slideshow state follows multi-select: ASK while selecting, SHOW otherwise, the same
        // rule setMultiSelectActionBarTitle applies.
        boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
        if (isMultiSelect) {
            setSlideState(SlideshowDisplayState.ASK);
        }
        else {
            setSlideState(SlideshowDisplayState.SHOW);
        }
    }

    /**
     * Wraps one event in a one-element list and loads it into the fragment as a single-event
     * gallery. It does nothing when the fragment is missing, the item is null or its event id is
     * not positive, and it only marks the adapter as set up when the fragment's event model
     * exists.
     */
    private void changeGallerySingleEvent(EventItem eventItem, boolean withRefresh) {
        if (galFrag != null && eventItem != null && eventItem.getEventId() > 0 )  {
            String logMsg = "changeGallerySingleEvent: event = " + eventItem.toStringDbg();
            List<EventItem> listOfEvents = new ArrayList<EventItem>();
            listOfEvents.add(eventItem);

            // Marks the item for refresh before the fragment receives it, so the gallery reloads
            // its content.
            eventItem.setRefresh(true);
            boolean isSingleEvent = true;
            HomeEventModel hem = galFrag.getSmartEventModel();
            if (hem != null) {
                hem.setEventList(listOfEvents);
                // Offset 0 and isSingleEvent true make the fragment show only this set, starting
                // at its first position.
                galFrag.setGallerySets(listOfEvents, withRefresh, 0, isSingleEvent);
                mIsAdapterInit = true;
            }
        }
    }

    /**
     * Callback method from ActionBar.OnNavigationListener
     *
     * @param pos
     *            position of the selected item in the navigation list
     */
    @Override
    public boolean onNavigationItemSelected(int pos, long itemId) {
        // Matches the selected label against the resource strings for each screen. Timeline only
        // finishes this activity, while Albums and Tags open their own screens and finish. Videos
        // and Trash restart this activity with the matching set type. Each handled choice records
        // a nav event.
        boolean result = false;

        String[] strings = getResources().getStringArray(R.array.default_action_list);

        // Out-of-range positions, a repeat of the current position and calls made before the
        // fragment exists are all ignored and return false.
        if (pos >= strings.length || pos == mCurrentNavPosition || galFrag == null) {
            /**
             * In case of tab/spinner action bar, onNavigationItemSelected will
             * call again in some case, where clicked position will be same as
             * older position. If position is same nothing will be changed
             */
            return result;
        }

        HomeEventModel hem = galFrag.getSmartEventModel();
        if (hem != null) {
            hem.getEventListType();

            JSONObject navParams = new JSONObject();
            try {

                // In the Timeline branch the type is stored after finish() and before return; the
                // finally block still runs, so an "events" nav event is tracked.
                if (strings[pos].equals(getResources().getString(R.string.Timeline))) {
                    finish();
                    navParams.put("type", "events");
                    return result;
                } else if (strings[pos].equals(getResources().getString(R.string.Albums))) {
                    navParams.put("type", "albums");
                    Intent albumIntent = new Intent(getApplicationContext(), AlbumListActivity.class);
                    albumIntent.putExtra("app_screen_selection", pos);
                    startActivity(albumIntent);
                    // finish() after startActivity removes this screen from the back stack, so
                    // Back does not come back to it.
                    finish();
                } else if (strings[pos].equals(getResources().getString(R.string.Tags))) {
                    navParams.put("type", "tags");
                    onTagSelected(pos);
                    finish();
                } else if (strings[pos].equals(getResources().getString(R.string.Videos))) {
                    // onVideosSelected starts a new instance of this activity and finishes this
                    // one.
                    onVideosSelected(pos);
                    navParams.put("type", "videos");
                } else if (strings[pos].equals(getResources().getString(R.string.Trash))) {
                    onTrashSelected(pos);
                    navParams.put("type", "trash");
                }

            }
            catch (JSONException je) {
                je.printStackTrace();
            }
            finally {
                // Tracks only when a branch stored a type, so a label that matches no branch sends
                // nothing.
                if (navParams.length() > 0) {
                    SyveRioAndroid.mixPanel.track("nav", navParams);
                }
            }

            // The menu is rebuilt even when the activity is finishing; result true means the
            // selection was handled.
            invalidateOptionsMenu();
            result = true;
        }
        return result;
    }


    /**
     * Set when the user picks a share target and cleared in onResume after multi-select is
     * cancelled.
     */
    private boolean mUserStartedShareApp = false;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflation, share provider setup and the first visibility pass all happen in
        // createOptionsMenu.
        createOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The shared MultiSelectInfo singleton holds the selection mode, so menu state follows
        // whatever the fragment last set there.
        boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();

        // Show share icon only when multi-select and when there is something to share.
        MenuItem shareMenuItem = menu.findItem(R.id.action_share_provider);
        if (shareMenuItem != null) {
            // No share option in the trash view
            if (showShareIcon && (!isTrashView)) {
                // Outside trash mode, with a share intent available, the share item is visible
                // exactly while multi-select is on.
                shareMenuItem.setVisible(isMultiSelect);
            }
            else {
                shareMenuItem.setVisible(false);
            }
        }

        ActionBar actionBar = getActionBar();
        // The title is refreshed on every menu preparation, so invalidateOptionsMenu also updates
        // the selection count in the title.
        setMultiSelectActionBarTitle(isMultiSelect, mSetType);
        return true;
    }

    private void createOptionsMenu(Menu menu) {

        // Inflates the shared menu, attaches the share provider, then sets the starting visibility
        // of each item.
        getMenuInflater().inflate(R.menu.trash_and_videos_gallery_page, menu);

        // Share action provider
        MenuItem shareMenuItem = menu.findItem(R.id.action_share_provider);
        if (shareMenuItem != null) {
            setupShareActionProvider(shareMenuItem);
        }
        else {
            Log.e(TAG, "ShareActionProvider MenuItem is NULL!");
        }

        controlMultiselectActionMenu(menu);
    }

    /**
     * Add Share Action Provider.
     */
    private ShareActionProvider setupShareActionProvider(MenuItem shareMenuItem) {

        // A new provider is made on each menu creation and stored in the inherited field that
        // updateShareIntent uses.
        mShareActionProvider = new BaseMediaViewActivity.MyShareActionProvider(this);
        shareMenuItem.setActionProvider(mShareActionProvider);
        mShareActionProvider.setOnShareTargetSelectedListener(mShareTargetSelectListener);

        if (mShareActionProvider == null) {
            Log.e(TAG, "ShareActionProvider NOT found from menu.");
        }
        else {
            // The share intent is built from the fragment's current selection; when none can be
            // built, showShareIcon turns false and the share item stays hidden.
            Intent intent = galFrag.createShareIntent();
            if (intent != null) {
                mShareActionProvider.setShareIntent(intent);
                showShareIcon = true;
            }
            else {
                showShareIcon = false;
            }
        }

        return mShareActionProvider;
    }

    protected void controlMultiselectActionMenu(Menu menu) {
        // Item count of the shown set; 0 when no event item has been loaded yet, which hides
        // Select and Empty Trash.
        int mediaCount = (mSingleEventItem == null) ? 0 : mSingleEventItem.getCount();
        String logMsg = "mediaCount = " + mediaCount;

        boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
        String logMsg1 = "controlMultiselectActionMenu isMultiSelect?=" + isMultiSelect;

        final MenuItem menuItemSelect = menu.findItem(R.id.action_select);
        if (menuItemSelect != null) {
            // If using Font icon, then set color explicitly.
            menuItemSelect.setIcon(new IconDrawable(this, Iconify.IconValue.selectSolidIcon)
                    .colorRes(this, R.color.white)
                    .actionBarSize());
        }

        final MenuItem menuItemRemoveMulti = menu.findItem(R.id.action_remove_multiple);
        final MenuItem menuItemRestore = menu.findItem(R.id.action_menu_restore);
        final MenuItem menuItemSettings = menu.findItem(R.id.action_settings);
        final MenuItem menuItemHelp = menu.findItem(R.id.action_beta_info);

        final MenuItem menuItemEmptyTrash = menu.findItem(R.id.action_menu_empty_trash);
        if (menuItemEmptyTrash != null) {
            menuItemEmptyTrash.setVisible(false);
        }

        if (menuItemRestore != null) {
            menuItemRestore.setVisible(false);
        }
        final MenuItem menuItemMultiShare = menu.findItem(R.id.action_share_provider);

        // Only make visible if there media inside the list and not currently in multi-select mode.
        menuItemSelect.setVisible(!isMultiSelect && mediaCount > 0);

        // Make multi-edit visible only when are more then zero items selected in multi-select mode
        int numSelected = 0;
        if (galFrag != null) {
            GalleryTiledListAdapter galTiledListAdapter = galFrag.getTiledListAdapter();
            // Counts the images checked in the fragment's tiled adapter; this stays 0 when there
            // is no fragment.
            numSelected = galTiledListAdapter.getCheckedImages().size();
        }
        // enable is true only with at least one item selected in multi-select mode; for example,
        // multi-select with 0 checked leaves it false.
        boolean enable = (isMultiSelect && numSelected != 0);

        // Empty Trash appears only in trash mode, when no selection is active and the set has
        // items; for example, a trash of 5 items with nothing selected shows it.
        if (!enable && isTrashView) {
            if (menuItemEmptyTrash != null) {
                if (mediaCount > 0) {
                    menuItemEmptyTrash.setVisible(true);
                }
            }
        }

        // In trash mode with items selected, Restore takes the place of Remove; elsewhere Remove
        // is visible exactly when enable is true.
        if (enable && isTrashView && menuItemRestore != null) {
            if (menuItemRestore != null) {
                menuItemRestore.setVisible(true);
            }
            menuItemRemoveMulti.setVisible(false);
        }
        else {
            menuItemRemoveMulti.setVisible(enable);
        }

        // Settings and Help are always hidden in trash mode, and outside it they are hidden only
        // while items are selected.
        if (isTrashView) {
            menuItemSettings.setVisible(false);
            menuItemHelp.setVisible(false);
        }
        else {
            if (enable) {
                menuItemSettings.setVisible(false);
                menuItemHelp.setVisible(false);
            }
        }

    }

    /**
     * Builds the action bar title from the selection count while in multi-select mode and clears
     * it otherwise. The title is only visible once notifyMultiselectModeChange has turned title
     * display on.
     */
    public void setMultiSelectActionBarTitle(boolean multiselectMode, int setType) {
        ActionTitleHelper titleHelper = ActionTitleHelper.getInstance();

        String title = null;
        // Outside multi-select the title stays null, and the call below clears the title.
        if (multiselectMode) {
            if (galFrag == null) {
                return;
            }

            // With 3 images checked, the N-selected template is formatted with 3; with 0 checked,
            // the select-items prompt is used.
            int numSelected = galFrag.getNumCheckedImages();
            if (numSelected == 0) {
                title = titleHelper.getTitle(ActionTitleHelper.AB_TITLE_SELECT_ITEMS);
            }
            else {
                title = titleHelper.getTitle(ActionTitleHelper.AB_TITLE_N_SELECTED);
                title = String.format(title, numSelected);
            }

        }

        // The slideshow state is set even when multiselectMode is false and the earlier return was
        // not reached.
        setSlideState(multiselectMode ? SlideshowDisplayState.ASK : SlideshowDisplayState.SHOW);

        String logMsg = "setMultiSelectActionBarTitle() multiSelect?=" + multiselectMode + " title = " + title;

        getActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true, so all items, even unknown ones, are reported as handled.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings: {
                showSettings();
                break;
            }

            case R.id.action_select: {
                // setMultiSelect(true) stores the mode in the singleton, and its result is passed
                // to the fragment; the menu rebuild then hides Select and shows the selection
                // items.
                galFrag.onMultiselectModeChange(MultiSelectInfo.getInstance().setMultiSelect(true));
                invalidateOptionsMenu();
                break;
            }

            case R.id.action_share_provider: {
                updateShareIntent(item);
                break;
            }

            case R.id.action_remove_multiple: {
                // The count is read before deletion, so the tracked number is the number of items
                // selected for removal.
                SyveRioAndroid.mixPanel.trackTrashItems("from videos", galFrag.getNumCheckedImages(), null);
                HomeEventModel hem = galFrag.getSmartEventModel();
                galFrag.deleteSelectedItems(7);
                String logMsg = "deletedSelectedItem() done eventListType = " + hem.getEventListType();
                break;
            }

            case R.id.action_menu_restore: {
                SyveRioAndroid.mixPanel.trackTrashRestore("in trash", galFrag.getNumCheckedImages(), null);
                // The number of restored items is only used for the log string.
                int numRestored = galFrag.restoreSelectedItems();
                String logMsg = "photos restored : " + numRestored;
                break;
            }

            case R.id.action_menu_empty_trash: {
                String msg = getResources().getString(R.string.emptyTrashAsk);
                // Nothing is emptied here; the dialog's OK button calls emptyTrash through
                // mConfirmRemoveHandler.
                confirmationMessageBox(msg);

                break;
            }

            case R.id.action_beta_info: {
                // Go to the support page

                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://help.vendor.example/hc/" + SyveRioAndroidUtils.getLocaleForWebUrl()));
                // The support page address ends with a locale taken from SyveRioAndroidUtils.
                startActivity(browserIntent);

                break;
            }
            default: {
                break;
            }
        }

        return true;
    }

    @Override
    public void onSyncNotifySetUpdated(final long setId, final String sig) {
        // Reacts to updates of this activity's set, and also when the set id is 0, which this code
        // treats as matching every set.
        if (setId == mSetId || setId == 0L) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String logMsg = "onSyncNotifySetUpdated() setId=" + setId;

                    // Fragment and adapter work goes onto the UI thread because Android views may
                    // only be changed there.
                    if (galFrag != null) {
                        galFrag.resetSingleGalleryMediaManager(mSingleEventItem);
                        int itemCount = (mSingleEventItem == null) ? 0 : mSingleEventItem.getCount();
                        String logMsg1 = "SingleEventItem #items = " + itemCount;
                        if (itemCount == 0) {
                            String logMsg2 = "no items for setType:" + mSetType + " showEmptyScreen() for it.";
                        }
                        // If returns 0 then show empty screen for given set type
                        galFrag.showEmptyScreen(mSetType, itemCount == 0 ? true : false);

                        // After the fragment's media manager is reset, the adapter is told to
                        // redraw so the tiles show the new contents.
                        TiledListAdapter galAdapter = (TiledListAdapter) galFrag.getListAdapter();
                        if (galAdapter != null) {
                            galAdapter.notifyDataSetChanged();
                        }
                    }

                }

            });
        }

    }

    /**
     * Our own special handler to dealing with message queue.  Created as static
     * Handler so that it does not cause memory leaks
     */
    private static class EmptyScreenHandler extends Handler {
        /**
         * Holds the activity weakly so that queued messages do not keep a destroyed activity in
         * memory; messages that arrive after collection are dropped.
         */
        private final WeakReference<TrashAndVideosViewActivity> mActivity;

        EmptyScreenHandler(TrashAndVideosViewActivity activity) {
            mActivity = new WeakReference<TrashAndVideosViewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null result means the activity has been collected, so the message is ignored.
            TrashAndVideosViewActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleEmptyScreenMessage(msg);
            }
        }
    }

    /**
     * Reads the set type from what and the item count from arg1; the message from onPostExecute
     * never sets arg1, so it is 0 and the empty screen is shown.
     */
    private void handleEmptyScreenMessage(Message msg) {
        int setType = msg.what;
        int numItems = msg.arg1;
        boolean showEmpty = (numItems == 0) ? true : false;
        String logMsg = "showEmptyScreen with setType=" + setType + " showEmpty=" + showEmpty;
        galFrag.showEmptyScreen(setType, showEmpty);
    }

    @Override
    public void onSyncNotifySetDeleted(final long setId, final String sig) {
        String logMsg = "onSyncNotifySetDeleted() setId=" + setId;
    }

    @Override
    public void onSyncNotifyNewSet(final long setId, final String sig) {
        String logMsg = "onSyncNotifyNewSet() setId=" + setId;
    }

    @Override
    public void onSyncStop() {
       // The flag is set before the base class handles the stop, so the polling loop in
       // EmptyTrashTask can end early.
       waitForSync = true;
       super.onSyncStop();
    }


    /**
     * Shows the empty-trash confirmation with a delete-originals checkbox. The checkbox starts
     * from the stored preference, and each change is written back at once, so the flag is current
     * when OK calls emptyTrash.
     */
    protected void confirmationMessageBox(String msg) {
        View checkBoxView = View.inflate(this, R.layout.checkbox_delete_originals, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        final SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        // The stored preference is copied into the shared constant that emptyTrash later passes to
        // the task; it defaults to false when not yet stored.
        SyveRioAndroidConstants.DELETE_ORIGINALS_TRASH_VIEW = prefs.getBoolean("delete_originals", false);
        checkBox.setChecked(SyveRioAndroidConstants.DELETE_ORIGINALS_TRASH_VIEW);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SyveRioAndroidConstants.DELETE_ORIGINALS_TRASH_VIEW = isChecked;
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("delete_originals", SyveRioAndroidConstants.DELETE_ORIGINALS_TRASH_VIEW);
                // commit() writes synchronously, so the value is stored before the dialog can be
                // closed.
                edit.commit();
            }
        });
        checkBox.setText(getResources().getString(R.string.prefDeleteOrig_title));

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

        dlgAlert.setTitle(null);
        dlgAlert.setMessage(msg);
        dlgAlert.setView(checkBoxView);

        String okMsg = getResources().getString(R.string.ok);
        String cancelMsg = getResources().getString(R.string.cancel);

        // Both buttons share one listener, which tells them apart by the which argument.
        dlgAlert.setPositiveButton(okMsg, mConfirmRemoveHandler);
        dlgAlert.setNegativeButton(cancelMsg, mConfirmRemoveHandler);
        dlgAlert.show();
    }

    /**
     * Dismisses the dialog, then empties the trash on the positive button; every other button,
     * including negative, only records a cancel event.
     */
    DialogInterface.OnClickListener mConfirmRemoveHandler = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            String logMsg = "onClick which=" + which;
            dialog.dismiss();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                emptyTrash();
            }
            else {
                SyveRioAndroid.mixPanel.track("Empty Trash Canceled", null);
            }
        }

    };

    /**
     * Points the share provider at a fresh intent for the current selection, or hides the item
     * when no provider or intent is available.
     */
    protected void updateShareIntent(MenuItem menuItem) {
        Intent shareIntent = galFrag.createShareIntent();
        if (mShareActionProvider != null && shareIntent != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
        else {
            menuItem.setVisible(false);
        }
    }

    /**
     * Wraps an adapter so that notifyDataSetChanged can be posted to the UI thread.
     */
    class NotifyAdapterRunnable implements Runnable {
        private BaseAdapter mAdapter;

        public NotifyAdapterRunnable(BaseAdapter mAdapter) {
            this.mAdapter = mAdapter;
        }

        @Override
        public void run() {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Safe to call from any thread, since the notify step is posted with runOnUiThread.
     */
    protected void notifyDataSetChangedForAdapter(BaseAdapter adapter) {
        NotifyAdapterRunnable runnable = new NotifyAdapterRunnable(adapter);
        runOnUiThread(runnable);
    }

    /**
     * Runs when the user picks a share target, before the target app starts.
     */
    protected ShareActionProvider.OnShareTargetSelectedListener mShareTargetSelectListener = new ShareActionProvider.OnShareTargetSelectedListener() {

        @Override
        public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
            String logMsg = "intent = " + intent.toString();

            // Tells onResume to cancel multi-select when the user returns from the share app.
            mUserStartedShareApp = true;

            // Copy the checked files to the share directory
            if (galFrag != null) {
                TiledListAdapter galAdapter = (TiledListAdapter) galFrag.getListAdapter();

                if (galAdapter != null) {
                    List<Long> listOfFileIds = galAdapter.getCheckedImagesFileIdList();
                    // The checked file ids are copied into the share directory so the target app
                    // can read them; the same list's size is tracked.
                    SyveRioAndroidUtils.copyFilesToShareDir(listOfFileIds, true);
                    String className = (intent.getComponent() != null) ? intent.getComponent().getClassName() : "thirdparty";
                    SyveRioAndroid.mixPanel.trackMediaShare(className, listOfFileIds.size(), null);
                }
            }

            // Return false so that this share intent will continue to launch itself.
            return false;
        }

    };

    /**
     * Creates the upload event processor only once and connects callbacks from the bit mask: 8 for
     * set events and 4 for card events. With 12 both are set, so syncOnly ends as false.
     */
    @Override
    protected void registerSyncEvents(Context context, int types) {
        if (mUploadEventProcessor == null) {
            mUploadEventProcessor = new SyveRioUploadEventProcessor(this, TAG);
            // Stays true unless card events are requested.
            boolean syncOnly = true;

            /* Set up with set events if specified */
            if ((types & 8) > 0) {
                mUploadEventProcessor.setSyncEventCallback(this);
            }

            /* Set up with card events if specified */
            if ((types & 4) > 0) {
                mUploadEventProcessor.setCardEventCallback(this);
                syncOnly = false;
            }
            // Turns on event delivery with the chosen mode; a later call does nothing until
            // unregisterSyncEvents has cleared the processor.
            mUploadEventProcessor.enableEvents(context, syncOnly);
        }
    }

    @Override
    protected void unregisterSyncEvents(Context context) {
        // Turns off events and drops the sync callback before releasing the processor, so a later
        // register builds a new one.
        if (mUploadEventProcessor != null) {
            mUploadEventProcessor.disableEvents(context);
            mUploadEventProcessor.setSyncEventCallback(null);

            mUploadEventProcessor = null;
        }
    }

    /**
     * Restarts this activity on the trash set, type 6, passing the set id and the chosen nav
     * position, then finishes the current instance.
     */
    @Override
    protected void onTrashSelected(int pos) {
        Intent intent = new Intent(this, TrashAndVideosViewActivity.class);
        int setType = 6;
        intent.putExtra(SET_TYPE, setType);
        MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
        MediaSet set = mediaLib.getMediaSet(setType);
        // A second lookup by the first set's signature picks a combined set when one exists;
        // otherwise the id of the plain set is used.
        MediaSet combo = mediaLib.getMediaSet(set.getSignature()); // Use the combo set when there is one
        if (combo != null) {
            set = combo;
        }
        intent.putExtra(SET_ID, set.getId());
        intent.putExtra("app_screen_selection", pos);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onVideosSelected(int pos) {
        Intent intent = new Intent(this, TrashAndVideosViewActivity.class);
        int setType = 7;
        intent.putExtra(SET_TYPE, setType);
        MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
        MediaSet set = mediaLib.getMediaSet(setType);
        MediaSet combo = mediaLib.getMediaSet(set.getSignature()); // Use the combo set when there is one
        if (combo != null) {
            set = combo;
        }
        intent.putExtra(SET_ID, set.getId());
        intent.putExtra("app_screen_selection", pos);
        startActivity(intent);
        finish();
    }

    /**
     * Switches the action bar between list navigation outside multi-select and a plain titled bar
     * while selecting.
     */
    @Override
    public void notifyMultiselectModeChange(boolean multiselectMode) {

        String logMsg = "notifyMultiselectModeChange : " + multiselectMode;
        ActionBar ab = getActionBar();
        if (ab != null) {
            if (multiselectMode) {
                // Standard mode with the title shown lets setMultiSelectActionBarTitle display the
                // selection count in place of the spinner.
                ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                ab.setDisplayShowTitleEnabled(true);
                ab.setDisplayShowHomeEnabled(false);
            }
            else {
                // Leaving multi-select re-registers the spinner and reselects the current index;
                // the same-position guard in onNavigationItemSelected keeps that from navigating.
                ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                ab.setListNavigationCallbacks(mSpinnerAdapter, this);
                ab.setSelectedNavigationItem(mCurrentNavPosition);
                ab.setDisplayShowTitleEnabled(false);
                ab.setDisplayShowHomeEnabled(true);
            }
        }

    }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean result = false;
      // Back is first offered to the fragment; only when the fragment consumes it is a back nav
      // event tracked and the key reported as handled.
      if (keyCode == KeyEvent.KEYCODE_BACK && galFrag != null && galFrag.onKeyDown(keyCode, event)) {
          JSONObject params = new JSONObject();
          try {
              params.put("type", "back");
          } catch (JSONException je) {
              //noop
          }
          SyveRioAndroid.mixPanel.track("nav", params);
          result = true;
      } else {
          result = super.onKeyDown(keyCode, event);
      }
      return result;
  }


    /**
     * Starts emptying the trash unless the network check fails, and shows a progress dialog that
     * the task updates and later dismisses.
     */
    public void emptyTrash() {
        SyveRioAndroid application = (SyveRioAndroid) getApplication();

        // A logged-in user with no network, or with a wifi-transfer device connected, gets an
        // error toast and nothing is started.
        if (SyveRioAndroid.isLoggedIn() && (!ConnectivityTask.isNetworkConnected() || ConnectivityTask.isWifiTransferDeviceConnected(SyveRioAndroid.mContext))) {
            Toast.makeText(SyveRioAndroid.mContext, getString(R.string.networkError), Toast.LENGTH_LONG).show();
        } else {

            String logMsg = "delete originals from trash : " + SyveRioAndroidConstants.DELETE_ORIGINALS_TRASH_VIEW;
            EmptyTrashTask task = new EmptyTrashTask();
            // The argument order is a contract with doInBackground: index 0 is the
            // JsonSyveRioService and index 1 is the Boolean delete-originals flag.
            // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing it
            // behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, application.getApiService(), SyveRioAndroidConstants.DELETE_ORIGINALS_TRASH_VIEW);
            FragmentManager fm = getFragmentManager();
            String title = getResources().getString(R.string.emptyingTrashTitle);
            String message = getResources().getString(R.string.emptyingTrashMessage);
            // The dialog is stored in ipd only after the task has started, so early progress
            // callbacks may find ipd still null and skip their update.
            ipd = IndeterminateProgressDialog.show(fm, title, message, 2000, TAG);
        }
    }

    /**
     * Empties the trash, then requests a sync and waits briefly for it to stop.
     */
    private class EmptyTrashTask extends AsyncTask<Object, Void, ISyveRioApiResponse> {
        long start;
        @Override
        protected ISyveRioApiResponse doInBackground(Object... params) {
            ISyveRioApiResponse response = null;
            try {
                Log.i(TAG, "Empty trash");
                response = SyveRioAndroid.getMediaLibrary().emptyTrash(
                        (JsonSyveRioService) params[0],
                        (Boolean) params[1],
                        new EmptyTrashListener() {
                            // Time of the last progress update; 0 means no update has happened
                            // yet.
                            long last = 0;
                            String msgFormat = getResources().getString(R.string.emptyingTrashMessageCount);
                            int totalFiles = 0;


                            @Override
                            public void onStart(final int count) {
                                String logMsg = "emptyTrash: " + count;
                                // Stores the total so onRemove can turn the remaining count into a
                                // deleted count.
                                totalFiles = count;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ipd != null) {
                                            ipd.setMessage(String.format(msgFormat, String.valueOf(0), String.valueOf(count)));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onRemove(long mediaId, int count) {
                                final String logMsg = "emptyTrash: removed " + mediaId + " left: " + count;
                                // count is the number of files left. Updates are throttled to the
                                // first call, the call where none have gone yet, or any call more
                                // than 20 ms after the previous update.
                                if (count == totalFiles || last == 0 || last + 20 < System.currentTimeMillis()) {
                                    last = System.currentTimeMillis();
                                    // For example, with 100 files in total and 40 left, the dialog
                                    // shows 60 of 100.
                                    final int deleted = totalFiles - count;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (ipd != null) {
                                                ipd.setMessage(String.format(msgFormat, String.valueOf(deleted), String.valueOf(totalFiles)));
                                            }
                                        }
                                    });

                                    try {
                                        // A short pause after each posted update gives the UI
                                        // thread time to apply it.
                                        Thread.sleep(2);
                                    } catch (InterruptedException ie) {
                                        //noop
                                    }
                                }
                            }

                            @Override
                            public void onComplete(boolean success) {
                                String logMsg = "emptyTrash: complete " + success;

                            }});
            } catch (ModelException ex) {
                ex.printStackTrace();
            }
            // The sync and wait happen only when the API call returned a response without an
            // error.
            if (response != null && !response.hasError()) {
                // Need to sync deletions
                waitForSync = false;
                // waitForSync is cleared before the sync is requested, so a stop from an earlier
                // sync cannot end the wait.
                SyveRioAndroid.doPushPull(1);
                int delay = 0;
                int delayInc = 500;
                try {
                    // Polls every 500 ms up to 20 times, about 10 seconds, and stops sooner once
                    // onSyncStop sets waitForSync.
                    while (delay < 20 * delayInc && !waitForSync) {
                        // Allow any pending actions to happen
                        Thread.sleep(500);
                        delay += delayInc;
                    }
                }
                catch (InterruptedException ie) {
                    // Ignore
                }
            }
            return response;
        }

        /**
         * Runs on the UI thread. On success it signals the empty screen; on failure it tracks any
         * error code and message and shows a failure toast. In both cases it closes the progress
         * dialog.
         */
        @Override
        protected void onPostExecute(ISyveRioApiResponse result) {
            SyveRioAndroidUtils.perfStop(start, "EmptyTrashTask");
            if (result != null && !result.hasError()) {
                // Successful
                JSONObject obj = new JSONObject();
                try {
                    obj.put("type", "in trash");
                } catch (JSONException e) {
                }
                SyveRioAndroid.mixPanel.track("trash empty", null);
                // what carries the current set type, and arg1 stays 0, so handleEmptyScreenMessage
                // shows the empty screen for this set.
                Message msg = mEmptyScreenHandler.obtainMessage();
                msg.what = mSetType;
                mEmptyScreenHandler.sendMessage(msg);
            }
            else {
                JSONObject arg = new JSONObject();
                // A null response, such as one lost to a ModelException, is tracked with no error
                // details.
                if (result != null) {
                    try {
                        if (result.hasError()) {
                            arg.put("Error", result.getError().getErrorCode() + " " + result.getError().getErrorMessage());
                        }
                    } catch (JSONException e) {
                    }
                }
                SyveRioAndroid.mixPanel.track("Empty Trash Error", arg);
                Toast.makeText(SyveRioAndroid.mContext, getString(R.string.emptyingTrashFailed), Toast.LENGTH_LONG).show();
            }

            // Clearing ipd also makes any progress updates still queued skip the dialog.
            if (ipd != null) {
                ipd.dismiss();
                ipd = null;
            }

        }
    }
}
