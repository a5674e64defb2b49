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
