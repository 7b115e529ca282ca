/*
 * Lets the user check photos in a tiled gallery and add them to an album: either an existing set
 * given by id, or a new album given by name. onCreate installs the gallery fragment, reads the
 * album name, set id, current index and origin from the launching intent, and builds a custom
 * action bar whose Done button starts disabled. onPrepareOptionsMenu refreshes the title and Done
 * state from the fragment's checked count. Done sorts the checked items, passes their ids to
 * AlbumCreateAndAddPhotosHelper, then finishes or moves to the next screen. finish reports an
 * album position back to the caller.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.MultiSelectInfo;
import com.syverio.android.mobi.activities.fragments.TiledGalleryFragment;
import com.syverio.android.mobi.components.AlbumCreateAndAddPhotosHelper;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.tileviewer.GalleryTiledListAdapter;
import com.syverio.android.mobi.tileviewer.HomeEventModel;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import java.util.List;

public class ChoosePhotosActivity extends BaseActivity {
	final String TAG = "ChoosePhotosActivity";
	private TiledGalleryFragment galleryFrag;

	/*
	 * Tells us where the request came from.
	 */
	String mFrom;
	
	private SyveRioTextView titleText; // actionbar text
	private SyveRioTextView doneBtn; // action bar done btn

	private String mAlbumName = null; // If it is going to add in a new album
	long mSetId = 0;		   //	If it is going to add into existing album
	int mAlbumIndex = -1;	   // Album index sent to album view activity.
	int mCurrentIndex = -1;	   // Index of the current album

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// goToFragment runs before the intent is read because it sets the content view and creates
		// galleryFrag. The Done handler and onResume depend on that field.
		goToFragment();
		// Check for the album name
		Intent intent = getIntent();
		if (intent != null) {
			mAlbumName = intent.getStringExtra("albumName");
			mSetId = intent.getLongExtra("mSetId", 0);
			mCurrentIndex = intent.getIntExtra("mCurrentIndex", -1);
			mFrom = intent.getStringExtra("from");
		}
		
		// Defaulting the origin keeps the helper's label reading "pull into unknown" rather than
		// containing "null".
		if (mFrom == null)
			mFrom = "unknown";

		String sz = " set Id = " + mSetId + " album name = " + mAlbumName + 
				"  mCurrentIndex = " + mCurrentIndex;

		final ActionBar mActionBar = getActionBar();
		if (mActionBar != null) {
			View mCustomView = LayoutInflater.from(this).inflate(
					R.layout.action_bar_generic_done, null);
			titleText = (SyveRioTextView) mCustomView
					.findViewById(R.id.title_text);
			doneBtn = (SyveRioTextView) mCustomView.findViewById(R.id.doneBtn);
			// Done stays disabled until setMultiSelectActionBarTitle sees at least one checked
			// image.
			doneBtn.setEnabled(false);
			titleText.setText(getResources().getString(
					R.string.albumChoosePhotos));
			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_HOME);
			mActionBar.setDisplayShowCustomEnabled(true);
		}

		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GalleryTiledListAdapter tiledListAdapter = galleryFrag
						.getTiledListAdapter();
				List<Long> listOfFileIds = tiledListAdapter
						.getCheckedImagesFileIdList();
				int numItems = listOfFileIds.size();
				// An empty selection only logs a warning, and the activity stays open.
				if (numItems == 0) {
					Log.w(TAG, "Nothing selected. Cannot Tag.");
				} else {
					// getSortedList turns the file ids into MediaItems in its sorted order. The
					// loop copies their ids in that same order into a primitive long list, which
					// is the form the helper's add calls take.
					List<MediaItem> sortedList = SyveRioAndroidUtils
							.getSortedList(listOfFileIds);
					TLongList tl = new TLongArrayList();
					int count = sortedList.size();

					for (int i = 0; i < count; i++) {
						MediaItem item = sortedList.get(i);
						String sz = "id: " + item.getId() + " date: "
								+ item.getDateTimeTaken();
						tl.add(item.getId());
					}

					// The label records where the request came from, taken from the "from" extra,
					// e.g. "pull into unknown" when none was sent.
					AlbumCreateAndAddPhotosHelper albumHelper =
							new AlbumCreateAndAddPhotosHelper(ChoosePhotosActivity.this, 
									2,
									"pull into " + mFrom); 
					// A positive set id with no album name means adding to an existing set looked
					// up in the media library. Every other case, including a name together with an
					// id, goes through completeAddToAlbum with the name.
					if ((mAlbumName == null) && (mSetId > 0)) {
						// It is to add to existing album
						MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
						MediaSet albumSet = mediaLib.getMediaSet(mSetId);
						albumHelper.addToAlbum(albumSet, tl);
					} else {
						albumHelper.completeAddToAlbum(mAlbumName, tl, null);						
					}

					// Leaving multi-select clears the fragment's checked state before the screen
					// goes away.
					if (galleryFrag != null) {
						galleryFrag.cancelMultiSelect("choosePhotos");
					}

					// On tablets the activity only finishes, handing its result to the caller. On
					// phones it opens the next screen with CLEAR_TOP, so an existing instance of
					// that activity in the task is reused and everything above it is removed.
					if (SyveRioAndroid.isTablet()) {
						finish();
					} else {
						// No name means the photos went into the existing set, so that set's
						// gallery is shown. A name means a new album, so the album list is shown.
						if (mAlbumName == null) {
							Intent intent = new Intent(
									getApplicationContext(),
									SingleGalleryActivity.class);
							int setType = 2;
							intent.putExtra("set_type", setType);
							intent.putExtra("set_id", mSetId);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						} else {
							Intent i = new Intent(getApplicationContext(),
									AlbumListActivity.class);
							i.putExtra(
									"app_screen_selection", 
									1);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							finish();
						}
					}
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Register a change in the progress, so a free pass can be given to the
		// overlay image
		if (galleryFrag != null) {
			ListView lv = galleryFrag.getListView();
			if (lv != null) {
				final ViewTreeObserver vto = lv.getViewTreeObserver();

				// Once the list has laid out, overlay images are marked freeable. The listener
				// then removes itself, so it fires once per resume. The isAlive check is needed
				// because a captured observer can become dead and must not be used then.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Once the list view draw is completed, it is possible
						// to free the overlay icon.
						// Set a free pass here.
						OverlayImageView.setFreeable(true, "ChoosePhotosActivity");
						if (vto.isAlive()) {
							vto.removeGlobalOnLayoutListener(this);
						}

					}
				});
			}
		}

		// Multi-select is switched on at every resume because onStop cancels it.
		galleryFrag.onMultiselectModeChange(MultiSelectInfo.getInstance()
				.setMultiSelect(true));
	}

	/**
	 * Replaces the gallery's events with newEventList. The model's list type is set to this
	 * activity's event type, then the list is stored and pushed to the fragment with index -1.
	 */
	public void notifyModelChange(final List<EventItem> newEventList,
			final boolean isFreshModel) {
		String sz = "-notifyModelChange().  numEventItems="
				+ newEventList.size() + " isFreshModel=" + isFreshModel;

		final HomeEventModel hem = galleryFrag.getSmartEventModel();
		if (hem == null) {
			Log.e(TAG, "Invalid home event model");
		} else if (galleryFrag != null) {
			// Posting to the UI thread lets callers invoke this from a background thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					hem.setEventListType(activityEventType(), null);
					int eventIndex = -1;

					hem.setEventList(newEventList);
					galleryFrag.setGallerySets(newEventList, true,
							eventIndex, false);
				}
			});
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (galleryFrag != null) {
			galleryFrag.cancelMultiSelect("choosePhotos");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * replace, not add, so a repeated call swaps out whatever sits in homefrag instead of stacking
	 * fragments. The fragment is built for activityEventType(), which subclasses may override.
	 */
	public void goToFragment() {
		setContentView(R.layout.ef_homeactivity);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		galleryFrag = TiledGalleryFragment.newInstance(activityEventType());
		ft.replace(R.id.homefrag, galleryFrag);
		ft.commit();
	}
	
	protected int activityEventType() {
		return 1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(TAG, "onOptionsItemSelected");
		boolean handled = false;
		long id = item.getItemId();
		// Up behaves like Back. Returning true tells the framework the item was consumed.
		if (android.R.id.home == id) {
			onBackPressed();

			if (galleryFrag != null) {
				galleryFrag.cancelMultiSelect("choosePhotos");
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		setMultiSelectActionBarTitle(true);
		return true;
	}


	/**
	 * With nothing checked, the title falls back to the choose-photos text and Done is disabled.
	 * Otherwise the count fills the helper's format, e.g. 3 checked gives that title with 3, and
	 * Done is enabled. When multiselectMode is false, title stays null and the text is left
	 * unchanged.
	 */
	public void setMultiSelectActionBarTitle(boolean multiselectMode) {
		ActionTitleHelper titleHelper = ActionTitleHelper.getInstance();
		String title = null;

		if (multiselectMode) {
			int numSelected = galleryFrag.getNumCheckedImages();
			if (numSelected == 0) {
				title = getResources()
						.getString(R.string.albumChoosePhotos);
				doneBtn.setEnabled(false);
			} else {
				title = titleHelper
						.getTitle(ActionTitleHelper.AB_TITLE_N_SELECTED);
				title = String.format(title, numSelected);
				doneBtn.setEnabled(true);
			}
		}
		if (title != null) {
			titleText.setText(title);
		}
	}
	
	/**
	 * For an existing album the caller's own index comes back, e.g. 4 stays 4, or -1 if none was
	 * sent. For a new album the index is 0. The result reuses the launching intent, so the caller
	 * also gets its original extras back.
	 */
	@Override
	public void finish() {
		if (galleryFrag != null) {
			galleryFrag.cancelMultiSelect("choosePhotos");
		}
		
		if (mAlbumName == null) {
			mAlbumIndex = mCurrentIndex;
		} else {
			mAlbumIndex = 0;
		}

		String sz = "Current album index : " + mAlbumIndex;

		Intent i = getIntent();
		i.putExtra("PhotosAddedAlbumPositionIndex", mAlbumIndex);
		setResult(RESULT_OK, i);
		
		super.finish();
	}
}
