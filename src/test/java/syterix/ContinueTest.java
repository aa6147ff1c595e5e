/*
 * Checks that saving, exiting to the main menu and continuing brings back the place, stats, story
 * state, opened box, drop and killed enemies. saveLeaveAndContinue changes values in the live game
 * between the save and the exit. The asserts afterwards can only pass if the saved values were
 * loaded back.
 */
package syterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame();
    }

    /** Saves from the game menu, leaves for the main menu and continues from there. */
    static void saveLeaveAndContinue(Runnable meanwhile) throws Exception {
        // Menu item 2 saves and item 6 exits to the main menu, as GameMenuTest shows.
        GameMenuTest.choose(2);
        assertEquals("存档成功！", Phone.get("MagicGame", "hintMessage"));
        Phone.paused(meanwhile);
        GameMenuTest.choose(6);
        Phone.waitFor("the main menu", 30, () -> Phone.getInt("GameCanvas", "state") == 1);
        Phone.frames(2);
        // Index 1 of the main menu is the item that continues a save.
        while (Phone.getInt("GameCanvas", "idx") != 1) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
        // GameCanvas state 2 with game state 1 means the saved game is loaded and in play.
        Phone.waitFor("the saved game", 20, () -> Phone.getInt("GameCanvas", "state") == 2 && Phone.gameState() == 1);
        Phone.frames(2);
    }

    @Test
    public void a_placeStatsStoryBoxAndDropComeBack() throws Exception {
        Phone.placePlayer(6, 8);
        // Strikes the box below, as in BoxAndDeathTest, so the save holds an open box and a drop.
        Phone.press(Phone.FIRE);
        Phone.frames(6);
        int drop = BoxAndDeathTest.dropAt(6, 9);
        assertTrue(drop > 0);
        Phone.placePlayer(5, 4);
        Phone.paused(() -> {
            Phone.set("MagicGame", "playerLevel", 4);
            Phone.set("MagicGame", "attackPower", 11);
        });
        saveLeaveAndContinue(() -> {
            Phone.set("MagicGame", "playerLevel", 0);
            // Story state 1 for NPC 1 is set only in the live game; the save holds 3, which must
            // come back.
            Phone.call("DialogueScript", "setNpcState", 1, 1);
        });
        assertEquals(0, Phone.getInt("MagicGame", "mapId"));
        Phone.assertPlayerAt(5, 4);
        assertEquals(4, Phone.getInt("MagicGame", "playerLevel"));
        assertEquals(11, Phone.getInt("MagicGame", "attackPower"));
        assertEquals("the story state", 3, Phone.npcState(1));
        assertEquals("the box stays open", 3, ((int[][]) Phone.get("MagicGame", "boxStates"))[1][0]);
        assertEquals("the drop stays", drop, BoxAndDeathTest.dropAt(6, 9));
        assertEquals(1, Phone.getInt("MagicGame", "dropCount"));
    }

    @Test
    public void b_killedEnemiesStayDead() throws Exception {
        Phone.enterMap(0, 9);
        // Only enemy 2 is killed, so after loading, role 2 must stay inactive while role 3 stays
        // active.
        Phone.kill(2);
        saveLeaveAndContinue(() -> { });
        assertEquals(9, Phone.getInt("MagicGame", "mapId"));
        assertEquals(0, ((int[]) Phone.get("MagicGame", "roleActive"))[2]);
        assertEquals(1, ((int[]) Phone.get("MagicGame", "roleActive"))[3]);
    }
}
