/*
 * Plays the first half of the story as one test with the game running, doing its talks, fights and
 * gate walks in order. After each step it checks the NPC states, the quest stage or the game
 * state, so a failure points at the first step the story did not reach. One helper places the
 * player and presses '0' to talk; the other kills a run of role slots starting at slot 2.
 */
package syterix;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoryTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame();
    }

    /**
     * Fails unless pressing '0' at that tile opens a talk (game state 2), and then reads the talk
     * to its end.
     */
    static void talkTo(int column, int row) throws Exception {
        Phone.placePlayer(column, row);
        Phone.press('0');
        assertEquals("a talk", 2, Phone.gameState());
        Phone.readTalk();
    }

    /**
     * Enemies are killed from role slot 2 upward, so killAll(2) kills slots 2 and 3, and three
     * frames then run.
     */
    static void killAll(int enemies) throws Exception {
        for (int i = 2; i < 2 + enemies; i++) {
            Phone.kill(i);
        }
        Phone.frames(3);
    }

    @Test
    public void theFirstHalfPlaysThrough() throws Exception {
        talkTo(11, 4);
        Phone.placePlayer(21, 11);
        Phone.walkTo(Phone.RIGHT, 9);
        killAll(2);
        assertEquals("the field is cleared", 2, Phone.npcState(2));
        Phone.walkTo(Phone.LEFT, 0);
        talkTo(11, 4);
        assertEquals("the chief sends the player on", 3, Phone.npcState(2));
        Phone.placePlayer(3, 15);
        // The second walk down reaches the city, and its arrival opens a talk.
        Phone.walkTo(Phone.DOWN, 3);
        Phone.walkTo(Phone.DOWN, 1);
        assertEquals("the city's arrival talk", 2, Phone.gameState());
        Phone.readTalk();
        assertEquals(4, Phone.npcState(1));
        talkTo(14, 4);
        assertEquals(2, Phone.getInt("MagicGame", "questStage"));
        Phone.placePlayer(26, 12);
        Phone.walkTo(Phone.RIGHT, 2);
        Phone.assertPlayerAt(3, 8);
        Phone.readTalk();
        assertEquals(5, Phone.npcState(1));
        Phone.kill(2);
        Phone.kill(3);
        // Killing both enemies must start a talk within waitFor's limit of 30; reading it advances
        // the king to state 2 and NPC 1 to state 6.
        Phone.waitFor("the talk after the mountains", 30, () -> Phone.gameState() == 2);
        Phone.readTalk();
        assertEquals("the king is told", 2, Phone.npcState(4));
        assertEquals(6, Phone.npcState(1));
        Phone.placePlayer(3, 8);
        Phone.walkTo(Phone.LEFT, 1);
        Phone.assertPlayerAt(26, 12);
        talkTo(14, 4);
        assertEquals("the king opens the barrier", 3, Phone.npcState(4));
        Phone.placePlayer(16, 13);
        Phone.walkTo(Phone.DOWN, 4);
        Phone.assertPlayerAt(3, 10);
    }
}
