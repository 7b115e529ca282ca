/*
 * MediaCache whose cache directory is set to the storage singleton's view cache directory when
 * constructed.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;

public class OnlineMediaCache extends MediaCache {
	public OnlineMediaCache(Context context) {
		super(context);
		
        SyveRioStorage st = SyveRioStorage.getInstance(context);
		this.setCacheDir(st.getViewCacheDir());
	}
}
