package com.telberen.soundfx;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

// Contains auxiliary functions that help the widget work
public class WidgetHelper {

    /**
     * Replaces every MainWidget instance's whole layout with the play layout. It shows the stored
     * title, or an empty string when no sound has been chosen.
     */
    public static void changeWidgetToPlay(Context context) {
        // Building the widget using widget providers
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, MainWidget.class));

        for(int appId : appWidgetIds) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.main_widget_play);

            // For the play pending intent
            Intent intent = new Intent(context, PlaySoundService.class);
            intent.setAction("play_action");
            // Play and stop both use request code 2 for PlaySoundService; their different actions
            // keep the two PendingIntents distinct. With flags 0, an existing matching
            // PendingIntent is reused unchanged.
            PendingIntent pendingIntent = PendingIntent.getService(context, 2, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.play_button, pendingIntent);

            // For the settings pending intent
            intent = new Intent(context, SettingsActivity.class);
            pendingIntent = PendingIntent.getActivity(context, 3, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.settings_button, pendingIntent);

            // For the recording activity pending intent
            intent = new Intent(context, RecorderActivity.class);

            // Let the Recorder Activity know to begin recording immediately so the user
            // doesn't have to press two buttons
            intent.putExtra("begin_recording_immediately", true);

            // Request codes 3 and 4 keep the settings and recorder PendingIntents apart. Extras do
            // not distinguish PendingIntents, so this extra is fixed at whatever was first
            // created.
            pendingIntent = PendingIntent.getActivity(context, 4, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.record_button, pendingIntent);

            // For the title of the sound
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            // Written by SoundListAdapter.updateSoundId under the same key.
            String title = prefs.getString("sound_fx_title_key", "");

            remoteViews.setTextViewText(R.id.sound_title, title);

            appWidgetManager.updateAppWidget(appId, remoteViews);
        }
    }

    /**
     * Mirror of changeWidgetToPlay. The stop layout must contain stop_button, settings_button,
     * record_button and sound_title.
     */
    public static void changeWidgetToStop(Context context) {
        // Building the widget using widget providers
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, MainWidget.class));

        for(int appId : appWidgetIds) {


            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.main_widget_stop);

            // For the stop pending intent
            Intent intent = new Intent(context, PlaySoundService.class);
            intent.setAction("stop_action");
            PendingIntent pendingIntent = PendingIntent.getService(context, 2, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.stop_button, pendingIntent);

            // For the settings pending intent
            intent = new Intent(context, SettingsActivity.class);
            pendingIntent = PendingIntent.getActivity(context, 3, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.settings_button, pendingIntent);

            // For the recording activity pending intent
            intent = new Intent(context, RecorderActivity.class);

            // Let the Recorder Activity know to begin recording immediately so the user
            // doesn't have to press two buttons
            intent.putExtra("begin_recording_immediately", true);

            pendingIntent = PendingIntent.getActivity(context, 4, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.record_button, pendingIntent);

            // For the title of the sound
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            String title = prefs.getString("sound_fx_title_key", "");

            remoteViews.setTextViewText(R.id.sound_title, title);

            appWidgetManager.updateAppWidget(appId, remoteViews);
        }
    }
}
