/*
 * Wraps one MediaFileInfo record as a MediaItem. Getters read its fields directly, while most
 * writes go through DAOs taken from the EFLibrary singleton, and several of them then notify the
 * library's media listener when one is set. Attributes and image size are filled lazily: getAttr
 * and getAspectRatio fetch the item through the library when fields are missing and cache the
 * result in the record, and getWidth, getHeight and getRawAspectRatio build on that. Several
 * writes wrap the DAO call in eflib.lock and eflib.release with a finally block, so the lock is
 * freed even when the update throws. Cache file paths are a storage directory followed by the
 * numeric id.
 */
package fi.bralanor.commons.eflib;

import android.content.ContentValues;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import fi.bralanor.commons.dao.IFilesBinDao;
import fi.bralanor.commons.dao.IFilesInfoDao;
import fi.bralanor.commons.dao.IPhotoDao;
import fi.bralanor.commons.dao.ISyncActionDao;
import fi.bralanor.commons.dao.sql.SqlFilesBinDao;
import fi.bralanor.commons.domain.MediaFileAttributes;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.media.ServerException;
import fi.bralanor.commons.utils.AndroidFile;

import java.io.File;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class EFItem implements MediaItem {

    public static final String TAG = "EFItem";


    /**
     * The backing record. Lazy loaders fill it in place and loadItem replaces it, so getters see
     * whatever was last filled.
     */
    MediaFileInfo _mediaInfo;
    private boolean loaded = false;

    /**
     * A null record is rejected at once, since every getter dereferences it without a check.
     */
    public EFItem(MediaFileInfo mediaInfo, boolean attached) {
        if (mediaInfo == null) {
            throw new IllegalArgumentException("Media item is null");
        }
        _mediaInfo = mediaInfo;

    }

    public void setLoaded(boolean b){
        loaded = b;
    }

    /**
     * Reloads the record at most once. An attached library reads the sync view and any other reads
     * the plain photo row, and a non-null result replaces _mediaInfo and sets loaded. Exceptions
     * are printed and give false, and an item already loaded returns true without a query.
     */
    private boolean loadItem(){
        if (!loaded){
            MediaFileInfo minfo = null;
            try {
                EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
                IPhotoDao photoDao = eflib.getPhotoDao();
                if (eflib.isAttached()){
                    minfo = photoDao.getSyncPhotoInfo(_mediaInfo.id);
                  } else {
                    minfo = photoDao.getPhotoInfo(_mediaInfo.id);
                  }

                if (minfo != null){
                    _mediaInfo = minfo;
                    loaded = true;
                  }
              } catch (Exception e){
                e.printStackTrace();
              }
            return minfo != null;
          }
        return true;
      }


    public long getId(){
        return _mediaInfo.id;              
    }

    public String getSignature(){
        return _mediaInfo.signature;
    }

    public String getName(){
        return _mediaInfo.name;
    }

    public short getType(){
        return (short) _mediaInfo.type;
    }

    public long getFlags(){
        return _mediaInfo.flags;
    }

    public Float getDuration(){
        return _mediaInfo.duration;
    }

    /**
     * Writes only the stored duration column and throws when the DAO reports no update; the cached
     * _mediaInfo.duration keeps its old value.
     */
    public void setDuration(Float duration) throws ModelException {
        EFLibrary eflib = (EFLibrary)EFLibrary.getInstance();
        IPhotoDao photoDao = eflib.getPhotoDao();
        ContentValues values = new ContentValues();
        values.put("duration", duration);
        if (!photoDao.update(_mediaInfo.id, values) ) {
            throw new ModelException("setDuration error");
        }

    }

    @Override
    public long getDateTimeTaken() {
        return _mediaInfo.dateTaken;
    }

    @Override
    public int getOrientation() {
        return _mediaInfo.orient;
    }

    @Override
    public Double getLatitude() {
        return _mediaInfo.lat;
    }

    @Override
    public Double getLongitude() {
        return _mediaInfo.lng;
    }

    @Override
    public String getCity() {
        return _mediaInfo.city;
    }

    @Override
    public String getState() {
        return _mediaInfo.state;
    }

    @Override
    public String getCountry() {
        return _mediaInfo.country;
    }

    @Override
    public boolean isFavorite() {
        return _mediaInfo.favorite;
    }



    public boolean hasAttr(){
        return _mediaInfo.attr != null;
    }

    public boolean updateDescription(String desc) throws ModelException {
        return false;
    }

    /**
     * Fetches attributes through the library only while the cached value is null, then keeps them.
     * A ModelException is printed and the cached value is returned, possibly still null.
     */
    public String getAttr(){
        try {
          if (_mediaInfo.attr == null) {
            EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
            MediaItem mi = eflib.getMediaItem(_mediaInfo.id);
            if (mi != null && mi.hasAttr()){
              _mediaInfo.attr = mi.getAttr();
            }
          }
          } catch (ModelException me){
          me.printStackTrace();
        }

        return _mediaInfo.attr;

    }

    public void setAttr(String attrs) throws ModelException {
        EFLibrary eflib = (EFLibrary)EFLibrary.getInstance();

        // Ids from 2000000000 up go through the local item found by signature. The attr is cached
        // here first, so it stays set even when that lookup throws.
        if (_mediaInfo.id >= 2000000000L) {
            _mediaInfo.attr = attrs;
            MediaItem localItem = eflib.getLocalItem(_mediaInfo.signature);
            if (localItem == null) {
                throw new ModelException("No local item");
            }
            localItem.setAttr(attrs);
        } else {
            IPhotoDao photoDao = eflib.getPhotoDao();
            _mediaInfo.attr = attrs;
            photoDao.updateAttr(_mediaInfo.id, attrs);
        }
    }

    @Override
    public long getGenerationId() {
        return _mediaInfo.genId;
    }

    @Override
    public long getCreated() {
        return _mediaInfo.created;
    }

    @Override
    public long getUpdated() {
        return _mediaInfo.updated;
    }

    @Override
    public int getImagesRetrieved() {
        return 14;
    }


    /**
     * Fills width and height from the attribute string when either is zero, fetching the
     * attributes first if none are cached. The sizes are kept only in memory, whereas
     * updateAspectRatio also stores them. Attribute strings of two characters or fewer are
     * skipped, and a ModelException is printed rather than thrown.
     */
    public int getAspectRatio(){
      try {
        if (_mediaInfo.width == 0 || _mediaInfo.height == 0) {
          if (_mediaInfo.attr == null) {
            EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
            eflib.getPhotoDao();
            MediaItem mi = eflib.getMediaItem(_mediaInfo.id);
            if (mi != null) {
              _mediaInfo.attr = mi.getAttr();
            }
          }

          if (_mediaInfo.attr != null && _mediaInfo.attr.length() > 2) {
            MediaFileAttributes mfa = new MediaFileAttributes(_mediaInfo.attr);
            Point pt = mfa.getImageSize();
            if (pt != null) {
              _mediaInfo.width = pt.x;
              _mediaInfo.height = pt.y;
            }
          }
        }
      } catch (ModelException me){
        me.printStackTrace();
      }

      return _mediaInfo.getAspectRatio();

    }

    public void updateAspectRatio(){
        updateAspectRatio(false);
    }

    /**
     * With force false this runs only when a dimension is zero, while force re-reads the size even
     * when both are set. In both cases the attribute string must be longer than two characters.
     */
    public void updateAspectRatio(boolean force){
        try {
          if ((_mediaInfo.width == 0 || _mediaInfo.height == 0 || force) 
          && _mediaInfo.attr != null && _mediaInfo.attr.length() > 2) {

            MediaFileAttributes mfa = new MediaFileAttributes(_mediaInfo.attr);
            Point pt = mfa.getImageSize();
            if (pt != null) {
              // The size is stored through updateImageInfo with a null face point, and that method
              // replaces the record's face point only when it is already null, so an existing one
              // is kept.
              updateImageInfo(pt.x, pt.y, null);
              _mediaInfo.width = pt.x;
              _mediaInfo.height = pt.y;
            }
          }
        } catch (ModelException me){
          me.printStackTrace();
        }
    }

    /**
     * Example: width 4000 and height 3000 give 4000 / 3000 = 1.333. If either is still zero after
     * getAspectRatio, the result is 0 instead of Infinity or NaN.
     */
    public double getRawAspectRatio(){
        getAspectRatio();
        return _mediaInfo.width != 0 && _mediaInfo.height != 0 ? ((double)_mediaInfo.width) / ((double)_mediaInfo.height) : 0;
    }

    public String getPtInterest(){
        return _mediaInfo.ptInterest;
    }

    @Override
    public String getAttribute(String key) {
        return null;
    }

    @Override
    public Map<String, String> getAttributes() {
        return null;
    }
    
    /**
     * The listener is notified only after the DAO confirms the delete, because a false result
     * throws first.
     */
    public void delete() throws ModelException {

        EFLibrary eflib = (EFLibrary)EFLibrary.getInstance();
        IPhotoDao photoDao = eflib.getPhotoDao();
        if (!photoDao.delete(_mediaInfo.id) ) {
            throw new ModelException("Media item not found");
        }

        if (eflib.getMediaListener() != null){
            eflib.getMediaListener().notifyFileDeleted(_mediaInfo.id, _mediaInfo.signature);
        }
        
    }

    /**
     * Trashing is handed to the library, unlike delete, which removes the row through the DAO
     * directly.
     */
    public void remove() throws ModelException {
        EFLibrary eflib = (EFLibrary)EFLibrary.getInstance();
        eflib.moveToTrash(this);
    }

    @Override
    public Long getMediaStoreId() {
        return _mediaInfo.mediastoreId;
    }

    /**
     * The image cache directory is concatenated with the id and no separator is added, so a
     * directory "/cache/" and id 42 give "/cache/42". On a ModelException the result is null,
     * which isThumbnailCached treats as not cached.
     */
    public String getThumbnailFile(){
      String s = null;
      try {
          EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
          s = eflib.getMediaStorage().getImageCacheDir() + _mediaInfo.id;
      } catch (ModelException me){
          me.printStackTrace();
      }


        return s;
    }
    
    public boolean isThumbnailCached(){
        String path = getThumbnailFile();
        if (path == null){
            return false;
        } else {
            File file = new File(path);
            return file.exists();
        }
    }

    /**
     * Same pattern as getThumbnailFile, but under the alternate image directory.
     */
    public String getAltFile(){
        String s = null;
        try {
            EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
            s = eflib.getMediaStorage().getImageAltDir() + _mediaInfo.id;
        } catch (ModelException me){
            me.printStackTrace();
        }


        return s;
    }

    public boolean isAltCached(){
        String path = getAltFile();
        if (path == null){
            return false;
        } else {
            File file = new File(path);
            return file.exists();
        }
    }

    /**
     * Same pattern as getThumbnailFile, but under the generated image directory.
     */
    public String getDeviceResFile(){
        String s = null;
      try {
        EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
        s = eflib.getMediaStorage().getImageGenDir() + _mediaInfo.id;
      } catch (ModelException me){
        me.printStackTrace();
      }


        return s;
    }

    public boolean isDeviceResCached(){
        String path = getDeviceResFile();
        if (path == null){
            return false;
        } else {
            File file = new File(path);
            return file.exists();
        }
    }

    /**
     * Uses the cached original path when present. Otherwise it looks the record up by signature
     * while holding the library lock and returns that path without caching it. The return inside
     * the try still runs the finally, so the lock is released, and a miss or a ModelException
     * yields null.
     */
    public String getOriginalFile(){
        String originalPath;
        if (_mediaInfo.originalPath != null){
            originalPath = _mediaInfo.originalPath;
        } else {
            try {
                EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
                eflib.lock();
                try {
                    IPhotoDao photoDao = eflib.getPhotoDao();
                    MediaFileInfo minfo = photoDao.getPhotoInfo(_mediaInfo.signature);
                    if (minfo != null){
                        return minfo.originalPath;
                    }
                } finally {
                    eflib.release();
                }
            } catch (ModelException me){
                me.printStackTrace();
            }
            originalPath = null;
        }
        return originalPath;
    }

    public void setOriginalFile(String newPath) throws ModelException {
        EFLibrary eflib = (EFLibrary)EFLibrary.getInstance();
        eflib.lock();
        try {
            IPhotoDao photoDao = eflib.getPhotoDao();
            ContentValues values = new ContentValues();
            values.put("orig_path", newPath);
            if (!photoDao.update(_mediaInfo.id, values) ) {
                throw new ModelException("setOriginalFile error");
            }

        } finally {
            eflib.release();
        }
    }
    
    /**
     * Checks only the cached original path, not the signature lookup that getOriginalFile falls
     * back to. Any exception while resolving the file counts as not cached.
     */
    public boolean isOriginalCached(){
      boolean b = false;
        String path = _mediaInfo.originalPath;

        if (path != null){
            try {
                EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
                AndroidFile file = AndroidFile.determineFileFromPath(eflib.getContext(), path, false);
                b = file.exists();
            } catch (Exception e){
                b = false;
            }
        }
        return b;
    }

    public String getStreamingURL(){
      return _mediaInfo.mediaUrl;
    }

  /**
   * The listener is told only after the lock is released and only when the update succeeded, since
   * a failed update throws before the notification.
   */
  public void setStreamingURL(String mediaUrl) throws ModelException {
    EFLibrary eflib = (EFLibrary)EFLibrary.getInstance();
    eflib.lock();
    try {
      IPhotoDao photoDao = eflib.getPhotoDao();
      ContentValues values = new ContentValues();
      values.put("media_url", mediaUrl);
      if (!photoDao.update(_mediaInfo.id, values) ) {
        throw new ModelException("setStreamingURL error");
      }
    } finally {
      eflib.release();
    }

    if (eflib.getMediaListener() != null){
      eflib.getMediaListener().notifyFileUpdated(_mediaInfo.id, _mediaInfo.signature);
    }

  }

    /**
     * The row is updated from the given info, not from _mediaInfo, which keeps its old values. The
     * notification still uses this item's own id and signature.
     */
    public void update(MediaFileInfo info) throws ModelException {
        EFLibrary eflib = (EFLibrary)EFLibrary.getInstance();
      eflib.lock();
        try {
            IPhotoDao photoDao = eflib.getPhotoDao();
            if (!photoDao.update(info) ) {
                throw new ModelException("Media item update error");
            }
        } finally {
          eflib.release();
        }

        String s = "Updated item: " + info.toString();
        if (eflib.getMediaListener() != null){
            eflib.getMediaListener().notifyFileUpdated(_mediaInfo.id, _mediaInfo.signature);
        }
                
    }

    /**
     * When MediaFileAttributes refuses the caption, nothing is saved and only an error is logged.
     */
    public void setCaption(String caption) throws ModelException, ServerException {
        String attrs = getAttr();
        // A ModelException from setAttr is passed on, so a failed save reaches the caller.
        MediaFileAttributes mfa = new MediaFileAttributes(attrs);
        boolean rc = mfa.setCaption(caption);
        if (rc){
            try {
                setAttr(mfa.toString());
            } catch (ModelException e){
                throw e;
            }
        } else {
            Log.e(TAG, "Unable to update attrs");
        }


    }


    /**
     * Finds or creates the label set inside a transaction, then adds this item to it, queues a
     * sync action that carries the label name and file signature, and notifies the listener. The
     * commit sits after the try, so only a lookup or creation that did not throw reaches it.
     */
    public MediaSet addLabel(String label) throws ModelException, ServerException {
        MediaSet set;
        EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
        eflib.getSetsDao();
        set = null;
        eflib.beginTransaction();
        try {
            set = eflib.getMediaSet(3, label);
            if (set == null) {
                Calendar cal = Calendar.getInstance();
                TimeZone curTZ = TimeZone.getDefault();
                // Local time in seconds is the current UTC milliseconds plus the zone offset,
                // divided by 1000. For example, an offset of 7,200,000 ms adds 7,200 seconds. The
                // same value is passed for both times given to createMediaSet.
                long curTime = (System.currentTimeMillis() + curTZ.getOffset(System.currentTimeMillis())) / 1000;
                set = eflib.createMediaSet(3, curTime, curTime, label);
            }
        } catch (Throwable e) {
            // on failure the transaction is rolled back and the error is reported to the caller
            eflib.endTransaction(false);
            Log.e(TAG, "Unable to find or create label set", e);
            throw new ModelException("Unable to create label");
        }
        eflib.endTransaction(true);

        // Covers a lookup and a creation that both return null without throwing.
        if (set == null){
            throw new ModelException("Unable to create label");
        }

        set.addItem(this);
        
        // A JSONException is only printed, so the queued payload can lack a field.
        JSONObject json = new JSONObject();
        try {
            json.put("name", label);
            json.put("file_signature", getSignature());
        } catch (JSONException je){
            je.printStackTrace();
        }
        String s = "set found or created, add file to label set: " + set.getId();
        ISyncActionDao syncDao = eflib.getSyncActionDao();
        syncDao.insert(1, _mediaInfo.id, 4, json.toString());

        if (eflib.getMediaListener() != null) {
            eflib.getMediaListener().notifyFileUpdated(_mediaInfo.id, _mediaInfo.signature);
        }

        return set;
    }


    /**
     * Adds this item to, or removes it from, the set the library returns for that type, and throws
     * when no such set exists. The cached favorite flag is not changed here.
     */
    public void setFavorite(boolean fav) throws ModelException, ServerException {
        EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
        MediaSet set;

        set = eflib.getMediaSet(5);
        if (set == null){
            throw new ModelException("No favorite set");
        }
        if (fav) {
            set.addItem(this);
        } else {
            set.removeItem(this);
        }

        if (eflib.getMediaListener() != null){
            eflib.getMediaListener().notifyFileUpdated(_mediaInfo.id, _mediaInfo.signature);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
    }


    private void dispose() {
    }


    public Long getEncodedFacePt() {
        return _mediaInfo.facePt;
    }

    @Override
    public Point getFacePt() {
        return _mediaInfo.getFacePt();
    }

    @Override
    public void setFacePt(PointF pt) {
        _mediaInfo.setFacePt(pt);
    }


    /**
     * Overload for integer coordinates. Both setFacePt forms change only the in-memory record.
     */
    public void setFacePt(Point pt) {
        _mediaInfo.setFacePt(pt);
    }

    /**
     * A zero width triggers the lazy size fill, which can still leave it zero when no usable
     * attributes exist.
     */
    @Override
    public int getWidth() {
        if (_mediaInfo.width == 0){
            getAspectRatio();
        }
        return _mediaInfo.width;
    }

    @Override
    public int getHeight() {
        if (_mediaInfo.height == 0){
            getAspectRatio();
        }
        return _mediaInfo.height;
    }

    /**
     * Sets the record's face point only when none is cached, and sets width or height only when
     * given. It then inserts a file-info row with the arguments exactly as passed, nulls included,
     * and returns the DAO's result.
     */
    public boolean updateImageInfo(Integer width, Integer height, Long facePt) throws ModelException {
        boolean rc;
        EFLibrary eflib = (EFLibrary) EFLibrary.getInstance();
        IFilesInfoDao fiDao = eflib.getFileInfoDao();
        if (_mediaInfo.facePt == null){
          _mediaInfo.facePt = facePt;
        }

        if (width != null){
          _mediaInfo.width = width;
        }
        
        if (height != null) {
          _mediaInfo.height = height;
        }
        rc = fiDao.insert(_mediaInfo.id, width, height, facePt);

        return rc;
    }

    public String toString(){
        return _mediaInfo.toString();
    }

    /**
     * Computes the file's signature first, and any failure becomes a ModelException before any
     * table is touched. The bin table then gets a new row at generation 1, or its existing row
     * takes the new signature with the generation incremented, so 3 becomes 4. The photo row's
     * signature is updated only when the library is not attached.
     */
    public void updateFileSignature(AndroidFile file) throws ModelException {
        String sig = null;

        try {
            sig = MediaFileInfo.computeFileSignature(file, 262144L);
          } catch (Exception e){
            e.printStackTrace();
            throw new ModelException("Signature calculation failed");
          }

        // Bump the generation id if a bin entry already exists for this item
        EFLibrary eflib = (EFLibrary)EFLibrary.getInstance();
        IFilesBinDao fbDao = eflib.getFilesBinDao();
        SqlFilesBinDao.FilesBin binInfo = fbDao.get(this.getId());
        if (binInfo == null){
          fbDao.insert(this.getId(), sig, 1L);
        } else {
          String s= "Signature found, bump gen id: " + binInfo.generation_id;
          binInfo.signature = sig;
          binInfo.generation_id += 1;
          fbDao.update(binInfo);
        }

        if (!eflib.isAttached()) {
            IPhotoDao photoDao = eflib.getPhotoDao();
            photoDao.updateSignature(this.getId(), sig);
            photoDao.close();
        }
    }


    /**
     * Same steps as the AndroidFile overload, taking a path string instead.
     */
    public void updateFileSignature(String file) throws ModelException {
        String sig = null;

        try {
            sig = MediaFileInfo.computeFileSignature(file, 262144L);
          } catch (Exception e){
            e.printStackTrace();
            throw new ModelException("Signature calculation failed");
          }

        // Bump the generation id if a bin entry already exists for this item
        EFLibrary eflib = (EFLibrary)EFLibrary.getInstance();
        IFilesBinDao fbDao = eflib.getFilesBinDao();
        SqlFilesBinDao.FilesBin binInfo = fbDao.get(this.getId());
        if (binInfo == null){
          fbDao.insert(this.getId(), sig, 1L);
        } else {
          String s= "Signature found, bump gen id: " + binInfo.generation_id;
          binInfo.signature = sig;
          binInfo.generation_id += 1;
          fbDao.update(binInfo);
        }

        if (!eflib.isAttached()) {
            IPhotoDao photoDao = eflib.getPhotoDao();
            photoDao.updateSignature(this.getId(), sig);
            photoDao.close();
        }
    }


  
}
