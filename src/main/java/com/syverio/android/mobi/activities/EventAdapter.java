/*
 * Supplies the thumbnail cells for one event's horizontal strip. It reads media items by position
 * from a MediaManager, fills an OverlayImageView for each cell and hands each cell's ImageTrack to
 * the shared ImageLoader. The MediaManager must be set before the adapter is attached, because
 * counts and items come only from it. Scroll offsets are kept both here and on the EventItem and
 * are reported through ScrollCallback, and the item's row position drives the loader's in-view
 * check. Tapping a cell opens the larger viewer through IActivityCallbacks, and content changes
 * rerun refreshMediaSet.
 */
package com.syverio.android.mobi.activities;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.IActivityCallbacks;
import com.syverio.android.mobi.adapters.BaseEventAdapter;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.domain.BasicMediaItem;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.ImageTrack;
import com.syverio.android.mobi.media.MediaManager;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.MimeType;

import java.text.SimpleDateFormat;

public class EventAdapter extends BaseEventAdapter implements AdapterView.OnItemClickListener {
	private static final String TAG = "EventAdapter";
	private final Handler mHandler = new Handler();
	private Context mContext;
	/**
	 * Last position opened in the larger viewer, set by viewLargerImage.
	 */
	public int currentScrollPosition = 0;
	public int currentScrollOffset = 0;
	/**
	 * Scroll offsets for this strip, updated by saveScrollPosition; the getters return these only
	 * when no event item is set.
	 */
	public int currentX =0; 
    public int nextX = 0;
	public int eventListPosition;
	/**
	 * Receives scroll reports and in-view queries; when null, scrolling is not reported and every
	 * cell counts as in view.
	 */
	ScrollCallback scrollCB;

	public void setScrolledCallback(ScrollCallback cb) {
		scrollCB = cb;
	}
	
	/**
	 * Logs the thread id and name run together, then the message after a comma; for thread 12
	 * named loader with message boom the line reads "Uncaught exception[12loader]: , boom in
	 * EventAdapter ".
	 */
	protected Thread.UncaughtExceptionHandler genExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			String msg = "";
			if (ex.getMessage() != null) {
				msg += ", " + ex.getMessage();
			}
			String threadName = (thread.getName() != null) ? thread.getName()
					: "";
			Log.i(TAG, "Uncaught exception[" + thread.getId() + threadName
					+ "]: " + msg + " in " + TAG + " ");
			ex.printStackTrace();
		}
	};

	/**
	 * Formats dates with the full month name, a two-digit day and a four-digit year.
	 */
	protected SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");
	private MediaManager mediaMgr;
	private BasicMediaItem mediaItem;
	private EventItem eventItem;
	private Handler refreshHandler;
	private ImageLoader imageLoader;
	private IActivityCallbacks parent;

	/**
	 * Registered as the media manager's content-changed callback, so a change in the underlying
	 * media reloads the set and redraws the strip.
	 */
	private Runnable refreshTask = new Runnable() {
		public void run() {
			refreshMediaSet();
		}
	};

	public EventAdapter(Context c, ImageLoader il) {
		mContext = c;
		this.imageLoader = il;
	}
	
	public void setEventFragmentCallbacks(IActivityCallbacks efCB) {
		parent = efCB;
	}

	public int getCurrentPosition() {
		return currentScrollPosition;
	}

	public void setCurrentPosition(int currentScrollPosition) {
		this.currentScrollPosition = currentScrollPosition;
	}
	
	/**
	 * Writes the offsets to both the fields and the event item, so the getters below, which prefer
	 * the item, return the same numbers; the scroll callback is told only when an event item
	 * exists, since it needs the event id.
	 */
	public void saveScrollPosition(int currentX, int nextX) {
		this.currentX = currentX;
		this.nextX = nextX;
		if (eventItem != null) {
			eventItem.setCurrentX(currentX);
			eventItem.setNextX(nextX);
		}
		if (scrollCB != null && eventItem != null) {
			scrollCB.onScrolled(eventItem.getEventId(), currentX);
		}
	}
	
	/**
	 * Prefers the event item's stored offset, which EventListAdapter may overwrite with the last
	 * reported scroll, over the local field.
	 */
	public int getCurrentX() {
		return (eventItem != null) ? eventItem.getCurrentX() : currentX;
	}
	
	public int getNextX() {
		return (eventItem != null) ? eventItem.getNextX() : nextX;
	}

	/**
	 * Called from getView once a cell's ImageTrack is filled; the body is empty here, and the
	 * method is protected, so a subclass may override it.
	 */
	protected void logMediaItem(BasicMediaItem mediaItem, ImageTrack imageTrack, int pos) {
	}

	public MediaManager getMediaManager() {
		return mediaMgr;
	}

	/**
	 * mmgr must not be null, and this must run before getCount or getView is called.
	 */
	public void setMediaManager(MediaManager mmgr) {
		mediaMgr = mmgr;
		mediaMgr.setContentChangedCallback(refreshHandler, refreshTask);
	}

	public void setEventItem(EventItem ei) {
		this.eventItem = ei;
	}
	
	public EventItem getEventItem() {
		return eventItem;
	}
	
	/**
	 * Returns 0 when no event item is set.
	 */
	public final long getEventId() {
		return (eventItem != null) ? eventItem.getEventId() : 0;
	}

	public final String getEventLabel() {
		String eventLabel;
		if (eventItem != null) {
			eventLabel = eventItem.getEventLabel();
		} else {
			eventLabel = "unknown";
		}
		return eventLabel;
	}

	public void close() {

	}

	/**
	 * Marks the manager dirty and refreshes it, then notifies the adapter stored on the event
	 * item, which EventListAdapter sets to this same adapter.
	 */
	private void refreshMediaSet() {
		if (mediaMgr != null) {
			mediaMgr.setDirty();
			mediaMgr.refresh();
			if (eventItem != null && eventItem.getAdapter() != null) {
				eventItem.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * The strip length is the media manager's item count.
	 */
	public int getCount() {
		return mediaMgr.getCount();
	}

	public Object getItem(int position) {
		return mediaMgr.getBasicMediaItem(position);
	}

	/**
	 * Positions double as ids, so an id follows the position and not the media item across
	 * refreshes.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Sizes the image cell to the gallery cell width and height, so every thumbnail in the strip
	 * has the same footprint.
	 */
	private OverlayImageView setupView(View v) {
		OverlayImageView ov = (OverlayImageView) v.findViewById(R.id.image);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ov.getLayoutParams();
		params.width = SyveRioAndroidUtils.galleryCellWidth();
		params.height = SyveRioAndroidUtils.galleryCellHeight();
		ov.setLayoutParams(params);
		return ov;
	}
	
	/**
	 * Answers for the whole event row: it passes the event item's row position, set by
	 * EventListAdapter.getView, to the scroll callback rather than the cell position; with no
	 * callback every cell counts as in view.
	 */
	ImageTrack.Callback imageTrackCallback = new ImageTrack.Callback() {

		@Override
		public boolean isInView(int pos) {
			return (scrollCB != null) ? scrollCB.isInView(eventItem.getPos()) : true;
		}
		
	};

	// inflate (or recycle) the item view and queue its thumbnail for loading
	public View getView(final int pos, View convertView, ViewGroup parent) {
		// The overlay is what the image loader draws into, while the inflated convertView is what
		// is returned to the list.
		View view;
		OverlayImageView overlay;

		if (convertView == null) { // if it's not recycled, initialize some
									// attributes
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.eventview_item, null);
			overlay = setupView(convertView);
			view = overlay;
			// The overlay is stored as the root's tag, so onItemClick can reach it and later binds
			// skip the lookup.
			convertView.setTag(overlay);
		} else { // a recycled item
			// Recycled cells are reset below so that flags from the previous media item do not
			// carry over.
			Object tagObj = convertView.getTag();
			if (tagObj == null) {
				overlay = setupView(convertView);
				view = overlay;
			} else {
				overlay = (OverlayImageView) tagObj;
				view = overlay;
			}
			overlay.setMovieReel(false);
			overlay.setUploaded(false);
			overlay.setChecked(false);
			overlay.setOrientation((short) 0);
			// Clearing the overlay's tag drops the previous ImageTrack; the tag stays null if this
			// position has no media item, and onItemClick then ignores the cell.
			overlay.setTag(null);
		}

		mediaItem = mediaMgr.getBasicMediaItem(pos);
		if (mediaItem == null) {
			Log.e(TAG, "No media found");
			overlay.setImageBitmap(null);
			// With no media, the cleared cell is still returned so the list keeps its slot.
			view = convertView;
		} else {
			boolean addNew = false;
			ImageTrack imageTrack = null;
			BasicMediaItem mediaItem = this.mediaItem;
			if (!addNew) {
				// A fresh ImageTrack is built on every bind, so a recycled cell never shares a
				// track with the cell it showed before.
				imageTrack = new ImageTrack();
			}

			MimeType.encodeFileId(mediaItem.getId(), (char) mediaItem.getProviderType());
			synchronized (imageTrack) {
				// Copies identity, thumbnail, date, position, provider, type and orientation from
				// the media item, and resets the load, selection and upload flags before the track
				// is queued.
				imageTrack.imageid = mediaItem.getId();
				imageTrack.thumbid = mediaItem.getThumbId();
				imageTrack.loaded = false;
				imageTrack.date = mediaItem.getDateTaken();
				imageTrack.position = mediaItem.position;
				imageTrack.providerType = mediaItem.providerType;
				imageTrack.mimeType = mediaItem.getMtype();
				imageTrack.orientation = mediaItem.orient;
				imageTrack.hasGeo = false;
				imageTrack.cacheOnly = false;
				imageTrack.genOnly = false;
				imageTrack.selected = 0;
				imageTrack.uploaded = false;
				imageTrack.queued = false;
				imageTrack.dateModified = mediaItem.getDateModified();
				// Lets the loader ask whether the row is still in view.
				imageTrack.cb = imageTrackCallback;
			}
			overlay.setTag(imageTrack);
			overlay.setFavorite(mediaItem.isFavorite());
			// video: show the duration as mm:ss
			if (mediaItem.getMtype() == 2) {
				// For a duration of 125, seconds is 125 % 60 = 5 and minutes is (125 - 5) / 60 =
				// 2, giving 02:05; durations of an hour or more show minutes above 59.
				int seconds = (int) (mediaItem.getDuration() % 60.0F);
				int minutes = (int) ((mediaItem.getDuration() - seconds) / 60.0F);
				overlay.setMovieTime(String.format("%02d:%02d", minutes, seconds));
				overlay.setMovieReel(true);
			} else {
				overlay.setMovieTime(null);
			}
			logMediaItem(mediaItem, imageTrack, pos);
			// The overlay, still held in view at this point, is the loader's draw target; the
			// loader is woken only when addImage returns true.
			if (imageLoader.addImage(imageTrack, view))
				imageLoader.wake();
			// The list receives the inflated root, not the overlay.
			view = convertView;
		}

		return view;
	}

	/**
	 * Records pos as the current position and opens the viewer through the parent with the media
	 * manager, position and count; it expects an event item to be set and v to carry an ImageTrack
	 * tag.
	 */
	protected void viewLargerImage(View v, int pos) {
		ImageTrack imageTrack = (ImageTrack) v.getTag();

		currentScrollPosition = pos;
		
		String info = "eventItem start= " + eventItem.getEventStart() + ", end= " + eventItem.getEventEnd() + ", id=" + imageTrack.imageid;
		if (parent != null) {
			int mediaPosition = pos;
			int mediaCount = mediaMgr.getCount();
			parent.viewLargerImage(null, mediaMgr, mediaPosition, mediaCount);
		}
	}

	/**
	 * Only cells whose root is tagged with an overlay that holds an ImageTrack open the larger
	 * view; other cells are logged or ignored.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// should also dismiss spread menu, if open
		if (this.parent != null && this.parent.isMenuOpen()) {
			this.parent.closeMenu();
		}
		Object tag = v.getTag();
		if (!(tag instanceof OverlayImageView)) {
			Log.i(TAG, "Not overlay: pos = " + pos + ", maxcount="
					+ mediaMgr.getCount());
			return;
		} else {
			OverlayImageView ov = (OverlayImageView) tag;
			ImageTrack imageTrack = (ImageTrack) ov.getTag();

			if (imageTrack == null) {
				return;
			}
			viewLargerImage(ov, pos);
		}
	}

	/**
	 * Clears the image loader's list first, then reloads and redraws through refreshMediaSet.
	 */
	public void refresh() {
		if (imageLoader != null) {
			imageLoader.clearList();
		}
		refreshMediaSet();
	}
	
	/**
	 * Implemented by EventListAdapter: onScrolled reports an event id with its x offset, and
	 * isInView answers for a row position.
	 */
	public interface ScrollCallback {
		void onScrolled(long id, int x);
		boolean isInView(int pos);
	}
}
