/*
 * Holds a user id and a pubsub token from an API response. setFromJson reads "user_id" and then
 * "pubsub_token". If reading the token fails, the new user id is already set and the JSONException
 * passes to the caller.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PubsubToken extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;
		
	private Long user_id;
	private String pubsub_token;

	public Long getUserId(){ return user_id;}
	public void setUserId(Long userId){ this.user_id = userId;}
	
	public String getPubsubToken(){ return pubsub_token;}
	public void setPubsubToken(String pubsubToken){ this.pubsub_token = pubsubToken;}
	
	public void setFromJson(final JSONObject json) throws JSONException { 
	    try{
	      	setUserId(json.getLong("user_id"));
	      	setPubsubToken(json.getString("pubsub_token"));
	    }
	    catch(JSONException e){
	      	throw e;
	    }
	}
}
