/*
 * Presents one stored set record as a media set backed by the shared library instance and its set,
 * photo and sync-action data access objects. Reads pick the synchronized tables when the library
 * is attached and the local tables otherwise, and most of them hold the library lock while they
 * query. Writes change the set rows and item mappings, then queue JSON-encoded sync actions and
 * tell the library's media listener what changed. Set ids of 2000000 and up take the synchronized
 * branches and reach their local counterpart through the set signature. Item order inside a set is
 * kept by widely spaced sequence numbers, so new items can be placed between existing neighbours.
 */
package fi.bralanor.commons.eflib;

import android.content.ContentValues;
import android.util.Log;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.domain.ShareUrl;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.IAlbumService;
import fi.bralanor.commons.dao.IPhotoDao;
import fi.bralanor.commons.dao.ISetsDao;
import fi.bralanor.commons.dao.ISyncActionDao;
import fi.bralanor.commons.domain.ActionInfo;
import fi.bralanor.commons.domain.EmailInfo;
import fi.bralanor.commons.domain.MediaFileAttributes;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.domain.SetInfo;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.utils.CommonsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so the wrapped SetInfo has to be serializable as well for an instance to be
 * written out.
 */
public final class EFSet implements MediaSet, Serializable {
	public final static String TAG = "EFSet";

	/**
	 * First sequence number given to an item placed in a set that has no items before or after the
	 * target date.
	 */
	public static final long SEQ_NUM_START = 1000000000;
	/**
	 * Gap left between neighbouring sequence numbers; new items take a full step, or half the
	 * remaining gap when a full step would reach the next neighbour.
	 */
	public static final long SEQ_NUM_INCREMENT = 1000000;

	private static final long serialVersionUID = 229384242L;
	/**
	 * Backing record for every getter. getSignature(EFLibrary) and updateName change it in place,
	 * so all holders of this object see the new name and signature.
	 */
	SetInfo setInfo;
	boolean attachedState;
	/**
	 * Cached item count; -1 means no count has been read yet. The count methods overwrite it, and
	 * the remove methods reset it.
	 */
	private int count = -1;

	/**
	 * A null record is refused here, so the getters below can delegate without null checks.
	 */
	public EFSet(SetInfo setInfo,boolean attachedState) {
		if (setInfo == null)
			throw new IllegalArgumentException("Set is null");
		
		this.setInfo = setInfo;
		this.attachedState = attachedState;
	}

	@Override
	public long getId() {
		return setInfo.getId();
	}
	
	@Override
	public long getType() {
		return setInfo.getType();
	}
	
	@Override
	public String getName() {
		return setInfo.getName();
	}
	
	@Override
	public String getSyncName() {
		return setInfo.getSyncName();
	}	

	@Override
	public String getSignature() {
		return setInfo.getSignature();
	}	
	
	@Override
	public long getFlags() {
		return setInfo.getFlags();
	}

	@Override
	public long getDate() {
		return setInfo.getDate();
	}
	
	@Override
	public long getCreated() {
		return setInfo.getCreated();
	}
	
	@Override
	public long getStartDate() {
		return setInfo.getStartDate();
	}

	@Override
	public long getEndDate() {
		return setInfo.getEndDate();
	}

	/**
	 * Looking up single attributes by key is refused; getAttributes returns the whole raw
	 * attribute string instead.
	 */
	@Override
	public String getAttribute(String key) {
		throw new IllegalArgumentException("Not supported");
	}
	
	@Override
	public String getAttributes() {
		return setInfo.getAttr();
	}

	/**
	 * Computes the signature lazily through the library and caches it on the record. If the
	 * computation throws, the trace is printed and null is returned, and the next call tries
	 * again.
	 */
	protected String getSignature(EFLibrary eflib) {
		if (setInfo.getSignature() == null) {
			try {
				setInfo.setSignature(eflib.computeSetSignature(this));
			} catch (ModelException me) {
				me.printStackTrace();
			}
		}
		return setInfo.getSignature();
	}

	@Override
	public void removeThisSet(boolean notifyServer) throws ModelException {
		// Sets with ids 1 to 6 are protected from deletion here and in remove().
		if (setInfo.getId() <= 6) {
			throw new ModelException("May not delete sets 1-6");
		}

		try {
			EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();

			ISetsDao setsDao = eflib.getSetsDao();

			// Local ids are deleted by id, while synchronized ids are deleted by signature, so a
			// synchronized set needs a non-null signature at this point.
			if (setInfo.getId() < 2000000L) {
				String eventStr = "removeThisSet: local id " + setInfo.getId();
				if (setsDao.delete(setInfo.getId()) == false) {
					throw new ModelException("Deletion failed for set "	+ setInfo.getId());
				} 
			} else {
				String eventStr = "removeThisSet: sync id " + setInfo.getId();
				if (setsDao.deleteSync(setInfo.getSignature()) == false) {
					throw new ModelException("Deletion failed for set "	+ setInfo.getId());
				} 
			}

			ISyncActionDao syncDao = eflib.getSyncActionDao();
			// Only album sets, and only when the caller asks for it, queue a server-side removal
			// that carries the set signature as its JSON parameter.
			if (setInfo.getType() == 2 && notifyServer == true) { // album set
								// Insert sync action only for album sets

				JSONObject json = new JSONObject();

				try {
					json.put("signature", setInfo.getSignature());
					syncDao.insert(3, setInfo.getId(), 5, json.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception me) {
			me.printStackTrace();
			throw new ModelException("Unable to retrieve media library instance");
		}
		// Clears the cached count so the next getCount reads it again from the database.
		count = -1;
		
	}
	
	@Override
	public void remove() throws ModelException {
		if (setInfo.getId() <= 6) {
			throw new ModelException("May not delete sets 1-6");
		}

		try {
			EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();

			ISetsDao setsDao = eflib.getSetsDao();

			// Remove all media items from the set
			removeItems(getItemsIds(0));

			int setType = setInfo.getType();
			// For set types other than 1, 2 and 3, only the items are removed and the set rows
			// stay in place.
			if (setType == 1 || setType == 2 || setType == 3) {
				ISyncActionDao syncDao = eflib.getSyncActionDao();
				SetInfo sinfo = null;

				String eventStr = "remove: " + setInfo.getId() + " sig: "	+ setInfo.getSignature();
				
				// Synchronized set on an attached library: the local row matched by signature is
				// deleted first, then the synchronized row. An album then queues a removal under
				// the synchronized id, with no parameters.
				if (setInfo.getId() >= 2000000L && eflib.isAttached()) {
					// File Sync cleanup
					
					// Get the local mapping
					sinfo = setsDao.getLocalSet(setInfo.getSignature());
					
					// Local set deletion
					if (sinfo != null) {
						setsDao.delete(sinfo.getId());
					}
					
					// Remove synchronized set
					if (setsDao.deleteSync(setInfo.getSignature()) == false) {
						throw new ModelException("Deletion failed for set "	+ setInfo.getId());
					} else {
						if (setInfo.getType() == 2) {
							// Insert sync action only for album sets
							syncDao.insert(3, setInfo.getId(), 5, null);
						}
					}
					
					
				} else {
					// A local set looks up its synchronized counterpart only when the library is
					// attached; when detached, sinfo stays null and the else branch below runs.
					if (eflib.isAttached()) {	
						// Local set cleanup
						sinfo = setsDao.getSyncSet(setInfo.getSignature());
					}
					
					
					// When a synchronized counterpart exists, the album removal is queued under
					// that counterpart's id. Otherwise it is queued under the local id, with the
					// signature as its JSON parameter.
					if (sinfo != null && sinfo.getId() >= 2000000L) {
						// Sync mapping for this ...
						setsDao.deleteSync(sinfo.getSignature());	
	
						if (setInfo.getType() == 2) {
							// Insert sync action only for album sets
							syncDao.insert(3, sinfo.getId(), 5, null);
						}
					} else {
						// No sync or local mappings 
						if (setInfo.getType() == 2) {
							JSONObject json = new JSONObject();
							try {
								json.put("signature", setInfo.getSignature());
								syncDao.insert(3, setInfo.getId(), 5, json.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// The local row is deleted in both cases, after the sync bookkeeping above.
					setsDao.delete(setInfo.getId());
				}
					
				// Both the set itself and any counterpart found above are reported as deleted, so
				// listeners tracking either id are updated.
				if (eflib.getMediaListener() != null) {
					eventStr = "All items in sets removed, notify system: " + setInfo.getId();

					eflib.getMediaListener().notifySetDeleted(setInfo.getId(),setInfo.getSignature());

					if (sinfo != null) { 
						eventStr = "   ...and notify delete set: " + sinfo.getId();
						eflib.getMediaListener().notifySetDeleted(
								sinfo.getId(), sinfo.getSignature());
					}
				}
			}

		} catch (Exception me) {
			me.printStackTrace();
			throw new ModelException("Unable to retrieve media library instance");
		}
		count = -1;
	}

	/**
	 * Renames the stored rows, doing the whole step under the library lock. Signatures are handled
	 * first, because the local mapping is found by signature. A local set recomputes its signature
	 * before the new name is applied, while a synchronized set computes one only when it has none.
	 */
	private void updateName(String name) throws ModelException {

		String sig = setInfo.getSignature();

		String eventStr = "updateName(): " + setInfo.toString();

		EFLibrary eflib = null;
		try {
			eflib = (EFLibrary) EFLibrary.getInstance();
		} catch (Exception me) {
			me.printStackTrace();
			throw new ModelException(
					"Unable to retrieve media library instance");
		}
		
		ISetsDao setsDao = null;
		try {
			// The lock is taken and released around fetching the DAO, and then taken again for the
			// rename itself.
			eflib.lock();
			setsDao = eflib.getSetsDao();
		} catch (Exception me) {
			me.printStackTrace();
			throw new ModelException(
					"Unable to retrieve media library instance");
		} finally {
			eflib.release();
		}

		// Change the set name
		SetInfo localSet = null;
		try {
			eflib.lock();
			if ( setInfo.getId() < 2000000L) {
				eventStr = "Rename on local set: " + setInfo.getId() + " sig: " + setInfo.getSignature();
				localSet = setInfo;
				// For a local set, the record itself is the row to update, so localSet points at
				// setInfo and no lookup is needed.
				sig = eflib.computeSetSignature(setInfo);
				eventStr = "recompute: " + setInfo.getSignature();
				setInfo.setSignature(sig);
			} else {
				eventStr = "Rename sync set: " + setInfo.getId() + " sig: " + setInfo.getSignature();
				if (sig == null) { 
					try {
						sig = eflib.computeSetSignature(setInfo);
						setInfo.setSignature(sig);
						eventStr = "No signature, recompute: " + setInfo.getSignature();
					} catch (ModelException e) {
						// A failed signature computation is only logged; the lookup below then
						// runs with a null signature and may find no local set.
						Log.e(TAG,"Unable to calc sig for " +setInfo.getId());
					}
				} 
				// Get the local map if present
				localSet = setsDao.getLocalSet(sig);
			}
			
			setInfo.setName(name);
	
			sig = setInfo.getSignature(); 
			// With no local row, the updated record is inserted and read back by signature. A
			// ModelException is thrown if the row still cannot be found.
			if (localSet == null) {
				eventStr = "No local set, insert the set: " + setInfo.toString();
	
				// No entry for mapping, create one now with whatever contents
				setsDao.insert(setInfo);
				localSet = setsDao.getLocalSet(sig);
				if (localSet == null) {
					throw new ModelException("Set creation failed");
				} 
			} else {
				localSet.setName(name);
				eventStr = "Found local set, update name: " + localSet.toString();
				if (setsDao.update(localSet) == false) {
					throw new ModelException("Media set update failed");
				}
			}
		} finally {
			eflib.release();
		}
	}
	
	/**
	 * Applies the rename locally through updateName, then reconciles the queued sync actions for
	 * this set before queuing a rename action. The old name is saved first because the tag branch
	 * matches queued entries against it.
	 */
	@Override
	public void setName(String name) throws ModelException {
		
		String eventStr = "setName(): " + setInfo.toString();

		String oldName = setInfo.getName();
		updateName(name);

		EFLibrary eflib;
		try {
			eflib = (EFLibrary) EFLibrary.getInstance();
		} catch (Exception me) {
			me.printStackTrace();
			throw new ModelException(
					"Unable to retrieve media library instance");
		}

		try {
			JSONObject json = new JSONObject();

			json.put("setType", setInfo.getType());
			json.put("setDate", setInfo.getDate());
			json.put("setName", name);
			json.put("signature", setInfo.getSignature());

			eventStr = "setName(): " + json.toString(); 

			ISyncActionDao syncDao = eflib.getSyncActionDao();
			// Actions are fetched once and reused by both loops below, so rows deleted in the
			// first loop are still present in the list that the album loop scans.
			List<ActionInfo> actions = syncDao.getActions(Long.valueOf(setInfo.getId()));
			// Drop queued entries for this set that still carry a different name
			for (ActionInfo action : actions) {
				// Queued rename entries for this set whose setName differs from the new name are
				// deleted. If an entry has params but no setName key, getString throws
				// JSONException, which becomes a ModelException below.
				if (action.getActionId() == setInfo.getId()&& 
					action.getType() == 2 && 
					action.getTable() == 1 &&
					action.getParams() != null && 
					action.getParams().getString("setName").equals(name) == false) {

					eventStr = "Name change so remove entry: " + action.toString(); 

					syncDao.delete(action.getRowId());
				}
			}

			// Handle set names
			if (setInfo.getType() == 2) { // album
		
				// Album: the first queued type-1 entry for this set in table 5 has its name
				// rewritten, and the method returns without queuing a separate rename. The finally
				// block still notifies the listener.
				for (ActionInfo action : actions) {
					if (action.getActionId() == setInfo.getId()	&&
						action.getType() == 1 &&
						action.getTable() == 5	&&
						action.getParams() != null) {
						
						JSONObject params = action.getParams();

						eventStr = "Update set name to " + name + ": " + action.toString(); 

						params.put("name", name);
						ContentValues values = new ContentValues();
						values.put("params", params.toString());
						syncDao.update(action.getRowId(), values);
						return;					
					}
				}
			} else if (setInfo.getType() == 3) {// tag

				// Handle set tag renames
				try {
					// Tag: queued type-1 entries in table 4 that still carry the old name are
					// rewritten inside one transaction, so they are all updated or none are.
					// Entries with a different name are skipped.
					syncDao.beginTransaction();
					for (ActionInfo action : syncDao.getActionsByTable(4)) {
						if (action.getType() == 1) {
							JSONObject params = action.getParams();
							if (params != null  && params.has("name")) {
								String paramName = params.getString("name");
								if (paramName != null && paramName.equals(oldName) == false) {
									eventStr="  skip entry - name not equal.  ("+oldName+","+paramName+")";
									continue;
								}
								params.put("name", name);
								ContentValues values = new ContentValues();
								values.put("params", params.toString());
								
								// And also adjust the tag add queue in the sync action database
								eventStr = "Update label name to " + name + ": " + params.toString(); 
								syncDao.update(action.getRowId(), values);
							}
						}
					}
					syncDao.setTransactionSuccessful();
				} finally {
					syncDao.endTransaction();
				}
			}

			eventStr = "queue up name change for set: " + setInfo.getId();

			// Reached for tags and other types, and for albums that had no matching queued entry.
			// The rename is queued with type, date, new name and signature.
			syncDao.insert(2, setInfo.getId(), 1, json.toString());

		} catch (JSONException je) {
			je.printStackTrace();
			throw new ModelException("Sync action insert failed on json exception");
		} finally {
			// The listener is notified from finally, so it runs even when a JSON error is turned
			// into a ModelException.
			if (eflib.getMediaListener() != null) {
				eflib.getMediaListener().notifySetUpdated(setInfo.getId(),
						setInfo.getSignature());
			}
		}
	}

	@Override
	public void changeLocalName(String name) throws ModelException {
		updateName(name);
	}		
	
	@Override
	public void setDescription(String desc) throws ModelException {
	}

	@Override
	public void setDate(long date) throws ModelException {
	}

	@Override
	public void setPassword(String password) throws ModelException {
	}

	@Override
	public String publish(ISyveRioService apiService) throws ModelException {

		// An existing publish key in the attributes short-circuits the service call. The URL
		// returned by a new share is not stored on the record here.
		String result = getPublishUrl(); 
		if (result == null ) {
			IAlbumService albumService = apiService.getAlbumService();
			ShareUrl shareUrl = albumService.shareAlbum(getId(), getName());

			if (shareUrl.hasError()) {
				SyveRioApiError apiError = shareUrl.getError();
				throw new ModelException("Publish Album failed("
						+ apiError.getErrorCode() + "): "
						+ apiError.getErrorMessage());

			}
			result = shareUrl.getUrl();
		}
		
		return result;
	}
	
	@Override
	public void unpublish(ISyveRioService apiService) throws ModelException {

		// The service is called only when a publish URL can currently be built from the
		// attributes; otherwise this returns without doing anything.
		if (getPublishUrl() != null) {
			IAlbumService albumService = apiService.getAlbumService();
			ISyveRioApiResponse response = albumService.unshareAlbum(getId());
	
			if (response.hasError()) {
				SyveRioApiError apiError = response.getError();
				throw new ModelException("Unpublish Album failed("
						+ apiError.getErrorCode() + "): "
						+ apiError.getErrorMessage());
	
			}
		}
	}

	@Override
	public List<MediaItem> getItems(int sorting) throws ModelException {
		EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();		
		eflib.lock();
		try {
			long perStart = CommonsUtils.perfStart();

			List<MediaFileInfo> mediaList;
			IPhotoDao photoDao = eflib.getPhotoDao();
			if (eflib.isAttached() == true) {
				mediaList = photoDao.getSyncPhotoSet(setInfo.getId(), sorting);
			} else {
				mediaList = photoDao.getPhotoSet(setInfo.getId(), sorting);
			}
			
			// Reports timing with a threshold argument of 10, together with the set id, result
			// size and attached flag.
			CommonsUtils.perfStop(perStart, 10L, TAG, "set " + setInfo.getId() + ": " + mediaList.size() + " "+eflib.isAttached());			
			return new EFItemList(mediaList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			eflib.release();
		}

		return null;	
	}
	
	@Override
	public List<MediaItem> getItemsForSet(long filterSetId, int sorting) throws ModelException {
		EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();		
		eflib.lock();
		try {
			long perStart = CommonsUtils.perfStart();
			IPhotoDao photoDao = eflib.getPhotoDao();
			List<MediaFileInfo> mediaList;
			if (eflib.isAttached() == true) {
				mediaList = photoDao.getSyncPhotoSetForSet(setInfo.getId(), filterSetId, sorting);
			} else {
				mediaList = photoDao.getPhotoSetForSet(setInfo.getId(), filterSetId, sorting);
			}
			CommonsUtils.perfStop(perStart, 10L, TAG, "set " + setInfo.getId() + ": " + mediaList.size() + " "+eflib.isAttached());			
			return new EFItemList(mediaList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			eflib.release();
		}

		return null;	
	}	

	@Override
	public List<MediaItem> getItemsLike(int sorting, String[] cols, String[] filter) throws ModelException {
		EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();		
		try {
			eflib.lock();

			long perfStart = CommonsUtils.perfStart();
			List<MediaFileInfo> mediaList;
			IPhotoDao photoDao = eflib.getPhotoDao();
			if (eflib.isAttached() == true) {
				mediaList = photoDao.getSyncPhotoSetLike(setInfo.getId(), sorting, 0, 2000, cols, filter);
			} else {
				mediaList = photoDao.getPhotoSetLike(setInfo.getId(), sorting, 0, 2000, cols, filter);
			}
			CommonsUtils.perfStop(perfStart, null);
			String eventStr = "getItemsLike(" + perfStart + "ms) set " + setInfo.getId() + ": " + mediaList.size() + " "+eflib.isAttached();
			
			return new EFItemList(mediaList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			eflib.release();
		}

		return null;	
	}
	

	@Override
	public List<MediaItem> getItemsWithOriginal(int sorting) throws ModelException {
		EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();		
		try {
				
			eflib.lock();
			List<MediaFileInfo> mediaList;
			long perfStart = CommonsUtils.perfStart();
			IPhotoDao photoDao = eflib.getPhotoDao();
			if (eflib.isAttached() == true) {
				mediaList = photoDao.getSyncPhotoSetWithOriginal(setInfo.getId(), sorting, 0, 0);
			} else {
				return new EFItemList(new ArrayList<MediaFileInfo>());
			}
			CommonsUtils.perfStop(perfStart, null);

			if (mediaList != null) {
				String eventStr = "getItemsWithOriginals(" + perfStart + "ms) set " + setInfo.getId() + ": " + mediaList.size() + " "+eflib.isAttached();
			}
			return new EFItemList(mediaList);
		} catch (Exception e) {
			Log.e(TAG, "getItemsWithOriginal: " + e.getMessage());
		} finally {
			eflib.release();
		}

		return null;	
	}	
	
	/**
	 * Unlike the other readers, this one starts from an empty list, so a failed query yields an
	 * empty result instead of null. That lets remove() continue with no items.
	 */
	private List<MediaItem> getItemsIds(int sorting) throws ModelException {
		List<MediaFileInfo> mediaList = new ArrayList<MediaFileInfo>();
		EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();		
		try {
			eflib.lock();
			long perfStart = CommonsUtils.perfStart();
			IPhotoDao photoDao = eflib.getPhotoDao();
			if (eflib.isAttached() == true) {
				mediaList = photoDao.getSyncPhotoSet(setInfo.getId(), sorting);
			} else {
				mediaList = photoDao.getPhotoSet(setInfo.getId(), sorting);
			}
			CommonsUtils.perfStop(perfStart, TAG+"|getItemsIds: ");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			eflib.release();
		}
		return new EFItemList(mediaList);
	}

	@Override
	public void addItems(List<MediaItem> lst) throws ModelException {
		// Delegates with no anchor item, so each item is appended after the set's current highest
		// sequence.
		addItems(lst, null);
	}	
	
	@Override
	public void addSyncItems(List<MediaItem> lst) throws ModelException {
		if (setInfo.getType() == 1L) {
			throw new IllegalArgumentException(
					"Call requires an album or tag set");
		}

		for (MediaItem item : lst) {
			addItem(item.getId(), false);
		}

		EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();

		// Only albums and tags queue the batch action; any other type gets the local mappings
		// alone.
		if (setInfo.getType() == 2
				|| setInfo.getType() == 3) {

			JSONObject json = new JSONObject();

			try {
				json.put("setId", setInfo.getId());
				json.put("setType", setInfo.getType());
				json.put("setDate", setInfo.getDate());
				// A null name is sent as an empty string, so the key is always present in the
				// JSON.
				json.put("setName", (setInfo.getName() != null ? setInfo.getName(): "") /* Empty name for sync actions */);

				JSONArray jarr = new JSONArray();
				for (MediaItem item : lst) {
					JSONObject jobj = new JSONObject();
					jobj.put("id", item.getId());
					jarr.put(jobj);
				}
				// fileList is stored as the array's string form rather than as a nested array.
				json.put("fileList", jarr.toString());
			} catch (JSONException je) {
				je.printStackTrace();
			}

			try {
				eflib.lock();
				ISyncActionDao syncDao = eflib.getSyncActionDao();
				// Albums are queued against table 6 and tags against table 4, both with action
				// type 8.
				if (setInfo.getType() == 2) {
					syncDao.insert(8, setInfo.getId(),
						6, json.toString());
				}
				else {
					syncDao.insert(8, setInfo.getId(),
							4, json.toString());
				}
			} finally {
				eflib.release();
			}
		}
	}
	
	@Override
	public void addItems(List<MediaItem> lst, MediaItem after) throws ModelException {
		// With an anchor, every item is placed by the anchor's capture date. Without one, each
		// item is appended to the end.
		for (MediaItem item : lst) {
			if (after == null) {
				addItem(item.getId());
			} else {
				addItem(item.getId(), after.getDateTimeTaken(), true);
			}
		}
	}
	
	@Override
	public void addItem(MediaItem item, MediaItem after) throws ModelException {
		// Pass in the date of the item to insert after
		addItem(item.getId(), after.getDateTimeTaken());
	}

	@Override
	public void addItem(MediaItem item) throws ModelException {
		// Type 1 sets are ordered by each item's own capture date; other types append the item
		// after the current highest sequence.
		if (setInfo.getType() == 1L) {
			// Add based on file capture date
			addItem(item.getId(), item.getDateTimeTaken());
		} else {
			addItem(item.getId());
		}
	}

	@Override
	public final void addItem(long mediaItemId, long date) throws ModelException {
		addItem(mediaItemId, date, true);
	}
	
	/**
	 * Returns a sequence after startSeq that stays below nextSeq; a nextSeq of 0 means startSeq is
	 * last. For example, with start 1000000000 and next 1000500000, a full step would reach
	 * 1001000000 and pass next, so half the gap is taken, giving 1000250000. With next 0 the
	 * result is 1001000000.
	 */
	private long incSequence(long startSeq, long nextSeq, long incSeq) {
		if (nextSeq == 0) {
			// We are at the end of list
			
			return startSeq + incSeq;
		}
		
		if ((startSeq + incSeq) >= nextSeq) {			
			long delta = ((nextSeq - startSeq) / 2);
			return startSeq + delta;
		}
		
		// Do the calculation
		return startSeq + incSeq;
	}
	
	/**
	 * Picks a sequence number before startSeq and above prevSeq. With prevSeq 0 and start
	 * 1000000000 the result is 999000000. With start 500000 the full step would go
	 * to zero or below, so half the distance is taken instead, giving 250000.
	 */
	private long decSequence(long startSeq, long prevSeq, long incSeq) {
		if (startSeq - incSeq <= prevSeq ||  startSeq - incSeq <= 0) {
			long delta = ((startSeq - prevSeq) / 2);
			return startSeq - delta;
		}
		
		// Do the calculation
		return startSeq - incSeq;
	}
	
	/**
	 * Inserts an item by date, with its sequence number derived from the neighbours. The neighbour
	 * sequences are gathered under the lock, and the mapping is written in a separate transaction.
	 * Album sets can queue a sync action, and the listener is always told. A duplicate mapping
	 * returns silently, with no notification.
	 */
	public void addItem(long mediaItemId, long date, boolean queueApi) throws ModelException {
		EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
		IPhotoDao photoDao = eflib.getPhotoDao();
		ISetsDao setsDao = eflib.getSetsDao();
		long beforeSeq = 0;
		long afterSeq = 0;
		long equalSeq = 0;
		long lclBeforeSeq = 0;
		long lclAfterSeq = 0;
		long lclEqualSeq = 0;

		try {
			eflib.lock();

			// The local mapping is always checked; when attached, the synchronized mapping is
			// checked as well.
			if  (setsDao.isMapped(setInfo.getId(), mediaItemId) == true) {
				String msg = "mediaItem " + mediaItemId + " already in set " + mediaItemId;
				return;
			}

			if (eflib.isAttached() == true) {
				if  (setsDao.isSyncMapped(setInfo.getId(), mediaItemId) == true) {
					String msg = "mediaItem " + mediaItemId + " already in set " + mediaItemId; 
					return;
				}
			}

			if (eflib.isAttached() == true) {

				beforeSeq = photoDao.getSyncMediaBefore(setInfo.getId(),date);
				afterSeq = photoDao.getSyncMediaAfter(setInfo.getId(), date);
				equalSeq = photoDao.getSyncMediaWhere(setInfo.getId(), date);

				// When attached, the local equivalent set is queried as well, either the record's
				// localId or the set itself for local ids. This lets items that exist only in the
				// local table still bound the new position.
				if (setInfo.getLocalId() != 0 || setInfo.getId() < 2000000L) {
					// Fetch the items for the local equivalent, by doing date comparisons
					long localId = setInfo.getLocalId() != 0 ? setInfo.getLocalId() : setInfo.getId();
					lclBeforeSeq = photoDao.getMediaBefore(localId,date);
					lclAfterSeq = photoDao.getMediaAfter(localId, date);
					lclEqualSeq = photoDao.getMediaWhere(localId, date);
				}
				String msg = "Set " + setInfo.getId() + " lclSet: " + setInfo.getLocalId() + " bseq: " + beforeSeq
						+ " aseq: " + afterSeq + " lclbseq: " + lclBeforeSeq + " lclaseq: " + lclAfterSeq
						+ " equalSeq: " + equalSeq + " lclEqual: " + lclEqualSeq;
                
				// Find the local set taken date for zero'ed beforeSeq and afterSeq
				if (lclBeforeSeq != 0) {
					// Choose the larger sequence result to play it safe
					if (lclBeforeSeq > beforeSeq) {
						// Merging takes the larger earlier neighbour and the smaller non-zero
						// later neighbour, so the gap becomes the tightest one seen in either
						// table. Example: sync before 2000000000 and local before 2500000000 give
						// 2500000000; sync after 0 and local after 4000000000 give 4000000000.
						beforeSeq = lclBeforeSeq;
					}
				}
				// Find the local set taken date for zero'ed afterSeq
				if (lclAfterSeq != 0) {
					// Choose the smaller sequence result to play it safe
					if ( (lclAfterSeq < afterSeq) || (afterSeq == 0) ){
						afterSeq = lclAfterSeq;
					}
				}
				// A local equal-date match is used only when the synchronized table had none.
				if (lclEqualSeq != 0 && equalSeq == 0) {
					equalSeq = lclEqualSeq;
				}	
				
			} else {
				beforeSeq = photoDao.getMediaBefore(setInfo.getId(),date);
				afterSeq = photoDao.getMediaAfter(setInfo.getId(), date);
				equalSeq = photoDao.getMediaWhere(setInfo.getId(), date);
			}
		} finally {
			eflib.release();
		}

		String seqStr = "  before seq: " + beforeSeq  + " afterSeq: " + afterSeq;

		// The lock was released above, so the neighbour values read there can be stale by the time
		// this transaction writes.
		eflib.beginTransaction();
		boolean rc = false;
		try {
			long seq;
			// An item with the same date gets placed right after it, bounded by afterSeq. With
			// before 2500000000 and after 4000000000 and no equal date, decSequence returns
			// 3999000000.
			if (equalSeq != 0) {
				seq = incSequence(equalSeq, afterSeq, EFSet.SEQ_NUM_INCREMENT);
			} else if (beforeSeq == 0 && afterSeq == 0) {
				// Brand spanking new set, trivial
				seq = EFSet.SEQ_NUM_START;
			} else if (afterSeq == 0) {
				// Insert to the end of the set
				seq = beforeSeq + 1000000;
			} else {
				// This inserts ahead of the first later item, with the earlier item's sequence as the floor.
				seq = decSequence(afterSeq, beforeSeq, EFSet.SEQ_NUM_INCREMENT);
			}

			SetInfo localSetInfo = setInfo;
			// For a synchronized set, the mapping is written to its local counterpart, found by
			// signature; the counterpart is created from this record if it is missing.
			if (setInfo.getId() >= 2000000L) {
				localSetInfo = setsDao.getLocalSet(setInfo.getSignature());  
			}

			if (localSetInfo == null) {
				// No local set yet, create it
				setsDao.insert(setInfo);
				// Get refreshed version
				localSetInfo = setsDao.getLocalSet(setInfo.getSignature());
				if (localSetInfo == null) {
					throw new IllegalStateException("Unable to create local set");
				}
			}
			String msg = String.valueOf(seq);
		    msg = "addItem " + mediaItemId + ": set " + localSetInfo.getId()
							+ " seq: " + msg;
			setsDao.addItem(localSetInfo.getId(), mediaItemId, seq, System.currentTimeMillis());
			rc = true;

		} finally {
			// The transaction is ended only if it is still open. rc stays false when anything
			// above throws, so that work is not committed.
			if (eflib.inTransaction()) {
				eflib.endTransaction(rc);
			}
		}

		// The file is identified by its signature in the queued album action. A missing media item
		// throws IllegalArgumentException after the mapping has already been committed.
		if (queueApi == true && setInfo.getType() == 2) {
			// Files are identified by their signature
			MediaItem mi = eflib.getMediaItem(mediaItemId);

			if (mi == null) {
				throw new IllegalArgumentException("file is missing: " + mediaItemId);
			}

			JSONObject json = new JSONObject();
			try {
				json.put("setId", setInfo.getId());
				json.put("setType", setInfo.getType());
				json.put("setDate", setInfo.getDate());
				json.put("setName", (setInfo.getName() != null ? setInfo.getName() : ""));
				json.put("file_signature", mi.getSignature());
			} catch (JSONException je) {
				je.printStackTrace();
			}

			ISyncActionDao syncDao = eflib.getSyncActionDao();
			try {
				eflib.lock();
				
				syncDao.insert(1, mediaItemId, 6, json.toString());
				
			} finally {
				eflib.release();
			}
		}

		if (eflib.getMediaListener() != null) {
			eflib.getMediaListener().notifySetUpdated(setInfo.getId(),setInfo.getSignature());
			// userActioned is reported for every set type except 1.
			if (setInfo.getType() != 1) {
				eflib.getMediaListener().userActioned(mediaItemId);
			}
		}
	}

	@Override
	public void addItem(long mediaItemId) throws ModelException {
		// Appends with queuing enabled, so album sets send a sync action for the item.
		addItem(mediaItemId, true);
	}

	/**
	 * Appends the item after the set's current highest sequence. For example, a maximum of 5000000
	 * gives the new item 6000000. The set resolution and the duplicate check happen under the
	 * lock, and the mapping insert runs in its own transaction.
	 */
	public void addItem(long mediaItemId, boolean queueApi) throws ModelException {
		EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
		IPhotoDao photoDao = eflib.getPhotoDao();
		ISetsDao setsDao = eflib.getSetsDao();
		SetInfo localSetInfo;

		try {
			eflib.lock();

			// The duplicate check uses the synchronized mapping only for a synchronized set on an
			// attached library, and the local mapping otherwise. A duplicate returns silently.
			if (eflib.isAttached() == true && setInfo.getId() >= 2000000L) {
				if (setsDao.isSyncMapped(setInfo.getId(), mediaItemId) == true) {
					String msg = "mediaItem " + mediaItemId + " already in set " + mediaItemId; 
					return;
				}
			} else if (setsDao.isMapped(setInfo.getId(), mediaItemId) == true) {
				String msg = "mediaItem " + mediaItemId + " already in set " + mediaItemId; 
				return;
			}

			localSetInfo = setInfo;
			if (setInfo.getId() >= 2000000L) {
				localSetInfo = setsDao.getLocalSet(setInfo.getSignature());  
			}

			// A synchronized set with no local counterpart gets one inserted from this record,
			// then read back by signature.
			if (localSetInfo == null) {
				// Oops, this set is new...	
				setsDao.insert(setInfo);
				// Get refreshed version
				localSetInfo = setsDao.getLocalSet(setInfo.getSignature());
				if (localSetInfo == null) {
					throw new IllegalStateException("Unable to create local set");
				}
			}
		} finally {
			eflib.release();
		}

		boolean rc = false;
		eflib.beginTransaction();
		try {
			long seq;

			if (eflib.isAttached() == true) {
				// The maximum is read from the original set id, while the row is written under
				// localSetInfo's id, which differs for synchronized sets.
				seq = photoDao.getSyncMaxSeq(setInfo.getId());
			} else {
				seq = photoDao.getMaxSeq(setInfo.getId());
			}
			seq += EFSet.SEQ_NUM_INCREMENT;

			String msg = String.valueOf(seq);
            msg = "addItem " + mediaItemId + ": set " + localSetInfo.getId()
							+ " seq: " + msg;
			setsDao.addItem(localSetInfo.getId(), mediaItemId, seq, System.currentTimeMillis());
			
			rc = true;		
		} finally {
			eflib.endTransaction(rc);
		}

		if (queueApi == true && setInfo.getType() == 2) {
			// Files are identified by their signature
			MediaItem mi = eflib.getMediaItem(mediaItemId);

			if (mi == null) {
				throw new IllegalArgumentException("file is missing: " + mediaItemId);
			}

			JSONObject json = new JSONObject();
			try {
				json.put("setId", setInfo.getId());
				json.put("setType", setInfo.getType());
				json.put("setDate", setInfo.getDate());
				json.put("setName", (setInfo.getName() != null ? setInfo.getName() : ""));
				json.put("file_signature", mi.getSignature());
			} catch (JSONException je) {
				je.printStackTrace();
			}

			ISyncActionDao syncDao = eflib.getSyncActionDao();
				
			syncDao.insert(1, mediaItemId, 6, json.toString());
		}

		if (eflib.getMediaListener() != null) {
			// Call callback to notify synchronization engine
			// that DB has pending data
			eflib.getMediaListener().notifySetUpdated(
					localSetInfo.getId(), localSetInfo.getSignature());
			
			// A synchronized set is notified under both ids: first the local counterpart, then the
			// set itself.
			if (setInfo.getId() != localSetInfo.getId()) {
				// Also notify the original set update
				eflib.getMediaListener().notifySetUpdated(
						setInfo.getId(), setInfo.getSignature());
			}
		}
	}
	

	@Override
	public void removeItem(MediaLibrary mlib, MediaItem item) {

		EFLibrary eflib = (EFLibrary) mlib;
		ISetsDao setsDao = eflib.getSetsDao();
		IPhotoDao photoDao = eflib.getPhotoDao();

		String eventString = "Remove item " + item.getId() + " from set " + setInfo.getId() + " attached "	+ eflib.isAttached();
		
		try {
			eflib.lock();
			// Synchronized set on an attached library: the item is unmapped from the synchronized
			// set, then from the local counterpart. Any local file with the same signature is
			// unmapped from the counterpart too.
			if (eflib.isAttached() == true && setInfo.getId() >= 2000000L) {

				 // Remove the mapping for media item from the set
				eflib.getPhotoDao().removeFromSyncSet(setInfo.getId(), item.getId());
			
				// Check if we have local mapping for the set 
				SetInfo localSet = setsDao.getLocalSet(setInfo.getSignature());
				
				if (localSet == null) {
					eventString = "No local set : " + setInfo.getSignature(); 
				} else {
					eventString = "Remove item " + item.getId() + " from set " + localSet.getId();
					eflib.getPhotoDao().removeFromSet(localSet.getId(),
							item.getId());
					
					// Also lookup the media file signature and check if we have a mapping for a local file
					MediaFileInfo finfo = photoDao.getPhotoInfo(item.getSignature());
					
					if (finfo != null) {
						eventString = "Remove item " + finfo.id + " from set " + localSet.getId();
						eflib.getPhotoDao().removeFromSet(localSet.getId(),finfo.id);
					}
				}
			}
			else {
				eflib.getPhotoDao().removeFromSet(setInfo.getId(), item.getId());
			
				// Also check if we have the same original file with local id, if yes, remove it also								
				if (item.getId() >= 2000000000L) { 
					MediaFileInfo finfo = photoDao.getPhotoInfo(item.getSignature());
					if (finfo != null) {
						eventString = "Remove item " + finfo.id + " from set " + setInfo.getId();
						eflib.getPhotoDao().removeFromSet(setInfo.getId(),finfo.id);
					}
				} else {
					eflib.getPhotoDao().removeFromSet(setInfo.getId(), item.getId()); 
				}
			}
		} finally {
			eflib.release();
		}
	}

	@Override
	public void _removeItems(List<MediaItem> lst) throws ModelException {
		EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
		IPhotoDao photoDao = eflib.getPhotoDao();

		if (setInfo.getType() == 1) {
			try {
				eflib.lock();
				for (MediaItem item : lst) {
					String eventString = "Remove local from db "+ item.getId();
					photoDao.removeFromSets(item.getId()); // Unmap from all sets
				}
			} finally {
				eflib.release();
			}
		} else {
			for (MediaItem item : lst) {
				removeItem(eflib, item);
			}
		}
	}

	@Override
	public void removeItems(List<MediaItem> lst) throws ModelException {
		EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();

		if (lst == null)
			return;

		int count = lst.size();
		String eventStr = "removeItems count=" + count;

		// Set types 12 through 15 skip sync queuing entirely. Of the rest, only tags and albums
		// queue anything.
		if (setInfo.getType() < 12 || setInfo.getType() > 15) {
			// Handle sync
			for(MediaItem item: lst) {
				// Build the JSON object
				JSONObject json = new JSONObject();
				if (setInfo.getType() == 3) { // tag
					
					try {
						json.put("name", setInfo.getName());
					} catch (JSONException je) {
						je.printStackTrace();
					}
	
					eventStr = "queue for label removal: " + item.getId() + " " + json.toString();
					
					// Queue the label removal
					ISyncActionDao syncDao = eflib.getSyncActionDao();
					try {
						eflib.lock();
						// A tag removal is queued per item under table 4 and carries only the tag
						// name.
						syncDao.insert(3, item.getId(), 4, json.toString());
					} finally {
						eflib.release();
					}
				} else if (setInfo.getType() == 2) { // album
					try {
						json.put("setId", setInfo.getId());
						json.put("setType", setInfo.getType());
						json.put("setDate", setInfo.getDate());
						json.put("setName", (setInfo.getName() != null ? setInfo.getName() : ""));
						json.put("file_signature", item.getSignature());
					} catch (JSONException je) {
						je.printStackTrace();
					}
	
					eventStr = "queue for item removal: " + item.getId() + " " + json.toString();
					
					// Queue the album item removal
					ISyncActionDao syncDao = eflib.getSyncActionDao();
					// An album removal is queued per item under table 6, with the file signature
					// and the set's type, date and name.
					syncDao.insert(3, item.getId(), 6, json.toString());
				}
			}
		}

		// Type 1 sets hand the whole list to the library's trash operation; other types unmap the
		// items one by one and notify the listener once per item.
		if (setInfo.getType() == 1) {
			// Remove files entries from view database and move them
			// physically to trash folder
			eflib.moveToTrash(lst);			
		} else {
			for(MediaItem item: lst) {
				removeItem(eflib, item);
				if (eflib.getMediaListener() != null) {
					eflib.getMediaListener().notifySetUpdated(setInfo.getId(),setInfo.getSignature());
				}
			}
		}

		// Remove set if it became empty
		if (getCount() == 0 && setInfo.getType() == 1) {	
			eventStr = "Set " + setInfo.getId() + " count == 0, remove set";
			eflib.getSetsDao().delete(setInfo.getId());
			if (eflib.getMediaListener() != null) {
				eflib.getMediaListener().notifySetDeleted(setInfo.getId(), setInfo.getSignature() );
			}
		}
	}

	@Override
	public void removeItem(MediaItem item) throws ModelException {

		List<MediaItem> lst = new ArrayList<MediaItem>();
		lst.add(item);
		removeItems(lst);
	}

	@Override
	public void reorderItems(List<MediaItem> lst) throws ModelException {
	}

	@Override
	public void reorderItems(List<MediaItem> lst, MediaItem after) throws ModelException {
	}

	@Override
	public final int getCount() {
		// Takes the library lock for the query.
		return getCount(true);
	}
	
	@Override
	public int getCount(boolean lock) {
		
		try {
			EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
			try {
				if (lock) {
					eflib.lock();
				}
				long perfStart = CommonsUtils.perfStart();
	
				IPhotoDao photoDao = eflib.getPhotoDao();
				if (eflib.isAttached() == true) {
					count = photoDao.totalSyncMedia(getId());
				} else {
					count = photoDao.totalMedia(getId());
				}
				
				CommonsUtils.perfStop(perfStart, TAG+" getCount(" + getId() + ")=" + count );
			} finally {
				if (lock) {
					eflib.release();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return count != -1 ? count : 0;
	}


	
	public final int getCountForSet(long filterSetId) {
		return getCountForSet(true, filterSetId);
	}
	
	@Override
	public int getCountForSet(boolean lock, long filterSetId) {
		
		// If this set is the set being searched for, return plain count.
		if (getId() == filterSetId) {
			return getCount(lock);
		} else {
			
			try {
				EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
				try {
					if (lock) {
						eflib.lock();
					}
					long perfStart = CommonsUtils.perfStart();
					
					IPhotoDao photoDao = eflib.getPhotoDao();
					if (eflib.isAttached() == true) {
						count = photoDao.totalSyncMediaForSet(getId(),filterSetId);
					} else {
						count = photoDao.totalMediaForSet(getId(),filterSetId);
					}
					
					CommonsUtils.perfStop(perfStart, TAG+" getCountForSet(" + getId() + ","+filterSetId+")");
				} finally {
					if (lock) {
						eflib.release();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			return count != -1 ? count : 0;	
		}
	}		
	
	@Override
	public void update(SetInfo setInfo) {
		if (setInfo.getId() >= 2000000L) {
			throw new IllegalArgumentException("Can't update sync sets");
		}

		try {
			EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
			ISetsDao setsDao = eflib.getSetsDao();
			try {
				eflib.lock();
				if (setsDao.update(setInfo) == false) {
					throw new ModelException("Media set update failed");
				}
			} finally {
				eflib.release();
			}

			if (eflib.getMediaListener() != null) {	
				eflib.getMediaListener().notifySetUpdated(setInfo.getId(),setInfo.getSignature());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	@Override
	public boolean shareEmail(List<EmailInfo> emails) {

		if (emails.size() == 0)
			return false;

		EmailInfo mainInfo = emails.get(0);

		JSONArray jarr = new JSONArray();

		for (EmailInfo einfo : emails) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("email", einfo.toEmail);
				jarr.put(jobj);
			} catch (JSONException je) {
				je.printStackTrace();
				return false;
			}
		}

		JSONObject json = new JSONObject();
		try {
			json.put("setId", setInfo.getId());
			json.put("signature", setInfo.getSignature());
			json.put("subject", mainInfo.subject);
			json.put("message", mainInfo.body);
			json.put("ccsender", mainInfo.ccSender);
			json.put("emails", jarr);
		} catch (JSONException je) {
			je.printStackTrace();
			return false;
		}

		String eventStr = "shareEmail: " + json.toString();

		try {
			EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();

			ISyncActionDao syncDao = eflib.getSyncActionDao();

			// True is returned even when this insert throws a ModelException, because that
			// exception is only printed.
			syncDao.insert(5, setInfo.getId(),
					1, json.toString());

			if (eflib.getMediaListener() != null) {
				eflib.getMediaListener().notifySetUpdated(setInfo.getId(),
						setInfo.getSignature());
				eflib.getMediaListener().requestSync();
			}

		} catch (ModelException me) {
			me.printStackTrace();
		}

		return true;
	}
	

	/**
	 * Like shareEmail, but the action also lists the file ids, omits setId, is queued with kind 2
	 * instead of 1, and does not request a sync.
	 */
	public boolean shareAdhoc(List<EmailInfo> emails, List<Long> fileIds) {

		if (emails.size() == 0)
			return false;

		EmailInfo mainInfo = emails.get(0);

		JSONArray jarr = new JSONArray();

		for (EmailInfo einfo : emails) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("email", einfo.toEmail);
				jarr.put(jobj);
			} catch (JSONException je) {
				je.printStackTrace();
				return false;
			}
		}

		JSONArray jfiles = new JSONArray();

		try {
			for (Long id : fileIds) {
				JSONObject jobj = new JSONObject();
				jobj.put("id", id);
				jfiles.put(jobj);
			}
		} catch (JSONException je) {
			je.printStackTrace();
			return false;
		}

		JSONObject json = new JSONObject();
		try {
			json.put("signature", setInfo.getSignature());
			json.put("subject", mainInfo.subject);
			json.put("message", mainInfo.body);
			json.put("ccsender", mainInfo.ccSender);
			json.put("emails", jarr);
			json.put("files", jfiles);

		} catch (JSONException je) {
			je.printStackTrace();
			return false;
		}

		String eventStr = "shareAdhoc: " + json.toString();

		try {
			EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();

			ISyncActionDao syncDao = eflib.getSyncActionDao();

			syncDao.insert(5, setInfo.getId(),
					2, json.toString());

			if (eflib.getMediaListener() != null) {
				eflib.getMediaListener().notifySetUpdated(setInfo.getId(),
						setInfo.getSignature());
			}

		} catch (ModelException me) {
			me.printStackTrace();
		}

		return true;
	} 

	@Override
	public Long getLocalId() {
		return setInfo.getLocalId();
	}

	private void dispose() {
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		dispose();
	}

	@Override
	public String getPublishUrl() {
		String result;

		try {
			String attr = getAttributes();

			// The URL exists only when the attributes yield a publish key; it is composed from the
			// set id, the set type and that key. An IllegalArgumentException while parsing the
			// attributes is treated as unpublished.
			MediaFileAttributes mfattr = new MediaFileAttributes(attr);
			String key = mfattr.getPublishKey();
			String eventStr = "Found publish key: " + key;
			
			if (key == null) {
				result = null;
			} else {
				
				result = "https://app.share.example/s/" + getId() + "-"+getType() + "-"+key;
				
				eventStr = "publish url = " + result;
			}
		} catch (IllegalArgumentException iae) {
			Log.e(TAG, "IllegalArgumentException : " + iae.toString());
			result = null;
		}
		return result;
	}

	@Override
	public boolean isPublished() {
		return getPublishUrl() != null;
	}
	
	@Override
	public MediaItem getCoverImage() throws ModelException {
		EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();		
		try {
			long perfStart = CommonsUtils.perfStart();
			
			List<MediaFileInfo> mediaList;
			IPhotoDao photoDao = eflib.getPhotoDao();
			if (eflib.isAttached() == true) {
				mediaList = photoDao.getSyncPhotoSet(setInfo.getId(), 1, 1, 0);
			} else {
				mediaList = photoDao.getPhotoSet(setInfo.getId(), 1, 1, 0);
			}
			CommonsUtils.perfStop(perfStart, null);
			String eventStr = "getCoverImage(" + perfStart + "ms) set " + setInfo.getId() + ": " + mediaList.size() + " "+eflib.isAttached();
			
			if (mediaList.size() > 0) {
				return new EFItem(mediaList.get(0),false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}		

	/**
	 * Setting a cover is not supported; every call throws.
	 */
	public MediaItem setCoverImage() throws ModelException {
		throw new IllegalArgumentException("Unsupported");
	}	
	
	@Override
	public SetInfo getSetInfo() {
		return setInfo;
	}
	
	@Override
	public String toString() {
		return setInfo.toString();
	}
}
