/*
 * Follows a new game from the main menu. Start opens the prologue (state 5) with country1 playing
 * while frameCounter rises. Skipping it loads map 0 with its arrival talk (pendingEvent 1). Key
 * '5' turns a page, and reading to the end moves NPC 1's story to 3.
 */
package syterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.waitFor("the main menu", 30, () -> Phone.getInt("GameCanvas", "state") == 1);
    }

    @Test
    public void a_startEntersThePrologueWithItsMusic() throws Exception {
        // The menu opens on index 0, so the left soft key starts a new game.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the game screen", 2, Phone.getInt("GameCanvas", "state"));
        assertEquals("the prologue", 5, Phone.gameState());
        int first = Phone.getInt("MagicGame", "frameCounter");
        Phone.waitFor("the text scrolls", 30, () -> Phone.getInt("MagicGame", "frameCounter") > first + 2);
        Phone.assertPlaying("/res/country1.mid");
    }

    @Test
    public void b_skippingLoadsTheVillageAndItsArrivalTalk() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the arrival talk", 20, () -> Phone.gameState() == 2);
        Phone.frames(1);
        assertEquals(0, Phone.getInt("MagicGame", "mapId"));
        assertEquals(1, Phone.getInt("MagicGame", "pendingEvent"));
        // 6 * 16 + 8 = 104, the centre of column 6.
        assertEquals("the player at its start", 6 * 16 + 8, Phone.playerInt("x"));
        Phone.assertPlaying("/res/country1.mid");
        String first = ((String[]) Phone.get("MagicGame", "dialogLines"))[0];
        Phone.press('5');
        // The first line is kept before the press, so a new page shows as a different first line.
        assertTrue("5 turns the page", !first.equals(((String[]) Phone.get("MagicGame", "dialogLines"))[0]));
        Phone.readTalk();
        assertEquals("the story moves on", 3, Phone.npcState(1));
        assertEquals("进入鲁瑟兰", Phone.get("MagicGame", "hintMessage"));
    }
}
