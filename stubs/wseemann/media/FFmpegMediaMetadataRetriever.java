// Stand-in for FFmpegMediaMetadataRetriever (native FFmpeg decoder, Android-only .so files): it decodes nothing, so metadata and frames are null.
package wseemann.media;

import android.graphics.Bitmap;

import java.io.FileDescriptor;

public class FFmpegMediaMetadataRetriever {
    public void setDataSource(FileDescriptor fd) {
    }

    public void setDataSource(String path) {
    }

    public String extractMetadata(String key) {
        return null;
    }

    public Bitmap getFrameAtTime(long timeUs, int option) {
        return null;
    }

    public void release() {
    }
}
