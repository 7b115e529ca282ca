/*
 * Describes an online service returned by the API, extending SyveRioApiResponse with an id,
 * display texts, a logo URL, a web-auth URL and flag, account-creation and password-recovery URLs,
 * and a supported media type. Every field is read and written only through plain accessors, with
 * no checks or conversions.
 */
package com.syverio.android.mobi.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

public class Service extends SyveRioApiResponse {
    /**
     * Until set, the ints read 0, the strings read null and webAuthSupported reads false.
     */
    private int id;
    private String onlineServiceName;
    private String description;
    private String instructions;
    private String logoUrl;
    private String webAuthUrl;
    private boolean webAuthSupported;
    private String createAccountUrl;
    private String forgotPasswordUrl;
    private int supportedMediaType;

    // getters and setters
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOnlineServiceName() {
        return onlineServiceName;
    }

    public void setOnlineServiceName(String onlineServiceName) {
        this.onlineServiceName = onlineServiceName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getWebAuthUrl() {
        return webAuthUrl;
    }

    public void setWebAuthUrl(String webAuthUrl) {
        this.webAuthUrl = webAuthUrl;
    }

    /**
     * The boolean's getter uses a get prefix rather than is, so callers must use
     * getWebAuthSupported.
     */
    public boolean getWebAuthSupported() {
        return webAuthSupported;
    }

    public void setWebAuthSupported(boolean webAuthSupported) {
        this.webAuthSupported = webAuthSupported;
    }

    public String getCreateAccountUrl() {
        return createAccountUrl;
    }

    public void setCreateAccountUrl(String createAccountUrl) {
        this.createAccountUrl = createAccountUrl;
    }

    public String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    public void setForgotPasswordUrl(String forgotPasswordUrl) {
        this.forgotPasswordUrl = forgotPasswordUrl;
    }

    public int getSupportedMediaType() {
        return supportedMediaType;
    }

    public void setSupportedMediaType(int supportedMediaType) {
        this.supportedMediaType = supportedMediaType;
    }
}
