package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the image drawing
 * the game calls. DirectUtils hands out the implementation.
 */
public interface DirectGraphics {

    /**
     * Draws the image flipped or turned by manipulation (0x2000 flips horizontally, 180 turns it
     * half round), placed by anchor as Graphics.drawImage places it.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
