/*
 * Pairs a long lock value with an owner string, with no behavior.
 */
package com.syverio.android.mobi.utils;

public class ComponentLock {
    long lock;
    String owner;
}
