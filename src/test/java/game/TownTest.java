package game;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Town services of the village (MD101): shop, inn, forge and the paid shop. */
public class TownTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -7;
    private GameHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** From the start (11, 10) walks below the NPC at (x, 8), faces him and talks until screen. */
    private void talkTo(int x, int screen) throws Exception {
        host.walk(LEFT, 11 - x);
        host.walk(UP, 2);
        for (int i = 0; i < 10 && host.get("screenId") != screen; i++) {
            host.press(OK);
            Thread.sleep(200);
            System.out.println("TT screen " + host.get("screenId") + " x " + host.get("gridX") + "," + host.get("gridY") + " cq " + host.get("currentQuest"));
        }
        assertEquals(screen, host.get("screenId"));
    }

    /** How many of item entry id of a type the bag holds (stack count, or rows for types 2-5). */
    private int held(int type, int id) throws Exception {
        int n = 0;
        for (int[] row : (int[][]) host.object("itemTable")) {
            if (row[1] == type && row[0] == id) {
                n += type > 1 && type < 6 ? 1 : row[4];
            }
        }
        return n;
    }

    private int money() throws Exception {
        return ((int[]) host.object("stats2"))[11];
    }

    @Test
    public void shopBuysOneAndSeveral() throws Exception {
        host = GameHost.newGameInVillage(0);
        talkTo(3, 26);
        host.press(OK);
        assertEquals(27, host.get("screenId"));
        host.press(RIGHT);
        host.press(RIGHT);
        assertEquals(90, ((int[]) host.object("mapHeader"))[0]);
        host.press(OK);
        assertEquals(30, host.get("screenId"));
        host.press(OK);
        assertEquals(40, host.get("screenId"));
        assertEquals(150, money());
        assertEquals(1, held(6, 90));
        host.press(OK);
        assertEquals(27, host.get("screenId"));
        host.press(RIGHT);
        host.press(OK);
        host.press(RIGHT);
        host.press(RIGHT);
        assertEquals(3, host.get("cursorX"));
        host.press(OK);
        host.press(OK);
        assertEquals(40, host.get("screenId"));
        assertEquals(120, money());
        assertEquals(3, held(1, 51));
    }
}
