import com.nokia.mid.sound.Sound;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 * Holds the game's shared state, mostly in static fields and fixed lookup tables, and runs the
 * startup load and the main frame loop. loadEngine must run first: it loads the saved game, reads
 * the sprite attribute table, map, sprite sheets, menu strings and sine table into the
 * SpriteEngine, and advances GameCanvas.loadProgress after each step. gameLoop then repeats until
 * GameCanvas.exitFlag is set. Each pass sends the frame to drawGame or drawInterface, depending on
 * frameCount, and waits until GameCanvas.frameDelay milliseconds have passed since the frame
 * began.
 */

/**
 * Nearly all fields are static, so every GameWorld instance reads and writes the same state. Only
 * the instance fields, such as exitRequested, the camera values and the fixed-size arrays, belong to
 * one object.
 */

/**
 * Runs the game's menu system as a state machine keyed on frameCount. Each drawInterface call
 * first handles a confirm press, moving between screen ids and loading text through readMessages.
 * It then queues drawing for whichever screen is now current. drawMenu moves action on up/down
 * keys, and drawInterface reads action on the next confirm, so the two share a choice only through
 * that static field. Screen 7 is a shared confirmation screen whose meaning is picked by confirmKind,
 * which is always set just before entering it. Nearly all state is static and shared by every
 * instance.
 */

/*
 * Runs one frame of a screen-driven game loop that manages trading, loans, deposits, repairs,
 * equipment, map travel and battles. drawGame first snapshots the key flags from input.keyStates.
 * When no dialog is up (battleActive false), it routes the confirm key, key code 49, the action
 * key, and the down and up keys by the byte state. It then draws the screen for that state,
 * overlays the dialog, and clears GameCanvas.lastKey. Nearly all data lives in static fields
 * shared across frames: funds in cash, stock in cargoHeld and cargoCapacity, per-item arrays orderAmounts,
 * goodPrices and ownedAmounts, and the task fields activeMode, blockedIndex and idleTime.
 */

/**
 * Most fields are static, so every instance reads and writes the same screen, trade and task data;
 * the non-static ones are per-instance voyage and battle flags.
 */

/**
 * Draws the game's map screen and its tabbed side menu by queuing drawing commands on the shared
 * SpriteEngine, using static state that persists between calls. Each call of updateMenu first
 * draws the level scene through drawFrame2. It then reads the left and right keys from the
 * GameCanvas, either to switch menu pages or to move inside the open page, and finally draws that
 * page or the main panel, the bottom bar and the date line. drawFrame2 draws the marker and health
 * bar through drawScrollingMessage, which switches state to 8 and builds message once its drop
 * counter passes 50. Text comes from labelTable and spriteSizes at fixed row numbers, and every
 * position is relative to graphics.offsetX and offsetY inside a 176 by 208 area.
 */

/*
 * Draws a game's map and menu screens and moves a marker along a path across the map. drawScreen
 * draws whichever numbered menu `mode` selects, and in mode 8 it also handles the up and down
 * keys. drawMap draws the map's active cells and the chosen target, and while `animating` is set
 * it calls updatePath once per frame. updatePath advances the marker one point per frame over
 * per-segment point arrays that buildSegment fills one segment at a time from `pathCoords`. It
 * pauses the marker for hit or flight events, and at the end of the path it clears the path state
 * and either sets `state` to 9 or calls advanceRound.
 */

/**
 * Runs the screen flow and battle logic of a game, with all shared progress kept in static fields
 * that every method reads and writes. The byte state selects the active screen. tryPushScreen and
 * updateBattle interrupt play by saving the current message, loading new text through readMessages
 * and switching state, and bits in frameCounter make each interrupt fire once per game. Drawing
 * layers sprites through graphics.addSprite and text through drawText on a 176 by 208 area, with x
 * 88 as the horizontal center. Battles move projectiles stored in boardGrid against the player
 * values in stats and the enemies table, and battleOutcome, phase and battleActive decide what
 * follows.
 */

/*
 * Runs the ship battle. setupFormationA or setupFormationB fill the enemies table with positions,
 * hit points, firing intervals and a summed bonusReward. setupFormationB takes its anchor points
 * from bossParts, so initBoss must fill those first. Each frame drawEnemies draws every ship not
 * yet gone, its sinking, the selected ship's health bar and blinking marker, and calls spawnShot
 * for any active ship whose interval divides tick. spawnShot writes shots into rows 15 to 24 of
 * boardGrid, with player shots leaving stats[11], stats[12] for enemies and enemy shots aiming
 * back at that point, while explosions live in two small slot pools aged each frame and
 * advancePhase moves state and phase on.
 */

/*
 * Holds the game's shared state and the logic around it: character stats, an in-game weekly
 * calendar that compounds two balances each month, fixed pools of effect and bullet slots, and
 * fixed-point trigonometry helpers. Tasks come from resources named "T" plus a file number.
 * loadTask reads a task's header, including the byte offsets of its subtasks, and loadSubTask then
 * reopens the same file, skips to the offset picked by cargoMax and advances cargoMax so the next
 * call reads the next subtask. Every string read from a task file goes through parseText and then
 * wrapText, which share the static logLines buffer.
 */

/*
 * Holds the static state of a J2ME game and the routines around it: saving that state and a capped
 * text journal to RMS record stores, reading string lists and short tables from resources, drawing
 * text glyph by glyph through the sprite engine, editing a number with the keypad, and loading and
 * playing Nokia tone sounds. saveGame and loadGame must move fields in exactly the same order,
 * with each variable-length section preceded by its count. drawText and editNumber draw through
 * the shared static engine and read input, so both must be set first. All sound goes through the
 * single static snd, and soundOn decides whether it plays.
 */
public final class GameWorld {
    /**
     * Set by the constructor and used by every loader and the loop. Because it is static, building
     * a new GameWorld replaces it for all code.
     */
    /**
     * Receives every queued drawing command; offsetX and offsetY are added to all coordinates, so
     * whole screens are positioned through them.
     */
    // ---- Fields ----
    private static SpriteEngine graphics;
    /**
     * Key source read as booleans: indexes 1 and 6 move the menu cursor, 2 and 5 change the
     * new-game option, and 8 confirms.
     */
    /**
     * Key source; drawGame reads its message array at indices 2, 5, 8, 13 and 14 as the down, up,
     * action, confirm and cancel flags.
     */
 // sprite engine instance
    private static GameCanvas input;
    /**
     * Filled from the /MENU resource as groups, then entries, then strings. Group 8 is moved out
     * to spriteSizes and its slot is set to null.
     */
    // label tables
    /**
     * Text lookup: [14][i][0] names a trade row, [20][k][0] names an equipment row, and half the
     * length of [24] bounds keyHold.
     */
    /**
     * Text table indexed as [group][entry][0]; for example, group 14 holds item names by item
     * index and group 9 holds the screen titles.
     */
    /**
     * Read by parseText and nothing else here: labelTable[13][i][0] is the text put in place of a
     * placeholder for index i.
     */
    private static String[][][] labelTable;
    // label strings
    /**
     * Holds text fragments, not sizes: entries 43 to 47 and 49 to 51 are joined with spaces to
     * build journal lines.
     */
 // localized labels
    private static String[][] spriteSizes;
    // selected menu item
    /**
     * Selected option in the current dialog; action-key handlers branch on 0, 1 and 2, and cancel
     * resets it to 0.
     */
    public static byte action;
    // current menu screen id
    /**
     * Set to 1 by cancel so that stopSound runs at the end of that frame unless paused; state 8
     * with option 1 sets it back to 0.
     */
    public static int frameCount;
    // which question confirmation screen 7 asks (0 sound, 1 new game, 2 exit, 3 quit)
    public static int confirmKind;
    private static Random random;
    /**
     * Holds the map width in tiles read from the map resource, and mapRows holds the height.
     * Both are set only by loadMap.
     */
    private static int mapColumns;
    private static int mapRows;
    /**
     * Set to 1 together with GameCanvas.exitFlag when exit is confirmed on screen 7 with confirmKind 2.
     */
    public int exitRequested = 0;
    // draw counter for animation
    /**
     * Frame counter kept within 0 to 1001; its value modulo n picks one of n consecutive message
     * variants, e.g. tick 10 with 37 + tick % 7 reads message 40.
     */
    private static int tick;
    /**
     * Starts as a one-element array rather than null, so drawScrollList has an array to draw
     * before readMessages is first called.
     */
    /**
     * Text lines currently shown; replaced by readMessages, parseText and formatText results and
     * passed to drawDialog and updateDialog.
     */
    /**
     * Wrapped lines of the current message: drawScrollingMessage replaces it with the filled-in
     * text of readMessages(141), and page 2 shows it when inDetail is set.
     */
    /**
     * Lines of text drawn by drawTextBlock; each event replaces the whole array with the result of
     * readMessages or wrapText.
     */
    /**
     * Text shown by the paged drawers; tryPushScreen and updateBattle replace it after saving the
     * old array in originY.
     */
    
    //Strings
    private static String[] message = {""};
    /**
     * Text saved for state 14; leaving that state copies it back into message and drops the
     * reference.
     */
    private static String[] originY;
    // set once a new game has been started
    
    //Booleans
    private static boolean introDone = false;
    /**
     * While true, the third new-game option (level 2) shows readMessages(7), gets no selected
     * icon, and a confirm on it is ignored.
     */
    /**
     * Cleared both when the last task is finished and when state 15 is confirmed.
     */
 // message shown before the current one
    private static boolean active = true;
    // x position of the scrolling title
    private static int scrollOffset = -44;
    /**
     * Running vertical offset inside drawMenu: reset to 3 per call, plus 15 per text row and 3
     * between items.
     */
    private static int cursorY;
    // current option selected for level
    /**
     * Row index into allowedIndexes and tileIndexes; it also picks the state 4 charge and the
     * ending message 144 + level.
     */
    /**
     * Added to 15 to choose the portrait sprite in drawMainPanel, so level 0 draws sprite 15.
     */
    /**
     * Row index into activeTargets, so it must stay between 0 and 2.
     */
    
    //Bytes
    private static byte level;
    /**
     * Holds action from screen 2, or action minus 1 from screen 3; on screen 23 a value of 1
     * starts the game at once, while any other value goes through summary screen 30.
     */
    private static byte gameType;
    /**
     * Position in the enemyDefs[currentLevel] list on the hub screen; up and down wrap it around
     * that list's length.
     */
    public static byte battleStyle;
    /**
     * Current screen; values 0 to 9 and 12 to 16 have handlers, and the draw switch at the end of
     * drawGame renders whichever value is left after key handling.
     */
    /**
     * Active screen: startNewGame, resetLevel and advanceRound set 12, updateFlee sets 13 after a
     * completed flee, tryPushScreen sets 14 and updateBattle sets 7.
     */
    public static byte state;
    /**
     * Screen that state 14 returns to.
     */
    public static byte lastScreenState;
    /**
     * Current location, used as an index into enemyDefs, xPositions and yPositions, and compared
     * with the task location fields.
     */
    private static byte currentLevel = 0;
    /**
     * How many leading entries of each allowedIndexes row the map cursor may select, so with 4
     * only the first four of the seven are reachable.
     */
    /**
     * Only the first numTargets entries of a map's row are drawn or can be picked as a new target,
     * so it must not exceed 7.
     */
    /**
     * Starts at 4 and grows only through reward 17; parseText reads
     * allowedIndexes[level][cellCount - 1], so it must stay between 1 and 7.
     */
    private static byte cellCount = 4;
    /**
     * Start and target locations of a map voyage; a voyage starts only when they differ.
     */
    /**
     * currentCell and targetCell index xPositions and yPositions, so they must stay between 0 and
     * 9.
     */
    private static byte from = 0;
    private static byte destination = 0;
    /**
     * Three rows of seven values, each between 0 and 9, so any entry can index the ten-entry
     * tables below.
     */
    /**
     * Per-level location indices offered on the map; e.g. level 0 with cellCount 4 allows 0, 4, 6
     * and 1.
     */
    // Map cells that are active on each map
    /**
     * One row per level (0 to 2); startNewGame takes the first entry of the row as the starting
     * currentLevel, so level 1 starts at 7 and level 2 at 9. A level outside 0 to 2 makes that
     * lookup throw.
     */
    /**
     * One row of seven indexes per level; a small index read from task data or text picks an entry
     * from the current level's row, e.g. level 1, index 2 gives 3. The loaders never map the value
     * 10 through this table.
     */
    private static byte[][] allowedIndexes = {{0, 4, 6, 1, 2, 8, 5}, {7, 4, 3, 5, 8, 2, 9}, {9, 5, 7, 2, 1, 6, 8}};
    /**
     * Three rows of twenty indexes each. The rows share many values at the same positions and
     * differ only at some of them.
     */
    private static byte[][] tileIndexes = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19},
            {20, 21, 2, 3, 4, 5, 6, 7, 22, 9, 23, 11, 12, 13, 14, 15, 16, 24, 25, 26},
            {27, 28, 2, 3, 4, 29, 6, 30, 31, 9, 32, 11, 12, 13, 14, 33, 16, 34, 35, 36}};
    /**
     * One row per index 0 to 9. Each entry is a group of three shorts, and rows hold three to five
     * entries.
     */
    private static short[][][] enemyDefs = {{{0, 100, 31}, {3, 10, 38}, {1, 0, 79}, {4, 98, 65}},
            {{0, 46, 27}, {2, 0, 43}, {1, 70, 64}, {5, 120, 108}, {4, 120, 42}},
            {{0, 102, 35}, {4, 59, 69}, {3, -2, 64}, {5, 1, 92}, {1, 129, 88}},
            {{0, 108, 28}, {3, 60, 50}, {2, 0, 50}, {1, 4, 76}, {4, 120, 64}},
            {{0, 0, 35}, {1, 60, 60}, {5, 5, 75}, {4, 115, 55}},
            {{0, 0, 32}, {1, 2, 80}, {4, 60, 68}, {5, 105, 112}, {3, 114, 45}}, {{0, 0, 35}, {1, 55, 55}, {2, 105, 45}},
            {{2, 104, 48}, {0, 36, 25}, {4, 0, 45}, {1, 58, 72}}, {{0, 50, 78}, {1, -3, 72}, {4, 120, 70}},
            {{0, 10, 29}, {3, -10, 62}, {4, 64, 52}, {1, 126, 57}}};
    /**
     * Ten rows like enemyDefs. An entry's length is always a multiple of three, so one entry can
     * carry several three-value groups in a row.
     */
    private static short[][][] itemDefs = {{{103, 100, 65}, {103, 12, 70},
            {105, -27, 117, 105, 5, 117, 105, 37, 117, 105, 69, 117}, {103, 100, 100}},
            {{103, 46, 54}, {100, -12, 74}, {105, -32, 100, 105, 0, 100, 105, 32, 100, 105, 64, 100, 105, 96, 100},
            {105, 90, 144, 105, 122, 144}, {102, 105, 76}},
            {{100, 80, 61}, {101, 58, 100}, {100, -12, 97}, {105, -32, 128, 105, 0, 128},
            {105, 66, 125, 105, 98, 125, 105, 130, 125}},
            {{103, 108, 50, 103, 108, 56, 103, 108, 62}, {101, 60, 80}, {100, -13, 80}, {105, -32, 102, 105, 0, 102},
            {105, 88, 102, 105, 120, 102, 105, 150, 102}},
            {{103, 0, 60}, {101, 64, 90}, {105, -32, 112, 105, 0, 112, 105, 32, 112}, {101, 100, 86}},
            {{103, 0, 57}, {105, -32, 118, 105, 0, 118, 105, 32, 118, 105, 64, 118}, {101, 50, 100},
            {105, 92, 149, 105, 124, 149}, {103, 114, 75}}, {{103, -5, 60}, {101, 45, 85}, {101, 105, 75}},
            {{103, 94, 79}, {103, 30, 50}, {101, 0, 75}, {105, -32, 110, 105, 0, 110, 105, 32, 110, 105, 64, 110}},
            {{101, 40, 103}, {101, -10, 103}, {101, 120, 103}},
            {{103, -10, 56}, {101, -5, 92}, {101, 60, 84}, {101, 115, 84}}};
    /**
     * priceTable, xPositions and yPositions each have ten entries, so they can be read in parallel
     * with one index from 0 to 9.
     */
    /**
     * Indexed by currentLevel and passed to graphics.scrollToward as the scroll target; for
     * example currentLevel 7 scrolls toward 540.
     */
    
    //Shorts
    private static short[] priceTable = {600, 520, 70, 345, 261, 610, 435, 540, 1, 175};
    /**
     * Map coordinates of the ten locations, paired by index with yPositions and used as the
     * endpoints of voyage segments.
     */
    // Screen coordinates of the map cells
    private static short[] xPositions = {70, 46, 85, 120, 135, 140, 155, 90, 35, 10};
    /**
     * Paired with xPositions by cell index; for example, cell 6 is drawn at (155, 35) relative to
     * the graphics offset.
     */
    private static short[] yPositions = {95, 152, 134, 145, 98, 66, 35, 33, 50, 106};
    /**
     * Recomputed as stats[0] + stats[13] after a repair, which zeroes stats[13].
     */
    /**
     * Sprite id drawn at the marker position, lowered by rowOffset and by the drop counter
     * stats[16].
     */
    private static byte cursorSprite = 2;
    /**
     * Units currently held across all trade rows and equipment; cargoCapacity is the limit, so cargoCapacity
     * - cargoHeld is free space and messages 93 and 104 report a breach.
     */
    /**
     * Shown as "cargoHeld/cargoCapacity" on pages 3 and 4; while cargoHeld exceeds cargoCapacity, page 4 adds a notice
     * line above its rows.
     */
    private static short cargoHeld = 0;
    /**
     * Capacity compared with cargoHeld; it is also formatted into message 93.
     */
    private static short cargoCapacity = 0;
    /**
     * Spendable balance: purchases, fees and repayments subtract from it, while sales, loans and
     * withdrawals add to it.
     */
    /**
     * Shown through formatCount2 on the main panel, and put into the built message for %G
     * (formatCount2) or %R (the range label from formatCount).
     */
    /**
     * Gets task money rewards and 6000 per unit of stats[2] that changeShip trims.
     */
    
    //Integers
    private static int cash = 0;
    /**
     * Deposited balance moved to and from cash by the state 3 screen.
     */
    private static int savings = 0;
    /**
     * Outstanding loan; borrowing adds the same amount to cash and loan, and repaying
     * subtracts from both.
     */
    private static int loan = 0;
    
    //Byte
    private static byte savingsRate = 2;
    private static byte interestRate = 10;
    /**
     * Read only in the quit branch of screen 7, where a true value skips saveGame.
     */
    private boolean busy = false;
    /**
     * Cycles through 11, 12 and 13 in updateRowOffset; it moves the marker down by that many
     * pixels and is also passed as the sprite id of the image drawn while no drop is running.
     */
    /**
     * Vertical bob for ship drawing; drawEnemies adds rowOffset - 11, so the starting value 11
     * draws ships at their stored y.
     */
    private int rowOffset = 11;
    /**
     * -1 means no status icon flashes; 0 to 2 pick one of the three icons counted from the left,
     * since drawStatusIcons compares it with 2 - marker.
     */
    private byte aimIndex = -1;
    /**
     * Calls of drawStatusIcons left before aimIndex is cleared.
     */
    private byte aimTimer = 0;
    /**
     * False shows the main panel, where left and right choose a page; true shows the chosen page,
     * where left and right act inside it.
     */
    private static boolean blink;
    /**
     * When set, page 2 shows message as paged text in place of the action list.
     */
    private static boolean inDetail;
    /**
     * Page 3 shows its table only while set; the left and right slot searches also run only while
     * it is set.
     */
    private static boolean editing;
    /**
     * Selected entry in the state 6 list; it indexes actionQueue to pick the detail message.
     */
    /**
     * Selected row on page 2; it may equal cargoCount, which selects the trailing inputY entry.
     */
    private static byte cursorIndex;
    /**
     * Page of the state 6 screen; page 3 makes the action key rescan held rows.
     */
    /**
     * Open or highlighted menu page, kept between 0 and labelTable[11].length - 1 and wrapping at
     * both ends.
     */
    private static byte menuIndex2;
    /**
     * Count of rows with nonzero ownedAmounts, rebuilt on page 3 of state 6.
     */
    /**
     * Page 3 draws its forward arrow only while editIndex is below nonEmpty - 1.
     */
    private static byte nonEmpty;
    /**
     * Position of editStart among the slots with a nonzero ownedAmounts entry; it moves by one
     * whenever editStart moves.
     */
    private static byte editIndex;
    /**
     * Step within the state 0 screen; the action key moves it through 0 to 7 as traced in the
     * state 0 handler.
     */
    /**
     * Selects what drawMainMenu shows under the title: 1 is the summary, 2 the list, 4 and 6 the
     * choice buttons, 5 and 7 the help pages, and 0 or 3 the _strings1 message.
     */
    private static int subState;
    /**
     * Selected row in the state 1 order list; state 6 reuses it for the first row with holdings.
     */
    /**
     * Slot of goodPrices, ownedAmounts and avgCost shown on page 3; left and right only move it to
     * slots whose ownedAmounts entry is nonzero.
     */
    private static byte editStart = 0;
    /**
     * Number of trade rows in use in orderAmounts, goodPrices, ownedAmounts and avgCost, which all have
     * room for nine.
     */
    /**
     * The forward slot search stops at index cursorMax - 1.
     */
    
    /**
     * Number of entries of goodPrices, ownedAmounts and avgCost that are written and read back. It
     * must not exceed 9, their length, or loadGame fails partway and only logs the exception.
     */
    private static byte cursorMax;
    /**
     * State 1 focus: 0 means up and down move editStart, while 1 buys, 2 sells, 3 sells everything
     * and 4 exits when the action key is pressed.
     */
    public static byte cursorRow2 = 0;
    /**
     * orderAmounts, goodPrices, ownedAmounts and avgCost all have nine slots, so one index covers all four.
     */
    /**
     * Pending order quantity per trade row; buying and selling use it and then zero it.
     */
    // amount typed in the shop for each item
    private static short[] orderAmounts = new short[9];
    /**
     * Unit price per trade row; the clamps divide by it, so a row that gets trimmed needs a
     * nonzero price.
     */
    /**
     * Page 3 colours its fourth column by comparing this slot with avgCost.
     */
    /**
     * Current shop price per item, rewritten by rollShopStock; indexes 0..8 match orderAmounts,
     * ownedAmounts and the item sprites 36 + index.
     */
    private static short[] goodPrices = new short[9];
    /**
     * Units held per trade row; their sum moves together with cargoHeld.
     */
    private static short[] ownedAmounts = new short[9];
    /**
     * Average buy price per row, updated as the plain mean of the old average and the new price
     * (100 then a buy at 140 gives 120, whatever the quantities) and reset to 0 when nothing is
     * held.
     */
    // price paid for the items currently owned
    private static short[] avgCost = new short[9];
    /**
     * Passed to changeShip once the mode 7 fee is paid.
     */
    /**
     * Range 3..5 picked by rollShopStock; it chooses the band tierAmount is drawn from.
     */
    private static int category = 3;
    /**
     * Charge paid in state 5 modes 6 and 7.
     */
    private static int fee = 0;
    /**
     * Row index the state 1 cursor steps over when nonzero.
     */
    /**
     * Item taken away by the random event in rollShopStock; 0 means nothing was taken, since only
     * items 7 and 8 can ever be chosen.
     */
    private static byte seizedItem = 0;
    /**
     * Loan screen step (0 intro, 1 task variant, 2 entry, 3 task completion); loanPhase is the
     * entry focus, and only 2 and 3 act on the action key.
     */
    private static int loanStage;
    private static int loanMenuCursor = 0;
    /**
     * Repay request for the loan screen; amountTwo is the borrow request.
     */
    private static int amountOne;
    /**
     * Borrow request; it is accepted only while loan is 0, up to twice cash and at most
     * 5000000.
     */
    private static int amountTwo;
    private static int depositStage;
    private static int depositMenuCursor = 0;
    private static int optionValueOne;
    private static int optionValueTwo;
    /**
     * Step of the state 4 screen (0 intro, 1 task variant, 2 options, 3 task completion).
     */
    private static int buyStage;
    /**
     * In mode 8 it acts as the confirm choice: 0 keeps editing, 1 attempts the purchase and 2 goes
     * back to mode 5.
     */
    private static int bossHealth;
    private static int bonusScore = 0;
    private static int extraCounter = 0;
    /**
     * Equipment order, unit prices and owned amounts, indexed alike; each unit of row 0 also adds
     * 5 to cargoHeld.
     */
    /**
     * quantities, prices and holdings are all indexed by selectedItem, from 0 to 3; prices fit in
     * a short because the largest, 25000, is below 32767.
     */
    private static short[] quantities = new short[4];
    /**
     * Parallel to quantities and holdings, four slots each. As shorts, each value must stay at or
     * below 32767; the largest starting value, 25000, is within that limit.
     */
    /**
     * Example: ordering 1 of row 0 and 2 of row 2 costs 6000 + 2 * 1000 = 8000.
     */
    private static short[] prices = {6000, 1000, 1000, 25000};
    private static short[] holdings = new short[4];
    private static int animStep = 0;
    /**
     * True while a voyage is in progress; it blocks starting another voyage, arriving, and moving
     * destination.
     */
    private static boolean animating = false;
    /**
     * A ten by ten table read by two indexes from 0 to 9. The diagonal entries are empty arrays,
     * and each other entry holds an even number of shorts.
     */
    private static short[][][] wallTable = {{new short[0], new short[0], new short[0], {117, 110}, {70, 100},
            {70, 105, 110, 90}, {70, 102, 100, 95, 155, 75}, {88, 90}, {110, 93, 115, 85, 110, 80}, {42, 102}},
            {new short[0], new short[0], {55, 125}, {78, 118, 120, 130}, {90, 112}, {115, 90, 120, 85},
            {125, 75, 160, 70}, {115, 85, 90, 60}, {115, 75}, {40, 103}},
            {new short[0], {55, 125}, new short[0], {125, 128}, {100, 105}, {110, 88, 155, 78}, {110, 85}, {90, 45},
            {110, 75}, {40, 101}},
            {{117, 110}, {120, 133, 78, 118}, {125, 128}, new short[0], {115, 95}, {115, 95}, {157, 112},
            {110, 70, 90, 63}, {110, 70}, {120, 100}},
            {{70, 100}, {90, 112}, {100, 105}, {115, 95}, new short[0], new short[0], {158, 70}, {80, 60}, {105, 78},
            {92, 104}},
            {{110, 90, 70, 105}, {120, 85, 115, 90}, new short[0], {115, 95}, new short[0], new short[0], {155, 61},
            {110, 75, 90, 63}, {110, 68}, {120, 85, 75, 103}},
            {{155, 75, 100, 95, 70, 102}, {160, 70, 125, 75}, {155, 78, 110, 88}, {157, 112}, {158, 70}, {155, 61},
            new short[0], {155, 75, 90, 65}, {155, 75}, {155, 75, 85, 100}},
            {{88, 90}, {90, 60, 115, 85}, {90, 40, 110, 85}, {90, 63, 110, 70}, {80, 60}, {90, 63, 110, 75},
            {90, 65, 155, 75}, new short[0], {60, 55}, {85, 40, 110, 90, 75, 102}},
            {{110, 80, 115, 85, 110, 93}, {115, 75}, {110, 75}, {110, 70}, {105, 78}, {110, 68}, {155, 75}, {60, 55},
            new short[0], {115, 78, 90, 100}},
            {{42, 102}, {40, 103}, {40, 101}, {120, 100}, {92, 104}, {75, 103, 120, 85}, {85, 100, 155, 75},
            {75, 102, 110, 90, 85, 40}, {90, 100, 115, 78}, new short[0]}};
    private static byte paletteIndex = 0;
    /**
     * The first enemyCount rows of enemies are in use; enemiesLeft starts equal to it.
     */
    private byte enemyCount = 0;
    private static int currentSegment = 0;
    /**
     * Flattened x, y waypoints between from and destination, taken from wallTable.
     */
    /**
     * Flat waypoint list: waypoint k is at indexes 2k and 2k+1, and waypoint k-1 is where segment
     * k starts.
     */
    private static short[] pathCoords;
    /**
     * Per-segment arrays sized trailLen; buildSegment fills segment 0 when a voyage starts.
     */
    /**
     * pathX[s] and pathY[s] hold the sampled points of segment s, allocated by buildSegment.
     */
    private static int[][] pathX;
    private static int[][] pathY;
    private static int coinCount = 0;
    private boolean hitTarget = false;
    private byte hitCounter = 0;
    private boolean hasBonus = false;
    private byte flyCounter = 0;
    private static byte resultState = 0;
    public int cameraX2 = 0;
    public int cameraY = 0;
    /**
     * Kept within 0 to 255 by masking whenever the action key is handled on the map.
     */
    /**
     * Bit set of one-shot screens already shown: bits 0 to 6 belong to states 0 to 6 in
     * tryPushScreen, and bits 7 and 8 (128 and 256) belong to the battle messages in updateBattle.
     * startNewGame clears it.
     */
    private static int frameCounter = 0;
    /**
     * Cleared whenever quitting to the main menu is confirmed, whether or not the game is saved.
     */
    /**
     * While true the dialog in message is drawn every frame and all key handling except cancel is
     * skipped, so anything that sets it effectively pauses input for the current screen.
     */
    public static boolean battleActive = false;
    /**
     * Only the outer arrays are allocated here. Their rows stay null until something assigns them.
     */
    private static String[][] helpText = new String[2][];
    private static String[][] aboutText = new String[3][];
    /**
     * Option cursor for state 5 mode 6, limited to 0 to labelTable[24].length / 2; the action key
     * resets it to 0.
     */
    /**
     * Which group of four stat rows page 4 shows, kept between 0 and 2.
     */
    /**
     * Page of the text drawTextBlock shows; every confirm press and every option change on
     * screen 23 resets it to 0, so each new text opens on its first page.
     */
    private static byte keyHold;
    /**
     * Month (an index into labelTable[21]), day and year shown by drawDateLine.
     */
    /**
     * Also the month index into daysInMonth for advanceDay.
     */
    private static byte month = 0;
    private static byte day = 0;
    private static short year = 1700;
    private byte[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * A value of 3 skips saveGame when quitting to the main menu.
     */
    /**
     * prepareVoyage runs only while this is 0, and a value of 3 keeps key 49 from ending a voyage.
     */
    /**
     * Set to 1 by drawEnemies when the last ship finishes sinking; advancePhase puts it back to 0.
     */
    private byte battleOutcome = 0;
    /**
     * Six rows of eleven shorts. Being final fixes the reference but not the contents.
     */
    private final short[][] upgradeTable = {{2, 200, 4, 6, 0, 2, 2, 100, 10, 5, 15}, {5, 200, 4, 6, 0, 2, 2, 100, 10, 5, 15},
            {8, 300, 8, 8, 1, 10, 10, 150, 10, 6, 15}, {5, 300, 7, 7, 0, 8, 8, 250, 10, 7, 15},
            {5, 400, 7, 7, 0, 10, 10, 300, 10, 7, 15}, {8, 500, 9, 9, 2, 14, 14, 250, 20, 7, 10}};
    /**
     * Shared stat block: 1 and 15 are compared for repairs, 2, 6, 5 and 4 mirror the equipment
     * holdings, 3 caps equipment row 0, and 10 and 14 are set by key 49 in battle.
     */
    /**
     * Indices used here: 0 the sprite whose height sizes the drop fill, 1 and 15 current and
     * maximum for the health bar, 2 and 3 a shown pair, 4 to 6 the status icon counts, 8 a page 4
     * value, 10 the drop flag, 11 and 12 the marker position, 16 the drop counter, 18 the shot
     * interval.
     */
    /**
     * stats[1] is the current value and stats[15] the maximum in the progress bar and score;
     * stats[15] is a divisor there, so it must not be zero.
     */
    /**
     * Player values used by the battle code: 1 is current health and 15 its maximum, 0 the base
     * sprite and 13 the damage stage added to it, 11 and 12 the position, 10 the mode (3 while
     * fleeing) and 14 the flee check counter.
     */
    /**
     * Shared counters read by index: 2, 4, 5, 6 and 17 are counted up or down here, 11 and 12 give
     * the point player shots start from and enemy shots aim at, and 0 names a sprite whose width
     * setupFormationB and initBoss use.
     */
    /**
     * stats[11] and stats[12] hold the x,y position; stats[15] is the value that rewards grow and
     * copy into stats[1]; stats[0] plus stats[13] gives cursorSprite.
     */
    
    /**
     * Only indexes 1, 15, 13, 2, 6, 5 and 4 are persisted, in that order, by saveGame and
     * loadGame.
     */
    private static short[] stats = new short[19];
    /**
     * Selected enemy in battle; up and down move only to rows whose column 11 is 0.
     */
    /**
     * Index of the selected enemy, which gets the health bar and target marker and is the default
     * target of player shots.
     */
    private byte cellIndex = 0;
    private boolean enemyActive = false;
    /**
     * Encounter kind set at voyage start: 0 none, 1 from activeMode 3, 2 from activeMode 4, 3 from
     * activeMode 5, 4 from the battle counter and 5 from the storm counter.
     */
    private static int phase;
    private static int encounterSubType;
    private static int choice;
    /**
     * Threshold for voyagesSinceBattle; once it is exceeded, each voyage has about an even chance of a
     * phase 4 encounter.
     */
    private byte battleThreshold = 2;
    /**
     * Threshold for voyagesSinceStorm; once it is exceeded, each voyage has about an even chance of phase
     * 5.
     */
    private byte stormThreshold = 4;
    private byte voyagesSinceBattle = 0;
    private byte voyagesSinceStorm = 0;
    private static int menuIndex;
    /**
     * A fixed grid of 25 rows and 13 columns. Every index into it must stay inside those bounds.
     */
    /**
     * Holds 25 projectile slots of 13 ints each: 0 and 1 position in 8-bit fixed point, 2 and 3
     * target in pixels, 4 base sprite, 5 and 6 current frame and frame count, 7 active flag, 8
     * damage, 9 zero when aimed at the player, 10 target enemy, 11 speed, 12 nonzero for
     * effect-only hits.
     */
    /**
     * Shot table; spawnShot uses only rows 15 to 24. Columns 0 and 1 hold the start point shifted
     * left 8 bits, 2 and 3 the aim point, 7 the in-use flag, 9 is 1 for player shots and 0 for
     * enemy shots, 10 the target enemy and 12 marks a special shot.
     */
    private int[][] boardGrid = new int[25][13];
    private byte gunHits = 0;
    /**
     * Weapon picked for the next player volley, 0 to 3, and the row of weaponTable copied into its
     * shots.
     */
    private byte weapon = 0;
    /**
     * One row per weapon value; its three numbers go to shot columns 4, 6 and 8.
     */
    private final short[][] weaponTable = {{69, 1, 10}, {74, 1, 50}, {70, 4, 75}, {62, 1, 100}};
    /**
     * Counts normal player shots; once it passes 10 it and specialCount reset, so at most
     * specialLimit special shots fall in each run of 11 normal shots.
     */
    private byte normalShotCount = 0;
    private byte bulletCount = 0;
    private byte bulletLife = 0;
    /**
     * enemies, bossParts, explosionSlots, effectSlots and bullets are fixed-capacity arrays set up
     * when the object is created. Nothing here grows them, so counts must stay within 4, 6, 10, 15
     * and 20 rows.
     */
    /**
     * Up to four enemies with 14 values each; a nonzero column 11 removes an enemy from selection.
     */
    /**
     * Holds 4 enemies of 14 shorts each: 3 sprite stage, 4 health, 11 destroyed flag, 12 cleared
     * on destruction, 13 maximum health.
     */
    /**
     * One row per ship: 0 and 1 position, 2 sprite id and 3 its frame offset, 4 hit points and 13
     * their starting total, 5 firing interval in ticks, 7 to 10 the two gun points, 11 state and
     * 12 how far a sinking ship has dropped.
     */
    private short[][] enemies = new short[4][14];
    private byte enemiesLeft = 0;
    /**
     * Row of each formation's format table, 0 to 4.
     */
    private byte difficulty = 0;
    private byte combo = 0;
    private int bonusReward = 0;
    /**
     * Anchor points filled by initBoss: column 0 x, 2 y, and 1 and 3 spacing values;
     * setupFormationB reads columns 0 and 2.
     */
    private short[][] bossParts = new short[6][4];
    private boolean bossHitFlash = false;
    private byte spawnIndex = 0;
    /**
     * Large explosion pool: columns 0 and 1 position, 2 in-use flag, 3 frame counter.
     */
    private short[][] explosionSlots = new short[10][4];
    /**
     * Small explosion pool with the same columns as explosionSlots, but 15 slots and a ten frame life.
     */
    /**
     * Each row is {x, y, active flag}; rows 0-9 and 10-19 form two banks that addBullet selects
     * with its s argument.
     */
    private short[][] bullets = new short[20][3];
    /**
     * Task counter; finishing a task below 19 loads the next one, and at 19 the game ends.
     */
    /**
     * Index of the current task within the level's row of tileIndexes; loadTask(true) moves it on
     * by one.
     */
    private static byte alertLevel;
    /**
     * Compared with cargoMax to choose between loadTask(true) and loadSubTask when a task step
     * completes.
     */
    private static byte cameraX = 0;
    /**
     * baseRow matched with currentLevel, together with baseCol 0, selects the state 0 task branch.
     */
    private static byte baseRow = 11;
    private static byte baseCol = 11;
    /**
     * Shown on page 0 only while cargoMax is nonzero, gameType is zero and the array is set.
     */
    private static String[] dialogLines;
    private static byte bonusLevel;
    private static int taskRewardAmount;
    private static byte rankingLevel;
    private static String[] itemLines;
    private static String[] headerLines;
    private static String[] enemyNames;
    /**
     * Index of the next subtask to read. It is cleared by resetTaskVariables and raised only after
     * a subtask loads without error.
     */
    private static byte cargoMax;
    /**
     * Instance field initializers run before the constructor body, so readMessages(105) runs
     * before the constructor sets input and engine. For the first instance those static fields are
     * still null at that moment.
     */
    /**
     * Instance text loaded at construction and reloaded when the game ends.
     */
    /**
     * Read once for each instance from readMessages(105) and shown on page 0.
     */
    private String[] instructions = readMessages(105);
    /**
     * Kind of the current task: 0 uses a screen-specific step, 1 tracks a purchase, 2 a deposit
     * total, 3 a route pair, 4 an arrival and 5 any voyage.
     */
    /**
     * Chooses which remaining amount page 0 shows: 1 shows bgIndexB - baseA, 2 shows countB -
     * accumulated, 5 shows soundIndex - baseC; the initial 7 shows none.
     */
    private static byte activeMode = 7;
    /**
     * Location where the task applies; code treats 10 as matching every location.
     */
    /**
     * With its initial value 11 it matches no entry of activeTargets, so the poison checks stay
     * false until it is changed.
     */
    private static byte blockedIndex = 11;
    /**
     * State number (0 to 5) whose screen offers the task variant when activeMode is 0 and the
     * player is at blockedIndex.
     */
    private static byte idleTime = 11;
    private static String[] choiceButtons;
    private static String[] helpLines;
    private static String[] helpButtons;
    /**
     * Trade row tracked by an activeMode 1 task; bgIndexB is the amount needed.
     */
    private static byte bgIndexA;
    private static byte bgIndexB;
    /**
     * Progress toward bgIndexB; purchases raise it and sales of row bgIndexA lower it, never below
     * 0.
     */
    private static int baseA;
    /**
     * Deposit total required by an activeMode 2 task; accumulated holds the progress.
     */
    private static int countB;
    private static int accumulated;
    /**
     * Second endpoint of an activeMode 3 route task, with 10 again acting as any location.
     */
    private static byte altLevel;
    private static byte altSubtype;
    private static String[] itemTitles;
    private static String[] fleeLabelsA;
    private static String[] fleeLabelsB;
    private static byte crew;
    private static String[] lostLabelsB;
    private static String[] fleeLabelsC;
    private static String[] fleeLabelsD;
    private static byte flagMode;
    private static String[] creditNames;
    private static String[] creditRoles;
    private static String[] creditLinks;
    private static byte defaultAction;
    private static String[] questTitles;
    private static String[] questBodies;
    private static String[] questRewards;
    private static byte soundIndex;
    private static byte baseC;
    private static int[] rankScores;
    private static String lastMessage;
    /**
     * Rows differ in length, from two to eleven bytes, so a reader must bound any index by the
     * row's own length.
     */
    private static byte[][] animFrames = {{50, 50}, {50, 50}, {18, 18}, {50, 19}, {50, 50}, {50, 50, 50}, {50, 50},
            {50, 50, 50, 19, 20}, {50, 21, 21}, {22, 22, 22, 22, 50}, {50, 50, 50, 23, 23}, {50, 24}, {50, 50, 25, 26},
            {50, 50}, {50, 50, 50, 27}, {50, 50, 50, 50, 50, 50, 50, 50}, {50, 50}, {50, 50, 50, 50, 50, 50, 50},
            {50, 50, 50, 50, 50, 28, 29, 50, 50, 50, 50}, {50, 50, 50, 50, 50, 50, 50, 50, 30, 50, 50}, {50, 50, 50},
            {50, 25}, {50, 50, 50}, {50, 50, 50, 50}, {50, 50, 50, 50, 50}, {50, 31, 50},
            {50, 50, 50, 50, 50, 50, 50, 50, 30, 50, 50}, {50, 50}, {50, 50, 50, 32}, {50, 50, 50, 50}, {50, 50},
            {50, 21, 21}, {50, 50, 33}, {50, 28, 28}, {50, 50, 50, 50, 50},
            {50, 50, 50, 50, 50, 28, 29, 50, 50, 50, 50}, {50, 50, 50, 50, 50, 50, 50, 50, 30, 50, 50}};
    /**
     * Per-entry offset added to 106 to pick the state 6 detail message.
     */
    /**
     * Only the first cargoCount entries are drawn, and each one is a row index into
     * labelTable[22].
     */
    /**
     * startNewGame fills every slot with 50, then uses cargoCount as the write cursor for the
     * level's two starting entries.
     */
    /**
     * Reward item codes in the order they were granted; cargoCount is the count of filled entries,
     * and applyRewards replays them.
     */
    
    /**
     * Only the first cargoCount entries are saved. loadGame sets every slot past cargoCount to 50.
     */
    private static byte[] actionQueue = new byte[17];
    /**
     * Entry position in state 6 whose detail text is taken from navIndexA instead.
     */
    private static byte cargoCount;
    /**
     * 50 means no trailing entry; any other value is a labelTable[22] row drawn after the queue on
     * page 2.
     */
    private static byte inputY;
    /**
     * Fixed at 80 slots. Any writer must stop or wrap at that limit.
     */
    /**
     * Scratch buffer of wrapText, so one call can return at most 80 lines.
     */
    private static String[] logLines = new String[80];
    /**
     * Used only while placeholders are filled in, then set back to null.
     */
    private static StringBuffer messageBuffer;
    /**
     * Digit count of the quantity being edited, e.g. 250 gives 3; 0 when the quantity is 0.
     */
    // caret position inside the number being edited
    /**
     * Number of digits of the selected quantity, for example 3 for a quantity of 150.
     */
    
    // Cursor position inside the number being edited
    private static byte hintLength = 0;
    
	/**
	 * Scratch buffer that editNumber fills with the digits of n on each enabled call. It is
	 * emptied at the start of every such call.
	 */
    private static StringBuffer debugLog = new StringBuffer();
    /**
     * Journal text, wrapped again on every draw of page 1 and shown only while journalCount is
     * above zero.
     */
    
	/**
	 * Journal text, newest first, with each entry followed by " ~" so the '~' marks where one
	 * entry ends.
	 */
    public StringBuffer journalText = new StringBuffer(1000);
	
    /**
     * Count of journal entries, held at no more than 30 by addJournalEntry.
     */
    public byte journalCount = 0;
    /**
     * A fixed table of per-glyph widths. Text measured with it must only use indexes inside its
     * length.
     */
    private static byte[] charWidths = {6, 4, 6, 10, 7, 12, 10, 4, 6, 6, 8, 7, 4, 5, 4, 6, 6, 4, 6, 6, 7, 6, 6, 6, 6, 6, 4, 4,
            5, 6, 5, 6, 12, 7, 7, 7, 7, 7, 7, 7, 7, 4, 5, 7, 6, 10, 8, 7, 7, 7, 7, 7, 7, 7, 7, 10, 8, 9, 9, 4, 6, 4, 8,
            7, 4, 6, 6, 5, 6, 6, 6, 6, 6, 4, 4, 7, 4, 9, 6, 6, 6, 6, 6, 5, 5, 6, 6, 9, 6, 6, 6, 6, 6, 5, 4, 4, 8, 4, 7,
            8, 5, 4, 6, 8};
    public static String statusText = "";
    public static String infoText = "";
    public static byte hudLayout;
    public static byte hudStyle;
    private static short[] sinTable;
    public static Sound currentSound;
    /**
     * While true, the stopSound calls in drawGame are skipped.
     */
    public boolean paused = false;
    /**
     * Toggled between 0 and 1; drawMenu uses it to choose which label fills the sound row.
     */
    /**
     * playSound does nothing while this is 0. stopSound and reloadSound stop the current sound
     * only when it is 1.
     */
    public static byte soundOn = 0;
    private static byte arenaIdx;
    /**
     * Step of the state 5 screen, running from 0 to 8 as traced in its handler.
     */
    private static int mode;
    /**
     * Selected equipment row in mode 8; it wraps within 0 to 3.
     */
    private static int selectedItem = 0;
    private static int animFrame = 0;
    /**
     * Number of segments in the current voyage: coordinate pairs in pathCoords plus one, or 1 for
     * a direct route.
     */
    private static byte trailLen = 0;
    /**
     * Segment chosen at voyage start: 0 on a direct route, otherwise a random value from 1 to
     * trailLen - 1.
     */
    /**
     * Segment on which the halfway-point event of the current phase fires.
     */
    private static int eventSegment = 0;
    /**
     * Value 50 means unset; 17 shows a one-off message on departure and is then reset to 50.
     */
    private static byte navIndexA;
    /**
     * Added to 4 to pick the page 4 title, and selects the detail lines of stat rows 0 and 1 from
     * labelTable[26] and [27].
     */
    /**
     * Reference point for layout: the titles sit at DY - 94 and DY - 84, and most centred text
     * uses DX as its x.
     */
    private static final int DX = 88;
    private static final int DY = 104;
    private static int pathStep = 0;
    public int markerX = 0;
    public int markerY = 0;
    private byte bulletDelay;
    private static String[] pendingText;
    private byte specialLimit = 0;
    private byte specialCount = 0;
    /**
     * True while the effect started by weapon 3 runs; drawEnemies clears it once combo reaches
     * 120.
     */
    private boolean weapon3Active = false;
    private static String[][] stringTable;
    private static String[] textLines;
    private boolean flagged = false;
    private byte stepCount = 0;
    private byte stepsLeft = 0;
    private byte tickCount = 0;
    /**
     * Each row is {x, y, active flag, counter}; a zero flag marks a free slot.
     */
    private short[][] effectSlots = new short[15][4];
    
    /**
     * Anchor codes handled by drawText's switch: 17 centers the text on x, 40 makes the text end
     * at x, and 36 keeps x as the left edge; 40 and 36 also raise the text 12 pixels. Any other
     * value, such as the 20 that editNumber passes for its cursor, draws left-aligned at x and y.
     */
    private static final int TA_HCENTER = 17;
    private static final int TA_BOTTOM = 40;
    private static final int TA_BOTTOMCENTER = 36;
    private static byte cargoCount2;
    private static byte pendingFlag;
    public static Sound snd;


    /**
     * Stores both collaborators in static fields that loadEngine, loadMap and gameLoop use
     * through the engine and input references.
     */
    public GameWorld(GameCanvas canvas, SpriteEngine spriteEngine) {
        input = canvas;
        graphics = spriteEngine;
    }

    /**
     * Loads the tile sheet and tile map into the engine. The mapIndex argument is not read; it
     * always reads /til0.png and the /0 resource.
     */
    private void loadMap(int mapIndex) {
        try {
            // Releasing the old sheet and collecting first lets the new image be created without
            // the old one still in memory. If createImage then throws, tileSheet stays null.
            graphics.tileSheet = null;
            System.gc();
            graphics.tileSheet = Image.createImage("/til0.png");
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/0"));
            graphics.tileMap = null;
            // The resource starts with two shorts, width then height in tiles, followed by width
            // times height bytes of tile data stored row by row.
            mapColumns = stream.readShort();
            mapRows = stream.readShort();
            graphics.mapCols = mapColumns;
            // Tiles are 8 pixels square, so the pixel size is the tile count shifted left by 3.
            // For example, a map 40 tiles wide is 320 pixels wide, and mapStride stays 40 for
            // stepping between rows.
            graphics.mapWidth = mapColumns << 3;
            graphics.mapHeight = mapRows << 3;
            graphics.tileMap = readBytes(stream, mapColumns * mapRows);
            stream.close();
            System.gc();
            logMessage(new StringBuffer().append("MAP Read  map_width = ").append(mapColumns).append("  Hei = ")
                    .append(mapRows).append("    map=").append(graphics.tileMap.length).toString());
        } catch (Exception e) {
            // Any failure is only printed. The engine may be left with a null tileSheet or
            // tileMap, depending on where the read stopped.
            System.out.println(new StringBuffer().append("Map init error ").append(e).toString());
        }
    }

    /**
     * Runs the whole startup load in a fixed order. After each stage it bumps
     * GameCanvas.loadProgress and repaints, so the canvas can show progress while this method
     * blocks.
     */
    public final void loadEngine() {
        int index = 0;

        try {
            System.gc();
            System.out.println(new StringBuffer().append(Runtime.getRuntime().totalMemory() / 1024L)
                    .append(" 1   FREE  !! ").append(Runtime.getRuntime().freeMemory() / 1024L).toString());
            GameCanvas.loadProgress++;
            repaintCanvas();
            // The saved game is loaded before any graphics, and the later steps do not depend on
            // its result.
            loadGame();
            GameCanvas.loadProgress++;
            repaintCanvas();
            SpriteEngine.pngCount = 10;
            graphics.charWidth = 11;
            graphics.charHeight = 12;
            graphics.fontImageIndex = 0;
            GameCanvas.loadProgress++;
            repaintCanvas();
            System.gc();
            graphics.spriteData = new byte[106][];
            GameCanvas.loadProgress++;
            repaintCanvas();
            System.gc();
            // /pngAtt holds a short count followed by that many shorts for spriteIndex, then a
            // short imageLimit followed by imageLimit records of four bytes each.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/pngAtt"));
            graphics.atlasCount = stream.readShort();
            graphics.chunkStarts = new short[graphics.atlasCount];
            for (index = 0; index < graphics.atlasCount; index++) {
                graphics.chunkStarts[index] = stream.readShort();
            }
            graphics.imageLimit = stream.readShort();
            System.gc();
            // spriteData was allocated with 106 slots, so an imageLimit above 106 throws here. The
            // catch below then skips every later stage, including the map, sheets, menus and sine
            // table.
            for (index = 0; index < graphics.imageLimit; index++) {
                graphics.spriteData[index] = new byte[4];
                for (int sub = 0; sub < 4; sub++) {
                    graphics.spriteData[index][sub] = stream.readByte();
                }
                // Progress goes up once per sprite record, so the total number of progress steps
                // depends on imageLimit.
                GameCanvas.loadProgress++;
                repaintCanvas();
            }
            stream.close();
            System.gc();
            GameCanvas.loadProgress++;
            repaintCanvas();
            System.gc();
            // Buffers are allocated before the map loads, and initBuffer(22, 26) runs only after
            // loadMap has set the map size and tile data.
            graphics.allocateImages();
            GameCanvas.loadProgress++;
            repaintCanvas();
            System.gc();
            graphics.mapIndex = 0;
            loadMap(graphics.mapIndex);
            graphics.initBuffer(22, 26);
            System.gc();
            // Progress still goes up for every one of the ten indexes, including those not loaded,
            // so the step count stays fixed at ten.
            for (index = 0; index < 10; index++) {
                // sheets 4 to 8 are not preloaded here
                if (index != 4 && index != 5 && index != 7 && index != 6 && index != 8) {
                    graphics.loadPng(index);
                }
                GameCanvas.loadProgress++;
                repaintCanvas();
            }
            System.gc();
            System.gc();
            System.gc();
            System.gc();
            // Builds the sprites from all imageLimit attribute records read above, using the
            // sheets already loaded.
            graphics.loadSprites(0, graphics.imageLimit);
            System.gc();
            GameCanvas.loadProgress++;
            repaintCanvas();
            System.gc();
            GameCanvas.loadProgress++;
            repaintCanvas();
            // /MENU is three nested levels, and each level starts with a count byte. readByte is
            // signed, so a count above 127 comes back negative and the array allocation throws.
            DataInputStream menuStream = new DataInputStream(getClass().getResourceAsStream("/MENU"));
            labelTable = new String[menuStream.readByte()][][];
            for (index = 0; index < labelTable.length; index++) {
                labelTable[index] = new String[menuStream.readByte()][];
                for (int sub = 0; sub < labelTable[index].length; sub++) {
                    labelTable[index][sub] = new String[menuStream.readByte()];
                    for (int item = 0; item < labelTable[index][sub].length; item++) {
                        labelTable[index][sub][item] = menuStream.readUTF();
                    }
                }
            }
            menuStream.close();
            // The file must contain at least nine groups, or indexing group 8 throws. Moving it to
            // spriteSizes and nulling the slot keeps labelTable from being used to reach it.
            spriteSizes = labelTable[8];
            labelTable[8] = null;
            GameCanvas.loadProgress++;
            repaintCanvas();
            System.gc();
            random = new Random();
            GameCanvas.loadProgress++;
            repaintCanvas();
            // Reads 91 shorts into sinTable. The same length must be used wherever the table is
            // indexed.
            sinTable = loadShortResource("/sin", 91);
            GameCanvas.loadProgress++;
            repaintCanvas();
            logMessage("loadEngine() Completed !!");
            System.gc();
            System.out.println(new StringBuffer().append("     FREE  HEAP  !! ")
                    .append(Runtime.getRuntime().freeMemory() / 1024L).toString());
        } catch (Exception e) {
            // Like loadMap, a failure is only printed. Every stage after the failing one is
            // skipped, and the game continues with whatever was already loaded.
            System.out.println(new StringBuffer().append("Exception in LoadEngine ").append(e).toString());
        }
    }

    /**
     * Runs frames until GameCanvas.exitFlag becomes nonzero. It also returns early when exitRequested
     * becomes 1 after an interface frame.
     */
    public final void gameLoop() {
        // Sets the first screen value and confirmKind before the loop starts. Any frameCount other than
        // 36 sends frames to drawInterface.
        frameCount = 7;
        confirmKind = 0;
        graphics.scrollTo(0, 64);
        while (GameCanvas.exitFlag == 0) {
            // While the canvas is hidden, the loop goes straight to its next pass and skips
            // drawing, repainting and frame pacing.
            if (!((Displayable) input).isShown()) {
                continue;
            }
            // Clears the engine's queued commands at the start of every visible frame, before any
            // drawing code adds new ones.
            graphics.clearCommands();
            long currentTimeMillis = System.currentTimeMillis();
            // State and frameCount are saved before drawing so the loop can tell afterwards
            // whether this frame switched screens.
            byte previousState = state;
            int previousFrameCount = frameCount;
            if (frameCount == 36) {
                GameCanvas.frameDelay = 10;
                drawGame();
            } else {
                GameCanvas.frameDelay = 10;
                drawInterface();
                // This check runs only after drawInterface. Setting exitRequested to 1 ends gameLoop
                // even while exitFlag is still 0.
                if (exitRequested == 1) {
                    return;
                }
            }
            // The canvas is repainted only when the frame left both state and frameCount
            // unchanged. A frame that switches screens is drawn but not shown, and the next frame
            // of the new screen repaints instead.
            if (previousState == state && previousFrameCount == frameCount) {
                repaintCanvas();
            }
            // Waits by yielding until frameDelay milliseconds have passed since the frame began.
            // Both branches set the delay to 10, so a frame that took 4 ms yields for about 6 ms,
            // and one that took 12 ms does not wait at all.
            while (System.currentTimeMillis() - currentTimeMillis < GameCanvas.frameDelay) {
                Thread.yield();
            }
        }
    }

    /**
     * Called once per frame: screen transitions run first, then drawing, so a screen entered here
     * is already drawn in the same frame.
     */
    private void drawInterface() {
        try {
            // Counts to 1001 and then wraps to 0 (1000 becomes 1001, then 0); drawMenu blinks the
            // highlighted row while tick % 8 is below 5.
            tick = (tick > 1000 ? 0 : ++tick);
            if (GameWorld.input.keyStates[8]) { // clicked
                keyHold = (byte) 0;
                // Runs before any screen branch, so every confirm press clears the key states
                // whatever screen is active.
                clearKeyStates();
                // Leaving screen 31 reloads sound and returns to the main menu with the first row
                // highlighted.
                if (frameCount == 31) { // back from language screen
                    reloadSound();
                    frameCount = 0;
                    action = (byte) 0;
                } else if (frameCount == 32) { // back from about screen
                    frameCount = 0;
                } else if (frameCount == 33) { // back from contact list screen
                    frameCount = 5;
                } else if (frameCount == 34) { // back from email screen
                    frameCount = 6;
                } else if (frameCount == 35) { // back from web screen
                    frameCount = 6;
                } else if (frameCount == 23 && level == 2 && active) { // third option ignored while active is set
                } else if (frameCount == 23) { // back from new game screen
                    // A value of 1 skips the summary; otherwise screen 30 shows readMessages(8 +
                    // level), e.g. level 2 loads set 10.
                    if (gameType == (byte) 1) { // start game
                        frameCount = 36;
                        startNewGame();
                        introDone = true;
                    } else {
                        frameCount = 30;
                        message = readMessages(8 + level);
                    }
                } else if (frameCount == 30) {
                    // A confirm on the summary always starts the game, whatever the option.
                    frameCount = 36;
                    startNewGame();
                    introDone = true;
                } else if (frameCount == 0) { // main menu
                    switch (action) {
                        case 0: // play
                            // introDone is set only after startNewGame, so once a game has begun,
                            // Play leads to screen 3 instead of screen 2.
                            if (introDone) { // skip saved games screen?
                                frameCount = 3;
                            } else { // go to saved games screen
                                frameCount = 2;
                            }
                            action = (byte) 0;
                            break;
                        case 1: // about
                            action = (byte) 0;
                            frameCount = 32;
                            message = readMessages(0);
                            break;
                        case 2: // language
                            action = (byte) 0;
                            frameCount = 4;
                            break;
                        case 3: // contacts
                            action = (byte) 0;
                            frameCount = 5;
                            break;
                        case 4: // exit
                            // Confirmation screens open with action 1, the back row, so a confirm
                            // without moving the cursor returns to the menu it came from.
                            action = (byte) 1;
                            frameCount = 7;
                            confirmKind = 2;
                            break;
                        default:
                            break;
                    }
                } else if (frameCount == 1) { // pause menu
                    switch (action) {
                        case 0:
                            frameCount = 36;
                            break;
                        case 1: // language
                            // Switches language without leaving the pause menu; drawMenu then
                            // swaps the label in row 1.
                            soundOn = (byte) (soundOn == 0 ? 1 : 0);
                            break;
                        case 2: // quit
                            action = (byte) 1;
                            frameCount = 7;
                            confirmKind = 3;
                            break;
                        default:
                            break;
                    }
                } else if (frameCount == 2) { // saved games
                    if (action == 2) { // back to main menu
                        frameCount = 0;
                        action = (byte) 0;
                    } else { // go to new game screen
                        // Any row other than 2 becomes gameType; the option resets to 0 and
                        // loads its text, readMessages(4).
                        gameType = action;
                        action = (byte) 0;
                        frameCount = 23;
                        level = 0;
                        message = readMessages(4);
                    }
                } else if (frameCount == 3) { // continue/new game menu
                    if (action == 0) {
                        frameCount = 36;
                        resetLevel();
                    } else if (action == 3) { // back to main menu
                        frameCount = (byte) 0;
                        action = (byte) 0;
                    } else {
                        // Rows 1 and 2 map to gameType 0 and 1 through action - 1; confirming
                        // with confirmKind 1 then opens screen 23.
                        frameCount = 7;
                        confirmKind = 1;
                        gameType = (byte) (action - 1);
                        action = (byte) 1;
                    }
                } else if (frameCount == 4) { // change language
                    // Row 1 needs no case, because drawMenu never leaves action on 1 while screen
                    // 4 is shown.
                    switch (action) {
                        case 0:
                            soundOn = (byte) (GameWorld.soundOn == 0 ? 1 : 0);
                            break;
                        case 2: // back
                            frameCount = 0;
                            action = (byte) 0;
                            break;
                        default:
                            break;
                    }
                } else if (frameCount == 5) { // contacts
                    switch (action) {
                        case 0:
                            frameCount = 33;
                            message = readMessages(1);
                            break;
                        case 1:
                            frameCount = 6;
                            break;
                        case 2: // back
                            frameCount = 0;
                            break;
                        default:
                            break;
                    }
                    // Reset after the switch, so every row, including unmatched ones, returns the
                    // cursor to the top.
                    action = (byte) 0;
                } else if (frameCount == 6) { // contact info
                    switch (action) {
                        case 0: // email
                            frameCount = 34;
                            message = readMessages(3);
                            break;
                        case 1: // web
                            frameCount = 35;
                            message = readMessages(2);
                            break;
                        case 2: // back
                            frameCount = 0;
                            break;
                        default:
                            break;
                    }
                    action = (byte) 0;
                } else if (frameCount == 7) { // confirm continue/new game/quit
                    if (action == 0) {
                        // confirmKind was set by the screen that opened the confirmation and decides
                        // what accepting does.
                        switch (confirmKind) {
                            case 0:
                                GameWorld.soundOn = 1;
                                frameCount = 31;
                                playSound();
                                break;
                            case 1: // start new level
                                action = (byte) 0;
                                frameCount = 23;
                                level = 0;
                                message = readMessages(4);
                                break;
                            case 2: // close midlet
                                // Only raises the exit flag and sets exitRequested; the screen id is
                                // left at 7.
                                GameCanvas.exitFlag = 1;
                                exitRequested = 1;
                                break;
                            case 3: // quit to main menu
                                frameCount = 0;
                                battleActive = false;
                                // The screen and battleActive are reset before this check, so
                                // quitting succeeds even when saving is skipped.
                                if (animating || battleOutcome == 3 || busy) {
                                    break;
                                }
                                saveGame();
                                break;
                            default:
                                break;
                        }
                    } else if (action == 1) { // back to previous screen
                        // Declining returns to the screen that set confirmKind, e.g. confirmKind 3 returns
                        // to pause menu 1.
                        switch (confirmKind) {
                            case 0:
                                frameCount = 31;
                                GameWorld.soundOn = 0;
                                break;
                            case 1: // back to new game screen
                                frameCount = 3;
                                break;
                            case 2: // back to main menu
                                frameCount = 0;
                                break;
                            case 3: // back to pause menu
                                frameCount = 1;
                                break;
                            default:
                                break;
                        }
                        action = (byte) 0;
                    }
                }
            }
            // The background and panel are queued before any screen content, so content draws over
            // them.
            drawFrame();
            // Text screens share one layout: a heading, then the scroll list; screen 32 keeps the
            // default heading from labelTable[0][1].
            if (frameCount == 32 || frameCount == 33 || frameCount == 34 || frameCount == 35) {
                String string = (labelTable[0][1][0]);
                if (frameCount == 33) {
                    string = (labelTable[0 + 5][0][0]);
                } else if (frameCount == 34) {
                    string = (spriteSizes[7 + 3 * 7][0]);
                } else if (frameCount == 35) {
                    string = (spriteSizes[7 + 3 * 7 + 1][0]);
                }
                GameWorld.graphics.addSprite(GameWorld.graphics.offsetX + 88,
                        GameWorld.graphics.offsetY + 10, 0x17, 0, 0);
                drawText(string, GameWorld.graphics.offsetX
                        + 88, GameWorld.graphics.offsetY + 20, 0, 0x11, 0);
                drawScrollList(message, spriteSizes[7], 7,
                        88, 45, 0);
            } else if (frameCount == 23) {
                drawOptions();
            } else if (frameCount == 30) {
                drawSummary();
            } else if (frameCount == 7) {
                // confirmKind 0 to 3 selects spriteSizes rows 3 to 6; each line sits 15 pixels below
                // the last, starting at offsetY + 74.
                int messageIndex = 3 + confirmKind;
                for (int i = 0; i < spriteSizes[messageIndex].length; i++) {
                    String string2 = (spriteSizes[messageIndex][i]);
                    drawText(string2, GameWorld.graphics.offsetX
                            + 88, GameWorld.graphics.offsetY + 104 - 30
                                    + i * 15,
                            0, 0x11, 0);
                }
                drawMenu(labelTable[frameCount], 88, 124);
            } else if (frameCount == 0 || frameCount == 1 || frameCount == 2
                    || frameCount == 3 || frameCount == 4 || frameCount == 5
                    || frameCount == 6) {
                // Fewer items start lower so short menus sit nearer the middle: 3 items start at
                // 90, 2 at 100, others at 75.
                int top = 75;
                if (labelTable[frameCount].length == 3) {
                    top = 90;
                } else if (labelTable[frameCount].length == 2) {
                    top = 100;
                }
                drawMenu(labelTable[frameCount], 88, top);
            }
        } catch (Exception exception) {
            // Any exception, such as an index out of range from an unexpected frameCount or level,
            // abandons the rest of the frame; state already changed stays changed.
            logMessage("Exception in drawInterface " + exception);
        }
    }

    /**
     * Queues the same five-command pattern as drawHighlightLarge, here over a 172 by 208 area at
     * (2, 0), with a second rectangle inset by one pixel and two smaller.
     */
    private final void drawHighlightSmall() {
        GameWorld.graphics.addCommand(255, 230, 214, 173, 0);
        GameWorld.graphics.addCommand(GameWorld.graphics.offsetX + 2,
                GameWorld.graphics.offsetY, 172, 208, 5);
        GameWorld.graphics.addCommand(255, 94, 45, 11, 0);
        GameWorld.graphics.addCommand(GameWorld.graphics.offsetX + 3,
                GameWorld.graphics.offsetY + 1, 170, 206, 4);
        GameWorld.graphics.addCommand(GameWorld.graphics.offsetX + 2,
                GameWorld.graphics.offsetY, 172, 208, 4);
    }

    /**
     * Same pattern over a 162 by 160 area at (7, 40); menu screens 0 to 6 use it.
     */
    private final void drawHighlightLarge() {
        GameWorld.graphics.addCommand(255, 230, 214, 173, 0);
        GameWorld.graphics.addCommand(GameWorld.graphics.offsetX + 7,
                GameWorld.graphics.offsetY + 40, 162, 160, 5);
        GameWorld.graphics.addCommand(255, 94, 45, 11, 0);
        GameWorld.graphics.addCommand(GameWorld.graphics.offsetX + 7,
                GameWorld.graphics.offsetY + 40, 162, 160, 4);
        GameWorld.graphics.addCommand(GameWorld.graphics.offsetX + 8,
                GameWorld.graphics.offsetY + 41, 160, 158, 4);
    }

    private void drawFrame() {
        // The post-increment compares the old value, so the title runs from -44 until it passes
        // 221, then restarts at -44.
        if (scrollOffset++ > 220) {
            scrollOffset = -44;
        }
        int scrollSize = 11;
        // scrollSize cycles 11, 12, 13 over each 15 pixels, e.g. offset 20 gives 5 and size 12,
        // offset 27 gives 12 and size 13. Java's remainder is negative for negative offsets, so
        // these always keep 11.
        if (scrollOffset % 15 >= 5 && scrollOffset % 15 < 10) {
            scrollSize++;
        } else if (scrollOffset % 15 >= 10) {
            scrollSize += 2;
        }
        GameWorld.graphics.addSprite(GameWorld.graphics.offsetX + scrollOffset,
                GameWorld.graphics.offsetY + 104 + 52, 8, 0, 0);
        GameWorld.graphics.addSprite(GameWorld.graphics.offsetX + scrollOffset,
                GameWorld.graphics.offsetY + 104 + 52, scrollSize, 0, 0);
        // The language screen draws no panel, only the arc and the message list at y 30.
        if (frameCount == 31) { // language screen
            GameWorld.graphics.addImage(GameWorld.graphics.offsetX + 88,
                    GameWorld.graphics.offsetY + 40, 3, 17, 0);
            drawScrollList(message, spriteSizes[7], 7,
                    88, 30, 0);
        } else if (frameCount == 0 || frameCount == 1 || frameCount == 2
                || frameCount == 3 || frameCount == 4 || frameCount == 5
                || frameCount == 6) {
            drawHighlightLarge();
            GameWorld.graphics.addImage(GameWorld.graphics.offsetX + 88,
                    GameWorld.graphics.offsetY + 5, 3, 17, 0);
        } else {
            drawHighlightSmall();
        }
    }

    /**
     * Moves action with wrap-around: up from 0 goes to the last item, down from the last goes to
     * 0.
     */
    private void drawMenu(String[][] menuItems, int x, int y) {
        boolean dirUp = GameWorld.input.keyStates[1];
        boolean dirDown = GameWorld.input.keyStates[6];
        if (dirUp) {
            action = (byte) (action > 0 ? action - 1 : menuItems.length - 1);
            // On screen 4, row 1 is hidden and skipped in both directions: up lands on 0 and down
            // lands on 2.
            if (frameCount == 4 && action == 1) {
                action = 0;
            }
            clearKeyStates();
        } else if (dirDown) {
            action = (byte) (action < menuItems.length - 1 ? action + 1 : 0);
            if (frameCount == 4 && action == 1) {
                action = 2;
            }
            clearKeyStates();
        }
        // Writes into the passed array, which is the labelTable row itself, so the swapped label
        // stays until it is overwritten again.
        if (frameCount == 1) { // pause screen language
            if (GameWorld.soundOn == 1) {
                menuItems[1] = spriteSizes[6 * 8 + 4];
            } else {
                menuItems[1] = spriteSizes[6 * 8 + 5];
            }
        } else if (frameCount == 4) { // languages screen
            if (GameWorld.soundOn == 1) {
                menuItems[0] = spriteSizes[6 * 8 + 4];
            } else {
                menuItems[0] = spriteSizes[6 * 8 + 5];
            }
        }
        cursorY = 3;
        for (int col = 0; col < menuItems.length; col++) {
            // Row 1 of screen 4 is not drawn and adds no height.
            if (frameCount != 4 || col != 1) {
                for (int row = 0; row < menuItems[col].length; row++) {
                    int highlight = 0;
                    // Only the selected item blinks, shown for 5 of every 8 ticks.
                    if (col == action && tick % 8 < 5) {
                        highlight++;
                    }
                    GameWorld.graphics.addSprite(GameWorld.graphics.offsetX
                            + x, GameWorld.graphics.offsetY + y
                                    + cursorY,
                            highlight, 0, 0);
                    drawText(menuItems[col][row],
                            GameWorld.graphics.offsetX + x,
                            GameWorld.graphics.offsetY + y + cursorY
                                    + 1,
                            0, 0x11, 0);
                    cursorY += 15;
                }
                // The extra 3-pixel gap between items is left out only on screen 36.
                if (frameCount != 36) {
                    cursorY += 3;
                }
            }
        }
    }

    /**
     * Left and right move level between 0 and 2 without wrap-around; each move loads
     * readMessages(4 + level), e.g. level 1 loads 5, except level 2 with active set, which loads
     * 7.
     */
    private void drawOptions() { // new game screen
        boolean dirLeft = GameWorld.input.keyStates[2];
        boolean dirRight = GameWorld.input.keyStates[5];
        if (dirLeft && level > 0) {
            keyHold = (byte) 0;
            level--;
            if (level == 2 && active) { // saved games exist
                message = readMessages(7);
            } else {
                message = readMessages(4 + level);
            }
            clearKeyStates();
        } else if (dirRight && level < 2) {
            keyHold = (byte) 0;
            level++;
            if (level == 2 && active) { // saved games exist
                message = readMessages(7);
            } else {
                message = readMessages(4 + level);
            }
            clearKeyStates();
        }
        // The title for the chosen option comes from labelTable[23][level].
        for (int i = 0; i < labelTable[23][level].length; i++) {
            drawText(labelTable[0 + 23][level][i],
                    GameWorld.graphics.offsetX + 88,
                    GameWorld.graphics.offsetY + 20, 0, 0x11, 0);
        }
        // Draws three option icons at x 48, 88 and 128, then draws the selected icon again with
        // 0xf + level. Level 2 gets no selected icon while active is set.
        for (int i = 0; i < 3; i++) {
            int x = 48 + i * 40;
            GameWorld.graphics.addSprite(GameWorld.graphics.offsetX + x,
                    GameWorld.graphics.offsetY + 60, 0xe, 0, 0);
            if (level != i || (i == 2 && active)) {
                continue;
            }
            GameWorld.graphics.addSprite(GameWorld.graphics.offsetX + x,
                    GameWorld.graphics.offsetY + 60, 0xf + level, 0, 0);
        }
        // The list uses a different label row when the third option is blocked by active.
        if (level == 2 && active) { // "saved games screen"
            drawScrollList(message, spriteSizes[6 * 5], 5,
                    88, 104 - 19, 0);
        } else {
            drawScrollList(message, spriteSizes[6 * 1 + 1], 5,
                    88, 104 - 19, 0);
        }
    }

    /**
     * Shows the chosen option alone: its title, one icon centred at x 88, and the text that
     * drawInterface loaded with readMessages(8 + level) before entering screen 30.
     */
    private void drawSummary() {
        for (int i = 0; i < labelTable[23][level].length; i++) {
            drawText(labelTable[0 + 23][level][i],
                    GameWorld.graphics.offsetX + 88,
                    GameWorld.graphics.offsetY + 20, 0, 0x11, 0);
        }
        GameWorld.graphics.addSprite(GameWorld.graphics.offsetX + 88,
                GameWorld.graphics.offsetY + 60, 0xe, 0, 0);
        GameWorld.graphics.addSprite(GameWorld.graphics.offsetX + 88,
                GameWorld.graphics.offsetY + 60, 0xf + level, 0, 0);
        drawScrollList(message, spriteSizes[6 * 1 + 1], 5,
                88, 104 - 19, 0);
    }


    /**
     * Called once per frame: it handles at most one key branch, then draws the current state, so
     * state changes made by keys show on the same frame.
     */
    private void drawGame()
    {
        // Any exception in key handling or drawing is printed and logged, and the frame simply
        // ends; the next call starts again from the current fields.
        try
        {
            // If tick is 1000 it becomes 1001, and the next frame resets it to 0.
            if (tick > 1000) {
                tick = 0;
            } else tick++;

            // Shared IO state per key
            boolean keyAction = input.keyStates[8];
            // The flags are copied into locals, so later clearKeyStates calls within this frame do
            // not change which branches see a key.
            boolean keyConfirm = input.keyStates[13];
            boolean keyCancel = input.keyStates[14];
            boolean keyDown = input.keyStates[2];
            boolean keyUp = input.keyStates[5];

            // On the hub and map screens, lastKey 50 and 57 also count as down and up.
            if ((state == 12 || state == 13) && GameCanvas.lastKey != 42) {
                keyDown = (input.keyStates[2] || GameCanvas.lastKey == 50);
                keyUp = (input.keyStates[5] || GameCanvas.lastKey == 57);
            }

            // Cancel sits outside the battleActive guard, so it works even while a dialog is up;
            // because the locals are already set, another key in the same snapshot can still be
            // handled below.
            if (keyCancel) {
                action = 0;
                frameCount = 1;
                clearKeyStates();
            }

            // leaving this block skips the rest of the key handling for this frame
            handled:
            if (!battleActive) {
                // Confirm: on the hub it opens state 6; in state 6 it shows detail text or
                // returns; in state 1 it trims the pending order.
                if (keyConfirm) {
                    if (state == 12) {
                        menuIndex2 = 0;
                        state = 6;
                        tryPushScreen();
                    } else if (state == 6) {
                        // blink tells which side of state 6 is shown; only that side has detail
                        // text, e.g. actionQueue[cursorIndex] 3 reads message 109.
                        if (blink) {
                            inDetail = true;
                            int msgIndex = 106 + actionQueue[cursorIndex];
                            // When navIndexA is set and the cursor is on the cargoCount entry,
                            // that entry's text comes from navIndexA.
                            if (navIndexA != 50 && cursorIndex == cargoCount) {
                                msgIndex = 106 + navIndexA;
                            }
                            message = readMessages(msgIndex);
                        } else {
                            state = 12;
                        }
                    } else if (state == 1) {
                        // First the order is trimmed to free space from row 0; then it is walked
                        // up to editStart, where the selected row gets the most that funds and
                        // space allow. Example: cargoCapacity 100 and cargoHeld 80 leave 20 free, so an
                        // order of 15 and 10 becomes 15 and 5.
                        if (cargoHeld <= cargoCapacity) {
                            int i = 0;
                            int j;
                            int f;
                            // j totals kept quantities; the row that crosses the limit gets the
                            // remainder, and all later rows get 0.
                            for (i = j = 0; i < cursorMax; i++) {
                                if ((j + orderAmounts[i]) <= (cargoCapacity - cargoHeld)) {
                                    j += orderAmounts[i];
                                } else {
                                    orderAmounts[i] = (short) (cargoCapacity - cargoHeld - j);
                                    for (int k = i + 1; k < cursorMax; k++) {
                                        orderAmounts[k] = 0;
                                    }
                                    break;
                                }
                            }

                            int cost = 0;
                            i = 0;
                            // quantity starts at cargoHeld so that cargoCapacity - quantity is the space
                            // left after the rows already kept.
                            int quantity = cargoHeld;

                            // Walk the order up to the selected item, limiting it by free space and money
                            while (i <= editStart) {
                                if (i == editStart) {
                                    // Special case for the selected index (i == editStart)
                                    f = cash - cost;
                                    j = f / goodPrices[i];  // Calculate how many more can be added based on money
                                    // Example: cash 1000, cost so far 400 and price 50 give j =
                                    // 12; if only 8 units of space remain, the row is set to 8.
                                    if ((cargoCapacity - quantity) > j) {
                                        orderAmounts[i] = (short) j;  // Adjust quantity based on money
                                    } else {
                                        orderAmounts[i] = (short) (cargoCapacity - quantity);
                                    }

                                    // Zero out any further entries after this one
                                    f = i + 1;
                                    while (f < cursorMax) {
                                        orderAmounts[f] = 0;
                                        f++;
                                    }
                                    break;
                                }

                                // General case for all other indices
                                if (cost + orderAmounts[i] * goodPrices[i] <= cash) {
                                    cost = cost + orderAmounts[i] * goodPrices[i];  // Add to total cost
                                    quantity += orderAmounts[i];  // Add to total quantity
                                    i++;  // Increment index
                                } else {
                                    // When it's no longer possible to continue, adjust quantity based on money
                                    f = cash - cost;
                                    j = f / goodPrices[i];
                                    orderAmounts[i] = (short) j;

                                    // Zero out any further entries after this one
                                    f = i + 1;
                                    while ((f) < cursorMax) {
                                        orderAmounts[f] = 0;
                                        f++;
                                    }
                                    break;  // Exit the loop
                                }
                            }

                            // Refreshes the digit hint for the selected row after the trim.
                            if (orderAmounts[editStart] != 0) {
                                hintLength = (byte) ((orderAmounts[editStart] + "").length());
                            } else {
                                hintLength = 0;
                            }
                        } else {
                            // Already over capacity, so the whole order is dropped.
                            for (int i = 0; i < cursorMax; i++) {
                                orderAmounts[i] = 0;
                            }
                            hintLength = 0;
                        }
                    }
                    clearKeyStates();

                } else if ((GameCanvas.lastKey == 49) && state != 1 && state != 3 && state != 2
                        && state != 5) {
                    // Key 49, outside states 1, 2, 3 and 5, acts as leave or depart. lastKey is
                    // consumed at once here and again after the branch so it cannot fire twice.
                    GameCanvas.lastKey = -100;
                    // Arriving: once the voyage has finished, destination is reset to the current
                    // location and the hub list is positioned by findActiveIndex.
                    if ((state == 13) && !animating && battleOutcome != 3) {
                        state = 12;
                        destination = currentLevel;
                        battleStyle = findActiveIndex();
                    } else if ((state == 12) && state != 13) {
                        // Departure is refused with message 104 while held units exceed capacity.
                        if (cargoHeld > cargoCapacity) {
                            battleActive = true;
                            message = readMessages(104);
                        } else {
                            battleOutcome = 0;
                            hasBonus = false;

                            // navIndexA 17 shows one of two messages, chosen by tick parity, and
                            // is reset to 50 so it appears only once.
                            if (navIndexA == 17) {
                                battleActive = true;
                                message = readMessages(98 + tick % 2);
                                message = parseText(message[0]);
                                navIndexA = 50;
                            }

                            // Only enters the map; the voyage itself starts when the action key is
                            // pressed there with a different destination.
                            from = currentLevel;
                            state = 13;
                        }
                    } else if (state == 1 || state == 2 || state == 3 || state == 4 || state == 5) {
                        // State 4 is the only one of these that gets past the outer state test.
                        state = 12;
                    } else if (state == 6) {
                        // Mirrors the hub departure branch above; any change to departure rules
                        // has to be made in both places.
                        if (!blink) {
							if (cargoHeld > cargoCapacity) {
								battleActive = true;
								message = readMessages(104);
							} else {
								battleOutcome = 0;
								hasBonus = false;
								
								if (navIndexA == 17) {
                                battleActive = true;
                                message = readMessages(98 + tick % 2);
                                message = parseText(message[0]);
                                navIndexA = 50;
								}
								
								from = currentLevel;
								state = 13;
							}
                        }
                    } else if (state == 9 && enemyActive && stats[10] == 0) {
                        // In battle, with an enemy active and stats[10] clear, key 49 sets
                        // stats[10] to 3 and restarts stats[14].
                        stats[10] = 3;
                        stats[14] = 0;
                    }
                    GameCanvas.lastKey = -100;

                } else if (keyAction) {
                    // The action key confirms the highlighted option of the current screen and
                    // ends with clearKeyStates whatever the state.
                    keyHold = 0;
                    switch (state) {
                        case 0:
                            // Steps: 0 or 3 return to the hub; 1 with option 0 goes to 2; 2 or 5
                            // advance the sub-task and return; 4 goes to 5; 6 goes to 7; 7
                            // finishes the task.
                            if (subState == 3 || subState == 0) {
                                state = 12;
                            } else if (subState == 1) {
                                if (action == 0) {
                                    subState = 2;
                                } else {
                                    state = 12;
                                }
                            } else if (subState == 2 || subState == 5) {
                                subState = 3;
                                state = 12;
                                loadSubTask();
                            } else if (subState == 4) {
                                subState = 5;
                            } else if (subState == 6) {
                                subState = 7;
                            } else if ((subState) == 7) {
                                subState = 1;
                                state = 12;
                                // Task 19 is the last: instead of loading another, alertLevel
                                // becomes 20, task data is reset and the ending screen 15 shows
                                // message 144 + level.
                                if (alertLevel < 19) {
                                    loadTask(true);
                                } else {
                                    active = false;
                                    alertLevel++;
                                    resetTaskVariables();
                                    resetSubTaskVariables();
                                    state = 15;
                                    message = readMessages(144 + level);
                                    instructions = readMessages(105);
                                }
                            }
                            break;
                        case 1:
                            switch (cursorRow2) {
                                // Buy commits only when both the total cost and the total count
                                // fit; otherwise the order is trimmed and a dialog explains why.
                                case 1: {
                                    int totalCount = 0;
                                    int totalCost = 0;
                                    // Example: quantities 2 and 3 at prices 10 and 20 give a count
                                    // of 5 and a cost of 80.
                                    for (int i = 0; i < cursorMax; i++) {
                                        totalCount += orderAmounts[i];
                                        totalCost += orderAmounts[i] * goodPrices[i];
                                    }

                                    if (cash >= totalCost && totalCount <= (cargoCapacity - cargoHeld)) {
                                        for (int i = 0; i < cursorMax; i++) {
                                            // activeMode 1 task: baseA counts units of row
                                            // bgIndexA bought at blockedIndex, or, when
                                            // blockedIndex is 10, holdings plus the new order. At
                                            // bgIndexB, that many units are removed and the
                                            // sub-task advances. This runs before the purchase
                                            // below is added, so e.g. baseA 4, bgIndexB 10 and a
                                            // buy of 7 removes 10 from ownedAmounts before adding
                                            // 7.
                                            if ((activeMode) == 1 && (currentLevel == blockedIndex || blockedIndex == 10)) {
                                                if (i == bgIndexA && currentLevel == blockedIndex) {
                                                    baseA += orderAmounts[i];
                                                } else if (i == bgIndexA && blockedIndex == 10) {
                                                    baseA = ownedAmounts[i] + orderAmounts[i];
                                                }

                                                if (baseA >= bgIndexB) {
                                                    cargoHeld -= bgIndexB;
                                                    ownedAmounts[i] -= bgIndexB;
                                                    loadSubTask();
                                                    baseA = 0;
                                                }
                                            }
                                            // Funds, total stock and row stock change together,
                                            // keeping cargoHeld equal to the sum of ownedAmounts plus
                                            // equipment units.
                                            cash -= orderAmounts[i] * goodPrices[i];
                                            cargoHeld += orderAmounts[i];
                                            ownedAmounts[i] += orderAmounts[i];

                                            // Fragment 45 is used for quantities above 1 and 44
                                            // otherwise.
                                            if (orderAmounts[i] > 0) {
                                                addJournalEntry(spriteSizes[43][0] + " " +
                                                        orderAmounts[i] + " " +
                                                        (orderAmounts[i] > 1 ? spriteSizes[45][0] : spriteSizes[44][0]) + " " +
                                                        labelTable[14][i][0] + " " +
                                                        spriteSizes[46][0] + " " +
                                                        (formatCount2(orderAmounts[i] * goodPrices[i])) + " " +
                                                        spriteSizes[47][0]);
                                            }

                                            // Only rows that still hold units and were bought this
                                            // time update their average.
                                            if (ownedAmounts[i] > 0) {
                                                if (orderAmounts[i] > 0) {
                                                    if (avgCost[i] == 0) {
                                                        avgCost[i] = goodPrices[i];
                                                    } else {
                                                        avgCost[i] = (short) ((avgCost[i] + goodPrices[i]) / 2);
                                                    }
                                                }
                                            }
                                            orderAmounts[i] = 0; // Zero out after use
                                        }
                                    } else if (totalCount > (cargoCapacity - cargoHeld)) {
                                        // When already over capacity the order is emptied, and an
                                        // empty order drops the dialog. Otherwise it is trimmed
                                        // first to free space and then to funds, always from row
                                        // 0, unlike the confirm trim, which favours the selected
                                        // row.
                                        battleActive = true;
                                        message = readMessages(93);
                                        message = formatText(message[0], cargoCapacity);
                                        // cargoCapacity - cargoHeld is negative here, so every order, even
                                        // an empty one, reaches this branch.
                                        if (cargoHeld > cargoCapacity) {
                                            int total2 = 0;
                                            for (int k = 0; k < cursorMax; k++) {
                                                total2 += orderAmounts[k];
                                                orderAmounts[k] = 0;
                                            }
                                            if (total2 == 0) {
                                                battleActive = false;
                                            }
                                            hintLength = 0;
                                        } else {
                                            // Same row-0 space trim as the one at the top of the
                                            // confirm handler.
                                            int sum = 0;
                                            for (int k = 0; k < cursorMax; k++) {
                                                if ((sum + orderAmounts[k]) <= (cargoCapacity - cargoHeld)) {
                                                    sum += orderAmounts[k];
                                                } else {
                                                    orderAmounts[k] = (short) ((cargoCapacity - cargoHeld) - sum); // Adjust to fit
                                                    // Zero out rest explicitly
                                                    while (++k < cursorMax) {
                                                        orderAmounts[k] = 0;
                                                    }
                                                    break;
                                                }
                                            }

                                            sum = 0;
                                            // Inner budget split
                                            for (int k = 0; k < cursorMax; k++) {
                                                if ((sum + orderAmounts[k] * goodPrices[k]) <= cash) {
                                                    sum += orderAmounts[k] * goodPrices[k];
                                                } else {
                                                    orderAmounts[k] = (short) ((cash - sum) / goodPrices[k]);
                                                    // Zero out rest explicitly
                                                    while (++k < cursorMax) {
                                                        orderAmounts[k] = 0;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (cash < totalCost) {
                                        // Example: funds 50, quantities 2 and 3 at prices 10 and
                                        // 20: row 0 costs 20 and fits, so row 1 becomes (50 - 20)
                                        // / 20 = 1.
                                        battleActive = true;
                                        message = readMessages(86);
                                        int sum = 0;
                                        for (int k = 0; k < cursorMax; k++) {
                                            if ((sum + orderAmounts[k] * goodPrices[k]) <= cash) {
                                                sum += orderAmounts[k] * goodPrices[k];
                                            } else {
                                                orderAmounts[k] = (short) ((cash - sum) / goodPrices[k]);
                                                while (++k < cursorMax) {
                                                    orderAmounts[k] = 0;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 2: // Sell
                                    boolean canSell = true; // Precompute availability
                                    // Selling is all or nothing: a single row asking for more than
                                    // is held blocks the whole sale with message 96.
                                    for (int k = 0; k < cursorMax && canSell; k++) {
                                        if (ownedAmounts[k] < orderAmounts[k]) canSell = false;
                                    }

                                    if (canSell) {
                                        for (int k = 0; k < cursorMax; k++) {
                                            cash += orderAmounts[k] * goodPrices[k];
                                            cargoHeld -= orderAmounts[k];
                                            ownedAmounts[k] -= orderAmounts[k];

                                            if (orderAmounts[k] > 0) {
                                                addJournalEntry(spriteSizes[49][0] + " " +
                                                        orderAmounts[k] + " " +
                                                        (orderAmounts[k] > 1 ? spriteSizes[45][0] : spriteSizes[44][0]) + " " +
                                                        labelTable[14][k][0] + " " +
                                                        spriteSizes[46][0] + " " +
                                                        (formatCount2(orderAmounts[k] * goodPrices[k])) + " " +
                                                        spriteSizes[47][0]);
                                            }

                                            // A row sold down to zero loses its average price.
                                            if (ownedAmounts[k] == 0) {
                                                avgCost[k] = 0;
                                            }
                                            // Selling the tracked row reduces activeMode 1
                                            // progress, clamped at 0.
                                            if (k == bgIndexA && baseA > 0) {
                                                if (baseA <= orderAmounts[k]) {
                                                    baseA = 0;
                                                } else {
                                                    baseA -= orderAmounts[k];
                                                }
                                            }
                                            orderAmounts[k] = 0; // Zero out after use
                                        }
                                    } else {
                                        battleActive = true;
                                        message = readMessages(96);
                                    }
                                    break;
                                case 3: // Sell all
                                    // Sells every held unit at the current prices, ignoring and
                                    // clearing any pending order.
                                    for (int k = 0; k < cursorMax; k++) {
                                        cash += ownedAmounts[k] * goodPrices[k];
                                        cargoHeld -= ownedAmounts[k];
                                        if (ownedAmounts[k] > 0) {
                                            addJournalEntry(spriteSizes[49][0] + " " +
                                                    ownedAmounts[k] + " " +
                                                    (ownedAmounts[k] > 1 ? spriteSizes[45][0] : spriteSizes[44][0]) + " " +
                                                    labelTable[14][k][0] + " " +
                                                    spriteSizes[46][0] + " " +
                                                    formatCount2(ownedAmounts[k] * goodPrices[k]) + " " +
                                                    spriteSizes[47][0]);
                                        }
                                        if (k == bgIndexA && baseA > 0) {
                                            if (baseA <= ownedAmounts[k]) {
                                                baseA = 0;
                                            } else {
                                                baseA -= ownedAmounts[k];
                                            }
                                        }
                                        ownedAmounts[k] = 0;
                                        avgCost[k] = 0;
                                        orderAmounts[k] = 0;
                                    }
                                    break;
                                case 4: // Exit
                                    state = 12;
                                    break;
                            }
                            break;
                        case 2:
                            // Stage 0 option 0 opens amount entry with both amounts cleared;
                            // option 1 leaves.
                            if (loanStage == 0) {
                                if (action == 0) {
                                    loanMenuCursor = 0;
                                    loanStage = 2;
                                    amountOne = amountTwo = 0;
                                    hintLength = 0;
                                } else if (action == 1) {
                                    state = 12;
                                }
                            } else if (loanStage == 2) {
                                // Repayment (amountOne) takes precedence over borrowing
                                // (amountTwo) when both are entered and funds cover the repayment.
                                if (loanMenuCursor != 0 && loanMenuCursor != 1) {
                                    if (loanMenuCursor == 2) {
                                        // Repaying while also asking to borrow with a loan open
                                        // gives message 88; with no loan it gives 87.
                                        if (amountOne > 0 && cash >= amountOne) {
                                            if (amountTwo > 0 && (loan != 0)) {
                                                battleActive = true;
                                                message = readMessages(88);
                                            } else if (loan >= amountOne) {
                                                // A repayment larger than the loan pays only the
                                                // loan: e.g. loan 300, request 500 and funds 1000
                                                // leave funds 700 and loan 0.
                                                cash -= amountOne;
                                                loan -= amountOne;
                                                amountOne = 0;
                                            } else if ((loan) == 0) {
                                                battleActive = true;
                                                message = readMessages(87);
                                            } else {
                                                cash -= loan;
                                                loan = 0;
                                                amountOne = 0;
                                            }
                                        } else if (amountOne > 0 && cash < amountOne) {
                                            battleActive = true;
                                            message = readMessages(86);
                                        } else if (amountTwo > 0 && (2 * cash) >= amountTwo && loan == 0) {
                                            // Borrowing needs no open loan and is capped at twice
                                            // the funds (funds 1000 allow up to 2000); above
                                            // 5000000 it gives message 90.
                                            if (amountTwo > 5000000) {
                                                battleActive = true;
                                                message = readMessages(90);
                                            } else {
                                                cash += amountTwo;
                                                loan += amountTwo;
                                                amountTwo = 0;
                                            }
                                        } else if (amountTwo > 0 && (2 * cash) < amountTwo && (loan) == 0) {
                                            battleActive = true;
                                            message = readMessages(89);
                                        } else if (amountTwo > 0 && loan != 0) {
                                            battleActive = true;
                                            message = readMessages(88);
                                        }
                                    } else if (loanMenuCursor == 3) {
                                        // Leaving amount entry returns to the loan intro with
                                        // option 0 and a fresh greeting.
                                        action = 0;
                                        loanStage = 0;
                                        message = readMessages(37 + tick % 7);
                                    }
                                }
                            } else if (loanStage == 1) {
                                // Task variant: option 0 completes the task through stage 3, 1
                                // opens entry and 2 leaves.
                                if (action == 0) {
                                    loanStage = 3;
                                } else if (action == 1) {
                                    loanStage = 2;
                                } else if (action == 2) {
                                    state = 12;
                                }
                            } else if (loanStage == 3) {
                                // Task completion advances the sub-task and restarts the screen at
                                // its intro.
                                loadSubTask();
                                loanStage = 0;
                                message = readMessages(37 + tick % 7);
                            }
                            break;
                        case 3:
                            if (depositStage == 0) {
                                // On level 2 the deposit intro only leaves; no amount entry is
                                // offered.
                                if ((level) == 2) {
                                    state = 12;
                                } else if (action == 0) {
                                    depositMenuCursor = 0;
                                    depositStage = 2;
                                    optionValueOne = optionValueTwo = 0;
                                    hintLength = 0;
                                } else if (action == 1) {
                                    state = 12;
                                }
                            } else if (depositStage == 2) {
                                if (depositMenuCursor != 0 && depositMenuCursor != 1) {
                                    if (depositMenuCursor == 2) {
                                        // The withdrawal is applied before the deposit, so
                                        // withdrawn funds can count toward a deposit made on the
                                        // same confirm.
                                        if (optionValueTwo > 0 && savings >= optionValueTwo) {
                                            cash += optionValueTwo;
                                            savings -= optionValueTwo;
                                            optionValueTwo = 0;
                                        } else if (optionValueTwo > 0 && savings < optionValueTwo) {
                                            // A short withdrawal leaves the whole state 3 handler,
                                            // so the deposit entered with it is not applied.
                                            battleActive = true;
                                            message = readMessages(91);
                                            break;
                                        }

                                        if (optionValueOne > 0 && cash >= optionValueOne) {
                                            cash -= optionValueOne;
                                            savings += optionValueOne;

                                            // activeMode 2 task: deposits made at blockedIndex
                                            // build up until they reach countB, and then the
                                            // sub-task advances.
                                            if (activeMode == 2 && currentLevel == blockedIndex) {
                                                accumulated += optionValueOne;
                                            }
                                            optionValueOne = 0;
                                        } else if (optionValueOne > 0 && cash < optionValueOne) {
                                            battleActive = true;
                                            message = readMessages(86);
                                        }

                                        if (activeMode == 2 && currentLevel == blockedIndex && accumulated >= countB) {
                                            loadSubTask();
                                            accumulated = 0;
                                        }
                                    } else if (depositMenuCursor == 3) {
                                        // Leaving entry returns to the task variant while the
                                        // deposit task still applies here, otherwise to the intro.
                                        if (currentLevel == blockedIndex && idleTime == 3 && activeMode == 0) {
                                            depositStage = 1;
                                        } else {
                                            depositStage = 0;
                                        }
                                        message = readMessages(44 + tick % 7);
                                    }
                                }
                            } else if (depositStage == 1) {
                                // On level 2 the task variant offers only completion or leave.
                                if ((level) == 2) {
                                    if (action == 0) {
                                        depositStage = 3;
                                    } else if (action == 1) {
                                        state = 12;
                                    }
                                } else if (action == 0) {
                                    depositStage = 3;
                                } else if (action == 1) {
                                    depositMenuCursor = 0;
                                    depositStage = 2;
                                    optionValueOne = optionValueTwo = 0;
                                    hintLength = 0;
                                } else if (action == 2) {
                                    state = 12;
                                }
                            } else if (depositStage == 3) {
                                depositStage = 0;
                                message = readMessages(44 + tick % 7);
                                // The task ends with loadTask(true) once cameraX has reached
                                // cargoMax; otherwise only the sub-task advances.
                                if (cameraX == cargoMax) {
                                    loadTask(true);
                                } else {
                                    loadSubTask();
                                }
                            }
                            break;
                        case 4:
                            // Option 0 opens the options with a random greeting, and option 1
                            // leaves.
                            if (buyStage == 0) {
                                if (action == 0) {
                                    buyStage = 2;
                                    message = readMessages(55 + tick % 9);
                                } else if (action == 1) {
                                    state = 12;
                                }
                            } else if (buyStage == 2)
                            {
                                // Option 0 only shows a message; option 1 also charges; option 2
                                // returns to the intro.
                                if (action == 0) {
                                    message = readMessages(71 + tick % 7);
                                } else if (action == 1) {
                                    message = readMessages(64 + tick % 7);
									
                                    // A balance below the charge gives message 86 and no charge;
                                    // otherwise 10 is taken on level 1 and 20 on any other
                                    // level.
                                    if (level == 1 && cash < 10 || (level == 0 || level == 2) && cash < 20) {
										battleActive = true;
										message = readMessages(86);
									} else if (level == 1) {
										cash -= 10;
									} else {
										cash -= 20;
									}
                                } else if ((action) == 2) {
                                    action = 0;
                                    buyStage = 0;
                                    message = readMessages(54);
                                }
                            } else if (buyStage == 1) {
                                // Task variant: option 0 completes, 1 opens the options and 2
                                // leaves.
                                if (action == 0) {
                                    buyStage = 3;
                                } else if (action == 1) {
                                    buyStage = 2;
                                    message = readMessages(55 + tick % 9);
                                } else if (action == 2) {
                                    state = 12;
                                }
                            } else if ((buyStage) == 3) {
                                // Completion returns to the hub and advances the task like the
                                // deposit screen does.
                                state = 12;
                                if (cameraX == cargoMax) {
                                    loadTask(true);
                                } else {
                                    loadSubTask();
                                }
                            }
                            break;
                        case 5:
                            // Modes: 0 intro, 1 task variant, 2 service menu, 3 task completion, 4
                            // repair confirm, 5 sub-menu, 6 option choice, 7 fee confirm, 8
                            // equipment purchase.
                            if (mode == 0) {
                                if (action == 0) {
                                    mode = 2;
                                } else if (action == 1) {
                                    state = 12;
                                }
                            } else if (mode == 2) {
                                if (action == 0) {
                                    // stats[1] equal to stats[15] means there is nothing to repair
                                    // (message 97); otherwise the computeScore cost must be
                                    // affordable.
                                    if (stats[1] == stats[15]) {
                                        battleActive = true;
                                        message = readMessages(97);
                                    } else if (computeScore() > cash)
                                    {
                                        battleActive = true;
                                        message = readMessages(86);
                                    } else {
                                        // The confirm dialog opens with option 1 already
                                        // highlighted.
                                        action = 1;
                                        mode = 4;
                                        message = readMessages(84);
                                    }
                                } else if (action == 1) {
                                    action = 0;
                                    mode = 5;
                                } else if (action == 2) {
                                    action = 0;
                                    mode = 0;
                                    message = readMessages(78 + tick % 5);
                                }
                            } else if ((mode == 1)) {
                                if (action == 0) {
                                    mode = 3;
                                } else if (action == 1) {
                                    action = 0;
                                    mode = 2;
                                } else if (action == 2) {
                                    state = 12;
                                }
                            } else if (mode == 3) {
                                state = 12;
                                if (cameraX == cargoMax) {
                                    loadTask(true);
                                } else {
                                    loadSubTask();
                                }
                            } else if ((mode) == 4) {
                                if (action == 0) {
                                    // Payment happens when the cost is at most the funds;
                                    // either way the screen returns to the service menu.
                                    if (computeScore() <= cash)
                                    {
                                        cash -= computeScore();
                                        if (computeScore() > 0) {
                                            addJournalEntry(spriteSizes[50][0] + " " +
                                                    (formatCount2(computeScore())) + " " +
                                                    spriteSizes[47][0]);
                                        }
                                        // The repair sets stats[1] to stats[15] and clears
                                        // stats[13].
                                        stats[1] = stats[15];
                                        stats[13] = 0;
                                        cursorSprite = (byte) (stats[0] + stats[13]);
                                    } else {
                                        battleActive = true;
                                        message = readMessages(86);
                                    }

                                }
                                action = 0;
                                mode = 2;
                            } else if (mode == 5) {
                                if (action == 0) {
                                    keyHold = 0;
                                    mode = 6;
                                } else if (action == 1) {
                                    // Opens equipment purchase with row 0 selected, confirm choice
                                    // 0, current holdings copied from stats and the order cleared.
                                    selectedItem = 0;
                                    bossHealth = 0;
                                    mode = 8;
                                    // stats 2, 6, 5 and 4 map to rows 0 to 3, and the purchase
                                    // writes them back in the same order.
                                    holdings[0] = stats[2];
                                    holdings[1] = stats[6];
                                    holdings[2] = stats[5];
                                    holdings[3] = stats[4];

                                    for (int k = 0; k < 4; k++) {
                                        quantities[k] = 0;
                                    }
                                    hintLength = 0;
                                } else if (action == 2) {
                                    action = 0;
                                    mode = 2;
                                }
                            } else if (mode == 6) {
                                if (action == 0) {
                                    // The fee is checked here and charged in mode 7; confirming
                                    // there with option 0 pays it and calls changeShip.
                                    if (cash >= fee) {
                                        action = 1;
                                        mode = 7;
                                        message = readMessages(85);
                                    } else {
                                        battleActive = true;
                                        message = readMessages(86);
                                    }
                                } else if (action == 1) {
                                    action = 0;
                                    mode = 5;
                                }
                            } else if (mode == 7) {
                                if (action == 0) {
                                    // Option 0 pays and restores; any option then returns to mode
                                    // 6.
                                    cash -= fee;
                                    if (fee > 0) {
                                        addJournalEntry(spriteSizes[51][0] + " " +
                                                (formatCount2(fee)) + " " +
                                                spriteSizes[47][0]);
                                    }
                                    changeShip(category);
                                }
                                action = 0;
                                mode = 6;
                            } else if (mode == 8) {
                                if (bossHealth != 0) {
                                    // The checks run in order: funds, then space for row 0 units
                                    // times 5, then the stats[3] cap on row 0, then a cap of 999
                                    // on rows 1 to 3; the first failure shows its message and
                                    // nothing is bought.
                                    if (bossHealth == 1)
                                    {
                                        int k;
                                        int m;
                                        // Sums quantity times price over the four rows into m.
                                        for (k = m = 0; k < 4; m += quantities[k] * prices[k], k++) ;

                                        if (cash < m) {
                                            battleActive = true;
                                            message = readMessages(86);
                                        } else if (quantities[0] > 0 && (quantities[0] * 5) > (cargoCapacity - cargoHeld)) {
                                            // Example: 3 units of row 0 need 15 free units of
                                            // capacity.
                                            battleActive = true;
                                            message = readMessages(93);
                                            message = formatText(message[0], cargoCapacity);
                                        } else if (stats[3] < (holdings[0] + quantities[0])) {
                                            // Holdings of row 0 plus the order may not exceed
                                            // stats[3], which is formatted into message 94.
                                            battleActive = true;
                                            message = readMessages(94);
                                            message = formatText(message[0], stats[3]);
                                        } else if (999 >= (holdings[1] + quantities[1]) && 999 >= (holdings[2] +
                                                quantities[2]) && 999 >= (holdings[3] + quantities[3])) {
                                            // Passing every check buys all four rows at once,
                                            // journalling each nonzero row and clearing the order.
                                            for (k = 0; k < 4; k++) {
                                                cash -= quantities[k] * prices[k];
                                                if (quantities[k] > 0) {
                                                    addJournalEntry(spriteSizes[43][0] + " " +
                                                            quantities[k] + " " +
                                                            labelTable[20][k][0] + " " +
                                                            spriteSizes[46][0] + " " +
                                                            formatCount2(quantities[k] * prices[k]) + " " +
                                                            spriteSizes[47][0]);
                                                }
                                                if (k == 0) {
                                                    cargoHeld += quantities[0] * 5;
                                                }
                                                holdings[k] += quantities[k];
                                                quantities[k] = 0;
                                            }
                                        } else {
                                            battleActive = true;
                                            message = readMessages(95);
                                        }

                                        // The write-back runs even after a refusal, when the
                                        // holdings are unchanged.
                                        stats[2] = holdings[0];
                                        stats[6] = holdings[1];
                                        stats[5] = holdings[2];
                                        stats[4] = holdings[3];
                                    } else if (bossHealth == 2) {
                                        // Choice 2 returns to the sub-menu.
                                        action = 0;
                                        mode = 5;
                                    }
                                }
                            }
                            break;
                        case 6:
                            // The first press closes the detail text; otherwise the screen flips
                            // sides with the cursor reset.
                            if (inDetail) {
                                inDetail = false;
                            } else {
                                cursorIndex = 0;
                                blink = !blink;

                                // Page 3 finds the first held row for editStart, sets editing if
                                // one exists, and counts held rows.
                                if (menuIndex2 == 3) {
                                    editStart = 0;
                                    editing = false;

                                    for (byte k = 0; k < cursorMax; k++) {
                                        if (ownedAmounts[k] != 0) {
                                            editStart = k;
                                            editing = true;
                                            break;
                                        }
                                    }

                                    nonEmpty = 0;
                                    editIndex = 0;

                                    for (byte k = 0; k < cursorMax; k++) {
                                        if (ownedAmounts[k] != 0) {
                                            nonEmpty++;
                                        }
                                    }
                                }
                            }
                            break;
                        case 7:
                            // Pages through messages 18 to 22 by menuIndex 0 to 4; the last option
                            // on each page continues to battle state 9.
                            if (menuIndex == 0) {
                                if (action == 0) {
                                    menuIndex++;
                                    action = 1;
                                    message = readMessages(18 + menuIndex);
                                } else if (action == 1) {
                                    state = 9;
                                }
                            } else if (menuIndex == 1 || menuIndex == 2 || menuIndex == 3) {
                                if (action == 0) {
                                    menuIndex--;
                                    message = readMessages(18 + menuIndex);
                                } else if (action == 1) {
                                    menuIndex++;
                                    message = readMessages(18 + menuIndex);
                                } else if (action == 2) {
                                    state = 9;
                                }
                            } else if (menuIndex == 4) {
                                if (action == 0) {
                                    menuIndex--;
                                    message = readMessages(18 + menuIndex);
                                } else {
                                    state = 9;
                                }
                            }
                            break;
                        case 8:
                            // Option 0 reloads the save made at departure (resetLevel), option 1
                            // clears frameCount and the option.
                            if (action == 0) {
                                resetLevel();
                            } else if (action == 1) {
                                frameCount = 0;
                                action = 0;
                            }
                            break;
                        case 9:
                            // Route encounters: subtype 0 moves to 1 and starts a battle. Subtype
                            // 2 returns to the map, advances the sub-task and may chain an arrival
                            // encounter; subtype 1 lets an enemy act while stats[1] and
                            // enemiesLeft are both positive.
                            if (phase == 1) {
                                if (encounterSubType == 0) {
                                    encounterSubType = 1;
                                    startBattle((byte) 0);
                                } else if (encounterSubType == 2) {
                                    phase = 0;
                                    state = 13;
                                    loadSubTask();
                                    // Same arrival check as at voyage start, so reaching
                                    // blockedIndex through a route encounter still triggers the
                                    // activeMode 4 event.
                                    if (activeMode == 4 && (destination == blockedIndex || blockedIndex == 10)) {
                                        phase = 2;

                                        if (flagMode == 1) {
                                            choice = 0;
                                        } else {
                                            choice = 1;
                                            startBattle((byte) 1);
                                        }
                                    }
                                } else if (encounterSubType == 1) {
                                    if (stats[1] > 0 && enemiesLeft > 0) {
                                        enemyActive = true;
                                    }
                                }
                            } else {
                                if (phase == 2) {
                                    // Arrival encounters: choice 0 moves to 1 and starts a battle,
                                    // 2 saves and advances the sub-task, and 1 lets an enemy act.
                                    if (choice == 0) {
                                        choice = 1;
                                        startBattle((byte) 1);
                                    } else if (choice == 2) {
                                        saveGame();
                                        loadSubTask();
                                    } else if (choice == 1) {
                                        if (stats[1] > 0 && enemiesLeft > 0) {
                                            enemyActive = true;
                                        }
                                    }
                                } else if (phase == 3 || phase == 4) {
                                    if (stats[1] > 0 && enemiesLeft > 0) {
                                        enemyActive = true;
                                    }
                                }
                            }
                            break;
                        case 12:
                            // Column 0 of the selected hub entry is the next state; the switch
                            // below sets that screen's starting step before tryPushScreen.
                            state = (byte) enemyDefs[currentLevel][battleStyle][0];
                            action = 0;

                            switch (state) {
                                case 0:
                                    // When gameType is 1 the task branches are skipped.
                                    if (gameType == 1) {
                                        subState = 0;
                                        message = readMessages(35 + tick % 2);
                                    } else {
                                        message = readMessages(23 + tick % 6);

                                        // A task tied to state 0 here shows step 6 once cameraX
                                        // has reached cargoMax, otherwise step 4.
                                        if (currentLevel == blockedIndex && idleTime == 0 && activeMode == 0) {
                                            if (cameraX == (cargoMax)) {
                                                subState = 6;
                                            } else {
                                                subState = 4;
                                            }
                                        } else {
                                            // At baseRow with baseCol 0, the tile for this level
                                            // and task decides: cargoMax 0 gives step 1, reaching
                                            // cargoMax on a tile other than 2, 7, 8, 10 or 25
                                            // gives step 6, and anything else gives step 3.
                                            if (currentLevel == baseRow && baseCol == 0) {
                                                byte tile = tileIndexes[level][alertLevel];

                                                if ((cargoMax) == 0) {
                                                    subState = 1;
                                                } else if (cameraX == (cargoMax) && (tile != 2 &&
                                                        tile != 7 && tile != 8 && tile != 10 && tile != 25)) {
                                                    subState = 6;
                                                } else subState = 3;
                                            } else
                                            {
                                                // Replaces the greeting read above with the plain
                                                // message set.
                                                subState = 0;
                                                message = readMessages(29 + tick % 6);
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    // Trading opens with the list focused on row 0, an empty order
                                    // and stale averages cleared.
                                    editStart = 0;
                                    cursorRow2 = 0;
                                    for (int k = 0; k < cursorMax; k++) {
                                        orderAmounts[k] = 0;
                                        if (ownedAmounts[k] == 0) {
                                            avgCost[k] = 0;
                                        }
                                    }
                                    hintLength = 0;
                                    break;

                                case 2:
                                    // Each screen from 2 to 5 starts in its task variant when the
                                    // player is at blockedIndex, idleTime equals that screen's
                                    // state number, and activeMode is 0.
                                    if (currentLevel == blockedIndex && idleTime == 2 && activeMode == 0) {
                                        loanStage = 1;
                                    } else {
                                        loanStage = 0;
                                    }
                                    message = readMessages(37 + tick % 7);
                                    break;

                                case 3:
                                    if (currentLevel == blockedIndex && idleTime == 3 && activeMode == 0) {
                                        depositStage = 1;
                                    } else {
                                        depositStage = 0;
                                    }

                                    // Level 2 uses its own three deposit greetings.
                                    if (level == 2) {
                                        message = readMessages(51 + tick % 3);
                                    } else {
                                        message = readMessages(44 + tick % 7);
                                    }
                                    break;

                                case 4:
                                    if ((currentLevel == blockedIndex && idleTime == 4 && activeMode == 0)) {
                                        buyStage = 1;
                                    } else {
                                        buyStage = 0;
                                    }
                                    message = readMessages(54);
                                    break;

                                case 5:
                                    if ((currentLevel == blockedIndex && idleTime == 5 && activeMode == 0))
                                    {
                                        mode = 1;
                                    } else {
                                        mode = 0;
                                    }
                                    message = readMessages(78 + tick % 5);
                                    break;
                            }
                            tryPushScreen();
                            break;

                        case 13:
                            // On the map, the action key starts a voyage once the destination
                            // differs and nothing is animating.
                            frameCounter = frameCounter & 255;

                            if (!animating && from != destination) {
                                if ((battleOutcome) == 0) {
                                    // Skipped after a battle outcome has been recorded for this
                                    // trip.
                                    saveGame();
                                }
                                busy = false;

                                animating = true;
                                // Waypoints come from wallTable[from][destination] as x, y pairs.
                                pathCoords = wallTable[from][destination];

                                // With no waypoints the voyage is one straight segment between the
                                // two location coordinates.
                                if ((pathCoords.length) == 0) {
                                    trailLen = 1;
                                    pathX = new int[trailLen][];
                                    pathY = new int[trailLen][];
                                    buildSegment(0, xPositions[from], yPositions[from], xPositions[destination], yPositions[destination]);
                                    eventSegment = 0;
                                } else {
                                    // Example: 4 waypoint coordinates make 2 pairs and 3 segments;
                                    // only segment 0, from the start location to the first
                                    // waypoint, is built here.
                                    trailLen = (byte) ((pathCoords).length / 2 + 1);
                                    pathX = new int[trailLen][];
                                    pathY = new int[trailLen][];
                                    buildSegment(0, xPositions[from], yPositions[from], pathCoords[0], pathCoords[1]);
                                    // The remainder gives 0 to trailLen - 2, and 0 is replaced by
                                    // trailLen - 1, so trailLen 3 yields 1 or 2.
                                    eventSegment = Math.abs(random.nextInt()) % (trailLen - 1);
                                    if (eventSegment == 0) {
                                        eventSegment = trailLen - 1;
                                    }
                                }

                                // Per-voyage battle flags start clear, and phase 0 means no
                                // encounter unless a rule below applies.
                                bossHitFlash = false;
                                combo = 0;
                                hitTarget = false;
                                flyCounter = 0;
                                hitCounter = 0;
                                phase = 0;

                                // toTarget matches travel to blockedIndex from altLevel;
                                // fromTarget matches the reverse direction. The value 10 widens
                                // either match.
                                boolean toTarget = (destination == blockedIndex || blockedIndex == 10) && (from == altLevel || altLevel == 10);
                                boolean fromTarget = (destination == altLevel || altLevel == 10) && (from == blockedIndex || blockedIndex == 10);
                                // Rules are tried in priority order, and at most one encounter is
                                // chosen per voyage.
                                if (activeMode == 3 && (toTarget || fromTarget)) {
                                    phase = 1;
                                    if (altSubtype == 1) {
                                        encounterSubType = 0;
                                    } else {
                                        encounterSubType = 1;
                                        startBattle((byte) 0);
                                    }
                                } else if (activeMode == 4 && (destination == blockedIndex || blockedIndex == 10)) {
                                    phase = 2;
                                    if (flagMode == 1) {
                                        choice = 0;
                                    } else {
                                        choice = 1;
                                        startBattle((byte) 1);
                                    }
                                } else if (activeMode == 5) {
                                    phase = 3;
                                    startBattle((byte) 0);
                                } else if (voyagesSinceStorm > stormThreshold && (random.nextInt() % 2) == 0) {
                                    // The armor encounter resets its counter without starting a
                                    // battle here.
                                    voyagesSinceStorm = 0;
                                    phase = 5;
                                } else if (voyagesSinceBattle > battleThreshold && (random.nextInt() % 2) == 0) {
                                    // The attempt encounter resets its counter and starts a
                                    // battle.
                                    voyagesSinceBattle = 0;
                                    phase = 4;
                                    startBattle((byte) 0);
                                }
                            }
                            break;

                        case 14:

                            // Leaving the dialog screen restores the previous screen and its text.
                            state = lastScreenState;
                            message = originY;
                            originY = null;
                            break;

                        case 15:
                            // Confirming the ending screen marks the game inactive and returns to
                            // the hub.
                            active = false;
                            state = 12;
                            clearKeyStates();
                            break;

                        case 16:
                            state = 12;
                            clearKeyStates();
                            break;
                    }
                    // Runs after every action-key branch, including the ones that clear already.
                    clearKeyStates();

                } else if (keyDown) {
                    // On the hub, down moves forward through the list and wraps, e.g. with three
                    // entries 2 becomes 0.
                    if (state == 12) {
                        battleStyle = (byte) ((battleStyle < ((enemyDefs[currentLevel].length) - 1)) ? (battleStyle + 1) : 0);
                        clearKeyStates();
                    } else if (state == 1 && cursorRow2 == 0) {
                        // Moves the order cursor up one row with wrap-around, stepping one further
                        // past the affordable row.
                        editStart = (byte) ((editStart > 0) ? (editStart - 1) : (cursorMax - 1));

                        // Only the order list shows the digit hint.
                        if (seizedItem != 0 && (seizedItem == (editStart))) {
                            editStart--;
                        }

                        if (cursorRow2 == 0 && orderAmounts[editStart] != 0) {
                            hintLength = (byte) ((orderAmounts[editStart] + "").length());
                        } else {
                            hintLength = 0;
                        }
                        clearKeyStates();

                    } else {
                        // On the map, down steps the candidate index upward until it hits one of
                        // the allowed entries for this level, then leaves the whole key block.
                        // Example: level 0 allows 0, 4, 6 and 1, so destination 1 moves to 4.
                        if ((state == 13) && !animating) {
                            byte nextCell = destination;
                            while (true) {
                                // Candidates run 0 to 10 and then wrap to 0; the search ends
                                // because each row's first entries fall within that range.
                                nextCell = (byte) ((nextCell < 10) ? (nextCell + 1) : 0);
                                for (int idx = 0; idx < cellCount; idx++) {
                                    if (nextCell == allowedIndexes[level][idx]) {
                                        destination = nextCell;
                                        clearKeyStates();
                                        break handled;
                                    }
                                }
                            }
                        }
                        if (state == 5) {
                            // Mode 8 moves the equipment row down with wrap from 0 to 3, and mode
                            // 6 lowers keyHold without going below 0.
                            if ((mode == 8) && (bossHealth == 0)) {
                                selectedItem = (selectedItem > 0) ? (selectedItem - 1) : 3;

                                if (quantities[selectedItem] != 0) {
                                    hintLength = (byte) ((quantities[selectedItem] + "").length());
                                } else {
                                    hintLength = 0;
                                }
                                clearKeyStates();

                            } else if ((mode == 6) && keyHold > 0) {
                                --keyHold;
                                clearKeyStates();
                            }
                        } else if (state == 9) {
                            // Down moves to the nearest selectable enemy below cellIndex. From any
                            // row but the last, it wraps to the highest selectable row when none
                            // is found below.
                            if (cellIndex == enemyCount - 1) {
                                for (int idx = cellIndex - 1; idx > -1; idx--) {
                                    if (enemies[idx][11] == 0) {
                                        cellIndex = (byte) idx;
                                        break;
                                    }
                                }
                            } else {
                                // found tells whether the downward search succeeded, so the wrap
                                // search runs only when needed.
                                boolean found = false;
                                for (int idx = cellIndex - 1; idx > -1; idx--) {
                                    if (enemies[idx][11] == 0) {
                                        cellIndex = (byte) idx;
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {
                                    for (int idx = enemyCount - 1; idx > cellIndex; idx--) {
                                        if ((enemies[idx][11]) == 0) {
                                            cellIndex = (byte) idx;
                                            break;
                                        }
                                    }
                                }
                            }
                            clearKeyStates();
                        }
                    }

                } else if (keyUp) {
                    // Up mirrors down in the hub list, wrapping from 0 to the last entry.
                    if (state == 12) {
                        battleStyle = (byte) ((battleStyle > 0) ? (battleStyle - 1) : ((enemyDefs[currentLevel].length) - 1));
                        clearKeyStates();

                    } else if (state == 1 && cursorRow2 == 0) {
                        // Moves the order cursor the other way, and landing on the affordable row
                        // jumps to row 0.
                        editStart = (byte) ((editStart < (cursorMax - 1)) ? (editStart + 1) : 0);

                        if (seizedItem != 0 && seizedItem == editStart) {
                            editStart = 0;
                        }

                        if (cursorRow2 == 0 && orderAmounts[editStart] != 0) {
                            hintLength = (byte) ((orderAmounts[editStart] + "").length());
                        } else {
                            hintLength = 0;
                        }
                        clearKeyStates();
                    } else {
                        // Up searches downward through 9 to 0 for the next allowed destination.
                        if ((state == 13) && !animating) {
                            byte nextCell = destination;
                            while (true) {
                                nextCell = (byte) ((nextCell > 0) ? (nextCell - 1) : 9);
                                for (int idx = 0; idx < cellCount; idx++) {
                                    if (nextCell == allowedIndexes[level][idx]) {
                                        destination = nextCell;
                                        clearKeyStates();
                                        break handled;
                                    }
                                }
                            }
                        }
                        if (state == 5) {
                            if ((mode == 8) && (bossHealth == 0)) {
                                // Rows wrap from 3 back to 0.
                                selectedItem = (selectedItem < 3) ? (selectedItem + 1) : 0;

                                if (quantities[selectedItem] != 0) {
                                    hintLength = (byte) ((quantities[selectedItem] + "").length());
                                } else {
                                    hintLength = 0;
                                }
                                clearKeyStates();
                            } else if ((mode == 6) && keyHold < ((labelTable[24]).length / 2)) {
                                keyHold++;
                                clearKeyStates();
                            }
                        } else if (state == 9) {
                            // Battle target selection in the other direction is delegated to
                            // selectNextTarget.
                            selectNextTarget();
                            clearKeyStates();
                        }
                    }
                }
            }

            // Draws the current screen. Trading and service screens call playSound, while the
            // result, battle, map and ending screens stop sound unless paused; states 8, 14 and 16
            // touch neither.
            switch (state) {
                case 0:
                    drawMainMenu();
                    playSound();
                    break;
                case 1:
                    drawShop();
                    playSound();
                    break;
                case 2:
                    drawSettings();
                    playSound();
                    break;
                case 3:
                    drawOptions2();
                    playSound();
                    break;
                case 4:
                    drawHelp();
                    playSound();
                    break;
                case 5:
                    drawScreen();
                    playSound();
                    break;
                case 6:
                    updateMenu();
                    playSound();
                    break;
                case 7:
                    // The result screen is drawn before sound is stopped, whereas the ending
                    // screen stops sound first.
                    drawTutorial();
                    if (!paused) stopSound();

                    break;
                case 8:
                    drawSunkScreen();
                    break;
                case 9:
                    updateBattle();
                    if (!paused) stopSound();
                    break;
                case 12:
                    drawFrame2();
                    playSound();
                    break;
                case 13:
                    drawMap();
                    if (!paused) stopSound();
                    break;
                case 14:
                    drawDialog(message);
                    break;
                case 15:
                    if (!paused) stopSound();
                    drawConfirmPanel();
                    break;
                case 16:
                    drawStatusPanel();
                    break;
            }
            // The dialog is drawn after the screen, so it appears on top of it.
            if (battleActive) {
                updateDialog(message);
            }

            // A cancel press this frame stops sound unless paused.
            if (frameCount == 1 && !paused) {
                stopSound();
            }

            // Clearing lastKey makes each press count for a single frame.
            GameCanvas.lastKey = -100;

        } catch (Exception ex) {
            // The error goes both to the standard error trace and to the game log.
            ex.printStackTrace();
            logMessage("Exception in drawGame " + ex);
        }
    }

    /**
     * Draws the scene for currentLevel: a title, each enemyDefs row as a sprite of 24 plus its
     * column 0 at the row's x and y, that row's decorations, and then the row chosen by
     * battleStyle with sprite 30, its label and a target mark. battleOutcome and busy are cleared
     * on every call.
     */
    private void drawFrame2() {
        short[][] enemyList = enemyDefs[currentLevel];
        short[][] optionList = itemDefs[currentLevel];

        battleOutcome = 0;
        busy = false;
        graphics.addSprite(graphics.offsetX + 88, graphics.offsetY, 23, 0, 0);
        drawText(labelTable[13][currentLevel][0], graphics.offsetX + 88, graphics.offsetY + 10, 0, 17, 0);
        // Decorations are read with the same row index as enemyDefs, so itemDefs[currentLevel]
        // must have at least as many rows as enemyDefs[currentLevel].
        for (int row = 0; row < enemyList.length; row++) {
            graphics.addSprite(graphics.offsetX + enemyList[row][1], graphics.offsetY + enemyList[row][2], 24 + enemyList[row][0], 0, 0);
            // each decoration entry is a (sprite, x, y) triple
            for (int index = 0; index < optionList[row].length; index += 3) {
                graphics.addSprite(graphics.offsetX + optionList[row][index + 1], graphics.offsetY + optionList[row][index + 2], optionList[row][index], 0, 0);
            }
        }
        // The label is looked up by the chosen row's column 0 value, not by battleStyle itself.
        String label = labelTable[9][enemyList[battleStyle][0]][0];
        graphics.addSprite(graphics.offsetX + enemyList[battleStyle][1], graphics.offsetY + enemyList[battleStyle][2], 30, 0, 0);
        // The label and the target are centred on sprite 30 by adding half its width
        // (spriteData[30][0] >> 1); the target sits just below the sprite's height.
        drawText(label, graphics.offsetX + enemyList[battleStyle][1] + (graphics.spriteData[30][0] >> 1), graphics.offsetY + enemyList[battleStyle][2], 0, 17, 0);
        drawTarget(graphics.offsetX + enemyList[battleStyle][1] + (graphics.spriteData[30][0] >> 1), graphics.offsetY + enemyList[battleStyle][2] + graphics.spriteData[30][1]);
        // Runs before updateRowOffset, so the marker uses the offset computed on the previous
        // call.
        drawScrollingMessage();
        updateRowOffset();
        // Bottom bar band at y 208, with spriteSizes[25] drawn as two words just above it.
        graphics.addImage(graphics.offsetX, graphics.offsetY + 208, 7, 36, 0);
        drawText(new StringBuffer().append(spriteSizes[25][0]).append(" ").append(spriteSizes[25][1]).toString(), graphics.offsetX + 88, graphics.offsetY + 208 - 12 - 4, 0, 17, 0);
        drawDateLine();
    }

    /**
     * Returns the index of the first enemyDefs row in the current level whose column 0 is 1; with
     * no match it also returns 0, which looks the same as a match in row 0.
     */
    private byte findActiveIndex() {
        for (byte activeBits = 0; activeBits < enemyDefs[currentLevel].length; activeBits++) {
            if (enemyDefs[currentLevel][activeBits][0] == 1) {
                return activeBits;
            }
        }
        return 0;
    }

    /**
     * Builds a date such as "<month> 22nd,1700". Only 1, 21 and 31 get "st", 2 and 22 "nd", 3 and
     * 23 "rd", so 11, 12 and 13 fall through to "th".
     */
    private void drawDateLine() {
        String suffix = "th";
        if (day == 1 || day == 31 || day == 21) {
            suffix = "st";
        } else if (day == 2 || day == 22) {
            suffix = "nd";
        } else if (day == 3 || day == 23) {
            suffix = "rd";
        }
        drawText(new StringBuffer().append(labelTable[21][month][0]).append(" ").append(day).append(suffix).append(",").append(year).toString(), graphics.offsetX + 1, graphics.offsetY + 208 - 35, 0, 20, 0);
    }

    /**
     * Takes the tick modulo 30 into three 10-tick bands: tick 45 gives 15, the middle band, so
     * rowOffset becomes 12.
     */
    private final void updateRowOffset() {
        rowOffset = 11;
        if (tick % 30 >= 10 && tick % 30 < 20 ) {
            rowOffset++;
        } else if ( tick % 30 >= 20) {
            rowOffset += 2;
        }
    }

    /**
     * Draws the marker and, while stats[10] is 1, runs a drop: stats[16] grows by 5 per call, and
     * once it passes 50 (the 11th call from 0, at 55) state becomes 8 and message is built. On
     * state 9 it also draws the health bar and may fire a shot.
     */
    private final void drawScrollingMessage() {
        if (stats[10] == 1) {
            stats[16] += 5;
            // A fill 80 wide centred on the marker x, as tall as sprite stats[0] and ending at the
            // marker row.
            graphics.addClip(stats[11] - 40, stats[12] + rowOffset - graphics.spriteData[stats[0]][1], 80, graphics.spriteData[stats[0]][1], 0);
            if (stats[16] > 50) {
                state = 8;
                message = readMessages( 141);
                messageBuffer = new StringBuffer(message[0]);
                action = 0;
                // replace the %-placeholders in the message text
                for (int textIndex = 0; textIndex < messageBuffer.length(); textIndex++) {
                    if (messageBuffer.charAt(textIndex) == '%') {
                        // Year is the default, so only M and D change the number put in by the
                        // last branch.
                        short replacementNumber = year;
                        if (messageBuffer.charAt(textIndex + 1) == 'M') {
                            replacementNumber = month;
                        } else if (messageBuffer.charAt(textIndex + 1) == 'D') {
                            replacementNumber = day;
                        }
                        if (messageBuffer.charAt(textIndex+1) == 'G') {
                            messageBuffer.delete(textIndex, textIndex + 2);
                            messageBuffer.insert(textIndex, formatCount2(cash));
                        } else if (messageBuffer.charAt(textIndex+1) == 'R') {
                            messageBuffer.delete(textIndex, textIndex + 2);
                            messageBuffer.insert(textIndex, formatCount(cash));
                        } else {
                            messageBuffer.delete(textIndex, textIndex + 2);
                            messageBuffer.insert(textIndex, replacementNumber);
                       }
                    }
                }
                // Wrapped again because the substituted values change the line lengths.
                message = wrapText(messageBuffer.toString());
                messageBuffer = null;
            }
        }
        graphics.addSprite(stats[11], stats[12] + rowOffset + stats[16], cursorSprite, 0, 0);
        // While dropping, a full 176 by 208 fill is queued after the marker; otherwise a second
        // image is drawn using rowOffset as its sprite id.
        if (stats[10] == 1) {
            graphics.addClip(graphics.offsetX, graphics.offsetY, 176, 208, 0);
        } else {
            graphics.addSprite(stats[11], stats[12] + rowOffset, rowOffset, 0, 0);
        }
        if (state == 9) {
            graphics.addSprite(graphics.offsetX, graphics.offsetY + 208 - graphics.spriteData[59][1], 59, 0, 0);
            // Scales the current to maximum ratio into 80 pixels: stats[1] 30 of stats[15] 60
            // gives 40, and the red rectangle then covers the 40 pixels to the right of x 17 + 40.
            int healthWidth = stats[1] * 80 / stats[15];
            graphics.addCommand(255, 0, 0, 0, 0);
            graphics.addCommand(17 + healthWidth + graphics.offsetX, graphics.offsetY + 208 - 10, 80 - healthWidth, 4, 5);
            // Shots fire only while no drop runs and stats[2] is positive, and only on ticks that
            // are multiples of stats[18]; with 15, one tick in fifteen.
            if (stats[10] == 0 && stats[2] > 0 && tick % stats[18] == 0) {
                spawnShot((byte) 0, 0);
            }
        }
    }

    /**
     * Maps a count onto one of eleven range labels in labelTable[29], for example 250000 falls in
     * 100000 to 499999 and gives index 4. Negative counts match no range and get index 10, like
     * counts of 20000000 or more.
     */
    private String formatCount(int count) {
        int formattedIndex = 0;

        if (count >= 0 && count < 100) {
            formattedIndex = 0;
        } else if (count >= 100 && count < 1000) {
            formattedIndex = 1;
        } else if (count >= 1000 && count < 10000) {
            formattedIndex = 2;
        } else if (count >= 10000 && count < 100000) {
            formattedIndex = 3;
        } else if (count >= 100000 && count < 500000) {
            formattedIndex = 4;
        } else if (count >= 500000 && count < 1000000) {
            formattedIndex = 5;
        } else if (count >= 1000000 && count < 2000000) {
            formattedIndex = 6;
        } else if (count >= 2000000 && count < 5000000) {
            formattedIndex = 7;
        } else if (count >= 5000000 && count < 10000000) {
            formattedIndex = 8;
        } else if (count >= 10000000 && count < 20000000) {
            formattedIndex = 9;
        } else {
            formattedIndex = 10;
        }
        return labelTable[29][formattedIndex][0];
    }

    /**
     * Draws the icon for stats[2] at the left, then three icons with their counts stats[4..6]
     * placed right to left from x 166, and flashes the one picked by aimIndex.
     */
    private final void drawStatusIcons() {
        int nz = 0;
        int cx = 0;
        int cy = 0;
        int np = 0;
        graphics.addSprite(10 + graphics.offsetX, 7 + graphics.offsetY, 60, 0, 0);
        drawText(new StringBuffer().append("").append(stats[2]).toString(), graphics.offsetX + 10, graphics.offsetY + 35, 0, 20, 0);
        int iconX = 166 + graphics.offsetX;
        // Marker 0 is the rightmost icon; each step moves left by that icon's width plus 10.
        for (byte marker = 0; marker < 3; marker++) {
            graphics.addSprite(iconX - graphics.spriteData[62 + marker * 2][0], 7 + graphics.offsetY, 62 + marker * 2, 0, 0);
            drawText(new StringBuffer().append("").append(stats[4 + marker]).toString(), iconX - graphics.spriteData[62 + marker * 2][0] + 5, graphics.offsetY + 35, 0, 20, 0);
            // The flash sprite is the next sprite id after the icon and shows on even ticks only.
            if (2 - marker == aimIndex && tick % 2 == 0) {
                graphics.addSprite(iconX - graphics.spriteData[62 + marker * 2 + 1][0] + 2, 7 + graphics.offsetY - 3, 62 + marker * 2 + 1, 0, 0);
            }
            iconX -= graphics.spriteData[62 + marker * 2][0] + 10;
        }
        // Counts down once per call, and aimIndex is cleared only when the counter reaches exactly
        // zero.
        aimTimer--;
        if (aimTimer == 0) {
            aimIndex = -1;
        }
    }

    /**
     * Draws the scene, handles one left or right key, then draws either the open page (blink set)
     * or the main panel, then the bottom bar and the date.
     */
    private void updateMenu() {
        drawFrame2();
        boolean moveLeft = input.keyStates[1];
        boolean moveRight = input.keyStates[6];
        if (moveLeft) {
            // Inside a page: page 4 changes keyHold, page 3 searches for the previous nonzero
            // slot, and other pages move cursorIndex down to 0 at the lowest.
            if (blink) {
                if (menuIndex2 == 4) {
                    keyHold = (keyHold == 0) ? 0 : (byte) (keyHold-1);
                } else if (menuIndex2 == 3) {
                    byte backIndex = editStart;
                    while (editing && backIndex > 0) {
                        backIndex--;
                        if (ownedAmounts[backIndex]!=0) {
                            editStart = backIndex;
                            editIndex--;
                            break;
                        }
                    }
                } else {
                    cursorIndex = (cursorIndex == 0) ? 0 : (byte) (cursorIndex-1);
                }
                // Keys are cleared after handling on every page except page 1.
                if (menuIndex2 != 1) {
                    clearKeyStates();
                }
            } else {
                // Outside a page the key moves the highlighted page and wraps: left from 0 goes to
                // the last entry of labelTable[11].
                menuIndex2 = (byte) ((menuIndex2 > 0) ? (menuIndex2 - 1) : (labelTable[11].length - 1));
                clearKeyStates();
            }
        } else if (moveRight) {
            if (blink) {
                if (menuIndex2 == 4) {
                    keyHold = (keyHold == 2) ? 2 : (byte) (keyHold+1);
                } else if (menuIndex2 == 3) {
                    byte forwardIndex = editStart;
                    while (editing && forwardIndex < cursorMax - 1) {
                        forwardIndex++;
                        if (ownedAmounts[forwardIndex]!=0) {
                            editStart = forwardIndex;
                            editIndex++;
                            break;
                        }
                    }
                } else if (inputY == 50) {
                    cursorIndex = (byte) ((cursorIndex == cargoCount - 1) ? cargoCount - 1 : cursorIndex + 1);
                } else {
                    cursorIndex = (cursorIndex == cargoCount) ? cargoCount : (byte) (cursorIndex+1);
                }
                if (menuIndex2 != 1) {
                    clearKeyStates();
                }
            } else {
                menuIndex2 = (byte) ((menuIndex2 < labelTable[11].length - 1) ? (menuIndex2 + 1) : 0);
                clearKeyStates();
            }
        }
        if (blink) {
            byte pageIndex = menuIndex2;
            // Page 4 takes its title from row 4 + animStep of labelTable[12].
            if (menuIndex2 == 4) {
                pageIndex = (byte) (menuIndex2 + animStep);
            }
            drawHighlightSmall();
            graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 10, 23, 0, 0);
            drawText(labelTable[12][pageIndex][0], graphics.offsetX + 88, graphics.offsetY + 20, 0, 17, 0);
            if (menuIndex2 == 0) {
                cursorY = 40;
                if (cargoMax != 0 && gameType == 0 && dialogLines != null) {
                    for (int dialogIndex = 0; dialogIndex < dialogLines.length; dialogIndex++) {
                        drawText(dialogLines[dialogIndex], graphics.offsetX + 88, graphics.offsetY + cursorY, 0, 17, 0);
                        cursorY += 11;
                    }
                }
                cursorY += 15;
                for (int infoIndex = 0; infoIndex < instructions.length; infoIndex++) {
                    drawText(instructions[infoIndex], graphics.offsetX + 88, graphics.offsetY + cursorY, 0, 17, 0);
                    cursorY += 11;
                }
                // The remaining amount shows only when the mode's target value is positive, e.g.
                // mode 2 with countB 10 and accumulated 4 shows "(6 ...)".
                if (activeMode == 1 && bgIndexB > 0 || activeMode == 2 && countB > 0 || activeMode == 5 && soundIndex > 0) {
                    int remainingAmount = bgIndexB - baseA;
                    if (activeMode == 2) {
                        remainingAmount = countB - accumulated;
                    } else if (activeMode == 5) {
                        remainingAmount = soundIndex - baseC;
                    }
                    drawText(new StringBuffer().append("(").append(remainingAmount).append(" ").append(spriteSizes[38][0]).append(")").toString(), graphics.offsetX + 88, graphics.offsetY + cursorY, 0, 17, 0);
                }
            } else if (menuIndex2 == 1) {
                if (journalCount > 0) {
                    drawTextBlock(wrapText(journalText.toString()), 7, 88, 45, 0);
                }
                if (journalCount <= 0) {
                    drawText(spriteSizes[42][0], graphics.offsetX + 88, graphics.offsetY + 40, 0, 17, 0);
                }
            } else if (menuIndex2 == 2) {
                if (inDetail) {
                    drawTextBlock(message, 6, 88, 45, 1);
                } else {
                    cursorY = 40;
                    int visibleIndex = 0;
                    int drawnRows = 0;
                    // Shows at most seven queue rows: from the top while cursorIndex is 6 or less,
                    // otherwise from cursorIndex - 6, so cursorIndex 9 shows rows 3 to 9.
                    for (int actionIndex = 0; actionIndex < cargoCount; actionIndex++) {
                        if (cursorIndex <= 6 || actionIndex >= cursorIndex - 6) {
                            if (drawnRows > 6) {
                                continue;
                            }
                            drawnRows++;
                            if (actionIndex == cursorIndex) {
                                graphics.addSprite(graphics.offsetX + 20, graphics.offsetY + cursorY + 5, 45, 0, 0);
                            }
                            // A label can span several lines: 11 pixels between its lines and 15
                            // after the entry.
                            for (int labelIndex = 0; labelIndex < labelTable[22][actionQueue[actionIndex]].length; labelIndex++) {
                                drawText(labelTable[22][actionQueue[actionIndex]][labelIndex], graphics.offsetX + 30, graphics.offsetY + cursorY, 0, 20, 0);
                                if (labelIndex != labelTable[22][actionQueue[actionIndex]].length - 1) {
                                    cursorY += 11;
                                }
                            }
                            cursorY += 15;
                        }
                    }
                    // The trailing entry is drawn only if fewer than seven rows were drawn, and it
                    // is highlighted when cursorIndex equals cargoCount.
                    if (inputY != 50 && drawnRows <= 6) {
                        if (cursorIndex == cargoCount) {
                            graphics.addSprite(graphics.offsetX + 20, graphics.offsetY + cursorY + 5, 45, 0, 0);
                        }
                        for (int line2Index = 0; line2Index < labelTable[22][inputY].length; line2Index++) {
                            drawText(labelTable[22][inputY][line2Index], graphics.offsetX + 30, graphics.offsetY + cursorY, 0, 20, 0);
                            if (line2Index != labelTable[22][inputY].length - 1) {
                                cursorY += 11;
                            }
                        }
                    }
                }
            } else if (menuIndex2 == 3) {
                cursorY = 50;
                if (!editing) {
                    drawText(spriteSizes[56][0], graphics.offsetX + 88, graphics.offsetY + cursorY, 0, 17, 0);
                } else {
                    for (int column = 0; column < labelTable[28].length; column++) {
                        for (int rowIndex = 0; rowIndex < labelTable[28][column].length; rowIndex++) {
                            // The offset is added on top of the last one, so rows 0, 1 and 2 of a
                            // column land 0, 15 and 45 pixels below its start.
                            cursorY += (rowIndex) * 15;
                            drawText(labelTable[28][column][rowIndex], graphics.offsetX + 44, graphics.offsetY + cursorY, 0, 17, 0);
                            if (rowIndex == 0) {
                                drawText(":", graphics.offsetX + 88, graphics.offsetY + cursorY, 0, 17, 0);
                                String cellText = labelTable[14][editStart][0];
                                if (column == 1) {
                                    cellText = new StringBuffer().append("").append(ownedAmounts[editStart]).toString();
                                } else if (column == 2) {
                                    cellText = new StringBuffer().append("").append(formatCount2(avgCost[editStart])).toString();
                                } else if (column == 3) {
                                    cellText = new StringBuffer().append("").append(formatCount2(goodPrices[editStart])).toString();
                                }
                                int np2 = 0;
                                // Style 2 when goodPrices is above avgCost and 1 when below, only for
                                // slots with a nonzero ownedAmounts entry; equal values keep
                                // style 0.
                                if (column == 3 && goodPrices[editStart] > avgCost[editStart] && ownedAmounts[editStart] != 0) {
                                    np2 = 2;
                                } else if (column==3 && goodPrices[editStart]<avgCost[editStart] && ownedAmounts[editStart]!=0) {
                                    np2 = 1;
                                }
                                drawText(cellText, graphics.offsetX + 88 + 44, graphics.offsetY + cursorY, np2, 17, 0);
                            }
                        }
                        cursorY += 20;
                    }
                }
                drawText(new StringBuffer().append(cargoHeld).append("/").append(cargoCapacity).toString(), graphics.offsetX + 88, graphics.offsetY + 208 - 68, 0, 17, 0);
            } else if (menuIndex2 == 4) {
                int rowY = 30;
                if (cargoHeld > cargoCapacity) {
                    rowY += 15;
                    drawText(spriteSizes[54][0], graphics.offsetX + 88, graphics.offsetY + 45, 0, 17, 0);
                }
                int renderedRows = 0;
                // Shows four stat rows starting at keyHold * 4, so the pages start at rows 0, 4
                // and 8.
                for (int statIndex = keyHold * 4; statIndex < labelTable[25].length && renderedRows < 4; statIndex++) {
                    renderedRows++;
                    rowY += 15;
                    for (int fieldIndex = 0; fieldIndex < labelTable[25][statIndex].length; fieldIndex++) {
                        // Grows by 0, 11, 22 and so on for each added line, so the gaps between
                        // lines widen.
                        rowY += fieldIndex * 11;
                        drawText(labelTable[25][statIndex][fieldIndex], graphics.offsetX + 88 - 44, graphics.offsetY + rowY, 0, 17, 0);
                        if (fieldIndex != 0) continue;
                        // Row 6 gets neither a colon nor a value.
                        if (statIndex != 6) {
                            drawText(":", graphics.offsetX + 88, graphics.offsetY + rowY, 0, 20, 0);
                        }
                        if (statIndex != 0 && statIndex != 1) {
                            String valueText = new StringBuffer().append(stats[1]).append("/").append(stats[15]).toString();
                            if (statIndex == 3) {
                                valueText = new StringBuffer().append(cargoHeld).append("/").append(cargoCapacity).toString();
                            } else if (statIndex == 4) {
                                valueText = new StringBuffer().append(stats[2]).append("/").append(stats[3]).append(" ").append(spriteSizes[40][0]).toString();
                            } else if (statIndex == 5) {
                                valueText = new StringBuffer().append("").append(stats[8]).toString();
                            } else if (statIndex == 6) {
                                valueText = "";
                            } else if (statIndex == 7) {
                                valueText = new StringBuffer().append("").append(stats[6]).toString();
                            } else if (statIndex == 8) {
                                valueText = new StringBuffer().append("").append(stats[5]).toString();
                            } else if (statIndex == 9) {
                                valueText = new StringBuffer().append("").append(stats[4]).toString();
                            }
                            drawText(valueText, graphics.offsetX + 88 + 44, graphics.offsetY + rowY, 0, 17, 0);
                            continue;
                        }
                        // Rows 0 and 1 show several detail lines, picked by animStep, from
                        // labelTable[26] and labelTable[27].
                        String[] detailLines = labelTable[26][animStep];
                        if (statIndex==1) {
                            detailLines = labelTable[27][animStep];
                        }
                        for (int detailIndex = 0; detailIndex < detailLines.length; detailIndex++) {
                            drawText(detailLines[detailIndex], graphics.offsetX + 88 + 44, graphics.offsetY + rowY + detailIndex * 11, 0, 17, 0);
                        }
                    }
                }
            }

            // Sprite 95 shows when paging back is possible and sprite 94 when paging forward is
            // possible, both drawn at the same spot.
            if (menuIndex2 == 3 && editing && editIndex > 0 || menuIndex2 == 4 && keyHold > 0) {
                graphics.addSprite(graphics.offsetX + 88 + 9, graphics.offsetY + 208 - 33 - graphics.spriteData[95][1], 95, 0, 0);
            }
            if (menuIndex2 == 3 && editing && editIndex < nonEmpty - 1 || menuIndex2 == 4 && keyHold < 2) {
                graphics.addSprite(graphics.offsetX + 88 + 9, graphics.offsetY + 208 - 33 - graphics.spriteData[95][1], 94, 0, 0);
            }
        } else {
           drawMainPanel();
        }
        graphics.addImage(graphics.offsetX, graphics.offsetY + 208, 7, 36, 0);
        // Inside a page the bottom bar shows a single button with spriteSizes[37]; outside it
        // shows spriteSizes[26] as two words.
        if (blink) {
            graphics.addSprite(graphics.offsetX + 88 - (graphics.spriteData[31][0] >> 1), graphics.offsetY + 208 - 55, 31, 0, 0);
            drawText(spriteSizes[37][0], graphics.offsetX + 88, graphics.offsetY + 208 - 55, 0, 17, 0);
        } else {
            drawText(new StringBuffer().append(spriteSizes[26][0]).append(" ").append(spriteSizes[26][1]).toString(), graphics.offsetX + 88, graphics.offsetY + 208 - 12 - 5, 0, 17, 0);
        }
        if (blink) {
            // The action list on page 2 gets an extra left button with spriteSizes[36].
            if (menuIndex2 == 2 && !inDetail) {
                graphics.addSprite(graphics.offsetX + 5, graphics.offsetY + 208 - 12 - 5, 31, 0, 0);
                drawText(spriteSizes[36][0], graphics.offsetX + 5 + (graphics.spriteData[31][0] >> 1), graphics.offsetY + 208 - 12 - 5, 0, 17, 0);
            }

        }
        drawDateLine();
    }

    /**
     * Draws two coloured panels, the portrait for level, cash, savings and loan (loan in
     * style 1), and one menu row for each labelTable[11] entry, 15 pixels apart from y 95.
     */
    private void drawMainPanel() {
        // Each colour call is followed by a call with the position and size of the area it fills.
        graphics.addCommand(255, 94, 45, 11, 0);
        graphics.addCommand(graphics.offsetX, graphics.offsetY, 82, 195, 5);
        graphics.addCommand(255, 246, 254, 140, 0);
        graphics.addCommand(graphics.offsetX + 5, graphics.offsetY + 59, 71, 126, 5);
        graphics.addSprite(graphics.offsetX + 40, graphics.offsetY + 30, 15 + level, 0, 0);
        drawText(new StringBuffer().append("").append(formatCount2(cash)).toString(), graphics.offsetX + 25, graphics.offsetY + 62, 0, 20, 0);
        graphics.addSprite(graphics.offsetX + 13, graphics.offsetY + 67, 93, 0, 0);
        drawText(new StringBuffer().append("").append(formatCount2(savings)).toString(), graphics.offsetX + 35, graphics.offsetY + 62 + 10, 0, 17, 0);
        drawText(new StringBuffer().append("").append(formatCount2(loan)).toString(), graphics.offsetX + 35, graphics.offsetY + 62 + 20, 1, 17, 0);
        cursorY = 95;
        for (int menuIndex = 0; menuIndex < labelTable[11].length; menuIndex++) {
            int mp = 0;
            // The highlighted page gets sprite 31, the others sprite 32.
            int menuSprite = menuIndex == menuIndex2 ? 31 : 32;
            graphics.addSprite(graphics.offsetX + 10, graphics.offsetY + cursorY, menuSprite, 0, 0);
            drawText(labelTable[11][menuIndex][0], graphics.offsetX + 30, graphics.offsetY + cursorY + 1, 0, 17, 0);
            cursorY += 15;
        }
    }

    /**
     * Formats n for display: values under 1000 (negatives too) come back unchanged; 1,000..999,999
     * gets one comma, so 12345 becomes "12,345"; above 999,999 it shows one decimal, so 2,500,000
     * gives t = 25 and "2.5 mil", and 1,500,000,000 gives t = 15 and "1.5 bil".
     */
    private String formatCount2(int n) {
        if(n < 1000) return n + "";
        if(n > 99999999) {
            int t = n / 100000000;
            return t / 10 + "." + (t % 10) + " bil";
        }
        if(n > 999999) {
            int t = n / 100000;
            return t / 10 + "." + (t % 10) + " mil";
        }
        StringBuffer t = new StringBuffer(n + "");
        t.insert(t.length() - 3, ',');
        return t.toString();
    }

    private void drawMainMenu() {
        // y follows the layout downward from 10 (DY - 94): +10 for the title and +40 for the
        // panel, so each +30 block starts at 90, which matches the DY - 14 used for phase 0.
        int y = DY - 94;
        drawHighlightSmall();
        graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + DY - 94, 23, 0, 0);
        y += 10;
        drawText(labelTable[9][0][0], graphics.offsetX + DX, graphics.offsetY
                + DY - 84, 0, 17, 0);
        y += 40;
        graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + DY - 44, 14, 0, 0);
        // Phase 0 draws its message here and skips the sprite 21 overlay, which every other phase
        // gets.
        if(subState == 0) {
            y += 30;
            drawScrollList(message, spriteSizes[14], 5, DX, DY - 14, 0);
        }else{
            graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + DY - 44, 21, 0, 0);
        }
        if(subState == 3) {
            y += 30;
            drawScrollList(message, spriteSizes[14], 5, DX, y, 0);
        }
        else if(subState == 2) {
            y += 30;
            drawScrollList(headerLines, enemyNames, 5, DX, y, 0);
        }
        else if(subState == 6 || subState == 4) {
            y += 30;
            drawScrollList(message, choiceButtons, 5, DX, y, 0);
        }
        else if(subState == 7 || subState == 5) {
            y += 30;
            drawScrollList(helpLines, helpButtons, 5, DX, y, 0);
        } else{
            // Phases 0 and 1 fall into this else; only phase 1 draws more. The summary starts with
            // its label at y 80, and each summaryLines entry moves down 10 before it is drawn, so
            // the first line sits at 100.
            if(subState == 1) {
                y += 20;
                drawText(spriteSizes[8][0], graphics.offsetX + DX, graphics.offsetY + y, 0, 17, 0);
                y += 10;
                for(int i = 0; i < dialogLines.length; ++i) {
                    y += 10;
                    drawText(dialogLines[i], graphics.offsetX + DX, graphics.offsetY + y, 0, 17, 0);
                }
                y += 15;
                drawText(spriteSizes[9][0], graphics.offsetX + DX, graphics.offsetY + y, 0, 17, 0);
                y += 10;
                // summaryType 0 shows one formatted amount followed by the labels[10] suffix; any
                // other value lists summaryItems, 10 pixels apart.
                if(bonusLevel == 0) {
                    drawText((formatCount2(taskRewardAmount) + " " +
                    spriteSizes[10][0]), graphics.offsetX + DX, graphics.offsetY + y, 0, 17, 0);
                }else{
                    for(int i = 0; i < itemLines.length; ++i) {
						drawText(itemLines[i], graphics.offsetX + DX, graphics.offsetY + y, 0, 17, 0);
						y += 10;
                    }
                }
                drawTwoColumnList(spriteSizes[11], spriteSizes[14]);
            }
            return;
        }
    }

    private void drawShop() {
        // Key slots 1 and 6 are read as up and down. shopMenuCursor runs from 0 (the order amount
        // field) to 4 (the last of four buttons) and stops at both ends.
        boolean keyUpPressed = input.keyStates[1];
        boolean keyDownPressed = input.keyStates[6];

        if(keyUpPressed) {
            cursorRow2 = (byte)((cursorRow2 > 0)? cursorRow2 - 1 : 0);
            // When moving up onto the amount field with an amount already typed, the caret goes to
            // the end of its digits, so 25 puts it at 2; otherwise it starts at 0.
            if(cursorRow2 == 0 && orderAmounts[editStart] != 0)
                hintLength = (byte)("" + orderAmounts[editStart]).length();
            else
                hintLength = 0;
            System.out.println("cursor_up" + cursorRow2);
            clearKeyStates();
        }else if(keyDownPressed) {
            cursorRow2 = (byte)((cursorRow2 < 4)? cursorRow2 + 1 : 4);
            System.out.println("cursor_down" + cursorRow2);
            clearKeyStates();
        }
        drawHighlightSmall();
        graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + DY - 94, 23, 0, 0);
        drawText(labelTable[9][1][0], graphics.offsetX + DX, graphics.offsetY
                + DY - 84, 0, 17, 0);
        graphics.addSprite(graphics.offsetX + DX - 35, graphics.offsetY + DY - 49, 96, 0, 0);
        graphics.addSprite(graphics.offsetX + DX + 30, graphics.offsetY + DY - 49, 97, 0, 0);
        graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + DY - 69, 35, 0, 0);
        // The item sprite is drawn 36 + selectedItem, lowered by half the height of frame sprite
        // 35, so item indexes must stay in 0..8.
        graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + DY - 69 + (graphics.spriteData[35][1] >> 1), 36 + editStart, 0, 0);
        drawText(labelTable[14][editStart][0], graphics.offsetX + DX, graphics.offsetY + DY - 24, 0, 17, 0);
        for(int i = 0; i < labelTable[15].length; ++i) {
            drawText(labelTable[15][i][0], graphics.offsetX + 20, graphics.offsetY + DY - 10 + i * 15, 0, 20, 0);
        }
        drawText(("" + formatCount2(cash)), graphics.offsetX + 55, graphics.offsetY + DY - 13 + 60, 0, 20, 0);
        graphics.addSprite(graphics.offsetX + 35, graphics.offsetY + DY - 8 + 60, 93, 0, 0);
        // price colour: 2 when above the price paid, 1 when below
        int bBonusColor = 0;
        // Both cases need owned stock, so with nothing owned, or with equal prices, the colour
        // stays 0.
        if(goodPrices[editStart] > avgCost[editStart] && ownedAmounts[editStart] != 0)
            bBonusColor = 2;
        else if(goodPrices[editStart] < avgCost[editStart] && ownedAmounts[editStart] != 0)
            bBonusColor = 1;
        drawText(("" + formatCount2(goodPrices[editStart])), graphics.offsetX + DX + 44, graphics.offsetY + DY - 10, bBonusColor, 17, 0);
        drawText(("" + ownedAmounts[editStart]), graphics.offsetX + DX + 44, graphics.offsetY + DY - 10 + 15, 0, 17, 0);
        // The order amount is edited only while the cursor is on row 0, with at most 3 digits, and
        // the result is stored back as a short.
        orderAmounts[editStart] = (short)editNumber(112, 121, 40, 15, 3, cursorRow2 == 0, orderAmounts[editStart]);
        drawText(cargoHeld + "/" + cargoCapacity, graphics.offsetX + DX + 44, graphics.offsetY + DY - 10 + 45, 0, 17, 0);
        // Four buttons in a 2 by 2 grid: i = 1 and 2 on the left, right-aligned against the width
        // of sprite 31, and 3 and 4 on the right; i = 2 and 4 sit one row (15 pixels) lower.
        for(int i = 1; i <= 4; ++i) {
            int x = graphics.offsetX + DX - 10 - graphics.spriteData[31][0];
            int y = graphics.offsetY + 208 - 45;
            if(i == 3 || i == 4)
                x = graphics.offsetX + DX + 10;
            if(i == 2 || i == 4)
                y += 15;
            int sprite = 32;
            // The selected button swaps to sprite 31 on ticks 6 to 9 of every 10, which makes it
            // blink.
            if(i == cursorRow2 && tick % 10 > 5)
                sprite--;
            graphics.addSprite(x, y, sprite, 0, 0);
            drawText((labelTable[16][i - 1][0]), x + (graphics.spriteData[sprite][0] >> 1), y, 0, 17, 0);
        }
    }

    private void rollShopStock() {
        // Each price is a base plus 0..9 steps; for example prices[3] = 150 + k * 30 falls in
        // 150..420, and the largest, prices[8] at 5000 + 9 * 350 = 8150, still fits in a short.
        goodPrices[0] = (short)(10 + Math.abs(random.nextInt()) % 10 * 5);
        goodPrices[1] = (short)(10 + Math.abs(random.nextInt()) % 10 * 10);
        goodPrices[2] = (short)(50 + Math.abs(random.nextInt()) % 10 * 15);
        goodPrices[3] = (short)(150 + Math.abs(random.nextInt()) % 10 * 30);
        goodPrices[4] = (short)(300 + Math.abs(random.nextInt()) % 10 * 50);
        goodPrices[5] = (short)(1000 + Math.abs(random.nextInt()) % 10 * 100);
        goodPrices[6] = (short)(2000 + Math.abs(random.nextInt()) % 10 * 200);
        goodPrices[7] = (short)(3000 + Math.abs(random.nextInt()) % 10 * 300);
        goodPrices[8] = (short)(5000 + Math.abs(random.nextInt()) % 10 * 350);
        // Math.abs of a remainder by 3 gives 0..2, so the tier is 3, 4 or 5.
        category = 3 + Math.abs(random.nextInt() % 3);
        if(category == 3) {
            fee = 40000 + Math.abs(random.nextInt() * 1000) % 20000;
        }else if(category == 4) {
            fee = 70000 + Math.abs(random.nextInt() * 10000) % 130000;
        }else if(category == 5) {
            fee = 200000 + Math.abs(random.nextInt() * 100000) % 800000;
        }
        // Rounds down to whole thousands; a draw of 47,623 in tier 3 becomes 47,000.
        fee = fee / 1000 * 1000;
        seizedItem = 0;
        // Seizure needs levelEvent 0, stage 7 or higher, and a remainder of 0 out of 7, which is
        // about a one-in-seven chance on each roll.
        if(gameType == 0 && cursorMax >= 7 && Math.abs(random.nextInt() % 7) == 0) {
            // Only items 7 and 8 can be taken, and only if some are owned; when both are owned,
            // one is picked at random.
            if(ownedAmounts[7] > 0 && ownedAmounts[8] > 0)
                seizedItem = (byte)(7 + Math.abs(random.nextInt() % 2));
            else if(ownedAmounts[7] > 0)
                seizedItem = 7;
            else if(ownedAmounts[8] > 0)
                seizedItem = 8;
            if(seizedItem != 0) {
                // cargoHeld is lowered by the seized quantity before ownedAmounts is cleared, so
                // it still drops by the amount removed.
                cargoHeld -= ownedAmounts[seizedItem];
                ownedAmounts[seizedItem] = 0;
                avgCost[seizedItem] = 0;
                message = readMessages(142);
                messageBuffer = new StringBuffer(message[0]);
                // replace the %G, %P and %C placeholders of the message
                for(int i = 0; i < messageBuffer.length(); ++i) {
                    if(messageBuffer.charAt(i) == '%') {
                        if(messageBuffer.charAt(i + 1) == 'G') {
                            messageBuffer.delete(i, i + 2);
                            messageBuffer.insert(i, labelTable[14][seizedItem][0]);
                        }else if(messageBuffer.charAt(i + 1) == 'P') {
                            messageBuffer.delete(i, i + 2);
                            messageBuffer.insert(i, labelTable[13][currentLevel][0]);
                        }else if(messageBuffer.charAt(i + 1) == 'C') {
                            messageBuffer.delete(i, i + 2);
                            messageBuffer.insert(i, labelTable[23][level][0]);
                        }
                    }
                }
                message = wrapText(messageBuffer.toString());
                messageBuffer = null;
                // Hands control to state 16 with option 0, which shows the wrapped seizure message
                // kept in _strings1.
                state = 16;
                action = 0;
            }
        }
    }

    private void drawSettings() {
        boolean keyUpPressed = input.keyStates[1];
        boolean keyDownPressed = input.keyStates[6];

        // Only the input form (loanPhase 2) takes up and down. Rows 0 and 1 are the borrow and
        // repay fields and rows 2 and 3 are buttons; the caret goes to the end of a field's digits
        // when that field is not empty.
        if(keyUpPressed && loanStage == 2) {
            loanMenuCursor = (loanMenuCursor > 0)? loanMenuCursor - 1 : 0;
            if(loanMenuCursor == 0 && amountTwo != 0)
                hintLength = (byte)("" + amountTwo).length();
            else if(loanMenuCursor == 1 && amountOne != 0)
                hintLength = (byte)("" + amountOne).length();
            else
                hintLength = 0;
            clearKeyStates();
        }else if(keyDownPressed && loanStage == 2) {
            loanMenuCursor = (loanMenuCursor < 3)? loanMenuCursor + 1 : 3;
            if(loanMenuCursor == 0 && amountTwo != 0)
                hintLength = (byte)("" + amountTwo).length();
            else if(loanMenuCursor == 1 && amountOne != 0)
                hintLength = (byte)("" + amountOne).length();
            else
                hintLength = 0;
            clearKeyStates();
        }
        int bBonusColor = 0;
        drawHighlightSmall();
        graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + (DY - 94), 23, 0, 0);
        drawText(labelTable[9][2][0], graphics.offsetX + DX, graphics.offsetY + (DY - 84), 0, 17, 0);
        if(loanStage == 2) {
            graphics.addCommand(255, 0, 0, 0, 0);
            // Ten 70x22 cells in two columns and five rows: i % 2 picks the column (0 at DX, 1 at
            // DX - 70) and i / 2 picks the row, starting at y 40.
            for(int i = 0; i < 10; ++i) {
                graphics.addCommand(graphics.offsetX + DX - 70 * (i % 2), graphics.offsetY + 40 + 22 * (i / 2), 70, 22, 4);
            }
            for(int i = 0; i < labelTable[18].length; ++i) {
                drawText(labelTable[18][i][0], graphics.offsetX + DX - 35, graphics.offsetY + 70 + i * 22, 0, 17, 0);
            }
            // Values go in the right column at DX + 35: points at y 48, the loan at 70 and the
            // rate at 92. The two 8-digit input fields sit at 108 and 130.
            drawText("" + formatCount2(cash), graphics.offsetX + DX + 35, graphics.offsetY + 70 - 22, 0, 17, 0);
            graphics.addSprite(graphics.offsetX + DX - 35, graphics.offsetY + 70 - 17, 93, 0, 0);
            drawText("" + formatCount2(loan), graphics.offsetX + DX + 35, graphics.offsetY + 70, 0, 17, 0);
            drawText("" + interestRate + "%", graphics.offsetX + DX + 35, graphics.offsetY + 70 + 22, 0, 17, 0);
            amountTwo = editNumber(90, 108, 67, 19, 8, loanMenuCursor == 0, amountTwo);
            amountOne = editNumber(90, 130, 67, 19, 8, loanMenuCursor == 1, amountOne);
            // Buttons 2 and 3 sit 15 pixels apart from y 163. Their background sprite index is
            // bFlip, so a selected button switches from sprite 0 to sprite 1 on ticks 6 to 9, and
            // button 3 uses the labels[14] text.
            for(int i = 2; i <= 3; ++i) {
                int y = graphics.offsetY + 208 - 45;
                int bFlip = 0;
                if(i == loanMenuCursor && tick % 10 > 5)
                    ++bFlip;
                String s1 = spriteSizes[13][0];
                if(i == 3)
                    s1 = spriteSizes[14][0];
                graphics.addSprite(graphics.offsetX + DX, y + (i - 2) * 15, bFlip, 0, 0);
                drawText(s1, graphics.offsetX + DX, y + (i - 2) * 15, 0, 17, 0);
            }
        } else{
            graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + 50, 14, 0, 0);
            graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + 50, 19, 0, 0);
            // Outside the form: phase 0 shows the message with a two-column list, phase 1 with a
            // three-column list that starts with choiceButtons, and phase 3 shows the help pages.
            if(loanStage == 0) {
                drawTextBlock(message, 3, DX, 80, 1);
                drawTwoColumnList(spriteSizes[12], spriteSizes[14]);
            }else if(loanStage == 1) {
                drawTextBlock(message, 3, DX, 80, 1);
                drawThreeColumnList(choiceButtons, spriteSizes[12], spriteSizes[14]);
            }else if(loanStage == 3) {
                drawScrollList(helpLines, helpButtons, 5, DX, 80, 0);
            }
        }
    }

    private void drawOptions2() {
        boolean keyUpPressed = input.keyStates[1];
        boolean keyDownPressed = input.keyStates[6];

        // Same cursor rules as the loan form, but here for the deposit (row 0) and withdraw (row
        // 1) fields.
        if(keyUpPressed && depositStage == 2) {
            depositMenuCursor = (depositMenuCursor > 0)? depositMenuCursor - 1 : 0;
            if(depositMenuCursor == 0 && optionValueOne != 0)
                hintLength = (byte)("" + optionValueOne).length();
            else if(depositMenuCursor == 1 && optionValueTwo != 0)
                hintLength = (byte)("" + optionValueTwo).length();
            else
                hintLength = 0;
            clearKeyStates();
        }else if(keyDownPressed && depositStage == 2) {
            depositMenuCursor = (depositMenuCursor < 3)? depositMenuCursor + 1 : 3;
            if(depositMenuCursor == 0 && optionValueOne != 0)
                hintLength = (byte)("" + optionValueOne).length();
            else if(depositMenuCursor == 1 && optionValueTwo != 0)
                hintLength = (byte)("" + optionValueTwo).length();
            else
                hintLength = 0;
            clearKeyStates();
        }

        int bBonusColor = 0;
        drawHighlightSmall();
        graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + (DY - 94), 23, 0, 0);
        drawText(labelTable[9][3][0], graphics.offsetX + DX, graphics.offsetY + (DY - 84), 0, 17, 0);
        if(depositStage == 2) {
            graphics.addCommand(255, 0, 0, 0, 0);
            for(int i = 0; i < 10; ++i) {
                graphics.addCommand(graphics.offsetX + DX - 70 * (i % 2), graphics.offsetY + 40 + 22 * (i / 2), 70, 22, 4);
            }
            for(int i = 0; i < labelTable[17].length; ++i) {
                drawText(labelTable[17][i][0], graphics.offsetX + DX - 35, graphics.offsetY + 70 + i * 22, 0, 17, 0);
            }
            drawText("" + formatCount2(cash), graphics.offsetX + DX + 35, graphics.offsetY + 70 - 22, 0, 17, 0);
            graphics.addSprite(graphics.offsetX + DX - 35, graphics.offsetY + 70 - 17, 93, 0, 0);
            // Shows the savings balance and interestRate in the rows where the loan screen shows
            // loan and interestLoanRate.
            drawText("" + formatCount2(savings), graphics.offsetX + DX + 35, graphics.offsetY + 70, 0, 17, 0);
            drawText("" + savingsRate + "%", graphics.offsetX + DX + 35, graphics.offsetY + 70 + 22, 0, 17, 0);
            optionValueOne = editNumber(90, 108, 67, 19, 8, depositMenuCursor == 0, optionValueOne);
            optionValueTwo = editNumber(90, 130, 67, 19, 8, depositMenuCursor == 1, optionValueTwo);
            for(int i = 2; i <= 3; ++i) {
                // The buttons start 3 pixels higher than on the loan screen, and their text is
                // pushed down 2 pixels.
                int y = graphics.offsetY + 208 - 48;
                int bFlip = 0;
                if(i == depositMenuCursor && tick % 10 > 5)
                    ++bFlip;
                String s1 = spriteSizes[13][0];
                if(i == 3)
                    s1 = spriteSizes[14][0];
                graphics.addSprite(graphics.offsetX + DX, y + (i - 2) * 15, bFlip, 0, 0);
                drawText(s1, graphics.offsetX + DX, y + (i - 2) * 15 + 2, 0, 17, 0);
            }
        } else {
            graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + 50, 14, 0, 0);
            graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + 50, 18, 0, 0);
            if(depositStage == 0) {
                // At levelNum 2, phase 0 shows the message as 4-line pages with only the
                // labels[14] button, and phase 1 drops the labels[12] column.
                if(level == 2) {
                    drawScrollList(message, spriteSizes[14], 4, DX, 80, 1);
                }else{
                    drawTextBlock(message, 3, DX, 80, 1);
                    drawTwoColumnList(spriteSizes[12], spriteSizes[14]);
                }
            }else if(depositStage == 1) {
                if(level == 2) {
                    drawTextBlock(message, 4, DX, 80, 1);
                    drawTwoColumnList(choiceButtons, spriteSizes[14]);
                }else{
                    drawTextBlock(message, 3, DX, 80, 1);
                    drawThreeColumnList(choiceButtons, spriteSizes[12], spriteSizes[14]);
                }
            }else if(depositStage == 3) {
                drawScrollList(helpLines, helpButtons, 5, DX, 80, 0);
            }
        }
    }

    private void drawHelp() {
        int bBonusColor = 0;
        drawHighlightSmall();
        graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + (DY - 94), 23, 0, 0);
        drawText(labelTable[9][4][0], graphics.offsetX + DX, graphics.offsetY + (DY - 84), 0, 17, 0);
        graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + DY - 104 + 60, 14, 0, 0);
        graphics.addSprite(graphics.offsetX + DX, graphics.offsetY + DY - 104 + 60, 22, 0, 0);
        // Phase 3 shows the help pages. Any other phase shows the _strings1 message in 3-line
        // blocks, and its button row depends on the phase: 0 uses labels 12 and 14, 2 uses labels
        // 17, 18 and 14, and 1 uses choiceButtons with labels 18 and 14.
        if(buyStage == 3) {
                drawScrollList(helpLines, helpButtons, 5, DX, DY - 14, 0);
        }else{
                drawTextBlock(message, 3, DX, DY - 14, 1);
            if(buyStage == 0) {
                drawTwoColumnList(spriteSizes[12], spriteSizes[14]);
            }else if(buyStage == 2) {
                drawThreeColumnList(spriteSizes[17], spriteSizes[18], spriteSizes[14]);
            }else if(buyStage == 1) {
                drawThreeColumnList(choiceButtons, spriteSizes[18], spriteSizes[14]);
            }
        }
    }

    /**
     * Reads the up and down keys only in mode 8, clamping menuRow to 0..2 and clearing the key
     * states, so that one press moves exactly one row.
     */
    private void drawScreen() {
        boolean isUp = input.keyStates[1];
        boolean isDown = input.keyStates[6];
        int GetAdd = 0;
        int GetDis = 0;
        if (isUp && mode == 8) {
            bossHealth = bossHealth > 0 ? bossHealth - 1 : 0;
            if (bossHealth == 0 && quantities[selectedItem] != 0) {
                // Set only when moving onto row 0 with a non-zero quantity; any other up move
                // resets it to 0.
                hintLength = (byte) new StringBuffer().append("").append(quantities[selectedItem]).toString().length();
            } else {
                hintLength = 0;
            }
            clearKeyStates();
        } else if (isDown && mode == 8) {
            bossHealth = bossHealth < 2 ? bossHealth + 1 : 2;
            clearKeyStates();
        }

        drawHighlightSmall();

        // In mode 6 the header comes from row 4 + category of table 12; for example, category 3
        // reads index 7.
        String topText = labelTable[9][5][0];
        if (mode == 6) {
            topText = labelTable[12][4 + category][0];
        }

        int y = 10;
        graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 10, 23, 0, 0);
        drawText(topText, graphics.offsetX + 88, graphics.offsetY + 20, 0, 17, 0);

        // Modes 0, 1 and 3 add two sprites at y 50 and push the text start from 10 to 50, and
        // their cases then add 30 more, giving 80.
        if (mode == 0 || mode == 1 || mode == 3) {
            y += 40;
            graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 50, 14, 0, 0);
            graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 50, 20, 0, 0);
        }

        switch (mode) {
            case 0:
                y += 30;
                drawTextBlock(message, 3, 88, y, 1);
                drawTwoColumnList(spriteSizes[12], spriteSizes[14]);
                return;
            case 1:
                y += 30;
                drawTextBlock(message, 3, 88, y, 1);
                drawTextBlock(message, 3, 88, y, 1);
                drawThreeColumnList(choiceButtons, spriteSizes[12], spriteSizes[14]);
                return;
            case 2: {
                graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 75, cursorSprite, 0, 0);
                // Subtracting half of spriteData[58][0] centres sprite 58 on x 88, treating that
                // entry as its width.
                graphics.addSprite(graphics.offsetX + 88 - (graphics.spriteData[58][0] >> 1), graphics.offsetY + 77, 58, 0, 0);
                // Part of the progress bar that is left empty
                int progressv = stats[1] * 32 / stats[15];
                // Covers the empty part of the 32-pixel bar to the right of the fill; for example,
                // stats[1] 30 of stats[15] 60 gives progressv 16, so 16 pixels are covered
                // starting 6 + 16 pixels into the frame.
                graphics.addCommand(graphics.offsetX + 88 - (graphics.spriteData[58][0] >> 1) + 6 + progressv,
                        graphics.offsetY + 77 + 7, 32 - progressv, 1, 5);
                drawText("" + formatCount2(cash), graphics.offsetX + 55, graphics.offsetY + 100, 0, 20, 0);
                graphics.addSprite(graphics.offsetX + 35, graphics.offsetY + 105, 93, 0, 0);
                drawText(spriteSizes[19][0] + " " + formatCount2(computeScore()), graphics.offsetX + 88,
                        graphics.offsetY + 115, 0, 17, 0);
                drawThreeColumnList(spriteSizes[20], spriteSizes[21], spriteSizes[14]);
                return;
            }
            case 3:
                y += 30;
                drawScrollList(helpLines, helpButtons, 5, 88, y, 0);
                return;
            case 4: {
                graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 75, cursorSprite, 0, 0);
                graphics.addSprite(graphics.offsetX + 88 - (graphics.spriteData[58][0] >> 1), graphics.offsetY + 77, 58, 0, 0);
                int progressv = stats[1] * 32 / stats[15];
                graphics.addCommand(graphics.offsetX + 88 - (graphics.spriteData[58][0] >> 1) + 6 + progressv,
                        graphics.offsetY + 77 + 7, 32 - progressv, 1, 5);
                drawText("" + formatCount2(cash), graphics.offsetX + 55, graphics.offsetY + 93, 0, 20, 0);
                graphics.addSprite(graphics.offsetX + 35, graphics.offsetY + 98, 93, 0, 0);
                drawText(spriteSizes[19][0] + " " + formatCount2(computeScore()), graphics.offsetX + 88,
                        graphics.offsetY + 110, 0, 17, 0);
                drawTextBlock(message, 3, 88, 124, 1);
                drawTwoColumnList(spriteSizes[15], spriteSizes[16]);
                return;
            }
            case 5:
                graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 75, cursorSprite, 0, 0);
                drawText("" + formatCount2(cash), graphics.offsetX + 85, graphics.offsetY + 93, 0, 20, 0);
                graphics.addSprite(graphics.offsetX + 65, graphics.offsetY + 98, 93, 0, 0);
                drawThreeColumnList(spriteSizes[22], spriteSizes[23], spriteSizes[14]);
                return;
            case 6: {
                // Column 0 of the category's upgradeTable row supplies the sprite id drawn in the
                // picture slot.
                graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 75, upgradeTable[category][0], 0, 0);
                drawText("" + formatCount2(cash), graphics.offsetX + 95, graphics.offsetY + 85, 0, 20, 0);
                graphics.addSprite(graphics.offsetX + 75, graphics.offsetY + 90, 93, 0, 0);
                int currentValue = 100;
                // Each row adds i*11 to y, so three rows land at 100, 111 and 133, and the final y
                // is the start point for the second block.
                for (int i = 0; i < labelTable[24][keyHold * 2].length; i++) {
                    currentValue += i * 11;
                    drawText(labelTable[24][keyHold * 2][i], graphics.offsetX + 44, graphics.offsetY + currentValue,
                            0, 17, 0);
                    if (i == 0) {
                        drawText(":", graphics.offsetX + 88, graphics.offsetY + currentValue, 0, 20, 0);
                    }
                }
                // Pages 1 and 2 show one number, from column 3 or column 7; pages 0 and 3 show a
                // list from table 26 or table 27 for the category.
                if (keyHold != 0 && keyHold != 3) {
                    if (keyHold == 1 || keyHold == 2) {
                        String DrawString = "" + upgradeTable[category][3];
                        if (keyHold == 2) {
                            DrawString = "" + upgradeTable[category][7];
                        }
                        drawText(DrawString, graphics.offsetX + 88 + 44, graphics.offsetY + 100, 0, 17, 0);
                    }
                } else {
                    String[] listToOut = labelTable[26][category];
                    if (keyHold == 3) {
                        listToOut = labelTable[27][category];
                    }
                    for (int i = 0; i < listToOut.length; i++) {
                        drawText(listToOut[i], graphics.offsetX + 88 + 44, graphics.offsetY + 100 + i * 11, 0, 17, 0);
                        // The listed lines also push currentValue down, so the second block starts
                        // below them.
                        currentValue += i * 11;
                    }
                }

                currentValue += 15;
                // The second block is drawn only when table 24 has an entry at the odd index for
                // this page; page 3, for example, needs a length above 7.
                if (keyHold * 2 + 1 < labelTable[24].length) {
                    for (int i = 0; i < labelTable[24][keyHold * 2 + 1].length; i++) {
                        drawText(labelTable[24][keyHold * 2 + 1][i], graphics.offsetX + 88 - 44,
                                graphics.offsetY + currentValue + i * 11, 0, 17, 0);
                        if (i == 0) {
                            drawText(":", graphics.offsetX + 88, graphics.offsetY + currentValue, 0, 20, 0);
                        }
                    }
                    // The value column reads column 1 on pages 0 and 3, column 8 on page 1, and
                    // the formatted fee on page 2.
                    String DrawString2 = "" + upgradeTable[category][1];
                    if (keyHold == 1) {
                        DrawString2 = "" + upgradeTable[category][8];
                    } else if (keyHold == 2) {
                        DrawString2 = "" + formatCount2(fee);
                    }
                    drawText(DrawString2, graphics.offsetX + 88 + 44, graphics.offsetY + currentValue, 0, 17, 0);
                }
                // Page arrows
                if (keyHold < 3) {
                    // Pages run from 0 to 3, so the right arrow (sprite 97) is hidden on the last
                    // page and the left arrow (sprite 96) on the first.
                    graphics.addSprite(graphics.offsetX + 176 - 20, graphics.offsetY + 208 - 62, 97, 0, 0);
                }
                if (keyHold > 0) {
                    graphics.addSprite(graphics.offsetX + 15, graphics.offsetY + 208 - 62, 96, 0, 0);
                }
                drawTwoColumnList(spriteSizes[24], spriteSizes[14]);
                return;
            }
            case 7: {
                // Same layout as modes 2 and 4, but it shows the category sprite and the fee line
                // instead of the score.
                graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 75, upgradeTable[category][0], 0, 0);
                int progressv = stats[1] * 32 / stats[15];
                graphics.addCommand(graphics.offsetX + 88 - (graphics.spriteData[58][0] >> 1) + 6 + progressv,
                        graphics.offsetY + 77 + 7, 32 - progressv, 1, 5);
                drawText("" + formatCount2(cash), graphics.offsetX + 55, graphics.offsetY + 93, 0, 20, 0);
                graphics.addSprite(graphics.offsetX + 35, graphics.offsetY + 98, 93, 0, 0);
                drawText(labelTable[24][5][0] + " : " + formatCount2(fee), graphics.offsetX + 88,
                        graphics.offsetY + 110, 0, 17, 0);
                drawTextBlock(message, 3, 88, 124, 1);
                drawTwoColumnList(spriteSizes[15], spriteSizes[16]);
                return;
            }
            case 8: {
                // Item sprites are 60 + 2*item, except that items 1 and 3 swap ids: item 0 uses
                // 60, item 1 uses 66, item 2 uses 64 and item 3 uses 62.
                int cursor = 60 + 2 * selectedItem;
                if (selectedItem == 1) {
                    cursor = 66;
                } else if (selectedItem == 3) {
                    cursor = 62;
                }
                graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 35, 35, 0, 0);
                // Centres the item sprite inside sprite 35 on both axes, using entry 0 as width
                // and entry 1 as height.
                graphics.addSprite(graphics.offsetX + 88 - (graphics.spriteData[cursor][0] >> 1),
                        graphics.offsetY + 35 + (graphics.spriteData[35][1] >> 1) - (graphics.spriteData[cursor][1] >> 1),
                        cursor, 0, 0);
                drawText(labelTable[20][selectedItem][0], graphics.offsetX + 88, graphics.offsetY + 80, 0, 17, 0);
                graphics.addSprite(graphics.offsetX + 88 - 35, graphics.offsetY + 55, 96, 0, 0);
                graphics.addSprite(graphics.offsetX + 88 + 30, graphics.offsetY + 55, 97, 0, 0);
                int spare = 0;
                for (int i = 0; i < labelTable[19].length; i++) {
                    drawText(labelTable[19][i][0], graphics.offsetX + 20, graphics.offsetY + 90 + i * 15, 0, 20, 0);
                }
                drawText("" + formatCount2(prices[selectedItem]), graphics.offsetX + 88 + 44, graphics.offsetY + 90,
                        0, 17, 0);
                drawText("" + holdings[selectedItem], graphics.offsetX + 88 + 44, graphics.offsetY + 90 + 15, 0, 17, 0);
                // The popup returns the possibly edited quantity, which can change only while
                // menuRow is 0; the result is stored as a short.
                quantities[selectedItem] = (short) editNumber(112, 120, 40, 15, 3, bossHealth == 0, quantities[selectedItem]);
                drawText(cargoHeld + "/" + cargoCapacity, graphics.offsetX + 88 + 44, graphics.offsetY + 90 + 45, 0, 17, 0);
                drawText("" + formatCount2(cash), graphics.offsetX + 55, graphics.offsetY + 90 + 60, 0, 20, 0);
                graphics.addSprite(graphics.offsetX + 35, graphics.offsetY + 90 + 60 + 5, 93, 0, 0);

                // Two menu buttons, the selected one blinks
                for (int h = 1; h <= 2; h++) {
                    int advance2 = graphics.offsetY + 208 - 45;
                    int check = 0;
                    // tick % 10 above 5 holds on 4 of every 10 ticks, so the selected button
                    // switches between sprite 0 and sprite 1 to blink; row 0 is the quantity
                    // field, not a button.
                    if (h == bossHealth && tick % 10 > 5) {
                        check++;
                    }
                    String wh = spriteSizes[24][0];
                    if (h == 2) {
                        wh = spriteSizes[14][0];
                    }
                    // The buttons sit at y 163 and 178 relative to the offset, because 208 - 45 is
                    // 163 and each row adds 15.
                    graphics.addSprite(graphics.offsetX + 88, advance2 + (h - 1) * 15, check, 0, 0);
                    drawText(wh, graphics.offsetX + 88, advance2 + (h - 1) * 15, 0, 17, 0);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns 0 at full value; otherwise the score is stats[15] times the gap, divided by |50 -
     * 15*difficulty|. For example, 60, 40 and difficulty 1 give 60*20/35 = 34. The divisor is 50,
     * 35, 20, 5 or 10 for difficulty 0..4, never zero.
     */
    private final int computeScore() {
        if (stats[1] == stats[15]) {
            return 0;
        }
        return stats[15] * (stats[15] - stats[1]) / Math.abs(50 - difficulty * 15);
    }

    private final void updateVariant() {
        // Every 5 alert points raise the difficulty by one, so 17 gives 3; levels from 25 up give
        // 5 or more and wrap back to 0.
        difficulty = (byte) (alertLevel / 5);
        if (difficulty > 4) {
            difficulty = 0;
        }
    }

    private void drawMap() {
        graphics.addCommand(255, 0, 0, 0, 0);
        graphics.addCommand(graphics.offsetX, graphics.offsetY, 176, 220, 5);
        graphics.addImage(graphics.offsetX, graphics.offsetY + 20, 9, 20, 0);
        // Only the first numTargets cells of the selected map's row get sprite 45.
        for (int i = 0; i < cellCount; i++) {
            byte IDX = allowedIndexes[level][i];
            graphics.addSprite(graphics.offsetX + xPositions[IDX], graphics.offsetY + yPositions[IDX], 45, 0, 0);
        }
        int advance = 0;
        // Cell 6 sits at x 155 and cell 9 at x 10, near the edges of the 176-wide area filled
        // above, so their labels are nudged by -5 and +16 pixels.
        if (destination == 6) {
            advance = -5;
        } else if (destination == 9) {
            advance = 16;
        }
        drawText(labelTable[13][destination][0], graphics.offsetX + xPositions[destination] + advance,
                graphics.offsetY + yPositions[destination] - 13, 0, 17, 0);

        // While travelling, the trail replaces the blinking marker on the current cell, which
        // shows on 4 of every 10 ticks.
        if (animating) {
            updatePath();
        } else if (tick % 10 > 5) {
            graphics.addSprite(graphics.offsetX + xPositions[from], graphics.offsetY + yPositions[from], 47,
                    0, 0);
        }
        // Sprite 89 marks a poisoned target only when idle, with outcome 0 and activeMode 4.
        if (!animating && battleOutcome == 0 && activeMode == 4 && destination == blockedIndex) {
            graphics.addSprite(graphics.offsetX + xPositions[destination], graphics.offsetY + yPositions[destination] + 3,
                    89, 0, 0);
        }

        graphics.addImage(graphics.offsetX, graphics.offsetY + 208, 7, 36, 0);

        if (!animating) {
            drawTarget(graphics.offsetX + xPositions[destination], graphics.offsetY + yPositions[destination]);
            drawText(spriteSizes[27][0], graphics.offsetX + 88, graphics.offsetY + 208 - 12 - 5, 0, 17, 0);
        } else if (stats[1] < stats[15]) {
            drawText(spriteSizes[39][0] + " " + spriteSizes[39][1], graphics.offsetX + 88,
                    graphics.offsetY + 208 - 12 - 5, 0, 17, 0);
        }

        drawDateLine();
    }

    /**
     * Draws the travelled trail and the marker head, checks for a halfway event, then advances one
     * point per call unless an event is running. Segment 0 is never built here, so it must already
     * be in pathX and pathY when animating starts.
     */
    private void updatePath() {
        // Segments already travelled
        for (int o = 0; o < currentSegment; o++) {
            for (int i = 0; i < pathX[o].length; i++) {
                markerX = graphics.offsetX + pathX[o][i];
                markerY = graphics.offsetY + pathY[o][i];
                graphics.addSprite(graphics.offsetX + pathX[o][i], graphics.offsetY + pathY[o][i], 46, 0, 0);
            }
        }
        // Current segment up to the current step
        for (int i = 0; i < pathStep && i < pathX[currentSegment].length; i++) {
            graphics.addSprite(graphics.offsetX + pathX[currentSegment][i], graphics.offsetY + pathY[currentSegment][i],
                    46, 0, 0);
            markerX = pathX[currentSegment][i];
            markerY = pathY[currentSegment][i];
            // The last drawn point of the current segment gets the marker head sprite 47 on top of
            // the trail sprite 46.
            if (i == pathStep - 1) {
                markerX = pathX[currentSegment][i];
                markerY = pathY[currentSegment][i];
                graphics.addSprite(graphics.offsetX + pathX[currentSegment][i],
                        graphics.offsetY + pathY[currentSegment][i], 47, 0, 0);
            }
        }

        // Events fire when the marker reaches the middle point of eventSegment: pathStep equals
        // length / 2, so a 13-point segment triggers at step 6. Phases 1, 3 and 4 start a hit and
        // phase 5 starts a flight; other phases trigger nothing.
        if (phase == 1 || phase == 3) {
            if (currentSegment == eventSegment && pathStep == pathX[currentSegment].length / 2) {
                hitTarget = true;
            }
        } else if (phase == 5) {
            if (currentSegment == eventSegment && pathStep == pathX[currentSegment].length / 2) {
                hasBonus = true;
            }
        } else if (phase == 4) {
            if (currentSegment == eventSegment && pathStep == pathX[currentSegment].length / 2) {
                hitTarget = true;
            }
        }

        // The marker stays still while a hit or flight effect is playing.
        if (!hitTarget && !hasBonus) {
            pathStep++;
            // At the end of the last segment the path fields are reset and nulled, so a new path
            // must be built before animating is set again.
            if (currentSegment == trailLen - 1 && pathStep == pathX[currentSegment].length) {
                if (phase == 2) {
                    busy = true;
                    state = 9;
                } else {
                    advanceRound();
                }
                animating = false;
                pathStep = 0;
                currentSegment = 0;
                pathCoords = null;
                pathX = null;
                pathY = null;
                return;
            }
            // Segments are built only when reached: the next one runs from the previous waypoint
            // to the next waypoint, or, for the last segment, to the target cell's screen
            // position. pathCoords therefore needs 2*(segmentCount-1) entries.
            if (pathStep == pathX[currentSegment].length) {
                currentSegment++;
                pathStep = 0;
                if (currentSegment == trailLen - 1) {
                    buildSegment(currentSegment, pathCoords[(currentSegment - 1) * 2 + 0],
                            pathCoords[(currentSegment - 1) * 2 + 1], xPositions[destination], yPositions[destination]);
                    return;
                }
                buildSegment(currentSegment, pathCoords[(currentSegment - 1) * 2 + 0],
                        pathCoords[(currentSegment - 1) * 2 + 1], pathCoords[currentSegment * 2 + 0],
                        pathCoords[currentSegment * 2 + 1]);
                return;
            }
        } else if (hitTarget) {
            // The hit sprite is hidden on every third tick to blink. After 16 frames the hit ends
            // and gameState becomes 9.
            if (tick % 3 != 0) {
                graphics.addSprite(graphics.offsetX + markerX, graphics.offsetY + markerY, 89, 0, 0);
            }
            if (++hitCounter > 15) {
                hitTarget = false;
                state = 9;
                return;
            }
        } else if (hasBonus) {
            // Cycles the flight sprite through 90, 91 and 92.
            graphics.addSprite(graphics.offsetX + markerX, graphics.offsetY + markerY, 90 + flyCounter % 3, 0, 0);
            // The event choice runs only when the counter is exactly 18; clamping it at 19 keeps
            // it at 18 or above, so the choice never repeats and the byte does not overflow.
            if (++flyCounter >= 18) {
                phase = 0;
                chooseEvent:
                {
                    if (flyCounter == 18) {
                        advanceDay();
                        battleActive = true;
                        // Even-odds test: the absolute remainder is 0 or 1.
                        if (Math.abs(random.nextInt() % 2) != 0) {
                            // Move the target to the next active cell that is not poisoned
                            byte cell = destination;
                            while (true) {
                                // Scans cells in a 0..10 cycle starting after the current target;
                                // 10 never matches, because map rows hold only 0..9. The loop ends
                                // only if the map has at least one active cell other than
                                // poisonCell, and it can pick the current target again if that is
                                // the only eligible cell.
                                cell = (byte) (cell < 10 ? cell + 1 : 0);
                                for (int i = 0; i < cellCount; i++) {
                                    if (cell == allowedIndexes[level][i] && cell != blockedIndex) {
                                        destination = cell;
                                        resultState = 1;
                                        message = readMessages(102);
                                        messageBuffer = new StringBuffer(message[0]);
                                        // Replace the placeholder with the cell's name
                                        for (int k = 0; k < messageBuffer.length(); k++) {
                                            if (messageBuffer.charAt(k) == '%') {
                                                // Removes the '%' and the one character after it,
                                                // then puts the cell's name in their place.
                                                messageBuffer.delete(k, k + 2);
                                                messageBuffer.insert(k, labelTable[13][destination][0]);
                                            }
                                        }
                                        message = wrapText(messageBuffer.toString());
                                        messageBuffer = null;
                                        break chooseEvent;
                                    }
                                }
                            }
                        }
                        // Reached only when the coin toss fails, because a successful move breaks
                        // out of chooseEvent before this point.
                        advanceDay();
                        message = readMessages(103);
                        resultState = 0;
                    }
                }
                if (flyCounter > 19) {
                    flyCounter = 19;
                }
            }
        }
    }

    /**
     * Samples the line from (x1, y1) toward (x2, y2) every 4 pixels along the longer axis, leaving
     * out the end point. Equal coordinates are nudged by 1 so that neither division can be by
     * zero. For example, (10,10) to (50,30) gives slope 500, intercept 5 and 10 points at x 10,
     * 14, ... 46 with y 10, 12, ... 28.
     */
    private void buildSegment(int segment, int x1, int y1, int x2, int y2) {
        if (x1 == x2) {
            x1++;
        }
        if (y1 == y2) {
            y1++;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Slope and intercept scaled by 1000
        int slope = dy * 1000 / dx;
        int intercept = y1 - slope * x1 / 1000;
        int step = 4;
        int unused = 0;
        // Stepping along the longer axis keeps consecutive points about 4 pixels apart. Because
        // count truncates, a span under 4 pixels yields an empty segment.
        if (absValue(dx) > absValue(dy)) {
            int count;
            if (dx > 0) {
                count = dx / 4;
            } else {
                count = -dx / 4;
                step = -4;
            }
            pathX[segment] = new int[count];
            pathY[segment] = new int[count];
            for (int i = 0; i < count; i++) {
                pathX[segment][i] = x1 + step * i;
                pathY[segment][i] = slope * pathX[segment][i] / 1000 + intercept;
            }
        } else {
            int count;
            if (dy > 0) {
                count = dy / 4;
            } else {
                count = -dy / 4;
                step = -4;
            }
            pathX[segment] = new int[count];
            pathY[segment] = new int[count];
            for (int i = 0; i < count; i++) {
                pathY[segment][i] = y1 + step * i;
                // Only reached when |dy| is at least |dx|, so |slope| is at least 1000 and the
                // division is never by zero.
                pathX[segment][i] = (pathY[segment][i] - intercept) * 1000 / slope;
            }
        }
    }

    /**
     * Gives the same result as Math.abs, including leaving Integer.MIN_VALUE negative.
     */
    private int absValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }


    // ---- Methods ----
    private void drawDialog(String[] lines)
    {
        drawHighlightSmall();
        graphics.addSprite(graphics.offsetX+88, graphics.offsetY+10, 23, 0, 0);
        // The title is taken from labelTable[10] indexed by lastScreenState, the screen that
        // pushed this dialog, not the current state. The text pages seven lines at a time from y
        // 45 using style 0.
        drawText(labelTable[10][lastScreenState][0], graphics.offsetX+88, graphics.offsetY+20, 0, 0x11, 0);
        drawScrollList(lines, spriteSizes[7], 7, 88, 45, 0); 

    }

    // each screen state is shown once; its bit in frameCounter marks it as seen
    private boolean tryPushScreen(){  
        // States 0 to 6 each map to their own bit. Any other state leaves screenBit at 0, so the
        // test below passes on every call.
        int screenBit = 0;
        switch(state) 
        {
            case 0:
                screenBit = 1;    
                break;                                           
            case 1:
                screenBit = 1 << 1;
                break;
            case 2:
                screenBit = 1 << 2;
                break;
            case 3:
                screenBit = 1 << 3;
                break;
            case 4:
                screenBit = 1 << 4;
                break;
            case 5:
                screenBit = 1 << 5;
                break;
            case 6:
                screenBit = 1 << 6;
            default:                                       
                break;
        } 
                
        // This runs only on the first visit. The old message is kept in originY, text set 11 +
        // state is loaded (state 3 loads 14), and play switches to state 14, with true returned to
        // report the switch.
        if((frameCounter & screenBit) == 0) 
        {
            frameCounter |= screenBit; // set the flag
            originY = message; 
            message = readMessages(11 + state);
            lastScreenState = state; 
            state = 14; 
            return true; 
        }
    
        return false; 
    }

    

    private void updateDialog(String[] lines)
    {
        drawHighlightLarge();
        drawScrollList(lines, spriteSizes[7], 5, 88, 65, 0);

        // keyStates[8] confirms the dialog. When resultState is 1 it moves to 2 and the round
        // advances once, so a repeated press cannot advance it again; the path animation data is
        // cleared as well.
        boolean key = input.keyStates[8];
        if(key) 
        {
            if(resultState == 1)
            {
                resultState = 2;

                advanceRound();

                animating = false;
                pathStep = 0;
                currentSegment = 0;
                pathCoords = null;
                pathX = (int[][]) null;
                pathY = (int[][]) null;
            }
                
            // These resets happen on every confirm. Clearing battleActive lets updateBattle call
            // advancePhase when battleOutcome is 1, and clearKeyStates keeps the same press from
            // being read again.
            hasBonus = false; 
            battleActive = false;
            clearKeyStates();
        }
        
    }

    private void drawConfirmPanel() 
    {
        drawHighlightSmall();
    
        // Icon 98 is shifted left by its own width so its right edge meets the center line x 88,
        // where icon 99 starts.
        int leftIconX = graphics.offsetX + 88 - graphics.spriteData[98][0];
        int leftIconY = graphics.offsetY + 10;
        graphics.addSprite(leftIconX, leftIconY, 98, 0, 0);
        int rightIconX = graphics.offsetX + 88;
        int rightIconY = graphics.offsetY + 10;
        graphics.addSprite(rightIconX, rightIconY, 99, 0, 0);
        // The button is centered by subtracting half its width (>> 1) and sits 25 above the bottom
        // edge at 208, so y is offsetY + 183. The label is drawn at the same point.
        int buttonX = graphics.offsetX + 88 - (graphics.spriteData[31][0] >> 1);
        int buttonY = graphics.offsetY + 208 - 25;
        graphics.addSprite(buttonX, buttonY, 31, 0, 0);
        int labelX = graphics.offsetX + 88;
        int labelY = graphics.offsetY + 208 - 25;
        drawText(spriteSizes[41][0], labelX, labelY, 0, 17, 0);
    
        drawTextBlock(message, 5, 88, 65, 0);
    }

    private void drawStatusPanel()
    {
        drawHighlightSmall();
        graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 10, 23, 0, 0);
        drawText(labelTable[9][0][0], graphics.offsetX + 88, graphics.offsetY + 20, 0, 17, 0);

        // Sprites 14 and 21 share one anchor, so 21 is layered over 14.
        graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 60, 14, 0, 0);
        graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 60, 21, 0, 0);

        drawScrollList(message, spriteSizes[55], 5, 88, 90, 0);
    }

    private void drawTwoColumnList(String[] left, String[] right) 
    {
        // The columns are stored in the shared helpText array because drawMenu takes all columns
        // as one two-dimensional array.
        helpText[0] = left;
        helpText[1] = right;
        
        int row = 0;
        drawMenu(helpText, 88, 157);
    }

    private void drawThreeColumnList(String[] left, String[] middle, String[] right) 
    {
        // This works like drawTwoColumnList but uses three columns in aboutText and places the
        // menu at y 142 instead of 157.
        aboutText[0] = left;
        aboutText[1] = middle;
        aboutText[2] = right;
        
        int row = 0;
        drawMenu(aboutText, 88, 142);
    }

    private void drawScrollList(String[] items, String[] sprites, int font, int x, int y, int style) 
    {
        drawTextBlock(items, font, x, y, style);
        
        // The row list starts at y 143 while a battle message is up and at 172 otherwise. Rows
        // begin 3 below that top and are 15 apart, and the shared cursorY is reset on every call.
        int listTop;
        if(battleActive == true)
            listTop = 143;
        else
            listTop = 172;
        
        int spriteIndex = 0;
        cursorY = 3;
        
        for(int index = 0; index < sprites.length; ++index) 
        {
            // tick % 8 < 5 gives the same result for the whole loop. During five of every eight
            // ticks row i gets sprite i + 1, and during the rest every row gets sprite 0. Each
            // label is drawn one pixel below its sprite.
            if(tick % 8 < 5) 
                ++spriteIndex;
            
            graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + listTop + cursorY, spriteIndex, 0, 0);
            drawText(sprites[index], graphics.offsetX + 88, graphics.offsetY + listTop + cursorY + 1, 0, 17, 0);
            cursorY += 15;
        }
    
    }

    private void drawTextBlock(String[] items, int font, int x, int y, int style) 
    {
        byte count;
        // lastPage is the index of the final page. Twelve items at 5 per page give 12 / 5 = 2 with
        // a remainder, so pages 0 to 2. Ten items also give 2, which is reduced to 1 because the
        // division was exact. An empty array gives -1, and the draw loop then returns at once.
        byte lastPage = (byte)((count = (byte)items.length) / font);
        if(count % font == 0) 
            --lastPage;
        
        boolean firstKey;
        boolean secondKey;
        byte arrowShift;
        switch(style) 
        {
            case 0:
                firstKey = input.keyStates[1];
                secondKey = input.keyStates[6];
                // Style 0 pages back with keyStates[1] and forward with [6], keeping keyHold
                // within 0..lastPage. Each accepted press clears all key states, so one press
                // turns exactly one page.
                if(firstKey && keyHold > 0) 
                {
                    --keyHold;
                    clearKeyStates();
                }
                else if(secondKey && keyHold < lastPage) 
                {
                    ++keyHold;
                    clearKeyStates();
                }
    
                if(lastPage > 0) 
                {
                    arrowShift = 0;
                    // In state 6 the arrows move 10 pixels right. Both arrows share one spot, 36
                    // above the bottom minus the height of sprite 95.
                    if(state == 6) 
                        arrowShift = 10;
                    
                    if(keyHold > 0) 
                    {
                        graphics.addSprite(graphics.offsetX + 88 + arrowShift, graphics.offsetY + 208 - 36 - graphics.spriteData[95][1], 95, 0, 0);
                    }
    
                    if(keyHold < lastPage) 
                    {
                        graphics.addSprite(graphics.offsetX + 88 + arrowShift, graphics.offsetY + 208 - 36 - graphics.spriteData[95][1], 94, 0, 0);
                    }
                }
                break;
            case 1:
                // Style 1 pages back with keyStates[2] and forward with [5]. Its arrows sit at the
                // left and right edges, 70 above the bottom.
                firstKey = input.keyStates[5];
                secondKey = input.keyStates[2];
                if(secondKey && keyHold > 0) 
                {
                    --keyHold;
                    clearKeyStates();
                }
                else if(firstKey && keyHold < lastPage) 
                {
                    ++keyHold;
                    clearKeyStates();
                }
    
                if(lastPage > 0) 
                {
                    if(keyHold < lastPage) 
                        graphics.addSprite(graphics.offsetX + 176 - 20, graphics.offsetY + 208 - 70, 97, 0, 0);
                    
                    if(keyHold > 0) 
                        graphics.addSprite(graphics.offsetX + 15, graphics.offsetY + 208 - 70, 96, 0, 0);
                    
                }
        }
    
        // Only the current page's entries are drawn, each 15 below the previous one starting at y.
        // A null entry leaves a blank row, and the loop stops at the end of the array.
        for(int index = keyHold * font; index < (keyHold + 1) * font; ++index) 
        {
            if(index >= count) 
                return;
    
            if(items[index] != null) 
                drawText(items[index], graphics.offsetX + 88, graphics.offsetY + y + (index - keyHold * font) * 15, 0, 17, 0);

        }
    } 

    private void startNewGame() {
        state = 12;
        // The level row's first entry seeds both currentLevel and blinkFlag; advanceRound and
        // updateFlee later copy blinkFlag back into currentLevel.
        currentLevel = allowedIndexes[level][0]; // set current level from level table
        destination = allowedIndexes[level][0];
        battleStyle = this.findActiveIndex();
        graphics.scrollToward(priceTable[currentLevel], 64); 
        this.loadShip(level); // load the ship for level
        cargoCapacity = stats[7];

        // Ammo starts at five times stats[2], so 8 gives 40.
        cargoHeld = (short)(stats[2] * 5);

        alertLevel = 0;
        cargoMax = 0;
        frameCounter = 0; // reset screen flags
        battleActive = false;
        blink = false; // reset blinking flag

        // gameType chooses the setup. Zero loads the normal task with 4 cells and cursorMax 4;
        // otherwise task state is reset, instruction set 140 is loaded, and the ranges become 7
        // and 9.
        if(gameType == 0) 
        {
            loadTask(false);
            cellCount = 4;
            cursorMax = 4;
        } else 
        {
            resetTaskVariables();
            resetSubTaskVariables();
            instructions = readMessages(140);
            cellCount = 7; 
            cursorMax = 9;
        }

        for(int i = 0; i < 9; ++i) 
        {
            orderAmounts[i] = 0;
            ownedAmounts[i] = 0;
            avgCost[i] = 0;
        }

        rollShopStock();
        month = 0;
        day = 1;
        year = 1700;
        savingsRate = 2;
        interestRate = 10;
        voyagesSinceBattle = 0;
        voyagesSinceStorm = 0;
        cargoCount = 0;

        for(int i = 0; i < actionQueue.length; ++i) 
            actionQueue[i] = 50;

        inputY = 50;
        // Each level sets its own money values and two starting queue entries. Percent boosts use
        // integer division and compound: on level 0 a maximum of 100 becomes 110, then 132, and
        // health is refilled to it. Level 1 instead raises cargoCapacity by a fifth, so 50 becomes 60.
        if(level == 0) 
        {
            cash = 1000;
            savings = 0;
            loan = 0;
            actionQueue[cargoCount++] = 0;
            stats[15] += stats[15] * 10 / 100;
            actionQueue[cargoCount++] = 1;
            stats[15] += stats[15] * 20 / 100;
            stats[1] = stats[15];
        } 
        else if(level == 1) 
        {
            cash = 6000;
            savings = 0;
            loan = 2000;
            actionQueue[cargoCount++] = 2;
            actionQueue[cargoCount++] = 3;
            cargoCapacity += cargoCapacity * 20 / 100;
        } 
        else if(level == 2) 
        {
            cash = 20000;
            savings = 0;
            loan = 60000;
            actionQueue[cargoCount++] = 4;
            actionQueue[cargoCount++] = 1;
            stats[15] += stats[15] * 20 / 100;
            stats[1] = stats[15];
        }

        // Animation path data is dropped here, as in resetLevel and updateDialog, so no path from
        // a previous game remains.
        animating = false;
        pathStep = 0;
        currentSegment = 0;
        pathCoords = null;
        pathX = (int[][]) null;
        pathY = (int[][]) null;
        this.clearJournal();

    }

    private void resetLevel() {
        this.loadShip(level); // load ship
        this.loadGame();
        // cursorSprite is rebuilt from the loaded stats as the base sprite stats[0] plus the
        // damage stage stats[13].
        cursorSprite = (byte)(stats[0] + stats[13]);
        state = 12;
        destination = currentLevel;
        battleStyle = this.findActiveIndex();
        graphics.scrollToward(priceTable[currentLevel], 64);
        this.resetPosition(); // reset position
        battleActive = false;
        blink = false;
        // cargoMax is copied before loadTask runs. When the copy is nonzero, cargoMax is set to
        // one less and loadSubTask is called. Tasks are reloaded only while alertLevel is at most
        // 19.
        byte savedCargoMax = cargoMax;
        if(gameType == 0) 
        {
            if(alertLevel <= 19) 
            {
                this.loadTask(false);
                if(savedCargoMax != 0) 
                {
                    cargoMax = (byte)(savedCargoMax - 1);
                    this.loadSubTask();
                }
            }
        } 
        else 
        {
            instructions = readMessages(140);
        }

        voyagesSinceBattle = 0;
        voyagesSinceStorm = 0;
        animating = false; // stop animation
        pathStep = 0; // reset animation step
        currentSegment = 0; // reset frames
        pathCoords = null; // reset path array
        pathX = (int[][]) null;
        pathY = (int[][]) null;
    }

    private void updateBattle() 
    {
        updateRowOffset();
        
        drawEnemies();
        if(enemyActive) 
        {
            // stats[10] equal to 3 means a flee is in progress, which updateFlee advances each
            // frame; otherwise the flee prompt is drawn.
            if(stats[10] == 3) 
                updateFlee();
            else 
                drawText("1 FLEE", graphics.offsetX + 125 + 5, graphics.offsetY + 195, 0, 20, 0);
    
            // Only while no aim is active (weapon 0), key codes 51 to 53 pick weapon 1 to 3
            // and aimIndex 0 to 2. For example, 52 gives weapon 2, aimIndex 1 and aimTimer 10.
            // The choice is dropped when stats[7 - weapon] (here stats[5]) is not positive.
            if(weapon == 0 && GameCanvas.lastKey > 50 && GameCanvas.lastKey < 54) 
            {
                aimIndex = weapon = (byte)(GameCanvas.lastKey - 50);
                --aimIndex;
                aimTimer = 10;
                if(stats[7 - weapon] <= 0)
                {                            
                    weapon = 0;
                    aimIndex = -1;
                    aimTimer = 0;
                }
                // consume the key press
                GameCanvas.lastKey = -100;   
            }
    
            updateProjectiles();
            drawExplosions();
            // Bullets are drawn only in phase 2, the phase in which moveProjectile spawns them.
            if(phase == 2) 
                drawBullets();
            
            drawSmallExplosions();
        }
        
        drawStatusIcons();
        drawScrollingMessage();
        
        // Phase 1 with subtypes 0 or 2, and phase 2 with choices 0 or 2, draw a titled panel over
        // the battle, each with its own title and list arrays.
        if(phase == 1 && (encounterSubType == 0 || encounterSubType == 2))
        {
            int row = 0;
            drawHighlightSmall();
            graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 10, 23, 0, 0);
            if(encounterSubType == 0)
            { 		
                drawText(itemTitles[0], graphics.offsetX + 88, graphics.offsetY + 10 + 10, 0, 17, 0);
                drawScrollList(fleeLabelsA, fleeLabelsB, 5, 88, 60, 0);

            }
            else if(encounterSubType == 2)
            {
                drawText(lostLabelsB[0], graphics.offsetX + 88, graphics.offsetY + 10 + 10, 0, 17, 0);    	

                drawScrollList(fleeLabelsC, fleeLabelsD, 5, 88, 60, 0);
            }
        }
        else if(phase == 2 && (choice == 0 || choice == 2))
        {
            int row = 0;
            drawHighlightSmall();
            graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 10, 23, 0, 0);
            if(choice == 0)
            {
                drawText(creditNames[0], graphics.offsetX + 88, graphics.offsetY + 10 + 10, 0, 17, 0);

                drawScrollList(creditRoles, creditLinks, 5, 88, 60, 0);

            }
            else if(choice == 2)
            {
                drawText(questTitles[0], graphics.offsetX + 88, graphics.offsetY + 10 + 10, 0, 17, 0);

                drawScrollList(questBodies, questRewards, 5, 88, 60, 0);
            }
        }
        
        // After a win, updateDialog clears battleActive once the message is confirmed, and only
        // then does the next phase begin.
        if(battleOutcome == 1 && !battleActive) 
            this.advancePhase();
        
        // Two one-shot steps run once a qualifying phase is reached. First, bit 128 pushes text
        // set 18 into state 7 and keeps the old message in originY. On a later pass, bit 256 shows
        // set 100 in battle by setting battleActive.
        if((frameCounter & 128) == 0 && (phase == 1 && encounterSubType == 1 || phase == 2 && choice == 1 || phase == 3 || phase == 4)) 
        {
            frameCounter |= 128;
            originY = message;
            message = readMessages(18);
            lastScreenState = state;
            action = 0;
            state = 7;
            menuIndex = 0;
        } 
        else if((frameCounter & 256) == 0 && (phase == 1 && encounterSubType == 1 || phase == 2 && choice == 1 || phase == 3 || phase == 4)) 
        {
            frameCounter |= 256;
            battleActive = true;
            message = readMessages(100);
        }
    
    }

    private void drawSunkScreen() 
    {
        drawHighlightSmall();
        graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 10, 23, 0, 0);
        // Unlike drawDialog, the title here is indexed by the current state. The text pages seven
        // lines at a time using style 1 edge arrows.
        drawText(labelTable[10][state][0], graphics.offsetX + 88, graphics.offsetY + 20, 0, 17, 0);
        
        this.drawTextBlock(message, 7, 88, 45, 1);
        drawTwoColumnList(spriteSizes[31], spriteSizes[32]);
    }

    private void startBattle(byte side) 
    {
        // All bullet, effect and explosion lists and the aim are cleared first. Side 0 then
        // scrolls toward 840 at 70 with formation B, and side 1 toward 0 at 80 with formation A.
        // Any other side only clears and calls randomizePosition.
        clearBullets();
        clearEffects();
        clearBullets2();
        clearExplosions();
        cellIndex = 0;
        weapon = 0;
        enemyActive = false;
        if(side == 0) 
        {
            graphics.scrollToward(840, 70);
            setupFormationB(); 
        } else if(side == 1) 
        {
            graphics.scrollToward(0, 80);
            setupFormationA();
        }

        this.randomizePosition();
    }

    private void advanceRound() {
        advanceDay(); 
        // The level kept in blinkFlag becomes currentLevel and from again, and the camera heads
        // back to that level's priceTable value. voyagesSinceBattle and voyagesSinceStorm count rounds since
        // startNewGame or resetLevel zeroed them.
        currentLevel = destination; 
        from = destination; 
        state = 12;
        battleStyle = this.findActiveIndex();
        graphics.scrollToward(priceTable[currentLevel], 64); 
        this.resetPosition(); // reset position
        rollShopStock();
        updateVariant();
        voyagesSinceBattle++;
        voyagesSinceStorm++;
    }

    private void drawTutorial() 
    {
        drawHighlightSmall();
        graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 10, 23, 0, 0);
        drawText(labelTable[10][7][0], graphics.offsetX + 88, graphics.offsetY + 20, 0, 17, 0);
        
        if(menuIndex == 0) 
        {
            this.drawTextBlock(message, 6, 88, 40, 1);
            drawTwoColumnList(spriteSizes[34], spriteSizes[35]);
        } else 
        {
            // Icons step by 2 from 60, with two swapped: menuIndex 1 uses 60, 2 uses 66, 3 uses 64
            // and 4 uses 62, and higher values continue from 68. Each icon is centered by
            // subtracting half its width.
            int iconIndex = 60 + 2 * (menuIndex - 1);
            if(menuIndex - 1 == 1) 
                iconIndex = 66;
            else if(menuIndex - 1 == 3) 
                iconIndex = 62;
    
            graphics.addSprite(graphics.offsetX + 88 - (graphics.spriteData[iconIndex][0] >> 1), graphics.offsetY + 35, iconIndex, 0, 0);
            this.drawTextBlock(message, 6, 88, 70, 1);
            String[] middleColumn = spriteSizes[34];
            // Page 4 replaces the middle column with spriteSizes[13].
            if(menuIndex == 4) 
                middleColumn = spriteSizes[13];
            drawThreeColumnList(spriteSizes[33], middleColumn, spriteSizes[35]);
        }
    }

    private void updateFlee() 
    {
        // The player moves 2 pixels right per call. The edge test runs only when the
        // post-incremented counter stats[14] was 10, which means every eleventh call after a
        // reset.
        stats[11] += 2;
        if(stats[14]++ == 10) 
        {
            // The edges are found using half the base sprite's width. With half width 12 and
            // offsetX 0, x 165 puts the right edge at 177, past 176, so the counter resets. At x
            // 189 the left edge also reaches 177 and the flee succeeds. If the right edge is still
            // on screen at a check, stats[10] is cleared and fleeing stops.
            if(stats[11] + (graphics.spriteData[stats[0]][0] >> 1) > graphics.offsetX + 176) 
            {
                stats[14] = 0;
                if(stats[11] - (graphics.spriteData[stats[0]][0] >> 1) > graphics.offsetX + 176) 
                {
                    // A completed flee ends the battle with outcome 3, moves to state 13 and
                    // restores the level kept in blinkFlag.
                    phase = 0;
                    state = 13;
                    battleOutcome = 3;
                    enemyActive = false;
                    currentLevel = destination;
                    from = destination;
                }
            } 
            else 
            {
                stats[10] = 0;
            }
        }
    }
    
    private void updateProjectiles() 
    {
        for(byte slot = 0; slot < 25; ++slot) 
        {
            // moveProjectile runs first and may clear column 7, but the sprite is still drawn at
            // its final position for this frame.
            if(boardGrid[slot][7] != 0) 
            {
                moveProjectile(slot);
                int[] projectile = boardGrid[slot];
                int frame;
                // The frame cycles from 0 to column 6 minus 1, so with 3 frames it runs 0, 1, 2,
                // 0. The sprite drawn is the base in column 4 plus this frame, at the position
                // shifted right by 8 bits into pixels.
                if(boardGrid[slot][5] + 1 == boardGrid[slot][6]) 
                    frame = 0;
                else 
                    projectile[5] = frame = projectile[5] + 1;
                projectile[5] = frame;
                graphics.addSprite(boardGrid[slot][0] >> 8, boardGrid[slot][1] >> 8, boardGrid[slot][4] + boardGrid[slot][5], 0, 0);
            }
        }
    }

    private void moveProjectile(int slot) 
    {
        // Positions are fixed point with 8 fractional bits (25600 is pixel 100), so small speeds
        // still accumulate. The step comes from the pixel angle to the target, and the new
        // position is stored at the end even when the projectile ends.
        int posX = boardGrid[slot][0];
        int posY = boardGrid[slot][1];
        int speed = boardGrid[slot][11];
        int angle = angleBetween(posX >> 8, posY >> 8, boardGrid[slot][2], boardGrid[slot][3]);
        int nextX = posX + offsetX(speed, angle);
        int nextY = posY + offsetY(speed, angle);
        // goal reached OR hit confirmed → projectile ends
        if(angle == 0 || rectsOverlap((nextX >> 8) - 2, (nextY >> 8) - 2, 4, 4, boardGrid[slot][2] - 2, boardGrid[slot][3] - 2, 4, 4)) 
        {
            boardGrid[slot][7] = 0;
            // A zero in column 9 marks a shot aimed at the player.
            if(boardGrid[slot][9] == 0) 
            {
                // PLAYER HIT
                if(pointInRect(nextX >> 8, nextY >> 8, stats[11] - 15, stats[12] - 15, 25, 25) && stats[1] > 0) 
                {
                    // The hit box is 25 by 25, starting 15 pixels left of and above the player
                    // position. Each hit takes 5 health. Below two-thirds of the maximum the stage
                    // becomes 1, and below half it becomes 2, so a maximum of 90 gives stage 1
                    // under 60 and stage 2 under 45.
                    stats[1] -= 5;
                    if(stats[1] < stats[15] - stats[15] / 3) 
                        stats[13] = 1;
                    
                    if(stats[1] < stats[15] - stats[15] / 2)
                        stats[13] = 2;
                    
                    cursorSprite = (byte)(stats[0] + stats[13]);
                    if(stats[1] > 0) 
                        addExplosion(nextX >> 8, nextY >> 8);
                }
                // This check runs whenever a player-aimed shot ends, whether it hit or not. At
                // zero health the battle stops with outcome 2.
                if(stats[1] <= 0) 
                {
                    enemyActive = false;
                    stats[10] = 1;
                    battleOutcome = 2;
                }
            } 
            else 
            {
                // ENEMY HIT
                int target = boardGrid[slot][10];
                // A nonzero column 12 skips damage and only adds an effect.
                if(boardGrid[slot][12] == 0) 
                {
                    // enemy takes damage
                    enemies[target][4] -= boardGrid[slot][8];
                    // Health is clamped at 0, and column 11 makes each kill count once, so later
                    // hits on a destroyed enemy only add an effect. When the last enemy falls in
                    // phase 2 the battle is won: the reward is inserted into text 101 and added to
                    // cash. Otherwise a new target is selected.
                    if(enemies[target][4] <= 0) 
                    {
                        enemies[target][4] = 0;
                        if(enemies[target][11] == 0) 
                        {
                            bossHitFlash = false;
                            enemies[target][11] = 1;
                            enemies[target][12] = 0;
                            if(--enemiesLeft <= 0) 
                            {
                                enemiesLeft = 0;
                                if(phase == 2) 
                                {
                                    enemyActive = false;
                                    battleOutcome = 1;
                                    battleActive = true;
                                    message = readMessages(101);
                                    message = formatText(message[0], bonusReward);
                                    cash += bonusReward;
                                }
                            } 
                            else 
                            {
                                this.selectNextTarget();
                            }
                        }
                        else
                            addEffect(nextX >> 8, nextY >> 8);
                        
                    } 
                    else if(phase != 2) // update enemy sprite when damaged
                    {
                        // Outside phase 2, a damaged enemy changes sprite stage at two-thirds and
                        // at half of its maximum in column 13, the same thresholds as the player.
                        if(enemies[target][4] < enemies[target][13] - enemies[target][13] / 3) 
                            enemies[target][3] = 1;
                        if(enemies[target][4] < enemies[target][13] - enemies[target][13] / 2) 
                            enemies[target][3] = 2;
                        addExplosion(nextX >> 8, nextY >> 8);
                    } 
                    else if(phase == 2 && boardGrid[slot][4] == 69) 
                    {
                        // In phase 2 only shots with base sprite 69 count. Every third such hit
                        // (gunHits 1, 2, 3, then 0) spawns a bullet from the target.
                        ++gunHits;
                        if(gunHits > 2) 
                        {
                            gunHits = 0;
                            addBullet(nextX >> 8, nextY >> 8, target);
                        }
                    }
                }
                else
                    addEffect(nextX >> 8, nextY >> 8);
                
            }
        }
        // update position (moves toward target)
        boardGrid[slot][0] = nextX;
        boardGrid[slot][1] = nextY;
    }
	
    /**
     * Clears battleOutcome and then acts on phase: phases 1, 3 and 4 normally end in state 13 with
     * phase 0, phase 2 loads the next round or day, and any other value gets only the upkeep
     * below.
     */
    private final void advancePhase() {
        this.battleOutcome = 0;
        // stats[17] counts calls and wraps at 5, so every fifth call lowers stats[2] by 1 and cargoHeld
        // by 5 whatever the phase.
        if (++stats[17] == 5) {
            --stats[2];
            cargoHeld -= 5;
            stats[17] = 0;
        }
        if (phase == 1) {
            // With crew equal to 1 the method returns here, leaving state and phase untouched and
            // only setting encounterSubType.
            if (crew == 1) {
                encounterSubType = 2;
                return;
            }
            this.loadSubTask();
            state = 13;
            phase = 0;
        } else if (phase == 2) {
            // Phase 2 never changes state or phase itself; it either advances the day and sets
            // choice, or advances the round and loads a new sub-task.
            if (defaultAction == 1) {
                this.advanceDay();
                choice = 2;
                return;
            }
            this.advanceRound();
            this.loadSubTask();
        } else if (phase == 3) {
            state = 13;
            phase = 0;
            // baseC counts phase 3 passes; when it reaches soundIndex it restarts at 0 and a new
            // sub-task loads, e.g. with soundIndex 3 on every third pass.
            if (++baseC == soundIndex) {
                baseC = 0;
                this.loadSubTask();
            }
        } else if (phase == 4) {
            state = 13;
            phase = 0;
        }
    }
    
    // type 0: player shots aimed at enemies; otherwise enemy "index" fires at the player
    private final void spawnShot(byte type, int index) {
        int x0 = 0;
        int y0 = 0;
        // No shot is made while enemyActive is false and any ship remains.
        if (!this.enemyActive && this.enemiesLeft > 0) {
            return;
        }
        if (type == 0) {
            int shotIndex = 0;
            // special weapon left armed after this call
            byte count = 0;
            int max = 3;
            if (animStep == 5) {
                max = 4;
            }
            // Volley size is the absolute remainder below max plus 1, so max 3 gives 1, 2 or 3
            // shots, and animStep 5 allows 4.
            int shots = Math.abs(random.nextInt() % max) + 1;
            int targetIdx = this.cellIndex;
            if (this.weapon != 0) {
                shots = 1;
                // Weapon 1 fires one shot per remaining ship, but only when canSpawnShots finds
                // that many free rows; then one stats[6] is spent and weapon later returns to
                // 0. Otherwise no shot is made and count keeps weapon at 1 for a later try.
                if (this.weapon == 1) {
                    targetIdx = -1;
                    shots = 0;
                    count = this.weapon;
                    if (this.canSpawnShots()) {
                        stats[7 - this.weapon] = (short) (stats[7 - this.weapon] - 1);
                        shots = this.enemiesLeft;
                        count = 0;
                    }
                } else if (this.weapon == 3) {
                    shots = 1;
                    count = 0;
                    if (!this.weapon3Active) {
                        stats[4] = (short) (stats[4] - 1);
                        this.weapon3Active = true;
                        this.combo = 0;
                        for (int s = 0; s < this.enemyCount; ++s) {
                            this.enemies[s][4] = (short) (this.enemies[s][4] - 100);
                            if (this.enemies[s][4] < 0) {
                                this.enemies[s][4] = 0;
                            }
                        }
                    }
                }
            }
            // Shots are placed counting down, so the value of shots picks each one's start offset
            // and column 11: a volley of 3 uses the layouts for 3, 2 and 1.
            for (; shots != 0; --shots) {
                byte slot = 15;
                // Takes the first free row from 15 to 24; when all ten are busy the while loop
                // runs out and that shot is lost.
                while (slot < 25) {
                    if (this.boardGrid[slot][7] != 0) {
                        ++slot;
                    }
                    else {
                        if (this.weapon == 1) {
                            // Weapon 1 moves targetIdx, starting at -1, to the next ship in state
                            // 0, so each shot aims at a different ship in index order.
                            for (int s = targetIdx + 1; s < this.enemyCount; ++s) {
                                if (this.enemies[s][11] == 0) {
                                    targetIdx = s;
                                    break;
                                }
                            }
                        } else if (this.weapon == 2) {
                            // Weapon 2 spends one stats[5] per shot placed; its volley is a single
                            // shot and count leaves weapon at 0 afterwards.
                            stats[7 - this.weapon] = (short) (stats[7 - this.weapon] - 1);
                        }
                        if (shots == 4) {
                            // Start points are relative to stats[11], stats[12] and shifted left 8
                            // bits, keeping a fraction in the low byte.
                            this.boardGrid[slot][0] = stats[11] + 9 << 8;
                            this.boardGrid[slot][1] = stats[12] + 5 << 8;
                            this.boardGrid[slot][11] = 1024;
                        } else if (shots == 3) {
                            this.boardGrid[slot][0] = stats[11] << 8;
                            this.boardGrid[slot][1] = stats[12] << 8;
                            this.boardGrid[slot][11] = 1280;
                        } else if (shots == 2) {
                            this.boardGrid[slot][0] = stats[11] - 9 << 8;
                            this.boardGrid[slot][1] = stats[12] - 5 << 8;
                            this.boardGrid[slot][11] = 768;
                        } else if (shots == 1) {
                            this.boardGrid[slot][0] = stats[11] + 9 << 8;
                            this.boardGrid[slot][1] = stats[12] - 10 << 8;
                            this.boardGrid[slot][11] = 1024;
                        }
                        int orderAmounts;
                        int targetY = 0;
                        // A normal shot becomes special about half the time while specialCount is
                        // below specialLimit; it aims inside the ship, 5 pixels from each side and
                        // 3 below its y. Each remainder here needs a divisor above 0, so the
                        // sprite width must exceed 10.
                        if (this.weapon == 0 && this.specialCount < this.specialLimit && random.nextInt() % 2 != 0) {
                            ++this.specialCount;
                            this.boardGrid[slot][12] = 1;
                            orderAmounts = this.enemies[targetIdx][0] + 5 + Math.abs(random.nextInt() % (graphics.spriteData[this.enemies[targetIdx][2]][0] - 10));
                            targetY = this.enemies[targetIdx][1] + 3;
                        } else {
                            this.boardGrid[slot][12] = 0;
                            // In phase 2 the aim is at least 20 pixels in from the left, within
                            // width minus 36, and in a band starting at y + 10 - height and less
                            // than height / 2 - 10 tall. Elsewhere it lands 3 to 9 pixels above
                            // the ship's y.
                            if (phase == 2) {
                                orderAmounts = this.enemies[targetIdx][0] + 20 + Math.abs(random.nextInt() % (graphics.spriteData[this.enemies[targetIdx][2]][0] - 36));
                                int top;
                                targetY = (top = this.enemies[targetIdx][1] + 10 - graphics.spriteData[this.enemies[targetIdx][2]][1]) + Math.abs(random.nextInt() % (graphics.spriteData[this.enemies[targetIdx][2]][1] / 2 - 10));
                            } else {
                                orderAmounts = this.enemies[targetIdx][0] + 5 + Math.abs(random.nextInt() % (graphics.spriteData[this.enemies[targetIdx][2]][0] - 10));
                                targetY = this.enemies[targetIdx][1] - 3 - Math.abs(random.nextInt() % 7);
                            }
                        }
                        this.boardGrid[slot][2] = orderAmounts;
                        this.boardGrid[slot][3] = targetY;
                        // Sprite, column 6 and column 8 values come from the weapon's weaponTable
                        // row; column 9 set to 1 marks the shot as the player's.
                        this.boardGrid[slot][4] = this.weaponTable[this.weapon][0];
                        this.boardGrid[slot][5] = 0;
                        this.boardGrid[slot][6] = this.weaponTable[this.weapon][1];
                        this.boardGrid[slot][7] = 1;
                        this.boardGrid[slot][8] = this.weaponTable[this.weapon][2];
                        this.boardGrid[slot][9] = 1;
                        this.boardGrid[slot][10] = targetIdx;
                        if (this.weapon == 0 && ++this.normalShotCount > 10) {
                            this.normalShotCount = 0;
                            this.specialCount = 0;
                        }
                        break;
                    }
                }
            }
            // Restores weapon from count: 1 only when weapon 1 could not fire, 0 in every other
            // case.
            this.weapon = (byte) count;
        } else {
            // Enemy shot: from a random one of the ship's two gun points, aimed at stats[11],
            // stats[12], with the same values as weaponTable row 0 and column 9 set to 0. If no
            // row is free the shot is dropped.
            for (byte slot = 15; slot < 25; ++slot) {
                if (this.boardGrid[slot][7] == 0) {
                    int side = Math.abs(random.nextInt() % 2);
                    this.boardGrid[slot][0] = this.enemies[index][7 + side * 2] << 8;
                    this.boardGrid[slot][1] = this.enemies[index][8 + side * 2] << 8;
                    this.boardGrid[slot][2] = stats[11];
                    this.boardGrid[slot][3] = stats[12];
                    this.boardGrid[slot][4] = 69;
                    this.boardGrid[slot][5] = 0;
                    this.boardGrid[slot][6] = 1;
                    this.boardGrid[slot][7] = 1;
                    this.boardGrid[slot][8] = 10;
                    this.boardGrid[slot][9] = 0;
                    this.boardGrid[slot][11] = 1024;
                    break;
                }
            }
        }
    }
    
    /**
     * True once the free rows among 15 to 24 reach enemiesLeft, e.g. enemiesLeft 3 with rows 16,
     * 18 and 20 free returns true at row 20. With enemiesLeft 0 or less one free row is enough;
     * with none free it is false.
     */
    private final boolean canSpawnShots() {
        byte count = 0;
        for (byte slot = 15; slot < 25; ++slot) {
            if (this.boardGrid[slot][7] == 0 && ++count >= this.enemiesLeft) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Clears the in-use flag of all 25 rows, so every shot vanishes at once while its other
     * columns stay.
     */
    private final void clearBullets() {
        for (byte slot = 0; slot < 25; ++slot) {
            this.boardGrid[slot][7] = 0;
        }
    }
    
    /**
     * Strict comparisons: rectangles that only share an edge, e.g. x0 0 and w0 10 against x1 10,
     * do not overlap.
     */
    private final boolean rectsOverlap(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) {
        if (x0 + w0 > x1 && x1 + w1 > x0 && y0 + h0 > y1 && y1 + h1 > y0) {
            return true;
        }
        return false;
    }
    
    /**
     * Also strict, so a point on the border, such as px equal to x, counts as outside.
     */
    private final boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        if (px > x && py > y && px < x + w && py < y + h) {
            return true;
        }
        return false;
    }
    
    /**
     * Places one or two ships of sprite 57. format[difficulty] gives the most ships and how many
     * dat rows may be picked; each dat row holds frame offset, hit points, firing interval, column
     * 6 value and reward. bonusReward sums the picked rewards plus 10000 per allowed kind, e.g.
     * difficulty 2 with kinds 0 and 1 gives 20000 + 30000 + 20000 = 70000.
     */
    private final void setupFormationA() {
		byte[][] format = { { 1, 1 }, { 2, 1 }, { 2, 2 }, { 2, 3 }, { 2, 3 } };
		int[][] dat = { { 0, 250, 20, 2, 20000 }, { 0, 350, 16, 3, 30000 },
				{ 0, 450, 12, 4, 40000 } };
        // A random count from 1 to format[difficulty][0]; with this table difficulty 0 always
        // gives 1 ship.
        enemiesLeft = enemyCount = (byte)(Math.abs(random.nextInt() % format[difficulty][0]) + 1);
        int x0 = 0;
        int y0 = 0;
        bonusReward = 0;
        switch (enemyCount) {
            case 1: {
                // A lone ship gets x from offsetX + 10 plus a random amount below 176 minus its
                // width minus 20, keeping it about 10 pixels in from each side of the 176 wide
                // span.
                int range = 176 - (graphics.spriteData[57][0] + 20);
                int offset = Math.abs(random.nextInt() % range);
                enemies[0][0] = (short)(graphics.offsetX + 10 + offset);
                break;
            }
            case 2: {
                int side = Math.abs(random.nextInt() % 4);
                // Two ships sit side by side, the second one sprite width left of the first at
                // offsetX + 88.
                enemies[0][0] = (short)(graphics.offsetX + 88);
                enemies[1][0] = (short)(enemies[0][0] - graphics.spriteData[57][0]); 
                break;
            }
        }
        int kind = 0;
        for (int s = 0; s < enemyCount; ++s) {
            enemies[s][1] = (short)(120 + graphics.offsetY);
            kind = Math.abs(random.nextInt() % format[difficulty][1]);
            enemies[s][2] = 57; // fleet sprite id
            enemies[s][3] = (short)dat[kind][0];
            enemies[s][13] = enemies[s][4] = (short)dat[kind][1]; // hp total, hp
            enemies[s][12] = 0;
            enemies[s][11] = 0;
            enemies[s][5] = (short)dat[kind][2]; // shooting interval
            enemies[s][6] = (short)dat[kind][3];
            // Gun points sit 18 and 35 pixels right of the ship's x, both at y minus the sprite
            // height plus 15.
            enemies[s][8] = enemies[s][10] = (short)(enemies[s][1] - (graphics.spriteData[57][1] - 15));
            enemies[s][7] = (short)(enemies[s][0] + 18);
            enemies[s][9] = (short)(enemies[s][7] + 17);
            bonusReward += dat[kind][4];
        }
		// two ships of the same type do not fire on the same tick
		if (enemies[0][3] == enemies[1][3]) {
			// Column 3 is 0 for every ship placed above, so with two ships the test holds and the
			// second fires 5 ticks slower, e.g. 20 becomes 25.
			enemies[1][5] += 5;
		}
        bonusReward += format[difficulty][1] * 10000;
    }
    
    /**
     * Places one to three ships chosen from dat, whose rows hold sprite id, hit points, firing
     * interval, column 6 value and reward, at anchor points from bossParts. bonusReward adds 5000
     * for each allowed kind beyond the first, e.g. difficulty 3 gives 15000 on top of the ships'
     * rewards.
     */
    private final void setupFormationB() {
		byte[][] format = { { 2, 1 }, { 2, 2 }, { 3, 3 }, { 3, 4 }, { 3, 5 } };
		short[][] dat = { { 48, 100, 20, 1, 1000 }, { 51, 200, 18, 1, 2000 },
				{ 54, 300, 18, 2, 4000 }, { 54, 400, 16, 2, 6000 },
				{ 54, 500, 16, 3, 8000 } };
		// Each row of var lists three distinct bossParts rows; ships take them in order.
		byte[][] var = { { 0, 1, 5 }, { 0, 1, 2 }, { 0, 1, 3 }, { 0, 2, 3 },
				{ 1, 2, 3 }, { 2, 3, 4 } };
        enemiesLeft = enemyCount = (byte)(Math.abs(random.nextInt() % format[difficulty][0]) + 1);
        bonusReward = 0;
        int x0 = 0;
        int y0 = 0;
        int x1 = 0;
        int y1 = 0;
        switch (enemyCount) {
            case 1: {
                // A lone ship gets an x at least one stats[0] sprite width in from offsetX and a y
                // from one of bossParts rows 0 to 2.
                int range = 176 - graphics.spriteData[stats[0]][0] * 2;
                int offset = Math.abs(random.nextInt() % range);
                enemies[0][0] = (short)(graphics.offsetX + graphics.spriteData[stats[0]][0] + offset);
                int row = Math.abs(random.nextInt() % 3);
                enemies[0][1] = (short)this.bossParts[row][2];
                break;
            }
            case 2:
            case 3: {
                // Two or three ships share one random var row, so no two land on the same anchor.
                int pattern = Math.abs(random.nextInt() % var.length);
                for (int s = 0; s < enemyCount; ++s) {
                    int part = var[pattern][s];
                    enemies[s][0] = (short)this.bossParts[part][0];
                    enemies[s][1] = (short)this.bossParts[part][2];
                }
                break;
            }
            case 4: {
                for (int s = 0; s < enemyCount; ++s) {
                    enemies[s][0] = (short)this.bossParts[s][0];
                    enemies[s][1] = (short)this.bossParts[s][2];
                }
                break;
            }
        }
        for (int s = 0; s < enemyCount; ++s) {
            int kind = Math.abs(random.nextInt() % format[difficulty][1]);
            enemies[s][2] = dat[kind][0]; // fleet sprite id
            enemies[s][3] = 0; // fleet sprite index
            enemies[s][13] = enemies[s][4] = dat[kind][1]; // hp total, hp
            enemies[s][12] = 0;
			// state: 0 active, 1 sinking, 2 gone
            enemies[s][11] = 0; 
            enemies[s][5] = dat[kind][2]; // shooting interval
            enemies[s][6] = dat[kind][3];
			// two gun positions: (7, 8) and (9, 10)
            enemies[s][8] = enemies[s][10] = (short)(enemies[s][1] - 8);
            // Gun points sit at a quarter and three quarters of the width, e.g. width 40 gives x +
            // 10 and x + 30, both 8 above y.
            enemies[s][7] = (short)(enemies[s][0] + (graphics.spriteData[enemies[s][2]][0] / 2 - graphics.spriteData[enemies[s][2]][0] / 4));
            enemies[s][9] = (short)(enemies[s][0] + (graphics.spriteData[enemies[s][2]][0] / 2 + graphics.spriteData[enemies[s][2]][0] / 4));
			bonusReward += dat[kind][4];
        }
		// ships with equal shooting intervals do not fire on the same tick
        for (int s = 0; s < enemyCount; ++s) {
            for (int t = s + 1; t < enemyCount; ++t) {
                if (enemies[s][5] == enemies[t][5]) {
                    enemies[t][5] = (short)(enemies[t][5] + 5);
                }
            }
        }
        bonusReward += (format[difficulty][1] - 1) * 5000;
    }
    
    /**
     * Fills bossParts from sprite sizes: rows 0 and 2 form a left column, rows 1 and 3 a right
     * column, rows 4 and 5 a middle column at top and bottom. When the horizontal room is negative
     * the x values keep their old contents; when the vertical room is negative the method stops
     * before any y value is set.
     */
    public final void initBoss() {
        int lowerY = 253 - (graphics.spriteData[8][1] + 20);
        int rightX;
        // rightX is the right column's x within the 176 wide span; gap is the room between the
        // columns, e.g. width 40 gives rightX 121 and gap 61.
        int gap = (rightX = 176 - (graphics.spriteData[54][0] + 15)) - (15 + graphics.spriteData[54][0] + 5); // space left between the two columns
        if (gap < 0) {
            logMessage(" JOOOOOOOOOOOOOOOLLLL in X of enemy ship");
        } else {
            this.bossParts[0][0] = 855;
            // Half the room goes to each side; with gap 61 that is 30, and the right column's x
            // becomes 121 - 30 + 840 = 931.
            this.bossParts[0][1] = (short)(gap /= 2);
            this.bossParts[2][0] = 855;
            this.bossParts[2][1] = (short)gap;
            this.bossParts[1][0] = (short)(rightX - gap + 840);
            this.bossParts[1][1] = (short)gap;
            this.bossParts[3][0] = (short)(rightX - gap + 840);
            this.bossParts[3][1] = (short)gap;
        }
        // Vertical room is lowerY less the ship height plus 5, less 152, where 152 is also the top
        // middle anchor's y.
        gap = lowerY - (graphics.spriteData[54][1] + 5);
        if ((gap = gap - 152) < 0) {
            logMessage("  JOOOOOOOOOLLLL in Y of enemy ship ");
            return;
        }
        this.bossParts[0][2] = 167;
        this.bossParts[0][3] = 1;
        this.bossParts[2][2] = (short)(lowerY + 15);
        this.bossParts[2][3] = 1;
        this.bossParts[1][2] = 167;
        this.bossParts[1][3] = 1;
        this.bossParts[3][2] = (short)(lowerY + 15);
        this.bossParts[3][3] = 1;
        // The halved room sets the middle rows' spacing and moves the bottom middle anchor up from
        // lowerY by that amount.
        gap /= 2;
        this.bossParts[4][2] = 152;
        this.bossParts[4][3] = (short)gap;
        this.bossParts[5][2] = (short)(lowerY - gap);
        this.bossParts[5][3] = (short)gap;
        this.bossParts[4][0] = (short)(88 - graphics.spriteData[54][0] + 840);
        this.bossParts[4][1] = (short)graphics.spriteData[stats[0]][0];
        this.bossParts[5][0] = (short)(88 - graphics.spriteData[54][0] + 840);
        this.bossParts[5][1] = (short)graphics.spriteData[stats[0]][0];
    }
    
    /**
     * Runs for every ship whose state is not 2: draws the weapon 3 overlay, the ship and its
     * sinking, the selected ship's bar and marker, and fires its shots. A ship reaching state 2
     * while enemiesLeft is 0 or less ends the battle.
     */
    private final void drawEnemies() {
        int yOffset = this.rowOffset;
        int x0 = 0;
        int overlayOffset = yOffset - 11;
        for (int s = 0; s < enemyCount; ++s) {
            if (enemies[s][11] != 2) {
                int overlaySprite = 0;
                if (this.weapon3Active) {
                    graphics.addSprite(graphics.offsetX + 88, graphics.offsetY + 40, 68, 0, 0);
                    if (phase == 2) {
                        overlaySprite = 88;
                        overlayOffset = 0;
                    } else {
                        // Overlay sprite from the ship's id: 85 plus twice (id - 48) / 4, e.g. id
                        // 48 or 51 gives 85 and id 54 gives 87.
                        overlaySprite = 85 + (enemies[s][2] - 48) / 4 + (enemies[s][2] - 48) / 4 * 1;
                    }
					// Drawn on two ticks out of three, which makes it flicker.
					if (tick % 3 != 0) {
						graphics.addSprite(enemies[s][0], enemies[s][1] + overlayOffset, overlaySprite, 0, 0);
					}
                    // combo grows once per drawn ship per frame, so with two ships the effect
                    // lasts about 60 frames instead of 120.
                    if (++this.combo == 120) {
                        this.weapon3Active = false;
                    }
                }
                // Sprite 57 ships from setupFormationA skip the sinking handling below.
                if (enemies[s][2] == 57) {
					graphics.addSprite(enemies[s][0], enemies[s][1], enemies[s][2] + enemies[s][3], 0, 0);
                } else {
                    if (enemies[s][11] == 1) {
                        // A sinking ship drops 3 pixels per frame and turns to state 2 once the
                        // drop reaches 40, after 14 frames.
                        enemies[s][12] = (short)(enemies[s][12] + 3);
                        graphics.addClip(enemies[s][0] - 40, enemies[s][1] + (yOffset - 11) - graphics.spriteData[enemies[s][2]][1], 80, graphics.spriteData[enemies[s][2]][1], 0);
                    }
                    graphics.addSprite(enemies[s][0], enemies[s][1] + (yOffset - 11) + enemies[s][12], enemies[s][2] + enemies[s][3], 0, 0);
                    if (enemies[s][11] == 1) {
                        graphics.addClip(graphics.offsetX, graphics.offsetY, 176, 208, 0);
                        if (enemies[s][12] >= 40) {
                            enemies[s][11] = 2;
                            // Only when no ship is left is text 101 filled with bonusReward, which
                            // is also added to cash.
                            if (this.enemiesLeft <= 0) {
                                this.enemyActive = false;
                                this.battleOutcome = 1;
                                battleActive = true;
                                message = readMessages(101);
                                message = formatText(message[0], bonusReward);
                                cash += bonusReward;
                            }
                        }
                    } else {
                        graphics.addClip(enemies[s][0], enemies[s][1], graphics.spriteData[58][0], 20, 0);
                        graphics.addSprite(enemies[s][0] + graphics.spriteData[enemies[s][2]][0] / 2, enemies[s][1] + (yOffset - 11), yOffset, 0, 0);
                    }
                }
                // Only the selected, still active ship gets the bar, drawn above the sprite by its
                // height plus the bar sprite's height.
                if (s == this.cellIndex && enemies[s][11] == 0) {
                    int barY = enemies[s][1] - (graphics.spriteData[enemies[s][2]][1] + graphics.spriteData[58][1]);
                    graphics.addSprite(enemies[s][0], barY, 58, 0, 0);
                    graphics.addCommand(255, 0, 0, 0, 0);
                    // barFill scales hit points to 32 pixels; with 150 of 300 it is 16, and the
                    // next call covers the remaining 16 from x + 22. Column 13 must not be 0.
                    int barFill = enemies[s][4] * 32 / enemies[s][13];
                    graphics.addCommand(enemies[s][0] + 6 + barFill, barY + 7, 32 - barFill, 1, 5);
                    this.drawTarget(enemies[s][0] + 10, enemies[s][1] - 10);
                }
                // Active ships fire when tick is a multiple of their interval, so the interval
                // must be above 0; the formation setups spread equal intervals for this test.
                if (enemies[s][11] == 0 && tick % enemies[s][5] == 0) {
					spawnShot((byte) 1, s);
                }
            }
        }
    }
    
    /**
     * Shows sprite 33 every third tick and 34 otherwise, so the marker blinks.
     */
    private void drawTarget(int x, int y) {
        int sprite = 34;
        if (tick % 3 == 0) {
            sprite = 33;
        }
       graphics.addSprite(x, y, sprite, 0, 0);
    }
    
    /**
     * Moves cellIndex to the next ship in state 0 after it, wrapping round to lower indices; if no
     * other is active it stays put. E.g. with three ships, cellIndex 1 and ship 2 gone, it picks
     * ship 0 if active.
     */
    private final void selectNextTarget() {
        if (this.cellIndex == this.enemyCount - 1) {
            for (byte k = 0; k < this.cellIndex; ++k) {
                if (this.enemies[k][11] == 0) {
                    this.cellIndex = k;
                    break;
                }
            }
        } else {
            boolean found = false;
            int k3 = this.cellIndex + 1;
            for (; k3 < this.enemyCount; ++k3) {
                if (this.enemies[k3][11] == 0) {
                    this.cellIndex = (byte)k3;
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (byte k = 0; k < this.cellIndex; ++k) {
                    if (this.enemies[k][11] == 0) {
                        this.cellIndex = k;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Each active slot shows sprite 76 + frame / 2, so frames 0 to 5 give 76, 76, 77, 77, 78, 78,
     * and the slot frees itself after the sixth.
     */
    private final void drawExplosions() {
        for (byte k = 0; k < 10; ++k) {
            if (this.explosionSlots[k][2] != 0) {
                graphics.addSprite(this.explosionSlots[k][0], this.explosionSlots[k][1], 76 + this.explosionSlots[k][3] / 2, 0, 0);
                if (++this.explosionSlots[k][3] == 6) {
                    this.explosionSlots[k][2] = 0;
                }
            }
        }
    }
    
    /**
     * Takes the first free slot; with all ten busy the explosion is not shown.
     */
    private final void addExplosion(int x, int y) {
        byte slot = 0;
        while (slot < 10) {
            if (this.explosionSlots[slot][2] != 0) {
                ++slot;
            } else {
                this.explosionSlots[slot][2] = 1;
                this.explosionSlots[slot][3] = 0;
                this.explosionSlots[slot][0] = (short)x;
                this.explosionSlots[slot][1] = (short)y;
                break;
            }
        }
    }
    
    /**
     * Frees every slot by its in-use flag only.
     */
    private final void clearExplosions() {
        for (byte slot = 0; slot < 10; ++slot) {
            this.explosionSlots[slot][2] = 0;
        }
    }
    
    /**
     * Same scheme with sprite 79 + frame / 2 over ten frames, so 79 to 83, each shown twice.
     */
    private final void drawSmallExplosions() {
        for (byte slot = 0; slot < 15; ++slot) {
            if (this.effectSlots[slot][2] != 0) {
                graphics.addSprite(this.effectSlots[slot][0], this.effectSlots[slot][1], 79 + this.effectSlots[slot][3] / 2, 0, 0);
                if (++this.effectSlots[slot][3] == 10) {
                    this.effectSlots[slot][2] = 0;
                }
            }
        }
    }

    /**
     * Takes the first free slot and resets its counter, so reused slots start fresh. If all 15
     * slots are active, the effect is dropped without any signal.
     */
    private final void addEffect(int x, int y) {
        for (byte i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i][2] == 0) {
                effectSlots[i][2] = 1;
                effectSlots[i][3] = 0;
                effectSlots[i][0] = (short) x;
                effectSlots[i][1] = (short) y;
                return;
            }
        }
    }

    /**
     * Only the active flag is cleared; old x, y and counter values stay until addEffect overwrites
     * them.
     */
    private final void clearEffects() {
        for (byte i = 0; i < effectSlots.length; i++) {
            effectSlots[i][2] = 0;
        }
    }

    /**
     * Sends each active bullet's position to the engine; free slots are skipped even if they still
     * hold old coordinates.
     */
    private final void drawBullets() {
        for (byte i = 0; i < bullets.length; i++) {
            if (bullets[i][2] != 0) {
                graphics.addSprite(bullets[i][0], bullets[i][1], 84, 0, 0);
            }
        }
    }

    /**
     * s must be 0 or 1: s = 1 scans rows 10 to 19 and s = 0 scans rows 0 to 9. When the chosen
     * bank is full, the bullet is dropped.
     */
    private final void addBullet(int x, int y, int s) {
        for (int i = s * 10; i < (s * 10) + 10; i++) {
            if (bullets[i][2] == 0) {
                bullets[i][2] = 1;
                bullets[i][0] = (short) x;
                bullets[i][1] = (short) y;
                return;
            }
        }
    }

    private final void clearBullets2() {
        for (byte i = 0; i < bullets.length; i++) {
            bullets[i][2] = 0;
        }
    }

    /**
     * With engine offsets (0,0), the position becomes (88,158); 88 is half of the 176 span that
     * randomizePosition uses.
     */
    private final void resetPosition() {
        stats[11] = (short) (graphics.offsetX + 88);
        stats[12] = (short) ((graphics.offsetY + 208) - 50);
    }

    /** Places the character at a random horizontal position near the bottom of the view. */
    private final void randomizePosition() {
        // The frame width is taken off both edges, so the frame fits inside the 176 span. The
        // range has to be positive: a frame width of 88 or more gives a zero or negative range,
        // and a zero range makes the modulo throw.
        int range = 176 - graphics.spriteData[stats[0]][0] * 2;
        // nextInt() % range lies in -(range-1)..range-1, and abs folds it to 0..range-1. With a
        // frame width of 20, range is 136 and x falls between offsetX+20 and offsetX+155.
        int offset = Math.abs(random.nextInt() % range);
        stats[11] = (short) (graphics.offsetX + graphics.spriteData[stats[0]][0] + offset);
        stats[12] = (short) ((graphics.offsetY + 208) - 40);
        stats[10] = 0;
        stepCount = 0;
        // The step budget falls as stats[9] grows; stats[9] = 3 leaves 7 steps.
        stepsLeft = (byte) (10 - stats[9]);
        tickCount = 0;
    }

    /**
     * Resets the whole character from row n of upgradeTable, copying from the highest index down,
     * and then zeroes or resets the derived entries. Compare changeShip, which keeps current
     * values and trims them instead.
     */
    private final void loadShip(int n) {
        category = 3;
        animStep = n;
        for (int i = upgradeTable[n].length - 1; i > -1; i--) {
            stats[i] = upgradeTable[n][i];
        }
        stats[10] = 0;
        stats[13] = 0;
        stats[15] = upgradeTable[n][1];
        stats[16] = 0;
        stats[17] = 0;
        stats[18] = upgradeTable[n][10];
        // stats[13] was just zeroed, so this is stats[0].
        cursorSprite = (byte) (stats[0] + stats[13]);
        resetPosition();
    }

    /**
     * Moves the ship to row n but keeps the progress it already has. Base values are reloaded
     * from the table, and queued rewards are then replayed on top of them.
     */
    private final void changeShip(int n) {
        animStep = n;
        stats[0] = upgradeTable[n][0];
        stats[1] = upgradeTable[n][1];
        stats[8] = upgradeTable[n][8];
        stats[9] = upgradeTable[n][9];
        // Anything above the new cap is turned into currency and frees cargo space. For example,
        // stats[2] = 8 with a cap of 5 gives cash += 18000, cargoHeld -= 15 and stats[2] = 5.
        if (stats[2] > upgradeTable[n][3]) {
            cash += (stats[2] - upgradeTable[n][3]) * 6000;
            cargoHeld -= (stats[2] - upgradeTable[n][3]) * 5;
            stats[2] = upgradeTable[n][3];
        }
        stats[3] = upgradeTable[n][3];
        stats[13] = 0;
        stats[15] = upgradeTable[n][1];
        stats[7] = upgradeTable[n][7];
        stats[17] = 0;
        cursorSprite = (byte) (stats[0] + stats[13]);
        // upgradeValue and stats[15] are reset from the table before applyRewards, so replaying
        // the queue rebuilds the bonuses instead of stacking them twice.
        cargoCapacity = stats[7];
        applyRewards();
        // Case 15 in applyRewards grows only stats[15], so this line copies the final value into
        // stats[1].
        stats[1] = stats[15];
        stats[18] = upgradeTable[n][10];
    }

    /**
     * Replays every queued reward in the order it was granted. Each percentage applies to the
     * already raised value and uses integer division: stats[15] = 150 after items 0 then 1 becomes
     * 165, then 198. Codes without a case change nothing.
     */
    private void applyRewards() {
        for (byte i = 0; i < cargoCount; i++) {
            byte item = actionQueue[i];
            switch (item) {
                case 0:
                    stats[15] += (stats[15] * 10) / 100;
                    stats[1] = stats[15];
                    break;
                case 1:
                    stats[15] += (stats[15] * 20) / 100;
                    stats[1] = stats[15];
                    break;
                case 3:
                    cargoCapacity += (cargoCapacity * 20) / 100;
                    break;
                case 7:
                    // Unlike the other cases, this uses the row for level rather than the row
                    // changeShip loaded.
                    stats[1] = upgradeTable[level][1];
                    cargoCapacity += (cargoCapacity * 20) / 100;
                    break;
                case 13:
                    cargoCapacity += (cargoCapacity * 20) / 100;
                    break;
                case 15:
                    stats[15] += (stats[15] * 20) / 100;
                    break;
                default:
                    break;
            }
        }
    }

    /** Angle in degrees from the source point to the target point, looked up in the sine table. */
    private final int angleBetween(int targetX, int targetY, int sourceX, int sourceY) {
        // The angle is found by scanning the first 91 sine entries for a match to the vertical
        // part of the distance, rather than by computing an arctangent.
        int dx = targetX - sourceX;
        int dy = targetY - sourceY;
        int tempDistance = isqrt((long) ((dx * dx) + (dy * dy)));
        int tempAngle = 0;
        int tempDy = 0;
        tempDy = targetY - sourceY;
        if (tempDy < 0) {
            tempDy *= -1;
        }
        // Takes the first i where |dy| lies within ±1 of distance·sin(i) in table units. If no
        // entry matches, the angle stays 0. With dy = 0, i = 0 always matches.
        for (int i = 0; i < 91; i++) {
            if (Math.abs(tempDy) >= (tempDistance * sinTable[i]) / 10000 - 1
                    && Math.abs(tempDy) <= (tempDistance * sinTable[i]) / 10000 + 1) {
                tempAngle = i;
                break;
            }
        }
        // Folds the 0-90 result into 0-360 by quadrant. With the target left of or level with the
        // source and y not smaller, the angle is kept; above gives 360 - a; to the right, 180 - a
        // below or 180 + a above.
        if (targetX <= sourceX) {
            if (targetY >= sourceY) {
                return tempAngle;
            }
            return 360 - tempAngle;
        } else if (targetY >= sourceY) {
            return 180 - tempAngle;
        } else {
            return 180 + tempAngle;
        }
    }

    /**
     * Each range of angles is folded back into 0-90 so only the first 91 table entries are read,
     * and the product is divided by 10000 to remove the table's scale. Angle 120 gives
     * -(distance·sinTable[30])/10000. Angles above 360 give 0.
     */
    public final int offsetX(int distance, int angle) {
        int tx = 0;
        if (angle <= 90) {
            tx = (distance * sinTable[90 - angle]) / 10000;
            return tx;
        } else if (angle > 90 && angle <= 180) {
            tx = -(distance * sinTable[angle - 90]) / 10000;
            return tx;
        } else if (angle > 180 && angle <= 270) {
            tx = -(distance * sinTable[270 - angle]) / 10000;
            return tx;
        } else if (angle > 270 && angle <= 360) {
            tx = (distance * sinTable[angle - 270]) / 10000;
            return tx;
        } else {
            return 0;
        }
    }

    /**
     * Negative for angles 0-180 and positive for 181-360. offsetX uses the same table folding, so
     * the two together turn a distance and an angle into a screen displacement.
     */
    public final int offsetY(int distance, int angle) {
        int ty = 0;
        if (angle <= 90) {
            ty = -(distance * sinTable[angle]) / 10000;
            return ty;
        } else if (angle > 90 && angle <= 180) {
            ty = -(distance * sinTable[180 - angle]) / 10000;
            return ty;
        } else if (angle > 180 && angle <= 270) {
            ty = (distance * sinTable[angle - 180]) / 10000;
            return ty;
        } else if (angle > 270 && angle <= 360) {
            ty = (distance * sinTable[360 - angle]) / 10000;
            return ty;
        } else {
            return 0;
        }
    }

    /**
     * Each call moves the calendar on one week. When the day passes the month length, the extra
     * days carry over, both balances compound once, and the month advances. For example, day 27 in
     * a 31-day month becomes day 3 of the next. February always has 28 days.
     */
    private final void advanceDay() {
        day = (byte) (day + 7);
        if (day > daysInMonth[month]) {
            day = (byte) (day - daysInMonth[month]);
            accrueInterest();
            month = (byte) (month + 1);
            // After the twelfth month, the month index wraps to 0 and the year increases.
            if (month == daysInMonth.length) {
                month = (byte) 0;
                year = (short) (year + 1);
            }
        }
    }

    /**
     * Percentage growth with integer division, so small balances may not grow: 49 at 2% adds 0,
     * while 1000 adds 20. Reward 6 sets interestRate to 0, which stops loan growth entirely.
     */
    private void accrueInterest() {
        if (savings > 0) {
            savings += (savings * savingsRate) / 100;
        }
        if (loan > 0 && interestRate > 0) {
            loan += (loan * interestRate) / 100;
        }
    }

    private void loadTask(boolean advance) {
        // The reward must be granted before resetTaskVariables runs, because it reads bonusLevel,
        // taskRewardAmount and rankingLevel from the task that just finished.
        if (advance) {
            alertLevel = (byte) (alertLevel + 1);
            grantTaskReward();
        }
        byte taskFile = tileIndexes[level][alertLevel];
        resetTaskVariables();
        resetSubTaskVariables();
        logMessage(new StringBuffer().append("*********** LOADING TASK NO ")
                .append(alertLevel).append(" ")
                .append("*********** Task File No = ").append(taskFile)
                .toString());
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("T").append(taskFile).toString()));
            // Header layout: a count byte, then that many int offsets that loadSubTask passes to
            // skipBytes; next an intro index byte, where 10 is kept as is and anything else is
            // mapped through allowedIndexes, a byte and a UTF string.
            cameraX = (byte) in.readByte();
            rankScores = new int[cameraX];
            for (int i = 0; i < cameraX; i++) {
                rankScores[i] = in.readInt();
            }
            byte subTaskIntro = in.readByte();
            if (subTaskIntro == 10) {
                baseRow = (byte) 10;
            } else {
                baseRow = allowedIndexes[level][subTaskIntro];
            }
            baseCol = (byte) in.readByte();
            lastMessage = in.readUTF();
            dialogLines = parseText(lastMessage);
            // A zero kind byte is followed by an int money reward. Any other value is followed by
            // an item code byte and a UTF string. grantTaskReward later reads these fields.
            bonusLevel = (byte) in.readByte();
            if (bonusLevel == 0) {
                taskRewardAmount = in.readInt();
            } else {
                rankingLevel = (byte) in.readByte();
                lastMessage = in.readUTF();
                itemLines = parseText(lastMessage);
            }
            lastMessage = in.readUTF();
            headerLines = parseText(lastMessage);
            lastMessage = in.readUTF();
            enemyNames = parseText(lastMessage);
            instructions = readMessages(105);
            subState = 1;
            activeMode = (byte) 7;
            // 17 is the marker set by reward 17, and it is the only value kept across a task load.
            if (inputY != 17) {
                inputY = (byte) 50;
            }
            lastMessage = null;
            in.close();
            System.gc();
        } catch (Exception exc) {
            logMessage(new StringBuffer()
                    .append("Exception in loadTask\t").append("Exc ").append(exc)
                    .toString());
        }
        System.gc();
        System.out.println(new StringBuffer()
                .append("  After ").append("LOAD ").append("TASK    !! ")
                .append(Runtime.getRuntime().freeMemory() / 1024)
                .toString());
    }

    /**
     * loadTask must run first, because the offsets in rankScores come from its header, and
     * cargoMax must be below the count read there. The file is reopened and read from the start
     * each time.
     */
    private void loadSubTask() {
        resetSubTaskVariables();
        byte taskFile = tileIndexes[level][alertLevel];
        // The value from animFrames is skipped only when both the task file is 10 and the
        // reward-17 marker 17 is set.
        if (taskFile != 10 || inputY != 17) {
            inputY = animFrames[taskFile][cargoMax];
        }
        logMessage(new StringBuffer().append("*********** LOADING SUBTASK NO ")
                .append(cargoMax).append(" ***********").toString());
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("T").append(taskFile).toString()));
            // The offsets count from the start of the file, so the skip goes straight to this
            // subtask's record.
            in.skipBytes(rankScores[cargoMax]);
            lastMessage = in.readUTF();
            instructions = parseText(lastMessage);
            activeMode = (byte) in.readByte();
            byte subTaskIntro = (byte) in.readByte();
            if (subTaskIntro == 10) {
                blockedIndex = (byte) 10;
            } else {
                blockedIndex = allowedIndexes[level][subTaskIntro];
            }
            idleTime = (byte) in.readByte();
            // The mode byte chooses what follows the common fields. Mode 0 has three UTF strings,
            // 1 has two bytes, 2 has an int, 3 and 4 have optional groups of three strings each
            // behind a flag byte, and 5 has one byte; other modes have nothing more.
            switch (activeMode) {
                case 0:
                    lastMessage = in.readUTF();
                    choiceButtons = parseText(lastMessage);
                    lastMessage = in.readUTF();
                    helpLines = parseText(lastMessage);
                    lastMessage = in.readUTF();
                    helpButtons = parseText(lastMessage);
                    break;
                case 1:
                    bgIndexA = (byte) in.readByte();
                    bgIndexB = (byte) in.readByte();
                    break;
                case 2:
                    countB = in.readInt();
                    break;
                case 3:
                    altLevel = (byte) in.readByte();
                    if (altLevel == 10) {
                        altLevel = (byte) 10;
                    } else {
                        altLevel = allowedIndexes[level][altLevel];
                    }
                    // This byte is read and discarded so the following fields stay aligned.
                    in.readByte();
                    altSubtype = (byte) in.readByte();
                    if (altSubtype == (byte) 1) {
                        lastMessage = in.readUTF();
                        itemTitles = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        fleeLabelsA = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        fleeLabelsB = parseText(lastMessage);
                    }
                    crew = (byte) in.readByte();
                    if (crew == 1) {
                        lastMessage = in.readUTF();
                        lostLabelsB = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        fleeLabelsC = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        fleeLabelsD = parseText(lastMessage);
                    }
                    break;
                case 4:
                    flagMode = (byte) in.readByte();
                    if (flagMode == (byte) 1) {
                        lastMessage = in.readUTF();
                        creditNames = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        creditRoles = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        creditLinks = parseText(lastMessage);
                    }
                    defaultAction = (byte) in.readByte();
                    if (defaultAction == (byte) 1) {
                        lastMessage = in.readUTF();
                        questTitles = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        questBodies = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        questRewards = parseText(lastMessage);
                    }
                    break;
                case 5:
                    soundIndex = (byte) in.readByte();
                    break;
                default:
                    break;
            }
            // This runs only after a successful read. If an exception occurs, cargoMax stays the
            // same and the next call rereads the same subtask.
            cargoMax = (byte) (cargoMax + 1);
            lastMessage = null;
            in.close();
            System.gc();
        } catch (Exception exc) {
            logMessage(new StringBuffer()
                    .append("Exception in loadSubTask\t").append(exc)
                    .toString());
        }
        System.gc();
        System.out.println(new StringBuffer()
                .append("  After ").append("LOAD SUB ").append("TASK    !! ")
                .append(Runtime.getRuntime().freeMemory() / 1024)
                .toString());
    }

    /**
     * Clearing bonusLevel and taskRewardAmount means a task that fails to load grants 0 money when
     * it is finished. 50 matches no case in grantTaskReward.
     */
    private void resetTaskVariables() {
        logMessage("Reseting Task Related Variables");
        cargoMax = (byte) 0;
        cameraX = (byte) 0;
        baseRow = (byte) 11;
        baseCol = (byte) 11;
        dialogLines = null;
        bonusLevel = (byte) 0;
        taskRewardAmount = 0;
        rankingLevel = (byte) 50;
        itemLines = null;
        headerLines = null;
        enemyNames = null;
        rankScores = null;
        lastMessage = null;
    }

    /**
     * activeMode 7 matches none of the cases in loadSubTask's mode switch.
     */
    private void resetSubTaskVariables() {
        logMessage("Reseting SubTask Related Variables");
        instructions = null;
        activeMode = (byte) 7;
        blockedIndex = (byte) 11;
        idleTime = (byte) 11;
        choiceButtons = null;
        helpLines = null;
        helpButtons = null;
        bgIndexA = (byte) 10;
        bgIndexB = (byte) 0;
        countB = 0;
        altLevel = (byte) 11;
        altSubtype = (byte) 0;
        itemTitles = null;
        fleeLabelsA = null;
        fleeLabelsB = null;
        crew = (byte) 0;
        lostLabelsB = null;
        fleeLabelsC = null;
        fleeLabelsD = null;
        flagMode = (byte) 0;
        creditNames = null;
        creditRoles = null;
        creditLinks = null;
        defaultAction = (byte) 0;
        questTitles = null;
        questBodies = null;
        questRewards = null;
        soundIndex = (byte) 0;
    }

    /**
     * Kind 0 pays money. Kind 1 queues the item code, so applyRewards can replay it, and applies
     * its immediate effect. Other kinds grant nothing. Codes 8-12 and 16 are only queued here.
     */
    private void grantTaskReward() {
        if (bonusLevel == (byte) 0) {
            logMessage(new StringBuffer()
                    .append("taskRewardAmount = ").append(taskRewardAmount)
                    .toString());
            cash += taskRewardAmount;
            // Finishing task 1 on level 0 also queues item 12 along with the money.
            if (alertLevel == 1 && level == 0) {
                actionQueue[cargoCount++] = (byte) 12;
                return;
            }
            return;
        }
        if (bonusLevel == (byte) 1) {
            logMessage(new StringBuffer()
                    .append("taskRewardItem = ").append(rankingLevel)
                    .toString());
            // Item 17 is never queued, so applyRewards never replays it; its effect lasts only
            // through cellCount and extraSlots.
            if (rankingLevel != 17) {
                actionQueue[cargoCount++] = rankingLevel;
            }
            switch (rankingLevel) {
                case 5:
                    // Repeated halving: 10 becomes 5, then 2, then 1, then 0.
                    interestRate = (byte) (interestRate / 2);
                    return;
                case 6:
                    interestRate = (byte) 0;
                    return;
                case 7:
                    stats[1] = stats[15];
                    cargoCapacity += (cargoCapacity * 20) / 100;
                    stats[13] = (short) 0;
                    cursorSprite = (byte) (stats[0] + stats[13]);
                    return;
                case 8:
                    return;
                case 9:
                    return;
                case 10:
                    return;
                case 11:
                    return;
                case 12:
                    return;
                case 13:
                    cargoCapacity += (cargoCapacity * 20) / 100;
                    return;
                case 14:
                    // Grows by half with integer division: 2 becomes 3, then 4, then 6.
                    savingsRate = (byte) (savingsRate + (savingsRate / 2));
                    return;
                case 15:
                    stats[15] += (stats[15] * 20) / 100;
                    return;
                case 16:
                    return;
                case 17:
                    // Setting inputY to 17 marks the reward for the task loaders. The seventh cell
                    // adds one extra slot; every other increase adds two.
                    cellCount = (byte) (cellCount + 1);
                    inputY = 17;
                    if (cellCount == 7) {
                        cursorMax = (byte) (cursorMax + 1);
                        return;
                    }
                    cursorMax = (byte) (cursorMax + 2);
                    return;
                default:
                    return;
            }
        }
    }

    /** Splits text into lines at most 146 pixels wide; '~' forces a line break. */
    private String[] wrapText(String message) {
        // lineWidth is the width of finished words on the current line, wordWidth the width since
        // the last space, wordEnd the characters since the line began, and cursor the characters
        // since the last space.
        int lineWidth = 0;
        int wordWidth = 0;
        int wordEnd = 0;
        int cursor = 0;
        int sentenceStart = 0;
        char character = ' ';
        for (int i = 0; i < message.length(); i++) {
            character = message.charAt(i);
            // Widths are indexed from the space character, so only characters from code 32 upward
            // are valid.
            wordWidth += charWidths[character - 32];
            wordEnd++;
            cursor++;
            if (character == '~') {
                // A '~' ends the line at once, before the '~', and the next line starts after it.
                logLines[sentenceStart] = message.substring((i - wordEnd) + 1, i);
                sentenceStart++;
                lineWidth = 0;
                wordWidth = 0;
                wordEnd = 0;
                cursor = 0;
            } else if (lineWidth + wordWidth > 146) {
                // The line ends before the last space and the word is scanned again on the next
                // line; a word with no space before it on the line is cut before this character.
                boolean longWord = cursor == wordEnd;
                String currentString = message.substring((i - wordEnd) + 1, longWord ? i : i - cursor);
                logLines[sentenceStart] = currentString;
                sentenceStart++;
                i -= longWord ? 1 : cursor;
                lineWidth = 0;
                wordWidth = 0;
                wordEnd = 0;
                cursor = 0;
            } else if (character == ' ' && i != message.length() - 1) {
                lineWidth += wordWidth;
                wordWidth = 0;
                cursor = 0;
            } else {
                // The last character flushes the final line; text ending in '~' has ended it
                // already.
                if (i == message.length() - 1) {
                    logLines[sentenceStart] = message.substring((i - wordEnd) + 1, i + 1);
                    sentenceStart++;
                }
            }
        }
        // Copies from the shared buffer so the next call can reuse logLines without changing this
        // result.
        String[] sentence = new String[sentenceStart];
        for (int j = 0; j < sentenceStart; j++) {
            sentence[j] = logLines[j];
        }
        return sentence;
    }

    /** Replaces "{n" and "%" placeholders with item names, then wraps the text. */
    private String[] parseText(String t) {
        byte itemIndex;
        messageBuffer = new StringBuffer(t);
        // "{" plus a digit plus one more character, three characters in all, becomes the label for
        // allowedIndexes[level][digit]. For example, "{2}" on level 0 picks entry 6. "%" and the
        // character after it become the label for the cellCount-th entry of the level's row.
        for (int i = 0; i < messageBuffer.length(); i++) {
            int charIndex = 0;
            if (messageBuffer.charAt(i) == '{') {
                charIndex = messageBuffer.charAt(i + 1) - 48;
                messageBuffer.delete(i, i + 3);
                itemIndex = allowedIndexes[level][charIndex];
                messageBuffer.insert(i, labelTable[13][itemIndex][0]);
            } else if (messageBuffer.charAt(i) == '%') {
                itemIndex = allowedIndexes[level][cellCount - 1];
                messageBuffer.delete(i, i + 2);
                messageBuffer.insert(i, labelTable[13][itemIndex][0]);
            }
        }
        String finalMessage = messageBuffer.toString();
        messageBuffer = null;
        return wrapText(finalMessage);
    }

    /**
     * Like parseText, but each "%" and the character after it are replaced by formatCount2(n)
     * instead of a label.
     */
    private String[] formatText(String s, int n) {
        messageBuffer = new StringBuffer(s);
        for (int i = 0; i < messageBuffer.length(); i++) {
            if (messageBuffer.charAt(i) == '%') {
                messageBuffer.delete(i, i + 2);
                messageBuffer.insert(i, formatCount2(n));
            }
        }
        String finalMessage = messageBuffer.toString();
        messageBuffer = null;
        return wrapText(finalMessage);
    }
    
    /**
     * Draws a w by h box at (x, y) offset by the engine's offset. When b is true it also applies
     * at most one key action to n and returns the new value, with l as the maximum digit count. A
     * digit key inserts that digit at hintLength in the decimal text of n and moves the cursor
     * right: n = 42 with hintLength 1 and key '7' gives "472", so n = 472 and hintLength = 2. When
     * b is false, n is returned unchanged.
     */
    private int editNumber(int x, int y, int w, int h, int l, boolean b, int n)
    {
        boolean left = input.keyStates[2];
        boolean right = input.keyStates[5];
        
        if (!b)
        {
            // Edit Disabled
            graphics.addCommand(255, 255, 255, 255, 0);
            graphics.addCommand(graphics.offsetX + x, graphics.offsetY + y, w, h, 5);
        }
        else
        {
            // Edit Enabled
            graphics.addCommand(255, 255, 255, 0, 0);
            graphics.addCommand(graphics.offsetX + x, graphics.offsetY + y, w, h, 5);
            if (debugLog.length() > 0)
                debugLog.delete(0, debugLog.length());
            // key codes 48..57 are the digits '0'..'9'
            if (GameCanvas.lastKey >= 48 && GameCanvas.lastKey <= 57)
            {
                // A zero value starts with an empty buffer, so the first digit typed replaces it
                // instead of following a 0.
                if (n != 0)
                {                   
                    debugLog.append("" + n);
                }
                // With l digits already present the key press is ignored, but it is still consumed
                // below.
                if (debugLog.length() < l)
                {
                    debugLog.insert(hintLength, (GameCanvas.lastKey - 48));
                    hintLength++;
                }
                // Puts lastKey outside both the digit range and 35, so one press is handled only
                // once and not again on the next frame.
                GameCanvas.lastKey = -100;
                n = Integer.parseInt(debugLog.toString());
                
                // Typing '0' into an empty field parses to 0, and the cursor goes back to the
                // start.
                if(n == 0)
                hintLength = 0;
                
            }
            // key code 35 is '#', which deletes the digit before the cursor
            else if (GameCanvas.lastKey == 35 && n > 0)
            {
                GameCanvas.lastKey = -100;
                
                // Rebuilds the text of n and removes the digit just left of the cursor: n = 472
                // with hintLength 2 drops the '7' at index 1, giving "42" with hintLength 1.
                debugLog.append("" + n);
                
                if (hintLength > 0)
                {
                    hintLength--;
                    debugLog.deleteCharAt(hintLength);
                }
                GameCanvas.lastKey = -100;
                
                // Deleting the only digit of a one-digit number leaves an empty buffer, which
                // Integer.parseInt would reject, so n is set to 0 directly. With the cursor
                // already at 0 nothing is deleted and n stays as it is.
                if(debugLog.length() == 0)
                {
                    n = 0;
                }
                else
                {
                    n = Integer.parseInt(debugLog.toString());
                }
               
            }
            else if (left && hintLength > 0)
            {
                // Move hint to left
                hintLength--;
                // Clearing all key states stops a held key from moving the cursor again on the
                // next frame, so each press moves it exactly one place.
                this.clearKeyStates();
            }
            else if (right && hintLength < ("" + n).length() && n > 0)
            {
                // Move hint to right
                hintLength++;
                // The cursor can move right only up to the digit count of n, so it sits at most
                // just after the last digit.
                this.clearKeyStates();
            }
        }
        
        // 0 is never drawn, so an empty field shows only the cursor. The cursor is visible on 5 of
        // every 8 ticks. Its x starts at the text's center, moves back half the text width and
        // then forward hintLength characters, using charWidths[16] (the '0' entry, since
        // charWidths is indexed by code minus 0x20) for every digit.
        if (n > 0)
        {
            // Draw Number
            drawText("" + n, graphics.offsetX + x + (w >> 1), graphics.offsetY + y + (h >> 2), 0, 17, 0);
        }
        
        // Blinking cursor
        if (b && (tick % 8) < 5)
            drawText("_", graphics.offsetX + x + (w >> 1) + hintLength * charWidths[16] - ("" + n).length() * charWidths[16] / 2 - 2, graphics.offsetY + y + (h >> 2), 0, 20, 0);
        return n;
    }
    
    /**
     * Adds an entry to the front of the journal and saves the whole journal after every call. Once
     * 30 entries are stored, the oldest entry is removed first and the count stays at 30.
     */
    private void addJournalEntry(String string)
    {
        if (journalCount >= 30)
        {
            journalCount = 30;
            // Drop the oldest entry from the end of the buffer
            for (int i = journalText.length() - 2; i > 0; i--)
            {
                if (journalText.charAt(i) == '~')
                {
                    journalText.delete(i, journalText.length() - 1);
                    break;
                }
            }
            
            journalText.insert(0, string + " ~");
        }
        else
        {
            journalCount++;
            journalText.insert(0, string + " ~");
        }
        saveJournal();
    }
    
    /**
     * Reads record 1 of "TW2", which holds the entry count as a byte followed by the text in
     * modified UTF-8, the format saveJournal writes. Any failure is ignored, leaving the journal
     * in memory as it was.
     */
    private void loadJournal()
    {
        RecordStore rs = null;
        try
        {
            // Passing true creates the store when it is absent, so a first run finds no records
            // and returns without reading.
            rs = RecordStore.openRecordStore("TW2", true);
            if (rs.getNumRecords() == 0)
            {
                rs.closeRecordStore();
                return;
            }
            byte[] bArray = rs.getRecord(1);        // returns the "1st and the only" record
            if (bArray == null)
            {
                rs.closeRecordStore();
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(bArray);
            DataInputStream dataIS = new DataInputStream(bais);
            
            journalCount = dataIS.readByte();
            journalText = new StringBuffer(dataIS.readUTF());
            
            dataIS.close();
            bais.close();
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // The store is closed here too, unless it never opened or is closed already.
            try { rs.closeRecordStore(); } catch (Exception notOpen) { }
        }
    }

    /**
     * Writes journalCount and journalText into a single record of "TW2". writeUTF rejects text longer
     * than 65535 encoded bytes, and that exception is caught here, so nothing is saved in that
     * case.
     */
    private void saveJournal()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("TW2", true);
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(journalCount);
            dos.writeUTF(journalText.toString());
            
            byte[] b = baos.toByteArray();
            dos.close();
            baos.close();
            
            // In a new store the first added record gets ID 1, and later saves overwrite it, so
            // the store never holds more than one record.
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(b, 0, b.length);
            }
            else
            {
                rs.setRecord(1, b, 0, b.length);
            }
            
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Deletes the whole "TW2" store. If the delete throws, for example because no store exists,
     * the journal in memory is not reset, because the reset lines are skipped.
     */
    private void clearJournal()
    {
        try
        {
            RecordStore.deleteRecordStore("TW2");
            journalText = new StringBuffer(1000);
            journalCount = 0;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Restores the game from record 1 of "TRADEWINDS2", reading fields in the exact order saveGame
     * writes them. Adding or reordering a field in one method without the other shifts every value
     * read after it. If an exception occurs partway through, fields read before it keep their new
     * values, the exception is only logged, and the store is closed.
     */
    private void loadGame()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("TRADEWINDS2", true);
            if (rs.getNumRecords() == 0)
            {
                rs.closeRecordStore();
                return;
            }
            byte[] bArray = rs.getRecord(1);        // returns the "1st and the only" record
            if (bArray == null)
            {
                rs.closeRecordStore();
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(bArray);
            DataInputStream dataIS = new DataInputStream(bais);
           

            // READ IN DATA
            introDone = dataIS.readBoolean();
            // frameCounter was saved as one byte, so it is sign-extended here: a saved 200 is read
            // back as -56.
            active = dataIS.readBoolean();
            frameCounter = dataIS.readByte();
            
            gameType = dataIS.readByte();
            level = dataIS.readByte();
            currentLevel = dataIS.readByte();
            cellCount = dataIS.readByte();
            
            month = dataIS.readByte();
            day = dataIS.readByte();
            year = dataIS.readShort();
            
            cash = dataIS.readInt();
            savings = dataIS.readInt();
            loan = dataIS.readInt();
            
            savingsRate = dataIS.readByte();
            interestRate = dataIS.readByte();
            
            alertLevel = dataIS.readByte();
            cargoMax = dataIS.readByte();
            cargoCount = dataIS.readByte();
            
            // All 17 slots are always assigned. Slots past cargoCount are padded with 50 instead
            // of keeping values from earlier play.
            for (int i = 0; i < 17; i++)
            {
                if (i < cargoCount)
                {
                    actionQueue[i] = dataIS.readByte();
                }
                else
                {
                    actionQueue[i] = 50;
                }
            }
            inputY = dataIS.readByte();
            cursorMax = dataIS.readByte();
            for (int i = 0; i < cursorMax; i++)
            {
                goodPrices[i] = dataIS.readShort();
                ownedAmounts[i] = dataIS.readShort();
                avgCost[i] = dataIS.readShort();
            }
            seizedItem = dataIS.readByte();
            cargoHeld = dataIS.readShort();
            cargoCapacity = dataIS.readShort();
            animStep = dataIS.readShort();
            // loadShip runs as soon as animStep is known, before the remaining fields are
            // read.
            loadShip(animStep);
            category = dataIS.readInt();
            fee = dataIS.readInt();
            stats[1] = dataIS.readShort();
            stats[15] = dataIS.readShort();
            stats[13] = dataIS.readShort();
            stats[2] = dataIS.readShort();
            stats[6] = dataIS.readShort();
            stats[5] = dataIS.readShort();
            stats[4] = dataIS.readShort();
            
            dataIS.close();
            bais.close();
            rs.closeRecordStore();

            // The journal is stored separately in "TW2" and is loaded only after the game record
            // has been read without error.
            this.loadJournal();
            this.logMessage("rmsRead completed!!!");
        }
        catch (Exception e)
        {
            this.logMessage("Exception in rmsRead\t" + e);
            // The store is closed here too, unless it never opened or is closed already.
            try { rs.closeRecordStore(); } catch (Exception notOpen) { }
        }

    }

    /**
     * Writes every persisted field into a single record of "TRADEWINDS2". Each section that can
     * vary in length is written after its count, so loadGame knows how much to read.
     */
    private void saveGame()
    {
      
        try
        {
            RecordStore rs = RecordStore.openRecordStore("TRADEWINDS2", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
           
            // WRITE ALL DATA NOW
            dos.writeBoolean(introDone);
            dos.writeBoolean(active);
            // writeByte keeps only the low 8 bits of this int, so values outside -128..127 do not
            // come back unchanged.
            dos.writeByte(frameCounter);
           
            dos.writeByte(gameType);
            dos.writeByte(level);
            dos.writeByte(currentLevel);
            dos.writeByte(cellCount);
            dos.writeByte(month);
            dos.writeByte(day);
            dos.writeShort(year);
            dos.writeInt(cash);
            
            dos.writeInt(savings);
            dos.writeInt(loan);
            
            dos.writeByte(savingsRate);
            dos.writeByte(interestRate);
            
            dos.writeByte(alertLevel);
            dos.writeByte(cargoMax);
            dos.writeByte(cargoCount);
            for (int i = 0; i < cargoCount; i++)
            {
                dos.writeByte(actionQueue[i]);
            }
            dos.writeByte(inputY);
            dos.writeByte(cursorMax);
            
            for (int i = 0; i < cursorMax; i++)
            {
                dos.writeShort(goodPrices[i]);
                dos.writeShort(ownedAmounts[i]);
                dos.writeShort(avgCost[i]);
            }
            dos.writeByte(seizedItem);
            dos.writeShort(cargoHeld);
            dos.writeShort(cargoCapacity);
            dos.writeShort(animStep);
            dos.writeInt(category);
            dos.writeInt(fee);
            dos.writeShort(stats[1]);
            dos.writeShort(stats[15]);
            dos.writeShort(stats[13]);
            dos.writeShort(stats[2]);
            dos.writeShort(stats[6]);
            dos.writeShort(stats[5]);
            dos.writeShort(stats[4]);
            

		    byte[] b = baos.toByteArray();
            dos.close();
            baos.close();
          
            // A fresh store gets record ID 1 from addRecord. Every later save overwrites that same
            // record.
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(b, 0, b.length);
            }
            else
            {
            		rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
            this.logMessage("rmsWrite completed!!!");
        }
        
        catch (Exception e)
        {
           	this.logMessage("Exception in rmsWrite\t" + e);
        }
    }
    
    
        
    /**
     * Draws text one glyph at a time through engine.addGlyph, moving x forward by charWidths[code
     * - 0x20]. Codes outside 0x20..0x87 are drawn as '$'. A backslash starts an escape sequence,
     * and the next character selects a mark or a vertical shift.
     */
    public final void drawText(String text, int x, int y, int color, int anchormode, int layer)
    {
        int xPos = 0;
        int cindex = 0;

        char ch = 0;
        int p = 0;
        // While frameCount is 32 to 35, a leading '~' is removed. In any other frame it is drawn
        // like any other character.
        if( (frameCount == 32 || frameCount == 33 || frameCount == 34 || frameCount == 35) && text.startsWith("~") )
        {
            text = text.substring(1);
        }

        switch(anchormode)
        {
           case TA_BOTTOMCENTER:
               xPos = x;
               y -= 12;
               break;

           case TA_BOTTOM:
               // Measures the text width. A backslash followed by a letter from a to j adds no
               // width, because that mark is drawn over the next character, which is measured on
               // the next pass. Other escaped characters count their own width.
               for (int i = 0; i < text.length(); i++)
              {
                 ch = text.charAt(i);
                 if (ch == 0x5c)   // '\\'
                 {
                    ch = text.charAt(++i);    // Get next character as well
                     if (ch >= 0x61 && ch <= 0x6a)
                      {
                         // In range a to j
                         continue;
                      }
                   }
                  if (ch < 0x20 || ch > 0x87)
                   {
                  ch = 0x24;
                      // default to the $ char
                  }
               p += charWidths[ch - 0x20];
                }
                xPos = x - p;
                y -= 12;
                break;
             case TA_HCENTER:
               for (int i = 0; i < text.length(); i++)
             {
                ch = text.charAt(i);
               if (ch == 0x5c)   // '\\'
                {
                  ch = text.charAt(++i);    // Get next character as well
                    if (ch >= 0x61 && ch <= 0x6a)
                  {
                      // In range a to j
                    continue;
                     }
                   }
                 if (ch < 0x20 || ch > 0x87)
                  {
                     ch = 0x24;
                   }
                p += charWidths[ch - 0x20];
               }
               // Example: two characters each 6 wide give p = 12, so drawing starts at x - 6.
               xPos = x - (p / 2);
               break;
               
          default:
             xPos = x;
          break;
        }
        for (int i = 0; i < text.length(); i++)
        {
            ch = text.charAt(i);
            if (ch < 0x20 || ch > 0x87)
            {
               ch = 0x24;
                // default to the $ char
           }


          // Every character starts at the baseline y. An escape sequence shifts only the glyph it
          // applies to.
          cindex = y;
            if (ch == 0x5c)     // '\\'
          {
                ch = text.charAt(++i);

                // skip to next char
                if(ch < 0x20 || ch > 0x87)
                {
                    ch = 0x24;
                    // default to the $ char
               }
                char savindex = ch;
                // After a backslash, 'k' or 'l' lowers the glyph by 2, 'j' lowers the mark by 5,
                // and any code up to 'i' raises the mark by 10.
                if (ch <= 0x6c)   // 'l'
               {
                  if (ch > 0x6a)
                  {
                      // 'k' or 'l'
                     cindex += 2;        // move down 2 pixels
                   }
                   else if (ch > 0x69)
                   {
                      // 'j'
                       cindex += 5;        // move down 5 pixels
                   }
                    else
                  {
                      cindex -= 10;        // move up 10 pixels
                   }
               }
                // Codes below 'k' are marks drawn over the following character, which is then
                // drawn normally. 'k' and 'l' skip this step and are drawn as their own glyph at
                // the shifted y.
                if( ch < 0x6b )
                {
                   // draw the mark over the following character
                   ch = text.charAt(++i);
                   if (ch >= 0x61 && ch <= 0x7A)
                   {
                      // Some lowercase letters, chosen by this bitmask, push the mark 2 pixels
                      // lower.
                      if (((1 << (ch - 0x61)) & 0x3F7F055) != 0)
                      {
                         cindex += 2;
                      }
                   }
                   if (ch < 0x20 || ch > 0x87)
                   {
                      ch = 0x24;
                      // default to the $ char
                   }
                   // The mark, glyph savindex + 26, is centered over the next character: a next
                   // width of 6 and a mark width of 4 give xPos + 3 - 2 = xPos + 1.
                   graphics.addGlyph(xPos + charWidths[ch - 0x20] / 2 - charWidths[savindex - 0x20] / 2, cindex, savindex + 26, color, layer);
                   // Restores the baseline, so the character under the mark is drawn unshifted.
                   cindex = y;
             }
         }

         graphics.addGlyph(xPos, cindex, ch, color, layer);
             xPos += charWidths[ch - 0x20];
    }
   }

   private static void logMessage(String message)
   {
        System.out.println(message);
   } 
    
   /**
    * Reads one list of strings from the TEXT resource. The file begins with 3-byte index entries,
    * each a count byte and an offset short. The offset is skipped from the end of the entry just
    * read, not from the start of the file: textID 2 skips 6 bytes, reads 3, then skips indexOffset
    * from byte 9. On any failure it returns null, or an array only partly filled.
    */
   private String[] readMessages(int textID)
   {
        String[] text = null;
        try
        {
            byte numStrings = 0;
            short indexOffset = 0;
            DataInputStream dis;
            dis = new DataInputStream(getClass().getResourceAsStream("TEXT"));

            // each index entry is 3 bytes: the string count and the offset of the string data
            dis.skipBytes(textID * 3);
            
            numStrings = dis.readByte();
            indexOffset = dis.readShort();

            text = new String[numStrings];
            dis.skipBytes(indexOffset);
            for (int i = 0; i < numStrings; i++)
            {

                   text[i] = dis.readUTF();            
            }
            dis.close();
        }
        catch (Exception e)
        {
          this.logMessage("Exception in readMessage " + e);
        }
        return text;
    }  
    
    
    /**
     * readFully blocks until all numOfBytes bytes arrive, and throws EOFException if the stream
     * ends first.
     */
    private static byte[] readBytes(DataInputStream dis, int numOfBytes) throws IOException
    {
        byte[] data = new byte[numOfBytes];
        dis.readFully(data);
        return data;
    }

    /**
     * Each value is two bytes, read high byte first, as DataInputStream always reads them.
     */
    private static short[] readShorts(DataInputStream dis, int numOfShorts) throws IOException
    {
        short[] data = new short[numOfShorts];
        for (int i = 0; i < numOfShorts; i++)
        {
            data[i] = dis.readShort();
        }
        return data;
    }

    /**
     * Reads the first length shorts of a resource. It returns null when an IOException occurs.
     */
    private short[] loadShortResource(String textFile, int length)
    {
        DataInputStream dis;
        short[] dataArray = null;

        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream(textFile));
            dataArray = readShorts(dis, length);
            dis.close();
        }
        catch (IOException e)
        {
        }
		return dataArray;
    }
    
    
    /**
     * repaint only asks for a paint. serviceRepaints waits until that paint has finished, so the
     * screen is up to date when this returns.
     */
    private void repaintCanvas()
    {
        ((Canvas) input).repaint();
        ((Canvas) input).serviceRepaints();
    }

    public final void clearKeyStates()
    {
        for (int i = 0; i < input.keyStates.length; i++)
        {
            input.keyStates[i] = false;
        }
    }
    
    // Integer square root, built one bit at a time from the highest bit down
    private static final int isqrt(long N)
    {
        int res = 0;

        // Tries each bit from 2^14 down to 1 and keeps it if the square still fits: N = 50 keeps 4
        // (16), then 2 (36), then 1 (49), giving 7, the floor of the square root. Results never
        // exceed 32767.
        for (int op = 16384; op != 0; op >>= 1)
        {
            int trial = res | op;
            if (trial * trial <= N)
            {
                res = trial;
            }
        }
        return res;
    }


    public final Sound loadSound(String filename, int sndtype)
	{
        // A sound is read in a single read call into this 1000-byte buffer, so only that many
        // bytes, at most, are used.
        byte[] rd = new byte[1000];    // handle to resource file
	  Sound s = null;
        try
        {
            DataInputStream dis1 = new DataInputStream(getClass().getResourceAsStream(filename));
            int read = dis1.read(rd);
            // Only the bytes actually read are copied. An empty stream returns -1, the array
            // allocation then throws, and the method returns null.
            byte[] soundData = new byte[read];
            System.arraycopy(rd, 0, soundData, 0, soundData.length);
            s = new Sound(soundData, sndtype);
            dis1.close();
        }
        catch (Exception e)
        {
        }
        // Returns null when the resource cannot be read or the Sound cannot be built.
        return s;
    }

    public final void loadSoundEffect(int index)
    {
         // Index 1 loads "/1.ott" from the root of the JAR as a tone sequence.
         snd = loadSound("/" + index + ".ott", Sound.FORMAT_TONE);
    }
      
    /**
     * To play sound
     */
    public final void playSound()
    {
        // Exceptions from play, including a null snd, are ignored, so a sound that failed to load
        // is simply silent.
        if (soundOn == 0)
        {
            return;
        }
        try
        {
            snd.play(0);
        }
        catch (Exception e)
        {
            ;
        }
    }

    /**
     * To stop sound
     */
    public final void stopSound()
    {
        try
        {
            // Stops the sound only when soundOn is 1. Any other value leaves it playing.
            if (soundOn == 1)
            {
                snd.stop();
            }
        }
        catch (Exception e)
        {
            ;
        }
    }

    /*
     * To reload sound
     */
    public final void reloadSound()
    {
        try
        {
		// The old sound is stopped and released only when soundOn is 1. Sound effect 1 is reloaded
		// in every case.
		if (soundOn == 1)
            {
                snd.stop();
                snd = null;
            }
        }
        catch (Exception e)
        {
           ;
        }
        
        try
        {
            snd = null;
            loadSoundEffect(1);
        }
        catch (Exception e)
        {
          ;
        }
        
    }
}
