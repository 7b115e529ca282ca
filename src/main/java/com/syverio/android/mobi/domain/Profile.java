/*
 * Holds one user profile as returned through the API response base class, using plain getters and
 * setters with no validation. The profile fields are identity, display and media settings, and a
 * separate group of share fields describes a share set, its tags, description and per-entry
 * privacy values. Every setter stores exactly what it is given.
 */
package com.syverio.android.mobi.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.util.Map;

public class Profile extends SyveRioApiResponse {

    private int id;
    private String title;
    private String userName;
    private String profileImageSource;
    /**
     * Starts as an empty string, so getPrivacy returns a non-null value until setPrivacy is called
     * with null.
     */
    private String privacy = "";
    private int supportedMediaType;
    private boolean serviceProfile;
    private String shareSetName;
    private String shareSetLabel;
    private String shareTags;
    private String shareDesc;
    /**
     * Read and written through getSharePrivacy and setSharePrivacy; the setter keeps the caller's
     * map reference, so later changes to that map show through the getter.
     */
    private Map<String,Integer> sharePrivacyList;

    /**
     * The share accessors are final, so a subclass cannot override them, unlike the profile
     * accessors below.
     */
    public final void setShareSetName(String shareSetName) { this.shareSetName = shareSetName;}

    public final String getShareSetName() { return this.shareSetName; }

    public final void setShareSetLabel(String shareSetLabel) { this.shareSetLabel = shareSetLabel; }

    public final String getShareSetLabel() { return this.shareSetLabel;}

    public final void setShareTags(String shareTags) { this.shareTags = shareTags; }

    public final String getShareTags() { return this.shareTags;}

    public final void setShareDesc(String shareDesc) { this.shareDesc = shareDesc;}

    public final String getShareDesc() { return this.shareDesc;}

    public final void setSharePrivacy(Map<String,Integer> sharePrivacyList) { this.sharePrivacyList = sharePrivacyList;}

    public final Map<String,Integer> getSharePrivacy() { return this.sharePrivacyList;}


    public int getId() {
         return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getProfileImageSource() {
        return profileImageSource;
    }

    public void setProfileImageSource(String profileImageSource) {
        this.profileImageSource = profileImageSource;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public int getSupportedMediaType() {
        return supportedMediaType;
    }

    public void setSupportedMediaType(int supportedMediaType) {
        this.supportedMediaType = supportedMediaType;
    }
}
