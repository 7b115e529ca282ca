package com.syverio.android.mobi.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

/** BatteryMonitor
 *    Monitor the battery for the purpose of notifying the user when recharging might be neccesary
 */
public class BatteryMonitor implements IBatteryMonitor
{
	protected int minBatteryLevel = 20;
	protected boolean goodBatteryState = true;
	
	private Context context;
	
	//Last reported battery status and health
	protected int lastStatus = -1;
	protected int lastHealth = -1;
	
	protected boolean charging = false;
	
	public static final String TAG = "BatteryMonitor";
    
    public static boolean _present = false;
    public static int _plugged = 0;

	
	//rather than users of the object directly registering for notifications/callbacks the objects
	//that wish to be alerted, we will register an alertCallbacks object that will handle that for us
	IBatteryAlerts alertCallbacks;
	
	//We only care about battery changed
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The keys match the BatteryManager extras. A value of -1 marks a missing extra and
			// causes the event to be dropped below.
			int level = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
			int status = intent.getIntExtra("status", -1);
			int health = intent.getIntExtra("health", -1);
			int plugged = intent.getIntExtra("plugged", 0);
			boolean present = intent.getBooleanExtra("present", false);
			
			// Level and health are evaluated only while running on a present battery. Otherwise
			// the device is reported as normal at 100 and charging.
			if(plugged <= 0 && present)
			{
				if(level ==-1||scale==-1||status==-1||health==-1)
				{
					Log.i(TAG, "Invalid battery info");
					return;
				}
				
				processEvent(level, scale, status, health);
			}
			else
			{
				//Log only when the plugged/present info has changed
				if(plugged > 0 && present && (plugged!=_plugged || present!=_present)){
					Log.i(TAG, "Charging");
					_plugged = plugged;
					_present = present;
					
				}
				
				//Callback to tell them its now recharging and fine
				if(alertCallbacks != null)
					alertCallbacks.batteryStatusNormal(100, true);
			}
		}
	};


	public BatteryMonitor(Context context, IBatteryAlerts alertCallbacks)
	{
		this.context = context;
		this.alertCallbacks = alertCallbacks;
	}

	@Override
	public void setMinimumBattery(int minLevel)
	{
		this.minBatteryLevel = minLevel;
	}

	protected void processEvent(int level, int scale, int status, int health)
	{
		//Map level to a percentage of scale
		if(level >= 0 && scale > 0)
			level = (level*100)/scale;

		String str = String.format("level=%d, scale=%d, status=%d, health=%d", level, scale, status, health);

		

		boolean batteryLow = false;

		//Anything less than our minBatteryLevel is considered a problem
		batteryLow = (level < minBatteryLevel);

		//Without callbacks there is nobody to alert
		if(alertCallbacks != null)
		{
			switch(health)
			{
			// Overheat or failure sends a hot alert and marks the state bad. That bad state then
			// turns the status alert below into a low alert.
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				//Intentional flow through
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				goodBatteryState = false;
				alertCallbacks.batteryStatusHot(level, false);
				break;
				
			case BatteryManager.BATTERY_HEALTH_GOOD:
				//Intentional flow through
			default:
				goodBatteryState = true;
				break;
			}

			switch(status)
			{
			// Not-charging and unknown statuses keep whatever value charging had from the last
			// event.
			case BatteryManager.BATTERY_STATUS_CHARGING:
				charging = true;
				//Intentional flow through
			case BatteryManager.BATTERY_STATUS_FULL:
				// While charging or full, a low level alone does not raise a low alert; only bad
				// health does.
				if(!goodBatteryState)
					alertCallbacks.batteryStatusLow(level, true);
				else
					alertCallbacks.batteryStatusNormal(level, true);
				break;

			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				charging = false;
				//Intentional flow through
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				//Intentional flow through
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
				//Intentional flow through
			default:
				if(batteryLow || !goodBatteryState)
					alertCallbacks.batteryStatusLow(level, charging);
				else
					alertCallbacks.batteryStatusNormal(level, charging);

				break;
			}

			lastStatus = status;
			lastHealth = health;
			
		}

		
	}

	@Override
	public void monitorBattery(boolean enable)
	{
		if(enable)
		{
			IntentFilter batfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state
			// right after registration.
			context.registerReceiver(mReceiver, batfilter);
		}
		else
		{
			// unregisterReceiver throws IllegalArgumentException if the receiver is not
			// registered. Disabling, and therefore terminate, must follow an enable.
			context.unregisterReceiver(mReceiver);
		}
	}
	
	@Override
	public void terminate()
	{
		monitorBattery(false);
		if(alertCallbacks != null)
			alertCallbacks.terminating();
	}


}
