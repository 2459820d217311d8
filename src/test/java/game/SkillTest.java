package game;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Skills menu (screen 17), quick slots and casting with 1, 3, 7, 9, 0 on the field. */
public class SkillTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, MENU = -7;
    private GameHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** Character select, then the scroll south of the start: 火之精灵 with skills 4 and 5. */
    private int[] startWithScroll() throws Exception {
        host = GameHost.newGameInVillage(0);
        host.walk(DOWN, 1);
        host.press(OK);
        int[] levels = (int[]) host.object("itemCounts");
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

    /** Right soft on the field, tab 3, OK: the skills screen 17. */
    private void openSkills() throws Exception {
        host.press(MENU);
        host.await("screenId", 13);
        for (int i = 0; i < 3; i++) {
            host.press(RIGHT);
        }
        host.press(OK);
        host.await("screenId", 17);
    }

    //@Test
    public void skillsAreLearnedFromTheScrollAndUpgradedWithAPoint() throws Exception {
        int[] levels = startWithScroll();
        assertEquals(1, levels[4]);
        assertEquals(1, levels[5]);
        // the experience box north of (10, 10): level 3 gives one skill point
        host.walk(UP, 1);
        host.walk(LEFT, 1);
        host.walk(UP, 1);
        host.press(OK);
        host.await("animState", 1);
        openSkills();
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
        assertEquals(0, host.get("animState"));
        host.press(OK); // no point left: refused
        assertEquals(2, levels[4]);
    }

    @Test
    public void explore() throws Exception {
        int[] levels = startWithScroll();
        host.press(MENU);
        host.await("screenId", 13);
        host.press(RIGHT);
        host.press(OK);
        System.out.println("screen=" + host.get("screenId"));
        host.press(DOWN);
        host.press(DOWN);
        host.press(RIGHT);
        System.out.println("sub=" + host.get("subState") + " as=" + host.get("actionSub"));
        host.press(OK);
        System.out.println("screen=" + host.get("screenId") + " bag=" + host.get("bagCount"));
        int[][] cells = (int[][]) host.object("cellData");
        System.out.println("cells " + cells[0][0] + "," + cells[0][1] + " " + cells[1][0] + "," + cells[1][1]);
        host.press(OK);
        int[][] slots = (int[][]) host.object("slotData");
        System.out.println("screen=" + host.get("screenId") + " slot1=" + slots[1][0] + "," + slots[1][1] + "," + slots[1][2]);
        host.press(MENU);
        host.press(MENU);
        host.await("screenId", 23);
        host.walk(UP, 1);
        host.walk(RIGHT, 1);
        host.walk(UP, 6);
        host.walk(RIGHT, 2);
        host.await("keyCode", 125);
        Thread.sleep(1000);
        Unit[] units = (Unit[]) host.object("units");
        int[] stats = (int[]) host.object("stats2");
        for (int k = 0; k < 10; k++) {
            System.out.println("me " + host.get("gridX") + "," + host.get("gridY") + " f" + host.get("facing2") + " hp" + stats[2] + " mp" + stats[3] + " bf2=" + host.get("bonusFlag2") + " unit " + units[0].tileX + "," + units[0].tileY + " hp" + units[0].hp + " st" + units[0].state + " act" + units[0].active + " ns=" + host.get("nextState") + " gate=" + slots[1][2]);
            Thread.sleep(300);
        }
        host.walk(RIGHT, 1);
        host.press(MENU);
        host.await("screenId", 13);
        host.press(RIGHT);
        host.press(OK);
        host.press(DOWN);
        host.press(DOWN);
        host.press(RIGHT);
        host.press(RIGHT);
        host.press(OK);
        host.press(OK);
        host.press(MENU);
        host.press(MENU);
        host.await("screenId", 23);
        Thread.sleep(500);
        System.out.println("slot2=" + slots[2][0] + "," + slots[2][1] + "," + slots[2][2]);
        host.press(55);
        for (int k = 0; k < 10; k++) {
            System.out.println("me " + host.get("gridX") + "," + host.get("gridY") + " f" + host.get("facing2") + " hp" + stats[2] + " mp" + stats[3] + " fp=" + host.get("flagFp") + " round=" + host.get("bonusRound") + " phase=" + host.get("phase") + " unit " + units[0].tileX + "," + units[0].tileY + " hp" + units[0].hp + " st" + units[0].state + " act" + units[0].active + " ns=" + host.get("nextState") + " gate=" + slots[2][2]);
            Thread.sleep(200);
        }
    }
}
