package com.syverio.android.mobi.utils;

public class MimeType
{
    private static final String TAG = "MimeType";

    public char type;

    /**
     * Encode long inventory id and mime type into a single long that can be
     * used as a file ID
     * 
     * @param fileId
     * @param type
     * @return encoded long
     */
    public static long encodeFileId(long fileId, char type)
    {
        // The type sits in bits 62 and 63. fileId must fit in the lower bits and type must be 0 to
        // 3, or the OR mixes them. For example, fileId 5 with type 2 gives 0x8000000000000005.
        return (fileId | ((long) type << 62));
    }

    /**
     * Encode long inventory id and mime type into a single long that can be
     * used as a file ID
     * 
     * @param fileId
     * @param mimeType
     * @return encoded long
     */
    public static long encodeFileId(long fileId, MimeType mimeType)
    {
        return (fileId | ((long) mimeType.type << 62));
    }

    /**
     * Decode an encoded fileId and return the unencoded file ID and MediaType
     * 
     * @param fileId
     * @param mimeType Object to receive the MediaType
     * @return fileId
     */
    public static long decodeFileId(long fileId, MimeType mimeType)
    {
        // The unsigned shift keeps types 2 and 3 non-negative before the cast.
        mimeType.type = (char) (fileId >>> 62);
        // The mask keeps only bits 0 to 60, so only ids below 2^61 survive an encode and decode
        // round trip.
        return (fileId & 0x1FFFFFFFFFFFFFFFL);
    }

    /**
     * Decode an encoded fileId and return the decoded ID part
     * 
     * @param mediaFileId
     * @return unencoded fileId part
     */
    public static long decodeFileId(long mediaFileId)
    {
        return (mediaFileId & 0x1FFFFFFFFFFFFFFFL);
    }

    /**
     * Decode an encoded fileId and return the mime type part
     * 
     * @param fileId
     * @return encoded mime type
     */
    public static char decodeMimeType(long fileId)
    {
        return (char) (fileId >>> 62);
    }

}
