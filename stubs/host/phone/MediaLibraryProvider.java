/*
 * Host stand-in for the phone's media library (MediaStore's "media" provider), which Robolectric
 * does not have. It keeps audio and album rows in SQLite and answers what the app asks of it:
 * inserting audio rows and querying audio and album rows. Like the phone's media scanner it fills
 * a row's display name and size from the file at _data, and files an audio row without an
 * album_id under the albums row of its album name (empty when none is given), made without art
 * the first time that name is seen. The start and the tests register it
 * (Robolectric.setupContentProvider); the app's manifest does not.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaLibraryProvider extends ContentProvider {

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ALBUMS_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albums/#", ALBUMS_ID);
    }

    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        database = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " _display_name TEXT, _data TEXT, _size INTEGER, duration INTEGER,"
                        + " mime_type TEXT, date_added INTEGER, album TEXT,"
                        + " album_id INTEGER NOT NULL DEFAULT 0, artist TEXT, composer TEXT,"
                        + " track INTEGER, year INTEGER)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " album TEXT, album_art TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == AUDIO_ID || match == ALBUMS_ID) {
            selection = "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
            int given = selectionArgs == null ? 0 : selectionArgs.length;
            String[] args = new String[given + 1];
            args[0] = uri.getLastPathSegment();
            if (given > 0) {
                System.arraycopy(selectionArgs, 0, args, 1, given);
            }
            selectionArgs = args;
        }
        return database.getReadableDatabase().query(table(match, uri), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        ContentValues row = new ContentValues(values);
        String data = row.getAsString(MediaStore.MediaColumns.DATA);
        if (match == AUDIO && data != null) {
            // what the phone's media scanner reads off the file itself
            File file = new File(data);
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            row.put(MediaStore.MediaColumns.SIZE, file.length());
        }
        if (match == AUDIO && row.getAsLong(MediaStore.Audio.AudioColumns.ALBUM_ID) == null) {
            row.put(MediaStore.Audio.AudioColumns.ALBUM_ID,
                    albumId(row.getAsString(MediaStore.Audio.AudioColumns.ALBUM)));
        }
        long id = database.getWritableDatabase().insertOrThrow(table(match, uri), null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    private long albumId(String album) {
        String name = album == null ? "" : album;
        SQLiteDatabase db = database.getWritableDatabase();
        try (Cursor known = db.query("albums", new String[]{"_id"}, "album = ?",
                new String[]{name}, null, null, null)) {
            if (known.moveToFirst()) {
                return known.getLong(0);
            }
        }
        ContentValues albumRow = new ContentValues();
        albumRow.put(MediaStore.Audio.AlbumColumns.ALBUM, name);
        return db.insertOrThrow("albums", null, albumRow);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(int match, Uri uri) {
        switch (match) {
            case AUDIO:
            case AUDIO_ID:
                return "audio";
            case ALBUMS:
            case ALBUMS_ID:
                return "albums";
            default:
                throw new IllegalArgumentException("Unknown media uri " + uri);
        }
    }
}
