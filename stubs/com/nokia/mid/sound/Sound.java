// Stand-in for Nokia's com.nokia.mid.sound.Sound, which no package registry serves: plays the bytes
// it is given through the MIDP media API, where the host has a player for them; where it has none,
// the sound is silent, as on a phone without that format.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private final byte[] data;
    private final int type;
    private Player player;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data),
                    type == FORMAT_WAV ? "audio/x-wav" : "audio/x-tone-seq");
            player.setLoopCount(loop <= 0 ? -1 : loop);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
