package com.syverio.android.mobi.utils;

import android.content.Context;

/**
 * Factory for generating a battery monitor that can be used to send IBatteryAlerts
 * 
 */
public interface IBatteryMonitorFactory {
	/**
	 * The monitor reports through the given alerter.
	 */
	public IBatteryMonitor create(Context context, IBatteryAlerts alerter);
}
