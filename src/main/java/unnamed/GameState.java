package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Contract for a game scene: lifecycle, per-frame update and render, key and pointer input.
 */
public interface GameState {

    void start();

    void render(Graphics g);

    boolean isFinished();

    void onKey(int keyCode, boolean pressed);

    void onPointer(int x, int y);

    void stop();

    void reset(boolean flag);

    void update();
}
