/*
 * Host stand-in for the phone's external-storage documents provider
 * ("com.android.externalstorage.documents"), which Robolectric does not have. It opens the file
 * behind a document id such as "primary:Music/sound.3gpp" in the shared external storage, which is
 * all the app asks of it: writing the document that "create document" chose. The start and the
 * tests register it; the app's manifest does not.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

public class ExternalStorageDocumentsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** The document Uri of a path inside the primary shared storage */
    public static Uri documentUri(String relativePath) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + relativePath);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
        if (split.length != 2 || !"primary".equals(split[0])) {
            throw new FileNotFoundException("No such document " + uri);
        }
        File file = new File(Environment.getExternalStorageDirectory(), split[1]);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
