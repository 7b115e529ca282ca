package com.syverio.android.mobi.utils;

public interface IGpsCallbacks {
  /**
   * provider uses GPS.translateProvider codes. alt and acc are 0 when the location lacks them.
   */
  public void gpsError(int error);
  //returns true when the location was accepted and updates can stop
  public boolean locationUpdate(long fix, double lat, double lng, double alt, double acc, int provider);
}
