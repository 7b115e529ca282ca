/*
 * Each photo source supplies an id, menu display, login with callback, a navigator and download
 * connections.
 */
package print.io.photosource;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Stand-in for the print.io (Gooten) SDK's photo source: a place the print flow picks photos from.
 */
public interface PhotoSource {
    interface AuthorizationCompleteCallback {
        void call(boolean authorized, boolean loginAttempted, String message);
    }

    int getServiceId();

    boolean isVisibleInSideMenu();

    boolean isAuthorized(Context context);

    String getName(Context context);

    Drawable getSideMenuIcon(Context context);

    Drawable getSelectImagesIcon(Context context);

    void login(Activity activity, AuthorizationCompleteCallback authorizationCompleteCallback);

    void logout(Activity activity);

    PhotoSourceNavigator<? extends PhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder photoSourceNavigatorHolder);

    HttpURLConnection openConnectionForImageDownload(Context context, String url) throws IOException;
}
