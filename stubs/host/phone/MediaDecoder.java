/*
 * Host stand-in for the phone's media decoder, which Robolectric does not have: its MediaPlayer
 * and MediaMetadataRetriever know a sound's length only when told. This tells them, from the
 * sound file itself: an MP3's length from its frames (read by mp3agic), an AMR recording's from
 * its 20 ms frames. A content Uri of the media library is followed to the file at its _data.
 */
package phone;

import android.net.Uri;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class MediaDecoder {

    static final byte[] AMR_MAGIC = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
    /** speech bytes after the header byte, by AMR-NB frame type */
    static final int[] AMR_FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0};
    static final int AMR_FRAME_MILLIS = 20;

    private MediaDecoder() {
    }

    /** The length in milliseconds of the sound a data source names, or -1 when it has none */
    static int lengthMillis(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        File file = fileOf(name);
        if (file == null || !file.isFile()) {
            return -1;
        }
        try {
            return isAmr(file) ? amrLengthMillis(file)
                    : (int) new Mp3File(file.getPath()).getLengthInMilliseconds();
        } catch (Exception notASound) {
            return -1;
        }
    }

    private static File fileOf(String name) {
        Uri uri = Uri.parse(name);
        // a plain path has no scheme; FileUtils follows file and media library Uris to their file
        return uri.getScheme() == null ? new File(name)
                : FileUtils.getFile(RuntimeEnvironment.getApplication(), uri);
    }

    private static boolean isAmr(File file) throws IOException {
        byte[] head = new byte[AMR_MAGIC.length];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(head);
        } catch (EOFException tooShort) {
            return false;
        }
        return Arrays.equals(head, AMR_MAGIC);
    }

    private static int amrLengthMillis(File file) throws IOException {
        int frames = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            in.skip(AMR_MAGIC.length);
            int header;
            while ((header = in.read()) >= 0) {
                in.skip(AMR_FRAME_BYTES[(header >> 3) & 0x0F]);
                frames++;
            }
        }
        return frames * AMR_FRAME_MILLIS;
    }
}
