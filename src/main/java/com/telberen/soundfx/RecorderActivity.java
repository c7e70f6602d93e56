/*
 * Records microphone audio into a temporary 3GPP file in the app cache, plays it back, and copies
 * it to a document the user picks. The button handlers start and stop a MediaRecorder or a
 * MediaPlayer. Whether the recorder and player fields are null is what updateViews reads to redraw
 * the record button, timer card and file-info card. Saving goes through the create-document
 * picker: onActivityResult hands the chosen URI to a background task that copies the bytes, tries
 * to register the copy with the media store and then refreshes the views. Permission results
 * re-enter the record and save handlers with a null view.
 */
package com.telberen.soundfx;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity allows the user to record sounds from the microphone.
 *
 * After recording, it allows the user to play the sounds back.  If the user likes the sound,
 * they can save the sound to the phone.
 *
 */
public class RecorderActivity extends AppCompatActivity implements MediaRecorder.OnInfoListener,
        MediaRecorder.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener
{
    /**
     * Non-null while a recording is in progress; updateViews and onRecordButtonClick use it as the
     * recording flag, so every path that ends a recording goes through stopRecording to null it.
     */
    private MediaRecorder recorder = null;
    /**
     * Non-null from startPlaying until stopPlaying, including while prepareAsync is still running,
     * so the stop icon shows before any sound starts.
     */
    private MediaPlayer player = null;
    /**
     * The latest recording, or after a save the file resolved from the saved document's URI; null
     * when there is nothing recorded, which hides the info card and makes play and save do
     * nothing.
     */
    public File tempAudioFile = null;
    /**
     * Prefix for File.createTempFile, which rejects prefixes shorter than three characters.
     */
    public final static String TEMP_FILE_NAME = "sfx";
    public final static String AUDIO_FILE_EXT = ".3gpp";
    /**
     * Intent extra to begin recording immediately.
     */
    public final static String BEGIN_RECORDING_IMMEDIATELY = "begin_recording_immediately";
    /**
     * Set in onCreate and consumed in onStart, so recording begins only after all views are bound.
     */
    private boolean startImmediately = false;

    /**
     * Bundle key under which onSaveInstanceState stores the recording's absolute path for onCreate
     * to read back.
     */
    private final static String SAVED_INSTANCE_STATE_FILE_PATH_KEY =
            "saved_instance_state_file_path_key";

    private CardView infoLayout;
    private CardView timerLayout;

    private RecorderButtonImageView recorderButtonImageView;
    private TextView recorderFileName;
    private TextView recorderFilePath;
    private TextView recorderTrackLen;
    private ImageButton recorderStopPlayButton;
    private TextView recorderTimer;

    /**
     * Recreated for each recording, since a cancelled Timer cannot schedule again.
     */
    private Timer timer;
    /**
     * Tick period in milliseconds, giving about 20 timer text updates per second.
     */
    private final static long TIMER_PERIOD = 50L;
    /**
     * SystemClock.elapsedRealtime() value taken when the timer display started; the shown time is
     * measured from here.
     */
    private long startTime;
    private long intervalTimeTemp;

    public final static String THREE_GP_MIME_TYPE = "audio/3gpp";

    /**
     * Ties the create-document result in onActivityResult back to the request made in
     * onSaveButtonClick.
     */
    private static final int SAVE_REQUEST_CODE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);

        Intent intent = getIntent();
        // The immediate-record extra takes precedence over saved state: when it is set, a saved
        // file path is not restored.
        if (intent.getBooleanExtra(BEGIN_RECORDING_IMMEDIATELY, false)) {
            Log.d("onCreate","record immediately intent received");
            // reset intent
            getIntent().putExtra(BEGIN_RECORDING_IMMEDIATELY, false);
            // Recording is deferred to onStart because onRecordButtonClick calls updateViews,
            // which needs the views that are looked up further down.
            startImmediately = true;
        } else if (savedInstanceState != null) {
                String filepath =
                        savedInstanceState.getString(SAVED_INSTANCE_STATE_FILE_PATH_KEY);
                if (filepath != null) {
                    tempAudioFile = new File(filepath);
                }
        }

        infoLayout = (CardView) findViewById(R.id.recorder_info);
        infoLayout.setVisibility(View.GONE);
        timerLayout = (CardView) findViewById(R.id.recorder_timer);
        infoLayout.setVisibility(View.VISIBLE);

        recorderButtonImageView =
                (RecorderButtonImageView) findViewById(R.id.recorder_activity_button_image);
        // Start in the idle appearance; updateViews switches it once a recording begins.
        recorderButtonImageView.setNotRecording();

        recorderStopPlayButton = (ImageButton) findViewById(R.id.recorder_stop_play_button);
        recorderStopPlayButton.setImageResource(R.drawable.ic_action_play);

        recorderFileName = (TextView) findViewById(R.id.recorder_filename);
        recorderFilePath = (TextView) findViewById(R.id.recorder_filepath);
        recorderTrackLen = (TextView) findViewById(R.id.recorder_tracklength);
        recorderTimer = (TextView) findViewById(R.id.recorder_timer_view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before recording, so a later onStart, after returning to this
        // activity, only redraws instead of starting another recording.
        if (startImmediately) {
            Log.d("onStart","started with record immediately intent");
            startImmediately = false;
            // start recording immediately
            onRecordButtonClick(null);
        } else {
            Log.d("onStart","not started with record immediately intent");
            updateViews();
        }
    }

    @Override
    protected void onDestroy() {
        // Stop the timer ticks first, then release the recorder and player so neither keeps the
        // microphone or audio output after the activity is gone.
        cancelTimer();
        if (recorder != null) {
            stopRecording();
        }
        if (player != null) {
            stopPlaying();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the path of the recorded file
        if (tempAudioFile != null) {
            Log.d("onSaveInstanceState","saving file path");
            // Only the file path survives recreation; a recording or playback in progress is not
            // restored, and onCreate rebuilds tempAudioFile from this path.
            outState.putString(SAVED_INSTANCE_STATE_FILE_PATH_KEY,
                    tempAudioFile.getAbsolutePath());
        } else {
            Log.d("onSaveInstanceState","not saving file path");
        }
    }

    /**
     * Example: 4250 ms gives 4.25 s, rounded to one decimal as 4.3, so the result is " 4.3s".
     * 75300 gives 1 min and 15.3 s, so the result is " 1m 15s". Hours wrap at 24, and zero or
     * negative input gives "0 sec".
     */
    private String convertMillisToString(long milliseconds) {
        String answer;
        if (milliseconds <= 0) {
            answer = "0 sec";
        } else {
            StringBuilder sb = new StringBuilder();
            // Float division keeps the fraction and % 60 drops whole minutes, so 75300 ms gives
            // 15.3 here.
            float sec = ((milliseconds / 1000.0f) % 60.0f);
            sec = Math.round(sec * 10.0f) / 10.0f;
            // Integer division truncates, so 75300 / 60000 is 1 minute; % 60 folds the minutes
            // into the current hour.
            int min = (int) ((milliseconds / (1000 * 60)) % 60);
            int hr = (int) ((milliseconds / (1000 * 60 * 60)) % 24);

            // seconds are shown with one decimal only when no minutes/hours are shown
            boolean showDecimal = true;

            if (hr > 1) {
                sb.append(hr).append("hrs");
            } else if (hr == 1) {
                sb.append(hr).append("hr");
            }

            // A shown hour forces the minutes part even when it is zero: 3600000 ms gives hr 1,
            // min 0, sec 0, so the result is "1hr 0m".
            if (min > 0 || sb.length() > 0) {
                showDecimal = false;
                sb.append(" ").append(min).append("m");
            }

            // Zero seconds add nothing, so 120000 ms gives " 2m"; once minutes show, the int cast
            // truncates the seconds, so 15.3 prints as 15.
            if (sec > 0 && showDecimal) {
                sb.append(" ").append(sec).append("s");
            } else if (sec > 0 && !showDecimal) {
                sb.append(" ").append((int) sec).append("s");
            }

            answer = sb.toString();
        }
        return answer;
    }

    private void updateTimerView() {
        // Runs on the Timer's background thread; the string is built here and only the setText is
        // posted to the UI thread, because views may be touched only there.
        intervalTimeTemp = SystemClock.elapsedRealtime();
        final String display = convertMillisToString(intervalTimeTemp - startTime);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recorderTimer.setText(display);
            }
        });
    }

    private void cancelTimer() {
        // A cancelled Timer cannot be reused, so the field is nulled and updateViews creates a
        // fresh one for the next recording.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void updateViews() {
        if (recorder != null) { // we are recording...
            Log.d("updateViews","recorder is not null");
            // fade in an opaque animating record button
            // update timer...
            recorderButtonImageView.setRecording();
            infoLayout.setVisibility(View.GONE);
            recorderTimer.setText(convertMillisToString(0));
            timerLayout.setVisibility(View.VISIBLE);
            // The start time is reset on each call while recording, so the shown time counts from
            // the latest updateViews call.
            startTime = SystemClock.elapsedRealtime();
            cancelTimer();
            timer = new Timer();
            // A delay of 0 draws the first value at once, then again every TIMER_PERIOD
            // milliseconds until cancelTimer.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateTimerView();
                }
            }, 0,TIMER_PERIOD);

        } else {    // we are not recording...
            Log.d("updateViews","recorder is null");
            // reset button
            recorderButtonImageView.setNotRecording();
            cancelTimer();
            timerLayout.setVisibility(View.GONE);
            // check if we have the file.... with info
            if (tempAudioFile != null) {

                // Shown as "name, size", with the byte count made human-readable by FileUtils.
                infoLayout.setVisibility(View.VISIBLE);
                // file name
                StringBuilder fname = new StringBuilder(tempAudioFile.getName())
                        .append(", ").append(FileUtils.getReadableFileSize(
                                (int)tempAudioFile.length()));
                recorderFileName.setText(fname.toString());

                // The fallback text is set first, so if the metadata read below fails the card
                // still shows an unknown length and an empty path.
                recorderTrackLen.setText(R.string.unknown_track_len);

                // file path
                recorderFilePath.setText("");

                // reading the metadata may fail, so ignore runtime exceptions
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    // read the track length from the file's metadata
                    mmr.setDataSource(tempAudioFile.getAbsolutePath());
                    String durationStr = mmr.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The duration metadata is in milliseconds; a missing value makes parseLong
                    // throw NumberFormatException, a RuntimeException caught below, which leaves
                    // the fallback text.
                    long millSecond = Long.parseLong(durationStr);
                    StringBuilder tlen = new StringBuilder(
                            getString(R.string.track_len))
                            .append(": ")
                            .append(convertMillisToString(millSecond));
                    recorderTrackLen.setText(tlen.toString());

                    // The path is shown only after the metadata was read successfully.
                    recorderFilePath.setText(tempAudioFile.getAbsolutePath());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Runs in finally so the retriever's resources are freed whether or not
                        // the read succeeded.
                        mmr.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // INVISIBLE keeps the card's space in the layout, unlike the GONE used for the
                // timer card.
                infoLayout.setVisibility(View.INVISIBLE);
            }

            // The icon follows the player field, which is already non-null while the player is
            // still preparing.
            if (player != null) {
                recorderStopPlayButton.setImageResource(R.drawable.ic_action_stop);
            } else {
                recorderStopPlayButton.setImageResource(R.drawable.ic_action_play);
            }
        }
    }

    /**
     * This method is called when a {@link android.content.Intent} is received from creating a new
     * document on the device.
     *
     * @param requestCode
     * @param resultCode
     * @param resultData
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only the save request is handled. A cancel shows a toast, and an OK result without data
        // or URI leaves the recording unsaved without a message.
        if (requestCode == SAVE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (resultData != null) {
                    Uri currentUri = resultData.getData();
                    if (currentUri != null) {
                        // The copy runs on a background thread through the AsyncTask; both fields
                        // are set before execute because doInBackground reads them.
                        TransferFilesAsync tfiles = new TransferFilesAsync();
                        tfiles.oldFile = tempAudioFile;
                        tfiles.newFile = currentUri;
                        tfiles.execute();
                    }
                }
            } else if (resultCode == RESULT_CANCELED){
                Toast.makeText(this,getString(R.string.sound_not_saved),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     *
     * @param view {@code null} is fine!!
     */
    public void onSaveButtonClick(View view){
        // Without permission or a recording nothing happens here. The permission result for
        // the write request calls this again with a null view.
        if (PermissionsUtils.hasWriteExternalStoragePermission(this) && tempAudioFile != null) {

            // ACTION_CREATE_DOCUMENT lets the user pick where a new 3GPP document is created, with
            // the temp file's name offered as its title.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // time to save the audio sound to the phone...
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(THREE_GP_MIME_TYPE);
                intent.putExtra(Intent.EXTRA_TITLE, tempAudioFile.getName());
                // onActivityResult will be called with the chosen document
                startActivityForResult(intent, SAVE_REQUEST_CODE);
            } else {
                // creating documents requires API 19 (KitKat)
                Toast.makeText(this,getString(R.string.feature_not_supported),
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    public void onRecordButtonClick(View view){
        // One button toggles: a live recorder means stop, otherwise start. Playback is stopped
        // before recording so player and recorder never run together, and updateViews runs last so
        // the screen matches whatever state the fields end in, including a failed start.
        if (recorder != null) {
            Log.d("onRecordButtonClick","stoping recording");
            stopRecording();
        } else {
            Log.d("onRecordButtonClick","starting recording");
            if (player != null) {
                Log.d("onRecordButtonClick","have to stop player first....");
                stopPlaying();
            }
            startRecording();
        }
        updateViews();
    }

    public void onPlayButtonClick(View view){
        // Toggles playback the same way: a live player is stopped, otherwise playback starts, and
        // updateViews then sets the play or stop icon.
        if (player != null) {
            stopPlaying();
        } else {
            startPlaying();
        }
        updateViews();
    }

    private void startPlaying() {
        // With no recording nothing happens, and player stays null.
        if (tempAudioFile != null ) {
            player = new MediaPlayer();
            try {
                player.setDataSource(tempAudioFile.getAbsolutePath());
                player.setOnPreparedListener(this);
                player.setOnErrorListener(this);
                player.setOnInfoListener(this);
                player.setOnCompletionListener(this);
                // prepareAsync returns at once; playback starts later in onPrepared and failures
                // arrive in onError, which is why the listeners are registered before this call.
                player.prepareAsync();
            } catch (IOException e) {
                // Nulling the field keeps updateViews showing the play icon when the file cannot
                // be opened.
                player = null;
                e.printStackTrace();
            }
        }
    }

    private void stopPlaying() {
        if (player != null){
            // Nulling the field marks playback as stopped for updateViews and the toggles.
            player.release();
            player = null;
        }
    }

    private void startRecording() {
        // Without the record-audio permission nothing changes here, and the caller's updateViews
        // still shows the idle button.
        if (PermissionsUtils.hasRecordAudioPermission(this)) {
            Log.d("RecorderActivity","startRecording");
            // reset returns an existing recorder to its initial state so it can be configured
            // again.
            if (recorder != null) {
                recorder.reset();
            } else {
                recorder = new MediaRecorder();
            }

            // MediaRecorder needs this order: audio source, then output format, then output file
            // and encoder, then prepare and start; another order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            try {
                // Each recording gets a new file in the cache directory, named from the prefix, a
                // generated middle part and the .3gpp suffix; deleteOnExit asks the VM to remove
                // it when it exits.
                tempAudioFile = File.createTempFile(TEMP_FILE_NAME,
                        AUDIO_FILE_EXT,
                        this.getCacheDir());
                tempAudioFile.deleteOnExit();
            } catch (IOException e) {
                // Without a file there is nowhere to record, so the recorder is released below.
                tempAudioFile = null;
                e.printStackTrace();
            }

            if (tempAudioFile != null) {
                recorder.setOutputFile(tempAudioFile.getAbsolutePath());
                // AMR narrowband is an audio codec the 3GPP container carries.
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                try {
                    recorder.prepare();
                    // The error listener is registered before start so errors during recording
                    // reach onError(MediaRecorder, ...).
                    recorder.setOnErrorListener(this);
                    recorder.start();
                } catch (IOException|IllegalStateException e) {
                    e.printStackTrace();
                    // nothing is being recorded, so the screen must not show a recording
                    stopRecording();
                }
            } else {
                stopRecording();
            }
        }
    }

    private void stopRecording() {
        Log.d("RecorderActivity", "stopRecording");
        // release frees the microphone, and the null field is what updateViews and
        // onRecordButtonClick read as not recording; with no recorder this does nothing.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes come from PermissionsUtils; after a grant the original action is retried
        // with a null view, so both handlers accept a null view.
        switch (requestCode) {
            case PermissionsUtils.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // ok now send on intent to save file...
                    onSaveButtonClick(null);
                } else {
                    // Permission denied!!
                    Toast.makeText(this,
                            getString(R.string.external_storage_final_permission_explanation),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case PermissionsUtils.RECORD_AUDIO_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // ok now send on intent to Start Recording...
                onRecordButtonClick(null);
                } else {
                    // Permission denied!!
                    Toast.makeText(this,
                            getString(R.string.record_final_permission_explanation),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Implement the next two methods for the MediaRecorder.OnInfoListener
     * and MediaRecorder.OnErrorListener
     */

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // A recorder error ends the recording and redraws the idle screen; tempAudioFile still
        // refers to whatever was written so far.
        stopRecording();
        updateViews();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Any recorder info event is treated as the end of the recording.
        stopRecording();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("RecorderActivity", "onCompletion: media");
        // Playback reached the end: release the player and switch the stop icon back to play.
        stopPlaying();
        updateViews();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("RecorderActivity", "onError: media");
        stopPlaying();
        updateViews();
        // Returning false reports the error as not handled; stopPlaying and updateViews have
        // already reset the player state and icon.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d("RecorderActivity", "onInfo: media");
        // Info events are only logged; false reports them as not handled.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("RecorderActivity","onPrepared: media");
        try {
            // Guards against player having already been nulled by stopPlaying.
            if (player != null) {
                player.start();
            }
        } catch (IllegalStateException e) {
            // If start fails, release the player and redraw, as onError does.
            stopPlaying();
            updateViews();
            e.printStackTrace();
        }
    }

    /**
     * Async task that takes in a old file and new file URI and transfers data from the old to the
     * new file.
     */
    private class TransferFilesAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Set by onActivityResult before execute: oldFile is the recording to copy, newFile the
         * document URI chosen in the picker.
         */
        File oldFile;
        Uri newFile;

        /**
         * Runs off the UI thread, so toasts are posted through runOnUiThread. Every exit returns
         * null, and onPostExecute then decides from tempAudioFile what to show.
         */
        protected Void doInBackground(Void... params) {
            if (oldFile != null && newFile != null) {
                try {
                    // The mount check applies only to documents on external storage; a state other
                    // than mounted, or mounted read-only, ends the task with a toast.
                    if (FileUtils.isExternalStorageDocument(newFile)) {
                        String state = Environment.getExternalStorageState();
                        if (!Environment.MEDIA_MOUNTED.equals(state)
                            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.media_not_mounted_no_save),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                            return null;
                        }
                    }

                    // check the path to see if it is already saved...
                    String newPath = FileUtils.getPath(getApplicationContext(), newFile);
                    // TextUtils.equals treats a null path as different from the file's path, so a
                    // URI that resolves to no path is still copied.
                    if (!TextUtils.equals(newPath, oldFile.getAbsolutePath())) {
                        // new file is different so we have to save it...
                        // else we don't want to create a new file, (its already sitting there)
                        ParcelFileDescriptor pfd =
                                getApplicationContext()
                                        .getContentResolver().openFileDescriptor(newFile, "w");

                        // A null descriptor from openFileDescriptor surfaces as the
                        // NullPointerException here and ends the task without copying.
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            return null;
                        }
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(oldFile);
                            // Copy in 1 KB chunks; read returns -1 at end of file, which ends the
                            // loop.
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = fileInputStream.read(buf)) > 0) {
                                fileOutputStream.write(buf, 0, len);
                            }
                        } finally {
                            // closed whether the copy worked or not
                            fileOutputStream.close();
                            if (fileInputStream != null) {
                                fileInputStream.close();
                            }
                            pfd.close();
                        }

                        // things look ok... set the temp file name to the new file...
                        tempAudioFile = FileUtils.getFile(getApplicationContext(), newFile);

                        // Scanning new file:
                        if (tempAudioFile != null) {
                            // A player is created only to read the duration for the media-store
                            // row.
                            MediaPlayer mp = MediaPlayer.create(
                                    getApplicationContext(),
                                    Uri.parse(tempAudioFile.getAbsolutePath()));

                            ContentValues values = new ContentValues(4);
                            long current = System.currentTimeMillis();
                            values.put(MediaStore.Audio.Media.TITLE, tempAudioFile.getName());
                            // DATE_ADDED is in seconds, so the millisecond clock is divided by
                            // 1000; for example 5500 ms becomes 5.
                            values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
                            values.put(MediaStore.Audio.Media.MIME_TYPE, THREE_GP_MIME_TYPE);
                            // create gives no player for a file it can't play
                            if (mp != null) {
                                values.put(MediaStore.Audio.Media.DURATION, mp.getDuration());
                                mp.release();
                            }
                            values.put(MediaStore.Audio.Media.DATA, tempAudioFile.getAbsolutePath());
                            ContentResolver contentResolver = getContentResolver();

                            Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            // Inserts a row describing the saved file into the external audio
                            // table so other apps can list it.
                            contentResolver.insert(base, values);

                            // the media scanner is told the file itself
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(tempAudioFile)));
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
            return null;
        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground. Success means tempAudioFile points at an
            // existing readable file; otherwise the field is cleared, which hides the info card
            // and makes play and save do nothing until the next recording.
            if (tempAudioFile != null && tempAudioFile.exists() && tempAudioFile.canRead()) {
                StringBuilder filename = new StringBuilder(tempAudioFile.getName())
                        .append(" ").append(getString(R.string.saved));

                Toast.makeText(getApplicationContext(), filename.toString(),
                        Toast.LENGTH_LONG).show();
            } else {
                tempAudioFile = null;
            }
            updateViews();
        }
    };

}
