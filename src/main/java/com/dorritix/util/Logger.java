/*
 * Forwards error, warning and info messages to android.util.Log under a tag fixed at construction,
 * with two static helpers that take the tag on each call instead. Debug and verbose calls log
 * nothing. Every method that takes a throwable of type T returns it unchanged, so logging and
 * throwing fit in one expression, as in throw logger.i("retry failed", ex).
 */
package com.dorritix.util;

import android.util.Log;

/**
 * Simple wrapper around the Android logging API
 */
public class Logger {

    
    private final String tag;
    
    public Logger(final String pTag) {
        
        tag = pTag;
    }
    
    /**
     * Takes the throwable before the message, the reverse of the instance e(msg, throwable) and of
     * the static i.
     */
    public static <T extends Throwable> T e(final String pTag, final T t, final String pMessage) {
        
        Log.e(pTag, pMessage, t);
        
        return t;
    }

    public static <T extends Throwable> T i(final String tag, final String message, final T t) {
        
        Log.i(tag, message, t);
        
        return t;
    }
    
    public void e(final String msg) {
        
        Log.e(tag, msg);
    }
    
    public void e(final String msg, final Throwable throwable) {
        
        Log.e(tag, msg, throwable);
    }
    
    public void w(final String msg) {
        
        Log.w(tag, msg);
    }
    
    public void w(final String msg, final Throwable throwable) {
        
        Log.w(tag, msg, throwable);
    }
    
    public void i(final String msg) {
        
        Log.i(tag, msg);
    }
    
    public <T extends Throwable> T i(final String msg, final T throwable) {
        
        Log.i(tag, msg, throwable);
        
        return throwable;
    }
    
    // Debug output is disabled.
    public void d(final String msg) {
    }
    
    /**
     * Logs nothing but still returns the throwable, so throw logger.d(msg, ex) keeps working.
     */
    public <T extends Throwable> T d(final String msg, final T throwable) {
        
        return throwable;
    }
    
    // Verbose output is disabled.
    public <T extends Throwable> T v(final String msg, final T throwable) {
        
        return throwable;
    }

    public boolean isLoggable(final int level) {
        
        return Log.isLoggable(tag, level);
    }
}
