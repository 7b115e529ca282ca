/*
 * Shows a list of events as sections, each with a header label and a grid of photo and video
 * thumbnails, and gives a justified-layout size calculator the aspect ratio of each photo. The
 * list library asks for section and item counts, then binds headers and items; an item is bound by
 * fetching the event's media manager, reading the media item at the item's position within its
 * section, describing it in an ImageTrack and passing that to the shared image loader. The size
 * calculator uses one flat photo index across all sections, so aspectRatioForIndex maps it back to
 * a section and position using cumulative item counts. Media managers are created lazily per event
 * under a lock on that event.
 */
package com.syverio.android.mobi.activities;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.domain.BasicMediaItem;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.media.CircMediaManager;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.ImageTrack;
import com.syverio.android.mobi.media.MediaManager;
import com.syverio.android.mobi.tileviewer.HomeEventModel;
import com.syverio.android.mobi.utils.ImageUtils;
import com.syverio.android.mobi.utils.MimeType;
import com.fivehundredpx.greedolayout.GreedoLayoutSizeCalculator;

import java.util.List;
import java.util.Locale;

public class GallerySectionedAdapter extends SectionedRecyclerViewAdapter<GallerySectionedAdapter.EventVH> implements GreedoLayoutSizeCalculator.SizeCalculatorDelegate
{
    private static final String TAG = "GallerySectionedAdapter";
    private List<EventItem> mEventList;
    private ImageLoader     imageLoader;
    /**
     * Running totals of item counts per section; counts 3, 2 and 4 give {3, 5, 9}, so entry i is
     * the flat index where section i+1 starts.
     */
    private int[]           sectionOffsets;
    /**
     * While true, aspectRatioForIndex rebuilds sectionOffsets from the current event counts on
     * every call.
     */
    private boolean         updateSectionOffsets = true;

    /**
     * The offsets array starts sized to the list but zero-filled; it is filled on the first
     * aspectRatioForIndex call.
     */
    public GallerySectionedAdapter(List<EventItem> eventList)
    {
        this.mEventList = eventList;
        this.sectionOffsets = new int[this.mEventList.size()];
        imageLoader = ImageUtils.getImageLoader();
    }

    @Override
    public int getSectionCount()
    {
        return mEventList.size();
    }

    @Override
    public int getItemCount(int section)
    {
        // A section at or past the end of the list logs an error and reports zero items instead of
        // throwing.
        int count = 0;
        if (mEventList.size() > section)
        {
            count = mEventList.get(section).getCount();
        }
        else
        {
            Log.e(TAG, "Invalid section count: " + section + " must be < " + mEventList.size());
        }
        return count;
    }

    /**
     * A non-null label is returned unchanged. For a null label the event's name is used, and the
     * generated event label is used when the name is null or empty or the type is listed below.
     */
    private String getLabel(EventItem eventItem, String label)
    {
        if (label == null)
        {
            String s1 = " type " + eventItem.getType() + ", name: " + eventItem.getName();
            String name;
            name = eventItem.getName();

            // Event types 16, 7 and 6 always use the generated header label
            if ((name == null) || (name.length() <= 0) || (eventItem.getType() == 16) || (eventItem.getType() == 7) || (eventItem.getType() == 6))
            {
                // The header is registered with HomeEventModel before the generated event label is
                // read.
                HomeEventModel.addHeader(eventItem);
                name = eventItem.getEventLabel();
            }
            else
            {
                name = eventItem.getName();
            }

            label = name;

        }
        return label;
    }

    @Override
    public void onBindHeaderViewHolder(EventVH holder, int section)
    {
        final EventItem eventItem = mEventList.get(section);
        String label = null;
        if (eventItem.isSetDataType())
        {
            label = eventItem.getEventLabel();
        }
        label = getLabel(eventItem, null);
        String s = "Bind header: " + label;
        holder.title.setText(label);
    }

    @Override
    public void onBindViewHolder(EventVH holder, int section, int relativePosition, int absolutePosition)
    {

        // Binding is a chain of lookups: event, media manager, media item, then the overlay view.
        // A null at any step logs the error and leaves the holder as it was.
        if (mEventList.size() >= section)
        {
            final EventItem ei = mEventList.get(section);
            MediaManager mm = getMediaManagerForEvent(ei);
            if (mm == null)
            {
                Log.e(TAG, "Failed to get media manager, can't bind!!");
            }
            else
            {
                BasicMediaItem mediaItem = mm.getBasicMediaItem(relativePosition);
                if (mediaItem == null)
                {
                    Log.e(TAG, "ERR No media found: " + relativePosition + ", abs: " + absolutePosition);
                }
                else
                {
                    OverlayImageView ov = holder.iv;
                    if (ov == null)
                    {
                        Log.e(TAG, "No overlay view, is this a different view type?");
                    }
                    else
                    {
                        // Describes the thumbnail for the image loader. The event id goes in
                        // thumbid, the position within the section goes in position, and the
                        // thumbnail file path is copied from the underlying media item.
                        ImageTrack imageTrack = new ImageTrack();
                        MimeType.encodeFileId(mediaItem.getId(), (char) mediaItem.getProviderType());
                        synchronized (imageTrack)
                        {
                            imageTrack.imageid = mediaItem.getId();
                            imageTrack.thumbid = ei.getEventId();
                            imageTrack.loaded = false;
                            imageTrack.recycled = false;
                            imageTrack.date = mediaItem.getDateTaken();
                            imageTrack.position = relativePosition;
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
                        // The track is stored as the view's tag so the loader can match the view
                        // to the image it asked for.
                        ov.setTag(imageTrack);

                        // Every overlay flag is reset here because a recycled holder still shows
                        // the previous item's favorite, raw and video state.
                        ov.setFavorite(mediaItem.isFavorite());
                        ov.setRaw(false);
                        ov.setMovieReel(false);
                        ov.setMovieTime(null);
                        // Media type 2 is video, 4 is raw; flag 0x40 also marks raw
                        if (mediaItem.getMtype() == 2)
                        {
                            // Splits the duration into minutes and seconds. For example, 125 gives
                            // seconds = 5 and minutes = 2, shown as "02:05". %02d is a minimum width,
                            // so 100 minutes or more prints three digits.
                            int seconds = (int) (mediaItem.getDuration() % 60);
                            int minutes = (int) ((mediaItem.getDuration() - seconds) / 60);
                            ov.setMovieTime(String.format(Locale.US, "%02d:%02d", minutes, seconds));
                            ov.setMovieReel(true);

                        }
                        else if ((mediaItem.getMtype() == 4) || ((mediaItem.getFlags() & 0x40L) > 0))
                        {
                            ov.setRaw(true);
                        }
                        else
                        {
                            ov.setMovieTime(null);
                        }

                        // Loading is handed off with both the track and the target view; the bind
                        // returns without waiting for the image.
                        imageLoader.addImage(imageTrack, ov);
                    }
                }
            }

        }
    }

    @Override
    public EventVH onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = null;
        // Select a layout based on view type
        int layout;
        // The list library passes -2 for headers and -1 for items; any other type also gets the
        // item layout.
        switch (viewType)
        {
            case -2: // header
                layout = R.layout.gallery_event_header;
                break;
            case -1: // item
                layout = R.layout.gallery_event;
                break;
            default:
                layout = R.layout.gallery_event;
                break;
        }
        v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new GallerySectionedAdapter.EventVH(v);
    }

    /**
     * Binary search over an ascending array for an index near b: it stops on an exact match, or at
     * the first element above b whose predecessor is not above b. For {3, 5, 9}, b = 4 stops at
     * index 1, b = 5 at index 1, and b = 0 at index 0. The result can still need adjusting upward,
     * which the caller does. An empty array returns 0.
     */
    public static int findClosestLowestMatch(int[] a, int b)
    {

        int low = 0;
        int high = a.length - 1;
        int middle = 0;

        while (low <= high)
        {
            // Find new middle
            middle = (low + high) / 2;

            // Look left
            if (b < a[middle])
            {
                // Get preceding item (closest match)
                if (middle != 0 && b < a[middle - 1])
                {
                    // Move down
                    high = middle - 1;
                    continue;
                }
                break;
            }
            else if (b > a[middle])
            {
                // Move up
                low = middle + 1;
                continue;
            }
            else
            {
                break;
            }
        }

        return middle;
    }

    @Override
    public double aspectRatioForIndex(int photoIndex)
    {
        int section = 0;
        int relativePosition = 0;
        // Default returned when no media item is found at the computed position.
        double aspectRatio = 1.5;
        EventItem ei = null;
        if (updateSectionOffsets && mEventList != null && mEventList.size() > 0)
        {
            sectionOffsets = new int[mEventList.size()];
            sectionOffsets[0] = mEventList.get(0).getCount();
            for (int i = 1; i < sectionOffsets.length; i++)
            {
                //Generate Array with cumulative items
                sectionOffsets[i] += (sectionOffsets[i - 1] + mEventList.get(i).getCount());
            }
        }
        // Turns the flat index into a section. With offsets {3, 5, 9} and photoIndex 5, the search
        // returns 1. Because 5 <= offsets[1], the loop moves to section 2, and the relative
        // position is 5 - 5 = 0. The loop stops at the last section, so an index past the total
        // lands there.
        section = findClosestLowestMatch(sectionOffsets, photoIndex);
        while (section < sectionOffsets.length - 1 && sectionOffsets[section] <= photoIndex)
        {
            section++;
        }
        relativePosition = photoIndex - (section > 0 ? sectionOffsets[section - 1] : 0);
        String s = "Section " + section + ", relPos: " + relativePosition + ", absPos: " + photoIndex;

        ei = mEventList.get(section);
        MediaManager mm = getMediaManagerForEvent(ei);

        BasicMediaItem mediaItem = mm.getBasicMediaItem(relativePosition);
        if (mediaItem == null)
        {
            Log.e(TAG, "ERR No media found: " + relativePosition + ", abs: " + photoIndex);
        }
        else
        {
            aspectRatio = mediaItem.getRawAspectRatio();
        }
        return aspectRatio;
    }

    /**
     * Returns the event's existing manager or builds one, and returns null only for a null event.
     * Locking on the event keeps two callers from building managers for it at once. Sort order,
     * descending direction and filter are set only when the obtained manager is not yet
     * initialized, so an already initialized shared instance keeps its settings.
     */
    protected MediaManager getMediaManagerForEvent(EventItem eventItem)
    {
        MediaManager mediaManager = null;

        if (eventItem == null)
        {
            return mediaManager;
        }

        synchronized (eventItem)
        {
            mediaManager = eventItem.getMediaManager();
            if (mediaManager == null)
            {
                String s = "getMediaManagerForEvent() creates new CircMediaManager. eventItem=" + eventItem.toStringDbg();
                mediaManager = CircMediaManager.getInstance(SyveRioAndroid.mContext, eventItem.getEventStart(), eventItem.getEventEnd(), eventItem.getEventId(), eventItem.filterSetId);
                mediaManager.setFilterSet(eventItem.filterSetId);
                if (mediaManager.isInitialized() == false)
                {
                    mediaManager.setSortOrder(SyveRioAndroid.sortOrder);
                    mediaManager.setSortingDirection(" DESC ");
                    mediaManager.setFilter(3);
                    mediaManager.initialize();
                }
            }
            else
            {
                String s = "getMediaManagerForEvent() reusing... eventItem=" + eventItem.toString();
            }
        }

        return mediaManager;
    }

    /**
     * Shared by headers and items. findViewById returns null for an id missing from the inflated
     * layout, so title is null in item holders and iv is null in header holders unless both
     * layouts contain both ids.
     */
    public static class EventVH extends RecyclerView.ViewHolder
    {
        public final TextView            title;
        public final OverlayImageView iv;

        public EventVH(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            iv = (OverlayImageView) itemView.findViewById(R.id.image);
        }

    }

}
