/*
 * Contract for a named group of media items, such as an event, album, label or the trash. It
 * exposes identity, dates, a capability bitmask, attribute lookup, item listing and cover
 * selection, edits to membership and order that throw ModelException, and publishing through an
 * ISyveRioService. Because it extends Serializable, any non-transient field of an implementing
 * class must itself be serializable, or serialization fails at runtime.
 */
package fi.bralanor.commons.media;

import fi.bralanor.api.ISyveRioService;
import fi.bralanor.commons.domain.EmailInfo;
import fi.bralanor.commons.domain.SetInfo;

import java.io.Serializable;
import java.util.List;

public interface MediaSet extends Serializable {
	/**
	 * Set types are plain numbers, not bits: SETS_TYPE_LABELS is 3, which equals EVENTS | ALBUMS,
	 * so types are compared with equality. The values run from 1 to 9, then 12 and 16, and getType
	 * returns them as a long.
	 */
	public static final int	SETS_TYPE_EVENTS	= 0x00000001;
	public static final int	SETS_TYPE_ALBUMS	= 0x00000002;
	public static final int	SETS_TYPE_LABELS	= 0x00000003;
	public static final int	SETS_TYPE_CAMERAS	= 0x00000004;
	public static final int	SETS_TYPE_FAVORITES	= 0x00000005;
	public static final int	SETS_TYPE_TRASH		= 0x00000006;
	public static final int	SETS_TYPE_VIDEOS	= 0x00000007;
	public static final int	SETS_TYPE_RECENT	= 0x00000008;
	public static final int	SETS_TYPE_DATE		= 0x00000009;
	public static final int	SETS_TYPE_VIRT		= 0x0000000C;
	public static final int	SETS_TYPE_SMARTVIEW	= 0x00000010;

	/**
	 * MAX_SETS_TYPE equals SETS_TYPE_SMARTVIEW (16), so a check with type <= MAX_SETS_TYPE accepts
	 * smart views, while type < MAX_SETS_TYPE would reject them.
	 */
	public static final int	MAX_SETS_TYPE		= 0x00000010;

	/**
	 * Capability flags are single bits from 1 to 256 and are combined with OR into getFlags; a set
	 * that can delete and share has 1 | 32 = 33, and (flags & FLAG_CAN_SHARE) != 0 tests one
	 * capability.
	 */
	public static final int	FLAG_CAN_DELETE				= 1;
	public static final int	FLAG_CAN_MODIFY				= 2;
	public static final int	FLAG_CAN_REORDER			= 4;
	public static final int	FLAG_DELETES_TO_TRASH		= 8;
	public static final int	FLAG_CAN_SPLIT				= 16;
	public static final int	FLAG_CAN_SHARE				= 32;
	public static final int FLAG_IS_SHARED				= 64;
	public static final int FLAG_CAN_RENAME				= 128;
	public static final int FLAG_REVERSE_SEQUENCE		= 256;

	public long getId();

	public long getCreated();
	
	public long getType();

	/** Unique name of the media set */
	public String getSyncName();

	/** Local name of the media set */
	public String getName();

	public String getSignature();

	public long getFlags();

	public String getAttribute(String key);

	public String getAttributes();

	public int getCount();

	/**
	 * The plain getCount and this variant differ by the isLive choice; getCountForSet instead
	 * counts against a sync flag and a lastIndex, the same index that getItemsForSet takes.
	 */
	public int getCount(boolean isLive);

	public int getCountForSet(boolean sync, long lastIndex);

	public long getDate();

	public long getStartDate();

	public long getEndDate();

	public String getPublishUrl();

	public boolean isPublished();

	public List<MediaItem> getItems(int sortOrder) throws ModelException;

	public MediaItem getCoverImage() throws ModelException;

	public SetInfo getSetInfo();

	/**
	 * The splitBefore argument marks the existing item before which the new items go; addItem and
	 * reorderItems have variants with and without it.
	 */
	public void addItems(List<MediaItem> items, MediaItem splitBefore) throws ModelException;

	/**
	 * This variant takes the library explicitly and declares no checked exception, unlike
	 * removeItem(MediaItem).
	 */
	public void removeItem(MediaLibrary library, MediaItem item);

	/**
	 * addItem(long) takes a single id, while addItem(long, long) takes an event id and then a set
	 * id; both parameters are long, so their order is not type-checked.
	 */
	public void addItem(long id) throws ModelException;

	public void update(SetInfo setInfo);

	public Long getLocalId();

	public void setDate(long date) throws ModelException;

	public void setDescription(String description) throws ModelException;

	public void setName(String name) throws ModelException;

	public void setPassword(String password) throws ModelException;

	public void addItem(MediaItem mediaItem) throws ModelException;

	public void addItems(List<MediaItem> mediaItems) throws ModelException;

	public void removeItem(MediaItem mediaItem) throws ModelException;

	public void removeItems(List<MediaItem> mediaItems) throws ModelException;

	public void _removeItems(List<MediaItem> mediaItems) throws ModelException;

	public void addSyncItems(List<MediaItem> mediaItems) throws ModelException;

	public void addItem(MediaItem mediaItem, MediaItem splitBefore) throws ModelException;

	public void changeLocalName(String name) throws ModelException;

	public void remove() throws ModelException;

	/**
	 * removeThisSet takes a recursive flag, while remove takes none.
	 */
	public void removeThisSet(boolean recursive) throws ModelException;

	public void reorderItems(List<MediaItem> items, MediaItem splitBefore) throws ModelException;
	
	public List<MediaItem> getItemsWithOriginal(int sortOrder)
			throws ModelException;

	public void reorderItems(List<MediaItem> mediaItems) throws ModelException;
	
	public boolean shareEmail(List<EmailInfo> emails);
	
	public void addItem(long eventId, long setId) throws ModelException;
	
	/**
	 * publish returns a String, while isPublished and getPublishUrl read back the published state.
	 */
	public String publish(ISyveRioService service) throws ModelException;
	
	public void unpublish(ISyveRioService service) throws ModelException;

	public List<MediaItem> getItemsForSet(long lastIndex, int sortOrder) throws ModelException;

	/**
	 * Attribute names and values are passed as two separate arrays, as in
	 * MediaLibrary.getSetsLike.
	 */
	public List<MediaItem> getItemsLike(int sortOrder, String[] attrName, String[] attrValue) throws ModelException;
}
