/*
 * Starts a host, waits for screen 3 with no pending next screen, then one key press must settle on
 * screen 4, also as phaseScreenId.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameStartTest {
    @Test
    public void startShowsTheTitleAndAnyKeyOpensTheMainMenu() throws Exception {
        GameHost host = new GameHost().start();
        host.await("screenId", 3);
        host.await("nextScreen", 0);
        host.press(53);
        host.await("screenId", 4);
        host.await("nextScreen", 0);
        assertEquals(4, host.get("phaseScreenId"));
        host.stop();
    }
}
