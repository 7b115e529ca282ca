/*
 * Contract for one media record (photo, video or raw file) as the rest of the library sees it. It
 * offers read accessors for identity, type, flags, dates, size, location and the paths of cached
 * files, plus mutators that persist changes and report failure with ModelException. setFavorite,
 * addLabel and setCaption also declare ServerException, which extends ModelException, so a caller
 * that catches ModelException handles both.
 */
package fi.bralanor.commons.media;

import android.graphics.Point;
import android.graphics.PointF;

import fi.bralanor.commons.domain.MediaFileInfo;

import java.util.Map;

public interface MediaItem {
	
	/**
	 * Type codes are distinct powers of two; getType returns a short, which Java widens to int
	 * when compared with these.
	 */
	public static final int		MEDIA_TYPE_PHOTO	= 1;
	public static final int		MEDIA_TYPE_VIDEO	= 2;
	public static final int		MEDIA_TYPE_RAW		= 4;
	
	/**
	 * Each flag has its own bit, from 0x01 up to 0x100, so flags combine with OR and are tested
	 * with AND against getFlags; for example, flags of 0x22 mean that both FLAG_ORIGINAL_PRESENT
	 * (0x02) and FLAG_VIDEO_STREAM_PRESENT (0x20) are set.
	 */
	public static final int		FLAG_EXIF_THUMB_PRESENT    = 0x01;
	public static final int		FLAG_ORIGINAL_PRESENT      = 0x02;
	public static final int		FLAG_DERIVED_PRESENT       = 0x04;
	public static final int		FLAG_RESERVED1			   = 0x08;
	public static final int		FLAG_RESERVED2             = 0x10;
	public static final int		FLAG_VIDEO_STREAM_PRESENT  = 0x20;
	public static final int		FLAG_RAW_PRESENT		   = 0x40;
	public static final int		FLAG_EDITED	               = 0x80;
	public static final int		FLAG_SPECIAL_PROJECTION    = 0x100;
	
		
	public String getState();
	
	public long getId();
	
	public long getGenerationId();

	/**
	 * Boxed Long, unlike getId, so assigning a null result to a primitive long throws
	 * NullPointerException.
	 */
	public Long getMediaStoreId();
	
	public short getType();
	
	public String getSignature();
	
	public long getFlags();
	
	public void update(MediaFileInfo fileInfo) throws ModelException;
	
	public boolean updateDescription(String description) throws ModelException;
	
	public boolean updateImageInfo(Integer width, Integer height, Long fileSize) throws ModelException;
	
	public void updateFileSignature(String signature) throws ModelException;

	public void delete() throws ModelException;

	public void remove() throws ModelException;

	public String getName();
			
	public long getCreated();
	
	public long getUpdated();
	
	public long getDateTimeTaken();
	
	public int getImagesRetrieved();
	
	public int getWidth();
	
	public int getHeight();
	
	public void updateAspectRatio();
	
	public void updateAspectRatio(boolean updateImagesRetrieved);
	
	public int getAspectRatio();
	
	public double getRawAspectRatio();
	
	public int getOrientation();
	
	public String getCountry();
	
	public String getCity();
	
	/**
	 * Latitude and longitude are boxed Doubles, so code that unboxes them must handle null first.
	 */
	public Double getLatitude();
	
	public Double getLongitude();
	
	/**
	 * Both a Point and a PointF are accepted, but getFacePt returns an integer Point, so a
	 * fractional position such as (1.5, 2.5) cannot come back exactly.
	 */
	public void setFacePt(Point facePt);
	
	public void setFacePt(PointF facePt);
	
	public Point getFacePt();
	
	public boolean isFavorite();
	
	public void setFavorite(boolean favorite) throws ModelException, ServerException;
	
	public Map<String, String> getAttributes();
		
	public String getAttribute(String key) throws ModelException;
	
	public String getAttr();
	
	public MediaSet addLabel(String label) throws ModelException, ServerException;
	
	public boolean hasAttr();
	
	public void setAttr(String attr) throws ModelException;
	
	public String getStreamingURL();
	
	public void setStreamingURL(String strmURL) throws ModelException;
	
	/**
	 * Duration is a boxed Float given in seconds, going by the setter's parameter name, and a null
	 * result cannot be unboxed.
	 */
	public Float getDuration();
	
	public void setDuration(Float durationSecs) throws ModelException;
	
	public String getThumbnailFile();
	
	public boolean isThumbnailCached();
	
	public String getDeviceResFile();
	
	public boolean isDeviceResCached();
	
	public String getOriginalFile();
	
	public void setOriginalFile(String fileName) throws ModelException;
	
	public boolean isOriginalCached();
	
	public String getAltFile();
	
	public boolean isAltCached();

	public String getPtInterest();

	public Long getEncodedFacePt();
	
	public void setCaption(String caption) throws ModelException, ServerException;
}
