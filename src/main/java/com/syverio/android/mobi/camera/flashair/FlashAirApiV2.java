/*
 * Lists and downloads images from a FlashAir card over HTTP behind the CameraApi interface.
 * getImageList starts at DCIM, and processFileList walks the listing from FlashAirUtilsV2 depth
 * first, turning each file entry into a FlashAirFile. transferPhoto later appends that file's path
 * to the card's base URL. getNewMediaFiles and checkForNewPhotos both rest on
 * FlashAirUtilsV2.hasUpdate. Most other CameraApi methods return fixed values, and the class
 * itself holds no fields, so its methods can be called in any order.
 */
package com.syverio.android.mobi.camera.flashair;

import android.content.ContentValues;

import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.BaseCamInfo;
import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraFile;
import com.syverio.android.mobi.camera.CameraTransfer;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.camera.flashair.utils.FlashAirFileInfo;
import com.syverio.android.mobi.camera.flashair.utils.FlashAirUtilsV2;
import com.syverio.android.mobi.camera.flashair.utils.Utils;
import com.syverio.android.mobi.utils.SimpleHttp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FlashAirApiV2 implements CameraApi {
    public static final String TAG = "FlashAirApiV2";

    /**
     * A listing entry that carries the card's raw attribute value and a millisecond timestamp
     * alongside the CameraFile fields.
     */
    public static class FlashAirFile extends CameraFile {
        Integer flag;
        Long dateInMillis;

        /**
         * The constructor does not set this, so it stays null until setSignature is called.
         */
        String signature;

        public FlashAirFile(String path, String filename, int size, long dateInMillis, Integer flag) {
            // The superclass gets whole seconds, rounded to the nearest second: 1500 ms becomes 2
            // and 1499 ms becomes 1, while dateInMillis keeps the exact value.
            super(path, filename, size, Math.round(dateInMillis/1000.0));
            this.flag = flag;
            this.dateInMillis = dateInMillis;
        }

        public String signature() {
            return this.signature;
        }

        public void setSignature(String sig) {
            signature = sig;
        }
    }

    /**
     * Asks the card for the number of files in a directory through command.cgi op=101, with the
     * directory appended to the query as given. Returns -1 when the request throws IOException or
     * the reply is not an integer; a null reply would also end here, because parseInt rejects null
     * with NumberFormatException.
     */
    protected int getFileCount(String directory) {
        try {
            String result = Utils.accessToFlashAir(CameraNames.urlBase("camera_url_flashair", "http://192.168.0.1") + "/command.cgi?op=101&DIR=" + directory);
            return  Integer.parseInt(result);
        } catch(NumberFormatException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int connect() {
        return 0;
    }

    @Override
    public void setCameraType(CameraType ct) {
    }

    @Override
    public List<CameraType> supportedCameras() {
        return new ArrayList<CameraType>();
    }

    @Override
    public BaseCamInfo getCamInfo() {
        // getAppInfo is still called, but its answer is not returned, and the method always yields
        // null.
        String appInfo = FlashAirUtilsV2.getAppInfo();
        String message = "AppInfo: " + appInfo;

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
     * Appends every file under dir to the caller's list, in the order the card lists them;
     * directories are walked recursively.
     */
    protected void processFileList(String dir, List<CameraFile> fileList) {
        List<FlashAirFileInfo> fai = FlashAirUtilsV2.getFileList(dir);
        // A null or empty listing adds nothing, so an unreadable directory looks the same to
        // callers as an empty one.
        if (fai != null && fai.size() != 0) {
            for (FlashAirFileInfo finfo : fai) {
                if (finfo.isDirectory()) {
                    // For an entry with directory D and name N, the walk continues into D/N, and
                    // files found there are appended before the rest of this level's entries.
                    processFileList(finfo.directory() + "/" + finfo.filename(), fileList);
                } else {
                    // The same D/N string becomes the path that transferPhoto later appends to the
                    // base URL.
                    FlashAirFile cfile = new FlashAirFile(
                            finfo.directory() + "/" + finfo.filename(),
                            finfo.filename(),
                            finfo.size(),
                            finfo.calendar().getTimeInMillis(),
                            finfo.attributes()
                    );
                    fileList.add(cfile);
                }
            }
        } else {
            String message = "No files returned: " + dir;
        }
    }

    @Override
    public List<CameraFile> getImageList() {
        String dir = "DCIM";
        List<CameraFile> fileList = new ArrayList<CameraFile>();
        processFileList(dir, fileList);

        return fileList;
    }

    @Override
    public List<CameraFile> getSelectedImageList() {
        return null;
    }

    @Override
    public List<CameraFile> getNewMediaFiles() {
        boolean hasUpdate = FlashAirUtilsV2.hasUpdate();

        return (hasUpdate) ? getImageList() : null;
    }

    @Override
    public void clearNewMediaFiles(List<CameraFile> files) {

    }

    @Override
    public boolean hasNewMediaSupport() {
        return true;
    }

    @Override
    public int getTotalPhotos() {
        return -1;
    }

    @Override
    public int getTotalVideos() {
        return -1;
    }

    @Override
    public boolean clearSelectedImages() {
        return false;
    }

    @Override
    public boolean transferPhoto(CameraTransfer.TransferInstance ti, File outputFile, CameraFile photoName) {
        byte[] buffer = new byte[4096];
        String path = photoName.path;

        int rc = SimpleHttp.getFile(
                ti,
                CameraNames.urlBase("camera_url_flashair", "http://192.168.0.1") + "/" + path,
                outputFile,
                buffer
        );

        // Integer division keeps only the status class. 200 and 206 give 2 and succeed; 304 gives
        // 3 and 404 gives 4, and both fail. Any value from -99 to 99 gives 0 and fails.
        if (rc / 100 != 2) {
            String message = "failed to transfer photo: " + path;
            return false;
        }

        return true;
    }

    @Override
    public boolean hasSelectiveTransfer() {
        return false;
    }

    @Override
    public void setTransferHires(boolean hires) {

    }

    @Override
    public void setPassphrase(String passphrase) {

    }

    @Override
    public boolean enableMediaTransferMode() {
        return false;
    }

    @Override
    public void setDateTime(Long dateTimeMillis) {

    }

    @Override
    public boolean checkForNewPhotos(Long dateTimeInMillis) {
        return FlashAirUtilsV2.hasUpdate();
    }

    @Override
    public JSONObject getStatus() {
        return null;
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
    public boolean turnOnWifi() {
        return true;
    }

    @Override
    public boolean open() {
        return true;
    }

    @Override
    public void close() {

    }

    @Override
    public String takePhoto(int delay) throws FileNotFoundException, IOException {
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
    public boolean setProfile(JSONObject profileJson) {
        return false;
    }

    @Override
    public JSONObject getSettingsProfile() {
        return new JSONObject();
    }

    @Override
    public void setSearchData(ContentValues data) {

    }

}
