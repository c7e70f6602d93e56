/*
 * Tests the recording screen through its views. It covers starting and stopping the record button,
 * the timer and track-length texts, playing the recording back, saving it through a
 * create-document request into external storage and the media library, state kept across
 * recreation, and the permission paths. Each test starts from a freshly booted phone with every
 * permission accepted and the recorder already open. Helpers click views, move the main looper's
 * clock and answer the document picker, so each test reads as a sequence of user steps.
 */
package com.telberen.soundfx;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import phone.ExternalStorageDocumentsProvider;
import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class RecorderActivityTest extends PhoneTestBase {

    /**
     * Kept so that tests can recreate the activity as a rotation does; activity is then reassigned
     * to the new instance.
     */
    private ActivityController<RecorderActivity> controller;
    private RecorderActivity activity;

    @Before
    public void openRecorder() throws Exception {
        Phone.userAcceptsEverything();
        controller = start(new Intent(app, RecorderActivity.class));
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads back which drawable resource the image view was given, so icon changes are checked by
     * resource id rather than by pixels.
     */
    private int imageOf(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Two clicks on the same button start and then stop recording, and the clock moved between
     * them sets the length; for example record(4250) yields a 4.25 s track, which the screen shows
     * as " 4.3s".
     */
    private void record(long millis) {
        activity.findViewById(R.id.recorder_activity_button_image).performClick();
        idleFor(millis);
        activity.findViewById(R.id.recorder_activity_button_image).performClick();
        idleMainLooper();
    }

    private void pressSave() {
        ArrayList<View> found = new ArrayList<>();
        // The save control is found by its visible text rather than by an id; only Button matches
        // are clicked, so other views whose text contains the word are skipped.
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.save), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                view.performClick();
            }
        }
    }

    /** Saves the recording to the document the user picks in "create document" */
    private void saveTo(Uri document) {
        pressSave();
        // The click must have asked for a result; the picker's answer is handed back as if the
        // user had chosen the document, and idling lets the copy and its follow-up work finish.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().setData(document));
        idleMainLooper();
    }

    @Test
    public void recordButtonRecordsToANewCacheFileWhileThePulseAndTimerRun() throws Exception {
        RecorderButtonImageView button =
                (RecorderButtonImageView) activity.findViewById(R.id.recorder_activity_button_image);
        // The first click starts recording; the recorder field is read by reflection because the
        // activity does not expose it.
        button.performClick();
        ShadowMediaRecorder recorder = shadowOf(
                (MediaRecorder) ReflectionHelpers.getField(activity, "recorder"));
        // Microphone source, a 3GPP container and AMR narrowband encoding fit the .3gpp file name
        // and the audio/3gpp type that is asked for later when saving.
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        File file = activity.tempAudioFile;
        // Each recording goes to a new file in the app's cache directory, with the sfx prefix and
        // the .3gpp suffix.
        assertEquals(activity.getCacheDir(), file.getParentFile());
        assertTrue(file.getName().startsWith("sfx") && file.getName().endsWith(".3gpp"));
        assertEquals(R.drawable.record_on, imageOf(R.id.recorder_activity_button_image));
        assertTrue(button.fadeAnim.isRunning());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recorder_timer).getVisibility());

        idleFor(1500);
        long waited = 0;
        // The timer text reaches " 1.5s" only after work that runs outside the idled looper, so
        // the loop sleeps 20 ms at a time and idles again, for at most 5 s of real time, before
        // the assertion decides.
        while (!text(R.id.recorder_timer_view).equals(" 1.5s") && waited < 5000) {
            Thread.sleep(20);
            waited += 20;
            idleMainLooper();
        }
        assertEquals(" 1.5s", text(R.id.recorder_timer_view));

        // Stopping ends the pulse animation and hides the timer, then shows the info block with
        // the file's name and size, the track length and the full path.
        button.performClick();
        idleMainLooper();
        assertFalse(button.fadeAnim.isRunning());
        assertEquals(R.drawable.record_off, imageOf(R.id.recorder_activity_button_image));
        assertEquals(View.GONE, activity.findViewById(R.id.recorder_timer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recorder_info).getVisibility());
        assertEquals(file.getName() + ", 2.3 KB", text(R.id.recorder_filename));
        assertEquals("Track length:  1.5s", text(R.id.recorder_tracklength));
        assertEquals(file.getAbsolutePath(), text(R.id.recorder_filepath));
    }

    @Test
    public void trackLengthShowsTenthsOfSecondsThenMinutesThenHours() {
        // The length format changes with size: 4250 ms shows tenths (" 4.3s"); 75300 ms shows
        // minutes and whole seconds (" 1m 15s", dropping the 0.3 s); 3661000 ms adds hours ("1hr
        // 1m 1s").
        record(4250);
        assertEquals("Track length:  4.3s", text(R.id.recorder_tracklength));
        record(75300);
        assertEquals("Track length:  1m 15s", text(R.id.recorder_tracklength));
        record(3661000);
        assertEquals("Track length: 1hr 1m 1s", text(R.id.recorder_tracklength));
    }

    @Test
    public void playButtonPlaysTheRecordingAndShowsStopWhileItPlays() {
        record(1000);
        View play = activity.findViewById(R.id.recorder_stop_play_button);

        // While the recording plays the button shows stop; the 1 s recording ends within the 2 s
        // idled, and the icon goes back to play.
        play.performClick();
        idleMainLooper();
        assertEquals(R.drawable.ic_action_stop, imageOf(R.id.recorder_stop_play_button));
        idleFor(2000);
        assertEquals(R.drawable.ic_action_play, imageOf(R.id.recorder_stop_play_button));

        // A second pair of clicks starts and at once stops playback, which leaves play shown
        // without any idling in between.
        play.performClick();
        play.performClick();
        assertEquals(R.drawable.ic_action_play, imageOf(R.id.recorder_stop_play_button));
    }

    @Test
    public void saveCopiesTheRecordingIntoTheChosenDocumentAndTheListShowsIt() throws Exception {
        record(1000);
        String name = activity.tempAudioFile.getName();
        // The name and byte length are read before saving, so the copy can be checked against
        // them.
        long recorded = activity.tempAudioFile.length();
        MediaPlayer[] made = new MediaPlayer[1];
        // Keeps a handle on the player made during the save, so its final state can be checked
        // after the save completes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0] = player);

        pressSave();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The save asks the document picker for a new audio/3gpp document and suggests the
        // recording's file name as the title.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals("audio/3gpp", asked.intent.getType());
        assertEquals(name, asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The returned URI maps through the document provider to Music/<name> under external
        // storage, which is where the copy is checked.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .setData(ExternalStorageDocumentsProvider.documentUri("Music/" + name)));
        idleMainLooper();

        File saved = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
        assertEquals(recorded, saved.length());
        assertEquals(name + " saved", ShadowToast.getTextOfLatestToast());
        assertEquals(saved.getAbsolutePath(), text(R.id.recorder_filepath));
        // the player that read the recording's length for the media library is released
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(made[0]).getState());
        // Launching the settings screen reads the media library, so an item count of 12 shows that
        // the save also added a library row for the recording.
        Activity settings = launch().get();
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.sounds_recycler_view);
        // the 11 bundled sounds, then the recording
        assertEquals(12, list.getAdapter().getItemCount());

        pressSave();
        asked = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled picker with no data ends in the not-saved toast.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.sound_not_saved),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRecordingsPathSurvivesARotation() {
        record(1000);
        File file = activity.tempAudioFile;

        // recreate() destroys and rebuilds the activity as a configuration change does; the path
        // and its info text must come back on the new instance.
        activity = controller.recreate().get();
        assertEquals(file.getAbsolutePath(), activity.tempAudioFile.getAbsolutePath());
        assertEquals(file.getAbsolutePath(), text(R.id.recorder_filepath));
    }

    @Test
    public void aRecordingWhoseLengthCannotBeReadShowsTheUnknownLength() throws Exception {
        record(1000);
        // Opening the file for writing truncates it to zero bytes, so after recreation its length
        // cannot be read; the screen then shows the unknown-length text and an empty path.
        new FileOutputStream(activity.tempAudioFile).close();

        activity = controller.recreate().get();
        assertEquals(activity.getString(R.string.unknown_track_len),
                text(R.id.recorder_tracklength));
        assertEquals("", text(R.id.recorder_filepath));
    }

    @Test
    public void refusedPermissionsEndInTheFinalExplanations() {
        // Both permissions are refused by the system, so each click asks for them; the test
        // answers each request itself through onRequestPermissionsResult with DENIED.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] refused = {PackageManager.PERMISSION_DENIED};

        activity.findViewById(R.id.recorder_activity_button_image).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Request code 3 belongs to recording and code 2 to storage; a refusal of either ends in
        // that permission's final explanation toast.
        assertEquals(3, asked.requestCode);
        activity.onRequestPermissionsResult(3, asked.requestedPermissions, refused);
        assertEquals(activity.getString(R.string.record_final_permission_explanation),
                ShadowToast.getTextOfLatestToast());

        pressSave();
        asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        activity.onRequestPermissionsResult(2, asked.requestedPermissions, refused);
        assertEquals(activity.getString(R.string.external_storage_final_permission_explanation),
                ShadowToast.getTextOfLatestToast());

        // granted after all, with nothing recorded there is nothing to save
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clearing the started activities lets the null check below show that the grant alone
        // opened no picker, because nothing was recorded.
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(2, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aPermissionRefusedBeforeShowsTheRationaleWhoseActionAsksAgain() {
        // When a refused permission calls for a rationale, the click shows a snackbar instead of a
        // request; only the snackbar's Set action asks again.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);

        activity.findViewById(R.id.recorder_activity_button_image).performClick();
        idleMainLooper();
        TextView message = (TextView) activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.record_permission_explanation),
                message.getText().toString());
        assertEquals(Color.WHITE, message.getCurrentTextColor());
        // The snackbar's text sits two levels below the bar itself, so the dark grey background is
        // read from the grandparent.
        View bar = (View) message.getParent().getParent();
        assertEquals(Color.DKGRAY, ((ColorDrawable) bar.getBackground()).getColor());
        TextView action = (TextView) activity.findViewById(R.id.snackbar_action);
        assertEquals("Set", action.getText().toString());
        assertEquals(activity.getColor(R.color.pink_dark), action.getCurrentTextColor());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());

        action.performClick();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void savingAgainToTheSavedDocumentSkipsTheCopy() {
        record(1000);
        Uri document = ExternalStorageDocumentsProvider.documentUri("Music/again.3gpp");
        saveTo(document);
        File saved = activity.tempAudioFile;
        long modified = saved.lastModified();
        // The held file's time is set back 60 s. An unchanged time after the second save then
        // shows nothing was written, and a single library row shows there was no second insert.
        assertTrue(saved.setLastModified(modified - 60000));

        saveTo(document);
        assertEquals(modified - 60000, saved.lastModified());
        assertEquals(1, rows());
        assertEquals("again.3gpp saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDocumentOnUnmountedStorageIsNotSaved() {
        record(1000);
        // With storage reported as unmounted, the save is refused: the toast is shown, no file
        // exists at the path and the library gains no row.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        saveTo(ExternalStorageDocumentsProvider.documentUri("Music/lost.3gpp"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.media_not_mounted_no_save)));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Music/lost.3gpp")
                .exists());
        assertEquals(0, rows());
    }

    private int rows() {
        // Counts every row of the media library's external audio table.
        try (android.database.Cursor cursor = app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
