/*
 * Drives the main menu from a fresh start without a new game: logo, menu pictures, wrapping,
 * continue without a save, sound, help pages, about and exit. Each test starts on the index the
 * last one left, so one DOWN steps to the next item: 0 start, 1 continue, 2 sound, 3 help, 4
 * about, 5 exit.
 */
package syterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static int menuState() {
        return Phone.getInt("GameCanvas", "state");
    }

    @Test
    public void a_logoScreensLeadToTheMenuWithItsPictures() throws Exception {
        // State 0 is read right after start, while the logo still shows.
        assertEquals("the logo shows first", 0, menuState());
        // A logo picture must load first; after the menu appears, img holds the menu's picture.
        Phone.waitFor("a logo picture", 30, () -> Phone.get("GameCanvas", "img") != null);
        Phone.waitFor("the main menu", 30, () -> menuState() == 1);
        Phone.frames(1);
        assertNotNull("face.png", Phone.get("GameCanvas", "img"));
        assertNotNull("uiimage.png", Phone.get("GameCanvas", "uiImage"));
        assertEquals("开始游戏", ((String[]) Phone.get("GameCanvas", "menuLabels"))[Phone.getInt("GameCanvas", "idx")]);
    }

    @Test
    public void b_upAndDownWrapThroughTheSixItems() throws Exception {
        // UP from 0 wraps to 5, and '8' from 5 wraps to 0. DOWN gives 1, '2' goes back to 0 and
        // '8' gives 1 again.
        Phone.press(Phone.UP);
        assertEquals("up from the first wraps to the last", 5, Phone.getInt("GameCanvas", "idx"));
        Phone.press('8');
        assertEquals("down from the last wraps to the first", 0, Phone.getInt("GameCanvas", "idx"));
        Phone.press(Phone.DOWN);
        Phone.press('2');
        Phone.press('8');
        assertEquals(1, Phone.getInt("GameCanvas", "idx"));
    }

    @Test
    public void c_continueDoesNothingWithoutASave() throws Exception {
        // The emulator keeps its record store in memory, so a fresh start has no save.
        assertFalse(((Boolean) Phone.get("GameCanvas", "hasSave")).booleanValue());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("still on the menu", 1, menuState());
    }

    @Test
    public void d_soundSwitchesTheFlagTheGameReads() throws Exception {
        // Index 2 is sound. Each left soft press toggles the flag, so two presses turn it off and
        // on again.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse((Boolean) Phone.get("GameCanvas", "soundEnabled"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) Phone.get("GameCanvas", "soundEnabled"));
    }

    @Test
    public void e_helpHasFivePagesAndTheRightSoftKeyGoesBack() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("help", 3, menuState());
        // Six DOWN presses from page 0 stop at page 4, so help has five pages that do not wrap.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("the last page", 4, Phone.getInt("GameCanvas", "helpPage"));
        Phone.press(Phone.UP);
        assertEquals(3, Phone.getInt("GameCanvas", "helpPage"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back on the menu", 1, menuState());
    }

    @Test
    public void f_aboutGoesBackWithTheRightSoftKey() throws Exception {
        // Index 4 is about.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("about", 4, menuState());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, menuState());
    }

    @Test
    public void g_exitEndsTheMidlet() throws Exception {
        // Index 5 is exit, which clears EnginF.instance.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("EnginF.exit ran", null, Phone.get("EnginF", "instance"));
    }
}
