/*
 * Holds one entry of the unsent-files listing. The line is parsed by the inherited comma-separated
 * parser, and a key and a file path are kept beside it, filled by setInfo or processKeyLine.
 */
package com.syverio.android.mobi.camera.flashair.utils;

import android.util.Log;

/**
 * Subclass of FlashAirFileInfo. This class is used to wrap the unsent api call results to relevant variables
 *
 */
public class FlashAirUnsentInfo extends FlashAirFileInfoV3 {
	public static final String TAG = "FlashAirFileInfo";
	
	protected String _key;
	protected String _filepath;
	
	/**
	 * Reads the first two comma fields as tag=value pairs, so "key=k1,file=/a.jpg" gives key k1
	 * and path /a.jpg.
	 */
	protected void processKeyLine(String line) {
		String[] args = line.split(",");
		if(args.length <= 1)
			return;

		String field1 = args[0];
		String field2 = args[1];

		String[] segs1 = field1.split("=");
		String[] segs2 = field2.split("=");

		if(segs1.length < 2 || segs2.length < 2) {
			Log.e(TAG, "key info not formatted correctly: " + line);
			return;
		}
		
		_key = segs1[1];
		_filepath = segs2[1].replaceAll(",", "");
	}
    public FlashAirUnsentInfo(String info) {
    	// An empty directory makes the filename search start at the beginning of the line.
    	super(info, "");
    }
    
    public String getKey() {
    	return _key;
    }
    
    public String getFile() {
    	return _filepath;
    }

	public void setInfo(String key, String filepath)
	{
		_key = key;
		_filepath = filepath;
	}
}
