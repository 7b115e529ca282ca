/*
 * Downloads a video exactly as PentaxGetImage does, with the same URL and 2xx check, as a separate
 * type that transferPhoto picks for video files.
 */
package com.syverio.android.mobi.camera.pentax;

import com.syverio.android.mobi.utils.SimpleHttp;

import java.io.File;

public class PentaxGetVideo extends PentaxGetImage {

    public PentaxGetVideo(String baseUrl, PentaxFile video,
                          ImageSize size,
                          SimpleHttp.TransferListener listener, File dest) {

        super(baseUrl, video, size, listener, dest);
    }
}
