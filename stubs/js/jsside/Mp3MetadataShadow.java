// Stand-in for the device's media decoder, which Robolectric does not have: reports the duration of
// an MPEG-1 Layer III file (as the app's sounds are) by counting its frames.
package jsside;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class Mp3MetadataShadow extends ShadowMediaMetadataRetriever {
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};
    private String path;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        path = uri.getPath();
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) {
            return null;
        }
        try {
            byte[] data = Files.readAllBytes(Paths.get(path));
            long samples = 0;
            int rate = 0;
            int pos = 0;
            // Each frame: an 11-bit sync, MPEG-1 Layer III, then its bitrate, sample rate and padding
            while (pos + 4 <= data.length && (data[pos] & 0xFF) == 0xFF && (data[pos + 1] & 0xFE) == 0xFA) {
                int bitrate = BITRATES[(data[pos + 2] >> 4) & 0x0F];
                rate = SAMPLE_RATES[Math.min((data[pos + 2] >> 2) & 0x03, 2)];
                pos += 144 * bitrate * 1000 / rate + ((data[pos + 2] >> 1) & 0x01);
                samples += 1152;
            }
            return rate == 0 ? null : Long.toString(samples * 1000 / rate);
        } catch (IOException e) {
            return null;
        }
    }
}
