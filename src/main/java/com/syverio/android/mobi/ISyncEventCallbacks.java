/*
 * Declares the notifications a sync component sends: account updates, creation, change and
 * deletion of sets and files, batches of new or updated files, and the start and stop of a sync.
 * Single-item events pass an id with a set or name string; batch events pass a list of FileSet.
 */
package com.syverio.android.mobi;

import com.syverio.android.mobi.domain.FileSet;

import java.util.List;

/**
 * Sync functions event notifications 
 */
public interface ISyncEventCallbacks {
    public void onSyncNotifyAcctUpdate();
    public void onSyncNotifyNewSet(long id, String name);
    public void onSyncNotifyNewFile(long id, String set);
    public void onSyncNotifyFileUpdated(long id, String set);
    public void onSyncNotifySetUpdated(long id, String name);
    public void onSyncNotifySetDeleted(long id, String name);
    public void onSyncNotifyFileDeleted(long id, String set);
    public void onSyncNotifyNewFiles(List<FileSet> fileset);
    public void onSyncNotifyFileUpdated(List<FileSet> fileset);
    public void onSyncStart();
    public void onSyncStop();
}
