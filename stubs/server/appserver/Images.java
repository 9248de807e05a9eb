// Part of the app-server stand-in (stubs/server): draws the small emoticon pictures the server
// serves (a coloured face per index) and encodes them as PNG without any imaging library.
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Images
{
    private static final int[] COLORS = {
        0xFFD54F, 0xFF8A65, 0x81C784, 0x64B5F6, 0xBA68C8, 0xF06292, 0x4DB6AC, 0xA1887F,
        0xFFB74D, 0x9575CD, 0xAED581, 0x4FC3F7, 0xE57373, 0x7986CB, 0xDCE775, 0x90A4AE
    };

    static final int COUNT = COLORS.length;

    private Images()
    {
    }

    /** A 48x48 face: round head in the index's colour, two eyes, and a mouth whose shape varies. */
    static byte[] emoticon(int index)
    {
        int size = 48;
        int color = COLORS[Math.floorMod(index, COLORS.length)];
        int[] argb = new int[size * size];
        double c = (size - 1) / 2.0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double dx = x - c;
                double dy = y - c;
                double r = Math.sqrt(dx * dx + dy * dy);
                int p = 0;
                if (r <= 22) {
                    p = 0xFF000000 | color;
                    boolean eye = Math.hypot(x - 16, y - 18) <= 3 || Math.hypot(x - 31, y - 18) <= 3;
                    double mouthY = 30 + ((index % 3) - 1) * 0.06 * (dx * dx) / 4;
                    boolean mouth = Math.abs(dx) <= 10 && Math.abs(y - mouthY) <= 1.2;
                    if (eye || mouth || r > 21) {
                        p = 0xFF3E2723;
                    }
                }
                argb[y * size + x] = p;
            }
        }
        return png(size, size, argb);
    }

    static byte[] png(int width, int height, int[] argb)
    {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0);
                for (int x = 0; x < width; x++) {
                    int p = argb[y * width + x];
                    raw.write((p >> 16) & 0xFF);
                    raw.write((p >> 8) & 0xFF);
                    raw.write(p & 0xFF);
                    raw.write((p >>> 24) & 0xFF);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) {
                raw.writeTo(dz);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[] {8, 6, 0, 0, 0});
            chunk(data, "IHDR", header.toByteArray());
            chunk(data, "IDAT", z.toByteArray());
            chunk(data, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException
    {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(body.length);
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeInt((int) crc.getValue());
    }
}
