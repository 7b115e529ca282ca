/*
 * Declares storage of sets keyed by a long set identifier. Insert and update accept either the API
 * type CloudSet or the local SetInfo, and reads return SetInfo objects, lists or Cursors. Paged
 * reads take a minimum set identifier and a page size.
 */
package com.syverio.android.mobi.dao;

import android.database.Cursor;

import com.syverio.android.mobi.domain.SetInfo;

import fi.bralanor.api.domain.CloudSet;

import java.util.List;

public interface ISetsDao extends IDao {

    /*=========================================================================*/

    public Cursor getFilteredSetsCursor(List<Integer> profiles, int filter);
    /**
     * Returns a long rather than a boolean, unlike the other checks declared here.
     */
    public long containsSet(long setId);
	public boolean insert(CloudSet set);
	public boolean mark(long setId);
	public SetInfo getSet(long setId);
	public boolean update(CloudSet set);
	public boolean delete(long setId);
	public String getSetDescription(long setId);
	public boolean setSetDescription(long id, String description);
	public List<SetInfo> getSets(long profileId);
	public List<SetInfo> getSets(long profileId, long minSetId, int page_size);
	public Cursor getSetsCursor(List<Integer> profiles, int filter);
	public Cursor getSetsCursor(long profileId, long minSetId, int page_size);
    public Cursor getSetCursor(long profileId);
    public boolean insert(SetInfo set);
    public boolean update(SetInfo set);
	/**
	 * Unlike insert, which returns a boolean, this returns a long.
	 */
	public long addNewSet(SetInfo set);
	public SetInfo getSetByTag(String tag);
	public List<SetInfo> getSetsByType(long type);
    public String getAttr(long setId);
    public Long getFavoriteSet();

    /*=========================================================================*/

}

// EOF
