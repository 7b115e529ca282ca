package com.syverio.android.mobi.camera;

/**
 * Generic camera info structure. All camera should share this info but can derive from it
 * if they need to.
 */

public class BaseCamInfo {
    /**
     * Camera model (e.g. D5300)
     */
    public String model;
}
