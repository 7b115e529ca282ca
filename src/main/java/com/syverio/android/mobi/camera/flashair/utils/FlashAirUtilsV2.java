package com.syverio.android.mobi.camera.flashair.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.syverio.android.mobi.camera.CameraNames;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FlashAirUtilsV2 {

	public static String getAppInfo() {
		try {
			// The op=117 reply is returned unchanged, or null when the request fails.
			return Utils.accessToFlashAir(CameraNames.urlBase("camera_url_flashair", "http://192.168.0.1") + "/command.cgi?op=117");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lists a directory (op=100). Each "dir,name,size,attr,date,time" entry is read as a
	 * "file=" line of FlashAirFileInfoV2 (the prefix is added where the reply lacks it).
	 */
	public static List<FlashAirFileInfo> getFileList(String directory) {
		List<FlashAirFileInfo> finfoList = null;
		try {
			// Uri.encode keeps '/' unescaped so the path keeps its separators. An IOException here
			// leaves finfoList null, so a failed request gives null, not an empty list.
			String response = Utils.accessToFlashAir(CameraNames.urlBase("camera_url_flashair", "http://192.168.0.1") + "/command.cgi?op=100&DIR=" + Uri.encode(directory, "/"));
			if(TextUtils.isEmpty(response)) {
				return null;
			}

			finfoList = new ArrayList<FlashAirFileInfo>();
			for (String line : response.split("\n")) {
				line = line.trim();
				// A header such as WLANSD_FILELIST has one field and is dropped, as are blank
				// lines. A reply with no entries gives an empty list.
				if(TextUtils.isEmpty(line) || line.split(",").length < 6) {
					continue;
				}
				finfoList.add(new FlashAirFileInfoV2(line.startsWith("file=") ? line : "file=" + line, directory));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return finfoList;
	}

	public static boolean hasUpdate() {
		try {
			String response = Utils.accessToFlashAir(CameraNames.urlBase("camera_url_flashair", "http://192.168.0.1") + "/command.cgi?op=102");
			// Only a trimmed reply of exactly "1" counts. Any other text gives false.
			return response != null && response.trim().equals("1");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/** op=108 answers the firmware string, e.g. "F24A6W3AW1.00.03"; null when the card can't be reached. */
	public static FlashAirVersion getFirmwareVersion() {
		try {
			String response = Utils.accessToFlashAir(CameraNames.urlBase("camera_url_flashair", "http://192.168.0.1") + "/command.cgi?op=108");
			if(TextUtils.isEmpty(response)) {
				return null;
			}
			// Trimming drops the line break so only the version text is parsed.
			return new FlashAirVersion(response.trim());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
