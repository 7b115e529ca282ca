/*
 * Models one cloud file's metadata parsed from a JSON object. setFromJson reads top-level keys
 * into this object and hands nested objects to four inner helpers, for size, geo, exif and videos,
 * which it fills in place. The taken date becomes epoch milliseconds, tag and album id arrays
 * become Long arrays, and the only video stream kept is the one under s480. Missing required keys
 * propagate a JSONException, while date, array and coordinate parse failures are only printed.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudFileMeta extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String signature;
	private Long generation_id;
	private String name;
	private Long type;
	private Double duration;
	private Long date_time_taken;
	private String description;
	private String media_url;
	private Boolean completed;
	private Boolean edited;
	/**
	 * Both arrays are null when the JSON had no matching array; otherwise each is sized to it.
	 */
	private Long[] tags;
	private Long[] albums;
	
	/**
	 * Each constant selects one slot of CloudFileMetaStream's streams array; S480 maps to index 0.
	 */
	public enum StreamSize {
		S480
	}
	
	/**
	 * The four helpers are created with the object and filled in place by setFromJson, so they are
	 * non-null even before parsing unless reassigned; as inner classes, each holds a reference to
	 * its enclosing CloudFileMeta.
	 */
	public CloudFileMetaSize size = new CloudFileMetaSize();
	public CloudFileMetaGeo geo = new CloudFileMetaGeo();
	public CloudFileMetaExif exif = new CloudFileMetaExif();
	public CloudFileMetaStream videos = new CloudFileMetaStream();
	
	public CloudFileMeta() {
		
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public Long getGenerationId() {
		return generation_id;
	}

	public void setGenerationId(Long generationId) {
		this.generation_id = generationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public Double getDuration() {
		return duration;
	}

	public void setDuration(Double duration) {
		this.duration = duration;
	}

	public Long getDateTimeTaken() {
		return date_time_taken;
	}

	/**
	 * Parses text like yyyy-MM-ddTHH:mm:ss followed by a numeric zone such as +0200 and stores the
	 * full millisecond value, not seconds; a string that fails to parse prints a stack trace and
	 * leaves the previous value.
	 */
	public void setDateTimeTaken(String dateTimeTaken) {
		SimpleDateFormat formatter =
	        new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ssZ");
	    try {
	    	Long timestamp = formatter.parse(dateTimeTaken).getTime();
	    	this.date_time_taken = timestamp;
	    } catch (ParseException pe) {
	    	pe.printStackTrace();
	    }
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMediaUrl() {
		return media_url;
	}

	public void setMediaUrl(String mediaUrl) {
		this.media_url = mediaUrl;
	}

	public Boolean getCompleted() {
		return completed;
	}

	public void setCompleted(Boolean completed) {
		this.completed = completed;
	}

	public Boolean getEdited() {
		return edited;
	}

	public void setEdited(Boolean edited) {
		this.edited = edited;
	}
	
	public Long[] getTags() {
		return tags;
	}
	
	/**
	 * A null argument clears tags. Otherwise the array is sized first and filled by index, so an
	 * element getLong can't convert prints a stack trace and leaves that slot and all later ones
	 * null; [3, 7] yields {3, 7}.
	 */
	public void setTags(JSONArray tagJson) {
		if (tagJson == null) {
			tags = null;
		} else {
			try {
				int noofTags = tagJson.length();
				tags = new Long[noofTags];
				for (int i=0; i<noofTags; i++) {
					tags[i] = tagJson.getLong(i);
				}
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
	}

	public Long[] getAlbums() {
		return albums;
	}

	/**
	 * Same conversion as setTags: null clears albums, and a failing element leaves its slot and
	 * those after it null.
	 */
	public void setAlbums(JSONArray albumsJson) {
		if (albumsJson == null) {
			albums = null;
		} else {
			try {
				int noofAlbums = albumsJson.length();
				albums = new Long[noofAlbums];
				for (int i=0; i<noofAlbums; i++) {
					albums[i] = albumsJson.getLong(i);
				}
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
	}

	/**
	 * Keys are read in order and each setter runs at once, so a JSONException from a missing key
	 * such as exif leaves everything read before it already set. optJSONArray returns null for an
	 * absent or non-array tags or albums, which clears those fields; videos is the only nested
	 * object skipped when absent, and a bad date string doesn't stop the parse.
	 */
	public void setFromJson(JSONObject fromJson) throws JSONException {
		try {
			setId(fromJson.getLong("id"));
			setName(fromJson.getString("name"));
			setDateTimeTaken(fromJson.getString("date_time_taken"));
			setMediaUrl(fromJson.getString("media"));
			setDescription(fromJson.getString("description"));
			setEdited(fromJson.getBoolean("edited"));
			setTags(fromJson.optJSONArray("tags"));
			setAlbums(fromJson.optJSONArray("albums"));
			size.setFromJson(fromJson.getJSONObject("size"));
			size.setBytes(fromJson.getLong("bytes"));
			geo.setFromJson(fromJson.getJSONObject("gps"));
			exif.setFromJson(fromJson.getJSONObject("exif"));
			if (fromJson.has("videos")) {
				videos.setFromJson(fromJson.getJSONObject("videos"));
			}
		} catch(JSONException e) {
			throw e;
		}
	}		

	/**
	 * Only width and height come from the nested size JSON; bytes is filled by the outer parser
	 * from the top-level bytes key.
	 */
	public class CloudFileMetaSize implements Serializable {
		private static final long serialVersionUID = 1L;
		
		private Long width;
		private Long height;
		private Long bytes;

		public CloudFileMetaSize() {
			
		}

		public Long getWidth() {
			return width;
		}

		public void setWidth(Long width) {
			this.width = width;
		}

		public Long getHeight() {
			return height;
		}

		public void setHeight(Long height) {
			this.height = height;
		}

		public Long getBytes() {
			return bytes;
		}

		public void setBytes(Long bytes) {
			this.bytes = bytes;
		}
		
		/**
		 * Both keys are required and throw when missing; the byte count is left for the caller to
		 * set.
		 */
		public void setFromJson(JSONObject fromJson) throws JSONException {
			try {
				setWidth(fromJson.getLong("width"));				
				setHeight(fromJson.getLong("height"));
			} catch(JSONException e) {
				throw e;
			}
		}		
	}
	
	public class CloudFileMetaGeo implements Serializable {
		private static final long serialVersionUID = 1L;
		
		private Double lat;
		private Double lng;
		private String city;
		private String state;
		private String country;
		private String point_of_interest;

		public CloudFileMetaGeo() {
			
		}
		
		public Double getLat() {
			return lat;
		}

		public void setLat(Double lat) {
			this.lat = lat;
		}

		public Double getLng() {
			return lng;
		}

		public void setLng(Double lng) {
			this.lng = lng;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public String getCountry() {
			return country;
		}

		public void setCountry(String country) {
			this.country = country;
		}
		
		public String getPointOfInterest() {
			return point_of_interest;
		}

		public void setPointOfInterest(String pointOfInterest) {
			this.point_of_interest = pointOfInterest;
		}

		/**
		 * lat and lng are each read as strings and parsed with Double.parseDouble, so "60.17"
		 * becomes 60.17; a missing key skips that coordinate, and a read or parse failure is
		 * printed rather than thrown, so this method never propagates a JSONException despite its
		 * signature.
		 */
		public void setFromJson(JSONObject fromJson) throws JSONException {
			try {
				if (fromJson.has("lat")) {
					String lat = fromJson.getString("lat");
					if (lat != null) {
						try {
							setLat(Double.parseDouble(lat));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (fromJson.has("lng")) {
					String lng = fromJson.getString("lng");
					if (lng != null) {
						try {
							setLng(Double.parseDouble(lng));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}			
	}
	
	public class CloudFileMetaExif implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public CloudFileMetaExif() {
			
		}

		private String camera;
		private String shutter_speed;
		private String aperture;
		private String iso;
		private String focal_length;
		private String flash;
		private String metering_mode;
		private String lens;
		private String exposure_comp;
		
		public String getCamera() {
			return camera;
		}

		public void setCamera(String camera) {
			this.camera = camera;
		}

		public String getShutterSpeed() {
			return shutter_speed;
		}

		public void setShutterSpeed(String shutterSpeed) {
			this.shutter_speed = shutterSpeed;
		}

		public String getAperture() {
			return aperture;
		}

		public void setAperture(String aperture) {
			this.aperture = aperture;
		}

		public String getIso() {
			return iso;
		}

		public void setIso(String iso) {
			this.iso = iso;
		}

		public String getFocalLength() {
			return focal_length;
		}

		public void setFocalLength(String focalLength) {
			this.focal_length = focalLength;
		}

		public String getFlash() {
			return flash;
		}

		public void setFlash(String flash) {
			this.flash = flash;
		}

		public String getMeteringMode() {
			return metering_mode;
		}

		public void setMeteringMode(String metering_mode) {
			this.metering_mode = metering_mode;
		}

		public String getLens() {
			return lens;
		}

		public void setLens(String lens) {
			this.lens = lens;
		}

		public String getExposureComp() {
			return exposure_comp;
		}

		public void setExposureComp(String exposure_comp) {
			this.exposure_comp = exposure_comp;
		}

		/**
		 * All nine keys are required; the first missing one throws and leaves the settings read
		 * before it in place.
		 */
		public void setFromJson(JSONObject fromJson) throws JSONException {
			try {
				setCamera(fromJson.getString("camera"));				
				setShutterSpeed(fromJson.getString("shutter_speed"));
				setAperture(fromJson.getString("aperture"));
				setIso(fromJson.getString("iso"));
				setFocalLength(fromJson.getString("focal_length"));
				setFlash(fromJson.getString("flash"));
				setMeteringMode(fromJson.getString("metering_mode"));
				setLens(fromJson.getString("lens"));
				setExposureComp(fromJson.getString("exposure_comp"));
			} catch(JSONException e) {
				throw e;
			}
		}
		
	}
	
	public class CloudFileMetaStream implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public CloudFileMetaStream() {
			
		}

		/**
		 * One slot per StreamSize constant, indexed by the switches below; it stays null until a
		 * stream is set.
		 */
		String[] streams = new String[1];
		
		/**
		 * Returns the path stored for the size, or null if none was stored.
		 */
		public String getStream(StreamSize sz) {
			String retStr;
			switch (sz) {
				case S480: retStr = streams[0];
				break;
				
				default: retStr = null;
			}
			return retStr;
		}
		
		/**
		 * Stores the path in the size's slot; the return value is always null.
		 */
		public String setStream(StreamSize sz, String path) {
			switch (sz) {
				case S480: streams[0] = path;
				break;
			}
			return null;
		}
		
		/**
		 * s480 is optional; when present, its string is stored as the S480 stream, otherwise the
		 * previous path stays.
		 */
		public void setFromJson(JSONObject fromJson) throws JSONException {
			try {
				if (fromJson.has("s480"))
					setStream(StreamSize.S480, fromJson.getString("s480"));
			} catch(JSONException e) {
				throw e;
			}
		}		
	}
}
