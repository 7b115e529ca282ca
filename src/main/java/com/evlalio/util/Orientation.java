/*
 * Two layout directions: VERTICAL and HORIZONTAL.
 */
package com.evlalio.util;

public enum Orientation {
    VERTICAL, HORIZONTAL
}
