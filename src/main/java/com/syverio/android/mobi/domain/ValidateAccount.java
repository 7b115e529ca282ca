/*
 * Revalidates the stored login in the background as soon as it is constructed. ValidateAccountTask
 * first tries to refresh the stored tokens and falls back to a login with the stored login and
 * password. Any new tokens are saved in the "syverio" shared preferences, and the result goes to
 * ResponseCallback.onResponse on the UI thread. The shared API service and the application context
 * both come from SyveRioAndroid.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.SyveRioCredential;
import fi.bralanor.api.SyveRioUserCredential;
import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.domain.AccessToken;
import fi.bralanor.api.json.JsonSyveRioService;
import fi.bralanor.api.responses.SyveRioApiResponse;
import fi.bralanor.api.responses.ISyveRioApiResponse;

public class ValidateAccount {

	ValidateAccountTask validateAccount;
	ResponseCallback callback;
	public static final String TAG = "ValidateAccountTask";

	public ValidateAccount(ResponseCallback cb) {
		this.callback = cb;
		validateAccount = new ValidateAccountTask();
		
		// executeOnExecutor exists only from API 11; running on the thread pool keeps this task
		// from waiting behind other AsyncTasks on the serial default executor.
		if (Build.VERSION.SDK_INT >= 11)
			validateAccount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			validateAccount.execute();
	}

	/**
	 * Builds a fresh API service whose user credential carries the access and refresh tokens last
	 * saved in preferences, either of which may be null.
	 */
	private JsonSyveRioService getNewUserService(String userName, String pw) {
		JsonSyveRioService apiService = SyveRioAndroid.allocateApiService();
		SyveRioUserCredential credential = new SyveRioUserCredential(userName, pw);
		SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
	    String accessToken = prefs.getString("access_token",null);
	    String refreshToken = prefs.getString("refresh_token",null);
		
		credential.setAuthToken(accessToken);
		credential.setRefreshToken(refreshToken);
		
		apiService.addCredential(credential, true);
		
		return apiService;
	}

	public interface ResponseCallback {
		void onResponse(ISyveRioApiResponse response);
		void onDeauthenticated();
	}

	public class ValidateAccountTask extends AsyncTask<Object, Void, ISyveRioApiResponse> {

		@Override
		protected ISyveRioApiResponse doInBackground(Object... arg0) {

			SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);

			String storedMac = prefs.getString("storedMac", "");
			ISyveRioService apiService = ((SyveRioAndroid) SyveRioAndroid.mContext).getApiService();
			ISyveRioApiResponse response = new SyveRioApiResponse();
			// This preset error 400 is what the callback receives when the application has no API
			// service.
			response.setError(new SyveRioApiError(400, "Unable to allocate apiService"));

			AccessToken accessToken = null;

			if (apiService != null) {
				// A stored MAC shorter than 12 characters, including the empty default, is not
				// sent to the service.
				if (storedMac == null || storedMac.length()<12) {
					// MAC missing or incomplete - don't add it
				}
				else {
					Log.i(TAG,"Add MAC to API service: " + storedMac);
					apiService.setDeviceMACAddress(storedMac);
				}

				SyveRioCredential cred = apiService.getCurrentCredential();

				// First try refreshing
				if (cred.getAuthToken() != null && cred.getRefreshToken() != null) {
					// Refresh

					accessToken = apiService.getAuthService().refresh(cred.getRefreshToken());

					// Failure also covers a call that succeeds but returns no access token; in
					// either case accessToken is set to null so that the login below runs.
					if (accessToken.hasError() || accessToken.getAccessToken() == null) {
						int rc = accessToken.getError() != null ? accessToken.getError().getErrorCode() : 0;
						// A refresh the server rejects (HTTP 4xx) comes back as code 12.
						if (rc == 12) {
							// The tokens are not valid -> clear them
							Log.i(TAG,"Clear tokens");
							SharedPreferences.Editor edit = prefs.edit();
							edit.remove("access_token");
							edit.remove("refresh_token");
							edit.commit();
						}
						Log.e(TAG,"Refresh failed");
						accessToken = null;
					}
					else if ( accessToken.getAccessToken() != null ) {
						String message = "Update access token: " + accessToken;
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("access_token", accessToken.getAccessToken());
						edit.putString("refresh_token", accessToken.getRefreshToken());
						edit.commit();
					}
				}

				// Reached when either stored token was missing or the refresh failed. If the login
				// also fails, the stored tokens stay as they are and the error response goes to
				// the callback.
				if (accessToken == null) {
					// attempt re-login to get a new access/refresh token
					accessToken = apiService.getAuthService().login(prefs.getString("login", ""), prefs.getString("password", ""), storedMac, Long.valueOf(apiService.getDeviceType()));


					if (!accessToken.hasError()) {
						String logMesage = "Update tokens access=" + accessToken.getAccessToken() + " refresh=" + accessToken.getRefreshToken();
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("access_token", accessToken.getAccessToken());
						edit.putString("refresh_token", accessToken.getRefreshToken());
						edit.commit();
					}
				}

				// On both the refresh and the login path, the AccessToken itself becomes the
				// callback's response, whether or not it carries an error.
				response = accessToken;
			}

			return response;
		}

		@Override
		protected void onPostExecute(ISyveRioApiResponse response) {
			callback.onResponse(response);
		}
	}

}
