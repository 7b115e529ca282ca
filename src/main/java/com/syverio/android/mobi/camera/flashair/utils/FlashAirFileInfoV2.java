package com.syverio.android.mobi.camera.flashair.utils;

import java.util.Calendar;
import java.util.Scanner;

public class FlashAirFileInfoV2 extends FlashAirFileInfo {
		
	public static final String TAG = "FlashAirFileInfoV2";

    protected String _state;
    
    /**
     * The input may hold several "tag=content" lines, matched by tag prefix. Lines with no '=' or
     * no content are skipped, and only the text between the first and second '=' is kept.
     */
    public FlashAirFileInfoV2(String line, String directory) {
    	_dir = directory;
    	//Process lines of file description
    	Scanner scanner = new Scanner(line);
    	while(scanner.hasNextLine()) {
    		String curLine = scanner.nextLine().trim();
    		
    		//Split into tag and content
    		String[] lineParts = curLine.split("=");
    		if(lineParts.length < 2)
    			continue;
    		
    		if(lineParts[0].startsWith("file")) {
    			processFileLine(lineParts[1]);
    		}
    		else if (lineParts[0].startsWith("key")) {
    			// Key lines get the whole line, because subclasses split it on ',' and '='
    			// themselves.
    			processKeyLine(curLine);
    		}
    		else if (lineParts[0].startsWith("state")) {
    			processStateLine(lineParts[1]);
    		}
    	}
    	
    }
    
    protected void processFileLine(String line) {
    	String[] sub = line.split(",");
		// The fields are dir, name, size, attr, date, time. With fewer than six fields, the
		// defaults stay in place.
		if(sub.length >= 6) {
			try {
				_dir = sub[0];
				_filename = sub[1];
				// The size field is scaled by 1024, so a value of 2 is stored as 2048.
				_size = Long.parseLong(sub[2]) * 1024;
				_attr = Integer.parseInt(sub[3]);
				Long date = Long.parseLong(sub[4]);
				Long time = Long.parseLong(sub[5]);
				_cal = parseDate(date.intValue(), time.intValue());
			}
			catch(Exception e) {
				// On a parse error, fields assigned before the failing one keep their new values.
				e.printStackTrace();
			}
		}
		else {
			String exceptionMsg = "Missing file info (skipping): " + line;
		}
    }
    
    protected void processStateLine(String line) {
    	_state = line;
    }
    
    protected void processKeyLine(String line) {
    	;
    }
    
    /**
     * Parses the date and time from the api response into a Calendar instance
     * @param date packed date value
     * @param time packed time value
     * @return the parsed calendar
     */
    @Override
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

    	int year = ((date >>> 9) & 0x7F) + 1980;
    	int month = ((date >>> 5) & 0xF) - 1;
    	int day = (date) & 0x1F;

    	int hrs = (time >>> 11) & 0x1F;
    	int mins = (time >>> 5) & 0x3F;
    	int secs = (time & 0x1F) * 2;
    			
    	Calendar cal = Calendar.getInstance();
    	cal.set(year, month, day, hrs, mins, secs);
    	return cal;
    }
    
}
