/*
 * Replays one queued sync action at a time against the remote service and reports whether it needs
 * another attempt. sendUpdate stores the ActionInfo, clears errno and picks one handler by the
 * action's type and table. The handler reads its JSON params, maps local file and set ids to
 * server ids through the EFLibrary lookups, calls one service and turns the response into a
 * boolean. By the code's own log messages, true means the action is done or dropped and false
 * means it should be kept and retried. initialize must run first so that apiService and _eflib are
 * set; errno keeps the last error code for the caller, and 403 responses usually also call
 * notifyAccountExpired.
 */
package fi.bralanor.commons.domain;

import android.util.Log;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.domain.Album;
import fi.bralanor.api.domain.Tag;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.IAlbumService;
import fi.bralanor.api.services.IFilesService;
import fi.bralanor.api.services.IFirmwareService;
import fi.bralanor.api.services.ISetsService;
import fi.bralanor.api.services.ITrashService;
import fi.bralanor.commons.dao.IPhotoDao;
import fi.bralanor.commons.dao.ISetsDao;
import fi.bralanor.commons.dao.ISyncActionDao;
import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiExec {
	public static final String TAG = "ApiExec";

	ISyveRioService apiService;
	/**
	 * Last error code from a failed service call. sendUpdate resets it to 0 before each action and
	 * handlers overwrite it from the response error, so after sendUpdate it holds the code of the
	 * action just run. On success shareSet and shareFiles also set it back to 0.
	 */
	public int errno = 0;
	/**
	 * Action being replayed; every handler reads its id, params and creation time from here. It is
	 * set by the three-argument initialize or by sendUpdate, and a handler run before either would
	 * fail on a null reference.
	 */
	ActionInfo actionInfo;
	EFLibrary _eflib;
	
	/**
	 * Sets only the service and library; actionInfo stays unset until sendUpdate supplies one.
	 */
	public void initialize(ISyveRioService apiService, EFLibrary eflib){
		this.apiService = apiService;
		this._eflib = eflib;
	}

	public void initialize(ISyveRioService apiService, ActionInfo actionInfo, EFLibrary eflib){
		this.apiService = apiService;
		this.actionInfo = actionInfo;
		this._eflib = eflib;
	}
	
	/**
	 * Joins msg with the error's code and message, or keeps msg alone when error is null.
	 */
	private void logErrorResponse(String msg, SyveRioApiError error){
		String log = msg + (error==null?"":(" error " + error.getErrorCode() + " : " + error.getErrorMessage()));
	}
	
	/**
	 * Queues a per-file tag action through the sync action DAO instead of calling the server. The
	 * JSON holds "name", which is the key syncTags reads back, plus the file signature. Nothing is
	 * queued when the media item is missing. A JSONException is only printed, so the row is still
	 * inserted with whatever keys were set.
	 */
	public void apiAddTag(long setId, String name, long fileId){
		MediaItem mi = _eflib.getMediaItem(fileId); 
		if( mi != null ){
			JSONObject json = new JSONObject();
			try {
				json.put("name", name);
				json.put("fileSignature", mi.getSignature());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			ISyncActionDao syncDao = _eflib.getSyncActionDao();
			syncDao.insert(1, fileId, 4, json.toString());
		}
	}
	
	/**
	 * Queues a per-file album or tag entry built from the set's fields; addToAlbum reads back
	 * setId, setType, setDate, setName and file_signature. Both setName and name carry the set
	 * name, so a type-3 entry also has the key syncTags reads. A null name becomes "" so the keys
	 * are always present.
	 */
	public void apiAddToAlbum(MediaSet set, long fileId){
		MediaItem mi = _eflib.getMediaItem(fileId); 
		if( mi != null ){
			JSONObject json = new JSONObject();
			try {
				json.put("setId", set.getId());
				json.put("setType", set.getType());
				json.put("setDate", set.getDate());
				json.put("setName", (set.getName()!=null)?set.getName() : "");
				json.put("name", (set.getName()!=null)?set.getName() : "");
				json.put("file_signature", mi.getSignature());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			ISyncActionDao syncDao = _eflib.getSyncActionDao();
			// Only set types 2 and 3 queue anything. Their third insert argument is 6 or 4, the
			// same numbers sendUpdate uses as tables for addToAlbum and syncTags. For any other
			// type the JSON is built and then discarded.
			if( set.getType() == 2 ){
				syncDao.insert(1, fileId, 6, json.toString());
			}else if( set.getType() == 3 ){
				syncDao.insert(1, fileId, 4, json.toString());
			}
		}
	}
	/**
	 * Renames a set on the server. The action id is the set id, and params give the new name plus
	 * the type and date needed to find the set. Missing params, missing keys or a failed signature
	 * computation drop the action (true) rather than retry it.
	 */
	protected boolean syncSetUpdate(){
		boolean ret = false;
		ISetsDao setsDao = _eflib.getSetsDao();
		
		long actionId = actionInfo.getActionId();
		String setName;
		Integer setType;
		Long setDate;
		String signature = null;
		

		try{
			JSONObject json = actionInfo.getParams();
			
			if( json == null ){
				Log.e(TAG, "Failure in getting json object");
				return true;
			}
			setName = json.getString("setName");
			setType = json.getInt("setType");
			setDate = json.getLong("setDate");
		}catch(JSONException je){
			Log.e(TAG, "Failure in getting sig info: " + je.getMessage());
			return true;
		}
		
		new StringBuilder().append("syncSetUpdate: ").append(actionId).append(" name:").append(setName)
				.append(" type:").append(setType).append(" date:").append(setDate);
		
		// signature starts out null, so a set signature is always computed here from type, name
		// and date.
		if( signature == null ){
			try {
				signature = _eflib.computeSetSignature(setType, setName, setDate);
			} catch (ModelException e) {
				Log.e(TAG, "Signature gen failed");
				return true;
			}
		}
		
		SetInfo syncSetInfo;
		// set ids below 2000000 are local ids, not yet known to the server
		if( actionId < 2000000L ){
			// For a local set the stored signature replaces the computed one. If the local row is
			// gone, the computed signature is kept so the sync set can still be found.
			SetInfo localSet = setsDao.getSet(actionId);
			if( localSet == null ){
				Log.e(TAG, "local set not found, remove entry");
			}else{
				signature = localSet.getSignature();
			}
			
			syncSetInfo = setsDao.getSyncSet(signature );
			if(syncSetInfo == null ){
				// not found by signature, look it up by type
				new StringBuilder().append("Get set: ").append(setType).append(" ").append(setDate).append(" ").append(setName);
				
				// Fallback lookup when the signature does not match: types 1 and 2 match on date,
				// type 3 matches on name. Any other type leaves syncSetInfo null.
				switch( setType ){
				case 1:
					syncSetInfo = setsDao.getSyncSet(setType, setDate);
					break;
				case 2:
					syncSetInfo = setsDao.getSyncSet(setType, setDate);
					break;
				case 3:
					syncSetInfo = setsDao.getSyncSet(setType, setName);
					break;
				}
			}
			
			// Neither a local row nor a sync row exists, so there is nothing to rename and the
			// action is dropped.
			if( syncSetInfo == null && localSet == null ){
				return true;
			}
			
			// The sync set already carries the new name on the server side. Sending the rename
			// again would be redundant, so the action is dropped.
			if( syncSetInfo != null 
					&& syncSetInfo.getId() >= 2000000L 
					&& syncSetInfo.getSyncName() != null && syncSetInfo.getSyncName().equals(setName) ){
				Log.i(TAG, "local name the same so skip update: " + syncSetInfo.getSyncName() + " " + setName);
				return true;
			}
		}else{
			// An id at or above 2000000 is already a server id, so the sync set is fetched by id
			// directly.
			syncSetInfo = setsDao.getSyncSet(actionId);
		}
		
		ISyveRioApiResponse response = null;
		// Only a sync set with a server id can be renamed. Otherwise the method returns false at
		// the end, so the action stays and is retried.
		if( syncSetInfo != null && syncSetInfo.getId() >= 2000000L ){
			if( setName == null ){
				Log.e(TAG, "Set name is invalid (null)");
				return true;
			}
			else if( setType == 1 ){
				ISetsService setsService = apiService.getSetsService();
				response = setsService.rename(syncSetInfo.getId(), setName);
			}else if( setType == 3 ){
				ISetsService setsService = apiService.getSetsService();
				response = setsService.renameTag(syncSetInfo.getId(), setName);
			}else if( setType == 2  ){
				IAlbumService setsService = apiService.getAlbumService();
				response = setsService.rename(syncSetInfo.getId(), setName);
			}else{
				Log.e(TAG, "Not a valid set type to modify name");
				return true;
			}
				
			// Error policy shared by most handlers: codes 400–499 other than 403 drop the action,
			// and anything else retries. For example, 404 gives 404/100 == 4, so it returns true.
			// 503 gives 5, so it returns false. 403 calls notifyAccountExpired and returns false.
			if( response.hasError() ){
				logErrorResponse("syncSetUpdate", response.getError());
				errno = response.getError().getErrorCode();
				if( errno / 100 == 4 && errno != 403 ){
					Log.e(TAG, "  syncSetUpdate fatal error, remove sync action");
					ret = true;
				}else{
					if( errno == 403 )
						_eflib.notifyAccountExpired();
					ret = false;
				}
			}else{
				ret = true;
			}
		}else{
			Log.e(TAG, "Sync set not available");
			ret = false;
		}

		return ret;
	}	
	/**
	 * Always reports done without a server call, so a new-set action is dropped as soon as it is
	 * replayed.
	 */
	protected boolean syncSetNew(){
		return true;
	}
	
	/**
	 * Tags many files in one call. fileList is a JSON array string whose objects carry an "id".
	 * Missing params or keys drop the action.
	 */
	protected boolean syncTagsBulk(){
		boolean ret = false;
		ISetsDao setsDao = _eflib.getSetsDao();
		IPhotoDao photoDao = _eflib.getPhotoDao();
		
		String setName;
		String fileList;
		
		try{
			JSONObject json = actionInfo.getParams();
			if( json == null ){
				Log.e(TAG, "Invalid parameter");
				return true;
			}
			setName = json.getString("setName");
			fileList = json.getString("fileList");

	    }catch(JSONException e){
	    	Log.e(TAG, "tagName not given properly");
	    	return true; // skip
	    }
		
		// Looks up the tag set by type 3 and the tag name. A set with a local id (below 2000000)
		// is discarded, so the tag is created on the server instead.
		SetInfo set = setsDao.getSyncSet(3, setName);
		
		if( set != null && set.getId() < 2000000L ) 
			set = null; // only use a set that is known to the server

		IFilesService filesService = apiService.getFilesService();
		
		Tag tag=null;
		Long tagId=null;
		// Creating the tag can fail. In that case errno is set and the action is retried. tagId is
		// only used below when the bulk call falls back to per-file entries.
		if( set == null ){
			tag = filesService.createTag(setName);

			if( tag.hasError() ){
				errno = tag.getError().getErrorCode();
				logErrorResponse("syncTagsBulk", tag.getError());
				return false;
			}else{
				tagId = tag.getId();
			}
		}else{
			tagId = set.getId();
		}
			
		
		// The bulk call passes the tag name and the raw fileList string, not tagId.
		ISyveRioApiResponse response = filesService.addTags(setName, fileList);
		
		if( response.hasError() ){
			logErrorResponse("syncTagsBulk", response.getError());
			errno = response.getError().getErrorCode();
			
			// On a 400–499 error other than 403 the bulk action is split into one queued tag
			// action per file and then dropped. For example, fileList [{"id":5},{"id":9}] with a
			// 400 queues entries for files 5 and 9. A JSON error stops the split part way but
			// still returns true.
			if( errno / 100 == 4 && errno != 403 ){
				try{
					JSONArray jarr = new JSONArray(fileList);				
					int len= jarr.length();
					for( int i=0; i<len; i++ ){
						long fid = jarr.getJSONObject(i).getLong("id");
						apiAddTag( tagId, setName, fid);
					}
				}catch(JSONException je){
					je.printStackTrace();
				}
				ret = true;
			}else{
				if( errno == 403 )
					_eflib.notifyAccountExpired();
				ret = false;
			}
		}else{
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Tags one file. The action id is the local file id, and the params' "name" is the tag name.
	 * The file's server id is found through its signature.
	 */
	protected boolean syncTags(){
		ISyveRioApiResponse response;
		boolean ret = false;
		Long tagId;
		long fileId = actionInfo.getActionId();
		ISetsDao setsDao = _eflib.getSetsDao();
		IPhotoDao photoDao = _eflib.getPhotoDao();

		String setName;
		
		String msg = "syncTag for item " + fileId;
		
		MediaItem mediaItem = _eflib.getMediaItem(fileId);
		
		if( mediaItem == null ){
			Log.e(TAG, "Media item removed, forget adding tags");
			return true;
		}
		
		// No server file id is known yet. verifySync then decides between retrying (true from
		// verifySync, false returned here) and dropping the action.
		Long syncFileId = photoDao.getSyncFileId( mediaItem.getSignature() );
		if( syncFileId == null ){
			msg = "Unable to find sync file id: " + fileId +  " " + mediaItem.getSignature();
			
			if( _eflib.verifySync(fileId, mediaItem.getSignature()) ){
				return false;
			}else{
				Log.e(TAG, "syncTags: media item not available: " + fileId);
				return true; // skip op
			}
		}
		
		try{
			// get tag name
			JSONObject json = actionInfo.getParams();
			
			if( json == null ){
				Log.e(TAG, "Invalid parameter");
				return true;
			}
			
			setName = json.getString("name");
	    }catch(JSONException e){
	    	Log.e(TAG, "tagName not given properly");
	    	return true; // skip
	    }

		
		// The tag set is resolved as in syncTagsBulk: only a server-side set is used, otherwise
		// the tag is created first.
		SetInfo set = setsDao.getSyncSet(3, setName);
		
		if( set != null && set.getId() < 2000000L ) 
			set = null; // only use a set that is known to the server
		
		IFilesService filesService = apiService.getFilesService();
		
		if( set == null ){
			Tag tag = filesService.createTag(setName);

			if( tag.hasError() ){
				errno = tag.getError().getErrorCode();
				logErrorResponse("syncTags", tag.getError());
				return false;
			}else{
				tagId = tag.getId();
			}
		}else{
			tagId = set.getId();
		}
			
		
		response = filesService.tag(syncFileId, tagId);
		
		if( response.hasError() ){
			logErrorResponse("syncTags", response.getError());
			errno = response.getError().getErrorCode();
			
			// A 400–499 error other than 403 drops the action; 403 and every other code retry.
			if( errno / 100 == 4 && errno != 403 ){
				ret = true;
			}else{
				if( errno == 403 )
					_eflib.notifyAccountExpired();
				ret = false;
			}
		}else{
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Removes a tag from one file, resolving the file's server id the same way syncTags does.
	 */
	protected boolean syncDeleteTag(){
		ISyveRioApiResponse response;
		boolean ret = false;
		long fileId = actionInfo.getActionId();
		ISetsDao setsDao = _eflib.getSetsDao();
		IPhotoDao photoDao = _eflib.getPhotoDao();

		String setName;
		
		String msg = "syncDeleteTag for item " + fileId;
		
		
		MediaItem mediaItem = _eflib.getMediaItem(fileId);
		
		if( mediaItem == null ){
			Log.e(TAG, "Media item removed, forget adding tags");
			return true;
		}
		
		Long syncFileId = photoDao.getSyncFileId( mediaItem.getSignature() );
		if( syncFileId == null ){
			msg = "Unable to find sync file id: " + fileId +  " " + mediaItem.getSignature();
			
			if( _eflib.verifySync(fileId, mediaItem.getSignature() ) ){
				return false;
			}else{
				Log.e(TAG, "syncDeleteTag: media item not available: " + fileId);
				return true; // skip op
			}
		}
		
		try{
			// get tag name
			JSONObject json = actionInfo.getParams();
			
			if( json == null ){
				Log.e(TAG, "Invalid parameter");
				return true;
			}
			
			setName = json.getString("name");
	    }catch(JSONException e){
	    	Log.e(TAG, "tagId not given properly");
	    	return true; // skip
	    }

		SetInfo set = setsDao.getSyncSet(3, setName);
		
		// Unlike tagging, a missing tag is never created here. If no server-side tag set exists
		// yet, the action is kept and retried.
		if( set == null || set.getId() < 2000000L ) {
			msg = "Unable to find sync tag set: " + setName +  " " + mediaItem.getSignature();
			return false;
		}
		
		IFilesService filesService = apiService.getFilesService();
		
		response = filesService.deleteTag(syncFileId, set.getId() );
		
		if( response.hasError() ){
			logErrorResponse("syncDeleteTag", response.getError());
			errno = response.getError().getErrorCode();
			
			// Error policy differs from the other handlers: only 404 and 403 retry, and every
			// other code drops. For example, 404 returns false, 400 returns true and 503 returns
			// true.
			if( errno == 404 || errno == 403 ){
				if( errno == 403 )
					_eflib.notifyAccountExpired();
				ret = false;
			}else{
				ret = true;
			}
		}else{
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Creates an album from the params' "name" and "date". ret starts true, so every early exit
	 * drops the action.
	 */
	protected boolean newAlbum(){
		boolean ret = true;
		long fileId = actionInfo.getActionId();
		ISetsDao setsDao = _eflib.getSetsDao();
		IPhotoDao photoDao = _eflib.getPhotoDao();

		String name;
		String date;
		
		JSONObject params = actionInfo.getParams();

		if( params == null ){
			Log.e(TAG, "newAlbum failed; no set given");
			return ret;
		}else{
			try{
				name = params.getString("name");
				date = params.getString("date");
			}catch(JSONException je){
				je.printStackTrace();
				Log.e(TAG, "newAlbum failed; json extraction failed");
				return ret;
			}
		}
		if( name == null ){
			Log.e(TAG, "Cannot create set without a name");
			return ret;
		}
			
		String msg = "newAlbum " + name;
		
		IAlbumService albumService = apiService.getAlbumService();
		Album album = albumService.createAlbum(name, date);
		
		// A 400–499 error other than 403 is logged and dropped. 403 and any other code set ret to
		// false so the action is retried.
		if( album.hasError() ){
			errno = album.getError().getErrorCode();
			if( errno / 100 == 4 && errno != 403 ){
				Log.e(TAG, "Server returned error: " + errno );
			}else{
				if( errno == 403 )
					_eflib.notifyAccountExpired();
				ret = false;
				Log.e(TAG, "newAlbum failed: " + album.getError().getErrorCode() );
			}
		}else{
			msg = "createdAlbum: " + album.toString();
		}

		return ret;
	}
	
	/**
	 * Adds many files to an album in one call. setId may be local and is resolved to a server id
	 * first; fileList is a JSON array string of objects with "id".
	 */
	protected boolean addToAlbumBulk(){
		ISyveRioApiResponse response;
		boolean ret = false;
		long fileId = actionInfo.getActionId();
		ISetsDao setsDao = _eflib.getSetsDao();
		IPhotoDao photoDao = _eflib.getPhotoDao();

		String setName;
		
		JSONObject params = actionInfo.getParams();

		if( params == null ){
			Log.e(TAG, "addToAlbumBulk failed; no set given");
			return true;
		}
		
		Long setId;
		Long setDate;
		Integer setType;
		String fileList;
		
		try{
			setId = params.getLong("setId");
			setDate = params.getLong("setDate");
			setType = params.getInt("setType");
			setName = params.getString("setName");
			fileList = params.getString("fileList");
		}catch(JSONException je){
			je.printStackTrace();
			Log.e(TAG, "addToAlbumBulk failed; json extraction failed");
			return true;
		}

		// Local set id: the signature comes from the local row, or is computed from type, name and
		// date when that row is gone. It is then used to find the sync set.
		if( setId < 2000000L ) {
			// first find local signature
			
			SetInfo localSet = setsDao.getSet(setId);
			String setSignature;
			
			if( localSet == null ){
				try {
					setSignature = _eflib.computeSetSignature(setType, setName, setDate );
				} catch (ModelException e1) {
					Log.e(TAG, "Signature calculation failed");
					return true;
				}
			}else{
				setSignature = localSet.getSignature();
			}	
			
			SetInfo setInfo = setsDao.getSyncSet(setSignature );
			
			if( setInfo != null && setInfo.getId() >= 2000000L ){
				setId = setInfo.getId();
			}else{
				// No server-side set yet. If checkIfActionEntry(5, 1) finds no matching entry, the
				// action is dropped; otherwise it is retried so it can run after that entry.
				if( !_eflib.checkIfActionEntry( 5, 1) ){
					Log.e(TAG, "Sync set deleted");
					return true;
				}else{
					Log.e(TAG, "Sync set not available");
					return false;
				}
			}
		}
	
		// Looked up with the id resolved above, which may now be a server id. A missing set drops
		// the action.
		MediaSet set = _eflib.getMediaSet(setId);
		
		// is set really available?
		if( set == null ){
			return true;
		}

		String msg = "addToAlbumBulk " + setId + " files " + fileList;
		
		IAlbumService albumService = apiService.getAlbumService();
		response = albumService.addFiles(setId, fileList );
		
		if( response.hasError() ){
			errno = response.getError().getErrorCode();
			// A 400–499 error other than 404 and 403 splits the bulk into per-file apiAddToAlbum
			// entries and drops the bulk. A 404 or 403 keeps it for retry. For example, a 400 with
			// two files queues two entries, while a 404 returns false.
			if( errno / 100 == 4 && errno != 404 && errno != 403 ){
				Log.e(TAG, "addToAlbumBulk failed: " + errno );
				
				try{
					JSONArray jarr = new JSONArray(fileList);
					
					int len= jarr.length();
					for( int i=0; i<len; i++ ){
						JSONObject json = jarr.getJSONObject(i);
						// queue each file to be added on its own
						long fid= json.getLong("id");
						apiAddToAlbum( set, fid);
					}
				}catch(JSONException je){}
				ret = true;
			}else{
				if( errno == 403 )
					_eflib.notifyAccountExpired();
				ret = false;
			}
		}else{
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Adds one file to an album. The action id is the file id and params identify the set. Both
	 * ids may be local and are replaced by server ids before the call.
	 */
	protected boolean addToAlbum(){
		ISyveRioApiResponse response;
		boolean ret = false;
		long fileId = actionInfo.getActionId();
		ISetsDao setsDao = _eflib.getSetsDao();
		IPhotoDao photoDao = _eflib.getPhotoDao();

		String setSignature=null;
		
		JSONObject params = actionInfo.getParams();

		if( params == null ){
			Log.e(TAG, "addToAlbum failed; no set given");
			return true;
		}
		
		Long setId;
		Long setDate;
		Integer setType;
		String setName;
		String fileSignature;
		
		try{
			setId = params.getLong("setId");
			fileSignature = params.getString("file_signature");
			setDate = params.getLong("setDate");
			setType = params.getInt("setType");
			setName = params.getString("setName");
		}catch(JSONException je){
			je.printStackTrace();
			Log.e(TAG, "addToAlbum failed; json extraction failed");
			return true;
		}
		
		// file ids below 2000000000 are local ids, not yet known to the server
		if( fileId < 2000000000L ) {
			// resolve the synced file by its signature
				
			Log.e(TAG, "addToAlbum - file sig: " + fileSignature + " set sig " + setSignature );
				
			// The signature lookup is tried first, then getLocalItem. A purely local item means
			// the file is still syncing, so verifySync decides whether to retry or drop the
			// action.
			MediaItem mi = _eflib.getMediaItem(fileSignature);

			if( mi == null ){
				mi = _eflib.getLocalItem(fileSignature);
				if( mi == null ){
					Log.i(TAG, "Media item has been removed");
					return true;
				}else if( _eflib.verifySync(fileId, mi.getSignature()) ){
					return false;
				}else{
					Log.e(TAG, "wait for file to be sync'd");
					return true;
				}
			}else if( mi.getId() < 2000000000L ){
				Log.e(TAG, "wait for file to be sync'd");
				if( _eflib.verifySync(fileId, mi.getSignature()) ){ 
					return false;
				}else{
					Log.e(TAG, "addToAlbum: media item not available: " + fileId);
					return true;
				}
			}else{
				// From here on fileId holds the file's server id.
				fileId = mi.getId();
			}
		}

		// Set id resolution is the same as in addToAlbumBulk, including the checkIfActionEntry(5,
		// 1) choice between drop and retry.
		if( setId < 2000000L ) {
			// first find local signature
			
			SetInfo localSet = setsDao.getSet(setId);
			
			if( localSet == null ){
				try {
					setSignature = _eflib.computeSetSignature(setType, setName, setDate );
				} catch (ModelException e1) {
					Log.e(TAG, "Signature calculation failed");
					return true;
				}
			}else{
				setSignature = localSet.getSignature();
			}	
			
			SetInfo setInfo = setsDao.getSyncSet(setSignature );
			
			if( setInfo != null && setInfo.getId() >= 2000000L ){
				setId = setInfo.getId();
			}else{
				if( !_eflib.checkIfActionEntry( 5, 1) ){
					Log.e(TAG, "Sync set deleted");
					return true;
				}else{
					Log.e(TAG, "Sync set not available");
					return false;
				}
			}
		}
	
		String msg = "addToAlbum " + setId + " fileId " + fileId;
		
		IAlbumService albumService = apiService.getAlbumService();
		response = albumService.addFile(setId, fileId );
		
		if( response.hasError() ){
			errno = response.getError().getErrorCode();
			// Same error policy as addToAlbumBulk but with no per-file split. A 400–499 error
			// other than 404 and 403 drops the action, and everything else retries.
			if( errno / 100 == 4 && errno != 404 && errno != 403 ){
				Log.e(TAG, "addToAlbum failed: " + errno );
				ret = true;
			}else{
				if( errno == 403 )
					_eflib.notifyAccountExpired();
				ret = false;
			}
		}else{
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Removes one file from an album. Null params throw IllegalArgumentException instead of
	 * returning, so the exception leaves sendUpdate.
	 */
	protected boolean removeFromAlbum(){
		ISyveRioApiResponse response;
		boolean ret = false;
		long fileId = actionInfo.getActionId();
		ISetsDao setsDao = _eflib.getSetsDao();
		IPhotoDao photoDao = _eflib.getPhotoDao();

		String setSignature=null;
		
		JSONObject params = actionInfo.getParams();

		if( params == null ){
			throw new IllegalArgumentException("removeFromAlbum failed; no set given");
		}
		
		Long setId;
		Long setDate;
		Integer setType;
		String setName;
		String fileSignature;
		
		try{
			setId = params.getLong("setId");
			fileSignature = params.getString("file_signature");
			setDate = params.getLong("setDate");
			setType = params.getInt("setType");
			setName = params.getString("setName");
		}catch(JSONException je){
			je.printStackTrace();
			Log.e(TAG, "removeFromAlbum failed; json extraction failed");
			return true;
		}
		
		// The set signature comes from the media set when one exists, else it is computed from
		// type, name and date. It is worked out before the file so the set lookup further down can
		// use it.
		MediaSet set = _eflib.getMediaSet(setId);
		if( set != null )
			setSignature = set.getSignature();
		if( setSignature == null ){
			try {
				setSignature = _eflib.computeSetSignature(setType, setName, setDate );
			} catch (ModelException e1) {
				Log.e(TAG, "Signature calculation failed");
				return true;
			}
		}
		
		if( fileId < 2000000000L ) {
			// resolve the synced file by its signature
			String msg = "removeFromAlbum - file not sync'd yet: " + fileId;

			MediaItem mi = _eflib.getMediaItem(fileSignature); 
			
			// The file has no server id. If an item exists and verifySync is true the action is
			// retried; otherwise it is dropped.
			if( mi == null || mi.getId() < 2000000000L  ){
				if( mi != null && _eflib.verifySync(fileId, mi.getSignature()) ){
					return false;
				}else{
					Log.e(TAG, "removeFromeAlbum: file no longer exists");
					return true;
				}
			}
				
			fileId = mi.getId(); 
		}else{
			// The file already has a server id, but it must still exist locally or the action is
			// dropped.
			MediaItem mi = _eflib.getMediaItem(fileId); 
			if( mi == null )
				return true;
		}

		if( setId < 2000000L ) {
			// resolve the synced set by its signature
			
			SetInfo setInfo = setsDao.getSyncSet(setSignature );
			// Unlike addToAlbum, an unresolved set always retries and is not checked with
			// checkIfActionEntry.
			if( setInfo == null || setInfo.getId() < 2000000L ){
				Log.e(TAG, "Unable to get sync set info" );
				return false;
			}
			setId = setInfo.getId();
		}

		String msg = "removeFromAlbum " + setId + " item " + fileId;
		
		IAlbumService albumService = apiService.getAlbumService();
		response = albumService.removeFile(setId, fileId );
		
		if( response.hasError() ){
			errno = response.getError().getErrorCode();
			// Any 400–499 error other than 403, including 404, drops the action.
			if( errno / 100 == 4 && errno != 403 ){
				ret = true;
			}else{
				if( errno == 403 )
					_eflib.notifyAccountExpired();
				ret = false;
			}
		}else{
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Deletes an album. A local id is swapped for the server id found through the params'
	 * "signature". A missing signature key throws IllegalArgumentException out of the method.
	 */
	protected boolean deleteAlbum(){
		ISyveRioApiResponse response;
		IAlbumService albumService = apiService.getAlbumService();
		long albumId = actionInfo.getActionId();
		
		if( albumId < 2000000L ){
			try{
				actionInfo.getParams();
				String sig = actionInfo.getParams().getString("signature");
				if( sig == null )
					throw new IllegalArgumentException("signature must be included");

				ISetsDao setsDao = _eflib.getSetsDao();
				SetInfo setInfo = setsDao.getSyncSet(sig );
				// No server set is found for the signature. If checkSynchronized is true for the
				// action's creation time, the album is treated as already gone and the action is
				// dropped; otherwise it is retried.
				if( setInfo == null || setInfo.getId() < 2000000L ){
					Log.e(TAG, "Unable to get sync set info" );
					if( _eflib.checkSynchronized(actionInfo.getCreated()) ){
						Log.i(TAG, "Synchronized so remove delete req (its already gone): " + sig );
						return true;
					}
					return false;
				}
				albumId = setInfo.getId();
			}catch(JSONException je){
				je.printStackTrace();
				throw new IllegalArgumentException("signature must be included");
			}
		}
		
		response = albumService.deleteAlbum(albumId);

		
        // A 400–499 error other than 403 is ignored and the action is dropped. For 403 and other
        // codes the action is retried only when inSyncQueue(0L) is false. For example, a 500
        // returns true if inSyncQueue(0L) is true.
        if( response.hasError() ){
            errno = response.getError().getErrorCode();
        	if( errno / 100 == 4 && errno != 403 ){
	        }else{
	        	if( errno == 403 )
					_eflib.notifyAccountExpired();
	        	
				if( !_eflib.inSyncQueue(0L) ){
	        		return false;
				}
	        }
        }
        
        return true;
    }
	
	
	/**
	 * Deletes one file on the server. A "signature" in params takes priority and replaces the
	 * action id when an item is found by it. Any exception while reading params, including null
	 * params, is only printed, and the action id is kept.
	 */
	protected boolean syncFileDelete(){
		ISyveRioApiResponse response;
		long fileId = actionInfo.getActionId();
		String msg = "syncFileDelete: " + fileId;
		
		IFilesService filesService = apiService.getFilesService();
		
		try{
			JSONObject params = actionInfo.getParams();
			
			if( params.has("signature") ){
				String sig = params.getString("signature");
				MediaItem item = this._eflib.getMediaItem(sig);
				if( item != null ){
					msg = "syncFileDelete: get file id by sig: " + fileId + " " + item.getId();
					fileId = item.getId();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Local id: the server item is found through the item's signature. It is retried or
		// dropped through verifySync while the item is not on the server.
		if( fileId < 2000000000L ){
			MediaItem item = _eflib.getMediaItem(fileId);
			if( item == null ){
				Log.e(TAG, "Item not found, skipping edit: " + fileId);
				return true;
			}
			
			MediaItem delItem = _eflib.getMediaItem(item.getSignature());
			
			if( delItem == null || delItem.getId() < 2000000000L ){
				if( delItem != null )
					Log.i(TAG, "Item not sync'd, skip for now: " + delItem.getId() + " " + delItem.getSignature());
				else
					Log.i(TAG, "Item not sync'd, skip for now: " + item.getId() + " " + item.getSignature());
				
				if( _eflib.verifySync(fileId, item.getSignature()) ){
					return false;
				}else{
					Log.e(TAG, "syncFileDelete: media item not available: " + fileId);
					return true; // skip deleting
				}
			}
			
			fileId = delItem.getId();
		}
			
		response = filesService.delete(fileId);
		
        if( response.hasError() ){
            errno = response.getError().getErrorCode();
            // 401, 403, 404 and codes above 499 retry, except a 404 for which verifySync(fileId, null)
            // is false, which drops. Any other code ends the action.
            if( errno == 401 || errno == 403 || errno == 404 || errno > 499 ){
        		if( errno == 404 && !_eflib.verifySync(fileId, null) && errno != 403 ){
        			logErrorResponse("syncFileDelete: verify failed, not retrying", response.getError());
        			return true;
        		}
        		if( errno == 403 )
					_eflib.notifyAccountExpired();
        		logErrorResponse("syncFileDelete: retry " + fileId + " ", response.getError());
        		return false;
	        }else{
	           	// Any code outside 401, 403, 404 and 500+ (for example 400 or 409) is logged and
	           	// the action is dropped.
	           	logErrorResponse("syncFileDelete", response.getError());
		       	return true;
	        }
        }
        
        return true;
	}
	
	/**
	 * Every 400–499 error, including 403, is dropped silently without setting errno or notifying.
	 * Any other code sets errno and retries.
	 */
	protected boolean emptyTrash(){
		ISyveRioApiResponse response;
		
		ITrashService trashService = apiService.getTrashService();
		
		response = trashService.empty();

        if( response.hasError() ){
        	if( response.getError().getErrorCode() / 100 == 4 ){
	        }else{
	        	errno = response.getError().getErrorCode();
	        	logErrorResponse("emptyTrash", response.getError());
	        	return false;
	        }
        }
        
        return true;
	}
	
	/**
	 * Always reports done with no server call.
	 */
	protected boolean restoreTrash(){
		return true;
	}
	
	/**
	 * Restores one file from the trash. A local id is swapped for the server id found by
	 * signature. If the local item is missing, the local id is sent as is.
	 */
	protected boolean restoreItem(){
		ISyveRioApiResponse response;
		
		long fileId = actionInfo.getActionId();
		
		if( fileId < 2000000000L ){
			MediaItem item = _eflib.getMediaItem(fileId);
			if( item != null ){
				item = _eflib.getMediaItem(item.getSignature());
			
				// Not on the server yet: retried, except an item of type 2, which is dropped.
				if( item == null || item.getId() < 2000000000L ){
					if( item != null && item.getType() == 2 ){
						return true;
					}
					return false;
				}
			
				fileId = item.getId();
			}
		}
			
		ITrashService trashService = apiService.getTrashService();
		
		response = trashService.restore(fileId);

        if( response.hasError() ){
        	// errno is set inside the condition. Codes outside 400–499 retry, and any 400–499
        	// code, 403 included, is logged and dropped.
        	if( (errno=response.getError().getErrorCode()) / 100 != 4 ){
	        	logErrorResponse("restoreItem", response.getError());
	        	return false;
	        }else{
	          	logErrorResponse("restoreItem fatal - skip: ", response.getError());
	        }
        }else{
        	String msg = "restoreItem success: " + fileId;
        }
        
        return true;
	}
	
	/**
	 * Shares a set by email. Params give setId, signature, subject, message and an "emails" array
	 * of objects with "email". ret starts true, so every early exit before the server lookup drops
	 * the action.
	 */
	protected boolean shareSet(){
		ISyveRioApiResponse response;
		boolean ret = true;
		List<String> emails = new ArrayList<String>();
		String subject,message,signature;
		
		JSONObject params = actionInfo.getParams();

		Long setId;
		try{
			setId = params.getLong("setId");
			signature = params.getString("signature");
			subject = params.getString("subject");
			message = params.getString("message");
			JSONArray jarr = params.getJSONArray("emails");
			
			if( jarr == null ){
				Log.e(TAG, "invalid email list");
				return true;
			}

			
			for( int i=0; i<jarr.length(); i++ ){
				JSONObject json = jarr.getJSONObject(i);
				String email = json.getString("email");
				if( email !=null )
					emails.add(email);
			}
		}catch(JSONException je){
			je.printStackTrace();
			return ret;
		}

		if( emails.size() == 0 ){
			Log.e(TAG, "invalid email list - no recipients");
			return ret;
		}
		
		// The local media set is checked by setId, but the server id comes from the signature
		// lookup further down.
		MediaSet set = _eflib.getMediaSet(setId);
		
		// is set really available?
		if( set == null ){
			// no media set found
			Log.e(TAG, "No media set found, abort share op: " + setId + " " + signature);
			return ret;
		}
		ISetsDao setsDao = _eflib.getSetsDao();
		
		SetInfo sinfo = setsDao.getSyncSet(signature);
		if( sinfo == null || sinfo.getId() < 2000000L ){	
			Log.e(TAG, "Set not sync'd yet: " + signature + " " + setId);
			return false;
		}
	 
		// A sync set of type 16 is shared through shareSmartview on the sets service. Every other
		// type goes through shareAlbum.
		if( sinfo.getType() == 16 ){
			ISetsService albumService = apiService.getSetsService();
			response = albumService.shareSmartview(sinfo.getId(), subject, message, emails );
		}else{
			IAlbumService albumService = apiService.getAlbumService();
			String msg = "Sharing album: " + sinfo.getId()+ " " + signature;
			response = albumService.shareAlbum(sinfo.getId(), subject, message, emails );
		}
		
		

		// A 400–499 error other than 403 drops the action, and 403 and other codes retry. On
		// success errno is reset to 0.
		if( response.hasError() ){
			errno = response.getError().getErrorCode();
			ret = false;
			logErrorResponse("shareSet", response.getError());
			if( errno / 100 == 4 && errno != 403 ){
				ret = true;
			}else{
				if( errno == 403 )
					_eflib.notifyAccountExpired();
				ret = false;
			}			
		}else{
			ret = true;
			errno=0;
		}

		return ret;
	}

	/**
	 * Shares a list of files by email. Each "files" entry's "fileid" is mapped to a server id, and
	 * a file that can't be mapped is either skipped or makes the whole action retry.
	 */
	protected boolean shareFiles(){
		ISyveRioApiResponse response;
		boolean ret = true;
		List<String> emails = new ArrayList<String>();
		List<Long> files = new ArrayList<Long>();
		
		String subject,message;
		
		JSONObject params = actionInfo.getParams();

		try{
			subject = params.getString("subject");
			message = params.getString("message");
			JSONArray jarr = params.getJSONArray("emails");
			JSONArray jfiles = params.getJSONArray("files");
			
			if( jarr == null ){
				Log.e(TAG, "invalid email list");
				return true;
			}

			
			for( int i=0; i<jarr.length(); i++ ){
				JSONObject json = jarr.getJSONObject(i);
				String email = json.getString("email");
				if( email !=null )
					emails.add(email);
			}
			
			for( int i=0; i<jfiles.length(); i++ ){
				JSONObject json = jfiles.getJSONObject(i);
				Long id = json.getLong("fileid");
				if( id != null ){
					// For a local id, the item found by signature must have a server id. If it
					// doesn't, verifySync on that item decides: true returns false at once so the
					// whole share retries, false skips just this file. For example, local 12
					// mapping to 2000000345 adds 2000000345.
					if( id < 2000000000L ){
						MediaItem item = _eflib.getMediaItem(id);
						if( item!=null )
							item = _eflib.getMediaItem(item.getSignature());
						if( item == null || item.getId() < 2000000000L ){
							String msg = "shareAdhoc: local id, wait for sync: " + id;
							if( item != null && _eflib.verifySync(item.getId(), item.getSignature()) ){
								return false;
							}else{
								Log.i(TAG, "Skipping " + (item != null ? item.getId() : id) + " since it is missing");
								continue;
							}
						}
						id = item.getId();
					}
					files.add(id);
				}
			}
			
		}catch(JSONException je){
			je.printStackTrace();
			return ret;
		}

		// Only the recipients are checked. The files list may be empty after skipping and is still
		// sent.
		if( emails.size() == 0 ){
			Log.e(TAG, "invalid email list - no recipients");
			return ret;
		}
		
		IAlbumService albumService = apiService.getAlbumService();
		
		String msg = "Sharing adhoc - total files: " + files.size();
		response = albumService.shareAdhoc(subject,message,emails, files);
		
		// Same policy as shareSet: a 400–499 error other than 403 drops the action, other codes
		// retry, and success clears errno.
		if( response.hasError() ){
			errno = response.getError().getErrorCode();
			ret = false;
			logErrorResponse("shareSet", response.getError());
			if( errno / 100 == 4 && errno != 403 ){
				ret = true;
			}else{
				if( errno == 403 )
					_eflib.notifyAccountExpired();
				ret = false;
			}			
		}else{
			ret = true;
			errno=0;
		}

		return ret;
	}
	

	/**
	 * Registers a card from the params' "mac" and "entropy". ret starts true, so parse failures
	 * and 400–499 errors other than 403 drop the action; 403 and other codes retry.
	 */
	protected boolean addCard(){
		ISyveRioApiResponse response;
		boolean ret = true;
		
		JSONObject params = actionInfo.getParams();
		String mac, entropy;
		
		try{
			mac = params.getString("mac");
			entropy = params.getString("entropy");
		}catch(JSONException je){
			je.printStackTrace();
			Log.e(TAG, "addCard failed; json extraction failed");
			return ret;
		}
		
		if( mac != null && entropy !=null ){
			IFirmwareService cardService = apiService.getFirmwareService();
			response = cardService.addCard(mac, entropy);
		
			if( response.hasError() ){
				errno = response.getError().getErrorCode();
				logErrorResponse("addCard", response.getError());
				if( errno / 100 == 4 && errno != 403 ){
				}else{
					if( errno == 403 )
						_eflib.notifyAccountExpired();
					ret = false;
				}
			}else{
				String msg = "Card added: " + mac;
			}
		}else{
			Log.e(TAG, "addCard failed; json extraction failed");
		}

		return ret;
	}
	

	/**
	 * Renames a card by "mac"; the result policy is the same as addCard.
	 */
	protected boolean updateCardName(){
		ISyveRioApiResponse response;
		boolean ret = true;
		
		JSONObject params = actionInfo.getParams();
		String mac, name;
		
		try{
			mac = params.getString("mac");
			name = params.getString("name");
		}catch(JSONException je){
			je.printStackTrace();
			Log.e(TAG, "updateCardName failed; json extraction failed");
			return ret;
		}
		
		if( mac != null && name !=null ){
			IFirmwareService cardService = apiService.getFirmwareService();
			response = cardService.updateName(mac, name);
		
			if( response.hasError() ){
				errno = response.getError().getErrorCode();
				logErrorResponse("updateCardName", response.getError());
				if( errno / 100 == 4 && errno != 403 ){
				}else{
					if( errno == 403 )
						_eflib.notifyAccountExpired();
					ret = false;
				}
			}else{
				String msg = "Card updateCardName: " + mac + " new name: " + name;
			}
		}else{
			Log.e(TAG, "updateCardName failed; json extraction failed");
		}

		return ret;
	}
	

	/**
	 * Sets a file's description from the params' "description". The action id is sent as the file
	 * id as is, without the local-to-server mapping other file handlers do. The result policy is
	 * the same as addCard.
	 */
	protected boolean updateFileAttributes(){
		ISyveRioApiResponse response;
		boolean ret = true;
		
		JSONObject params = actionInfo.getParams();
		String caption;
		
		try{
			caption = params.getString("description");
		}catch(JSONException je){
			je.printStackTrace();
			Log.e(TAG, "updateCardName failed; json extraction failed");
			return ret;
		}
		
		if( caption == null ){
			Log.e(TAG, "updateCardName failed; json extraction failed");
		}else{
			IFilesService filesService = apiService.getFilesService();
			response = filesService.updateDescription(actionInfo.getActionId(), caption);
			
			if( response.hasError() ){
				errno = response.getError().getErrorCode();
				logErrorResponse("updateFileAttributes", response.getError());
				if( errno / 100 == 4 && errno != 403 ){
				}else{
					if( errno == 403 )
						_eflib.notifyAccountExpired();
					ret = false;
				}
			}else{
				String msg = "File attribute update: " + actionInfo.getActionId() + " caption: " + caption;
			}
		}

		return ret;
	}
	
	/**
	 * Removes a card by "mac"; the result policy is the same as addCard.
	 */
	protected boolean delCard(){
		ISyveRioApiResponse response;
		boolean ret = true;
		JSONObject params = actionInfo.getParams();
		String mac;
		
		try{
			mac = params.getString("mac");
		}catch(JSONException je){
			je.printStackTrace();
			Log.e(TAG, "delCard failed; json extraction failed");
			return ret;
		}
		
		
		if( mac == null ){
			Log.e(TAG, "delCard failed; json extraction failed");
		}else{
			IFirmwareService cardService = apiService.getFirmwareService();
		
			response = cardService.removeCard(mac);
			
			if( response.hasError() ){
				errno = response.getError().getErrorCode();
				logErrorResponse("delCard", response.getError());
				if( errno / 100 == 4 && errno != 403 ){
				}else{
					if( errno == 403 )
						_eflib.notifyAccountExpired();
					ret = false;
				}
			}else{
				String msg = "Card deleted: " + mac;
			}
		}

		return ret;
	}
	
	/**
	 * Picks whether editFile calls rotate or crop.
	 */
	enum EditType{
		CROP,ROTATE
	}
	/**
	 * Rotates or crops one file. The action params are passed unchanged to the service call, and
	 * the file id is mapped to a server id first.
	 */
	protected boolean editFile(EditType editType){
		ISyveRioApiResponse response;
		long fileId = actionInfo.getActionId();
		JSONObject params = actionInfo.getParams();
		
		String msg = new StringBuilder().append("editFile")
				.append(editType==EditType.CROP?"crop":"rotate")
				.append("): ").append(fileId)
				.append(" json: ")
				.append( (params!=null?params.toString():"none") ).toString();
		IFilesService filesService = apiService.getFilesService();

		// Local id: the server copy is found by signature, as in syncFileDelete. While it has no
		// server id, verifySync decides between retry and drop.
		if( fileId < 2000000000L ){
			MediaItem item = _eflib.getMediaItem(fileId);
			if( item == null ){
				Log.e(TAG, "Item not found, skipping edit: " + fileId);
				return true;
			}
			
			MediaItem delItem = _eflib.getMediaItem(item.getSignature());
			
			if( delItem == null || delItem.getId() < 2000000000L ){
				if( delItem != null )
					Log.i(TAG, "Item not sync'd, skip for now: " + delItem.getId() + " " + delItem.getSignature());
				else
					Log.i(TAG, "Item not sync'd, skip for now: " + item.getId() + " " + item.getSignature());
				if( _eflib.verifySync(fileId, item.getSignature()) ){
					msg = "Item not found " + fileId + ", retry later";
					return false;
				}else{
					Log.e(TAG, "editFile: media item not available: " + fileId);
					return true; // skip editing
				}
			}
			
			// The edit is sent for the server copy's id, not the local one.
			fileId = delItem.getId();
		}else{
			MediaItem item = _eflib.getMediaItem(fileId);
			if( item == null ){
				Log.e(TAG, "Item not found, skipping edit: " + fileId);
				return true;
			}
			// flag 2: the original file is present
			if( (item.getFlags() & 2L) == 0 ){
				if( _eflib.verifySync(fileId, item.getSignature()) ){
					msg = "Original not present " + fileId + "(" + item.getSignature() + ")" + ", retry later";
					return false;
				}else{
					Log.e(TAG, "editFile: media item not available: " + fileId);
					return true; // skip editing
				}
			}
		}
			
		if( editType==EditType.ROTATE)
			response = filesService.rotate(fileId, params);
		else if( editType==EditType.CROP )
			response = filesService.crop(fileId, params);
		else
			throw new IllegalArgumentException("Edit command not supported");

		boolean ret = false;
		
        if( response.hasError() ){
            errno = response.getError().getErrorCode();
            msg = "errorcode: " +  errno + " sub: " + response.getError().getSubErrorCode();
            // 404, 401, 403 and codes of 500 and above take this branch. A 404 drops when verifySync
            // fails, and a 403 drops here without reporting the expired account; the rest retry.
            // Every other error drops.
            if( errno == 404 || errno == 401 || errno > 499 || errno == 403 ){
        		if( errno == 404 && errno != 403 && !_eflib.verifySync(fileId, null) ){
        			logErrorResponse("editFile: verify failed, not retrying", response.getError());
        			return true;
        		}else if( errno == 403 ){
        			logErrorResponse("editFile: ", response.getError());
        			return true;
        		}
        		logErrorResponse("editFile: retry " + fileId + " ", response.getError());
        		ret = false;
	        }else{
	           	logErrorResponse("editFile", response.getError());
	           	return true;
	        }
        }else{
        	msg = new StringBuilder().append("EditType ").append(editType==EditType.ROTATE?"ROTATE":"CROP")
        			.append(" args=").append(params.toString()).toString(); 
        	ret = true;
        }

        return ret;
	}
	
    /**
     * Entry point for one queued action. It stores the action, clears errno and dispatches on type
     * then table. A type and table pair with no matching case leaves success false, so it is
     * reported as needing retry. For example, type 3 with table 2 runs syncFileDelete.
     */
    public boolean sendUpdate(ActionInfo actionInfo) {
    	boolean success = false;
    	
    	this.actionInfo = actionInfo;
    	errno = 0;
    	
    	// A detached library is only logged; the action is still dispatched.
    	if( !this._eflib.isAttached() )
    		Log.e(TAG, "MediaLibrary isn't attached to the sync db");

    	switch( actionInfo.getType() ){
    	case 1:
    		// new object creation
    		switch( actionInfo.getTable() ){
        	case 1:
        		success = syncSetNew();
        		break;
        	case 7:
        		success = addCard();
        		break;
        	case 4:
        		success = syncTags();
        		break;
        	case 5:
        		success = newAlbum();
        		break;
        	case 6:
        		success = addToAlbum();
        		break;
        	}
    		break;
    	// Bulk variants: table 4 tags many files and table 6 adds many files to an album.
    	case 8:
    		switch( actionInfo.getTable() ){
    		case 4:
        		success = syncTagsBulk();
        		break;
        	case 6:
        		success = addToAlbumBulk();
        		break;
    		}
    		break;
    	case 2:
    		switch( actionInfo.getTable() ){
    		case 1:
        		// modify the attribute
        		success = syncSetUpdate();
        		break;
        	case 7:
        		success = updateCardName();
        		break;
        	case 2:
        		success = updateFileAttributes();
        		break;
        	}
    		break;
    	// Types 7 and 6 run editFile as rotate and crop and ignore the table.
    	case 7:
    		success = editFile(EditType.ROTATE);
    		break;
    	case 6:
    		success = editFile(EditType.CROP);
    		break;
    	// Trash actions: tables 101, 102 and 103 empty the trash, restore it and restore one item.
    	case 4:
    		switch( actionInfo.getTable() ){
    		case 101:
    			success = emptyTrash();
    			break;
    		case 102:
    			success = restoreTrash();
    			break;
    		case 103:
    			success = restoreItem();
    			break;
    		}
    		break;
    	// Share actions: table 1 shares a set and table 2 shares a list of files.
    	case 5:
    		switch( actionInfo.getTable() ){
    		case 1:
    			success = shareSet();
    			break;
    		case 2:
    			success = shareFiles();
    			break;
    		}
    		break;
    	// Delete actions: album, album membership, file, tag and card, keyed by tables 5, 6, 2, 4
    	// and 7.
    	case 3:
    		switch( actionInfo.getTable() ){
    		case 5:
    			success = deleteAlbum(); 
    			break;
    		case 6:
    			success = removeFromAlbum(); 
    			break;
    		case 2:
    			success = syncFileDelete(); 
    			break;
    		case 4:
    			success = syncDeleteTag(); 
    			break;
    		case 7:
				success = delCard(); 
				break;
    		}
    		break;
    	}
    	
    	return success;
    }
}
