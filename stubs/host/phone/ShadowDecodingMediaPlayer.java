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
        // read afresh each time: the file may have changed since
        int length = MediaDecoder.lengthMillis(dataSource);
        addMediaInfo(dataSource, length >= 0 ? new MediaInfo(length, 0) : null);
        super.doSetDataSource(dataSource);
    }
}
