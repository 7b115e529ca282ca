/*
 * Groups the status of three transfer kinds (down-sync, up-sync and card transfer) with a
 * cardAvailable flag. It reports whether any of them is active or pending, and gives a combined
 * last-status string.
 */
package com.syverio.android.mobi;

import com.syverio.android.mobi.domain.ShareSpecificStatus;
import com.syverio.android.mobi.domain.SpecificStatus;

/**
 * Class to hold the status for multiple asynchronous tasks.
 * <p>
 * An instance of this class is kept in SyveRioAndroid.xferStatus
 *
 */
public class TransferStatus {
    public SpecificStatus downsync;
    public ShareSpecificStatus upsync;
    public SpecificStatus cardTransfer;
    public boolean cardAvailable;

    public TransferStatus() {
        downsync = new SpecificStatus();
        upsync = new ShareSpecificStatus();
        cardTransfer = new SpecificStatus();
    }

    public boolean anyActive() {
        return downsync.active || upsync.active || cardTransfer.active;
    }

    public boolean anyPending() {
        return downsync.pending || upsync.pending || cardTransfer.pending;
    }

    public String lastStatus() {
        // Returns "error" only when both downsync and upsync have lastStatus 0; any other value in
        // either gives "ok". cardTransfer is not checked. For example, downsync 0 and upsync 1
        // gives "ok".
        if (downsync.lastStatus == 0 && upsync.lastStatus == 0) {
            return "error";
        } else {
            return "ok";
        }
    }
}
