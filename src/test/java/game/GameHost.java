package game;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test host: runs game.main in MicroEmulator without a window, as the README's start command does
 * (system class loader, resizable 240x320 device), with the emulator's in-memory record stores,
 * which outlive a restart of the MIDlet. Keys go in through the display, as the emulator's key
 * handling sends them; platformRequest URLs are recorded.
 */
class GameHost implements EmulatorContext {
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    private final Common emulator = new Common(this);
    final ArrayList requests = new ArrayList();
    main midlet;
    GameScreen screen;

    GameHost() {
        emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "game.main" })), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /** Starts (or starts again) the MIDlet and waits until the canvas is shown. */
    GameHost start() throws Exception {
        if (screen != null) {
            set("thread", null);
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        emulator.initMIDlet(true);
        screen = null;
        for (int i = 0; i < 200 && (screen == null || !screen.isShown()); i++) {
            Thread.sleep(50);
            midlet = (main) MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before && MIDletBridge.getMIDletContext(midlet) != null) {
                screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
            }
        }
        return this;
    }

    /** Starts the game and opens the main menu (screen 4) from the title with OK. */
    static GameHost openMenu() throws Exception {
        return new GameHost().start().toMenu();
    }

    private GameHost toMenu() throws Exception {
        await("nextScreen", 0);
        press(-5);
        await("screenId", 4);
        await("nextScreen", 0);
        return this;
    }

    /** Starts the MIDlet again (the record stores stay) and chooses Start, then Continue. */
    void continueSavedGame() throws Exception {
        start().toMenu();
        press(-5);
        await("screenId", 5);
        press(-5);
    }

    /**
     * Starts a new game through character select (诺雷 with hero 0, 夜彤 with 1) and pages the
     * first scene with OK until the player walks freely in the village (MD101, screen 23).
     */
    static GameHost newGameInVillage(int hero) throws Exception {
        GameHost host = openMenu();
        host.press(-5);
        host.press(-5);
        host.await("screenId", 11);
        host.press(42);
        host.await("selectedRow", 1);
        for (int i = 0; i < hero; i++) {
            host.press(-4);
        }
        host.press(-5);
        host.await("currentMap", 101);
        for (int i = 0; i < 100 && !(host.get("sceneRunning") == 0 && host.get("screenId") == 23); i++) {
            host.press(-5);
            Thread.sleep(250);
        }
        for (int i = 0; i < 5 && host.get("messageKind") != 0; i++) {
            host.press(-5);
        }
        return host;
    }

    /**
     * Ends the canvas loop. After the game has exited, the emulator starts its own launcher MIDlet;
     * that is waited for so the next start does not race with it.
     */
    void stop() throws Exception {
        set("thread", null);
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) == null
                && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Presses and releases a device key code (e.g. -5 fire, -6/-7 soft keys, 42 '*') and waits
     * until the display's event thread has handled both.
     */
    void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        final Object done = new Object();
        synchronized (done) {
            display.getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(5000);
        }
    }

    /** Holds a device key down for a number of milliseconds, then releases it. */
    void hold(int keyCode, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(millis);
        display.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /**
     * Holds a direction key (-1 up, -2 down, -3 left, -4 right) until the player stands centred
     * on the tile that many steps away, or stops (a wall, a person), or leaves the level; then
     * releases it and lets the frame end.
     */
    void walk(int keyCode, int tiles) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        int level = get("currentMap");
        int dx = keyCode == -3 ? -tiles : keyCode == -4 ? tiles : 0, dy = keyCode == -1 ? -tiles : keyCode == -2 ? tiles : 0;
        int x = (get("gridX") + dx) * 20 + 10, y = (get("gridY") + dy + 1) * 20;
        display.keyPressed(keyCode);
        int still = 0;
        for (int i = 0; i < 3000 && get("currentMap") == level && !(get("targetX") == x && get("targetY") == y); i++) {
            int px = get("targetX"), py = get("targetY");
            Thread.sleep(1);
            still = px == get("targetX") && py == get("targetY") ? still + 1 : 0;
            if (still > 200) {
                break;
            }
        }
        display.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Waits until the player has arrived on a level: loaded, faded in, the field again. */
    void arrive(int level) throws Exception {
        for (int i = 0; i < 100 && !(get("currentMap") == level && get("nextScreen") == 0 && get("screenFade") == 0); i++) {
            Thread.sleep(50);
        }
        if (get("screenId") != 23 || get("currentMap") != level) {
            throw new AssertionError("screen " + get("screenId") + " on level " + get("currentMap") + ", expected 23 on " + level);
        }
    }

    int get(String field) throws Exception {
        Object value = field(field).get(screen);
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    Object object(String field) throws Exception {
        return field(field).get(screen);
    }

    void set(String field, Object value) throws Exception {
        field(field).set(screen, value);
    }

    /** Waits up to five seconds for an int field of the canvas to reach a value. */
    void await(String field, int value) throws Exception {
        for (int i = 0; i < 100 && get(field) != value; i++) {
            Thread.sleep(50);
        }
        if (get(field) != value) {
            throw new AssertionError(field + " is " + get(field) + ", expected " + value);
        }
    }

    /** What the emulator's display shows now. */
    BufferedImage shown() {
        return (BufferedImage) ((J2SEMutableImage) displayComponent.getDisplayImage()).getImage();
    }

    private static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        requests.add(url);
        return false;
    }
}
