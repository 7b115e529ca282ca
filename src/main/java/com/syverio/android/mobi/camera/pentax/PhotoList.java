/*
 * Wraps a caller-supplied PentaxDir array, storing the reference without copying it.
 */
package com.syverio.android.mobi.camera.pentax;

public class PhotoList {
  PentaxDir [] photoDirs;

  public PhotoList(PentaxDir [] photoDirs) {
    this.photoDirs = photoDirs;
  }
}
