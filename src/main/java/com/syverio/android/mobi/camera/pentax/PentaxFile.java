/*
 * A camera file that works out from its path's extension whether it is a video and caches the
 * answer, with helpers that split the path into parent directory and name.
 */
package com.syverio.android.mobi.camera.pentax;

import com.syverio.android.mobi.camera.CameraFile;

import fi.bralanor.commons.utils.CommonsMediaInfo;

import java.io.File;

public class PentaxFile extends CameraFile {
    Integer flag;
    Boolean isVideo;
    File file;

    public PentaxFile(String path, String name, long size, long date, Integer flag) {
        super(path, name, size, date);
        this.flag = flag;
        file = new File(path);
    }

    public boolean isVideo() {
        // Computed once on the first call; when getExtension returns null, the file counts as not
        // a video.
        if (isVideo == null) {
            String extension = CommonsMediaInfo.getExtension(path);
            if (extension != null)
                isVideo = CommonsMediaInfo.isVideo(extension);
            else
                isVideo = false;
        }

        return isVideo;
    }

    public String getDir() {
        return file.getParentFile().getAbsolutePath();
    }

    public String getFilename() {
        return file.getName();
    }
}
