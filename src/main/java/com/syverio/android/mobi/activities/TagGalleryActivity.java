/*
 * Shows one set, a tag or an album chosen by the SET_TYPE extra, as a tiled gallery inside a
 * fragment, and adapts the action bar, sharing, deletion and guidance bubbles to that set.
 * goToFragment reads the set's identity from the launching intent and installs a
 * TiledGalleryFragment. onResume then looks up the set's EventItem in HomeEventModel and hands it
 * to the fragment, and from that point notifyModelChange stops forwarding model updates. Menu
 * creation and preparation read mSetType and the shared MultiSelectInfo singleton to decide which
 * items appear and what the share button does. Deletion passes through deleteAlbum, which stores
 * the set in mMediaSetInAction, then confirmationMessageBox, whose shared click handler removes
 * that set on OK; sync callbacks close the screen when the set is deleted and refresh the header
 * when it changes.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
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
import com.syverio.android.mobi.domain.InterstitialTabletDialog;
import com.syverio.android.mobi.tileviewer.HomeEventModel;
import com.syverio.android.mobi.tileviewer.TiledListAdapter;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own sync callback target (see getSyncEventCallbacks), as the AsyncResponse
 * receiver for processFinish, and as the click listener for its guidance tooltips.
 */
public class TagGalleryActivity extends EFHomeActivity implements ISyncEventCallbacks, BaseMediaViewActivity.AsyncResponse, ToolTipView.OnToolTipViewClickedListener {	
	/**
	 * Intent extra keys read in goToFragment: SET_TYPE is an int compared with the MediaSet
	 * set-type constants, SET_ID is a long, and TITLE is a string.
	 */
	public final static String SET_TYPE = "set_type";
	public final static String SET_ID = "set_id";
	public final static String TITLE = "title";

	/**
	 * Static, so every instance of this activity shares them; the album flag gates
	 * addInAppGuidanceToShareAlbum.
	 */
	static public boolean IS_FULL_IMAGE_FROM_ALBUM_VIEW = false;
    static public boolean IS_FULL_IMAGE_FROM_TAG_VIEW = false;

	private final String TAG = "TagGalleryActivity";
	
	private String title;
	/**
	 * Holds 0 until goToFragment runs, and -1 when the launching intent has no SET_ID.
	 */
	private long mSetId = 0;
	/**
	 * Holds -1 when SET_TYPE is missing; that value matches neither the album nor the tag
	 * constant, so every switch below takes its default branch.
	 */
	private int mSetType = 0;
	/**
	 * Combined with the multi-select state in onPrepareOptionsMenu to decide whether the share
	 * item shows outside album mode.
	 */
	private boolean showShareIcon = true;
	/**
	 * Read from the "mCurrentIndex" extra in onCreate and handed back to the caller by finish as
	 * "PhotosAddedAlbumPositionIndex"; it stays -1 when the extra is absent.
	 */
	private int mAlbumIndex = -1;

	/**
	 * Becomes true once the set's item has been installed as the gallery header, and it is never
	 * reset afterwards, so onResume performs the lookup successfully at most once.
	 */
	private boolean mIsAdapterInit = false;
	/**
	 * The set's own event item, which stays null until onResume finds it; its count drives Select
	 * visibility and the choice of guidance bubble.
	 */
	private EventItem mSingleEventItem = null;
	/**
	 * Only deleteAlbum assigns this field, and mConfirmRemoveHandler reads it when the user
	 * confirms.
	 */
	private MediaSet mMediaSetInAction = null;
	
	/**
	 * Non-null only while the add-photos bubble is on screen; addInAppGuidanceToAddPhotos will not
	 * create a second bubble while it is set.
	 */
	private ToolTipView myToolTipView;
    private ToolTipView myToolTipViewShareAlbum;
    /**
     * Kept from onCreateOptionsMenu so that the share case in onOptionsItemSelected can build the
     * special actions outside a menu callback.
     */
    private Menu _menu;

	/**
	 * Returns -1 when no SET_ID was given, and 0 if called before goToFragment has run.
	 */
	public Long getSetId() {
		return mSetId;
	}

	@Override
	protected String getSmartViewName() {
		return title;
	}
	
	@Override
	public Long getSmartViewId() {
		// Returns the same id as getSetId, so onResume passes the same value twice to
		// HomeEventModel.getSingleEventItem.
		return mSetId;
    }
	
	@Override
	protected void updateAllEvents(String logtag) {
	}
	
	@Override
	public void goToFragment() {
		setContentView(R.layout.ef_homeactivity);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		Intent intent = getIntent();
		mSetType = intent.getIntExtra(SET_TYPE, -1);
		mSetId = intent.getLongExtra(SET_ID, -1);
		// filterSetId is only overwritten when a real id arrived, so a missing SET_ID leaves the
		// inherited value in place.
		if (mSetId != -1) {
			this.filterSetId = mSetId;
		}
        title = intent.getStringExtra(TITLE);
        String logMsg = "goToFragment() galleryType=" + mSetType + " mSetId=" + mSetId;
        
        int templateId = 3;
        TiledGalleryFragment galFrag = TiledGalleryFragment.newInstance(templateId);
        // Registered before the commit so that getGalleryFrag returns this fragment even while the
        // transaction is still pending.
        super.setGalleryFrag(galFrag);
        // replace drops whatever fragment currently occupies homefrag; commit only schedules the
        // change, and it is applied later on the main thread.
        ft.replace(R.id.homefrag, galFrag);
		ft.commit();
	}	
	
	@Override
	public String getGridViewTitle() {
		String ret;
		switch (mSetType) {
		case MediaSet.SETS_TYPE_LABELS: // tag
			if (title != null) {
				ret = title;
			} else {
				title = getResources().getString(R.string.SingleTag);
				ret = title;
			}
			break;
			
		default:
			String logMsg = "getGridViewTitle() = " + title + ", setType=" + mSetType;
			ret = title;
		}
		return ret;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the field already holds the "app_screen_selection"
		// extra (0 when absent) while the inherited setup runs.
		mCurrentNavPosition = getIntent().getIntExtra("app_screen_selection", 0);
		String logMsg = "onCreate(): pos=" + mCurrentNavPosition;
		super.onCreate(savedInstanceState);
		
		Intent myIntent = getIntent();
		if (myIntent != null) {
		    mAlbumIndex = myIntent.getIntExtra("mCurrentIndex", -1);
		}
		// Enables the slideshow for this screen; onPause switches it back to PREVENT.
		setSlideState(BaseMediaViewActivity.SlideshowDisplayState.SHOW);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tag itself is the gallery's header, as SingleGalleryActivity does for its album.
		if (!mIsAdapterInit) {
			// If no item is found yet, mIsAdapterInit stays false and the lookup is retried on
			// every later resume.
			mSingleEventItem = HomeEventModel.getSingleEventItem(mSetId, getSmartViewId());
			if (mSingleEventItem != null) {
				setSingleGalleryEventItem(super.getGalleryFrag(), mSingleEventItem, true);
				mIsAdapterInit = true;
			}
		}
	}

	@Override
	public void notifyModelChange(List<EventItem> newEventList, boolean isFreshModel) {
		// Once the tag is the header, a later load of its photos' days does not replace it.
		if (!mIsAdapterInit) {
			super.notifyModelChange(newEventList, isFreshModel);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Removing the bubble here also marks it as shown through updateSharedPrefAppGuidance, so
		// addInAppGuidanceToAddPhotos will not offer it again after the user leaves the screen.
		super.onPause();	
		setSlideState(BaseMediaViewActivity.SlideshowDisplayState.PREVENT);
		removeToolTip();
	}

	 /**
     * Helper method to return list of special actions for the ActionProvider
     */
    @Override
    protected ActionItem[] getSpecialActions(Menu menu) {
    	// Returns null when the default locale equals Locale.CHINA. Otherwise it returns two
    	// items. Index 0 starts an email share, passing the header's name only when that item is a
    	// set and an empty string otherwise. Index 1 copies a link, either to the selected items
    	// during multi-select or to the whole set identified by mSetId.
    	ActionItem[] ret;
    	
    	// Locale.equals compares language, country and variant, so only a default of exactly zh_CN
    	// matches; for example zh_TW still gets both actions.
    	boolean isChina = Locale.getDefault().equals(Locale.CHINA);
    	if (isChina) {
    		ret = null;
    	}
    	else {
	    	ActionItem syverioShareAction = new ActionItem();
	    	Drawable icon = getResources().getDrawable(R.mipmap.app_icon);
	    	syverioShareAction.icon = icon;
	    	syverioShareAction.title = getResources().getString(R.string.syverioShare);
	    	syverioShareAction.listener = new QuickAction.OnClickListener() {
				@Override
				public void onClick(View source, ActionItem action) {
					TiledGalleryFragment galFrag = getGalleryFrag();
					if (galFrag != null) {
						if (mSingleEventItem != null && mSingleEventItem.getDataType() == EventItem.DataItemType.SetDataType) {
		                    String tagName = mSingleEventItem.getName();
		                    adhocEmailShare("from tag", galFrag, tagName);
		                } else {
		                    adhocEmailShare("from tag", galFrag, "");
		                }
					}
				}
			};
	    	
	    	ActionItem linkAction = new ActionItem();
	    	IconDrawable linkIcon = new IconDrawable(this, Iconify.IconValue.linkCopyIcon).colorRes(this, R.color.black).actionBarSize();
	    	linkAction.icon = linkIcon;
	    	linkAction.title = getResources().getString(R.string.createLink);
	    	linkAction.listener = new QuickAction.OnClickListener() {
				@Override
				public void onClick(View source, ActionItem action) {
					TiledGalleryFragment galFrag = getGalleryFrag();
					if (galFrag != null) {
						boolean inMultiselect = MultiSelectInfo.getInstance().isMultiSelect();
		                if (inMultiselect) {
		                	copyShareSelectedItems("from album", galFrag);
		                } else {
		                	copyAlbumShareLink("from album", galFrag, mSetId);
		                }
					}
				}
			};
	    	
	    	ret = new ActionItem[2];
	    	ret[0] = syverioShareAction;
	    	ret[1] = linkAction;
    	}
    	
    	return ret;
    }
    
    protected void setupMenuShareAction(Menu menu) {
    	// The click behaviour is chosen once, at menu creation, from albumGalleryMode();
    	// invalidateOptionsMenu rebuilds the menu, and with it this binding, when multi-select is
    	// toggled.
    	final MenuItem mi = menu.findItem(R.id.action_share_provider);
    	if (mi != null) {
    	    IconDrawable icon = new IconDrawable(this, Iconify.IconValue.thirdPartyShare).colorRes(this, R.color.white).actionBarSize();
    	    String logMsg = "share icon: " + icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight();
    		
	       ImageButton ib = (ImageButton)mi.getActionView();
	       if (ib != null) {
	    	  ib.setImageDrawable(icon);
	          // In album mode the whole set is shared through albumShare, whatever is checked.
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
	          }
	          else { // single gallery
	        	  ib.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TiledGalleryFragment galFrag = getGalleryFrag();
						if (galFrag != null) {
							// Outside album mode only the checked images are shared, and the
							// clicked button is passed on as the view argument; a null id list
							// does nothing.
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
		_menu = menu;
		createOptionsMenu(menu);
		
		ActionBar abar = getActionBar();
		switch (mSetType) {
		case MediaSet.SETS_TYPE_ALBUMS: // album
		case MediaSet.SETS_TYPE_LABELS: // tag
			abar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			navType = NavType.NAV_NONE;
	    	break;
		default:	
		    break;	
		}
		
		if (!SyveRioAndroid.isTablet()) {
			if (mSetType == MediaSet.SETS_TYPE_ALBUMS) {
				if (mSingleEventItem != null && mSingleEventItem.getCount() > 0) {
					addInAppGuidanceToShareAlbum();
				}
				else {
					addInAppGuidanceToAddPhotos();
				}				
			}	        
		}
	        
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		String logMsg = "onPrepareOptionsMenu() page=" + mCurrentPagePosition;
		
		// 1. get multiselect mode
		boolean isMultiSelect = false;
		boolean multiEnable = false;		
		isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();		
	    // multiEnable requires both multi-select mode and at least one selected item.
	    if( isMultiSelect && getNumSelected() > 0 ) {
	    	multiEnable = true;
	    }		
		
		// 2. share action provider
		MenuItem shareMenuItem = menu.findItem(R.id.action_share_provider);
		if (shareMenuItem != null) {
			// Albums outside multi-select always show share. In every other case it needs both
			// showShareIcon and at least one selected item; for example, a tag in multi-select
			// with nothing selected hides it.
			if (albumGalleryMode()) {
				shareMenuItem.setVisible(true);
			}
			else {
		        boolean shareVisible = showShareIcon && multiEnable;
				shareMenuItem.setVisible( shareVisible );
			}
		}
		
		// 3. multiselect action bar title
		String title = getGridViewTitle();
		if (title != null) {
			setMultiSelectActionBarTitle(isMultiSelect, mSetType);
		}
		
		return true;
	}
	
	@Override
	protected void controlMultiselectActionMenu(Menu menu) {
		// common multiselect code
		TiledGalleryFragment galFrag = super.getGalleryFrag();	
		
		// Until onResume finds the header, the count is 0, so the Select item stays hidden.
		int mediaCount = (mSingleEventItem == null)? 0 : mSingleEventItem.getCount();	
		String logMsg = "mediaCount = " + mediaCount;

		boolean isMultiSelect = false;
		boolean multiEnable = false;

		isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
		int numSelected = getNumSelected();
			
		if( isMultiSelect && numSelected != 0) {
	    	multiEnable = true;
	    }
		logMsg = "controlMultiselectActionMenu isMultiSelect?=" + isMultiSelect;

		// Show/hide multi-select controls on action bar
	    ActionBar abar = getActionBar();
	    if (abar != null) {
	        abar.setDisplayShowTitleEnabled(true); 
	        // Home and up navigation are disabled during multi-select.
	        abar.setHomeButtonEnabled(!isMultiSelect); 
	        abar.setDisplayHomeAsUpEnabled(!isMultiSelect);
	    }

		MenuItem menuItemSelect = menu.findItem(R.id.action_select);
		if (menuItemSelect != null) {
			menuItemSelect.setIcon(new IconDrawable(this, Iconify.IconValue.selectSolidIcon).colorRes(this, R.color.white).actionBarSize());
		}
		
		MenuItem menuItemDeleteMulti = menu.findItem(R.id.action_delete_multiple);
		MenuItem menuItemRemoveMulti = menu.findItem(R.id.action_remove_multiple);
		MenuItem menuItemRemoveAlbum = menu.findItem(R.id.action_menu_delete_album);
		MenuItem menuItemTag = menu.findItem(R.id.action_menu_label);
		MenuItem menuItemAddAlbum = menu.findItem(R.id.action_menu_add_album);
		// True only for albums; tags never show add-photos.
		boolean show = (mSetType == MediaSet.SETS_TYPE_ALBUMS);
		if (menuItemAddAlbum != null )
			menuItemAddAlbum.setVisible(false);

		// Add photos from +
		MenuItem menuItemAddPhotosToAlbum = menu.findItem(R.id.action_add_photos);
		if (menuItemAddPhotosToAlbum != null) {
			menuItemAddPhotosToAlbum.setIcon(new IconDrawable(this, Iconify.IconValue.addPhotoIcon)
					.colorRes(this, R.color.white).actionBarSize());
			menuItemAddPhotosToAlbum.setVisible(show && !isMultiSelect);
		}

		if( menuItemSelect != null )
			menuItemSelect.setVisible(!isMultiSelect && mediaCount > 0);
		if( menuItemTag != null )
			menuItemTag.setVisible(false);

		// Remove-multiple shows only with at least one item selected, and delete-multiple is
		// always hidden.
		menuItemRemoveMulti.setVisible(multiEnable);
		menuItemRemoveMulti.setIcon(new IconDrawable(this, Iconify.IconValue.trashIcon).colorRes(this, R.color.white).actionBarSize());
		menuItemDeleteMulti.setVisible(false);
		// The delete-album item follows multiEnable rather than the multi-select flag. For
		// example, an album in multi-select with 0 selected has multiEnable false, so delete-album
		// stays visible.
		if (multiEnable) {
			menuItemRemoveAlbum.setVisible(false);
		} else {
			menuItemRemoveAlbum.setVisible(mSetType == MediaSet.SETS_TYPE_ALBUMS);
		}
	}

	private void addInAppGuidanceToAddPhotos() {
		// Posts to a Handler on the calling thread's looper, so the bubble is attached on a later
		// pass, after the current menu callback has returned.
		if (SyveRioAndroid.enableInAppGuidance) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// The conditions are checked again inside the runnable because guidance may
					// have been marked shown, or a bubble created, between the post and the run.
					if ((!SyveRioAndroid.inAppGuidanceAddPhotosShown) && (myToolTipView == null)) {
						if (mSetType == MediaSet.SETS_TYPE_ALBUMS) {
							ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
							if (toolTipRelativeLayout != null) {
								ToolTip toolTip = new ToolTip()
										.withText(getResources().getString(R.string.inAppGuidanceTapToAddPhotos))
										.withColor(getResources().getColor(R.color.mh_app_guidance_blue))
										.withAnimationType(ToolTip.AnimationType.FROM_TOP);
								// Any failure while showing the bubble is printed and otherwise
								// ignored.
								try {
									myToolTipView = toolTipRelativeLayout.showToolTipForActionBarOverflowMenu(TagGalleryActivity.this, toolTip);
									myToolTipView.setOnToolTipViewClickedListener(TagGalleryActivity.this);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}                            	
					}
				}
			});   
		}
	}
	
	private void addInAppGuidanceToShareAlbum() {
		if (SyveRioAndroid.enableInAppGuidance) {
        	if (IS_FULL_IMAGE_FROM_ALBUM_VIEW) {
        		new Handler().post(new Runnable() {
        			@Override
        			public void run() {
                    }
                });   
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
    	TiledGalleryFragment galFrag = super.getGalleryFrag();
    	int id = item.getItemId();
    	JSONObject navParams = new JSONObject();
   	
    	String logMsg = "onOptionsItemSelected id=" + id;
    	
    	try {
    		switch (id) {
            case R.id.action_select:
            	// The value returned by setMultiSelect(true) is handed to the fragment, and
            	// invalidateOptionsMenu then rebuilds the menu so that visibility and share
            	// listeners follow the new mode.
            	galFrag.onMultiselectModeChange(MultiSelectInfo.getInstance().setMultiSelect(true));
        	    invalidateOptionsMenu();
                break;

            case R.id.action_add_photos:
				removeToolTip();
                addPhotosToAlbum();
                break;

            case R.id.action_share_provider:
            	if (albumGalleryMode()) {
                    if (galFrag != null) {
                    	shareAlbumUsingSyverioServices();
                    }
            	}
            	else {
                    if (galFrag != null) {
                    	List<Long> ids = galFrag.getCheckedImages();
                        if (ids != null) {
                        	Resources res = getResources();
                            // The framework's action bar container is looked up by name at
                            // runtime; getIdentifier returns 0 when no such id exists,
                            // findViewById then gives null, and nothing is shared.
                            int resId = res.getIdentifier("action_bar_container", "id", "android");
                            View v = findViewById(resId);
                            if (v != null && _menu != null) {
                            	toSharePage(ids, v, SyveRioAndroid.getMediaLibrary(), getSpecialActions(_menu));
                            }
                        } else {
                        	ret = false;
                        }
                    }
            	}
                break;
                
            case R.id.action_remove_multiple:
            	String intent_source = "from album";
                SyveRioAndroid.mixPanel.trackAlbumRemoveItems(intent_source, galFrag.getNumCheckedImages(), null);
            	
                // The selected items are deleted according to the event list type of the
                // fragment's own model.
                HomeEventModel hem = galFrag.getSmartEventModel();
                int eventListType = hem.getEventListType();
            	galFrag.deleteSelectedItems(eventListType);
            	break;
            	
            case R.id.action_menu_delete_album:
            	deleteAlbum();
            	break;
            
            case R.id.action_menu_restore: {
            	String source = "in trash";
                SyveRioAndroid.mixPanel.trackTrashRestore(source, galFrag.getNumCheckedImages(), null);
            	int restoreCount = galFrag.restoreSelectedItems();
            	logMsg = "photos restored : " + restoreCount;
            	break;
            }
            // Opens the same confirmation dialog as deleteAlbum, whose handler acts on
            // mMediaSetInAction; this case does not set that field.
            case R.id.action_menu_empty_trash: { //confirm before empty trash
            	Resources res = getResources();
            	String msg = res.getString(R.string.emptyTrashAsk);
            	confirmationMessageBox(msg);
            	break;
            }
            case android.R.id.home:
            	// Home is the only case that fills navParams, so the finally block sends a "nav"
            	// event only for up navigation; it still runs if put throws.
            	navParams.put("type", "up");
            	onBackPressed();
            	break;
            }
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	finally {
    		if (navParams.length() > 0) {
            	SyveRioAndroid.mixPanel.track("nav", navParams);
            }
    	}
    	return ret;
    }
    
    // Asks for confirmation before deleting the current album
    protected void deleteAlbum() {
    	// The slideshow is blocked while the dialog is pending; the error branch below re-enables
    	// it, and otherwise mConfirmRemoveHandler does.
    	MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
    	setSlideState(BaseMediaViewActivity.SlideshowDisplayState.PREVENT);
    	
    	mMediaSetInAction = mediaLib.getMediaSet(mSetId);
    	if(mMediaSetInAction != null) {    		
            String albumName = mMediaSetInAction.getName();
            String logMsg = "Confirming to delete album : " + albumName;
            	
            Resources res = getResources();                               
        	String msg = res.getString(R.string.deleteAlbumAsk);	
        	// deleteAlbumAsk is used as a format pattern filled with the album name; String.format
        	// ignores the extra argument if the pattern has no placeholder.
        	msg = String.format(msg, albumName);	//add album name in message  
        	
   	     	confirmationMessageBox(msg);
        } else {
        	Resources res = getResources();                               
    		String errMsg = res.getString(R.string.deleteAlbumErr);
    		Log.e(TAG, "deleteAlbum() " + errMsg);
    		Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
    		
    		setSlideState(BaseMediaViewActivity.SlideshowDisplayState.SHOW);
    	}
    }
	
    // Sync callbacks
	@Override
	protected ISyncEventCallbacks getSyncEventCallbacks() {		
		// Hands this activity to the inherited sync code as the target of the three callbacks
		// below.
		return this;
	}
	
	@Override
	public void onSyncNotifyNewSet(long setId, String sig) {
		// Single gallery view not concerned with new set
		String logMsg = "onSyncNotifyNewSet() ignored for single gallery. setId=" + setId;
	}	
	
	@Override
	public void onSyncNotifySetDeleted(final long setId, String sig) {	
		String logMsg = "onSyncNotifySetDeleted() setId=" + setId;
		
		if (isActivityVisible()) {
			if (setId == mSetId) {
				Resources res = getResources();
				String message = null;
				switch (mSetType) {
				case MediaSet.SETS_TYPE_LABELS: // tag
					message = res.getString(R.string.deleteTagSuccess);
					break;
				default:
					message = res.getString(R.string.deletePhotoSet);	
					break;
				}

				logMsg = "Set deleted message : " + message;

                final String msg = message;
                // runOnUiThread runs at once when already on the main thread and posts the toast
                // otherwise, while finish is called directly on the calling thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TagGalleryActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                });

				finish();
			}
		} 
	}

	@Override
	public void onSyncNotifySetUpdated(final long setId, String sig) {		
		if (isActivityVisible()) {	
			if (setId == mSetId) {
				String logMsg = "onSyncNotifySetUpdated() setId=" + setId;
				
				TiledGalleryFragment galFrag = getGalleryFrag();
				if (galFrag != null && mSingleEventItem != null) {
	        		runOnUiThread(new Runnable() {
	        			@Override
	        			public void run() {	
	        				// update mSingleEventItem
	        				EventItem eventItem = HomeEventModel.getSingleEventItem(setId, getSmartViewId());
	        				if (eventItem != null && eventItem.getMediaSet() != null) {
	        					String dbgMsg = "mSingleEventItem = " + mSingleEventItem.toStringDbg();
	        					// The new MediaSet is swapped into the existing header object
	        					// rather than replacing it, so the fragment keeps the same item
	        					// reference that resetSingleGalleryMediaManager then rebuilds
	        					// from.
	        					mSingleEventItem.setMediaSet(eventItem.getMediaSet());
	        				}
	        				
	        				galFrag.resetSingleGalleryMediaManager(mSingleEventItem);
	        				TiledListAdapter galAdapter = (TiledListAdapter) galFrag.getListAdapter();
	        				if (galAdapter != null) {
	        					galAdapter.notifyDataSetChanged();
	        				}
	        			}
	        		});
				}
			}
		}
	}
	
	protected void confirmationMessageBox(String msg) {
		// Both buttons share mConfirmRemoveHandler, which tells them apart by the which argument.
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);		
		dlgAlert.setTitle(null);
		dlgAlert.setMessage(msg);	
		Resources res = getResources();                               
		String okMsg = res.getString(R.string.ok);
		String cancelMsg = res.getString(R.string.cancel);
		dlgAlert.setPositiveButton(okMsg, mConfirmRemoveHandler);
		dlgAlert.setNegativeButton(cancelMsg, mConfirmRemoveHandler);
		dlgAlert.show();
	}	
	
	/**
	 * On OK, removes mMediaSetInAction, shows a toast only for tags, and tracks a delete for
	 * albums or an empty-trash event for trash. A null set logs deleteAlbumErr and tracks an error
	 * only for tags, and any exception shows deleteTagErr for every type. Cancel tracks the
	 * cancellation and restores ASK during multi-select, otherwise SHOW.
	 */
	DialogInterface.OnClickListener mConfirmRemoveHandler = 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String logMsg = "onClick which=" + which;
					
					if (which == DialogInterface.BUTTON_POSITIVE) {
						try {
							if(mMediaSetInAction != null) {
								logMsg = "MediaSet to remove()! : " + mMediaSetInAction.getName();
								
								mMediaSetInAction.remove();
								
								Resources res = getResources();
								String msg = null;
								if (mSetType == MediaSet.SETS_TYPE_LABELS) {
									msg = res.getString(R.string.deleteTagSuccess);
								} 
								if (msg != null) {
									Toast.makeText(TagGalleryActivity.this, msg, Toast.LENGTH_LONG).show();
								}

                                // send mixpanel event for successful delete
                                JSONObject params = new JSONObject();
                                // For example, a published album confirmed with OK sends params
                                // {"shared": true} with source "from album" to trackAlbumDelete.
                                boolean isShared = false;
                                try {
                                    isShared = mMediaSetInAction.isPublished();
                                    params.put("shared", isShared);
                                }
                                catch (JSONException je) {
                                    // ignore
                                }
                                String source;
                                if( mSetType == MediaSet.SETS_TYPE_TRASH) {
                                    source = "from trash";
                                } else {
                                    source = "from album";
                                }
								if (mSetType == MediaSet.SETS_TYPE_ALBUMS) {
                                    SyveRioAndroid.mixPanel.trackAlbumDelete(source, null, params);
								} else if (mSetType == MediaSet.SETS_TYPE_TRASH) {
                                    SyveRioAndroid.mixPanel.trackTrashEmpty("in trash", null, null);
                                }
							}
							else {
								Resources res = getResources();                               
								String msg = res.getString(R.string.deleteAlbumErr);
								logMsg = "MediaSet remove error - " + msg;
								Log.e(TAG, logMsg);   
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("error", "MediaSetInAction null");
                                }
                                catch (JSONException je) {
                                    // ignore
                                }
								if (mSetType == MediaSet.SETS_TYPE_LABELS) {
									SyveRioAndroid.mixPanel.track("Tag Delete Error", params);
								}
							}
						} catch (Exception e) {
							Resources res = getResources();                               
							String msg = res.getString(R.string.deleteTagErr);
							logMsg = "MediaSet remove error - " + msg;
							Log.e(TAG, logMsg);            
                            
                            JSONObject params = new JSONObject();
                            try {
                                params.put("error", "" + e.getMessage());
                            }
                            catch (JSONException je) {
                                // ignore
                            }
							if (mSetType == MediaSet.SETS_TYPE_LABELS) {
								 SyveRioAndroid.mixPanel.track("Tag Delete Error", params);
							} else if (mSetType == MediaSet.SETS_TYPE_TRASH) {
								 SyveRioAndroid.mixPanel.track("Empty Trash Error", params);
							}
							Toast.makeText(TagGalleryActivity.this, msg, Toast.LENGTH_LONG).show();
						}
						// Re-enables the slideshow after either outcome of OK, successful or
						// failed.
						setSlideState(BaseMediaViewActivity.SlideshowDisplayState.SHOW);
					} else {
                        JSONObject params = new JSONObject();
                        boolean isShared = false;
                        try {
                            isShared = (mMediaSetInAction != null && mMediaSetInAction.isPublished());
                            params.put("Shared", isShared);
                        }
                        catch (JSONException je) {
                            // ignore
                        }
                        SyveRioAndroid.mixPanel.track("Album Delete Cancel", params);
						if (MultiSelectInfo.getInstance().isMultiSelect()) {
							setSlideState(BaseMediaViewActivity.SlideshowDisplayState.ASK);
						} else {
							setSlideState(BaseMediaViewActivity.SlideshowDisplayState.SHOW);
						}
					}
					// Dismissed for both buttons.
					dialog.dismiss();
				}
	    };
	    
	    /**
	     * The order matters: the share button can only be bound after inflation, and the
	     * visibility rules run last so they override what the menu resource declared.
	     */
	    private void createOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.single_gallery_expanded_page, menu);
			
			setupMenuShareAction(menu);
	        
	        MenuItem menuItemPrint = menu.findItem(R.id.action_print);
			if (menuItemPrint != null) {
				menuItemPrint.setVisible(false);	
			}
			
			controlMultiselectActionMenu(menu);
	    }
	    
	    protected void albumShare(final Long setId) {
            // Unregistered or logged-out users get the sign-up flow, as an activity on phones and
            // as a dialog on tablets. Expired accounts get the expiry dialog. Only otherwise does
            // the email share page start.
            if (SyveRioAndroid.unregistered || 
                    !SyveRioAndroid.isLoginUser()) {
                if (!SyveRioAndroid.isTablet()){                	
                    Intent intentInterstitial = new Intent(this, NonOobeSignUpActivity.class);
                    intentInterstitial.putExtra("source_screen", "from album");
                    startActivity(intentInterstitial);
                }
                else {
                	FragmentManager fm = getFragmentManager();
                    InterstitialTabletDialog interstitialTabletDialog = new InterstitialTabletDialog();
                    interstitialTabletDialog.setSource("from album");
                    interstitialTabletDialog.show(fm, "interstitial tablet dialog");
                }
    		}  
	    	else if (SyveRioAndroid.isExpired()) { 
	    		SyveRioCloudExpiredDialog mSyveRioCloudExpiredDialog = new SyveRioCloudExpiredDialog(this, 0);    		
	            mSyveRioCloudExpiredDialog.show();		    		
	    	} 
	    	else if(setId != 0) {     				
    			MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
    			MediaSet mediaSet = mediaLib.getMediaSet(mSetId);
    			
    			if(mediaSet == null) {
					Log.e(TAG, "albumShare failed - unable to get media set");
				} else {					
					String albumName = mediaSet.getName();   		
					String logMsg = "albumShare() albumName=" + albumName;
					
					Intent intent = new Intent(this, ShareEmailActivity.class);
					// Indicate call from album
					intent.putExtra("intent_source", "from album");
	    			// Set album info
					intent.putExtra("setId", mSetId);
	    			intent.putExtra("setName", albumName);
	    			logMsg = "Start ShareEmailActivity for setId=" + mSetId;
					// Started for a result with request code 84.
					startActivityForResult(intent, 84);
				}	
			}    	
	    }
	    
	    @Override
		protected void onTrashSelected(int pos) {
			super.onTrashSelected(pos);
			// After the inherited handling, this screen closes, and finish returns the album index
			// to the caller.
			finish();
		}
	    
	    @Override
	    protected void onVideosSelected(int pos) {
	    	super.onVideosSelected(pos);
	    	finish();
	    }
	    
	    @Override
	    public void processFinish(String albumName, String output) {
	    	if (albumGalleryMode()) {
	    		String logMsg = "Get album link third party share output: " + output;
	    		Intent shareIntent = super.albumShareIntent(albumName, output);
            	if (mShareActionProvider != null) {
            		mShareActionProvider.setShareIntent(shareIntent);
            	}
	    	}
	    }
	    
	    private boolean albumGalleryMode() {
	    	// True only for an album outside multi-select, so a tag set always gets the
	    	// selected-items share behaviour.
	    	boolean ret;
	    	boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
	    	ret = (mSetType == MediaSet.SETS_TYPE_ALBUMS) && !isMultiSelect;
	    	return ret;
	    }

	    @Override
	    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
	    	String logMsg = "*onKeyDown keyCode=" + keyCode;
	    	
	      	// Back finishes the activity here, but the key is still passed to the inherited
	      	// handler and its result is returned.
	      	if (keyCode == KeyEvent.KEYCODE_BACK) {
	      		finish();
	      	}
	      	return super.onKeyDown(keyCode, event);
	    }
	    
	    @Override
		public void finish() {
			// Hands the launching intent itself back as the result, with the album index added and
			// always with RESULT_OK.
			String logMsg = "Current album index : " + mAlbumIndex;
			
			Intent data = getIntent();
            data.putExtra("PhotosAddedAlbumPositionIndex", mAlbumIndex);
			setResult(RESULT_OK, data);
			super.finish();
		}
	    
	    @Override
		public void onBackPressed() {
	    	// Calls finish first so the result is already set before the inherited back handling
	    	// runs.
	    	finish();
            super.onBackPressed();
	    }	    

        @Override
        public void onToolTipViewClicked(ToolTipView toolTipView) {
            // Bubbles are matched by reference. The field is cleared before acting so that a later
            // removeToolTip does not touch the clicked bubble, and the guidance is then recorded
            // as shown.
            if (myToolTipView == toolTipView) {
                myToolTipView = null;
                addPhotosToAlbum();
				updateSharedPrefAppGuidance(BubbleType.ADD_PHOTOS);
            }
            else if (myToolTipViewShareAlbum == toolTipView) {
                myToolTipViewShareAlbum = null;
                shareAlbumUsingSyverioServices();
				updateSharedPrefAppGuidance(BubbleType.SHARE_ALBUM);
            }            
        }
        
        @Override
	    public void onConfigurationChanged(Configuration newConfig){       
	        super.onConfigurationChanged(newConfig);
	        // On phones only, any bubble is removed 20 ms after the change; because removal
	        // records it as shown, it is not offered again.
	        Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	           public void run() {	        	   	
	        	   	if(!SyveRioAndroid.isTablet())
	        	   	{
		        	   	removeToolTip();   	
	        	   	}
	           }
	        }, 20);       
		}

        private void removeToolTip() {
            // Removes at most one bubble per call, checking the add-photos bubble first.
            if (myToolTipView!=null) {
                myToolTipView.remove();
                myToolTipView = null;
				updateSharedPrefAppGuidance(BubbleType.ADD_PHOTOS);
            }
            else if (myToolTipViewShareAlbum!=null) {
                myToolTipViewShareAlbum.remove();
                myToolTipViewShareAlbum = null;
				updateSharedPrefAppGuidance(BubbleType.SHARE_ALBUM);
            }
        }
        
        private void addPhotosToAlbum() {
        	// Opens the photo picker with this set's id under "mSetId" and "from" set to "album";
        	// it is not started for a result.
        	Intent intent = new Intent(this, ChoosePhotosActivity.class);
    		intent.putExtra("mSetId", mSetId);
    		intent.putExtra("from", "album");
	     	startActivity(intent);
        }
        
        private void shareAlbumUsingSyverioServices() {
        	albumShare(mSetId);
        }
		
		/**
		 * SHARE_TAG has no case in updateSharedPrefAppGuidance, so passing it writes nothing.
		 */
		private enum BubbleType {
			ADD_PHOTOS,
			SHARE_ALBUM,
			SHARE_TAG,
		}		
	
		/**
		 * Records a bubble as shown both in SharedPreferences and in the static SyveRioAndroid
		 * flag that addInAppGuidanceToAddPhotos checks before showing one.
		 */
		private void updateSharedPrefAppGuidance(BubbleType bubbleType) {
			switch (bubbleType) {
				case ADD_PHOTOS:
					// The flag is written to the "syverio" preferences with a synchronous commit and
					// mirrored in the static field. The write is skipped once the field is already
					// true.
					if (!SyveRioAndroid.inAppGuidanceAddPhotosShown) {
						SharedPreferences prefs = getSharedPreferences("syverio", MODE_PRIVATE);
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean("com.syverio.android.mobi.APP_GUIDANCE_ADD_PHOTOS", true);
						edit.commit();
						SyveRioAndroid.inAppGuidanceAddPhotosShown = true;
					}
					break;
				case SHARE_ALBUM:
					// Follows the same pattern as ADD_PHOTOS, under the share-album key and its
					// own flag.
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
}
