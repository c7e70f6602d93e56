/*
 * Host stand-in: Robolectric's MediaMetadataRetriever, told each sound's length by MediaDecoder
 * so that METADATA_KEY_DURATION answers for the app's own files. Named in robolectric.properties.
 */
package phone;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaMetadataRetriever.class)
public class ShadowDecodingMetadataRetriever extends ShadowMediaMetadataRetriever {

    @Override
    public void setDataSource(DataSource dataSource) {
        // read afresh each time: the file may have changed since
        int length = MediaDecoder.lengthMillis(dataSource);
        addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_DURATION,
                length >= 0 ? String.valueOf(length) : null);
        super.setDataSource(dataSource);
    }
}
