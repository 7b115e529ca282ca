/*
 * Holds the access token and user returned by the API, and is itself an API error type. An account
 * is authorized whenever a token is present. Errors are looked for on the token first and then on
 * the user. The static `processApiError` maps a fixed set of error codes to `EFAILED`. For those
 * codes it forces a re-auth by resetting the `last_verified` preference and broadcasting an
 * `authFailed` intent.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.syverio.android.mobi.SyveRioAndroid;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.domain.AccessToken;

public class SyveRioAccount extends SyveRioApiError {

    public AccessToken accessToken;
    public fi.bralanor.api.domain.User user;

    public boolean isAuthorized() {
        return accessToken != null;
    }

    public boolean hasError()
    {
        // Reports an error carried by either the token or the user; a null member simply counts as
        // having no error.
        return (((accessToken != null) && (accessToken.hasError())) ||
                ((user != null) && (user.hasError())));
    }

    public SyveRioApiError getError()
    {
        // A token error takes precedence, so a user error is returned only when the token has
        // none.
        if (accessToken != null && accessToken.hasError())
        {
            return accessToken.getError();
        }
        else if (user != null && user.hasError())
        {
            return user.getError();
        }
        else
        {
            return null;
        }
    }

    /**
     * Will take the effect of forcing the client to re-auth
     */
    protected static void kick(Context context, int aCode)
    {
        // ensure we force a re-auth
        SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("last_verified", 0L);
        // `commit` writes synchronously, so the reset value is already stored when the broadcast
        // below reaches its receivers.
        edit.commit();

        // broadcast so that ui can re-update
	    Intent intent = new Intent("com.syverio.android.mobi.authFailed");
	    intent.putExtra("authError", aCode);
	    // `sendBroadcastSync` runs the matching local receivers on this thread before returning.
	    // It uses the application-wide `SyveRioAndroid.mContext`, not the `context` argument.
	    LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcastSync(intent);
	}


    public static ErrorStatus processApiError(Context context, SyveRioApiError error)
    {
        ErrorStatus rc = ErrorStatus.ESUCCESS;
        // No error means success, and nothing is broadcast.
        if (error == null)
        {
            return rc;
        }

        // Only the codes listed below force a re-auth and return `EFAILED`; any other code returns
        // `ESUCCESS` and is left to the caller.
        switch (error.getErrorCode())
        {
            case 1:
            case 8:
            case 9:
            case 90:
            case 264:
            case 267:
            case 270:
            case 271:
                rc = ErrorStatus.EFAILED;

                // we take the effect of forcing the client to re-auth
                kick(context, error.getErrorCode());
                break;
            default:
                // do nothing. the response is up to each specific caller
                break;
        }

        return rc;
    }

    public SyveRioAccount() {
        super();
    }
}
