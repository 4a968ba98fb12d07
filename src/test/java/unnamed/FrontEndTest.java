/*
 * Each test brings up a fresh menu with Play.menu, which sets GameData.quit so the menu skips the
 * standings. Tests then press keys through the game canvas, or build a GameConfig by hand and call
 * onKey, onPointer and tick directly on the event thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import fensaro.ToughTrucks;

/**
 * The menu, driven by keys as the game canvas hands them on.
 */
@RunWith(EmulatorRunner.class)
public class FrontEndTest {

    @Test
    public void derbyLineStartsADerbyInTheArenaWithThreeLives() {
        Play.race(false);
        // startRace(false) has set the derby's values: arena 16, nextPlace 3 and three lives each.
        assertFalse(GameConfig.headToHead);
        assertEquals(16, GameData.level);
        assertEquals(3, GameData.nextPlace);
        for (int i = 0; i < 3; i++) {
            assertEquals(3, GameData.lives[i]);
        }
    }

    @Test
    public void leftAndRightChangeTheTruckRoundAllThree() {
        Play.menu();
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        int truck = GameData.player;
        // Right on the truck line adds 1 modulo 3 through onPointer.
        Play.press(Play.RIGHT);
        assertEquals((truck + 1) % 3, GameData.player);
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        // From truck + 1, two lefts give truck - 1, that is truck + 2 modulo 3. For truck 0: 1,
        // then 0, then 2.
        assertEquals((truck + 2) % 3, GameData.player);
        Play.press(Play.FIRE);
        // Fire on the truck line steps on by one, so truck + 2 + 1 wraps back to truck.
        assertEquals(truck, GameData.player);
    }

    @Test
    public void soundLineTurnsTheMusicOffAndOn() {
        Play.menu();
        // The tone's slot index is read from the private field so its playing state can be
        // checked.
        final int music = ((Integer) Play.field(GameConfig.class, "music")).intValue();
        for (int i = 0; i < 3; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        assertFalse(GameData.soundEnabled);
        assertFalse(Play.playing(music));
        // Right on the sound line calls choose too, toggling sound back on and restarting the
        // music.
        Play.press(Play.RIGHT);
        assertTrue(GameData.soundEnabled);
        assertTrue(Play.playing(music));
    }

    @Test
    public void exitLineAndLeftSoftKeyEndTheGame() {
        Play.menu();
        Play.between(new Runnable() {
            public void run() {
                // Up from the first line wraps round to exit.
                GameConfig menu = new GameConfig(false);
                // Up from item 0 wraps through mod to item 4, the exit line.
                menu.onPointer(0, -1);
                // tick returns true until exit is chosen.
                assertTrue(menu.tick());
                // 1 << 16 is the fire code that onKey accepts, so choose runs on item 4.
                menu.onKey(1 << 16, true);
                assertFalse(menu.tick());
                menu = new GameConfig(false);
                // 1 << 22, the left soft key, exits from any line.
                menu.onKey(1 << 22, true);
                assertFalse(menu.tick());
            }
        });
    }

    @Test
    public void standingsShowAfterARaceUnlessItWasQuit() {
        Play.menu();
        Play.between(new Runnable() {
            public void run() {
                GameData.quit = false;
                GameConfig after = new GameConfig(false);
                // State 1 is STANDINGS, shown because quit is false.
                assertEquals(1, ((Integer) Play.field(after, "state")).intValue());
                // The menu's arrows do nothing on the standings; any key goes on to the menu.
                after.onPointer(0, 1);
                // onPointer acts only in MENU, so the item stays 0.
                assertEquals(0, ((Integer) Play.field(after, "item")).intValue());
                after.onKey(1 << 16, true);
                // Any pressed key leaves the standings for MENU, state 2.
                assertEquals(2, ((Integer) Play.field(after, "state")).intValue());
                GameData.quit = true;
                assertEquals(2, ((Integer) Play.field(new GameConfig(false), "state")).intValue());
            }
        });
    }

    @Test
    public void hidingTheMenuStopsTheMusicAndShowingItBringsItBack() {
        Play.menu();
        final int music = ((Integer) Play.field(GameConfig.class, "music")).intValue();
        Play.between(new Runnable() {
            public void run() {
                ToughTrucks.game.hideNotify();
                assertFalse(Play.playing(music));
                // Both calls run in one event-thread task, so no frame falls between them.
                ToughTrucks.game.showNotify();
                assertTrue(Play.playing(music));
            }
        });
    }
}
