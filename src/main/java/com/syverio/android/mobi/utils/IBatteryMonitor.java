/*
 * Battery monitor contract: set a minimum level, start or stop monitoring, and terminate.
 */
package com.syverio.android.mobi.utils;

public interface IBatteryMonitor {
  public void setMinimumBattery(int value);

  public void terminate();

  public void monitorBattery(boolean startMonitor);
}
