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

    /**
     * The default game: chapter 0 on MD119 and MD124, then chapter 1 on MD130 and MD128 (1 plays
     * its hints), after which the player is shown on MD128, walks and talks to 艾琳.
     */
    @Test
    public void defaultNewGamePlaysChaptersZeroAndOneThenThePlayerWalksAndTalks() throws Exception {
        openPrologue();
        host.press(POUND);
        host.await("keyCode", 119);
        for (int i = 0; i < 300 && !(host.get("bonus") == 2 && host.get("accumulated") == 0 && host.get("screenId") == 23); i++) {
            host.press(host.get("exitFlag") == 2 ? 49 : OK);
            Thread.sleep(250);
        }
        assertEquals(23, host.get("screenId"));
        assertEquals(2, host.get("bonus"));
        assertEquals(128, host.get("keyCode"));
        assertEquals(1, host.get("cutsceneFlag"));
        host.walk(DOWN, 1);
        assertEquals(3, host.get("gridY"));
        host.press(OK);
        host.await("screenId", 22);
        assertTrue(((String[]) host.object("messages"))[0].endsWith("歇一会儿再出发吧，"));
    }
}
