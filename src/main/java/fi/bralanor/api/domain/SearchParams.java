/*
 * Holds search filters as nullable fields that callers set through the accessors. setFromJson
 * reads only the "q" text and the "edited" flag from JSON, and the other filters come from their
 * setters.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Search query parameters; every field is optional. */
public class SearchParams extends SyveRioApiResponse implements Serializable {

	/**
	 * These fields have package access, so classes in this package can read and set them without
	 * the accessors.
	 */
	String query;
	Boolean edited;
	Boolean raw;
	Boolean inTrash;
	Boolean hasGeo;
	Boolean fav;
	GeoInfo geo;
	List<Long> eventIds;
	List<Long> albumIds;
	List<Long> tagIds;
	String iso;
	String aperture;
	String shutterSpeed;
	String exposureMode;
	String camera;
	
	public String getQuery(){ return query;}
	public void setQuery(String query){ this.query=query;}
	
	public Boolean getEdited(){ return edited;}
	public void setEdited(Boolean edited){ this.edited=edited;}
	
	public Boolean getRaw(){ return raw;}
	public void setRaw(Boolean raw){ this.raw=raw;}
	
	public Boolean getInTrash(){ return inTrash;}
	public void setInTrash(Boolean inTrash){ this.inTrash=inTrash;}
	
	public Boolean getHasGeo(){ return hasGeo;}
	public void setHasGeo(Boolean hasGeo){ this.hasGeo=hasGeo;}

	public String getCamera(){ return camera;}
	public void setCamera(String camera){ this.camera=camera;}

	public String getAperture(){ return aperture;}
	public void setAperture(String aperture){ this.aperture=aperture;}

	public String getShutterSpeed(){ return shutterSpeed;}
	public void setShutterSpeed(String shutterSpeed){ this.shutterSpeed=shutterSpeed;}
	
	public String getIso(){ return iso;}
	public void setIso(String iso){ this.iso=iso;}
	
	public String getExposureMode(){ return exposureMode;}
	public void setExposureMode(String exposureMode){ this.exposureMode=exposureMode;}
	
	/**
	 * JSON errors are printed and swallowed here, so a JSONException never reaches the caller. A
	 * missing "q" skips both fields, while a missing "edited" keeps the new query and leaves
	 * edited unchanged.
	 */
	public void setFromJson(final JSONObject json) throws JSONException { 
	    try{
	      	setQuery(json.getString("q"));
	      	setEdited(json.getBoolean("edited"));
	    }
	    catch(JSONException e){
	    	e.printStackTrace();
	    	
	    }
	}

}
