/*
 * Verifies a stored purchase on a worker thread, choosing the verifier by the store name saved
 * under purchaseStore in the private syverio preferences. The static verifier fields act as
 * in-progress markers: a run starts a new verifier only when the one for that store is null. Each
 * verifier's listener sets its field back to null on success or failure, so a later run can verify
 * again.
 */
package com.syverio.android.mobi.utils;

import android.content.SharedPreferences;

import com.syverio.android.mobi.SyveRioAndroid;

public class QueryAndValidatePurchase  extends Thread {
    static SyverioVerifyGoogle googleVerifier = null;
    static SyverioVerifyAmazon amazonVerifier = null;

    public String store;
    
    Object purchase = null;

    public void run() {
        SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", SyveRioAndroid.MODE_PRIVATE);
        synchronized(this) {
            // An empty or unrecognised store value matches neither branch, so the run ends without
            // starting any verifier.
            String purchaseStore = prefs.getString("purchaseStore", "");
            if ("google".equals(purchaseStore) && googleVerifier == null) {
                googleVerifier = new SyverioVerifyGoogle();
                googleVerifier.setPurchaseObject(purchase);
                googleVerifier.setListener(new SyverioVerify.VerifyListener() {
                    @Override
                    public void onVerifySuccess() {
                        googleVerifier = null;
                    }
                    @Override
                    public void onVerifyFailed(int errorCode, int subcode, String msg) {
                        googleVerifier = null;
                    }
                });
                googleVerifier.start();
            }
            else if ("amazon".equals(purchaseStore) && amazonVerifier == null) {
                amazonVerifier = new SyverioVerifyAmazon();
                amazonVerifier.setPurchaseObject(purchase);
                amazonVerifier.setListener(new SyverioVerify.VerifyListener() {
                    @Override
                    public void onVerifySuccess() {
                        amazonVerifier = null;
                    }
                    @Override
                    public void onVerifyFailed(int errorCode, int subcode, String msg) {
                        amazonVerifier = null;
                    }
                });
                amazonVerifier.start();
            }
        }
    }
}
