// Stand-in for media files the aircraft's server streams: audio tracks as short WAV tones, movie
// streams as MP4 containers without tracks, and the theme folder zipped on request.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Bytes made on request. */
final class Generated {

    private static final int SAMPLE_RATE = 8000;

    private Generated() {
    }

    /** A mono 8-bit PCM WAV file: a sine tone of the given frequency and length. */
    static byte[] wavTone(double hz, int seconds) {
        int samples = SAMPLE_RATE * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1)            // PCM
                .putShort((short) 1)            // mono
                .putInt(SAMPLE_RATE)
                .putInt(SAMPLE_RATE)            // byte rate
                .putShort((short) 1)            // block align
                .putShort((short) 8);           // bits per sample
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            double v = Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE) * 0.4;
            b.put((byte) (128 + Math.round(v * 127)));
        }
        return b.array();
    }

    /** An MP4 file holding only the movie header (ftyp + moov/mvhd) with the given duration. */
    static byte[] mp4Header(long durationMs) {
        ByteBuffer b = ByteBuffer.allocate(28 + 8 + 108).order(ByteOrder.BIG_ENDIAN);
        b.putInt(28).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put("isom".getBytes(StandardCharsets.US_ASCII))
                .putInt(0x200).put("isomiso2mp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(8 + 108).put("moov".getBytes(StandardCharsets.US_ASCII));
        b.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII));
        b.putInt(0);                 // version 0, flags
        b.putInt(0).putInt(0);       // creation, modification time
        b.putInt(1000);              // time scale: milliseconds
        b.putInt((int) durationMs);
        b.putInt(0x00010000);        // rate 1.0
        b.putShort((short) 0x0100);  // volume 1.0
        b.put(new byte[10]);         // reserved
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) {
            b.putInt(m);
        }
        b.put(new byte[24]);         // pre-defined
        b.putInt(1);                 // next track id
        return b.array();
    }

    /** Zips a folder (directory entries included); entries are relative to it. JSON files get "{server}" replaced by the base URL. */
    static byte[] zipFolder(Path folder, String base) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(folder)) {
            files = s.filter(p -> !p.equals(folder)).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path f : files) {
                String name = folder.relativize(f).toString().replace('\\', '/');
                if (Files.isDirectory(f)) {
                    // directory entries first, for unzippers that do not create parents
                    zip.putNextEntry(new ZipEntry(name + "/"));
                    zip.closeEntry();
                    continue;
                }
                byte[] data = Files.readAllBytes(f);
                if (name.endsWith(".json")) {
                    data = new String(data, StandardCharsets.UTF_8).replace("{server}", base)
                            .getBytes(StandardCharsets.UTF_8);
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(data);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
