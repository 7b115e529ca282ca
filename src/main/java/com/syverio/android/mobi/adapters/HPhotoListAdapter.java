/*
 * Shows media thumbnails for a list of media ids, using a single view type. getView looks each id
 * up in the media library when its row is built. A found item gets an ImageTrack tag plus favorite
 * and video overlays and goes to the thumbnail loader; an id with no item gets a cleared view.
 * setList swaps the id list and refreshes, and the BaseEventAdapter methods only store and return
 * the position and offsets given to them.
 */
package com.syverio.android.mobi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.ImageTrack;
import com.syverio.android.mobi.utils.ImageUtils;

import fi.bralanor.commons.media.MediaItem;

import gnu.trove.list.TLongList;

import java.util.Locale;

public class HPhotoListAdapter extends BaseEventAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = "HPhotoListAdapter";
    private Context mContext;
    int curX;
    protected ImageLoader imageLoader;
	/**
	 * Media ids; getCount and getView read this list directly, so every requested position must be
	 * below its size.
	 */
	TLongList mediaList;
    ImageLoader thumbnailLoader;
	public HPhotoListAdapter(Context c, TLongList list) {
        mContext = c;
        thumbnailLoader = ImageUtils.getImageLoader();
        mediaList = list;
    }

	
	public void setList(TLongList elist)
	{
		mediaList = elist;
		// Notifying makes the list rebuild its rows against the new ids.
		this.notifyDataSetChanged();
	}
	
	/* BaseAdapter implementation */
	public int getCount() {
        return mediaList.size();
    }

    public Object getItem(int position) {
        // Returns the media id itself, while getItemId returns the position, so the two differ.
        return mediaList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    
    @Override
    public int getItemViewType(int position)
    {
    	return 0;
    }
    
    @Override
    public int getViewTypeCount()
    {
    	return 1;
    }
    
    // build or reuse the thumbnail view for an item
    public View getView(int pos, View convertView, ViewGroup parent) {

		long fileId = mediaList.get(pos);
                  
        View v = convertView;        
        if (v == null)
        {  
        	LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
            v = li.inflate(R.layout.photo_item,null);         	        	 
        }
                
        OverlayImageView ov = (OverlayImageView) v.findViewById(R.id.image);
                              
        ImageTrack imageTrack = new ImageTrack();  
        // The library is queried again on every call; a null result takes the clearing branch
        // below.
        MediaItem mediaItem = SyveRioAndroid.getMediaLibrary().getMediaItem(fileId);
        
        if (mediaItem == null)
        {
        	// Tag and every overlay are reset because convertView may still show another item's
        	// thumbnail.
        	ov.setTag(null);
        	ov.setFavorite(false);
        	ov.setMovieReel(false);
        	ov.setMovieTime(null);
        	ov.setImageBitmap(null);
        }
        else
        {        	        	
	        synchronized (imageTrack)
	        {
		         imageTrack.imageid = fileId;		             
		         imageTrack.loaded = false;
		         imageTrack.recycled = false;
		         imageTrack.date = mediaItem.getDateTimeTaken();                   
		         imageTrack.position = pos;
		         imageTrack.orientation = 0; 
		         imageTrack.path = mediaItem.getThumbnailFile();           		             		             
		         imageTrack.cb = null;		         
	        }
	        ov.setTag(imageTrack);
	        ov.setFavorite(mediaItem.isFavorite());
	        // type 2 is a video
	        if(mediaItem.getType() == 2) 
	         {
	             // Duration is taken as seconds: 3600 gives 0 seconds and 60 minutes, shown as
	             // 60:00, since minutes are never split into hours.
	             int durationSec = (int) (mediaItem.getDuration() % 60);
	             int durationMin = (int) ((mediaItem.getDuration() - durationSec) / 60);			             
	             
	             ov.setMovieTime(String.format(Locale.US, "%02d:%02d", durationMin, durationSec));
	             ov.setMovieReel(true);
	         } else {
	             ov.setMovieTime(null);
	             ov.setMovieReel(false);
	         }
	        ov.setMultiselect(false);             		        
	        ov.setChecked(false);          		                                            		 
	        // Called only after all track fields and the view tag are set.
	        thumbnailLoader.addImage(imageTrack, ov);  
        }        
        return v;                
    }
    
    /* BaseEventAdapter implementation */
    int curPos=0;
	@Override
	public int getCurrentPosition() {
		// curPos starts at 0 and changes only through setCurrentPosition.
		return curPos;
	}

	@Override
	public void setCurrentPosition(int currentScrollPosition) {
		curPos = currentScrollPosition;
	}

	int nextX=0;
	@Override
	public void saveScrollPosition(int currentX, int nextX)
	{
		// Both offsets are stored together; getCurrentX and getNextX return them unchanged.
		this.curX = currentX;
		this.nextX = nextX;
	}

	@Override
	public int getCurrentX() {
		return curX;
	}

	@Override
	public int getNextX() {
		return nextX;
	}

	@Override
	public String getEventLabel() {
		// Always empty, since this adapter keeps no event label.
		return "";
	}

    public View.OnClickListener _selectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) 
        {        	 			 			
        }                                            
    };
    
    
    public View.OnLongClickListener _eventLongSelectionListener = new View.OnLongClickListener() {		
		@Override
		public boolean onLongClick(View v) {
			return true;
		}
	};
	
 }
