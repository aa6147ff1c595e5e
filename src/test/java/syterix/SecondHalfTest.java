/*
 * Plays the second half of the game through Phone with the frame loop running; the setup starts a
 * new game, sets NPC 4 to state 3 and NPC 1 to state 6 while paused, and enters map 3, variant 1.
 * The tests run in name order because each one starts where the previous one left the player and
 * the story states. Together they cover the gate links between maps, a guard's talk, a level check
 * on the last map, the restart tile after a death, the enemy kinds and the experience they give,
 * and the boss fight through to the ending and the main menu.
 */
package syterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecondHalfTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame();
        // The king has opened the barrier and NPC 1 waits for the last map.
        Phone.paused(() -> {
            Phone.call("DialogueScript", "setNpcState", 4, 3);
            Phone.call("DialogueScript", "setNpcState", 1, 6);
        });
        Phone.enterMap(3, 1);
    }

    @Test
    public void a_theGatesLeadThroughCanyonAndCamp() throws Exception {
        // Most walks pass through a gate, check the arrival tile, then walk back and check the
        // return tile, so both directions of a link are tested; for example, four steps down from
        // (16, 13) arrive at (3, 10).
        Phone.placePlayer(16, 13);
        Phone.walkTo(Phone.DOWN, 4);
        Phone.assertPlayerAt(3, 10);
        Phone.walkTo(Phone.LEFT, 1);
        Phone.assertPlayerAt(16, 13);
        Phone.walkTo(Phone.DOWN, 4);
        Phone.placePlayer(32, 7);
        Phone.walkTo(Phone.RIGHT, 5);
        Phone.assertPlayerAt(9, 3);
        Phone.walkTo(Phone.UP, 4);
        Phone.assertPlayerAt(32, 7);
        Phone.walkTo(Phone.RIGHT, 5);
        Phone.placePlayer(3, 9);
        Phone.walkTo(Phone.LEFT, 6);
        Phone.assertPlayerAt(26, 7);
        Phone.walkTo(Phone.RIGHT, 5);
        Phone.assertPlayerAt(3, 9);
        Phone.placePlayer(26, 10);
        Phone.walkTo(Phone.RIGHT, 7);
        Phone.assertPlayerAt(3, 7);
        Phone.walkTo(Phone.LEFT, 5);
        Phone.assertPlayerAt(26, 10);
    }

    @Test
    public void b_theCampGuardTalks() throws Exception {
        Phone.placePlayer(14, 5);
        // Pressing '0' at the guard's tile must set pendingEvent to 9, and reading the talk to its
        // end moves NPC 9 to state 2.
        Phone.press('0');
        assertEquals(9, Phone.getInt("MagicGame", "pendingEvent"));
        Phone.readTalk();
        assertEquals(2, Phone.npcState(9));
    }

    @Test
    public void c_theLastMapNeedsLevel10() throws Exception {
        Phone.placePlayer(19, 11);
        // Below level 10, holding down toward the gate sets the hint text and leaves the player on
        // map 5.
        Phone.hold(Phone.DOWN, 4);
        assertEquals("等级不够", Phone.get("MagicGame", "hintMessage"));
        assertEquals(5, Phone.getInt("MagicGame", "mapId"));
        // With the level raised to 10, the same walk passes the gate, and the arrival opens a talk
        // (game state 2) that moves NPC 1 to state 7.
        Phone.paused(() -> Phone.set("MagicGame", "playerLevel", 10));
        Phone.placePlayer(19, 11);
        Phone.walkTo(Phone.DOWN, 8);
        Phone.assertPlayerAt(3, 26);
        assertEquals("the arrival talk", 2, Phone.gameState());
        Phone.readTalk();
        assertEquals(7, Phone.npcState(1));
        Phone.walkTo(Phone.LEFT, 5);
        Phone.assertPlayerAt(19, 11);
    }

    @Test
    public void d_aDeathInTheSecondHalfRestartsAtTheCamp() throws Exception {
        // dieOn comes from BoxAndDeathTest; after the death the game must be on map 5 at (9, 3),
        // the same tile that the walk right from (32, 7) reached in the gate test.
        BoxAndDeathTest.dieOn(7, 5);
        assertEquals(5, Phone.getInt("MagicGame", "mapId"));
        Phone.assertPlayerAt(9, 3);
    }

    @Test
    public void e_theSecondHalfsEnemiesFight() throws Exception {
        // Each pair gives a variant of map 5 and the enemy kind expected in role 2; role positions
        // are in pixels, so dividing by 16 gives the tile, and the player is placed three tiles to
        // the enemy's left.
        int[][] maps = {{4, 58}, {6, 59}, {7, 60}};
        for (int[] m : maps) {
            Phone.enterMap(5, m[0]);
            assertEquals(m[1], Phone.roleInt(2, "kind"));
            Phone.placePlayer(Phone.roleInt(2, "x") / 16 - 3, Phone.roleInt(2, "y") / 16);
            Phone.paused(() -> Phone.set("MagicGame", "playerHp", 100));
            // The player's hp is set to 100 while paused, and waitFor, with its limit of 30,
            // passes only once the hp drops, which shows the enemy strikes.
            Phone.waitFor("a strike from kind " + m[1], 30, () -> Phone.getInt("MagicGame", "playerHp") < 100);
            int experience = Phone.getInt("MagicGame", "experience");
            Phone.kill(2);
            // The experience gained follows 15 + (kind - 54) * 2, so kinds 58, 59 and 60 give 23,
            // 25 and 27.
            assertEquals(15 + (m[1] - 54) * 2, Phone.getInt("MagicGame", "experience") - experience);
        }
    }

    @Test
    public void f_theBossTeleportsFiresAndFalls() throws Exception {
        Phone.paused(() -> Phone.set("MagicGame", "playerLevel", 10));
        Phone.enterMap(5, 8);
        Phone.placePlayer(18, 6);
        Set<String> places = new HashSet<>();
        boolean[] volley = new boolean[1];
        // Each check records role 2's position and marks a volley once attackEffects holds six or
        // more entries; the wait ends after three distinct positions and a volley.
        Phone.waitFor("two teleports and a volley", 30, () -> {
            places.add(Phone.roleInt(2, "x") + "," + Phone.roleInt(2, "y"));
            volley[0] |= ((Vector<?>) Phone.get("MagicGame", "attackEffects")).size() >= 6;
            return places.size() >= 3 && volley[0];
        });
        Set<String> waypoints = new HashSet<>();
        waypoints.add("259,84");
        waypoints.add("313,72");
        waypoints.add("440,101");
        waypoints.add("264,88");
        // Every position seen must be one of the four listed pixel positions.
        assertTrue("only its spawn tile and the waypoints: " + places, waypoints.containsAll(places));
        // Up to ten tries, each placing the player one tile left of the boss, setting the boss's
        // hp to 1 and the player's moveDir to 3, then firing and running four frames; the loop
        // stops as soon as the game state is 9.
        for (int i = 0; i < 10 && Phone.gameState() != 9; i++) {
            Phone.placePlayer(Phone.roleInt(2, "x") / 16 - 1, Phone.roleInt(2, "y") / 16);
            Phone.paused(() -> {
                Phone.setMember(Phone.role(2), "hp", 1);
                Phone.setMember(Phone.player(), "moveDir", 3);
            });
            Phone.press(Phone.FIRE);
            Phone.frames(4);
        }
        assertEquals("the ending", 9, Phone.gameState());
        // Pressing the right soft key on the ending must return GameCanvas to state 1.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the main menu", 1, Phone.getInt("GameCanvas", "state"));
    }
}
