// Part of the app-server stand-in (stubs/server): draws the small emoticon pictures the server
// serves (a coloured face per index) and encodes them as PNG.
package appserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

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
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
