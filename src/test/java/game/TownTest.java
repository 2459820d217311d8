package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** Town services of the village (MD101): shop, inn, forge and the paid shop. */
public class TownTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -7;
    private GameHost host;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /** Walks along row 9 or 10 below the NPC at (x, 8), into him (so facing him), talks until screen. */
    private void talkTo(int x, int screen) throws Exception {
        int dx = host.get("gridX") - x;
        host.walk(dx > 0 ? LEFT : RIGHT, Math.abs(dx));
        host.walk(UP, host.get("gridY") - 8);
        for (int i = 0; i < 10 && host.get("screenId") != screen; i++) {
            host.press(OK);
            Thread.sleep(200);
        }
        assertEquals(screen, host.get("screenId"));
    }

    /** How many of item entry id of a type the bag holds (stack count, or rows for types 2-5). */
    private int held(int type, int id) throws Exception {
        int n = 0;
        for (int[] row : (int[][]) host.object("itemTable")) {
            if (row[1] == type && row[0] == id) {
                n += type > 1 && type < 6 ? 1 : row[4];
            }
        }
        return n;
    }

    /** Picks up the chest underfoot (OK; the next frame takes it). */
    private void pickUp() throws Exception {
        host.press(OK);
        host.await("pickupRequested", 0);
    }

    /** A new game; takes the material in the chest at (6, 9), then the chest `left` tiles further west. */
    private void takeTheMaterialAndTheChest(int left) throws Exception {
        host = GameHost.newGameInVillage(0);
        host.walk(LEFT, 5);
        host.walk(UP, 1);
        pickUp();
        host.walk(LEFT, left);
        pickUp();
    }

    private int money() throws Exception {
        return ((int[]) host.object("playerStats"))[11];
    }

    @Test
    public void shopBuysOneAndSeveral() throws Exception {
        host = GameHost.newGameInVillage(0);
        talkTo(3, 26);
        host.press(OK);
        assertEquals(27, host.get("screenId"));
        host.press(RIGHT);
        host.press(RIGHT);
        assertEquals(90, ((int[]) host.object("mapHeader"))[0]);
        host.press(OK);
        assertEquals(30, host.get("screenId"));
        host.press(OK);
        assertEquals(40, host.get("screenId"));
        assertEquals(150, money());
        assertEquals(1, held(6, 90));
        host.press(OK);
        assertEquals(27, host.get("screenId"));
        host.press(RIGHT);
        host.press(OK);
        host.press(RIGHT);
        host.press(RIGHT);
        assertEquals(3, host.get("cursorX"));
        host.press(OK);
        host.press(OK);
        assertEquals(40, host.get("screenId"));
        assertEquals(120, money());
        assertEquals(3, held(1, 51));
    }

    /**
     * Grey (placeholder digit) pixels in the purchase dialog's amount box: x anchor[0] - 2, y
     * menuY + 71 (menuY = height / 2 - 80), 25 x 14. Takes the most over some frames.
     */
    private int amountDigitPixels() throws Exception {
        int x0 = ((int[]) host.object("anchor"))[0] - 2;
        int most = 0;
        for (int n = 0; n < 10; n++) {
            Thread.sleep(50);
            BufferedImage shown = host.shown();
            int y0 = shown.getHeight() / 2 - 80 + 71, count = 0;
            for (int y = y0; y < y0 + 14; y++) {
                for (int x = x0; x < x0 + 25; x++) {
                    count += (shown.getRGB(x, y) & 0xffffff) == 0x808080 ? 1 : 0;
                }
            }
            most = Math.max(most, count);
        }
        return most;
    }

    /** The amount box keeps showing the one chosen (one digit) when OK moves to the buttons. */
    @Test
    public void shopAmountStaysShownOnTheButtonRow() throws Exception {
        host = GameHost.newGameInVillage(0);
        talkTo(3, 26);
        host.press(OK);
        host.press(RIGHT);
        host.press(OK);
        assertEquals(30, host.get("screenId"));
        assertEquals(0, host.get("moveLocked"));
        assertEquals(15, amountDigitPixels());
        host.press(OK);
        assertEquals(1, host.get("moveLocked"));
        assertEquals(15, amountDigitPixels());
    }

    /** Sells the whole stack of three herbs: the right arrow reaches the quantity held. */
    @Test
    public void shopSellsAWholeStackFromTheBag() throws Exception {
        host = GameHost.newGameInVillage(0);
        assertEquals(3, held(1, 0));
        talkTo(3, 26);
        host.press(DOWN);
        host.press(OK);
        assertEquals(28, host.get("screenId"));
        int[][] cells = (int[][]) host.object("cellData");
        for (int k = 0; cells[k][0] != 1; k++) {
            host.press(RIGHT);
        }
        host.press(OK);
        assertEquals(30, host.get("screenId"));
        host.press(RIGHT);
        host.press(RIGHT);
        assertEquals(0, host.get("autoNext"));
        assertEquals(3, host.get("cursorX"));
        host.press(RIGHT);
        assertEquals(1, host.get("autoNext"));
        assertEquals(22, host.get("encounterId"));
        host.press(OK);
        assertEquals(3, host.get("cursorX"));
        host.press(OK);
        host.press(OK);
        assertEquals(40, host.get("screenId"));
        assertEquals(215, money());
        assertEquals(0, held(1, 0));
    }

    @Test
    public void shopRefusesWhatTheMoneyDoesNotCover() throws Exception {
        host = GameHost.newGameInVillage(0);
        talkTo(3, 26);
        host.press(OK);
        assertEquals(3, ((int[]) host.object("mapHeader"))[1]);
        host.press(OK);
        assertEquals(1, host.get("autoNext"));
        assertEquals(9, host.get("encounterId"));
        host.press(OK);
        assertEquals(0, host.get("autoNext"));
        assertEquals(27, host.get("screenId"));
        assertEquals(200, money());
        assertEquals(0, held(3, 51));
    }

    /** The inn of the village (MD101: the code sets a fee only on levels 104, 108, 113, 116). */
    @Test
    public void innRefillsHpAndMp() throws Exception {
        host = GameHost.newGameInVillage(0);
        int[] stats = (int[]) host.object("playerStats");
        stats[2] = 1; // hurt, as after a fight
        stats[3] = 0;
        talkTo(5, 32);
        host.press(OK);
        host.await("dialogType", 1);
        assertEquals(host.get("maxHp"), stats[2]);
        assertEquals(host.get("maxMp"), stats[3]);
        assertEquals(200, money());
        assertEquals(11, host.get("gridX"));
        assertEquals(10, host.get("gridY"));
        host.press(OK);
        assertEquals(23, host.get("screenId"));
    }

    /** Enhance: the first equipment of the bag, one material per level, fee 200. */
    private void enhance() throws Exception {
        talkTo(7, 26);
        host.press(OK);
        assertEquals(33, host.get("screenId"));
        host.press(OK);
        assertEquals(35, host.get("screenId"));
        host.press(OK);
        assertEquals(33, host.get("screenId"));
        host.press(DOWN);
        host.press(OK);
    }

    @Test
    public void forgeRefusesWithoutMaterialThenEnhances() throws Exception {
        host = GameHost.newGameInVillage(0);
        enhance();
        assertEquals(16, host.get("encounterId"));
        assertEquals(33, host.get("screenId"));
        host.press(OK);
        host.press(BACK);
        host.press(BACK);
        assertEquals(23, host.get("screenId"));
        Thread.sleep(500);
        host.walk(DOWN, 1); // walking into the smith left the player 10 pixels into his step
        host.walk(LEFT, 1);
        host.walk(UP, 1);
        pickUp();
        enhance();
        host.await("screenId", 36);
        int row = ((int[][]) host.object("forgeSlots"))[0][2];
        assertEquals(1, ((int[][]) host.object("itemTable"))[row][4]);
        assertEquals(0, held(6, 90));
        assertEquals(0, money());
        host.press(OK);
        assertEquals(26, host.get("screenId"));
    }

    /** The paid shop lists catalog A priced in yuan; this build has no payment, so nothing is bought. */
    @Test
    public void paidShopAnswersUnpaid() throws Exception {
        host = GameHost.newGameInVillage(0);
        int[][] bag = ((int[][]) host.object("itemTable")).clone();
        for (int i = 0; i < bag.length; i++) {
            bag[i] = bag[i].clone();
        }
        talkTo(1, 26);
        host.press(OK);
        assertEquals(39, host.get("screenId"));
        assertEquals(30, host.get("mapOffsetX"));
        host.press(RIGHT);
        assertEquals(1, host.get("col"));
        assertEquals(53, ((int[]) host.object("mapHeader"))[0]);
        assertEquals(50, host.get("mapOffsetX"));
        host.press(OK);
        assertEquals(30, host.get("screenId"));
        assertEquals(3, host.get("cursorX"));
        assertEquals(1, host.get("moveLocked"));
        host.press(OK);
        assertEquals(30, host.get("screenId"));
        assertEquals(0, host.get("autoNext"));
        assertEquals(200, money());
        assertArrayEquals(bag, (int[][]) host.object("itemTable"));
        host.press(BACK);
        assertEquals(39, host.get("screenId"));
        assertEquals(30, host.get("mapOffsetX"));
        host.press(BACK);
        assertEquals(26, host.get("screenId"));
        host.press(BACK);
        assertEquals(23, host.get("screenId"));
    }

    /** Smelt: equipment, a smelting book (/MT24) and the materials it needs; the book's fee. */
    @Test
    public void forgeSmeltsWithABook() throws Exception {
        takeTheMaterialAndTheChest(2);
        assertEquals(51, ((int[][][]) host.object("stackSlots"))[0][0][0]);
        talkTo(7, 26);
        host.press(DOWN);
        host.press(OK);
        host.press(OK);
        host.press(OK);
        assertEquals(1, host.get("dialogType"));
        host.press(OK);
        assertEquals(35, host.get("screenId"));
        host.press(OK);
        assertEquals(100, host.get("fee"));
        host.press(DOWN);
        host.press(OK);
        host.await("screenId", 36);
        int row = ((int[][]) host.object("forgeSlots"))[0][2];
        assertEquals(1, ((int[][]) host.object("itemTable"))[row][5]);
        assertEquals(0, held(6, 90));
        assertEquals(0, ((int[][][]) host.object("stackSlots"))[0][0][0]);
        assertEquals(100, money());
    }

    /** Craft: a recipe (/MT25) and its materials make a new item for the recipe's fee. */
    @Test
    public void forgeCraftsFromARecipe() throws Exception {
        takeTheMaterialAndTheChest(4);
        assertEquals(51, ((int[][][]) host.object("stackSlots"))[1][0][0]);
        talkTo(7, 26);
        host.press(DOWN);
        host.press(DOWN);
        host.press(OK);
        host.press(OK);
        assertEquals(35, host.get("screenId"));
        host.press(OK);
        assertEquals(3, host.get("dialogType"));
        host.press(OK);
        host.await("screenId", 36);
        assertEquals(1, held(3, 51));
        assertEquals(0, held(6, 90));
        assertEquals(0, ((int[][][]) host.object("stackSlots"))[1][0][0]);
        assertEquals(150, money());
    }

    /** Smelting the ring worn in slot 3 raises the worn bonus totals by what the ring gained. */
    @Test
    public void smeltingTheWornRingRaisesTheWornTotals() throws Exception {
        takeTheMaterialAndTheChest(2);
        int[] ring = ((int[][]) host.object("itemTable"))[((int[][]) host.object("equipSlots"))[3][1]];
        int[] stats = (int[]) host.object("playerStats");
        int b8 = ring[8], b9 = ring[9], s4 = stats[4], s5 = stats[5];
        talkTo(7, 26);
        host.press(DOWN);
        host.press(OK);
        host.press(OK);
        host.press(RIGHT);
        host.press(RIGHT);
        host.press(RIGHT);
        host.press(OK);
        assertEquals(1, host.get("dialogType"));
        host.press(OK);
        host.press(OK);
        host.press(DOWN);
        host.press(OK);
        host.await("screenId", 36);
        assertEquals(ring, ((int[][]) host.object("itemTable"))[((int[][]) host.object("forgeSlots"))[0][2]]);
        assertEquals(1, ring[5]);
        org.junit.Assert.assertTrue(ring[8] > b8);
        assertEquals(s4 + ring[8] - b8, stats[4]);
        assertEquals(s5 + ring[9] - b9, stats[5]);
    }
}
