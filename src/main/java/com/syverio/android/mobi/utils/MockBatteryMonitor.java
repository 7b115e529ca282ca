package com.syverio.android.mobi.utils;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Handler;

/**
 * This is a mock BatteryMonitor object. It triggers the same callbacks
 * as the real monitor, driven by simulated battery state changes.
 */
public class MockBatteryMonitor extends BatteryMonitor implements IBatteryMonitor
{
    public static final String TAG = "BatteryMonitor";
    
    private int         status = BatteryManager.BATTERY_STATUS_CHARGING;
    private int         level = 50;
    private int         health = BatteryManager.BATTERY_HEALTH_OVERHEAT;
    /**
     * new Handler() binds to the constructing thread's Looper, so construct on a thread that has
     * one. Events run on that thread.
     */
    private Handler     fakeEventHandler = new Handler();

    /**
     * Instantiate a new mock battery monitor. Requires an appropriate
     * callback implementation to receive alerts.
     * @param context any Android context to allow it to access services
     * @param callbacks notify a state interface on every event
     */
    public MockBatteryMonitor(Context context, IBatteryAlerts callbacks)
    {
        super(context, callbacks);
    }

    /**
     * Start monitoring the battery and check every few seconds. Send fake
     * events so we can test our logic.
     * @param enable true to start, or false to stop
     */
    public void monitorBattery(boolean enable)
    {
        if (enable) {
            // Each enable call posts another chain. removeCallbacks drops every pending post of
            // the task.
            fakeEventHandler.postDelayed(fakeEventTask, 15000L);
        } else {
            fakeEventHandler.removeCallbacks(fakeEventTask);
        }
    }
    
    /**
     * Stop monitoring the battery and notify the callbacks
     */
    public void terminate()
    {
        monitorBattery(false);
        if (alertCallbacks != null) {
            alertCallbacks.terminating();
        }
    }

    /**
     * Events start 15 s after enabling and repeat every 15 s. Levels go 50, 40, 30, 20, 10, then
     * alternate 20 and 10, and status flips each time the level drops below 10. The first three
     * events report overheat, and later events report good health.
     */
    private Runnable fakeEventTask = new Runnable() {
        public void run()
        {
            processEvent(level, 100, status, health);

            level -= 10;

            if (level < 10) {
                level = 20;

                // Toggle status each cycle to test in 
                // both charging/discharging states
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    status = BatteryManager.BATTERY_STATUS_DISCHARGING;
                } else {
                    status = BatteryManager.BATTERY_STATUS_CHARGING;
                }
            }

            if (level < 30) {
                health = BatteryManager.BATTERY_HEALTH_GOOD;
            }

            // loop again in a bit
            fakeEventHandler.postDelayed(fakeEventTask, 15000L);
        }
    };
}
