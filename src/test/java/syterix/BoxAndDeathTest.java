/*
 * Checks that a strike on a box leaves a drop which restores HP or MP when walked over, and that
 * dying with no lives left reloads the area's first map with full HP and MP. Both tests share one
 * running game, and NAME_ASCENDING keeps them in order so the second starts where the first left
 * the player.
 */
package syterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoxAndDeathTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame();
    }

    static int dropAt(int column, int row) {
        // The map is stored row by row, so the cell is at row * MAP_WIDTH + column. The top three
        // bits hold the drop kind: a cell of 0x40000000 gives 2. The & 7 clears the sign bits that
        // >> copies down, so a cell with bit 31 set gives 4, not -4.
        int cell = ((int[]) Phone.get("MagicGame", "mapCells"))[row * Phone.getInt("MagicGame", "MAP_WIDTH") + column];
        return (cell >> 29) & 7;
    }

    @Test
    public void a_aStrikeOpensTheBoxAndItsDropRestores() throws Exception {
        Phone.placePlayer(6, 7);
        // Three frames of DOWN move the player one row and turn it toward the box, whose drop then
        // appears at (6, 9).
        Phone.hold(Phone.DOWN, 3);
        Phone.assertPlayerAt(6, 8);
        Phone.paused(() -> {
            // HP 50 and MP 0 leave room below the maximum, so the last check can see either one
            // rise.
            Phone.set("MagicGame", "playerHp", 50);
            Phone.set("MagicGame", "playerMp", 0);
        });
        Phone.press(Phone.FIRE);
        assertTrue("the box is open", ((int[][]) Phone.get("MagicGame", "boxStates"))[1][0] > 1);
        int drop = dropAt(6, 9);
        assertTrue("a drop of kind 1 to 4", drop >= 1 && drop <= 4);
        assertEquals(1, Phone.getInt("MagicGame", "dropCount"));
        Phone.placePlayer(6, 6);
        // Five frames of DOWN from row 6 carry the player over the drop cell.
        Phone.hold(Phone.DOWN, 5);
        assertEquals("picked up", 0, dropAt(6, 9));
        assertEquals(0, Phone.getInt("MagicGame", "dropCount"));
        assertTrue("HP or MP restored", Phone.getInt("MagicGame", "playerHp") > 50 || Phone.getInt("MagicGame", "playerMp") >= 10);
    }

    static void dieOn(int map, int entrance) throws Exception {
        Phone.enterMap(entrance, map);
        Phone.paused(() -> {
            Phone.set("MagicGame", "playerHp", 0);
            Phone.set("MagicGame", "playerMp", 3);
            Phone.set("MagicGame", "remainingLives", 0);
        });
        // Game state 20 must first appear and then end. Only then is the restarted map loaded and
        // the HP and MP refill can be checked.
        Phone.waitFor("the restart", 20, () -> Phone.gameState() == 20);
        Phone.waitFor("the area's start loaded", 20, () -> Phone.gameState() != 20);
        Phone.frames(3);
        assertEquals("full HP", Phone.getInt("MagicGame", "maxHp"), Phone.getInt("MagicGame", "playerHp"));
        assertEquals("full MP", Phone.getInt("MagicGame", "maxMp"), Phone.getInt("MagicGame", "playerMp"));
    }

    @Test
    public void b_deathWithNoLifeLeftRestartsAtTheAreasStart() throws Exception {
        // Dying on map 3 (entered from 0) restarts on map 0 at (6, 5); dying on map 2 (entered
        // from 1) restarts on map 1 at (3, 12).
        dieOn(3, 0);
        assertEquals(0, Phone.getInt("MagicGame", "mapId"));
        Phone.assertPlayerAt(6, 5);
        dieOn(2, 1);
        assertEquals(1, Phone.getInt("MagicGame", "mapId"));
        Phone.assertPlayerAt(3, 12);
    }
}
