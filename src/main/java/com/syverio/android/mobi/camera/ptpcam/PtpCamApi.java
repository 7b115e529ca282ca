/*
 * Implements CameraApi over a PtpController. setCameraType initialises the controller, open starts
 * a session once, and close ends it and drops the controller. Listing asks the controller for file
 * entries of a given type and turns each into a PtpFile that keeps the PTP handle. transferPhoto
 * later passes that handle back to copy the data into a local file. Photo and video totals come
 * from controller counts.
 */
package com.syverio.android.mobi.camera.ptpcam;

import android.content.ContentValues;
import android.util.Log;

import com.syverio.android.mobi.camera.BaseCamInfo;
import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraFile;
import com.syverio.android.mobi.camera.CameraTransfer;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.utils.PtpController;
import com.syverio.android.mobi.utils.PtpFileEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class PtpCamApi implements CameraApi {

  protected String TAG = "PtpCamApi";
  protected CameraType cameraType;
  /**
   * Set only after the controller opens successfully and cleared by close, so repeated open calls
   * reach the controller once.
   */
  boolean  opened = false; 
  protected PtpController ptpCtlr = new PtpController();

  @Override
  public int connect() {
    return 0;
  }

  public class CamInfo extends BaseCamInfo {

  }

  @Override
  public List<CameraType> supportedCameras() {

    return Arrays.asList(CameraType.NIKON_D5300);
  }

  @Override
  public void setCameraType(CameraType cameraType) {
    this.cameraType = cameraType;
    ptpCtlr.init(1);
  }

  @Override
  public void setPassphrase(String pass) {
  }

  @Override
  public boolean clearSelectedImages() {
    return false;
  }

  @Override
  public BaseCamInfo getCamInfo() {
    return null;
  }

  @Override
  public List<String> getDirectories() {
    return null;
  }

  @Override
  public void setContinuationToken(String token) {
  }

  @Override
  public String getContinuationToken() { 
    return null;
  }

  /**
   * Appends to files rather than clearing it, and returns the list's total size, which counts
   * entries present before the call. On a controller failure it returns -1 and leaves files
   * untouched. availFiles receives the raw entries from the controller.
   */
  protected int getImageList(List<PtpFileEntry> availFiles, List<CameraFile> files, int filetype)
  {
    int rc  = ptpCtlr.getFiles(filetype, availFiles);
    if (rc < 0 ) {
      Log.e(TAG, "Failed to get files");
      return -1;
    }

    String availMsg = "available files: " + availFiles.size();
    for (PtpFileEntry entry : availFiles) {
      String date = entry.date;
      String processMsg = "Process " + entry.filename + " date: " + date;
      long dateInMillis = 0L;
      try {
         Calendar cal = Calendar.getInstance();
         // Dates are read as compact GMT timestamps; a string that fails to parse is logged and
         // leaves the date at 0.
         SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
         formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
         Date time = formatter.parse(date);
         if (time != null)  {
           cal.setTime(time);
           dateInMillis = cal.getTimeInMillis();
         }
       }
       catch (Exception e) {
         e.printStackTrace();
       }
      // The date is passed in whole seconds, so 61500 ms becomes 61; path and name are both the
      // bare filename.
      CameraFile cfile = new PtpFile(entry.handle, entry.filename, entry.filename, entry.size, dateInMillis / 1000);
      files.add(cfile);
    }
    String foundMsg = "Found " + files.size() + " files";
    return files.size();
  }

  @Override
  public List<CameraFile> getImageList() {
    List<PtpFileEntry> availFiles = new ArrayList<PtpFileEntry>();
    List<CameraFile> files = new ArrayList<CameraFile>();
    // Type -1 is passed straight to the controller; its return value is ignored, so a failure
    // yields an empty list.
    getImageList(availFiles, files, -1);
    return files;
  }

  public class PtpFile extends CameraFile {
    /**
     * The PTP object handle that transferPhoto uses to fetch this file.
     */
    public int handle;
    public PtpFile(int handle, String path, String name, long size, long date) {
       super(path, name, size, date);
      this.handle = handle;
    }
  }

  @Override
  public boolean hasNewMediaSupport() {
    return false;
  }

  @Override
  public List<CameraFile> getNewMediaFiles() {
    return null;
  }

  @Override
  public void clearNewMediaFiles(List<CameraFile> files) {
  }

  @Override
  public boolean hasSelectiveTransfer() {
    return false;
  }

  @Override
  public List<CameraFile> getSelectedImageList() { 
    List<CameraFile> files = new ArrayList<CameraFile>();
    return files;
  }

  @Override
  public boolean transferPhoto(final CameraTransfer.TransferInstance instance, final File dst, final CameraFile file) {
    boolean result = true;
    // The cast requires a PtpFile, so only files listed by this class can be transferred.
    int rc = ptpCtlr.transferFile(((PtpFile)file).handle, dst.getAbsolutePath());
    String transferMsg = "Transferred photo(" + rc + ") successfully to " + dst.getAbsolutePath();
    // A negative rc always fails. With an expected size of 0 the length check can't apply, so any
    // non-negative rc counts as success. Otherwise the written file must match exactly: expecting
    // 1000 bytes and receiving 900 returns false.
    if (rc < 0 || file.size == 0) {
      result = rc >= 0;
    }
    else if (dst.length() != file.size) {
      Log.i(TAG, "Incomplete transfer, rx " + dst.length() + " expected " + file.size);
      result = false;
    }
    return result;
  }

  @Override
  public boolean enableMediaTransferMode() {
    return true;
  }

  @Override
  public boolean turnOffWifi() { 
    return true;
  }

  @Override
  public boolean turnOffCamera() { 
    return false;
  }

  @Override
  public boolean checkForNewPhotos(Long since) { 
    return true;
  }

  @Override
  public JSONObject getStatus() { 
    return null;
  }

  @Override
  public int getTotalPhotos() throws IllegalArgumentException { 
    return ptpCtlr.getNumFiles(0);
  }

  @Override
  public int getTotalVideos() throws IllegalArgumentException { 
    // Videos are the type -1 count minus the type 0 count, e.g. 30 - 25 = 5; if the type 0 count
    // is negative, the type -1 count is returned as is.
    int rc = ptpCtlr.getNumFiles(0);
    if (rc >= 0)
      rc  = ptpCtlr.getNumFiles(-1) - rc;
    else
      rc = ptpCtlr.getNumFiles(-1);

    return rc;
  }

  @Override
  public void setDateTime(Long dateTimeMillis) { 
  }

  @Override
  public boolean open() { 
    boolean result = true;
    // Only the first successful call opens a session; a failed open leaves opened false, so a
    // later call retries.
    if (!opened) { 
      int rc = ptpCtlr.open();
      if (rc < 0) {
        Log.e(TAG, "Failed to open camera session");
        return false;
      }
      opened =  true;
      result = opened;
    }
    return result;
  }

  @Override
  public void close() { 
    // The null check lets close run twice; afterwards the controller reference is gone and opened
    // is false.
    if (ptpCtlr != null) {
      ptpCtlr.close();
      ptpCtlr = null;
    }
    opened = false;
  }

  @Override
  public String takePhoto(int delayInMillis) throws FileNotFoundException, IOException { 
    return null;
  }

  @Override
  public boolean startVideo() {
    return false;
  }

  @Override
  public String[] stopVideo() {
    return null;
  }

  @Override
  public boolean setProfile(JSONObject profile) {
    return false;
  }

  @Override
  public JSONObject getSettingsProfile() {
    return new JSONObject();
  }

  @Override
  public void setSearchData(ContentValues searchData) {
  }

  @Override
  public boolean turnOnWifi() { 
    // Always throws IllegalArgumentException rather than returning false.
    throw  new IllegalArgumentException("Not supported");
  }

  @Override
  public void setTransferHires(boolean transferHires) {
  }
}
