/*
 * Callback contract whose onUpdate takes an integer event type, such as the five codes declared
 * here, with a sub-type, object id, signature and message.
 */
package com.syverio.android.mobi.dao;

public interface SyncCallback {

	public static final int PROGRESS = 1;
	public static final int UPDATE = 2;
	public static final int UPDATE_PENDING = 3;
	public static final int COMMIT_START = 4;
	public static final int COMMIT_END = 5;


	public void onUpdate(int eventType, int subType, String objid, String sig,
			String message);

}
