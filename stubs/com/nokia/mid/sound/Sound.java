package com.nokia.mid.sound;

/** Stand-in for the Nokia UI API's Sound: keeps its data, type and state, and plays nothing. */
public class Sound {
    public byte[] data;
    public int type;
    public int loops;
    public boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        playing = false;
    }

    public void play(int loop) {
        loops = loop;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
