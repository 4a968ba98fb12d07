/*
 * Checks the MIDlet's start-up: the first test waits for the game object, the GameConfig front end
 * and its rank sprite to exist, then checks the data array's size, loaded images, the wreck sound
 * index and the trucks' shared images. The second builds a loading GameConfig and feeds it keys,
 * expecting the scene, its state and its exit flag to stay unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import fensaro.ToughTrucks;

/**
 * The MIDlet as the phone starts it: the front end comes up and loads what the game needs.
 */
@RunWith(EmulatorRunner.class)
public class StartTest {

    @Test
    public void startBringsUpTheFrontEndWithItsDataLoaded() {
        // All three parts must hold at once within the time limit, so the test waits until loading
        // is complete, not just started.
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return ToughTrucks.game != null && Play.scene() instanceof GameConfig && GameConfig.rank3Sprite != null;
            }
        }, 20000));
        assertEquals(7400, GameCanvas.data.length);
        // The image list is worked through: fonts, trucks and cursor; then sounds and trucks.
        assertNotNull(GfxUtil.getImage(1));
        assertNotNull(GfxUtil.getImage(44));
        assertEquals(4, GameData.wreckSound);
        assertEquals(3, GameData.actors.length);
        // assertSame checks that truck 2 holds the same image object GfxUtil loaded, not an equal
        // copy.
        assertSame(GfxUtil.getImage(17), GameData.actors[2].body.images[0]);
    }

    @Test
    public void keysPressedWhileLoadingAreIgnored() {
        Play.menu();
        Play.between(new Runnable() {
            public void run() {
                GameState next = ToughTrucks.game.nextScene;
                GameConfig loading = new GameConfig(true);
                // Two key bits are fed to the loading config; neither may change the next scene,
                // the state or exit.
                loading.onKey(1 << 16, true);
                loading.onKey(1 << 22, true);
                assertSame(next, ToughTrucks.game.nextScene);
                assertEquals(0, ((Integer) Play.field(loading, "state")).intValue());
                assertFalse((Boolean) Play.field(loading, "exit"));
            }
        });
    }
}
