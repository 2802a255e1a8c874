/*
 * Exercises the port hub of a running campaign: picking and entering the market, loan office,
 * bank, tavern, shipyard and office, opening the log and map, and the limits each screen puts on
 * amounts. GameWorld.state holds the hub (12) or whatever is open, and each building tracks its
 * own step in its own field, such as subState, loanStage, depositStage, buyStage or mode. toHub
 * runs before every test and either starts a campaign or puts state back to the hub, so each test
 * begins on the hub no matter what the last one left open. Most helpers go through step, which
 * presses a key again when the emulator drops it. The rule tests at the end write amounts straight
 * into fields and press only the confirming key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

/** Jobs 7-14: the port hub and its buildings in a started campaign, then the trade rules. */
public class PortTest extends GameHarness {

    /**
     * Values the tests use: 12 the hub, 13 the map, 14 a first-visit text, 15 the campaign end,
     * and 0 to 6 the buildings and the log.
     */
    static int state() throws Exception {
        return intField("state");
    }

    /**
     * Returns the live array, so writing into it changes the game.
     */
    static short[] shorts(String name) throws Exception {
        return (short[]) field(name);
    }

    /** Starts a campaign once (sound, title, Play, campaign, level 0, summary); later tests start on the hub. */
    @Before
    public void toHub() throws Exception {
        // The game is already in play, left there by an earlier test in the same JVM.
        if (GameWorld.frameCount == 36) {
            set("state", 12); // whatever an earlier test left open
            set("currentLevel", 0);
            // battleActive is the flag closeText waits on while a text is up, and clearing it
            // drops any text left open.
            GameWorld.battleActive = false;
            return;
        }
        // From the sound question, each FIRE takes the highlighted first row: the title, then the
        // main menu, the new game menu (2), the level screen (23), the summary (30) and the game
        // (36).
        startGame();
        step(FIRE, "the title", () -> GameWorld.frameCount == 31);
        step(FIRE, "the main menu", () -> GameWorld.frameCount == 0);
        for (int screen : new int[] {2, 23, 30, 36}) {
            step(FIRE, "screen " + screen, () -> GameWorld.frameCount == screen);
        }
        waitFor("the hub", () -> state() == 12);
    }

    static int place() throws Exception {
        // Indexed by port and hub cursor; entry 0 is the building the cursor points at, and enter
        // compares it with the building number it wants.
        short[][][] defs = (short[][][]) field("enemyDefs");
        return defs[intField("currentLevel")][intField("battleStyle")][0];
    }

    /** Picks the building with RIGHT and enters it, past its first-visit text. */
    static void enter(int building) throws Exception {
        pressUntil(RIGHT, "building " + building, () -> place() == building);
        // The first visit shows a text (state 14) before the building itself, and later visits go
        // straight in.
        step(FIRE, "building " + building, () -> state() == building || state() == 14);
        if (state() == 14) {
            step(FIRE, "building " + building, () -> state() == building);
        }
    }

    /** Sets an array entry, again if a frame in progress wrote its old value back. */
    static void put(short[] array, int index, int value) throws Exception {
        // The value is checked after each write; there are at most three tries, 40 ms apart.
        for (int i = 0; i < 3 && array[index] != value; i++) {
            array[index] = (short) value;
            Thread.sleep(40);
        }
    }

    /** Empties the hold before a market test. */
    static void emptyHold() throws Exception {
        // The hold and cargoHeld are cleared together so the two agree.
        java.util.Arrays.fill(shorts("ownedAmounts"), (short) 0);
        set("cargoHeld", 0);
    }

    interface Value {
        int get() throws Exception;
    }

    /** Types the number into an empty field with the digit keys. */
    static void type(Value field, int number) throws Exception {
        // After each digit the field must hold the digits typed so far, so typing 250 waits for 2,
        // then 25, then 250. The char is used as the key code, which matches the MIDP number keys
        // such as KEY_NUM2 = 50.
        String digits = String.valueOf(number);
        for (int i = 1; i <= digits.length(); i++) {
            int typed = Integer.parseInt(digits.substring(0, i));
            step(digits.charAt(i - 1), "the digits " + typed, () -> field.get() == typed);
        }
    }

    /**
     * Reads the array again on every get, so it sees the current value.
     */
    static Value order(int row) {
        return () -> shorts("orderAmounts")[row];
    }

    static void cursor(int key, String name, int row) throws Exception {
        // Moves a cursor kept in a named GameWorld field until it reaches the row.
        pressUntil(key, name + " " + row, () -> intField(name) == row);
    }

    /** Enters the loan or bank and opens its amount form. */
    static void openForm(int building, String stage) throws Exception {
        enter(building);
        // FIRE on the greeting (stage 0) opens the amount form, stage 2.
        step(FIRE, "the amount form", () -> intField(stage) == 2);
    }

    /** Leaves the form (row 3), then the building. */
    static void closeForm(String cursor, String stage) throws Exception {
        // Row 3 of the form goes back to the greeting, and row 1 of the greeting leaves to the
        // hub.
        cursor(DOWN, cursor, 3);
        step(FIRE, "the greeting", () -> intField(stage) == 0);
        leave(1);
    }

    /** Asks for the amount on OK: refused with a text, the other field stays as it was. */
    static void refused(String field, int amount, String why, String unchanged) throws Exception {
        // Needs the form cursor already on OK. closeText expects FIRE to bring up a text, the
        // refusal, and a second FIRE to close it.
        int before = intField(unchanged);
        set(field, amount);
        closeText(FIRE);
        assertEquals(why, before, intField(unchanged));
    }

    /** On the loan or bank form: types the amount into a field row, then presses OK (row 2). */
    static void submit(String cursor, int row, String field, int amount, String what, Condition done)
            throws Exception {
        // UP or DOWN is chosen by the side the cursor is on, so no wrapping is needed to reach the
        // row.
        cursor(intField(cursor) > row ? UP : DOWN, cursor, row);
        type(() -> intField(field), amount);
        cursor(DOWN, cursor, 2);
        step(FIRE, what, done);
    }

    static void leave(int row) throws Exception {
        pressUntil(DOWN, "the leave row", () -> GameWorld.action == row);
        step(FIRE, "the hub", () -> state() == 12);
    }

    /** Presses the key and waits for its effect; a press the emulator dropped is pressed again. */
    static void step(int key, String what, Condition effect) throws Exception {
        // Unlike pressUntil, the key is pressed at least once even when the effect already holds.
        // Each of the three presses gets 600 ms of polling, and then waitFor allows its full 20 s.
        for (int i = 0; i < 3; i++) {
            press(key);
            for (long end = System.currentTimeMillis() + 600; System.currentTimeMillis() < end; Thread.sleep(10)) {
                if (effect.holds()) {
                    return;
                }
            }
        }
        waitFor(what, effect);
    }

    /** The key brings up a text, which FIRE closes. */
    static void closeText(int key) throws Exception {
        // battleActive is taken as the sign that a text is open.
        step(key, "a text", () -> GameWorld.battleActive);
        step(FIRE, "the text closed", () -> !GameWorld.battleActive);
    }

    @Test
    public void hubPicksBuildingsShowsTextsOnceOpensLogAndMap() throws Exception {
        set("frameCounter", intField("frameCounter") & ~127); // no building seen yet
        // battleStyle is the hub cursor, so RIGHT then LEFT must change it and then bring it back.
        int first = intField("battleStyle");
        step(RIGHT, "the next building", () -> intField("battleStyle") != first);
        step(LEFT, "the first building", () -> intField("battleStyle") == first);
        pressUntil(RIGHT, "the tavern", () -> place() == 4);
        // lastScreenState tells which building the first-visit text belongs to.
        step(FIRE, "the tavern's first text", () -> state() == 14 && intField("lastScreenState") == 4);
        step(FIRE, "the tavern", () -> state() == 4);
        leave(1);
        // The hub cursor is still on the tavern, so FIRE enters it at once, and this time no text
        // comes first.
        step(FIRE, "the tavern, without its text", () -> state() == 4);
        leave(1);

        // SOFT_LEFT opens the log (6), which has a first-visit text of its own.
        step(SOFT_LEFT, "the log's first text", () -> state() == 14);
        step(FIRE, "the log", () -> state() == 6);
        step(SOFT_LEFT, "the hub", () -> state() == 12);

        // Key '1' opens the map (13) from the hub and closes it again.
        step('1', "the map", () -> state() == 13);
        step('1', "the hub", () -> state() == 12);
        set("cargoHeld", intField("cargoCapacity") + 1);
        // With cargo above capacity, '1' brings up a text rather than the map.
        closeText('1');
        assertEquals("no sailing overloaded", 12, state());
        set("cargoHeld", 0);
    }

    @Test
    public void officeOffersTasksFollowsAndPaysThemAndEndsTheCampaign() throws Exception {
        // Two tasks are run. After the first, the test checks a reward of 500 and alertLevel 1.
        // Before the second is rewarded, alertLevel is set to 19, so the reward ends the campaign.
        for (int task = 0; task < 2; task++) {
            enter(0);
            assertEquals("the offer", 1, intField("subState"));
            step(FIRE, "the briefing", () -> intField("subState") == 2);
            step(FIRE, "the hub", () -> state() == 12);
            // activeMode 1 is the buy-goods-elsewhere task. blockedIndex names the port, bgIndexA
            // the good and bgIndexB the amount.
            assertEquals("buy goods elsewhere", 1, intField("activeMode"));
            set("currentLevel", intField("blockedIndex")); // as if sailed there
            int good = intField("bgIndexA"), amount = intField("bgIndexB");
            enter(1);
            pressUntil(RIGHT, "the good", () -> intField("editStart") == good);
            // The amount is bought in two halves to check the progress count, so for 7 it buys 3,
            // expects baseA to be 3, and then buys 4.
            type(order(good), amount / 2);
            cursor(DOWN, "cursorRow2", 1);
            step(FIRE, "the progress", () -> intField("baseA") == amount / 2);
            cursor(UP, "cursorRow2", 0);
            type(order(good), amount - amount / 2);
            cursor(DOWN, "cursorRow2", 1);
            // When the full amount is bought, activeMode goes back to 0, and the task waits to be
            // reported.
            step(FIRE, "the report step", () -> intField("activeMode") == 0);
            // Row 4 leaves the market.
            cursor(DOWN, "cursorRow2", 4);
            step(FIRE, "the hub", () -> state() == 12);
            set("currentLevel", intField("blockedIndex"));
            enter(0);
            // subState 6 is the report, and 7 is the reward text.
            assertEquals("the report", 6, intField("subState"));
            step(FIRE, "the reward text", () -> intField("subState") == 7);
            int cash = intField("cash");
            if (task == 1) {
                set("alertLevel", 19); // as if this were the last task
            }
            // After the first task the reward returns to the hub (12); after the second it opens
            // the campaign end (15).
            step(FIRE, "the hub or the end", () -> state() == 12 || state() == 15);
            if (task == 0) {
                assertEquals("the reward", cash + 500, intField("cash"));
                assertEquals("the next task", 1, intField("alertLevel"));
            }
        }
        waitFor("the campaign end", () -> state() == 15);
        step(FIRE, "the hub", () -> state() == 12);
    }

    @Test
    public void marketBuysSellsAndSellsAll() throws Exception {
        emptyHold();
        set("cash", 1000);
        enter(1);
        step(RIGHT, "the second good", () -> intField("editStart") == 1);
        // Price and hold are read before buying. A first buy into an empty row makes avgCost equal
        // to that price.
        int price = shorts("goodPrices")[1], cargoHeld = intField("cargoHeld");
        type(order(1), 4);
        // cursorRow2 rows: 0 the amount, 1 buy, 2 sell, 3 sell all, 4 leave.
        cursor(DOWN, "cursorRow2", 1); // buy
        step(FIRE, "the purchase", () -> shorts("ownedAmounts")[1] == 4);
        assertEquals(1000 - 4 * price, intField("cash"));
        assertEquals(cargoHeld + 4, intField("cargoHeld"));
        assertEquals(price, shorts("avgCost")[1]);
        cursor(UP, "cursorRow2", 0);
        type(order(1), 3);
        cursor(DOWN, "cursorRow2", 2); // sell
        // Selling 3 of the 4 bought brings cash to 1000 - 4p + 3p = 1000 - p, so here selling uses
        // the same price as buying.
        step(FIRE, "the sale", () -> shorts("ownedAmounts")[1] == 1);
        assertEquals(1000 - price, intField("cash"));
        cursor(DOWN, "cursorRow2", 3); // sell all
        // Selling the last one brings cash back to 1000 and cargo to where it was, and avgCost
        // goes back to 0.
        step(FIRE, "everything sold", () -> shorts("ownedAmounts")[1] == 0);
        assertEquals(1000, intField("cash"));
        assertEquals(cargoHeld, intField("cargoHeld"));
        assertEquals(0, shorts("avgCost")[1]);

        set("cash", price * 2);
        cursor(UP, "cursorRow2", 0);
        type(order(1), 5);
        // With cash of 2 × price, SOFT_LEFT cuts the order of 5 to the 2 that can be paid for.
        step(SOFT_LEFT, "the order trimmed to the cash", () -> shorts("orderAmounts")[1] == 2);
        cursor(DOWN, "cursorRow2", 4);
        step(FIRE, "the hub", () -> state() == 12);
    }

    @Test
    public void loanBorrowsAndRepays() throws Exception {
        set("currentLevel", 1);
        set("cash", 1000);
        set("loan", 0);
        openForm(2, "loanStage");
        // Row 0 borrows: 1000 cash plus a 2000 loan gives 3000. Row 1 repays: paying 500 leaves a
        // 1500 loan and 2500 cash.
        submit("loanMenuCursor", 0, "amountTwo", 2000, "the loan", () -> intField("loan") == 2000);
        assertEquals(3000, intField("cash"));
        submit("loanMenuCursor", 1, "amountOne", 500, "the repayment", () -> intField("loan") == 1500);
        assertEquals(2500, intField("cash"));
        closeForm("loanMenuCursor", "loanStage");
    }

    @Test
    public void bankDepositsAndWithdrawsAndOnlyTalksOnLevelTwo() throws Exception {
        set("cash", 1000);
        set("savings", 0);
        openForm(3, "depositStage");
        // Row 0 deposits: 1000 - 600 = 400 cash and 600 saved. Row 1 withdraws 250, which gives
        // 650 cash and 350 saved.
        submit("depositMenuCursor", 0, "optionValueOne", 600, "the deposit", () -> intField("savings") == 600);
        assertEquals(400, intField("cash"));
        submit("depositMenuCursor", 1, "optionValueTwo", 250, "the withdrawal", () -> intField("savings") == 350);
        assertEquals(650, intField("cash"));
        closeForm("depositMenuCursor", "depositStage");

        set("level", 2);
        // On level 2 the hub cursor is still on the bank, and FIRE enters and then returns to the
        // hub at once with savings unchanged.
        step(FIRE, "the bank", () -> state() == 3);
        step(FIRE, "the hub", () -> state() == 12);
        assertEquals(350, intField("savings"));
        set("level", 0);
    }

    @Test
    public void tavernTalksAndSellsTips() throws Exception {
        set("cash", 1000);
        enter(4);
        // buyStage 2 is the talk menu. Talking replaces the message array and costs nothing.
        step(FIRE, "the talk menu", () -> intField("buyStage") == 2);
        String[] greeting = (String[]) field("message");
        step(FIRE, "the talk", () -> field("message") != greeting);
        assertEquals(1000, intField("cash"));
        pressUntil(DOWN, "the tip row", () -> GameWorld.action == 1);
        // A tip costs 20, so 1000 becomes 980, and with only 15 the same row brings up a text
        // instead.
        step(FIRE, "the tip paid", () -> intField("cash") == 980);
        set("cash", 15);
        closeText(FIRE);
        assertEquals("too little for a tip", 15, intField("cash"));
        pressUntil(DOWN, "the back row", () -> GameWorld.action == 2);
        step(FIRE, "the greeting", () -> intField("buyStage") == 0);
        leave(1);
    }

    @Test
    public void shipyardRepairsSellsShipsAndEquipment() throws Exception {
        set("currentLevel", 1);
        short[] stats = shorts("stats");
        // The hull (stats[1]) is set 50 below stats[15], the value the repair brings it back to.
        stats[1] = (short) (stats[15] - 50);
        enter(5);
        step(FIRE, "the services", () -> intField("mode") == 2);
        set("cash", stats[15] * 50 / Math.abs(50 - 15 * intField("difficulty"))); // just the cost
        step(FIRE, "the repair question", () -> intField("mode") == 4);
        pressUntil(UP, "yes", () -> GameWorld.action == 0);
        step(FIRE, "the repair", () -> stats[1] == stats[15]);
        assertEquals(0, intField("cash"));
        int cash = 2000000; // enough for the dearest ship (999,000) and then the equipment
        set("cash", cash);

        pressUntil(DOWN, "more", () -> GameWorld.action == 1);
        step(FIRE, "the ships and equipment", () -> intField("mode") == 5);
        step(FIRE, "the ship offer", () -> intField("mode") == 6);
        // keyHold is the ship offer's page. category and fee are read from the page shown, and the
        // price is then checked against that fee.
        step(RIGHT, "the next page", () -> intField("keyHold") == 1);
        int category = intField("category"), fee = intField("fee");
        step(FIRE, "the price question", () -> intField("mode") == 7);
        pressUntil(UP, "yes", () -> GameWorld.action == 0);
        step(FIRE, "the ship bought", () -> intField("cash") == cash - fee);
        short[][] table = (short[][]) field("upgradeTable");
        // The bought ship takes entries 0 and 3 of its upgradeTable row, and animStep records its
        // category.
        assertEquals("the new ship", table[category][0], stats[0]);
        assertEquals(table[category][3], stats[3]);
        assertEquals("the ship type the log shows", category, intField("animStep"));

        pressUntil(DOWN, "back", () -> GameWorld.action == 1);
        step(FIRE, "the ships and equipment", () -> intField("mode") == 5);
        pressUntil(DOWN, "equipment", () -> GameWorld.action == 1);
        step(FIRE, "the equipment", () -> intField("mode") == 8);
        // One LEFT goes to the last equipment row, 3.
        step(LEFT, "the last row", () -> intField("selectedItem") == 3);
        int held = stats[4];
        type(() -> shorts("quantities")[3], 2);
        // In this screen bossHealth is the cursor: row 1 buys and row 2 goes back.
        cursor(DOWN, "bossHealth", 1);
        step(FIRE, "the equipment bought", () -> stats[4] == held + 2);
        // Row 3 costs 25000 a piece, so two cost 50000 on top of the ship's fee.
        assertEquals(cash - fee - 2 * 25000, intField("cash"));
        cursor(DOWN, "bossHealth", 2);
        step(FIRE, "the ships and equipment", () -> intField("mode") == 5);
        pressUntil(DOWN, "back", () -> GameWorld.action == 2);
        step(FIRE, "the services", () -> intField("mode") == 2);
        pressUntil(DOWN, "back", () -> GameWorld.action == 2);
        step(FIRE, "the greeting", () -> intField("mode") == 0);
        leave(1);
    }

    @Test
    public void captainsLogOpensAndClosesEachTab() throws Exception {
        // Test order isn't fixed here, so the log's first-visit text may or may not come first.
        step(SOFT_LEFT, "the log", () -> state() == 6 || state() == 14);
        if (state() == 14) {
            step(FIRE, "the log", () -> state() == 6);
        }
        for (int tab = 0; tab < 5; tab++) {
            final int t = tab;
            // menuIndex2 picks the tab; blink is true while a tab is open.
            pressUntil(DOWN, "tab " + tab, () -> intField("menuIndex2") == t);
            step(FIRE, "tab " + tab + " open", () -> (Boolean) field("blink"));
            step(FIRE, "tab " + tab + " closed", () -> !(Boolean) field("blink"));
        }
        step(SOFT_LEFT, "the hub", () -> state() == 12);
    }

    // ---- the rules: amounts are set directly, then the screen's button is pressed ----

    /** Texts break at a '~' after a space or a word, keep a last line ending in a space, and cut a too wide word. */
    @Test
    public void textsBreakAtTheMarkAndKeepEveryCharacter() throws Exception {
        // A '~' after a space keeps the space at the end of the line; after a word it breaks
        // without adding one.
        assertArrayEquals(new String[] {"Sold ", "in port"}, (String[]) call("wrapText", "Sold ~in port"));
        assertArrayEquals(new String[] {"Sold", "in port"}, (String[]) call("wrapText", "Sold~in port"));
        assertArrayEquals(new String[] {"Sold all "}, (String[]) call("wrapText", "Sold all "));
        String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        String[] lines = (String[]) call("wrapText", "A " + word);
        assertEquals("A", lines[0]);
        // The 40-character word is wider than a line, so it is cut over more than one line, and
        // joined back it is unchanged.
        assertEquals(word, String.join("", java.util.Arrays.copyOfRange(lines, 1, lines.length)));
        assertTrue(lines.length > 2);
    }

    @Test
    public void marketOrdersAreLimitedByCashSpaceAndHoldings() throws Exception {
        emptyHold();
        enter(1);
        short[] order = shorts("orderAmounts"), prices = shorts("goodPrices"), held = shorts("ownedAmounts");
        // Prices are written into the live array, so buying uses them.
        prices[0] = 10;
        prices[1] = 20;
        set("cash", 1000);
        pressUntil(RIGHT, "row 2", () -> intField("editStart") == 2); // rows 0 and 1 are not edited
        cursor(DOWN, "cursorRow2", 1); // buy
        order[0] = 2;
        order[1] = 3;
        // Both rows are bought with one FIRE: 1000 - 20 - 60 = 920 cash and 5 cargo.
        step(FIRE, "two rows bought", () -> held[1] == 3);
        assertEquals(1000 - 2 * 10 - 3 * 20, intField("cash"));
        assertEquals(5, intField("cargoHeld"));
        prices[0] = 30;
        order[0] = 1;
        step(FIRE, "bought again", () -> held[0] == 3);
        // 20 is (10 + 30) / 2, the old average with the new price, not 50 / 3 per unit.
        assertEquals("the average of old and new price", 20, shorts("avgCost")[0]);

        set("cash", 50); // row 0 costs 20, then one of row 1 fits
        prices[0] = 10;
        order[0] = 2;
        order[1] = 3;
        // With 50 cash, row 0 costs 20, which leaves 30, enough for one of row 1. The order is
        // trimmed to 1 and a text is shown, and nothing is bought.
        closeText(FIRE);
        assertEquals(3, held[1]);
        assertEquals("trimmed to the cash from row 0", 1, order[1]);
        assertEquals(50, intField("cash"));

        set("cash", 100000);
        set("cargoHeld", intField("cargoCapacity") - 4);
        order[0] = 3;
        order[1] = 3;
        // Four places are left: row 0 takes 3, so row 1 is cut to 1 and nothing is bought.
        closeText(FIRE);
        assertEquals(3, held[1]);
        assertEquals("trimmed to the space", 1, order[1]);

        order[0] = 0;
        order[1] = 9; // more than held
        cursor(DOWN, "cursorRow2", 2); // sell
        // Selling 9 with 3 held is refused, and the hold stays.
        closeText(FIRE);
        assertEquals(3, held[1]);

        set("cargoHeld", 5);
        set("cash", 10 * 2 + 20 * 5); // the left soft key favours the selected row
        cursor(UP, "cursorRow2", 0);
        step(LEFT, "row 1", () -> intField("editStart") == 1);
        order[0] = 2;
        put(order, 1, 90);
        // 120 cash less 2 × 10 for row 0 leaves 100, or 5 of row 1. SOFT_LEFT trims only the
        // selected row, so 90 becomes 5 and row 0 keeps 2. put rewrites the 90 if a frame puts
        // back the old value.
        step(SOFT_LEFT, "the selected row trimmed", () -> order[1] == 5);
        assertEquals(2, order[0]);
    }

    @Test
    public void loanIsLimitedToTwiceTheCashAndFiveMillionAndOneAtATime() throws Exception {
        set("currentLevel", 1);
        openForm(2, "loanStage");
        cursor(DOWN, "loanMenuCursor", 2);
        set("loan", 0);
        set("cash", 1000);
        // With 1000 cash the limit is 2000, so 2001 is refused.
        refused("amountTwo", 2001, "more than twice the cash", "loan");
        set("cash", 3000000);
        // 3,000,000 cash would allow 6,000,000 by the cash rule, so 5,000,001 is refused by the
        // five-million cap alone.
        refused("amountTwo", 5000001, "more than five million", "loan");
        set("amountTwo", 5000000);
        step(FIRE, "the largest loan", () -> intField("loan") == 5000000);
        refused("amountTwo", 1, "one loan at a time", "loan");

        set("amountTwo", 0);
        set("cash", 100);
        // amountTwo is cleared first so that only the repayment is asked for, and 200 is more than
        // the 100 cash.
        refused("amountOne", 200, "repaying more than the cash", "loan");
        set("loan", 300);
        set("cash", 1000);
        set("amountOne", 500);
        // Asking to repay 500 on a 300 loan pays 300 only, so 1000 becomes 700.
        step(FIRE, "the loan paid off", () -> intField("loan") == 0);
        assertEquals("only the loan is paid", 700, intField("cash"));
        // With no loan, a repayment is refused and cash stays.
        refused("amountOne", 50, "nothing to repay", "cash");
    }

    @Test
    public void bankMovesOnlyWhatCashAndSavingsHold() throws Exception {
        openForm(3, "depositStage");
        cursor(DOWN, "depositMenuCursor", 2);
        set("cash", 100);
        set("savings", 500);
        // 101 is more than the 100 cash; then 501 is more than the 500 saved.
        refused("optionValueOne", 101, "more than the cash", "savings");
        set("optionValueOne", 0);
        refused("optionValueTwo", 501, "more than the savings", "cash");
        set("optionValueTwo", 400);
        set("optionValueOne", 450); // withdrawn money counts
        // One FIRE does both moves: cash 100 + 400 - 450 = 50 and savings 500 - 400 + 450 = 550.
        // The 450 deposit is more than the 100 cash alone, so the withdrawal must count first, and
        // no text is shown.
        step(FIRE, "both done", () -> intField("optionValueOne") == 0 && intField("optionValueTwo") == 0);
        assertEquals(50, intField("cash"));
        assertEquals(550, intField("savings"));
        assertFalse(GameWorld.battleActive);
    }
}
