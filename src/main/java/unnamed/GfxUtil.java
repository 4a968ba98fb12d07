/*
 * Static helpers for clip tracking, a bitmap font renderer, 16.16 fixed-point math, byte-buffer
 * codecs, bit-packed stream reading and an image cache filled from name tables. setClip is the one
 * place that records the clip width and height, and saveClip, intersectClip and the size getters
 * read those cached values, so clip changes made directly on Graphics go unseen. Fonts are
 * installed with setFont and selected with setCurrentIndex, which decodes the slot's flags into
 * the state that charWidth, drawText, wrapText and measureText read. tryLoadImage loads one image
 * per call from lists in the GameCanvas stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GfxUtil {
  private static int cacheSize;

  private static Image[] fontImages;

  /**
   * Start of each slot's font header in data. The header holds glyph height, padding, flags (1
   * lowercase, 2 uppercase, 4 digits, 8 symbols), row count and one glyph count per row. Two bytes
   * (x, width) per letter or digit follow, then three-byte symbol records (character, x, width)
   * ending with -1.
   */
  private static int[] offsets;

  /**
   * One byte array serves every slot, and setFont replaces it, so all slot offsets must point into
   * the array passed last.
   */
  private static byte[] data;

  private static int currentIndex;

  private static int letterSpacing;

  private static int glyphBase;

  private static int digitBase;
  private static int upperBase;
  private static int symbolBase;

  private static boolean hasDigits;
  private static boolean hasLowercase;
  private static boolean hasSymbols;
  private static boolean hasUppercase;

  private static int spaceWidth;
  /**
   * Clip size as last set through setClip or initScreen; Graphics is never asked for it.
   */
  private static int clipWidth;
  private static int clipHeight;

  private static Image[] imageCache;

  private static MIDlet midlet;

  public static Random random;

  /**
   * Scratch clip used by drawText and saveTransform.
   */
  private static int[] savedClip = new int[4];

  static {
    // -1 means no font is selected; there are five font slots; the random source is seeded from
    // the clock.
    currentIndex = -1;
    cacheSize = 5;
    letterSpacing = 1;
    spaceWidth = 3;
    fontImages = new Image[cacheSize];
    offsets = new int[cacheSize];
    random = new Random(System.currentTimeMillis());
  }

  // Approximates the length of (x1, y1) as (246 * max + 102 * min) / 256.
  public static final int approxDistance(int x1, int y1) {
    if (x1 < 0) {
      x1 = -x1;
    }

    if (y1 < 0) {
      y1 = -y1;
    }

    int min;
    int max;
    if (x1 < y1) {
      min = x1;
      max = y1;
    } else {
      min = y1;
      max = x1;
    }

    // For (3, 4): max 4 and min 3 give (984 + 306) >> 8 = 5.
    return (max << 8) + (max << 3) - (max << 4) - (max << 1)
        + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
  }

  /**
   * Looks the character up the same way drawText does and returns the width byte of its entry. A
   * space gives spaceWidth; carriage return, the terminator or a character with no glyph give 0.
   * With lowercase present, 'B' maps to -78 + 132 = 54, the second uppercase entry.
   */
  public static final int charWidth(byte c) {
    int index = 4 + data[GfxUtil.glyphBase + 3];
    int width = 0;

    if (c != 0x00) {
      int offset = -1;

      if (hasLowercase && c >= 'a' && c < 'z' + 1) {
        offset = 2 * (c - 'a');
      } else if (hasUppercase && c >= 'A' && c < 'Z' + 1) {
        offset = upperBase + 2 * c;
      } else if (hasDigits && c >= '0' && c < '9' + 1) {
        offset = digitBase + 2 * c;
      } else {
        int glyph = findGlyph(c, index + symbolBase);
        if (hasSymbols && glyph != -1) {
          // findGlyph returns a multiple of 3. The +1 skips the character byte, so offset points
          // at x and offset + 1 at the width, as for letters.
          offset = symbolBase + glyph + 1;
        }
      }

      if (offset != -1) {
        width = data[GfxUtil.glyphBase + index + offset + 1];
      } else if (c == 0x20) {
        width = spaceWidth;
      } else if (c == '\r') {
        width = 0;
      }
    }

    return width;
  }

  /**
   * Intersects with the current clip, whose size comes from the cached values. setClip then clamps
   * the result to the screen and turns a missing overlap into an empty clip.
   */
  public static final void intersectClip(Graphics graphics, int x, int y, int width, int height) {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int left = Math.max(x, clipX);
    int top = Math.max(y, clipY);
    setClip(graphics, left, top, Math.min(x + width, clipX + clipWidth) - left,
        Math.min(y + height, clipY + clipHeight) - top);
  }

  // Walks a list of 6-int nodes (line from (ax, ay) to (bx, by), flags for each side) and ORs
  // in the flags of the sides on which the segment's end points lie. While bit 0x80 is set the
  // next node is tested as well.
  public static final int findSector(int[] segment, int[] nodes) {
    int result = 0;
    int x1 = segment[0];
    int y1 = segment[1];
    int x2 = segment[2];
    int y2 = segment[3];
    int node = 0;

    while (true) {
      int ax = nodes[node + 0];
      int ay = nodes[node + 1];
      int bx = nodes[node + 2];
      int by = nodes[node + 3];
      int backFlags = nodes[node + 4];
      int frontFlags = nodes[node + 5];
      int dx = ax - bx;
      int dy = ay - by;
      // The sign of the cross product of (a - b) and (point - b) gives the side; zero counts as
      // front.
      result |= dx * (y1 - by) - (x1 - bx) * dy >= 0 ? frontFlags : backFlags;
      result |= dx * (y2 - by) - (x2 - bx) * dy >= 0 ? frontFlags : backFlags;
      if ((result & 0x80) == 0) {
        return result;
      }

      node += 6;
      // Only bits 0..6 are carried into the next node's test.
      result = (result & 0xff) & ~0x80;
    }
  }

  /**
   * Writes i as ASCII decimal digits without a terminator and returns their count. 407 writes '4',
   * '0', '7' and returns 3; 0 writes '0'; a negative i writes nothing and returns 0.
   */
  public static final int writeInt(int i, byte[] buff, int pos) {
    int length = i == 0 ? 1 : 0;

    for (int x = i; x > 0; x /= 10) {
      length++;
    }

    for (int x = length - 1; x >= 0; x--) {
      buff[pos + x] = (byte) ((short) (i % 10) + 48);
      i /= 10;
    }

    return length;
  }

  /**
   * Keeps only the low byte of each char and adds a 0 terminator, so buff needs length + 1 bytes
   * from pos.
   */
  public static final void writeString(String s, byte[] buff, int pos) {
    final int len;
    int i = 0;

    for (len = s.length(); i < len; i++) {
      buff[pos + i] = (byte) s.charAt(i);
    }

    buff[pos + i] = 0;
  }

  /**
   * Big-endian signed 16-bit value, in the same layout writeShort writes.
   */
  public static final short readShort(byte[] buff, int pos) {
    return (short) (((255 & buff[pos + 0]) << 8) + (255 & buff[pos + 1]));
  }

  /**
   * Rounds toward negative infinity: -7 / 2 gives -3 with remainder -1, and the differing signs
   * lower it to -4.
   */
  public static final int floorDiv(int a, int b) {
    int remInt = a / b;
    if (a % b != 0 && (a < 0) != (b < 0)) {
      remInt--;
    }

    return remInt;
  }

  /**
   * Draws the 0-terminated bytes from offset with the current font and returns the line count.
   * Each glyph is drawn through a clip cut to its box. '\r' starts a new line glyphHeight lower at
   * the starting x. setCurrentIndex must have selected a font first.
   */
  public static final int drawText(Graphics graphics, byte[] str, int offset, int x, int y,
      int count) {
    saveClip(graphics, savedClip);
    int fontBase = offsets[currentIndex];
    Image glyphImage = fontImages[currentIndex];
    byte glyphHeight = data[fontBase + 0];
    byte glyphPadding = data[fontBase + 1];
    byte rowCount = data[fontBase + 3];
    int tableStart = 4 + rowCount;

    int lowerCount = hasLowercase ? 26 : 0;
    int upperCount = hasUppercase ? 26 : 0;
    int letterCount = lowerCount + upperCount + (hasDigits ? 10 : 0);
    int startX = x;
    byte c = str[offset];
    int lines = 1;

    for (; c != 0x00; c = str[offset]) {
      boolean lower = hasLowercase && c >= 'a' && c < 'z' + 1;
      boolean upper = hasUppercase && c >= 'A' && c < 'Z' + 1;
      boolean digit = hasDigits && c >= '0' && c < '9' + 1;
      int entry = -1;
      int glyph = -1;
      if (lower) {
        glyph = c - 'a';
        entry = 2 * glyph;
      } else if (upper) {
        glyph = lowerCount + c - 'A';
        entry = 2 * glyph;
      } else if (digit) {
        glyph = lowerCount + upperCount + c - '0';
        entry = 2 * glyph;
      } else {
        // Symbol records follow the two-byte letter and digit entries. glyph counts symbols after
        // the letters for the row search, and entry points at the record's x byte.
        int symbol = findGlyph(c, tableStart + 2 * letterCount);
        if (hasSymbols && symbol != -1) {
          glyph = letterCount + symbol / 3;
          entry = 2 * letterCount + symbol + 1;
        }
      }

      // the font image holds the glyphs in rows; find the row of this glyph
      int row = 0;
      // With rows of 20, 20 and 22 glyphs, glyph 45 lands in row 2 as its sixth glyph.
      for (int i = 0; i < rowCount; i++) {
        byte rowLength = data[fontBase + 4 + i];
        if (glyph < rowLength) {
          break;
        }

        row++;
        glyph -= rowLength;
      }

      if (entry != -1) {
        int srcX = 255 & data[fontBase + tableStart + entry];
        // Each row is glyphHeight plus padding above and below.
        int srcY = row * (glyphHeight + 2 * glyphPadding);
        byte glyphWidth = data[fontBase + tableStart + entry + 1];
        // The saved clip is restored before each glyph, so each intersection starts from it rather
        // than from the previous glyph's box.
        setClipRect(graphics, savedClip);
        intersectClip(graphics, x, y - glyphPadding, glyphWidth, glyphHeight + 2 * glyphPadding);
        // Shifting the image by the glyph's source position puts the glyph at (x, y - padding),
        // and the clip hides the rest of the image.
        graphics.drawImage(glyphImage, x - srcX, y - glyphPadding - srcY, 20);
        x += glyphWidth + letterSpacing;
      } else if (c == 0x20) {
        x += spaceWidth + letterSpacing;
      } else if (c == '\r') {
        y += glyphHeight;
        x = startX;
        lines++;
      }

      offset++;
    }

    setClipRect(graphics, savedClip);
    return lines;
  }

  public static final void writeShort(byte[] buff, int pos, short value) {
    buff[pos + 0] = (byte) (value >> 8);
    buff[pos + 1] = (byte) (value & 0xff);
  }

  /**
   * 16.16 division. Shifting a left by 32 in a long keeps precision, and the final shift leaves (a
   * << 16) / b; toFixed(1) over toFixed(2) gives 32768, which is 0.5. b must be non-zero.
   */
  public static final int fixedDivide(int a, int b) {
    return (int) ((((long) a) << 32) / b >> 16);
  }

  /**
   * Values outside about -32768..32767 do not fit after the shift.
   */
  public static final int toFixed(int value) {
    return value << 16;
  }

  public static final int fromFixed(int value) {
    return value >> 16;
  }

  /**
   * Returns weight * a + weight * b / 10000 in 16.16: weight 2, a 3 and b 5000 give 6 + 1 = 7,
   * which is 7 << 16.
   */
  public static final int interpolate(int weight, int a, int b) {
    return toFixed(weight * a) + fixedDivide(weight * b, 10000);
  }

  /**
   * The product is formed in a long, so 16.16 operands don't overflow before the shift.
   */
  public static final int fixedMultiply(int a, int b) {
    return (int) (((long) a * b) >> 16);
  }

  /**
   * Clears the fraction, which rounds negatives down: -1.5 (0xFFFE8000) becomes -2.0 (0xFFFE0000).
   */
  public static final int floorFixed(int value) {
    return value & 0xFFFF0000;
  }

  /**
   * Scans three-byte symbol records from start, relative to the current font, until a -1 byte.
   * Returns the match's distance from start, a multiple of 3, or -1.
   */
  private static final int findGlyph(int target, int start) {
    int base = offsets[currentIndex];
    int pos = start;
    byte glyphValue;
    while ((glyphValue = data[base + pos]) != -1) {
      if (target == glyphValue) {
        return pos - start;
      }

      pos += 3;
    }

    return -1;
  }

  public static final int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * Takes the clip position from Graphics and the size from the cached values, in the order
   * setClipRect expects.
   */
  public static final void saveClip(Graphics graphics, int[] array) {
    array[0] = graphics.getClipX();
    array[1] = graphics.getClipY();
    array[2] = clipWidth;
    array[3] = clipHeight;
  }

  public static final int getClipHeight(Graphics graphics) {
    return clipHeight;
  }

  public static final int getClipWidth(Graphics graphics) {
    return clipWidth;
  }

  public static final int getClipX(Graphics graphics) {
    return graphics.getClipX();
  }

  public static final int getClipY(Graphics graphics) {
    return graphics.getClipY();
  }

  /**
   * Returns the slot's first header byte, which drawText uses as the line height.
   */
  public static final int getGlyphAdvance(int index) {
    return data[offsets[index] + 0];
  }

  public static final MIDlet getMidlet() {
    return midlet;
  }

  /**
   * Seeds the cached clip size with the canvas size; the cached size is 0 until this or setClip
   * runs.
   */
  public static final void initScreen(Canvas canvas) {
    clipWidth = GameCanvas.getCanvasWidth();
    clipHeight = GameCanvas.getCanvasHeight();
  }

  /**
   * Copies the whole resource into out, optionally after skipping 4 bytes, so out must hold every
   * remaining byte. Lookup goes through String's class, so paths should start with '/'. A read
   * error ends the copy quietly and leaves out partly filled.
   */
  public static final void readResource(String path, byte[] out, boolean skipFirst4BytesFlag) {
    InputStream inputStream = path.getClass().getResourceAsStream(path);
    DataInputStream inputStreamData = new DataInputStream(inputStream);

    try {
      // DataInputStream takes these 4 bytes straight from inputStream, so the byte loop continues
      // after them.
      if (skipFirst4BytesFlag) {
        inputStreamData.readInt();
      }

      int tmpRead = 0;
      int index = 0;

      while (tmpRead != -1) {
        if ((tmpRead = inputStream.read()) != -1) {
          out[index] = (byte) tmpRead;
        }
        index++;
      }
    } catch (IOException ignored) {
    } finally {
      try {
        inputStream.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * The slot's previous image is dropped and garbage collection requested before the new one is
   * stored. If this is the selected slot, setCurrentIndex must run again to refresh the cached
   * flags and bases.
   */
  public static final void setFont(Image image, byte[] fontData, int offset, int slot) {
    if (fontImages[slot] != null) {
      fontImages[slot] = null;
      System.gc();
    }

    fontImages[slot] = image;
    data = fontData;
    offsets[slot] = offset;
  }

  /**
   * Gives a remainder in 0..divisor-1 for a positive divisor: mod(-1, 360) is 359.
   */
  public static final int mod(final int value, final int divisor) {
    int result = value % divisor;
    if (result < 0) {
      result += divisor;
    }

    return result;
  }

  /**
   * Shortest signed step from lastAngle to currentAngle on a circle of size max. (350, 10, 360)
   * gives -340, which exceeds 180 and becomes 20.
   */
  public static final int wrapDelta(int lastAngle, int currentAngle, final int max) {
    int result;
    if (Math.abs(result = currentAngle - lastAngle) > max / 2) {
      result = result + max * (-sign(result));
    }

    return result;
  }

  public static final void readPackedBytes(final InputStream inputStream,
      final byte[] byteArray, final int itemCount, final int bitCount) {
    readPackedValues(inputStream, 1, byteArray, itemCount, bitCount);
  }

  /**
   * Reads count values of bitCount bits each, most significant bit first, into a byte, short or
   * int array chosen by itemSize 1, 2 or 3; other sizes read nothing. Bytes pass through a ring
   * one byte larger than a value needs, because an unaligned value straddles an extra byte.
   * Indices past the array are skipped, and an IOException ends reading. The ring must fit in an
   * int, so bitCount goes up to 24.
   */
  private static final void readPackedValues(final InputStream inputStream, final int itemSize,
      final Object destination, final int count, final int bitCount) {
    final int sliceCount = (bitCount + 7) / 8 + 1;
    final int entryCapacityBits = 8 * sliceCount;
    byte[] byteDestination = null;
    short[] shortDestination = null;
    int[] intDestination = null;

    switch (itemSize) {
      case 1: {
        byteDestination = (byte[])destination;
        break;
      }
      case 2: {
        shortDestination = (short[])destination;
        break;
      }
      case 3: {
        intDestination = (int[])destination;
        break;
      }
      default: {
        return;
      }
    }

    try {
      final int mask = (1 << bitCount) - 1;
      final int[] slices = new int[sliceCount];
      int sliceOffset = 0;
      int bitOffset = 0;
      int bitsLoaded = 0;

      for (int idx = 0; idx < count; ++idx) {
        // Moves the ring start past whole bytes already consumed.
        sliceOffset = (sliceOffset + bitOffset / 8) % sliceCount;
        bitsLoaded -= 8 * (bitOffset / 8);
        final int bitOffsetInSlice = bitOffset % 8;

        // Loads bytes until the value's last bit is available.
        for (; bitsLoaded < bitOffsetInSlice + bitCount; bitsLoaded += 8) {
          slices[(sliceOffset + bitsLoaded / 8) % sliceCount] = inputStream.read();
        }

        int composed = 0;
        for (int sliceIndex = 0; sliceIndex < sliceCount; ++sliceIndex) {
          composed = (composed << 8) + slices[(sliceOffset + sliceIndex) % sliceCount];
        }

        // With bitCount 5 the ring holds 16 bits. The first value is the top 5 bits (shift 11),
        // and the second uses an in-slice offset of 5 and shift 6. After that one byte is
        // consumed, so the third starts at bit 2 of the next byte.
        final int valueRead = (composed >> (entryCapacityBits - bitOffsetInSlice - bitCount)) & mask;
        bitOffset = (bitOffsetInSlice + bitCount) % entryCapacityBits;

        try {
          switch (itemSize) {
            case 1: {
              byteDestination[idx] = (byte)valueRead;
              break;
            }
            case 2: {
              shortDestination[idx] = (short)valueRead;
              break;
            }
            case 3: {
              intDestination[idx] = valueRead;
              break;
            }
          }
        } catch (ArrayIndexOutOfBoundsException ex) {}
      }
    } catch (IOException ex2) {}
  }

  public static final void readPackedInts(final InputStream inputStream, final int[] intArray,
      final int itemCount, final int bitCount) {
    readPackedValues(inputStream, 3, intArray, itemCount, bitCount);
  }

  public static final void readPackedShorts(final InputStream inputStream,
      final short[] shortArray, final int itemCount, final int bitCount) {
    readPackedValues(inputStream, 2, shortArray, itemCount, bitCount);
  }

  /**
   * Only the first MIDlet given is kept.
   */
  public static final void setMidlet(MIDlet midlet) {
    if (GfxUtil.midlet == null) {
      GfxUtil.midlet = midlet;
    }
  }

  public static final void clearImage(int index) {
    imageCache[index] = null;
  }

  public static final Image getImage(int index) {
    return imageCache[index];
  }

  /**
   * Counts the records left from the entry's progress counter up to the record whose first byte is
   * negative, then restores the counter. A counter of 0 is first set to entry + 1, and that
   * setting stays. A fresh list with two image records before the end record gives count 2 and
   * leaves the counter at entry + 1.
   */
  public static final int countPending(int table, int entry) {
    byte[] stream = GameCanvas.getStream();
    short slot = readShortAt(stream, table, entry);
    byte current = stream[slot];
    int count = 0;
    if (current == 0) {
      stream[slot] = (byte) (entry + 1);
    }

    byte next = stream[readShortAt(stream, table, stream[slot])];
    while (next >= 0) {
      stream[slot]++;
      next = stream[readShortAt(stream, table, stream[slot])];
      count++;
    }

    stream[slot] -= count;
    return count;
  }

  /**
   * Grows the cache to index + 1 while keeping earlier entries, then loads the image only if the
   * slot is empty; a failed load leaves the slot null.
   */
  public static final void loadImage(int index, String imagePath) {
    if (imageCache == null || imageCache.length <= index) {
      Image[] previous = imageCache;
      imageCache = new Image[index + 1];
      if (previous != null) {
        System.arraycopy(previous, 0, imageCache, 0, previous.length);
      }
    }

    if (imageCache[index] == null) {
      try {
        imageCache[index] = Image.createImage(imagePath);
      } catch (IOException e) {
      }
    }
  }

  /**
   * Loads at most one image per call from the list after table entry `entry`. The short at table +
   * 2 * entry points to a progress byte, where 0 means not started, and the first call only sets
   * it to entry + 1 and returns false. Each later call loads "/name.png" from the record the
   * counter points to into the cache slot named by its first byte, then steps the counter. A
   * record with a negative first byte returns true.
   */
  public static final boolean tryLoadImage(int table, int entry) {
    byte[] stream = GameCanvas.getStream();
    short slot = readShortAt(stream, table, entry);
    byte current = stream[slot];
    if (current == 0) {
      stream[slot] = (byte) (entry + 1);
    } else {
      short record = readShortAt(stream, table, current);
      byte imageIndex = stream[record];
      if (imageIndex < 0) {
        return true;
      }

      int nameStart = record + 1;
      int nameLength = length(stream, nameStart);
      loadImage(imageIndex, new StringBuffer().append("/")
          .append(new String(stream, nameStart, nameLength)).append(".png").toString());
      stream[slot]++;
    }

    return false;
  }

  /**
   * Resets the progress byte, so tryLoadImage starts the list again.
   */
  public static final void clearSlot(int table, int entry) {
    byte[] stream = GameCanvas.getStream();
    stream[readShortAt(stream, table, entry)] = 0;
  }

  /**
   * Layout is [translate x, translate y, clip x, y, width, height]. Translating by the difference
   * returns to the saved origin before the clip is set in those coordinates.
   */
  public static final void restoreTransform(final Graphics graphics, final int[] saved) {
    graphics.translate(saved[0] - graphics.getTranslateX(), saved[1] - graphics.getTranslateY());
    setClip(graphics, saved[2], saved[3], saved[4], saved[5]);
  }

  public static final void saveTransform(final Graphics graphics, final int[] saveTo) {
    saveTo[0] = graphics.getTranslateX();
    saveTo[1] = graphics.getTranslateY();
    saveClip(graphics, savedClip);
    saveTo[2] = savedClip[0];
    saveTo[3] = savedClip[1];
    saveTo[4] = savedClip[2];
    saveTo[5] = savedClip[3];
  }

  public static final void setCurrentIndex(int index) {
    currentIndex = index;
    if (currentIndex != -1) {
      glyphBase = offsets[currentIndex];
      byte flags = data[glyphBase + 2];
      hasLowercase = (flags & 1) != 0;
      hasUppercase = (flags & 2) != 0;
      hasDigits = (flags & 4) != 0;
      hasSymbols = (flags & 8) != 0;
      upperBase = hasLowercase ? 52 : 0;
      digitBase = (hasUppercase ? 52 : 0) + upperBase;
      symbolBase = (hasDigits ? 20 : 0) + digitBase;
      // shifted so that base + 2 * character gives the glyph entry ('A' = 65, '0' = 48)
      upperBase -= 130;
      digitBase -= 96;
      return;
    }

    glyphBase = 0;
    hasLowercase = false;
    hasUppercase = false;
    hasDigits = false;
    hasSymbols = false;
    upperBase = 0;
    digitBase = 0;
    symbolBase = 0;
  }

  // Clamps the clip to the screen and remembers its size; an empty result clips everything.
  public static final void setClip(Graphics graphics, int x, int y, int width, int height) {
    // Screen bounds in the current translated coordinates: after translate(10, 0) on a 240-wide
    // screen, x runs from -10 to 230.
    int minX = -graphics.getTranslateX();
    int minY = -graphics.getTranslateY();
    int maxX = minX + GameCanvas.getCanvasWidth();
    int maxY = minY + GameCanvas.getCanvasHeight();
    int left = Math.max(x, minX);
    int top = Math.max(y, minY);
    int w = Math.min(x + width, maxX) - left;
    int h = Math.min(y + height, maxY) - top;
    if (w <= 0 || h <= 0) {
      left = minX;
      top = minY;
      w = 0;
      h = 0;
    }

    clipWidth = w;
    clipHeight = h;
    graphics.setClip(left, top, w, h);
  }

  public static final void setClipRect(Graphics graphics, int[] array) {
    setClip(graphics, array[0], array[1], array[2], array[3]);
  }

  public static final void setLetterSpacing(int spacing) {
    letterSpacing = spacing;
  }

  public static final int sign(int value) {
    if (value > 0) {
      return 1;
    }

    if (value < 0) {
      return -1;
    }

    return 0;
  }

  /**
   * Reads the big-endian short at base + 2 * index, which is entry index of a table of shorts.
   */
  public static final short readShortAt(byte[] buff, int base, int index) {
    int pos = base + 2 * index;
    return (short) (((255 & buff[pos]) << 8) + (255 & buff[pos + 1]));
  }

  /**
   * Re-flows 0-terminated text in place; existing '\r' breaks become spaces. When the next
   * character would pass maxWidth, the last space on the line becomes '\r' and measuring restarts
   * after it. A line with no space to break at stops the wrapping and leaves the rest as it is.
   */
  public static final void wrapText(byte[] text, int pos, int maxWidth) {
    int lineWidth = 0;
    int breakPos = -1;
    byte c;
    while ((c = text[pos]) != 0x00) {
      if (c == 0x20) {
        breakPos = pos;
      } else if (c == '\r') {
        breakPos = pos;
        text[pos] = 0x20;
        c = 0x20;
      }

      int width = charWidth(c);
      // The check leaves out the spacing after this character, matching measureText, which drops
      // the trailing spacing.
      if (lineWidth + width <= maxWidth) {
        lineWidth += width + letterSpacing;
        pos++;
        continue;
      }

      if (breakPos == -1) {
        return;
      }

      pos = breakPos;
      text[pos] = '\r';
      pos++;
      lineWidth = 0;
      breakPos = -1;
    }
  }

  /**
   * Counts the bytes before the 0 terminator.
   */
  public static final int length(byte[] buff, int pos) {
    int count = 0;
    for (byte c = buff[pos]; c != 0x00; c = buff[pos]) {
      ++count;
      ++pos;
    }

    return count;
  }

  /**
   * Sums character widths with letterSpacing between them: widths 4 and 5 with spacing 1 give 4 +
   * 1 + 5 + 1 - 1 = 10.
   */
  public static final int measureText(byte[] str, int offset) {
    int totalLength = 0;
    for (byte current = str[offset]; current != 0x00; current = str[offset]) {
      int charWidth = charWidth(current);
      totalLength += charWidth + letterSpacing;
      offset++;
    }

    if (totalLength > 0) {
      totalLength -= letterSpacing;
    }
    return totalLength;
  }
}
