import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts gameMIDlet once per test JVM in MicroEmulator's headless host (record store in memory, system class
 * loader), then drives it the way a player does: key presses on GameCanvas, and the game's own 50 ms frames.
 */
public abstract class GameHarness {
    static final int LSK = -6;
    static final int RSK = -7;
    static final int FIRE = 53;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;

    static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void startGame() {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "gameMIDlet"});
            waitFor("the MIDlet shows GameCanvas", new Condition() {
                public boolean holds() {
                    return gameMIDlet.display != null && gameMIDlet.display.getCurrent() instanceof GameCanvas;
                }
            });
            canvas = GameCanvas.getInstance();
        }
    }

    static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the game run n of its frames (each frame advances GameCanvas.tickCounter), however slow the machine. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int tick = canvas.tickCounter;
            long end = System.currentTimeMillis() + 2000;
            while (canvas.tickCounter == tick && System.currentTimeMillis() < end) {
                sleep(5);
            }
        }
    }

    /** A key press and release, one frame apart, as a player's tap. */
    static void press(int code) {
        canvas.keyPressed(code);
        frames(1);
        canvas.keyReleased(code);
        frames(2);
    }

    /** A field of the game's own objects, private ones included (read, or set where a test stands in for a table). */
    static Field field(Object o, String name) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + o.getClass());
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static void pressTimes(int code, int n) {
        for (int i = 0; i < n; i++) {
            press(code);
        }
    }

    static void waitForScreen(final Screen screen) {
        waitFor(screen.getClass().getName(), new Condition() {
            public boolean holds() {
                return canvas.currentScreen == screen;
            }
        });
        frames(2);
    }

    /** Goes to a screen through GameCanvas.switchScreen, as the game's own menus do, and waits until it is current. */
    static void switchTo(Screen screen, Vector init) {
        canvas.switchScreen(screen, init);
        waitForScreen(screen);
    }

    /** Starts a campaign battle with the arguments LevelChooser passes, and waits for its play state. */
    static BattleScreen startBattle(int world, int level) {
        Vector args = new Vector();
        args.addElement(new Boolean(true));
        args.addElement(new Integer(world));
        args.addElement(new Integer(level));
        final BattleScreen battle = BattleScreen.getInstance();
        switchTo(battle, args);
        return battle;
    }

    /** Paints the current screen into an off-screen image, as the device does each frame. */
    static Image paintFrame() {
        Image img = Image.createImage(320, 240);
        Graphics g = img.getGraphics();
        synchronized (canvas) {
            canvas.paint(g);
        }
        return img;
    }
}
