/*
 * Each test starts a derby from a fresh menu and lets the game's own frames run. Setups are made
 * in Play.between on the event thread, and outcomes are polled with Play.waitFor under a time
 * limit in milliseconds, so a failure shows as a false result rather than a hang.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A derby in the arena, played from the menu.
 */
@RunWith(EmulatorRunner.class)
public class DerbyTest {

    @Test
    public void opponentsHuntThePlayerThroughTheNextHopTable() {
        Play.race(false);
        // The player waits on the arena's last waypoint; the opponent starts on the first.
        final int last = GameData.positions.length - 2;
        Play.between(new Runnable() {
            public void run() {
                Truck player = Play.player();
                // The body goes 7 pixels up and left of the waypoint's point.
                Play.place(player, GameData.positions[last] - 7, GameData.positions[last + 1] - 7, 0);
                // Raised so the player doesn't wreck while the opponent rams it, which would end
                // the hunt early.
                GameData.maxDamage[GameData.player] = 1000;
                Play.place(Play.opponent(1), GameData.positions[8] - 7, GameData.positions[9] - 7, 0);
                // The second opponent is put 70 pixels below the waypoint at index 6, facing frame
                // 4.
                Play.place(Play.opponent(2), GameData.positions[6] - 7, GameData.positions[7] - 7 + 70, 4);
            }
        });
        // The player brakes to a stop there.
        for (int i = 0; i < 4; i++) {
            Play.press(Play.DOWN);
        }
        // Each hop goes to a neighbouring waypoint nearer the player, until it gets there.
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return Play.opponent(1).waypointIndex == last;
            }
        }, 20000));
    }

    @Test
    public void aWreckCostsALifeAndTheTruckComesBack() {
        Play.race(false);
        // The slot of the first opponent.
        final int slot = (GameData.player + 1) % 3;
        Play.between(new Runnable() {
            public void run() {
                // Damage at maxDamage wrecks the truck on the next frames.
                GameData.damage[slot] = GameData.maxDamage[slot];
            }
        });
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                // The wreck shows first as the truck's trail becoming visible. The lost life is
                // counted later.
                return GameData.actors[slot].trail.visible;
            }
        }, 2000));
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return GameData.lives[slot] < 3;
            }
        }, 5000));
        // After the life is taken the truck is back: visible and enabled again.
        assertTrue(GameData.actors[slot].body.visible);
        assertTrue(GameData.enabledFlags[slot]);
    }

    @Test
    public void thePlayerOutFirstIsLastOnThePlaceScreen() {
        // Places count from 0, so the player, out first with the opponents still in, gets 2.
        assertTrue(Play.lastLivesWrecked(Play.race(false), new int[]{0}));
        assertEquals(2, Play.player().place);
        // The opponents share places 0 and 1 in either order, which sum to 1.
        assertEquals(1, Play.opponent(1).place + Play.opponent(2).place);
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                return Play.scene() instanceof GameConfig;
            }
        }, 8000));
        // Once the front end returns, standings lists the trucks by place.
        assertEquals(Play.player(), GameData.standings[2]);
    }

    @Test
    public void bothOpponentsOutEndTheDerbyWithThePlayerFirst() {
        assertTrue(Play.lastLivesWrecked(Play.race(false), new int[]{1, 2}));
        assertEquals(0, Play.player().place);
    }

    @Test
    public void trucksThatMeetDamageEachOther() {
        Play.race(false);
        final int a = GameData.player;
        final int b = (a + 1) % 3;
        Play.between(new Runnable() {
            public void run() {
                Play.place(GameData.actors[a], 100, 160, 0);
                Play.place(GameData.actors[b], 130, 160, 8);
                // The third truck is put far off at (250, 60) so only a and b can meet.
                Play.place(GameData.actors[(a + 2) % 3], 250, 60, 0);
            }
        });
        assertTrue(Play.waitFor(new Play.Condition() {
            public boolean holds() {
                // Either truck taking damage within 3 seconds passes.
                return GameData.damage[a] + GameData.damage[b] > 0;
            }
        }, 3000));
    }
}
