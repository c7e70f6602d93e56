/*
 * Host stand-in: the phone's MediaStore.Images.Media.getBitmap decodes the picture behind the Uri,
 * where Robolectric's answers with an empty bitmap. This one decodes it as the phone does, so a
 * card shows its album art's real pixels. Named in robolectric.properties.
 */
package phone;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class ShadowDecodingImagesMedia {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
