package game;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The field (screen 23): walls, edge exits, a warp zone, a region, map and monster info. */
public class FieldTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, RIGHT_SOFT = -7, STAR = 42, POUND = 35;
    private GameHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    private void assertAt(int level, int x, int y) throws Exception {
        assertEquals(level, host.get("currentMap"));
        assertEquals(x, host.get("gridX"));
        assertEquals(y, host.get("gridY"));
    }

    /** From the village start (11, 10) along column 12 and off the east edge into the clearing. */
    private void walkToClearing() throws Exception {
        host.walk(RIGHT, 1);
        host.walk(UP, 5);
        host.walk(RIGHT, 2);
        host.arrive(125);
    }

    @Test
    public void edgeExitsLeadToTheClearingAndBackAndTheWarpZoneMovesThePlayer() throws Exception {
        host = GameHost.newGameInVillage(0);
        // south gap (7, 13) to the forest road (9, 1), its top edge back to the village (6, 12)
        host.walk(LEFT, 4);
        host.walk(DOWN, 4);
        host.arrive(124);
        assertAt(124, 9, 1);
        host.walk(UP, 2);
        host.arrive(101);
        assertAt(101, 6, 12);
        host.walk(RIGHT, 5);
        host.walk(UP, 2);
        walkToClearing();
        assertAt(125, 1, 4);
        assertEquals(3, host.get("playerFacing"));
        host.walk(LEFT, 2);
        host.arrive(101);
        assertAt(101, 12, 4);
        assertEquals(2, host.get("playerFacing"));
        // the region (9..10, 5), closed at level 1, stops the player and shows its /MT22 text
        host.walk(LEFT, 2);
        host.walk(DOWN, 1);
        host.await("messageKind", 1);
        assertAt(101, 10, 4);
        assertEquals("林子那边很危险，", ((String[]) host.object("itemLabels"))[0]);
        host.press(OK);
        host.await("messageKind", 0);
        // the warp zone (8, 5) moves the player to the clearing's (3, 10), facing down
        host.walk(LEFT, 2);
        host.walk(DOWN, 1);
        host.arrive(125);
        assertAt(125, 3, 10);
        assertEquals(1, host.get("playerFacing"));
    }

    @Test
    public void wallsAndBlockedCellsStopThePlayerAndFreeCellsLetHimPass() throws Exception {
        host = GameHost.newGameInVillage(0);
        // A blocked step slides the player sideways when one side is free and the other blocked;
        // these cells have both sides taken (the elder at (11, 9), walls at (8, 8) and (10, 8)).
        // up column 10: (10, 9) is free, the wall (layer 2) at (10, 8) stops him
        host.walk(LEFT, 1);
        host.walk(UP, 2);
        assertAt(101, 10, 9);
        // up column 9: (9, 9) and (9, 8) are free, the blocked cell (layer 3 code 6) at (9, 7) stops him
        host.walk(DOWN, 1);
        host.walk(LEFT, 1);
        host.walk(UP, 3);
        assertAt(101, 9, 8);
    }

    @Test
    public void starShowsTheMapInfoAndPoundTheMonsterListOfTheClearing() throws Exception {
        host = GameHost.newGameInVillage(0);
        host.press(STAR);
        assertEquals(25, host.get("screenId"));
        assertEquals("林间小村", host.object("dialogText"));
        host.press(POUND); // no monster list in the village (exitData[0] 0)
        assertEquals(25, host.get("screenId"));
        host.press(RIGHT_SOFT);
        assertEquals(23, host.get("screenId"));
        walkToClearing();
        host.press(STAR);
        assertEquals(25, host.get("screenId"));
        assertEquals("林中空地", host.object("dialogText"));
        host.press(POUND);
        assertEquals(31, host.get("screenId"));
        assertEquals(2, host.get("queueSize"));
        assertEquals("林狼", ((String[]) host.object("messages"))[0]);
        host.press(RIGHT);
        assertEquals(1, host.get("selectedRow"));
        assertEquals("毒蛛", ((String[]) host.object("messages"))[0]);
        host.press(LEFT);
        assertEquals(0, host.get("selectedRow"));
        assertEquals("林狼", ((String[]) host.object("messages"))[0]);
        host.press(RIGHT_SOFT);
        assertEquals(25, host.get("screenId"));
        host.press(RIGHT_SOFT);
        assertEquals(23, host.get("screenId"));
    }
}
