/*
 * Batches media-library change notifications (new, updated and deleted files and sets) into
 * pending lists and flushes them as local broadcasts from a handler's thread. Each notify method
 * drops an id already pending in its list, appends under the object's monitor, and then calls
 * handleUpdate or handleFastUpdate. Those reschedule the single notifyTask so that bursts go out
 * together. initialize must run before any notify method or resume, because scheduling and
 * broadcasting use the handler and broadcast manager it stores. The remaining MediaLibraryListener
 * callbacks delegate to app storage or account code, or just return true.
 */
package com.syverio.android.mobi.domain;

import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.utils.MediaLibraryUtils;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibraryListener;

import java.util.ArrayList;
import java.util.List;

public class NotifyActions implements MediaLibraryListener {
	private static final String TAG = "NotifyActions";
	/**
	 * Static, so pausing one instance pauses every instance; while it is true the scheduling
	 * helpers post nothing and items stay queued until resume.
	 */
	private static Boolean pause = false;
	private static final Object lock = new Object(); 
	
	private Handler _notifyHandler;
	
	private LocalBroadcastManager localBroadcast;
	
	/**
	 * Pending file updates; lastFileUpdate keeps the start time of the current throttle window as
	 * returned by handleUpdate.
	 */
	List<FileSet> notifyFileUpdateList = new ArrayList<FileSet>();
	long lastFileUpdate = 0;

	List<FileSet> notifyFileDeletedList = new ArrayList<FileSet>();
	long lastFileDelete = 0;

	List<FileSet> notifyNewFileList = new ArrayList<FileSet>();
	long lastNewFile = 0;
	
	/**
	 * Each pending list is swapped for a fresh one under a lock, then broadcast
	 * outside the lock so producers are not blocked while receivers run. The order is new files,
	 * file updates, file deletes, new sets, set updates, set deletes.
	 */
	private Runnable notifyTask = new Runnable() {
		@Override
		public void run() {
			
			// The size is checked outside the lock, but the swap takes whatever list is current,
			// so an item added between the check and the swap still goes out in this batch.
			if (notifyNewFileList.size() > 0) {
				List<FileSet> t;
				synchronized (NotifyActions.this){
					t = notifyNewFileList;
					notifyNewFileList = new ArrayList<FileSet>();
				}
				pushNewFile(t);
			}
			
			if (notifyFileUpdateList.size() > 0) {
				List<FileSet> t;
				synchronized (NotifyActions.this){
					t = notifyFileUpdateList;
					notifyFileUpdateList = new ArrayList<FileSet>();
				}
				pushFileUpdate(t);
			}
			
			if (notifyFileDeletedList.size() > 0) {
				List<FileSet> t;
				synchronized (NotifyActions.this){
					t = notifyFileDeletedList;
					notifyFileDeletedList = new ArrayList<FileSet>();
				}
				pushFileDeleted(t);
			}

			if (notifyNewSetList.size() > 0) {
				List<ShareSet> t;
				synchronized (NotifyActions.this){
					t = notifyNewSetList;
					notifyNewSetList = new ArrayList<ShareSet>();
				}
				pushNewSets(t);
			}

			if (notifySetUpdateList.size() > 0) {
				List<ShareSet> t;
				synchronized (NotifyActions.this){
					t = notifySetUpdateList;
					notifySetUpdateList = new ArrayList<ShareSet>();
				}
				pushSetUpdate(t);
			}

			if (notifySetDeletedList.size() > 0) {
				List<ShareSet> t;
				synchronized (NotifyActions.this){
					t = notifySetDeletedList;
					notifySetDeletedList = new ArrayList<ShareSet>();
				}
				pushSetDeleted(t);
			}

			
		}
	};
	
	/**
	 * The handler's looper is the thread on which notifyTask and all batched broadcasts run.
	 */
	public void initialize(Handler notifyHandler, LocalBroadcastManager localBroadcast){
		_notifyHandler = notifyHandler;
		this.localBroadcast = localBroadcast;
	}
	
	/**
	 * Quitting the looper discards queued messages, so a scheduled notifyTask never runs and
	 * pending items are not broadcast.
	 */
	public void terminate(){
		_notifyHandler.getLooper().quit();
	}
	
    public void pause(){
		synchronized (lock) {
			pause = true;
			return;
	    }    	
    }
    
    /**
     * Passing the current time puts handleUpdate in its short branch with a delay of about 0 ms,
     * so anything queued while paused is flushed almost at once; the returned time is discarded.
     */
    public void resume(){
		synchronized (lock) {
			pause = false;
			handleUpdate(System.currentTimeMillis());
			return;
	    }    	
    }
	/**
	 * The duplicate check is by id only, so a second update for a pending id is dropped along with
	 * its new sig; updates use the 5000 ms window.
	 */
	public void notifyFileUpdated(long fileId, String sig) {
		if (!duplicateFileNotify(fileId, notifyFileUpdateList)){;
			FileSet fs = new FileSet(fileId, sig);
			synchronized (this) {
				notifyFileUpdateList.add(fs);					
			}				
			String s = "file update add: " + fileId;
			lastFileUpdate = handleUpdate(lastFileUpdate);
		}
	}

	/**
	 * Convenience overload that queues the delete with a null signature.
	 */
	final public void notifyFileDeleted(long fileId) {
		notifyFileDeleted(fileId, null);
	}
	
	/**
	 * Deletes use the 2000 ms window so they reach receivers sooner than updates.
	 */
	public void notifyFileDeleted(long fileId, String sig) {

		if (!duplicateFileNotify(fileId, notifyFileDeletedList)){
			FileSet fs = new FileSet(fileId, sig);
			synchronized (this) {
				notifyFileDeletedList.add(fs);					
			}	
			lastFileDelete = handleFastUpdate(lastFileDelete);
		}
	}
	
	public void notifyNewFile(long fileId, String sig) {
		if (!duplicateFileNotify(fileId, notifyNewFileList)){;
			FileSet fs = new FileSet(fileId, sig);
			synchronized (this) {
				notifyNewFileList.add(fs);					
			}	
			lastNewFile = handleUpdate(lastNewFile);			
		}
	}

	/**
	 * Status 102. Several items go out as one parcelable list, a single item as separate id and
	 * sig extras, and an empty list sends nothing; the cast holds because every pending list is
	 * created as an ArrayList.
	 */
	private void pushFileUpdate(List<FileSet> files) {
		
		Intent intent = new SyveRioIntent("com.syverio.android.mobi.SYNC_SERVICE_STATUS");
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 102);

		if(files.size() > 1) {				
			intent.putParcelableArrayListExtra("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID_PARCEL", (ArrayList<? extends Parcelable>) files);
		} else if(files.size() == 1) {
			intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID", files.get(0).fileId);
			intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_FILE_SIG", files.get(0).sig);
		} else {
			return;
		}

		String s = "> pushFileUpdate() #files=" + files.size();

		
		// sendBroadcastSync runs the receivers before returning, here on the handler's thread.
		localBroadcast.sendBroadcastSync(intent);	
	}
	
	/**
	 * Status 101, with the same one-versus-many packing as pushFileUpdate.
	 */
	private void pushNewFile(List<FileSet> files) {
		
		Intent intent = new SyveRioIntent("com.syverio.android.mobi.SYNC_SERVICE_STATUS");
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 101);

		if(files.size() > 1) {				
			intent.putParcelableArrayListExtra("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID_PARCEL", (ArrayList<? extends Parcelable>) files);
		} else if(files.size() == 1) {
			intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID", files.get(0).fileId);
			intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_FILE_SIG", files.get(0).sig);
		} else {
			return;
		}
		
		String s = "> pushNewFile() #files=" + files.size();

		localBroadcast.sendBroadcastSync(intent);	
	}
	
	/**
	 * Status 103. Deletes are sent one broadcast per file, reusing the same Intent and overwriting
	 * its id and sig extras each time; an empty list sends nothing.
	 */
	private void pushFileDeleted(List<FileSet> files) {
		
		Intent intent = new SyveRioIntent("com.syverio.android.mobi.SYNC_SERVICE_STATUS");
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 103);

		String s = "> pushFileDeleted() #files=" + files.size();

		for (FileSet fs : files){
			intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID", fs.fileId);
			intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_FILE_SIG", fs.sig);
			localBroadcast.sendBroadcastSync(intent);	
		}
	}

	/**
	 * Status 112, one broadcast per set, with extras overwritten on the shared Intent.
	 */
	private void pushSetDeleted(List<ShareSet> sets) {
		
		Intent intent = new SyveRioIntent("com.syverio.android.mobi.SYNC_SERVICE_STATUS");
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 112);

		String s = "> pushSetDeleted() #sets=" + sets.size();

		for (ShareSet ss : sets){
			intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_SET_ID", ss.setId);
			intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_SET_SIG", ss.sig);
			localBroadcast.sendBroadcastSync(intent);	
		}
	}

	/**
	 * Status 110, one broadcast per new set.
	 */
	private void pushNewSets(List<ShareSet> sets) {
		
		Intent intent = new SyveRioIntent("com.syverio.android.mobi.SYNC_SERVICE_STATUS");
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 110);

		String s = "> pushNewSets() #sets=" + sets.size();

		for (ShareSet ss : sets){
			intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_SET_ID", ss.setId);
			intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_SET_SIG", ss.sig);
			localBroadcast.sendBroadcastSync(intent);	
		}
	}

	/**
	 * Status 111, packed like file updates: a parcelable list for several sets and id plus sig for
	 * one.
	 */
	private void pushSetUpdate(List<ShareSet> sets) {
		
		Intent intent = new SyveRioIntent("com.syverio.android.mobi.SYNC_SERVICE_STATUS");
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 111);

		if(sets.size() > 1) {
			String s = "Send set update list: " + sets.size();
			intent.putParcelableArrayListExtra("com.syverio.android.mobi.SYNC_SERVICE_SET_ID_PARCEL", (ArrayList<? extends Parcelable>) sets);
		} else if(sets.size() == 1) {
			
			long setId = sets.get(0).setId;
			String s = "Send set update: " + setId;
			intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_SET_ID", setId);
			intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_SET_SIG", sets.get(0).sig);
		} else {
			return;
		}

		String s = "> pushSetUpdate() #sets=" + sets.size();
		localBroadcast.sendBroadcastSync(intent);	

		

	}

	/**
	 * The set queues are read and swapped by notifyTask in the same way as the file queues.
	 */
	List<ShareSet> notifySetUpdateList = new ArrayList<ShareSet>();
	long lastSetUpdate = 0;

	List<ShareSet> notifySetDeletedList = new ArrayList<ShareSet>();
	long lastSetDeleted = 0;

	volatile List<ShareSet> notifyNewSetList = new ArrayList<ShareSet>();
	long lastNewSet = 0;
	
	/**
	 * Set updates use the 5000 ms window; set deletes and new sets use the 2000 ms window.
	 */
	public void notifySetUpdated(long setId, String sig) {
		if (!duplicateSetNotify(setId, notifySetUpdateList)){
			String s = "notifySetUpdate: " + setId + " " + sig;
			ShareSet ss = new ShareSet(setId, sig);
			synchronized (this) {
				notifySetUpdateList.add(ss);
			}
			lastSetUpdate = handleUpdate(lastSetUpdate);
		}
	}
	
	public void notifySetDeleted(long setId, String sig) {
		if (!duplicateSetNotify(setId, notifySetDeletedList)){
			String s = "NotifySetDeleted: " + setId + " " + sig;
			ShareSet ss = new ShareSet(setId, sig);
			synchronized (this) {
				notifySetDeletedList.add(ss);
			}
			lastSetDeleted = handleFastUpdate(lastSetDeleted);
		}
	}

	public void notifyNewSet(long setId, String sig) {
		if (!duplicateSetNotify(setId, notifyNewSetList)){;
			String s = "notifyNewSet: " + setId + " " + sig;
			
			ShareSet ss = new ShareSet(setId, sig);
			synchronized (this) {
				notifyNewSetList.add(ss);					
			}	
			lastNewSet = handleFastUpdate(lastNewSet);
		}
	}

	/**
	 * Sent at once with status 150, bypassing the queues, the throttle and the pause flag.
	 */
	public void notifyAccountChanged() {
		Intent intent = new SyveRioIntent("com.syverio.android.mobi.SYNC_SERVICE_STATUS");
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 150);
		localBroadcast.sendBroadcastSync(intent);	
	}
	
	/**
	 * Linear scan matching on id alone; the signature plays no part in detecting duplicates.
	 */
	private boolean duplicateSetNotify(long setId, List<ShareSet> sets){
		
		for (ShareSet fs : sets){
			if(fs.setId == setId){
				return true;
			}
		}
		return false;
	}
	
	private boolean duplicateFileNotify(long fileId, List<FileSet> files){
		
		for (FileSet fs : files){
			if(fs.fileId == fileId){
				return true;
			}
		}
		return false;
	}
	
	// TODO refactor handle update function
	
	private long handleUpdate(long lastTime){
		// If 5000 ms have passed since lastTime, the task is reposted 300 ms out and a new window
		// starts at curTime. Otherwise it is reposted after curTime - lastTime, the time already
		// elapsed in the window. Example: lastTime 10000 and curTime 10300 give a delay of 300 and
		// return 10000; curTime 16000 posts at 300 ms and returns 16000. removeCallbacks keeps at
		// most one pending run.
		if (!pause){
			long curTime = System.currentTimeMillis();
			if (curTime >= lastTime + 5000) {
				_notifyHandler.removeCallbacks(notifyTask);
				_notifyHandler.postDelayed(notifyTask, 300);
				lastTime = curTime;
			}else{
				_notifyHandler.removeCallbacks(notifyTask);
				_notifyHandler.postDelayed(notifyTask, (curTime - lastTime));
			}
		}
		return lastTime;
	}
	
	private long handleFastUpdate(long lastTime){
		// Same scheduling as handleUpdate, but with a 2000 ms window; when paused it returns
		// lastTime unchanged.
		if (!pause){
			long curTime = System.currentTimeMillis();
			if (curTime >= lastTime + 2000) {
				_notifyHandler.removeCallbacks(notifyTask);
				_notifyHandler.postDelayed(notifyTask, 300);
				lastTime = curTime;
			}else{
				_notifyHandler.removeCallbacks(notifyTask);
				_notifyHandler.postDelayed(notifyTask, (curTime - lastTime));
			}
		}
		return lastTime;
	}

	// MediaLibraryListener: the library's changes go out as the notify* broadcasts above; the
	// rest acts on the app's own storage and account.

	public boolean removeGeneratedFiles(long mediaItemId) {
		// Clears the item's generated files from app storage and always reports success.
		SyveRioStorage.getInstance(SyveRioAndroid.mContext).clearItem(mediaItemId);
		return true;
	}

	public boolean removeOriginal(long mediaItemId, String path) {
		// Success is whatever the MediaStore removal helper returns.
		return MediaLibraryUtils.removeFileFromAndroidMediaStore(SyveRioAndroid.mContext, mediaItemId, path);
	}

	public boolean checkIfAccountExpired() {
		return SyveRioAndroid.isExpired();
	}

	public void accountExpired() {
		SyveRioAndroid.getInstance().accountExpired();
	}

	public boolean requestSync() {
		// Starts a push/pull with argument 0 and reports true whether or not it succeeds.
		SyveRioAndroid.doPushPull(0);
		return true;
	}

	/**
	 * This and the following callbacks take no action and return true, apart from onSync, which
	 * does nothing.
	 */
	public boolean removeSync(long id) {
		return true;
	}

	public boolean userActioned(long id) {
		return true;
	}

	public void onSync(SyncState state) {
	}

	public boolean sharingItem(long id) {
		return true;
	}

	public boolean trashItem(MediaItem item) {
		return true;
	}

	public boolean sharingItem(MediaItem item) {
		return true;
	}

	public boolean restoreFile(long id) {
		return true;
	}

	public boolean verifySync(long id, String mediaItemSyncId) {
		return true;
	}
}
