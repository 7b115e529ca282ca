/*
 * Declares the contract for set records. It covers inserting, deleting and updating sets, and
 * adding an item to a set with a sequence value. Its many lookups return SetInfo objects, lists or
 * cursors. Navigation is symmetric: each getNext method has a getPrev twin with identical
 * parameters, and some are narrowed further by column and value arrays. Several queries also have
 * a Sync counterpart. Through IDao, implementations also provide transactions, record marking and
 * table clearing.
 */
package fi.bralanor.commons.dao;

import android.content.ContentValues;
import android.database.Cursor;

import fi.bralanor.commons.domain.SetInfo;

import java.util.List;

public interface ISetsDao extends IDao {
	
	/**
	 * Returns a long rather than a boolean, unlike the delete and update methods here.
	 */
	public long insert(SetInfo set);
	
	public boolean delete(String setName);
	
	public boolean delete(long setId);
	
	public boolean deleteSync(String setName);
	
	/**
	 * Takes column-to-value pairs for one set id, while the overload below takes a whole SetInfo.
	 */
	public boolean update(long setId, ContentValues values);
	
	public boolean update(SetInfo set);
	
	public boolean addItem(long id, long parentSig, long setId, long seq);
	
	public SetInfo getSet(long id);
	
	public SetInfo getLocalSet(String setName);

	public Cursor getSetCursor(long id);
	
	public SetInfo getSet(int type, String label);
	
	public SetInfo getSet(int type, long id);

	public int getSetCount(long id);

	/**
	 * The sorting arguments in this group are plain ints, the same kind used by the IDao and
	 * IPhotoDao sorting codes.
	 */
	public SetInfo getNextSet(long setId, int sorting);

	public SetInfo getPrevSet(long setId, int sorting);
	
	public SetInfo getNextSet(long id, long sig, int sorting);

	public SetInfo getPrevSet(long id, long sig, int sorting);
	
	public SetInfo getNextSetForSet(long id, long sig, long timeStamp, int sorting);

	public SetInfo getPrevSetForSet(long id, long sig, long timeStamp, int sorting);
	
	public SetInfo getNextSet(long setId, int sorting, String[] column, String[] what);
	
	public SetInfo getPrevSet(long setId, int sorting, String[] column, String[] what);
	
	public SetInfo getNextSet(long id, long sig, int sorting, String[] column, String[] what);
	
	public SetInfo getPrevSet(long id, long sig, int sorting, String[] column, String[] what);
	
	public SetInfo getNextSyncSet(long id, int sorting);
	
	public SetInfo getPrevSyncSet(long id, int sorting);
	
	public SetInfo getNextSyncSet(long id, int sorting, String[] columns, String[] args);
	
	public SetInfo getPrevSyncSet(long id, int sorting, String[] columns, String[] args);
	
	public SetInfo getNextSyncSet(long id, long sig, int sorting);
	
	public SetInfo getPrevSyncSet(long id, long sig,int sorting);
	
	public SetInfo getNextSyncSetForSet(long id, long sig, long timeStamp, int sorting);
	
	public SetInfo getPrevSyncSetForSet(long id, long sig, long timeStamp, int sorting);
	
	public SetInfo getNextSyncSet(long id, long sig, int sorting, String[] column, String[] what);
	
	public SetInfo getPrevSyncSet(long id, long sig, int sorting, String[] column, String[] what);
	
	/**
	 * One form checks against several types at once and the other against a single type; both
	 * return an int.
	 */
	public int containedIn(int[] types, long sig);
	
	public int containedIn(int type, long sig);
	
	public long containsSet(long imageSig);
	
	public String getSetDescription(long type);

	public List<SetInfo> getSyncCameraSets(int size, int sorting, int offset, int limit, String brand, String model);
	
	public List<SetInfo> getSets(int size, int sorting, int limit, int filter);

	public List<SetInfo> getEventSetsBySet(long setId, int sorting, int limit, int filter);
	
	public List<SetInfo> getSetsUpdated(int size, int sorting, int filter);
	
	public List<SetInfo> getSets(int size, int sorting, int limit);
	
	/**
	 * Cursor results pass to the caller, who must close them.
	 */
	public Cursor getSetsCursor(long parent, long mediaSig, int sorting);
	
	public Cursor getSetsCursor(List<Integer> types, int sorting);
	
	public Cursor getFilteredSetsCursor(List<Integer> types, int sorting);
	
	public List<SetInfo> getSetsLike(int size, int sorting, int limit, int filter, String[] columns, String[] values);

	public List<SetInfo> getSetsByType(long id, int type);
	
	public List<SetInfo> getFilteredSets(int size, int sorting, int offset, int limit, String filter);

	public List<SetInfo> getSyncFilteredSets(int size, int sorting, int offset, int limit, String filter, boolean isPhone);

	public List<SetInfo> getSyncSets(int size, int sorting, int offset, int limit);
	
	public List<SetInfo> getSyncSets(long setId, int sorting);
	
	public List<SetInfo> getSyncSets(long setId, int sorting, int limit);
	
	public List<SetInfo> getSyncSetsName(long setId, int sorting, int limit);

	public List<SetInfo> getSyncSetsName(int size, int sorting, int offset, int limit, String filter);
	
	public List<SetInfo> getSyncSetsLike(int size, int sorting, int offset, int limit, String[] columns, String[] values);
	
	public List<SetInfo> getSets(long parent, int sorting);
	
	public List<SetInfo> getSets(long parent, int sorting, int limit);

	public List<SetInfo> getSets(long parent, long mediaSig, int sorting);
	
	public List<SetInfo> getNullSigSets();
	
	public boolean restoreSync(String path);
	
	public SetInfo getSyncSet(long id);
	
	public SetInfo getSyncSet(String path);

	public SetInfo getSyncSet(int size, String filename);
	
	public boolean setSetDescription(long setId, String descr);

	public SetInfo getSyncSet(int size, long id);

	public boolean mark(long id);
	
	public boolean isMapped(long id, long sig);
	
	public boolean isSyncMapped(long setId, long id);
	
	public boolean isSetDeleted(String name);
	
	public String getAttr(long id);
	
	/**
	 * The boxed return type lets an implementation return null.
	 */
	public Long getFavoriteSet();
}
