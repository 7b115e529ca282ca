/*
 * Holds an array of PentaxDir entries with package-level access.
 */
package com.syverio.android.mobi.camera.pentax;

public class PentaxPhotoList {
  PentaxDir [] dirs;
}
