/*
 * Describes one file entry reported by a FlashAir card: directory, name, size, attribute bits and
 * a timestamp. The two-argument constructor parses a comma-separated listing line from its right
 * end, reading time, date, attributes and size in turn. It then takes the filename from between
 * the comma after the directory and the size field, and decodes the packed date and time through
 * parseDate. Subclasses use the empty constructor and fill the same protected fields themselves.
 */
package com.syverio.android.mobi.camera.flashair.utils;

import android.text.format.DateFormat;

import java.util.Calendar;

public class FlashAirFileInfo {
	public static final int ATTR_MASK_READ_ONLY   = 0x01;
    public static final int ATTR_MASK_HIDDEN_FILE = 0x02;
    public static final int ATTR_MASK_SYSTEM_FILE = 0x04;
    public static final int ATTR_MASK_VOLUME      = 0x08;
    public static final int ATTR_MASK_DIRECTORY   = 0x10;
    public static final int ATTR_MASK_ARCHIVE     = 0x20;
    
    public static final String TAG = "FlashAirFileInfo";

    protected String _dir = "";
    protected String _filename = "Invalid";
    protected Long _size = 0L;
    protected Calendar _cal = Calendar.getInstance();
    protected int _attr;

    protected String _sig;
    
    /**
     * Empty constructor (used for subclassing purposes)
     */
    public FlashAirFileInfo() {
    	
    }
    
    /**
     * Processes a line from the WiFi flashAir request, i.e.
     * DIR=/,WOW3606.jpg,3853220,32,32748,18459,
     * OR
     * DIR=/DCIM/100_FUJI/,DSC00094.JPG,961,32,18590,40969,
     * OR
     * DIR=/,test_file,0,48,18385,20672,
     * file=/DCIM/100__TSB/IMG_0083.JPG,2,32,20260,45500,
     * 
     * @param line 
     */
    public FlashAirFileInfo(String line, String directory) {
    	//Process line of file description
    	int end = line.lastIndexOf(",");
    	// Fields are found from the right end, so only the last four need to be numeric, and the
    	// filename between them may itself contain commas.
    	int start = line.lastIndexOf(",", end-1);
    	int time = Integer.parseInt(line.substring(end+1).trim());
    	int date = Integer.parseInt(line.substring(start+1, end).trim());
    	end = start;
    	start = line.lastIndexOf(",", end-1);
    	_attr = Integer.parseInt(line.substring(start+1, end).trim());
    	end = start;
    	start = line.lastIndexOf(",", end-1);
    	String sz = line.substring(start+1, end);
    	_size = Long.parseLong(sz);
    	end = start;

    	int dirLength = directory.length();
    	if(directory.equals("/"))
    		dirLength = 0;
    		
    	// The search for the comma before the filename starts at the directory's length, which
    	// skips the directory prefix; for "/" it starts at 0.
    	start = line.indexOf(",", dirLength);
    	_filename = line.substring(start+1, end);
        _dir = directory;
        
    	_cal = parseDate(date, time);
    	
    	toString();
    }

    
    public String directory() {
        return _dir;
    }

    public String filename() {
        return _filename;
    }

    public int size() {
        return (_size != null) ? _size.intValue() : 0;
    }

    public Integer attributes() {
        return _attr;
    }

    public Calendar calendar() {
        return _cal;
    }
    
    public Calendar parseDate(int date, int time) {
    	/*
         Date:
         bits 15-9: year (1980 base)
         bits 8-5: month
         bits 4-0: day

         Time:
         bits 15-11: hour
         bits 10-5: minute
         bits 4-0: seconds / 2
         */

    	int year = ((date >> 9) & 0x7F) + 1980;
    	// Calendar months are zero-based, so a stored 4 becomes 3 (April). Example: date 18590
    	// gives year 36+1980=2016, month 4 and day 30.
    	int month = ((date >> 5) & 0xF) - 1;
    	int day = (date) & 0x1F;

    	int hrs = (time >> 11) & 0x1F;
    	int mins = (time >> 5) & 0x3F;
    	// Seconds are stored halved, so time 40969 gives 20 hours, 0 minutes and 9*2=18 seconds.
    	int secs = (time & 0x1F) * 2;
    			
    	Calendar cal = Calendar.getInstance();
    	cal.set(year, month, day, hrs, mins, secs);
    	return cal;
    }

    public boolean isDirectory() {
    	// Attribute 48 (0x30) has the directory bit set, while 32 (archive only) does not.
    	return (_attr & ATTR_MASK_DIRECTORY) > 0;
    }
    
    public String getSignature() {
    	return _sig;
    }
    
    public void setSignature(String sig) {
    	_sig = sig;
    }

	@Override
	public String toString() {
		return "DIR=" + _dir + " FILENAME=" + _filename + " SIZE=" + _size +
				" ATTRIBUTE=" + _attr  + " DATE="+ DateFormat.format("yyyy-MM-dd kk:mm:ss", _cal) ;
	}
}
