/*
 * Host stand-in for the phone's microphone and AMR encoder, which Robolectric does not have: its
 * MediaRecorder writes nothing. This one writes what a silent room sounds like, an AMR-NB stream
 * of 12.2 kbit/s frames of silence, one for every 20 ms recorded, into the output file when the
 * recording ends. Named in robolectric.properties.
 */
package phone;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@Implements(MediaRecorder.class)
public class ShadowMicrophoneRecorder extends ShadowMediaRecorder {

    private static final int MODE_12_2 = 7;

    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void release() {
        writeRecording();
        super.release();
    }

    private void writeRecording() {
        if (getState() != STATE_RECORDING || getOutputPath() == null) {
            return;
        }
        long frames = (SystemClock.uptimeMillis() - startedAt) / MediaDecoder.AMR_FRAME_MILLIS;
        byte[] frame = new byte[1 + MediaDecoder.AMR_FRAME_BYTES[MODE_12_2]];
        frame[0] = (byte) (MODE_12_2 << 3 | 0x04);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(getOutputPath()))) {
            out.write(MediaDecoder.AMR_MAGIC);
            for (long i = 0; i < frames; i++) {
                out.write(frame);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot write the recording", e);
        }
    }
}
