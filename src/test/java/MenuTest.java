/*
 * Drives the running game through the main menu, its sub-menus, the pause menu and the record
 * stores, and reads the current screen from GameWorld.frameCount and values through reflection
 * into GameWorld. Each test starts where the one before it stopped: a starts a first campaign, b
 * and c play it and quit with a save, d starts a second campaign over that save, and later tests
 * reach the main menu through toMainMenu. The helpers choose and quitToMenu build on pressUntil
 * and wait at each step for the screen number it should lead to. Running in name order is what
 * keeps this chain valid.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2-6 and 17 from the main menu: new game, continue, sound, info pages, pause menu, save and
 * load. The tests share one running game and go in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

    /** From the game, quits through the pause menu; elsewhere waits for the main menu. */
    static void toMainMenu() throws Exception {
        // Screen 36 is the running game, the one a_ waits for, and only from there does the pause
        // menu have to be used to reach the main menu.
        if (GameWorld.frameCount == 36) {
            quitToMenu();
        }
        waitFor("the main menu", () -> GameWorld.frameCount == 0);
    }

    /** Moves the cursor to a row and presses FIRE until the screen it opens is up. */
    static void choose(int row, String what, Condition condition) throws Exception {
        // GameWorld.action holds the highlighted row. Only DOWN is pressed, so a row above the
        // cursor is reached only if the cursor comes round from the last row.
        pressUntil(DOWN, "row " + row, () -> GameWorld.action == row);
        // FIRE is repeated because a single press can be dropped or can arrive before the menu
        // reacts.
        pressUntil(FIRE, what, condition);
    }

    /**
     * Screen 1 is the pause menu and row 2 its quit row. The confirm screen (7, confirmKind 3)
     * opens on no, as d_ shows when FIRE there goes back, so UP first moves to yes at row 0.
     */
    static void quitToMenu() throws Exception {
        pressUntil(SOFT_RIGHT, "the pause menu", () -> GameWorld.frameCount == 1);
        choose(2, "the quit question", () -> GameWorld.frameCount == 7 && GameWorld.confirmKind == 3);
        pressUntil(UP, "yes", () -> GameWorld.action == 0);
        pressUntil(FIRE, "the main menu", () -> GameWorld.frameCount == 0);
    }

    /**
     * Values come back in the order of the names, so two reads can be compared with
     * assertArrayEquals.
     */
    static int[] read(String... names) throws Exception {
        int[] values = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = intField(names[i]);
        }
        return values;
    }

    /**
     * Sets each field to 1, so that any saved value found afterwards must have been written by the
     * load.
     */
    static void scramble(String... names) throws Exception {
        for (String name : names) {
            set(name, 1);
        }
    }

    @Test
    public void a_newGameWithoutASave() throws Exception {
        // Starts the emulator once for the JVM and returns on the sound question, screen 7.
        startGame();
        pressUntil(FIRE, "the title", () -> GameWorld.frameCount == 31); // sound on
        pressUntil(FIRE, "the main menu", () -> GameWorld.frameCount == 0);
        choose(0, "the new game menu", () -> GameWorld.frameCount == 2);
        choose(0, "the level screen", () -> GameWorld.frameCount == 23);
        assertEquals(0, intField("level"));
        // RIGHT goes from level 0 past level 1 to level 2, which is still locked in a campaign
        // without a save.
        pressUntil(RIGHT, "level 2", () -> intField("level") == 2);
        assertEquals("This level is locked.", ((String[]) field("message"))[0]);
        press(FIRE);
        // Checked after the 160 ms that press waits, which lets frames run on the FIRE.
        assertEquals("the locked level ignores FIRE", 23, GameWorld.frameCount);
        pressUntil(LEFT, "level 1", () -> intField("level") == 1);
        assertEquals("Merchant", ((String[]) field("message"))[0]);
        pressUntil(FIRE, "the summary", () -> GameWorld.frameCount == 30);
        pressUntil(FIRE, "the game", () -> GameWorld.frameCount == 36 && GameWorld.state == 12);
        // Level 1 begins with 6000 cash and a 2000 loan.
        assertEquals(6000, intField("cash"));
        assertEquals(2000, intField("loan"));
    }

    /** Sound on: the port hub plays /1.ott; the pause menu turns it off, and then nothing plays. */
    @Test
    public void b_soundPlaysOnlyWhenOn() throws Exception {
        waitFor("the hub tone", () -> GameWorld.snd.playing);
        // The tone is read in a single call into a 100-byte buffer, and copyOf trims it to the
        // bytes read before the comparison with what the sound player was given.
        byte[] tone = new byte[100];
        int length = getClass().getResourceAsStream("/1.ott").read(tone);
        assertArrayEquals(java.util.Arrays.copyOf(tone, length), GameWorld.snd.data);
        pressUntil(SOFT_RIGHT, "the pause menu", () -> GameWorld.frameCount == 1);
        assertFalse("pausing stops the tone", GameWorld.snd.playing);
        // Row 1 of the pause menu switches sound, and the pause menu stays open.
        choose(1, "sound off", () -> GameWorld.soundOn == 0);
        assertEquals(1, GameWorld.frameCount);
        choose(0, "the game", () -> GameWorld.frameCount == 36);
        int tick = intField("tick");
        // Math.abs accepts tick moving either way; 20 frames give the hub time to start its tone
        // if sound were still on.
        waitFor("frames at the port", () -> Math.abs(intField("tick") - tick) > 20);
        assertFalse("sound off plays nothing", GameWorld.snd.playing);
    }

    /** Quit from the pause menu saves; Continue brings back cash, loan, date, cargo and port. */
    @Test
    public void c_quitSavesAndContinueReloads() throws Exception {
        String[] names = {"cash", "loan", "day", "year", "cargoHeld", "currentLevel"};
        // This is the live array inside GameWorld, so the writes below change the hold itself, and
        // cargoHeld is raised by the same 4 to match it.
        short[] held = (short[]) field("ownedAmounts");
        held[3] = 4;
        set("cargoHeld", (short) (intField("cargoHeld") + 4));
        set("day", (byte) 15);
        set("currentLevel", (byte) 2);
        // Snapshot taken just before quitting, which is the point at which the save is written.
        int[] before = read(names);
        quitToMenu();
        scramble(names);
        // Cleared together with the scrambled fields, so the 4 can come back only from the save.
        held[3] = 0;
        // With a save present, row 0 of the main menu opens the continue menu, screen 3, rather
        // than the new game menu, screen 2, seen in a_.
        choose(0, "the continue menu", () -> GameWorld.frameCount == 3);
        pressUntil(FIRE, "the game", () -> GameWorld.frameCount == 36 && GameWorld.state == 12);
        assertArrayEquals(before, read(names));
        // held is the array taken before quitting, so this passes only if loading fills that same
        // array rather than putting a new one in the field.
        assertEquals(4, held[3]);
    }

    @Test
    public void d_hidingPausesAndANewGameOverASaveAsksFirst() throws Exception {
        Display display = Display.getDisplay(GameCanvas.midlet);
        GameCanvas canvas = canvas();
        // Showing another displayable hides the canvas, and the game answers that by opening its
        // pause menu.
        display.setCurrent(new Form("away"));
        waitFor("the pause menu", () -> GameWorld.frameCount == 1);
        display.setCurrent(canvas);
        // Keys pressed before the canvas is shown again would go to the form.
        waitFor("the canvas", () -> canvas.isShown());
        pressUntil(FIRE, "the game", () -> GameWorld.frameCount == 36);

        quitToMenu();
        choose(0, "the continue menu", () -> GameWorld.frameCount == 3);
        choose(2, "the new game question", () -> GameWorld.frameCount == 7 && GameWorld.confirmKind == 1);
        // The question opens on no, so FIRE leads back to the continue menu and the save stays.
        pressUntil(FIRE, "the continue menu (no)", () -> GameWorld.frameCount == 3);
        choose(2, "the new game question", () -> GameWorld.frameCount == 7);
        pressUntil(UP, "yes", () -> GameWorld.action == 0);
        pressUntil(FIRE, "the level screen", () -> GameWorld.frameCount == 23);

        set("active", false); // the campaign was won: level 2 opens
        pressUntil(RIGHT, "level 2", () -> intField("level") == 2);
        assertEquals("Tycoon", ((String[]) field("message"))[0]);
        pressUntil(FIRE, "the game", () -> GameWorld.frameCount == 36 && GameWorld.state == 12);
        // Level 2 begins with 20000 cash, a 60000 loan and gameType 1.
        assertEquals(20000, intField("cash"));
        assertEquals(60000, intField("loan"));
        assertEquals(1, intField("gameType"));
    }

    /** Opens a text page from a menu row; FIRE must bring back the menu it came from. */
    static void page(int row, int page, int menu) throws Exception {
        choose(row, "page " + page, () -> GameWorld.frameCount == page);
        assertTrue(((String[]) field("message")).length > 0);
        pressUntil(FIRE, "menu " + menu, () -> GameWorld.frameCount == menu);
    }

    @Test
    public void e_infoPagesAndSoundMenu() throws Exception {
        toMainMenu();
        // Main menu row 1 opens help (32). Row 3 opens menu 5, whose row 0 shows credits (33) and
        // whose row 1 opens menu 6 with pages 34 and 35, and row 2 of menu 6 goes back.
        page(1, 32, 0);
        choose(3, "menu 5", () -> GameWorld.frameCount == 5);
        page(0, 33, 5);
        choose(1, "menu 6", () -> GameWorld.frameCount == 6);
        page(0, 34, 6);
        page(1, 35, 6);
        choose(2, "the main menu", () -> GameWorld.frameCount == 0);

        choose(2, "menu 4", () -> GameWorld.frameCount == 4);
        int sound = GameWorld.soundOn;
        // soundOn is 0 or 1, so 1 - sound is the other value.
        pressUntil(FIRE, "sound toggled", () -> GameWorld.soundOn == 1 - sound);
        choose(2, "the main menu", () -> GameWorld.frameCount == 0);
    }

    /** Each saved field, the journal and introDone come back from the two record stores. */
    @Test
    public void f_saveAndLoadRoundTrip() throws Exception {
        toMainMenu();
        String[] names = {"cash", "savings", "loan", "day", "year", "month", "savingsRate",
            "interestRate", "currentLevel", "cargoCount", "cargoHeld", "cargoCapacity", "fee", "frameCounter"};
        int[] saved = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // cargoCount (index 9) gets 3, and the others get 40, 45 and so on up to 105 for
            // frameCounter at index 13, all of which fit into byte fields.
            saved[i] = i == 9 ? 3 : 40 + i * 5; // bytes stay below 128
            set(names[i], saved[i]);
        }
        short[] held = (short[]) field("ownedAmounts");
        short[] stats = (short[]) field("stats");
        held[2] = 12;
        stats[1] = 77;
        set("introDone", true);
        // call runs the first declared method with that name, so saveGame is found by name alone
        // and takes no arguments here.
        call("saveGame");
        // The entry is added after saveGame, yet loadGame must bring it back, so the test expects
        // the journal to be kept in its own record store, the second of the two counted below.
        call("addJournalEntry", "Sold 5 crates");
        String journal = field("journalText").toString();
        int entries = intField("journalCount");

        assertEquals("the save and the journal", 2, RecordStore.listRecordStores().length);

        scramble(names);
        held[2] = 0;
        stats[1] = 0;
        set("introDone", false);
        set("journalText", new StringBuffer());
        set("journalCount", 0);
        call("loadGame");
        assertArrayEquals(saved, read(names));
        assertEquals(12, held[2]);
        assertEquals(77, stats[1]);
        assertTrue("a save at startup leads Play to the continue menu", (Boolean) field("introDone"));
        assertEquals(journal, field("journalText").toString());
        assertEquals(entries, intField("journalCount"));
    }

    /** Every confirm press turns the pager back to page 0, so a text paged forward leaves none. */
    @Test
    public void g_aTextOpensOnItsFirstPageAfterAnotherWasPaged() throws Exception {
        toMainMenu();
        choose(1, "the help text", () -> GameWorld.frameCount == 32);
        String[] help = (String[]) field("message");
        String last = help[help.length - 1];
        // DOWN pages the help forward until its last line appears among the characters queued for
        // drawing.
        pressUntil(DOWN, "the last help page", () -> drawnText().contains(last));
        pressUntil(FIRE, "the main menu", () -> GameWorld.frameCount == 0);
        choose(3, "menu 5", () -> GameWorld.frameCount == 5);
        choose(0, "the credits", () -> GameWorld.frameCount == 33);
        String[] credits = (String[]) field("message");
        // If the pager kept the help's page, the credits would open further on and these first
        // seven lines would never be drawn together.
        String firstPage = String.join("", java.util.Arrays.copyOf(credits, 7)); // seven lines a page
        waitFor("the credits' first page", () -> drawnText().contains(firstPage));
        pressUntil(FIRE, "menu 5", () -> GameWorld.frameCount == 5);
        choose(2, "the main menu", () -> GameWorld.frameCount == 0);
    }

    /** From the main menu over a save: Play, new campaign, yes, level 0, summary, the port. */
    static void newCampaign() throws Exception {
        // Row 1 of the continue menu asks the new-campaign question (confirmKind 1), which opens
        // on no, so UP moves to yes.
        choose(0, "the continue menu", () -> GameWorld.frameCount == 3);
        choose(1, "the new game question", () -> GameWorld.frameCount == 7 && GameWorld.confirmKind == 1);
        pressUntil(UP, "yes", () -> GameWorld.action == 0);
        pressUntil(FIRE, "the level screen", () -> GameWorld.frameCount == 23);
        // LEFT is pressed until level 0 is shown, whatever level the screen opens on.
        pressUntil(LEFT, "level 0", () -> intField("level") == 0);
        pressUntil(FIRE, "the summary", () -> GameWorld.frameCount == 30);
        pressUntil(FIRE, "the game", () -> GameWorld.frameCount == 36 && GameWorld.state == 12);
    }

    @Test
    public void h_aNewCampaignOverASaveStartsAtTheFirstTask() throws Exception {
        newCampaign();
        // The test expects loadTask(true) to move alertLevel from 0 to 1, and a fresh campaign
        // over the save to put it back to 0.
        call("loadTask", true); // the first task is done
        assertEquals(1, intField("alertLevel"));
        quitToMenu();
        newCampaign();
        assertEquals(0, intField("alertLevel"));
    }
}
