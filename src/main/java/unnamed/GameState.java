/*
 * Callbacks a scene implements so the canvas can drive it: per-frame tick and render, key and
 * pointer input, pause, visibility changes and an end hook.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameState {

    void end();

    void render(Graphics g);

    boolean tick();

    void onKey(int keyCode, boolean pressed);

    void onPointer(int x, int y);

    void hideNotify();

    void pause(boolean paused);

    void showNotify();
}
