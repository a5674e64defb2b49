/*
 * Walks the game from its first screen through the menus and checks the rules the start path rests
 * on, by pressing keys and reading private fields. The tests run in name order, each from the
 * screen the last one left: a1 needs the splash's sound prompt, which only shows at start, and
 * leaves the level chooser open, and b2 goes on from there and ends on the main menu. c3 checks
 * the screen transition with a recording screen, and d4 calls the medal and save code directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules and branches the start path rests on: sound off, the story's skip and the transition that lets
 * talk 31 survive it, help/about scrolling, the transition order and dropped keys, medals and the best medal.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest extends GameHarness {

    /**
     * A missing player, or one in any state but STARTED, counts as silent.
     */
    private static boolean playing(MidiPlayer music) {
        Player p = (Player) get(music, "player");
        return p != null && p.getState() == Player.STARTED;
    }

    @Test
    public void a1SoundOffThenStorySkipLeavesTalk31Playable() {
        final SplashScene splash = SplashScene.getInstance();
        waitFor("the sound prompt", new Condition() {
            public boolean holds() {
                // Stage 1 is the sound prompt; RSK there turns sound off.
                return getInt(splash, "stage") == 1;
            }
        });
        MidiPlayer jingle = (MidiPlayer) get(splash, "music");
        press(RSK);
        assertFalse("RSK: sound off", canvas.soundOn);
        assertFalse("no jingle", playing(jingle));
        waitForScreen(MainMenuScreen.getInstance());
        press(LSK);
        waitForScreen(ChooseLevelScreen.getInstance());
        // The chooser opens on page 0, and RSK skips the story.
        assertEquals(0, getInt(get(ChooseLevelScreen.getInstance(), "levelWindow"), "page"));
        press(RSK);
        LevelChooser chooser = LevelChooser.getInstance();
        waitForScreen(chooser);
        assertFalse("sound off: the chooser is silent", playing(chooser.music));
        HelpScreen help = HelpScreen.getInstance();
        assertEquals("RSK skips to the chooser's talk", 2, chooser.state);
        assertEquals(31, help.talkId);
        // The lines are set, so the story's release ran first and talk 31 survived it.
        assertNotNull("the story's release ran before the chooser loaded talk 31", get(help, "lines"));
        // FIRE advances the talk, 20 presses bound the loop, and the chooser returns to state 0
        // once it ends.
        for (int i = 0; i < 20 && !help.isFinished(); i++) {
            press(FIRE);
        }
        assertTrue(help.isFinished());
        assertEquals(0, chooser.state);
    }

    /** Scrolls the open help or about page of m (fields prefix + Scroll, ScrollMin, ScrollStep, TextHeight, Index). */
    private static void checkScrolling(MenuScreen m, String prefix) {
        int min = getInt(m, prefix + "ScrollMin");
        int step = getInt(m, prefix + "ScrollStep");
        // Visible text ends 16 pixels above the screen's bottom, and scrolling down lowers the
        // scroll value.
        int bottom = GameConstants.screenHeight - 16;
        assertEquals("the page opens at the top", min, getInt(m, prefix + "Scroll"));
        assertTrue("the long page was measured on entry", min + getInt(m, prefix + "TextHeight") > bottom);
        press(DOWN);
        assertEquals("DOWN scrolls one step", min - step, getInt(m, prefix + "Scroll"));
        paintFrame();
        for (int i = 0; i < 30; i++) {
            press(DOWN);
        }
        int end = getInt(m, prefix + "Scroll");
        int height = getInt(m, prefix + "TextHeight");
        // Scrolling stops at the first step where the end shows: with min 40, step 20, height 500
        // and bottom 224, 16 steps give -280, and -280 + 500 = 220 fits, while -260 + 500 = 240
        // would not.
        assertTrue("it stops once the end shows", end + height <= bottom && end + step + height > bottom);
        for (int i = 0; i < 30; i++) {
            press(UP);
        }
        assertEquals("UP goes back to the top, not past it", min, getInt(m, prefix + "Scroll"));
        // Scrolling before RIGHT checks that a page change resets the scroll.
        press(DOWN);
        press(RIGHT);
        assertEquals(1, getInt(m, prefix + "Index"));
        assertEquals("a new page starts at the top", min, getInt(m, prefix + "Scroll"));
        press(LEFT);
        assertEquals(0, getInt(m, prefix + "Index"));
        press(DOWN);
        press(RSK);
        assertEquals(0, m.state);
    }

    @Test
    public void b2HelpAndAboutPagesScrollByWholeStepsWithinTheText() {
        StringBuffer text = new StringBuffer();
        // 600 copies of one wide character make the first page much taller than the screen; page 2
        // is short.
        for (int i = 0; i < 600; i++) {
            text.append('\u957f');
        }
        String[][] pages = new String[][] {{"1", text.toString()}, {"2", "2"}};
        MenuScreen sys = SystemMenu.getInstance();
        set(sys, "helpLines", pages);
        // From the chooser, RSK opens the system menu, and DOWN and LSK open help, state 2.
        press(RSK);
        press(DOWN);
        press(LSK);
        assertEquals(2, sys.state);
        checkScrolling(sys, "help");
        press(LSK);
        // Reopening help starts at the top of page 1 with its height measured again, so DOWN
        // scrolls at once.
        assertEquals("help opens again at the top of page 1", 0, getInt(sys, "helpIndex"));
        assertEquals(getInt(sys, "helpScrollMin"), getInt(sys, "helpScroll"));
        press(DOWN);
        assertTrue("and scrolls at once", getInt(sys, "helpScroll") < getInt(sys, "helpScrollMin"));
        press(RSK);

        // This path leads to the main menu, where about is state 4 of its inner menu.
        pressTimes(DOWN, 2);
        press(LSK);
        press(FIRE);
        waitForScreen(MainMenuScreen.getInstance());
        MenuScreen menu = (MenuScreen) get(MainMenuScreen.getInstance(), "menu");
        set(menu, "aboutLines", pages);
        pressTimes(DOWN, 2);
        press(LSK);
        assertEquals(4, menu.state);
        checkScrolling(menu, "about");
    }

    /** A screen that writes down what the transition does to it. */
    static class Recorder extends Screen {
        /**
         * Each hook appends a word, with the frame count for load and unload, so the transition's
         * order and frames can be read back.
         */
        StringBuffer log = new StringBuffer();

        public void load(Vector args) {
            log.append("load@" + canvas.tickCounter + " ");
        }

        public void unload() {
            log.append("unload@" + canvas.tickCounter + " ");
        }

        public void start() {
            // Logs whether the canvas already shows this screen when start runs.
            log.append(canvas.currentScreen == this ? "start " : "start-before-current ");
        }

        public void handleInput(InputState input) {
            if (input.isPressed(2)) {
                log.append("fire ");
            }
        }

        public void paint(Graphics g) {
        }
    }

    @Test
    public void c3TransitionUnloadsThenLoadsOnALaterFrameAndDropsKeysPressedMeanwhile() {
        final Recorder screen = new Recorder();
        switchTo(screen, null);
        screen.log.setLength(0);
        // Switching to the same screen again still runs unload, load and start; FIRE is pressed
        // right after the call.
        canvas.switchScreen(screen, null);
        canvas.keyPressed(FIRE);
        // switchScreen only schedules the change, so nothing is logged during the call.
        assertEquals("nothing happens inside switchScreen", "", screen.log.toString());
        waitFor("the screen starts again", new Condition() {
            public boolean holds() {
                return screen.log.toString().indexOf("start") >= 0;
            }
        });
        frames(3);
        canvas.keyReleased(FIRE);
        String[] log = screen.log.toString().trim().split(" ");
        // Exactly three entries and no fire: the key pressed during the change was dropped.
        assertEquals(screen.log.toString(), 3, log.length);
        assertTrue(log[0].startsWith("unload@"));
        assertTrue(log[1].startsWith("load@"));
        // The ticks after unload@ and load@ differ, so the two ran on different frames.
        assertFalse("unload and load in different frames", log[0].substring(7).equals(log[1].substring(5)));
        // start, not start-before-current, means the screen was made current before it started.
        assertEquals("start", log[2]);

        InputState input = new InputState();
        input.record(2, 1);
        assertTrue(input.isPressed(2));
        // isPressed only reads the key; clear is what resets it.
        assertTrue("reading a key does not consume it", input.isPressed(2));
        input.clear();
        assertFalse(input.isPressed(2));
        switchTo(MainMenuScreen.getInstance(), null);
    }

    @Test
    public void d4MedalsByDaysAndTheBestMedalIsKept() {
        // A day is 12 half seconds; for episode 0, level 0, under 8 days earns 3, under 15 days
        // earns 2, 15 or more earns 1, and 999 days earns none.
        assertEquals(3, canvas.getMedal(0, 0, 8 * 12 - 1));
        assertEquals(2, canvas.getMedal(0, 0, 8 * 12));
        assertEquals(2, canvas.getMedal(0, 0, 15 * 12 - 1));
        assertEquals(1, canvas.getMedal(0, 0, 15 * 12));
        assertEquals(0, canvas.getMedal(0, 0, 999 * 12));

        BattleScreen battle = BattleScreen.getInstance();
        battle.episode = 0;
        battle.level = 1;
        battle.money = 250;
        int[] days = {999, 10, 20, 0, 999};
        // The best medal is kept: 999 days gives 0, 10 gives 2, 20 leaves it at 2, 0 gives 3, and
        // a later 999 leaves it at 3.
        int[] best = {0, 2, 2, 3, 3};
        for (int i = 0; i < days.length; i++) {
            battle.halfSecondCount = days[i] * 12;
            canvas.recordResult();
            assertEquals("after " + days[i] + " days", best[i], canvas.bestScores[0][1]);
        }
        // recordResult stores the money in currentSlot and moves currentLevel on to the next
        // level, 2.
        assertEquals("the money is carried", 250, canvas.currentSlot);
        assertEquals("the next level", 2, canvas.currentLevel);
        canvas.bestScores[0][1] = 0;
        canvas.currentSlot = 0;
        // The fields are cleared before loading, so the medal and money must come back from the
        // save.
        canvas.loadGame();
        assertEquals("recordResult saved it", 3, canvas.bestScores[0][1]);
        assertEquals(250, canvas.currentSlot);
    }
}
