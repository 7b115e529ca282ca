/*
 * Talks to a camera over OSC-style HTTP endpoints built from one configurable base URL. Each
 * operation creates an inner command object, calls exec() (the HTTP work happens in the inherited
 * base command classes), and wraps the raw reply text in a response class that parses the JSON.
 * File listing runs ListFiles, then ListFilesResponse, which turns each entry into a RicohFile.
 * Downloads go through SimpleHttp.getFile and are checked against the listed size. currentPosition
 * is outer-instance state that every ListFilesResponse of this object increments.
 */
package com.syverio.android.mobi.camera.ricoh;

import android.util.Log;

import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraFile;
import com.syverio.android.mobi.camera.CameraTransfer;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.utils.SimpleHttp;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RicohApiV2 extends RicohApi {
    public static final String TAG = "RicohApiV2";

    private static final String FILE_TYPE_ALL = "all";
    private static final String FILE_TYPE_IMAGE = "image";
    private static final String FILE_TYPE_VIDEO = "video";

    /**
     * Resolved once at class load from the named setting, falling back to the given default. The
     * OSC_* endpoint strings below are concatenated from it during static initialisation, so
     * reassigning URL_BASE later would not change them.
     */
    private static String URL_BASE = CameraNames.urlBase("camera_url_ricoh", "http://192.168.1.1:80");
    private static String CMD_TAKE_PICTURE = "camera.takePicture";
    private static String CMD_START_CAPTURE = "camera.startCapture";
    private static String CMD_STOP_CAPTURE = "camera.stopCapture";
    private static String CMD_LIST_FILES = "camera.listFiles";
    private static String CMD_DELETE = "camera.delete";
    private static String CMD_GET_LIVE_PREVIEW = "camera.getLivePreview";
    private static String CMD_GET_OPTIONS = "camera.getOptions";
    private static String CMD_RESET = "camera.reset";
    private static String CMD_SET_OPTIONS = "camera.setOptions";
    private static String CMD_LIST_IMAGES = "camera.listImages";

    private static String CMD_GET_MYSETTING = "camera._getMySetting";
    private static String CMD_SET_MYSETTING = "camera._setMySetting";
    private static String CMD_STOP_SELFTIMER = "camera._stopSelfTimer";
    private static String CMD_WLAN_OFF= "camera._finishWlan";

    private static String OSC_STATUS = URL_BASE + "/osc/commands/status";
    private static String OSC_EXECUTE = URL_BASE + "/osc/commands/execute";
    private static String OSC_GETSTATE = URL_BASE + "/osc/state";
    private static String OSC_INFO = URL_BASE + "/osc/info";

    /**
     * Running count of entries received by every listFiles response parsed for this instance. It
     * only grows, since nothing in this class resets it.
     */
    private int currentPosition = 0;

    @Override
    public int getTotalPhotos() throws IllegalArgumentException {
        // Asks for a single entry of any type from position 0, because only totalEntries is
        // needed. Returns -1 when the reply is null, reports an error, or has no totalEntries.
        ListFiles cmd = new ListFiles(FILE_TYPE_ALL, 1, 0, false, false);
        ListFilesResponse response = (ListFilesResponse) cmd.exec();
        int numPhotos = -1;

        if (response != null && !response.hasError()) {
            numPhotos = (response.totalEntries != null) ? response.totalEntries : -1;
        }
        return numPhotos;
    }

    @Override
    public int getTotalVideos() throws IllegalArgumentException {
        // Videos are not counted separately, so -1 is always returned, the same value
        // getTotalPhotos uses when the count is unavailable.
        return -1;
    }

    @Override
    public boolean transferPhoto(CameraTransfer.TransferInstance instance, File dst, CameraFile file) {
        byte[] buf = new byte[8192];
        boolean success = false;
        // rc is either -1 for a failed request or an HTTP status. Only the 2xx range passes the
        // check below; for example, 206 / 100 is 2.
        int rc = SimpleHttp.getFile(instance, file.path, dst, null, buf, instance.getSimpleSig());

        if (rc != -1 && rc / 100 == 2) {
            // The download counts as successful only if the file exists, is non-empty and is at
            // least the listed size. A listed size of 0 therefore accepts any non-empty file.
            success = dst.exists() && dst.length() != 0 && dst.length() >= file.size;
            if (success) {
                // setLastModified takes milliseconds, so the stored date is treated as seconds and
                // scaled by 1000; 0 and -1 both mean no date. For example, 1000 becomes 1000000.
                if (file.date != 0 && file.date != -1) {
                    dst.setLastModified(file.date * 1000);
                }
            }
        }
        return success;
    }

    @Override
    public int connect() {
        // No handshake is made; 0 is returned unconditionally.
        return 0;
    }

    @Override
    public List<CameraType> supportedCameras() {
        List<CameraType> cameras = Arrays.asList(
                CameraType.RICOH_THETA_S
        );

        // Arrays.asList returns a fixed-size list. Sorting it in place works, but callers that add
        // or remove elements would get an exception.
        Collections.sort(cameras, new CameraApi.CameraTypeComparatorAsc());
        return cameras;
    }

    @Override
    public List<CameraFile> getImageList() {
        List<CameraFile> files = new ArrayList<CameraFile>();
        // One request for up to 3000 entries of all types from position 0, without thumbnails or
        // details. Later entries are not requested.
        ListFiles cmd = new ListFiles(FILE_TYPE_ALL, 3000, 0, false, false);
        ListFilesResponse response = (ListFilesResponse) cmd.exec();

        // A null reply leaves the empty list. Otherwise whatever entries were parsed are returned,
        // which may be none.
        if (response != null) {
            files = response.getFiles();
        }

        return files;
    }

    @Override
    public boolean setApiVersion(int ver) {
        return super.setApiVersion(ver);
    }

    //===== Responses ============================================================================

    private class FileUrisResponse extends ApiResponse {
        /**
         * URI strings taken from a results value that is a plain JSON array, as used for the
         * stop-capture reply.
         */
        public List<String> files = new ArrayList<String>();

        public List<String> getFiles() {
            return files;
        }

        @Override
        public boolean hasError() {
            // Besides the base error check, a reply with no results value also counts as an error.
            return super.hasError() || results == null;
        }

        private FileUrisResponse(String response) {
            super(response);
            // The base constructor always gets the raw text, but parsing runs only when text is
            // present, so a null reply leaves files empty.
            if (response != null) {
                processResponse(response);
            }
        }

        /**
         * A parse error is printed and stops the loop, leaving in files whatever was added before
         * it.
         */
        void processResponse(String response) {
            if (response == null) {
                Log.e(TAG, "Invalid api response: null");
            }
            JSONObject top;
            try {
                top = new JSONObject(response);
                if (top.has("results")) {
                    JSONArray result = top.getJSONArray("results");
                    int len = result.length();
                    for (int i = 0; i < len; i++) {
                        String file = result.getString(i);
                        files.add(file);
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ListFilesResponse extends ApiResponse {
        /**
         * Stays null when the reply has no totalEntries, which getTotalPhotos then turns into -1.
         */
        Integer totalEntries;
        public String continuationToken;
        public List<CameraFile> files = new ArrayList<CameraFile>();

        public List<CameraFile> getFiles() {
            return files;
        }

        private ListFilesResponse(String response) {
            super(response);
            if (response != null) {
                processResponse(response);
            }
        }

        /**
         * Tries the pattern with a numeric offset first, then the one without. Both formatters
         * default to GMT, so "12:30:00+0900" gives 03:30 UTC and an unzoned time is read as UTC.
         * Returns epoch milliseconds, or 0 if neither pattern parses; kk reads hours in the 1–24
         * range.
         */
        private long parseDate(String dateTimeZone) {
            SimpleDateFormat fmt1 = new SimpleDateFormat("yyyy:MM:dd kk:mm:ssZ", Locale.US);
            SimpleDateFormat fmt2 = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss", Locale.US);
            fmt1.setTimeZone(TimeZone.getTimeZone("GMT"));
            fmt2.setTimeZone(TimeZone.getTimeZone("GMT"));
            SimpleDateFormat[] formats = {fmt1, fmt2};

            for (int i = 0; i < formats.length; i++) {
                SimpleDateFormat formatter = formats[i];
                try {
                    Date d = formatter.parse(dateTimeZone);
                    return d.getTime();
                } catch (ParseException pe) {
                    pe.getMessage();
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                }
            }
            return 0;
        }

        /**
         * Keys missing from an entry keep their defaults of empty strings and zeros.
         */
        private void addFile(JSONObject json) {
            try {
                String name = "";
                String uri = "";
                Long size = 0L;
                Long date = 0L;
                Integer width = 0, height = 0;

                if (json.has("name")) {
                    name = json.getString("name");
                }
                if (json.has("fileUrl")) {
                    uri = json.getString("fileUrl");
                }
                if (json.has("size")) {
                    size = json.getLong("size");
                }
                if (json.has("dateTimeZone")) {
                    String dateTimeZone = json.getString("dateTimeZone");
                    // Milliseconds are rounded to the nearest second, so 1499 ms becomes 1. A date
                    // that fails to parse stays 0, and transferPhoto skips 0 when setting the
                    // modification time.
                    date = Math.round(parseDate(dateTimeZone) / 1000.0);
                }
                if (json.has("width")) {
                    width = json.getInt("width");
                }
                if (json.has("height")) {
                    height = json.getInt("height");
                }
                CameraFile ricohFile = new RicohApi.RicohFile(uri, name, size, date, 0);
                files.add(ricohFile);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        /**
         * Parses a 'listFiles' response
         *
         * @param response Response String from OSC API
         */
        private void processResponse(String response) {
            // Expects a results object holding an entries array and an optional totalEntries
            // count.
            if (response == null) {
                Log.e(TAG, "Invalid api response: null");
            }
            JSONObject top;
            try {
                top = new JSONObject(response);
                if (top.has("results")) {
                    JSONObject result = top.getJSONObject("results");
                    if (result.has("entries")) {
                        JSONArray arr = result.getJSONArray("entries");
                        int len = arr.length();
                        // Incremented by the array length before parsing, so it also counts
                        // entries that addFile later drops.
                        currentPosition += len;
                        for (int i = 0; i < len; i++) {
                            JSONObject json = arr.getJSONObject(i);
                            addFile(json);
                        }
                    }
                    // Read after the entries, so a failure while reading entries leaves
                    // totalEntries null.
                    if (result.has("totalEntries")) {
                        this.totalEntries = result.getInt("totalEntries");
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Command: StopVideo
     */
    class RicohStopVideo extends OscCommand {
        /**
         * The capture mode is ignored, and the command is sent with no parameters.
         */
        public RicohStopVideo(CAPTURE_MODE mode) {
            super(CMD_STOP_CAPTURE, null);
        }

        @Override
        public ApiResponse exec() {
            super.exec();
            // The reply is wrapped as a list of URI strings, even when the reply text is null.
            return new FileUrisResponse(this.response);
        }
    }

    /**
     * Command: PostStartVideo
     */
    private class RicohStartVideo extends OscCommand {
        /**
         * Constructor for a StartVideo command
         */
        private RicohStartVideo(CAPTURE_MODE mode) {
            // Plain video sends an empty parameter object. Any other mode adds _mode, defaulting
            // to "interval" for modes not matched below; for example, CAPTURE_MODE_BRACKET sends
            // {"_mode":"bracket"}.
            super(CMD_START_CAPTURE, null);
            JSONObject json = new JSONObject();
            try {
                if (mode != CAPTURE_MODE.CAPTURE_MODE_VIDEO) {
                    String modeStr = "interval";
                    if (mode == CAPTURE_MODE.CAPTURE_MODE_COMPOSITE) {
                        modeStr = "composite";
                    } else if (mode == CAPTURE_MODE.CAPTURE_MODE_BRACKET) {
                        modeStr = "bracket";
                    }
                    json.put("_mode", modeStr);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            this.params = json;
        }
    }

    /**
     * Command: PostTakePicture
     * <p>
     * Takes a picture
     */
    private class RicohTakePhoto extends OscCommand {
        /**
         * Constructor for the take picture command
         *
         * @param delayInMillis not used
         */
        private RicohTakePhoto(int delayInMillis) {
            // The delay argument is ignored; the command is sent with no parameters.
            super(CMD_TAKE_PICTURE, null);
        }
    }

    /**
     * Command: PostState
     */
    class RicohGetState extends OscPostCommand {
        public RicohGetState() {
            // Posts to the state endpoint rather than through a named command.
            super(OSC_GETSTATE);
        }

        @Override
        public ApiResponse exec() {
            super.exec();
            GetStateResponse response = null;
            if (this.response != null) {
                response = new GetStateResponse(this.response);
                // parseResponse has to be called explicitly here, unlike FileUrisResponse and
                // ListFilesResponse, which parse inside their constructors. A null reply returns
                // null.
                response.parseResponse();
            }
            return response;
        }
    }

    /**
     * Command: PostContentStatus
     */
    class RicohStatus extends OscPostCommand {
        public RicohStatus(String cmdId) {
            // The body is the JSON string of {"id": cmdId}, so an id of "12" is sent as
            // {"id":"12"}. Unlike the OscCommand subclasses, params is set as text here.
            super(OSC_STATUS);
            JSONObject json = new JSONObject();
            try {
                json.put("id", cmdId);
                this.params = json.toString();
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        @Override
        public ApiResponse exec() {
            super.exec();
            GetStatusResponse response = null;
            if (this.response != null) {
                response = new GetStatusResponse(this.response);
                response.parseResponse();
            }
            // Null when no reply text arrived; otherwise a GetStatusResponse that has already been
            // parsed.
            return response;
        }
    }

    /**
     * Command: PostSetOptions
     */
    class RicohSetOptions extends OscCommand {
        public RicohSetOptions(final JSONObject params) {
            super(CMD_SET_OPTIONS, null);
            // The caller's options object is sent exactly as given, so it must already hold the
            // option names and values to set.
            this.params = params;
        }

        @Override
        public ApiResponse exec() {
            super.exec();
            // A SetOptionsResponse is built even when the reply text is null.
            return new SetOptionsResponse(this.response);
        }
    }

    /**
     * Command: listFiles
     */
    private class ListFiles extends OscCommand {
        int count;
        boolean includeThumb;
        String continuationToken;

        /**
         * @param fileTypes        one of: all, image, video
         * @param count            number of entries to include
         * @param startingPosition starting index in entries list
         * @param includeThumb     whether the response should include thumbnail data
         * @param details          value of the _detail option
         */
        private ListFiles(String fileTypes, int count, int startingPosition, boolean includeThumb, boolean details) {
            super(CMD_LIST_FILES, null);
            ListFiles.this.continuationToken = continuationToken;
            ListFiles.this.count = count;
            ListFiles.this.includeThumb = includeThumb;

            this.params = new JSONObject();
            try {
                // For example, (FILE_TYPE_ALL, 1, 0, false, false) sends entryCount 1, fileType
                // "all", startPosition 0, maxThumbSize 0 and _detail false.
                this.params.put("entryCount", count);
                this.params.put("fileType", fileTypes);
                this.params.put("startPosition", startingPosition);
                // With thumbnails, maxThumbSize is 640; without them, it is 0.
                if (includeThumb) {
                    this.params.put("maxThumbSize", 640);
                } else {
                    this.params.put("maxThumbSize", 0);
                }
                this.params.put("_detail", details);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiResponse exec() {
            super.exec();
            // A ListFilesResponse is built even from null text. It then has no files and a null
            // totalEntries, and currentPosition is left unchanged.
            return new ListFilesResponse(this.response);
        }
    }

}
