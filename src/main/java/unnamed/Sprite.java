/*
 * Base for drawable objects. It holds a position that can be set directly or moved by offsets, a
 * size, and a depth that SpriteLayer sorts by. It also has a visibility flag that starts true and
 * a flags word that SpriteLayer.layout overwrites with grid bits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    public int posX;
    public int posY;
    public int depth;
    public int layerId;
    public boolean visible;
    public int flags;
    public int width;
    public int height;

    public Sprite(int width, int height) {
        this.width = width;
        this.height = height;
        visible = true;
    }

    public final void move(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public abstract void draw(Graphics g);

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
}
