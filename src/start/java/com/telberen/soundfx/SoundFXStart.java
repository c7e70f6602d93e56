/*
 * Drives the app once from launch to home-screen widget and prints what a user would see. It boots
 * the phone and accepts every prompt, then resolves and starts the package's launch activity. Next
 * it idles the main looper and reads the sound list's card titles, then renders the window's decor
 * view into a PNG. Last, it creates a MainWidget through the shadow widget manager and prints the
 * four labels of its layout. Each step reads views that the one before it set up, so the order of
 * the steps matters.
 */
package com.telberen.soundfx;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;

import phone.Phone;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The start: runs SoundFX on Robolectric as a phone would. The launcher starts the MAIN/LAUNCHER
 * activity for a user who accepts the permission prompts; the screen's cards are printed and the
 * screen is written to target/soundfx-screen.png; then a widget is placed on the home screen.
 * README: mvn -B -q test -Dtest=SoundFXStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class SoundFXStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.boot();
        // Prompts are answered only after boot, matching the order the test base and the recorder
        // tests use.
        Phone.userAcceptsEverything();

        // The activity class comes from the manifest's launcher entry by name; if no entry exists
        // the intent is null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent()
                .getClassName()).asSubclass(Activity.class), launch).setup().get();
        // setup() takes the activity to resumed; idling then runs work posted during startup
        // before the list is read.
        idleMainLooper();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.sounds_recycler_view);
        System.out.println("SoundFX settings screen, " + list.getAdapter().getItemCount()
                + " sounds; cards on screen:");
        // Only the children that are currently laid out get printed, so this can be fewer than the
        // item count; each title's blank-line break is shown as " | ".
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView card = (TextView) list.getChildAt(i).findViewById(R.id.title_textview);
            System.out.println("  [" + card.getText().toString().replace("\n\n", " | ") + "]");
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size from the qualifier, and native graphics
        // mode makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, so under Maven the file lands in
        // the project's target folder.
        File png = new File("target/soundfx-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);

        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget makes the provider run its update, so the inflated play layout already
        // holds the labels read below.
        int widget = home.createWidget(MainWidget.class, R.layout.main_widget_play);
        View shown = home.getViewFor(widget);
        System.out.println("Home-screen widget " + widget + ": ["
                + ((TextView) shown.findViewById(R.id.play_button)).getText() + "] ["
                + ((TextView) shown.findViewById(R.id.sound_title)).getText() + "] ["
                + ((TextView) shown.findViewById(R.id.settings_button)).getText() + "] ["
                + ((TextView) shown.findViewById(R.id.record_button)).getText() + "]");
    }
}
