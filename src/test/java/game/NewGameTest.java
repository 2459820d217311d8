package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Both ways into a new game end with the player walking freely on the field (screen 23). */
public class NewGameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, STAR = 42, POUND = 35;
    private GameHost host;

    private void openPrologue() throws Exception {
        host = GameHost.openMenu();
        host.press(OK);
        assertEquals(5, host.get("screenId"));
        host.press(OK);
        assertEquals(11, host.get("screenId"));
    }

    /** Pages the dialogues with OK until the script has given the field back to the player. */
    private void pageUntil(String field, int value) throws Exception {
        for (int i = 0; i < 100 && !(host.get(field) == value && host.get("screenId") == 23); i++) {
            host.press(OK);
            Thread.sleep(250);
        }
        assertEquals(23, host.get("screenId"));
        assertEquals(value, host.get(field));
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void characterSelectPlaysTheFirstSceneThenThePlayerWalks() throws Exception {
        host = GameHost.newGameInVillage(1);
        assertEquals(23, host.get("screenId"));
        assertEquals(0, host.get("ghostState"));
        assertEquals(1, host.get("level"));
        assertEquals(0, host.get("actionFlag"));
        int x = host.get("gridX");
        host.hold(LEFT, 300);
        assertTrue(host.get("gridX") < x);
    }

    @Test
    public void defaultNewGamePlaysChapterZeroOnTwoMapsThenThePlayerWalks() throws Exception {
        openPrologue();
        host.press(POUND);
        host.await("keyCode", 119);
        pageUntil("accumulated", 0);
        assertEquals(124, host.get("keyCode"));
        assertEquals(1, host.get("bonus"));
        int x = host.get("gridX");
        host.hold(RIGHT, 300);
        assertTrue(host.get("gridX") > x);
    }
}
