package print.io.photosource.defaultgenericimpl;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import print.io.photosource.PhotoSource;

/**
 * Stand-in for the print.io (Gooten) SDK's base of a generic photo source: it downloads images
 * over a plain URL connection.
 */
public abstract class DefaultPhotoSource implements PhotoSource {
    @Override
    public HttpURLConnection openConnectionForImageDownload(Context context, String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
