/*
 * Host services for a task: whether it may work or has work, adding and removing its event
 * actions, and screen state.
 */
package com.syverio.android.mobi.services;

public interface ITaskCallbacks {


    public boolean canWork(ISyveRioTask task);
    public boolean workAvailable(ISyveRioTask task);

    public void addEvent(ISyveRioTask task, String action, boolean exclusiveEvent);

    public void removeEvents(ISyveRioTask task);
    public void removeEvent(ISyveRioTask task, String action);

    public boolean isScreenOn();
}
