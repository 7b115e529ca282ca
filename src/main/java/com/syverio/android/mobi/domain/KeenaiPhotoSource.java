/*
 * A print.io photo source identifies itself with a fixed service id and name and uses the app logo
 * as both of its icons. It reports itself as authorized and visible on every call. login and
 * logout do nothing, image downloads use the default connection, and it supplies no navigator.
 */
package com.syverio.android.mobi.domain;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.syverio.android.mobi.R;

import java.io.IOException;
import java.net.HttpURLConnection;

import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;

public class KeenaiPhotoSource extends DefaultPhotoSource {
    @Override
    public int getServiceId() {
        return 1001;
    }

    @Override
    public String getName(Context context) {
        return "Keenai";
    }

    @Override
    public Drawable getSideMenuIcon(Context context) {
        // Lollipop and later use the theme-aware getDrawable overload, and earlier versions fall
        // back to the single-argument form.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                context.getResources().getDrawable(R.drawable.icon_logo, context.getTheme()) :
                context.getResources().getDrawable(R.drawable.icon_logo));
    }

    @Override
    public Drawable getSelectImagesIcon(Context context) {
        // Chooses its drawable the same way as the side-menu icon, so both places show the same
        // logo.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                context.getResources().getDrawable(R.drawable.icon_logo, context.getTheme()) :
                context.getResources().getDrawable(R.drawable.icon_logo));
    }

    @Override
    public boolean isAuthorized(Context context) {
        // Returns true unconditionally; no credentials are checked.
        return true;
    }

    @Override
    public boolean isVisibleInSideMenu() {
        return true;
    }

    @Override
    public void login(Activity activity, AuthorizationCompleteCallback authorizationCompleteCallback) {

    }

    @Override
    public void logout(Activity activity) {

    }

    @Override
    public HttpURLConnection openConnectionForImageDownload(Context context, String url) throws IOException {
        // Delegates unchanged to DefaultPhotoSource.
        return super.openConnectionForImageDownload(context, url);
    }

    @Override
    public PhotoSourceNavigator<? extends PhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder photoSourceNavigatorHolder) {
        // Creates no navigator, so callers always receive null.
        return null;
    }
}
