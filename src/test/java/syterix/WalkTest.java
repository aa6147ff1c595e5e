/*
 * Checks walking and blocking through Phone with the game running, in name order because each test
 * starts where the previous one left the player. Positions are in pixels: a tile is 16 wide and
 * the player stands at its center, so row 4 gives y = 4 * 16 + 8 = 72.
 */
package syterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame();
    }

    @Test
    public void a_theChiefStopsThePlayer() throws Exception {
        Phone.placePlayer(11, 2);
        // Holding down from (11, 2) must stop the player on row 4, the tile above the chief.
        Phone.hold(Phone.DOWN, 8);
        assertEquals("stopped above the chief at (11,5)", 4 * 16 + 8, Phone.playerInt("y"));
        assertEquals(11 * 16 + 8, Phone.playerInt("x"));
    }

    @Test
    public void b_wallsStopThePlayerAndTheCameraFollows() throws Exception {
        // Holding '4' moves the player left until the wall stops it at x 24; the camera value is
        // read before holding right so the test can show that it grows.
        Phone.hold('4', 26);
        assertEquals("stopped by the left wall", 24, Phone.playerInt("x"));
        int camera = Phone.getInt("MagicGame", "cameraX");
        Phone.hold(Phone.RIGHT, 48);
        assertEquals("stopped by the right wall", 22 * 16 + 8, Phone.playerInt("x"));
        assertTrue("the camera follows", Phone.getInt("MagicGame", "cameraX") > camera);
    }

    @Test
    public void c_aClosedBoxStopsThePlayer() throws Exception {
        Phone.placePlayer(6, 5);
        Phone.hold('8', 8);
        assertEquals("stopped above the box at (6,9)", 8 * 16 + 8, Phone.playerInt("y"));
        // Holding '8' took the player down to row 8, and holding '2' takes it up to row 1, y 24.
        Phone.hold('2', 18);
        assertEquals("the way up is open", 16 + 8, Phone.playerInt("y"));
    }
}
