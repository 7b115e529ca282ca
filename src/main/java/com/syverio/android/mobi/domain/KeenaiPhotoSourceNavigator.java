/*
 * A navigator exposes the app's media library to print.io as albums of photos. onLoadMedia is
 * called with no folder for the root level, where each MediaSet from
 * SyveRioAndroid.getMediaLibrary() is wrapped in an Event album. A later call that receives one of
 * those Events as the folder pages through that set's items, turning each into a Photo with an
 * original URL and a thumbnail URL. Event keeps the MediaSet so the second call can reach its
 * items. A root load therefore has to produce the folders that are later passed back in.
 */
package com.syverio.android.mobi.domain;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import java.util.ArrayList;
import java.util.List;

import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Album;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Item;
import print.io.photosource.defaultgenericimpl.items.Photo;

public class KeenaiPhotoSourceNavigator extends DefaultPhotoSourceNavigator {

    public static final String TAG = KeenaiPhotoSourceNavigator.class.getSimpleName();

    public KeenaiPhotoSourceNavigator(PhotoSource photoSource, PhotoSourceNavigatorHolder photoSourceNavigatorHolder) {
        super(photoSource, photoSourceNavigatorHolder);
    }

    @Override
    protected LoadMediaResult onLoadMedia(Folder folder, int startingOffset, int pageSize) {
        ArrayList<Item> items = new ArrayList<>();

        if (folder == null) {

            List<MediaSet> sets = SyveRioAndroid.getMediaLibrary().getMediaSets(1, 1);

            if (sets != null && sets.size() != 0) {

                String message = "Get root folder: " + "size=" + sets.size();
                for (MediaSet set : sets) {
                    try {
                        // A set whose Event constructor throws ModelException is skipped, so the
                        // root list can hold fewer albums than sets.size().
                        items.add(new Event(set));
                    } catch (ModelException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // A null or empty set list returns null rather than an empty result.
                return null;
            }

        } else {

            // The cast requires every non-null folder to be an Event from the root load; any other
            // Folder type throws ClassCastException.
            Event event = (Event) folder;
            MediaSet set = event.getMediaSet();

            try {
                List<fi.bralanor.commons.media.MediaItem> md = set.getItems(1);
                if(md == null) {
                    // No item list gives an empty result, not null, unlike the root case.
                    return new DefaultLoadMediaResult(items);
                }

                // If startingOffset + pageSize overflows int, endIndex turns negative and the loop
                // adds nothing.
                int endIndex = startingOffset + pageSize;

                String message = "Load folder items: " + "offset=" + startingOffset + ", " + "page size=" + pageSize;
                for (int i = startingOffset; i < md.size() && i < endIndex; i++) {

                    fi.bralanor.commons.media.MediaItem mItem = md.get(i);
                    String mainUrl = SyveRioAndroidUtils.createOriginalUrl(mItem.getId(), mItem.getSignature());
                    // The original URL and the thumbnail URL are both built from the item's id and
                    // signature; the thumbnail fills the format with those plus 320.
                    String thumbUrl = SyveRioAndroidUtils.createUrl("https://api.photos.example/3/files/%s/thumbnails/%s/s%s/image.jpg",
                            mItem.getId(), mItem.getSignature(), 320);
                    Photo photo = new Photo(mainUrl, thumbUrl);
                    items.add(photo);
                }

            } catch (ModelException me) {
                // A ModelException partway through keeps the photos already added, and they are
                // still returned.
                me.printStackTrace();
            }
        }

        return new DefaultLoadMediaResult(items);
    }

    /**
     * An album that wraps one MediaSet, seeded with the set's cover alternate file, name and
     * count.
     */
    class Event extends Album {

        MediaSet set;

        public Event(MediaSet set) throws ModelException {
            // A ModelException thrown while reading the cover propagates to the root loop, which
            // skips this set.
            super(set.getCoverImage().getAltFile(), set.getName(), set.getCount());
            this.set = set;
        }

        @Override
        public int getPhotosCount() {
            // Reads the count from the set on each call instead of reusing the value passed at
            // construction.
            return set.getCount();
        }

        public MediaSet getMediaSet() {
            return set;
        }
    }
}
