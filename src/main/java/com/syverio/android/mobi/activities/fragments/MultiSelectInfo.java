/*
 * Holds one process-wide multi-select on/off flag behind a lazily created singleton; the flag is
 * static, so setMultiSelect and toggleMultiSelectMode change and return one shared value.
 */
package com.syverio.android.mobi.activities.fragments;

public class MultiSelectInfo {

	private static boolean mMultiselectMode = false;
	
	private static MultiSelectInfo sInstance = null;

	private MultiSelectInfo() { }

	public static MultiSelectInfo getInstance() {  
		if(sInstance == null) { 
			sInstance = new MultiSelectInfo(); 
		} 
		return sInstance; 
	}

	public boolean isMultiSelect() {
		return mMultiselectMode;
	}
	
	public boolean setMultiSelect(boolean set) {
		mMultiselectMode = set;
		return mMultiselectMode;
	}
	
	public boolean toggleMultiSelectMode() {
		mMultiselectMode = !mMultiselectMode;
		return mMultiselectMode;	
	}

}
