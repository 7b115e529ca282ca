/*
 * Two-value result code whose `toString` prints the number, 0 or -1.
 */
package com.syverio.android.mobi.domain;

public enum ErrorStatus {
	
	ESUCCESS(0),EFAILED(-1);	
	
	public final int value;

    private ErrorStatus(int value) {
        this.value = value;
    }
    
    public String toString() {
    	return Integer.valueOf( value ).toString();
    }

}
