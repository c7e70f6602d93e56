/*
 * Host stand-in: Robolectric's MediaPlayer, told each sound's length by MediaDecoder so that it
 * prepares, plays and completes the app's own files. Named in robolectric.properties.
 */
package phone;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class ShadowDecodingMediaPlayer extends ShadowMediaPlayer {

    @Override
    public void doSetDataSource(DataSource dataSource) {
        int length = MediaDecoder.lengthMillis(dataSource);
        if (length >= 0) {
            addMediaInfo(dataSource, new MediaInfo(length, 0));
        }
        super.doSetDataSource(dataSource);
    }
}
