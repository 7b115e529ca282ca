/*
 * Shared string key constants for task notifications, task actions and job sizes.
 */
package com.syverio.android.mobi.services;

public interface ISyveRioTaskNotifications {
    public static final String TASK_NOTIFICATION_KEY = "task_notifications";
    public static final String TASK_ACTION_KEY = "task_action";
    public static final String TASK_JOBSIZE_KEY = "task_jobsize";
}
