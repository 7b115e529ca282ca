/*
 * Builds an entry from one comma-separated line, which the inherited FlashAirFileInfo constructor
 * parses entirely.
 */
package com.syverio.android.mobi.camera.flashair.utils;

public class FlashAirFileInfoV3 extends FlashAirFileInfo {
		
	public static final String TAG = "FlashAirFileInfoV3";

    public FlashAirFileInfoV3(String line, String directory) {
    	super(line, directory);
    }
    
}
