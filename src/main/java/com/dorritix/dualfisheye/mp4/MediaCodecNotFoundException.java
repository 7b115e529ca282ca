package com.dorritix.dualfisheye.mp4;

/**
 * No media codec on this device can decode or encode the movie.
 */
public class MediaCodecNotFoundException extends Exception {
    public MediaCodecNotFoundException(String message) {
        super(message);
    }
}
