/*
 * Wraps the publish URL from an API response. setFromJson copies the "publish_url" key, and a
 * missing key throws JSONException to the caller and leaves the field unchanged.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishUrl extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;
		
	private String publish_url;

	
	public String getPublishUrl(){ return publish_url;}
	public void setPublishUrl(String publishUrl){ this.publish_url = publishUrl;}

	
	public void setFromJson(final JSONObject json) throws JSONException { 
	    try{
	      	setPublishUrl(json.getString("publish_url"));
	    }
	    catch(JSONException e){
	      	throw e;
	    }
	}

}
