/*
 * Declares storage of CircProfile records keyed by a long profile identifier, with listings
 * filtered by account-type or service-type int arguments.
 */
package com.syverio.android.mobi.dao;

import com.syverio.android.mobi.domain.CircProfile;

import java.util.List;

public interface IProfilesDao extends IDao {

    public boolean addProfile(CircProfile profile);
    public boolean deleteProfile(long profileId);
    public CircProfile getProfile(long profileId);
    public List<CircProfile> getProfiles();
    /**
     * getProfiles is overloaded; the form without an argument takes no filter.
     */
    public List<CircProfile> getProfiles(int accountTypes);
    public List<CircProfile> getUserProfiles(int accountTypes);
    public List<CircProfile> getServiceProfiles(int serviceTypes);
    public List<CircProfile> getServiceOnlyProfiles(int serviceTypes);
    public boolean profileExists(long profileId);
}

// EOF
