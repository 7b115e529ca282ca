/*
 * Binds a list of event items to ListView rows, where each row is a fixed block of one to five
 * image tiles, a flowing strip of thumbnails, an album or tag cover, a text row or a sign-up
 * panel. getView reuses a recycled row only when its holder has a flow layout; otherwise
 * createCustomConvertViewFromXmlLayout inflates the layout for the row's view type.
 * feedConvertView and setAllTiledBitmapsAndTitle then fetch the event's MediaManager, tag each
 * tile with an ImageTrack for the ImageLoader, and fill the title, date, count and share views.
 * Rows are looked up by position in a static HomeEventModel shared by all instances, which must be
 * set before any row is bound. The adapter also keeps the multi-select check state in three Trove
 * maps keyed by media id, records the last touched row and a focused tile, and passes scroll
 * direction on to flow rows.
 */
package com.syverio.android.mobi.tileviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.AlbumListActivity;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.activities.ShareEmailActivity;
import com.syverio.android.mobi.activities.TagListActivity;
import com.syverio.android.mobi.activities.fragments.MultiSelectInfo;
import com.syverio.android.mobi.components.SyveRioEyConsButton;
import com.syverio.android.mobi.components.FlowLayout;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.components.ScrollListView;
import com.syverio.android.mobi.domain.BasicMediaItem;
import com.syverio.android.mobi.domain.CircAttributes;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.media.CircMediaManager;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.ImageTrack;
import com.syverio.android.mobi.media.MediaManager;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.MimeType;
import com.github.kevinsawicki.timeago.TimeAgo;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaSet;

import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.hash.TLongHashSet;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/***
 * Chooses the proper tile block layout for each row of a list-centric
 * fragment and binds the media of the row's event to it.
 *
 * Each list must have a FragType associated with it, set through setFragType().
 * The list of events is assigned through setEventItemList().
 */
public class TiledListAdapter extends BaseAdapter {
	
	/**
	 * Used as the log tag and also returned by myInstance() for trace strings.
	 */
	private String		TAG			= "TiledListAdapter";

	/**
	 * View-type ids returned for rows and used in the switch statements below. The value -1 equals
	 * AdapterView.ITEM_VIEW_TYPE_IGNORE, which is why it is left out of allBlockTypesAry. Every
	 * other value must stay below getViewTypeCount(), which is the array length of 22.
	 */
	protected static final int BLOCK_TYPE_UNKNOWN = -1;
    protected static final int BLOCK_TEXT_BLOCK = 0;
    protected static final int BLOCK_SINGLE_TILE_LAND = 1;
    protected static final int BLOCK_SINGLE_TILE_PORT = 2;
    protected static final int BLOCK_DOUBLE_TILES_LAND = 3;
    protected static final int BLOCK_DOUBLE_TILES_PORT = 4;
    protected static final int BLOCK_TRIPLE_TILES_EQUAL = 5;
    protected static final int BLOCK_TRIPLE_TILES_LEFTBIG = 6;
    protected static final int BLOCK_TRIPLE_TILES_CENTERBIG = 7;
    protected static final int BLOCK_TRIPLE_TILES_RIGHTBIG = 8;
    protected static final int BLOCK_QUAD_TILES_ANTIPODES = 9;
    protected static final int BLOCK_QUAD_TILES_LEFTBIG = 10;
    protected static final int BLOCK_ALBUMLIST_TILES = 11;
    /**
     * Home-screen variants of the single, double and triple blocks. Their layouts also carry date,
     * count and share views, which the generic blocks lack.
     */
    protected static final int BLOCK_HOME_SINGLE = 12;
    protected static final int BLOCK_HOME_DOUBLE = 13;
    protected static final int BLOCK_HOME_TRIPLE_LEFTBIG = 14;
    protected static final int BLOCK_HOME_TRIPEL_RIGHTBIG = 15;
    protected static final int BLOCK_QUINT_TILES_LEFTBIG = 16;
    /**
     * getNumTilesInBlock reports -1 for this type. setAllTiledBitmapsAndTitle then replaces that
     * with the event's media count and creates one tile per item.
     */
    protected static final int BLOCK_FLOW_LAYOUT = 17;
    protected static final int BLOCK_ALBUM_COVER = 18;
    protected static final int BLOCK_NONDATA_ITEM = 19; // Ad, for example
    protected static final int BLOCK_TAG_COVER = 20;
    protected static final int BLOCK_TAGLIST_TILES = 21;
    
	// All data-driven block types
    protected int allBlockTypesAry[] = {
		BLOCK_TEXT_BLOCK,
		BLOCK_SINGLE_TILE_LAND,
		BLOCK_SINGLE_TILE_PORT,
		BLOCK_DOUBLE_TILES_LAND,
		BLOCK_DOUBLE_TILES_PORT,
		BLOCK_TRIPLE_TILES_EQUAL,
		BLOCK_TRIPLE_TILES_LEFTBIG,
		BLOCK_TRIPLE_TILES_CENTERBIG,
		BLOCK_TRIPLE_TILES_RIGHTBIG,
		BLOCK_QUAD_TILES_ANTIPODES,
		BLOCK_QUAD_TILES_LEFTBIG,
		BLOCK_ALBUMLIST_TILES,
		BLOCK_HOME_SINGLE,
		BLOCK_HOME_DOUBLE,
		BLOCK_HOME_TRIPLE_LEFTBIG,
		BLOCK_HOME_TRIPEL_RIGHTBIG,
		BLOCK_QUINT_TILES_LEFTBIG,
		BLOCK_FLOW_LAYOUT,
		BLOCK_ALBUM_COVER,
		BLOCK_TAG_COVER,
		BLOCK_TAGLIST_TILES,
		BLOCK_NONDATA_ITEM
    };

	/**
	 * Source of the random core block types picked by getRandomTileTypeForGallery.
	 */
	protected Random			randGen	= new Random();
	/**
	 * The only types getRandomTileTypeForGallery may return. Their tile counts are 1, 2, 3, 3 and
	 * 3, so the random choice never needs more than three media items.
	 */
	private static final int[]	coreTileTypeAry = {
		BLOCK_SINGLE_TILE_LAND,
		BLOCK_DOUBLE_TILES_LAND,
		BLOCK_TRIPLE_TILES_EQUAL,
		BLOCK_TRIPLE_TILES_LEFTBIG,
		BLOCK_TRIPLE_TILES_RIGHTBIG,
	};
	
	/**
	 * Static, so the last random block type is shared by every adapter instance rather than kept
	 * per list.
	 */
	private static int		sPrevTileType	= -1;
	/**
	 * Switched to GMT in the constructor, so any date math done with it is not shifted by the
	 * device zone.
	 */
	protected Calendar		cal			= Calendar.getInstance();
	/**
	 * Offset in milliseconds of the device's default zone at construction time, daylight saving
	 * included. Relative dates subtract it from event start times. For example, a zone two hours
	 * ahead of GMT gives 7,200,000.
	 */
	protected long			tzOffset;
	/**
	 * Turns absolute times into relative phrases for the date view of type-1 events.
	 */
	protected TimeAgo		timeAgo		= new TimeAgo();
	/**
	 * Row source for getCount. In single-event mode only element 0 is bound, for every row.
	 */
	protected List<EventItem> mEventItemList = null;
	/**
	 * Receives tile ImageTracks to load, wake() calls after each bind, and recycle and cancel
	 * notices from the draw listener and the free methods.
	 */
	protected ImageLoader	imageLoader;
	private LayoutInflater	mInflater;
	
	/**
	 * Cover rows cast this to IAlbumControlListener or ITagControlListener, and the non-data row
	 * checks for EFHomeActivity. The hosting activity must therefore implement the interface for
	 * each cover type it shows.
	 */
	protected Activity mActivity;

	private final String REFRESH = "_refresh";

	/**
	 * Static, so every adapter instance reads events from the same model. getEventItemAt,
	 * getEventItemForId, getEventList and getEventIdList dereference it without a null check.
	 */
	protected static HomeEventModel mHomeEventModel = null;
	public static void setHomeEventModel(HomeEventModel homeEventModel) {
		mHomeEventModel = homeEventModel;
	}
	public static HomeEventModel getHomeEventModel() {
		return mHomeEventModel;
	}

	/**
	 * When true, getView and feedConvertView bind the first element of mEventItemList for every
	 * position instead of asking the model by position.
	 */
	protected boolean mIsSingleEvent = false;	
	public boolean isSingleEvent() {
		return mIsSingleEvent;
	}
	
	/**
	 * Only removes the item from the list. The caller must call notifyDataSetChanged() for the
	 * list to redraw with the new count.
	 */
	public boolean removeEventItem(EventItem eventItem) {
		return mEventItemList.remove(eventItem);
	}
	
	/**
	 * Returns the first list element only in single-event mode with a non-null list; in every
	 * other case it returns null.
	 */
	public EventItem getSingleEventItem() {
		EventItem args = null;	
		if (isSingleEvent() && (mEventItemList != null)) {
			args = mEventItemList.get(0);
		}	
		return args;
	}
	
	/**
	 * Set by mTileTouchListener from the touched row's holder. A value of -1 means no row has been
	 * touched, or the id was cleared by clearLastEventId.
	 */
	private long lastEventId = -1;
	private int lastEventIndex = -1;
	
	private ViewHolder lastViewHolder = null;

	private IListScrollListener	mListScrollListener	= null;
	/**
	 * Chosen once in the constructor. It decides the tablet sizing of cover rows, the selection
	 * markers, and whether Home tiles may show checkboxes.
	 */
	private boolean				mIsTabletScreenView	= false;

	// checked items from all blocks, keyed by image id with the set id as value.
	// This allows for a fast lookup of the checkbox state based on (imageId, setId)
	private TLongObjectHashMap	checkedImages	= new TLongObjectHashMap(50);
	/**
	 * Subsets of checkedImages. updateCheckedState adds an id here only when the library reports
	 * its type as video (2) or raw (4), and clearCheckedImages empties all three maps together, so
	 * onlyCheckedJpgs can answer from sizes alone.
	 */
	private TLongObjectHashMap checkedVideos = new TLongObjectHashMap(50);
	private TLongObjectHashMap checkedRaw = new TLongObjectHashMap(50);
	/**
	 * Handed to each flow container when a flow row is inflated. Rows inflated before
	 * setContainerListener is called keep the older value.
	 */
	private IContainerListener	mContainerListener;
	protected FragType mFragType;

	/**
	 * Also the base height of every flow tile before aspect-ratio scaling in
	 * setAllTiledBitmapsAndTitle.
	 */
	protected int savedDefaultHeight = 0; // default tile height, read from resources
	/**
	 * Smallest-width bucket read once from the flow root's tag in feedConvertView. A value of 0
	 * means not yet read, and -1 means the tag matched no known bucket.
	 */
	protected int layoutSize = 0;

	/**
	 * Uses the default locale. logMediaItem sets it to GMT before each use.
	 */
	protected SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");

	/**
	 * Attached only to flow tiles. Drawing a tile queues its ImageTrack with the loader, hiding it
	 * drops its bitmap, and detaching it reports it recycled, so bitmaps are held only while tiles
	 * are on screen.
	 */
	OverlayImageView.DrawListener drawListener = new OverlayImageView.DrawListener() {
		@Override
		public void drawAction(OverlayImageView v) {
			// The tag must already be an ImageTrack. setAllTiledBitmapsAndTitle sets the tag
			// before it attaches this listener.
			imageLoader.addImage((ImageTrack) v.getTag(), v);
		}

		@Override
		public void onVisibilityChange(final OverlayImageView v, boolean visible) {
			if (!visible) {
				v.getTag();
				// Views may only be changed on the main thread, so calls arriving on another
				// thread are posted through runOnUiThread.
				if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							v.setImageBitmap(null);
							imageLoader.viewCancel(v);
						}
					});
				} else {
					v.setImageBitmap(null);
				}
			}
		}

		@Override
		public void onDetached(final OverlayImageView v) {
			// Same thread rule as onVisibilityChange: the recycle notice is posted to the main
			// thread unless the call is already on it.
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageLoader.viewRecycled(v);
					}
				});
			} else {
				imageLoader.viewRecycled(v);
			}
		}
	};

	/**
	 * Focused tile, identified by event id and media index. An id of -1 means nothing is focused,
	 * and getFocusView then returns null.
	 */
	long focusEventId = -1;
	int focusEventPos = 0;
	View focusView = null;
	FlowLayout focusLayout = null;

	/**
	 * Also replaces any scroll listener given earlier through setListScrollListener.
	 */
	public void setFragType(FragType fragType, IListScrollListener listScrollListener) {
		String who = "setFragType:" + fragType;
		mFragType = fragType;
		mListScrollListener = listScrollListener;
	}
	
	public String myInstance() {
		return TAG;
	}
	
	/**
	 * The context must be an Activity, because later code calls runOnUiThread, getWindow and
	 * startActivityForResult on it. The default tile height is read here once, from resources.
	 */
	public TiledListAdapter(Activity context, ImageLoader il) {
		String who = "c'tor context=" + context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActivity = context;
		savedDefaultHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.ovDefaultHeight);
		imageLoader = il;

		mIsTabletScreenView = SyveRioAndroid.isTablet();
		who = "Tablet: " + mIsTabletScreenView + " " + savedDefaultHeight;

		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		TimeZone tz = TimeZone.getDefault();
		// getOffset at the current instant includes any daylight-saving shift in force at
		// construction.
		tzOffset = tz.getOffset(System.currentTimeMillis());
	}

	/**
	 * Records a check without touching the view or the video and raw maps. If the id is already
	 * present, the first set id stays and the new one is ignored.
	 */
	public synchronized void addCheckedItem(OverlayImageView ov, long imageId, long setId) {
		if ( ! checkedImages.containsKey(imageId) ) {
			String who = "addChecked: " + imageId + " from set " + setId;
			checkedImages.put(imageId, setId);
		}
	}

	/**
	 * Toggles the check of one tile and keeps the view and the maps in step. The id present with a
	 * Long value and the view checked means removal from all three maps and an unchecked view. The
	 * id present but the view unchecked re-checks the view. The id absent and the view unchecked
	 * adds it, checks the view, and files it as video or raw by library type. The id absent and
	 * the view checked changes nothing.
	 */
	public synchronized void updateCheckedState(OverlayImageView ov, long imageId, long setId) {
		if (checkedImages.containsKey(imageId) ) {
			Object existingObj = checkedImages.get(imageId);
			if( existingObj instanceof Long ) {
				if( ov.isChecked()== true ) {
					// was once checked, now unchecked
					checkedImages.remove(imageId);
					checkedVideos.remove(imageId);
					checkedRaw.remove(imageId);
					ov.setChecked(false);
				} else {
					String who = "CHK_ !isChecked & containsKey. force setChecked(true) for imageId(key)=" + imageId;
					ov.setChecked(true);
				}
			}
		} else {
			if ( ov.isChecked() == false) {
				checkedImages.put(imageId, setId);
				ov.setChecked(true);
				MediaItem mi = null;
				// The library lookup is done at most once and reused for the raw test below.
				if ( ! checkedVideos.contains(imageId)) {
					mi = SyveRioAndroid.getMediaLibrary().getMediaItem(imageId);
					if ( (mi !=null) && (mi.getType() == 2 /* video */) ) {
						String who = "Add to checked videos: " + imageId;
						checkedVideos.put(imageId, setId);
					}
				}
				if ( ! checkedRaw.contains(imageId)) {
					if (mi == null) {
						mi = SyveRioAndroid.getMediaLibrary().getMediaItem(imageId);
					}
					if ( (mi !=null) && ( mi.getType() == 4 /* raw */) ) {
						String who = "Add to checked raw: " + imageId;
						checkedRaw.put(imageId, setId);
					}					
				}
			}
		}
		String who = "CHK_ New checkedImages size = " + checkedImages.size();
	}

	/**
	 * Null or empty lists are accepted and give a count of 0. notifyDataSetChanged makes the
	 * ListView ask for every visible row again.
	 */
	public void setEventItemList(List<EventItem> listOfEvents) {
		boolean empty = (listOfEvents == null) || (listOfEvents.size() == 0);
		mEventItemList = listOfEvents;
		if (isSingleEvent() && empty) {
			Log.w(TAG, "SingleEvent has no item");
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the event's existing manager, or builds one from the event's time range, id and
	 * filter set. The check and the creation run while holding the event's monitor, so concurrent
	 * binds of the same event are serialized. Returns null only for a null event.
	 */
	protected MediaManager getMediaManagerForEvent(EventItem eventItem) {
		MediaManager mm = null;
		if (eventItem == null) {
			return null;
		}
		
        synchronized(eventItem) {
            mm = eventItem.getMediaManager();
    		if (mm == null) {
    			String who = "getMediaManagerForEvent() creates new CircMediaManager. eventItem="
    					+ eventItem.toStringDbg();
    			mm = CircMediaManager
    					.getInstance(SyveRioAndroid.mContext, eventItem.getEventStart(),
    							eventItem.getEventEnd(), eventItem.getEventId(), eventItem.filterSetId);

    			mm.setFilterSet(eventItem.filterSetId);
    			if (mHomeEventModel != null) {
    				mHomeEventModel.updateFilter((CircMediaManager) mm);
    			}

    			// Sort order, descending direction and filter are set before initialize() is
    			// called. A manager that reports it is already initialized keeps its current
    			// settings.
    			if (mm.isInitialized() == false) {
    				mm.setSortOrder(SyveRioAndroid.sortOrder);
    				mm.setSortingDirection(" DESC ");
    				mm.setFilter(3);
    				mm.initialize();
    			}
    		}
        }
		
		return mm;
	}

    /**
     * Describes one row. The arrays are sized by the tile count, and position is the manager index
     * of the row's first tile, which is where setAllTiledBitmapsAndTitle starts reading.
     */
    public static class TiledBlockInfo {
        public int tileBlockType;
    	/** resource ids associated with the tiles of the current block */
    	public int imgResIdAry[];
    	public String labelAry[];
    	public int numTiles;
    	public String blockTitle;
    	public String blockYear;
    	public String blockDate;
    	public int position; // index into MediaManager of first tile 
    	
        /**
         * Both arrays get one slot per tile. A count of 0 gives empty arrays, and a negative count
         * throws NegativeArraySizeException.
         */
        public TiledBlockInfo(int nTiles, FragType fragType) {
        	numTiles = nTiles;
    		imgResIdAry = new int[numTiles];
    		labelAry = new String[numTiles];

    	}
        
    	/**
    	 * Gives a log form such as "[Trip]  tiles=3 type=5". The bracketed title part is left out
    	 * when there is no title.
    	 */
    	@Override
    	public String toString() {
    		StringBuilder sb = new StringBuilder();
    		sb.append('[');
    		if (blockTitle != null) {
	    		sb.append(blockTitle).append("] ");
    		}
    		sb.append(" tiles=" + numTiles);
    		sb.append(" type=" + tileBlockType);
    		return sb.toString();
    	}
    }

    /**
     * Kind of fragment the list serves. On tablets, Home rows never show multi-select checkboxes.
     */
    public enum FragType {
    	Home,
    	Gallery,
    	Albums
    }
    
	/**
	 * Returns the adapter's own map rather than a copy, so changes made by the caller alter the
	 * check state. The same holds for the two getters below.
	 */
	public TLongObjectHashMap getCheckedVideos() {
		return checkedVideos;
	}
	
	public TLongObjectHashMap getCheckedImages() {
		return checkedImages;
	}

	public TLongObjectHashMap getCheckedRaw() {
		return checkedRaw;
	}
	
	/**
	 * True when at least one item is checked and none is a video or raw. For example, three
	 * checked items of which one is a video give false.
	 */
	public boolean onlyCheckedJpgs() {
		return (getNumCheckedVideos() == 0) && (getNumCheckedRaw() == 0) && (getNumCheckedImages() > 0);
	}
	
	/***
	 * Returns the ids of all checked items.
	 */
	public final List<Long> getCheckedImagesFileIdList() {
		// Sized with ten slots of slack beyond the current number of checked ids. The order
		// follows the Trove hash iteration, not the order of checking.
		List<Long> fileIdList = new ArrayList<Long>(checkedImages.size()+10);
		TLongObjectIterator itr = checkedImages.iterator();
		while( itr.hasNext()) {
			itr.advance();
			long fileId = itr.key();
			fileIdList.add(fileId);
		}
		return fileIdList;
	}

    /**
     * A map value is either a single set id (Long) or a TLongHashSet of set ids. An item counts as
     * checked only within the same container. For example, image 7 checked in set 12 gives true
     * for (7, 12) and false for (7, 13).
     */
    public boolean checkedImagesContains(long imageId, long thumbId) {
    	boolean contains = false;
    	Object obj = checkedImages.get(imageId);
    	if ( obj != null) {
	    	if(obj instanceof Long ) {
	    		String who = "checkedImagesContains(" + (Long)obj + " " + thumbId;
	    		contains = ((Long)obj).longValue() == thumbId;
	    	} else {
	    		TLongHashSet set = (TLongHashSet)obj;    		    
	    		contains = set.contains(thumbId);
	    	}
		}
    	return contains;
    }

	public int getNumCheckedImages() {
		return (checkedImages == null) ? 0 : checkedImages.size();
	}

	public int getNumCheckedVideos() {
		return (checkedVideos == null) ? 0 : checkedVideos.size();
	}

	public int getNumCheckedRaw() {
		return (checkedRaw == null) ? 0 : checkedRaw.size();
	}
	
	/**
	 * byWhom only goes into a trace string. All three maps are emptied together, so the video and
	 * raw subsets never outlive their parent entries.
	 */
	public void clearCheckedImages(String byWhom) {
		String who = "clearCheckedImages() TLA_ " + " byWhom:" + byWhom;
		checkedImages.clear();
		checkedVideos.clear();
		checkedRaw.clear();
	}

	public void feedAlbumListBlocks() {
		notifyDataSetChanged();
	}

	/**
	 * Counted from mEventItemList, while rows fetch their events from the static model by
	 * position. The list and the model must therefore hold the same number of entries.
	 */
	@Override
	public int getCount() {
		int count = (mEventItemList == null) ? 0 : mEventItemList.size();
		return count;
	}
	
	/**
	 * Stored as the tag of each row view so rebinding can skip findViewById. Fields the row's
	 * layout lacks stay null, and imageViewAry is null for flow rows.
	 */
	public static class ViewHolder {
	    public OverlayImageView[] imageViewAry;
		public long eventId;

	    public int eventType;
		public TextView mainDate;
		public TextView mainTitle;
		public TextView albumFiles;
		public TextView count;
		public FlowLayout fl;
		public SyveRioEyConsButton shareIcon;
		public int position;
		public String eventLabel;
		public FlowLayoutContainer flc;
		public ImageView selectionMark;
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("eventId:").append(eventId);
			sb.append(" eventType:").append(eventType);
			sb.append(" date:").append(mainDate);
			sb.append(" mainTitle:").append(mainTitle);
			sb.append(" count:").append(count);
			return sb.toString();
		}
	}

	/**
	 * 22 types, so the ListView keeps a separate recycle bin for each block layout.
	 */
	@Override
	public int getViewTypeCount() {
		String who = "getViewTypeCount(TOTAL) ==> " + allBlockTypesAry.length + " for "
				+ myInstance();
		return allBlockTypesAry.length;
	}

	/**
	 * feedConvertView reads the row's TiledBlockInfo through this method and leaves the row
	 * unfilled when it gets null.
	 */
	@Override
	public Object getItem(int position) {
		String who = "getItem: pos=" + position;
		return null;
	}

	@Override
	public long getItemId(int position) {
		String who = "getItemId: pos=" + position;
		return position;
	}
    
	/**
	 * Reuses convertView only when its holder has a flow layout; every other row is inflated
	 * fresh. It then picks the event, from list element 0 in single-event mode or from the model
	 * by position, adds a header when needed, binds the row, and attaches the touch listener. A
	 * null event leaves the row unbound.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View createdConvertView = null;
		int itemViewType = getItemViewType(position);
		EventItem eventItem;
		boolean isSignUpAd = false;
		String who = "*getView(" + position + ")  itemViewType:" + itemViewType + " fragType = "
				+ mFragType + " for " + myInstance();
		// Recycled views always carry a ViewHolder tag, because
		// createCustomConvertViewFromXmlLayout sets one on every non-null view it returns.
		if (convertView != null && (((ViewHolder) convertView.getTag()).fl != null)) {
			holder = (ViewHolder) convertView.getTag();
			holder.position = position;
			// The old flow children are reported recycled and removed before the row is filled
			// again, or new tiles would be appended after stale ones.
			if (itemViewType != BLOCK_ALBUM_COVER && itemViewType != BLOCK_TAG_COVER) {
				freeFlowViews(holder.fl);
			}
		} else {
			long t = SyveRioAndroidUtils.perfStart() ;
			convertView = createCustomConvertViewFromXmlLayout(position, itemViewType);
			SyveRioAndroidUtils.perfStop(t, "createCustomConvertView");
			// Null comes back only for the non-data row when the activity is not EFHomeActivity.
			if (convertView == null) {
				return null;
			}
		}
		long t = SyveRioAndroidUtils.perfStart();
		if (isSingleEvent()) {
			eventItem = mEventItemList.get(0);
		} else {
			eventItem = getEventItemAt(position);
		}

		if (eventItem == null) {
			Log.e(TAG, "eventItem is NULL!! ");
			createdConvertView = convertView;
		} else {
			if (eventItem.getDataType() == EventItem.DataItemType.SignUpAd) {
				isSignUpAd = true;
			}
			// A header is added for events with no label or of type 16, but never for the sign-up
			// ad row.
			if ((eventItem != null) && (eventItem.getEventLabel() == null || eventItem.getType() == 16) && !isSignUpAd) {
				HomeEventModel.addHeader(eventItem);
				 who = "getView() addHeader for eventItem pos = " + position;
			}
			SyveRioAndroidUtils.perfStop(t, "addHeader");
			t = SyveRioAndroidUtils.perfStart();
			convertView = feedConvertView(convertView, itemViewType, position);
			SyveRioAndroidUtils.perfStop(t, "feedConvertView");
			// Every bound row gets the shared touch listener, so the last touched row is always
			// known.
			convertView.setOnTouchListener(mTileTouchListener);
			createdConvertView = convertView;
		}
	    return createdConvertView;			
	}
	
	/***
	 * Remembers the event and position of the last touched tile
	 */
	android.view.View.OnTouchListener mTileTouchListener = new android.view.View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Object obj = v.getTag();
			if ( obj != null) {
				if ( obj instanceof ViewHolder) {
					ViewHolder vh = (ViewHolder) obj; 
					lastEventId = vh.eventId;
					lastEventIndex = vh.position;
					setLastViewHolder(vh );
					String who = "onTouch() tile. Set lastEvent to " + lastEventId + " lastEventIndex=" + lastEventIndex;
				}
			}
			return false;
		}
	};
	
	@SuppressLint("NewApi")
	private View createCustomConvertViewFromXmlLayout(int position, int itemViewType) {
		View convertView;
		int itemLayoutId;
		ViewHolder vh = new ViewHolder();
		vh.position = position;
		switch (itemViewType) {
		case BLOCK_TEXT_BLOCK:
			itemLayoutId = R.layout.listview_item_text1;
			convertView = mInflater.inflate(itemLayoutId, null);
			vh.mainTitle = (TextView) convertView.findViewById(R.id.textTitle);
			break;

		case BLOCK_SINGLE_TILE_LAND:
		case BLOCK_SINGLE_TILE_PORT: {
			// Tile view ids map to imageViewAry indexes in order. Index i later shows the media at
			// the block's start position plus i.
			itemLayoutId = (itemViewType == BLOCK_SINGLE_TILE_LAND) ? R.layout.listview_item_single_image_land
					: R.layout.listview_item_single_image_port;
			convertView = mInflater.inflate(itemLayoutId, null);
			vh.mainTitle = (TextView) convertView.findViewById(R.id.tvHomeBlockName);
			vh.imageViewAry = new OverlayImageView[1];
			vh.imageViewAry[0] = (OverlayImageView) convertView
					.findViewById(R.id.singleImageView);
			break;
		}

		case BLOCK_DOUBLE_TILES_LAND:
		case BLOCK_DOUBLE_TILES_PORT: {
			itemLayoutId = (itemViewType == BLOCK_DOUBLE_TILES_LAND) ? R.layout.listview_item_tiled_image_2_land
					: R.layout.listview_item_tiled_image_2_port;
			convertView = mInflater.inflate(itemLayoutId, null);
			vh.imageViewAry = new OverlayImageView[2];
			vh.mainTitle = (TextView) convertView.findViewById(R.id.tvHomeBlockName);
			vh.imageViewAry[0] = (OverlayImageView) convertView.findViewById(R.id.tile1of2);
			vh.imageViewAry[1] = (OverlayImageView) convertView.findViewById(R.id.tile2of2);
			break;
		}

		case BLOCK_TRIPLE_TILES_EQUAL:
		case BLOCK_TRIPLE_TILES_LEFTBIG:
		case BLOCK_TRIPLE_TILES_CENTERBIG:
		case BLOCK_TRIPLE_TILES_RIGHTBIG: {
			switch (itemViewType) {
			case BLOCK_TRIPLE_TILES_EQUAL:
				itemLayoutId = R.layout.listview_item_tiled_image_3_equal;
				break;
			case BLOCK_TRIPLE_TILES_LEFTBIG:
				itemLayoutId = R.layout.listview_item_tiled_image_3_leftbig;
				break;
			case BLOCK_TRIPLE_TILES_CENTERBIG:
				itemLayoutId = R.layout.listview_item_tiled_image_3_centerbig;
				break;
			default:
				itemLayoutId = R.layout.listview_item_tiled_image_3_rightbig;
				break;
			}
			convertView = mInflater.inflate(itemLayoutId, null);
			vh.imageViewAry = new OverlayImageView[3];

			vh.mainTitle = (TextView) convertView.findViewById(R.id.tvHomeBlockName);
			vh.imageViewAry[0] = (OverlayImageView) convertView.findViewById(R.id.tile1of3);
			vh.imageViewAry[1] = (OverlayImageView) convertView.findViewById(R.id.tile2of3);
			vh.imageViewAry[2] = (OverlayImageView) convertView.findViewById(R.id.tile3of3);
			break;
		}

		
		case BLOCK_QUAD_TILES_ANTIPODES:
		case BLOCK_QUAD_TILES_LEFTBIG: {
			switch (itemViewType) {
			case BLOCK_QUAD_TILES_ANTIPODES:
				itemLayoutId = R.layout.listview_item_tiled_image_4_antipodes;
				break;
			default:
				itemLayoutId = R.layout.listview_item_tiled_image_4_leftbig;
				break;
			}
			convertView = mInflater.inflate(itemLayoutId, null);
			vh.imageViewAry = new OverlayImageView[4];
			vh.mainTitle = (TextView) convertView.findViewById(R.id.tvHomeBlockName);
			vh.imageViewAry[0] = (OverlayImageView) convertView.findViewById(R.id.tile1of4);
			vh.imageViewAry[1] = (OverlayImageView) convertView.findViewById(R.id.tile2of4);
			vh.imageViewAry[2] = (OverlayImageView) convertView.findViewById(R.id.tile3of4);
			vh.imageViewAry[3] = (OverlayImageView) convertView.findViewById(R.id.tile4of4);
			String who = "convertView() for Quad:" + itemViewType + " iv[1]=" + vh.imageViewAry[1];
			break;
		}

		// Album and tag lists share one two-tile layout that has no title, date or count views.
		case BLOCK_ALBUMLIST_TILES:
		case BLOCK_TAGLIST_TILES: {
			itemLayoutId = R.layout.listview_item_tiled_image_albums;
			convertView = mInflater.inflate(itemLayoutId, null);
			vh.imageViewAry = new OverlayImageView[2];
			vh.imageViewAry[0] = (OverlayImageView) convertView.findViewById(R.id.tile1of2);
			vh.imageViewAry[1] = (OverlayImageView) convertView.findViewById(R.id.tile2of2);
			break;
		}
		
		case BLOCK_HOME_DOUBLE: {
			itemLayoutId = R.layout.listview_hometile_double_block;
			convertView = mInflater.inflate(itemLayoutId, null);
			vh.imageViewAry = new OverlayImageView[2];
			vh.imageViewAry[0] = (OverlayImageView) convertView.findViewById(R.id.tile1of2);
			vh.imageViewAry[1] = (OverlayImageView) convertView.findViewById(R.id.tile2of2);
			vh.mainDate = (TextView)convertView.findViewById(R.id.tvHomeBlockDate);
			vh.mainTitle = (TextView)convertView.findViewById(R.id.tvHomeBlockName);
			vh.count = (TextView)convertView.findViewById(R.id.tvHomeBlockCount);
			vh.shareIcon = (SyveRioEyConsButton)convertView.findViewById(R.id.tvHomeBlockShare);
			break;
		}
		case BLOCK_HOME_TRIPLE_LEFTBIG: {
			itemLayoutId = R.layout.listview_hometile_triple_block_leftbig;
			convertView = mInflater.inflate(itemLayoutId, null);
			vh.imageViewAry = new OverlayImageView[3];
			vh.imageViewAry[0] = (OverlayImageView) convertView.findViewById(R.id.tile1of3);
			vh.imageViewAry[1] = (OverlayImageView) convertView.findViewById(R.id.tile2of3);
			vh.imageViewAry[2] = (OverlayImageView) convertView.findViewById(R.id.tile3of3);
			vh.mainDate = (TextView)convertView.findViewById(R.id.tvHomeBlockDate);
			vh.mainTitle = (TextView)convertView.findViewById(R.id.tvHomeBlockName);
			vh.count = (TextView)convertView.findViewById(R.id.tvHomeBlockCount);
			vh.shareIcon = (SyveRioEyConsButton)convertView.findViewById(R.id.tvHomeBlockShare);
			break;
		}
		
		case BLOCK_HOME_TRIPEL_RIGHTBIG: {
			itemLayoutId = R.layout.listview_hometile_triple_block_rightbig;
			convertView = mInflater.inflate(itemLayoutId, null);
			vh.imageViewAry = new OverlayImageView[3];
			vh.imageViewAry[0] = (OverlayImageView) convertView.findViewById(R.id.tile1of3);
			vh.imageViewAry[1] = (OverlayImageView) convertView.findViewById(R.id.tile2of3);
			vh.imageViewAry[2] = (OverlayImageView) convertView.findViewById(R.id.tile3of3);
			vh.mainTitle = (TextView)convertView.findViewById(R.id.tvHomeBlockName);
			vh.mainDate = (TextView)convertView.findViewById(R.id.tvHomeBlockDate);
			vh.count = (TextView)convertView.findViewById(R.id.tvHomeBlockCount);
			vh.shareIcon = (SyveRioEyConsButton)convertView.findViewById(R.id.tvHomeBlockShare);
			break;
		}
		
		case BLOCK_QUINT_TILES_LEFTBIG: {
			itemLayoutId = R.layout.listview_hometile_quint_block_leftbig;
			convertView = mInflater.inflate(itemLayoutId, null);
			vh.imageViewAry = new OverlayImageView[5];
			vh.imageViewAry[0] = (OverlayImageView) convertView.findViewById(R.id.tile1of5);
			vh.imageViewAry[1] = (OverlayImageView) convertView.findViewById(R.id.tile2of5);
			vh.imageViewAry[2] = (OverlayImageView) convertView.findViewById(R.id.tile3of5);
			vh.imageViewAry[3] = (OverlayImageView) convertView.findViewById(R.id.tile4of5);
			vh.imageViewAry[4] = (OverlayImageView) convertView.findViewById(R.id.tile5of5);
			vh.mainDate = (TextView)convertView.findViewById(R.id.tvHomeBlockDate);
			vh.mainTitle = (TextView)convertView.findViewById(R.id.tvHomeBlockName);
			vh.count = (TextView)convertView.findViewById(R.id.tvHomeBlockCount);
			vh.shareIcon = (SyveRioEyConsButton)convertView.findViewById(R.id.tvHomeBlockShare);
			break;
		}
		
		case BLOCK_FLOW_LAYOUT: {
			itemLayoutId = R.layout.listview_item_flowlayout;
			convertView = mInflater.inflate(itemLayoutId, null);
			vh.fl  = (FlowLayout)convertView.findViewById(R.id.flowRoot);
			vh.flc = (FlowLayoutContainer)convertView.findViewById(R.id.floweventContainer);
			vh.count = (TextView)convertView.findViewById(R.id.tvFlowBlockCount);
			vh.mainTitle = (TextView)convertView.findViewById(R.id.tvFlowBlockName);
		    vh.mainDate = (TextView)convertView.findViewById(R.id.tvFlowBlockDate);
		    vh.flc.setContainerListener(mContainerListener);
			break;
		}
			
		// A large album tile backed by AlbumCoverLayout. On tablets its size comes from dimension
		// resources, and the width gets 10 extra pixels.
		case BLOCK_ALBUM_COVER: { // a BIG collection tile
			String who = "-- begin BLOCK_ALBUM_COVER @ : " + position + " tablet?=" + mIsTabletScreenView ; 
			
			long startTime = SyveRioAndroidUtils.perfStart();
			EventItem aEventItem = getEventItemAt(position);
			itemLayoutId = R.layout.listview_hometile_album_cover_scroll;  
			convertView = mInflater.inflate(itemLayoutId, null);
			if (mIsTabletScreenView ) {
				int height = (int)mActivity.getResources().getDimension(R.dimen.tablet_album_cover_height);
				int width = (int)mActivity.getResources().getDimension(R.dimen.tablet_album_cover_width) + 10;
				AbsListView.LayoutParams params = new ListView.LayoutParams(width ,height);
				convertView.setLayoutParams(params);
			}
			
			vh.imageViewAry = new OverlayImageView[1];
			vh.imageViewAry[0] = (OverlayImageView) convertView.findViewById(R.id.ivAlbumCoverImage);
			if (mIsTabletScreenView) {
				vh.selectionMark = (ImageView)convertView.findViewById(R.id.vAlbumSelectionMarker);
				// The selection marker exists only in the tablet path. It is shown when the event
				// is selected and removed from layout otherwise.
				int visibility = (aEventItem.isSelected == true) ? View.VISIBLE : View.GONE;
				vh.selectionMark.setVisibility(visibility);
				if(aEventItem.isSelected == true) {
					who = "updateCoverSelection(on) : @ " + position;
				}
			}
			vh.mainTitle = (TextView)convertView.findViewById(R.id.tvAlbumTitle);
			vh.count = (TextView)convertView.findViewById(R.id.tvAlbumCount);
			vh.shareIcon = (SyveRioEyConsButton)convertView.findViewById(R.id.tvAlbumCoverShare);
			vh.albumFiles = (SyveRioEyConsButton)convertView.findViewById(R.id.tvAlbumPhotos);
			IAlbumControlListener albumCtrlListener = (IAlbumControlListener)mActivity;
			((AlbumCoverLayout)convertView).setAlbumInfo(aEventItem, position, albumCtrlListener);
			((AlbumCoverLayout)convertView).setUpCmdPanel(convertView);

			// The activity's content root is given to the controller together with the selection
			// state so it can size the scroll view.
			View appRootView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			AlbumController ctrlr = AlbumController .getInstance();
			ctrlr.adjustScrollView(mActivity, convertView, appRootView, mIsTabletScreenView, vh.selectionMark, aEventItem.isSelected);
			
			// Check if the album is Shared or not
			if ( aEventItem != null ) {
				MediaSet mediaSet = aEventItem.getMediaSet();
				if ( mediaSet != null ) {
					try {
						String attrStr = mediaSet.getAttributes();
						who = "AlbumCover mediaSet:"+ mediaSet.getName()+ ",\t attr = "+ attrStr;
					    CircAttributes circAttribs = null;
					    if ( attrStr != null ) {
						    try {
						    	circAttribs = new CircAttributes(attrStr);
						    } catch (IllegalArgumentException iae) {
						    	Log.e(TAG, "IllegalArgumentException : " + iae.toString());
						    }
					    }
					    String pubKey = (circAttribs == null) ? null : circAttribs.getPublishKey(); 
					    if (pubKey == null) {
					    	vh.shareIcon.setTextAppearance(mActivity, R.style.InvisibleTextStyle);
					    } else {
					    	int colorId = mActivity.getResources().getColor(R.color.blackTransparent);
					    	Drawable d = mActivity.getResources().getDrawable(R.drawable.widget_background_album_status);
					    	int apiLevel = Build.VERSION.SDK_INT;
					    	// setBackground exists only from API 16, so older devices use the
					    	// older setBackgroundDrawable call.
					    	if (apiLevel < 16) {
					    		vh.shareIcon.setBackgroundDrawable(d);
					    	} else {
					    		vh.shareIcon.setBackground(d);
					    	}
					    	vh.shareIcon.setTextAppearance(mActivity, R.style.WhiteTextShadowStyle);
					    }
					} catch (Exception e) {
						Log.e(TAG, "ERR getting shared pubKey : " + e);
						e.printStackTrace();
					}
				}
			} else {
				Log.w(TAG, "eventItem is null");
			}
				
			// After an album has been added, the first cover snaps to the edge one second later.
			// The static flag is then cleared so the snap happens once.
			if ( position == 0 ) // the position of the first tile to be displayed
			{   
				final AlbumCoverLayout mAlbumCoverLayout = ((AlbumCoverLayout)convertView);  
				if ( mAlbumCoverLayout != null && AlbumListActivity.albumAdded == true) {					
					mAlbumCoverLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							mAlbumCoverLayout.snapToEdge(true);
							// Reset the albumAdded(indicator) after snapping to left
							AlbumListActivity.albumAdded = false;
						}
					}, 1000L );					
				}			
			}			
		    SyveRioAndroidUtils.perfStop(startTime, "BLOCK_ALBUM_COVER");
			break;
		}
			
		// Inflated only in EFHomeActivity, which is given the panel as its sign-up listener. In
		// any other activity the row yields no view.
		case BLOCK_NONDATA_ITEM: {
			// This is an icon (e.g. SignUp account Ad)
			if (mActivity instanceof EFHomeActivity) {
				itemLayoutId = R.layout.listview_nondata_signup_ad;
				convertView = mInflater.inflate(itemLayoutId, null);
				ISignUpAdListener  mSignUpAdListener = ((EFHomeActivity)mActivity);
				((SignUpAdLayout)convertView).setSignUpAdListener(mSignUpAdListener);
			} else {
				convertView = null;
				String who = "BLOCK_NONDATA_ITEM is EFHomeActivity only : " + mActivity;
			}
			break;
		}
		
		// Same steps as the album cover, with tag layouts, TagCoverLayout, TagController and the
		// tagAdded flag.
		case BLOCK_TAG_COVER: { // a BIG collection tile
			String who = "-- begin BLOCK_TAG_COVER @ : " + position + " tablet?=" + mIsTabletScreenView ; 
			
			long startTime = SyveRioAndroidUtils.perfStart();
			EventItem aEventItem = getEventItemAt(position);
			itemLayoutId = R.layout.listview_hometile_tag_cover_scroll;  
			convertView = mInflater.inflate(itemLayoutId, null);
			if ( mIsTabletScreenView ) {
				int height = (int)mActivity.getResources().getDimension(R.dimen.tablet_tag_cover_height);
				int width = (int)mActivity.getResources().getDimension(R.dimen.tablet_tag_cover_width) + 10;
				AbsListView.LayoutParams params = new ListView.LayoutParams(width ,height);
				convertView.setLayoutParams(params);
			}
			
			vh.imageViewAry = new OverlayImageView[1];
			vh.imageViewAry[0] = (OverlayImageView) convertView.findViewById(R.id.ivTagCoverImage);
			if (mIsTabletScreenView) {				
				vh.selectionMark = (ImageView)convertView.findViewById(R.id.vTagSelectionMarker);
				int visibility = (aEventItem.isSelected == true) ? View.VISIBLE : View.GONE;
				vh.selectionMark.setVisibility(visibility);
				if(aEventItem.isSelected == true) {
					who = "updateCoverSelection(on) : @ " + position;
				}					
			}
			vh.mainTitle = (TextView)convertView.findViewById(R.id.tvTagTitle);
			vh.count = (TextView)convertView.findViewById(R.id.tvTagCount);
			vh.shareIcon = (SyveRioEyConsButton)convertView.findViewById(R.id.tvTagCoverShare);
			vh.albumFiles = (SyveRioEyConsButton)convertView.findViewById(R.id.tvTagPhotos);
			ITagControlListener tagCtrlListener = (ITagControlListener)mActivity;
			((TagCoverLayout)convertView).setTagInfo(aEventItem, position, tagCtrlListener);
			((TagCoverLayout)convertView).setUpCmdPanel(convertView);
			
			View appRootView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			TagController ctrlr =TagController.getInstance();
			ctrlr.adjustScrollView(mActivity, convertView, appRootView, mIsTabletScreenView, vh.selectionMark, aEventItem.isSelected);
			
			// Check if the tag set is Shared or not
			if ( aEventItem != null ) {
				MediaSet mediaSet = aEventItem.getMediaSet();
				if ( mediaSet != null ) {
					try {
						String attrStr = mediaSet.getAttributes();
						who = "TagCover mediaSet:"+ mediaSet.getName()+ ",\t attr = "+ attrStr;
					    CircAttributes circAttribs = null;
					    if ( attrStr != null ) {
						    try {
						    	circAttribs = new CircAttributes(attrStr);
						    } catch (IllegalArgumentException iae) {
						    	Log.e(TAG, "IllegalArgumentException : " + iae.toString());
						    }
					    }
					    String pubKey = (circAttribs == null) ? null : circAttribs.getPublishKey(); 
					    if ( pubKey == null) {
					    	vh.shareIcon.setTextAppearance(mActivity, R.style.InvisibleTextStyle);
					    } else {
					    	int colorId = mActivity.getResources().getColor(R.color.blackTransparent);
					    	Drawable d = mActivity.getResources().getDrawable(R.drawable.widget_background_album_status);
					    	int apiLevel = Build.VERSION.SDK_INT;
					    	if ( apiLevel < 16) {
					    		vh.shareIcon.setBackgroundDrawable(d);
					    	} else {
					    		vh.shareIcon.setBackground(d);
					    	}
					    	vh.shareIcon.setTextAppearance(mActivity, R.style.WhiteTextShadowStyle);
					    }
					} catch (Exception e) {
						Log.e(TAG, "ERR getting shared pubKey : " + e);
						e.printStackTrace();
					}
				}
			} else {
				Log.w(TAG, "eventItem is null");
			}
			
			if ( position == 0 ) {
				final TagCoverLayout mTagCoverLayout = ((TagCoverLayout)convertView);
				if ( mTagCoverLayout != null && TagListActivity.tagAdded == true) {
					mTagCoverLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							mTagCoverLayout.snapToEdge(true);
							// Reset the tagAdded(indicator) after snapping to left
							TagListActivity.tagAdded = false;
						}
					}, 1000L );
				}	
			}
		    SyveRioAndroidUtils.perfStop(startTime, "BLOCK_TAG_COVER");
			break;
		}
		
		// Unknown types also fall through to the home single-tile layout.
		case BLOCK_HOME_SINGLE:
		default: {
			itemLayoutId = R.layout.listview_hometile_single_block;
			convertView = mInflater.inflate(itemLayoutId, null);
			vh.imageViewAry = new OverlayImageView[1];
			vh.imageViewAry[0] = (OverlayImageView) convertView.findViewById(R.id.singleImageView);
			vh.mainDate = (TextView)convertView.findViewById(R.id.tvHomeBlockDate);
			vh.mainTitle = (TextView)convertView.findViewById(R.id.tvHomeBlockName);
		    vh.count = (TextView)convertView.findViewById(R.id.tvHomeBlockCount);
		    vh.shareIcon = (SyveRioEyConsButton)convertView.findViewById(R.id.tvHomeBlockShare);
			break;
		}
		}
				
		// Only the first event is tested. When it is a SetDataType event of a type other than 1,
		// every row inflated now loses its date view, which changes how the title is chosen in
		// setAllTiledBitmapsAndTitle.
		if (mEventItemList != null && mEventItemList.size() != 0) {
			EventItem alertDataItem = mEventItemList.get(0);
			if (alertDataItem.getDataType() == EventItem.DataItemType.SetDataType
					&& alertDataItem.getType() != 1) {
				vh.mainDate = null;
			}
		}
		if(convertView != null) {
			convertView.setTag(vh);
		}

	    return convertView;
	}
	
	/**
	 * Reads the layout bucket once from the flow root's tag. For example, "layout_sw600dp" gives
	 * 600, and any unknown tag gives -1, which is non-zero and therefore never read again. It then
	 * binds tiles for data-carrying types and leaves text and non-data rows as inflated.
	 */
	private View feedConvertView(View convertView, int itemViewType, int index) {
		ViewHolder vh = (ViewHolder) convertView.getTag();
		String who;
		String layout = "";
		if (vh.fl != null) {
			Object obj = vh.fl.getTag();
			layout = (String) obj;
			if (layoutSize == 0) {
				if ("layout_sw600dp".equals(layout)) {
					layoutSize = 600;
				} else if ("layout_sw720dp".equals(layout)) {
					layoutSize = 720;
				} else if ("layout_sw320dp".equals(layout)) {
					layoutSize = 320;
				} else {
					layoutSize = -1;
				}
			}
		}

		who = "feedConvertView() layout=[" + layout + "]" + "  type=" + itemViewType + " @index="
				+ index + " holder==null? " + (vh == null);

		TiledBlockInfo tbi;
		switch (itemViewType) {
		case BLOCK_SINGLE_TILE_LAND:
		case BLOCK_SINGLE_TILE_PORT:
		case BLOCK_DOUBLE_TILES_LAND:
		case BLOCK_DOUBLE_TILES_PORT:
		case BLOCK_TRIPLE_TILES_EQUAL:
		case BLOCK_TRIPLE_TILES_LEFTBIG:
		case BLOCK_TRIPLE_TILES_CENTERBIG:
		case BLOCK_TRIPLE_TILES_RIGHTBIG:
		case BLOCK_QUAD_TILES_ANTIPODES:
		case BLOCK_QUAD_TILES_LEFTBIG:
		case BLOCK_ALBUMLIST_TILES:
		case BLOCK_HOME_SINGLE:
		case BLOCK_HOME_DOUBLE:
		case BLOCK_HOME_TRIPLE_LEFTBIG:
		case BLOCK_HOME_TRIPEL_RIGHTBIG:
		case BLOCK_QUINT_TILES_LEFTBIG:
		case BLOCK_FLOW_LAYOUT: // continue thru, these use setAllTiledBitmaps()
		case BLOCK_ALBUM_COVER:
		case BLOCK_TAG_COVER:
		// Every type that shows media goes through the same binding path; only text and non-data
		// rows skip it.
		case BLOCK_TAGLIST_TILES:{
			tbi = (TiledBlockInfo) getItem(index);
			if (tbi == null) {
				Log.e(TAG, "Err. No TiledBlockInfo!");
				return convertView;
			}
			// Exceptions are caught so one bad row only logs instead of breaking the whole list.
			// Such a row may be left partly filled.
			try {
                who = "feedConvertView(" + index + ") TBI = " + tbi.toString();
                
				EventItem eventItem;
				if (isSingleEvent()) {
					eventItem = mEventItemList.get(0);
					if (eventItem != null) {
						who = "singleEventItem : " + eventItem.getEventId();
					}
				} else {
					eventItem = getEventItemAt(index);
				}

				int itemCount = setAllTiledBitmapsAndTitle(tbi, vh, eventItem, itemViewType, index);
				if (itemCount == 0) {
					Log.w(TAG, "No item in the EventItem");
				}
				// Only events of types 1, 2 or 3 give the flow container their event id and row
				// index.
				if (vh.flc != null && eventItem != null && (eventItem.getType() == 1 || eventItem.getType() == 3 || eventItem.getType() == 2)) {
					vh.flc.setEventId(eventItem.getEventId());
					vh.flc.setEventBlockNum(index);
				}				
				
			} catch (Exception ex) {
				Log.e(TAG, "Exception in setAllTiledBitmaps() : " + ex.getMessage());
				ex.printStackTrace();
			}
			break;
		}

		default:
			break;
		}

		return convertView;
	}
	
	/**
	 * dateTaken is in seconds, hence the ×1000. For example, 1,000,000 s becomes 1,000,000,000 ms
	 * before GMT formatting. The result is only built into a trace string.
	 */
	protected void logMediaItem(BasicMediaItem mediaItem, ImageTrack imageTrack, int pos) {
		java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis( mediaItem.getDateTaken() * 1000L);
		
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		String dateText = formatter.format(cal.getTime());

		String who = "Adding id=" + imageTrack.imageid +
	        ", mtype=" + imageTrack.mimeType +
	        ", ptype=" + (int) mediaItem.getProviderType() +
	        ", pos=" + pos +
	        ", sel=" + imageTrack.selected +
	        ", up=" + imageTrack.uploaded + 
	        ", que=" + imageTrack.queued +
	        ", date=" + dateText +
	        ", orient=" + (int) mediaItem.getOrientation(); 
	}
	
	/**
	 * Passes the set id and name as extras and starts the sharing screen for a result. Request
	 * code 84 must match the hosting activity's result handler.
	 */
	protected void shareAlbum( MediaSet mSet ) {
		Intent shareAlbumIntent = new Intent(mActivity, ShareEmailActivity.class);
		shareAlbumIntent.putExtra("setId", mSet.getId());
		shareAlbumIntent.putExtra("setName", mSet.getName());
		mActivity.startActivityForResult(shareAlbumIntent, 84);
	}
	
	@SuppressLint("NewApi")
	private int setAllTiledBitmapsAndTitle(TiledBlockInfo tbi, ViewHolder vh, EventItem eventItem, int itemViewType, int listItemPos) {
		if (tbi == null) {
			Log.e(TAG, "setAllTiledBitmaps() error. TiledBlockInfo is NULL");
			return 0;
		} 
		if (eventItem == null) {
			Log.w(TAG, "setAllTiledBitmaps() error. eventItem is NULL");
			return 0;
		}
		String who;
		int eventItemSetType = eventItem.getType();
		int itemCount;

		/* first the images/video resources */{
	            
		int[] imgResIdAry = tbi.imgResIdAry;
		long longStartTime = SyveRioAndroidUtils.perfStart();
		
		MediaManager mediaMgr = getMediaManagerForEvent(eventItem);
		if ( mediaMgr == null ) {
			who = "No MediaManager for eventItem:" + eventItem;
			return 0;
		} 
		
		SyveRioAndroidUtils.perfStop(longStartTime, "get mm");
		
		itemCount = mediaMgr.getCount();
		who = "itemCount:" + itemCount + " for EventItem : " + eventItem.getEventId();
		
		if ( imgResIdAry != null ) {
			// For a flow row the tile count becomes the media count and the holder's fixed tile
			// array is dropped, so the loop creates one new tile per media item.
			int arraySize = getNumTilesInBlock(tbi.tileBlockType);
			vh.eventId = eventItem.getEventId();
			vh.eventType = eventItemSetType;
			int nIndex = tbi.position;

			if (tbi.tileBlockType == BLOCK_FLOW_LAYOUT || arraySize == -1) {
				arraySize = itemCount;
				vh.imageViewAry = null;
			} // FLOW has imageViewAry == null
			
			who = "setAllTiledBitmaps(): event: " + vh.eventId + ", count: " + arraySize + ", type: "
					+ eventItemSetType;
		    long ovcumulative = 0L, imageSetupCumulative = 0L;
	    	int bestMBitmapWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.ovWidthLand4_3);
	    	bestMBitmapWidth =  mActivity.getResources().getDimensionPixelSize(R.dimen.ovHeightLand4_3);
			
		    long filltime = SyveRioAndroidUtils.perfStart();
			who = "drawing OverlayImageView numTiles="+arraySize;
			
			// nIndex walks the manager from the block's start position while i walks the tiles.
			// For example, a triple block at position 6 shows media 6, 7 and 8.
			for ( int i = 0; i < arraySize; nIndex++, i++) 
			{
				OverlayImageView ov = null;
				// A tile is taken from the holder only for fixed blocks. For flow rows ov starts
				// null and is created below.
				if( (arraySize < 1000) && (vh.imageViewAry != null) ) { // non Flow
					ov = vh.imageViewAry[i];
				}
				// Past the end of the media, blocks of 1000 or more tiles stop. Smaller blocks
				// blank the tile, or give covers and home singles their empty-album background,
				// and still try the item at nIndex.
				if ( i >= itemCount ) {
					Log.e(TAG, "No more media");
					if (arraySize >= 1000) {			
						break;
					}
					if (ov != null) {
						if (itemViewType == BLOCK_ALBUM_COVER || itemViewType == BLOCK_HOME_SINGLE || itemViewType == BLOCK_TAG_COVER) {
							ov.setScaleType(ImageView.ScaleType.CENTER);
							// A colour of 0 means unset. The random colour is stored on the event,
							// so the same empty album keeps one colour across rebinds.
							int mEmptyAlbumColor = eventItem.emptyAlbumColor;
							if(mEmptyAlbumColor == 0) {
								mEmptyAlbumColor = SyveRioAndroidUtils.getRandomColorEmptyAlbum();
								eventItem.emptyAlbumColor = mEmptyAlbumColor;
							} else {
								who = "EmptyAlbumColor already set :" + mEmptyAlbumColor;
							}
							ov.isAlbum = true;
							ov.setBackgroundColor(mEmptyAlbumColor);
						} else {
							ov.setImageBitmap(null);
						}
					}
				} 
				
				BasicMediaItem mediaItem = (BasicMediaItem)mediaMgr.getBasicMediaItem(nIndex);
				// A missing item ends the loop for blocks of 1000 or more tiles. Smaller blocks
				// blank the tile and move to the next slot.
				if (mediaItem == null) {
					Log.e(TAG, "ERR No media found");
					if (arraySize >= 1000) {
	                    break;
					}
					if (ov != null) {
						ov.setImageBitmap(null);
					}
                    continue;
				} 

				// Flow tiles with aspect ratio 0 come from the portrait item layout. All others
				// are sized from the default height H: ratios above 8 clamp to 8, above 4 clamp to
				// 4, on phones above 1.7 the height becomes 0.85·H, and below 0.65 it becomes
				// 1.2·H. The width is round(height × ratio), so H=200 and ratio 2 on a phone give
				// 170×340.
				if (tbi.tileBlockType == BLOCK_FLOW_LAYOUT ) {
					double aspectRatio = mediaItem.getRawAspectRatio();

					if ( ov == null) {
						long newStartTime = SyveRioAndroidUtils.perfStart();
						if ( aspectRatio == 0 ) {
							ov = (OverlayImageView) mInflater.inflate(R.layout.flowlayout_item_port,
									null, false);
						} else {
							ov = getImageView();
							if (ov == null) {
								ov = new OverlayImageView(SyveRioAndroid.mContext, null);
							} else {
								ov.setShouldDraw(false);
								ov.setDrawComplete(false);
							}
							ov.clearFlags();
							ov.setScaleType(ImageView.ScaleType.MATRIX);
							ov.setAdjustViewBounds(false);
							if (android.os.Build.VERSION.SDK_INT >= 16) {
								ov.setCropToPadding(true);
							}
							
							int height = savedDefaultHeight;
							float multiplier = 1.0f; // default
							if ( aspectRatio > 8.) {
								aspectRatio = 8.;
							} else if ( aspectRatio > 4. ) {
								aspectRatio = 4.;
							} else if (! SyveRioAndroid.isTablet() && aspectRatio > 1.7f ) { // clip height on wide images
								multiplier = .85f;
							} else if (aspectRatio < .65f) {
								multiplier = 1.2f;
							}
							
							if ( mActivity instanceof AlbumListActivity ) {
								int orientation = mActivity.getResources().getConfiguration().orientation;
							}
							// The compound assignment casts the float product back to int, which
							// truncates. For example, 200 × 0.85 gives 170.
							height *= multiplier;
							int width = (int) Math.round(height * aspectRatio);
							
							ov.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
									height));
							ov.setMinimumWidth(width);
							ov.setMaxWidth(width);
							ov.setMinimumHeight(height);
							ov.setMaxHeight(height);
							ov.setAspectRatio(aspectRatio);
							ov.setFlowIndex(i);
						}
						ovcumulative += SyveRioAndroidUtils.perfStop(newStartTime, null);
					}
					// Flow tiles use the container's touch listener, so vh.flc must be present.
					// The flow layout inflation always sets it.
					ov.setCheckBounds(true);
					android.view.View.OnTouchListener tL = vh.flc.getTileTouchListener();
					ov.setOnTouchListener(tL);
				}

				long adjustTime = SyveRioAndroidUtils.perfStart();
				
				// An existing track is reused and overwritten, so the tile keeps one ImageTrack
				// object across rebinds.
				ImageTrack imageTrack = (ImageTrack) ov.getTag();
				if (imageTrack == null) {
					imageTrack = new ImageTrack();
				}

				MimeType.encodeFileId(mediaItem.getId(), (char) mediaItem.getProviderType());
				// All fields are reset while holding the track's monitor, so other code that locks
				// the track never sees it half updated. thumbid holds the container event id,
				// which is what checkedImagesContains compares against.
				synchronized (imageTrack) {
					imageTrack.imageid = mediaItem.getId();
					imageTrack.thumbid = vh.eventId; // container id
					imageTrack.loaded = false;
					imageTrack.recycled = false;
					imageTrack.date = mediaItem.getDateTaken();
					imageTrack.position = nIndex;
					imageTrack.providerType = mediaItem.getProviderType();
					imageTrack.mimeType = mediaItem.getMtype();
					imageTrack.orientation = 0;
					imageTrack.hasGeo = false;
					imageTrack.cacheOnly = false;
					imageTrack.genOnly = false;
					imageTrack.selected = 0;
					imageTrack.uploaded = false;
					imageTrack.queued = false;
					imageTrack.mediaItem = mediaItem.getMediaItem();
					imageTrack.dateModified = mediaItem.getDateModified();
					imageTrack.path = mediaItem.getMediaItem().getThumbnailFile();
					imageTrack.cb = null;
				}

				// New flow tiles join the flow layout only after their track is filled.
				if (tbi.tileBlockType == BLOCK_FLOW_LAYOUT ) {
					vh.fl.addView(ov);
				}
				if(imageTrack.path == null) {
				    Log.w(TAG, "imageTrack.path for tile#:"+ i +" = "+ imageTrack.path);
				}
				// The tag must be set before drawListener is attached below, because drawAction
				// casts the tag to ImageTrack.
				ov.setTag(imageTrack);

				// Set favorites for individual images and videos
				ov.setFavorite(mediaItem.isFavorite());
				// The duration is treated as seconds. For example, 125 gives secs 5 and mins 2,
				// shown as "02:05". Only flow tiles keep the time label and reel; fixed blocks
				// clear them again.
				if ( mediaItem.getMtype() == 2 /* video */) {
					int secs = (int) (mediaItem.getDuration() % 60);
					int mins = (int) ((mediaItem.getDuration() - secs) / 60);
					String label = String.format(Locale.US, "%02d:%02d", mins, secs);
					ov.setMovieTime(label);
					if (tbi.tileBlockType == BLOCK_FLOW_LAYOUT) {
						ov.setMovieReel(true);
						ov.set360((mediaItem.getFlags() & 0x100L) != 0);
					} else {
						ov.setMovieReel(false);
						ov.setMovieTime(null);
						ov.set360(false);
					}
				} else {
					// Raw items, or items with flag 0x40 set, get the raw badge only in flow rows.
					if (mediaItem.getMtype() == 4 /* raw */ ||
							(mediaItem.getFlags() & 0x40L) > 0) {
						if (tbi.tileBlockType == BLOCK_FLOW_LAYOUT) {
							ov.setRaw(true);
						}
					} else {
						ov.setMovieTime(null);
						ov.set360((mediaItem.getFlags() & 0x100L) != 0);
					}
				}

				// Only these single-image types are queued with the loader here. Flow tiles are
				// queued by drawListener when they draw.
				if ((itemViewType == BLOCK_ALBUM_COVER) ||
						(itemViewType == BLOCK_HOME_SINGLE) ||
						(itemViewType == BLOCK_TAG_COVER)) {
					imageLoader.addImage(imageTrack, ov);
				}
				
		    	// On tablets, Home rows never show checkboxes; everywhere else the global
		    	// multi-select mode decides.
		    	boolean isMultiSelect = MultiSelectInfo.getInstance().isMultiSelect();
		    	if (mIsTabletScreenView) {
		    		if (mFragType == FragType.Home) {
		    			ov.setMultiselect(false);
		    		} else {
		    			ov.setMultiselect(isMultiSelect);
		    		}
		    	} else {
		    		ov.setMultiselect(isMultiSelect);
		    	}
		    	
		    	// The check is restored from the maps by media id and container id, so a recycled
		    	// tile shows the right state.
		    	boolean checked = checkedImagesContains(imageTrack.imageid, vh.eventId);
			    ov.setChecked(checked);
				
				// A tile whose event id and media index match the stored focus becomes focusView,
				// and its flow layout becomes focusLayout.
				if( (vh.eventId == focusEventId) && (focusEventPos == nIndex)) {
					ov.setFocused(true);
					focusView = ov;
					focusLayout = vh.fl;
				} else {
					ov.setFocused(false);
				}
			
				if(itemViewType == BLOCK_FLOW_LAYOUT) {
					ov.setDrawListener(drawListener); 
				}
				imageSetupCumulative += SyveRioAndroidUtils.perfStop(adjustTime, null);
			} // for
		    SyveRioAndroidUtils.perfStop(filltime, "filltime");
		    who = "took " + ovcumulative + " ms";
		    who = "took " + imageSetupCumulative + " ms";

		} // if imgResIdAry

		// The loader is woken once per bind, after all tiles of the row are set up.
		imageLoader.wake();
	} // scope

		{ // date
			long longStartTime = SyveRioAndroidUtils.perfStart();
			if ( eventItem == null ) {
				Log.w(TAG, "EventItem is NULL");
			} else {
				
				// && binds tighter than ||. The event name is shown when the block title is
				// non-empty and either the type is not 16, 7 or 6, or the type is 3 with no date
				// view. Otherwise the block date is shown; for example, a non-empty title on a
				// type-7 event shows the date.
				if (vh.mainTitle != null) {
					who = "blockTitle " + tbi.blockTitle  + " type " + eventItem.getType();
					if (tbi.blockTitle != null && tbi.blockTitle.length() > 0
						&& (eventItem.getType() != 16 && eventItem.getType() != 7 && eventItem.getType() != 6
							|| eventItem.getType() == 3 && vh.mainDate == null)) {
						who = "set event title_ with : " + tbi.blockTitle + "   indexOfBlock:" + vh.position;
						vh.mainTitle.setText(eventItem.getName());
						vh.mainTitle.setVisibility(View.VISIBLE);
					} else {
						who = "set event title with date: " + tbi.blockDate + "   indexOfBlock:" + vh.position;
						vh.mainTitle.setVisibility(View.VISIBLE);
						vh.mainTitle.setText(tbi.blockDate);
					}
				}

				// The share icon appears only on type-2 events, and there only for a logged-in
				// user. For every other type it is removed from layout.
				if( eventItem.getType() == 2 && vh.shareIcon != null ) {
					int vis = SyveRioAndroid.isLoginUser() ? View.VISIBLE : View.GONE;
					vh.shareIcon.setVisibility(vis);
					vh.shareIcon.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
				} else if ( vh.shareIcon != null ) {
					vh.shareIcon.setVisibility(View.GONE);
				}
				
				// With a block title, the date view shows the event label. Without one, type-1
				// events show relative time from their start in seconds ×1000, or from getDate
				// when the start is missing or 0, shifted by tzOffset. For example, a start of
				// 1,700,000,000 in a zone one hour ahead becomes 1,700,000,000,000 − 3,600,000 ms.
				if ( vh.mainDate != null) {
					if ( tbi.blockTitle != null &&  tbi.blockTitle.length() > 0) {
						vh.mainDate.setVisibility(View.VISIBLE);
						vh.mainDate.setText(eventItem.getEventLabel());
					} else {
						long setDate;
						if ( eventItem.getType() == 1 ) {
							Long longDate = eventItem.getEventStart();
							if (longDate!=null && longDate > 0) {
								setDate = longDate * 1000;
							} else {
								setDate = eventItem.getDate() * 1000L;
							}
							vh.mainDate.setText(timeAgo.timeAgo(setDate - tzOffset));
							vh.mainDate.setVisibility(View.VISIBLE);
						} else {
							vh.mainDate.setVisibility(View.GONE);
						}
					}
				}
				
				// An album or tag with no items also gets the no-photos icon text on its files
				// button.
				if (vh.count != null) {
					vh.count.setText(String.valueOf(itemCount));
					if (vh.albumFiles != null && itemCount ==0) {
						String photos = mActivity.getResources().getString(R.string.noPhotosIcon);
						vh.albumFiles.setText(photos);
					}
				} else {
					Log.e(TAG, "holder.count == null   itemCount=" + itemCount);
				}
			
			}		
			SyveRioAndroidUtils.perfStop(longStartTime, "date stuff");
		}
		
		return itemCount;
	}
    
	/**
	 * Drops the bitmap and keeps the view for reuse. At most 300 views are held; any beyond that
	 * are left for garbage collection.
	 */
	public void freeImageView(OverlayImageView ov) {
		ov.setImageBitmap(null);
		if (freeViews.size() < 300) {
				freeViews.add(ov);
		}
	}
	
	/**
	 * Static, so one pool serves all adapter instances.
	 */
	static ArrayDeque<OverlayImageView> freeViews = new ArrayDeque<OverlayImageView>(200);

    /** No pooled view is handed out; callers create their own.
     */
	public OverlayImageView getImageView() {
		OverlayImageView view = null;
		return view;
	}
	
	/** tells the image loader that each image view is recycled, then removes all views
	 * @param viewGroup
	 */
	public void freeFlowViews(FlowLayout viewGroup) {
		if ( viewGroup != null) {
			int count = viewGroup.getChildCount();
			synchronized (freeViews) {
				for (int i = 0; i < count; i++) {
					View view = viewGroup.getChildAt(i);
					if (view != null && view instanceof OverlayImageView) {
						imageLoader.viewRecycled(view);
					}
				}
			}
			viewGroup.removeAllViews();
		}
	}

	public void markFree(boolean free) {
	}
	
	/***
	 * Utility that returns a random core tile block type that needs no more
	 * media items than are remaining
	 * 
	 * @param numMediaItems
	 * @return
	 * @see getNumTilesInBlock()
	 */
	protected int getRandomTileTypeForGallery(int numMediaItems) {
		String who = "COUNT:_getRandomTileTypeForGallery() : remaining?:" + numMediaItems;
		int aTileType;
		int maxRandomChoices = allBlockTypesAry.length;
		int tileCount;
		while (true) {
			aTileType = randGen.nextInt(maxRandomChoices);
			if (isCoreTile(aTileType)) {
				tileCount = getNumTilesInBlock(aTileType);
				who = "COUNT:_tileCount=" + tileCount + " remaining=" + numMediaItems;
				if (tileCount <= numMediaItems) {
					break;
				}
			}
		}
		
		sPrevTileType = aTileType;
		who = "COUNT:_getRandomTileTypeForGallery() TYPE:" + aTileType;
		return aTileType;
	}

	/**
	 * Linear search over the five core types.
	 */
	protected boolean isCoreTile(int aTileType) {
		int ary[] = coreTileTypeAry;
		
		boolean found = false;
		int len = ary.length;
		for(int i = 0; i < len; i++) {
			if(aTileType == ary[i]) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Only the home, cover and quint types are listed. Any other type returns false whatever the
	 * count.
	 */
	protected boolean hasEnoughMediaItems(int aTileType, int numMediaItems) {
		boolean enough = false;
		
		switch (aTileType) {

		// The single tile images
		case BLOCK_HOME_SINGLE:
		case BLOCK_ALBUM_COVER:
		case BLOCK_TAG_COVER:
			enough = numMediaItems >= 1;
			break;
		case BLOCK_HOME_DOUBLE:
			enough = numMediaItems >= 2;
			break;
		case BLOCK_HOME_TRIPLE_LEFTBIG:
		case BLOCK_HOME_TRIPEL_RIGHTBIG:
			enough = numMediaItems >= 3;
			break;
		case BLOCK_QUINT_TILES_LEFTBIG:
			enough = numMediaItems >= 1;
			break;
		default:
			break;
		}
		return enough;
	}

	/**
	 * Text, non-data and unknown types give 0, and the flow type gives -1.
	 * setAllTiledBitmapsAndTitle replaces -1 with the media count.
	 */
	protected int getNumTilesInBlock(int aTileType) {
		int tileCount = 0;
		switch (aTileType) {
		case BLOCK_SINGLE_TILE_LAND:
		case BLOCK_SINGLE_TILE_PORT:
		case BLOCK_HOME_SINGLE:
		case BLOCK_ALBUM_COVER:
		case  BLOCK_TAG_COVER:
			tileCount = 1;
			break;
		case BLOCK_DOUBLE_TILES_LAND:
		case BLOCK_DOUBLE_TILES_PORT:
		case BLOCK_ALBUMLIST_TILES:
		case BLOCK_HOME_DOUBLE: 
		case BLOCK_TAGLIST_TILES:
			tileCount = 2;
			break;
		case BLOCK_TRIPLE_TILES_EQUAL:
		case BLOCK_TRIPLE_TILES_LEFTBIG:
		case BLOCK_TRIPLE_TILES_CENTERBIG:
		case BLOCK_TRIPLE_TILES_RIGHTBIG:
		case BLOCK_HOME_TRIPLE_LEFTBIG:
		case BLOCK_HOME_TRIPEL_RIGHTBIG:
			tileCount = 3;
			break;
		case BLOCK_QUAD_TILES_ANTIPODES:
		case BLOCK_QUAD_TILES_LEFTBIG:
			tileCount = 4;
			break;
		case BLOCK_QUINT_TILES_LEFTBIG:
			tileCount = 5;
			break;
		case BLOCK_NONDATA_ITEM: 
			tileCount = 0;
			break;
		case BLOCK_FLOW_LAYOUT:
			tileCount = -1;
			break;
		default:
			break;
		}
		return tileCount;
	}
	
	public long getLastEventId() {
		String who = "getLastEventId() lastEventId=" + lastEventId;
		return lastEventId;
	}
	
	public void clearLastEventId() {
		lastEventId = -1; // reset
		String who = "clearLastEventId() lastEventId=" + lastEventId;
	}
	
	/**
	 * Casts this to HomeTiledListAdapter, so it may only be called on such an instance; any other
	 * throws ClassCastException. Returns null when the model has no event for lastEventId.
	 */
	public EventItem getLastEventItem() {
	
		EventItem mItem = ((HomeTiledListAdapter)this).getEventItemForId(lastEventId);
		if (mItem != null) {
			String who = "getLastEventItem(lastEventId=" + lastEventId + ") : " + mItem.toStringDbg();
		}
		return mItem;
	}
	
	public int getLastEventIndex() {
		String who = "by tile onTouch(). lastEventIndex=" + lastEventIndex;
		return lastEventIndex;
	}
	
	public void setLastViewHolder(ViewHolder vh) {
		String who = "lastEvent: setLastViewHolder() vh=" + vh;
		lastViewHolder = vh;

	}
	
	public ViewHolder getLastViewHolder() {
		String who = "lastEvent: getLastViewHolder() : " + lastViewHolder;
		return lastViewHolder;
	}
	
	/***
	 * Called when the rendering fragment toggles between single/multi-select.
	 * The state is not tracked by this adapter.
	 */
	public void setMultiselectMode(boolean isMultiselect) {
		String who = "!!! TLA_setMultiselectMode : " + isMultiselect;
	}

	/**
	 * The listener is passed to flow containers at inflation time. Only flow rows created after
	 * this call receive it.
	 */
	public void setContainerListener(IContainerListener msContainer) {
		mContainerListener = msContainer;
		 String who = "setContainerListener() IContainerListener=" + mContainerListener;
	}
	
	/**
	 * All model lookups delegate to the static HomeEventModel, so it must be set before any of
	 * them is called.
	 */
	public List<Long> getEventIdList() {
		return mHomeEventModel.getEventIdList();
	}
	
	public List<EventItem> getEventList() {
		return mHomeEventModel.getEventList();
	}
	
	public EventItem getEventItemAt(int pos) {
		return mHomeEventModel.getEventItemAt(pos);
	}

	public boolean setEventItemAt(int pos, EventItem eventItem) {
		String who = "setEventItemAt() pos:" + pos;
		return mHomeEventModel.setEventItemAt(pos, eventItem);
	}
    
	public EventItem getEventItemForId(long eventId) {
		return mHomeEventModel.getEventItemForId(eventId);
	}
	
	/**
	 * Like freeFlowViews, it reports each image child recycled, but it also drops their bitmaps
	 * and leaves the children attached.
	 */
	public void onRecycled(ViewGroup viewGroup) {
		int count = viewGroup.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = viewGroup.getChildAt(i);
				if (view != null && view instanceof OverlayImageView) {
					imageLoader.viewRecycled(view);
					((OverlayImageView)view).setImageBitmap(null);
				}
			}
	}

	/** sets the listener that keeps track of the first visible child offset
	 */ 
	public void setListScrollListener(IListScrollListener listener) {
		mListScrollListener = listener;
	}
	
	/**
	 * Top of the most recently processed flow row, used to tell the scroll direction.
	 */
	private int lastTop = 0;

	/**
	 * Takes the arguments of AbsListView.OnScrollListener.onScroll. It records the first child's
	 * top through the scroll listener, then gives each visible flow row its top, a direction and
	 * its child index so the row can update its tiles with the loader.
	 */
	public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	if ( listView == null) {
    		Log.e(TAG, "lv null");
    	} else {
    	    if ( listView instanceof ScrollListView) {
    	    	((ScrollListView)listView).computeVerticalScrollOffset();
    	    }
    	    
	        if(mListScrollListener != null) {    
				int lastFirstVisibleChildOffset = mListScrollListener.getFirstVisibleListChildOffset();
		        int firstVisibleChildOffet = findFirstVisibleChildOffset(listView, lastFirstVisibleChildOffset);
		        mListScrollListener.setFirstVisibleListChildOffset(firstVisibleChildOffet);
	        } else {
	    		Log.w(TAG, "Warning! no IListScrollListener set!");
	        }
	        
			int scrollState;
	        
    	    for (int i=0; i<visibleItemCount;i++) {	    
    	    	View child = listView.getChildAt(i);
	    	    if ( child == null) {
	    	    	Log.e(TAG, "Child @ pos " + i + " is null");
	    	    	continue;
	    	    }
	    	    float y = child.getY();
	    	    if ( child != null) {
	    	    	ViewHolder vh = (ViewHolder) child.getTag();
	    	    	if ( vh != null && vh.fl != null) { // there is an associated flowlayout
	    	    		int top = child.getTop();
	    	    		// 0: no scroll, 1: moved up, -1: moved down
	    	    		if ( lastTop == top) {
	    	    			scrollState = 0;
	    	    		} else {
	    	    			// For example, a lastTop of 120 and a top of 80 give 1 (moved up); a
	    	    			// lastTop of 80 and a top of 120 give -1.
	    	    			scrollState = (lastTop > top) ? 1 : -1;
	    	    		}
						vh.fl.onScroll(top, scrollState, i, imageLoader);
	    	    		lastTop = top;
	    	    	} else {
	    	    		Log.e(TAG, "No holder/fl");
	    	    	}
	    	    }
	        }
	        
    	}
	}

    /**
     * True only for types 2, 5 and 6.
     */
    public boolean isSingleEventType(int type) {
		boolean single = false;
		switch (type) {
			case 2:
			case 5:
			case 6:
				single = true;
				break;
			default:
				break;
		}
		return single;
	}
    
    /**
     * Looks only at the first visible list child. Each flow tile that reports it needs a recheck
     * recomputes its visibility, and the count goes only into a trace string.
     */
    public void recomputeVisibility(AbsListView lv) {
		int processedViews = 0;
    	ViewGroup vg = ((ViewGroup)lv.getChildAt(0));
    	if ( vg != null && vg.getChildCount() > 0) {
    		Object obj = vg.getTag();
            if( (obj != null) && ( obj instanceof ViewHolder) ) {
            	ViewHolder vh = (ViewHolder) obj;
            	FlowLayout fl = vh.fl;
            	if ( fl != null && fl.getChildCount() > 0) {
	            	int nC = fl.getChildCount();
	            	for (int i = 0; i < nC; i++) {
	                	View v = fl.getChildAt(i);
	                	if( ((OverlayImageView)v).recheckVisibility() == true) {
	                		((OverlayImageView)v).recomputeVisibility();
		                    ++processedViews;    		
	                	}
	                }
            	}
            }
    	}
		String who = "Recomputed " + processedViews + " views ";
    }
    
    /**
     * Falls back to the previous offset when the list has no children, so an empty list keeps its
     * last value.
     */
    private int findFirstVisibleChildOffset(AbsListView listView, int lastFirstVisibleChildOffset) {
        View firstVisibleChild = listView.getChildAt(0); 
		return ( firstVisibleChild != null ) ? firstVisibleChild.getTop() : lastFirstVisibleChildOffset;
	}

    /**
     * Adds the dp offsets, converted to pixels, to the current left and top margins and sets the
     * right and bottom margins to 0. The view's layout params must be MarginLayoutParams or the
     * cast throws.
     */
    private void shiftView(View view, float dpX, float dpY) {
    	if (mActivity != null && view != null) {
    		int dx = (int) SyveRioAndroidUtils.dpToPixel(dpX, mActivity);
    		int dy = (int) SyveRioAndroidUtils.dpToPixel(dpY, mActivity);
    		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    		dx += lParams.leftMargin;
    		dy += lParams.topMargin;
    		lParams.setMargins(dx, dy, 0, 0);
    		String who = "shiftTextView by dx:" + dx + ", dy:" + dy;
    	}
    }

    /**
     * Width is a third of the screen in portrait and a quarter in landscape, and height is two
     * thirds of that width. For example, 1200×1920 gives 400×266, and 1920×1200 gives 480×320.
     */
    private Point getAlbumCoverMetricsForTablet() {
    	Point pt = new Point();
    	DisplayMetrics outMetrics = new DisplayMetrics();
    	mActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
    	pt.x = outMetrics.widthPixels;
    	pt.y = outMetrics.heightPixels;
    	String who = "getDeviceDisplayMetrics() w=" + pt.x + ", h=" + pt.y + ", densityDpi=" + outMetrics.densityDpi;
    	if (pt.x < pt.y) {
    		pt.x /= 3; // portrait
    	} else {
    		pt.x = pt.x * 25 / 100; // landscape
    	}
    	pt.y = pt.x * 2 / 3;
    	return pt;
    }

    /***
     * Moves the focus to the tile at pos of the given event and returns the
     * list child index holding that event, or -1 if it is not shown.
     */
    public int setFocus(ListView listView, long eventId, int pos) {
    	if (focusView != null && focusView instanceof OverlayImageView) {
    		((OverlayImageView) focusView).setFocused(false);
    	}
    	focusView = null;
    	focusEventId = eventId;
    	focusEventPos = pos;
    	int childIndex = -1;
    	int lvChildCount = listView.getChildCount();
    	for (int i = 0; i < lvChildCount; i++) {
    		View eventView = listView.getChildAt(i);
    		if (eventView != null) {
    			ViewHolder vh = (ViewHolder) eventView.getTag();
    			if (vh != null && vh.eventId == eventId) {
    				focusLayout = vh.fl;
    				childIndex = i;
    			}
    		}
    	}
    	if (childIndex != -1) {
    		String who = "Focus " + eventId + " pos: " + pos;
    		if (focusLayout != null) {
    			View v = focusLayout.getChildAt(pos);
    			if (v != null && v instanceof OverlayImageView) {
    				((OverlayImageView) v).setFocused(true);
    				focusView = v;
    			}
    		}
    	}
    	return childIndex;
    }

    /**
     * Returns the flow layout recorded by the latest setFocus call or focused bind; the eventId
     * argument is not consulted.
     */
    public FlowLayout getLayout(long eventId) {
    	return focusLayout;
    }

    /**
     * Returns null once focusEventId is -1, even if a view is still stored.
     */
    public View getFocusView() {
    	return (focusEventId == -1) ? null : focusView;
    }
}
