/*
 * Draws a set of sprites back to front within the camera view. layout bins the sprites added so
 * far into a 16 by 16 grid of depth-sorted buckets and then empties the list, so sprites added
 * afterwards form a separate list drawn alongside the grid. paint merges the buckets of the cells
 * under the camera by depth and interleaves that list, which must already be sorted by
 * sortByDepth. layout has to run before paint, which needs cursors and buckets. The camera and
 * view size are static and shared by every layer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteLayer {

    public int count;
    /**
     * Scratch space handed to GfxUtil.saveTransform before painting and to restoreTransform after.
     */
    public int[] viewport = new int[6];
    /**
     * Smallest sprite x seen by layout, never above 0 because the scan starts from 0; grid columns
     * are measured from it.
     */
    public int minX;
    public int minY;
    public int cellWidth;
    public int cellHeight;
    public int capacity;
    /**
     * Holds up to capacity sprites in slots 0 to count - 1. After layout it holds only sprites
     * added since then.
     */
    public Sprite[] sprites;
    /**
     * Per cell, the next unread position in that cell's bucket during paint; 256 entries, one per
     * grid cell.
     */
    public int[] cursors;
    /**
     * Per cell index cellX + 16 * cellY, the sprites covering that cell in ascending depth, or
     * null when none do.
     */
    public Sprite[][] buckets;

    public static int viewHeight;
    public static int viewWidth;
    public static int cameraX;
    public static int cameraY;

    /**
     * Reads the canvas size into the static view fields, so the last layer built sets them for all
     * layers.
     */
    public SpriteLayer(int capacity) {
        this.capacity = capacity;
        sprites = new Sprite[this.capacity];
        viewWidth = GameCanvas.getCanvasWidth();
        viewHeight = GameCanvas.getCanvasHeight();
    }

    public final void add(Sprite sprite) {
        insertAt(sprite, count);
    }

    /**
     * Only the sprites in the list when this is called go into the grid.
     */
    public final void layout(int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        cursors = new int[256];
        buckets = new Sprite[256][];
        minX = 0;
        minY = 0;

        for (int i = 0; i < count; i++) {
            Sprite sprite = sprites[i];
            if (sprite.posX < minX) {
                minX = sprite.posX;
            }
            if (sprite.posY < minY) {
                minY = sprite.posY;
            }
        }

        // Each sprite marks the grid columns it covers in the low bits of its flags
        // and the rows it covers from bit 17 upwards.
        for (int i = 0; i < count; i++) {
            Sprite sprite = sprites[i];
            sprite.flags = 0;
            // The end column is taken from posX + width, so a sprite ending exactly on a cell edge
            // also marks the next cell. Example: cellWidth 100, minX 0, posX 150 and width 100
            // give columns 1 and 2.
            int minCol = (sprite.posX - minX) / cellWidth;
            int minRow = (sprite.posY - minY) / cellHeight;
            int maxCol = (sprite.posX + sprite.width - minX) / cellWidth;
            int maxRow = (sprite.posY + sprite.height - minY) / cellHeight;

            for (int col = minCol; col <= maxCol; col++) {
                sprite.flags |= 1 << col;
            }

            for (int row = minRow; row <= maxRow; row++) {
                sprite.flags |= 131072 << row;
            }
        }

        // Build a depth-sorted bucket of sprites for every grid cell.
        for (int cellX = 0; cellX < 16; cellX++) {
            for (int cellY = 0; cellY < 16; cellY++) {
                // Two passes over the sprites: the first counts matches so each bucket array has
                // exactly the needed length, and the second fills it.
                int matchCount = 0;

                int i;
                for (i = 0; i < count; i++) {
                    if (sprites[i] != null
                            && (sprites[i].flags & 1 << cellX) != 0
                            && (sprites[i].flags & 1 << 17 + cellY) != 0) {
                        matchCount++;
                    }
                }

                if (matchCount > 0) {
                    int index = cellX + cellY * 16;
                    Sprite[] cellSprites = new Sprite[matchCount];
                    buckets[index] = cellSprites;

                    int added = 0;
                    for (i = 0; i < count; i++) {
                        if (sprites[i] != null
                                && (sprites[i].flags & 1 << cellX) != 0
                                && (sprites[i].flags & 1 << 17 + cellY) != 0) {
                            Sprite sprite = sprites[i];
                            int j;
                            // Insertion sort by depth; the strict comparison keeps equal depths in
                            // the order they were added.
                            for (j = added; j > 0 && sprite.depth < cellSprites[j - 1].depth; j--) {
                                cellSprites[j] = cellSprites[j - 1];
                            }
                            cellSprites[j] = sprite;
                            added++;
                        }
                    }
                }
            }
        }

        // The sprites now live in the buckets, so the list is emptied and reused for sprites drawn
        // alongside the grid.
        clear();
    }

    /**
     * Shifts later entries up by one. Requires count below capacity and index between 0 and count.
     */
    public final void insertAt(Sprite sprite, int index) {
        for (int i = count; i > index; i--) {
            sprites[i] = sprites[i - 1];
        }
        sprites[index] = sprite;
        count++;
    }

    public final void paint(Graphics g) {
        GfxUtil.saveTransform(g, viewport);
        g.translate(-cameraX, -cameraY);

        int cx = GfxUtil.getClipX(g);
        int cy = GfxUtil.getClipY(g);
        int cw = GfxUtil.getClipWidth(g);
        int ch = GfxUtil.getClipHeight(g);
        GfxUtil.setClip(g, cx, cy, cw, ch);

        // The maximum is clamped to 15 and one is added because the loops below treat it as an
        // exclusive bound. Example: cameraY 250, height 200, minY 0 and cellHeight 100 cover rows
        // 2 to 4.
        int minGridY = Math.max((cameraY - minY) / cellHeight, 0);
        int maxGridY = Math.min((cameraY + ch - minY) / cellHeight, 15) + 1;
        int minGridX = Math.max((cameraX - minX) / cellWidth, 0);
        int maxGridX = Math.min((cameraX + cw - minX) / cellWidth, 15) + 1;

        // paint consumes the buckets through cursors, so they are rewound on every call.
        for (int i = cursors.length - 1; i >= 0; i--) {
            cursors[i] = 0;
        }

        int drawIndex = 0;
        // Depth of the sprite drawn last.
        int prevMinDepth = Integer.MIN_VALUE;
        boolean hasMore = true;

        // Merge the visible cell buckets in depth order, interleaving the
        // layer's own sprite list so everything is drawn back to front.
        while (hasMore) {
            int bestDepth = Integer.MAX_VALUE;
            int bestCellIndex = -1;
            int bestCursor = -1;

            for (int gridY = minGridY; gridY < maxGridY; gridY++) {
                for (int gridX = minGridX; gridX < maxGridX; gridX++) {
                    int cellIndex = gridX + gridY * 16;
                    int bucketIndex = cursors[cellIndex];
                    Sprite[] cellSprites = buckets[cellIndex];

                    if (cellSprites != null && bucketIndex < cellSprites.length) {
                        int spriteDepth = cellSprites[bucketIndex].depth;

                        // A bucket head at or below the last drawn depth is stepped past by one
                        // place; this is how a sprite listed in several cells is drawn only once.
                        if (spriteDepth <= prevMinDepth) {
                            cursors[cellIndex]++;
                            bucketIndex++;
                            if (bucketIndex >= cellSprites.length) {
                                continue;
                            }
                            spriteDepth = cellSprites[bucketIndex].depth;
                        }

                        // On ties the comparison keeps the last cell in scan order.
                        if (spriteDepth <= bestDepth) {
                            bestDepth = spriteDepth;
                            bestCellIndex = cellIndex;
                            bestCursor = bucketIndex;
                        }
                    }
                }
            }

            // The merge ends when no visible cell has an unread sprite left.
            if (bestCellIndex == -1) {
                hasMore = false;
            } else {
                // Layer sprites shallower than the chosen bucket sprite go first, which needs the
                // list sorted by depth as sortByDepth leaves it.
                while (drawIndex < count && sprites[drawIndex].depth < bestDepth) {
                    sprites[drawIndex].draw(g);
                    drawIndex++;
                }
                // The chosen cursor is not advanced here; the next round steps past this sprite
                // because its depth now equals prevMinDepth.
                buckets[bestCellIndex][bestCursor].draw(g);
                prevMinDepth = bestDepth;
            }
        }

        // List sprites deeper than every drawn grid sprite go last, on top.
        while (drawIndex < count) {
            sprites[drawIndex].draw(g);
            drawIndex++;
        }

        g.translate(cameraX, cameraY);
        GfxUtil.restoreTransform(g, viewport);
    }

    /**
     * Nulls every slot up to capacity, not just up to count.
     */
    public final void clear() {
        for (int i = 0; i < capacity; i++) {
            sprites[i] = null;
        }
        count = 0;
    }

    /**
     * Sets the static camera, which moves every layer at once.
     */
    public final void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    /**
     * Orders by ascending depth; paint relies on this order.
     */
    public final void sortByDepth() {
        // Swaps out of order pairs, so sprites of equal depth may end up in a different relative
        // order.
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (sprites[j].depth < sprites[i].depth) {
                    Sprite tmp = sprites[i];
                    sprites[i] = sprites[j];
                    sprites[j] = tmp;
                }
            }
        }
    }
}
