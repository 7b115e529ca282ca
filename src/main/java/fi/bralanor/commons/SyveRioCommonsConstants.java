/*
 * Shared constants: a 256 * 1024 = 262144 byte signature length, the ISO-8859-1 encoding that
 * SyveRioTarHeader uses for header bytes, a SHA1 algorithm name and an event log extension.
 */
package fi.bralanor.commons;

public final class SyveRioCommonsConstants
{
    public static final int SIGNATURE_LENGTH = 256 * 1024;

    public static final String SYVERIO_CARD_RECEIVER_ENCODING = "ISO-8859-1";

    public static final String SYVERIO_DIGEST_CALCULATION_ALGORITHM = "SHA1";

    // postfix for eventlog files
    public static final String EVENT_LOG_FILE_EXTENSION = ".log";

}
