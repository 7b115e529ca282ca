package com.syverio.android.mobi.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import org.json.JSONException;
import org.json.JSONObject;

// Implements the Service Event Handler 
//
// Subscribes to the user's Pusher channel and requests a resync
//  whenever the server sends an event on it.
//
public class ServiceEventsTask implements ISyveRioTask {

	private Context 			context;
	private LocalBroadcastManager localBroadcast;
	
	private XmppThread          xmppThread;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs this task. That thread must have a looper.
	 */
	private Handler				xmppThreadHandler = new Handler();
	/**
	 * 5 - 4 = 1, the lowest thread priority.
	 */
	private int 				threadPriority = Thread.NORM_PRIORITY-4;
	private boolean				guiRunning = true; //assume it is running, as we would be running
	
	public boolean		initialized = false;
	
	public final static String TASK_NAME = "ServiceEventsTask";
	public final static String TAG = "ServiceEventsTask";
	
	//Static so we only start one, no matter how many times the service is stopped.
	/*package*/static boolean	serviceStarted = false;
	
	private ITaskCallbacks  taskCallbacks;
	
	/**
	 * Set by the connection listener and cleared by setStopped and terminate. The loop reconnects
	 * whenever this is false and the thread is not stopped.
	 */
	boolean connected = false;
	//Constructor
	public ServiceEventsTask(ITaskCallbacks cb){
		this.taskCallbacks = cb;
	}
	
	@Override
	public String getTaskName(){return TASK_NAME;}
	
	//*************************************************************************
	//* Init / Start / Stop / Stopped Methods
	//*************************************************************************	
	
	//Called only once when the service starts.
	//Returns true if it wants to handle requests
	@Override
	public boolean initialize(Context context) {
		initialized = true;		
		this.context = context;					//Save our service context for later
		//Note: Do not subscribe for events if external caller needs data quickly

		//Get LocalBroadcast so can talk to UI/App
		localBroadcast = LocalBroadcastManager.getInstance(context);
		
		return true;
	}
	
	//Called when started
	Handler startupHandler = new Handler(); //delays the thread startup
	private synchronized void startThread() {
		// The thread is created 15 s (15000 ms) after start. Calling this twice posts two
		// runnables, and the second finds the thread already there and only unstops it.
		startupHandler.postDelayed( new Runnable() {
			@Override
			public void run() {
				
				// Locks the task so thread creation cannot interleave with the synchronized
				// stop().
				synchronized(ServiceEventsTask.this){
					ServiceEventsTask.this.context.getApplicationContext();
					
					//if thread not running - start it, otherwise unstop it.
					if (xmppThread == null) {
						xmppThread = new XmppThread();
						xmppThread.setPriority(threadPriority);
						xmppThread.setName("SyveRioNotifications");
						xmppThread.setUncaughtExceptionHandler(genExceptionHandler);
						xmppThread.start();
					} else {
						xmppThread.setStopped(false);
					}
				}
			}
		}, 15000 );
	}	
	
	@Override
	public void start()
	{
		Log.i(TAG,"starting");
		
		//start thread to connect with server and listen for notifications from it
		startThread();
		
		//On first create add our listeners
		if(!serviceStarted){
			// Registration is guarded by the static flag, so a second instance started before
			// stop() adds no listeners.
			taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiServerStatus", true);
			taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiAppForeground", true);
			taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiAppBackground", true);

			serviceStarted = true;
		}
	}
	
	@Override
	synchronized public void stop()
	{
		//Drop any delayed thread startup that has not run yet
		startupHandler.removeCallbacksAndMessages(null);
		
		//Shutdown our Thread
		if(xmppThread!=null){
			// Order matters: disconnect and mark stopped, set the exit flag, then notify under the
			// thread's monitor so its wait returns and the loop sees terminate.
			xmppThread.setStopped(true);
			xmppThread.terminate(true);
			synchronized(xmppThread){
				try{xmppThread.notify();}catch(Exception e){}
			}
			xmppThread = null;
		}		

		//No longer listening to changes
		taskCallbacks.removeEvents(this);	

		
		//No longer running
		serviceStarted = false;	
	}
	
	//Called when sevice is shutting down
	@Override
	public void terminate() {
		//Kill the xmppThread. We don't need it anymore.
		//Just in case
		if(xmppThread!=null){
			// Unlike stop(), this leaves the event registrations and the static started flag
			// untouched.
			xmppThread.terminate(true);
			synchronized(xmppThread){
				try{xmppThread.notify();}catch(Exception e){}
			}			
			xmppThread = null;
		}
		
		//No longer initialized
		initialized = false;
	}
	
	//Returns true if service is stopped
	@Override
	public boolean isStopped()
	{
		// Reads the static flag, so it reflects the last start() or stop() on any instance.
		return !serviceStarted;
	}	
	
	//Returns true if we are doing useful work
	@Override
	public boolean isWorking()
	{
		return false; //unless doing work . . . we are not working.
	}		
	
	//Returns true if we have work to do
	@Override
	public boolean haveWork(){
		return false;
	}
	
	//True if are actually doing useful work (vs. just wanting to)
	@Override
	public boolean doWork() {
		//There is no work for us to do. We are only handling events.
		return false;
	}
	
	//Do one work item, generally called by doWorkThread
	@Override
	public boolean doOneWorkItem(){
		//There is no work for us to do. We are only handling events.
		return false; 
	}
	
	@Override
	public int getStatus() {
		return this.isWorking()?1:0;
	}	
	
	@Override
	public void setPriority(int priority){
		//We don't have any work to do, so ignore priority. But maybe should track anyway
		//just so can know if "stuck" and restart (would need a loop)
	}
	
	
	//*************************************************************************
	//* Our Thread
	//*************************************************************************
	
	//Our thread
	class XmppThread extends Thread {
		Pusher pusher;
		
		boolean stopped = false;
		/**
		 * Stopping disconnects and clears connected. Unstopping only clears the flag; the
		 * reconnect happens on the loop's next pass, so callers notify afterwards.
		 */
		public void setStopped(boolean stopped){
			if(stopped){
				if(pusher!=null){
					pusher.disconnect();
				}
				connected = false;	
			}
			
			this.stopped = stopped;
		}
		
		public boolean isStopped(){
			return stopped;
		}
		
		boolean terminate = false;	
		/**
		 * Keeps the Pusher object. The no-argument terminate() below drops it and is what the loop
		 * runs on exit.
		 */
		public void terminate(boolean terminate) { 
			this.terminate = terminate;
			if(pusher!=null){
				pusher.disconnect();
			}
			connected = false;
		}
		
		public void terminate() {
			Log.i(TAG, "Terminate Pusher");
			if(pusher!=null){
				pusher.disconnect();
				pusher = null;
			}
		}
		
		ConnectionEventListener connListener = new ConnectionEventListener() {
			@Override
			public void onConnectionStateChange(ConnectionStateChange change) {
				Log.i(TAG, "State changed to " + change.getCurrentState() +
					" from " + change.getPreviousState());
			    switch(change.getCurrentState())
			    {
			    case CONNECTED:
			        connected = true;
			        //on first connection force a sync
			        if(change.getPreviousState()!=ConnectionState.CONNECTED){
			        	Intent broadIntent = new Intent("com.syverio.android.mobi.events.MobiServiceEvent");			        	
			        	localBroadcast.sendBroadcastSync ( broadIntent );	        		
		        		askForResync();	        	
					}
			        break;
			    case DISCONNECTED:
			        connected = false;
			        break;
				case CONNECTING:
					break;
				case DISCONNECTING:					
					break;
				default:
					break;
			    }
			}	
			
			@Override
			public void onError(String message, String code, Exception e) {
				Log.i(TAG, "There was a problem connecting!");
		        // Nothing reconnects here. The loop retries on its next pass if not stopped.
		        connected = false;
			}
		};
		
		//Thread loop
		public void run() {
			Context context = SyveRioAndroid.mContext;
			Log.i(TAG, "start "+this.getId());
			
			// Exits at once and clears the field, so the next startThread builds a fresh thread.
			if(SyveRioAndroid.unregistered){
				Log.e(TAG, "Unable to start ServiceEvent task - not registered");
				xmppThread = null;
				return;
			}
			
			Long userid = SyveRioAndroid.getUserId_2();
			while(userid==null && !terminate){
				try{
					// Re-checks every minute (60,000 ms), or sooner when notified.
					synchronized(this){this.wait(1*60*1000);} //wait for userid
				}catch(InterruptedException e){}	
				userid = SyveRioAndroid.getUserId_2();
			}
			if(userid==null){
				return;
			}
			PusherOptions options = new PusherOptions().setEncrypted(true);
			if(pusher!=null){
				pusher.disconnect();
			}
			pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
			// One channel per user, e.g. user 42 listens on "syverio-42".
			pusher.subscribe("syverio-"+userid.toString().toLowerCase(), new ChannelEventListener() {
				@Override
				public void onSubscriptionSucceeded(String channelName) {
					Log.i(TAG, "Subscribed to channel: "+channelName);
				}

				@Override
				public void onEvent(String channelName, String eventName, String data) {
					String message = "channelName: "+channelName+", "+"event: "+eventName+", "+"data: "+data;
					// Event name and data are ignored. Every listed event just requests a
					// debounced resync.
					ServiceEventsTask.this.askForResync();
				}
			}, "album:add",
			 "album:delete",
			 "album:update",
			 "album:share",
			 "album:files:update",
			 "album:files:add",
			 "album:files:delete",
			 "album:share:delete",
			 "event:delete",
			 "event:update",
			 "file:delete",
			 "file:update",
			 "file:thumbnails",
			 "event:split",
			 "event:merge",
			 "file:favorite:add",
			 "file:favorite:delete",
			 "file:tag:add",
			 "file:tag:delete",
			 "file:tags:update",
			 "savedsearch:files",
			 "tag:add",
			 "tag:update",
			 "tag:delete",
			 "trash:delete",
			 "trash:restore",
			 "user:delete",
			 "user:password",
			 "user:update",
			 "user:credit");
			
			while(!terminate){
				// While connected the delay stays 15 min, so a dropped connection is noticed on the next pass.
				long loopDelay = 15*60*1000; //15 min
				
				if(!connected){ //possible it dropped
					// After a connect attempt the next check is 15 min (900,000 ms) away unless
					// notified. While stopped, it polls every 30 s.
					if(!stopped){ 
						//dont start until requested
						//try to connect
						pusher.connect(connListener);
						
						//Post again ~15 min
						loopDelay = 15*60*1000; //15 min
					}else{
						//retry in 30sec
						loopDelay = 30*1000; //30sec
					}
				}
				
				//Wait to be notified (a delay of 0 waits until notified).
				try {
					// Must hold the thread's own monitor, the same one stop, wakeThread and
					// xmppStopTask notify on.
					synchronized(this) {this.wait(loopDelay);}
				} catch (InterruptedException e) {}
			}		
			
			//Being killed, cleanup resources
			terminate();
			if(xmppThread==this){
				xmppThread = null;
			}
			
			Log.i(TAG, "terminate "+this.getId());
		}		
	}
	
	//*************************************************************************
	//* Helper Methods
	//*************************************************************************	
	
	private void wakeThread(){
		//Wake the thread and tell it to start or resume processing		
		if(xmppThread!=null){
			synchronized(xmppThread){
				try{
					xmppThread.setStopped(false);
					// Clears stopped before notifying so the woken loop reconnects instead of
					// going back to the 30 s poll.
					xmppThread.notify();
				}catch(Exception e){}
			}
		}		
	}
	
	//Handle startup events from with service (thread local)
	@Override
	public void processEvent(Context context, Intent intent) {
		
		//Not yet initialized, ignore event
		if(!initialized){
			// Events arriving before initialize() or after terminate() are dropped.
			return;
		}
		
		String action = intent.getAction();
		
		//If device has changed
		if ("com.syverio.android.mobi.events.MobiServerStatus".equals(action)) {
			
			//Restart if server state changed, and now connected
			boolean connected = false;
			
			Bundle extras = intent.getExtras();
			if(extras!=null){
				// Missing extras count as not connected, so the thread is not woken.
				connected = extras.getBoolean("com.syverio.android.mobi.SYVERIO_CONNECTED");
				extras.getInt("com.syverio.android.mobi.CIRC_CONNECT_TYPE");
			}

			
			//If connected, and thread running, then restart thread
			if(connected && xmppThread!=null){
				wakeThread();
			}
		}
		else

			//If app foregrounded, resume the thread if it was stopped
		if ("com.syverio.android.mobi.events.MobiAppForeground".equals(action)) {
			//cancel any in progress cleanup
    		xmppThreadHandler.removeCallbacks(xmppStopTask);
    		// Cancels a stop pending from a recent background event, so switching back within 10 s
    		// keeps the connection.
    		if(xmppThread!=null && xmppThread.isStopped()){
    			wakeThread();
    		}
		}
		else		
			
    		//If app backgrounded, then stop any network activity
		if ("com.syverio.android.mobi.events.MobiAppBackground".equals(action)) {
			//stop network activity
    		xmppThreadHandler.removeCallbacks(xmppStopTask);
    		// Removing first keeps at most one pending stop. The 10 s (10,000 ms) grace delays the
    		// disconnect.
    		xmppThreadHandler.postDelayed(xmppStopTask, 10*1000); //10sec
		} 		 
		else
		
		//If GUI state changes, wake the thread when the GUI becomes active
		if ("com.syverio.android.mobi.events.MobiGuiStatus".equals(action)) {
			Bundle extras = intent.getExtras();
			if(extras!=null){
				// A missing key counts as GUI running. The thread is woken only when the state
				// changes to running.
				boolean guiState = extras.getBoolean("com.syverio.android.mobi.CIRC_GUI_STATE", true);
				String status = "GUI is active: "+guiRunning;
				if(guiRunning!=guiState){
					guiRunning = guiState;
					
					//if gui running (and server accessible) then restart thread
					if(xmppThread!=null && guiState && ConnectivityTask.isServerAccessible() ){
						wakeThread();
					}
				}
			}			
		} 		 
	}	
	
	
	//Handler to stop the thread's network activity
	private Runnable xmppStopTask = new Runnable() {
		@Override
		public void run() {
			//Stop the thread - it will sleep then
			if(xmppThread!=null){
				synchronized(xmppThread){
					// Disconnects and marks stopped. The notify moves the loop from its 15 min
					// wait to 30 s polling.
					xmppThread.setStopped(true);
					try{xmppThread.notify();}catch(Exception e){}
				}
			}			
		}
	};	
	
	//Triggers a push/pull update
	private Handler newEventNotificationHandler = new Handler();
	private Runnable newEventNotification = new Runnable() {
		@Override
		public void run() {
			SyveRioAndroid.doPushPullUpdates();
		}
	};	
	
	/**
	 * Starting at 0 makes the first request take the 5 s path.
	 */
	private long lastUpdate = 0;
	
	public void askForResync(){
		//Collapse bursts of events into one update: wait 5s normally,
		//or 20s if another resync was requested within the last 10s.
		newEventNotificationHandler.removeCallbacks(newEventNotification);
		// lastUpdate records each request, not each update, so requests less than 10 s apart keep
		// pushing the update 20 s out. E.g. requests at 0 s and 3 s: the first is cancelled and
		// the update runs at 23 s.
		if(lastUpdate+10*1000<System.currentTimeMillis()){ //10sec
			newEventNotificationHandler.postDelayed(newEventNotification, 5*1000);
		}else{
			newEventNotificationHandler.postDelayed(newEventNotification, 20*1000); //20sec
		}
		lastUpdate = System.currentTimeMillis();
	}	
	
	
	//Exception Handler - reports the error and restarts the thread
	protected Thread.UncaughtExceptionHandler genExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			String msg = "";
			if (ex.getMessage()!=null)
				msg += ", "+ex.getMessage();
			String name = "";
			if (thread.getName()!=null)
				name = thread.getName();
			// Id and name are joined with no separator, e.g. id 12 gives "Uncaught
			// exception[12SyveRioNotifications]: ".
			msg = "Uncaught exception["+thread.getId()+name+"]: "+msg;
			// Logged before the stack frames are appended, so only the tracked event carries them.
			android.util.Log.i(TAG, msg);
			StackTraceElement [] strace = ex.getStackTrace(); 
			for (int i=0; i<strace.length; i++){
				//get stack trace
				StackTraceElement strac = strace[i];
				String fname = strac.getFileName();
				int ln = strac.getLineNumber();
				String meth = strac.getMethodName();
				msg += " "+fname+" ln "+ln+" method "+meth+"\n";
			}
			
			JSONObject props = new JSONObject();
			try{
				props.put("type", msg);  //note we sent whole message to mixpanel
				props.put("From", TASK_NAME);
				props.put("Error", msg);
			}catch(JSONException e){}
			SyveRioAndroid.mixPanel.track("ServiceEventsTask Unhandled Exception", props);
			
			ex.printStackTrace();
			// Clearing first makes startThread build a new thread rather than unstop this dying
			// one. The replacement starts after the 15 s delay.
			xmppThread = null; //this one will exit
			startThread();	   //start a new one		
		}
	};	
}
