/*
 * Lists events as rows of photo tiles through a GalleryTiledListAdapter and a HomeEventModel that
 * the fragment owns. Lists of a positive type load the model in onStart. The result goes to the
 * home activity when that is the host, or straight into setGallerySets otherwise. A list handed in
 * before the adapter exists is held and applied in onActivityCreated. The adapter reports the last
 * touched tile through IContainerListener, and the click, long-click and selection actions act on
 * that tile and on the shared MultiSelectInfo mode.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.activities.ViewImageActivity;
import com.syverio.android.mobi.components.EventLabelDialog;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.domain.AlbumDialogView;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.domain.TagDialogView;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.ImageTrack;
import com.syverio.android.mobi.tileviewer.BaseListFrag;
import com.syverio.android.mobi.tileviewer.FlowLayoutContainer;
import com.syverio.android.mobi.tileviewer.GalleryTiledListAdapter;
import com.syverio.android.mobi.tileviewer.HomeEventModel;
import com.syverio.android.mobi.tileviewer.IContainerListener;
import com.syverio.android.mobi.tileviewer.TiledListAdapter;
import com.syverio.android.mobi.utils.ImageUtils;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.ModelException;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gallery list: one row per event (or a single event), each row a flow of photo tiles. Tapping a
 * tile opens it full screen; in multi-select mode it checks the tile instead. The checked items can
 * be deleted, restored from the trash, tagged, added to an album or shared.
 */
public class TiledGalleryFragment extends BaseListFrag implements IContainerListener {

	private static final String TAG = "TiledGalleryFragment";

	/**
	 * Argument key for the event list type; -1 means one event supplied by the host.
	 */
	private static final String TILE_TEMPLATE_ID = "tile_template_id";

	private View mNoMediaLayer = null;

	/**
	 * Last touch reported by the adapter. Clicks arrive for a whole row, so these fields name the
	 * tile within it.
	 */
	private int mLastClickChildId = 0;
	private View mLastClickTileView = null;
	private long mLastClickImageId = 0;

	// a list handed in before the adapter exists
	private List<EventItem> mPendingSets = null;
	/**
	 * Whether the held list is a single event; it only matters while mPendingSets is non-null.
	 */
	private boolean mPendingSingle = false;

	/**
	 * Static Factory to instantiate TiledGalleryFragment
	 * @param tileTemplateId the event list type to load, or -1 for a single event set by the host
	 */
	public static TiledGalleryFragment newInstance(int tileTemplateId) {
		TiledGalleryFragment frag = new TiledGalleryFragment();
		Bundle args = new Bundle();
		args.putInt(TILE_TEMPLATE_ID, tileTemplateId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here so that createAdapter and onStart can use it.
		mTileTemplateId = getArguments().getInt(TILE_TEMPLATE_ID);
		// Hosts read the model through getSmartEventModel() before it loads.
		HomeEventModel hem = new HomeEventModel();
		hem.setContext(getActivity());
		setOwnEventModel(hem, TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutWithList = inflater.inflate(R.layout.tile_listview_layout, null);
		mNoMediaLayer = mLayoutWithList.findViewById(R.id.layer_no_media);
		// A title set before the view existed is applied now.
		if (mFragTitle != null) {
			setTitle(mFragTitle);
		}
		return mLayoutWithList;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The held list's single-event flag wins over the type, so the adapter matches what will
		// be shown.
		createAdapter(mPendingSets != null ? mPendingSingle : mTileTemplateId == -1);

		ListView lv = getListView();
		lv.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View v) {
				// Rows moved to the scrap heap are passed to the adapter so it can release their
				// tiles.
				if (v instanceof FlowLayoutContainer && mTiledListAdapter != null) {
					mTiledListAdapter.onRecycled((FlowLayoutContainer) v);
				}
			}
		});
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mTiledListAdapter != null) {
					mTiledListAdapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
		// a long press starts multi-select with the pressed tile checked
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// When selection is already on, the press is not consumed.
				if (MultiSelectInfo.getInstance().isMultiSelect()) {
					return false;
				}
				onMultiselectModeChange(MultiSelectInfo.getInstance().setMultiSelect(true));
				// Relies on the adapter having reported the pressed tile through
				// onLastClickTileView.
				toggleChecked(mLastClickTileView);
				return true;
			}
		});
		lv.setScrollingCacheEnabled(false);

		if (mPendingSets != null) {
			List<EventItem> sets = mPendingSets;
			// Cleared before the replay so the list is applied once, with refresh forced on every
			// event.
			mPendingSets = null;
			setGallerySets(sets, true, -1, mPendingSingle);
		}
	}

	/** A long press on an event header (FlowLayoutContainer) opens that event's rename dialog, as the event list does. */
	private final BroadcastReceiver mHeaderLongPressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing or negative block number, or no adapter, opens nothing.
			int block = intent.getIntExtra("com.syverio.android.mobi.EVENT_BLOCK_NUM", -1);
			EventItem eventItem = (mTiledListAdapter == null || block < 0) ? null : mTiledListAdapter.getEventItemAt(block);
			int type = eventItem == null ? 0 : eventItem.getType();
			// Only event types 1, 2 and 3 with a non-zero event id get the dialog.
			if (eventItem != null && eventItem.getEventId() != 0L && (type == 1 || type == 2 || type == 3)) {
				EventLabelDialog eld = new EventLabelDialog(getActivity(), eventItem, R.style.CircDialogTheme);
				eld.setCancelable(true);
				eld.show();
			}
		}
	};

	@Override
	public void onStop() {
		// Paired with the registration in onStart, so header presses are handled only while the
		// fragment is started.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHeaderLongPressReceiver);
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHeaderLongPressReceiver,
				new IntentFilter("com.syverio.android.mobi.EVENT_HEADER_LONG_PRESS"));
		// Lists of a type are loaded here; a single event (-1) is handed in by the host.
		if (mTileTemplateId > 0 && !mHomeEventModelLoaded) {
			// This runs for positive types until a load has finished; -1 and 0 never load here.
			// The smart view filter comes only from EFHomeActivity, and other hosts load
			// unfiltered.
			Long smartViewId = (getActivity() instanceof EFHomeActivity) ? ((EFHomeActivity) getActivity()).getSmartViewId() : null;
			HomeEventModel hem = getOwnEventModel();
			hem.setEventListType(mTileTemplateId, smartViewId);
			// Results arrive in onHomeEventModelLoadFinished.
			hem.runSetupThread(this);
		}
	}

	private void createAdapter(boolean isSingleEvent) {
		ImageLoader imageLoader = ImageUtils.getImageLoader();
		mTiledListAdapter = new GalleryTiledListAdapter(getActivity(), imageLoader, isSingleEvent);
		mTiledListAdapter.setFragType(TiledListAdapter.FragType.Gallery, this);
		mTiledListAdapter.setContainerListener(this);
		// A rebuilt adapter takes the current selection mode from the shared MultiSelectInfo.
		mTiledListAdapter.setMultiselectMode(MultiSelectInfo.getInstance().isMultiSelect());
		// a single event's one row needs the event, so its list is shown once the host hands it in
		if (!isSingleEvent) {
			setListAdapter(mTiledListAdapter);
		}
	}

	public GalleryTiledListAdapter getTiledListAdapter() {
		return (GalleryTiledListAdapter) mTiledListAdapter;
	}

	/**
	 * Shows the given events. The adapter is rebuilt when switching between one event and a list.
	 */
	public void setGallerySets(List<EventItem> listOfEvents, boolean withRefresh, int eventIndexJump, boolean isSingleEvent) {
		if (mTiledListAdapter == null) {
			// Before onActivityCreated only the latest list is held. This call's withRefresh and
			// eventIndexJump are dropped, and the replay forces refresh.
			mPendingSets = listOfEvents;
			mPendingSingle = isSingleEvent;
			return;
		}
		HomeEventModel hem = getSmartEventModel();
		if (hem != null) {
			// Compared by identity: the model is given the list only when it is a different
			// object.
			if (hem.getEventList() != listOfEvents) {
				hem.setEventList(listOfEvents);
			}
			// Static on TiledListAdapter, so every adapter sees this model.
			TiledListAdapter.setHomeEventModel(hem);
		}
		if (mTiledListAdapter.isSingleEvent() != isSingleEvent) {
			// Switching between one event and a list rebuilds the adapter; the new one is attached
			// below through setListAdapter.
			createAdapter(isSingleEvent);
		}
		if (withRefresh && listOfEvents != null) {
			for (EventItem item : listOfEvents) {
				item.setRefresh(true);
			}
		}
		mTiledListAdapter.setEventItemList(listOfEvents);
		// This also attaches a single-event adapter the first time it gets its list.
		if (getListAdapter() != mTiledListAdapter) {
			setListAdapter(mTiledListAdapter);
		}
		if (eventIndexJump >= 0) {
			scrollToListPosition(eventIndexJump, 0, "setGallerySets");
		}
		// get(0) is reached only after the empty check. Example: a one-event list whose event has
		// 0 items shows the empty layer in single mode, but not when shown as a list.
		showEmptyScreen(mTileTemplateId, listOfEvents == null || listOfEvents.isEmpty()
				|| (isSingleEvent && listOfEvents.get(0).getCount() == 0));
	}

	@Override
	public void onHomeEventModelLoadFinished(final List<EventItem> listOfItem, final boolean isFreshModel, String calledBy) {
		// Set even when the activity is gone, so onStart will not load again.
		mHomeEventModelLoaded = true;
		final Activity a = getActivity();
		if (a == null || listOfItem == null) {
			return;
		}
		// The result is handled on the UI thread.
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The home activity decides how to show the model; other hosts get it directly,
				// with refresh when the model is fresh.
				if (a instanceof EFHomeActivity) {
					((EFHomeActivity) a).notifyModelChange(listOfItem, isFreshModel);
				} else {
					setGallerySets(listOfItem, isFreshModel, -1, false);
				}
			}
		});
	}

	/**
	 * True when the set is one of the events shown.
	 */
	public boolean shouldRefresh(long setId) {
		if (mTiledListAdapter == null) {
			return false;
		}
		// For one event its id is matched; for a list the model is asked.
		if (mTiledListAdapter.isSingleEvent()) {
			EventItem item = mTiledListAdapter.getSingleEventItem();
			return item != null && item.getEventId() == setId;
		}
		HomeEventModel hem = getSmartEventModel();
		return hem != null && hem.getEventItemForId(setId) != null;
	}

	/**
	 * Shows or hides the "no media" layer, with the texts of the set type.
	 */
	public void showEmptyScreen(int setType, boolean show) {
		if (mNoMediaLayer == null) {
			return;
		}
		if (show) {
			TextView tvEmptyTitle = (TextView) mNoMediaLayer.findViewById(R.id.tvEmptyScreenTitle);
			TextView tvEmptyMsg = (TextView) mNoMediaLayer.findViewById(R.id.tvEmptyScreenMsg);
			// Only albums and tags change the texts; other types keep the layout's own.
			if (setType == HomeEventModel.EVENT_LIST_ALBUMS) {
				if (tvEmptyTitle != null) tvEmptyTitle.setText(R.string.noMediaAlbumsTitle);
				if (tvEmptyMsg != null) tvEmptyMsg.setText(R.string.noMediaAlbumsMessage);
			} else if (setType == HomeEventModel.EVENT_LIST_TAGS) {
				if (tvEmptyTitle != null) tvEmptyTitle.setText(R.string.noMediaTagsTitle);
				if (tvEmptyMsg != null) tvEmptyMsg.setText(R.string.noMediaTagsMessage);
			}
		}
		mNoMediaLayer.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void resetSingleGalleryMediaManager(EventItem eventItem) {
		if (eventItem == null) {
			return;
		}
		// a new manager is made from the event's (new) media set on the next bind
		eventItem.setMediaManager(null);
		eventItem.setRefresh(true);
		List<EventItem> list = new ArrayList<EventItem>();
		list.add(eventItem);
		// Shown as a single event with refresh, which rebuilds the adapter if it held a list.
		setGallerySets(list, true, -1, true);
	}

	@Override
	public void onListItemClick(ListView listView, View itemView, int position, long id) {
		// In multi-select a tap toggles the last touched tile instead of opening it.
		if (MultiSelectInfo.getInstance().isMultiSelect()) {
			toggleChecked(mLastClickTileView);
			return;
		}
		// Only image tiles open the viewer. The tile's ImageTrack gives the set and position, and
		// the list position is sent as the event position.
		if (mLastClickTileView instanceof OverlayImageView && mLastClickTileView.getTag() instanceof ImageTrack) {
			ImageTrack track = (ImageTrack) mLastClickTileView.getTag();
			Intent i = new Intent(getActivity(), ViewImageActivity.class);
			i.putExtra("imageSetID", track.thumbid);
			i.putExtra("inSetPosition", track.position);
			i.putExtra("eventPosition", (long) position);
			startActivityForResult(i, 81);
		}
	}

	private void toggleChecked(View tile) {
		// Views that are not image tiles are ignored.
		if (tile instanceof OverlayImageView && tile.getTag() instanceof ImageTrack && mTiledListAdapter != null) {
			ImageTrack track = (ImageTrack) tile.getTag();
			mTiledListAdapter.updateCheckedState((OverlayImageView) tile, track.imageid, track.thumbid);
			if (getActivity() != null) {
				// The options menu is rebuilt so its actions match the new selection.
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	public void onMultiselectModeChange(boolean multiselect) {
		if (mTiledListAdapter == null) {
			return;
		}
		mTiledListAdapter.setMultiselectMode(multiselect);
		if (!multiselect) {
			// Leaving the mode clears every check.
			mTiledListAdapter.clearCheckedImages(TAG);
		}
		// Rows are rebound to reflect the new mode.
		mTiledListAdapter.notifyDataSetChanged();
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	public void cancelMultiSelect(String caller) {
		Log.d(TAG, "cancelMultiSelect by " + caller);
		// The value setMultiSelect returns is passed on as the new mode.
		onMultiselectModeChange(MultiSelectInfo.getInstance().setMultiSelect(false));
	}

	public int getNumCheckedImages() {
		return (mTiledListAdapter == null) ? 0 : mTiledListAdapter.getNumCheckedImages();
	}

	public int getNumCheckedRaw() {
		return (mTiledListAdapter == null) ? 0 : mTiledListAdapter.getNumCheckedRaw();
	}

	public int getNumCheckedVideos() {
		return (mTiledListAdapter == null) ? 0 : mTiledListAdapter.getNumCheckedVideos();
	}

	public List<Long> getCheckedImages() {
		// Returns an empty list when there is no adapter.
		return (mTiledListAdapter == null) ? new ArrayList<Long>() : mTiledListAdapter.getCheckedImagesFileIdList();
	}

	public boolean isSingleEvent() {
		return mTiledListAdapter != null && mTiledListAdapter.isSingleEvent();
	}

	private List<MediaItem> getCheckedMediaItems() {
		MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
		List<MediaItem> items = new ArrayList<MediaItem>();
		for (Long fileId : getCheckedImages()) {
			MediaItem mi = mediaLib.getMediaItem(fileId);
			// Ids the library does not return an item for are skipped.
			if (mi != null) {
				items.add(mi);
			}
		}
		return items;
	}

	private TLongList getCheckedIdList() {
		TLongList ids = new TLongArrayList();
		for (Long fileId : getCheckedImages()) {
			ids.add(fileId);
		}
		return ids;
	}

	/**
	 * Moves the checked items to the trash; in the trash (list type 6) they are deleted for good.
	 */
	public void deleteSelectedItems(int eventListType) {
		MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
		List<MediaItem> items = getCheckedMediaItems();
		// A ModelException is logged and ends the work; the selection is still cancelled and the
		// fragment marked dirty either way.
		try {
			if (eventListType == HomeEventModel.EVENT_LIST_TRASH) {
				for (MediaItem mi : items) {
					// Items are deleted one at a time.
					mediaLib.deleteFile(mi);
				}
			} else if (!items.isEmpty()) {
				mediaLib.moveToTrash(items);
			}
		} catch (ModelException e) {
			Log.e(TAG, "deleteSelectedItems: " + e.getMessage());
		}
		cancelMultiSelect("deleteSelectedItems");
		setFragDirty(true);
	}

	/**
	 * Takes the checked items out of the trash. Returns how many.
	 */
	public int restoreSelectedItems() {
		List<MediaItem> items = getCheckedMediaItems();
		int restored = 0;
		try {
			if (!items.isEmpty()) {
				SyveRioAndroid.getMediaLibrary().restore(items);
				// Counted only when restore returns without an exception; an empty selection or a
				// failure returns 0.
				restored = items.size();
			}
		} catch (ModelException e) {
			Log.e(TAG, "restoreSelectedItems: " + e.getMessage());
		}
		cancelMultiSelect("restoreSelectedItems");
		setFragDirty(true);
		return restored;
	}

	public void tagSelectedItems() {
		// Does nothing when detached or when nothing is checked.
		if (getActivity() != null && getNumCheckedImages() > 0) {
			new TagDialogView(getActivity(), "photos").handleDialogMultipleItems(getCheckedIdList());
		}
	}

	public void addAlbumSelectedItems() {
		if (getActivity() != null && getNumCheckedImages() > 0) {
			AlbumDialogView albumDialogView = new AlbumDialogView(getActivity());
			albumDialogView.setFrom("photos");
			albumDialogView.handleDialogMultipleItems(getCheckedIdList());
		}
	}

	/**
	 * A share intent with the files of the checked items; null when none is checked.
	 */
	public Intent createShareIntent() {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		boolean hasVideo = false;
		boolean hasImage = false;
		for (MediaItem mi : getCheckedMediaItems()) {
			String path = mi.getOriginalFile();
			// Items without an original file are left out, which can leave the result null.
			if (path == null) {
				continue;
			}
			uris.add(Uri.fromFile(new File(path)));
			if (mi.getType() == 2) {
				hasVideo = true;
			} else {
				hasImage = true;
			}
		}
		if (uris.isEmpty()) {
			return null;
		}
		Intent intent = new Intent();
		intent.setType(hasVideo ? (hasImage ? "*/*" : "video/*") : "image/*");
		// Lets the receiving app read the URIs.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (uris.size() == 1) {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		return intent;
	}

	/**
	 * Back leaves multi-select mode. Returns true when the key was used.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Outside multi-select, Back is left to the caller.
		if (keyCode == KeyEvent.KEYCODE_BACK && MultiSelectInfo.getInstance().isMultiSelect()) {
			cancelMultiSelect("onKeyDown");
			return true;
		}
		return false;
	}

	/**
	 * Keys the activity did not use move through the list.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Not consumed before the view and the adapter exist.
		if (getView() == null || mTiledListAdapter == null) {
			return false;
		}
		return getListView().dispatchKeyEvent(event);
	}

	// IContainerListener

	@Override
	public void onQuitMultiSelectMode(boolean longPress) {
		cancelMultiSelect("onQuitMultiSelectMode");
	}

	/**
	 * The adapter stores its last touch through these callbacks; onListItemClick, the long-click
	 * listener and toggleChecked read the tile.
	 */
	@Override
	public void onLastClickChildId(int childId) {
		mLastClickChildId = childId;
	}

	@Override
	public void onLastClickTileView(View view) {
		mLastClickTileView = view;
	}

	@Override
	public void onLastClickImageId(long imageId) {
		mLastClickImageId = imageId;
	}

	@Override
	public int getLastClickChildId() {
		return mLastClickChildId;
	}

	@Override
	public View getLastClickTileView() {
		return mLastClickTileView;
	}

	@Override
	public long getLastClickImageId() {
		return mLastClickImageId;
	}
}
