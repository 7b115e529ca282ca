package fi.bralanor.commons.utils;

//
// Class abstracting generic video information across multiple image, video and map providers
//

public class VideoInfo  {
	/**
	 * lat and lng are boxed types and stay null when the position is unknown.
	 */
	public Double lat;
	public Double lng;
	/**
	 * Defaults to 0, not null.
	 */
	public Double duration = Double.valueOf(0);
	public double framerate;
	public int    height;
	public int    width;
	public String resolution;
	public double bitrate;
	public boolean spherical;
	/**
	 * Free-form tag with no fixed format.
	 */
	public String tags; // generic tag - that can be used for anything
	public String category;
	public String data;
	public String date;
	public Long    dateTaken;
	public Long    dateAdded;
	public Integer miniThumbMagic;
	
	public VideoInfo() {}
	
	@Override
	public String toString()  {
		return "height="+height+" width="+width+" duration"+duration+" framerate"+framerate+
				"\n  dateTaken="+dateTaken+" bitrate="+bitrate+" spherical="+spherical+" date="+date;
	}
}
