// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no package registry serves: hands out a
// DirectGraphics that converts ARGB 4444 pixels to 32-bit ARGB, applies the flips (first) and the
// counter-clockwise rotation, and draws them as an RGB image, so that the clip, the translation and the
// alpha of the Graphics apply.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                // Only ARGB 4444 is drawn in this stub, and any other format throws, unlike
                // Nokia's DirectGraphics, whose short[] drawPixels also takes other 16-bit formats
                // such as RGB 444.
                if (format != TYPE_USHORT_4444_ARGB) {
                    throw new IllegalArgumentException("format " + format);
                }
                if (width <= 0 || height <= 0) {
                    return;
                }
                int rotation = manipulation & 0x1FFF;
                boolean quarter = rotation == ROTATE_90 || rotation == ROTATE_270;
                int outW = quarter ? height : width;
                int outH = quarter ? width : height;
                int[] rgb = new int[outW * outH];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                        int a = transparency ? (p >> 12) & 0xF : 0xF;
                        int argb = (a * 17) << 24 | (((p >> 8) & 0xF) * 17) << 16
                                | (((p >> 4) & 0xF) * 17) << 8 | (p & 0xF) * 17;
                        int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                        int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                        int dx, dy;
                        if (rotation == ROTATE_90) {
                            dx = sy;
                            dy = width - 1 - sx;
                        } else if (rotation == ROTATE_180) {
                            dx = width - 1 - sx;
                            dy = height - 1 - sy;
                        } else if (rotation == ROTATE_270) {
                            dx = height - 1 - sy;
                            dy = sx;
                        } else {
                            dx = sx;
                            dy = sy;
                        }
                        rgb[dy * outW + dx] = argb;
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, outW, outH, transparency), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
