/*
 * Central contract for the local media database and its link to the SyveRio service. It covers
 * setup and teardown, login and account calls, lookups and sorted or filtered listings of items
 * and sets, transactions, sharing, trash handling and pushing local changes to the server.
 * Storage, a MediaLibraryHelper callback and a MediaLibraryListener are plugged in through
 * setters. Server-bound calls take an ISyveRioService argument instead of the library holding one.
 */
package fi.bralanor.commons.media;

import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.domain.User;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.commons.domain.EmailInfo;
import fi.bralanor.commons.domain.SyverioCard;
import fi.bralanor.commons.domain.MediaStorage;

import gnu.trove.list.TLongList;

import java.util.List;
import java.util.Map;

public interface MediaLibrary {

	/**
	 * Direction values for sortDirection parameters; SORT_DESCEND and SORT_ORDER_DATE_TAKEN are
	 * both 1, so a call with sortOrder and sortDirection swapped still compiles and runs.
	 */
	public static final int	SORT_ASCEND				= 0;
	public static final int	SORT_DESCEND			= 1;

	public static final int	SORT_ORDER_DATE_TAKEN	= 1;
	public static final int	SORT_ORDER_DATE_ADDED	= 2;

	/**
	 * Log levels rise with severity from 0 (trace) to 7 (fatal); setLogLevel takes one of these
	 * values.
	 */
	public static final int	LOG_TRACE	= 0;
	public static final int	LOG_DEBUG	= 1;
	public static final int	LOG_DETAIL	= 2;
	public static final int	LOG_INFO	= 3;
	public static final int LOG_NOTICE  = 4;
	public static final int LOG_WARN	= 5;
	public static final int	LOG_ERROR	= 6;
	public static final int	LOG_FATAL	= 7;

	public void setLogLevel(int level);

	/** One time initialization, to be called during application startup */
	public void initialize(Object context, String dbPath);

	public void release();

	public void lock();

	public void logout();

	public boolean isAttached();

	public void setMediaStorage(MediaStorage mediaStorage);

	public void setMediaCallback(MediaLibraryHelper callback);

	public void setMediaListener(MediaLibraryListener listener);

	public MediaLibraryListener getMediaListener();

	public int getMediaCount(int mediaType);

	public MediaItem getMediaItem(long mediaItemId);

	public MediaItem getMediaItem(String fileSignature);

	public MediaItem getLocalItem(String signature);

	public boolean updateLocalUser(User user);

	public void setUserId(Long id);
	
	public User getUser();

	public long getUserId();

	public String getHostName();

	public boolean login(String email, String passwordHash);

	public boolean createAccount(String email, String passwordHash);

	public boolean changeEmail(ISyveRioService mobiService, String newEmail);

	public int updateUserInfo(ISyveRioService mobiService, String name, String email) throws ModelException;

	public boolean updateUserName(ISyveRioService mobiService, String name);

	/** General purpose function to check if a set (of mediaSetType) with
	 * the specified mediaSetId can contain an item */
	public boolean containedIn(int mediaSetType, long mediaSetId);

	public boolean containedIn(int mediaSetsType[], long mediaSetId);

	/**
	 * getMediaSet(long) and getMediaSet(int) are chosen by the argument type: getMediaSet(5) with
	 * an int binds to the set-type overload, not the id lookup, so an id must be passed as a long.
	 */
	public MediaSet getMediaSet(long id);

	/**
	 * This overload and getMediaSet(int, long) have the same parameter types in opposite order; a
	 * call with two int arguments, such as getMediaSet(5, 1), matches both and fails to compile as
	 * ambiguous, so cast the id to long.
	 */
	public MediaSet getMediaSet(long id, int mediaSetType);

	public MediaSet getMediaSet(int mediaSetType, long id);

	public MediaSet getMediaSet(int mediaSetType);

	public List<MediaSet> getEventMediaSets(long txn, int sortOrder,
			int sortDirection, int limit);

	public List<MediaSet> getMediaSets(int mediaSetType, int sortOrder);

	public List<MediaSet> getMediaSets(int mediaSetType, int sortOrder,
			boolean reverseSequence);

	public MediaSet getTrashSet() throws ModelException;

	public MediaSet getMediaSet(String syncName);

	public MediaSet getMediaSet(int setType, String name);
	
	/**
	 * Get a mediaset based on the cloud server name
	 */
	public MediaSet getLocalMediaSet(final String cloudName);

	/**
	 * Get a mediaset based on the cloud server id
	 */
	public MediaSet getLocalMediaSet(final long cloudId, final int type);

	/**
	 * Like getMediaSet, this overload is told apart from getMediaSets(int mediaSetType, int
	 * sortOrder) only by the type of its first argument: an int value lists by set type, and a
	 * long value lists the children of a parent.
	 */
	public List<MediaSet> getMediaSets(long parentId, int sortOrder);

	public List<MediaSet> getMediaSets(long parentId, int sortOrder,
			int sortDirection);

	/**
	 * Get the latest media sets with changes since the server id.
	 * 
	 * @param txn
	 * @param sortOrder
	 * @param sortDirection
	 * @return The list of media sets
	 */
	public List<MediaSet> getMediaSetsUpdated(int txn, int sortOrder, int sortDirection);

	/**
	 * The int-first overloads list by set type, while getMediaSets(long parentId, int, int) lists
	 * children of a parent.
	 */
	public List<MediaSet> getMediaSets(int mediaSetType, int sortOrder,
			int sortDirection);

	public List<MediaSet> getMediaSets(int mediaSetType, int sortOrder,
			int sortDirection, int limit);

	public int getMediaSetCount(long parentId);

	public List<MediaSet> getSetsLike(int mediaSetType, int sortOrder, int sortDirection, int limit,
			String[] attributes, String[] values);

	public List<MediaSet> getFilteredSets(int mediaSetType, int sortOrder,
			int sortDirection, int limit, String pattern);

	public List<MediaSet> getLocalFilteredSets(int mediaSetType, int sortOrder,
			int sortDirection, int limit, String pattern);

	public boolean restoreSync(String signature);

	public MediaSet createMediaSet(int mediaSetType, long parentId, long date,
			String setName, String setDescription) throws ModelException;

	public MediaSet createMediaSet(int mediaSetType, long parentId, long date,
			String setName) throws ModelException;

	public List<MediaItem> getMediaItems(int sortOrder, int start, int count);

	public List<MediaItem> getSyncMediaItems(int sortOrder, int start, int count);

	/**
	 * IllegalArgumentException is unchecked, so naming it here documents the failure but does not
	 * force callers to catch it.
	 */
	public boolean setSyncDb(String syncDb) throws IllegalArgumentException;

	public boolean setTxn(long txn);

	/**
	 * getTxn returns a long while getMediaSetsUpdated takes an int txn, so passing this value
	 * there needs a cast that drops any bits above the int range.
	 */
	public long getTxn();

	public long getSyncTxn();
	
	public MediaSet getPrevMediaSet(long mediaSetId, int mediaSetType);

	public MediaSet getNextMediaSet(long mediaSetId, int mediaSetType);

	public MediaSet getPrevMediaSetForSet(Long mediaSetId, long date, long mediaItemId, int sortOrder);

	public MediaSet getNextMediaSetForSet(Long mediaSetId, long date, long mediaItemId, int sortOrder);

	public MediaSet getPrevMediaSet(Long mediaSetId, long date, int sortOrder);

	public MediaSet getNextMediaSet(Long mediaSetId, long date, int sortOrder);

	public MediaSet getPrevMediaSet(long mediaSetId, int mediaSetType,
			String attributes[], String values[]);

	public MediaSet getNextMediaSet(long mediaSetId, int mediaSetType, String attributes[],
			String values[]);

	public MediaSet getPrevMediaSet(Long mediaSetId, long date, int sortOrder,
			String attributes[], String values[]);

	public MediaSet getNextMediaSet(Long mediaSetId, long date, int sortOrder,
			String attributes[], String values[]);

	/**
	 * inTransaction, beginTransaction and endTransaction are declared together; endTransaction's
	 * flag carries the commit choice.
	 */
	public boolean inTransaction();

	public void beginTransaction();

	public void endTransaction(boolean commit);

	public String getShareUrlFormat();

	/**
	 * Both shareEmail overloads declare ModelException, while shareAdhoc reports its outcome only
	 * through its boolean result.
	 */
	public boolean shareEmail(List<EmailInfo> emails, List<Long> mediaItemIds) throws ModelException;

	public boolean shareEmail(List<EmailInfo> emails, long mediaSetId) throws ModelException;

	public boolean shareAdhoc(List<EmailInfo> emails, List<Long> mediaItemIds);

	public String getThumbnailUrlFormat();

	public void rotate(Long mediaItemId, int angle, boolean update);

	public void crop(Long mediaItemId, float left, float top, float right,
			float bottom, boolean update);

	public long getFavoriteSetId();

	public void setFavoriteSetId(long mediaSetId);
	
	/**
	 * Cards are added, deleted and renamed by String cardId, but are looked up by long id or by
	 * name, and getCards returns them keyed by String.
	 */
	public void addMobiCard(String cardId, String name, String secret);
	
	public void delMobiCard(String cardId);
	
	public SyverioCard getCard(long id);
	
	public SyverioCard getCard(String name);
	
	public Map<String, SyverioCard> getCards();
	
	public void updateMobiCardName(String cardId, String cardName);

	public String getConfigValue(String name);

	public boolean clearDatabase();

	/** Recalculates signature of all media items and removes duplicate items. */
	public void updateSignatures();

	/** Determines if there are any multiplies with the same signature */
	public boolean isDuplicate(String md5sum);

	/** Determines the set's signature by examining media items in the set */
	public String computeSetSignature(MediaSet set) throws ModelException;

	/** Determines if there is a set with the same signature, 
	 * which has been deleted but can be (un)deleted. */
	public boolean isSetDeleted(String signature);

	public boolean updatesPending();

	public void deleteFile(MediaItem mediaItem) throws ModelException;

	/**
	 * The trash can be filled with one item, a list, one item with a send flag, or raw ids in a
	 * Trove TLongList, a list of primitive longs without boxing.
	 */
	public void moveToTrash(MediaItem mediaItem) throws ModelException;

	public void moveToTrash(List<MediaItem> mediaItems) throws ModelException;

	public void moveToTrash(MediaItem item, boolean send) throws ModelException;
	
	public void moveToTrashById(TLongList mediaItemIds) throws ModelException;
	
	public void restore(List<MediaItem> mediaItems) throws ModelException;
	
	public void restoreAll() throws ModelException;

	/**
	 * This overload and the next are identical except for the trailing long dateTimeAdded; with
	 * many adjacent parameters of the same type (two Doubles, two ints), the compiler cannot catch
	 * arguments given in the wrong order.
	 */
	public boolean addMediaItem(String path, long dateTimeTaken, String description, Long mediaId, Double latitude, Double longitude, int width, int height, boolean duplicate, String description2) throws ModelException;

	public boolean addMediaItem(String genId, long dateTimeTaken, String description, Long mediaId, Double latitude, Double longitude, int width, int height, boolean duplicate, String description2, long dateTimeAdded) throws ModelException;

	/**
	 * endIndex and serviceUserId are both long, so swapping them still compiles.
	 */
	public boolean pushUpdates(ISyveRioService service, long endIndex, long serviceUserId) throws ModelException;

	/**
	 * flushTrash works on one item and returns a boolean without a checked exception, unlike
	 * emptyTrash.
	 */
	public boolean flushTrash(ISyveRioService service, MediaItem mediaItem, long serverId);
	
	/**
	 * Takes an EmptyTrashListener whose callbacks carry the number of items to delete, each
	 * removed id with the count remaining, and a final success flag.
	 */
	public ISyveRioApiResponse emptyTrash(ISyveRioService service, boolean wait, EmptyTrashListener listener) throws ModelException;

	public void moveToEvent(MediaItem mediaItem, long txn, long mediaSetId) throws ModelException;

	/**
	 * Unlike the other addMediaItem overloads, this one takes the Long media store id third, has
	 * no description arguments, and adds isVideo and a signature.
	 */
	public boolean addMediaItem(String path, long dateTimeTaken, Long mediaStoreId, Double geoLatitude, Double geoLongitude, int width, int height, boolean isVideo, String signature) throws ModelException;

}
