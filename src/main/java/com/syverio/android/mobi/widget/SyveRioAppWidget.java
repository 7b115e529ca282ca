package com.syverio.android.mobi.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home screen widget showing the upload status. The views are drawn by
 * SyveRioAppWidgetUpdateService, which this provider starts while a widget is placed.
 */
public class SyveRioAppWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		context.startService(new Intent(context, SyveRioAppWidgetUpdateService.class));
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		context.stopService(new Intent(context, SyveRioAppWidgetUpdateService.class));
	}
}
