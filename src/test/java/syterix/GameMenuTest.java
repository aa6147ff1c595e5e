/*
 * Walks the in-game menu item by item on one game: 0 continue, 1 status, 2 save, 3 load, 4 sound,
 * 5 help, 6 exit. Name order keeps exit last, since it leaves the game. choose is also used by
 * ContinueTest.
 */
package syterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame();
    }

    /**
     * choose opens the menu with the left soft key when in play (state 1), requires state 6,
     * presses DOWN until menuIndex equals item and then selects it.
     */
    static void choose(int item) throws Exception {
        if (Phone.gameState() == 1) {
            Phone.press(Phone.LEFT_SOFT);
        }
        assertEquals("the game menu", 6, Phone.gameState());
        while (Phone.getInt("MagicGame", "menuIndex") != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void a_continueAndStatus() throws Exception {
        choose(0);
        assertEquals("back in play", 1, Phone.gameState());
        choose(1);
        assertEquals("the status panel", 7, Phone.gameState());
        assertEquals(1, Phone.getInt("MagicGame", "menuIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, Phone.gameState());
        // From index 1, the first UP gives 0 and the second wraps to 6.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("up wraps to 退出", 6, Phone.getInt("MagicGame", "menuIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.gameState());
    }

    @Test
    public void b_saveAndLoad() throws Exception {
        Phone.placePlayer(8, 3);
        choose(2);
        assertEquals("存档成功！", Phone.get("MagicGame", "hintMessage"));
        assertTrue((Boolean) Phone.get("GameCanvas", "hasSave"));
        // Closes the menu and moves the player away. Loading must then bring back (8, 3).
        Phone.press(Phone.RIGHT_SOFT);
        Phone.placePlayer(3, 12);
        choose(3);
        Phone.waitFor("the save loaded", 20, () -> Phone.gameState() == 1);
        Phone.frames(2);
        Phone.assertPlayerAt(8, 3);
    }

    @Test
    public void c_soundSwitchesTheMusicOffAndOn() throws Exception {
        choose(4);
        assertEquals(7, Phone.gameState());
        // On the sound panel, DOWN then the left soft key turns sound off; Menu.stopMusic sets
        // player to null.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse((Boolean) Phone.get("GameCanvas", "soundEnabled"));
        assertNull("stopped", Phone.member(Phone.get("GameCanvas", "music"), "player"));
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) Phone.get("GameCanvas", "soundEnabled"));
        // Turning sound back on restarts map 0's track.
        Phone.assertPlaying("/res/country1.mid");
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void d_helpReturnsIntoTheGame() throws Exception {
        choose(5);
        // Help is GameCanvas state 3. Going back returns to the game screen with its menu still
        // open.
        assertEquals("help", 3, Phone.getInt("GameCanvas", "state"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt("GameCanvas", "helpPage"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the game", 2, Phone.getInt("GameCanvas", "state"));
        assertEquals("its menu", 6, Phone.gameState());
    }

    @Test
    public void e_exitGoesToTheMainMenu() throws Exception {
        choose(6);
        assertEquals(1, Phone.getInt("GameCanvas", "state"));
        // Exiting stops the music as well.
        assertNull(Phone.member(Phone.get("GameCanvas", "music"), "player"));
    }
}
