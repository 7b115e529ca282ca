package com.dorritix.dualfisheye.mp4;

/**
 * The source movie holds no track of the kind the conversion needs.
 */
public class TrackNotFoundException extends Exception {
    public TrackNotFoundException(String message) {
        super(message);
    }
}
