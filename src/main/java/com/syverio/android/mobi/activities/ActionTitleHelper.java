/*
 * Maps action-bar title keys to localized strings read from the app's resources. getInstance
 * builds one shared static map and rebuilds it, with a new instance, whenever the default locale's
 * language differs from the one it was built for. getInstance must be called before getTitle,
 * because getTitle reads the map that getInstance creates. Only six of the seven key constants get
 * an entry.
 */
package com.syverio.android.mobi.activities;

import android.content.res.Resources;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;

import java.util.HashMap;
import java.util.Locale;

public class ActionTitleHelper {
	public final static String TAG = "ActionTitleHelper";
	
	/**
	 * Language code the current title map was built for; each getInstance call compares it with
	 * the current default.
	 */
	private static String ourLang;
	private static ActionTitleHelper sInstance;
	/**
	 * Shared by every instance and replaced as a whole on rebuild, so a held instance also sees
	 * the new titles.
	 */
	private static HashMap<Integer, String> mTitleMap = null;
	public static int AB_TITLE_APP=0;
	public static int AB_TITLE_TIMELINE=1;
	public static int AB_TITLE_SELECT_ITEMS=2;
	public static int AB_TITLE_N_SELECTED=3;
	public static int AB_TITLE_ALBUM=4;
	public static int AB_TITLE_TAG=5;
	public static int AB_TITLE_SMARTVIEW=6;
	
	private ActionTitleHelper() {   
	}
	/**
	 * @return the singleton instance.
	 */
	public static ActionTitleHelper getInstance() {
		String curLang =  Locale.getDefault().getLanguage();
	    // A language switch, say from "en" to "fr", fails the equals test, so the strings are read
	    // again in the new language.
	    if(sInstance == null || ourLang == null || !ourLang.equals(curLang)){
	    	ourLang = Locale.getDefault().getLanguage();
	    	sInstance= new ActionTitleHelper();
			Resources res = SyveRioAndroid.mContext.getResources();
			mTitleMap = createTitleMap(res);
	     }
	     return sInstance;
	}
	
	public String getTitle( int key) {
		// Keys with no entry, such as AB_TITLE_SMARTVIEW, give null.
		String title = mTitleMap.get(key);
		String s = "getTitle key="+key + " title="+title;
		return title;
	}
	
	private static HashMap<Integer, String> createTitleMap(Resources res) {
		HashMap<Integer, String> titleMap = new HashMap<Integer, String>();
		titleMap.put(AB_TITLE_APP, res.getString(R.string.app));
		titleMap.put(AB_TITLE_TIMELINE, res.getString( R.string.TimelineLeftNav));
		titleMap.put(AB_TITLE_SELECT_ITEMS, res.getString( R.string.select_items));
		titleMap.put(AB_TITLE_N_SELECTED, res.getString( R.string.items_selected));
		titleMap.put(AB_TITLE_ALBUM, res.getString( R.string.Album));
		titleMap.put(AB_TITLE_TAG, res.getString(R.string.Tags));
		return titleMap;
	}

}
