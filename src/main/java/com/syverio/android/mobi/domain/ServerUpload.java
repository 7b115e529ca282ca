/*
 * Holds one server upload entry, adding to the base Upload its row and server ids, an alternate
 * file path, share settings, a profile, dates, a byte count, a status and the last error. Apart
 * from the constructor defaults, accessors only store and return values. The static helper maps
 * two special profile ids to localized labels.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;

import com.syverio.android.mobi.R;

public class ServerUpload extends Upload {
    /**
     * rowId and serverId stay at -1 until set; dates and bytes sent default to 0.
     */
    private long rowId = -1;
    private String payload;
    private long serverId = -1;
    private String altFilePath;
    
    private String shareSetName;
    private String shareTags;
    private String shareDesc;
    private int sharePrivacy;
    private int sharePhotoSize;
    
    private long profileId;
    private long dateModified = 0;
    private long dateTaken = 0;
    private int bytesSent = 0;
    private int status;
    private int lastError;
    
    /**
     * A new entry starts with profile -1, marked incomplete and with status 0; share settings and
     * lastError keep Java defaults.
     */
    public ServerUpload() {
        setProfileId(-1);
        setComplete(false);
        status = 0;
    }
    
    /**
     * Adds payload, altFilePath and shareSetName to the base text, with no separators between the
     * labelled parts.
     */
    public String toString() {
        String dstr = super.toString();
        dstr += "- Server Upload -"+
                	"payload:"+payload +
                	"altFilePath:"+altFilePath + 
                	"shareSetName:"+shareSetName;
        return dstr;
    }
    
    public final void setRowId(long rowId_){
    	rowId = rowId_;
    }
    public final long getRowId(){
    	return rowId;
    }
    
    public final void setServerId(long serverId_) {
    	serverId = serverId_;
    }
    public final long getServerId() {
    	return serverId;
    }
    
    public final void setAltFilePath(String path) {
    	altFilePath = path;
    }
    public final String getAltFilePath() {
		return altFilePath;
	}
    public final void setShareSetName(String path) {
    	shareSetName = path;
    }
    public final String getShareSetName() {
		return shareSetName;
	}

    public final void setShareTags(String tags)  {
    	shareTags = tags;
    }
    public final String getShareTags(){
    	return shareTags;
    }
    
    public final void setShareDesc(String desc) {
    	shareDesc = desc;
    }
    public final String getShareDesc() {
		return shareDesc;
	}

    public final void setSharePrivacy(int privacy) {
    	sharePrivacy = privacy;
    }
    public final int getSharePrivacy() {
		return sharePrivacy;
	}
    
    public final void setSharePhotoSize(int photoSize) {
    	sharePhotoSize = photoSize;
    }
    public final int getSharePhotoSize() {
		return sharePhotoSize;
	}
    
    public  long getProfileId() {
        return profileId;
    }
    public  void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public  long getDateModified() {
        return dateModified;
    }
    public  void  setDateModified(long dMod) {
        dateModified = dMod;
    }

    public  long getDateTaken() {
        return dateTaken;
    }
    public  void  setDateTaken(long dTaken) {
        dateTaken = dTaken;
    }
    
    public  int getBytesSent() {
        return bytesSent;
    }
    public  void  setBytesSent(int bSent) {
        bytesSent = bSent;
    }
    public  int getStatus() {
        return status;
    }
    public  void  setStatus(int stts) {
        status = stts;
    }
    public String getPayload() {
        return payload;
    }
    public void setPayload(String payload_) {
        payload = payload_;
    }

    public final void setLastError(int error) {
    	lastError = error;
    }
    public final int getLastError() {
		return lastError;
	}
    
   /**
    * The id is narrowed to int before matching, so only its low 32 bits count: 4294967293 becomes
    * -3. Id -3 gives the syverioView string, -2 the yourDesktop string, and any other id returns
    * null.
    */
   public static String getSpecialProfileName(Context context, long profileid) {
    	String profileName = null;
    	switch((int)profileid) {
	    	case -3:
	        	profileName = context.getString(R.string.syverioView);
	        	break;
	    	case -2:
	        	profileName = context.getString(R.string.yourDesktop);
	        	break;
	    	default:
	        	break;	   
    	}
        return profileName;
    }   
}
