package com.telberen.soundfx;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import phone.Phone;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Boots the phone's stand-ins before each test and starts the app's parts as Android does */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceController<PlaySoundService> boundService;

    @Before
    public void bootPhone() {
        boundService = Phone.boot();
    }

    /** Starts the activity an intent resolves to, as the system does, and lets it settle */
    protected <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<T> activity = (Class<T>) Class.forName(name);
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        idleMainLooper();
        return controller;
    }

    protected <T extends Activity> ActivityController<T> launch() throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Puts a bundled tone into the media library as another app would; returns its row id */
    protected long addSound(String asset, String title) throws Exception {
        File file = new File(app.getFilesDir(), asset);
        try (InputStream in = app.getAssets().open("sounds/" + asset);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.DURATION,
                MediaPlayer.create(app, Uri.fromFile(file)).getDuration());
        return addRow(values);
    }

    /** Lets the phone's clock run on by the given time, running what falls due on the way */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected long addRow(ContentValues values) {
        Uri row = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values);
        return Long.parseLong(row.getLastPathSegment());
    }
}
