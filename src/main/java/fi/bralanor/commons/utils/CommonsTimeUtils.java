/*
 * Static helpers for epoch-millisecond times. getBeginningOfDay truncates an instant to GMT
 * midnight and returns seconds. The other two shift a value between GMT and the default time zone
 * by that zone's offset.
 */
package fi.bralanor.commons.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CommonsTimeUtils {

    /**
     * Clears the hour, minute, second and millisecond fields in GMT, then returns seconds rather
     * than milliseconds. 90,061,000 ms (one day plus 1h 1m 1s) gives 86,400.
     */
    public static long getBeginningOfDay(long timeInMillis) {
        SimpleDateFormat dfGMT = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z");    
        dfGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        Calendar fancy = Calendar.getInstance();
        fancy.setTimeZone(TimeZone.getTimeZone("GMT"));
        fancy.setTimeInMillis(timeInMillis);
        dfGMT.format(fancy.getTime());
        fancy.setTimeInMillis(timeInMillis);        
        fancy.set(Calendar.HOUR_OF_DAY, 0);
        fancy.set(Calendar.MINUTE, 0);
        fancy.set(Calendar.SECOND, 0);
        fancy.set(Calendar.MILLISECOND, 0);
        dfGMT.format(fancy.getTime());
        return fancy.getTimeInMillis()/1000;
    }
    
    /**
     * Shifts a GMT instant by the default zone's offset at that instant, which already includes
     * DST savings while daylight time applies.
     */
    public static long convertGMTToLocalTime(long timeInMillis) {
        TimeZone tz = TimeZone.getDefault();
        timeInMillis +=  tz.getOffset(timeInMillis);
        return timeInMillis;
    }    
    
    /**
     * Subtracts the default zone's offset, looked up at the given value itself. That value is the
     * local time, treated as an instant.
     */
    public static long convertLocalToGMT(long timeInMillis) {
        TimeZone tz = TimeZone.getDefault();
        timeInMillis -= tz.getOffset(timeInMillis);
        return timeInMillis;
    }
}
