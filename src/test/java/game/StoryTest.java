package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** Issue 9: NPC talk, quests, the quest log, story triggers and the ending. */
public class StoryTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, RSOFT = -7, ONE = 49, POUND = 35;
    private GameHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** host.walk, walked on again when a slow frame made it stop short of a free tile. */
    private void go(int dir, int tiles) throws Exception {
        int x = host.get("gridX") + (dir == LEFT ? -tiles : dir == RIGHT ? tiles : 0);
        int y = host.get("gridY") + (dir == UP ? -tiles : dir == DOWN ? tiles : 0);
        for (int i = 0; i < 3 && (host.get("gridX") != x || host.get("gridY") != y); i++) {
            host.walk(dir, Math.abs(x - host.get("gridX") + y - host.get("gridY")));
        }
    }

    /** From the start at the elder: up the free column 12 to row 4, along it to column x, and up at the NPC there. */
    private void walkToQuestGiver(int x) throws Exception {
        go(RIGHT, 1);
        go(UP, 6);
        go(LEFT, 12 - x);
        host.walk(UP, 1);
    }

    /** A new game, then the 信使's offer (3, 3) accepted with 1 and paged back to the field. */
    private void acceptTheMessengersQuest() throws Exception {
        acceptTheQuestOf(3);
    }

    /** A new game, then the offer of the giver at (x, 3) accepted with 1 and paged back to the field. */
    private void acceptTheQuestOf(int x) throws Exception {
        host = GameHost.newGameInVillage(0);
        walkToQuestGiver(x);
        host.press(OK);
        host.await("screenId", 22);
        host.press(ONE);
        pageToField();
    }

    private int[] quest(int row) throws Exception {
        return ((int[][]) host.object("eventTable"))[row];
    }

    /** Pages a dialogue with OK until the field is back (screen 23, no dialogue, no notice). */
    private void pageToField() throws Exception {
        for (int i = 0; i < 60 && !(host.get("screenId") == 23 && host.get("dialogMode") == 0 && host.get("messageKind") == 0
                && host.get("sceneRunning") == 0); i++) {
            host.press(OK);
            Thread.sleep(150);
        }
        assertEquals(23, host.get("screenId"));
    }

    @Test
    public void talkingToTheElderShowsHisIdleTextAndClosesBackToTheField() throws Exception {
        host = GameHost.newGameInVillage(0);
        host.walk(UP, 1);
        host.press(OK);
        host.await("screenId", 22);
        assertEquals(1, host.get("dialogMode"));
        assertTrue(((String[]) host.object("messages"))[0].endsWith("村里的人都很友善，"));
        host.press(OK);
        host.await("screenId", 23);
        assertEquals(0, host.get("dialogMode"));
    }

    @Test
    public void theHerbalistsFlowerQuestIsAcceptedCarriedAndRewarded() throws Exception {
        host = GameHost.newGameInVillage(0);
        walkToQuestGiver(2);
        host.press(OK);
        host.await("screenId", 22);
        assertEquals(1, host.get("hasReward"));
        host.press(ONE);
        assertEquals(3, quest(1)[2]);
        pageToField();
        assertEquals(0, quest(1)[22]);
        host.walk(DOWN, 0);
        go(RIGHT, 3);
        host.press(OK);
        for (int i = 0; i < 50 && quest(1)[22] == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("at " + host.get("gridX") + "," + host.get("gridY") + " item " + host.get("chestIndex"), 1, quest(1)[22]);
        pageToField();
        int money = ((int[]) host.object("playerStats"))[11];
        go(LEFT, 3);
        host.walk(UP, 1);
        host.press(OK);
        host.await("screenId", 22);
        pageToField();
        assertEquals(0, quest(1)[1]);
        assertEquals(money + 50, ((int[]) host.object("playerStats"))[11]);
        assertEquals(2, ((int[]) host.object("questProgress"))[11]);
    }

    @Test
    public void theMessengersTalkQuestIsFinishedAtTheElderWhoGivesTheReward() throws Exception {
        acceptTheMessengersQuest();
        assertEquals(3, ((Enemy[]) host.object("enemies"))[0].state);
        Enemy giver = ((Enemy[]) host.object("enemies"))[quest(1)[24]];
        host.walk(DOWN, 0);
        go(RIGHT, 9);
        go(DOWN, 5);
        host.walk(LEFT, 1);
        host.press(OK);
        host.await("screenId", 22);
        assertEquals(3, host.get("rewardType"));
        // The giver's quest mark goes with the finished quest, while the reward text is open.
        assertEquals(0, quest(1)[1]);
        assertEquals(0, giver.state);
        assertEquals(0, giver.marker);
        pageToField();
        assertEquals(0, quest(1)[1]);
        assertEquals(2, ((int[]) host.object("questProgress"))[12]);
        assertEquals(0, ((Enemy[]) host.object("enemies"))[0].state);
    }

    /** Opens the quest log: right soft, tab 4, OK (screen 18). */
    private void openQuestLog() throws Exception {
        host.press(RSOFT);
        host.await("screenId", 13);
        host.await("nextScreen", 0);
        for (int i = 0; i < 4; i++) {
            host.press(RIGHT);
        }
        host.press(OK);
        host.await("screenId", 18);
    }

    /** In the quest log, row 1 bears the quest's name; OK opens its detail, which its giver's text starts. */
    private void openTheLoggedQuest(String name, String giver) throws Exception {
        openQuestLog();
        assertEquals(name, ((String[]) host.object("questNames"))[1]);
        host.press(DOWN);
        host.press(OK);
        assertEquals(1, host.get("subState"));
        assertTrue(((String[]) host.object("messages"))[0].startsWith(giver));
    }

    @Test
    public void theQuestLogListsAnAcceptedQuestAndAbandoningItLetsTheGiverOfferItAgain() throws Exception {
        acceptTheMessengersQuest();
        assertEquals(4, quest(1)[2]);
        openTheLoggedQuest("带口信", "信使");
        host.press(OK);
        host.press(POUND);
        assertEquals(2, host.get("subState"));
        host.press(OK);
        assertEquals(0, quest(1)[1]);
        host.press(RSOFT);
        host.press(RSOFT);
        host.await("screenId", 23);
        Thread.sleep(300);
        host.press(OK);
        host.await("screenId", 22);
        assertEquals(1, host.get("hasReward"));
        assertEquals(0, host.get("rewardType"));
    }

    /** The emulator's display a little later, copied. */
    private int[] shot() throws Exception {
        Thread.sleep(300);
        BufferedImage shown = host.shown();
        return shown.getRGB(0, 0, shown.getWidth(), shown.getHeight(), null, 0, shown.getWidth());
    }

    /** Scrolled by one (actionSub 1), screen row 1 is quest row 2: the abandon prompt names that row. */
    @Test
    public void theAbandonPromptNamesTheScrolledQuestRow() throws Exception {
        acceptTheMessengersQuest();
        openQuestLog();
        int[][] quests = (int[][]) host.object("eventTable");
        quests[2] = (int[]) quests[1].clone();
        String[] names = (String[]) host.object("questNames");
        names[2] = names[1];
        names[1] = "";
        host.set("selectedRow", Integer.valueOf(1));
        host.set("actionSub", Integer.valueOf(1));
        host.press(POUND);
        assertEquals(2, host.get("subState"));
        int[] named = shot();
        names[2] = "";
        int[] unnamed = shot();
        int differ = 0;
        for (int i = 0; i < 240 * 280; i++) { // above the soft-key labels, which blink
            differ += named[i] != unnamed[i] ? 1 : 0;
        }
        assertTrue(differ > 0); // only the prompt's title changes with questNames[2]
    }

    /** The guard's quest (text number 1xx) has column 0 raised to 11: its name and description still come from /MT26. */
    @Test
    public void theGuardsMarkedQuestIsNamedAndDescribedFromItsCategorysFile() throws Exception {
        acceptTheQuestOf(4);
        assertEquals(11, quest(1)[0]);
        openTheLoggedQuest("除怪", "卫兵");
    }

    @Test
    public void enteringTheOldWellCornerPlaysTheLevelOneSceneThenThePlayerWalks() throws Exception {
        host = GameHost.newGameInVillage(0);
        go(LEFT, 9);
        host.walk(DOWN, 1);
        host.await("sceneRunning", 1);
        assertEquals(22, host.get("screenId"));
        pageToField();
        assertEquals(2, host.get("level"));
        assertEquals(2, quest(0)[1]);
        assertEquals("林中空地", ((String[]) host.object("questNames"))[1]);
        int x = host.get("gridX");
        host.hold(RIGHT, 300);
        assertTrue(host.get("gridX") > x);
    }

    /** The ending is the level-92 scene; the game is saved at level 92 (set as a save record holds it) and continued. */
    @Test
    public void aGameSavedAtTheLastLevelContinuesIntoTheEndingAndTheCreditsThenTheMainMenu() throws Exception {
        host = GameHost.newGameInVillage(0);
        host.set("level", Integer.valueOf(92));
        host.press(-10);
        host.await("canContinue", 1);
        host.continueSavedGame();
        host.await("currentMap", 124);
        boolean credits = false;
        for (int i = 0; i < 400 && host.get("screenId") != 4; i++) {
            credits |= host.get("dialogMode") == 3;
            if (host.get("dialogMode") == 1) {
                host.press(OK);
            }
            Thread.sleep(100);
        }
        assertTrue(credits);
        host.await("screenId", 4);
        assertEquals(93, host.get("level"));
    }
}
