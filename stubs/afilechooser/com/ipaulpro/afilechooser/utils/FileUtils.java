/*
 * Stand-in for aFileChooser's FileUtils (com.ipaulpro.afilechooser.utils), which no registry
 * reachable here serves. It holds only the four members RecorderActivity calls, written from
 * those calls: a readable file size, and the local file behind a document or content Uri.
 */
package com.ipaulpro.afilechooser.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtils {

    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    private FileUtils() {
    }

    /** A size in bytes as text in the largest unit that keeps it at 1 or more, e.g. "1.5 KB" */
    public static String getReadableFileSize(int size) {
        final String[] units = {"B", "KB", "MB", "GB"};
        double value = Math.max(size, 0);
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#,##0.#").format(value) + " " + units[unit];
    }

    /** Whether the Uri is a document of the phone's external-storage documents provider */
    public static boolean isExternalStorageDocument(Uri uri) {
        return EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority());
    }

    /** The local path behind a file Uri, an external-storage document or a media row; else null */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (isExternalStorageDocument(uri)) {
            // document ids read "<volume>:<path within the volume>"; "primary" is the shared storage
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                return new File(Environment.getExternalStorageDirectory(), split[1]).getPath();
            }
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"},
                    null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /** The local file behind the Uri, or null when it has none */
    public static File getFile(Context context, Uri uri) {
        String path = getPath(context, uri);
        return path == null ? null : new File(path);
    }
}
