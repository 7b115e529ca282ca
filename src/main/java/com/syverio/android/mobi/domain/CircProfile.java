/*
 * Holds one profile's id, type codes and display names on top of the service fields inherited from
 * CircService. Setting service details goes through the inherited setJsonDetails, and reading them
 * returns the inherited serviceDetails field.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;

import fi.bralanor.api.json.JsonSyveRioService;

import java.util.ArrayList;
import java.util.List;

public class CircProfile extends CircService {
    public static final String TAG = "CircProfile";

    /**
     * The two groups share values: PROFILE_TYPE_SERVICE equals PROFILE_TYPE_FACEBOOK and
     * PROFILE_TYPE_USER equals PROFILE_TYPE_YOUTUBE, so a bare number cannot tell which group it
     * came from.
     */
    public static final int PROFILE_TYPE_OTHER = 0;
    public static final int PROFILE_TYPE_SERVICE = 1;
    public static final int PROFILE_TYPE_USER = 2;
    public static final int PROFILE_TYPE_FACEBOOK = 1;
    public static final int PROFILE_TYPE_YOUTUBE = 2;
    public static final int PROFILE_TYPE_TWITTER = 3;
    public static final int PROFILE_TYPE_MIXI = 4;

    public long id;
    public int profileType;
    public int mediaType;

    public int serviceType;
    /**
     * Hides CircService.name, so CircService.toString prints the inherited field, not this one.
     */
    public String name;
    public String title;

    public CircProfile() {
    }

    public boolean setServiceDetails(final String _jsonString) {
        return setJsonDetails(_jsonString);
    }

    public String getServiceDetails() {
        return this.serviceDetails;
    }

    public static synchronized List<CircProfile> getProfiles(final JsonSyveRioService _service) {
        List<CircProfile> response = new ArrayList<CircProfile>();

        return response;
    }

    public static synchronized void updateDao(final Context _context, final List<CircProfile> _servicelist,
                                              final List<CircProfile> http) {
    }

}
