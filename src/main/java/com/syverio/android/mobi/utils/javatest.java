package com.syverio.android.mobi.utils;

import android.util.Log;

import swig.org.gphoto2._CameraAbilitiesList;
import swig.org.gphoto2._GPPortInfoList;

/**
 * Developer test (DeveloperPrefActivity, test 1): checks that the gphoto2 Java binding reaches its
 * native library by making and freeing a port list and an abilities list.
 */
public class javatest {
	public static final String TAG = "javatest";

	public static void testme() {
		try {
			_GPPortInfoList ports = new _GPPortInfoList();
			Log.i(TAG, "port info list count: " + ports.getCount());
			ports.delete();

			_CameraAbilitiesList abilities = new _CameraAbilitiesList();
			Log.i(TAG, "camera abilities list count: " + abilities.getCount());
			abilities.delete();
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "gphoto2 native library not available: " + e.getMessage());
		}
	}
}
