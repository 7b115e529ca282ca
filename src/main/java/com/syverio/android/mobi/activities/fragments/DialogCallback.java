package com.syverio.android.mobi.activities.fragments;

/**
 * Callback class described the behavior for dialogs. Use this callback class
 * only for generic dialog box which have some common features described in this
 * class.
 *
 */
public abstract class DialogCallback implements IDialogBaseCallback {
    /**
     * On close of dialog allows perform special actions in app.
     */
    abstract public void onClose();
}
