/*
 * Shows a tiled list of events held by a HomeEventModel, using a HomeTiledListAdapter, and handles
 * taps on image tiles by opening ViewImageActivity. newInstance stores a template id. onCreateView
 * reads it back and inflates the list layout with its empty-state layer. onActivityCreated builds
 * the adapter and click animation, and onStart fills the empty-state texts and starts a model load
 * if the fragment owns no model yet. When loading finishes, the list goes through
 * EventModelLoadFinishedHandler to the adapter, the empty-state layer is toggled after a delay by
 * NoLayerHandler, and the host activity is told the new count on the UI thread. The adapter must
 * exist before the first load finishes, so onActivityCreated has to run before that.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.AlbumListActivity;
import com.syverio.android.mobi.activities.CreateAlbumActivity;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.activities.TagListActivity;
import com.syverio.android.mobi.activities.ViewImageActivity;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.domain.CreateAlbumTabletDialog;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.ImageTrack;
import com.syverio.android.mobi.tileviewer.AlbumController;
import com.syverio.android.mobi.tileviewer.BaseListFrag;
import com.syverio.android.mobi.tileviewer.HomeEventModel;
import com.syverio.android.mobi.tileviewer.HomeTiledListAdapter;
import com.syverio.android.mobi.tileviewer.IHomeEventModelListener;
import com.syverio.android.mobi.tileviewer.TagController;
import com.syverio.android.mobi.tileviewer.TileTitleBarLayout;
import com.syverio.android.mobi.tileviewer.TiledLinearLayout;
import com.syverio.android.mobi.tileviewer.TiledListAdapter;
import com.syverio.android.mobi.utils.ImageUtils;
import com.joanzapata.android.widget.IconTextView;

import fi.bralanor.commons.media.MediaSet;

import java.lang.ref.SoftReference;
import java.util.List;

public class TiledBoxImageFragment extends BaseListFrag {
	
	/**
	 * Used as the log tag and also as the owner name passed to setOwnEventModel in loadModel.
	 */
	private static final String TAG = "TiledBoxImageFragment";

    /**
     * Bundle key that newInstance writes and onCreateView reads for the template id.
     */
    private static final String TILE_TEMPLATE_ID = "tile_template_id";

    /**
     * Empty-state view found in onCreateView; it stays null until then, and NoLayerHandler and
     * feedContentsForNoMedia change it later.
     */
    private View mNoMediaLayer = null;
    /**
     * Created with the default constructor, so it is bound to the looper of the thread that
     * constructs the fragment; it receives the delayed what=1 or what=0 messages from
     * enableNoMediaLayer.
     */
    Handler mNoLayerHandler = new NoLayerHandler(this);

    /**
     * Animation Anim Listener
     */
    private Animation.AnimationListener mClickAnimListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation a) { }
		public void onAnimationRepeat(Animation a) { }
		// Fires when mClickAnim ends, since initUI attaches this listener; clickedImageInfo and
		// lastEventIndex must already be set by then, or the dereference below fails.
		@Override
		public void onAnimationEnd(Animation animation) {
			// start activity here.
			String message = "startActivity ViewImageActivity w/ currEventId = "
					+ clickedImageInfo.thumbid + " Event pos=" + lastEventIndex;
			viewFullScreen(clickedImageInfo.thumbid, lastEventIndex, clickedImageInfo.position);
		}
    };
    
    /**
     * Tag of the last tapped image tile, set in onListItemClick; its thumbid is sent as the image
     * set id and its position as the in-set position.
     */
    ImageTrack clickedImageInfo;
    /**
     * Adapter position of the row last tapped on an image tile.
     */
    int lastEventIndex;

    /**
     * Handler of type EventModelLoadFinishedHandler.
     * It hands loaded event lists to the adapter.
     */
    Handler mHandlerUpdate = new EventModelLoadFinishedHandler(this);

    
    /**
     * A ListView holds child views only for visible rows, so the adapter position is shifted by
     * the first visible position: pos 12 with first visible 10 gives child 2. A row that is off
     * screen gives null from getChildAt, and any exception, such as the list not yet being
     * created, is logged and also yields null.
     */
    public ViewGroup getItemViewAt(int pos) {
    	ViewGroup vGroup = null;
    	try {
			int firstVisible = this.getListView().getFirstVisiblePosition();
			vGroup = (ViewGroup)this.getListView().getChildAt(pos - firstVisible);
		} catch (Exception ex) {
			Log.e(TAG, "getItemViewAt() error. " + ex.getMessage());
			ex.printStackTrace();
		}
    	return vGroup;
    }

    /**
     * Posts to the UI thread so callers on other threads can update the count text; nothing
     * happens when coverView is null or the fragment is detached, because getActivity is then
     * null.
     */
    public void updateCover(final ViewGroup coverView, final int count) {
    	
    	if (coverView != null) {
    		Activity activity = this.getActivity();
            if (activity != null){
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                    	TextView tvCounter = (TextView)coverView.findViewById(R.id.tvAlbumCount);
                        if (tvCounter != null) {
                        	String message = "updateCounter to : " + count;
                            tvCounter.setText(""+count);
                        }
                    }
                });
            }
    	}
    }

    /**
     * The host activity decides which marker and bitmap are used: AlbumListActivity takes the
     * album marker and AlbumController's ring, any other host takes the tag marker and
     * TagController's ring. Selecting shows the ring; deselecting clears the bitmap and sets the
     * marker GONE.
     */
    public void updateCoverSelection(final ViewGroup coverView, final boolean select) {
    	
    	if (coverView != null) {
    		final Activity activity = this.getActivity();
            if (activity != null){
                activity.runOnUiThread(new Runnable() {
                    public void run() {
	                    	if (activity instanceof AlbumListActivity) {
	                    		ImageView selectionView = (ImageView)coverView.findViewById(R.id.vAlbumSelectionMarker);
		                        if (selectionView != null) {
		                        	int visibility = (select) ? View.VISIBLE : View.GONE;
		                        	Bitmap bmpRing = (select) ? AlbumController.getInstance().getAlbumSelectionBitmap() : null;
		          	        	  	selectionView.setImageBitmap(bmpRing);
		            	            selectionView.setVisibility(visibility);
		                        }
	                    	} else {
	                    		ImageView selectionView = (ImageView)coverView.findViewById(R.id.vTagSelectionMarker);
		                        if (selectionView != null) {
		                        	int visibility = (select) ? View.VISIBLE : View.GONE;
		                        	Bitmap bmpRing = (select) ? TagController.getInstance().getTagSelectionBitmap() : null;
		          	        	  	selectionView.setImageBitmap(bmpRing);
		            	            selectionView.setVisibility(visibility);
		                        }
	                    	}
                    }
                });
            }
    	}
    }
 
    
    /**
     * Static Factory to instantiate TiledBoxImageFragment
     * @param tileTemplateId
     * @return
     */
    public static TiledBoxImageFragment newInstance(int tileTemplateId) {
    	String message = "TiledImageFragment() tileTemplateId=" + tileTemplateId;
    	
        TiledBoxImageFragment frag = new TiledBoxImageFragment();
        // Arguments are kept by the framework across fragment recreation, so the template id
        // survives when the fragment is rebuilt.
        Bundle args = new Bundle();
        args.putInt(TILE_TEMPLATE_ID, tileTemplateId);
        frag.setArguments(args);
        
        return frag;
    }

    
    /**
     * Returns 0 instead of failing when getListView throws IllegalStateException because the
     * content view does not exist yet.
     */
    @Override
    public int getFirstVisibleItemPos() {
    	int pos = 0;
    	try {
			pos = this.getListView().getFirstVisiblePosition();
		} catch (IllegalStateException ex) {
			Log.e(TAG, "getFirstVisibleItemPos Content view not created yet. " + ex.getMessage());
			ex.printStackTrace();
		}
    	
    	String message = "getFirstVisibleItemPos = " + pos;
    	
    	return pos;
    }

    /**
     * Delegates to the adapter, so it and the two methods after it need onActivityCreated to have
     * run first.
     */
    public long getLastEventId() {
        return mTiledListAdapter.getLastEventId();
    }

    public void clearLastEventId() {
    	mTiledListAdapter.clearLastEventId();
    }

    public EventItem getLastEventItem() {
    	return mTiledListAdapter.getLastEventItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Expects the fragment to have been made by newInstance, which is what puts the template
    	// id in the arguments.
    	mTileTemplateId = getArguments().getInt(TILE_TEMPLATE_ID);
    	String message = "onCreateView() tileTemplateId=" + mTileTemplateId;

        // Inflate the layout for this fragment
    	mLayoutWithList = inflater.inflate(R.layout.tile_listview_layout, null);
    	// This layer is the one onStart fills and NoLayerHandler shows or hides.
    	mNoMediaLayer = mLayoutWithList.findViewById(R.id.layer_no_media);

    	// mFragTitle is inherited; a title given before the view existed is applied now.
    	if(mFragTitle != null) {
    		setTitle(mFragTitle);
    	}
        return mLayoutWithList;
    }

    /**
     * The cast holds because onActivityCreated assigns a HomeTiledListAdapter to the inherited
     * mTiledListAdapter.
     */
    public HomeTiledListAdapter getTiledListAdapter() {
        return (HomeTiledListAdapter) mTiledListAdapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
  
        String message = "onActivityCreated() isTabletScreenView?=" + isTabletScreenView();

    	// The adapter is built with the shared image loader and tagged as the Home fragment type,
    	// with this fragment as its owner.
    	ImageLoader imageLoader = ImageUtils.getImageLoader();
        mTiledListAdapter = new HomeTiledListAdapter(getActivity(), imageLoader);
        mTiledListAdapter.setFragType(TiledListAdapter.FragType.Home, this);
        setListAdapter(mTiledListAdapter);

        // initUI must run before any click animation starts, since it loads mClickAnim and
        // attaches the listener.
        initUI(mLayoutWithList);
        ListView lv = this.getListView();
         if (lv != null) {
        	// Each TiledLinearLayout row that leaves the screen is handed to the adapter's
        	// onRecycled; other view types are ignored.
        	lv.setRecyclerListener(new AbsListView.RecyclerListener() {
				@Override
				public void onMovedToScrapHeap(View v) {
					if (v instanceof TiledLinearLayout){
						TiledLinearLayout layout = (TiledLinearLayout) v;
						mTiledListAdapter.onRecycled(layout);
					}
				}
			});
            lv.setScrollingCacheEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, after onCreateView has found mNoMediaLayer, so the empty-state
        // texts match the template id.
        feedContentsForNoMedia(mNoMediaLayer, mTileTemplateId);
        
        // The list type starts as the template id, but an owned model's own list type replaces it.
        int listType = mTileTemplateId;
        
    	HomeEventModel hem = super.getOwnEventModel();
    	if (hem != null) {
    		listType = hem.getEventListType();
    	}

    	String message = "onStart() loadModel listType=" + listType;
    	
    	// A model is loaded only when none is owned, so a restart keeps the model set up by an
    	// earlier loadModel; an EFHomeActivity host also supplies its smart view id.
    	if (hem == null) {
    		// loading Model for this list fragment ---
    		if (this.getActivity() instanceof EFHomeActivity){
        		loadModel(listType, ((EFHomeActivity)this.getActivity()).getSmartViewId());
    		} else {
    			loadModel(listType, null);
    		}
    	}
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * Load the HomeEventModel
     */
	@Override
	protected void loadModel(int listType, Long id) {
 	    // A fresh model is registered as this fragment's own before any type check. Only when its
 	    // list type differs from the requested one is it given the type and id, installed as
 	    // TiledListAdapter's shared static model and started on its setup thread with this
 	    // fragment as listener. The previous shared model is closed after the new one is installed
 	    // and started; when the types already match, the model is registered but not started.
 	    HomeEventModel homeEventModel = new HomeEventModel();
 	    homeEventModel.setContext(this.getActivity());
 	    setOwnEventModel(homeEventModel,TAG);
 	    
 	    if (homeEventModel.getEventListType() != listType) {
 	 		homeEventModel.setEventListType(listType, id);
  			// swap model here...
 	 	    HomeEventModel hem = TiledListAdapter.getHomeEventModel();
 	 	    TiledListAdapter.setHomeEventModel(homeEventModel);
 	 	    
			// loading Model for this list fragment ---
 	 		homeEventModel.runSetupThread(this);
 	 		if (hem != null) {
 	 			hem.closeModel();
 	 		}
		}    
 	}
    
    /**
     * Encodes the flag as message what 1 or 0 and lets NoLayerHandler apply it after 1000 ms;
     * calls made before the layer exists are dropped, and queued messages with equal delay are
     * handled in order, so the last call wins.
     */
    public void enableNoMediaLayer (boolean enable) {
		String message = "enableNoMediaLayer : " + enable;
    	if (this.mNoMediaLayer != null) {
    		int what = enable ? 1 : 0;
			mNoLayerHandler.sendEmptyMessageDelayed(what , 1000);
    	}
    }

    /**
     * Static, with a SoftReference to the fragment, so pending delayed messages do not keep a
     * strong reference to it; a message is ignored when the fragment has been collected or is
     * detached.
     */
    public static class NoLayerHandler extends Handler {
    	SoftReference<TiledBoxImageFragment> refFrag;

    	public NoLayerHandler (TiledBoxImageFragment tbf) {
    		refFrag = new SoftReference<TiledBoxImageFragment>(tbf);
    	}

    	@Override
   		public void handleMessage (Message msg) {
			String message = "enableNoMediaLayer ? = " + msg.what;

			TiledBoxImageFragment tbf = refFrag.get();
			if (tbf != null) {
				Activity activity = tbf.getActivity();
				if (activity != null) {
					String stateMessage = "enable ? = " + msg.what;
					// what 1 shows the layer; any other value hides it.
					int visibility = (msg.what == 1) ? View.VISIBLE : View.GONE;
					tbf.mNoMediaLayer.setVisibility(visibility);
				}
			}
    	}
    }
    
    @Override
    public void onListItemClick(ListView listView, View itemView, int position, long id) {
    	TiledListAdapter myListAdapter = ((TiledListAdapter) this.getListAdapter());
        int viewType = myListAdapter.getItemViewType(position);
        int childCount = 0;
        int childId = 0;
        long eventId = 0;
        long eventItemSetType = 0;
        View clickedComponentView = null;
        new StringBuilder().append("TiledLinearLayout's onListItemClick(")
                  .append(position).append(")  viewType:").append(viewType);

        // A row without a ViewHolder tag leaves eventId and eventItemSetType at 0.
        TiledListAdapter.ViewHolder viewHolder = (TiledListAdapter.ViewHolder)itemView.getTag();
        if (viewHolder != null) {
        	String viewHolderText = "viewHolder = " + viewHolder.toString();
        	eventItemSetType = viewHolder.eventType;
        	eventId = viewHolder.eventId;
        }

        if (itemView instanceof TiledLinearLayout){
        	TiledLinearLayout layout = (TiledLinearLayout) itemView;
            childCount = layout.getChildCount();
            childId = layout.getLastClickTileViewId();
            clickedComponentView = layout.getLastClickTileComponentView();
        }
        
        new StringBuilder().append("TiledLinearLayout's onListItemClick(")
        		.append(position).append(")  viewType:").append(viewType)
        		.append(" direct-childCount:").append(childCount)
        		.append(" childId:").append(childId);

        if(clickedComponentView != null) {
          if(clickedComponentView instanceof ImageView) {
              if(mTiledListAdapter.isSingleEventType((int)eventItemSetType)) {
  				new StringBuilder().append("Launch SingleSet View! eventId=").append(eventId);
  				if(eventId != 0) {
  					// This is the adapter's last event item, which may not be the tapped row.
  					EventItem eventItem = getLastEventItem();
  					String eventItemText = "singleEvent for eventItem: " + eventItem.toString();
                }
              } else {
                  lastEventIndex = position;
                  // The tile's tag must be an ImageTrack, or the cast throws; a missing tag skips
                  // the viewer.
                  clickedImageInfo = (ImageTrack)clickedComponentView.getTag();
                  if(clickedImageInfo != null ) {
                      viewFullScreen(clickedImageInfo.thumbid, lastEventIndex, clickedImageInfo.position);
                  }
              }
          } else if(clickedComponentView instanceof TileTitleBarLayout) {
		    	new StringBuilder().append("TileTitleBar touched for pos:").append(position);
		   }
       }
    }

    /**
     * Rebuilds the EventItem for one set from HomeEventModel's MediaSet and puts it in place of
     * the old entry in the adapter list. The whole list is then sent through mHandlerUpdate, which
     * resets the adapter list and swaps the shared model. An unknown setId, which gives a null
     * MediaSet, changes nothing.
     */
    public void notifyEventAdapterUpdate(long setId) {
    	
    	String message = "notifyEventAdapterUpdate()  setId:" + setId;
    	
    	MediaSet mediaSet = HomeEventModel.getMediaSet(setId);
    	if(mediaSet != null) {
    		EventItem eventItemForSet = new EventItem(mediaSet);
    		if (eventItemForSet != null) {
    			eventItemForSet.setMediaSet(eventItemForSet.getMediaSet());
    			eventItemForSet.setEventLabel(eventItemForSet.getEventLabel());
    			
    			String details = "eventItemForSet =" + setId + ", title_: " + eventItemForSet.getEventLabel() + ", #Items:"
    					+ eventItemForSet.getCount();
    			Message msgForData = new Message();

				// The replacement happens before the list is read, so the posted list already
				// holds the new item.
				int index = ((HomeTiledListAdapter) mTiledListAdapter).replaceEventItemInList(setId, eventItemForSet);
		   	    String indexMessage = "replaceEventItemInList @index=" + index;
			   	
                List<EventItem> listOfItem = ((HomeTiledListAdapter) mTiledListAdapter).getEventList();
    			msgForData.obj = listOfItem;
    			
		   	    // force an update here...
		   	    mHandlerUpdate.sendMessage(msgForData);
	   	    
    		} else {
    			Log.e(TAG, "Cannot find EventItem for setId:" + setId);
    		}
    	}
    }
    
    
    /**
     * UI Helpers
     */
	// Init UI
    private void initUI(View layout) {
        // Loads the click animation into the inherited mClickAnim and wires its end to opening the
        // viewer.
        mClickAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_click_tile);
        mClickAnim.setAnimationListener(mClickAnimListener);
    }

    /**
     * The image set id, the in-set position and the event position are passed as extras, with the
     * event position widened to long. Request code 81 is what onActivityResult will receive for
     * this launch.
     */
    private void viewFullScreen(long eventId, int eventPosition, int imagePosition) {

        Intent i = new Intent(getActivity(), ViewImageActivity.class);
        i.putExtra("imageSetID", eventId);
        i.putExtra("inSetPosition", imagePosition);
        i.putExtra("eventPosition", (long)eventPosition);
        startActivityForResult(i, 81);
    }


    /**
     * The fragment itself is returned as the model listener, the same object loadModel hands to
     * runSetupThread.
     */
    public IHomeEventModelListener getHomeEventModelListener(){
    	return this;
    }

    @Override
	public void onHomeEventModelLoadBegin(){
	}


     /**
      * Becomes true on the first finished load and stays true.
      */
     private boolean mModelLoadedOnce = false;
     /**
      * Interface implemented here
      * when model load is done.
      */
    @Override
	public void onHomeEventModelLoadFinished(List<EventItem> listOfItem, boolean isFreshModel, String calledBy) {

		// A null list counts as zero events.
		int iNumEvents = (listOfItem == null ) ? 0 : listOfItem.size();
		String message = "---onHomeEventModelLoadFinished--- eventList= " + iNumEvents 
				+ " isFreshModel=" + isFreshModel
				+ " calledBy:"+calledBy;

		if (!mModelLoadedOnce) {
			mModelLoadedOnce = true;
		}
		// The list goes through mHandlerUpdate so the adapter is updated on that handler's thread,
		// not on the thread calling this method.
		Message msgForData = new Message();
		msgForData.obj = listOfItem;

		mHandlerUpdate.sendMessage(msgForData);
		

		HomeEventModel myHem = super.getOwnEventModel();
		if (myHem != null) {
			String myHemText = "myHem = " + myHem.toString();
		}
		if (listOfItem != null) {
			String listText = "onHomeEventModelLoadFinished listOfItem = " + listOfItem.size();
		}
		// Zero events schedule the empty-state layer to appear; any events schedule it to hide,
		// each after NoLayerHandler's one-second delay.
		if (listOfItem == null || listOfItem.size() == 0) {
			enableNoMediaLayer(true);
		} else {
			enableNoMediaLayer(false);
		}

		// The host is notified on the UI thread when attached; otherwise the runnable goes to
		// notifyModelHandler, and the runnable then does nothing, because it checks for a missing
		// activity itself.
		NotifyRunnable runnable = new NotifyRunnable(iNumEvents, isFreshModel);
		Activity activity = this.getActivity();
		if (activity != null) {
			this.getActivity().runOnUiThread(runnable);
		} else {
			notifyModelHandler.post(runnable);
		}
     }
  
     /**
      * Bound to the looper of the thread that constructs the fragment; used only when no activity
      * is attached.
      */
     Handler notifyModelHandler = new Handler();
    
    /**
     * Class to execute notifyModelChange in UI thread
     *  
     */
    class NotifyRunnable implements Runnable {
        int mNumEvents = 0;
        boolean mIsFreshModel = false;
        
        /**
         * The count and freshness are captured at callback time, so a later run reports those
         * values even if the model has changed since.
         */
        public NotifyRunnable(int numEvents, boolean isFreshModel) {
        	mNumEvents = numEvents;
        	mIsFreshModel = isFreshModel;
		}
		@Override
		public void run() {
				String message = "NotifyRunnable run() : call notifyModelChange() mNumEvents=" + mNumEvents;
				
				// Only EFHomeActivity, AlbumListActivity and TagListActivity hosts are told; any
				// other host gets no notification.
				Activity a = TiledBoxImageFragment.this.getActivity();
				if(a != null) {
				    if(a instanceof EFHomeActivity) {
				    	((EFHomeActivity)a).notifyModelChange(mNumEvents, mIsFreshModel);
				    } else if(a instanceof AlbumListActivity) {
				    	((AlbumListActivity)a).notifyModelChange(mNumEvents, mIsFreshModel);
				    } else if(a instanceof TagListActivity) {
				    	((TagListActivity)a).notifyModelChange(mNumEvents, mIsFreshModel);
				    }
				}
		}
    }

    /**
     * Static, with a SoftReference like NoLayerHandler; it runs on the looper it was built on and
     * skips the message if the fragment has been collected.
     */
    public static class EventModelLoadFinishedHandler extends Handler {
    	SoftReference<TiledBoxImageFragment> refFrag;
    	public EventModelLoadFinishedHandler(TiledBoxImageFragment tbf) {
    		refFrag = new SoftReference<TiledBoxImageFragment>(tbf);
    	}

    	@Override
    	public void handleMessage(Message msg) {
    		TiledBoxImageFragment tbf = refFrag.get();
    		if (tbf != null) {
    			List<EventItem> listOfItem = (List<EventItem>)msg.obj;
    			// msg.obj is passed as is, so a null list from a failed load reaches the adapter
    			// as null.
    			tbf.mTiledListAdapter.setEventItemList(listOfItem);
    			// Swap in the smart event model and close the previous one.
	 	 		HomeEventModel hem = TiledListAdapter.getHomeEventModel();
 	 	 		TiledListAdapter.setHomeEventModel(tbf.getSmartEventModel());
 	 	 		// The identity check keeps the model just installed from being closed, for example
 	 	 		// when two updates arrive in a row and the smart model is already the shared one.
 	 	 		if (hem != null && hem != tbf.getSmartEventModel()) {
 	 	 			hem.closeModel();
 	 	 		}
    		}
    	}
    }


     /**
      * Fills Xml elements of the No Media Layer
      * @param noMediaLayer : includes xml elements for UI; icon, title and messages.
      * @param templateId : template Id.
      */
  	private void feedContentsForNoMedia(View noMediaLayer, int templateId) {
    	//Make text display contents based on template id.
    	String message = "feedContentsForNoMedia(TiledBox) templateId:" + templateId;

		// Template 1 keeps the layout's own contents, 2 shows album texts and 3 shows tag texts;
		// any other id is only logged. For 2 and 3, a host of the matching activity type also gets
		// an icon click listener that shows CreateAlbumTabletDialog on tablets and otherwise
		// starts CreateAlbumActivity with iconClicked set.
		IconTextView iconView = (IconTextView) noMediaLayer.findViewById(R.id.ivNoMediaIcon);
		TextView tvEmptyTitle = (TextView) noMediaLayer.findViewById(R.id.tvEmptyScreenTitle);
		TextView tvEmptyMsg = (TextView) noMediaLayer.findViewById(R.id.tvEmptyScreenMsg);
		SyveRioTextView tvLearnMore = (SyveRioTextView) noMediaLayer.findViewById(R.id.tv_dont_have_mobi_text_link);

		Resources res = getResources();

	 	switch (templateId) {
    	case 1:
 	    	break;
    	case 2:
        	{
            	String iconFontCode = getResources().getString(R.string.albumAddIcon);

        		if(iconView!=null) iconView.setText(iconFontCode);
        		if(tvEmptyTitle!=null) tvEmptyTitle.setText(res.getString(R.string.noMediaAlbumsTitle));
        		if(tvEmptyMsg!=null) tvEmptyMsg.setText(res.getString(R.string.noMediaAlbumsMessage));

        		// add listeners in case it's called from Albums View;
        		if( this.getActivity() != null ) {
            		if(this.getActivity() instanceof AlbumListActivity) {
            			iconView.setOnClickListener(new View.OnClickListener(){
							@Override
            		        public void onClick(View v) {
    	                        if(SyveRioAndroid.isTablet()) {
    	                         	CreateAlbumTabletDialog mCreateAlbumTabletDialog = new CreateAlbumTabletDialog(getActivity(), 0);
    	           			     	mCreateAlbumTabletDialog.show();
    	                        } else {
                                	Intent i = new Intent(getActivity(), CreateAlbumActivity.class);
                                	i.putExtra("iconClicked", true);
            		                startActivity(i);            	
    	                        }
            		        }
            		    });
            		}
        		}
        		// The learn-more link is hidden for album lists; template 1 leaves it as laid out.
        		if(tvLearnMore!=null) tvLearnMore.setVisibility(View.GONE);
        	}
        	break;
    	case 3:
        	{
            	String iconFontCode = getResources().getString(R.string.tagIcon);
    	        	
        		if(iconView!=null) iconView.setText(iconFontCode);
        		if(tvEmptyTitle!=null) tvEmptyTitle.setText(res.getString(R.string.noMediaTagsTitle));
        		if(tvEmptyMsg!=null) tvEmptyMsg.setText(res.getString(R.string.noMediaTagsMessage));
        		if(tvLearnMore!=null) tvLearnMore.setVisibility(View.GONE);
        		
            	if( this.getActivity() != null ) {
            		if(this.getActivity() instanceof TagListActivity) {
            			iconView.setOnClickListener(new View.OnClickListener(){
							@Override
            		        public void onClick(View v) {        	                       		        	
    	                        if(SyveRioAndroid.isTablet()) {
    	                         	CreateAlbumTabletDialog mCreateAlbumTabletDialog = new CreateAlbumTabletDialog(getActivity(), 0);
    	           			     	mCreateAlbumTabletDialog.show();
    	                        } else {
                                	Intent i = new Intent(getActivity(), CreateAlbumActivity.class);
                                	i.putExtra("iconClicked", true);
            		                startActivity(i);            		        		
    	                        }
        	        		}
        		        });
        		    }
            	}
        	}
        	break;
    	default:
			Log.w(TAG, "Unhandled template in feedContentsForNoMedia:" + templateId);
    		break;
    	}
    }

    
    /**
     * Counts the events of the owned model, giving 0 when there is no model or no list yet.
     */
    public int getNumEventItems() {
    	int size = 0;
        HomeEventModel myHem = super.getOwnEventModel();
    	if (myHem != null && myHem.getEventList() != null) {
    		size = myHem.getEventList().size();
    		String message = "getNumEventItems() == " + size;
    	}
    	return size;
    }
    

}
