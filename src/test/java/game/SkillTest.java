package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Skills menu (screen 17), quick slots and casting with 1, 3, 7, 9, 0 on the field. */
public class SkillTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, MENU = -7, KEY1 = 49, KEY3 = 51, KEY7 = 55;
    private GameHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** Character select, then the scroll south of the start: 火之精灵 with skills 4 and 5. */
    private int[] startWithScroll(int hero) throws Exception {
        host = GameHost.newGameInVillage(hero);
        return takeScroll();
    }

    private int[] takeScroll() throws Exception {
        host.walk(DOWN, 1);
        host.press(OK);
        int[] levels = (int[]) host.object("spellLevels");
        awaitEntry(levels, 4, 1);
        return levels;
    }

    /** Waits up to five seconds for an entry of an int array of the canvas to reach a value. */
    private static void awaitEntry(int[] array, int index, int value) throws Exception {
        for (int i = 0; i < 100 && array[index] != value; i++) {
            Thread.sleep(50);
        }
        assertEquals(value, array[index]);
    }

    /** Right soft on the field, a tab of screen 13, OK. */
    private void openTab(int tab) throws Exception {
        host.press(MENU);
        host.await("screenId", 13);
        host.await("nextScreen", 0);
        for (int i = 0; i < tab; i++) {
            host.press(RIGHT);
        }
        host.press(OK);
    }

    /** Tab 1 (screen 15), down into the slot strip, the slot, OK (screen 20), the cell, OK; back to the field. */
    private void assignSlot(int slot, int cell) throws Exception {
        openTab(1);
        host.await("screenId", 15);
        host.press(DOWN);
        host.press(DOWN);
        for (int i = 0; i < slot; i++) {
            host.press(RIGHT);
        }
        host.press(OK);
        host.await("screenId", 20);
        for (int i = 0; i < cell; i++) {
            host.press(RIGHT);
        }
        host.press(OK);
        host.press(MENU);
        host.press(MENU);
        host.await("screenId", 23);
    }

    /** From the scroll at (11, 11) east into the clearing MD125, then east along row 4 to face the 林狼. */
    private Unit toTheMonster() throws Exception {
        host.walk(UP, 1);
        host.walk(RIGHT, 1);
        host.walk(UP, 6);
        host.walk(RIGHT, 2);
        host.arrive(125);
        host.walk(RIGHT, 9); // until the wolf coming along row 4 stops him
        Unit wolf = ((Unit[]) host.object("units"))[0];
        for (int i = 0; i < 60 && wolf.pixelX != host.get("targetX") + 20; i++) {
            Thread.sleep(50); // it walks up to the next tile
        }
        return wolf;
    }

    @Test
    public void skillsAreLearnedFromTheScrollAndUpgradedWithAPoint() throws Exception {
        int[] levels = startWithScroll(0);
        assertEquals(1, levels[5]);
        // the experience box east of the scroll: level 3 gives one skill point
        host.walk(RIGHT, 1);
        host.press(OK);
        host.await("skillPoints", 1);
        openTab(3);
        host.await("screenId", 17);
        host.press(DOWN);
        host.press(OK);
        assertEquals(2, host.get("spawnCount"));
        host.press(OK); // skill 0 is not learned: refused
        assertEquals(0, levels[0]);
        for (int i = 0; i < 4; i++) {
            host.press(DOWN);
        }
        host.press(OK);
        assertEquals(2, levels[4]);
        assertEquals(0, host.get("skillPoints"));
        host.press(OK); // no point left: refused
        assertEquals(2, levels[4]);
    }

    @Test
    public void theHerbSlotHealsCountsDownAndALearnedSkillTakesTheFreedSlot() throws Exception {
        host = GameHost.newGameInVillage(0);
        int[][] slots = (int[][]) host.object("slotData");
        int[] herb = ((int[][]) host.object("itemTable"))[slots[0][1]];
        int[] stats = (int[]) host.object("playerStats");
        assertEquals(1, slots[0][0]);
        assertEquals(3, herb[4]);
        openTab(1); // leaving the equipment tab counts the cloth's HP into the maximum
        host.await("screenId", 15);
        host.press(MENU);
        host.press(MENU);
        host.await("screenId", 23);
        int hp = stats[2];
        assertTrue(hp < host.get("maxHp"));
        host.press(KEY1);
        awaitEntry(herb, 4, 2);
        assertTrue(stats[2] > hp);
        host.press(KEY1);
        host.press(KEY1);
        awaitEntry(slots[0], 0, 0); // used up: the slot is emptied
        takeScroll();
        assignSlot(0, 0);
        assertEquals(7, slots[0][0]);
        assertEquals(4, slots[0][1]);
    }

    @Test
    public void anInstantSkillOnKey7SpendsMpAndHurtsTheMonster() throws Exception {
        startWithScroll(1); // 夜彤
        assignSlot(2, 1);
        int[][] slots = (int[][]) host.object("slotData");
        assertEquals(5, slots[2][1]);
        Unit monster = toTheMonster();
        int[] stats = (int[]) host.object("playerStats");
        int mp = stats[3], hp = monster.hp;
        host.press(KEY7);
        awaitEntry(slots[2], 2, 0); // the cast ends and the slot cools down
        assertEquals(mp - 10, stats[3]);
        assertTrue(monster.hp < hp);
    }

    @Test
    public void aChargedSkillCastsOnlyWhenKey3IsHeld() throws Exception {
        startWithScroll(0);
        assignSlot(1, 0);
        Unit monster = toTheMonster();
        int[] stats = (int[]) host.object("playerStats");
        int mp = stats[3], hp = monster.hp;
        host.press(KEY3); // released at once: no cast
        Thread.sleep(300);
        assertEquals(mp, stats[3]);
        assertEquals(hp, monster.hp);
        host.hold(KEY3, 600);
        assertEquals(mp - 10, stats[3]);
        int[][] slots = (int[][]) host.object("slotData");
        awaitEntry(slots[1], 2, 0);
        assertTrue(monster.hp < hp);
    }
}
