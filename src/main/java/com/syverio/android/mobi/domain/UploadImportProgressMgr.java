/*
 * Tracks the index of the file being uploaded, which starts at 0 and rises by one on each
 * updateFileCounter call, next to a public total count field that nothing here assigns.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;

public class UploadImportProgressMgr {

    public int mCurrentUploadingIndex = 0;
    public int mTotalFilesUploadQueue;
    Context mContext;

    public UploadImportProgressMgr (Context context) {
        super();
        mContext = context;
    }

    public void setCurrentUploadingIndex(int i) {
        mCurrentUploadingIndex = i;
    }

    public int getCurrentUploadingIndex() {
        return mCurrentUploadingIndex;
    }

    public void updateFileCounter() {
        mCurrentUploadingIndex++;
    }
}
