/*
 * Shows one media set, usually an album, as a tiled gallery, and wraps it in an action bar for
 * selecting, sharing, printing, removing and adding photos. goToFragment reads the set id and type
 * from the launching intent and installs the gallery fragment. onResume then binds the matching
 * event item to that fragment once. The menu is rebuilt through onCreateOptionsMenu and
 * controlMultiselectActionMenu, and its item visibility depends on the shared MultiSelectInfo
 * state and the current selection count. Sync callbacks close or refresh the screen when its set
 * is deleted or updated elsewhere. Tooltip bubbles guide first-time users, and each bubble that is
 * dismissed or tapped is stored in shared preferences so it is not offered again.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.ISyncEventCallbacks;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.MultiSelectInfo;
import com.syverio.android.mobi.activities.fragments.TiledGalleryFragment;
import com.syverio.android.mobi.components.ActionItem;
import com.syverio.android.mobi.components.QuickAction;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.domain.SyveRioCloudExpiredDialog;
import com.syverio.android.mobi.domain.GootenPrinting;
import com.syverio.android.mobi.domain.InAppGuidanceViewOnBigScreenDialog;
import com.syverio.android.mobi.domain.InterstitialTabletDialog;
import com.syverio.android.mobi.tileviewer.GalleryTiledListAdapter;
import com.syverio.android.mobi.tileviewer.HomeEventModel;
import com.syverio.android.mobi.tileviewer.TiledListAdapter;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.photosource.PhotoSource;
import print.io.photosource.impl.phone.PhonePhotoSource;
import print.io.photosource.impl.preselected.PreselectedPhotoSource;

public class SingleGalleryActivity extends EFHomeActivity implements ISyncEventCallbacks, BaseMediaViewActivity.AsyncResponse, ToolTipView.OnToolTipViewClickedListener {
	
	/**
	 * Log tag; instance-level, unlike the public intent keys below.
	 */
	private final String TAG = "SingleGalleryActivity";
   	/**
   	 * Intent extra keys read in goToFragment; a caller must put the set id as a long and the type
   	 * as an int, or the -1 defaults apply.
   	 */
   	public final static String SET_ID = "set_id";
   	public final static String SET_TYPE = "set_type";
	/**
	 * Static flags shared by every instance; the album flag gates the big-screen guidance dialog
	 * in onResume and the post in addInAppGuidanceToShareAlbum.
	 */
	public static boolean IS_FULL_IMAGE_FROM_ALBUM_VIEW = false;
	public static boolean IS_FULL_IMAGE_FROM_TAG_VIEW = false;
	/**
	 * Filled from the intent in goToFragment; until then both stay 0, so getSmartViewId returns 0
	 * before the fragment is set up.
	 */
	private long mSetId = 0;
	private int mSetType = 0;
	
	private Menu _menu;
	private boolean showShareIcon = true;
	protected MediaSet _mediaSet;
	/**
	 * Position of this album in the caller's list, taken from the "mCurrentIndex" extra and handed
	 * back through finish as the activity result.
	 */
	private int mAlbumIndex = -1;
	/**
	 * Becomes true once mSingleEventItem has been bound to the fragment, so later resumes skip the
	 * lookup; it stays false while the lookup returns null, so each resume retries.
	 */
	private boolean mIsAdapterInit = false;
	private EventItem mSingleEventItem = null;
	private GootenPrinting gootenPrinting;
	View overflowMenuButton2 = null;
	private ToolTipView myToolTipView;
	private ToolTipView myToolTipViewShareAlbum;
	/**
	 * Set that deleteAlbum asked about; the confirmation handler removes this object, so it must
	 * be assigned before the dialog's OK is pressed.
	 */
	private MediaSet mMediaSetInAction = null;

	@Override
	public Long getSmartViewId() { return mSetId; }
	
	@Override
	protected String getSmartViewName() {
		// The gallery title doubles as the smart-view name, so a set that isn't an album reports
		// null here too.
		return getGridViewTitle();
	}

	@Override
	public void goToFragment() {
		
		// The layout is set here rather than in onCreate, so the homefrag container exists when
		// the transaction below replaces it.
		setContentView(R.layout.ef_homeactivity);		
		
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Intent intent = getIntent();
		// Missing extras fall back to -1, which matches no set type and is unlikely to match a set
		// id, so the media set lookup may return null.
		mSetType = intent.getIntExtra(SET_TYPE, -1);
		mSetId = intent.getLongExtra(SET_ID, -1);

		_mediaSet = SyveRioAndroid.getMediaLibrary().getMediaSet(mSetId);

		final String logMsg = "goToFragment() galleryType=" + mSetType + " mSetId=" + mSetId;
		
		int templateId = -1;
		// Template id -1 is passed through as is; registering the fragment with the base class
		// makes it the one getGalleryFrag returns everywhere in this activity.
		TiledGalleryFragment galFrag = TiledGalleryFragment.newInstance(templateId);
		super.setGalleryFrag(galFrag);
		
		ft.replace(R.id.homefrag, galFrag);
		ft.commit();
	}
	
	@Override
	public String getGridViewTitle() {
		
		// guard is a constant false, so an album always takes the title and breaks; every other
		// set type falls to the empty default and returns null.
		final boolean guard = false;
		String title = null;
		switch(mSetType) {
		case MediaSet.SETS_TYPE_ALBUMS:
		    if (!guard) {
		    	title = this.getResources().getString(R.string.SingleAlbum);
		    	break;
		    }
	    // FALL THRU 
		default:
		}		
		
		final String logMsg = "getGridViewTitle() = " + title + ", setType=" + mSetType;

		return title;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Assigned before super.onCreate runs, so the navigation position is already set during
		// the base class's setup.
		mCurrentNavPosition = getIntent().getIntExtra("app_screen_selection", 0);
		
		final String logMsg = "onCreate(): pos=" + mCurrentNavPosition;
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent != null) {
			mAlbumIndex = intent.getIntExtra("mCurrentIndex", -1);
		}
		
		// Slideshow display is allowed once the screen is created; onPause switches it to PREVENT
		// and the delete flow toggles it around its dialog.
		setSlideState(BaseMediaViewActivity.SlideshowDisplayState.SHOW);
	}
	
	@Override
	protected void onDestroy() {
			
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		setSlideState(BaseMediaViewActivity.SlideshowDisplayState.PREVENT);
		removeToolTip();
	}
	
	@Override
	protected void onResume() {
		
		// Raised before super.onResume so that the flag is already set while the base class
		// resumes.
		isSingleGalleryPiggyBack = true;
		
		super.onResume();
		
		if (!mIsAdapterInit) {
			final String logMsg = "onResume() getSingleEventItem() for setType=" + mSetType + " setId=" + mSetId;

			// The set id is passed for both arguments, because getSmartViewId returns mSetId.
			mSingleEventItem = HomeEventModel.getSingleEventItem(mSetId, getSmartViewId());
			if (mSingleEventItem != null) {
				final String itemMsg = "mSingleEventItem = " + mSingleEventItem.toStringDbg();
				// The final true argument is passed to the base setter together with the event
				// item; the fragment shows nothing from the set until this binding succeeds.
				setSingleGalleryEventItem(super.getGalleryFrag(), mSingleEventItem , true);
				mIsAdapterInit = true;
			}
			else {
				Log.e(TAG, "Null eventItem!");
			}
		}
		
		addInAppGuidanceToShareAlbum();
		// The big-screen dialog only appears for a registered user with guidance on, after the
		// share-album bubble has been recorded as shown, and only when the album was entered from
		// the full image view.
		if (SyveRioAndroid.enableInAppGuidance && !SyveRioAndroid.unregistered && SyveRioAndroid.inAppGuidanceShareAlbumShown && IS_FULL_IMAGE_FROM_ALBUM_VIEW) {
			//Open In-App Guidance dialog pop-up only if PopUp dialog from PopUp WebView is not shown
			if (!SyveRioAndroid.inAppGuidancePopUpWebView) {
				InAppGuidanceViewOnBigScreenDialog inAppGuidanceViewOnBigScreenDialog = new InAppGuidanceViewOnBigScreenDialog(this);
				inAppGuidanceViewOnBigScreenDialog.show();
			}
		}
	}
	
	@Override
	protected ActionItem[] getSpecialActions(Menu menu) {

		// Stays null under the China locale, so callers get no special share actions there.
		ActionItem[] itemList = null;
		
		// hardcode for local specific functionality
		boolean isChinaLocale = Locale.getDefault().equals(Locale.CHINA);
		if (!isChinaLocale)	{

			ActionItem shareAction = new ActionItem();
			shareAction.icon = getResources().getDrawable(R.mipmap.app_icon);
			shareAction.title = getResources().getString(R.string.syverioShare);
			shareAction.userData = mSetId;
			// Sharing goes through albumShare when the bound event item is a set; otherwise, for
			// instance when no item was bound, the gallery contents are shared by ad hoc email.
			shareAction.listener = new QuickAction.OnClickListener() {
				public void onClick(View v, ActionItem ai) {
				
					TiledGalleryFragment galFrag = getGalleryFrag();
					if (galFrag != null) {
						if (mSingleEventItem != null && mSingleEventItem.getDataType() == EventItem.DataItemType.SetDataType) {
							albumShare(mSingleEventItem.getEventId());
						}
						else {
							adhocEmailShare("from album", galFrag, "");
						}
					}				
				}
			};
			
			ActionItem copyLinkAction = new ActionItem();
	    	copyLinkAction.icon = new IconDrawable(this, Iconify.IconValue.linkCopyIcon).colorRes(this,R.color.black).actionBarSize();
			copyLinkAction.title = getResources().getString(R.string.createLink);
			// Inside multi-select only the checked items get a link; otherwise the link covers the
			// whole album identified by mSetId.
			copyLinkAction.listener = new QuickAction.OnClickListener() {
				public void onClick(View v, ActionItem ai) {
					
					TiledGalleryFragment galFrag = getGalleryFrag();
		        	if (galFrag != null) {
		        		boolean inMultiselect = MultiSelectInfo.getInstance().isMultiSelect();
		        		if (inMultiselect) {
		        			copyShareSelectedItems("from album", galFrag);
		        		}
		        		else {
		        			copyAlbumShareLink("from album", galFrag, mSetId);
		        		}
		        	}
				}
			};
		    	
	    	itemList = new ActionItem[] {shareAction, copyLinkAction};
		}
    
		return itemList;
	}

	/**
	 * Installs a custom action view for the share menu item. Because invalidateOptionsMenu
	 * rebuilds the menu through onCreateOptionsMenu, the listener chosen here follows the current
	 * album and multi-select state.
	 */
	protected void setupMenuShareAction(Menu menu) {
    	
    	MenuItem mi = menu.findItem(R.id.action_share_provider);
    	if (mi != null) {
	        IconDrawable icon = new IconDrawable(this, Iconify.IconValue.thirdPartyShare).colorRes(this, R.color.white).actionBarSize();
	    	final String iconSize = "share icon: " + icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight();
	    	
	    	// The action view is the ImageButton that the menu resource declares for this item;
	    	// when it is absent, no icon or listener is attached.
	    	ImageButton ib = (ImageButton) mi.getActionView();
	    	if (ib != null) {
	    		ib.setImageDrawable(icon);
	    		
	    		// In plain album view the button shares the whole album; in multi-select it opens
	    		// the share page for the checked images with the special actions as extra targets.
	    		if (albumGalleryMode()){
	    			//Album gallery view.
			    	ib.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							TiledGalleryFragment galFrag = getGalleryFrag();
				        	if (galFrag != null) {
								shareAlbumUsingSyverioServices();
				        	}												
			        	}
					});
	    		} else{
	    			//Listing page view
			    	ib.setOnClickListener(new View.OnClickListener() {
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
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		// The menu is kept so onOptionsItemSelected can build the special actions for the share
		// page later.
		_menu = menu;

		// Inflate the menu; this adds items to the action bar if it is present.
		createOptionsMenu(menu);
		
		ActionBar abar = getActionBar();
		switch (mSetType) {
		case MediaSet.SETS_TYPE_ALBUMS:
		case MediaSet.SETS_TYPE_LABELS:
			// Albums and labels use standard navigation and no list or tab navigation in the
			// action bar.
			abar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
			navType = NavType.NAV_NONE;
			break;
			
		default:
		}
		
        // Guidance bubbles are shown only on phones: an album with items gets the share bubble,
        // while an empty or unbound album gets the add-photos bubble.
        if (!SyveRioAndroid.isTablet()) {
        	if (mSetType == MediaSet.SETS_TYPE_ALBUMS) {
        		if (mSingleEventItem != null && mSingleEventItem.getCount() > 0) {
        			addInAppGuidanceToShareAlbum();
        		} else {
        			addInAppGuidanceToAddPhotos();
        		}
        	}
        }
        
		return true;
    }

	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		
		final String logMsg = "onPrepareOptionsMenu() page=" + mCurrentPagePosition;
		
		boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
	    // Multi-select alone is not enough; at least one item must be checked before multi-item
	    // actions show.
	    boolean multiEnable = isMultiSelect && getNumSelected() > 0;
				
    	MenuItem action_share_provider = menu.findItem(R.id.action_share_provider);
    	if (action_share_provider != null) {
    		// Outside multi-select an album's share item is always visible; otherwise it needs
    		// showShareIcon and a non-empty selection.
    		if(albumGalleryMode())
    			action_share_provider.setVisible(true);
	    	else
	    		action_share_provider.setVisible(showShareIcon && multiEnable);
    	}
    	
		getActionBar();
		final String title = getGridViewTitle();
		// getGridViewTitle is non-null only for albums, so only albums get the multi-select action
		// bar title.
		if (title != null) {
			setMultiSelectActionBarTitle(isMultiSelect, mSetType);
		}
            		
		return true;
	}
	
	@Override
	protected void controlMultiselectActionMenu(Menu menu) {
	    TiledGalleryFragment galFrag = super.getGalleryFrag();

	    // An unbound event item counts as an empty set, which hides the Select item below.
	    int mediaCount = (mSingleEventItem == null ? 0 : mSingleEventItem.getCount());
	    String sizeMsg = "mediaCount = " + mediaCount;
	    
	    boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
	    
	    int numSelected = getNumSelected();
	    boolean multiEnable = isMultiSelect && numSelected !=0;
	        
	    final String logMsg = "controlMultiselectActionMenu isMultiSelect?=" + isMultiSelect;

	    getActionBar().setDisplayShowTitleEnabled(true);
		// Home/up navigation is disabled while multi-select is active.
		getActionBar().setHomeButtonEnabled(!isMultiSelect);
		getActionBar().setDisplayHomeAsUpEnabled(!isMultiSelect);
		
	    MenuItem menuItemSelect = menu.findItem(R.id.action_select);
	    if (menuItemSelect != null) {
	    	menuItemSelect.setIcon(new IconDrawable(this, Iconify.IconValue.selectSolidIcon).colorRes(this,R.color.white).actionBarSize());
	    }
	    MenuItem menuItemDeleteMulti = menu.findItem(R.id.action_delete_multiple);
	    MenuItem menuItemRemoveMulti = menu.findItem(R.id.action_remove_multiple);
	    MenuItem menuItemRemoveAlbum = menu.findItem(R.id.action_menu_delete_album);
	    MenuItem menuItemTag = menu.findItem(R.id.action_menu_label);
	    MenuItem menuItemAddAlbum = menu.findItem(R.id.action_menu_add_album);
	    MenuItem menuItemPrint = menu.findItem(R.id.action_print);
	    
	    // Album-only items such as Add Photos and Delete Album depend on this flag.
	    boolean show = (mSetType == MediaSet.SETS_TYPE_ALBUMS);
		
		// Show [Add Photos] only for albums outside multi-select
		MenuItem menuItemAddPhotosToAlbum = menu.findItem(R.id.action_add_photos);
		if(menuItemAddPhotosToAlbum != null) {
			menuItemAddPhotosToAlbum.setIcon(new IconDrawable(this, Iconify.IconValue.addPhotoIcon).colorRes(this,R.color.white).actionBarSize());
			menuItemAddPhotosToAlbum.setVisible(show && !isMultiSelect);
		}
		
        // menuItemSelect is not null-checked here, so the inflated menu resource must define
        // action_select, just as it must define the remove and delete items used below.
        menuItemSelect.setVisible(!isMultiSelect && mediaCount > 0);        
        
        // Defaults to true when there is no fragment or adapter, so in that case print visibility
        // depends only on the selection.
        boolean jpgsOnly = true;
        if (galleryFrag != null) {
    		GalleryTiledListAdapter galTiledListAdapter = galleryFrag.getTiledListAdapter();
    		if (galTiledListAdapter != null) {
    			jpgsOnly = galTiledListAdapter.onlyCheckedJpgs();
    		}
        }
        
        boolean enable = isMultiSelect && numSelected !=0;
        
        final String enableMsg = "controlMultiselectActionMenu enable?=" + enable;		
    	
        if (menuItemAddAlbum != null) {        
        menuItemAddAlbum.setVisible(enable);
        }
        
        if (menuItemPrint != null) {
        	menuItemPrint.setIcon(new com.joanzapata.iconify.IconDrawable(this, IoniconsIcons.ion_ios_printer_outline).colorRes(R.color.white).actionBarSize());    	
	    	
        	// Outside multi-select Print is always shown. Inside it needs a selection made up only
        	// of JPGs: with 3 checked items of which one is not a JPG, jpgsOnly is false and Print
        	// is hidden.
        	menuItemPrint.setVisible(isMultiSelect ? enable && jpgsOnly : true);
        }
	    
	    if (menuItemAddAlbum != null) {
    	menuItemAddAlbum.setVisible(false);
	    }
	    if (menuItemTag != null) {
	    menuItemTag.setVisible(false);
	    }
	    
	    menuItemRemoveMulti.setVisible(multiEnable);
	    menuItemRemoveMulti.setIcon(new IconDrawable(this, Iconify.IconValue.trashIcon).colorRes(this,R.color.white).actionBarSize());
	    menuItemDeleteMulti.setVisible(false);
	    
	    // During a multi-item selection the delete-album entry gives way to removing the selected
	    // items; otherwise it is shown only for albums.
	    if (multiEnable) {
	    	menuItemRemoveAlbum.setVisible(false);
	    } else {
	    	menuItemRemoveAlbum.setVisible(mSetType == MediaSet.SETS_TYPE_ALBUMS);
	    }		
	}
	
	/**
	 * Add tooltips to directing the user to add photos to the album.
	 */
	private void addInAppGuidanceToAddPhotos() {
		if (SyveRioAndroid.enableInAppGuidance) {
			Handler handler = new Handler();
	        // The check runs in a posted task, so it runs after the current message finishes and
	        // the action bar overflow view can be found. The myToolTipView null check stops a
	        // second bubble when the menu is rebuilt.
	        handler.post(new Runnable() {
      			@Override
				public void run() {
					if (!SyveRioAndroid.inAppGuidanceAddPhotosShown 
							&& myToolTipView == null
							&& mSetType == MediaSet.SETS_TYPE_ALBUMS) {
						
						ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
						if (toolTipRelativeLayout != null) {
							ToolTip toolTip = new ToolTip()
									.withText(getResources().getString(R.string.inAppGuidanceTapToAddPhotos))
									.withColor(getResources().getColor(R.color.mh_app_guidance_blue))
									.withAnimationType(ToolTip.AnimationType.FROM_TOP);
							
							try {
								// Any failure while anchoring the bubble to the overflow menu is
								// caught and logged, and the field keeps its old value.
								myToolTipView = toolTipRelativeLayout.showToolTipForActionBarOverflowMenu(SingleGalleryActivity.this, toolTip);
								myToolTipView.setOnToolTipViewClickedListener(SingleGalleryActivity.this);
								
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
					}
				}
			});
	    }
	}
	
	/**
	 * Posts an empty task when the album was entered from the full image view
	 * and in-app guidance is enabled.
	 */
	private void addInAppGuidanceToShareAlbum() {
		if (SyveRioAndroid.enableInAppGuidance) {
			if (IS_FULL_IMAGE_FROM_ALBUM_VIEW) {
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	TiledGalleryFragment galFrag = super.getGalleryFrag();

        int id = item.getItemId();
        
        JSONObject navParams = new JSONObject();
        
		String logMsg = "onOptionsItemSelected id=" + id;
	
		try {
			switch (id) {
				case R.id.action_remove_multiple:
					
					// galFrag is used without a null check in the first few cases, so these items
					// rely on goToFragment having registered a fragment.
					SyveRioAndroid.mixPanel.trackAlbumRemoveItems("from album", galFrag.getNumCheckedImages(), null);
					
					HomeEventModel hem = galFrag.getSmartEventModel();
					// Deletion is scoped by the event list type of the fragment's current model.
					galFrag.deleteSelectedItems(hem.getEventListType());
			
					return true;
					
				case R.id.action_select:
					// setMultiSelect returns the new state, which the fragment receives directly;
					// rebuilding the menu then applies the multi-select visibility rules.
					galFrag.onMultiselectModeChange(MultiSelectInfo.getInstance().setMultiSelect(true));
					invalidateOptionsMenu();
			        return true;
        
					
				case R.id.action_menu_delete_album:
				
		            deleteAlbum();
		            return true;			
				
				case R.id.action_menu_restore:
        	
					SyveRioAndroid.mixPanel.trackTrashRestore("in trash", galFrag.getNumCheckedImages(), null);
					int numRestored = galFrag.restoreSelectedItems();
					logMsg =  "photos restored : " + numRestored;
			
					return true;
				case R.id.action_menu_empty_trash:
				
					final String msg = getResources().getString(R.string.emptyTrashAsk);
					// Emptying the trash reuses the same confirmation dialog and handler as album
					// deletion.
					confirmationMessageBox(msg);
					return true;
					
				case R.id.action_share_provider:
					
					if (albumGalleryMode()){
						if(galFrag != null && getSmartViewId() > 0) {							
							// The framework's action_bar_container view is looked up by name and
							// serves as the anchor for the share popup.
							int actionBarId = getResources().getIdentifier("action_bar_container", "id", "android");
					    	View v = findViewById(actionBarId);
					    	
						    if (v != null) {
			                	// Album mode publishes the whole set, and only when a fragment
			                	// exists and the set id is positive.
			                	publishSetUri(getSmartViewId(), v, getSpecialActions(_menu));
			                }
						}
					} else{
						if (galFrag == null) {
				    		return true;
				    	}
		        	 
						List<Long> ids = galFrag.getCheckedImages();
				        if (ids != null) {
				        	// set up access to action_bar_container
					    	int actionBarId = getResources().getIdentifier("action_bar_container", "id", "android");
					    	View v = findViewById(actionBarId);
					    	
				        	if (v != null && _menu != null) {				  					        		
				        		toSharePage(ids, v, SyveRioAndroid.getMediaLibrary(), getSpecialActions(_menu));	
							}		        		
				      	}
				        else {
				        	// A null list of checked ids reports the item as unhandled to the
				        	// framework.
				        	return false;
				        }
					}
					return true;
				case R.id.action_add_photos:
					removeToolTip();
					addPhotosToAlbum();
					return true;
				
				case R.id.action_print:
					removeToolTip();
					if(galleryFrag != null) {
						TiledListAdapter galAdapter = (TiledListAdapter) galleryFrag.getListAdapter();
						if (galAdapter != null) {
							boolean inMultiselect = MultiSelectInfo.getInstance().isMultiSelect();
							List<Long> ids = null;
							
							// In multi-select the checked file ids are printed; otherwise the
							// album's items are filtered from set.getItems(1), keeping only those
							// whose type has the lowest bit set.
							if(inMultiselect) {
								ids = galAdapter.getCheckedImagesFileIdList();
							}
							else {
								MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
					        	MediaSet set = mediaLib.getMediaSet(mSetId);
					        	if (set == null) {
									return true;
								}								
								try {
									List<MediaItem> items = set.getItems(1);
									// A failed query or a missing set ends the action quietly,
									// with true returned and nothing printed.
									ids = new ArrayList<Long>(items.size());
				        			for(MediaItem mi : items) {
				        				if((mi.getType() & 1) != 0) {
				        					ids.add(mi.getId());
				        				}
				        			}
								} catch (ModelException e) {
									e.printStackTrace();
									return true;
								}
			        		}
							
							if(ids != null) {
								// The printing helper is created lazily before the first print
								// request.
								setupPrinting(this);
								gotoPrinting(this, ids);
							}	
						}
					}
					return true;
			
		        case android.R.id.home:
	        		// Only the up button adds to navParams; the finally block sends the nav event
	        		// only when something was added, so other items are not tracked as navigation.
	        		navParams.put("type", "up");
	        		onBackPressed();	        	
	        		return true;	                
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (navParams.length() > 0) {
				SyveRioAndroid.mixPanel.track("nav", navParams);
			}
		}
				
        return true;
    }    
    
    /**
     * Asks the user to confirm deleting the current album.
     */
    protected void deleteAlbum() {
    	
    	String logMsg;
    	String msg;
    	
    	MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
		// The slideshow is paused while the confirmation is open; the dialog handler or the error
		// path below turns it back on.
		setSlideState(BaseMediaViewActivity.SlideshowDisplayState.PREVENT);
    	mMediaSetInAction = mediaLib.getMediaSet(mSetId);
    	                    	
		if(mMediaSetInAction != null) {
			
			final String albumName = mMediaSetInAction.getName();
			logMsg = "Confirming to delete album : " + albumName;
			
			msg = getResources().getString(R.string.deleteAlbumAsk);
			// The localized message has a format slot that takes the album name.
			msg = String.format(msg, albumName);
			confirmationMessageBox(msg);
						
		}
		else {
			final String errMsg = getResources().getString(R.string.deleteAlbumErr);
			Log.e(TAG, "deleteAlbum() "  + errMsg);
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
			setSlideState(BaseMediaViewActivity.SlideshowDisplayState.SHOW);
		}    			
    }    
	
	@Override
	protected ISyncEventCallbacks getSyncEventCallbacks() {
		// Returns this activity so the base class routes sync notifications to the callbacks
		// below.
		return this;
	}

	// ISyncEventCallbacks implementation
	
	@Override
	public void onSyncNotifyNewSet(long setId, String sig) {
		final String logMsg = "onSyncNotifyNewSet() ignored for single gallery. setId=" + setId;
	}
	
	@Override
	public void onSyncNotifySetDeleted(long setId, String sig) {

		final String logMsg = "onSyncNotifySetDeleted() setId=" + setId;
		// Only a visible screen showing the deleted set reacts; deletions of other sets are
		// ignored.
		if (isActivityVisible() && setId == mSetId) {
			
			String message = getResources().getString(R.string.deletePhotoSet);
			
			switch(mSetType) {
			case MediaSet.SETS_TYPE_ALBUMS:
				message = getResources().getString(R.string.deleteAlbumSuccess);
				break;
			default:
			}
						
			final String msg = message;
			final String deletedMsg = "Set deleted message : " + message;
			
			// The toast is posted to the UI thread, and finish then closes the screen, which
			// returns the album index as the result.
			runOnUiThread(new Runnable() {
			     public void run() {
			    	 Toast.makeText(SingleGalleryActivity.this, msg, Toast.LENGTH_LONG).show();
			     }
			});
			
			finish();
		}
	}
		
	@Override
	public void onSyncNotifySetUpdated(long setId, String sig) {
		if (isActivityVisible() && setId == mSetId) {

			final String logMsg = "onSyncNotifySetUpdated() setId=" + setId;
			final TiledGalleryFragment galFrag = getGalleryFrag();
			// Nothing is refreshed until the event item has been bound in onResume.
			if (galFrag != null && mSingleEventItem != null) {
	    		
				// The fresh event item is loaded on the calling thread; only the view updates run
				// on the UI thread.
				final EventItem eventItem = HomeEventModel.getSingleEventItem(setId, getSmartViewId());
				
    			runOnUiThread(new Runnable() {
    			     public void run() {
    			    	 // Visibility is checked again because the screen may have gone to the
    			    	 // background before the posted task ran.
    			    	 if (isActivityVisible()) {
	    			    	 if (eventItem != null && eventItem.getMediaSet() != null) {
	    			    		final String itemMsg = "mSingleEventItem = " + mSingleEventItem.toStringDbg(); 
	    			    		// The new media set is copied into the existing event item, so the
	    			    		// fragment keeps working with the same object.
	    			    		mSingleEventItem.setMediaSet(eventItem.getMediaSet());
	    			    	 }
	    			    	 galFrag.resetSingleGalleryMediaManager(mSingleEventItem);

    			    		TiledListAdapter galAdapter = (TiledListAdapter) galFrag.getListAdapter();
       		    	        if (galAdapter != null) {
       		    	           	galAdapter.notifyDataSetChanged();
       		    	        }
    			    	 }
    			     }
    			});	    					 
	    	}
		}
	}

	protected void confirmationMessageBox(String msg) {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setTitle(null);
		dlgAlert.setMessage(msg);
		
		final String okMsg = getResources().getString(R.string.ok);
		final String cancelMsg = getResources().getString(R.string.cancel);
		
		// One handler serves both buttons and tells them apart by the which argument.
		dlgAlert.setPositiveButton(okMsg, mConfirmRemoveHandler);
		dlgAlert.setNegativeButton(cancelMsg, mConfirmRemoveHandler);
		dlgAlert.show();
	}
	
	/**
	 * Handles the answer to the delete or empty-trash confirmation. OK removes mMediaSetInAction
	 * and records the result, Cancel records a cancel, and both paths restore the slideshow state
	 * and dismiss the dialog.
	 */
	DialogInterface.OnClickListener mConfirmRemoveHandler = new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
			   final String logMsg = "onClick which=" + which;	  
			   JSONObject params;
			   
			   if(which == DialogInterface.BUTTON_POSITIVE) {
				   try {				   
					   if(mMediaSetInAction != null) {
						   
						   final String removeMsg = "MediaSet to remove()! : " + mMediaSetInAction.getName();
				           
				           // Removal acts on the set captured by deleteAlbum, not on a fresh
				           // lookup by mSetId.
				           mMediaSetInAction.remove();
				           String msg = null;
				           
				           if (mSetType == MediaSet.SETS_TYPE_ALBUMS) {
				        	   msg = getResources().getString(R.string.deleteAlbumSuccess);
				           }
				           Toast.makeText(SingleGalleryActivity.this, msg, Toast.LENGTH_LONG).show();
				        	   
				           params = new JSONObject();
				           try {
				        	   // A failure to add the flag leaves params without it, and the
				        	   // tracking still goes ahead.
				        	   params.put("shared", mMediaSetInAction.isPublished());
				           } catch (JSONException e) {				        		   
				           }
				        	   
				           // The analytics event depends on the set type: album delete for albums,
				           // empty trash for the trash.
				           final String source = (mSetType == MediaSet.SETS_TYPE_TRASH ? "from trash" : "from album");
				           if(mSetType == MediaSet.SETS_TYPE_ALBUMS) {
				        	   SyveRioAndroid.mixPanel.trackAlbumDelete(source, null, params);
				           }
				           else if(mSetType == MediaSet.SETS_TYPE_TRASH) {
				        	   SyveRioAndroid.mixPanel.trackTrashEmpty("in trash", null, null);
				           }
				           				           				           
					   }
					   else {
						   final String msg = getResources().getString(R.string.deleteAlbumErr);
						   final String errMsg = "MediaSet remove error - " + msg;
						   Log.e(TAG, errMsg);

						   params = new JSONObject();
			        	   try {
			        		   params.put("error", "MediaSetInAction null");
			        	   } catch (JSONException e) {				        		   
			        	   }			        	   
			        	   if (mSetType == MediaSet.SETS_TYPE_ALBUMS) {
			        		   SyveRioAndroid.mixPanel.track("Album Delete Error", params);
			        	   }
						   
					   }
				   } catch (Exception e) {
					  final String msg = getResources().getString(R.string.deleteAlbumErr);
					  final String errMsg = "MediaSet remove error - " + msg;
					  Log.e(TAG, errMsg);
					  
					  params = new JSONObject();
		        	  try {
		        		   params.put("error", "" + e.getMessage());
		        	  } catch (JSONException e2) {				        		   
		        	  }			        	   
					  
					  if(mSetType == MediaSet.SETS_TYPE_ALBUMS) {
						  SyveRioAndroid.mixPanel.track("Album Delete Error", params);
					  }
					  else if(mSetType == MediaSet.SETS_TYPE_TRASH) {
						  SyveRioAndroid.mixPanel.track("Empty Trash Error", params);
					  }
					  Toast.makeText(SingleGalleryActivity.this, msg, Toast.LENGTH_LONG).show();
				   }
		           
				   setSlideState(BaseMediaViewActivity.SlideshowDisplayState.SHOW);

			   } else {
				   params = new JSONObject();
	        	   try {
	        		   // The shared flag is false when no set was captured, so cancelling the
	        		   // empty-trash dialog does not dereference a null set.
	        		   params.put("Shared", mMediaSetInAction != null && mMediaSetInAction.isPublished());
	        	   } catch (JSONException e) {				        		   
	        	   }
				   SyveRioAndroid.mixPanel.track("Album Delete Cancel", params);
				   
				   // Cancelling during multi-select sets the slideshow state to ASK rather than
				   // SHOW.
				   if (MultiSelectInfo.getInstance().isMultiSelect()) {
					   setSlideState(BaseMediaViewActivity.SlideshowDisplayState.ASK);
	        	   } else {
	        		   setSlideState(BaseMediaViewActivity.SlideshowDisplayState.SHOW);
	        	   }
			   }		   
			   dialog.dismiss();
		  }
	};
		
	/**
	 * Inflates the gallery menu, then wires the share action view and applies the visibility
	 * rules; both steps need the inflated items.
	 */
	private void createOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.single_gallery_expanded_page, menu);
		setupMenuShareAction(menu);
		controlMultiselectActionMenu(menu);
	}
	
	protected void albumShare(Long setId) {
		
		// Sharing requires a registered, logged-in user. Expired accounts get the expiry dialog,
		// and other users are sent to sign-up: a dialog on tablets or an activity on phones.
		if (!SyveRioAndroid.unregistered && SyveRioAndroid.isLoginUser()){
			if(SyveRioAndroid.isExpired()) {
				SyveRioCloudExpiredDialog mSyveRioCloudExpiredDialog = new SyveRioCloudExpiredDialog(this, 0);
    			mSyveRioCloudExpiredDialog.show();
			} else {
			    // A null or zero id is rejected here, but the set that is loaded and shared is the
			    // one identified by mSetId.
			    if(setId == null || setId == 0) {
			        return;
			    }
			    
				MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
		    	MediaSet mediaSet = mediaLib.getMediaSet(mSetId);
		    	if(mediaSet == null) {
		    		Log.e(TAG, "albumShare failed - unable to get media set");
		    		return;					    		
		    	}
		    	
		        String albumName = mediaSet.getName();
		        
		        final String logMsg = "albumShare() albumName=" + albumName;
		        
		        Intent intent = new Intent(this, ShareEmailActivity.class);
		
		        intent.putExtra("intent_source", "from album");
		        
		        intent.putExtra("setId", mSetId);
		        intent.putExtra("setName", albumName);
		        
		        final String startMsg = "Start ShareEmailActivity for setId=" + mSetId;				        
		        
				// The share screen is started for a result with request code 84.
				startActivityForResult(intent, 84);
			}
		} else{
			if(SyveRioAndroid.isTablet()) {
				FragmentManager fm = getFragmentManager();
				InterstitialTabletDialog interstitialTabletDialog = new InterstitialTabletDialog();
				interstitialTabletDialog.setSource("from album");
			    interstitialTabletDialog.show(fm, "interstitial tablet dialog");
			} else{
				Intent intentInterstitial = new Intent(SingleGalleryActivity.this, NonOobeSignUpActivity.class);
				intentInterstitial.putExtra("source_screen", "from album");
				startActivity(intentInterstitial);
			}
		}

	}
	
	@Override
	protected void onTrashSelected(int pos) {
		
		super.onTrashSelected(pos);
		// After the base class handles the drawer choice this screen closes, so the trash or
		// videos view is not stacked on top of a single album.
		finish();
	}
	
	@Override
	protected void onVideosSelected(int pos) {
		
		super.onVideosSelected(pos);
		finish();
	}
	
	/**
	 * Callback from the asynchronous album-link request; in album mode it updates the share
	 * provider with an intent that carries the album name and URL.
	 */
	public void processFinish(String albumName, String albumUrl){

		if (albumGalleryMode()){
			final String logMsg = "Get album link third party share output: " + albumUrl;
	    	Intent i = super.albumShareIntent(albumName, albumUrl);
	    	if (mShareActionProvider != null) {
	    		mShareActionProvider.setShareIntent(i);
	    	}					
	    }
    }			

	/**
	 * True only for an album that is not in multi-select; the share item's behavior and visibility
	 * follow this test.
	 */
	private boolean albumGalleryMode(){
		boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
	    return ((mSetType == MediaSet.SETS_TYPE_ALBUMS) && !isMultiSelect);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		final String logMsg = "*onKeyDown keyCode=" + keyCode;
		
		switch (keyCode) {
	    
	    case KeyEvent.KEYCODE_BACK:
	    	
	    	// Back closes the screen through finish, so the album index result is set, and the key
	    	// event still reaches the base class.
	    	finish();
	    	break;
	    }		
		return super.onKeyDown(keyCode, event);
	}
	

	
	@Override
	public void finish() {
		final String logMsg = "Current album index : " + mAlbumIndex;
		Intent intent = this.getIntent();
		// The launching intent is reused as the result, with the album index added, so the caller
		// gets back its own extras plus PhotosAddedAlbumPositionIndex.
		intent.putExtra("PhotosAddedAlbumPositionIndex", mAlbumIndex);
		setResult(RESULT_OK,intent);
		super.finish();
	}	

	@Override
	public void onBackPressed() {
		// finish runs first so the result is set before the default back handling.
		finish();
		super.onBackPressed();
	}   
    

	/**
	 * Identifies which guidance bubble was seen; SHARE_TAG has no case in
	 * updateSharedPrefAppGuidance and falls to its no-op default.
	 */
	private enum BubbleType {
		ADD_PHOTOS,
		SHARE_ALBUM,
		SHARE_TAG,
	}
	
	@Override
	public void onToolTipViewClicked(ToolTipView toolTipView) {
		
		// Bubbles are matched by identity. Each field is cleared before its action runs, so a
		// later removeToolTip does not remove the same bubble again.
		if (myToolTipView == toolTipView) {
			myToolTipView = null;				
			addPhotosToAlbum();
			updateSharedPrefAppGuidance(BubbleType.ADD_PHOTOS);
			
		} else if (myToolTipViewShareAlbum == toolTipView) {
			myToolTipViewShareAlbum = null;			
			shareAlbumUsingSyverioServices();
			updateSharedPrefAppGuidance(BubbleType.SHARE_ALBUM);
		}
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Handler handler = new Handler();
		// After a short 20 ms delay, phones drop any bubble, since its anchor position no longer
		// matches the new configuration.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (!SyveRioAndroid.isTablet()) {
					removeToolTip();
				}
			}
		}, 20);	
        
    }
    
    /**
     * Removes at most one bubble per call, the add-photos one first, and marks it as seen so it is
     * not offered again.
     */
    private void removeToolTip() {
		// Order important: state changes updateAppGuidance are process based on last nonnull shown
		// Removing view  does not set it to null
		if (myToolTipView != null) {
			myToolTipView.remove();
			myToolTipView = null;
			updateSharedPrefAppGuidance(BubbleType.ADD_PHOTOS); 
		} else if (myToolTipViewShareAlbum != null) {
			myToolTipViewShareAlbum.remove();
			myToolTipViewShareAlbum = null;				
			updateSharedPrefAppGuidance(BubbleType.SHARE_ALBUM);
		}
    }
	
	private void addPhotosToAlbum() {
		Intent intent = new Intent(this, ChoosePhotosActivity.class);
		// The target activity receives the album id and the "album" origin.
		intent.putExtra("mSetId", mSetId);
		intent.putExtra("from", "album");
		startActivity(intent);
	}
	
	private void shareAlbumUsingSyverioServices() {
		albumShare(mSetId);
	}
    
	/**
	 * Persists a bubble as shown in the private "syverio" preferences and mirrors it in the static
	 * flag. Writing happens only while the flag is false, so repeated dismissals cost nothing;
	 * commit writes synchronously.
	 */
	private void updateSharedPrefAppGuidance(BubbleType bubbleType) {
		
		switch (bubbleType) {
		case ADD_PHOTOS:
			if (!SyveRioAndroid.inAppGuidanceAddPhotosShown) {
				SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("com.syverio.android.mobi.APP_GUIDANCE_ADD_PHOTOS", true);
				edit.commit();
				SyveRioAndroid.inAppGuidanceAddPhotosShown = true;
			}
			break;

		case SHARE_ALBUM:
			if (!SyveRioAndroid.inAppGuidanceShareAlbumShown) {
				SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("com.syverio.android.mobi.APP_GUIDANCE_SHARE_ALBUM", true);
				edit.commit();
				SyveRioAndroid.inAppGuidanceShareAlbumShown = true;
			}
			break;
			
		default:
			break;
		}
	}
	
	public Long getSetId() {
		return mSetId;
	}
	
    /**
     * Obtains the printing helper once from the application context; the method is synchronized.
     */
    private synchronized void setupPrinting(Activity context) {
		if (gootenPrinting == null) {
			gootenPrinting = GootenPrinting.getInstance(SyveRioAndroid.mContext);
		}
	}
	
	// use gooten to print the selected image uris
	private void gotoPrinting(Activity context, List<Long> ids) {
		// Returns at once for an empty or null id list, so no print flow starts.
		if (ids == null || ids.size() == 0) return;
		
		BaseMediaViewActivity.FileSummary fileSummary = new BaseMediaViewActivity.FileSummary();

		// Logged-in users print from server URLs; otherwise the items are exported as local URIs
		// into the share directory and passed on as strings.
		if (SyveRioAndroid.isLoggedIn()) {

			// get urls
			ArrayList<String> uriList;
			try {
				uriList = idsToUrls(ids, SyveRioAndroid.getMediaLibrary(), fileSummary);
			}
			catch (IllegalArgumentException iae) {
				iae.printStackTrace();
				Toast.makeText(this, this.getString(R.string.orignalNotAvailableOnServer), Toast.LENGTH_LONG).show();
				return;
			}
		
			// No usable URL means none of the originals is available, so the user gets a different
			// message.
			if (uriList.size() == 0) {
				Log.e(TAG, "No valid uris");
				Toast.makeText(this, this.getString(R.string.allOriginalsNotAvailable), Toast.LENGTH_LONG).show();
				return;
			}
			
			for (String uri : uriList) {
				String uriMsg = "uri: " + uri;
			}
			
			List<PhotoSource> sources = Arrays.asList(
					new PreselectedPhotoSource(), new PhonePhotoSource()
			);
			// Both print paths pass the preselected and phone photo sources and the calling
			// activity's class name.
			gootenPrinting.doPrint(context, context.getComponentName().getClassName(), uriList, sources);
		}
		else {
			ArrayList<Uri> uriList = urisToShareDir(ids, SyveRioAndroid.getMediaLibrary(), fileSummary);
			// Local export that yields no URIs ends quietly, with only a log entry.
			if (uriList == null || uriList.size() == 0) {
				Log.e(TAG, "No valid urls");
				return;
			}
			
			int sz = uriList.size();
			
			List<String> _uriList = new ArrayList<String>(sz);
			int i = 0;
			for (Uri uri : uriList) {
				_uriList.add(uri.toString());
				String urlMsg = "url(" + i + "): " + uri.toString();
				++i;
			}
			
			
			List<PhotoSource> sources = Arrays.asList(
					new PreselectedPhotoSource(), new PhonePhotoSource()
			);
			gootenPrinting.doPrint(context, context.getComponentName().getClassName(), _uriList, sources);
		}
	}
    
}
