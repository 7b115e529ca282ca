/*
 * Holds a fixed version string in one public static field.
 */
package com.syverio.android.mobi;

public class SyveRioAndroidVer {
  public static String version = "1.0.1919 - 30.06.2011 15:59"; //$NON-NLS-1$
}
