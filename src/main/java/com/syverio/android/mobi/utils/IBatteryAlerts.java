/*
 * Alerts sent with the USB power flag: normal or low carry a charge level, hot carries a
 * temperature, plus a termination notice.
 */
package com.syverio.android.mobi.utils;

public interface IBatteryAlerts {
  
  public void batteryStatusNormal(int level, boolean usbPower);

  public void batteryStatusLow(int level, boolean usbPower);

  public void batteryStatusHot(int temperature, boolean usbPower);

  public void terminating();
}
