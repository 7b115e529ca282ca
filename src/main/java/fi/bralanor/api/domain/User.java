/*
 * Holds a user's account data from an API response. setFromJson requires "id", "email" and "name".
 * It reads "language" and "plus_expiration_date" only when they are present, and turns the
 * expiration text into epoch seconds stored in premium_expires.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;
		
	private Long id;
	private String name;
	private String lang;
	private Long premium_expires;
	private String email;


	public Long getId(){ return id;}
	public void setId(Long id){ this.id = id;}
	
	public String getName(){ return name;}
	public void setName(String name){ this.name = name;}
	
	public String getLanguage(){ return lang;}
	public void setLanguage(String lang){ this.lang = lang;}
	
	public Long getPremiumExpires(){ return premium_expires;}
	public void setPremiumExpires(Long premiumExpires){ this.premium_expires = premiumExpires;}

	public void setEmail(String email){ this.email = email;}
	public String getEmail(){ return email;}


	public void setFromJson(final JSONObject json) throws JSONException { 
	    try{
	      	setId(json.getLong("id"));
	      	setEmail(json.getString("email"));
	      	setName(json.getString("name"));
	      	// An absent optional key leaves language or premiumExpires at its previous value,
	      	// which is null for a new object.
	      	if(json.has("language"))
	      		setLanguage(json.getString("language"));
	      	if(json.has("plus_expiration_date")){
	      		String timestr = json.getString("plus_expiration_date");
	      		if(timestr != null  && !timestr.equals("null")){ // an empty date may arrive as the string "null"
		      		try{
	      				// The text must end with a numeric offset such as +0000. getTime gives
	      				// milliseconds, so 5000 ms is stored as 5 seconds.
	      				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	      				Long timestamp = formatter.parse(timestr).getTime();
	      				setPremiumExpires(timestamp/1000);
	      			}catch (ParseException pe) {
	      				pe.printStackTrace();
	      			}
	      		}
	      	}
			
	    }
	    catch(JSONException e){
	      	throw e;
	    }
	}
	
}
