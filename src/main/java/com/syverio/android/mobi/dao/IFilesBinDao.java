package com.syverio.android.mobi.dao;

/**
 * Interface to the file binary records.
 */
public interface IFilesBinDao extends IDao {

    /*=========================================================================*/

    /**
     * Inserts a file binary record to the database table.
     *
     * @param fileId the identifier of the file
     * @param signature the signature of the device
     * @param dateTaken the date the picture was taken
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean insert(long fileId, String signature, long dateTaken);

    /**
     * Deletes the file binary record from the database table represented by the file identifier.
     *
     * @param fileId the identifier of the file
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean delete(long fileId);

    /**
     * Deletes the file binary record from the database table represented by the signature.
     *
     * @param signature the signature of the device
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean delete(String signature);

    /*=========================================================================*/

}

// EOF
