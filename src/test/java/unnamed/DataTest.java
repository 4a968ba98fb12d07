/*
 * Each test runs inside the live game through EmulatorRunner. It starts a race or a derby with
 * Play, then makes its checks inside Play.between, on the game's event thread between two frames,
 * so the trucks and tables stay still while they are read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The data the races rest on: the truck's box, the arena's next-hop table and the tile arithmetic.
 */
@RunWith(EmulatorRunner.class)
public class DataTest {

    @Test
    public void aPointInsideTheTrucksBoxTouchesItAndOneOutsideDoesNot() {
        Play.race(true);
        Play.between(new Runnable() {
            public void run() {
                Truck truck = Play.opponent(1);
                int[] box = new int[24];
                for (int frame = 0; frame < 16; frame++) {
                    // The box is refilled for each of the 16 facing frames, so the check holds
                    // whichever way the truck faces. Each point is passed as a rectangle of zero
                    // size, and the bit with value 2 in findSector's result marks a touch.
                    RaceScene.fillCornerAll(box, truck, frame);
                    int x = truck.body.posX + truck.cellX + 7;
                    int y = truck.body.posY + truck.cellY + 6;
                    assertEquals("frame " + frame, 2, GfxUtil.findSector(new int[]{x, y, x, y}, box) & 2);
                    assertEquals("frame " + frame, 0, GfxUtil.findSector(new int[]{x + 30, y, x + 30, y}, box) & 2);
                }
            }
        });
    }

    @Test
    public void floorDivisionRoundsDownOnlyWhereTheQuotientIsNotWhole() {
        assertEquals(-2, GfxUtil.floorDiv(-4, 2));
        // Java's / gives -2 for -5 / 2, while floorDiv must give -3. Exact and positive quotients
        // agree with plain division.
        assertEquals(-3, GfxUtil.floorDiv(-5, 2));
        assertEquals(2, GfxUtil.floorDiv(5, 2));
    }

    @Test
    public void everyArenaWaypointLeadsToEveryOther() {
        Play.race(false);
        Play.between(new Runnable() {
            public void run() {
                // positions holds x, y pairs and the arena's waypoints start at index 6, so count
                // is the number of waypoints. Following next hops from a must reach b within that
                // many steps.
                int count = (GameData.positions.length - 6) / 2;
                for (int a = 6; a < GameData.positions.length; a += 2) {
                    for (int b = 6; b < GameData.positions.length; b += 2) {
                        int at = a;
                        for (int hops = 0; at != b && hops < count; hops++) {
                            at = Truck.pickLinkedWaypoint(at, b);
                        }
                        assertEquals(b, at);
                    }
                }
            }
        });
    }
}
