/*
 * Declares the contract for a named, prioritised task that is initialized with a Context, receives
 * Intents through processEvent, performs work items, and can be started, stopped and terminated,
 * alongside three status constants for getStatus.
 */
package com.syverio.android.mobi.services;

import android.content.Context;
import android.content.Intent;

public interface ISyveRioTask {
    public static final int WORKSERVICE_STOPPED = 0;
    public static final int WORKSERVICE_WORKING = 1;
    public static final int WORKSERVICE_ERRORED = 2;



    public boolean initialize(Context ctxt);
    public String getTaskName();
    public void setPriority(int priority);


    public void processEvent(Context ctxt, Intent event);
    public boolean doOneWorkItem();
    public boolean haveWork();

    public void start();
    public void stop();
    public boolean isStopped();
    public void terminate();
    public boolean isWorking();

    public boolean doWork();
    public int getStatus();


}
