/*
 * Plugs a fixed list of photo pairs into the print.io photo-source framework as a side-menu entry
 * named by R.string.selectedPhotoSource. It reports itself as always authorized, so login and
 * logout do nothing, and it gives no icons. It hands the photo list to the
 * SelectedPhotoSourceNavigator it creates for browsing.
 */
package com.syverio.android.mobi.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.syverio.android.mobi.R;

import java.util.ArrayList;

import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;

public class SelectedPhotoSource extends DefaultPhotoSource {
    ArrayList<Pair<String, String>> photos;

    public SelectedPhotoSource(ArrayList<Pair<String, String>> photos) {
        this.photos = photos;
    }

    @Override
    public int getServiceId() {
        // Every instance reports the same constant service id.
        return 1001;
    }

    @Override
    public boolean isVisibleInSideMenu() {
        return true;
    }

    @Override
    public boolean isAuthorized(Context context) {
        return true;
    }

    @Override
    public String getName(Context context) {
        return context.getResources().getString(R.string.selectedPhotoSource);
    }

    @Override
    public Drawable getSideMenuIcon(Context context) {
        return null;
    }

    @Override
    public Drawable getSelectImagesIcon(Context context) {
        return null;
    }

    @Override
    public void login(Activity activity, PhotoSource.AuthorizationCompleteCallback authorizationCompleteCallback) {

    }

    @Override
    public void logout(Activity activity) {

    }

    @Override
    public PhotoSourceNavigator<? extends PhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder photoSourceNavigatorHolder) {
        // Each call builds a new navigator over the same list reference given to the constructor.
        return new SelectedPhotoSourceNavigator(this, photoSourceNavigatorHolder, photos);
    }
}
