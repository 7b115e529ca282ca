package com.syverio.android.mobi.dao;

import com.syverio.android.mobi.domain.Firmware;

import java.util.Map;

/**
 * Interface to the firmware records.
 */
public interface IFirmwareDao extends IDao {

    /*=========================================================================*/

    /**
     * Returns a map of all the firmware saved in the database.
     *
     * @return a map of firmwares, where the key is the version <p>ID</p> of the firmware and the
     *         firmware object is the value; otherwise <code>null</code> if no information is
     *         available
     */
    public Map<String, Firmware> getFirmwares();

    /**
     * Returns an firmware object representing the passed <code>version</code>.
     *
     * @param versionId the version ID of the target firmware
     *
     * @return an firmware object representing the passed <code>version</code>; otherwise
     *         <code>null</code> if no such firmware information exists
     */
    public Firmware getFirmware(String versionId);

    /**
     * Inserts a firmware to the database or updates an existing firmware with the same
     * version.
     *
     * @param firmware the firmware object to insert or update
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean insertOrUpdate(Firmware firmware);

    /**
     * Deletes the firmware with the provided <code>versionId</code> from the database.
     *
     * @param versionId the version ID of the firmware
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean deleteFirmwareEntry(String versionId);

    /*=========================================================================*/

}

// EOF
