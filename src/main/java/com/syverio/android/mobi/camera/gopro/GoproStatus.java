/*
 * Wraps the camera's detailed status reply, which carries a "status" object and a "settings"
 * object whose entries are keyed by decimal id strings. Each half becomes a GoproItem subclass
 * bound to its own static id table, and typed getters turn the raw integers into enums, booleans
 * or fallback numbers. Construction parses both halves up front, so a reply missing either one is
 * rejected at once. After that, every getter reads from the stored JSON on each call, and none
 * throws for absent or malformed entries.
 */
package com.syverio.android.mobi.camera.gopro;

import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraControl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoproStatus {
	public static final String TAG = "GoproStatus";
	/**
	 * Views over the reply's "status" and "settings" objects, each paired with its static id table
	 * below.
	 */
	private Status status;
	private Settings settings;
	// Lookup id -> key and description of an entry in the camera's "status" object
	static Map<Integer, GoproItem.JsonItem> statusItems = new HashMap<Integer, GoproItem.JsonItem>();
	static {
	    // Every key is the decimal form of its id, so id 38 reads the JSON field "38". Only the
	    // key takes part in lookups.
	    statusItems.put(1, new GoproItem.JsonItem("1", 1, "Internal Battery"));
		statusItems.put(2, new GoproItem.JsonItem("2", 2, "Battery Level"));
		statusItems.put(8, new GoproItem.JsonItem("8", 8, "Recording/Processing"));
		statusItems.put(13, new GoproItem.JsonItem("13", 13, "Current Recording Time"));
		statusItems.put(43, new GoproItem.JsonItem("43", 43, "Current Mode"));
		statusItems.put(44, new GoproItem.JsonItem("44", 44, "Current Submode"));
		statusItems.put(31, new GoproItem.JsonItem("31", 31, "# Connected Clients"));
		statusItems.put(32, new GoproItem.JsonItem("32", 32, "Streaming"));
		statusItems.put(33, new GoproItem.JsonItem("33", 33, "SDCard Inserted"));
		statusItems.put(34, new GoproItem.JsonItem("34", 34, "Remaining Photos"));
		statusItems.put(35, new GoproItem.JsonItem("35", 35, "Remaining Video Time"));
		statusItems.put(36, new GoproItem.JsonItem("36", 36, "# Batch Photos Taken"));
		statusItems.put(37, new GoproItem.JsonItem("37", 37, "# Videos Shot"));
		statusItems.put(38, new GoproItem.JsonItem("38", 38, "Total photos"));
		statusItems.put(39, new GoproItem.JsonItem("39", 39, "Total videos"));
	}
	// Lookup id -> key and description of an entry in the camera's "settings" object
	static Map<Integer, GoproItem.JsonItem> settingItems = new HashMap<Integer, GoproItem.JsonItem>();
	static {
		// Several descriptions repeat (Spot Meter under 9, 20 and 33, for instance) because each
		// capture group has its own id. Lookups go only by id, so repeated labels do not clash.
		// Each id read by the Settings getters below has an entry here, so a failed read there
		// comes from the JSON reply, not from this table.
		settingItems.put(68, new GoproItem.JsonItem("68", 68, "Current Submode Video"));
		settingItems.put(2, new GoproItem.JsonItem("2", 2, "Video Resolution"));
		settingItems.put(3, new GoproItem.JsonItem("3", 3, "Frame Rate"));
		settingItems.put(4, new GoproItem.JsonItem("4", 4, "FOV Video"));
		settingItems.put(5, new GoproItem.JsonItem("5", 5, "Timelapse - Video Interval"));
		settingItems.put(6, new GoproItem.JsonItem("6", 6, "Looping Interval"));
		settingItems.put(7, new GoproItem.JsonItem("7", 7, "Photo+Video Interval"));
		settingItems.put(8, new GoproItem.JsonItem("8", 8, "Low Light"));
		settingItems.put(9, new GoproItem.JsonItem("9", 9, "Spot Meter"));
		settingItems.put(10, new GoproItem.JsonItem("10", 10, "Protune"));
		settingItems.put(11, new GoproItem.JsonItem("11", 11, "White Balance"));
		settingItems.put(12, new GoproItem.JsonItem("12", 12, "Color"));
		settingItems.put(73, new GoproItem.JsonItem("73", 73, "Exposure"));
		settingItems.put(74, new GoproItem.JsonItem("74", 74, "ISO Mode"));
		settingItems.put(13, new GoproItem.JsonItem("13", 13, "ISO Limit"));
		settingItems.put(14, new GoproItem.JsonItem("14", 14, "Sharpness"));
		settingItems.put(15, new GoproItem.JsonItem("15", 15, "EV Comp"));
		settingItems.put(69, new GoproItem.JsonItem("69", 69, "Photo Submode"));
		settingItems.put(18, new GoproItem.JsonItem("18", 18, "Continuous Rate"));
		settingItems.put(17, new GoproItem.JsonItem("17", 17, "Resolution"));
		settingItems.put(19, new GoproItem.JsonItem("19", 19, "Shutter"));
		settingItems.put(20, new GoproItem.JsonItem("20", 20, "Spot Meter"));
		settingItems.put(21, new GoproItem.JsonItem("21", 21, "Protune"));
		settingItems.put(22, new GoproItem.JsonItem("22", 22, "White Balance"));
		settingItems.put(23, new GoproItem.JsonItem("23", 23, "Color"));
		settingItems.put(25, new GoproItem.JsonItem("25", 25, "Sharpness"));
		settingItems.put(26, new GoproItem.JsonItem("26", 26, "EV Comp"));
		settingItems.put(75, new GoproItem.JsonItem("75", 75, "ISO Min"));
		settingItems.put(24, new GoproItem.JsonItem("24", 24, "ISO Limit"));
		settingItems.put(27, new GoproItem.JsonItem("27", 27, "Default Multishot Submode"));
		settingItems.put(70, new GoproItem.JsonItem("70", 70, "Multishot Submode"));
		settingItems.put(31, new GoproItem.JsonItem("31", 31, "Shutter Exposure"));
		settingItems.put(29, new GoproItem.JsonItem("29", 29, "Burst Rate"));
		settingItems.put(30, new GoproItem.JsonItem("30", 30, "Timelapse Interval"));
		settingItems.put(32, new GoproItem.JsonItem("32", 32, "Nightlapse Interval"));
		settingItems.put(28, new GoproItem.JsonItem("28", 28, "Resolution"));
		settingItems.put(33, new GoproItem.JsonItem("33", 33, "Spot Meter"));
		settingItems.put(34, new GoproItem.JsonItem("34", 34, "Protune"));
		settingItems.put(35, new GoproItem.JsonItem("35", 35, "White Balance"));
		settingItems.put(36, new GoproItem.JsonItem("36", 36, "Color"));
		settingItems.put(38, new GoproItem.JsonItem("38", 38, "Sharpness"));
		settingItems.put(39, new GoproItem.JsonItem("39", 39, "EV Comp"));
		settingItems.put(76, new GoproItem.JsonItem("76", 76, "ISO Min"));
		settingItems.put(37, new GoproItem.JsonItem("37", 37, "ISO Limit"));
		settingItems.put(72, new GoproItem.JsonItem("72", 72, "LCD Display"));
		settingItems.put(52, new GoproItem.JsonItem("52", 52, "Orientation"));
		settingItems.put(53, new GoproItem.JsonItem("53", 53, "Default Boot Mode"));
		settingItems.put(54, new GoproItem.JsonItem("54", 54, "Quick Capture"));
		settingItems.put(55, new GoproItem.JsonItem("55", 55, "LED Status"));
		settingItems.put(56, new GoproItem.JsonItem("56", 56, "Volume Beeps"));
		settingItems.put(57, new GoproItem.JsonItem("57", 57, "Video Format"));
		settingItems.put(58, new GoproItem.JsonItem("58", 58, "On Screen Data"));
		settingItems.put(49, new GoproItem.JsonItem("49", 49, "LCD Brightness"));
		settingItems.put(50, new GoproItem.JsonItem("50", 50, "LCD Lock"));
		settingItems.put(51, new GoproItem.JsonItem("51", 51, "LCD Timeout Sleep"));
		settingItems.put(59, new GoproItem.JsonItem("59", 59, "Auto Power Off"));

    }



    /**
     * getJSONObject throws when a part is missing or is not an object. The JSONException becomes
     * an unchecked IllegalArgumentException, so callers such as GoproSettings.setCurrentSettings
     * need not declare it. Status is parsed first, so a reply lacking "status" fails before
     * "settings" is looked at.
     */
    public GoproStatus(JSONObject detailedStatusData) throws IllegalArgumentException {
		try {
			status = new Status(detailedStatusData.getJSONObject("status"));
			settings = new Settings(detailedStatusData.getJSONObject("settings"));
		} catch (JSONException je) {
			je.printStackTrace();
			throw new IllegalArgumentException("Invalid json response");
		}
	}
    public int getTotalPhotos() {
    	// -1 stands for an unknown count, as it does inside Status when the entry is missing or
    	// unreadable.
    	return status != null ? status.getTotalPhotos() : -1;
    }
    public int getTotalVideos() {
    	return status != null ? status.getTotalVideos() : -1;
    }
    public CameraApi.BatteryLevel getBatteryLevel() {
    	// BL_ERROR covers both a missing status part and unreadable battery data.
    	return status != null ? status.getBatteryLevel() : CameraApi.BatteryLevel.BL_ERROR;
    }
    public Settings getSettings() {
    	return settings;
    }
    public Status getStatus() {
    	return status;
    }

    /**
     * Reads entries of the reply's "status" object. Every getter reads the JSON again on each
     * call, so results always come from the object passed to the constructor.
     */
    public static class Status extends GoproItem {
        Integer noofAllPhotos;
        Integer noofallVideos;
        Integer cameraSubmode;
        Integer noofVideos;
        Integer noofBatchVideos;
        Integer remainingPhotos;
        Double currentVideoDuration;
        Double remainingVideoTime;
        Integer numberOfMultishot;
        Boolean processingStatus;
        Boolean batteryAvailable;
        CameraApi.BatteryLevel batteryLevel;
        Integer clientsConnected;
        Boolean sdcardPresent;
        Boolean streaming;

    	/**
    	 * CM_ERROR is returned for a missing mode entry and for any number outside 0 to 2.
    	 */
    	enum CameraMode {
    		CM_VIDEO,
    		CM_PHOTO,
    		CM_MULTI,
    		CM_ERROR,
    	}
        CameraMode cameraMode;
        public Status(JSONObject status) {
        	super(statusItems, status);
        }
        public CameraMode getCurrentMode() {
        	// Status id 43 maps 0 to video, 1 to photo and 2 to multi-shot. For example, "43": 1
        	// gives CM_PHOTO and "43": 5 gives CM_ERROR.
        	Integer i = getInt(43);
        	return i == null ? CameraMode.CM_ERROR :
        		i == 0 ? CameraMode.CM_VIDEO :
        			i == 1 ? CameraMode.CM_PHOTO :
        				i == 2 ? CameraMode.CM_MULTI :
        					CameraMode.CM_ERROR;
        }
        /**
         * Returns the unmapped value, or null when absent, for callers that need numbers the enum
         * does not cover.
         */
        public Integer getCurrentModeRaw() {
        	return getInt(43);
        }
        public Integer getCurrentSubmodeRaw() {
        	return getInt(44);
        }
        public CameraControl.CameraSubmode getCurrentSubmode() {
        	// Checked before the mode is read, so a missing submode gives CSUB_ERROR even when the
        	// mode is valid.
        	Integer r = getInt(44);
        	if (r == null) {
        		return CameraControl.CameraSubmode.CSUB_ERROR;
        	}
        	// the meaning of the submode value depends on the current mode
        	CameraMode mode = getCurrentMode();
        	// Each mode numbers its submodes from 0, so the same number means different things:
        	// submode 1 is CSUB_TIMELAPSE in both video and multi-shot, but CSUB_CONTINUOUS in
        	// photo. An invalid mode gives CSUB_ERROR whatever the submode.
        	return mode == CameraMode.CM_VIDEO ?
        				r == 0 ? CameraControl.CameraSubmode.CSUB_VIDEO :
        					r == 1 ? CameraControl.CameraSubmode.CSUB_TIMELAPSE :
        						r == 2 ? CameraControl.CameraSubmode.CSUB_VIDEOPHOTO :
        		            		CameraControl.CameraSubmode.CSUB_ERROR
       				: mode == CameraMode.CM_PHOTO ?
						r == 0 ? CameraControl.CameraSubmode.CSUB_SINGLE :
							r == 1 ? CameraControl.CameraSubmode.CSUB_CONTINUOUS :
								r == 2 ? CameraControl.CameraSubmode.CSUB_NIGHT :
				    				CameraControl.CameraSubmode.CSUB_ERROR
       				: mode == CameraMode.CM_MULTI ?
						r == 0 ? CameraControl.CameraSubmode.CSUB_BURST :
							r == 1 ? CameraControl.CameraSubmode.CSUB_TIMELAPSE:
								r == 2 ? CameraControl.CameraSubmode.CSUB_NIGHTLAPSE :
				    				CameraControl.CameraSubmode.CSUB_ERROR
        					: CameraControl.CameraSubmode.CSUB_ERROR;
		}
        public CameraApi.BatteryLevel getBatteryLevel() {
        	// Status id 2 maps 1 to low, 2 to half, 3 to full and 4 to charging. Zero, any other
        	// number or a missing entry gives BL_ERROR.
        	Integer value = getInt(2);
	    	return value == null ? CameraApi.BatteryLevel.BL_ERROR :
	    		value == 1 ? CameraApi.BatteryLevel.BL_LOW :
	    			value == 2 ? CameraApi.BatteryLevel.BL_HALF :
	    				value == 3 ? CameraApi.BatteryLevel.BL_FULL :
	    					value == 4 ? CameraApi.BatteryLevel.BL_CHARGING : CameraApi.BatteryLevel.BL_ERROR;
	    }
        public int getTotalPhotos() {
        	// Status id 38. -1 marks a missing or unreadable entry, so the return type can stay a
        	// primitive int.
        	Integer r = getInt(38);
        	return r == null ? -1 : r;
        }
        public int getTotalVideos() {
        	Integer r = getInt(39);
        	return r == null ? -1 : r;
        }
        public Double getCurrentRecordingTime() {
        	// Read as a double. -1.0 replaces a missing value, so the result is never null despite
        	// the Double type.
        	Double r = getDouble(13);
        	return r == null ? -1.0 : r;
        }
        public int getClientsConnected() {
        	Integer r = getInt(31);
        	return r == null ? -1 : r;
        }
        public Boolean isStreaming() {
        	Integer r = getInt(32);
        	// The null test must come first, because r == 1 unboxes r and a null r would throw
        	// NullPointerException. Any value other than 1 counts as false, as does a missing
        	// entry.
        	return r != null && r == 1;
        }
        public Boolean isSdcardInserted() {
        	Integer r = getInt(33);
        	return r != null && r == 1;
        }
        public int getRemainingPhotos() {
        	Integer r = getInt(34);
        	return r == null ? -1 : r;
        }
        public Double getRemainingVideoTime() {
        	Double r = getDouble(35);
        	return r == null ? -1.0 : r;
        }
        /**
         * Status id 8. Like the other Boolean getters here, it returns false, never null, when the
         * entry is absent.
         */
        public Boolean isProcessingOrRecording() {
        	Integer r = getInt(8);
        	return r != null && r == 1;
        }
    }
    /**
     * Reads entries of the reply's "settings" object through settingItems, re-reading the JSON on
     * every call.
     */
    public static class Settings extends GoproItem {
        public Settings(JSONObject setting) {
        	super(settingItems, setting);
        }
        public int getCurrentVideoSubmode() {
        	// Settings id 68. -1 means the entry is missing or not numeric.
        	Integer r = getInt(68);
        	return r == null ? -1 : r;
        }
        public int getVideoResolution() {
        	Integer r = getInt(2);
        	return r == null ? -1 : r;
        }
        public int getFrameRate() {
        	Integer r = getInt(3);
        	return r == null ? -1 : r;
        }
        public int getFOVVideo() {
        	Integer r = getInt(4);
        	return r == null ? -1 : r;
        }
        public int getVideoTimelapseInterval() {
        	Integer r = getInt(5);
        	return r == null ? -1 : r;
        }
        public int getVideoLoopingInterval() {
        	Integer r = getInt(6);
        	return r == null ? -1 : r;
        }
        public int getVideoPhotoInterval() {
        	Integer r = getInt(7);
        	return r == null ? -1 : r;
        }
        public Boolean getLowLight() {
        	// Settings id 8. Returns true only for the value 1.
        	Integer r = getInt(8);
        	return r != null && r == 1;
        }
        public Boolean getVideoSpotMeter() {
        	Integer r = getInt(9);
        	return r != null && r == 1;
        }
        public Boolean getVideoProtune() {
        	Integer r = getInt(10);
        	return r != null && r == 1;
        }
        /**
         * From here on, a missing entry reads as 0 rather than the -1 used above, so callers
         * cannot tell an absent setting from a stored 0.
         */
        public int getVideoWhiteBalance() {
        	Integer r = getInt(11);
        	return r == null ? 0 : r;
        }
        public int getVideoColor() {
        	Integer r = getInt(12);
        	return r == null ? 0 : r;
        }
        public int getVideoIsoMin() {
        	Integer r = getInt(74);
        	return r == null ? 0 : r;
        }
        public int getVideoIsoLimit() {
        	Integer r = getInt(13);
        	return r == null ? 0 : r;
        }
        public int getVideoSharpness() {
        	Integer r = getInt(14);
        	return r == null ? 0 : r;
        }
        public int getVideoEVComp() {
        	Integer r = getInt(15);
        	return r == null ? 0 : r;
        }
        public int getPhotoResolution() {
        	// The photo group uses its own ids (17 to 26 and 75), separate from the video ids, so
        	// a setting with the same name maps to a different JSON field.
        	Integer r = getInt(17);
        	return r == null ? 0 : r;
        }
        public int getContinuousRate() {
        	Integer r = getInt(18);
        	return r == null ? 0 : r;
        }
        public int getShutter() {
        	Integer r = getInt(19);
        	return r == null ? 0 : r;
        }
        public Boolean getPhotoSpotMeter() {
        	// True only when settings id 20 holds 1; a missing entry gives false.
        	Integer r = getInt(20);
        	return r != null && r == 1;
        }
        public Boolean getPhotoProtune() {
        	Integer r = getInt(21);
        	return r != null && r == 1;
        }
        public int getPhotoWhiteBalance() {
        	Integer r = getInt(22);
        	return r == null ? 0 : r;
        }
        public int getPhotoColor() {
        	Integer r = getInt(23);
        	return r == null ? 0 : r;
        }
        public int getPhotoEVComp() {
        	Integer r = getInt(26);
        	return r == null ? 0 : r;
        }
        public int getPhotoSharpness() {
        	Integer r = getInt(25);
        	return r == null ? 0 : r;
        }
        public int getPhotoIsoMin() {
        	Integer r = getInt(75);
        	return r == null ? 0 : r;
        }
        public int getPhotoIsoLimit() {
        	Integer r = getInt(24);
        	return r == null ? 0 : r;
        }
        public int getVideoFormat() {
        	// Settings id 57. Returns 0 when missing, which also matches a stored 0.
        	Integer r = getInt(57);
        	return r == null ? 0 : r;
        }

    }
}
