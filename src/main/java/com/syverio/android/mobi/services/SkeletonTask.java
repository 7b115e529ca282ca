package com.syverio.android.mobi.services;

import android.content.Context;
import android.content.Intent;

/**
 * Template task: every ISyveRioTask method is a no-op and no events are handled.
 */
public class SkeletonTask implements ISyveRioTask {
	
	public final static String TASK_NAME = "SkeletonTask";
	public final static String TAG = "SkeletonTask";
	
	//Static so we only start one, no matter how many times the service is stopped.
	/*package*/static boolean	serviceStarted = false;
	
	//Up to child if want to use it
	public boolean initialized=false;	
	
	//Callbacks
	private ITaskCallbacks  taskCallbacks;
	
	//Constructor
	public SkeletonTask(ITaskCallbacks cb){
		this.taskCallbacks = cb;
	}

	@Override
	public String getTaskName(){return TASK_NAME;}
	
	//*************************************************************************
	//* Init / Start / Stop / Stopped Methods
	//*************************************************************************
	
	//Called only once when the service starts.
	//Returns true if it wants to handle requests (that way it does not need to be an error to call it on services that are not needed)
	@Override
	public boolean initialize(Context context) {		
		// Always returns true, so the task is accepted although it registers nothing.
		initialized = true;		
		
		//Note: Do not subscribe for events if external caller needs data quickly

		//Will call when start running	
		
		return true;
	}
	
	@Override
	public void start()
	{
		// The flag is static, so start or stop on any instance changes it for all.
		serviceStarted = true;
	}
	
	@Override
	public void stop()
	{
		serviceStarted = false;
	}
	
	//Called when sevice is shutting down to cleanup the processor
	@Override
	public void terminate() {
		//No longer initialized
		initialized = false;
	}
	
	//Returns the inverse of the started flag
	@Override
	public boolean isStopped()
	{
		// False after start() and true after stop(), matching ServiceEventsTask.isStopped.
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
	
	//True if should work (timed event, someone called us, did work)
	@Override
	public boolean doWork() {
		//do work here if needed
		return false;
	}
	
	//Wrapper - Do one work item, generally called by doWorkThread
	@Override
	public boolean doOneWorkItem() {
		return false; //stub
	}	

	@Override
	public int getStatus() {
		// Always 0, since isWorking() is false.
		return this.isWorking()?1:0;
	}	
	
	@Override
	public void setPriority(int priority){
		//not useful here, but maybe set a thread if you are using one
	}	
	
	//Handle events from with service (thread local)
	@Override
	public void processEvent(Context context, Intent intent) {
		//process event here
	}
}
