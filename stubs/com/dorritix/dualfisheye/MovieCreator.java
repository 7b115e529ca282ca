package com.dorritix.dualfisheye;

import android.content.Context;

import com.dorritix.dualfisheye.mp4.MediaCodecNotFoundException;
import com.dorritix.dualfisheye.mp4.TrackNotFoundException;
import com.dorritix.util.OnProgressListener;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

// Stand-in for the dual-fisheye movie stitcher, a MediaCodec re-encoder that these machines lack:
// it writes nothing and reports that no codec was found.
public class MovieCreator {
    public static void transformVideo(Context context, String srcPath, String dstPath, long maxFileSize, long maxWidth,
                                      OnProgressListener listener, String brand)
            throws InterruptedException, ExecutionException, IOException, TrackNotFoundException, MediaCodecNotFoundException {
        throw new MediaCodecNotFoundException("no media codec to stitch " + srcPath);
    }
}
