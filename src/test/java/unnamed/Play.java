package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import fensaro.ToughTrucks;

/**
 * Drives the running game between its frames, as a player's keys would.
 */
final class Play {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private Play() {
    }

    /**
     * Runs the task on the game's event thread between two frames and waits for it.
     */
    static void between(final Runnable task) {
        final boolean[] done = new boolean[1];
        final Throwable[] failure = new Throwable[1];
        waitFor(new Condition() {
            public boolean holds() {
                return ToughTrucks.game != null && GfxUtil.getMidlet() != null;
            }
        }, 10000);
        Display.getDisplay(GfxUtil.getMidlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable ex) {
                    failure[0] = ex;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw (RuntimeException) failure[0];
        }
    }

    /**
     * A key pressed and released within one frame.
     */
    static void press(final int key) {
        between(new Runnable() {
            public void run() {
                ToughTrucks.game.keyPressed(key);
                ToughTrucks.game.keyReleased(key);
            }
        });
        frames(2);
    }

    static void hold(final int key, final boolean down) {
        between(new Runnable() {
            public void run() {
                if (down) {
                    ToughTrucks.game.keyPressed(key);
                } else {
                    ToughTrucks.game.keyReleased(key);
                }
            }
        });
        frames(2);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            between(new Runnable() {
                public void run() {
                }
            });
        }
    }

    interface Condition {
        boolean holds();
    }

    static boolean waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return true;
    }

    /**
     * The current scene once the game canvas has taken it up.
     */
    static GameState scene() {
        return ToughTrucks.game.inputHandler;
    }

    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Brings up a fresh menu once loading is done, whatever ran before.
     */
    static GameConfig menu() {
        waitFor(new Condition() {
            public boolean holds() {
                return GameConfig.rank3Sprite != null;
            }
        }, 20000);
        between(new Runnable() {
            public void run() {
                GameData.quit = true;
                ToughTrucks.game.nextScene = new GameConfig(false);
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return scene() == ToughTrucks.game.nextScene;
            }
        }, 5000);
        return (GameConfig) scene();
    }

    /**
     * From a fresh menu: a race (the first line) or a derby (the second), run until the countdown
     * is over and the trucks drive.
     */
    static RaceScene race(boolean race) {
        menu();
        if (!race) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return scene() instanceof RaceScene && ((Integer) field(scene(), "state")).intValue() == 194;
            }
        }, 10000);
        return (RaceScene) scene();
    }

    static int state(RaceScene scene) {
        return ((Integer) field(scene, "state")).intValue();
    }

    static Truck player() {
        return GameData.actors[GameData.player];
    }

    static Truck opponent(int which) {
        return GameData.actors[(GameData.player + which) % 3];
    }

    /**
     * In a derby: wrecks the last life of each truck named (0 the player, 1 and 2 the opponents)
     * and waits for the place screen that ends the derby.
     */
    static boolean lastLivesWrecked(final RaceScene scene, final int[] which) {
        between(new Runnable() {
            public void run() {
                for (int i = 0; i < which.length; i++) {
                    int slot = (GameData.player + which[i]) % 3;
                    GameData.lives[slot] = 1;
                    GameData.damage[slot] = GameData.maxDamage[slot];
                }
            }
        });
        return waitFor(new Condition() {
            public boolean holds() {
                return state(scene) == 70;
            }
        }, 8000);
    }

    /**
     * Puts a truck's body at (x, y), facing frame.
     */
    static void place(Truck truck, int x, int y, int frame) {
        truck.body.setPosition(x, y);
        truck.setFrame(frame);
        truck.body.frame = frame;
    }

    /**
     * Whether the sound in slot index is playing on the tone device.
     */
    static boolean playing(int index) {
        Object[] sounds = (Object[]) field(SoundPlayer.class, "sounds");
        return ((com.nokia.mid.sound.Sound) sounds[index]).getState() == 0;
    }

    static int text(int entry) {
        return GfxUtil.readShortAt(GameCanvas.data, 0, entry);
    }
}
