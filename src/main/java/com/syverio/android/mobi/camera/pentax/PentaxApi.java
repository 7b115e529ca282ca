/*
 * Talks to a Pentax camera over its HTTP JSON interface to carry out the CameraApi contract. The
 * static URL constants all share URL_BASE with the /v1 prefix, and the Pentax command classes fill
 * them in and send the request in exec(). Listing goes through PentaxListFiles, and
 * continuationToken carries the last listed camera path from one call to the next. transferPhoto
 * first runs PentaxGetInfo to get a capture time, then PentaxGetImage or PentaxGetVideo to write
 * the file. The static lastFilename is set through setSearchData, is shared by every instance and
 * decides hasNewMediaSupport.
 */
package com.syverio.android.mobi.camera.pentax;

import android.content.ContentValues;
import android.content.Context;

import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.BaseCamInfo;
import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraFile;
import com.syverio.android.mobi.camera.CameraTransfer;
import com.syverio.android.mobi.camera.CameraType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/*
 * Pentax Api Version 1
 */
public class PentaxApi implements CameraApi {
    public static final String TAG = "PentaxApi";
    Context mContext;

    public static String VERSION = "/v1";

    /**
     * The base address comes from CameraNames.urlBase, which is given a lookup key and a fallback.
     * VERSION is appended here, so every constant below starts with the versioned root.
     */
    public static String URL_BASE = CameraNames.urlBase("camera_url_pentax", "http://192.168.0.1:80") + VERSION;

    public static String GET_DIRS = URL_BASE + "/dirs"; //[GET]
    public static String GET_PHOTOS = URL_BASE + "/photos"; //[GET]
    public static String GET_PHOTOS_DIR = URL_BASE + "/photos/%s"; //[GET]
    public static String GET_PHOTOS_INDEX = URL_BASE + "/photos/%s"; //[GET]
    public static String GET_LATEST_PHOTO = URL_BASE + "/photos/latest"; //[GET]
    public static String GET_CURRENT_PHOTO = URL_BASE + "/photos/current"; //[GET]
    /**
     * Takes the camera directory without its leading slash, then the file name: for
     * /DCIM/100_0101/IMGP0001.JPG this becomes URL_BASE + /photos/DCIM/100_0101/IMGP0001.JPG.
     */
    public static String GET_IMAGE = URL_BASE + "/photos/%s/%s"; //[GET]
    /**
     * Takes the same two arguments as GET_IMAGE with /info appended; PentaxGetInfo reads the
     * file's capture data from it.
     */
    public static String GET_FILE_INFO = URL_BASE + "/photos/%s/%s/info"; //[GET]
    public static String GET_LIVEVIEW = URL_BASE + "/liveview"; //[GET]
    public static String GET_DISPLAY = URL_BASE + "/display"; //[GET]
    public static String GET_PROPS = URL_BASE + "/props"; //[GET]
    public static String GET_PROPS_LIVEVIEW = URL_BASE + "/props/liveview"; //[GET]
    public static String GET_PROPS_DEVICE = URL_BASE + "/props/device"; //[GET]
    public static String GET_VARS = URL_BASE + "/variables"; //[GET]
    public static String GET_STATUS = URL_BASE + "/status"; //[GET]
    public static String GET_STATUS_CAMERA = URL_BASE + "/status/camera"; //[GET]
    public static String GET_STATUS_LENS = URL_BASE + "/status/lens"; //[GET]
    public static String GET_STATUS_LIVEVIEW = URL_BASE + "/status/liveview"; //[GET]
    public static String GET_STATUS_DEVICE = URL_BASE + "/status/device"; //[GET]
    public static String GET_CONSTANTS = URL_BASE + "/constants"; //[GET]
    public static String GET_CONSTANTS_CAMERA = URL_BASE + "/constants/camera"; //[GET]
    public static String GET_CONSTANTS_LENS = URL_BASE + "/constants/lens"; //[GET]
    public static String GET_CONSTANTS_LIVEVIEW = URL_BASE + "/constants/liveview"; //[GET]
    public static String GET_CONSTANTS_DEVICE = URL_BASE + "/constants/device"; //[GET]
    public static String GET_CONFIGS = URL_BASE + "/configs/%s"; //[GET]
    public static String GET_PING = URL_BASE + "/ping"; //[GET]
    public static String GET_APIS = URL_BASE + "/apis"; //[GET]

    public class CamInfo extends BaseCamInfo {

    }

    long sessionId;
    /**
     * Camera path of the last file returned by getImageList or getNewMediaFiles. The next listing
     * sends it as the "after" parameter, and null means no "after" is sent.
     */
    String continuationToken;
    Integer shotsTotal;

    /**
     * Static, so one value is shared by all PentaxApi instances; any non-null value turns on
     * hasNewMediaSupport.
     */
    static String lastFilename;

    public PentaxApi(Context ctx) {
        mContext = ctx;
    }

    @Override
    public List<CameraType> supportedCameras() {
        // Arrays.asList gives a fixed-size list backed by the array. Sorting it in place works,
        // but a caller that adds or removes entries gets UnsupportedOperationException.
        List<CameraType> ret = Arrays.asList(CameraType.PENTAX_K1, CameraType.PENTAX_KP, CameraType.PENTAX_GRII, CameraType.PENTAX_K70);
        Collections.sort(ret, new CameraApi.CameraTypeComparatorAsc());
        return ret;
    }

    public synchronized void setLastFilename(String filename) {
        lastFilename = filename;
    }

    public synchronized String getLastFilename() {
        return lastFilename;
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
    public void setPassphrase(String passphrase) {

    }

    @Override
    public void setCameraType(CameraType camType) {

    }

    @Override
    public int connect() {
        return 0;
    }

    @Override
    public boolean clearSelectedImages() {
        return true;
    }

    @Override
    public List<CameraFile> getImageList() {

        PentaxListFilesResponse resp;

        List<CameraFile> ret = null;

        // Pages of up to 100 files, resuming after continuationToken. A non-empty page moves the
        // token to the last file's path, so the next call continues from there. An empty page
        // clears the token, which ends the listing. Returns null if there is no response.
        PentaxListFiles cmd = new PentaxListFiles(null, false, continuationToken, 100);
        // exec() returns null when the request throws; otherwise PentaxListFiles always wraps the
        // body in a PentaxListFilesResponse, so the cast holds.
        resp = (PentaxListFilesResponse) cmd.exec();
        if (resp != null) {
            ret = resp.getFiles();

            if (ret.size() > 0) {
                CameraFile file = ret.get(ret.size() - 1);
                continuationToken = file.path;
            } else {
                continuationToken = null;
            }

            String s = "Found " + ret.size() + " files";

            ret = resp.files;
        }

        // null when the request failed, and the token is then left unchanged.
        return ret;
    }

    @Override
    public boolean hasNewMediaSupport() {
        // Reads the static field, so a value set through any instance enables new-media lookup,
        // for example by setSearchData with a "mostRecentFile" entry.
        return lastFilename != null;
    }

    @Override
    public List<CameraFile> getNewMediaFiles() {
        PentaxListFilesResponse resp = null;

        List<CameraFile> ret = null;

        // Sends no directory, no sort, no resume token and a limit of 0; the stored lastFilename
        // is handed to the command before exec().
        PentaxListFiles cmd = new PentaxListFiles(null, false, null, 0);
        cmd.setLastFilename(lastFilename);

        resp = (PentaxListFilesResponse) cmd.exec();
        // Unlike getImageList, a response that reports an error counts as failure and yields null.
        if (resp != null && !resp.hasError()) {
            String s = "getNewMediaFiles resp=" + resp;

            ret = new ArrayList<>();
            ret = resp.getFiles();
            // Moves the token to the newest listed path; an empty result leaves the token as it
            // was instead of clearing it.
            if (ret.size() > 0) {
                CameraFile f = ret.get(ret.size() - 1);
                continuationToken = f.path;
            }

            s = "Found " + ret.size() + "NEW files";

        } else if (resp != null) {
            String s = "getImageList failed: " + resp.error;
        }

        return ret;
    }

    @Override
    public void clearNewMediaFiles(List<CameraFile> selected) {

    }
    @Override
    public boolean hasSelectiveTransfer() {
        return false;
    }

    @Override
    public void setContinuationToken(String continuationToken) {
        // Lets the caller restore a saved paging position: the next getImageList sends this camera
        // path as "after", and null sends no "after" at all.
        this.continuationToken = continuationToken;
    }

    @Override
    public String getContinuationToken() {
        return this.continuationToken;
    }

    @Override
    public List<CameraFile> getSelectedImageList() {
        List<CameraFile> selected = new ArrayList<>();
        return selected;
    }

    @Override
    public boolean transferPhoto(CameraTransfer.TransferInstance xfer, File dest, CameraFile file) {
        PentaxResponse resp;
        PentaxGetInfoResponse infoResp;
        // The file must be a PentaxFile; any other CameraFile fails here with ClassCastException.
        PentaxFile f = (PentaxFile) file;

        Long datetime = null;

        //get the file Exif info first
        PentaxGetInfo cmdInfo = new PentaxGetInfo(file.path, (PentaxFile) file, PentaxCommand.ImageSize.IMAGE_FULL, xfer, dest);
        // The info step is optional. A null or error response only leaves datetime null, but an
        // IllegalStateException from exec() propagates out of transferPhoto.
        infoResp = (PentaxGetInfoResponse) cmdInfo.exec();
        if (infoResp != null && !infoResp.hasError()) {
            if (infoResp.datetime != null) {
                datetime = infoResp.datetime;
            }
        }

        //get the media file
        if (f.isVideo()) {
            // PentaxFile.isVideo() picks the command by file extension, and both commands write
            // the downloaded body to dest.
            PentaxGetVideo cmd = new PentaxGetVideo(file.path, (PentaxFile) file, PentaxCommand.ImageSize.IMAGE_FULL, xfer, dest);
            resp = cmd.exec();
        } else {
            PentaxGetImage cmd = new PentaxGetImage(file.path, (PentaxFile) file, PentaxCommand.ImageSize.IMAGE_FULL, xfer, dest);
            resp = cmd.exec();
        }

        boolean success = false;
        // Success needs a non-error response and a non-empty dest at least as large as the listed
        // size: with file.size 5,000,000, a 4,999,000-byte dest fails and a 5,000,000-byte one
        // passes.
        if (resp != null && !resp.hasError()) {
            String s = "File size == " + dest.length();
            if (dest.exists() && dest.length() != 0
                    && (dest.length() >= file.size)) {
                success = true;

                //restore the last modified date
                if (file.date != 0 && file.date != -1) {
                    // file.date is taken as seconds, and 0 and -1 fall through to the info
                    // datetime. For example, a date of 1,500,000,000 becomes 1,500,000,000,000 ms.
                    dest.setLastModified(file.date * 1000);
                } else if (datetime != null) {
                    // datetime is already in milliseconds
                    dest.setLastModified(datetime);
                }
            }
        } else {
            success = false;
        }

        return success;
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
        return true;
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
        return -1;
    }

    @Override
    public int getTotalVideos() throws IllegalArgumentException {
        return -1;
    }

    @Override
    public void setDateTime(Long newTime) {

    }

    @Override
    public boolean turnOnWifi() {
        // Throws instead of returning false, so callers must catch IllegalArgumentException.
        throw new IllegalArgumentException("Not supported");
    }

    @Override
    public boolean open() {
        return true;
    }

    @Override
    public void close() {

    }

    //FIXME: needs implementation
    @Override
    public String takePhoto(int countDownMillis) throws FileNotFoundException, IOException {
        return null;
    }

    //FIXME: needs implementation
    @Override
    public boolean startVideo() {
        return false;
    }

    //FIXME: needs implementation
    @Override
    public String[] stopVideo() {
        return null;
    }

    //FIXME: needs implementation
    @Override
    public boolean setProfile(JSONObject data) {
        return false;
    }

    //FIXME: needs implementation
    @Override
    public JSONObject getSettingsProfile() {
        return new JSONObject();
    }

    //FIXME: needs implementation
    @Override
    public void setTransferHires(boolean hires) {

    }

    @Override
    public void setSearchData(ContentValues mediaData) {
        // Only the "mostRecentFile" key is read; without it lastFilename keeps its earlier value.
        // Because the field is static, the new value applies to every instance.
        if (mediaData.containsKey("mostRecentFile")) {
            setLastFilename(mediaData.getAsString("mostRecentFile"));

            String s = "mostRecentFile: " + getLastFilename();
        }
    }
}
