package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API, which no package registry serves: draws 16-bit ARGB 4444 pixels
 * through plain MIDP 2.0. The pixels go through an RGB image, because the host's drawRGB fails
 * when the area reaches outside the screen.
 */
public final class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws width x height pixels from pixels, starting at offset with scanlength values a row,
     * at (x, y). The pixels are read as format 4444 (ARGB, 4 bits each), the one the game passes,
     * with no manipulation. Without transparency every pixel is opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = pixels[offset + row * scanlength + col] & 0xffff;
                int alpha = transparency ? (pixel >> 12 & 15) * 17 : 255;
                int red = (pixel >> 8 & 15) * 17;
                int green = (pixel >> 4 & 15) * 17;
                int blue = (pixel & 15) * 17;
                rgb[row * width + col] = alpha << 24 | red << 16 | green << 8 | blue;
            }
        }
        this.graphics.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
