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

    @Test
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
}
