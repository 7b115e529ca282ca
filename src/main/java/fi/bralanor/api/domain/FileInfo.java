/*
 * Describes one file from an API response: its id, its name, its capture time in epoch seconds and
 * its pixel size. setFromJson fills the id and name, turns the date text into seconds, and hands
 * the nested "size" object to FileSize, whose values the width and height accessors read and
 * write.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfo extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Long fileId;
	private String name;
	private Long dateTimeTaken;
	private Integer width;
	private Integer height;
	private Long sizeInBytes;
	
	private FileSize imageSize= new FileSize();
	
	public Long getSizeInBytes(){ return sizeInBytes;}
	public void setSizeInBytes(Long sizeInBytes){ this.sizeInBytes=sizeInBytes;}

	public Long getFileId(){ return fileId;}
	public void setFileId(Long fileId){ this.fileId=fileId;}
	
	public String getName(){ return name;}
	public void setName(String name){ this.name=name;}
	
	public Long getDateTimeTaken(){ return dateTimeTaken;}
	public void setDateTimeTaken(Long dateTimeTaken){ this.dateTimeTaken=dateTimeTaken;}
	
	/**
	 * Width and height live in the nested imageSize object, which is created along with the
	 * instance; the null check makes the getter return 0 instead of failing.
	 */
	public Integer getWidth(){ return imageSize == null ? Integer.valueOf(0):imageSize.getWidth();}
	public void setWidth(Integer width){ this.imageSize.setWidth(width);}
	public Integer getHeight(){ return imageSize == null ? Integer.valueOf(0):imageSize.getHeight();}
	public void setHeight(Integer height){ this.imageSize.setHeight(height);}
	
	
	public void setFromJson(final JSONObject json) throws JSONException { 
	    try{
	    	setFileId(json.getLong("id"));
	    	setName(json.getString("name"));
	    	String timeStr = json.getString("date_time_taken");
	    	if(timeStr != null){
				try{
					 // The pattern needs a numeric offset such as +0000 after the seconds. getTime
					 // gives milliseconds, so the division stores seconds: for example, 100000 ms
					 // becomes 100.
					 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		             Long timestamp = formatter.parse(timeStr).getTime();
					 setDateTimeTaken(timestamp/1000);
				}catch (ParseException pe) {
		            pe.printStackTrace();
				}
	    	}
	    	imageSize.setFromJson(json.getJSONObject("size"));
	    }
	    catch(JSONException e){
	      throw e;
	    }
	}

	
	public static class FileSize implements Serializable{
		private static final long serialVersionUID = 1L;
		
		private Integer width;
		private Integer height;
		
		public Integer getWidth(){ return width;}
		public void setWidth(Integer width){ this.width=width;}
		
		public Integer getHeight(){ return height;}
		public void setHeight(Integer height){ this.height=height;}
		
		public void setFromJson(final JSONObject json) throws JSONException { 
		    try{
		    	setWidth(json.getInt("width"));
		    	setHeight(json.getInt("height"));
		    }
		    catch(JSONException e){
		      throw e;
		    }
		}
	
	}
}
