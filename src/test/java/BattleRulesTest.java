import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the battle jobs rest on: refusals, repair, the clocks, chains, quests, the map and the wave tables. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest extends BattleHarness {
    static Vector log() {
        return (Vector) get(b.messageLog, "texts");
    }

    static void setStock(final int wood, final int stone, final int workers) {
        locked(() -> {
            b.woodStock = wood;
            b.stone = stone;
            b.workers = workers;
        });
    }

    @Test
    public void buildRefusalsLogTheirMessageAndBuildNothing() {
        battle(0, 6);
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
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
        int n = log.size() - 3;
        assertEquals(sys("log.noWood"), log.elementAt(n));
        assertEquals(sys("log.noStone"), log.elementAt(n + 1));
        assertEquals(sys("log.noWorker"), log.elementAt(n + 2));
        assertEquals(2, b.state);
        assertNull(b.buildingAtTile(1, 2));
        assertEquals(0, b.woodStock + b.stone + b.workers);
        assertEquals("only the castle stands", 1, b.findBuildings(-1, -1, 0, true).size());
    }

    @Test
    public void repairPaysByDamageAndRebuildsARuin() {
        battle(0, 1);
        final Settlement ruin = b.buildingAtTile(1, 4);
        assertEquals("pre-built ruin", 8, ruin.state);
        assertEquals(0, ruin.health);
        moveTo(1, 4);
        press(FIRE);
        press(FIRE);
        assertEquals("no upgrade of a ruin", sys("log.broken"), lastLog());
        final int money = b.money;
        locked(() -> b.money = 0);
        press(RIGHT);
        press(FIRE);
        assertEquals(sys("log.noMoney"), lastLog());
        assertEquals(8, ruin.state);
        locked(() -> b.money = money);
        press(FIRE);
        assertEquals("a ruin costs the full repair", money - ruin.info.levelStats[0][2] / 5, b.money);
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
        final LevelNode thief = new LevelNode(0, 0, canvas.attackers[0], 0, 0, 0);
        locked(() -> house.hit(house.maxHealth / 4, false, thief));
        moveTo(2, 3);
        press(FIRE);
        assertEquals("a quarter of the damage costs a quarter", house.info.levelStats[0][2] / 5 / 4, ((Integer) get(b, "upgradeCost")).intValue());
        press(RSK);
        locked(() -> house.hit(house.health, false, thief));
        assertEquals("ruined", 8, house.state);
        assertEquals(0, house.population);
    }

    @Test
    public void upgradeIsRefusedWhenLockedOrShortAndASecondPressDoesNotPayTwice() {
        battle(0, 1);
        moveTo(3, 4);
        press(FIRE);
        press(FIRE);
        assertEquals("farm upgrades locked", sys("log.locked"), lastLog());
        press(RSK);
        final Settlement house = b.buildingAtTile(2, 3);
        Quest q = new Quest(new int[] {0, 0, 2, 1});
        assertFalse(q.isComplete());
        int wood = b.woodStock, stone = b.stone;
        setStock(0, stone, b.workers);
        moveTo(2, 3);
        press(FIRE);
        press(FIRE);
        assertEquals(sys("log.noWood"), lastLog());
        assertEquals(0, house.level);
        setStock(wood, stone, b.workers);
        press(FIRE);
        assertEquals(6, house.state);
        assertEquals("the menu closes", 1, b.state);
        press(FIRE);
        assertEquals(sys("log.updating"), lastLog());
        assertEquals("paid once", wood - house.info.upgradeCosts[1][0], b.woodStock);
        assertFalse("an upgrading house is no quest", q.isComplete());
        advance(house.info.upgradeTime);
        assertEquals(1, house.level);
        assertTrue("a level-2 house completes {0,0,2,1}", q.isComplete());
        press(FIRE);
        press(FIRE);
        assertEquals("house upgrades open to level 2 only", sys("log.locked"), lastLog());
        press(RSK);
    }

    @Test
    public void halfSecondClockKeepsTimeAfterAPlacingPause() {
        battle(1, 0);
        locked(() -> b.placingMode = true);
        int count = b.halfSecondCount;
        frames(20);
        assertEquals("no time passes while placing", count, b.halfSecondCount);
        locked(() -> b.placingMode = false);
        frames(1);
        for (int i = 0; i < 3; i++) {
            count = b.halfSecondCount;
            advance(520);
            assertEquals("one tick per half second", count + 1, b.halfSecondCount);
        }
    }

    @Test
    public void iceChainDropsLinksToAttackersThatLeftItsReach() {
        ensure(1, 0);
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
        assertSame(a, chain.links[0]);
        assertSame(c, chain.links[1]);
        locked(() -> c.position.x = -300);
        frames(2);
        assertSame(a, chain.links[0]);
        assertNull("the stale link is dropped", chain.links[1]);
        paintFrame();
    }

    @Test
    public void taskFoodRewardOutlastsTheNextDay() {
        battle(1, 0);
        build(1, 2, 1, 0);
        advance(6000);
        int food = b.food;
        assertTrue("the farm feeds", food > 0);
        halfSeconds(12 - b.halfSecondCount % 12 - 1);
        final Task t = new Task(2);
        t.passed = true;
        assertTrue("escort rewards food", t.rewards[8] > 0);
        locked(() -> popups().addElement(t));
        press(LSK);
        press(LSK);
        assertTrue(t.active);
        halfSeconds(Task.taskTime);
        assertEquals(14, b.state);
        int fed = food * (100 + t.rewards[8]) / 100;
        assertEquals(fed, b.food);
        press(LSK);
        halfSeconds(12 - b.halfSecondCount % 12);
        assertEquals("the bonus lasts", fed, b.food);
    }

    @Test
    public void tutorialArrowStaysWithItsLevel() {
        battle(0, 2);
        toFirstWave();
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
                    TilePoint t = m.tileAt(p.pixelX + o[0], p.pixelY + o[1]);
                    assertEquals("col at " + c + "," + r + " " + o[0] + "," + o[1], c, t.pixelX);
                    assertEquals("row at " + c + "," + r + " " + o[0] + "," + o[1], r, t.pixelY);
                }
            }
        }
    }

    @Test
    public void waveTablesFallBackToTheirDefaults() throws Exception {
        ensure(1, 0);
        assertArrayEquals(new String[] {"attackerThief"}, (String[]) get(b, "attackerNames"));
        Vector waves = (Vector) get(b, "waves");
        assertEquals("waveSum", 5, waves.size());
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
        assertEquals(60000L, ((Long) get(b, "prepareTime")).longValue());
        assertEquals(6, ((Integer) get(b, "baseAttackers")).intValue());
        assertEquals(30000L, ((Long) get(b, "waveInterval")).longValue());
        assertEquals(3000L, ((Long) get(b, "waveGap")).longValue());
        battle(2, 0);
        assertArrayEquals(new String[] {"attackerThief", "attackerSoldier"}, (String[]) get(b, "attackerNames"));
        battle(0, 1);
        waves = (Vector) get(b, "waves");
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
        halfSeconds(20);
        assertFalse("the offer expired", popups.contains(t));
        halfSeconds(1);
        assertEquals("offered again", 1, popups.size());
        final int money = b.money;
        locked(() -> b.money = 0);
        press(LSK);
        press(LSK);
        assertEquals("what is short is listed", Task.requestNames[0] + "不足", lastLog());
        assertEquals(14, b.state);
        press(RSK);
        locked(() -> b.money = money);
        press(LSK);
        press(LSK);
        frames(2);
        assertEquals("accepting plays the next step's talk", 4, b.state);
        play();
        assertEquals(14, HelpScreen.getInstance().talkId);
    }
}
