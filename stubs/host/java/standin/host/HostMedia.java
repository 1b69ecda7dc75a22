// Stand-in for the device's media decoder as Robolectric's MediaPlayer shadow sees it: the shadow
// plays a data source only when it knows its duration, so the host reads the duration from the
// stream's own header (WAV: data size / byte rate; MP4: the movie header's duration / time scale).
package standin.host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class HostMedia {

    private HostMedia() {
    }

    /** Lets Robolectric's MediaPlayer play the app's streams; Robolectric resets it for every test. */
    static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Integer duration = durationMs(url(source));
            return duration == null ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
    }

    private static String url(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stream's duration from its header, or null when it can't be read. */
    static Integer durationMs(String url) {
        if (url == null || !url.startsWith("http")) {
            return null;
        }
        byte[] head = new byte[1024];
        int n = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                if (connection.getResponseCode() != 200) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    int read;
                    while (n < head.length && (read = in.read(head, n, head.length - n)) > 0) {
                        n += read;
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(head, 0, n);
        if (n >= 12 && "RIFF".equals(text(head, 0)) && "WAVE".equals(text(head, 8))) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            int byteRate = 0;
            for (int p = 12; p + 8 <= n; p += 8 + buffer.getInt(p + 4)) {
                if ("fmt ".equals(text(head, p))) {
                    byteRate = buffer.getInt(p + 16);
                } else if ("data".equals(text(head, p)) && byteRate > 0) {
                    return (int) (buffer.getInt(p + 4) * 1000L / byteRate);
                }
            }
        } else if (n >= 8 && "ftyp".equals(text(head, 4))) {
            int end = n;
            for (int p = 0; p + 8 <= end; ) {
                int size = buffer.getInt(p);
                String type = text(head, p + 4);
                if ("moov".equals(type)) {
                    end = Math.min(n, p + size);
                    p += 8;
                } else if ("mvhd".equals(type)) {
                    return head[p + 8] == 1
                            ? (int) (buffer.getLong(p + 32) * 1000L / buffer.getInt(p + 28))
                            : (int) (buffer.getInt(p + 24) * 1000L / buffer.getInt(p + 20));
                } else if (size < 8) {
                    break;
                } else {
                    p += size;
                }
            }
        }
        return null;
    }

    private static String text(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
    }
}
