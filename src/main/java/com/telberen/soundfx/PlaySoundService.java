package com.telberen.soundfx;

import android.Manifest;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;

/** Play sound snippets or full tracks */
public class PlaySoundService extends Service
        implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {
    /** Action for specifying an intent to play a sound */
    public static final String PLAY_ACTION = "play_action";
    /** Action for specifying an intent to stop sound playback */
    public static final String STOP_ACTION = "stop_action";
    /** default snippet play duration */
    public static final long DEFAULT_SNIPPET_PLAY_DURATION = 7000;
    /** default snippet fadeout duration */
    public static final long DEFAULT_SNIPPET_FADEOUT_DURATION = 2000;
    /** max number of volume steps */
    private static final int MAX_VOLUME_NUMBER = 100;
    /** binder for communicating with service */
    private final IBinder binder = new PlaySoundBinder();
    /** media player instance */
    private MediaPlayer mediaPlayer;
    /** if currently requested sound is snippet play back */
    private boolean playSnippet = false;
    /** current snippet volume level */
    private float currentVolume = MAX_VOLUME_NUMBER;
    /** handler used to post the delayed snippet volume callbacks */
    private Handler handler = new Handler();
    /** snippet duration to play full volume */
    private long snippetPlayDuration;
    /** snippet duration to fade out volume after snippet play duration */
    private long snippetFadeoutDuration;
    /**
     * runnable that steps the volume down while fading out
     * a snippet and stops playback when volume runs out
     */
    private Runnable fullVolumeTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Any IllegalStateException from isPlaying or setVolume ends the snippet through the
            // same stop and completion path.
            try {
                // Once playback has stopped, the runnable does nothing and posts nothing, which
                // ends the chain of callbacks.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // decrement current volume and get next volume step
                    currentVolume--;
                    // Volume follows a logarithmic curve over the remaining steps. At
                    // currentVolume 99 it is 1 - log(1)/log(100) = 1, at 90 it is 0.5, at 50 about
                    // 0.15 and at 0 it is 0, so most of the drop happens early in the fade.
                    final float volume = (float)
                            (1 - (Math.log(MAX_VOLUME_NUMBER - currentVolume)
                                    / Math.log(MAX_VOLUME_NUMBER)));
                    mediaPlayer.setVolume(volume, volume);

                    // currentVolume starts at MAX_VOLUME_NUMBER, so the fade runs 100 steps (99
                    // down to 0), and the decrement to -1 ends playback.
                    if (currentVolume >= 0) {
                        // figure out what time frame to fade out
                        final long fadeOutTime;
                        // Fade time is capped by what remains after the play window. Example: an
                        // 8000 ms track with a 7000 ms window leaves 1000 ms, so the 2000 ms
                        // default fade shrinks to 1000 ms, posted as 100 steps of 10 ms instead of
                        // 20 ms.
                        final long timeRemainingAfterSnippetPlay = trackLengthMillis
                                - snippetPlayDuration;
                        if (snippetFadeoutDuration < timeRemainingAfterSnippetPlay) {
                            // playing snippet full time
                            fadeOutTime = snippetFadeoutDuration;
                        } else {
                            // snippet is near end so don't go past that point
                            fadeOutTime = timeRemainingAfterSnippetPlay;
                        }

                        // set handler callback for next volume value
                        handler.postDelayed(this, fadeOutTime / MAX_VOLUME_NUMBER);
                    } else {
                        // out of volume steps so stop and clean up
                        stopMediaPlayer();
                        onCompletion(mediaPlayer);
                    }
                }
            } catch (IllegalStateException ise) {
                // media player not in correct state so stop and clean up
                stopMediaPlayer();
                onCompletion(mediaPlayer);
            }
        }
    };
    /** id of the sound currently playing */
    private long currentlyPlayingSoundId;
    /** length of the currently playing track in millis */
    private long trackLengthMillis;
    /** if a client is still bound to the service */
    private boolean bound = false;
    /** list of completion listeners */
    private ArrayList<MediaPlayer.OnCompletionListener> onCompletionListeners;

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Any action other than PLAY_ACTION, including STOP_ACTION, only stops the service.
        final String action = intent.getAction();
        if (action != null && action.equals(PLAY_ACTION)) {
            // PLAY_ACTION always plays the stored preference sound, with the track length and
            // snippet mode left as last set.
            currentlyPlayingSoundId = getCurrentSoundId();
            WidgetHelper.changeWidgetToStop(this);
            initializeMediaPlayer();
            // return START_NOT_STICKY so we don't try to
            // recover from abnormal service termination
            return START_NOT_STICKY;
        } else {
            stopSelf();
        }

        // return START_NOT_STICKY so we don't try to
        // recover from abnormal service termination
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        bound = false;
        // Returning true makes the system call onRebind for later binds, which restores the bound
        // flag.
        return true;
    }

    @Override
    public void onRebind(final Intent intent) {
        bound = true;
    }

    @Override
    public void onDestroy() {
        WidgetHelper.changeWidgetToPlay(this);
        // Drops queued fade steps so none run after the service is destroyed.
        handler.removeCallbacks(fullVolumeTimerRunnable);
        releaseMediaPlayer();
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // Any focus change, including a gain, ends playback.
        stopMediaPlayer();
        onCompletion(mediaPlayer);
    }

    /**
     * This is the shared end-of-playback path, also called directly on errors, focus changes and
     * failed setup, where mp may be null. Listeners always receive null rather than the player.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(PlaySoundService.this);

        // playback is finished so drop pending fade callbacks and leave snippet mode
        handler.removeCallbacks(fullVolumeTimerRunnable);
        playSnippet = false;

        if (onCompletionListeners != null) {
            for (MediaPlayer.OnCompletionListener listener : onCompletionListeners) {
                listener.onCompletion(null);
            }
        }

        // A bound client keeps the service alive after playback ends; otherwise the service stops
        // itself.
        if (!bound) {
            // no bound clients so stop the service
            stopSelf();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        stopMediaPlayer();
        onCompletion(mp);
        // Returning true tells MediaPlayer the error is handled, so it does not call the
        // completion listener a second time.
        return true;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // The fade starts after the snippet play duration (7000 ms by default); tracks no longer
        // than that play to their end without a fade.
        if (playSnippet && trackLengthMillis > snippetPlayDuration) {
            // snippet should play and track is long enough so set initial delay
            handler.postDelayed(fullVolumeTimerRunnable, snippetPlayDuration);
        }

        playMediaPlayer();
    }

    /** Prepare media player for playback */
    private void initializeMediaPlayer() {
        // a fade still queued for the previous sound must not run on this one
        handler.removeCallbacks(fullVolumeTimerRunnable);
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(settingsIntent);

            // Running completion here abandons focus, notifies listeners and stops the service if
            // unbound, even though nothing was played.
            onCompletion(mediaPlayer);
        } else {
            if (mediaPlayer != null) {
                // reset() returns a reused player to its idle state so a new data source can be
                // set.
                mediaPlayer.reset();
            } else {
                // create media player and set parameters
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setLooping(false);
            }

            // get the track to play and set it based on the id
            final Uri trackUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    currentlyPlayingSoundId);

            try {
                mediaPlayer.setDataSource(getApplicationContext(), trackUri);
                mediaPlayer.setOnPreparedListener(this);
                // Preparation is asynchronous; playback begins in onPrepared.
                mediaPlayer.prepareAsync();
            } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);

                onCompletion(mediaPlayer);
            }
        }
    }

    /** Play sound sample/snippet from the media player */
    private void playMediaPlayer() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(PlaySoundService.this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // If focus is refused, the prepared track is never started and playback ends at once.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Start playback
            WidgetHelper.changeWidgetToStop(this);
            mediaPlayer.start();
        } else {
            onCompletion(mediaPlayer);
        }
    }

    /** Stop any playing sound that came from the media player */
    private void stopMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                // stop() throws IllegalStateException when the player is in a state that cannot
                // stop. It is ignored so callers can still run completion handling.
                mediaPlayer.stop();
            } catch (IllegalStateException ise) {
                // ignore media player state
            }
        }
    }

    /** Clear out media player resources */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ise) {
                // if media player not in proper state, just release it
            }

            mediaPlayer.release();
            // Clearing the field makes the next initialization build a fresh player with its
            // listeners.
            mediaPlayer = null;
        }
    }

    /**
     * Retrieve the current sound id from SharedPreferences
     *
     * @return
     *  id of the current sound preference
     */
    private long getCurrentSoundId() {
        // retrieve active sound information from default preferences
        SharedPreferences defaultPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        return defaultPreferences.getLong("sound_fx_key", -1);
    }

    /** Stop the service */
    private void killSelf() {
        stopSelf();
    }

    /** Interact with service through an instance of the binder class */
    public class PlaySoundBinder extends Binder {

        /**
         * Prepare and play the sound identified by the parameter
         *
         * @param currentId
         *              id of the sound to play or -1 for the current default preference sound
         * @param length
         *              length of the sound in millis
         */
        public void playSound(final long currentId, final long length) {
            // Any negative id, not only -1, falls back to the stored preference.
            if (currentId < 0) {
                currentlyPlayingSoundId = getCurrentSoundId();
            } else {
                currentlyPlayingSoundId = currentId;
            }

            trackLengthMillis = length;
            initializeMediaPlayer();
        }

        /**
         * Play a snippet of the sound identified by the parameter for playback
         *
         * @param currentId
         *              id of the sound to play or -1 for the current default preference sound
         * @param length
         *              length of the sound in millis
         * @param snippetPlay
         *              duration in millis to play sound snippet
         * @param snippetFade
         *              duration in millis to fade out sound snippet
         */
        public void playSoundSnippet(final long currentId,
                                     final long length,
                                     final long snippetPlay,
                                     final long snippetFade) {
            // set up play and fade durations
            if (snippetPlay <= 0) {
                // Zero or negative durations fall back to the 7000 ms play and 2000 ms fade
                // defaults.
                snippetPlayDuration = DEFAULT_SNIPPET_PLAY_DURATION;
            } else {
                snippetPlayDuration = snippetPlay;
            }

            if (snippetFade <= 0) {
                snippetFadeoutDuration = DEFAULT_SNIPPET_FADEOUT_DURATION;
            } else {
                snippetFadeoutDuration = snippetFade;
            }

            // set snippet play and play back sound
            playSnippet = true;
            // Resets the step counter so every snippet fades through all 100 steps.
            currentVolume = MAX_VOLUME_NUMBER;
            playSound(currentId, length);
        }

        /** Stop sound, snippet or full sound that is playing */
        public void stopSound() {
            stopMediaPlayer();
            onCompletion(mediaPlayer);
        }

        /**
         * Get the id of the sound selected for playback
         *
         * @return
         *      sound identifier of the current sound selection
         */
        public long getCurrentlyPlayingSoundId() {
            return currentlyPlayingSoundId;
        }

        /**
         * Get if a sound is currently playing
         * @return
         *      true if sound is currently playing, false otherwise
         */
        public boolean isSoundPlaying() {
            return (mediaPlayer != null) ? mediaPlayer.isPlaying() : false;
        }

        /**
         * Register callback when sound is done playing
         *
         * @param listener
         *      the listener to implement when media player is done playback
         */
        public void registerSoundFinishedListener(MediaPlayer.OnCompletionListener listener) {
            // Null listeners are ignored. The list is created on the first registration and keeps
            // duplicates, so a listener registered twice is called twice.
            if (onCompletionListeners == null && listener != null) {
                onCompletionListeners = new ArrayList<>();
            }

            if (listener != null) {
                onCompletionListeners.add(listener);
            }
        }

        /** Stop the service */
        public void stopSoundService() {
            killSelf();
        }
    }
}
