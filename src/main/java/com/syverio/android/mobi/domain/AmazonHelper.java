/*
 * Holds only a log tag constant and an empty constructor.
 */
package com.syverio.android.mobi.domain;

public class AmazonHelper {
	public static final String TAG = "AmazonHelper";

	public AmazonHelper() {
	}
}
