/*
 * Intent subclass whose every constructor first delegates to the matching `Intent` constructor and
 * then calls `init` to set the package to `SyveRioAndroid.packageName`. This means even an
 * action-only intent resolves only to components in that package.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syverio.android.mobi.SyveRioAndroid;

public class SyveRioIntent extends Intent {

    // Every intent built here is restricted to this application's package.

    private void init()
    {
        setPackage(SyveRioAndroid.packageName);
    }

    public SyveRioIntent()
    {
        super();
        init();
    }

    public SyveRioIntent(Intent o)
    {
        // When copying another intent, `init` runs after the copy, so any package the original
        // carried is replaced by this application's package.
        super(o);
        init();
    }

    public SyveRioIntent(String action)
    {
        super(action);
        init();
    }

    public SyveRioIntent(String action, Uri uri)
    {
        super(action,uri);
        init();
    }

    public SyveRioIntent(Context packageContext, Class<?> cls)
    {
        super(packageContext,cls);
        init();
    }

    public SyveRioIntent(String action, Uri uri, Context packageContext, Class<?> cls)
    {
        super(action,uri,packageContext,cls);
        init();
    }
}
