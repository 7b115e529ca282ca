/*
 * Extends the common transfer status with share, upsync and geo counters, which clearStats also
 * resets.
 */
package com.syverio.android.mobi.domain;

public class ShareSpecificStatus extends SpecificStatus {
	public int noofUserShares;

	public int noofUpsync;

	public int noofGeo;

	@Override
	public void clearStats() {
		super.clearStats();
		noofUserShares = 0;
		noofUpsync = 0;
		noofGeo = 0;
	}

}
