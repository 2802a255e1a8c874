/*
 * Stand-in for the Nokia UI API's sound class, which no package registry serves. A phone's tone
 * player is a device and is not rebuilt here: this class keeps the tone bytes it is given and
 * only records whether it was told to play, so the game's sound code can run on the emulator.
 * It has only the members the game calls.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    /** The tone data as handed in. */
    public final byte[] data;
    /** True between play and stop. */
    public boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
