/*
 * Plays races through the Play helper on the emulator and checks what the player sees and hears:
 * the countdown, opponents following waypoints, laps, the finish and standings, wall hits,
 * steering, wrecks, sound switched off, and a clean second race. Each test starts a race with
 * Play.race, changes truck or game state inside Play.between, and then polls a Play.Condition with
 * Play.waitFor under a time limit. GameData is static and shared by every test, so a test that
 * changes a setting restores it, and the last test checks that a second race resets what the first
 * one left behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A race on the track, played from the menu.
 */
@RunWith(EmulatorRunner.class)
public class RaceTest {

    @Test
    public void countdownBeepsThenGo() {
        Play.race(true);
        // The last sound of the countdown is the one for go, and the stage text shown was 87.
        assertEquals(GameData.goSound, ((Integer) Play.field(SoundPlayer.class, "currentSound")).intValue());
        assertTrue(Play.playing(GameData.goSound));
    }

    @Test
    public void opponentsDriveFromWaypointToWaypoint() {
        Play.race(true);
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return Play.opponent(1).waypointIndex >= 12 && Play.opponent(2).waypointIndex >= 12;
            }
        }, 20000));
    }

    @Test
    public void passingTheGateCountsALapAndShowsIt() {
        Play.race(true);
        Play.between(new Runnable() {
            public void run() {
                Truck truck = Play.player();
                // Puts the player's truck just before the gate with frame 0, and sets waypoint 6
                // so that passing the gate counts as a lap.
                Play.place(truck, 215, 93, 0);
                truck.waypointIndex = 6;
                // Clearing the road state, and lastRoad after it, makes the next frame judge the
                // truck's road afresh at its new place.
                truck.resetRoad();
                truck.lastRoad = null;
            }
        });
        // A race starts with score 1, as the last test asserts, so one gate pass gives 2, the
        // waypoint moves from 6 to 8, and the lap text shows the digit '2'.
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return Play.player().score == 2;
            }
        }, 5000));
        Play.frames(2);
        assertEquals(8, Play.player().waypointIndex);
        assertEquals('2', GameCanvas.data[Play.text(72)]);
    }

    @Test
    public void thirdLapEndsTheRaceWithThePlaceThenTheStandings() {
        final RaceScene scene = Play.race(true);
        Play.between(new Runnable() {
            public void run() {
                Truck truck = Play.player();
                Play.place(truck, 215, 93, 0);
                truck.waypointIndex = 6;
                // A score of 3 means this gate pass is the one the race ends on, so the player
                // finishes and the scene moves on to the standings.
                truck.score = 3;
                truck.resetRoad();
                truck.lastRoad = null;
            }
        });
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return Play.state(scene) == 70;
            }
        }, 5000));
        assertTrue(Play.player().finished);
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return Play.scene() instanceof GameConfig;
            }
        }, 8000));
        // The standings list the trucks by place.
        assertEquals(1, ((Integer) Play.field(Play.scene(), "state")).intValue());
        // Standings are indexed by place: entry 0 holds place 0, entry 1 place 1, and entry 2
        // place 2.
        for (int place = 0; place < 3; place++) {
            assertEquals(place, GameData.standings[place].place);
        }
    }

    @Test
    public void aWallHitDeflectsTheTruckOnce() {
        Play.race(true);
        Play.between(new Runnable() {
            public void run() {
                // The fourth argument is the frame: the truck starts at frame 12, aimed at the
                // wall.
                Play.place(Play.player(), 300, 400, 12);
            }
        });
        // Copied into a final local so the anonymous Condition can read it.
        final int player = GameData.player;
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return GameData.damage[player] == 1;
            }
        }, 5000));
        // The hit must change the frame away from 12. Thirty frames later both the frame and a
        // damage of 1 must be unchanged, which shows the wall was not hit again.
        final int frame = Play.player().getFrame();
        assertNotEquals(12, frame);
        assertTrue(Play.playing(GameData.hitSound));
        Play.frames(30);
        assertEquals(frame, Play.player().getFrame());
        assertEquals(1, GameData.damage[player]);
    }

    @Test
    public void aWallCountsWhereTheFrontAlsoReachesTheTileBelow() {
        Play.race(true);
        Play.between(new Runnable() {
            public void run() {
                // Facing east into the east wall, the front line ends on the top edge of the corner
                // tile below without crossing it; that tile is scanned last.
                Truck truck = Play.player();
                Play.place(truck, 592, 432, 0);
                truck.cellX = 0;
                truck.cellY = 0;
                // The check runs inside between, on exactly this placement, before the game moves
                // the truck.
                truck.updateTargets(true);
                assertTrue(truck.collides());
            }
        });
    }

    @Test
    public void aViewReachingTheLastGridCellsPaints() {
        Play.between(new Runnable() {
            public void run() {
                SpriteLayer layer = new SpriteLayer(1);
                layer.layout(10, 10);
                layer.setCamera(100, 100);
                layer.paint(Image.createImage(176, 220).getGraphics());
            }
        });
    }

    @Test
    public void leftSteersAndDownBrakes() {
        Play.race(true);
        // Holding LEFT for four frames must leave the frame strictly between 0 and 8.
        Play.hold(Play.LEFT, true);
        Play.frames(4);
        Play.hold(Play.LEFT, false);
        // Turning left from east goes towards north: frames 1, 2, ...
        int frame = Play.player().getFrame();
        assertTrue(frame > 0 && frame < 8);
        int speed = Play.player().speedValue;
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.frames(5);
        assertTrue(Play.player().speedValue < speed);
        // After two DOWN presses, one UP press is expected to leave gear 0.
        Play.press(Play.UP);
        assertEquals(0, Play.player().gear);
    }

    @Test
    public void aWreckPlaysItsSoundAndTheTruckRespawnsWithoutLosingALife() {
        Play.race(true);
        final int player = GameData.player;
        Play.between(new Runnable() {
            public void run() {
                // Raising damage to the maximum is what sets off the wreck; the trail becoming
                // visible shows it happened.
                GameData.damage[player] = GameData.maxDamage[player];
            }
        });
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return Play.player().trail.visible;
            }
        }, 2000));
        assertTrue(Play.playing(GameData.wreckSound));
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                // Damage returning to 0 marks the respawn, and lives must still be 3.
                return GameData.damage[player] == 0;
            }
        }, 5000));
        assertEquals(3, GameData.lives[player]);
        assertTrue(Play.player().body.visible);
    }

    @Test
    public void withSoundOffTheRacePlaysNothing() {
        // Three DOWN presses and FIRE in the menu switch sound off. The finally block turns it
        // back on so later tests, which share GameData, still hear sounds.
        Play.menu();
        for (int i = 0; i < 3; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        try {
            Play.race(true);
            for (int i = 0; i < 5; i++) {
                // Sounds 0 to 4 are checked; StartTest shows the wreck sound is 4.
                assertFalse(Play.playing(i));
            }
        } finally {
            GameData.soundEnabled = true;
        }
    }

    @Test
    public void aSecondRaceInTheOtherModeWithAnotherTruckStartsClean() {
        final RaceScene derby = Play.race(false);
        // Wrecks the last lives in a derby first, so the second race starts from a worn state.
        assertTrue(Play.lastLivesWrecked(derby, new int[]{0}));
        Play.menu();
        // These presses pick the other mode and another truck before starting.
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.RIGHT);
        Play.press(Play.UP);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                // Comparing with derby rules out the old scene still being current.
                return Play.scene() instanceof RaceScene && Play.scene() != derby;
            }
        }, 3000));
        Play.frames(3);
        assertTrue(GameConfig.headToHead);
        // Each of the three trucks must be back at 3 lives, no damage, enabled, visible, with no
        // respawn pending and score 1.
        for (int i = 0; i < 3; i++) {
            Truck truck = GameData.actors[i];
            assertEquals(3, GameData.lives[i]);
            assertEquals(0, GameData.damage[i]);
            assertTrue(GameData.enabledFlags[i]);
            assertTrue(truck.body.visible);
            assertFalse(truck.respawnPending);
            assertFalse(truck.wasHit);
            assertEquals(1, truck.score);
        }
    }
}
