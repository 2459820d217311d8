package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The game menu (right soft) and its tabs, the system menu (left soft), save and Continue. */
public class MenuSaveTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35;
    private GameHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** A new game in the village, then the game menu opened on tab `tab` (0 stats .. 5 system). */
    private void openTab(int tab) throws Exception {
        host = GameHost.newGameInVillage(0);
        host.press(RIGHT_SOFT);
        host.await("screenId", 13);
        host.await("nextScreen", 0);
        for (int i = 0; i < tab; i++) {
            host.press(RIGHT);
        }
        host.press(OK);
    }

    private int stat(int i) throws Exception {
        return ((int[]) host.object("playerStats"))[i];
    }

    private int[] item(int row) throws Exception {
        return ((int[][]) host.object("itemTable"))[row];
    }

    /** From the start (11, 10) up column 12 to (12, 3); opens the experience chest at (11, 3). */
    private void openExperienceChest() throws Exception {
        host.walk(RIGHT, 1);
        host.walk(UP, 7);
        host.press(LEFT);               // blocked by the chest: only turns
        openChestInFront();
        host.await("statPoints", 4);
    }

    private void openChestInFront() throws Exception {
        for (int i = 0; i < 100 && host.get("chestIndex") < 0; i++) {
            Thread.sleep(50);           // the next frame finds the chest in front
        }
        host.press(OK);
    }

    @Test
    public void statPointsFromALevelUpRaiseAStatUntilNoneAreLeft() throws Exception {
        host = GameHost.newGameInVillage(0);
        openExperienceChest();          // 8 experience: level 2, 4 points
        assertEquals(2, stat(0));
        host.press(RIGHT_SOFT);
        host.await("screenId", 13);
        host.await("nextScreen", 0);
        host.press(OK);
        assertEquals(14, host.get("screenId"));
        int attack = stat(9);
        host.press(OK);                 // cell 0: playerStats[4]
        assertEquals(3, host.get("statPoints"));
        assertEquals(13, stat(4));
        assertTrue(stat(9) > attack);
        host.press(DOWN);               // cell 2: playerStats[6], HP
        int maxHp = host.get("maxHp");
        for (int i = 0; i < 4; i++) {
            host.press(OK);
        }
        assertEquals(0, host.get("statPoints"));
        assertEquals(14, stat(6));
        assertEquals(maxHp + 36, host.get("maxHp"));
        host.press(RIGHT);              // cell 3
        host.press(UP);                 // cell 1
        host.press(UP);                 // wraps to cell 3, playerStats[7]
        assertEquals(3, host.get("selectedRow"));
    }

    @Test
    public void weaponComesOffAndGoesBackOnAndTheRingNeedsLevelThree() throws Exception {
        openTab(1);
        assertEquals(15, host.get("screenId"));
        assertEquals(6, stat(13));
        host.press(OK);                 // weapon cell: the bag list without the worn sword
        assertEquals(20, host.get("screenId"));
        host.press(OK);                 // an empty cell: take the sword off
        assertEquals(15, host.get("screenId"));
        assertEquals(0, ((int[][]) host.object("equipSlots"))[0][0]);
        assertEquals(0, stat(13));
        host.press(OK);
        host.press(OK);                 // the sword is listed now: put it on
        assertEquals(3, ((int[][]) host.object("equipSlots"))[0][0]);
        assertEquals(6, stat(13));
        host.press(RIGHT);              // ring cell
        host.press(OK);
        host.press(OK);                 // take the ring off
        assertEquals(0, ((int[][]) host.object("equipSlots"))[3][0]);
        host.press(OK);
        host.press(OK);                 // level 1 may not wear it: prompt 0, still on the list
        assertEquals(20, host.get("screenId"));
        assertEquals(0, ((int[][]) host.object("equipSlots"))[3][0]);
        assertEquals(1, host.get("autoNext"));
    }

    @Test
    public void aPotionHealsAndIsGoneAfterTheLastUse() throws Exception {
        openTab(1);
        host.press(RIGHT_SOFT);         // leaving the equipment tab sets the maxima: the cloth's HP
        host.press(RIGHT);
        host.press(OK);
        assertEquals(20, host.get("screenId"));
        int hp = stat(2);
        assertTrue(hp < host.get("maxHp"));
        for (int i = 0; i < 4; i++) {
            host.press(RIGHT);          // the herbs, the fifth entry
        }
        host.press(42);                 // '*': its detail
        assertEquals(21, host.get("screenId"));
        assertEquals("草药", host.object("itemName"));
        host.press(RIGHT_SOFT);
        assertEquals(20, host.get("screenId"));
        host.press(OK);
        assertEquals(Math.min(hp + 30, host.get("maxHp")), stat(2));
        assertEquals(2, item(4)[4]);
        host.press(OK);
        host.press(OK);
        assertEquals(0, item(4)[1]);
        assertEquals(4, host.get("gridEntryCount"));
    }

    @Test
    public void discardTakesTheQuantityChosenOnScreen37() throws Exception {
        openTab(2);
        for (int i = 0; i < 4; i++) {
            host.press(RIGHT);
        }
        host.press(POUND);
        assertEquals(37, host.get("screenId"));
        assertEquals(3, host.get("actionValue"));
        host.press(RIGHT);
        host.press(OK);
        host.press(OK);
        assertEquals(20, host.get("screenId"));
        assertEquals(1, item(4)[4]);
    }

    @Test
    public void callKeySavesThenTheSystemMenuQuitsToTheMainMenu() throws Exception {
        host = GameHost.newGameInVillage(0);
        host.press(-10);                // the call key saves on the field and says so (text 48)
        assertEquals(1, host.get("canContinue"));
        assertEquals("进度已保存。", ((String[]) host.object("itemLabels"))[0]);
        host.press(OK);
        assertEquals(0, host.get("messageKind"));
        host.press(LEFT_SOFT);
        host.await("screenId", 19);
        host.await("nextScreen", 0);
        host.press(UP);                 // row 4, quit
        host.press(OK);
        host.press(OK);                 // confirm
        host.await("screenId", 4);
    }

    @Test
    public void continueWithoutASaveStartsTheDefaultNewGame() throws Exception {
        host = GameHost.openMenu();
        host.press(OK);
        host.await("screenId", 5);
        host.press(DOWN);
        host.press(OK);
        host.await("currentMap", 119);
    }

    @Test
    public void saveThenContinueInANewStartRestoresTheGame() throws Exception {
        openTab(2);
        for (int i = 0; i < 4; i++) {
            host.press(RIGHT);
        }
        host.press(OK);                 // a herb used: the bag changes
        host.press(RIGHT_SOFT);
        host.press(RIGHT_SOFT);
        host.await("screenId", 23);
        host.await("nextScreen", 0);
        openExperienceChest();
        host.walk(UP, 1);
        host.press(LEFT);               // (12, 2), facing the money chest
        openChestInFront();
        host.await("bannerState", 2);
        assertEquals(300, stat(11));
        host.press(LEFT_SOFT);
        host.await("screenId", 19);
        host.await("nextScreen", 0);
        host.press(OK);                 // row 0, save
        assertEquals(1, host.get("canContinue"));
        int[] stats = ((int[]) host.object("playerStats")).clone();
        int[] herbs = item(4).clone();
        int[][] worn = (int[][]) host.object("equipSlots");
        int[][] quests = (int[][]) host.object("eventTable");
        int[][] skills = (int[][]) host.object("skillLevels");

        host.continueSavedGame();       // Continue is the chosen row when a save exists
        host.await("screenId", 23);
        host.await("currentMap", 101);
        assertEquals(12, host.get("gridX"));
        assertEquals(2, host.get("gridY"));
        assertArrayEquals(stats, (int[]) host.object("playerStats"));
        assertArrayEquals(herbs, item(4));
        assertArrayEquals(worn, (int[][]) host.object("equipSlots"));
        assertArrayEquals(quests, (int[][]) host.object("eventTable"));
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(skills[i], ((int[][]) host.object("skillLevels"))[i]);
        }
        host.await("nextScreen", 0);
        host.hold(LEFT, 300);           // the chest taken stays taken: the way left is open
        assertTrue(host.get("gridX") < 12);
    }
}
