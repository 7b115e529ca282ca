/*
 * Declares camera profile storage on top of the generic DAO contract. Profiles are read, set as
 * default or deleted either by numeric id or by a MAC and SSID pair.
 */
package com.syverio.android.mobi.dao;

import com.syverio.android.mobi.domain.CameraProfile;

import java.util.List;

public interface ICameraProfile extends IDao {
	public long insertOrUpdate(CameraProfile profileState) throws IllegalArgumentException;
	public List<CameraProfile> getProfiles(String mac);
	public CameraProfile getProfile(Integer profileId);
	public boolean setDefaultProfile(Integer profileId);
	public boolean deleteProfile(Integer profileId);
	public boolean deleteProfile(String mac, String ssid);
	public CameraProfile getProfile(String mac, String ssid);
}
