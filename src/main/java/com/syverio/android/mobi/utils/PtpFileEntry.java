/*
 * Plain record for one file listed over PTP, holding its handle, name, date text and size.
 */
package com.syverio.android.mobi.utils;

public class PtpFileEntry {
    public int handle;
    public String filename, date;
    public long size;
}
