/*
 * Parses and builds a 512-byte tar header laid out as name 100, mode, uid and gid 8 each, size and
 * mtime 12, chksum 8, typeflag 1, linkname 100, magic and version 8, uname and gname 32, devmajor
 * and devminor 8, prefix 131, atime and ctime 12. Parsing reads each field as NUL-ended text and
 * decodes numbers as octal, wrapping any failure in IllegalArgumentException. getBytes writes the
 * fields back with a fixed magic and computes the checksum itself. A parsed header leaves typeflag
 * and version at 0.
 */
package fi.bralanor.commons;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyveRioTarHeader
{
    /**
     * Template of 32 NULs that uname and gname overwrite from the start, padding each to its field
     * width.
     */
    private static final String NULL_STRING_32 = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";
    private static final String SEPARATOR = "\0";
    private static final Logger logger = LoggerFactory.getLogger(SyveRioTarHeader.class);

    private String name;
    private int mode;
    private int uid;
    private int gid;
    private long size;
    private long mtime;
    private int chksum;
    private byte typeflag;
    private String linkname;
    private String magic;
    private int version;
    private String uname;
    private String gname;
    private long devmajor;
    private long devminor;
    private String prefix;
    private long atime;
    private long ctime;

    public SyveRioTarHeader()
    {

    }

    /**
     * Throws IllegalArgumentException through parseBytes when the bytes are short or malformed.
     */
    public SyveRioTarHeader(byte[] headerBytes)
    {
    	parseBytes(headerBytes);
    }

    private void parseBytes(byte[] bytes) throws IllegalArgumentException
    {
        int readCounter = 0;

        // 512 - 24 = 488 is where the last field, ctime, starts, so shorter input cannot reach it.
        if (bytes.length - readCounter < 512 - 24)
        {
            logger.error("Not enough bytes for tar header: " + (bytes.length - readCounter));
            throw new IllegalArgumentException();
        }

        try
        {
            // ISO-8859-1 maps each byte to exactly one char, so indexOf positions in this string
            // equal byte offsets.
            String bytesAsString = new String(bytes, StandardCharsets.ISO_8859_1);

            // get name
            name = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR));
            // Each field ends at the first NUL at or after its start. readCounter then jumps by
            // the fixed width wherever that NUL fell. If no NUL follows, indexOf gives -1 and the
            // negative length throws, which is rethrown as IllegalArgumentException.
            readCounter += 100;

            String intField;
            intField = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            readCounter += 8;
            // trim removes space padding, so "000644 " gives 420. Unlike the fields below, an
            // empty mode is not defaulted to 0 and fails parsing.
            mode = Integer.parseInt(intField.trim(), 8);

            intField = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            readCounter += 8;
            uid = intField.equals("") ? 0 : Integer.parseInt(intField.trim(), 8);

            intField = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            readCounter += 8;
            gid = intField.equals("") ? 0 : Integer.parseInt(intField.trim(), 8);

            intField = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            readCounter += 12;
            size = intField.equals("") ? 0 : Long.parseLong(intField.trim(), 8);

            intField = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            readCounter += 12;
            mtime = intField.equals("") ? 0 : Long.parseLong(intField.trim(), 8);

            intField = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            readCounter += 8;
            chksum = intField.equals("") ? 0 : Integer.parseInt(intField.trim(), 8);

            // typeflag byte is skipped, not parsed
            readCounter++;
            typeflag = 0;

            linkname = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            readCounter += 100;

            magic = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            // The magic text runs up to its NUL, so "ustar  \0" reads as "ustar  " across both
            // magic and version.
            readCounter += 6 + 2;
            version = 0;

            uname = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            readCounter += 32;

            gname = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            readCounter += 32;

            intField = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            readCounter += 8;
            devmajor = intField.equals("") ? 0 : Long.parseLong(intField.trim(), 8);

            intField = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            readCounter += 8;
            devminor = intField.equals("") ? 0 : Long.parseLong(intField.trim(), 8);

            prefix = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            // After this 131-byte prefix, atime starts at 476 and ctime at 488.
            readCounter += 131;

            intField = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            readCounter += 12;
            atime = intField.equals("") ? 0 : Long.parseLong(intField.trim(), 8);

            intField = new String(bytes, readCounter, bytesAsString.indexOf(SEPARATOR, readCounter) - readCounter);
            // ctime is the last field, so readCounter is not advanced.
            ctime = intField.equals("") ? 0 : Long.parseLong(intField.trim(), 8);

        } catch (NumberFormatException ex)
        {
            // Both number and index failures reach callers only as IllegalArgumentException.
            logger.error("parseBytes NumberFormatException", ex);
            throw new IllegalArgumentException(ex);
        } catch (StringIndexOutOfBoundsException ex)
        {
            logger.error("parseBytes StringIndexOutOfBoundsException", ex);
            throw new IllegalArgumentException(ex);
        }
    }

    public byte[] getBytes()
    {
        byte[] tarBytes = null;

        StringBuilder _name = new StringBuilder(name != null ? name : "");
        // setLength(99) cuts longer names or pads with NULs, and the appended NUL makes exactly
        // 100 bytes.
        _name.setLength(99);
        _name.append("\0");

        StringBuilder _linkname = new StringBuilder(linkname != null ? linkname : "");
        _linkname.setLength(99);
        _linkname.append("\0");

        StringBuilder _prefix = new StringBuilder(prefix != null ? prefix : "");
        // 130 plus the NUL gives the 131-byte prefix field.
        _prefix.setLength(130);
        _prefix.append("\0");

        int _chksum = 0;
        // "%07o\0" gives 8 bytes and "%011o\0" gives 12, with eight spaces holding the checksum
        // field at 148. The fixed magic and version "ustar  \0" is written in place of the magic
        // field. Twelve NULs take the header from 500 to 512 bytes. Each value must fit its width,
        // or later offsets shift. uname and gname are used without a null check.
        try
        {
            // Build header with blank checksum field, then calculate checksum
            tarBytes = (_name.toString() + String.format("%07o\0", mode) + String.format("%07o\0", uid) + String.format("%07o\0", gid) + String.format("%011o\0", size) + String.format("%011o\0", mtime) + "        "
                    + String.format("%c", typeflag) + _linkname.toString() + "ustar  \0" + new StringBuilder(NULL_STRING_32).replace(0, uname.length(), uname).toString() + new StringBuilder(NULL_STRING_32).replace(0,
                    gname.length(), gname).toString() + String.format("%07o\0", devmajor) + String.format("%07o\0", devminor) + _prefix.toString() + String.format("%011o\0", atime) + String.format("%011o\0", ctime)
                    + "\0\0\0\0\0\0\0\0\0\0\0\0").getBytes(SyveRioCommonsConstants.SYVERIO_CARD_RECEIVER_ENCODING);

            for (int i = 0; i < tarBytes.length; i++)
            {
                // Java bytes are signed, so characters at or above 0x80 add negative values.
                _chksum += tarBytes[i];
            }

            // Writes six octal digits, NUL and space over offsets 148 to 155: a sum of 4660 gives
            // "011064\0 ".
            tarBytes = new StringBuilder(new String(tarBytes, SyveRioCommonsConstants.SYVERIO_CARD_RECEIVER_ENCODING)).replace(148, 156, String.format("%06o\0 ", _chksum)).toString().getBytes(
                    SyveRioCommonsConstants.SYVERIO_CARD_RECEIVER_ENCODING);
        } catch (UnsupportedEncodingException ex)
        {
            logger.error("getBytes UnsupportedEncodingException", ex);
            // Callers get null if the encoding lookup fails.
            tarBytes = null;
        }

        return tarBytes;
    }

    public void debugPrint()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("name=" + name + "\tmode=" + mode + "\tuid=" + uid + "\tgid=" + gid + "\r\nsize=" + size + "\tmtime=" + mtime + "\tchksum=" + chksum + "\ttypeflag=" + typeflag + "\r\nlinkname=" + linkname + "\r\nmagic="
                    + magic + "\tuname=" + uname + "\tgname=" + gname + "\tdevmajor=" + devmajor + "\tdevminor=" + devminor + "\r\nprefix=" + prefix + "\r\natime=" + atime + "\tctime=" + ctime + "\t");
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public int getUid()
    {
        return uid;
    }

    public void setUid(int uid)
    {
        this.uid = uid;
    }

    public int getGid()
    {
        return gid;
    }

    public void setGid(int gid)
    {
        this.gid = gid;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public long getMtime()
    {
        return mtime;
    }

    public void setMtime(long mtime)
    {
        this.mtime = mtime;
    }

    public int getChksum()
    {
        return chksum;
    }

    /**
     * getBytes computes its own checksum and ignores this value.
     */
    public void setChksum(int chksum)
    {
        this.chksum = chksum;
    }

    public byte getTypeflag()
    {
        return typeflag;
    }

    /**
     * getBytes writes this byte with %c at offset 156; parsing never reads it.
     */
    public void setTypeflag(byte typeflag)
    {
        this.typeflag = typeflag;
    }

    public String getLinkname()
    {
        return linkname;
    }

    public void setLinkname(String linkname)
    {
        this.linkname = linkname;
    }

    public String getMagic()
    {
        return magic;
    }

    /**
     * getBytes always writes a fixed magic and ignores this field.
     */
    public void setMagic(String magic)
    {
        this.magic = magic;
    }

    public int getVersion()
    {
        return version;
    }

    /**
     * Never written by getBytes and always 0 after parsing.
     */
    public void setVersion(int version)
    {
        this.version = version;
    }

    public String getUname()
    {
        return uname;
    }

    public void setUname(String uname)
    {
        this.uname = uname;
    }

    public String getGname()
    {
        return gname;
    }

    public void setGname(String gname)
    {
        this.gname = gname;
    }

    public long getDevmajor()
    {
        return devmajor;
    }

    public void setDevmajor(long devmajor)
    {
        this.devmajor = devmajor;
    }

    public long getDevminor()
    {
        return devminor;
    }

    public void setDevminor(long devminor)
    {
        this.devminor = devminor;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public long getAtime()
    {
        return atime;
    }

    public void setAtime(long atime)
    {
        this.atime = atime;
    }

    public long getCtime()
    {
        return ctime;
    }

    public void setCtime(long ctime)
    {
        this.ctime = ctime;
    }
}
