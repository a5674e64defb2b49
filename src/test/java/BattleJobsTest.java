/*
 * Plays whole battle features end to end by pressing keys, running frames and moving the battle
 * clock, then checks the game's public and private fields. BattleHarness boots once to the main
 * menu and shares one BattleScreen b across all tests. Tests run in name order, so a later test
 * can reuse the battle an earlier one left in play. Each change to game fields goes through
 * locked, so the game thread is never mid-frame.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The battle jobs J8-J18, each played through the game's keys and frames from a battle started as LevelChooser does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest extends BattleHarness {
    @Test
    public void j08BattleStartShowsMapAndCursorScrollsView() {
        // startBattle leaves the battle in state 0 and paused, which is its opening animation;
        // play then presses through to state 1.
        startBattle(1, 0);
        assertEquals("the battle-start animation plays", 0, b.state);
        assertTrue(b.paused);
        paintFrame();
        play();
        assertFalse(b.paused);
        assertNotNull(b.buildingAtTile(2, 6));
        paintFrame();
        int x0 = b.tileMap.viewX;
        int y0 = b.tileMap.viewY;
        // The cursor starts from the castle at (2,6), so one step right to column 3 must scroll
        // the view right and down over the next frames.
        moveTo(3, 6);
        frames(6);
        assertEquals(3, cursor("X"));
        assertTrue("view scrolls right", b.tileMap.viewX > x0);
        assertTrue("view scrolls down", b.tileMap.viewY > y0);
        press(LEFT);
        assertSame("the cursor selects the castle", b.buildingAtTile(2, 6), b.selectedBuilding);
        paintFrame();
    }

    @Test
    public void j09BuildFarmTakesSixSecondsThenProduces() {
        // With name order, this picks up the battle j08 left in state 1 instead of starting a new
        // one.
        ensure(1, 0);
        int wood = b.woodStock, stone = b.stone, workers = b.workers, food = b.food;
        LevelInfo farm = canvas.defenders[1][0];
        Settlement s = build(1, 2, 1, 0);
        assertNotNull("the farm is placed", s);
        assertEquals(1, b.state);
        assertEquals(0, s.state);
        // upgradeCosts[0] holds the build cost: index 0 is wood, 1 is stone, 2 is workers.
        assertEquals(wood - farm.upgradeCosts[0][0], b.woodStock);
        assertEquals(stone - farm.upgradeCosts[0][1], b.stone);
        assertEquals(workers - farm.upgradeCosts[0][2], b.workers);
        press(FIRE);
        assertEquals(sys("log.building"), lastLog());
        paintFrame();
        // Building takes 6000 ms of battle time: at 5000 the farm is still in state 0, and after
        // 1000 more plus a frame it is in state 1.
        advance(5000);
        assertEquals("still building", 0, s.state);
        advance(1000);
        frames(1);
        assertEquals("built", 1, s.state);
        // Finishing adds the farm's growthTable[0][6] to food and gives back the workers it held.
        assertEquals(food + farm.growthTable[0][6], b.food);
        assertEquals(workers, b.workers);
        paintFrame();
    }

    @Test
    public void j10UpgradeRepairSell() {
        ensure(1, 0);
        // Builds the farm here only when j09 did not leave one, so the test also runs on its own.
        if (b.buildingAtTile(1, 2) == null) {
            build(1, 2, 1, 0);
            advance(6000);
        }
        final Settlement s = b.buildingAtTile(1, 2);
        moveTo(1, 2);
        assertEquals(1, s.state);
        int wood = b.woodStock;
        // FIRE on a finished building opens its menu (state 3); FIRE again takes the first item,
        // the upgrade, which puts the building in state 6 and charges upgradeCosts[1].
        press(FIRE);
        assertEquals("building menu", 3, b.state);
        press(FIRE);
        assertEquals(6, s.state);
        assertEquals(wood - s.info.upgradeCosts[1][0], b.woodStock);
        advance(s.info.upgradeTime);
        frames(1);
        assertEquals(1, s.state);
        assertEquals(1, s.level);
        paintFrame();

        // Health drops to a third under locked, so the game thread does not see a half-made
        // change.
        final int h = s.maxHealth / 3;
        locked(() -> s.health = h);
        int money = b.money;
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertEquals(s.maxHealth, s.health);
        // Repair cost is levelStats[1][2] / 5 scaled by the damage, in integer steps left to
        // right: with 100, a max of 90 and h 30, it is 20 * 60 / 90 = 13.
        assertEquals("repair pays by damage", money - s.info.levelStats[1][2] / 5 * (s.maxHealth - h) / s.maxHealth, b.money);

        money = b.money;
        // The third menu item sells the building: the full levelStats[1][2] comes back, the tile
        // empties and play resumes in state 1.
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals(money + s.info.levelStats[1][2], b.money);
        assertNull(b.buildingAtTile(1, 2));
        assertEquals(1, b.state);
    }

    @Test
    public void j11DayBringsGrowthAndIncome() {
        battle(1, 0);
        build(1, 2, 1, 0);
        Settlement house = build(1, 4, 0, 0);
        advance(6000);
        // A day is 12 half-second ticks; this stops one tick before the next boundary: at count 30
        // it runs 12 - 6 - 1 = 5 ticks, to 35, and the next tick makes 36, day 3.
        halfSeconds(12 - b.halfSecondCount % 12 - 1);
        int day = b.halfSecondCount / 12, money = b.money, wood = b.woodStock, stone = b.stone;
        int population = house.population;
        halfSeconds(1);
        assertEquals(day + 1, b.halfSecondCount / 12);
        assertTrue("the house grows", house.population > population);
        // Each day the income and totals[8] and totals[9] are added to money, wood and stone,
        // which the next three asserts check.
        assertTrue(b.income > 0 && b.totals[8] > 0 && b.totals[9] > 0);
        assertEquals(money + b.income, b.money);
        assertEquals(wood + b.totals[8], b.woodStock);
        assertEquals(stone + b.totals[9], b.stone);
        paintFrame();
    }

    @Test
    public void j12WavesSpawnAtEdgesWalkToBuildingsAndHitThem() {
        battle(1, 0);
        Settlement castle = b.buildingAtTile(2, 6);
        toFirstWave();
        frames(1);
        assertEquals(1, b.enemies.size());
        LevelNode e = (LevelNode) b.enemies.elementAt(0);
        int x = e.position.x, y = e.position.y;
        // Attackers enter from outside the map's pixel area, not from a tile on it.
        assertTrue("spawns beyond a map edge", x < 0 || y < 0 || x > b.tileMap.pixelWidth || y > b.tileMap.pixelHeight);
        int d = distance(e, castle);
        advance(1000);
        advance(1000);
        assertTrue("walks to the castle", distance(e, castle) < d);
        // Gives the attackers up to 30 seconds of battle time to land a first hit on the castle.
        for (int i = 0; castle.health == castle.maxHealth; i++) {
            assertTrue("an attacker hits the castle", i < 30);
            advance(1000);
        }
        assertTrue("the wave spawns on", b.enemies.size() > 1 || e.state >= 4);
        paintFrame();
    }

    @Test
    public void j13TowersShootAttackersWhoSlowDieAndAreRemoved() {
        battle(1, 0);
        final Settlement arrow = build(1, 1, 3, 0);
        build(1, 2, 3, 1);
        advance(6000);
        final LevelNode[] e = new LevelNode[1];
        // Puts an attacker straight into the enemy list at map pixel (0,0), so both towers get a
        // target without waiting for a wave.
        locked(() -> b.enemies.addElement(e[0] = new LevelNode(0, 0, canvas.attackers[0], 0, 100, 20)));
        int speed = e[0].movement.speed;
        boolean flew = false, landed = false;
        Resources slow = null;
        // Runs until the ice tower's slow is found and an arrow unit of the first tower has had a
        // path and then lost it. landed is worked out before flew, so one frame cannot count as
        // both.
        for (int i = 0; slow == null || !landed; i++) {
            assertTrue("the ice tower slows and the arrow flies and lands", i < 60);
            frames(1);
            for (int j = 0; j < b.units.size(); j++) {
                CharacterUnit u = (CharacterUnit) b.units.elementAt(j);
                if (u.owner == arrow) {
                    landed |= flew && u.path == null;
                    flew |= u.path != null;
                }
            }
            if (slow == null && e[0].effects.size() > 0) {
                slow = (Resources) e[0].effects.elementAt(0);
                // The slow halves the attacker's movement speed.
                assertEquals(speed / 2, e[0].movement.speed);
            }
        }
        assertTrue("hit", e[0].health < e[0].maxHealth);
        paintFrame();
        // After 2100 ms more the slow has run out, is marked finished and is gone from the
        // attacker's effects.
        advance(2100);
        assertTrue("the slow expires", slow.finished);
        assertFalse(e[0].effects.contains(slow));
        for (int i = 0; b.enemies.contains(e[0]); i++) {
            assertTrue("the attacker dies and is removed", i < 200);
            frames(1);
        }
        // State 5 is the attacker's final state once it has been taken out of the enemy list.
        assertEquals(5, e[0].state);
    }

    @Test
    public void j14TaskOfferAcceptAndReport() {
        battle(1, 0);
        // Sets the private taskRate to 100 through reflection.
        locked(() -> set(b, "taskRate", Integer.valueOf(100))); // as a level whose taskRate is 100
        // An offer comes within one day, at most 12 half-second ticks.
        for (int i = 0; popups().isEmpty(); i++) {
            assertTrue("a task is offered at the day's end", i < 12);
            halfSeconds(1);
        }
        Task t = (Task) popups().elementAt(0);
        paintFrame();
        // The first LSK opens the task popup (state 14); the second accepts it and charges
        // requestCosts in the order money, wood, stone, workers, gems.
        press(LSK);
        assertEquals(14, b.state);
        paintFrame();
        int[] r = {b.money, b.woodStock, b.stone, b.workers, b.gems};
        press(LSK);
        assertEquals(1, b.state);
        assertTrue(t.active);
        int[] now = {b.money, b.woodStock, b.stone, b.workers, b.gems};
        for (int i = 0; i < 5; i++) {
            assertEquals("pays request " + i, r[i] - t.requestCosts[i], now[i]);
        }
        // The last tick of the task must not be a day's end, when day income would also change
        // money, wood and stone.
        assertTrue((t.activatedTurn + Task.taskTime) % 12 != 0);
        // Stops one tick before activatedTurn + taskTime: with taskTime 20, activation at 40 and
        // count 45, it runs 20 - 1 - 5 = 14 ticks to 59, and tick 60 opens the report.
        halfSeconds(Task.taskTime - 1 - (b.halfSecondCount - t.activatedTurn));
        assertEquals(1, b.state);
        int[] before = {b.money, b.woodStock, b.stone, b.workerCap, b.gemCap};
        halfSeconds(1);
        assertEquals("the report opens", 14, b.state);
        paintFrame();
        int[] after = {b.money, b.woodStock, b.stone, b.workerCap, b.gemCap};
        for (int i = 0; i < 5; i++) {
            // A passed task adds rewards; a failed one only lowers workerCap and gemCap by the
            // workers and gems it asked for.
            int gain = t.passed ? t.rewards[i] : i == 3 ? -t.requestCosts[3] : i == 4 ? -t.requestCosts[4] : 0;
            assertEquals("reward " + i, before[i] + gain, after[i]);
        }
        press(LSK);
        assertEquals(1, b.state);
        assertFalse(popups().contains(t));
    }

    @Test
    public void j15OptionsTradeSoundRestartQuit() {
        battle(1, 0);
        int money = b.money, wood = b.woodStock;
        // RSK opens the options (state 10); its LSK opens the trade grid, where FIRE trades 20
        // money for 10 wood.
        press(RSK);
        assertEquals(10, b.state);
        MenuScreen m = BattleOptionMenu.getInstance();
        press(LSK);
        assertEquals("trade grid", 5, m.state);
        press(FIRE);
        assertEquals(money - 20, b.money);
        assertEquals(wood + 10, b.woodStock);
        assertEquals(sys("log.buySuccess"), lastLog());
        paintFrame();
        // The keys that follow go back to the menu, toggle sound, open the sound page (state 3),
        // toggle it back with LEFT, then choose restart, whose confirm is state 1.
        press(RSK);
        press(DOWN);
        press(DOWN);
        boolean sound = canvas.soundOn;
        press(LSK);
        assertEquals(!sound, canvas.soundOn);
        press(DOWN);
        press(LSK);
        assertEquals("sound page", 3, m.state);
        press(LEFT);
        assertEquals(sound, canvas.soundOn);
        press(RSK);
        press(UP);
        press(UP);
        press(LSK);
        assertEquals("restart confirm", 1, m.state);
        paintFrame();
        // Confirming restarts the same battle, which loads again with its starting money; a later
        // menu path quits to the level chooser.
        press(FIRE);
        waitForScreen(b);
        play();
        assertEquals("restarted", money, b.money);
        press(RSK);
        press(UP);
        press(LSK);
        press(FIRE);
        waitForScreen(LevelChooser.getInstance());
    }

    @Test
    public void j16WinRecordsMedalAndReturnsWithWinTalk() {
        // In level (0,0), the first wave places a free farm at (3,4) and turns on the tutorial's
        // placing mode, which refuses FIRE at the cursor's spot with log.wrongPlace.
        battle(0, 0);
        toFirstWave();
        assertSame("the wave's free farm", canvas.defenders[1][0], b.buildingAtTile(3, 4).info);
        assertTrue("tutorial build spot", b.placingMode);
        press(FIRE);
        assertEquals(((StringTable) get(b, "tutorialInfo")).get("log.wrongPlace"), lastLog());
        paintFrame();
        build(1, 1, 0, 0);
        advance(6000);
        assertEquals("the talk after the tutorial build", 2, HelpScreen.getInstance().talkId);
        assertFalse(b.placingMode);
        build(2, 3, 0, 0);
        advance(6000);
        // State 7 is the win screen, reached within 40 frames of the second build finishing.
        for (int i = 0; b.state != 7; i++) {
            assertTrue("win", i < 40);
            frames(1);
        }
        paintFrame();
        // getMedal works from the level and how many half-second ticks the battle took; here it
        // must give 3, which FIRE records in bestScores.
        int medal = canvas.getMedal(0, 0, b.halfSecondCount);
        assertEquals(3, medal);
        press(FIRE);
        waitForScreen(LevelChooser.getInstance());
        assertEquals(medal, canvas.bestScores[0][0]);
        assertEquals(1, canvas.currentLevel);
        assertEquals("win talk", 3, HelpScreen.getInstance().talkId);
    }

    @Test
    public void j17LoseWhenAttackersRuinTheCastle() {
        battle(1, 0);
        final Settlement castle = b.buildingAtTile(2, 6);
        // Castle health 10 means the first wave can ruin it quickly.
        locked(() -> castle.health = 10);
        toFirstWave();
        for (int i = 0; b.state == 1; i++) {
            assertTrue("the castle falls", i < 40);
            advance(1000);
        }
        // The ruined castle is in state 8, and within 40 frames the battle shows the lose screen,
        // state 9.
        assertEquals(8, castle.state);
        for (int i = 0; b.state != 9; i++) {
            assertTrue("lose", i < 40);
            frames(1);
        }
        paintFrame();
        press(FIRE);
        waitForScreen(LevelChooser.getInstance());
    }

    @Test
    public void j18TutorialStepGoalOpensFarmAndTopsUpMoney() {
        locked(() -> canvas.currentSlot = 0); // no money carried from a won level
        battle(0, 2);
        toFirstWave();
        assertEquals("wave talk", 5, HelpScreen.getInstance().talkId);
        int[] arrow = (int[]) get(b, "arrowPos");
        // The tutorial arrow's x of 304 is where this level's right soft key sits.
        assertEquals("arrow at the right soft key", 304, arrow[0]);
        assertFalse(((boolean[]) get(b, "unlockedCategories"))[1]);
        // This key path buys through the menus: it lifts workerCap to 2 and spends money below
        // 500.
        press(RSK);
        press(LSK);
        for (int i = 0; i < 3; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(2, b.workerCap);
        assertTrue("money " + b.money, b.money < 500);
        press(RSK);
        press(RSK);
        frames(2);
        assertEquals("step talk", 4, b.state);
        // Playing through talk 29 sets money to exactly 500, unlocks category 1 and sets the
        // farm's level to 1.
        play();
        assertEquals(29, HelpScreen.getInstance().talkId);
        assertEquals("talk 29 tops up", 500, b.money);
        assertTrue("farms open", ((boolean[]) get(b, "unlockedCategories"))[1]);
        assertEquals(1, ((int[][]) get(b, "defenderLevels"))[1][0]);
    }
}

/** Battle helpers shared with BattleRulesTest: boot to the main menu, keys, the battle clock, building through the menu. */
abstract class BattleHarness extends GameHarness {
    /**
     * One BattleScreen shared by every test; its state carries on from one test to the next.
     */
    static BattleScreen b;

    /** Passes the splash as a player (RSK: sound off) and waits for the main menu, which loads the icons and unit tables. */
    @BeforeClass
    public static void toMainMenu() {
        // A wall-clock limit of 20 seconds for the boot, so a stuck start fails instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (canvas.currentScreen != MainMenuScreen.getInstance() || canvas.defenders == null) {
            assertTrue("main menu opens", System.currentTimeMillis() < end);
            if (canvas.currentScreen == SplashScene.getInstance()) {
                press(RSK);
            }
            frames(4);
        }
        b = BattleScreen.getInstance();
    }

    /** Runs r on the test thread while the game thread rests between frames (it waits on the canvas). */
    static void locked(Runnable r) {
        // The game thread waits on the canvas between frames and must get the canvas monitor back
        // to leave wait, so while this holds it, r runs with no frame in progress.
        while (true) {
            assertTrue("the game thread runs", canvas.thread.isAlive());
            synchronized (canvas) {
                StackTraceElement[] st = canvas.thread.getStackTrace();
                // Runs only when the thread's top frame is wait called from GameCanvas; in any
                // other wait it may be mid-frame, so the loop tries again.
                if (st.length > 1 && st[0].getMethodName().equals("wait") && st[1].getClassName().equals("GameCanvas")) {
                    r.run();
                    return;
                }
            }
            sleep(1);
        }
    }

    static Vector popups() {
        return (Vector) get(b, "popups");
    }

    static int cursor(String xy) {
        return ((Integer) get(b, "cursorTile" + xy)).intValue();
    }

    /** Advances the battle clock as tickTime does with a frame's time, lets a frame run, and plays through a talk it starts. */
    static void advance(final long ms) {
        // Adds to battleTime under the lock, so the next frame sees ms of battle time pass at
        // once.
        locked(() -> b.battleTime += ms);
        frames(1);
        // States 4, 5 and 11 are talks started by that frame; play presses through them.
        if (b.state == 4 || b.state == 5 || b.state == 11) {
            play();
        }
    }

    /** Lets n half-second ticks of game time pass, one per frame. */
    static void halfSeconds(int n) {
        int target = b.halfSecondCount + n;
        for (int i = 0; b.halfSecondCount < target; i++) {
            // Each 500 ms step should give one tick; n * 3 + 10 steps is the limit before the
            // clock counts as stopped.
            assertTrue("the half-second clock runs", i < n * 3 + 10);
            advance(500);
        }
    }

    /** Presses FIRE through the start animation, talks and the pause until play (state 1). */
    static void play() {
        long end = System.currentTimeMillis() + 20000;
        while (b.state != 1) {
            assertTrue("play resumes, state " + b.state, System.currentTimeMillis() < end);
            // FIRE is pressed only in state 5, or in state 4 when the private incomeX is 160; in
            // other states, frames run until the game moves on.
            if (b.state == 5 || b.state == 4 && ((Integer) get(b, "incomeX")).intValue() == 160) {
                canvas.keyPressed(FIRE);
                frames(1);
                canvas.keyReleased(FIRE);
            } else {
                frames(1);
            }
        }
    }

    static BattleScreen battle(int world, int level) {
        startBattle(world, level);
        assertEquals(0, b.state);
        play();
        return b;
    }

    /** Goes on with the running battle of that level if it is in play, else starts it. */
    static BattleScreen ensure(int world, int level) {
        // Reuses the battle only when it is the current screen, a campaign battle of that world
        // and level, and in play.
        if (canvas.currentScreen == b && b.isCampaign && b.episode == world && b.level == level && b.state == 1) {
            return b;
        }
        return battle(world, level);
    }

    static void moveTo(int col, int row) {
        // Rows first, then columns, one key press per cell, until the cursor fields match.
        while (cursor("Y") != row) {
            press(cursor("Y") < row ? DOWN : UP);
        }
        while (cursor("X") != col) {
            press(cursor("X") < col ? RIGHT : LEFT);
        }
    }

    /** FIRE on the spot, then the category and the building in the build menu. */
    static Settlement build(int col, int row, int cat, int idx) {
        // FIRE on an empty spot must open the build menu (state 2); RIGHT cat times picks the
        // category, then RIGHT idx times picks the building. The result is whatever stands on the
        // tile, or null.
        moveTo(col, row);
        press(FIRE);
        assertEquals("build menu", 2, b.state);
        for (int i = 0; i < cat; i++) {
            press(RIGHT);
        }
        press(FIRE);
        for (int i = 0; i < idx; i++) {
            press(RIGHT);
        }
        press(FIRE);
        return b.buildingAtTile(col, row);
    }

    static String lastLog() {
        // Reads MessageLog's private texts through reflection and returns the newest message, or
        // null when there is none.
        Vector texts = (Vector) get(b.messageLog, "texts");
        return texts.size() == 0 ? null : (String) texts.lastElement();
    }

    static String sys(String key) {
        return canvas.systemInfo.get(key);
    }

    /** Moves the clock on until the first wave starts, then plays through its talk. */
    static void toFirstWave() {
        // Moves battle time on 2000 ms at a time, at most 40 steps, and checks that no attacker
        // comes before the wave.
        for (int i = 0; b.wavesStarted == 0; i++) {
            assertTrue("the first wave starts", i < 40);
            assertTrue(b.enemies.isEmpty());
            advance(2000);
        }
    }

    static int distance(Building a, Building c) {
        return Geometry.distance(a.position.x, a.position.y, c.position.x, c.position.y);
    }
}
