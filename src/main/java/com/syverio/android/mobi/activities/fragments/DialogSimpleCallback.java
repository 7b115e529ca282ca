package com.syverio.android.mobi.activities.fragments;

/**
 * Callback class is described behavior for Dialog, which has positive,
 *  negative and third option buttons.
 *
 */
public abstract class DialogSimpleCallback extends DialogCallback implements
        IDialogSimpleCallback {
	
	/**
	 * Click on the third option button, offered alongside the positive and negative buttons.
	 */
	public abstract void onThirdOptionClick();
    /**
     * Click on negative button.
     */
    abstract public void onNegativeClick();

    /**
     * Click on positive button.
     */
    abstract public void onPositiveClick();
}
