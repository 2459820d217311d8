package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** Both ways into a new game end with the player walking freely on the field (screen 23). */
public class NewGameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, STAR = 42, POUND = 35, ONE = 49;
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
        assertEquals(0, host.get("sceneRunning"));
        assertEquals(1, host.get("level"));
        assertEquals(0, host.get("messageKind"));
        int x = host.get("gridX");
        host.hold(LEFT, 300);
        assertTrue(host.get("gridX") < x);
    }

    /**
     * Pages the running chapter or scene with OK (1 at 艾琳's question, OK at the hero's choice)
     * until the player is free on the field with the given chapter and mission flag.
     */
    private void playUntil(int bonus, int aimed) throws Exception {
        for (int i = 0; i < 4000 && !(host.get("chapterIndex") == bonus && host.get("chapterMode") == aimed && host.get("chapterRunning") == 0
                && host.get("sceneRunning") == 0 && host.get("screenId") == 23); i++) {
            if (host.get("exitFlag") == 2) {
                host.press(ONE);
            } else if (host.get("chapterRunning") == 1 || host.get("sceneRunning") == 1) {
                host.press(OK);
            }
            Thread.sleep(30);
        }
        assertEquals(23, host.get("screenId"));
        assertEquals(bonus, host.get("chapterIndex"));
        assertEquals(aimed, host.get("chapterMode"));
    }

    /**
     * Pages chapters 3 to 6 up to chapter 6's hero choice (step 32). In chapter 6 OK goes only to
     * an open dialogue, so none can confirm the choice as it comes up after the walks of steps 25
     * to 30. Then looks for the choice's box, the fill 15987653 that drawCharacterSelect gives its
     * inner frame, on the emulator's display, over some frames.
     */
    private void playToTheHeroChoiceAndSeeIt() throws Exception {
        for (int i = 0; i < 4000 && !(host.get("chapterIndex") == 6 && host.get("scriptStep") == 32); i++) {
            if (host.get("chapterIndex") < 6 ? host.get("chapterRunning") == 1 || host.get("sceneRunning") == 1 : host.get("dialogMode") == 1) {
                host.press(OK);
            }
            Thread.sleep(30);
        }
        assertEquals(1, host.get("exitFlag"));
        int most = 0;
        for (int n = 0; n < 20 && most < 10000; n++) {
            Thread.sleep(50);
            BufferedImage shown = host.shown();
            int count = 0;
            for (int y = 0; y < shown.getHeight(); y++) {
                for (int x = 0; x < shown.getWidth(); x++) {
                    count += (shown.getRGB(x, y) & 0xffffff) == 15987653 ? 1 : 0;
                }
            }
            most = Math.max(most, count);
        }
        assertTrue("the hero choice's box is not on the display", most >= 10000);
    }

    /** Faces the wolf of the clearing (units[0]) from its row and attacks until it has died. */
    private void killTheWolf() throws Exception {
        Unit wolf = ((Unit[]) host.object("units"))[0];
        host.walk(RIGHT, 9);
        for (int n = 0; n < 60 && wolf.hp > 0; n++) {
            host.press(OK);
            Thread.sleep(150);
        }
        assertEquals(0, wolf.hp);
    }

    /**
     * The default game: chapters 0 and 1 (1 plays 艾琳's hints), then free on MD128, where the player
     * walks and talks to 艾琳. Talking to the village elder starts chapter 2, which hands the player
     * a staff in the clearing; picking up the 回复药 there starts chapters 3 to 6, whose hero choice
     * shows on the display, after which the prologue hands over to a fresh level-1 game in the village, where a kill gives experience.
     */
    @Test
    public void defaultNewGamePlaysThePrologueToANewGameWhereAKillGivesExperience() throws Exception {
        openPrologue();
        host.press(POUND);
        host.await("currentMap", 119);
        playUntil(2, 1);
        assertEquals(128, host.get("currentMap"));
        assertEquals(1, host.get("playerVisible"));
        host.walk(DOWN, 1);
        assertEquals(3, host.get("gridY"));
        host.press(OK);
        host.await("screenId", 22);
        assertTrue(((String[]) host.object("messages"))[0].endsWith("歇一会儿再出发吧，"));
        for (int i = 0; i < 10 && host.get("screenId") != 23; i++) {
            host.press(OK);
        }
        host.walk(RIGHT, 1);
        host.walk(DOWN, 13);
        if (host.get("currentMap") == 128) {
            host.walk(DOWN, 1);   // a walk that stopped on the edge row: a new press takes the exit
        }
        host.arrive(101);
        host.walk(UP, 2);
        host.walk(RIGHT, 5);
        host.walk(UP, 1);
        host.press(OK);
        host.arrive(125);
        host.await("chapterIndex", 3);   // chapter 2 completes on the first frame after the fade
        host.walk(UP, 2);
        int[][] bag = (int[][]) host.object("itemTable");
        int[][] worn = (int[][]) host.object("equipSlots");
        assertEquals(2, bag[worn[0][1]][1]);
        host.walk(RIGHT, 8);   // along row 2, off the wolf's row, onto the 回复药 at (9, 2)
        host.press(OK);
        host.await("currentMap", 131);
        playToTheHeroChoiceAndSeeIt();
        playUntil(0, 0);
        host.await("messageKind", 5);   // the notice of the first story quest, shown once scene 0 has ended
        for (int i = 0; i < 5 && host.get("messageKind") != 0; i++) {
            host.press(OK);
        }
        assertEquals(101, host.get("currentMap"));
        assertEquals(1, host.get("level"));
        int[] stats = (int[]) host.object("playerStats");
        assertEquals(1, stats[0]);
        assertEquals(0, stats[1]);
        host.walk(RIGHT, 1);
        host.walk(UP, 6);
        host.walk(RIGHT, 2);
        host.arrive(125);
        killTheWolf();
        for (int n = 0; n < 40 && stats[1] == 0; n++) {
            Thread.sleep(50);
        }
        assertEquals(3, stats[1]);
    }
}
