package fi.bralanor.commons.domain;

import java.io.File;

/**
 * Contract for locating the app's media folders and tracking storage use. Directory getters return
 * paths that callers extend by plain string concatenation.
 */
public interface MediaStorage {

	/**
	 * Retrieve media base directory. Must end with '/' 
	 */
	public String getBaseMediaStorage();

   /**
    * Retrieve media directory. Must end with '/' 
    */
  
   public String getMediaDir();
   
   /**
    * Retrieve temporary media directory. Must end with '/' 
    */
  
   public String getMediaTempDir();
   
   /**
    * EFItem appends an item id directly to the image cache, alt and gen directories. Those paths
    * need a trailing '/' as well.
    */
   public String getImageAltDir();
   public String getImageDir();
   public String getImageGenDir();
   public String getViewCacheDir();
   public String getImageCacheDir();   
   public String getSpoolDir();
   public String getTempDir();
   public String getTempImageDir();
   public String getExportDir();
   public String getRawDir();
   public String getVideoDir();
   
   public String getDefaultMediaDir();
   public String getDatabaseDir();   
   public String getEventLogDir();   
   
   
   /**
    * Initialize application storage, ensuring necessary directories have 
    * been created, etc.
    */
   public void initAppStorage();
   /**
    * Switches back to the default media path, the counterpart of setupNewBaseDirectory.
    */
   public void returnToDefaultMediaPath();

   /**
    * Determine the unique unused file path given an extension
    * @param fileDir path of file
    * @param fileExt the extension of file
    * @param create create file
    * @return the absolute path of the file with a unique file name
    */
   String getNewFile(String fileDir, String fileExt, boolean create);

   /**
    * Perform media path move to new storage location
    * @param sourcePath
    * @param destinationPath
    */
   public boolean setupNewBaseDirectory(File sourcePath, File destinationPath);

   /**
    * Check if the path already exists, and if so ask user if path can be updated
    * @param destinationPath
    */
   public boolean checkLocationSuitability(String destinationPath);

   /**
    * Returns whether the receive folder was changed to usePath.
    */
   public boolean changeMediaReceiveFolder(String usePath);

   /**
    * Retrieve usable partition name to access file system statistics
    */
   public String getDefaultFS();
   

   /**
    * @return true if default storage is not configured
    */
   public boolean usingDefaultStorage();
   
   /**
    * Recompute the total associated media storage used
    */
   public void restoreMediaTotals();

   /**
    * Update the total media storage used
    */
   public void updateMediaTotals();

   /**
    * Return the total media storage used
    */
   public long getMediaTotals();

   /**
    * Compute the current storage (cache and database use) from input byte counts
    * @param mediaTotal
    */
   public long computeUsedStorage(long mediaTotal);


   /**
    * Adjust the running media total by s. Callers pair addStorage and removeStorage with the same
    * byte count.
    */
   public void addStorage(long s);
   public void removeStorage(long s);

   /**
    * Request unique file_path, file_name given a path and extension
    * ie. /tmp/file-1.png, /tmp/file-2.png, etc
    * @param path
    * @param ext
    */
   public String getUniqueFile(String path, String ext);

   /**
    * Retrieve unique path based on file
    * @param file
    */
   public String getUniqueFile(String file);

   
}
