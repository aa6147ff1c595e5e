/*
 * Exercises combat on map 9, entered from map 0 in start. Enemy roles 2 and 3 close in and hurt
 * the player, fire chains strikes, and the skills on keys '3' and '1' check and spend MP. Kills
 * add experience up to a level. The tests run in name order on one game, and each builds on the
 * roles and stats the previous one left.
 */
package syterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.enterMap(0, 9);
    }

    /** Uses the skill with the MP given, again while a strike or a hit keeps the player busy. */
    static void useSkill(int key, int mp) throws Exception {
        for (int i = 0; i < 8; i++) {
            Phone.press(key, () -> Phone.set("MagicGame", "playerMp", mp));
            // MP is set back to mp just before each press, so a fall of more than 1 means the
            // skill went off. A smaller fall counts as refused: the player was still busy, and the
            // loop waits four frames and tries again, eight times at most.
            if (Phone.getInt("MagicGame", "playerMp") < mp - 1) {
                return;
            }
            Phone.frames(4);
        }
    }

    @Test
    public void a_enemiesCloseInAndStrikeWithFloatingDamage() throws Exception {
        Phone.placePlayer(6, 8);
        int enemyX = Phone.roleInt(2, "x");
        // A one-element array lets the lambda keep a flag: a number seen at any poll stays
        // recorded even if the list is empty at a later poll.
        boolean[] floated = new boolean[1];
        Phone.waitFor("an enemy strike", 30, () -> {
            floated[0] |= !((Vector<?>) Phone.get("MagicGame", "floatingNumbers")).isEmpty();
            return Phone.getInt("MagicGame", "playerHp") < 100;
        });
        // Either enemy moving left counts, both measured against role 2's starting x.
        assertTrue("the enemy came closer", Phone.roleInt(2, "x") < enemyX || Phone.roleInt(3, "x") < enemyX);
        Phone.waitFor("the damage number", 30, () -> floated[0]
                || !((Vector<?>) Phone.get("MagicGame", "floatingNumbers")).isEmpty());
    }

    @Test
    public void b_fireAttacksAndMoreAttacksChain() throws Exception {
        Phone.enemyBeside(2, 150);
        // seen is indexed by the player's state, so a state above 11 would throw; states 4, 7 and
        // 11 are the three strikes of the chain.
        boolean[] seen = new boolean[12];
        // All twelve presses go straight to the display with no pause or frame between them. The
        // game gets them as one burst while the chain runs.
        for (int i = 0; i < 12; i++) {
            Phone.display().keyPressed(Phone.FIRE);
            Phone.display().keyReleased(Phone.FIRE);
        }
        // end is counted in frames of the game loop, not in time.
        int end = Phone.ts() + 14;
        Phone.waitFor("14 frames of the chain", 60, () -> {
            seen[Phone.playerInt("state")] = true;
            return Phone.ts() >= end;
        });
        assertTrue("a strike", seen[4]);
        assertTrue("the second strike of the chain", seen[7]);
        assertTrue("the third strike of the chain", seen[11]);
        assertTrue("the enemy was hurt", Phone.roleInt(2, "hp") < 150);
    }

    @Test
    public void c_skillsNeedTheirMpAndTakeIt() throws Exception {
        Phone.frames(8);
        Phone.press('3', () -> Phone.set("MagicGame", "playerMp", 0));
        assertTrue("refused without MP: no heavy strike", Phone.playerInt("state") != 8);
        assertTrue("and no MP taken for it", Phone.getInt("MagicGame", "playerMp") >= 0);
        Phone.press('1', () -> Phone.set("MagicGame", "playerMp", 29));
        // The ultimate needs 30, so with 29 MP it is refused and MP stays at 29 or more.
        assertTrue("the ultimate is refused below 30", Phone.getInt("MagicGame", "playerMp") >= 29);
        useSkill('3', 60);
        // 60 minus 5 is 55. The delta of 1 accepts 54 to 56.
        assertEquals("the heavy strike takes 5", 55, Phone.getInt("MagicGame", "playerMp"), 1);
        Phone.frames(8);
        useSkill('1', 60);
        assertEquals("the ultimate takes 30", 30, Phone.getInt("MagicGame", "playerMp"), 1);
    }

    @Test
    public void d_killsGiveExperienceAndALevel() throws Exception {
        Phone.frames(14);
        Phone.paused(() -> {
            // A new game's player, and both enemies up again
            Phone.set("MagicGame", "experience", 0);
            Phone.set("MagicGame", "playerLevel", 0);
            Phone.set("MagicGame", "nextLevelExp", 20);
            Phone.set("MagicGame", "maxHp", 100);
            Phone.set("MagicGame", "maxMp", 80);
            Phone.set("MagicGame", "attackPower", 7);
            for (int i = 2; i <= 3; i++) {
                ((int[]) Phone.get("MagicGame", "roleActive"))[i] = 1;
                Phone.setMember(Phone.role(i), "state", 1);
                Phone.setMember(Phone.role(i), "animFrame", 0);
                Phone.setMember(Phone.role(i), "hp", 200);
                // 2 * 16 + 8 = 40, the centre of row 2, puts each enemy back on the map.
                Phone.setMember(Phone.role(i), "y", 2 * 16 + 8);
            }
        });
        Phone.kill(2);
        // With 20 needed for the next level, the first kill's 17 is not enough and the second
        // passes it. The level becomes 1 and maxHp goes 100 to 102, maxMp 80 to 82, attackPower 7
        // to 8.
        assertEquals("kind 55 gives 17", 17, Phone.getInt("MagicGame", "experience"));
        Phone.frames(6);
        Phone.kill(3);
        Phone.waitFor("a level up", 30, () -> Phone.getInt("MagicGame", "playerLevel") == 1);
        assertEquals(102, Phone.getInt("MagicGame", "maxHp"));
        assertEquals(82, Phone.getInt("MagicGame", "maxMp"));
        assertEquals(8, Phone.getInt("MagicGame", "attackPower"));
        assertEquals("升到第1级*能力提升", Phone.get("MagicGame", "hintMessage"));
    }
}
