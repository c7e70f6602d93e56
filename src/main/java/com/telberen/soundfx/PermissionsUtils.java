package com.telberen.soundfx;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/** Checks and requests permissions */
public class PermissionsUtils {
    /** Request code for reading the external storage */
    public static final int READ_EXTERNAL_STORAGE_PERMISSION_REQUEST = 1;
    /** Request code for writing to the external storage */
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST = 2;
    /** Request code for record audio permission request */
    public static final int RECORD_AUDIO_PERMISSION_REQUEST = 3;

    /**
     * Check record audio permission and prompt for permission if necessary
     *
     * @param activity
     *              the calling activity
     *
     * @return
     *      true if app has record audio permission, false if app doesn't
     */
    public static boolean hasRecordAudioPermission(final Activity activity) {
        // Starts false, so a null activity, a missing permission or a pending request all return
        // false. The user's answer arrives later in the activity's permission result callback,
        // under RECORD_AUDIO_PERMISSION_REQUEST.
        boolean granted = false;

        if (activity != null) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.RECORD_AUDIO);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Log.d("PermissionsUtils", "do not have RECORD_AUDIO permission");
                // If the user has declined before, nothing is requested until the snackbar action
                // is tapped. LENGTH_INDEFINITE keeps the snackbar on screen until then.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.RECORD_AUDIO)) {
                    // Provide an additional rationale to the user before requesting again
                    Snackbar requestPermissionSnackBar = Snackbar.make(
                            activity.findViewById(android.R.id.content),
                            R.string.record_permission_explanation, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.set, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The request code lets the activity's result handler tell
                                    // this grant apart from the storage requests, so the three
                                    // codes must stay distinct.
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.RECORD_AUDIO},
                                            RECORD_AUDIO_PERMISSION_REQUEST);
                                }
                            }).setActionTextColor(
                                    ContextCompat.getColor(activity, R.color.pink_dark));
                    // Styling is applied after the snackbar is built, through its own view. The
                    // message text is found by the design library's snackbar_text id.
                    View snackBarView = requestPermissionSnackBar.getView();
                    snackBarView.setBackgroundColor(Color.DKGRAY);
                    TextView textView = (TextView) snackBarView.findViewById(
                            R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    requestPermissionSnackBar.show();
                } else {
                    // Permission has not been granted yet. Request it directly.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            RECORD_AUDIO_PERMISSION_REQUEST);
                }
            } else {
                // Permission already granted
                Log.d("PermissionsUtils", "do have RECORD_AUDIO permission");
                // Only this branch sets true, so a true return means recording can proceed right
                // away.
                granted = true;
            }
        }

        return granted;
    }

    /**
     * Check read external storage permission and prompt for permission if necessary
     *
     * @param activity
     *              the calling activity
     *
     * @return
     *  true if app has read external storage permission, false otherwise
     */
    public static boolean hasReadExternalStoragePermission(final Activity activity) {
        // A false return means only that access is not held yet; a prompt may still be showing or
        // a request may be pending.
        boolean granted = false;

        if (activity != null) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Log.d("PermissionsUtils", "do not have READ_EXTERNAL_STORAGE permission");

                // without permission, reset the stored sound selection to defaults
                SharedPreferences defaultPreferences = PreferenceManager
                        .getDefaultSharedPreferences(activity.getApplicationContext());
                // These keys belong to the sound selection. PlaySoundService reads "sound_fx_key"
                // with -1 as its default, so -1 here means no stored sound. The reset runs on
                // every check made without permission, before any prompt, and apply() writes in
                // the background.
                SharedPreferences.Editor editor = defaultPreferences.edit();
                editor.putLong("sound_fx_key", -1);
                editor.putString("sound_fx_title_key", "");
                editor.putLong("sound_fx_art_key", -1);
                editor.apply();

                // This follows the record audio rationale flow, with
                // READ_EXTERNAL_STORAGE_PERMISSION_REQUEST as the result code.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Provide an additional rationale to the user before requesting again
                    Snackbar requestPermissionSnackBar = Snackbar.make(
                            activity.findViewById(android.R.id.content),
                            R.string.external_storage_permission_explanation,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.set, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            READ_EXTERNAL_STORAGE_PERMISSION_REQUEST);
                                }
                            }).setActionTextColor(
                                    ContextCompat.getColor(activity, R.color.pink_dark));
                    View snackBarView = requestPermissionSnackBar.getView();
                    snackBarView.setBackgroundColor(Color.DKGRAY);
                    TextView textView = (TextView) snackBarView.findViewById(
                            R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    requestPermissionSnackBar.show();
                } else {
                    // Permission has not been granted yet. Request it directly.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            READ_EXTERNAL_STORAGE_PERMISSION_REQUEST);
                }
            } else {
                // Permission already granted
                Log.d("PermissionsUtils", "do have READ_EXTERNAL_STORAGE permission");
                granted = true;
            }
        }

        return granted;
    }

    /**
     * Check write external storage permission and prompt for permission if necessary
     *
     * @param activity
     *              the calling activity
     *
     * @return
     *  true if app has write external storage permission, false otherwise
     */
    public static boolean hasWriteExternalStoragePermission(final Activity activity) {
        // Unlike the read check, a missing write permission leaves the stored sound selection as
        // it is.
        boolean granted = false;

        if (activity != null) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Log.d("PermissionsUtils", "do not have WRITE_EXTERNAL_STORAGE permission");
                // The write rationale reuses the external storage explanation text shown for
                // reading.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Provide an additional rationale to the user before requesting again
                    Snackbar requestPermissionSnackBar = Snackbar.make(
                            activity.findViewById(android.R.id.content),
                            R.string.external_storage_permission_explanation,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.set, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST);
                                }
                            }).setActionTextColor(
                                    ContextCompat.getColor(activity, R.color.pink_dark));
                    View snackBarView = requestPermissionSnackBar.getView();
                    snackBarView.setBackgroundColor(Color.DKGRAY);
                    TextView textView = (TextView) snackBarView.findViewById(
                            R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    requestPermissionSnackBar.show();
                } else {
                    // Permission has not been granted yet. Request it directly.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST);
                }
            } else {
                // Permission already granted
                Log.d("PermissionsUtils", "do have WRITE_EXTERNAL_STORAGE permission");
                granted = true;
            }
        }

        // Returns at once; the outcome of any request made above is not reflected here.
        return granted;
    }
}
