package syterix;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays one MIDI resource at a time; the loop count is fixed when it is made (-1 loops forever).
public class Menu {

    private final int loopCount;
    private String track;
    private Player player;

    public Menu(int loopCount) {
        this.loopCount = loopCount;
    }

    // Stops what plays and starts the named track.
    public void playMusic(String name) {
        stopMusic();
        track = name;
        play();
    }

    // Starts the current track again.
    public void play() {
        if (track == null) {
            return;
        }
        try {
            if (player == null) {
                InputStream in = getClass().getResourceAsStream(track);
                player = Manager.createPlayer(in, "audio/midi");
                player.realize();
                player.setLoopCount(loopCount);
            }
            player.start();
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }

    // Stops the track and releases its player.
    public void stopMusic() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
        player.close();
        player = null;
    }
}
