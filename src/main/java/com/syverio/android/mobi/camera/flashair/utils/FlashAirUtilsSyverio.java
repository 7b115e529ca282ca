/*
 * Queries a FlashAir card over HTTP through command.cgi and turns the text reply into entry
 * objects, using the base URL from CameraNames or its default. getAllFiles requests op=300 for one
 * directory and reads the reply two lines at a time, parsing the second line of each pair as a
 * FlashAirFileInfoV2. getUnsentFiles requests op=304 and parses each line with six or more comma
 * fields as a FlashAirUnsentInfo. Both methods return null for an empty reply or an IOException.
 */
package com.syverio.android.mobi.camera.flashair.utils;

import android.text.TextUtils;

import com.syverio.android.mobi.camera.CameraNames;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FlashAirUtilsSyverio extends FlashAirUtilsV3 {

	public static List<FlashAirFileInfo> getAllFiles(String directory) {
    	List<FlashAirFileInfo> finfoList = null;
    	String response = null;
    	try {
    		response = Utils.accessToFlashAir(CameraNames.urlBase("camera_url_flashair", "http://192.168.0.1") + "/command.cgi?op=300&DIR=" + directory);
    		if(TextUtils.isEmpty(response)) {
    			return null;
    		}
    		
    		finfoList = new ArrayList<FlashAirFileInfo>();
    		
    		String[] contents = response.split("\n");
    		int noofLines = contents.length;
    		for (int i=0;i<noofLines-1; i+=2) {
    			String dirInfo = contents[i];
    			String fileInfo = contents[i+1];
    			if(TextUtils.isEmpty(dirInfo) || TextUtils.isEmpty(fileInfo)) {
    				//skip non-filename entries
    				continue;
    			}
    			
    			FlashAirFileInfo finfo = null;
    			String[] sub = fileInfo.split(",");
    			
    			if(sub.length >= 6) {
    				// FlashAirFileInfoV2 only reads lines tagged file=..., and it multiplies the
    				// size field by 1024.
    				finfo = new FlashAirFileInfoV2(fileInfo, directory);
    			} else {
                	// skipping line due to error or incorrect
                	// format
                	continue;
                }
    			

    			finfoList.add(finfo);
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	return finfoList;
    }
	
	public static List<FlashAirUnsentInfo> getUnsentFiles() {
		List<FlashAirUnsentInfo> unsentList = null;
		
		try {
			String response = Utils.accessToFlashAir(CameraNames.urlBase("camera_url_flashair", "http://192.168.0.1") + "/command.cgi?op=304");
			if(TextUtils.isEmpty(response)) {
				return null;
			}
			
			String[] contents = response.split("\n");
			unsentList = new ArrayList<FlashAirUnsentInfo>();
			
			for(String line : contents) {
				if(TextUtils.isEmpty(line))
					continue;
				
				String[] lineContents = line.split(",");
	    		if(lineContents.length < 6) {
	    			continue;
	    		}
	    		
	    		FlashAirUnsentInfo udInfo = null;
	    		udInfo = new FlashAirUnsentInfo(line);
				unsentList.add(udInfo);
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		
		return unsentList;
	}
	
}
