/*
 * Wraps the share URL that setFromJson reads from "share_url".
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUrl extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;
		
	private String shareUrl;

	
	public String getUrl(){ return shareUrl;}
	public void setUrl(String url){ this.shareUrl = url;}

	
	public void setFromJson(final JSONObject json) throws JSONException { 
	    try{
	    	// isNull is true both for an absent key and for JSON null, so in either case shareUrl
	    	// keeps its previous value instead of failing.
	    	if(!json.isNull("share_url")){
	      		setUrl(json.getString("share_url"));
	      	}
	    }
	    catch(JSONException e){
	      	throw e;
	    }
	}

}
