/*
 * Tests the sound-list settings screen from launch. It covers listing, searching and refreshing
 * rows from the media library, choosing and previewing a sound through the play service, the timed
 * snippet fade, the rate prompt, the app-info dialog, widget configuration and the read-permission
 * path. Each test grants or withholds read access and inserts media rows with the base-class
 * helpers. It then launches the activity from the launcher intent, so the screen queries rows that
 * already exist. Default shared preferences carry the chosen sound and the rate prompt's state, so
 * the tests seed or read them directly.
 */
package com.telberen.soundfx;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class SettingsActivityTest extends PhoneTestBase {

    private void grantRead() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.sounds_recycler_view);
    }

    private static View card(Activity activity, int position) {
        // Looks the card up by adapter position; this throws when that position has no bound
        // holder, for example one that has not been laid out.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String cardText(Activity activity, int position) {
        return ((TextView) card(activity, position).findViewById(R.id.title_textview)).getText()
                .toString();
    }

    private PlaySoundService.PlaySoundBinder binder() {
        // Takes the binder straight from the controller's service, so playback state can be read
        // without going through a connection.
        return (PlaySoundService.PlaySoundBinder) boundService.get().onBind(null);
    }

    @Test
    public void launcherShowsToolbarMenuAndEmptyViewWithoutSounds() throws Exception {
        grantRead();
        Activity activity = launch().get();

        Menu menu = ((Toolbar) activity.findViewById(R.id.settings_toolbar)).getMenu();
        // The toolbar holds four items: search with a SearchView action view, refresh, rate and
        // app info; with no rows the empty view is shown.
        assertEquals(4, menu.size());
        assertTrue(menu.findItem(R.id.search).getActionView() instanceof SearchView);
        assertNotNull(menu.findItem(R.id.action_refresh));
        assertNotNull(menu.findItem(R.id.action_rate_me));
        assertNotNull(menu.findItem(R.id.action_app_info));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_recycler_view).getVisibility());
    }

    @Test
    public void browseListsTheMediaRowsWithNameDurationAndSize() throws Exception {
        grantRead();
        addSound("tone_01_a3_220hz.mp3", "Low A");
        addSound("tone_10_c5_523hz.mp3", "High C");
        Activity activity = launch().get();

        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_recycler_view).getVisibility());
        // Card text is the file name, a blank line, then a space-led duration in seconds and a
        // size in kb; for example, the low tone lasts 3.1 s and takes 6.05 kb.
        assertEquals("tone_01_a3_220hz.mp3\n\n 3.1sec, 6.05kb", cardText(activity, 0));
        assertEquals("tone_10_c5_523hz.mp3\n\n 2.09sec, 4.08kb", cardText(activity, 1));
        // an album without art: the default background, the default title colour and font
        ImageView art = (ImageView) card(activity, 0).findViewById(R.id.art_imageview);
        assertEquals(R.drawable.default_list_background,
                shadowOf(art.getDrawable()).getCreatedFromResId());
        TextView title = (TextView) card(activity, 0).findViewById(R.id.title_textview);
        // Without album art the title keeps the default pink colour and the bundled light font.
        assertEquals(Color.rgb(255, 40, 129), title.getCurrentTextColor());
        assertEquals("fonts/Roboto-Light.ttf",
                shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void comingBackToTheScreenStillListsTheSoundsAndACardPlays() throws Exception {
        grantRead();
        long id = addSound("tone_01_a3_220hz.mp3", "Low A");
        addSound("tone_10_c5_523hz.mp3", "High C");
        ActivityController<Activity> controller = launch();

        // The full trip through pause, stop, restart and resume must keep the list filled, and a
        // tap must still reach the service afterwards.
        controller.pause().stop().restart().start().resume();
        idleMainLooper();
        Activity activity = controller.get();
        assertEquals(2, list(activity).getAdapter().getItemCount());
        card(activity, 0).performClick();
        idleMainLooper();
        assertTrue(binder().isSoundPlaying());
        assertEquals(id, binder().getCurrentlyPlayingSoundId());
    }

    @Test
    public void searchNarrowsTheListAndAnEmptySearchShowsAllAgain() throws Exception {
        grantRead();
        addSound("tone_01_a3_220hz.mp3", "Doorbell");
        addSound("tone_02_b3_247hz.mp3", "Laser");
        Activity activity = launch().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.settings_toolbar)).getMenu();
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();

        // Submitting "door" keeps only the row titled Doorbell; the card shows the file name, not
        // the title, so its text starts with tone_01.
        search.setQuery("door", true);
        idleMainLooper();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertTrue(cardText(activity, 0).startsWith("tone_01"));

        // An empty query restores every row, even when it is not submitted.
        search.setQuery("", false);
        idleMainLooper();
        assertEquals(2, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void aSearchTypedWhileTheListScrollsBindsFromTheRowsItShows() throws Exception {
        grantRead();
        // Twelve rows that have only a display name, enough for the list to scroll.
        for (int i = 1; i <= 12; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, "sound" + i);
            addRow(values);
        }
        Activity activity = launch().get();
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.settings_toolbar))
                .getMenu().findItem(R.id.search).getActionView();

        // the results reach the list only through the main thread, after this scroll
        search.setQuery("sound12", true);
        // The scroll comes after the query is submitted but before the main looper runs, and the
        // card must still bind from the filtered rows, so the single result reads sound12.
        list(activity).scrollBy(0, 5000);
        idleMainLooper();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertTrue(cardText(activity, 0).startsWith("sound12"));
    }

    @Test
    public void theRefreshItemAndAPullOnTheListEachPickUpARowAddedSince() throws Exception {
        grantRead();
        addSound("tone_01_a3_220hz.mp3", "First");
        Activity activity = launch().get();
        addSound("tone_02_b3_247hz.mp3", "Second");
        // A row added after launch is not shown until a refresh; the menu item and the
        // pull-to-refresh listener each reload the list.
        assertEquals(1, list(activity).getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        idleMainLooper();
        assertEquals(2, list(activity).getAdapter().getItemCount());

        addSound("tone_03_c4_262hz.mp3", "Third");
        SwipeRefreshLayout pull = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh);
        // what the layout does once a pull is let go past its threshold and the spinner is in place
        pull.setRefreshing(true);
        // The listener is read from the layout's private field and called directly, skipping the
        // touch gesture; after the reload the spinner must be turned off.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener")
                .onRefresh();
        idleMainLooper();
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void tappingACardStoresItPlaysASnippetAndTappingAgainStops() throws Exception {
        grantRead();
        long id = addSound("tone_01_a3_220hz.mp3", "Low A");
        Activity activity = launch().get();
        View card = card(activity, 0);

        card.performClick();
        idleMainLooper();
        // One tap stores the id, title and album id in default preferences. It also marks the card
        // selected, shows its stop icon, flips the card with a FlipAnimation and starts playback.
        assertEquals(id, prefs().getLong(SettingsActivity.SOUND_FX_KEY, -1));
        assertEquals("Low A", prefs().getString(SettingsActivity.SOUND_TITLE_KEY, null));
        // the library's first album, the one without a name, holds the sound
        assertEquals(1, prefs().getLong(SettingsActivity.SOUND_ART_KEY, -1));
        assertEquals(View.VISIBLE, card.findViewById(R.id.selected_image).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.stop_image).getVisibility());
        assertTrue(card.getAnimation() instanceof FlipAnimation);
        assertTrue(binder().isSoundPlaying());
        assertEquals(id, binder().getCurrentlyPlayingSoundId());

        // A second tap stops playback; a third starts it again, and 3.2 s later the 3.1 s tone has
        // ended on its own, which hides the stop icon.
        card.performClick();
        idleMainLooper();
        assertFalse(binder().isSoundPlaying());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.stop_image).getVisibility());

        card.performClick();
        idleMainLooper();
        assertTrue(binder().isSoundPlaying());
        idleFor(3200);
        assertFalse(binder().isSoundPlaying());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.stop_image).getVisibility());
    }

    @Test
    public void firstStartWithWritePermissionCopiesAndListsTheElevenBundledSounds()
            throws Exception {
        // On a first start with write permission, the app copies eleven bundled sounds into its
        // external files directory and lists each of them.
        Phone.userAcceptsEverything();
        Activity activity = launch().get();

        File[] copied = app.getExternalFilesDir("").listFiles();
        assertEquals(11, copied.length);
        assertEquals(11, list(activity).getAdapter().getItemCount());
        assertTrue(cardText(activity, 0).startsWith("tone_01_a3_220hz.mp3\n\n 3.1sec"));
    }

    /** The wall clock cannot be moved here, so the stored time of the first run moves back */
    private void aDayPasses() {
        String key = "sound_fx_rated_time_key";
        // The stored first-run time moves back one day and one minute, so the next resume counts
        // as more than a day later.
        prefs().edit().putLong(key, prefs().getLong(key, 0) - Duration.ofDays(1).plusMinutes(1)
                .toMillis()).apply();
    }

    @Test
    public void ratePromptComesADayAfterTheFirstRunAndItsButtonsDoWhatTheySay()
            throws Exception {
        grantRead();
        ActivityController<Activity> controller = launch();
        // No prompt appears on the first run.
        assertNull(ShadowDialog.getLatestDialog());

        aDayPasses();
        // A resume after a day shows the prompt. Its negative button dismisses it, and the resume
        // right after shows nothing new, so one dialog has been shown in all.
        controller.pause().resume();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ((android.support.v7.app.AlertDialog) prompt)
                .getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idleMainLooper();
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // nothing handles market: links here, so Rate falls back to the web page
        shadowOf(app).checkActivities(true);
        // With activity checks on, an intent with no handler fails. Only the web page gets a
        // handler, so the store link fails and Rate opens the web page instead, which leaves the
        // rated flag false.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.telberen.soundfx"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        aDayPasses();
        controller.pause().resume();
        prompt = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) prompt)
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertFalse(prefs().getBoolean("sound_fx_has_been_rated_key", false));

        // the store app takes market: links, and then the prompts end
        shadowOf(app).checkActivities(false);
        shadowOf(controller.get()).clickMenuItem(R.id.action_rate_me);
        assertEquals("market://details?id=com.telberen.soundfx",
                shadowOf(app).getNextStartedActivity().getDataString());
        // A successful store start sets the rated flag, after which another day and another resume
        // show no new dialog.
        assertTrue(prefs().getBoolean("sound_fx_has_been_rated_key", false));
        int shown = ShadowDialog.getShownDialogs().size();
        aDayPasses();
        controller.pause().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void appInfoShowsVersionBuildTypeAndDeveloperWithTheMailLinked() throws Exception {
        grantRead();
        Activity activity = launch().get();

        shadowOf(activity).clickMenuItem(R.id.action_app_info);
        TextView message = (TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message);
        String text = message.getText().toString();
        // The message begins with the version name, the version code, the build type and a
        // developer line whose address is a mailto link.
        assertTrue(text, text.startsWith("Version:  4.3\nBuild: 26\nType: release\nDeveloper: "));
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("mailto:developer@mail.example", links[0].getURL());
    }

    @Test
    public void configuringAWidgetReturnsItsIdOnBackAndShowsThePlayLayout() throws Exception {
        grantRead();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // A widget is created first so its id can go into the configure intent, which resolves to
        // this package's configuration activity.
        int widgetId = shadowOf(widgets).createWidget(MainWidget.class, R.layout.main_widget_stop);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = start(configure).get();

        // Back finishes with RESULT_OK and the widget id, and the widget is drawn again with the
        // play layout, which has a play button.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertNotNull(shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.play_button));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCardWhoseAlbumHasArtShowsItAndTakesItsTitleColourFromIt() throws Exception {
        grantRead();
        File art = new File(app.getFilesDir(), "blue.png");
        // A 40 by 40 solid blue PNG is stored as the art of a new album row, and the sound row
        // points at that album.
        Bitmap blue = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(art)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues album = new ContentValues();
        album.put(MediaStore.Audio.Albums.ALBUM_ART, art.getPath());
        Uri albumRow = app.getContentResolver().insert(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album);
        ContentValues sound = new ContentValues();
        sound.put(MediaStore.Audio.Media.DISPLAY_NAME, "blues.mp3");
        sound.put(MediaStore.Audio.Media.ALBUM_ID, Long.parseLong(albumRow.getLastPathSegment()));
        addRow(sound);
        Activity activity = launch().get();

        View card = card(activity, 0);
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) card.findViewById(R.id.art_imageview))
                .getDrawable();
        // The card shows the art itself, checked at its centre pixel.
        assertEquals(Color.BLUE, shown.getBitmap().getPixel(20, 20));
        // the hue opposite blue's (240 + 180 - 360), its brightness turned down to a third
        int expected = Color.HSVToColor(new float[]{60f, 0.95f, 0.5f - (1f - 0.5f) / 3});
        assertEquals(expected,
                ((TextView) card.findViewById(R.id.title_textview)).getCurrentTextColor());
    }

    @Test
    public void cardsShowDurationsAndSizesInTheirUnits() throws Exception {
        grantRead();
        // Each pair is a duration in ms and a size in bytes. 3725500 ms is 1 h 2 min 5.5 s; 0 ms
        // prints "0 sec"; 120000 ms is whole minutes with no seconds; 45250 ms keeps two decimals.
        // The sizes step through bytes, kb (1536 is 1.5), mb (5<<20) and gb (3<<30).
        long[][] rows = {{3725500, 512}, {0, 1536}, {120000, 5L << 20}, {45250, 3L << 30}};
        for (long[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, "s");
            values.put(MediaStore.Audio.Media.DURATION, row[0]);
            values.put(MediaStore.Audio.Media.SIZE, row[1]);
            addRow(values);
        }
        Activity activity = launch().get();

        assertEquals("s\n\n1hrs 2min 5.5sec, 512.0bytes", cardText(activity, 0));
        assertEquals("s\n\n0 sec, 1.5kb", cardText(activity, 1));
        assertEquals("s\n\n 2min, 5.0mb", cardText(activity, 2));
        assertEquals("s\n\n 45.25sec, 3.0gb", cardText(activity, 3));
    }

    @Test
    public void snippetFadesAfterSevenSecondsAndTheFadeShortensNearTheTrackEnd()
            throws Exception {
        grantRead();
        addSound("tone_07_g4_392hz.mp3", "Ten seconds");
        addSound("tone_06_f4_349hz.mp3", "Eight and a half seconds");
        final MediaPlayer[] player = new MediaPlayer[1];
        // The create listener keeps the newest MediaPlayer, and each new play replaces it.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        Activity activity = launch().get();
        View card = card(activity, 0);

        card.performClick();
        // Finds the uptime at which playback began, so the later checks are measured from the real
        // start rather than from the tap.
        long started = playbackStart(player[0]);
        idleUntil(started + 6990);
        assertEquals(0f, shadowOf(player[0]).getLeftVolume(), 0f);
        // The volume reads 0 just before the 7 s mark and 1 at it, where the fade begins.
        idleUntil(started + 7000);
        assertEquals(1f, shadowOf(player[0]).getLeftVolume(), 0f);
        // the 50th of 100 steps, 20 ms apart over the 2 s fade: 1 - log(50) / log(100)
        idleUntil(started + 7000 + 49 * 20);
        // 1 - log(50) / log(100) = 1 - 1.699 / 2, which is about 0.1505.
        assertEquals(0.1505f, shadowOf(player[0]).getLeftVolume(), 0.0001f);
        assertTrue(binder().isSoundPlaying());
        // After all 100 steps, 2 s past the window, playback has stopped and the card's stop icon
        // is hidden.
        idleUntil(started + 7000 + 100 * 20);
        assertFalse(binder().isSoundPlaying());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.stop_image).getVisibility());

        // 8.57 s leaves 1.57 s after the 7 s window, so the steps come 15 ms apart
        card(activity, 1).performClick();
        started = playbackStart(player[0]);
        // The same curve with 15 ms spacing, from 1570 ms over 100 steps with the fraction
        // dropped.
        idleUntil(started + 7000 + 49 * 15);
        assertEquals(0.1505f, shadowOf(player[0]).getLeftVolume(), 0.0001f);
        idleUntil(started + 7000 + 100 * 15);
        assertFalse(binder().isSoundPlaying());

        // a card tapped a second into another's snippet gets its own 7 s and its own fade
        card(activity, 1).performClick();
        idleFor(1000);
        // Tapping the first card one second into the second card's snippet restarts the timing
        // from this new start.
        card.performClick();
        started = playbackStart(player[0]);
        idleUntil(started + 7000 + 49 * 20);
        assertEquals(0.1505f, shadowOf(player[0]).getLeftVolume(), 0.0001f);
        idleUntil(started + 7000 + 100 * 20);
        assertFalse(binder().isSoundPlaying());

        // a client's own times: 3 s, then a 1 s fade in 10 ms steps
        binder().playSoundSnippet(-1, 10000, 3000, 1000);
        // Uses the same start-time measurement as the taps, now for a snippet that a client asked
        // for directly.
        started = playbackStart(player[0]);
        idleUntil(started + 3000 + 49 * 10);
        assertEquals(0.1505f, shadowOf(player[0]).getLeftVolume(), 0.0001f);
        idleUntil(started + 3000 + 100 * 10);
        assertFalse(binder().isSoundPlaying());
    }

    @Test
    public void aStoppedPreviewLeavesTheWidgetsPlayToTheWholeSound() throws Exception {
        grantRead();
        addSound("tone_07_g4_392hz.mp3", "Ten seconds");
        View card = card(launch().get(), 0);
        card.performClick();
        idleMainLooper();
        card.performClick();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Stopping the preview gives up audio focus, with the service as the listener.
        assertEquals(boundService.get(), shadowOf(audio).getLastAbandonedAudioFocusListener());

        // A play command sent to the service plays the whole sound: 9.5 s in, well past the 7 s
        // snippet window, it is still playing.
        boundService.withIntent(new Intent(app, PlaySoundService.class)
                .setAction(PlaySoundService.PLAY_ACTION)).startCommand(0, 1);
        idleFor(9500);
        assertTrue(binder().isSoundPlaying());
    }

    @Test
    public void aTapBeforeThePlayerServiceConnectsStillStoresTheChoice() throws Exception {
        grantRead();
        long id = addSound("tone_01_a3_220hz.mp3", "Low A");
        // Binding to the play service fails, so the tap happens without a binder; the choice must
        // still be stored and the card marked.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PlaySoundService.class));
        Activity activity = launch().get();

        card(activity, 0).performClick();
        assertEquals(id, prefs().getLong(SettingsActivity.SOUND_FX_KEY, -1));
        assertEquals(View.VISIBLE, card(activity, 0).findViewById(R.id.selected_image)
                .getVisibility());
    }

    private static long playbackStart(MediaPlayer player) {
        idleMainLooper();
        // The current uptime minus how far the player has got gives the uptime at which playback
        // began.
        return SystemClock.uptimeMillis() - player.getCurrentPosition();
    }

    private static void idleUntil(long uptimeMillis) {
        // Moves the clock only by the gap up to the target uptime.
        idleFor(uptimeMillis - SystemClock.uptimeMillis());
    }

    @Test
    public void withoutReadPermissionTheChoiceIsResetAndTheAnswerIsHandled() throws Exception {
        addSound("tone_01_a3_220hz.mp3", "Low A");
        // A previous choice is seeded. Launching without read permission resets the id and art to
        // -1 and the title to empty, asks with request code 1 and lists nothing.
        prefs().edit().putLong(SettingsActivity.SOUND_FX_KEY, 1)
                .putString(SettingsActivity.SOUND_TITLE_KEY, "Low A")
                .putLong(SettingsActivity.SOUND_ART_KEY, 3).apply();
        Activity activity = launch().get();

        assertEquals(-1, prefs().getLong(SettingsActivity.SOUND_FX_KEY, 0));
        assertEquals("", prefs().getString(SettingsActivity.SOUND_TITLE_KEY, null));
        assertEquals(-1, prefs().getLong(SettingsActivity.SOUND_ART_KEY, 0));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, list(activity).getAdapter().getItemCount());

        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // A refusal shows the final explanation toast, and the list stays empty.
        activity.onRequestPermissionsResult(1, read, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.external_storage_final_permission_explanation),
                ShadowToast.getTextOfLatestToast());

        grantRead();
        // A later grant through the same callback loads the list, which now holds the one row.
        activity.onRequestPermissionsResult(1, read, new int[]{PackageManager.PERMISSION_GRANTED});
        idleMainLooper();
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }
}
