/*
 * Keeps a fixed table of sound slots, each holding a Sound object or raw bytes plus its type, loop
 * count and loop flag. load fills a slot and returns its index, or -1. play and stop dispatch on
 * the stored type; type 1 slots play through a Sound, and starting one stops the sound played
 * last. init must run before load, play or stop, and nothing plays until enable is called.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

public final class SoundPlayer {

    /**
     * Checked by playSound; false until enable is called.
     */
    public static boolean enabled = false;

    /**
     * Index of the last sound played, or -1 before any; playSound stops it before starting
     * another.
     */
    private static int currentSound = -1;

    /**
     * Stays -1 until init runs, which is how init knows to run only once.
     */
    private static int capacity = -1;

    private static Object[] sounds = null;

    private static byte[][] soundData = null;

    private static int[] loopCounts = null;

    private static int[] soundTypes = null;

    private static boolean[] loopFlags = null;



    /**
     * Types 1 and 3 get a slot; any other type, or a full table, returns -1 and records nothing.
     * The stored loops value, not the loops argument of play, is what Sound.play later receives.
     */
    public static final int load(byte[] data, int type, int loops, boolean loopFlag) {
        int index = -1;

        if (type == 1) {
            index = createSound(data);
        } else if (type == 3) {
            index = allocateSlot(data);
        }

        if (index != -1) {
            soundData[index] = data;
            soundTypes[index] = type;
            loopCounts[index] = loops;
            loopFlags[index] = loopFlag;
        }

        return index;
    }

    /**
     * Finds the first empty slot by a linear scan, or returns -1 when all capacity slots are
     * taken.
     */
    private static final int findFreeSlot() {
        for (int i = 0; i < capacity; i++) {
            if (sounds[i] == null) {
                return i;
            }
        }
        return -1;
    }



    /**
     * Later calls are ignored, so the first maxSounds fixes the table size.
     */
    public static final void init(int maxSounds) {
        if (capacity == -1) {
            capacity = maxSounds;
            sounds = new Object[maxSounds];
            loopCounts = new int[maxSounds];
            soundTypes = new int[maxSounds];
            loopFlags = new boolean[maxSounds];
            soundData = new byte[maxSounds][];
        }
    }

    private static final int createSound(byte[] data) {
        int slot;

        if ((slot = findFreeSlot()) != -1 && sounds[slot] == null) {
            Sound snd = new Sound(data, 1);
            sounds[slot] = snd;
        }

        return slot;
    }

    private static final int allocateSlot(byte[] data) {
        int slot;
        // The data marks the slot as taken, so findFreeSlot does not hand it out again.
        if ((slot = findFreeSlot()) != -1) {
            sounds[slot] = data;
        }
        return slot;
    }



    public static final boolean playType4(int index, int loops) {
        return false;
    }

    private static final boolean playType0(int index, int loops) {
        return false;
    }

    public static final boolean playType2(int index, int loops) {
        return false;
    }

    /**
     * The index must come from a successful load; -1 or an out-of-range index throws on the array
     * access.
     */
    public static final boolean play(int index, int loops) {
        if (soundTypes[index] == 0) {
            return playType0(index, loops);
        } else if (soundTypes[index] == 1) {
            return playSound(index, loops);
        } else if (soundTypes[index] == 3) {
            return playType3(index, loops);
        } else if (soundTypes[index] == 2) {
            return playType2(index, loops);
        } else if (soundTypes[index] == 4) {
            return playType4(index, loops);
        } else if (soundTypes[index] == 6) {
            return playType6(index, loops);
        }

        return false;
    }

    private static final boolean playSound(int index, int loops) {
        Sound snd = (Sound) sounds[index];

        if (enabled && snd != null) {
            // Replaying the current sound with loops 1 is refused while getState returns 0, so the
            // sound is not restarted.
            if (currentSound == index && loops == 1 && snd.getState() == 0) {
                return false;
            }

            // stop(-1) returns at once, so the first play has nothing to stop.
            stop(currentSound);
            snd.play(loopCounts[index]);
            currentSound = index;

            return true;
        }

        return false;
    }

    private static final boolean playType3(int index, int loops) {
        return false;
    }

    private static final boolean playType6(int index, int loops) {
        return false;
    }



    public static final void enable() {
        enabled = true;
    }

    private static final boolean stopType4(int index) {
        return false;
    }

    private static final boolean stopType0(int index) {
        return false;
    }

    private static final boolean stopType2(int index) {
        return false;
    }

    /**
     * -1 stands for nothing playing and is ignored; other indexes dispatch on type like play.
     */
    public static final boolean stop(int index) {
        if (index == -1) {
            return false;
        }

        if (soundTypes[index] == 0) {
            return stopType0(index);
        } else if (soundTypes[index] == 1) {
            return stopSound(index);
        } else if (soundTypes[index] == 3) {
            return stopType3(index);
        } else if (soundTypes[index] == 2) {
            return stopType2(index);
        } else if (soundTypes[index] == 4) {
            return stopType4(index);
        } else if (soundTypes[index] == 6) {
            return stopType6(index);
        }

        return false;
    }

    /**
     * Returns false only when the slot holds no Sound.
     */
    private static final boolean stopSound(int index) {
        Sound snd;

        if ((snd = (Sound) sounds[index]) != null) {
            snd.stop();
        } else {
            return false;
        }

        return true;
    }

    private static final boolean stopType3(int index) {
        return false;
    }

    private static final boolean stopType6(int index) {
        return false;
    }
}
