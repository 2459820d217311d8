package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Fighting in the clearing MD125 (combat on there): the 林狼 (units[0], 16 HP, at (14, 4)) and the
 * 毒蛛 (units[1], level 2, 44 HP, at (14, 11)), the money chest at (7, 3) and the item on the
 * ground at (9, 2). Each test starts a character-select new game and walks east from the village.
 */
public class CombatTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5;
    private GameHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** From the village: right 1, up 6, right 2 walks off the east gap onto MD125 at (1, 4). */
    private void toClearing() throws Exception {
        toClearing(0);
    }

    private void toClearing(int hero) throws Exception {
        host = GameHost.newGameInVillage(hero);
        host.walk(RIGHT, 1);
        host.walk(UP, 6);
        host.walk(RIGHT, 2);
        host.arrive(125);
        assertEquals(1, host.get("combatEnabled"));
    }

    private Unit unit(int i) throws Exception {
        return ((Unit[]) host.object("units"))[i];
    }

    private int stat(int i) throws Exception {
        return ((int[]) host.object("playerStats"))[i];
    }

    /** Presses OK (attack to the right) until the unit has died and its death countdown ended. */
    private void attackUntilDead(int i) throws Exception {
        for (int n = 0; n < 60 && unit(i).active == 1; n++) {
            host.press(OK);
            Thread.sleep(150);
        }
        assertEquals(0, unit(i).active);
    }

    @Test
    public void attackLowersTheWolfsHpUntilItDiesForExperienceAndMoney() throws Exception {
        toClearing();
        int hp = unit(0).hp;
        host.walk(RIGHT, 9);
        for (int n = 0; n < 40 && unit(0).hp == hp; n++) {
            host.press(OK);
            Thread.sleep(150);
        }
        assertTrue(unit(0).hp < hp);
        attackUntilDead(0);
        assertEquals(0, unit(0).hp);
        assertEquals(3, stat(1));
        assertEquals(205, stat(11));
    }

    /**
     * Weapon skill 2 (the spread kind) learned at level 3 and skill 1 not learned: '#' selects it,
     * the attack chain starts it, and its one slot ahead (level 3 - 2) hits the wolf in front.
     */
    @Test
    public void theSpreadSkillHitsByItsOwnLevel() throws Exception {
        toClearing(1); // 夜彤: heroChoice 0
        int[][] levels = (int[][]) host.object("skillLevels");
        levels[2][0] = 3;
        levels[2][2] = 2800;
        host.press(35);
        assertEquals(2, host.get("currentSkill"));
        host.walk(RIGHT, 9);
        Unit wolf = unit(0);
        wolf.hp = 1000; // kept alive through the chain
        for (int n = 0; n < 400 && host.get("choiceLocked") == 0; n++) {
            if (n % 15 == 0) {
                host.press(OK);
            }
            Thread.sleep(10);
        }
        assertEquals(1, host.get("choiceLocked"));
        int hp = wolf.hp;
        for (int n = 0; n < 100 && host.get("choiceLocked") == 1; n++) {
            Thread.sleep(20);
        }
        assertTrue(wolf.hp < hp);
    }

    /** Arrives in the village through the clearing's west gap, walks back in: the clearing's chests. */
    private GameFont[] throughTheVillageBackToTheClearing() throws Exception {
        host.arrive(101);
        host.walk(RIGHT, 2);
        host.arrive(125);
        return (GameFont[]) host.object("chests");
    }

    /** Kills the wolf from the clearing's entry row and returns the chests slot of its 狼肉. */
    private int killTheWolfForItsDrop() throws Exception {
        toClearing();
        host.walk(RIGHT, 9);
        attackUntilDead(0);
        GameFont[] ground = (GameFont[]) host.object("chests");
        int drop = 0;
        while (drop < 10 && !(ground[drop].active == 1 && ground[drop].category == 1 && ground[drop].itemId == 32)) {
            drop++;
        }
        assertTrue(drop < 10);
        return drop;
    }

    /**
     * Walks onto a tile: each try waits until the player stands still, centred on a tile (the last
     * attack may still move or hold him), then walks along the row, or else the column.
     */
    private void walkOnto(int x, int y) throws Exception {
        for (int n = 0; n < 5 && !(host.get("gridX") == x && host.get("gridY") == y); n++) {
            int px = -1, py = -1;
            for (int w = 0; w < 50 && (px != host.get("targetX") || py != host.get("targetY") || px % 20 != 10 || py % 20 != 0); w++) {
                px = host.get("targetX");
                py = host.get("targetY");
                Thread.sleep(100);
            }
            int dx = x - host.get("gridX"), dy = y - host.get("gridY");
            if (dx != 0) {
                host.walk(dx < 0 ? LEFT : RIGHT, Math.abs(dx));
            } else {
                host.walk(dy < 0 ? UP : DOWN, Math.abs(dy));
            }
        }
    }

    @Test
    public void theWolfsDropIsPickedUpIntoTheBag() throws Exception {
        int drop = killTheWolfForItsDrop();
        GameFont[] ground = (GameFont[]) host.object("chests");
        walkOnto(ground[drop].tileX, ground[drop].tileY);
        host.await("chestIndex", drop);
        host.press(OK);
        host.await("bannerState", 2);
        assertEquals(0, ground[drop].active);
        int[][] bag = (int[][]) host.object("itemTable");
        int row = 0;
        while (row < bag.length && !(bag[row][0] == 32 && bag[row][1] == 1)) {
            row++;
        }
        assertTrue(row < bag.length);
    }

    /** Past 310 frames the wolf's drop is gone, while the level's money chest is still there. */
    @Test
    public void aDropGoesAfterItsTimeWhileTheLevelChestStays() throws Exception {
        int drop = killTheWolfForItsDrop();
        GameFont[] ground = (GameFont[]) host.object("chests");
        int end = ground[drop].dropTime + 320;
        for (int n = 0; n < 400 && (host.get("gameTick") < end || host.get("gameTick") < 320); n++) {
            Thread.sleep(50);
        }
        assertEquals(0, ground[drop].active);
        assertEquals(1, ground[0].active);
        int money = stat(11);
        host.walk(LEFT, host.get("gridX") - 7);
        host.walk(UP, 1);
        host.await("chestIndex", 0);
        host.press(OK);
        host.await("bannerState", 2);
        assertEquals(money + 100, stat(11));
    }

    @Test
    public void killingTheSpiderRaisesTheLevelWithStatPoints() throws Exception {
        toClearing();
        host.walk(RIGHT, 5);
        host.walk(DOWN, 7);
        host.walk(RIGHT, 4);
        attackUntilDead(1);
        for (int n = 0; n < 20 && stat(0) == 1; n++) {
            Thread.sleep(50);
        }
        assertEquals(2, stat(0));
        assertEquals(2, stat(1));
        assertEquals(16, host.get("expToNextLevel"));
        assertEquals(4, host.get("statPoints"));
        assertEquals(host.get("maxHp"), stat(2));
    }

    @Test
    public void theMoneyChestOpensOnceAndTheItemOnTheGroundIsTaken() throws Exception {
        toClearing();
        host.walk(RIGHT, 6);
        host.walk(UP, 1);
        host.await("chestIndex", 0);
        host.press(OK);
        host.await("bannerState", 2);
        assertEquals(300, stat(11));
        assertEquals(1, ((int[]) host.object("dataTable"))[10]);
        host.press(OK);
        Thread.sleep(300);
        assertEquals(300, stat(11));
        // (that OK was an attack, a step up) back to the village and in again: the money chest
        // stays open, the item is still there
        host.walk(DOWN, 1);
        host.walk(LEFT, 8);
        GameFont[] chests = throughTheVillageBackToTheClearing();
        assertEquals(1, chests[0].active);
        assertEquals(9, chests[0].tileX);
        assertEquals(0, chests[1].active);
        host.walk(RIGHT, 8);
        host.walk(UP, 2);
        host.await("chestIndex", 0);
        host.press(OK);
        host.await("bannerState", 2);
        int[][] bag = (int[][]) host.object("itemTable");
        int row = 0;
        while (row < bag.length && !(bag[row][0] == 33 && bag[row][1] == 1)) {
            row++;
        }
        assertTrue(row < bag.length);
    }

    @Test
    public void standingStillTheWolfKillsThePlayerAndTheGameGoesBackToTheStartScreen() throws Exception {
        toClearing();
        host.walk(RIGHT, 9);
        int x = unit(0).pixelX;
        for (int n = 0; n < 300 && host.get("screenId") == 23; n++) {
            Thread.sleep(50);
        }
        assertTrue(unit(0).pixelX < x);
        assertEquals(38, host.get("screenId"));
        assertEquals(0, stat(2));
        // The text's hold of 20 ticks goes on across the wrap of the tick counter.
        for (int n = 0; n < 5000 && host.get("scriptStep") != 1; n++) {
            Thread.sleep(1);
        }
        host.set("uiTick", 9985);
        host.await("scriptStep", 2);
        assertTrue(host.get("comboStart") >= 9985);
        for (int n = 0; n < 400 && !(host.get("uiTick") >= 2 && host.get("uiTick") < 100); n++) {
            Thread.sleep(2);
        }
        int step = host.get("scriptStep");
        assertTrue(host.get("uiTick") + 9999 - host.get("comboStart") < 20);
        assertEquals(2, step);
        for (int n = 0; n < 200 && host.get("screenId") == 38; n++) {
            Thread.sleep(50);
        }
        assertEquals(5, host.get("screenId"));
        host.await("nextScreen", 0);
        // the cursor is on Continue; without a save it starts the default new game (code 11)
        host.press(OK);
        host.await("currentMap", 119);
    }

    /** A full stack refuses the 回复药 on the ground: it is not marked taken and is there again later. */
    @Test
    public void aRefusedItemStaysForALaterVisit() throws Exception {
        toClearing();
        int[][] bag = (int[][]) host.object("itemTable");
        int row = 0;
        while (bag[row][1] != 0) {
            row++;
        }
        bag[row][0] = 33;
        bag[row][1] = 1;
        bag[row][4] = 99;
        host.walk(UP, 2);
        host.walk(RIGHT, 8);
        host.await("chestIndex", 1);
        host.press(OK);
        host.await("pickupRequested", 0);
        assertEquals(99, bag[row][4]);
        assertEquals(0, ((int[]) host.object("dataTable"))[11]);
        host.walk(LEFT, 8);
        host.walk(DOWN, 2);
        host.walk(LEFT, 2);
        GameFont[] chests = throughTheVillageBackToTheClearing();
        assertEquals(1, chests[1].active);
        assertEquals(9, chests[1].tileX);
    }
}
