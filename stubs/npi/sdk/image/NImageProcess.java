package npi.sdk.image;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import npi.sdk.common.NLogWriter;

/**
 * Stand-in for the printer SDK's NImageProcess (not served by any registry): only the members this
 * project's files use. Turns the top-left width x height part of a bitmap into printer image
 * commands of the common ESC/GS receipt-printer command set (the set the feed and cut bytes this
 * project sends belong to). A pixel prints black when it is mostly opaque and its luminance is
 * below half.
 *
 * No call site fixes what the raster modes 0x00 to 0x02 mean; this stand-in always prints at
 * normal size (GS v 0 with m = 0) and uses the mode to pick how the image is cut into commands:
 * 0x00 one command for the whole image, 0x01 bands of 24 rows, 0x02 one command per row.
 */
public class NImageProcess {

    /** Raster image (GS v 0) commands, or null (after logging) when the conversion fails. */
    public static byte[] RasterOutHex(Bitmap bmp, int width, int height, byte packetMode, NLogWriter log) {
        try {
            int band;
            switch (packetMode) {
                case 0x01: band = 24; break;
                case 0x02: band = 1; break;
                default: band = height; break;
            }
            int xBytes = (width + 7) / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int[] row = new int[width];
            for (int y0 = 0; y0 < height; y0 += band) {
                int rows = Math.min(band, height - y0);
                out.write(0x1D);
                out.write('v');
                out.write('0');
                out.write(0);
                out.write(xBytes & 0xff);
                out.write((xBytes >> 8) & 0xff);
                out.write(rows & 0xff);
                out.write((rows >> 8) & 0xff);
                for (int y = y0; y < y0 + rows; y++) {
                    bmp.getPixels(row, 0, width, 0, y, width, 1);
                    for (int xb = 0; xb < xBytes; xb++) {
                        int b = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            int x = xb * 8 + bit;
                            if (x < width && isBlack(row[x])) {
                                b |= 0x80 >> bit;
                            }
                        }
                        out.write(b);
                    }
                }
            }
            return out.toByteArray();
        } catch (Exception e) {
            if (log != null) log.error(e);
            return null;
        }
    }

    /**
     * Bit image commands: 24-dot double-density stripes (ESC * 33), each followed by a line feed,
     * with the line spacing set to 24 dots before and back to the default after. Null (after
     * logging) when the conversion fails.
     */
    public static byte[] BitImageOutHex(Bitmap bmp, int width, int height, NLogWriter log) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x1B);
            out.write('3');
            out.write(24);
            int[] pixels = new int[width * 24];
            for (int y0 = 0; y0 < height; y0 += 24) {
                int rows = Math.min(24, height - y0);
                bmp.getPixels(pixels, 0, width, 0, y0, width, rows);
                out.write(0x1B);
                out.write('*');
                out.write(33);
                out.write(width & 0xff);
                out.write((width >> 8) & 0xff);
                for (int x = 0; x < width; x++) {
                    for (int k = 0; k < 3; k++) {
                        int b = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            int y = k * 8 + bit;
                            if (y < rows && isBlack(pixels[y * width + x])) {
                                b |= 0x80 >> bit;
                            }
                        }
                        out.write(b);
                    }
                }
                out.write(0x0A);
            }
            out.write(0x1B);
            out.write('2');
            return out.toByteArray();
        } catch (Exception e) {
            if (log != null) log.error(e);
            return null;
        }
    }

    private static boolean isBlack(int argb) {
        int a = (argb >>> 24) & 0xff;
        if (a < 128) {
            return false;
        }
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        return (r * 299 + g * 587 + b * 114) / 1000 < 128;
    }
}
