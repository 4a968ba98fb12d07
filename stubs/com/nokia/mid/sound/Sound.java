package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, the phone's tone device, which no registry serves. It
 * plays nothing: it keeps whether it is playing (state 0) or stopped (state 1).
 */
public class Sound {

    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
