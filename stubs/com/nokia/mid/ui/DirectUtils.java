package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API, which no package registry serves: a small working replacement of
 * the one call the game makes, over plain MIDP 2.0.
 */
public final class DirectUtils {
    private DirectUtils() {
    }

    /**
     * Returns a DirectGraphics that draws on g.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
