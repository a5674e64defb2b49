/*
 * Walks the game's start path as JUnit tests that run in name order, each one continuing from the
 * screens, singletons and canvas fields the previous test left, so running a test alone or
 * reordering them breaks its preconditions. Input goes in through press and pressTimes, frames are
 * drawn with paintFrame, and changes that happen over time are awaited with waitFor and
 * waitForScreen, all inherited from GameHarness. Fields of the screens are read by name through
 * get and getInt. Saved progress is checked by reading the record store directly rather than
 * through the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start path as a player walks it, from the splash to the exit: J1, J2, J3, J4, J5, J6, J7, J19, J20.
 * Each test goes on from the screen the one before left open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartPathTest extends GameHarness {

    /**
     * Reads the "menu" field at each call, so it returns whatever instance MainMenuScreen holds at
     * that moment.
     */
    private static MenuScreen mainMenu() {
        return (MenuScreen) get(MainMenuScreen.getInstance(), "menu");
    }

    @Test
    public void j01StartSplashSoundPromptIntroMainMenu() {
        final SplashScene splash = SplashScene.getInstance();
        assertSame(splash, canvas.currentScreen);
        paintFrame();
        // waitFor keeps polling the condition, so the splash may pass through its earlier stage at
        // its own pace before the prompt appears.
        waitFor("the sound prompt", new Condition() {
            public boolean holds() {
                return getInt(splash, "stage") == 1;
            }
        });
        paintFrame();
        // The jingle is taken before leaving the splash so that its player field can still be
        // checked as released afterwards.
        MidiPlayer jingle = (MidiPlayer) get(splash, "music");
        press(LSK);
        assertTrue("LSK turns sound on", canvas.soundOn);
        assertEquals("the intro plays", 2, getInt(splash, "stage"));
        // Player.STARTED is the MIDP media state of a player that is playing.
        assertEquals("the jingle plays", Player.STARTED, ((Player) get(jingle, "player")).getState());
        paintFrame();
        waitForScreen(MainMenuScreen.getInstance());
        assertNull("splash released its images", get(splash, "splashImages"));
        assertNull("splash stopped its jingle", get(jingle, "player"));
        assertTrue(mainMenu().active);
        paintFrame();
    }

    @Test
    public void j02MainMenuAboutPagesThenNewGameResetsAndOpensStory() {
        MenuScreen menu = mainMenu();
        assertEquals(0, menu.selectedIndex);
        // Selection starts at 0 and UP wraps to 3, the last of four entries; three DOWNs then go 3
        // to 0 to 1 to 2, so About is entry 2.
        press(UP);
        assertEquals("the list wraps", 3, menu.selectedIndex);
        pressTimes(DOWN, 3);
        press(LSK);
        assertEquals("About opens the about pages", 4, menu.state);
        paintFrame();
        int pages = ((String[][]) get(menu, "aboutLines")).length;
        press(RIGHT);
        assertEquals(1, getInt(menu, "aboutIndex"));
        paintFrame();
        // From page 1, two LEFTs go to 0 and then wrap to the last page.
        pressTimes(LEFT, 2);
        assertEquals("paging wraps", pages - 1, getInt(menu, "aboutIndex"));
        press(RSK);
        assertEquals("RSK goes back to the list", 0, menu.state);
        assertSame(MainMenuScreen.getInstance(), canvas.currentScreen);

        // Progress is made nonzero first so that the reset to 0 is visible.
        canvas.coinCount = 5;
        canvas.currentLevel = 4;
        // Two UPs go from entry 2 to 1 to 0, the new-game entry.
        pressTimes(UP, 2);
        press(FIRE);
        assertEquals("New game resets progress", 0, canvas.coinCount);
        assertEquals(0, canvas.currentLevel);
        waitForScreen(ChooseLevelScreen.getInstance());
        assertFalse(menu.active);
        paintFrame();
    }

    @Test
    public void j03StoryTurnsByItselfAndByKeysThenOpensLevelChooserWithTalk31() {
        ChooseLevelScreen story = ChooseLevelScreen.getInstance();
        final StoryPanel panel = (StoryPanel) get(story, "levelWindow");
        int pages = ((String[]) get(panel, "pages")).length;
        // At least 3 pages keeps pages - 3 below non-negative for the DOWN presses further on.
        assertTrue("the first story has 3 pages or more", pages >= 3);
        assertEquals(0, getInt(panel, "page"));
        assertNotNull("the story picture", get(panel, "picture"));
        paintFrame();
        // pageStart is a millisecond time; the second page must start between 4000 and 4999 ms
        // after the first.
        long firstPage = ((Long) get(panel, "pageStart")).longValue();
        waitFor("the page turns by itself", new Condition() {
            public boolean holds() {
                return getInt(panel, "page") == 1;
            }
        });
        long waited = ((Long) get(panel, "pageStart")).longValue() - firstPage;
        assertTrue("after 4 s, not " + waited, waited >= 4000 && waited < 5000);
        paintFrame();
        // FIRE takes page 1 to 2, then pages - 3 DOWNs reach the last page, pages - 1; one more
        // DOWN leaves the story.
        press(FIRE);
        assertEquals("FIRE turns the page", 2, getInt(panel, "page"));
        pressTimes(DOWN, pages - 3);
        assertEquals("DOWN turns the page", pages - 1, getInt(panel, "page"));
        assertSame(story, canvas.currentScreen);
        press(DOWN);
        waitForScreen(LevelChooser.getInstance());
        assertNull("the story is released", get(story, "levelWindow"));
        assertEquals("the chooser plays a dialogue", 2, LevelChooser.getInstance().state);
        // Entering the chooser queues dialogue 31 on the shared HelpScreen.
        assertEquals(31, HelpScreen.getInstance().talkId);
        paintFrame();
    }

    @Test
    public void j04DialogueStepsWrappedLinesThenScriptLinesThenEnds() {
        HelpScreen help = HelpScreen.getInstance();
        int lines = ((String[]) get(help, "lines")).length;
        int perLine = getInt(help, "charsPerLine");
        boolean wrapped = false;
        // Each line must first scroll through its wrapped rows and then advance; even lines scroll
        // with FIRE and advance with DOWN, odd lines the other way, so both keys are checked for
        // both jobs.
        for (int i = 0; i < lines; i++) {
            assertEquals(i, help.currentIndex);
            String[] speaker = ((String[][]) get(help, "speakers"))[((byte[]) get(help, "speakerIds"))[i]];
            // The line's speaker comes from speakerIds, and the text starts with that speaker's
            // name and a fullwidth colon.
            assertTrue("the speaker's name leads the line", help.currentText.startsWith(speaker[0] + "\uff1a"));
            Object portrait = ((Object[]) get(help, "portraits"))[getInt(help, "speakerIndex")];
            // A portrait is expected exactly when the speaker entry has more than two elements.
            assertEquals("a portrait when the speaker has one", speaker.length > 2, portrait != null);
            paintFrame();
            // Rows is the ceiling of length over charsPerLine: 25 characters at 12 per line give
            // (25 + 11) / 12 = 3, so two keys scroll by 2 * lineHeight and the third moves to the
            // next line.
            int steps = (help.currentText.length() + perLine - 1) / perLine;
            wrapped |= steps > 1;
            pressTimes(i % 2 == 0 ? FIRE : DOWN, steps - 1);
            assertEquals("still the same line", i, help.currentIndex);
            assertEquals("scrolled a line per key", (steps - 1) * GameConstants.lineHeight, getInt(help, "targetScroll"));
            assertFalse(help.isFinished());
            press(i % 2 == 0 ? DOWN : FIRE);
        }
        assertTrue("talk 31 has a line that wraps", wrapped);
        assertTrue(help.isFinished());
        assertEquals("the chooser is browsing again", 0, LevelChooser.getInstance().state);
        paintFrame();
    }

    @Test
    public void j05LevelChooserWorldsLevelsUnlockSystemMenuAndBattle() {
        LevelChooser chooser = LevelChooser.getInstance();
        int[][] best = canvas.bestScores;
        assertEquals(0, getInt(chooser, "worldIndex"));
        assertEquals(0, getInt(chooser, "levelIndex"));
        // With no medal on level 1, DOWN does not move; a best score of 2 then lets DOWN reach
        // level 2.
        press(DOWN);
        assertEquals("the second level is locked without a medal", 0, getInt(chooser, "levelIndex"));
        best[0][0] = 2;
        press(DOWN);
        assertEquals("a medal opens the next level", 1, getInt(chooser, "levelIndex"));
        paintFrame();
        // The index stays at 1, so DOWN does not go past it here.
        press(DOWN);
        assertEquals(1, getInt(chooser, "levelIndex"));
        // Changing world clamps the level index to 0.
        press(RIGHT);
        assertEquals(1, getInt(chooser, "worldIndex"));
        assertEquals("clamped to the world's levels", 0, getInt(chooser, "levelIndex"));
        paintFrame();
        pressTimes(RIGHT, 2);
        assertEquals("three worlds", 2, getInt(chooser, "worldIndex"));
        // LEFT does not wrap: from world 2 three LEFTs go to 1, 0 and stay at 0.
        pressTimes(LEFT, 3);
        assertEquals(0, getInt(chooser, "worldIndex"));
        press(DOWN);
        assertEquals(1, getInt(chooser, "levelIndex"));
        paintFrame();

        press(RSK);
        assertEquals("RSK opens the system menu", 3, chooser.state);
        assertTrue(SystemMenu.getInstance().active);
        paintFrame();
        press(RSK);
        assertEquals("RSK closes it", 0, chooser.state);
        // The system menu stays active for a few frames after RSK, so frames are run before
        // checking that it closed.
        frames(10);
        assertFalse(SystemMenu.getInstance().active);

        press(FIRE);
        BattleScreen battle = BattleScreen.getInstance();
        waitForScreen(battle);
        assertTrue(battle.isCampaign);
        assertEquals(0, battle.episode);
        assertEquals("FIRE starts the chosen level", 1, battle.level);
        paintFrame();
        // Clears the medal and re-enters the chooser at level 0 so that later tests start from the
        // first level with the second one locked.
        best[0][0] = 0;
        switchTo(chooser, null);
        press(UP);
        assertEquals(0, getInt(chooser, "levelIndex"));
    }

    /** The three ints the record store "Kindom" holds first: coinCount, currentLevel, currentSlot. */
    private static int[] saved() throws Exception {
        // false means the store is not created, so this throws if nothing was saved yet; record 1
        // is the first record added.
        RecordStore store = RecordStore.openRecordStore("Kindom", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Closing before reading is fine because the bytes are already in the array.
        store.closeRecordStore();
        return new int[] {in.readInt(), in.readInt(), in.readInt()};
    }

    @Test
    public void j06SystemMenuSaveHelpSoundQuit() throws Exception {
        LevelChooser chooser = LevelChooser.getInstance();
        MenuScreen sys = SystemMenu.getInstance();
        // 123 is a marker to find in the saved third int, currentSlot.
        canvas.currentSlot = 123;
        // The system menu opens with Save, entry 0, selected.
        press(RSK);
        assertEquals(0, sys.state);
        assertEquals(0, sys.selectedIndex);
        press(LSK);
        assertEquals("Save shows the saved box", 1, sys.state);
        assertEquals(canvas.systemInfo.get("sys.save"), sys.messageText);
        assertEquals("and saves", 123, saved()[2]);
        paintFrame();
        press(FIRE);
        assertEquals(0, sys.state);

        // One DOWN selects Help, entry 1; two LEFTs from help page 1 wrap to the last page.
        press(DOWN);
        press(LSK);
        assertEquals("Help opens the help pages", 2, sys.state);
        paintFrame();
        press(RIGHT);
        assertEquals(1, getInt(sys, "helpIndex"));
        pressTimes(LEFT, 2);
        assertEquals(((String[][]) get(sys, "helpLines")).length - 1, getInt(sys, "helpIndex"));
        paintFrame();
        press(RSK);
        assertEquals(0, sys.state);
        // The chooser stays in its system-menu state while the system menu shows a sub-page.
        assertEquals(3, chooser.state);

        // Entry 2 is Sound; FIRE turns sound off and drops the chooser's music, RIGHT turns it
        // back on with a new player.
        press(DOWN);
        press(LSK);
        assertEquals("the sound page", 3, sys.state);
        paintFrame();
        assertTrue(canvas.soundOn);
        assertNotNull(get(chooser.music, "player"));
        press(FIRE);
        assertFalse("sound off", canvas.soundOn);
        assertNull("the music stops", chooser.music);
        paintFrame();
        press(RIGHT);
        assertTrue("sound on", canvas.soundOn);
        assertNotNull("the music plays", get(chooser.music, "player"));
        press(RSK);
        assertEquals(0, sys.state);

        // Entry 3 is Quit, which first shows a confirmation box.
        press(DOWN);
        press(LSK);
        assertEquals("Quit asks first", 1, sys.state);
        paintFrame();
        press(RSK);
        assertEquals("RSK cancels", 0, sys.state);
        press(LSK);
        // The slot is changed after the confirmation opens, so finding 456 proves the save happens
        // on quitting.
        canvas.currentSlot = 456;
        press(FIRE);
        waitForScreen(MainMenuScreen.getInstance());
        assertEquals("quitting saves", 456, saved()[2]);
        assertFalse(sys.active);
        assertEquals(0, chooser.state);
        paintFrame();
    }

    @Test
    public void j07SavedMedalsMoneyAndLevelAreBackAfterARestart() {
        LevelChooser chooser = LevelChooser.getInstance();
        // Entry 1 of the main menu continues the saved game into the chooser.
        press(DOWN);
        press(LSK);
        waitForScreen(chooser);
        int[][] best = canvas.bestScores;
        best[0][0] = 3;
        best[0][1] = 1;
        canvas.currentSlot = 777;
        canvas.currentLevel = 2;
        // RSK opens the system menu, LSK saves, FIRE closes the saved box and RSK closes the menu,
        // so the medals, slot and level are saved.
        press(RSK);
        press(LSK);
        press(FIRE);
        press(RSK);

        // All the state is wiped in memory, including defenders and records, so that non-null
        // values and the old numbers after returning to the main menu show they were read back
        // from the store.
        for (int i = 0; i < best.length; i++) {
            for (int j = 0; j < best[i].length; j++) {
                best[i][j] = 0;
            }
        }
        canvas.currentSlot = 0;
        canvas.currentLevel = 0;
        canvas.defenders = null;
        canvas.records = null;
        switchTo(MainMenuScreen.getInstance(), null);
        assertNotNull(canvas.defenders);
        assertNotNull("the saved record count is read back", canvas.records);
        assertEquals(3, best[0][0]);
        assertEquals(1, best[0][1]);
        assertEquals(0, best[0][2]);
        assertEquals(777, canvas.currentSlot);
        assertEquals(2, canvas.currentLevel);

        press(DOWN);
        press(LSK);
        waitForScreen(chooser);
        // Three DOWNs go 0 to 1 to 2 and stop, since level 4 has no medal before it.
        pressTimes(DOWN, 3);
        assertEquals("the medals open levels 2 and 3", 2, getInt(chooser, "levelIndex"));
        paintFrame();
        press(UP);
        press(FIRE);
        BattleScreen battle = BattleScreen.getInstance();
        waitForScreen(battle);
        int money = battle.money;
        switchTo(chooser, null);
        // The battle's money is the carried currentSlot plus the configured money for world 0
        // level 1, here 777 plus that amount.
        assertEquals("the battle gets the carried money", 777 + canvas.systemInfo.getInt("e0.l1.money"), money);
    }

    @Test
    public void j19PauseWhenHiddenStopsMusicAndFireResumes() {
        LevelChooser chooser = LevelChooser.getInstance();
        assertTrue(canvas.soundOn);
        assertNotNull(chooser.music);
        // hideNotify is the MIDP callback run when the canvas is hidden; it pauses the game and
        // stops the music.
        canvas.hideNotify();
        assertTrue(canvas.paused);
        assertNull("the music stops", chooser.music);
        paintFrame();
        int level = getInt(chooser, "levelIndex");
        // While paused, DOWN is swallowed; only FIRE resumes and restarts the music.
        press(DOWN);
        assertTrue(canvas.paused);
        assertEquals("keys do not reach the screen", level, getInt(chooser, "levelIndex"));
        press(FIRE);
        assertFalse(canvas.paused);
        assertNotNull("the music plays again", get(chooser.music, "player"));
        paintFrame();

        // RSK, two DOWNs to Sound, LSK, FIRE to turn sound off, then RSK twice to close the sound
        // page and the menu.
        press(RSK);
        pressTimes(DOWN, 2);
        press(LSK);
        press(FIRE);
        press(RSK);
        press(RSK);
        assertFalse(canvas.soundOn);
        canvas.hideNotify();
        press(FIRE);
        assertFalse(canvas.paused);
        assertNull("sound off: no music after the pause", chooser.music);
    }

    @Test
    public void j20ExitEndsTheProgram() {
        // Opens the system menu, goes down to Quit and confirms it with LSK and FIRE, returning to
        // the main menu.
        press(RSK);
        pressTimes(DOWN, 3);
        press(LSK);
        press(FIRE);
        waitForScreen(MainMenuScreen.getInstance());
        // UP from entry 0 wraps to entry 3, the exit entry.
        press(UP);
        assertEquals(3, mainMenu().selectedIndex);
        // The loop thread is kept here because canvas.thread is cleared when the game ends.
        final Thread loop = canvas.thread;
        // Checking the MIDlet is current first shows that the later change to another MIDlet was
        // caused by the exit.
        assertSame(gameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
        press(LSK);
        waitFor("the game loop ends", new Condition() {
            public boolean holds() {
                return !loop.isAlive();
            }
        });
        assertTrue(gameMIDlet.quitRequested);
        assertNull(canvas.thread);
        waitFor("the MIDlet is destroyed and the host shows its launcher", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != gameMIDlet.instance;
            }
        });
    }
}
