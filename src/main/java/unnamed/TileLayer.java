/*
 * Draws a grid of byte cells as tiles cut from one or more sheet images of the same size, visiting
 * only the cells that meet the current clip. A cell value of 0 or less is empty and other values
 * are 1-based tile numbers. When dataOffset is not -1, the number is first remapped through byte
 * pairs in GameCanvas's shared data, which can also set a mirror flag. setTiles derives the
 * per-sheet tile count that draw uses to pick the sheet and the tile's position in it, and getCell
 * returns fillValue outside the grid.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer extends Sprite {

    public int cellWidth;

    public byte[] cells;

    public int rows;

    public Image[] tileImages;

    public int columns;

    public int cellHeight;

    /**
     * Tiles per sheet: whole columns times whole rows.
     */
    public int tileCount;

    public int imageWidth;

    public int imageHeight;

    /**
     * Scratch for the caller's clip, saved at the start of draw and restored at its end.
     */
    public static int[] clip = new int[4];

    /**
     * Returned by getCell for positions outside the grid, so areas past the edges can draw as a
     * chosen tile.
     */
    public int fillValue;

    /**
     * Start of the remap table in GameCanvas's shared data; -1 turns remapping off.
     */
    public int dataOffset;


    public TileLayer(int cols, int numRows, Image[] images, int cellW, int cellH) {
        super(cols * cellW, numRows * cellH);

        this.columns = cols;
        this.rows = numRows;

        setTiles(images, cellW, cellH);
        // The cells start zero-filled, which draw treats as empty.
        this.cells = new byte[this.columns * this.rows];
    }

    public final byte getCell(int col, int row) {
        int cell = fillValue;

        if (0 <= col && col < columns && 0 <= row && row < rows) {
            cell = cells[col + row * columns];
        }

        return (byte) cell;
    }

    public final void draw(Graphics g) {
        if (!super.visible) return;

        int currentX = 0;

        final int absoluteX = GfxUtil.getClipX(g);
        final int absoluteY = GfxUtil.getClipY(g);
        final int width = GfxUtil.getClipWidth(g);
        final int height = GfxUtil.getClipHeight(g);

        GfxUtil.saveClip(g, clip);

        // Counts the clip's whole cells, plus one for a partial start and one more when the width
        // is not a multiple of the cell: a 100-wide clip over 16-wide cells visits 8 columns.
        final int halfWidth = width / cellWidth;
        final int numCellsW = halfWidth + (width % cellWidth == 0 ? 1 : 2);

        final int halfCellHeight = height / cellHeight;
        final int numCellsH = halfCellHeight + (height % cellHeight == 0 ? 1 : 2);

        // floorDiv keeps the first cell right for negative clip coordinates: -5 over 16 gives -1,
        // not 0.
        final int startY = GfxUtil.floorDiv(absoluteY, cellHeight);
        final int finishY = startY + numCellsH;

        final int startX = GfxUtil.floorDiv(absoluteX, cellWidth);
        final int finishX = startX + numCellsW;

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        for (int z = startX; z < finishX; z++) {
            final int indexX = z;

            for (int w = startY; w < finishY; w++) {
                int cell;
                final int indexY = w;

                // Values of 0 or less are empty; the rest are 1-based, hence the decrement.
                if ((cell = getCell(indexX, indexY)) > 0) {
                    cell--;

                    int tempCell = cell;
                    int tempFlip = 0;
                    // Each remap entry is two bytes: a 1-based tile number, then a flag byte whose
                    // bit 4 selects a horizontal mirror (0x2000 is
                    // DirectGraphics.FLIP_HORIZONTAL). Example: cell 5 at offset 100 reads bytes
                    // 110 and 111.
                    if (dataOffset != -1) {
                        byte[] data = GameCanvas.getStream();
                        int off = dataOffset + 2 * tempCell;
                        tempCell = data[off] - 1;
                        int filter;
                        if ((filter = data[off + 1] & 4) != 0) {
                            tempFlip = 0x2000;
                        }
                    }

                    final int cellfilter = tempFlip;
                    cell = tempCell;

                    // Finds the tile's place in its sheet: the index within the sheet, then its x
                    // and its row. Example: on a 64-wide sheet of 16-by-16 cells, tile 6 is at x
                    // 32 in row 1, so y is 16.
                    final int xFrom = cell % tileCount;
                    final int currentCellX = xFrom * cellWidth % imageWidth;
                    final int currentCellYFinal = xFrom * cellWidth / imageWidth;
                    final int currentCellYFinalAfterMult = currentCellYFinal * cellHeight;

                    int cellFiltered = currentCellX;

                    // 180 is DirectGraphics.ROTATE_180. The mirror is taken across the sheet's
                    // width, so on a 160-wide sheet x 32 with 16-wide cells becomes 112.
                    if ((cellfilter & 0x2000) != 0 || (cellfilter & 0xFFF) == 180) {
                        cellFiltered = imageWidth - cellFiltered - cellWidth;
                    }

                    final int drawX = indexX * cellWidth;
                    final int drawY = indexY * cellHeight;

                    // The clip is cut to this cell and intersected with the saved clip, and the
                    // sheet is drawn shifted so that only the wanted tile shows there; anchor 20
                    // is TOP | LEFT.
                    if (drawX < absoluteX + width && drawY < absoluteY + height) {
                        GfxUtil.setClip(g, drawX, drawY, cellWidth, cellHeight);
                        GfxUtil.intersectClip(g, absoluteX, absoluteY, width, height);

                        if (cellfilter != 0) {
                            dg.drawImage(tileImages[cell / tileCount], drawX - cellFiltered, drawY - currentCellYFinalAfterMult, 20, cellfilter);
                        } else {
                            g.drawImage(tileImages[cell / tileCount], drawX - cellFiltered, drawY - currentCellYFinalAfterMult, 20);
                        }
                    }
                }
            }
        }

        // Restores the caller's clip saved at the start.
        GfxUtil.setClipRect(g, clip);
    }

    /**
     * Unlike getCell, this has no bounds check, so col and row must lie inside the grid.
     */
    public final void setCell(int col, int row, byte cell) {
        cells[col + row * this.columns] = cell;
    }

    /**
     * The first image's size is used for every sheet. Example: a 64-by-48 sheet with 16-by-16
     * cells holds 4 × 3 = 12 tiles.
     */
    public final void setTiles(Image[] images, int cellW, int cellH) {
        int width = images[0].getWidth();
        int height = images[0].getHeight();

        this.tileImages = images;
        this.imageWidth = width;
        this.imageHeight = height;
        this.cellWidth = cellW;
        this.cellHeight = cellH;
        this.tileCount = this.imageWidth / this.cellWidth * (this.imageHeight / this.cellHeight);
    }
}
