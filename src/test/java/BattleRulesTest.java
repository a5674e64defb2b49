/*
 * Drives the shared battle screen b the way a player does, with key presses and game frames, and
 * checks its rules by reading private fields through reflection. Changes that the game thread
 * could race with go through locked, which setStock and once wrap; once also runs a single private
 * update pass directly, so one pass can be measured. The static screen carries over between tests,
 * which run in name order: the ice slow test reuses a tower the chain test may have left, and
 * tests that rewrite a shared info table put the old entry back in a finally block.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the battle jobs rest on: refusals, repair, the clocks, chains, effects, the battle lists, quests, the map, the wave tables and the cursor. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest extends BattleHarness {
    /**
     * Returns the message log's private list, so a test can check several recent entries in order,
     * not only the last one.
     */
    static Vector log() {
        return (Vector) get(b.messageLog, "texts");
    }

    /**
     * All three stocks are written in one locked block, so no frame runs with only some of them
     * changed.
     */
    static void setStock(final int wood, final int stone, final int workers) {
        locked(() -> {
            b.woodStock = wood;
            b.stone = stone;
            b.workers = workers;
        });
    }

    /** One pass of a private BattleScreen update, run while the game thread rests. */
    static void once(String update) throws Exception {
        // The lookup passes no parameter types, so only updates that take no arguments can be
        // named here.
        final Method m = BattleScreen.class.getDeclaredMethod(update);
        m.setAccessible(true);
        locked(() -> {
            try {
                m.invoke(b);
            } catch (Exception e) {
                // Reflection failures are rethrown unchecked, so an error inside the update fails
                // the test.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void buildRefusalsLogTheirMessageAndBuildNothing() {
        battle(0, 6);
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        // The category two steps right is locked: the refusal is logged and buildMenuState stays
        // 0, so no category list opens.
        assertEquals("locked category", sys("log.locked"), lastLog());
        assertEquals(0, ((Integer) get(b, "buildMenuState")).intValue());
        press(RIGHT);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertEquals("locked building", sys("log.locked"), lastLog());
        press(RSK);
        press(RSK);
        assertEquals(1, b.state);
        setStock(0, 0, 0);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        Vector log = log();
        // n indexes the third-last entry; the refusals are logged one per press, in the order
        // wood, stone, worker.
        int n = log.size() - 3;
        assertEquals(sys("log.noWood"), log.elementAt(n));
        assertEquals(sys("log.noStone"), log.elementAt(n + 1));
        assertEquals(sys("log.noWorker"), log.elementAt(n + 2));
        // State 2 shows the build menu stays open after each refusal, and nothing is placed at the
        // tile.
        assertEquals(2, b.state);
        assertNull(b.buildingAtTile(1, 2));
        assertEquals(0, b.woodStock + b.stone + b.workers);
        assertEquals("only the castle stands", 1, b.findBuildings(-1, -1, 0, true).size());
    }

    @Test
    public void repairPaysByDamageAndRebuildsARuin() {
        battle(0, 1);
        final Settlement ruin = b.buildingAtTile(1, 4);
        // State 8 with zero health is a ruin; the hit at the end of this test ends in the same
        // pair.
        assertEquals("pre-built ruin", 8, ruin.state);
        assertEquals(0, ruin.health);
        moveTo(1, 4);
        press(FIRE);
        press(FIRE);
        // Upgrading a ruin is refused with log.broken; RIGHT then selects repair.
        assertEquals("no upgrade of a ruin", sys("log.broken"), lastLog());
        final int money = b.money;
        // Money is zeroed only for the refusal and then put back, so the cost can be read off the
        // difference.
        locked(() -> b.money = 0);
        press(RIGHT);
        press(FIRE);
        assertEquals(sys("log.noMoney"), lastLog());
        assertEquals(8, ruin.state);
        locked(() -> b.money = money);
        press(FIRE);
        // A ruin has lost all its health, so it pays the whole repair price, one fifth of
        // levelStats[0][2].
        assertEquals("a ruin costs the full repair", money - ruin.info.levelStats[0][2] / 5, b.money);
        // State 0 is rebuilding; after 6000 ms the building reaches state 1 with full health.
        assertEquals("rebuilt", 0, ruin.state);
        assertEquals(1, b.state);
        advance(6000);
        assertEquals(1, ruin.state);
        assertEquals(ruin.maxHealth, ruin.health);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertEquals(sys("log.noNeedRepair"), lastLog());
        press(RSK);
        final Settlement house = b.buildingAtTile(2, 3);
        // An attacker made only to be the source passed to hit.
        final LevelNode thief = new LevelNode(0, 0, canvas.attackers[0], 0, 0, 0);
        locked(() -> house.hit(house.maxHealth / 4, false, thief));
        moveTo(2, 3);
        press(FIRE);
        // The repair price scales with lost health: with a levelStats[0][2] of 100, the full price
        // is 20 and a quarter of the damage costs 100 / 5 / 4 = 5.
        assertEquals("a quarter of the damage costs a quarter", house.info.levelStats[0][2] / 5 / 4, ((Integer) get(b, "repairCost")).intValue());
        press(RSK);
        locked(() -> house.hit(house.health, false, thief));
        // Damage equal to the remaining health ruins the house and empties its population.
        assertEquals("ruined", 8, house.state);
        assertEquals(0, house.population);
    }

    @Test
    public void upgradeIsRefusedWhenLockedOrShortAndASecondPressDoesNotPayTwice() {
        battle(0, 1);
        moveTo(3, 4);
        press(FIRE);
        press(FIRE);
        // Farm upgrades are locked on this level, so the second FIRE logs log.locked.
        assertEquals("farm upgrades locked", sys("log.locked"), lastLog());
        press(RSK);
        final Settlement house = b.buildingAtTile(2, 3);
        // The quest asks for a level-2 house, and it stays incomplete while the house is at level
        // 0.
        Quest q = new Quest(new int[] {0, 0, 2, 1});
        assertFalse(q.isComplete());
        int wood = b.woodStock, stone = b.stone;
        // Only wood is zeroed, so the refusal can come from wood alone.
        setStock(0, stone, b.workers);
        moveTo(2, 3);
        press(FIRE);
        press(FIRE);
        assertEquals(sys("log.noWood"), lastLog());
        assertEquals(0, house.level);
        setStock(wood, stone, b.workers);
        press(FIRE);
        // State 6 is upgrading: the press after the stocks are restored starts it, and the menu
        // closes.
        assertEquals(6, house.state);
        assertEquals("the menu closes", 1, b.state);
        press(FIRE);
        // Upgrading a house that is already upgrading only logs log.updating, and wood shows
        // upgradeCosts[1][0] was taken once.
        assertEquals(sys("log.updating"), lastLog());
        assertEquals("paid once", wood - house.info.upgradeCosts[1][0], b.woodStock);
        assertFalse("an upgrading house is no quest", q.isComplete());
        advance(house.info.upgradeTime);
        assertEquals(1, house.level);
        // Level 1 counts from 0, so it is the level-2 house the quest asks for.
        assertTrue("a level-2 house completes {0,0,2,1}", q.isComplete());
        press(FIRE);
        press(FIRE);
        assertEquals("house upgrades open to level 2 only", sys("log.locked"), lastLog());
        press(RSK);
    }

    @Test
    public void endlessBattleBuildMenuOpensItsCategories() {
        ensure(1, 0); // farms are open here
        Vector args = new Vector(); // no campaign, map 1: the level tables read are e0.l0's, which open houses only
        args.addElement(Boolean.FALSE);
        args.addElement(Integer.valueOf(1));
        // Two arguments, the campaign flag set to false and map 1; startBattle passes a third, the
        // level.
        switchTo(b, args);
        play();
        assertFalse(b.isCampaign);
        moveTo(1, 2);
        press(FIRE);
        assertEquals("build menu", 2, b.state);
        // Painting here checks that the open menu draws without throwing.
        paintFrame();
        press(FIRE);
        assertEquals("houses are open", 1, ((Integer) get(b, "buildMenuState")).intValue());
        paintFrame();
        press(RSK);
        press(RIGHT);
        press(FIRE);
        // Farms were open in the battle before, yet this map's tables lock them again.
        assertEquals("farms are not left open from the level before", sys("log.locked"), lastLog());
        assertEquals(0, ((Integer) get(b, "buildMenuState")).intValue());
        press(RSK);
        assertEquals(1, b.state);
    }

    @Test
    public void halfSecondClockKeepsTimeAfterAPlacingPause() {
        battle(1, 0);
        // While placingMode is set, the half-second count stops: 20 frames pass with no tick.
        locked(() -> b.placingMode = true);
        int count = b.halfSecondCount;
        frames(20);
        assertEquals("no time passes while placing", count, b.halfSecondCount);
        locked(() -> b.placingMode = false);
        // One frame after placing ends lets the clock resume before the ticks are timed.
        frames(1);
        for (int i = 0; i < 3; i++) {
            count = b.halfSecondCount;
            // 520 ms is just over one half second, so each step must add exactly one tick; time
            // saved up during the pause would show as extra ticks.
            advance(520);
            assertEquals("one tick per half second", count + 1, b.halfSecondCount);
        }
    }

    @Test
    public void iceChainDropsLinksToAttackersThatLeftItsReach() {
        ensure(1, 0);
        // The 6000 ms advance lets the ice tower's building finish, as for the rebuilt ruin.
        final Settlement ice = build(1, 2, 3, 1);
        advance(6000);
        final LevelNode a = new LevelNode(0, 0, canvas.attackers[0], 20, 100, 30);
        final LevelNode c = new LevelNode(0, 0, canvas.attackers[0], 20, 60, 20);
        locked(() -> {
            b.enemies.addElement(a);
            b.enemies.addElement(c);
        });
        frames(2);
        LinkChain chain = (LinkChain) ice.link;
        // Links follow list order, so a is link 0 and c is link 1.
        assertSame(a, chain.links[0]);
        assertSame(c, chain.links[1]);
        // Moving c far to the left takes it out of reach; two frames later its link is cleared and
        // a keeps link 0.
        locked(() -> c.position.x = -300);
        frames(2);
        assertSame(a, chain.links[0]);
        assertNull("the stale link is dropped", chain.links[1]);
        paintFrame();
    }

    @Test
    public void iceSlowRepeatingWithinItsTimeRestoresTheSpeedAfter() {
        ensure(1, 0);
        // The chain test runs first by name and may have left the tower standing; otherwise it is
        // built here.
        if (b.buildingAtTile(1, 2) == null) {
            build(1, 2, 3, 1);
            advance(6000);
        }
        final Settlement ice = b.buildingAtTile(1, 2);
        // The attacker sits far off the map, so only the direct hit below, with the tower as its
        // source, slows it.
        final LevelNode e = new LevelNode(0, 0, canvas.attackers[0], 0, -500, -500);
        int speed = e.movement.speed;
        Hashtable buffs = (Hashtable) get(canvas.buffInfo, "entries");
        Object interval = buffs.put("buff0.interval", "500"); // as a slow that repeats within its 2 s
        try {
            locked(() -> {
                b.enemies.addElement(e);
                e.hit(0, false, ice);
            });
            for (int i = 0; i < 3; i++) {
                advance(500);
            }
            // Three repeats halve the speed once, not again: a speed of 4 reads 2, not 1.
            assertEquals("repeats do not compound", speed / 2, e.movement.speed);
            advance(1000);
            // One more second passes the end of the last slow: the effect is gone and the speed
            // restored.
            assertEquals(0, e.effects.size());
            assertEquals("the speed is back", speed, e.movement.speed);
        } finally {
            buffs.put("buff0.interval", interval);
        }
    }

    @Test
    public void leavingABattleListCostsTheNextEntryNoUpdate() throws Exception {
        ensure(1, 0);
        final LevelNode dying = new LevelNode(0, 0, canvas.attackers[0], 0, -500, -500);
        final LevelNode next = new LevelNode(0, 0, canvas.attackers[0], 0, -400, -500);
        final LevelNode sold = new LevelNode(0, 0, canvas.attackers[0], 0, -300, -500);
        final CharacterUnit orphan = new CharacterUnit(0, 0, 0, 0, 0, canvas.ammos[0], sold);
        final CharacterUnit unit = new CharacterUnit(0, 0, 0, 0, 0, canvas.ammos[0], next);
        final Task expired = new Task(-1), offered = new Task(-1);
        locked(() -> {
            // The dying attacker's explosion takes several passes; sold gets state 5, and the unit
            // aimed at it is dropped below.
            dying.state = 4;
            sold.state = 5;
            b.enemies.addElement(dying);
            b.enemies.addElement(next);
            b.units.addElement(orphan);
            b.units.addElement(unit);
            // Both offers are dated 19 half seconds back, which the single updateTasks pass treats
            // as expired.
            expired.createdTurn = offered.createdTurn = b.halfSecondCount - 19;
            popups().removeAllElements();
            popups().addElement(expired);
            popups().addElement(offered);
        });
        // Each pass while dying is still listed must move next exactly one stage, so removing an
        // entry does not skip the one after it; 100 passes bound the loop.
        for (int i = 0; b.enemies.contains(dying); i++) {
            assertTrue("the explosion ends", i < 100);
            int stage = next.stage;
            once("updateEnemies");
            assertEquals("the attacker after a removed one moves on", stage + 1, next.stage);
        }
        int stage = unit.stage;
        // updateUnits drops the unit whose target was sold and still moves the unit after it one
        // stage.
        once("updateUnits");
        assertFalse(b.units.contains(orphan));
        assertEquals("the unit after a removed one moves on", stage + 1, unit.stage);
        once("updateTasks");
        assertEquals("both expired offers go in one pass", 0, popups().size());
    }

    @Test
    public void taskFoodRewardOutlastsTheNextDay() {
        battle(1, 0);
        build(1, 2, 1, 0);
        advance(6000);
        int food = b.food;
        assertTrue("the farm feeds", food > 0);
        // A day is 12 half seconds, so this stops one half second before the next day: from 30, 30
        // % 12 = 6 and 12 - 6 - 1 = 5 more reach 35.
        halfSeconds(12 - b.halfSecondCount % 12 - 1);
        final Task t = new Task(2);
        t.passed = true;
        assertTrue("escort rewards food", t.rewards[8] > 0);
        locked(() -> popups().addElement(t));
        // Two LSK presses accept the offer.
        press(LSK);
        press(LSK);
        assertTrue(t.active);
        halfSeconds(Task.taskTime);
        assertEquals(14, b.state);
        // The reward raises food by rewards[8] percent: food 10 with a reward of 20 gives 10 * 120
        // / 100 = 12.
        int fed = food * (100 + t.rewards[8]) / 100;
        assertEquals(fed, b.food);
        press(LSK);
        // Crossing the next day boundary keeps the raised food.
        halfSeconds(12 - b.halfSecondCount % 12);
        assertEquals("the bonus lasts", fed, b.food);
    }

    @Test
    public void tutorialArrowStaysWithItsLevel() {
        battle(0, 2);
        toFirstWave();
        // In level 0,2 the tutorial arrow is at x 304 by the first wave; starting another battle
        // resets it to 0.
        assertEquals(304, ((int[]) get(b, "arrowPos"))[0]);
        battle(1, 0);
        assertEquals(0, ((int[]) get(b, "arrowPos"))[0]);
    }

    @Test
    public void tileAtInvertsTilePointAt() {
        TileMap m = ensure(1, 0).tileMap;
        for (int r = 0; r < m.rows; r++) {
            for (int c = 0; c < m.cols; c++) {
                TilePoint p = m.tilePointAt(c, r);
                int[][] offsets = {{0, 0}, {30, 0}, {-30, 0}, {0, 15}, {0, -15}, {20, 8}, {-20, -8}};
                for (int[] o : offsets) {
                    // tileAt returns the column in pixelX and the row in pixelY; each point and
                    // the six offsets around it must map back to its own tile.
                    TilePoint t = m.tileAt(p.pixelX + o[0], p.pixelY + o[1]);
                    assertEquals("col at " + c + "," + r + " " + o[0] + "," + o[1], c, t.pixelX);
                    assertEquals("row at " + c + "," + r + " " + o[0] + "," + o[1], r, t.pixelY);
                }
            }
        }
    }

    @Test
    public void cursorHandShowsWhileAwayFromHomeOnEitherAxis() {
        ensure(1, 0);
        final Cursor c = Cursor.getInstance();
        // The target is straight up from home, so only y changes; the hand must show although x is
        // still at home.
        locked(() -> c.setTarget(c.homeX, c.homeY - 60)); // up the centre column
        frames(3);
        // A new mutable image starts white, so a non-white pixel near the cursor shows the hand
        // was drawn.
        final Image img = Image.createImage(320, 240);
        final int[] px = new int[1];
        locked(() -> {
            assertEquals(c.homeX, c.currentX);
            assertTrue(c.currentY < c.homeY);
            c.paint(img.getGraphics());
            img.getRGB(px, 0, 1, c.currentX + 5, c.currentY + 5, 1, 1);
            // snapToHome puts the shared cursor back for the tests after this one.
            c.snapToHome();
        });
        assertTrue("the hand is drawn", px[0] != 0xFFFFFFFF);
    }

    @Test
    public void waveTablesFallBackToTheirDefaults() throws Exception {
        ensure(1, 0);
        assertArrayEquals(new String[] {"attackerThief"}, (String[]) get(b, "attackerNames"));
        Vector waves = (Vector) get(b, "waves");
        assertEquals("waveSum", 5, waves.size());
        // A wave without its own table holds 4 attackers, and waves start 30000 ms apart.
        assertEquals("baseAttackerNum for a wave without a table", 4, ((int[]) get(waves.elementAt(0), "attackerIndices")).length);
        long start = ((Long) get(waves.elementAt(0), "startTime")).longValue();
        assertEquals("waveIntervalTime", 30000L, ((Long) get(waves.elementAt(1), "startTime")).longValue() - start);
        Method m = BattleScreen.class.getDeclaredMethod("loadAttackerConfig", String.class);
        m.setAccessible(true);
        locked(() -> {
            try {
                m.invoke(b, "endless");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Loading the endless config sets 60000 ms to prepare, 6 base attackers, waves 30000 ms
        // apart and a waveGap of 3000 ms.
        assertEquals(60000L, ((Long) get(b, "prepareTime")).longValue());
        assertEquals(6, ((Integer) get(b, "baseAttackers")).intValue());
        assertEquals(30000L, ((Long) get(b, "waveInterval")).longValue());
        assertEquals(3000L, ((Long) get(b, "waveGap")).longValue());
        Hashtable table = (Hashtable) get(canvas.systemInfo, "entries");
        table.put("e1.l0.wave0", "true,true,true,true,2,0,attackerThief"); // a wave table with spawn rate 0
        try {
            // Wave is an inner class, so its constructor takes the BattleScreen first.
            Constructor wave = Class.forName("BattleScreen$Wave").getDeclaredConstructor(BattleScreen.class, long.class, int.class);
            wave.setAccessible(true);
            // A spawn rate of 0 falls back to episode * 5 + level, here 1 * 5 + 0 = 5.
            assertEquals("a spawn rate of 0 takes episode * 5 + level", 5, getInt(wave.newInstance(b, 0L, 0), "spawnRate"));
        } finally {
            table.remove("e1.l0.wave0");
        }
        battle(2, 0);
        assertArrayEquals(new String[] {"attackerThief", "attackerSoldier"}, (String[]) get(b, "attackerNames"));
        battle(0, 1);
        waves = (Vector) get(b, "waves");
        // Level 0,1 has no waveSum, so six waves are built at the start.
        assertEquals("no waveSum: six waves, then more", 6, waves.size());
    }

    @Test
    public void tutorialTaskLeftUnacceptedIsOfferedAgain() {
        battle(0, 5);
        frames(2);
        assertEquals("task talk", 13, ((Integer) get(b, "talkId")).intValue());
        play();
        Vector popups = popups();
        Task t = (Task) popups.elementAt(0);
        // After 20 half seconds the unanswered offer is gone; one half second later a new one is
        // offered.
        halfSeconds(20);
        assertFalse("the offer expired", popups.contains(t));
        halfSeconds(1);
        assertEquals("offered again", 1, popups.size());
        final int money = b.money;
        locked(() -> b.money = 0);
        press(LSK);
        press(LSK);
        // With no money, accepting fails and the log names the short request.
        assertEquals("what is short is listed", Task.requestNames[0] + "不足", lastLog());
        assertEquals(14, b.state);
        press(RSK);
        locked(() -> b.money = money);
        press(LSK);
        press(LSK);
        frames(2);
        // State 4 plays the next tutorial talk, which is talk 14.
        assertEquals("accepting plays the next step's talk", 4, b.state);
        play();
        assertEquals(14, HelpScreen.getInstance().talkId);
    }
}
