/*
 * Implements PhotoSourceNavigatorHolder with empty callbacks and fixed answers: false for
 * max-selected and resolution warnings, null for the selected photos and the activity, and 0 from
 * onPhotoSelected.
 */
package com.syverio.android.mobi.domain;

import android.support.v4.app.FragmentActivity;

import java.util.List;

import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.piopublic.PhotoData;

public class KeenaiPhotoSourceNavigatorHolder implements PhotoSourceNavigatorHolder {

    @Override
    public void setSelectionButtonMode(SelectionButtonMode selectionButtonMode) {

    }

    @Override
    public void onPreviewChanged() {

    }

    @Override
    public boolean isMaxPhotosSelected() {
        return false;
    }

    @Override
    public List<PhotoData> getSelectedPhotos() {
        // Returns null, not an empty list, so callers must handle null.
        return null;
    }

    @Override
    public FragmentActivity getActivity() {
        // No activity is provided, so nothing can be shown or launched through this holder.
        return null;
    }

    @Override
    public int onPhotoSelected(PhotoData photoData) {
        return 0;
    }

    @Override
    public void onPhotoUnselected(String photoId) {

    }

    @Override
    public void showProgressDialog() {

    }

    @Override
    public void dismissProgressDialog() {

    }

    @Override
    public void showInformationDialog(String message) {

    }

    @Override
    public boolean hasResolutionWarning(int width, int height) {
        return false;
    }
}
