/*
 * Runs a long-lived Android service that owns a fixed set of background tasks, starts them in
 * stages, feeds them broadcast events and decides which task may work at a given time. onCreate
 * builds the task list. Each start command goes through handleStartup, which makes a post-events
 * thread and launches one StartupThread. That thread initializes the tasks, registers the
 * receivers, starts the tasks once storage is mounted and schedules a periodic event timer. Tasks
 * subscribe to intent actions through the ITaskCallbacks methods, and a separate looper thread
 * owns the GPS logger; onDestroy unregisters receivers, terminates the tasks and stops whichever
 * helper threads exist.
 */
package com.syverio.android.mobi.services;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.domain.GpsLogger;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SyveRioMediaService extends Service implements ITaskCallbacks { 

	public final static String TAG = "SyveRioMediaService";
	
	private static final int MEDIA_SERVICE_PRIORITY_MAX = 6;
	/**
	 * Codes carried in Message.obj and read by GpsServicer.handleMessage; GPS_TERM and GPS_STOP
	 * are handled alike there, and the looper quit for termination is posted separately by
	 * terminateGpsTask.
	 */
	private static final int GPS_INIT = 1;
	private static final int GPS_START = 2;
	private static final int GPS_STOP = 3;
	private static final int GPS_SETTINGS = 4;
	private static final int GPS_TERM = 42;

	public static final int SYVERIO_FIRMWARE_HOUR_INTERVAL = 360000;
	/**
	 * Base period of the periodic event timer in milliseconds; StartupThread adds a random offset
	 * of up to 2500 ms either way.
	 */
	public static final int SYVERIO_MEDIA_PERIODIC_EVENT_INTERVAL = 30000;
	
	/**
	 * Static, so it is shared by every instance in the process; Hashtable synchronizes each single
	 * put, get or remove, but not sequences of them.
	 */
	private static Hashtable<Long, ISyveRioTaskNotifications> sTaskNotifications = new Hashtable<Long, ISyveRioTaskNotifications>();
	/**
	 * Milliseconds StartupThread sleeps after starting the connectivity task and before it listens
	 * for app events; zero or a negative value skips the sleep.
	 */
	public static int startupDelay = 2000;
	/**
	 * Monitor that makes the startupTaskRunning check-and-set in handleStartup atomic.
	 */
	public static Object locker = new Object();
	/**
	 * Static, so it keeps its value across service instances; onCreate checks it together with
	 * taskList before replacing tasks.
	 */
	private volatile static boolean serviceStarted = false;

	/**
	 * Category that startServices and stopMediaServices use to choose which tasks to start or
	 * stop.
	 */
	public static enum TaskType {
		MEDIA, SYSTEM, CLOUD
	};
	
	/**
	 * Pairs a task with its priority, a char used as a small number that canWork compares, and its
	 * category.
	 */
	private static class TaskInfo{
		ISyveRioTask task;
		char priority;
		TaskType taskType;
		public TaskInfo(ISyveRioTask task, char priority, TaskType taskType) {
			this.task = task;
			this.priority = priority;
			this.taskType = taskType;
		}
	};
	
	/**
	 * Calculates the service timer poll interval in milliseconds,
	 * randomized by up to +/- 2.5 seconds.
	 */
	public static long calcPollTime(int timeInSecs) {
		// Example: timeInSecs = 60 gives 60000, and the offset lies in -2500..2500, so the result
		// falls between 57500 and 62500; the multiplication happens in int before widening to
		// long.
		long t = timeInSecs * 1000;
		// Math.random() is in [0,1), so shifting by 0.5 and scaling by 5000 gives [-2500,2500);
		// the int cast truncates toward zero.
		int randomTime = (int) ((Math.random() - .5) * 5000.0);
		t += randomTime;
		return t;
	}

	/**
	 * Replaces any callback already stored under the same id.
	 */
	public static void postTaskNotification(long id, ISyveRioTaskNotifications task) {
		sTaskNotifications.put(id, task);
	}
	
	public static void clearTaskNotification(long id) {
		sTaskNotifications.remove(id);
	}

	/**
	 * Returns null when no callback is stored for the id.
	 */
	public static ISyveRioTaskNotifications getTaskNotificationFor(long id) {
		return sTaskNotifications.get(id);
	}
	
	/**
	 * One subscription: the task wants intents whose action equals event; local records whether
	 * the action was registered through LocalBroadcastManager or system-wide.
	 */
	private static class EventRequest {
		ISyveRioTask	task;
		String	event;
		boolean local;
	}
	
	/**
	 * Application context
	 */
	private Context mContext;
	/**
	 * Built in onCreate; its order is the order in which tasks are initialized, started, stopped
	 * and scanned by canWork and workAvailable.
	 */
	private List<TaskInfo> taskList;
	/**
	 * Held separately because StartupThread starts it on its own, ahead of the other tasks.
	 */
	private ISyveRioTask connectivityTask;
	/**
	 * Held separately so screenTask can start or stop it as the app enters the foreground or the
	 * background.
	 */
	private ISyveRioTask serviceTask;
	/**
	 * Null until startGpsTask first runs; the GPS methods treat null as meaning no GPS thread
	 * exists yet.
	 */
	private volatile GpsServicer gpsHandler;
	private Looper mGpsLooper;
	private HandlerThread mGpsThread;
	/**
	 * Set in handleStartup and cleared in onDestroy; postEvents drops events while it is null.
	 */
	private Handler mPostEventsHandler;
	private HandlerThread mPostEventsThread;
	private Looper mPostEventsLooper;

	/**
	 * Filled by addEvent; loops over it are wrapped in synchronized(eventRequests) because the
	 * synchronized list guards only single calls.
	 */
	private List<EventRequest> eventRequests = Collections.synchronizedList(new ArrayList<EventRequest>());
	/**
	 * Actions currently in mReceiver's system-wide filter; the whole filter is rebuilt from this
	 * list each time an action is added.
	 */
	private List<String> systemEventList = new ArrayList<String>();
	/**
	 * Actions currently in mReceiver's local filter; rebuilt whole on each addition, like
	 * systemEventList.
	 */
	private List<String> localEventList = new ArrayList<String>();

	private Timer periodicTimerTask;
	private int periodicTimerInterval = SYVERIO_MEDIA_PERIODIC_EVENT_INTERVAL;
	/**
	 * Set by onDestroy; the TimerTask checks it after each run and cancels itself.
	 */
	private boolean terminatePeriodicTimer = false;
	
	/**
	 * True from startServices until stopServices or stopMediaServices; the receivers use it to
	 * skip repeated start or stop requests.
	 */
	private boolean mediaServicesStarted = false;

	/**
	 * Binding clients receive this binder and call getService to reach this instance directly,
	 * which works only within the same process.
	 */
	private final IBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		public SyveRioMediaService getService() {
			// Return this instance of SyveRioMediaService so clients can call public methods
			return SyveRioMediaService.this;
		}
	}


	/**
	 * When an event occurs it is captured by the appropriate action.
	 */
	private final BroadcastReceiver mediaMgrEvents = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "===> mediaMgrEvents onReceive(): " + action);
			
			// Foreground and background changes are debounced: any pending screenTask is dropped
			// and rescheduled, 3 s after entering the foreground and 120 s after entering the
			// background, so a quick switch back cancels the pending change.
			if(action.equals("com.syverio.android.mobi.events.MobiAppForeground")) {
				screenOn = true;
				screenHandler.removeCallbacks(screenTask);
				screenHandler.postDelayed(screenTask, 3000); 
				// The foreground and background intents are also passed on to any tasks subscribed
				// to them.
				postEvents(context, intent);
			} else if (action.equals("com.syverio.android.mobi.events.MobiAppBackground")) {
				screenOn = false;
				screenHandler.removeCallbacks(screenTask);
				screenHandler.postDelayed(screenTask, 120000); 
				postEvents(context, intent);
			}
			
			// Start and stop requests are checked apart from the foreground branch; a start is
			// skipped while StartupThread runs, because that thread calls startServices itself
			// once storage is mounted.
			if(action.equals("com.syverio.android.mobi.events.MobiMediaStartServices")) {
				if(!startupTaskRunning) {
					startServices();
				} else {
					Log.i(TAG, "Services already started");
				}
			} else if(action.equals("com.syverio.android.mobi.events.MobiMediaStopServices")) {
				if(mediaServicesStarted) {
					if (mPostEventsHandler != null) {
						// The stop is queued on the post-events thread, so it runs after the
						// events already posted there.
						mPostEventsHandler.post(new Runnable() { public void run() { stopMediaServices(); }});
					}
				} else {
					Log.i(TAG, "Services already stopped");
				}
			} else if(action.equals("com.syverio.android.mobi.events.MobiMediaStopAllServices")) {
				if(mediaServicesStarted) {
					// Stopping every task runs directly on the thread that delivers the broadcast.
					stopServices();
				} else {
					Log.i(TAG, "Services already stopped");
				}
			}
		}
	};
	
	/**
	 * Last foreground state reported by the app; read by screenTask and by tasks through
	 * isScreenOn.
	 */
	private volatile boolean screenOn = true;
	/**
	 * Created with the looper of the thread that constructs the service, so screenTask runs on
	 * that thread.
	 */
	private Handler screenHandler = new Handler();
	/**
	 * Starts serviceTask in the foreground and stops it in the background, acting only when the
	 * task's state differs.
	 */
	private Runnable screenTask = new Runnable() {
		public void run() {
			if(screenOn) {
				if(serviceTask != null && serviceTask.isStopped()) {
					Log.i(TAG, "Screen on, startup XMPP task");
					serviceTask.start();
				} else {
					Log.i(TAG, "Screen on, XMPP task already running");
				}
			} else {
				if(serviceTask != null && !serviceTask.isStopped()) {
					Log.i(TAG, "Screen off, stop XMPP task");
					serviceTask.stop();
				} else {
					Log.i(TAG, "Screen off, XMPP task already stopped");
				}
			}
		}
	};
	/*
	 * register this class to get notified about system events (eg. system-wide
	 * broadcast intents)
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String tag = "===> onReceive()! call postEvents() with action=" + intent.getAction();
			// Every action added through addSystemEvent or addLocalEvent arrives here and is
			// handed to the post-events thread.
			postEvents(context, intent);
		}
	};

	/*
	 * register this class to get notified about system SD Card events (eg.
	 * broadcast intents)
	 */
	private final BroadcastReceiver mediaEventsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Unlike postEvents, storage events go to matching tasks at once, on the receiving
			// thread.
			synchronized (eventRequests) {
				for (EventRequest req : eventRequests) {
					if (req.event.equals(action)) {
						String tag = "Send event (" + action + ") to " + req.task.getTaskName();
						req.task.processEvent(context, intent);
					}
				}
			}
			
			// Any storage event, an unmount included, starts the tasks when storage reports
			// mounted and the tasks are not already marked started.
			if(SyveRioAndroid.isSdcardMounted() && !mediaServicesStarted) {
				startServices();
			}
		}
	};

	//***************************************************
	// private methods
	//***************************************************
	private volatile Boolean startupTaskRunning = false;
	/**
	 * Runs the startup sequence off the main thread; handleStartup sets startupTaskRunning before
	 * starting it, and run clears the flag once the timer is scheduled.
	 */
	private class StartupThread extends Thread {
		@Override
		public void run() { 
			// Prepares a looper for this thread, so Handlers created during task initialization
			// have one to bind to.
			Looper.prepare();
			long start = SyveRioAndroidUtils.perfStart();
			// Each task is initialized with the application context before any receiver is
			// registered or any task is started.
			for(TaskInfo ti : taskList) {
				ti.task.initialize(mContext);
			}
			
			// filter for global system events
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
			// These two actions form mReceiver's first filter; a later addSystemEvent replaces it
			// with one built from systemEventList, which holds only the background-data action, so
			// scan results stay matched only if a task adds that action.
			intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	        registerReceiver(mReceiver, intentFilter);
	        
	        // register for sdcard mount events
			IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			mediaFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
			mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			mediaFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media intents carry a file URI, and a filter with no data scheme only matches
			// intents that carry no data.
			mediaFilter.addDataScheme("file");
	        registerReceiver(mediaEventsReceiver , mediaFilter);
	        
			// mobi media application events
			IntentFilter mediaServiceFilter = new IntentFilter("com.syverio.android.mobi.events.MobiMediaStartServices");
			mediaServiceFilter.addAction("com.syverio.android.mobi.events.MobiMediaStopServices");
			mediaServiceFilter.addAction("com.syverio.android.mobi.events.MobiMediaStopAllServices");
			mediaServiceFilter.addAction("com.syverio.android.mobi.events.MobiAppForeground");
			mediaServiceFilter.addAction("com.syverio.android.mobi.events.MobiAppBackground");

			// The connectivity task starts before the delay and before any other task, whatever
			// the storage state.
			connectivityTask.start();

			try {
				// An interrupt just ends the sleep early.
				if(startupDelay > 0) {
					Thread.sleep(startupDelay);
				}
			} catch (InterruptedException e) {
			}
			
			// App events are listened for only after the delay, so start, stop and foreground
			// requests sent before then are not received.
			registerLocalReceiver(mediaMgrEvents, mediaServiceFilter);
			
			// Recorded so a later addSystemEvent rebuild keeps this action in mReceiver's filter.
			synchronized(systemEventList) {
				systemEventList.add(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
			}

			// Without mounted storage, the tasks are started later by mediaEventsReceiver or by a
			// start request.
			if(SyveRioAndroid.isSdcardMounted())  {
				startServices();
			}
			
			// Cancels a timer left from an earlier startup before making a new one.
			if(periodicTimerTask != null) {
				Timer t = periodicTimerTask;
				periodicTimerTask = null;
				t.cancel();
			}
			
			periodicTimerTask = new Timer(); 
			// Random offset in [-2500, 2500) ms; with the 30000 ms default the period is between
			// 27500 and 32500 ms, fixed for this timer's life, and the first run comes after 100
			// ms.
			double mod = (Math.random() - .5) * 5000.0;
			String tag = "mod = "+mod;
			periodicTimerTask.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                	periodicTimer.run();
                	// The flag is checked after the run, so one more event can be posted after it
                	// is set.
                	if(terminatePeriodicTimer) {
                		cancel();
                	} 
                }
            }, 100, (long)(periodicTimerInterval + mod));
			// Cleared only here, at the end, so start requests and new startups are refused until
			// the timer is running.
			startupTaskRunning=false;
			long diff = SyveRioAndroidUtils.perfStop(start,"MediaStartupThread");
			Log.i(TAG, "Started " + diff + "ms");
		}
	};
	
	/**
	 * Count of periodic ticks, updated only on the Timer thread.
	 */
	private long events = 0;
	private Runnable periodicTimer = new Runnable() {
		@Override
		public void run() {
			Intent i = new Intent("com.syverio.android.mobi.events.MobiMediaPeriodicEvent");
			// Passes through postEvents like any other event, so only tasks subscribed to this
			// action see it.
			postEvents(getApplicationContext(), i);
			// run housekeeping every 720 periodic events
			events++;
			// With the 30 s default period, 720 ticks come to about six hours.
			if((events % 720L) == 0) {
				SyveRioAndroid app = (SyveRioAndroid)SyveRioAndroid.mContext;
				app.doHousekeeping();
			}
		}
	};

	/**
	 * Dispatch happens on the post-events thread, so tasks handle these events one at a time in
	 * posting order; the event is dropped if handleStartup has not made the handler yet or
	 * onDestroy has cleared it.
	 */
	private void postEvents(Context context, Intent intent) {
		if (mPostEventsHandler != null) {
			mPostEventsHandler.post(new Runnable() { 
				@Override
				public void run() {
					String action = intent.getAction();
					String tag = "postEvent: " + action;
					
					synchronized (eventRequests) {
						for (EventRequest req : eventRequests) {
							// Each matching subscription gets the intent, so a task subscribed
							// twice to one action receives it twice.
							if (req.event.equals(action)) {
								Long id = intent.getLongExtra("task_notifications", 0);
								req.task.processEvent(context, intent);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * A repeated action returns early without touching the receiver; otherwise mReceiver is
	 * unregistered locally and registered again with a filter holding every recorded local action.
	 */
	protected void addLocalEvent(String event) {
		synchronized (localEventList) {
			for(String e : localEventList) {
				if(e.equals(event)) {
					return;
				}
			}
			localEventList.add(event);
		}
		try {
			this.unregisterLocalReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
		} 
		IntentFilter intentFilter = new IntentFilter();
		synchronized (localEventList) {
			for(String e : localEventList) {
				intentFilter.addAction(e);
			}
		}
        registerLocalReceiver(mReceiver, intentFilter);
	}

	protected void addSystemEvent(String event) {
		synchronized (systemEventList) {
			for(String e : systemEventList) {
				if(e.equals(event)) {
					return;
				}
			}
			systemEventList.add(event);
		}
		try {
			// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
			// not registered, and that exception is ignored here.
			this.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
		} 
		// The new filter holds only the listed actions, replacing whatever filter mReceiver was
		// registered with before.
		IntentFilter intentFilter = new IntentFilter();
		synchronized (systemEventList) {
			for(String e : systemEventList) {
				intentFilter.addAction(e);
			}
		}
        registerReceiver(mReceiver, intentFilter);
	}
	
	
	//***************************************************
	// ITaskCallbacks methods
	//***************************************************
	@Override
	public void addEvent(ISyveRioTask task, String event, boolean local) {
		// The subscription is recorded even when its action is already registered, and it is added
		// before the receiver is updated, so an intent arriving right after registration finds it.
		EventRequest er = new EventRequest();
		er.task = task; er.event = event; er.local = local;
		synchronized (eventRequests) {
			eventRequests.add(er);
		}
		if(local) {
			addLocalEvent(event);
		} else {
			addSystemEvent(event);
		}
	}

	@Override
	public void removeEvent(ISyveRioTask task, String event) {
		// Only the subscription list changes; the action stays in mReceiver's filter, and
		// postEvents just finds no match for it.
		synchronized (eventRequests) {
			Iterator<EventRequest> itr = eventRequests.iterator();
			while (itr.hasNext()) {
				EventRequest er = itr.next();
				if (er.task == task && er.event.equals(event)) {
					itr.remove();
				}
			}
		}
	}

	@Override
	public void removeEvents(ISyveRioTask task) {
		// Drops every subscription of the task, compared by identity; the broadcast filters keep
		// their actions.
		synchronized (eventRequests) {
			Iterator<EventRequest> itr = eventRequests.iterator();
			while (itr.hasNext()) {
				EventRequest er = itr.next();
				if (er.task == task) {
					itr.remove();
				}
			}
		}
	}

	/**
	 * Forgets every recorded action and detaches mReceiver from system and local broadcasts;
	 * eventRequests is left as it is, so a later addEvent rebuilds a filter holding only the new
	 * action.
	 */
	public synchronized void unregisterAllEvents() {
		synchronized (systemEventList) {
			systemEventList.clear();
		}
		synchronized (localEventList) {
			localEventList.clear();
		}
		try {
			this.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
		} 
		try {
			this.unregisterLocalReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
		} 
	}

    public void registerLocalReceiver(BroadcastReceiver br, IntentFilter filter) {
    	// Local registrations reach only broadcasts sent within this process, and they need
    	// mContext, which onCreate sets.
    	LocalBroadcastManager.getInstance(mContext).registerReceiver(br, filter);
    }

    public void unregisterLocalReceiver(BroadcastReceiver br) {
    	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(br);
    }
 
	/**
	 * Which tasks start depends on app state, checked in this order: when expired, SYSTEM and
	 * CLOUD tasks; else when unregistered, only SYSTEM tasks; otherwise every task.
	 */
	public synchronized void startServices() {
		long start = SyveRioAndroidUtils.perfStart();
		// A repeat call calls start on the chosen tasks again, but the logs and the started
		// broadcast happen only when the flag was previously false.
		boolean prevStartedVal = mediaServicesStarted;
		mediaServicesStarted = true;
		boolean isExpired = SyveRioAndroid.isExpired();
		
		for(TaskInfo ti : taskList) {
			if(isExpired) {
				if(ti.taskType==TaskType.SYSTEM || ti.taskType==TaskType.CLOUD) {
					if(!prevStartedVal) Log.i(TAG, "Start task : " + ti.task.toString());
					ti.task.start();
				}
			} else if (SyveRioAndroid.unregistered) {
				if(ti.taskType==TaskType.SYSTEM) {
					if(!prevStartedVal) Log.i(TAG, "Start task : " + ti.task.toString());
					ti.task.start();
				}
			} else {
				if(!prevStartedVal) Log.i(TAG, "Start task : " + ti.task.toString());
				ti.task.start();
			}
			
		}
		if(!prevStartedVal) {
			Intent intent = new Intent("com.syverio.android.mobi.events.MobiMediaServiceStarted");
			LocalBroadcastManager.getInstance(SyveRioMediaService.this).sendBroadcast(intent);
		}
		long diff = SyveRioAndroidUtils.perfStop(start,"SyveRioMediaService startServices ");
		if(!prevStartedVal) {
			Log.i(TAG, "All media tasks started " + diff + "ms");
		} else {
			Log.i(TAG, "Verify all services started " + diff + "ms");
		}
	}

	/**
	 * Stops only MEDIA tasks yet clears mediaServicesStarted, so a later start request calls start
	 * on every selected task again and sends the started broadcast once more.
	 */
	public synchronized void stopMediaServices() {
		if(mediaServicesStarted) {
			for(TaskInfo ti : taskList) {
				if(ti.taskType == TaskType.MEDIA) {
					Log.i(TAG, "Stop task : " + ti.task.toString());
					ti.task.stop();
				}
			}
			mediaServicesStarted = false;
			
			Intent intent = new Intent("com.syverio.android.mobi.events.MobiMediaServiceStopped");
			LocalBroadcastManager.getInstance(SyveRioMediaService.this).sendBroadcast(intent);
			Log.i(TAG, "All media tasks stopped");
		}
	}
	
	/**
	 * Stops every task, whatever its type, in list order and sends no broadcast; it does nothing
	 * when tasks are already marked stopped.
	 */
	public void stopServices()  {
		if(mediaServicesStarted) {
			for(TaskInfo ti : taskList) {
				ti.task.stop();
			}
			mediaServicesStarted = false;
			Log.i(TAG, "All tasks stopped");
		}
	}
	
	public void terminateServices()  {
		// try graceful stop
		stopServices();
		
		// Terminate is called on each task even when none was running, because only the stop step
		// is guarded by mediaServicesStarted.
		for(TaskInfo ti : taskList) {
			ti.task.terminate();
		}
		Log.i(TAG, "All tasks terminated");
	}

	/** 
	 * Called when the service is being created. 
	 */ 
	@Override
	public void onCreate() {
		super.onCreate();
		
		// If the static flag says a service was running and this instance already holds tasks,
		// those tasks are terminated before the list is replaced.
		if(serviceStarted && taskList != null) {
			Log.i(TAG, "Media service previously running"); 
			for(TaskInfo ti : taskList) {
	        	Log.i(TAG, "task "+ti.task.getTaskName()+": state= "+ti.task.isStopped()+" working= "+ti.task.isWorking());
				ti.task.terminate();
			}
		}
		mediaServicesStarted = false;
		
		Log.i(TAG, "create media tasks");
		// Priorities: connectivity 10, sync 3, service events and card 2, uploader 1, camera sync
		// 0; in canWork a higher number blocks a lower one.
		taskList = new ArrayList<TaskInfo>();
		connectivityTask = new ConnectivityTask(this);
		taskList.add(new TaskInfo(new SyncTask(this),(char)3,TaskType.CLOUD));
		serviceTask = new ServiceEventsTask(this);
		taskList.add(new TaskInfo(serviceTask, (char)2, TaskType.MEDIA));
		taskList.add(new TaskInfo(new UploaderTask(this), (char)1, TaskType.MEDIA));
		taskList.add(new TaskInfo(new CardTask(this), (char)2, TaskType.SYSTEM));
		taskList.add(new TaskInfo(new AutoCameraSyncTask(this), (char)0, TaskType.SYSTEM));
		taskList.add(new TaskInfo(connectivityTask, (char)10, TaskType.SYSTEM));

		// Set after the tasks are built; registerLocalReceiver and the initialize calls in
		// StartupThread rely on it.
		mContext = getApplicationContext();
		// started without the UI (at boot), the app finishes its boot here once storage is granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			((SyveRioAndroid) getApplication()).finishBoot();
		}
	}

	public synchronized boolean terminateGpsTask() {
		// Returns false when no GPS thread has been made yet.
		if (gpsHandler == null) return false;

		Message msg = gpsHandler.obtainMessage();
		msg.obj = GPS_TERM;
		gpsHandler.sendMessage(msg);
		
		final Looper looper = mGpsLooper;
		// The quit is posted after the GPS_TERM message, so the logger is closed on the GPS thread
		// before its looper stops.
		gpsHandler.post(new Runnable() { public void run() { looper.quit(); } });
		
		return true;
	}
	
	public synchronized boolean stopGpsTask() {
		if (gpsHandler == null) return false;

		// The GPS thread keeps running after a stop, ready for the next GPS_START.
		Message msg = gpsHandler.obtainMessage();
		msg.obj = GPS_STOP;
		gpsHandler.sendMessage(msg);

		return true;
	}

	public synchronized boolean gpsSettingsChanged() {
		if (gpsHandler == null) return false;

		// Only changes the frequency of an existing logger; it never creates one.
		Message msg = gpsHandler.obtainMessage();
		msg.obj = GPS_SETTINGS;
		gpsHandler.sendMessage(msg);

		return true;
	}
	
	/**
	 * The first call makes the looper thread; later calls reuse it and stop the earlier logger
	 * first. arg2 carries the GPS enable setting, and GPS_START with
	 * arg2 == 0 creates no logger.
	 */
	public synchronized void startGpsTask(int startId) {
		if (gpsHandler == null) {
			mGpsThread = new HandlerThread("SyveRioLocService");
			mGpsThread.start();

			mGpsLooper = mGpsThread.getLooper();
			gpsHandler = new GpsServicer(mGpsLooper);
		} else {
			// The stop is queued ahead of the new start, so the old logger is closed before the
			// new one is made.
			stopGpsTask();
		}
		
		Message msg = gpsHandler.obtainMessage();
		msg.arg1 = startId;
		// The enable setting is read when the message is sent, not when it is handled.
		msg.arg2 = SyveRioAndroid.getGpsEnable() ? 1 : 0;
		msg.obj = GPS_START;
		gpsHandler.sendMessage(msg);
	}
	
	public synchronized void updateGeoEngine(boolean enable) {
		// Starts GPS only when no logger is published yet; the startId of 0 goes into arg1, which
		// GpsServicer never reads.
		if (enable) {
			if (SyveRioAndroid.getGpsLogger() == null) {
				startGpsTask(0);
			}
		} else {
			stopGpsTask();
		}
	}

	/**
	 * Runs on the GPS looper thread, so gpsLogger is created, changed and closed on that one
	 * thread, and the shared reference in SyveRioAndroid is published from here.
	 */
	private static class GpsServicer extends Handler {
		private GpsLogger gpsLogger;
		
		public GpsServicer(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Every message this class sends to the handler sets obj to one of the int codes; the
			// runnable posted by terminateGpsTask never reaches handleMessage.
			switch ((Integer)msg.obj) {
			case GPS_START:
				if (msg.arg2 != 0) {
					gpsLogger = new GpsLogger(SyveRioAndroid.mContext);

					// The interval is 600000 ms (10 min) in battery-save mode, else 120000 ms (2
					// min).
					gpsLogger.initialize(
							(SyveRioAndroid.geoBatterySave ? 600000 : 120000),
							SyveRioAndroid.geoTimeRange,
							SyveRioAndroid.minGpsDistance);

					SyveRioAndroid.setGpsLogger(gpsLogger);
				}
				break;
			case GPS_TERM:
			case GPS_STOP:
				// The shared reference is cleared before the logger is closed, so getGpsLogger
				// stops returning it first.
				SyveRioAndroid.setGpsLogger(null);
						
				if (gpsLogger != null) {
					gpsLogger.close();
					gpsLogger = null;
				}
				break;
			case GPS_SETTINGS:
				if (gpsLogger != null) {
					gpsLogger.setFrequency((SyveRioAndroid.geoBatterySave ?
							600000 :
							120000));
				}
				break;
			case GPS_INIT:
			default:
				;
			}
		}
	}	

	// starts this application's service, and thus, it's tasks
	private void handleStartup(Intent intent, int startId) {
		// With less than 1 MiB (1024 × 1024 bytes) free, that is a result of 0 or less, nothing
		// starts and serviceStarted keeps its value.
		if(SyveRioAndroidUtils.isStorageSpaceAvailable(1024 * 1024l) <= 0) {
			// too low on disk space to run
			return;
		}
		
		serviceStarted = true;

		// The post-events thread is made once and kept across start commands until onDestroy quits
		// it.
		if (mPostEventsThread == null) {
			mPostEventsThread = new HandlerThread("SyveRioLocService");
			mPostEventsThread.start();

			mPostEventsLooper = mPostEventsThread.getLooper();
			mPostEventsHandler = new Handler(mPostEventsLooper);
		}

		// Checked and set under locker so two start commands cannot launch two startup threads at
		// once.
		synchronized(locker) {
			if(startupTaskRunning) {
				Log.i(TAG, "Startup task running, returning");
				return;
			}
			startupTaskRunning = true;

			StartupThread thread = new StartupThread();
			// NORM_PRIORITY + 4 is 9, one below MAX_PRIORITY.
			thread.setPriority(Thread.NORM_PRIORITY + 4);
			thread.setName("MediaStartupTask");
			thread.setUncaughtExceptionHandler(SyveRioAndroid.genExceptionHandler);
			thread.start(); 
		}

		// Reached only when no startup thread was already running; if GPS is already active,
		// startGpsTask replaces the logger.
		if (SyveRioAndroid.getGpsEnable()) {
			startGpsTask(startId);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		Log.i(TAG, "Received start id " + startId + ": " + intent + ", flags=" + flags);
		
		handleStartup(intent, startId);
		
		// START_STICKY asks the system to recreate the service after it is killed; the restart can
		// deliver a null intent, which handleStartup never reads.
		return START_STICKY;
	} 

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public static boolean isMediaServiceStarted() {
		// Set in handleStartup after the storage check and cleared in onDestroy.
		return serviceStarted;
	}
	
	public boolean areMediaTasksRunning() {
		return mediaServicesStarted;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Receivers are removed before the tasks are terminated, so no new events reach tasks
		// while they shut down.
		unregisterAllEvents();
		
		if(periodicTimerTask != null) {
			periodicTimerTask.cancel();
			periodicTimerTask = null;
		}
		
		try {
			unregisterReceiver(mediaMgrEvents); 
		} catch(IllegalArgumentException e) {
			
		}	
		
		try {
			unregisterReceiver(mediaEventsReceiver);
		} catch(IllegalArgumentException e) {
			
		}	

		try {
			unregisterLocalReceiver(mediaMgrEvents); 
		} catch(IllegalArgumentException e) {
			
		}	
		
		terminatePeriodicTimer = true;
		terminateServices();
		terminateGpsTask();
		
		// The post-events thread is quit last; quit discards any events still queued on it.
		if (mPostEventsThread != null) {
			mPostEventsThread.quit();
			mPostEventsThread = null;
			mPostEventsHandler = null;
		}
		
		serviceStarted = false;
		Log.i(TAG, "SyveRioMediaService destroyed");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returns 0, the lowest priority, for a task not in the list; tasks are compared by identity.
	 */
	public char getPriority(ISyveRioTask t) {
		for(TaskInfo ti : taskList) {
			if(ti.task == t) {
				return ti.priority;
			}
		}
		return 0;
	}
	
	@Override
	public synchronized boolean canWork(ISyveRioTask caller) {
		String tag;
		for(TaskInfo ti : taskList) {
			if(ti.task != caller) {
				if(ti.task.isWorking()) {
					if(ti.priority > this.getPriority(caller)) {
						tag = caller.getTaskName()+" blocked by "+ti.task.getTaskName();
						return false;
					}
				}
			}
		}

		return true; 
	}

	// if another task has work
	@Override
	public synchronized boolean workAvailable(ISyveRioTask caller) {
		// The caller itself is skipped by identity, so when only the caller has work the result is
		// false.
		for(TaskInfo ti : taskList) {
			if(ti.task != caller) {
				if(ti.task.haveWork()) {
					return true;
				}
			}
		}
		return false; 
	}

	// if any task has work
	public boolean workAvailable() {
		// Returns true as soon as any task, scanned in list order, reports work.
		for(TaskInfo ti : taskList) {
			if(ti.task.haveWork()) {
				return true;
			}
		}
		return false; 
	}

	@Override
	public boolean isScreenOn() {
		// Reports the last foreground or background broadcast, not the display state; it is true
		// until the first background event arrives.
		return screenOn;
	}
}
