package com.telberen.soundfx;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bootPhone() {
        Phone.boot();
    }

    /** Starts the activity that the launcher starts: the manifest's MAIN/LAUNCHER one */
    private Activity launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(launcher, intent).setup();
        idleMainLooper();
        return controller.get();
    }

    @Test
    public void launcherShowsToolbarMenuAndEmptyViewWithoutSounds() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity activity = launch();

        Menu menu = ((Toolbar) activity.findViewById(R.id.settings_toolbar)).getMenu();
        assertEquals(4, menu.size());
        assertNotNull(menu.findItem(R.id.search).getActionView());
        assertNotNull(menu.findItem(R.id.action_refresh));
        assertNotNull(menu.findItem(R.id.action_rate_me));
        assertNotNull(menu.findItem(R.id.action_app_info));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_recycler_view).getVisibility());
    }
}
