/*
 * Wraps a share id string from an API response. setFromJson copies "share_id", and a missing key
 * throws JSONException to the caller and leaves the stored id unchanged.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareId extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;
		
	private String share_id;

	
	public String getShareId(){ return share_id;}
	public void setShareId(String shareId){ this.share_id = shareId;}

	
	public void setFromJson(final JSONObject json) throws JSONException { 
	    try{
	      	setShareId(json.getString("share_id"));
	    }
	    catch(JSONException e){
	      	throw e;
	    }
	}
}
