/*
 * Lists albums plus one extra final row that offers to create a new album. getCount adds that row,
 * and isEnabled makes it selectable only after setEnableCreateAlbum(true). getView fills album
 * rows from each MediaSet's name, shared state and cover image, describing each cover thumbnail
 * with an ImageTrack that becomes the image view's tag and goes to the shared image loader. Rows
 * are recycled between both kinds, so each branch resets every visibility, color and overlay it
 * relies on.
 */
package com.syverio.android.mobi.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.ImageTrack;
import com.syverio.android.mobi.utils.ImageUtils;
import com.joanzapata.android.widget.IconTextView;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import java.util.List;
import java.util.Locale;

public class AlbumListAdapter extends ArrayAdapter<MediaSet>
{
	/**
	 * Off by default, so the create row is shown but cannot be selected until enabled.
	 */
	protected boolean createAlbum = false;
     Context context;    
     private List<MediaSet> albums;
     ImageLoader imageLoader;
     public static final String TAG="AlbumListAdapter";
     
     public AlbumListAdapter(Context context, int resource, List<MediaSet> objects)
     {
    	 super(context, resource, objects);
         this.context = context;
         this.albums = objects;
         imageLoader = ImageUtils.getImageLoader();
     }
     
     public void setEnableCreateAlbum(boolean b)
     {
    	 createAlbum = b;
     }
     
     @Override
     public boolean isEnabled(int pos)
     {
    	 // The last position is always the create row because getCount is one more than the album
    	 // count; with no albums, position 0 is that row.
    	 if (pos == getCount() - 1)
    		 return createAlbum;  
    	 return true;
     }
     
     @Override
     public boolean areAllItemsEnabled()
     {
    	 // False because the create row may be disabled, which makes the list ask isEnabled for
    	 // each position.
    	 return false;
     }
     
     @Override
     public View getView(int pos, View convertView, ViewGroup parent)
     {    	    	     	    
    	 // Positions from albums.size() upward take the create-row branch, and getCount allows
    	 // exactly one such position.
    	 boolean isAlbumItemView = pos < albums.size();
    	 
    	 View v = convertView;
         
         if (v == null)
         {     	       	 
        	 LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
        	 v = li.inflate(R.layout.addtoalbum_item,null);        	        	 
         }
               
         OverlayImageView ov = (OverlayImageView) v.findViewById(R.id.image);
         SyveRioTextView title = (SyveRioTextView) v.findViewById(R.id.title);
         IconTextView sharedIndicator = (IconTextView) v.findViewById(R.id.shareIcon);
         IconTextView createAlbumIcon = (IconTextView) v.findViewById(R.id.newAlbumIcon);
              
         
         if (isAlbumItemView)
         {
        	 MediaSet album = albums.get(pos);                    
             title.setText(album.getName());
             // Reset to black because a recycled create row leaves its title white.
             title.setTextColor(0xff000000);
             sharedIndicator.setVisibility(album.isPublished()?View.VISIBLE : View.GONE);
                          
             ImageTrack imageTrack = new ImageTrack();                    
                                            
             MediaItem mediaItem = null;
             try
             {
            	 // A ModelException is logged and then handled like a missing cover.
            	 mediaItem = album.getCoverImage();
             } 
             catch (ModelException me)
             {
            	 Log.e(TAG, "getCoverImage exception: "+me.getMessage());
             }
             if (mediaItem == null)
             {
            	 Log.e(TAG, "Cover photo not available: "+album.getName()+" pos="+pos);
            	 // Without a cover the image gets a teal fill, and its tag, overlays and bitmap
            	 // are all cleared, so no earlier thumbnail or badge remains on a reused view.
            	 int color  = SyveRioAndroid.mContext.getResources().getColor(R.color.teal);
            	 ov.setBackgroundColor(color);
            	 ov.setTag(null);
            	 ov.setFavorite(false);
            	 ov.setMovieReel(false);
            	 ov.setMovieTime(null);
            	 ov.setImageBitmap(null);
            	 // a recycled "create album" row hides the image and shows the new-album icon
            	 ov.setVisibility(View.VISIBLE);
            	 createAlbumIcon.setVisibility(View.GONE);
            	 
             } 
             else
             {               
            	 synchronized(imageTrack)
            	 {
		             imageTrack.imageid = mediaItem.getId();		             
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
	                 // Treats the duration as whole seconds: 125 gives 5 seconds and (125 - 5) /
	                 // 60 = 2 minutes, shown as 02:05; Locale.US keeps the digits ASCII whatever
	                 // the device locale.
	                 int durationSec = (int) (mediaItem.getDuration() % 60);
	                 int durationMin = (int) ((mediaItem.getDuration() - durationSec) / 60);
	                 ov.setMovieTime(String.format(Locale.US, "%02d:%02d", durationMin, durationSec));
	                 ov.setMovieReel(true);
	             } else {
	                 ov.setMovieTime(null);
	                 ov.setMovieReel(false);
	             }
	             
	             // Multiselect and check marks are cleared because a recycled view may still carry
	             // them and this list never uses them.
	             ov.setMultiselect(false);             
	             ov.setChecked(false);    
	             ov.setVisibility(View.VISIBLE);
	                                                 
	             // Called only after the track fields and the view tag are set.
	             imageLoader.addImage(imageTrack, ov);  
         
	             
	             createAlbumIcon.setVisibility(View.GONE);
             }
     
         } 
         else
         {
        	 sharedIndicator.setVisibility(View.GONE);
        	 createAlbumIcon.setVisibility(View.VISIBLE);
        	 title.setText(context.getResources().getString(R.string.createNewAlbum));        
        
        	 // The image is hidden and emptied, and the title turns white, so a recycled album row
        	 // shows no cover or dark title here.
        	 ov.setVisibility(View.GONE);
        	 ov.setBackgroundColor(0);
			 ov.setImageBitmap(null);
             
             title.setTextColor(0xffffffff);
         }

         return v;
     }
     
     @Override
     public int getCount()
     {    	 
    	 // One more than the album count for the create row, so an empty album list still shows
    	 // one row.
    	 return albums.size()+1;
     }
     
 }
