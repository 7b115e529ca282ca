/*
 * Declares the contract for reading and writing local media file records, on top of the IDao
 * transaction and lifecycle calls. It repeats the column names of the files table and adds sorting
 * and status codes. It also adds aspect-ratio codes that match the 0, 1 and 2 stored in the
 * table's aspect_ratio column. Its methods cover lookups by id, signature, row or server id; paged
 * and filtered set listings returned as MediaFileInfo lists or raw cursors; counts and sequence
 * bounds; and single-field updates. Many lookups come in pairs, one plain and one with Sync in the
 * name, that take the same arguments.
 */
package fi.bralanor.commons.dao;

import android.content.ContentValues;
import android.database.Cursor;

import fi.bralanor.commons.domain.MediaFileInfo;

import java.util.List;

public interface IPhotoDao extends IDao {
	
	/**
	 * These hold the same strings as the matching FilesTbl column constants, so either set can
	 * name these columns in queries and updates.
	 */
	static final String KEY_FILE_SIGNATURE = "signature";
	static final String KEY_FILE_NAME = "name";
	static final String KEY_FILE_TYPE = "type";
	static final String KEY_FILE_FLAGS = "flags";
	static final String KEY_FILE_DURATION = "duration";
	static final String KEY_FILE_LAT = "lat";
	static final String KEY_FILE_LNG = "lng";
	static final String KEY_FILE_CITY = "city";
	static final String KEY_FILE_STATE = "state";
	static final String KEY_FILE_COUNTRY = "country";
	static final String KEY_FILE_PT_INTEREST = "point_of_interest";
	static final String KEY_FILE_ATTR = "attr";
	static final String KEY_FILE_GEN_ID = "generation_id";
	static final String KEY_FILE_DATE_TAKEN = "date_time_taken";
	/**
	 * This has one leading underscore, while the table column FilesTbl.KEY_FILE_CREATED has two,
	 * so this value does not name that column.
	 */
	static final String KEY_FILE_CREATED = "_created_on";

	/**
	 * Value 1 equals IDao.SORTING_DESC. Sorting is a plain int, so nothing in the method
	 * signatures keeps the two code families apart.
	 */
	static final int SORTING_UPLOAD_DATE = 1;
	static final int SORTING_DATE_TAKEN = 2;

	/**
	 * These are the codes that needsUpdating returns, as its javadoc states. Zero means error.
	 */
	static final int STATUS_ERROR = 0;
	static final int STATUS_OK = 1;
	static final int STATUS_INSERTED = 2;
	static final int STATUS_UPDATED = 3;
	
	/**
	 * Landscape
	 */
	static final int ASPECT_RATIO_LAND = 1;
	
	/**
	 * Panorama
	 */
	static final int ASPECT_RATIO_PANO = 2;
	
	/**
	 * Portrait
	 */
	static final int ASPECT_RATIO_PORT = 0;
	
	public boolean insert(MediaFileInfo info);
	
	public boolean delete(long id);
	
	public int replace(MediaFileInfo info);
	
	public MediaFileInfo getPhotoInfo(long id);
	
	public MediaFileInfo getPhotoInfo(String signature);
	
	public MediaFileInfo getPhotoInfoByRow(long row);
	
	public MediaFileInfo getSyncPhotoInfo(String signature);
	
	public MediaFileInfo getSyncPhotoInfo(long id);
	
	public MediaFileInfo getPhotoInfoByServerId(long serverId);
	
	public List<MediaFileInfo> getPhotoRange(long fromId, long toId, int sorting);
	
	public List<MediaFileInfo> getPhotoSet(long setId, int sorting);
	
	public List<MediaFileInfo> getPhotoSetLike(long setId, int sorting, int start, int amount, String[] columns, String[] values);

	public Cursor getPhotoSetCursor(long setId, int sorting);

	public Cursor getPhotoSetCursor(long setId, int sorting, int start, int amount);

	public List<MediaFileInfo> getPhotoSetIds(long setId, int sorting);
	
	public List<MediaFileInfo> getSyncPhotoSet(long setId, int sorting);
	
	public List<MediaFileInfo> getPhotoSet(long setId, int sorting, int start, int amount);
	
	public List<MediaFileInfo> getPhotoSetForSet(long setId, long mediaSetId, int sorting);
	
	public List<MediaFileInfo> getSyncPhotoSetForSet(long setId, long mediaSetId, int sorting);
	
	public List<MediaFileInfo> getSyncPhotoSetWithOriginal(long setId, int sorting, int start, int amount);
	
	public List<MediaFileInfo> getSyncPhotoSetLike(long setId, int sorting, int start, int amount, String[] columns, String[] values);
	
	public List<MediaFileInfo> getSyncPhotoSet(long setId, int sorting, int start, int amount);
	
	public List<MediaFileInfo> getUpdatedPhotos(int type, int flags, int sorting);
	
	public List<MediaFileInfo> getSyncPhotos(int type, int flags, int sorting);
	
	public int totalMediaForSet(long setId, long mediaSetId);
	
	public int totalMedia(long setId);

	public int totalMedia(int sorting);
	
	public int totalSyncMediaForSet(long setId, long mediaSetId);
	
	public int totalSyncMedia(long setId);

	public int totalSyncMedia(int sorting);
	
	public long getMaxSeq(long setId);

	public long getMinSeq(long setId);
	
	public long getSyncMinSeq(long setId);
	
	public long getSyncMediaAfter(long id, long setId);
	
	public long getSyncMediaBefore(long id, long setId);
	
	public long getSyncMediaWhere(long id, long setId);
	
	public long getSyncMaxSeq(long setId); 

	public int getPhotoCount(int type, int filters, int sorting);
	
	public int getVideoCount(int type, int filters, int sorting);
	
	/**
	 * The arguments follow the order of SQLiteDatabase.query: columns, selection, selection args,
	 * group by, having, order by and limit.
	 */
	public Cursor query(String[] columns, String where, String[] args, String grouping, String having, String sort, String limit);

	/**
	 * This form is the same but without a limit argument.
	 */
	public Cursor query(String[] columns, String where, String[] args, String grouping, String having, String sort);

	public Cursor rawPhotoQuery(String query, String[] args);

	public long getMediaWhere(long find, long setId);

	public long getMediaAfter(long find, long setId);

	public long getMediaBefore(long find, long setId);

	/**
	 * Takes column-to-value pairs for the record with the given id, while the overload below takes
	 * a whole MediaFileInfo.
	 */
	public boolean update(long id, ContentValues values);

	public boolean update(MediaFileInfo info);

	/**
	 *
	 * @param found has the file been found from server, should be retrieved later
	 * @return true if record group was updated
	 */
	public boolean setUpdated(boolean found);

	public boolean mark(long id);
	
	public boolean contains(String signature);
	
	public Long getSyncFileId(String signature);

	/**
	 * @param id
	 * @param parentId
	 * @return one of the statuses
	 */
	public int needsUpdating(long id, long parentId);
	
	/**
	 * @param id
	 * @param signature
	 * @param parentId
	 * @return one of the statuses
	 */
	public int needsUpdating(long id, long signature, int parentId);
	
	/**
	 * Favorite is a boolean here, but the table stores it as an integer, and FilesTbl reads it
	 * back as true when the value is above zero.
	 */
	public boolean updateFavorite(long id, boolean favorite);
	
	public boolean updateAttr(long id, String attr);
	
	public boolean updateSignature(long id, String signature);
	
	/**
	 * The count is stored in the non-null integer column images_retrieved.
	 */
	public boolean updateImagesRetrieved(long id, int retrieved);
	
	public boolean removeFromSets(long id);
	
	/**
	 * Here the signature is a long, while contains, getPhotoInfo and updateSignature take it as a
	 * String.
	 */
	public boolean removeFromSet(long setId, long signature);
	
	public boolean removeFromSyncSets(long id);
	
	public boolean removeFromSyncSet(long setId, long signature);

	public boolean removeSetMapping(long setId);
	
}
