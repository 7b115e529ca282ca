package com.syverio.android.mobi.dao;

/**
 * The table that stores the media (of the local device as well as the cloud).
 *
 */
public class MediaTbl implements IDBTbl {

    public static final String TAG                    = "MediaTbl";

	/* Calling upon the media files lookup table*/
	public static final String DEVICE_INFO_TABLE_NAME = "files_bin";

	/** The file identifier. */
	public static final String MEDIA_FILE_ID = "file_id";

	/** The signature of the record. */
	public static final String MEDIA_SIGNATURE = "signature";

	/*=========================================================================*/

	public MediaTbl() {}

	/*=========================================================================*/

	@Override
	public String getTableName() {
		// Names the files_bin table, despite the DEVICE_INFO_ prefix of the constant.
		return DEVICE_INFO_TABLE_NAME;
	}

	@Override
	public String getTableDefinition() {
		// No definition is returned. This class only supplies the table and column names.
		return null;
	}
}

// EOF
