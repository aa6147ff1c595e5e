/*
 * Checks that the music follows the sound setting and the map. Sound off on the main menu keeps a
 * new game silent, each map plays its own track once sound is on, and showing the game again after
 * another screen restarts the track. A null Menu player means nothing plays.
 */
package syterix;

import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_soundOffOnTheMainMenuKeepsANewGameSilent() throws Exception {
        Phone.waitFor("the main menu", 30, () -> Phone.getInt("GameCanvas", "state") == 1);
        Phone.frames(2);
        // Two DOWN presses reach sound and turn it off. Two UP presses go back to start.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the prologue", 30, () -> Phone.gameState() == 5);
        assertNull(Phone.music("player"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("map 0", 20, () -> Phone.gameState() == 2);
        assertNull(Phone.music("player"));
        Phone.readTalk();
    }

    @Test
    public void b_eachMapPlaysItsTrack() throws Exception {
        Phone.paused(() -> {
            // Sound is switched on directly in the pause. NPC 1's story state is set to 7.
            Phone.set("GameCanvas", "soundEnabled", true);
            Phone.call("DialogueScript", "setNpcState", 1, 7);
        });
        // Each pair is (entrance, map), and tracks[i] is the track map arrivals[i][1] must play,
        // so the two arrays must stay the same length. For example, map 9 entered from 0 plays
        // forest.
        int[][] arrivals = {{0, 9}, {9, 0}, {0, 3}, {3, 1}, {1, 2}, {1, 4}, {4, 5}, {5, 6}, {5, 7}, {5, 8}};
        String[] tracks = {"forest", "country1", "forest", "country2", "forest", "other", "country1", "forest", "other", "other"};
        for (int i = 0; i < arrivals.length; i++) {
            Phone.enterMap(arrivals[i][0], arrivals[i][1]);
            Phone.assertPlaying("/res/" + tracks[i] + ".mid");
        }
    }

    @Test
    public void c_showingTheGameAgainRestartsTheTrack() throws Exception {
        ((Player) Phone.music("player")).stop();
        Displayable game = Phone.display().getCurrent();
        Phone.display().setCurrent(new Form("call"));
        Phone.frames(2);
        Phone.display().setCurrent(game);
        Phone.waitFor("the track again", 30, () -> ((Player) Phone.music("player")).getState() == Player.STARTED);
    }
}
