/*
 * Tests reach a running race with Play.race and read RaceScene's private state and subState fields
 * by reflection. State 194 is the race driving and 197 is paused, while subState 1 is the pause
 * panel and 2 the quit panel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import fensaro.ToughTrucks;

/**
 * The pause and quit panels, and the phone's interruptions, during a race.
 */
@RunWith(EmulatorRunner.class)
public class PauseTest {

    @Test
    public void rightSoftKeyPausesAndResumesWithTheClockCorrected() throws Exception {
        RaceScene scene = Play.race(true);
        // raceStart is kept to check that the pause moves it on.
        long mark = GameData.raceStart;
        Play.press(Play.SOFT_RIGHT);
        assertEquals(197, Play.state(scene));
        assertEquals(1, ((Integer) Play.field(scene, "subState")).intValue());
        int x = Play.player().body.posX;
        // While paused, the player's truck must not move over a second of real time.
        Thread.sleep(1000);
        assertEquals(x, Play.player().body.posX);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(194, Play.state(scene));
        // On resume raceStart moves forward by at least the time paused, so the paused second
        // isn't counted as race time.
        assertTrue(GameData.raceStart - mark >= 1000);
    }

    @Test
    public void quitPanelReturnsToTheMenuWithoutStandings() {
        Play.race(true);
        Play.press(Play.SOFT_LEFT);
        RaceScene scene = (RaceScene) Play.scene();
        // The left soft key opens the quit panel straight from the race.
        assertEquals(2, ((Integer) Play.field(scene, "subState")).intValue());
        // Left goes back to the pause panel and left again to the quit panel.
        Play.press(Play.SOFT_LEFT);
        assertEquals(1, ((Integer) Play.field(scene, "subState")).intValue());
        Play.press(Play.SOFT_LEFT);
        // Left from the pause panel back to quit, then right confirms the quit.
        Play.press(Play.SOFT_RIGHT);
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return Play.scene() instanceof GameConfig;
            }
        }, 3000));
        // A quit race returns to the menu, state 2, with the standings skipped.
        assertEquals(2, ((Integer) Play.field(Play.scene(), "state")).intValue());
    }

    @Test
    public void interruptionsPauseTheRace() {
        final RaceScene scene = Play.race(true);
        Play.between(new Runnable() {
            public void run() {
                ToughTrucks.game.hideNotify();
                // Hidden and shown within one task, with no frame in between.
                ToughTrucks.game.showNotify();
            }
        });
        Play.frames(3);
        // The pause panel stays up until the player resumes.
        assertEquals(197, Play.state(scene));
        Play.press(Play.SOFT_RIGHT);
        assertEquals(194, Play.state(scene));
        Play.between(new Runnable() {
            public void run() {
                ToughTrucks midlet = (ToughTrucks) GfxUtil.getMidlet();
                midlet.pauseApp();
                assertEquals(197, Play.state(scene));
                // Unlike showNotify above, startApp after pauseApp puts the race straight back to
                // 194.
                midlet.startApp();
                assertEquals(194, Play.state(scene));
            }
        });
    }
}
