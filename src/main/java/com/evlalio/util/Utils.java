package com.evlalio.util;

public class Utils {
    /** v limited to the range min..max. */
    public static int clamp(int min, int max, int v) {
        return v < min ? min : (v > max ? max : v);
    }
}
