/*
 * Host stand-in: what the phone does around the app that Robolectric leaves to the caller. It
 * registers the media library and documents providers, hands a bind of PlaySoundService the real
 * service's binder (Robolectric creates no bound service by itself), and stands for a user who
 * accepts the permission prompts with the shared storage mounted. The start and the tests use it.
 */
package phone;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import com.telberen.soundfx.PlaySoundService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {

    private Phone() {
    }

    /**
     * Starts the phone's parts: the providers, and PlaySoundService for binding. AsyncTask work
     * runs as soon as it is handed over, so a run is repeatable; its results still reach the main
     * thread through the main looper.
     *
     * @return the service that a bind of PlaySoundService reaches
     */
    public static ServiceController<PlaySoundService> boot() {
        Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.class,
                ExternalStorageDocumentsProvider.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, PlaySoundService.class);
        ServiceController<PlaySoundService> service =
                Robolectric.buildService(PlaySoundService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaySoundService.class), service.get().onBind(bind));
        return service;
    }

    /** A user who accepts every prompt, with the shared storage mounted */
    public static void userAcceptsEverything() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }
}
