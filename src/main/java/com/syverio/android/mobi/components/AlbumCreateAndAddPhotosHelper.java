package com.syverio.android.mobi.components;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates album sets and adds photos to them by file id; ids of 2000000000 or above count as
 * server ids, lower ones as local ids.
 */
public class AlbumCreateAndAddPhotosHelper {

	public interface StatusCallBack {
		void getStatus(boolean success);
	}
	private final static String TAG = "AlbumCreateAndAddPhotosHelper";
	
	private Context mContext;
	private int mSetType;
	String mFrom;
	
	StatusCallBack mStatusCallBack;
	
	public AlbumCreateAndAddPhotosHelper(Context context, int setType, String from) {
		mContext = context;
		mSetType = setType;
		mFrom = from;
	}

	/**
	 * The setter if you need to have the operation status
	 * <strong>
	 * Currently it is true only for the addToAlbum method
	 * </strong>
	 * @param callBack
	 */
	public void setStatusCallBack(StatusCallBack callBack){
		mStatusCallBack = callBack;
	}
	
	/**
	 * Performs album creation and adds appropriate photos to the created album
	 *
	 * @param text album name user entered
	 * @param photos ids of photos to add to album
	 * @param existingSet if null - new album should be created, otherwise will add these photos to this set
	 *
	 */ 
	public void completeAddToAlbum(String text, TLongList photos, MediaSet existingSet) {
		// A null name throws here; an empty or whitespace-only name returns without creating a
		// set, showing a toast or calling the callback.
		if (text.length() == 0) {
			// name not entered, don't create set
			return;
		}
		text = text.trim();
    	if (text.length() == 0) {
    		// name is empty, don't create set
    		return;
    	}
		
 		String s = "completeAddToAlbum: " + text;

	    MediaLibrary ml = SyveRioAndroid.getMediaLibrary();
	    
	    MediaSet set = existingSet;
	    if (set == null) {
			try {
		    	Calendar.getInstance();
		    	// Local wall-clock time in seconds: the zone offset is added to UTC millis before
		    	// dividing. At UTC millis 1,000,000,000,000 and a one-hour offset, start is
		    	// 1,000,003,600.
		    	long start = (TimeZone.getDefault().getOffset(System.currentTimeMillis())+System.currentTimeMillis())/1000;
		    	long end = start;
		        set = ml.createMediaSet(mSetType, start, end, text);
		        
	    		// Creation is tracked only when a new set is made, not when existingSet was passed
	    		// in.
	    		SyveRioAndroid.mixPanel.trackAlbumCreate(mFrom, null, null);
			} 
			catch (ModelException e) {
				e.printStackTrace();
				// A failed create returns before any toast, add or callback.
				return;
			}
	    }
	    
	    if (set == null) {
	    	Log.e(TAG, "Unable to create album with name: " + text);
	    }
	    else {
	    	// The toast count is photos.size(), the requested number, not how many items are found
	    	// later.
	    	Toast.makeText(mContext, 
					String.format(mContext.getResources().getString(R.string.photosAddedtoTheAlbum), 
					photos.size(), text), Toast.LENGTH_SHORT).show();
	    	addToAlbum(set, photos);
	    }
	}
	
	/** examines the list of fileIds and returns if all the FileIds in the list are serverFileIds 
	 *  @return true if all the ids are server ids (2000000000 or above)
	 */	
	protected boolean checkIfAllServerIds(TLongList fileIds)
	{
		// An empty list returns true.
		for (int i = 0; i < fileIds.size(); ++i) 
		{
			if(fileIds.get(i) < 2000000000)
				return false;
		}
		return true;
	}
	
	/**
	 * Pair of lists returned by splitIdTypes; the two lists share no ids and keep input order.
	 */
	static class SplitIds
	{
		public SplitIds(TLongList lcl, TLongList srv) {
			localIds = lcl;
			serverIds = srv;
		}
		
		public TLongList localIds, serverIds;
	}
	
	/** used to split a list of FileIds into 2 TLongLists
	 *  @param fileIds which should be split
	 *  @return a SplitIds object which has the following: 
	   		localIds which is a local File List 
	   		serverIds which is a serverFileList  */  	
	protected SplitIds splitIdTypes(TLongList fileIds)
	{
		// Both lists are sized to the full input because either one may receive every id.
		TLongList serverIds = new TLongArrayList(fileIds.size());
		TLongList localIds = new TLongArrayList(fileIds.size());
		for (int i = 0; i < fileIds.size(); ++i) 
		{
			if(fileIds.get(i) < 2000000000)
				localIds.add(fileIds.get(i));
			else
				serverIds.add(fileIds.get(i));
		}
		return new SplitIds(localIds, serverIds);
	}
	
	public void addToAlbum(MediaSet set, TLongList photos) {

	    MediaLibrary ml = SyveRioAndroid.getMediaLibrary();
		String s = "";
		boolean success = true;
		
		SplitIds ids = splitIdTypes(photos);
		TLongList serverItems = ids.serverIds;

		// Server ids are added in one addSyncItems call; ids with no media item are dropped from
		// the batch.
		if(serverItems.size() > 0)
		{
			s = "Adding " + serverItems.size() + " items in bulk album add";
			
			List<MediaItem> mediaItems = new ArrayList<MediaItem>(serverItems.size());
			
			for (int i = 0; i < serverItems.size(); ++i) {
				long fileId = serverItems.get(i);
				
				s = "Lookup file: " + fileId;
				
				MediaItem item = ml.getMediaItem(fileId);
				
				if(item != null)
					mediaItems.add(item);
			}
			
			// A failed bulk add is printed and marks the status failed, and the local items below are still added.
			try {
				set.addSyncItems(mediaItems);
			}
			catch (ModelException e) {
				e.printStackTrace();
				success = false;
			}	
		}
		
		TLongList localItems = ids.localIds;
		s = "Adding " + localItems.size() + " items in individual album add";
		
		// Local items are added one at a time, so a failure skips only that item.
		for (int i = 0; i < localItems.size(); ++i) {
			long fileId = localItems.get(i);
			
			s = "Lookup file: " + fileId;
			
			MediaItem item = ml.getMediaItem(fileId);
			
			if(item != null)
			{
				try {
					set.addItem(item);
				}
				catch (ModelException e) {
					e.printStackTrace();
					success = false;
				}	
			}
		}

		// The callback receives false if any of the adds above failed, true otherwise.
		if (mStatusCallBack != null) {
			mStatusCallBack.getStatus(success);
		}
		
		JSONObject tParams = new JSONObject();
		try {
			tParams.put("shared", set.isPublished());
		} catch (JSONException e) {}
		// Only the local item count is reported here.
		SyveRioAndroid.mixPanel.trackAlbumAddItems(mFrom, localItems.size(), tParams);
	}
	
	
	/**
	 * Always creates set type 2, whatever mSetType is, with start and end both set to the current
	 * local time in seconds.
	 */
	public void createAlbum(String text) {
	    MediaLibrary ml = SyveRioAndroid.getMediaLibrary();
		try {
	    	long start = (TimeZone.getDefault().getOffset(System.currentTimeMillis())+System.currentTimeMillis())/1000;
	    	long end = start;
	    	ml.createMediaSet(2, start, end, text);	        
	    	
            /*
             * Show toast that new album has been created
             */
            Toast.makeText(mContext, 
					String.format(mContext.getResources().getString(R.string.newAlbumCreated), text), Toast.LENGTH_SHORT).show();
            
            /*
             * Notify via local broadcast that album has been created
             * (pane should be zero indexed)
             */
            String CREATE_ALBUM_INTENT = "com.syverio.android.mobi.CREATE_ALBUM_TABLET";
            Intent newAlbum = new Intent(CREATE_ALBUM_INTENT);
            newAlbum.putExtra("mCurrentIndex", 0);
            LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(newAlbum);    
	    	
	    	SyveRioAndroid.mixPanel.trackAlbumCreate(mFrom, null, null);
		} 
		catch (ModelException e) {
			e.printStackTrace();
		}		
	}
}
