/*
 * Drives a full-screen game loop on the display thread. paint renders the current scene and then
 * queues run with callSerially; run switches scenes, waits out the 50 ms frame, drains the key
 * queue and ticks the scene, then asks for the next repaint. keyPressed and keyReleased turn keys
 * into one-bit masks through mapKey and store them in a fixed queue, which processKeys replays
 * into keyState and into the scene's onPointer or onKey. The state bits decide whether a tick or
 * scene switch happens, and hold stops ticking until every pause source has released it.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Bit 1 means running, 2 held (set by hold(true), when run stops calling tick), 32
     * and 64 are the two sources that hold it, 4 is set on exit, and 16 blocks scene switches.
     */
    private int state = 0;

    /**
     * Keys currently down, updated by processKeys from each queued press and release after digit
     * directions are folded into bits 1, 2, 4 and 8.
     */
    private int keyState;

    /**
     * keyState bits that processKeys treats as directions and sends to onPointer; the default 0xF
     * covers up (1), down (2), left (4) and right (8).
     */
    public int actionMask = 0xF;

    /**
     * Receives onPointer and onKey from processKeys, which assumes it is non-null; run sets it to
     * each new scene.
     */
    public GameState inputHandler;

    /**
     * Set from outside to request a scene change; run swaps it in at the start of the next frame
     * unless bit 16 of state is set.
     */
    public GameState nextScene;

    private GameState currentScene;

    /**
     * Events since the last processKeys: the high bit marks a press and the low bits hold the mask
     * from mapKey. Events beyond queueSize in one frame are dropped.
     */
    private int[] keyQueue;

    private int queueCount;

    private int queueSize = 30;

    public static long lastFrameTime;

    /**
     * Milliseconds between the last two frames as measured in run, clamped to 0 if the clock goes
     * backwards.
     */
    public static int frameTime;

    private static int canvasHeight;

    private static int canvasWidth;

    /**
     * Set when a direction release is the last of several events in a frame, so its onPointer(0,
     * 0) is sent at the start of the next frame.
     */
    private boolean deferredRelease;

    public static byte[] data;



    public GameCanvas() {
        initCanvas();
    }

    /**
     * held true holds the game and pauses the scene (pauseApp, hideNotify, the pause key); false
     * from a source lets go, and the game runs again only when both source bits are cleared.
     */
    public final void hold(boolean held, boolean system) {
        if (held) {
            // The first hold replaces the whole state with 2, which clears the running bit and bit
            // 16, so run stops ticking.
            if ((state & 2) == 0) {
                state = 2;
                if (currentScene != null) {
                    currentScene.pause(true);
                }
            }

            // Each source has its own bit, so a repeated hold from one source changes nothing and
            // the other source must still release separately.
            state |= (system ? 64 : 32);
        } else {
            if ((state & 2) != 0) {
                state &= (system ? (~64) : (~32));
                // Example: held by the player (32) and then by the system (64), state is 98;
                // releasing the player leaves 66, and only releasing the system as well returns
                // state to 1 and resumes the scene.
                if ((state & (32 | 64)) == 0) {
                    state = 1;
                    if (currentScene != null) {
                        currentScene.pause(false);
                    }
                }
            }
        }
    }

    public static final byte[] getData(int index) {
        return data;
    }

    /**
     * Returns a one-bit mask: codes -1 to -4 give bits 0 to 3, digits 0 to 9 bits 4 to 13, '*' bit
     * 14, '#' bit 15, game actions FIRE to GAME_D bits 16 to 20, and codes -7 and -6 bits 21 and
     * 22. Anything else gives 0. Example: -3 gives 1 << 2 = 4.
     */
    private final int mapKey(int gameCode, int realCode) {
        switch (realCode) {
            case -1:
            case -2:
            case -3:
            case -4:
                return 1 << -realCode - 1;
        }

        if (realCode >= '0' && realCode <= '9') {
            return 1 << realCode - 48 + 4;
        }

        if (realCode == '*') {
            return 1 << 14;
        }

        if (realCode == '#') {
            return 1 << 15;
        }

        switch (realCode) {
            case -7:
                return 1 << 21;
            case -6:
                return 1 << 22;
        }

        // Reached only when the raw code matched nothing above, so a digit that is also a game
        // action is reported as the digit.
        if (gameCode >= Canvas.FIRE && gameCode <= Canvas.GAME_D) {
            return 1 << gameCode + 8;
        }

        return 0;
    }

    public static final int getCanvasHeight() {
        return canvasHeight;
    }

    public static final int getCanvasWidth() {
        return canvasWidth;
    }

    public final void hideNotify() {
        if (currentScene != null) {
            currentScene.hideNotify();
        }
    }

    /**
     * Marks the canvas running, copies the screen size into SpriteLayer and the static getters
     * before GfxUtil.initScreen, and starts the frame clock so the first run waits at most 50 ms.
     */
    private final void initCanvas() {
        state = 1;
        keyQueue = new int[queueSize];
        SpriteLayer.viewWidth = getWidth();
        SpriteLayer.viewHeight = getHeight();
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        GfxUtil.initScreen(this);
        lastFrameTime = System.currentTimeMillis();
    }

    public final void queueKeyPress(int realCode, int gameCode) {
        int key = mapKey(gameCode, realCode);

        if (queueCount < queueSize) {
            keyQueue[queueCount++] = 0x80000000 | key;
        }
    }

    /**
     * getGameAction throws IllegalArgumentException for codes that are not keys; those keep action
     * 0, so only the raw code is mapped.
     */
    public final void keyPressed(int code) {
        int action = 0;

        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException ex) {
        }

        queueKeyPress(code, action);
    }

    public final void queueKeyRelease(int realCode, int gameCode) {
        int key = mapKey(gameCode, realCode);

        if (queueCount < queueSize) {
            keyQueue[queueCount++] = 0 | key;
        }
    }

    public final void keyReleased(int code) {
        int action = 0;

        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException ex) {
        }

        queueKeyRelease(code, action);
    }

    public final synchronized void paint(Graphics g) {
        try {
            // The finally block queues the next run, with or without a scene.
            if (currentScene == null) {
                return;
            }

            currentScene.render(g);
        } finally {
            Display.getDisplay(GfxUtil.getMidlet()).callSerially(this);
        }
    }

    public final void holdByPlayer(boolean held) {
        hold(held, false);
    }

    public final void processKeys() {
        int inputCode = 0;
        int dirX = 0;
        int dirY = 0;

        if (deferredRelease) {
            inputHandler.onPointer(0, 0);
            deferredRelease = false;
        }

        for (int i = 0; i < queueCount; i++) {
            inputCode = keyQueue[i] & 0x7fffffff;
            boolean pressed = (keyQueue[i] & 0x80000000) != 0;

            // Keys that mapKey did not recognise are skipped.
            if (inputCode == 0) {
                continue;
            }

            // Digits 2, 8, 4 and 6 (masks 64, 4096, 256 and 1024 from mapKey) become the same
            // direction bits that codes -1 to -4 give: 1, 2, 4 and 8.
            switch (inputCode) {
                case 64:
                    inputCode = 1;
                    break;
                case 1024:
                    inputCode = 8;
                    break;
                case 256:
                    inputCode = 4;
                    break;
                case 4096:
                    inputCode = 2;
                    break;
            }

            if (pressed) {
                keyState |= inputCode;
            } else {
                keyState &= (~inputCode);
            }

            if ((inputCode & actionMask) != 0) {
                dirX = 0;
                dirY = 0;

                // A release leaves dirX and dirY at 0, so onPointer(0, 0) tells the scene the
                // direction stopped.
                if (pressed) {
                    switch (inputCode & actionMask) {
                        case 1:
                            dirY = -1;
                            break;
                        case 2:
                            dirY = 1;
                            break;
                        case 4:
                            dirX = -1;
                            break;
                        case 8:
                            dirX = 1;
                            break;
                    }
                }

                // Example: with a press and a release of up queued in one frame, the press sends
                // onPointer(0, -1) and the release is held back, so the scene sees the movement
                // for a frame before it stops.
                if (i == queueCount - 1 && queueCount != 1 && !pressed) {
                    deferredRelease = true;
                } else {
                    inputHandler.onPointer(dirX, dirY);
                }
            } else {
                inputHandler.onKey(inputCode, pressed);
            }
        }

        // Resetting the count empties the queue; the next events overwrite the old entries.
        queueCount = 0;
    }

    public final void run() {
        // While bit 16 is set the pending scene waits. The old scene's end is called before it
        // is dropped, and gc runs before the new one takes over.
        if (currentScene != nextScene && (state & 16) == 0) {
            if (currentScene != null) {
                currentScene.end();
                currentScene = null;
            }

            System.gc();
            currentScene = nextScene;
            // Input goes to the new scene from this frame's processKeys onward.
            inputHandler = currentScene;
        }

        // Speeds and turns are per frame, paced for a phone's twenty frames a second; a host that
        // paints faster waits here until 50 ms have passed since the last frame.
        long wait = lastFrameTime + 50 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ex) {
            }
        }

        long last = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        // Example: frames stamped at 1000 and 1063 give frameTime 63.
        frameTime = Math.max((int)(lastFrameTime - last), 0);
        processKeys();

        boolean running = true;

        // Ticks only when state is exactly 1, so held, ended or bit-16 states skip the tick but
        // still repaint. The first run needs nextScene already set, since tick is called on
        // currentScene.
        if (state == 1) {
            running = currentScene.tick();
        }

        // A false tick ends the app: state 4 stops any later tick, and the MIDlet is told it is
        // destroyed.
        if (!running) {
            state = 4;
            GfxUtil.getMidlet().notifyDestroyed();
        }

        repaint();
    }

    public final void showNotify() {
        if (currentScene != null) {
            currentScene.showNotify();
        }
    }

    public static final byte[] getStream() {
        return data;
    }

    /**
     * Replaces the shared buffer that getData, getStream and the tile remap in TileLayer read,
     * with the size given by the caller.
     */
    public static final void loadData(String name, int size) {
        data = new byte[size];
        GfxUtil.readResource(name, data, true);
    }
}
