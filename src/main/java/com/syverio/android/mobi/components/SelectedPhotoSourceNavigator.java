/*
 * Browses a SelectedPhotoSource inside the print.io framework: the source and holder go to
 * DefaultPhotoSourceNavigator, and the media-loading hook returns null for every folder, offset
 * and limit.
 */
package com.syverio.android.mobi.components;

import android.util.Pair;

import java.util.ArrayList;

import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Folder;

class SelectedPhotoSourceNavigator extends DefaultPhotoSourceNavigator<SelectedPhotoSource> {
    public SelectedPhotoSourceNavigator(SelectedPhotoSource selectedPhotoSource, PhotoSourceNavigatorHolder photoSourceNavigatorHolder, ArrayList<Pair<String, String>> photos) {
        super(selectedPhotoSource, photoSourceNavigatorHolder);
    }

    @Override
    protected DefaultPhotoSourceNavigator.LoadMediaResult onLoadMedia(Folder folder, int offset, int limit) {
        return null;
    }
}
