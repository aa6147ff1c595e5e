/*
 * Checks the game's rules by calling its classes through Phone, which starts the game once and
 * stops its frame loop so each test can call methods and read or set fields with no frames running
 * in between. Two small reflective helpers wrap key mapping and the text-table reader. The other
 * tests load maps, dialogue and tile sets, or write and read back the save record, then assert on
 * the resulting fields. Several tests reload maps and change shared static game state, so each one
 * first sets the map id and variant it needs and then calls loadMap.
 */
package syterix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called directly with the game's frame loop stopped. */
public class RulesTest {

    /**
     * Runs once for the class; stopping the loop right after start keeps the game thread from
     * changing fields while a test reads or writes them.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.stopLoop();
    }

    /**
     * Calls mapKeyToAction through Phone and unboxes the Integer it returns.
     */
    static int action(int keyCode) {
        return ((Integer) Phone.call("EnginF", "mapKeyToAction", keyCode)).intValue();
    }

    @Test
    public void keysMapToActions() {
        // The two arrays pair up by index; for example -5 and '5' both expect 7, while 'x' and 0
        // both expect 0.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, '2', '8', '4', '6', '5', '*', '#', '1', '3', '7', '9', '0', 'x', 0};
        int[] actions = {2, 4, 1, 3, 7, 5, 6, 2, 4, 1, 3, 7, 8, 9, 10, 11, 12, 13, 14, 0, 0};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key " + codes[i], actions[i], action(codes[i]));
        }
    }

    @Test
    public void theKeyQueueKeepsTheNewest63Events() {
        // Flushing first makes the count start from zero, whatever earlier tests left in the
        // queue.
        Phone.call("GameCanvas", "flush");
        for (int i = 0; i < 100; i++) {
            Phone.call("GameCanvas", "push", 1, i, 0);
        }
        // Each push takes two slots, so 126 means that 63 of the 100 events remain and the oldest
        // 37 were dropped.
        assertEquals(126, ((Integer) Phone.call("GameCanvas", "getsize")).intValue());
        int[] pair = new int[3];
        // The reads must return the values 37 to 99 in order, which shows that the queue drops
        // from the front and reads oldest first; gain puts the pushed value in pair[1].
        for (int i = 37; i < 100; i++) {
            Phone.call("GameCanvas", "gain", pair);
            assertEquals(i, pair[1]);
        }
        assertEquals("empty, after wrapping round", 0, ((Integer) Phone.call("GameCanvas", "getsize")).intValue());
    }

    /**
     * Builds a TextTable through its public no-argument constructor and loads the named resource,
     * passing the boolean to load unchanged.
     */
    static Object table(String name, boolean bytes) throws Exception {
        Constructor<?> c = Phone.type("EnginF$TextTable").getConstructor();
        Object t = c.newInstance();
        t.getClass().getMethod("load", String.class, boolean.class).invoke(t, name, bytes);
        return t;
    }

    /**
     * Parameter types are not compared, so the first public method that matches by name and
     * argument count is invoked; if none matches, the AssertionError carries the method name.
     */
    static Object on(Object t, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : t.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(t, args);
            }
        }
        throw new AssertionError(method);
    }

    @Test
    public void aMapFilesKeysAndRowsReadThroughTextTable() throws Exception {
        Object t = table("/res/map0.txt", true);
        // findKey positions the reader on a key so that the following getInt reads its value; in
        // this file ht gives 18 and WT gives 24.
        assertTrue((Boolean) on(t, "findKey", "ht"));
        assertEquals(18, on(t, "getInt"));
        assertTrue((Boolean) on(t, "findKey", "WT"));
        assertEquals(24, on(t, "getInt"));
        assertFalse("no such key", (Boolean) on(t, "findKey", "XX"));
        // After DT is found, advance moves to the next line, and getLine returns that whole line.
        assertTrue((Boolean) on(t, "findKey", "DT"));
        assertTrue((Boolean) on(t, "advance"));
        assertEquals("a whole ground row", "000000000000000000000000", on(t, "getLine"));
    }

    @Test
    public void gatesAreNumberedInReadingOrder() {
        // mapCells is a flat row-major grid 29 cells wide, so cell (x, y) sits at y * 29 + x; for
        // example (27, 11) is at index 346.
        Phone.set("MagicGame", "mapId", 1);
        Phone.set("MagicGame", "mapVariant", 3);
        Phone.call("MagicGame", "loadMap");
        int[] cells = (int[]) Phone.get("MagicGame", "mapCells");
        int[][] gates = {{2, 11}, {27, 11}, {2, 12}, {27, 12}, {2, 13}, {27, 13}, {15, 14}, {16, 14}, {17, 14}, {18, 14}};
        for (int i = 0; i < gates.length; i++) {
            int cell = cells[gates[i][1] * 29 + gates[i][0]];
            // Bits 6 to 11 of a cell hold its tile kind and bits 16 to 19 hold the gate number,
            // which must count from 1 to 10 in the listed order: rows 11 to 13 each left then
            // right, then row 14 from left to right.
            assertEquals("a gate", 46, (cell >> 6) & 0x3F);
            assertEquals("its number", i + 1, (cell >> 16) & 0x0F);
        }
        assertEquals("the king", 4, ((int[][]) Phone.get("MagicGame", "npcTable"))[0][3]);
    }

    @Test
    public void aTalkRunsFromItsHeaderToEnd() {
        Phone.set("MagicGame", "mapId", 0);
        Phone.set("MagicGame", "mapVariant", 0);
        Phone.call("MagicGame", "loadMap");
        // Setting NPC 2 to state 2 selects the block in lines that begins at the npc2state2
        // header.
        Phone.call("DialogueScript", "setNpcState", 2, 2);
        String[] lines = (String[]) Phone.get("DialogueScript", "lines");
        int header = java.util.Arrays.asList(lines).indexOf("npc2state2");
        // Each call returns the next line after the header, and the call after the fourth line
        // returns IS_OVER.
        for (int i = 1; i <= 4; i++) {
            assertEquals(lines[header + i], Phone.call("DialogueScript", "nextLine", 2));
        }
        assertEquals("IS_OVER", Phone.call("DialogueScript", "nextLine", 2));
        Phone.call("DialogueScript", "setNpcState", 2, 9);
        assertEquals("a state with no header ends the talk at once", "IS_OVER", Phone.call("DialogueScript", "nextLine", 2));
        // Going back to state 2 gives the first line after the header again, so setting a state
        // resets the reading position rather than continuing where it stopped.
        Phone.call("DialogueScript", "setNpcState", 2, 2);
        assertEquals("the next talk starts afresh", lines[header + 1], Phone.call("DialogueScript", "nextLine", 2));
    }

    @Test
    public void tileSetsFillEverySlotWithACount() {
        // Each row names a loader, its resource prefix, the MagicGame field holding per-slot
        // counts for each set, and the field the loader fills with images; sets 0 to 2 give paths
        // such as /res/m0.txt.
        String[][] loaders = {{"loadBaseTiles", "m", "baseTileSizes", "baseTileImages"},
            {"loadObjectTiles", "d", "objectTileSizes", "objectTileImages"},
            {"loadUpperTiles", "f", "upperTileSizes", "upperTileImages"}};
        for (int set = 0; set < 3; set++) {
            for (String[] l : loaders) {
                int[] counts = ((int[][]) Phone.get("MagicGame", l[2]))[set];
                // The loader gets the path, the slot count and the set; afterwards a slot with a
                // nonzero count must hold an image and a slot with a zero count must hold none.
                Phone.call("EnginF", l[0], "/res/" + l[1] + set + ".txt", counts.length, set);
                Object[] images = (Object[]) Phone.get("MagicGame", l[3]);
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] != 0) {
                        assertNotNull(l[1] + set + " slot " + i, images[i]);
                    } else {
                        assertNull(images[i]);
                    }
                }
            }
        }
    }

    @Test
    public void theSaveRecordReadsBackInOrder() {
        // The test changes several values on map 9, saves the map and the player data, resets
        // those values, then loads the player data and checks that each value came back.
        Phone.set("MagicGame", "mapId", 9);
        Phone.set("MagicGame", "mapVariant", 0);
        Phone.call("MagicGame", "loadMap");
        Phone.set("MagicGame", "experience", 123);
        Phone.set("MagicGame", "questStage", 2);
        Phone.call("DialogueScript", "setNpcState", 12, 5);
        Phone.setMember(Phone.role(3), "hp", 42);
        ((int[]) Phone.get("MagicGame", "roleActive"))[2] = 0;
        int[] cells = (int[]) Phone.get("MagicGame", "mapCells");
        // setCellFlag stores the flag 4 where the later check reads it, in bits 29 to 31 of the
        // cell.
        cells[100] = (int) Phone.call("MagicGame", "setCellFlag", cells[100], 4);
        Phone.set("MagicGame", "dropCount", 1);
        assertTrue((Boolean) Phone.call("MagicGame", "savePlayerMap"));
        assertTrue((Boolean) Phone.call("MagicGame", "savePlayerData"));
        // Reloading the map and zeroing the values before loadPlayerData ensures the asserted
        // values come from the save and not from fields left over.
        Phone.call("MagicGame", "loadMap");
        Phone.set("MagicGame", "experience", 0);
        Phone.set("MagicGame", "questStage", 0);
        Phone.call("DialogueScript", "setNpcState", 12, 1);
        assertTrue((Boolean) Phone.call("MagicGame", "loadPlayerData"));
        assertEquals(123, Phone.getInt("MagicGame", "experience"));
        assertEquals(2, Phone.getInt("MagicGame", "questStage"));
        assertEquals(5, Phone.npcState(12));
        assertEquals(42, Phone.roleInt(3, "hp"));
        assertArrayEquals(new int[] {0, 1, 0, 1}, (int[]) Phone.get("MagicGame", "roleActive"));
        assertEquals(4, (((int[]) Phone.get("MagicGame", "mapCells"))[100] >> 29) & 7);
        // loadPlayerMap runs last, and the map id must then be 9, the map that was saved.
        assertTrue((Boolean) Phone.call("MagicGame", "loadPlayerMap"));
        assertEquals(9, Phone.getInt("MagicGame", "mapId"));
    }
}
