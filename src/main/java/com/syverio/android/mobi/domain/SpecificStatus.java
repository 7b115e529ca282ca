/*
 * Mutable per-item transfer status: display fields, visibility flags, and success, pending and
 * failure counters that callers set directly or through incrementTransferCount and reset with
 * clearStats.
 */
package com.syverio.android.mobi.domain;

import android.graphics.Bitmap;

public class SpecificStatus {
	public String displayName;
	
	public boolean pending;
	public boolean active;
	public Bitmap thumb;
	
	public int lastStatus;

	public int noofSuccess;
	public int noofPending;
	public int noofFailures;

	public int progress;
	public int len;
	
	public SpecificStatus() {
		
	}
	
	public void incrementTransferCount(boolean success) {
		if(success){
			noofSuccess++;
		}else{
			noofFailures++;
		}
	}

	public boolean isPending() {
		return pending;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public String lastStatus() {
		// Only a code of 0 reports "ok"; any nonzero code reports "error".
		return lastStatus == 0 ? "ok" : "error";
	}

	public void clearStats() {
		noofSuccess = 0;
		noofPending = 0;
		noofFailures = 0;		
	}


}
