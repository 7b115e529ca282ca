/*
 * Host callbacks required by ForgotPasswordFragment and InterstitialFragment; InterstitialFragment
 * calls onCreateAccount and onLoginSelected.
 */
package com.syverio.android.mobi.activities.fragments;

public interface ILoginCallbacks {
    public void onLoginSelected();
    public void onCreateAccount();
    public void onCreateAccountNoBackStack();
    public void onMobiSelected();
	public void newOOBEFlow();
	public void onForgotPassword();
	public void nonOobeLogin();

}
