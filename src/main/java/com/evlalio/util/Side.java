/*
 * Four sides, declared left, top, right, bottom, so their ordinals run 0 to 3.
 */
package com.evlalio.util;

public enum Side {
    LEFT, TOP, RIGHT, BOTTOM
}
