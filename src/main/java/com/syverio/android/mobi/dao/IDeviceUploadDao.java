package com.syverio.android.mobi.dao;

import fi.bralanor.card.SyveRioCardUpload;

import java.util.Map;

/**
 * Interface to the device upload records.
 */
public interface IDeviceUploadDao extends IDao {

    /*=========================================================================*/
    /**
     * Returns the upload record matching the passed signature.
     *
     * @param signature the signature of the device
     *
     * @return the upload record matching the passed signature; otherwise
     *         <code>null</code> if no record exists
     */
    public SyveRioCardUpload getUpload(String signature);

    /**
     * Returns the collection of uploads.
     *
     * @return the collection of uploads
     */
    public Map<String, SyveRioCardUpload> getUploads();

    /**
     * Adds the passed upload to the database.
     *
     * @param upload the upload information
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean addUpload(SyveRioCardUpload upload);

    /**
     * Updates an existing upload information based on the signature.
     *
     * @param upload the upload information
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean updateUpload(SyveRioCardUpload upload);

    /**
     * Modifies (not necessarily updating) the information of the upload based on the provided
     * parameters.
     * <p>
     * Note: used to avoid updating the <code>lastUploadDate</code> field when the caller is just
     * updating the seal status.
     *
     * @param upload the upload information
     * @param update the key/value pair that indicates what needs to be updated
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean updateUpload(SyveRioCardUpload upload, Map<String, Object> update);

    /**
     * Removes the upload from the database.
     *
     * @param signature the signature of the card upload to delete
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean deleteUpload(String signature);

    /*=========================================================================*/

}

// EOF
