/*
 * Serves the preselected photos to the print photo source as pages of Photo items, each built from
 * a KeenaiPhoto's original image and thumbnail. The base navigator calls onLoadMedia with a folder
 * and page bounds; only the root, a null folder, returns anything, and the list given at
 * construction is read as it stands.
 */
package com.syverio.android.mobi.components;

import com.syverio.android.mobi.domain.KeenaiPhoto;

import java.util.ArrayList;
import java.util.List;

import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Item;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.photosource.impl.preselected.PreselectedPhotoSource;

/**
 * Navigator of the photos chosen before printing: they are all at the root, with no folders.
 */
public class PreselectedPhotoSourceNavigator extends DefaultPhotoSourceNavigator<PreselectedPhotoSource> {
    private final List<KeenaiPhoto> photos;

    public PreselectedPhotoSourceNavigator(PreselectedPhotoSource preselectedPhotoSource, PhotoSourceNavigatorHolder photoSourceNavigatorHolder, List<KeenaiPhoto> photos) {
        super(preselectedPhotoSource, photoSourceNavigatorHolder);
        this.photos = photos;
    }

    @Override
    protected DefaultPhotoSourceNavigator.LoadMediaResult onLoadMedia(Folder folder, int offset, int limit) {
        ArrayList<Item> items = new ArrayList<Item>();
        // Only the root holds photos. The page runs from offset for limit photos.
        if (folder == null) {
            // E.g. 25 photos, offset 20, limit 10: end is 25, giving items 20 to 24. A negative
            // offset starts at 0, and an offset past the end yields an empty page.
            int end = Math.min(photos.size(), offset + limit);
            for (int i = Math.max(0, offset); i < end; i++) {
                KeenaiPhoto photo = photos.get(i);
                items.add(new Photo(photo.origImage, photo.thumb));
            }
        }
        // Any non-null folder gets an empty result.
        return new DefaultLoadMediaResult(items);
    }
}
