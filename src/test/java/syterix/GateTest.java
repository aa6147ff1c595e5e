/*
 * Checks the gates between maps: the village gates refuse until the chief is talked to, an open
 * gate loads the next map at its arrival tile, the city gates refuse until the king agrees, and a
 * pass joins the city and the village. assertRefused holds a key into a gate and requires its hint
 * with mapId unchanged.
 */
package syterix;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GateTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame();
    }

    static void assertRefused(int column, int row, int key, String hint) throws Exception {
        int map = Phone.getInt("MagicGame", "mapId");
        Phone.placePlayer(column, row);
        // Four frames of holding the key into the gate cell.
        Phone.hold(key, 4);
        assertEquals(hint, Phone.get("MagicGame", "hintMessage"));
        assertEquals("the map stays", map, Phone.getInt("MagicGame", "mapId"));
    }

    @Test
    public void a_theVillageGatesAreLockedAtFirst() throws Exception {
        assertRefused(21, 11, Phone.RIGHT, "先见见村长");
        assertRefused(3, 15, Phone.DOWN, "道路损坏");
    }

    @Test
    public void b_talkingToTheChiefOpensTheField() throws Exception {
        Phone.placePlayer(11, 4);
        // Key '0' next to the chief at (11, 4) starts the talk (pendingEvent 2). Reading it to the
        // end sets questStage to 1.
        Phone.press('0');
        assertEquals("the chief's talk", 2, Phone.gameState());
        assertEquals(2, Phone.getInt("MagicGame", "pendingEvent"));
        Phone.readTalk();
        assertEquals(1, Phone.getInt("MagicGame", "questStage"));
    }

    @Test
    public void c_anOpenGateLoadsTheNextMapAtItsArrivalTile() throws Exception {
        Phone.placePlayer(21, 11);
        // The east gate of map 0 at (21, 11) leads to map 9 at (3, 8), and LEFT from there leads
        // back to (21, 11).
        Phone.walkTo(Phone.RIGHT, 9);
        Phone.assertPlayerAt(3, 8);
        assertEquals("进入野外", Phone.get("MagicGame", "hintMessage"));
        Phone.walkTo(Phone.LEFT, 0);
        Phone.assertPlayerAt(21, 11);
    }

    @Test
    public void d_theCityGatesAreLockedUntilTheKingAgrees() throws Exception {
        // Arriving on map 1 from map 3 starts a talk. Once it is read, the player stands at (3,
        // 12).
        Phone.enterMap(3, 1);
        Phone.readTalk();
        Phone.assertPlayerAt(3, 12);
        assertRefused(26, 12, Phone.RIGHT, "先见见国王");
        assertRefused(16, 13, Phone.DOWN, "有结界");
    }

    @Test
    public void e_thePassJoinsTheCityAndTheVillage() throws Exception {
        Phone.placePlayer(3, 12);
        // From map 1, LEFT leads to map 3 at (21, 13) and DOWN back to map 1. RIGHT from (21, 3)
        // on map 3 reaches map 0 at (3, 15), the village gate refused earlier.
        Phone.walkTo(Phone.LEFT, 3);
        Phone.assertPlayerAt(21, 13);
        Phone.walkTo(Phone.DOWN, 1);
        Phone.assertPlayerAt(3, 12);
        Phone.enterMap(1, 3);
        Phone.placePlayer(21, 3);
        Phone.walkTo(Phone.RIGHT, 0);
        Phone.assertPlayerAt(3, 15);
    }
}
