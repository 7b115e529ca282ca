/*
 * One callback per GenericDialogFragment button, called by its shared click listener.
 */
package com.syverio.android.mobi.activities.fragments;

public interface IDialogSimpleCallback extends IDialogBaseCallback  {
	
	public void onNegativeClick();
	public void onPositiveClick();
	public void onThirdOptionClick();
}
