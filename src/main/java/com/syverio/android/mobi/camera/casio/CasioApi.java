/*
 * Talks to Casio cameras over plain HTTP, sending GET requests to fixed command URLs under a
 * configurable base and reading JSON replies. getImageList turns the camera's JSON file list into
 * CameraFile entries with sizes and creation times in seconds, getTotalPhotos reads the photo
 * count, and transferPhoto downloads one file by appending its path to the image URL. Most other
 * CameraApi operations are stubs that return fixed values, empty results or null, and turnOnWifi
 * throws. The only per-instance state is the camera type stored by setCameraType.
 */
package com.syverio.android.mobi.camera.casio;

import android.content.ContentValues;
import android.util.Log;

import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.BaseCamInfo;
import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraFile;
import com.syverio.android.mobi.camera.CameraTransfer;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.utils.SimpleHttp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CasioApi implements CameraApi  {

    public static final String TAG = "CasioApi";

    /**
     * The command URLs are built once when the class is initialized, so assigning a new URL_BASE
     * later leaves them unchanged; they must be reassigned as well.
     */
    public static String URL_BASE = CameraNames.urlBase("camera_url_casio", "http://192.168.100.2");
    public static String   CMD_GET_COUNT            = URL_BASE + "/camlink/getTotal";
    public static String   CMD_GET_IMGLIST          = URL_BASE + "/camlink/getList";
    public static String   CMD_GET_IMAGE            = URL_BASE + "/camlink/image";
    public static String   CMD_GET_THUMB            = URL_BASE + "/camlink/thumb";

    protected CameraType cameraType;



    /**
     * Subclasses can override this to list media from another URL; getImageList reads the list
     * through it, while transferPhoto and getTotalPhotos use their static URLs directly.
     */
    protected String cmdGetMediaList() { return CMD_GET_IMGLIST; }

    public CasioApi() {
    }


    @Override
    public int connect() {
        // Returns success without any network request; there is no connection step for this camera
        // family.
        return 0;
    }

    @Override
    public List<CameraType> supportedCameras() {
        List<CameraType> supported = Arrays.asList(
                CameraType.CASIO_EX_10,
                CameraType.CASIO_EX_100,
                CameraType.CASIO_EX_100F,
                CameraType.CASIO_EX_100PRO,
                CameraType.CASIO_SC_100,
                CameraType.CASIO_ZR_50,
                CameraType.CASIO_ZR_60,
                CameraType.CASIO_ZR_850,
                CameraType.CASIO_ZR_1600,
                CameraType.CASIO_ZR_3000,
                CameraType.CASIO_ZR_3500,
                CameraType.CASIO_TR_35,
                CameraType.CASIO_TR_50,
                CameraType.CASIO_TR_60,
                CameraType.CASIO_TR_350,
                CameraType.CASIO_TR_350S,
                CameraType.CASIO_TR_500,
                CameraType.CASIO_TR_550);

        // The comparator reorders the fixed-size list in place, so the order written above does
        // not affect the result.
        Collections.sort(supported, new CameraApi.CameraTypeComparatorAsc());

        return supported;
    }

    @Override
    public void setCameraType(CameraType ct) {
        cameraType = ct;
    }

    @Override
    public void setPassphrase(String passphrase) {


    }


    /**
     * Returns null when the factory or parser cannot be created, so callers must check. Namespace
     * processing is off, and a null encoding lets the parser choose one from the stream.
     */
    private XmlPullParser getParser(InputStream input)
    {
        XmlPullParser parser = null;

        try
        {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            parser = xmlFactoryObject.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(input, null);
        }
        catch (XmlPullParserException  e)
        {
            e.printStackTrace();
            parser = null;
        }


        return parser;
    }

    @Override
    public boolean clearSelectedImages() {
        return true;
    }

    @Override
    public BaseCamInfo getCamInfo() {
        // No camera info is fetched; callers receive null.
        return null;
    }

    @Override
    public List<String> getDirectories() {
        List<String> dirs = new ArrayList<String>();

        return dirs;
    }

    @Override
    public void setContinuationToken(String token) {

    }

    @Override
    public String getContinuationToken()
    {
        return null;
    }


    @Override
    public List<CameraFile> getImageList() {
        List<CameraFile> files = new ArrayList<CameraFile>();

        // A null response skips parsing and returns an empty list.
        String resp = SimpleHttp.getString(cmdGetMediaList());
        if(resp != null)
        {
            final String tag = "getImageList";
            String msg = tag + " resp=" + resp;

            // kk is the 1 to 24 hour field, and the GMT zone means the camera's time string is
            // read with no local offset applied.
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

            try
            {
                JSONObject jsonObj = new JSONObject(resp);
                // A reply without a "files" array throws here, and the outer catch leaves the list
                // empty.
                JSONArray jarr = jsonObj.getJSONArray("files");

                int arrlen = jarr.length();

                for(int i = 0; i < arrlen; i++)
                {
                    // The per-entry try means an entry missing name, ctime, mtime, size or type,
                    // or holding a value of the wrong kind, is skipped while the rest of the list
                    // is still read.
                    try
                    {
                        JSONObject jobj = jarr.getJSONObject(i);

                        if(jobj != null)
                        {
                            String name = jobj.getString("name");
                            String ctimeStr = jobj.getString("ctime");
                            String mtimeStr = jobj.getString("mtime");

                            Long size = jobj.getLong ("size");
                            Long date = 0L;

                            if(size == null)
                            {
                                Log.e(TAG, "File size not found, skipping.");
                                continue;
                            }

                            if(ctimeStr != null)
                            {
                                try
                                {
                                    // Milliseconds are cut down to whole seconds by integer
                                    // division, e.g. 1500 ms becomes 1; a string that fails to
                                    // parse leaves date at 0.
                                    date = formatter.parse(ctimeStr).getTime() / 1000;
                                }
                                catch (ParseException  e)
                                {
                                    e.printStackTrace();
                                }
                                catch (IllegalArgumentException  e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            Integer type = jobj.getInt("type");

                            // A relative name is resolved against the working directory by
                            // getAbsolutePath; that path becomes cameraFile.path and is appended
                            // to CMD_GET_IMAGE in transferPhoto, so it must form a valid request
                            // path.
                            File file = new File(name);

                            msg = "Adding file " + file.getAbsolutePath() + " sz " + size;
                            // Each entry is stored as the inner SonyFile class so the camera's
                            // numeric type travels with the file.
                            SonyFile fil = new SonyFile(file.getAbsolutePath() , file.getName(), size,  date, type);
                            msg = fil.toString();
                            files.add(fil);
                        }
                    }

                    catch (JSONException  e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch(JSONException je)
            {
                Log.e(TAG, "Failed to parse media list");
                je.printStackTrace();
            }

            msg = "Found " + files.size() + " files";
        }

        return files;
    }

    @Override
    public boolean hasNewMediaSupport() {
        return false;
    }

    @Override
    public List<CameraFile> getNewMediaFiles() {
        // Returns null rather than an empty list, in line with hasNewMediaSupport returning false.
        return null;
    }

    @Override
    public void clearNewMediaFiles(List<CameraFile> cameraFileList) {

    }

    @Override
    public boolean hasSelectiveTransfer() {
        return false;
    }

    @Override
    public void setTransferHires(boolean hires)
    {

    }

    @Override
    public void setSearchData(ContentValues params){

    }

    @Override
    public List<CameraFile> getSelectedImageList() {
        // A fresh empty list each call, in line with hasSelectiveTransfer returning false.
        List<CameraFile> files = new ArrayList<CameraFile>();

        return files;
    }

    @Override
    public boolean transferPhoto(CameraTransfer.TransferInstance xferInstance, File file, CameraFile cameraFile) {

        boolean rc = false;
        String ml = cameraFile.path;
        int byte_count = 0;

        // The value from getFile is checked like an HTTP status: dividing by 100 must give 2, so
        // 200 to 299 pass while 404 gives 4 and fails.
        byte_count = SimpleHttp.getFile(xferInstance, CMD_GET_IMAGE + ml, file, new byte[4096]);
        if((byte_count/100) != 2)
        {
            String msg = "failed to transfer photo: " + ml;
            rc = false;
        }
        else if(file.length() == 0)
        {
            // A passing code with an empty file still counts as a failure: the empty file is
            // deleted and rc stays false.
            Log.e(TAG, "File download error, len = " + file.length() + " expected " + cameraFile.size);
            file.delete();
        }
        else
        {
            rc = true;
        }


        return rc;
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
        // -1 is returned when the request fails, the reply is not JSON, or the "images" key is
        // missing or not a number.
        int total = -1;

        String resp = SimpleHttp.getString(CMD_GET_COUNT);
        if(resp != null)
        {
            try
            {
                JSONObject jsonobj = new JSONObject(resp);

                Integer count = jsonobj.getInt("images");
                if(count != null)
                {
                    total = count.intValue();
                }
            }
            catch (JSONException  je)
            {
                je.printStackTrace();
            }
        }

        return total;
    }

    @Override
    public int getTotalVideos() throws IllegalArgumentException {
        // Video counting is not available; -1 is the same value getTotalPhotos uses for failure.
        return -1;
    }


    @Override
    public void setDateTime(Long dateTime) {

    }


    /**
     * Not supported.
     */
    @Override
    public boolean turnOnWifi() {
        // The exception is unchecked, so callers that may reach this with a Casio camera must
        // catch it or avoid the call.
        throw new IllegalArgumentException("Not supported");
    }

    @Override
    public boolean open() {
        return true;
    }

    @Override
    public void close() {

    }



    @Override
    public String takePhoto(int timeDelayInMiliSeconds) throws FileNotFoundException, IOException {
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
    public boolean setProfile(JSONObject profile)
    {
        return false;
    }

    @Override
    public JSONObject getSettingsProfile()
    {
        return new JSONObject();
    }

    /**
     * Inner, non-static class: creating one needs a CasioApi instance, and each object keeps a
     * reference to it.
     */
    public class CamInfo extends BaseCamInfo {}


    /**
     * Also an inner, non-static class tied to its CasioApi instance; it adds the camera's numeric
     * file type to the base file data.
     */
    public class SonyFile extends CameraFile {

        Integer type;

        public SonyFile(String path, String item, long size, long  date, Integer type)
        {
            super(path, item, size, date);
            this.type = type;
        }

        @Override
        public String toString() {
            String str = super.toString();

            // Appends the type to the parent's text, e.g. " type:3"; a null type prints as "null".
            str = str + " type:" + type;

            return str;
        }
    }

}
