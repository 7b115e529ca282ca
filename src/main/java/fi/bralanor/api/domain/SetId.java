/*
 * Wraps a set id from an API response. setFromJson reads "set_id" as a long, and a missing or
 * non-numeric value throws JSONException and leaves the id unchanged.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SetId extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;
		
	private long set_id;

	
	public long getSetId(){ return set_id;}
	public void setSetId(long setId){ this.set_id = setId;}

	
	public void setFromJson(final JSONObject json) throws JSONException { 
	    try{
	      	setSetId(json.getLong("set_id"));
	    }
	    catch(JSONException e){
	      	throw e;
	    }
	}	
}
