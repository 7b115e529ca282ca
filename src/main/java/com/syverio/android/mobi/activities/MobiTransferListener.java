/*
 * Callbacks for the connection and transfer stages of a transfer.
 */
package com.syverio.android.mobi.activities;

public interface MobiTransferListener {

	public void onTransferStarting();
	
	public void onTransferComplete(boolean silent);
	
	public void onConnecting();
}
