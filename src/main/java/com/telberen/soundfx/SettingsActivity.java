/*
 * Lists sounds in a two-column grid through SoundListAdapter, which also acts as the
 * CursorInterface that search, swipe-to-refresh, the refresh menu item, permission results and the
 * copy task call to reload the list. On start it can copy the bundled sound assets into the app's
 * external files folder on a background task, add each one to the MediaStore and then reload the
 * list. Default SharedPreferences hold a first-run flag, a re-copy flag and the rating state
 * behind a prompt shown at most once per day that leads to the Play Store. When the screen is
 * opened to configure an app widget, Back returns that widget id as a result instead of the normal
 * back handling.
 */
package com.telberen.soundfx;

import android.Manifest;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements both listeners so the swipe layout and the rating dialog's two buttons call back into
 * this activity.
 */
public class SettingsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        DialogInterface.OnClickListener {

    private static final String TAG = "SettingsActivity";

    /**
     * Every preference key below carries the sound_fx_ prefix; onCreate deletes the older keys
     * that lacked it.
     */
    public static final String SOUND_FX_KEY = "sound_fx_key";
    public static final String SOUND_TITLE_KEY = "sound_fx_title_key";
    public static final String SOUND_ART_KEY = "sound_fx_art_key";
    /**
     * haveExternalFilesAlready needs exactly this many files in the external folder to treat the
     * copy as done.
     */
    private static final int NUMBER_OF_SUPPLIED_MP3 = 11;
    private static final String FIRST_RUN_KEY = "sound_fx_first_run_key";
    /**
     * Read with a default of true, so a folder that already has the right count is still recopied
     * once when write permission is granted; onStart stores false right after starting that copy.
     */
    private static final String HAS_INCORRECT_EXT_SOUNDS = "sound_fx_has_incorrect_ext_sounds";
    private static final String RATED_TIME_KEY = "sound_fx_rated_time_key";
    private static final String HAS_BEEN_RATED_KEY = "sound_fx_has_been_rated_key";

    /**
     * 24 × 60 × 60 × 1000, the least time that must pass between rating prompts.
     */
    private static final int MILLI_SECONDS_PER_DAY = 86400000;
    private static final String INTERNAL_SOUNDS_FOLDER = "sounds";
    private static final String MP3_MIME_TYPE = "audio/mp3";

    /**
     * Holds the same object as soundListAdapter, seen only through its reload methods.
     */
    private CursorInterface cursorInterface;
    private SoundListAdapter soundListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SharedPreferences masterDefaultPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // A missing key reads as true, so this branch runs on the first launch and then never
        // again, because it stores false.
        boolean wasFirstTime = masterDefaultPreferences.getBoolean(FIRST_RUN_KEY, true);
        if (wasFirstTime) {
            // removes the keys stored without the "sound_fx_" prefix
            masterDefaultPreferences.edit().remove("has_been_rated_key").remove("rated_time_key")
                    .remove("sound_title_key").remove("sound_art_key")
                    .putLong(RATED_TIME_KEY, System.currentTimeMillis())
                    .putBoolean(FIRST_RUN_KEY, false).apply();
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        RecyclerView sounds = (RecyclerView) findViewById(R.id.sounds_recycler_view);
        // Two vertical columns; the gap strategy lets items move between columns to fill holes
        // left by uneven item heights.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new
                StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager
                .GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        sounds.setLayoutManager(staggeredGridLayoutManager);
        // The adapter is given the empty-state view so it can show it when there are no rows.
        soundListAdapter = new SoundListAdapter(this, findViewById(R.id.empty_recycler_view));
        cursorInterface = soundListAdapter;
        sounds.setAdapter(soundListAdapter);
        ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh)).setOnRefreshListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences masterDefaultPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        // True when the folder is missing or its file count differs from NUMBER_OF_SUPPLIED_MP3.
        boolean needToTransferFiles = !haveExternalFilesAlready();
        boolean havePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Without write permission neither branch starts a copy; the copy then starts from
        // onRequestPermissionsResult once permission is granted.
        if (needToTransferFiles && havePermission) {
            new TransferFilesAsync().execute();
            masterDefaultPreferences.edit().putBoolean(HAS_INCORRECT_EXT_SOUNDS, false).apply();
        } else if (!needToTransferFiles && masterDefaultPreferences.
                getBoolean(HAS_INCORRECT_EXT_SOUNDS, true) && havePermission) {
            //the files transfers successfully but the file information is incorrect
            new TransferFilesAsync().execute();
            masterDefaultPreferences.edit().putBoolean(HAS_INCORRECT_EXT_SOUNDS, false).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences masterDefaultPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Once a Play Store listing has opened this stays true and the prompt never shows again.
        boolean hasBeenRated = masterDefaultPreferences.getBoolean(HAS_BEEN_RATED_KEY, false);
        if (!hasBeenRated) {
            long now = System.currentTimeMillis();
            // A default of 0 makes the gap huge, so a missing timestamp shows the prompt straight
            // away.
            long lastTimeRated = masterDefaultPreferences.getLong(RATED_TIME_KEY, 0);

            // Example: stamped at first run, then resumed 25 hours later, the gap is 90,000,000
            // ms, above 86,400,000, so the dialog shows; at 23 hours it does not.
            if (MILLI_SECONDS_PER_DAY < (now - lastTimeRated)) {
                // Both buttons go to onClick below; dismissing by other means stores nothing, so
                // the prompt appears again on the next resume.
                AlertDialog rateAlert = new AlertDialog.Builder(this).setMessage(R.string
                        .rate_dialog_msg).setTitle(R.string.app_name).setPositiveButton(R.string
                        .rate_dialog_positive_msg, this).setNegativeButton(R.string
                        .rate_dialog_negative_msg, this).create();
                rateAlert.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The adapter is closed when the activity is destroyed, so a restarted screen keeps it.
        soundListAdapter.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only the widget-configure launch takes this path; any other launch uses the normal back
        // behaviour.
        if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(getIntent().getAction())) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // Stays -1 when the intent has no extras; with extras but no id, the lookup yields
            // INVALID_APPWIDGET_ID.
            int mAppWidgetId = -1;
            if (extras != null) {
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            WidgetHelper.changeWidgetToPlay(this);
            Log.d(TAG, "first run, id: " + Integer.toString(mAppWidgetId));
            Intent resultValue = new Intent();
            // The id is passed back with RESULT_OK so the widget host keeps the widget being
            // configured.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        } else {
            Log.d(TAG, "not first run");
            super.onBackPressed();
        }
    }

    /**
     * Checks if the external files directory already holds the supplied sounds
     * @return true if it holds as many files as sounds are supplied, false otherwise
     */
    private boolean haveExternalFilesAlready() {
        // getExternalFilesDir returns null when external storage is not available, which counts as
        // nothing copied yet.
        File root = getExternalFilesDir("");
        if (root == null) {
            return false;
        }
        File[] files = root.listFiles();
        // Example: with 10 or 12 files this is false, so onStart copies again; only exactly 11
        // counts.
        return (files != null && files.length == NUMBER_OF_SUPPLIED_MP3);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        ComponentName cn = new ComponentName(this, SettingsActivity.class);
        // Ties the search view to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));

        MenuItem searchItem = menu.findItem(R.id.search);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Return true to allow the action view to expand
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Return true to allow the action view to collapse
                return true;
            }
        });
        // Submit and every text change both re-query the adapter, so the list filters as the user
        // types; false is returned only when no interface is set.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The user pressed enter, filter the sounds with the query
                boolean wasHandled = false;
                if (null != cursorInterface) {
                    cursorInterface.updateCursorWithQuery(query);
                    wasHandled = true;
                }
                return wasHandled;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // The user changed text in the SearchView
                boolean wasHandled = false;
                if (null != cursorInterface) {
                    cursorInterface.updateCursorWithQuery(newText);
                    wasHandled = true;
                }
                return wasHandled;
            }
        });

        return true;
    }

    /**
     * Opens the store app by its market scheme; only when that succeeds is the app marked as
     * rated.
     */
    private void launchPlayStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
            SharedPreferences masterDefaultPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor preferencesEditor = masterDefaultPreferences.edit();
            preferencesEditor.putBoolean(HAS_BEEN_RATED_KEY, true);
            preferencesEditor.apply();
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Stays true for the info item, which is fully handled here without calling super.
        boolean superState = true;
        if (id == R.id.action_app_info) {
            StringBuilder builder = new StringBuilder(getString(R.string.version)).append(": ");
            builder.append(" ").append("4.3").append("\n");
            builder.append(getString(R.string.build)).append(": ").append(26).append("\n");
            builder.append(getString(R.string.type)).append(": ").append("release").append("\n");
            builder.append(getString(R.string.developer)).append(": ")
                    .append("Alex Doe\n                  ")
                    .append("developer@mail.example");

            AlertDialog appInfo = new AlertDialog.Builder(this)
                    .setMessage(builder.toString()).setTitle(R.string.app_name)
                    .setPositiveButton(R.string.got_it, null).create();
            appInfo.show();
            // The dialog's message view exists only after show(), so the text can be made
            // clickable only after that call.
            TextView message = (TextView) appInfo.findViewById(android.R.id.message);
            Linkify.addLinks(message, Linkify.ALL);
        } else {
            if (id == R.id.action_refresh) {
                // Refresh and rate are handled here and still fall through to super.
                cursorInterface.updateCursor();
            } else if (id == R.id.action_rate_me) {
                launchPlayStore();
            }
            superState = super.onOptionsItemSelected(item);
        }
        return superState;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A granted read refreshes the list and a granted write starts the asset copy.
            case PermissionsUtils.READ_EXTERNAL_STORAGE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    // With read permission the adapter can query the sounds again.
                    cursorInterface.updateCursor();
                } else {
                    Toast.makeText(this, getResources().getString(R.string
                            .external_storage_final_permission_explanation), Toast.LENGTH_LONG)
                            .show();
                }
                break;
            }
            case PermissionsUtils.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    // The copy task needs write access to external storage, so it starts only from
                    // this grant.
                    new TransferFilesAsync().execute();
                } else {
                    Toast.makeText(this, getResources().getString(R.string
                            .external_storage_final_permission_explanation), Toast.LENGTH_LONG)
                            .show();
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The reload runs before the spinner is hidden, which happens straight after the call
        // returns.
        cursorInterface.updateCursor();
        ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh)).setRefreshing(false);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Handles the rating dialog's buttons; `which` tells which one was pressed.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            launchPlayStore();
        } else if (DialogInterface.BUTTON_NEGATIVE == which) {
            SharedPreferences masterDefaultPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor preferencesEditor = masterDefaultPreferences.edit();
            // Declining restarts the one-day wait from now and keeps the prompt enabled.
            preferencesEditor.putLong(RATED_TIME_KEY, System.currentTimeMillis());
            preferencesEditor.putBoolean(HAS_BEEN_RATED_KEY, false);
            preferencesEditor.apply();
        }
    }

    /**
     * Copies each bundled sound into the external files folder, adds it to the MediaStore and asks
     * for a media scan, then reloads the list on the main thread when done.
     */
    private class TransferFilesAsync extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "TransferFilesAsync";

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean didSucceed =  null;
            Log.d(TAG, "Transfering assets/" + INTERNAL_SOUNDS_FOLDER + "/ to local storage if " +
                    "available");
            String storageState = Environment.getExternalStorageState();

            // Copying needs storage that is mounted for writing; otherwise nothing is copied and
            // the list is still reloaded.
            if (Environment.MEDIA_MOUNTED.equals(storageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals
                    (storageState)) {
                AssetManager assets = getAssets();
                String[] sounds;
                try {
                    // Lists the names inside the assets sounds folder, not full paths.
                    sounds = assets.list(INTERNAL_SOUNDS_FOLDER);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure to list the assets ends the task before any file is written.
                    return Boolean.FALSE;
                }
                if (sounds != null) {
                    for (String filename : sounds) {
                        // These two asset names are skipped and never copied.
                        if (filename.equals("bootanim0.raw") || filename.equals("bootanim1" +
                                ".raw")) {
                            continue;
                        }
                        InputStream in = null;
                        OutputStream out = null;
                        String concatenatePath;

                        try {
                            Log.d(TAG, "filename from assets/" + INTERNAL_SOUNDS_FOLDER + ": " + filename);
                            in = assets.open(INTERNAL_SOUNDS_FOLDER + File.separator + filename);
                            // Each file keeps its asset name, so a new run overwrites earlier
                            // copies instead of adding duplicates.
                            File outFile = new File(getExternalFilesDir(""), filename);

                            concatenatePath = outFile.getAbsolutePath();
                            Log.d(TAG, "output file: " + concatenatePath);
                            out = new FileOutputStream(outFile);
                            byte[] buffer = new byte[1024];
                            int read;
                            // read returns -1 at the end of the stream, which ends the loop; each
                            // chunk is at most 1024 bytes.
                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The first failing file ends the whole loop; files copied earlier
                            // stay in place, and the finally block below still closes both
                            // streams.
                            return Boolean.FALSE;
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The player is used only to read the duration for the media entry,
                        // and is released once it has.
                        MediaPlayer testPlayer = MediaPlayer.create(getApplicationContext(), Uri
                                .parse(concatenatePath));
                        ContentValues values = new ContentValues(4);
                        long current = System.currentTimeMillis();
                        values.put(MediaStore.Audio.Media.TITLE, filename);
                        // DATE_ADDED takes seconds, so milliseconds are divided by 1000; for
                        // example 5,250 ms becomes 5.
                        values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
                        values.put(MediaStore.Audio.Media.MIME_TYPE, MP3_MIME_TYPE);
                        values.put(MediaStore.Audio.Media.DURATION, testPlayer.getDuration());
                        Log.d(TAG, "tracklen: " + Long.toString(testPlayer.getDuration()));
                        testPlayer.release();
                        // The absolute path ties the MediaStore row to the copied file.
                        values.put(MediaStore.Audio.Media.DATA, concatenatePath);

                        // insert adds the new row, and the broadcast asks the media scanner to
                        // scan the copied file.
                        getContentResolver().insert(MediaStore.Audio.Media
                                .EXTERNAL_CONTENT_URI, values);
                        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(new File(concatenatePath)));
                        sendBroadcast(scanFileIntent);
                    }
                }
            }
            // onPostExecute ignores this value and reloads the list either way.
            return didSucceed;
        }

        @Override
        protected void onPostExecute(Boolean didSucceed) {
            // Runs on the main thread, so the adapter can safely update the views.
            cursorInterface.updateCursor();
        }
    }
}
