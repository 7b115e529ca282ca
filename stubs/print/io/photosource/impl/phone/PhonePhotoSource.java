package print.io.photosource.impl.phone;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;

/**
 * Stand-in for the print.io (Gooten) SDK's photo source over the phone's own gallery. It needs no
 * account. The stand-in has no photo-picking screen, so it makes no navigator.
 */
public class PhonePhotoSource extends DefaultPhotoSource {
    @Override
    public int getServiceId() {
        return 1;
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
        return "Phone";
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
    public void login(Activity activity, AuthorizationCompleteCallback authorizationCompleteCallback) {
        // No account to log in to: the phone's photos are always there.
        authorizationCompleteCallback.call(true, false, null);
    }

    @Override
    public void logout(Activity activity) {
    }

    @Override
    public PhotoSourceNavigator<? extends PhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder photoSourceNavigatorHolder) {
        return null;
    }
}
