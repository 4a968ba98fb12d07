/*
 * Draws one frame of a sprite cut from one or more images and steps through a timed frame
 * sequence. The source rectangle comes either from a regular grid or from a byte descriptor in the
 * GameCanvas stream. setImages builds frameLayout from the images and the current width, height
 * and dataOffset. draw reads frameLayout, the descriptor and the sequence to pick the image and
 * rectangle, and can call advance itself. A sequence must be installed with setSequence before
 * playback is started with reset(true), since draw reads it while playing.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite {
  /**
   * Start of this sprite's descriptor in the GameCanvas stream, or -1 when frames are cut from a
   * grid across all images. In a descriptor, byte +2 is the rectangle count, +3 the frame count,
   * +4 the flags, and entries begin at +5.
   */
  public int dataOffset;

  /**
   * Pairs of (delay, frame). Each delay is compared with the time elapsed since reset, so delays
   * act as growing thresholds rather than per-frame durations.
   */
  private int[] sequence;
  private boolean playing;
  private int sequenceIndex;

  public boolean finished;
  /**
   * Bit 2 makes the sequence loop and lets stop mark it finished. Bit 128 makes draw advance the
   * sequence by GameCanvas.frameTime. setup sets it to 1.
   */
  private int flags2;

  private int elapsed;

  /**
   * Holds the clip saved around each draw; every instance shares it, so draw calls must not nest.
   */
  public static int[] clipState = new int[4];

  public GameState data;

  public int frameCount;
  /**
   * Two ints per image: its pixel width, then the running frame total through that image, or -1
   * outside plain grid mode.
   */
  public int[] frameLayout;

  public int frame;

  public Image[] images;

  public AnimatedSprite(GameState data, int x, int y) {
    super(x, y);
    this.data = data;
    setup(null, -1, false);
  }

  public AnimatedSprite(Image[] images, int id) {
    // The first two descriptor bytes go to the Sprite constructor, and id becomes dataOffset, so
    // setImages reads its flags and frame count.
    super(GameCanvas.getStream()[id], GameCanvas.getStream()[id + 1]);
    setup(images, id, false);
  }

  public AnimatedSprite(Image image, int x, int y) {
    super(x, y);
    setup(new Image[]{image}, -1, false);
  }

  public final void pause() {
    this.playing = false;
  }

  /**
   * Rewinds to the first pair with no elapsed time; b decides whether playback runs.
   */
  public final void reset(boolean b) {
    this.elapsed = 0;
    this.sequenceIndex = 0;
    this.playing = b;
    this.finished = false;
  }

  public final void stop() {
    this.playing = false;
    // Only a looping sequence is marked finished here; a one-shot sequence sets finished in
    // advance when it runs out.
    if ((this.flags2 & 2) != 0) {
      this.finished = true;
    }
  }

  public final int getCenterX() {
    return this.posX + this.width / 2;
  }

  public final int getCenterY() {
    return this.posY + this.height / 2;
  }

  private final void setup(Image[] images, int dataOffset, boolean skipImages) {
    this.dataOffset = dataOffset;
    if (images != null && !skipImages) {
      setImages(images);
    }

    this.flags2 = 1;
  }

  public final void draw(Graphics graphics) {
    if (!super.visible) {
      return;
    }

    int clipX = GfxUtil.getClipX(graphics);
    int clipY = GfxUtil.getClipY(graphics);
    int clipWidth = GfxUtil.getClipWidth(graphics);
    int clipHeight = GfxUtil.getClipHeight(graphics);
    // Skips drawing when the frame box lies wholly outside the current clip.
    if (this.posX + this.width < clipX
        || this.posY + this.height < clipY
        || this.posX >= clipX + clipWidth
        || this.posY >= clipY + clipHeight) {
      return;
    }

    GfxUtil.saveClip(graphics, clipState);
    if (this.images != null) {
      if (this.playing) {
        // The frame is read from the current pair before advancing, so a step taken here shows on
        // the next draw.
        this.frame = this.sequence[this.sequenceIndex + 1];
        if ((this.flags2 & 128) != 0) {
          advance(GameCanvas.frameTime);
        }
      }

      final int frame = this.frame;
      boolean dataMode = true;
      boolean indexed = false;
      int transform = 0;
      int imgIdx;
      int fi;
      if (this.dataOffset == -1) {
        // frameLayout holds the running frame total after each image
        imgIdx = 0;
        int firstFrame = 0;
        // With totals {8, 10}, frame 9 passes the first image (9 >= 8) and stops at the second,
        // giving fi = 1. The frame must stay below the last total.
        for (; frame >= this.frameLayout[imgIdx * 2 + 1]; imgIdx++) {
          firstFrame = this.frameLayout[imgIdx * 2 + 1];
        }

        fi = frame - firstFrame;
      } else {
        byte[] stream = GameCanvas.getStream();
        byte rectCount = stream[this.dataOffset + 2];
        byte flags = stream[this.dataOffset + 4];
        dataMode = (flags & 1) != 0;
        indexed = (flags & 4) != 0;
        int entry;
        // In grid mode each frame has a two-byte entry whose first byte is the grid cell.
        // Otherwise, 7-byte rectangles (image, x, y, w, h, offset x, offset y) come first, and
        // each frame entry's first byte picks one of them.
        if (dataMode) {
          imgIdx = 0;
          entry = this.dataOffset + 5 + 2 * frame;
          fi = stream[entry];
        } else {
          entry = this.dataOffset + 5 + 7 * rectCount + 2 * frame;
          fi = stream[entry];
          imgIdx = stream[this.dataOffset + 5 + 7 * fi];
        }

        // bit 2 of the frame entry mirrors the frame horizontally
        if (indexed && (stream[entry + 1] & 4) != 0) {
          transform = 8192;
        }
      }

      final int imageWidth = this.frameLayout[imgIdx * 2 + 0];
      int sx;
      int sy;
      int sw;
      int sh;
      int offX;
      int offY;
      if (dataMode) {
        // Grid cells run left to right, then down. With width 16 and a 64-pixel image, cell 5
        // starts at x 16 in row 1.
        sx = fi * this.width % imageWidth;
        sy = fi * this.width / imageWidth * this.height;
        sw = this.width;
        sh = this.height;
        offX = 0;
        offY = 0;
      } else {
        byte[] stream = GameCanvas.getStream();
        int rect = this.dataOffset + 5 + 7 * fi;
        // Masking reads each byte as 0..255.
        sx = 255 & stream[rect + 1];
        sy = 255 & stream[rect + 2];
        sw = 255 & stream[rect + 3];
        sh = 255 & stream[rect + 4];
        offX = 255 & stream[rect + 5];
        offY = 255 & stream[rect + 6];
      }

      if (indexed && transform != 0) {
        // After mirroring, the source rectangle lies imageWidth - sx - sw from the image's left,
        // and rightBound mirrors the offset inside the frame box. For example, imageWidth 64, sx
        // 10, sw 12, width 32 and offX 4 give 42 and 16, so the image is drawn at posX - 26 and
        // the rectangle lands at posX + 16.
        int flippedX = imageWidth - sx - sw;
        int rightBound = this.width - sw - offX;
        // The clip is set with the origin moved to the saved clip corner, so intersecting with (0,
        // 0, clipWidth, clipHeight) keeps it inside the saved clip.
        graphics.translate(clipX, clipY);
        GfxUtil.setClip(graphics, this.posX + rightBound - clipX, this.posY + offY - clipY, sw, sh);
        GfxUtil.intersectClip(graphics, 0, 0, clipWidth, clipHeight);
        graphics.translate(-clipX, -clipY);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Anchor 20 is TOP | LEFT.
        directGraphics.drawImage(this.images[imgIdx], this.posX + rightBound - flippedX,
            this.posY + offY - sy, 20, transform);
      } else {
        GfxUtil.setClip(graphics, this.posX + offX, this.posY + offY, sw, sh);
        GfxUtil.intersectClip(graphics, clipX, clipY, clipWidth, clipHeight);
        // The whole image is drawn shifted by (sx, sy), and the clip limited to the frame leaves
        // only the source rectangle visible.
        graphics.drawImage(this.images[imgIdx], this.posX - sx + offX, this.posY - sy + offY, 20);
      }
    }

    GfxUtil.setClipRect(graphics, clipState);
  }

  public final void advance(int frameTime) {
    // When elapsed reaches the current delay, the last pair either restarts the sequence (bit 2)
    // or sets finished and stops counting time; any other pair moves one pair on. With {100, 3,
    // 250, 4}, frame 3 shows until 100 and frame 4 until 250.
    int delay = this.sequence[this.sequenceIndex];
    if (this.elapsed >= delay) {
      if (this.sequence.length - this.sequenceIndex == 2) {
        if ((this.flags2 & 2) != 0) {
          reset(this.playing);
          return;
        }

        this.finished = true;
        return;
      }

      this.sequenceIndex = this.sequenceIndex + 2;
    }

    this.elapsed += frameTime;
  }

  /**
   * The index and elapsed time are kept, so reset is needed to start from the first pair.
   */
  public final void setSequence(int[] seq, int flags) {
    this.flags2 = flags;
    this.sequence = seq;
  }

  /**
   * width, height and dataOffset must already be set, because the grid frame counts and the
   * descriptor flags are read from them.
   */
  public final void setImages(Image[] images) {
    int layoutSize = 2 * images.length;
    this.frameLayout = new int[layoutSize];
    boolean dataMode = true;
    boolean indexed = false;
    if (this.dataOffset != -1) {
      byte[] stream;
      byte flags = (stream = GameCanvas.getStream())[this.dataOffset + 4];
      dataMode = (flags & 1) != 0;
      indexed = (flags & 4) != 0;
    }

    this.frameCount = 0;

    for (layoutSize = 0; layoutSize < images.length; ++layoutSize) {
      Image img = images[layoutSize];
      int w = img.getWidth();
      int h = img.getHeight();
      if (dataMode && !indexed) {
        // A 64x32 image with 16x16 frames adds 8 frames; a following 32x16 image makes the totals
        // 8 and 10.
        this.frameCount += (w / this.width) * (h / this.height);
        this.frameLayout[layoutSize * 2 + 1] = this.frameCount;
      } else {
        this.frameLayout[layoutSize * 2 + 1] = -1;
      }

      this.frameLayout[layoutSize * 2 + 0] = w;
    }

    if (indexed) {
      // Indexed descriptors give the frame count directly in byte 3.
      this.frameCount = GameCanvas.getStream()[this.dataOffset + 3];
    }

    this.images = images;
  }
}
