package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API DirectGraphics (no registry serves it): only fillTriangle, which
 * fills the triangle on the wrapped MIDP 2.0 Graphics in the colour of the ARGB value.
 */
public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int color = graphics.getColor();
        graphics.setColor(argb & 0xFFFFFF);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(color);
    }
}
