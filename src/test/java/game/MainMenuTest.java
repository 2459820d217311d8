/*
 * Drives the main menu (screen 4) with key presses through GameHost and reads canvas state by
 * field name. Each test opens a fresh menu and picks a row by pressing down from row 0, and the
 * After method stops the host. Music is checked through the SoundPlayer object and, by reflection,
 * its static currentPlayer, with polling because soundId changes before the player starts.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The jobs of the main menu (screen 4), driven by keys as a user presses them. */
public class MainMenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private GameHost host;

    private void openMenu() throws Exception {
        host = GameHost.openMenu();
    }

    /**
     * Relies on the menu opening at row 0, and checks the row before OK so that a lost press fails
     * here instead of opening the wrong screen.
     */
    private void choose(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            host.press(DOWN);
        }
        assertEquals(row, host.get("mainMenuRow"));
        host.press(OK);
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    @Test
    public void settingsAreSavedOnLeavingAndRestoredByTheNextStart() throws Exception {
        openMenu();
        choose(3);
        host.await("screenId", 9);
        // One RIGHT on the first settings row leaves the volume at 0.
        host.press(RIGHT);
        assertEquals(0, ((SoundPlayer) host.object("sound")).volume);
        // A DOWN then two RIGHT presses set gameSpeed to 9.
        host.press(DOWN);
        host.press(RIGHT);
        host.press(RIGHT);
        assertEquals(9, host.get("gameSpeed"));
        host.press(RIGHT_SOFT);
        assertEquals(4, host.get("screenId"));
        assertEquals(0, host.get("frameDelay"));

        GameScreen first = host.screen;
        // start() builds a fresh screen on the same host, so matching values below can only come
        // from the stored settings.
        host.start();
        assertNotSame(first, host.screen);
        assertEquals(9, host.get("gameSpeed"));
        assertEquals(0, ((SoundPlayer) host.object("sound")).volume);
        assertEquals(0, host.get("frameDelay"));
    }

    @Test
    public void helpPagesTheThreeTextsAndReturnsToTheHelpMenu() throws Exception {
        openMenu();
        choose(2);
        host.await("screenId", 6);
        String[] first = { "移动: 方向键或2,4,6,8", "黑暗笼罩大陆，", "和村民对话接受任务，" };
        int[] pages = { 2, 2, 1 };
        // Each pass opens one help text on screen 10, checks its first line and page count, pages
        // to the end and back, returns to screen 6 and moves down to the next text.
        for (int text = 0; text < 3; text++) {
            host.press(OK);
            assertEquals(10, host.get("screenId"));
            assertEquals(first[text], ((String[]) host.object("messages"))[0]);
            assertEquals(pages[text], host.get("lineCount"));
            host.press(RIGHT);
            // RIGHT goes to the last page: offset 1 for a two-page text, 0 for a one-page text.
            assertEquals(pages[text] - 1, host.get("scrollOffset"));
            host.press(LEFT);
            assertEquals(0, host.get("scrollOffset"));
            host.press(RIGHT_SOFT);
            assertEquals(6, host.get("screenId"));
            host.press(DOWN);
        }
    }

    @Test
    public void aboutOpensAndReturns() throws Exception {
        openMenu();
        choose(4);
        assertEquals(7, host.get("screenId"));
        host.press(RIGHT_SOFT);
        assertEquals(4, host.get("screenId"));
    }

    @Test
    public void moreGamesHandsTheWebsiteToTheHostAndExits() throws Exception {
        openMenu();
        choose(1);
        assertEquals("http://games.example/go/more", host.requests.get(0));
        // MicroEmulator holding no context for the MIDlet shows it was destroyed after the
        // request.
        assertEquals(null, org.microemu.MIDletBridge.getMIDletContext(host.midlet));
    }

    @Test
    public void exitPromptCancelsOrShowsTheClosingImageThenExits() throws Exception {
        openMenu();
        choose(5);
        assertEquals(1, host.get("quitPrompt"));
        // LEFT_SOFT cancels the prompt; OK reopens it and RIGHT_SOFT confirms, which shows the
        // closing image.
        host.press(LEFT_SOFT);
        assertEquals(0, host.get("quitPrompt"));
        host.press(OK);
        host.press(RIGHT_SOFT);
        assertEquals(1, host.get("quitConfirmed"));
        host.press(LEFT_SOFT);
        // From the closing image, LEFT_SOFT makes the same platform request as the more-games row.
        assertEquals("http://games.example/go/more", host.requests.get(0));
    }

    @Test
    public void exitFromTheClosingImageDestroysTheMidlet() throws Exception {
        openMenu();
        choose(5);
        host.press(RIGHT_SOFT);
        host.press(RIGHT_SOFT);
        assertEquals(0, host.requests.size());
        assertEquals(null, org.microemu.MIDletBridge.getMIDletContext(host.midlet));
    }

    @Test
    public void hidingPausesTheGameAndTheRightSoftKeyResumesTheMusic() throws Exception {
        openMenu();
        SoundPlayer sound = (SoundPlayer) host.object("sound");
        // Sound on, whatever the settings test stored; the menu then starts the title music.
        sound.volume = 3;
        // Polls up to 100 times 20 ms for the title music's sound id.
        for (int i = 0; i < 100 && sound.soundId != 30; i++) {
            Thread.sleep(20);
        }
        assertEquals(30, sound.soundId);
        assertEquals(Player.STARTED, startedMusic());
        Display display = Display.getDisplay(host.midlet);
        // Showing another displayable hides the canvas, which must raise the pause prompt and
        // remember the sound that was playing.
        display.setCurrent(new Form(""));
        host.await("pausePrompt", 1);
        assertEquals(30, host.get("pausedSoundId"));
        assertEquals(false, Player.STARTED == music().getState());
        display.setCurrent(host.screen);
        host.press(OK);
        // OK alone leaves the pause prompt up; RIGHT_SOFT then resumes the same sound, looping.
        assertEquals(1, host.get("pausePrompt"));
        host.press(RIGHT_SOFT);
        assertEquals(0, host.get("pausePrompt"));
        assertEquals(30, sound.soundId);
        assertEquals(true, sound.loop);
        assertEquals(Player.STARTED, startedMusic());
    }

    // playSound sets soundId before it closes the old player and starts the new one.
    private static int startedMusic() throws Exception {
        // Waits up to 2 seconds for a player in the STARTED state; 0 means no player was ever
        // made.
        for (int i = 0; i < 100 && (music() == null || music().getState() != Player.STARTED); i++) {
            Thread.sleep(20);
        }
        return music() == null ? 0 : music().getState();
    }

    private static Player music() throws Exception {
        Field f = SoundPlayer.class.getDeclaredField("currentPlayer");
        f.setAccessible(true);
        return (Player) f.get(null);
    }
}
