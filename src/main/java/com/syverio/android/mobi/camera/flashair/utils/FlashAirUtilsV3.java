package com.syverio.android.mobi.camera.flashair.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.syverio.android.mobi.camera.CameraNames;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FlashAirUtilsV3 {

	public static String getAppInfo() {
		try {
			return Utils.accessToFlashAir(CameraNames.urlBase("camera_url_flashair", "http://192.168.0.1") + "/command.cgi?op=117");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lists a directory (op=100). The reply starts with a WLANSD_FILELIST line, then one
	 * "dir,name,size,attr,date,time" line per entry.
	 */
	public static List<FlashAirFileInfo> getFileList(String directory) {
		List<FlashAirFileInfo> finfoList = null;
		try {
			String response = Utils.accessToFlashAir(CameraNames.urlBase("camera_url_flashair", "http://192.168.0.1") + "/command.cgi?op=100&DIR=" + Uri.encode(directory, "/"));
			if(TextUtils.isEmpty(response)) {
				return null;
			}

			finfoList = new ArrayList<FlashAirFileInfo>();
			for (String line : response.split("\n")) {
				line = line.trim();
				// skip the header and lines that are not entries
				if(TextUtils.isEmpty(line) || line.split(",").length < 6) {
					continue;
				}
				try {
					finfoList.add(new FlashAirFileInfoV3(line, directory));
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return finfoList;
	}

	/** op=102 answers "1" when the card's files changed since the last call. */
	public static boolean hasUpdate() {
		try {
			String response = Utils.accessToFlashAir(CameraNames.urlBase("camera_url_flashair", "http://192.168.0.1") + "/command.cgi?op=102");
			return response != null && response.trim().equals("1");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
