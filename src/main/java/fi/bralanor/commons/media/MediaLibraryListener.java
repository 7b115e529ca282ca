/*
 * Callback contract that the media library uses through setMediaListener and getMediaListener. It
 * covers removal of generated and original files, account-expiry checks, events for new, updated
 * and deleted items and sets, sync requests and progress, and per-item sharing, trash and restore
 * queries. Methods that return boolean hand a result back to the library, while the notify methods
 * return nothing.
 */
package fi.bralanor.commons.media;

public interface MediaLibraryListener {
	public boolean removeGeneratedFiles(long mediaItemId);

	public boolean removeOriginal(long mediaItemId, String signature);

	public boolean checkIfAccountExpired();

	public void accountExpired();

	public void notifyNewFile(long mediaItemId, String mediaItemMediaId);

	/** Media item was updated, such as captions, description, favorite etc */
	public void notifyFileUpdated(long mediaItemId, String mediaItemMediaId);

	public void notifyFileDeleted(long id, String generationId);

	public void notifyNewSet(long id, String name);

	public void notifySetUpdated(long id, String name);

	public void notifySetDeleted(long id, String name);

	public boolean requestSync();
	
	public boolean removeSync(long id);
	
	public boolean userActioned(long id);

	/**
	 * Sync progress states passed to onSync, declared in the order started, running, complete.
	 */
	public static enum SyncState {SYNC_STARTED, SYNC_RUNNING, SYNC_COMPLETE};
	
	public void onSync(SyncState state);
	
	/**
	 * sharingItem is overloaded for an id and for a MediaItem, while trashItem takes only a
	 * MediaItem.
	 */
	public boolean sharingItem(long id);
	
	public boolean trashItem(MediaItem item);
	
	public boolean sharingItem(MediaItem item);
	
	public boolean restoreFile(long id);
	
	public boolean verifySync(long id, String mediaItemSyncId);
}
