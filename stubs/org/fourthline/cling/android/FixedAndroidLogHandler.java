// Stand-in for Cling's FixedAndroidLogHandler: passes java.util.logging records to the Android log.
package org.fourthline.cling.android;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class FixedAndroidLogHandler extends Handler {
    @Override
    public void publish(LogRecord record) {
        int priority = record.getLevel().intValue() >= Level.SEVERE.intValue() ? Log.ERROR
                : record.getLevel().intValue() >= Level.WARNING.intValue() ? Log.WARN : Log.DEBUG;
        // Raw message, fixed tag; Cling's handler formats the record and tags it by logger name.
        Log.println(priority, "cling", String.valueOf(record.getMessage()));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
