/*
 * Holds an upload's file id, offset and max chunk size from an API response, which setFromJson
 * reads from "id", "offset" and "max_chunk_size".
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadStatus extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Long file_id;
	private Long offset;
	private Long max_chunk_size;
	
	
	public Long getFileId(){ return file_id;}
	public void setFileId(Long fileId){ this.file_id=fileId;}
	
	public Long getOffset(){ return offset;}
	public void setOffset(Long offset){ this.offset=offset;}
	
	public Long getMaxChunkSize(){ return max_chunk_size;}
	public void setMaxChunkSize(Long maxChunkSize){ this.max_chunk_size=maxChunkSize;}
	
	
	/**
	 * The three keys are read in order. If a later key fails, the earlier fields stay updated and
	 * the JSONException goes to the caller.
	 */
	public void setFromJson(final JSONObject json) throws JSONException { 
	    try{
	    	setFileId(json.getLong("id"));
	    	setOffset(json.getLong("offset"));
	    	setMaxChunkSize(json.getLong("max_chunk_size"));
	    }
	    catch(JSONException e){
	      throw e;
	    }
	}
	
}
