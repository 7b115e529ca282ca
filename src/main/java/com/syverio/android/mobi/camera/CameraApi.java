package com.syverio.android.mobi.camera;

import android.content.ContentValues;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Defines the class to talk to cameras.
 */

public interface CameraApi {

    /**
     * Battery level of the camera.
     */
    enum BatteryLevel {
        /**
         * BL_CHARGING is a state, not a charge level, so the declaration order is not a strict
         * ranking. Compare constants directly, never by ordinal.
         */
        BL_FULL,
        BL_HALF,
        BL_LOW,
        BL_CHARGING,
        BL_ERROR
    }


    //-------------------------------
    //  Camera Setting Profile Keys
    //-------------------------------
    String PROFILE_SETTING_ISO             = "iso";
    /**
     * This key differs from "iso" only by its suffix. Keys are exact, case-sensitive JSON names,
     * so changing a value stops any JSON written under the old name from being found.
     */
    String PROFILE_SETTING_ISO_SUPPORT     = "isoSupport";
    String PROFILE_SETTING_EXPOSURE_DELAY  = "exposureDelay";
    /**
     * The constant name is abbreviated but the key is not. Search the JSON for
     * "exposureCompensation", not "exposureComp".
     */
    String PROFILE_SETTING_EXPOSURE_COMP   = "exposureCompensation";
    String PROFILE_SETTING_WHITE_BALANCE   = "whiteBalance";
    String PROFILE_SETTING_COLOR_TEMP      = "colorTemperature";
    String PROFILE_SETTING_APERTURE        = "aperture";
    String PROFILE_SETTING_SHUTTER_SPEED   = "shutterSpeed";
    /**
     * Here COMP stands for "composite", while in PROFILE_SETTING_EXPOSURE_COMP it stands for
     * "compensation". Go by the string values.
     */
    String PROFILE_SETTING_COMP_SHOOTING_TIME  = "compositeShootingTime";
    /**
     * setPicSize takes a width and a height, but this is a single key, so both numbers travel
     * under one entry.
     */
    String PROFILE_SETTING_PIC_SIZE        = "pictureSize";


    /**
     * Sets the type of the camera to talk to.
     * @param cameraType
     */
    void setCameraType( CameraType cameraType );

    /**
     * Turns on the camera's WiFi.
     * @return true if successful.
     */
    boolean turnOnWifi();

    /**
     * Turns off the camera's WiFi.
     * @return true if successful.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    boolean turnOffWifi();

    /**
     * Turns off the camera.
     * @return true if successful.
     */
    boolean turnOffCamera();

    /**
     * Sets the passphrase for the camera.
     * @param passphrase - The passphrase used by the current camera api
     */
    void setPassphrase(String passphrase);

    /**
     * Set the date and time of the camera
     * @param timeMSec - The current time in milliseconds since 1970
     */
    void setDateTime( Long timeMSec );


    /**
     * Opens the target camera.
     * @return true if successful.
     */
    boolean open();

    /**
     * Closes the target camera.
     */
    void close();

    /**
     * Connect to the camera.
     *
     * @return   camera connection code.
     */
    int connect();

    /**
     * Returns the status of the target's current settings.
     *
     * @return the status of the target's settings.
     */
    JSONObject getStatus();

    /**
     * Returns a list of camera models supported with this plugin.
     * @return list of camera models.
     */
    List<CameraType> supportedCameras();

    /**
     * Take a picture.
     *
     * @param overwrite - number of frames used to create a picture.
     *
     * @return the result of taking the picture
     */
    String takePhoto(int overwrite) throws FileNotFoundException, IOException;

    /**
     * Start video of the target.
     *
     * @return true if the video started.
     */
    boolean startVideo();

    /**
     * Stop video being recorded on the target.
     *
     * @return the paths of the recorded video.
     */
    String[] stopVideo();

    /**
     * Enables the media transfer mode of the camera.
     *
     * @return true if the mode was enabled.
     */
    boolean enableMediaTransferMode();

    /**
     * Checks for new photos on the camera.
     *
     * @param timestamp - Time stamp value from which the camera searches
     * @return - true if new photos were found
     */
    boolean checkForNewPhotos(Long timestamp);

    /**
     * Get the list of new media files found on the camera.
     *
     * @return - list of media files.
     */
    List<CameraFile> getNewMediaFiles();

    /**
     * Clears out the recent list of media files.
     * @param mediaFileList - list of media files that you are getting rid off
     */
    @SuppressWarnings("unused")
    void clearNewMediaFiles( List<CameraFile> mediaFileList );

    /**
     * Returns the camera model specific settings profile.
     * @return - JSON list of settings.
     */
    JSONObject getSettingsProfile();

    /**
     * Set up profile settings for the camera.
     *
     * @param rulesList The profile settings for this camera.
     * @return true if the profile was set.
     */
    boolean setProfile(JSONObject rulesList);

    /**
     * Gets a list of directories from the camera.
     * @return - list of directories in the camera.
     */
    List<String> getDirectories();

    /**
     * Gets the list of images from the specified camera.
     *
     * @return camera file list of images.
     */
    List<CameraFile> getImageList();

    /**
     * Determines if the specified camera supports new camera media.
     *
     * @return true if the camera supports this feature.
     */
    boolean hasNewMediaSupport();

    /**
     * Transfers one camera file as part of the given transfer instance. Nothing is declared
     * thrown, unlike takePhoto, so the boolean result is the only failure signal a caller gets.
     */
    boolean transferPhoto(CameraTransfer.TransferInstance transferInstance,
                       File outgoingFolder, CameraFile outgoingFile);

    /**
     * Determines if the specified camera supports selective transfer.
     *
     * @return true if the camera supports this feature.
     */
    boolean hasSelectiveTransfer();

    /**
     * Get the list of selected images.
     *
     * @return the list of selected images
     */
    @SuppressWarnings({"UnusedDeclaration"})
    List<CameraFile> getSelectedImageList();

    /**
     * De-selects the selected media files.
     *
     * @return true if successful
     */
    boolean clearSelectedImages();

    /**
     * Returns the total of photos on the camera.
     * @return - total of photos.
     */
    int getTotalPhotos();

    /**
     * Returns the total of videos on the camera.
     * @return - total of videos.
     */
    int getTotalVideos();

    /**
     * Sets whether high resolution files are transferred.
     * @param isTransferHires - Hi/Lo resolution setting.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void setTransferHires(boolean isTransferHires);

    /**
     * Sets the data that will be searched in the camera
     * @param searchWord - camera specific search data.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void setSearchData( ContentValues searchWord );

    /**
     * Sets the continuation token.
     * @param nextToken - the token given from the API call.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    void setContinuationToken(String nextToken);

    /**
     * Returns the continuation token.
     * @return - String
     */
    String getContinuationToken();

    /**
     * Get camera hardware information.
     * @return
     */
    @SuppressWarnings({"UnusedDeclaration"})
    BaseCamInfo getCamInfo();


    /**
     * Comparator for sorting camera types in ascending order of the model.
     */
    class CameraTypeComparatorAsc implements Comparator<CameraType> {
        /**
         * A null c1 or c1.model throws NullPointerException. Two types with equal models compare
         * as 0, so a sorted set such as TreeSet keeps only one of them.
         */
        @Override
        public int compare(CameraType c1, CameraType c2) {
            return c1.model.compareTo(c2.model);
        }
    }


}
