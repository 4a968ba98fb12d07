/*
 * Entry point of the app. The constructor registers it with GfxUtil. The first startApp builds one
 * shared GameCanvas with a GameConfig as its next scene, shows it and queues it to run on the
 * display thread; later pauses and starts only call hold on that canvas.
 */
package fensaro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameConfig;
import unnamed.GfxUtil;

public final class ToughTrucks extends MIDlet {

    public static GameCanvas game;

    public ToughTrucks() {
        super();
        GfxUtil.setMidlet(this);
    }

    public final void destroyApp(final boolean unconditional) {}

    public final void pauseApp() {
        game.hold(true, true);
    }

    public final void startApp() {

        // game is static, so a startApp after a pause resumes the existing canvas instead of
        // building a new one.
        if (game == null) {
            game = new GameCanvas();
            game.nextScene = new GameConfig(true);
            Display.getDisplay(this).setCurrent(game);
            Display.getDisplay(this).callSerially(game);

        } else {
            game.hold(false, true);
        }
    }

}
