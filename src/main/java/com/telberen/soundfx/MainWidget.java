package com.telberen.soundfx;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** The home-screen widget: play, settings and record buttons with the chosen sound's title */
public class MainWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // WidgetHelper lays out every MainWidget instance, so the ids are not needed here
        WidgetHelper.changeWidgetToPlay(context);
    }
}
