package com.syverio.android.mobi.camera;

import java.io.IOException;

/**
 * Controls of a camera.
 *
 */
public interface CameraControl {
    /**
     * Shutter controls.
     *
     */
    enum Shutter {
        /**
         * setShutter takes an int, not this enum. Any mapping between the two is left to the
         * implementation.
         */
        SHUTTER_STOP,
        SHUTTER_ON,
        SHUTTER_HILIGHT,
        SHUTTER_ERROR
    }

    /**
     * Sets the exposure compensation setting on the target.
     *
     * @param fval
     *          the exposure compensation.
     */
    boolean setExposureComp(double fval);

    /**
     * Sets the color temperature of the target.
     *
     * @param value
     *          the color temperature of the target.
     */
    boolean setColorTemp(int value);

    /**
     * Sets the timelapse of the target.
     *
     * @param time
     *          - interval in seconds.
     */
    boolean setTimelapse(double time);


    /**
     * Sets the looping time of the target.
     * @param time
     *        loop time, The unit of time is second.
     */
    boolean setLoopingTime(double time);

    /**
     * Turns on spot-metering.
     */
    boolean setSpotMeter(boolean bOnOff);

    /**
     * Sets the white balance on the target.
     *
     * @param setting
     *          - the type of setting for white balancing. @see WhiteBalance
     */
    boolean setWhiteBalance(CameraControl.WhiteBalance setting);

    /**
     * Sets the specific aperture for the target.
     *
     * @param fval
     *          the aperture value.
     */
    boolean setAperture(double fval);

    /**
     * Sets the shutter of the target.
     *
     * @param shutter
     *          the shutter setting.
     */
    boolean setShutter(int shutter);

    /**
     * Sets the specific shutter speed for the target.
     *
     * @param fval
     *          the shutter speed
     */
    boolean setShutterSpeed(double fval);

    /**
     * Sets the target's ISO speed.
     *
     * @param iso
     *          iso setting for the target.
     */
    boolean setIso(int iso);

    /**
     * Sets the exposure delay for the target.
     *
     * @param seconds
     *          the delay in seconds.
     */
    boolean setExposureDelay(int seconds);

    /**
     * Sets the resolution of the target.
     *
     * @param resolution
     *          the desired resolution.
     */
    boolean setResolution(int resolution);

    /**
     * Sets the photo type of the target.
     *
     * @param subcode
     *          the photo type.
     */
    boolean setPhotoType(int subcode);

    /**
     * Sets the size of the image the camera will return.
     *
     * @param width
     *          the width of the image in pixels.
     * @param height
     *          the height of the image in pixels.
     *
     * @return true if the setting was accepted by the camera.
     */
    boolean setPicSize(int width, int height);

    /**
     * Sets the frame rate of the camera.
     * @param framerate
     *          the framerate of the camera
     */
    boolean setFrameRate(double framerate);

    /**
     * Sets the low light setting of the camera.
     * @param setting      The light settings
     */
    boolean setLowLight(LowLight setting);

    /**
     * Sets the field of view of the lens.
     *
     * @param how
     *          the field of view.
     */
    boolean setFieldOfView(ViewSize how);

    /**
     * Enables protune image controls.
     */
    boolean setProtune(boolean onOff);

    /**
     * Sets the protune image sharpness parameter.
     *
     * @param onOff
     *          true to sharpen the image.
     */
    @SuppressWarnings({"UnusedReturnValue", "UnusedDeclaration"})
    boolean setProtuneSharpness(boolean onOff);

    /**
     * Sets the camera's protune ISO level.
     *
     * @param percent the ISO level.
     */
    boolean setProtuneIso(int percent);

    /**
     * Takes a picture.
     * @param overwrite - Number of frames used to take the picture
     * @return - if the picture was taken successfully
     * @throws java.io.IOException
     * @throws java.lang.IllegalArgumentException
     */
    boolean takePicture(int overwrite) throws IOException, IllegalArgumentException;

    /**
     * Starts the video recording of the camera.
     * @return - if the video is started(T) or fails(F).
     * @throws java.io.IOException
     * @throws java.lang.IllegalArgumentException
     */
    boolean startVideo() throws IOException, IllegalArgumentException;

    /**
     * Stops the video recording of the camera.
     * @return - if the video has stopped(T) or failed(F).
     * @throws java.io.IOException
     * @throws java.lang.IllegalArgumentException
     */
    boolean stopVideo() throws IOException, IllegalArgumentException;

    /**
     * Deletes files from the camera
     * @param fileList - locations of the files
     * @return - if successful(T) or failed(F)
     */
    boolean deleteFiles( @SuppressWarnings("SameParameterValue") String [] fileList );

    /**
     * Deletes a file from the camera
     * @param path - location of the file
     * @return - if successful(T) or failed(F)
     */
    boolean deleteFile(@SuppressWarnings("SameParameterValue") String path);

    /**
     * Submodes on the camera where the modes are either PHOTO, MULTI or VIDEO.
     */
    enum CameraSubmode {
        /**
         * This single flat enum mixes the submodes of every mode. CSUB_BURST has ordinal 8, while
         * MSUB_BURST in MultiSubmodes has ordinal 0, so convert between the two enums by name,
         * never by ordinal.
         */
        CSUB_SINGLE,
        CSUB_CONTINUOUS,
        CSUB_NIGHT,
        CSUB_VIDEO,
        CSUB_VIDEOPHOTO,
        /**
         * The interval for this submode is set separately through setTimelapse, in seconds.
         */
        CSUB_TIMELAPSE,
        /**
         * The loop length for this submode is set separately through setLoopingTime, in seconds.
         */
        CSUB_LOOPING,
        CSUB_NIGHTLAPSE,
        CSUB_BURST,
        CSUB_ERROR
    }
    /**
     * The main camera modes.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    enum CameraMode {
        // PT_MULTI is the mode whose submodes are listed in MultiSubmodes.
        PT_PHOTO,
        PT_MULTI,
        PT_VIDEO,
        PT_ERROR
    }
    /**
     * Submodes of the MULTI mode.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    enum MultiSubmodes {
        // These constants repeat names from CameraSubmode with other ordinals. For example,
        // MSUB_TIMELAPSE is 1 but CSUB_TIMELAPSE is 5.
        MSUB_BURST,
        MSUB_TIMELAPSE,
        MSUB_NIGHTLAPSE,
        MSUB_ERROR
    }

    /**
     * Holds named presets only. An explicit temperature goes through setColorTemp(int) and has its
     * own profile key, PROFILE_SETTING_COLOR_TEMP.
     */
    enum WhiteBalance {
        WB_AUTO,
        WB_DAYLIGHT,
        WB_SHADE,
        WB_CLOUDY,
        WB_INCANDESCENT,
        WB_ERROR,
    }


    /**
     * Offers only automatic or off, with no level. WB_ERROR, LL_ERROR and VS_ERROR let a caller
     * report an unrecognised value without using null.
     */
    enum LowLight {
        LL_AUTO,
        LL_OFF,
        LL_ERROR,
    }

    /**
     * Field of view of the lens.
     */
    enum ViewSize {
        /**
         * VS_ERROR is last and has the highest ordinal, so any ordinal comparison among the four
         * widths has to exclude it.
         */
        VS_SUPERWIDE,
        VS_WIDE,
        VS_MEDIUM,
        VS_NARROW,
        VS_ERROR,
    }
}
