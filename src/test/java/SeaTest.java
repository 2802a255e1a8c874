import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 15-16: map and voyage, calendar and interest, battles; then the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeaTest extends GameHarness {
    static final int KEY_1 = 49, KEY_3 = 51;

    /** A random source that counts up, so storms, encounters and fleets come out the same way. */
    static class Counting extends Random {
        int next, step;

        Counting(int first, int step) {
            next = first;
            this.step = step;
        }

        public int nextInt() {
            return next += step;
        }
    }

    static short[] stats() throws Exception {
        return (short[]) field("stats");
    }

    /** New campaign at level 0 on the first call; later calls find the game at a port. */
    static void atPort() throws Exception {
        if (GameWorld.frameCount != 36) {
            startGame();
            pressUntil(FIRE, "the title", () -> GameWorld.frameCount == 31); // sound on
            pressUntil(FIRE, "the main menu", () -> GameWorld.frameCount == 0);
            pressUntil(FIRE, "the game type", () -> GameWorld.frameCount == 2); // Play
            pressUntil(FIRE, "the level", () -> GameWorld.frameCount == 23); // campaign
            pressUntil(FIRE, "the summary", () -> GameWorld.frameCount == 30); // level 0
            pressUntil(FIRE, "the game", () -> GameWorld.frameCount == 36);
        }
        waitFor("the port", () -> GameWorld.frameCount == 36 && intField("state") == 12);
        set("voyagesSinceBattle", (byte) 0); // no encounter or storm unless a test asks for one
        set("voyagesSinceStorm", (byte) 0);
    }

    /** From the port: map, pick the destination with the key, sail. */
    static void sail(int key) throws Exception {
        pressUntil(KEY_1, "the map", () -> intField("state") == 13);
        press(key);
        pressUntil(FIRE, "the voyage", () -> (Boolean) field("animating") || intField("state") != 13);
    }

    /** Through the battle notices until the ships fight. */
    static void fight() throws Exception {
        pressUntil(FIRE, "the fight", () -> (Boolean) field("enemyActive") && !GameWorld.battleActive);
    }

    /** Sails on from port into an encounter (attempt count over the game speed, even draws). */
    static void encounterAtSea() throws Exception {
        set("voyagesSinceBattle", (byte) 100);
        set("random", new Counting(0, 2));
        sail(RIGHT);
    }

    static void sinkAtSea() throws Exception {
        encounterAtSea();
        fight();
        stats()[1] = 5; // the next hit sinks the ship
        waitFor("the sunk summary", () -> intField("state") == 8 && GameWorld.action == 0);
    }

    @Test
    public void a_voyageFollowsTheRouteToTheChosenPort() throws Exception {
        atPort();
        pressUntil(KEY_1, "the map", () -> intField("state") == 13);
        pressUntil(KEY_1, "back in port without sailing", () -> intField("state") == 12);

        pressUntil(KEY_1, "the map", () -> intField("state") == 13);
        press(RIGHT); // level 0 allows ports 0, 4, 6 and 1
        assertEquals(6, intField("destination"));
        press(FIRE);
        waitFor("the marker on the second leg", () -> intField("currentSegment") > 0);
        assertEquals(13, intField("state"));
        waitFor("arrival", () -> intField("state") == 12 && !(Boolean) field("animating"));
        assertEquals(6, intField("currentLevel"));
        assertEquals("a voyage takes a week", 8, intField("day"));

        // A storm at sea (voyagesSinceStorm over stormThreshold, even draw) blows the ship on to the next port.
        set("voyagesSinceStorm", (byte) 100);
        set("random", new Counting(0, 1));
        sail(LEFT); // towards port 0
        waitFor("the storm notice", () -> GameWorld.battleActive && intField("resultState") == 1);
        assertEquals("blown off course to port 1", 1, intField("destination"));
        press(FIRE);
        waitFor("arrival in port 1", () -> intField("state") == 12 && intField("currentLevel") == 1);
        set("random", new Random());

        // A route task from any port (10) to port 1 meets its encounter on the way back too.
        int[] task = {intField("activeMode"), intField("altSubtype"), intField("altLevel"), intField("blockedIndex")};
        set("activeMode", 3);
        set("altSubtype", 1);
        set("altLevel", 10);
        set("blockedIndex", 1);
        sail(RIGHT);
        waitFor("the route encounter", () -> intField("state") == 9 && intField("phase") == 1);
        set("activeMode", task[0]);
        set("altSubtype", task[1]);
        set("altLevel", task[2]);
        set("blockedIndex", task[3]);
        set("phase", 0);
        set("state", 13); // the encounter is over: sail on
        waitFor("arrival", () -> intField("state") == 12 && !(Boolean) field("animating"));
    }

    @Test
    public void b_calendarAddsAWeekAndInterestEachNewMonth() throws Exception {
        atPort();
        set("day", (byte) 28);
        set("month", (byte) 0); // January
        set("savings", 1000);
        set("loan", 2000);
        sail(RIGHT);
        waitFor("arrival", () -> intField("state") == 12 && !(Boolean) field("animating"));
        assertEquals("28 January + 7 = 4 February", 4, intField("day"));
        assertEquals(1, intField("month"));
        assertEquals("savings at 2%", 1020, intField("savings"));
        assertEquals("loan at 10%", 2200, intField("loan"));
        String[][][] labels = (String[][][]) field("labelTable");
        assertEquals("the date line names every month", 12, labels[21].length);
    }

    @Test
    public void c_battleIsFoughtAndWonForTheReward() throws Exception {
        atPort();
        set("voyagesSinceBattle", (byte) 100);
        set("random", new Counting(0, 1)); // an encounter with two ships
        sail(RIGHT);
        waitFor("the battle tutorial", () -> intField("state") == 7);
        pressUntil(FIRE, "the battle", () -> intField("state") == 9);
        fight();
        assertEquals(2, intField("enemyCount"));
        short[][] ships = (short[][]) field("enemies");
        assertTrue("the ships sit at the anchors on the sea", ships[0][1] > 100 && ships[1][1] > 100);

        press(LEFT);
        assertEquals("LEFT picks the other ship", 1, intField("cellIndex"));
        press(RIGHT);
        assertEquals(0, intField("cellIndex"));

        stats()[6] = 2;
        pressUntil(KEY_3, "the special volley", () -> stats()[6] == 1); // one shot at every ship
        waitFor("an explosion", () -> {
            for (short[] slot : (short[][]) field("explosionSlots")) {
                if (slot[2] != 0) return true;
            }
            return false;
        });

        int cash = intField("cash");
        waitFor("the win", () -> intField("battleOutcome") == 1 && GameWorld.battleActive);
        waitFor("the reward in cash", () -> intField("cash") == cash + intField("bonusReward"));
        press(FIRE);
        waitFor("the voyage goes on to port", () -> intField("state") == 12);
        set("random", new Random());
    }

    @Test
    public void d_battleFleeAndLossOutcomes() throws Exception {
        atPort();
        encounterAtSea();
        waitFor("the battle, without the tutorial again", () -> intField("state") == 9);
        fight();
        // Each '1' rows the ship a stretch to the right; it escapes once past the screen edge.
        for (short[] ship : (short[][]) field("enemies")) {
            ship[4] = 30000; // the ship's own guns must not win the fight before it gets away
        }
        // A digit that lands while a frame runs is dropped with lastKey, so keep pressing.
        for (int i = 0; i < 150 && intField("state") == 9; i++) {
            press(KEY_1);
        }
        waitFor("fled to the map", () -> intField("state") != 9);
        waitFor("the voyage goes on to port", () -> intField("state") == 12);
        assertTrue("the enemy was left afloat", intField("enemiesLeft") > 0);

        // Sunk: the summary, then continue from the save made at departure.
        int port = intField("currentLevel");
        short health = stats()[1];
        sinkAtSea();
        press(FIRE); // continue
        waitFor("back in port", () -> intField("state") == 12);
        Thread.sleep(300);
        assertEquals("no second summary", 12, intField("state"));
        assertEquals(port, intField("currentLevel"));
        assertEquals(health, stats()[1]);

        // Arriving with goods that can be seized (stage 7 or more, a draw of 0 out of 7).
        short[] prices = ((short[]) field("goodPrices")).clone();
        set("cursorMax", (byte) 9);
        ((short[]) field("ownedAmounts"))[7] = 3;
        set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        sail(RIGHT);
        waitFor("the seized-goods notice", () -> intField("state") == 16);
        assertEquals(0, ((short[]) field("ownedAmounts"))[7]);
        assertFalse("new prices", java.util.Arrays.equals(prices, (short[]) field("goodPrices")));
        press(FIRE);
        waitFor("the port", () -> intField("state") == 12);

        // Sunk again: this time the summary's second option leads to the main menu.
        sinkAtSea();
        pressUntil(DOWN, "the main menu row", () -> GameWorld.action == 1);
        press(FIRE);
        waitFor("the main menu", () -> GameWorld.frameCount == 0);
        set("random", new Random());
    }

    @Test
    public void e_rulesOfTheCalendarAndOfHits() throws Exception {
        if (MIDletBridge.getMIDletAccess() == null) {
            startGame(); // the rules run on menu screens, where no battle code runs
        }
        // Calendar: a week within the month earns nothing; the year rolls over after December;
        // integer percent leaves small savings as they are.
        set("interestRate", (byte) 10);
        set("savingsRate", (byte) 2);
        set("savings", 49);
        set("loan", 1000);
        set("day", (byte) 1);
        set("month", (byte) 11);
        set("year", (short) 1700);
        call("advanceDay");
        assertEquals(8, intField("day"));
        assertEquals(1000, intField("loan"));
        set("day", (byte) 30);
        call("advanceDay");
        assertEquals(6, intField("day"));
        assertEquals(0, intField("month"));
        assertEquals(1701, intField("year"));
        assertEquals(49, intField("savings"));
        assertEquals(1100, intField("loan"));

        // Hits: an enemy shot that reaches the player takes 5 and shows the damage stage; the
        // last point of health sinks the ship; a player shot on the last ship wins the reward.
        int[][] grid = (int[][]) field("boardGrid");
        short[] stats = stats();
        stats[11] = 100;
        stats[12] = 100;
        stats[15] = 90;
        stats[1] = 61;
        stats[10] = 0;
        int[] enemyShot = {99 << 8, 99 << 8, 100, 100, 69, 0, 1, 1, 10, 0, 0, 1024, 0};
        grid[15] = enemyShot.clone();
        call("moveProjectile", 15);
        assertEquals(56, stats[1]);
        assertEquals("below two thirds", 1, stats[13]);
        stats[1] = 5;
        grid[15] = enemyShot.clone();
        call("moveProjectile", 15);
        assertEquals(0, stats[1]);
        assertEquals("sunk", 2, intField("battleOutcome"));
        assertEquals(1, stats[10]);
        stats[10] = 0;

        short[][] enemies = (short[][]) field("enemies");
        enemies[0][4] = 10;
        enemies[0][11] = 0;
        set("enemyCount", (byte) 1);
        set("enemiesLeft", (byte) 1);
        set("phase", 2);
        set("bonusReward", 5000);
        set("cash", 100);
        grid[17] = new int[] {50 << 8, 50 << 8, 51, 51, 69, 0, 1, 1, 25, 1, 0, 1024, 1};
        call("moveProjectile", 17); // a glancing shot: no damage, a small explosion
        assertEquals(10, enemies[0][4]);
        boolean shown = false;
        for (short[] slot : (short[][]) field("effectSlots")) {
            shown |= slot[2] != 0;
        }
        assertTrue("drawn from the pool drawSmallExplosions reads", shown);
        grid[16] = new int[] {50 << 8, 50 << 8, 51, 51, 69, 0, 1, 1, 25, 1, 0, 1024, 0};
        call("moveProjectile", 16);
        assertEquals(0, enemies[0][4]);
        assertEquals(0, intField("enemiesLeft"));
        assertEquals("won", 1, intField("battleOutcome"));
        assertEquals(5100, intField("cash"));
        GameWorld.battleActive = false;

        // A battle frame steps each explosion once, so its six steps show for six frames.
        set("battleOutcome", 0);
        set("phase", 0);
        set("enemyCount", (byte) 0);
        set("enemyActive", true);
        call("clearExplosions");
        call("addExplosion", 50, 50);
        call("updateBattle");
        set("enemyActive", false);
        assertEquals(1, ((short[][]) field("explosionSlots"))[0][3]);

        // A pirate-hunt subtask (task file 4 starts with one fight) moves on after its battles.
        set("level", (byte) 0);
        set("alertLevel", (byte) 4);
        call("loadTask", false);
        call("loadSubTask");
        assertEquals(5, intField("activeMode"));
        set("phase", 3);
        call("advancePhase");
        assertEquals("the report subtask follows the fight", 0, intField("activeMode"));
        set("phase", 0);
    }
}
