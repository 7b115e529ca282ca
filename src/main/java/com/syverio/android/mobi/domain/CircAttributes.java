/*
 * Parses a JSON attribute string once into a root object and answers lookups against three of its
 * sections: "meta" for description, caption and camera name, "publish" for share key and password,
 * and "exif" for photo metadata keyed by names such as IFD0:Make. The public getters first check
 * that root was built, then read their section, and mostly turn a missing key or a wrong type into
 * null or an empty value rather than throwing. getAsExifInfo runs the private per-tag readers over
 * the "exif" section to fill one ExifInfo. Along the way it turns text such as orientation into
 * numeric codes and adds the location from the caller's MediaFileInfo.
 */
package com.syverio.android.mobi.domain;

import android.util.Log;

import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.utils.ExifInfo;
import fi.bralanor.commons.utils.ExifUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CircAttributes {
	protected String attrs;
	/**
	 * Stays null when the constructor gets fewer than three characters; the public methods check
	 * for that and then return null, or an empty string from toString.
	 */
	protected JSONObject root = null;
	
	/**
	 * Keys read inside the "exif" section, for example root {"exif":{"IFD0:Make":"Canon"}}.
	 */
	public static final String CIRC_ATTR_IFD0_MODEL = "IFD0:Model";
	public static final String CIRC_ATTR_IFD0_MAKE = "IFD0:Make";
	public static final String CIRC_ATTR_IFD_DATE_TIME_ORIG = "ExifIFD:DateTimeOriginal";
	public static final String CIRC_ATTR_IFD_CREATE_DATE = "ExifIFD:CreateDate";
	public static final String CIRC_ATTR_IFD_FOCAL_LENGTH = "ExifIFD:FocalLength";
	public static final String CIRC_ATTR_IFD_IMAGE_SIZE = "Composite:ImageSize";
	public static final String CIRC_ATTR_FILE_FILE_MIMETYPE = "File:MIMEType";	
	public static final String CIRC_ATTR_IFD_ORIENTATION = "IFD0:Orientation";
	public static final String CIRC_ATTR_IFD_ROTATION = "Composite:Rotation";
	/**
	 * Unlike the group:tag keys above, these name the description key inside "meta", the password
	 * key inside "publish", and the "publish" and "exif" sections of root itself.
	 */
	public static final String CIRC_ATTR_DESC = "description";
	public static final String CIRC_ATTR_PASSWORD = "password";    
	public static final String CIRC_ATTR_PUBLISH = "publish";
    public static final String CIRC_ATTR_EXIF = "exif";

    public static final String TAG = "CircAttributes";

    public CircAttributes (final String attr) throws IllegalArgumentException {
		if (attr == null) {
			throw new IllegalArgumentException ("attr cannot be null");
		}
	
		// Input shorter than three characters, such as "{}" at two characters, is accepted without
		// parsing and leaves root null; anything longer must be a valid JSON object, or the
		// JSONException is rethrown as IllegalArgumentException.
		if (attr.length() >= 3) {
			try {
				root = new JSONObject (attr);
			} catch (JSONException e) {
				e.printStackTrace();
				throw new IllegalArgumentException ("Bad encoding of JSON");
			}
		}
	
	}
	
	/**
	 * Reads "description" from the "meta" section; optString gives an empty string when the key is
	 * absent, and that is returned as null, so a caller sees null for a missing section, a missing
	 * key or an empty text. If "meta" is not an object, the JSONException is caught and desc stays
	 * null.
	 */
	public String getDescription () {
		String desc = null;
		
		if (root != null) {
			try {
				if (!root.has ("meta")) {
					return desc;
				}
				JSONObject metaData = root.getJSONObject ("meta");
				desc = metaData.optString (CIRC_ATTR_DESC);
				if (desc.length() == 0) {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i(TAG, "getDescription() = " + desc);

		}
		
		return desc;
	}
		
	/**
	 * Returns "key" from the "publish" object, or null without logging when root, the section or
	 * the key is missing or of the wrong type.
	 */
	public String getPublishKey () {
		String key =  null;
		
		if (root != null && root.has (CIRC_ATTR_PUBLISH)) {
			try {
				JSONObject pubInfo = root.getJSONObject (CIRC_ATTR_PUBLISH);
				key = pubInfo.getString("key");
			} catch (JSONException e) {
			}
		}
		return key;
	}
	
	/**
	 * Plain holder filled by getPublishInfo: key and password come from "publish", description
	 * from "meta".
	 */
	public static class PublishInfo {
		public String key;
		public String password;
		public String description;
	}

	/**
	 * Two separate try blocks let the log tell a "publish" value that is not an object apart from
	 * an object with no password; both cases return null.
	 */
	public String getPassword () {
		String pw =  null;

		if (root != null && root.has (CIRC_ATTR_PUBLISH)) {
			JSONObject pubInfo;
			try {
				pubInfo = root.getJSONObject (CIRC_ATTR_PUBLISH);
			} catch (JSONException e) {
				Log.e (TAG, "No publish info");
				return pw;
			}
			try {
			    pw = pubInfo.getString(CIRC_ATTR_PASSWORD);
			} catch (JSONException e) {
				Log.e (TAG, "No pw for share ");
			}
		}
        return pw;
	}


	/**
	 * Returns null only when root is null. Otherwise the fields are filled in the order key,
	 * password, description, and the first missing one stops the rest: a "publish" object holding
	 * only "key" gives key set and the other two null. A missing "publish" section yields an
	 * object with all three fields null rather than null itself.
	 */
	public PublishInfo getPublishInfo() { 
        PublishInfo pi = new PublishInfo();

        if(root == null) {
            pi = null;
        } else {
            try {
                JSONObject pubInfo = root.getJSONObject(CIRC_ATTR_PUBLISH);
                pi.key = pubInfo.getString("key");
                pi.password = pubInfo.getString("password");
                JSONObject metaInfo = root.getJSONObject("meta");
                pi.description = metaInfo.getString("description");
            } catch(JSONException je) {
                je.printStackTrace();
            }
        }
        return pi;
	}
	
	/**
	 * Shared reader for the public EXIF getters: returns the named field of the "exif" section as
	 * a string, logging and returning null when the section is not an object or the field is
	 * absent.
	 */
	private String exifGetString(String field) {
		String result = null;
	    if (root != null && root.has (CIRC_ATTR_EXIF)) {	    		
	    	try {
	    		JSONObject metaData = root.getJSONObject (CIRC_ATTR_EXIF);
	    		result = metaData.getString(field);
	    	} catch (JSONException e) {
	    		Log.e(TAG, "Error retrieving exif field: " + field + " " + e.getMessage());
	    	}		    		
	    }
		return result;
	}
	
	private String getCameraMake (JSONObject metaData) {		
		String make = null;
		try {		    								  
			make = metaData.getString (CIRC_ATTR_IFD0_MAKE);
	    } catch (JSONException e) {
	    	//Camera make does not exist in meta data
	    }
		return make;
	}
	
	private String getCameraModel (JSONObject metaData) {
		String model = null;
		try {
	  	    model = metaData.getString (CIRC_ATTR_IFD0_MODEL);
	    } catch (JSONException e) {
	    	// Camera model does not exist in meta data
	    }
		return model;
	}
	
	/**
	 * Two sources in order: a "camera" string in "meta" wins, and if "meta" lacks that key the
	 * name is built from the EXIF make and model. If "meta" is present but not an object, the
	 * method returns null at once without looking at "exif".
	 */
	public String getCamera () {
		String cameraModel = null;
		if (root != null && root.has("meta")) {									
		    JSONObject metaData;
		    try {
		    	metaData = root.getJSONObject ("meta");
		    } catch (JSONException e) {
		    	// object does not exist
				return cameraModel;
		    }

			try {
				cameraModel = metaData.getString("camera");
				return cameraModel;
			} catch (JSONException e) {
				// Camera does not exist in meta data
			}
		}
		
		if (root != null && root.has (CIRC_ATTR_EXIF)) {   		
			JSONObject metaData;
		    try {
			    metaData = root.getJSONObject (CIRC_ATTR_EXIF);
		    } catch (JSONException e) {
		    	// object does not exist
				return cameraModel;
		    }			    
	        String make = getCameraMake (metaData);
	        String model = getCameraModel (metaData);
	        // Joins whatever exists with one space: make "Canon" and model "EOS 5D" give "Canon
	        // EOS 5D", model alone gives "EOS 5D", and neither gives an empty string rather than
	        // null, since the exif section itself was found.
	        String fullName = "";
	        if (make != null) {
	        	fullName = make;
	        }
	        if (model != null) {
	        	if (make != null) {
	        		fullName += " ";
	        	}
	        	fullName += model;
	        }
	        cameraModel = fullName;
		}
		return cameraModel;
	}
	
	public String getCreationDate() {
		return exifGetString(CIRC_ATTR_IFD_CREATE_DATE);		
	}
	
	/**
	 * Returns the raw ExifIFD:DateTimeOriginal text; only getAsExifInfo converts it.
	 */
	public String getDateTime() {
		return exifGetString (CIRC_ATTR_IFD_DATE_TIME_ORIG);
	}
	
	/**
	 * Raw orientation text; the private overload of the same name below turns that text into a
	 * numeric code.
	 */
	public String getOrientation() {
		return exifGetString (CIRC_ATTR_IFD_ORIENTATION);
	}


	
	/**
	 * Reads the same meta description as getDescription but with getString, so an empty
	 * description comes back as an empty string rather than null.
	 */
	public String getCaption () {
		String caption = null;
		if (root != null && root.has("meta")) {									
		    JSONObject metaData;
		    try {
		    	metaData = root.getJSONObject ("meta");
		    } catch (JSONException e) {
		    	// object does not exist
				return caption;
		    }

			try {
				caption = metaData.getString(CIRC_ATTR_DESC);
			} catch (JSONException e) {
				// Caption does not exist in meta data
			}
		}
		return caption;
	}
	
    // Maps the textual orientation/rotation to the EXIF orientation value
    private int getOrientation(JSONObject metaData) {
        // IFD0:Orientation wins whenever present, and Composite:Rotation is read only when it is
        // missing. Rotation text is matched by its leading number: "90" gives 6, "180" gives 3,
        // "270" gives 8, and anything else, such as "0", gives 1.
        String o = null;
        try {
            o = metaData.getString(CIRC_ATTR_IFD_ORIENTATION);
        } catch (JSONException e) {
            // Orientation does not exist in meta data
        }
        if (o == null) {
            // Try to get info from composite/rotation
            try {
                o = metaData.getString(CIRC_ATTR_IFD_ROTATION);
            } catch (JSONException e) {
                // Rotation does not exist in meta data
            }
            if (o != null) {
                if (o.startsWith("90")) {
                    return 6;
                } else if (o.startsWith("180")) {
                    return 3;
                } else if (o.startsWith("270")) {
                    return 8;
                }
                return 1;
            }
        } else {
            // Try to get info from orientation info
            if (o.startsWith("Rotate 90")) {
                return 6;
            } else if (o.startsWith("Rotate 180")) {
                return 3;
            } else if (o.startsWith("Rotate 270")) {
                return 8;
            } else if (o.startsWith("Horizontal (normal)")) {
                return 1;
            }
        }
        // Reached for orientation text with none of the listed prefixes, such as a mirrored
        // variant, and when neither key exists; both fall back to 1, the normal orientation.
        return 1;
    }

    private Integer getImageWidth(JSONObject metaData) {
        String o = null;
        // Width defaults to 0, not null: "4000x3000" splits on "x" and gives 4000, while a missing
        // size key or a first part that does not parse leaves 0.
        Integer width = 0;
        try {
            o = metaData.getString(CIRC_ATTR_IFD_IMAGE_SIZE);
        } catch (JSONException e) {
            // Image size does not exist in meta data
        }
        if(o != null) {
            String parts[] = o.split("x");
            if(parts.length > 0 && parts[0] != null) {
                try {
                    width = Integer.parseInt(parts[0]);
                } catch(Exception e) {
                    // do nothing, lets continue
                }
            }
        }
        return width;
    }

    private Integer getImageHeight(JSONObject metaData) {
        String o = null;
        // Height defaults to null: "4000x3000" gives 3000 from the second part, but a size without
        // an "x" has only one part and leaves null.
        Integer height = null;
        try {
            o = metaData.getString(CIRC_ATTR_IFD_IMAGE_SIZE);
        } catch (JSONException e) {
            // Image size does not exist in meta data
        }
        if(o != null) {
            String parts[] = o.split("x");
            if(parts.length > 1 && parts[1] != null) {
                try {
                    height = Integer.parseInt(parts[1]);
                } catch(Exception e) {
                    // do nothing, lets continue
                }
            }
        }
        return height;
    }

    private String getAperture(JSONObject metaData) {
        String aperture = null;
        try {
            aperture = metaData.getString("Composite:Aperture");
        } catch(JSONException e) {

        }
        return aperture;
    }

    private String getShutterSpeed(JSONObject metaData) {
        String shutterSpeed = null;
        try {
            shutterSpeed = metaData.getString("Composite:ShutterSpeed");
        } catch(JSONException e) {

        }
        return shutterSpeed;
    }

    private String getISO(JSONObject metaData) {
        String iso = null;
        try {
            iso = metaData.getString("ExifIFD:ISO");
        } catch(JSONException e) {

        }
        return iso;
    }

    private Double getFocalLength(JSONObject metaData) {
        Double focalLength = null;
        String o = null;
        try {
            o = metaData.getString("ExifIFD:FocalLength");
        } catch (JSONException e) {

        }
        if(o != null) {
            // Keeps only the number before the first space, so "4.2 mm" becomes 4.2.
            String parts[] = o.split(" ");
            if(parts.length == 0 || parts[0] == null) {

            } else {
                focalLength = Double.parseDouble(parts[0]);
            }
        }
        return focalLength;
    }

    private Double getFocalLength35mm(JSONObject metaData) {
        Double focalLength = null;
        String o = null;
        try {
            o = metaData.getString("ExifIFD:FocalLength35efl");
        } catch (JSONException e) {

        }
        if(o != null) {
            // Same parsing as getFocalLength, applied to the 35 mm equivalent tag.
            String parts[] = o.split(" ");
            if(parts.length == 0 || parts[0] == null) {

            } else {
                focalLength = Double.parseDouble(parts[0]);
            }
        }
        return focalLength;
    }

    private Integer getFlash(JSONObject metaData) {
        Integer flashMode = 0;
        String o = null;
 
        try {
            o = metaData.getString("ExifIFD:Flash");
        } catch (JSONException e) {

        }
        if(o == null ) {
            try {
                o = metaData.getString("IFD0:Flash");
            } catch (JSONException e) {

            }
       }
        if(o == null) {
            return flashMode;
        }
        if(o.equals("No Flash")) {
            return 0;
        } else if(o.startsWith("Fired, Return not detected")) {
            return 5;
        } else if(o.startsWith("Fired, Return detected")) {
            return 7;
        } else if(o.startsWith("No flash function")) {
            return 32;
        } else if(o.startsWith("Fired, Red-eye reduction, Return not detected")) {
            return 69;
        } else if(o.startsWith("Fired, Red-eye reduction, Return detected")) {
            return 71;
        } else if(o.startsWith("Fired, Red-eye reduction")) {
            return 65;
        } else if(o.startsWith("On, Did not fire")) {
            return 8;
        } else if(o.startsWith("On, Fired")) {
            return 9;
        } else if(o.startsWith("On, Return not detected")) {
            return 13;
        } else if(o.startsWith("On, Return detected")) {
            return 15;
        } else if(o.startsWith("Off, Did not fire, Return not detected")) {
            return 20;
        } else if(o.startsWith("Off, Did not fire")) {
            return 16;
        } else if(o.startsWith("Auto, Did not fire, Red-eye reduction")) {
            return 88;
        } else if(o.startsWith("Auto, Fired, Red-eye-reduction, Return not detected")) {
            return 93;
        } else if(o.startsWith("Auto, Fired, Red-eye-reduction, Return detected")) {
            return 95;
        } else if(o.startsWith("Auto, Fired, Red-eye reduction")) {
            return 89;
        }
        return flashMode;
    }

    private String getDateTime(JSONObject metaData) {
        String dateTime = null;
        try {
            dateTime = metaData.getString("ExifIFD:DateTimeOriginal");
        } catch (JSONException e) {
        }
        return dateTime;
    }

    private String getExposureMode(JSONObject metaData) {
        String exposureMode = null;
        try {
            exposureMode = metaData.getString("ExifIFD:ExposureMode");
        } catch(JSONException e)  {
        }
        return exposureMode;
    }

    private String getExposureProgram(JSONObject metaData) {
        String exposureProgram = null;
        try {
            exposureProgram = metaData.getString("ExifIFD:ExposureProgram");
        } catch(JSONException e) {
        }
        return exposureProgram;
    }

    private String getWhiteBalance(JSONObject metaData) {
        String whiteBalance = null;
        try {
            whiteBalance = metaData.getString("ExifIFD:WhiteBalance");
        } catch(JSONException e) {
        }
        return whiteBalance;
    }

    private Double getExposureBias(JSONObject metaData) {
        Double bias = null;
        try {
            // getDouble accepts a JSON number or a numeric string; any other value, or a missing
            // key, leaves null.
            bias = metaData.getDouble("ExifIFD:ExposureBias");
        } catch(JSONException e) {
        }

        return bias;
    }


    /**
     * Returns null when root is null or has no "exif" key. If "exif" exists but is not an object,
     * the result still carries the location and nothing else. pinfo is dereferenced whenever
     * "exif" is present, so it must then be non-null.
     */
    public ExifInfo getAsExifInfo(final MediaFileInfo pinfo) {
        ExifInfo exif = null;
        if (root != null && root.has (CIRC_ATTR_EXIF)) {
            exif = new ExifInfo();     
    	 	JSONObject metaData = null;
    	    try {
    	    	metaData = root.getJSONObject (CIRC_ATTR_EXIF);
    	    } catch (JSONException e) {
    	    	// object does not exist
    	    }
    	    if (metaData != null) {	    	    
    	    	exif.setOrientation((short) getOrientation(metaData));    	    	
    	    	Integer width = getImageWidth(metaData);
    	    	Integer height = getImageHeight(metaData);
    	    	exif.setImageWidth(width);
    	    	exif.setImageLength(height);

    	    	exif.setMake(getCameraMake(metaData));
    	    	exif.setModel(getCameraModel(metaData));
    	    	exif.setAperture(getAperture(metaData));
    	    	exif.setIso(getISO(metaData));
    	    	// Composite:ShutterSpeed fills both the exposure time and the shutter speed; no
    	    	// separate exposure time tag is read.
    	    	exif.setExposureTime(getShutterSpeed(metaData));
    	    	exif.setShutterSpeed(getShutterSpeed(metaData));
    	    	exif.setFocalLength(getFocalLength(metaData));
    	    	exif.setFocalLength35mm(getFocalLength35mm(metaData));
                exif.setExposureMode(getExposureMode(metaData));
                exif.setExposureProgram(getExposureProgram(metaData));
                exif.setExposureBias(getExposureBias(metaData));
                exif.setWhiteBalance(getWhiteBalance(metaData));


    	    	// The date is set only when DateTimeOriginal exists, so ExifUtils.convertDateTime
    	    	// is never handed null.
    	    	final String dateTimeOriginal = getDateTime(metaData);
                if(dateTimeOriginal != null) {
                    exif.setDate(ExifUtils.convertDateTime(dateTimeOriginal));
                }
            }
    	    // Even if no exif data is found add lat/lng
    	    exif.setLat(pinfo.lat);
    	    exif.setLng(pinfo.lng);

        }

        return exif;
    }

	@Override
	public String toString ()
	{
		String output = "";
		if (root != null) {
			// Serializes the parsed root again, so the output is a new JSON rendering rather than
			// the constructor's string; an unparsed short input prints as an empty string.
			output = root.toString();
		}
		return output;
	}
}
