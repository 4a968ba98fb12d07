/*
 * A sprite that replays one animation of a kind-specific image at a fixed period while it is
 * visible. setKind loads the image, chooses the period and builds the single AnimatedSprite from
 * the kind's row of frameTable, leaving it stopped. activate shows the sprite, restarts the
 * animation at the pickup's position and advances it on every call. tick counts the timer down and
 * restarts a finished animation once the period is over. deactivate hides and stops it, and reset
 * rewinds it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pickup extends Sprite {

    private int frameCount;
    private int kind;
    private boolean animating;
    private int period;
    /**
     * Toggles on each tick where the timer has run out and the animation is finished, so the
     * replay starts on the second such tick, one tick after the animation ends.
     */
    private boolean[] flipState;
    /**
     * Time left before the next replay; tick counts it down and refills it with period.
     */
    private int[] timers;
    private AnimatedSprite[] anims;
    /**
     * Frame time taken from GameCanvas.lastFrameTime at the last activation from hidden.
     */
    public long startTick = 0;

    /**
     * The row for the current kind is passed to setSequence together with frameCount; kinds 0 to 2
     * each have a row.
     */
    private static int[][] frameTable = new int[][]{
            {375, 0, 750, 1, 1125, 2, 1500, 3},
            {375, 0, 750, 1},
            {250, 0, 500, 1, 750, 2, 1000, 3, 1250, 4, 1500, 5}
    };

    public Pickup(int type, int width, int height) {
        super(width, height);
        anims = new AnimatedSprite[1];
        flipState = new boolean[1];
        timers = new int[1];
        setKind(type);
    }

    /**
     * Kinds other than 0, 1 and 2 load no image, so the AnimatedSprite gets a null image and
     * animating keeps whatever value it already had.
     */
    public final void setKind(int type) {
        Image img = null;
        if (type == 0) {
            GfxUtil.loadImage(7, "/X0.png");
            img = GfxUtil.getImage(7);
            frameCount = 1;
        } else if (type == 1) {
            GfxUtil.loadImage(6, "/X1.png");
            img = GfxUtil.getImage(6);
            frameCount = 1;
        } else if (type == 2) {
            GfxUtil.loadImage(8, "/X2.png");
            img = GfxUtil.getImage(8);
            frameCount = 1;
        }

        kind = type;
        if (kind == 1) {
            period = 1250;
            animating = true;
        } else if (kind == 0) {
            period = 2000;
            animating = true;
        } else if (kind == 2) {
            period = 2500;
            animating = true;
        }

        for (int i = 0; i < anims.length; i++) {
            anims[i] = new AnimatedSprite(img, width, height);
            if (animating) {
                anims[i].setSequence(frameTable[kind], frameCount);
                // Resetting and then stopping leaves the sequence rewound but idle until activate
                // resets it again.
                anims[i].reset(true);
                anims[i].stop();
            }
        }

    }

    /**
     * True once the single animation reports it has finished.
     */
    public final boolean isReady() {
        return anims[0].finished;
    }

    public final void draw(Graphics g) {
        if (visible) {
            for (int i = 0; i < anims.length; i++) {
                anims[i].draw(g);
            }
        }
    }

    /**
     * Meant to be called every frame. Only the first call after the sprite was hidden shows it,
     * refills the timer and moves the animation to the pickup's position, but every call advances
     * the animation by GameCanvas.frameTime.
     */
    public final void activate() {
        if (!visible) {
            visible = true;
            startTick = GameCanvas.lastFrameTime;

            for (int i = 0; i < anims.length; i++) {
                anims[i].reset(true);
                timers[i] = period;
                anims[i].posX = posX;
                anims[i].posY = posY;
            }
        }

        for (int i = 0; i < anims.length; i++) {
            anims[i].advance(GameCanvas.frameTime);
        }
    }

    public final void tick(int dt) {
        if (visible) {
            int i;
            for (i = 0; i < anims.length; i++) {
                // Each tick subtracts the frame time plus dt. Example: period 2000, a frame time
                // of 50 and dt 0 run the timer out after 40 ticks.
                timers[i] -= GameCanvas.frameTime + dt;
            }

            for (i = 0; i < anims.length; i++) {
                if (timers[i] <= 0 && animating) {
                    if (anims[i].finished) {
                        if (flipState[i]) {
                            flipState[i] = false;
                            anims[i].reset(true);
                            timers[i] = period;
                            anims[i].posX = posX;
                            anims[i].posY = posY;
                        } else {
                            flipState[i] = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewinds the animation without replaying it and parks it at the origin; visibility is left
     * unchanged.
     */
    public final void reset() {
        for (int i = 0; i < anims.length; i++) {
            timers[i] = 0;
            anims[i].reset(false);
            anims[i].posX = 0;
            anims[i].posY = 0;
        }
    }

    /**
     * Does nothing when already hidden; otherwise stops the animation and clears its timer.
     */
    public final void deactivate() {
        if (visible) {
            visible = false;

            for (int i = 0; i < anims.length; i++) {
                timers[i] = 0;
                anims[i].stop();
                anims[i].posX = 0;
                anims[i].posY = 0;
            }
        }
    }

}
