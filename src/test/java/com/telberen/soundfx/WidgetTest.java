/*
 * Tests the home-screen widget on Robolectric. Each test starts from a placed widget whose chosen
 * sound id and title are stored in the default preferences. A test clicks the widget's views, then
 * plays the system's part: it runs the service that the click started and idles the main looper.
 * The create listener set up before each test captures the MediaPlayer that the service makes, so
 * assertions can read its playback and shadow state. Widget views are looked up again after each
 * step, since the layout changes between the play and stop buttons.
 */
package com.telberen.soundfx;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class WidgetTest extends PhoneTestBase {

    private ShadowAppWidgetManager home;
    private int widget;
    /** the MediaPlayer last created: the service's */
    private MediaPlayer player;

    @Before
    public void placeWidget() throws Exception {
        // Granted first so that play can read the sound; the permission-denied test revokes it
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        long id = addSound("tone_01_a3_220hz.mp3", "Doorbell");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(SettingsActivity.SOUND_FX_KEY, id)
                .putString(SettingsActivity.SOUND_TITLE_KEY, "Doorbell").apply();
        home = shadowOf(AppWidgetManager.getInstance(app));
        widget = home.createWidget(MainWidget.class, R.layout.main_widget_play);
        // Only the latest player is kept, so any test that creates several sees the last one.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    /**
     * The view is fetched fresh on each call, so after a click it reflects the widget's redrawn
     * layout rather than an earlier copy.
     */
    private View shown(int id) {
        return home.getViewFor(widget).findViewById(id);
    }

    @Test
    public void placingTheWidgetShowsItsButtonsAndTheChosenTitle() {
        assertNotNull(shown(R.id.play_button));
        assertNotNull(shown(R.id.settings_button));
        assertNotNull(shown(R.id.record_button));
        assertEquals("Doorbell", ((TextView) shown(R.id.sound_title)).getText().toString());
    }

    /** The system's part: runs the service that a button's PendingIntent started */
    private ServiceController<PlaySoundService> runStartedService(
            ServiceController<PlaySoundService> running) {
        Intent sent = shadowOf(app).getNextStartedService();
        // With no running service, a new one is built and created. Otherwise the intent is
        // delivered to the same instance, as the system does for a service already running, so a
        // stop click reaches the player that the play click started.
        ServiceController<PlaySoundService> service = running != null ? running.withIntent(sent)
                : Robolectric.buildService(PlaySoundService.class, sent).create();
        service.startCommand(0, 1);
        // Runs work the service posted, such as widget updates, before the caller asserts.
        idleMainLooper();
        return service;
    }

    private ServiceController<PlaySoundService> pressPlay() {
        shown(R.id.play_button).performClick();
        return runStartedService(null);
    }

    /** The system's part: a service that stopped itself is destroyed */
    private static void destroyIfStopped(ServiceController<PlaySoundService> service) {
        // The check comes before destroy, so a service that kept running fails the test instead of
        // being quietly torn down.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void playButtonPlaysTheChosenSoundAndTheWidgetShowsStopUntilItEnds() {
        ServiceController<PlaySoundService> service = pressPlay();

        assertTrue(player.isPlaying());
        // The player must be fed the media library row of the stored sound id, not a file path.
        assertTrue(shadowOf(player).getSourceUri().toString().endsWith("/audio/media/1"));
        assertNotNull(shown(R.id.stop_button));
        assertEquals("Doorbell", ((TextView) shown(R.id.sound_title)).getText().toString());

        // Playback is expected to finish within 3200 ms of looper time; completion then stops the
        // service and restores the play button.
        idleFor(3200);
        assertFalse(player.isPlaying());
        destroyIfStopped(service);
        assertNotNull(shown(R.id.play_button));
    }

    @Test
    public void stopButtonStopsPlaybackAndTheWidgetShowsPlay() {
        ServiceController<PlaySoundService> service = pressPlay();

        shown(R.id.stop_button).performClick();
        runStartedService(service);
        destroyIfStopped(service);
        // END is the state of a released player, so stopping released it rather than only pausing
        // it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNotNull(shown(R.id.play_button));
    }

    @Test
    public void settingsAndRecordButtonsOpenTheirScreensAndRecordingStartsAtOnce()
            throws Exception {
        shown(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Granted before the click so that the recorder can begin at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shown(R.id.record_button).performClick();
        Intent record = shadowOf(app).getNextStartedActivity();
        assertTrue(record.getBooleanExtra(RecorderActivity.BEGIN_RECORDING_IMMEDIATELY, false));
        // The recorder is started from the exact intent the widget sent, so the extra alone must
        // make it show the timer, hide the info and make a temp file.
        RecorderActivity recorder = this.<RecorderActivity>start(record).get();
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.recorder_timer).getVisibility());
        assertEquals(View.GONE, recorder.findViewById(R.id.recorder_info).getVisibility());
        assertNotNull(recorder.tempAudioFile);
    }

    @Test
    public void withoutReadPermissionPlaySendsTheUserToSettingsAndEnds() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ServiceController<PlaySoundService> service = pressPlay();

        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // An activity started from a service, outside any activity, needs a new task.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        destroyIfStopped(service);
    }

    @Test
    public void refusedAudioFocusLeavesTheTrackUnplayed() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        pressPlay();

        // With focus refused, the track is prepared but never started.
        assertTrue(shadowOf(player).isPrepared());
        assertFalse(player.isPlaying());
    }

    @Test
    public void aFocusChangeEndsPlaybackAndTellsTheListeners() {
        ServiceController<PlaySoundService> service = pressPlay();
        // A one-element array lets the lambda record the call, since a captured local must be
        // effectively final.
        boolean[] told = new boolean[1];
        ((PlaySoundService.PlaySoundBinder) service.get().onBind(null))
                .registerSoundFinishedListener(mp -> told[0] = true);
        assertTrue(player.isPlaying());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Calling the listener that the service gave with its focus request stands for another app
        // taking focus.
        shadowOf(audio).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying());
        assertTrue(told[0]);
    }
}
