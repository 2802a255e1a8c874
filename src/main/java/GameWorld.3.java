/*
 * Runs one frame of a screen-driven game loop that manages trading, loans, deposits, repairs,
 * equipment, map travel and battles. drawGame first snapshots the key flags from input.message.
 * When no dialog is up (battleActive false), it routes the confirm key, key code 49, the action
 * key, and the down and up keys by the byte state. It then draws the screen for that state,
 * overlays the dialog, and clears GameCanvas.lastKey. Nearly all data lives in static fields
 * shared across frames: funds in accumA, stock in ammo and attempts, per-item arrays enemyX,
 * enemyY and currentValues, and the task fields activeMode, blockedIndex and idleTime.
 */
import java.util.Random;

/**
 * Most fields are static, so every instance reads and writes the same screen, trade and task data;
 * the non-static ones are per-instance voyage and battle flags.
 */
public final class GameWorld
{
    private static SpriteEngine graphics;
    /**
     * Key source; drawGame reads its message array at indices 2, 5, 8, 13 and 14 as the down, up,
     * action, confirm and cancel flags.
     */
    private static GameCanvas input;
    /**
     * Text lookup: [14][i][0] names a trade row, [20][k][0] names an equipment row, and half the
     * length of [24] bounds keyHold.
     */
    private static String[][][] labelTable;
    /**
     * Holds text fragments, not sizes: entries 43 to 47 and 49 to 51 are joined with spaces to
     * build journal lines.
     */
    private static String[][] spriteSizes;
    /**
     * Selected option in the current dialog; action-key handlers branch on 0, 1 and 2, and cancel
     * resets it to 0.
     */
    public static byte action;
    /**
     * Set to 1 by cancel so that stopSound runs at the end of that frame unless paused; state 8
     * with option 1 sets it back to 0.
     */
    public static int frameCount;
    private static Random random;
    private static int lastFrame;
    /**
     * Frame counter kept within 0 to 1001; its value modulo n picks one of n consecutive message
     * variants, e.g. tick 10 with 37 + tick % 7 reads message 40.
     */
    private static int tick;
    /**
     * Text lines currently shown; replaced by readMessages, parseText and formatText results and
     * passed to drawDialog and updateDialog.
     */
    private static String[] message = {""};
    /**
     * Text saved for state 14; leaving that state copies it back into message and drops the
     * reference.
     */
    private static String[] originY;
    /**
     * Cleared both when the last task is finished and when state 15 is confirmed.
     */
    private static boolean active = true;
    /**
     * Row index into allowedIndexes and tileIndexes; it also picks the state 4 charge and the
     * ending message 144 + level.
     */
    private static byte level;
    private static byte bonusReady;
    /**
     * Position in the enemyDefs[currentLevel] list on the hub screen; up and down wrap it around
     * that list's length.
     */
    public static byte battleStyle;
    /**
     * Current screen; values 0 to 9 and 12 to 16 have handlers, and the draw switch at the end of
     * drawGame renders whichever value is left after key handling.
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
    private static byte cellCount = 4;
    /**
     * Start and target locations of a map voyage; a voyage starts only when they differ.
     */
    private static byte from = 0;
    private static byte destination = 0;
    /**
     * Per-level location indices offered on the map; e.g. level 0 with cellCount 4 allows 0, 4, 6
     * and 1.
     */
    private static byte allowedIndexes[][] = {{0, 4, 6, 1, 2, 8, 5}, {7, 4, 3, 5, 8, 2, 9}, {9, 5, 7, 2, 1, 6, 8}};
    /**
     * Map coordinates of the ten locations, paired by index with yPositions and used as the
     * endpoints of voyage segments.
     */
    private static short[] xPositions = {70, 46, 85, 120, 135, 140, 155, 90, 35, 10};
    private static short[] yPositions = {95, 152, 134, 145, 98, 66, 35, 33, 50, 106};
    /**
     * Recomputed as stats[0] + stats[13] after a repair, which zeroes stats[13].
     */
    private static byte cursorSprite = 2;

    /**
     * Units currently held across all trade rows and equipment; attempts is the limit, so attempts
     * - ammo is free space and messages 93 and 104 report a breach.
     */
    private static short ammo = 0;
    /**
     * Capacity compared with ammo; it is also formatted into message 93.
     */
    private static short attempts = 0;
    /**
     * Spendable balance: purchases, fees and repayments subtract from it, while sales, loans and
     * withdrawals add to it.
     */
    private static int accumA = 0;
    /**
     * Deposited balance moved to and from accumA by the state 3 screen.
     */
    private static int savings = 0;
    /**
     * Outstanding loan; borrowing adds the same amount to accumA and reserve, and repaying
     * subtracts from both.
     */
    private static int reserve = 0;
    private boolean busy = false;
    private byte aimTimer = 0;
    private static boolean blink;
    private static boolean inDetail;
    private static boolean editing;
    /**
     * Selected entry in the state 6 list; it indexes actionQueue to pick the detail message.
     */
    private static byte cursorIndex;
    /**
     * Page of the state 6 screen; page 3 makes the action key rescan held rows.
     */
    private static byte menuIndex2;
    /**
     * Count of rows with nonzero currentValues, rebuilt on page 3 of state 6.
     */
    private static byte nonEmpty;
    private static byte editIndex;
    /**
     * Step within the state 0 screen; the action key moves it through 0 to 7 as traced in the
     * state 0 handler.
     */
    private static int subState;
    /**
     * Selected row in the state 1 order list; state 6 reuses it for the first row with holdings.
     */
    private static byte editStart = 0;
    /**
     * Number of trade rows in use in enemyX, enemyY, currentValues and avgCost, which all have
     * room for nine.
     */
    private static byte cursorMax;
    /**
     * State 1 focus: 0 means up and down move editStart, while 1 buys, 2 sells, 3 sells everything
     * and 4 exits when the action key is pressed.
     */
    public static byte cursorRow2 = 0;
    /**
     * Pending order quantity per trade row; buying and selling use it and then zero it.
     */
    private static short[] enemyX = new short[9];
    /**
     * Unit price per trade row; the clamps divide by it, so a row that gets trimmed needs a
     * nonzero price.
     */
    private static short[] enemyY = new short[9];
    /**
     * Units held per trade row; their sum moves together with ammo.
     */
    private static short[] currentValues = new short[9];
    /**
     * Average buy price per row, updated as the plain mean of the old average and the new price
     * (100 then a buy at 140 gives 120, whatever the quantities) and reset to 0 when nothing is
     * held.
     */
    private static short[] avgCost = new short[9];
    /**
     * Passed to restoreState once the mode 7 fee is paid.
     */
    private static int category = 3;
    /**
     * Charge paid in state 5 modes 6 and 7.
     */
    private static int fee = 0;
    /**
     * Row index the state 1 cursor steps over when nonzero.
     */
    private static byte affordable = 0;
    /**
     * Loan screen step (0 intro, 1 task variant, 2 entry, 3 task completion); loanPhase is the
     * entry focus, and only 2 and 3 act on the action key.
     */
    private static int loanStage;
    private static int loanPhase = 0;
    /**
     * Repay request for the loan screen; amountTwo is the borrow request.
     */
    private static int amountOne;
    /**
     * Borrow request; it is accepted only while reserve is 0, up to twice accumA and at most
     * 5000000.
     */
    private static int amountTwo;
    private static int depositStage;
    private static int depositPhase = 0;
    private static int optionValueOne;
    private static int optionValueTwo;
    /**
     * Step of the state 4 screen (0 intro, 1 task variant, 2 options, 3 task completion).
     */
    private static int buyStage;
    /**
     * Step of the state 5 screen, running from 0 to 8 as traced in its handler.
     */
    private static int mode;
    /**
     * Selected equipment row in mode 8; it wraps within 0 to 3.
     */
    private static int holdingsIndex = 0;
    /**
     * In mode 8 it acts as the confirm choice: 0 keeps editing, 1 attempts the purchase and 2 goes
     * back to mode 5.
     */
    private static int bossHealth = 0;
    /**
     * Equipment order, unit prices and owned amounts, indexed alike; each unit of row 0 also adds
     * 5 to ammo.
     */
    private static short[] quantities = new short[4];
    /**
     * Example: ordering 1 of row 0 and 2 of row 2 costs 6000 + 2 * 1000 = 8000.
     */
    private static short[] prices = {6000, 1000, 1000, 25000};
    private static short[] holdings = new short[4];
    private static int animFrame = 0;
    /**
     * True while a voyage is in progress; it blocks starting another voyage, arriving, and moving
     * destination.
     */
    private static boolean animating = false;
    /**
     * Number of segments in the current voyage: coordinate pairs in pathCoords plus one, or 1 for
     * a direct route.
     */
    private static byte trailLen = 0;
    private static int frames = 0;
    /**
     * Flattened x, y waypoints between from and destination, taken from routes.
     */
    private static short[] pathCoords;
    /**
     * Per-segment arrays sized trailLen; buildSegment fills segment 0 when a voyage starts.
     */
    private static int[][] mapCells;
    private static int[][] hitMap;
    /**
     * Segment chosen at voyage start: 0 on a direct route, otherwise a random value from 1 to
     * trailLen - 1.
     */
    private static int animStep = 0;
    private boolean hitTarget = false;
    private byte hitCounter = 0;
    private boolean hasBonus = false;
    private byte lastMove = 0;
    /**
     * Kept within 0 to 255 by masking whenever the action key is handled on the map.
     */
    private static int frameCounter = 0;
    /**
     * While true the dialog in message is drawn every frame and all key handling except cancel is
     * skipped, so anything that sets it effectively pauses input for the current screen.
     */
    public static boolean battleActive = false;
    /**
     * Option cursor for state 5 mode 6, limited to 0 to labelTable[24].length / 2; the action key
     * resets it to 0.
     */
    private static byte keyHold;
    /**
     * prepareVoyage runs only while this is 0, and a value of 3 keeps key 49 from ending a voyage.
     */
    private byte battleOutcome = 0;
    /**
     * Shared stat block: 1 and 15 are compared for repairs, 2, 6, 5 and 4 mirror the equipment
     * holdings, 3 caps equipment row 0, and 10 and 14 are set by key 49 in battle.
     */
    private static short[] stats = new short[19];
    /**
     * Selected enemy in battle; up and down move only to rows whose column 11 is 0.
     */
    private byte cellIndex = 0;
    private boolean enemyActive = false;
    /**
     * Encounter kind set at voyage start: 0 none, 1 from activeMode 3, 2 from activeMode 4, 3 from
     * activeMode 5, 4 from the attempt counter and 5 from the armor counter.
     */
    private static int phase;
    private static int encounterSubType;
    private static int choice;
    /**
     * Threshold for attemptCount; once it is exceeded, each voyage has about an even chance of a
     * phase 4 encounter.
     */
    private byte gameSpeed = 2;
    /**
     * Threshold for armorSlot; once it is exceeded, each voyage has about an even chance of phase
     * 5.
     */
    private byte lives = 4;
    private byte attemptCount = 0;
    private byte armorSlot = 0;
    private static int menuIndex;
    /**
     * Up to four enemies with 14 values each; a nonzero column 11 removes an enemy from selection.
     */
    private short[][] enemies = new short[4][14];
    private byte enemyCount = 0;
    private byte enemiesLeft = 0;
    private boolean bossHitFlash = false;
    private byte combo = 0;
    /**
     * Task counter; finishing a task below 19 loads the next one, and at 19 the game ends.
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
    private static byte cargoMax;
    /**
     * Instance text loaded at construction and reloaded when the game ends.
     */
    private String[] instructions = readMessages(105);
    /**
     * Kind of the current task: 0 uses a screen-specific step, 1 tracks a purchase, 2 a deposit
     * total, 3 a route pair, 4 an arrival and 5 any voyage.
     */
    private static byte activeMode = 7;
    /**
     * Location where the task applies; code treats 10 as matching every location.
     */
    private static byte blockedIndex = 11;
    /**
     * State number (0 to 5) whose screen offers the task variant when activeMode is 0 and the
     * player is at blockedIndex.
     */
    private static byte idleTime = 11;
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
    private static byte flagMode;
    private static byte soundIndex;
    /**
     * Per-entry offset added to 106 to pick the state 6 detail message.
     */
    private static byte[] actionQueue = new byte[17];
    /**
     * Entry position in state 6 whose detail text is taken from navIndexA instead.
     */
    private static byte cargoCount;
    /**
     * Value 50 means unset; 17 shows a one-off message on departure and is then reset to 50.
     */
    private static byte navIndexA;
    /**
     * Digit count of the quantity being edited, e.g. 250 gives 3; 0 when the quantity is 0.
     */
    private static byte hintLength = 0;
    /**
     * While true, the stopSound calls in drawGame are skipped.
     */
    public boolean paused = false;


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
            boolean keyAction = input.message[8];
            // The flags are copied into locals, so later clearKeyStates calls within this frame do
            // not change which branches see a key.
            boolean keyConfirm = input.message[13];
            boolean keyCancel = input.message[14];
            boolean keyDown = input.message[2];
            boolean keyUp = input.message[5];

            // On the hub and map screens, lastKey 50 and 57 also count as down and up.
            if ((state == 12 || state == 13) && GameCanvas.lastKey != 42) {
                keyDown = (input.message[2] || GameCanvas.lastKey == 50);
                keyUp = (input.message[5] || GameCanvas.lastKey == 57);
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
                        // space allow. Example: attempts 100 and ammo 80 leave 20 free, so an
                        // order of 15 and 10 becomes 15 and 5.
                        if (ammo <= attempts) {
                            int i = 0;
                            int j;
                            int f;
                            // j totals kept quantities; the row that crosses the limit gets the
                            // remainder, and all later rows get 0.
                            for (i = j = 0; i < cursorMax; i++) {
                                if ((j + enemyX[i]) <= (attempts - ammo)) {
                                    j += enemyX[i];
                                } else {
                                    enemyX[i] = (short) (attempts - ammo - j);
                                    for (int k = i + 1; k < cursorMax; k++) {
                                        enemyX[k] = 0;
                                    }
                                    break;
                                }
                            }

                            int cost = 0;
                            i = 0;
                            // quantity starts at ammo so that attempts - quantity is the space
                            // left after the rows already kept.
                            int quantity = ammo;

                            // Walk the order up to the selected item, limiting it by free space and money
                            while (i <= editStart) {
                                if (i == editStart) {
                                    // Special case for the selected index (i == editStart)
                                    f = accumA - cost;
                                    j = f / enemyY[i];  // Calculate how many more can be added based on money
                                    // Example: accumA 1000, cost so far 400 and price 50 give j =
                                    // 12; if only 8 units of space remain, the row is set to 8.
                                    if ((attempts - quantity) > j) {
                                        enemyX[i] = (short) j;  // Adjust quantity based on money
                                    } else {
                                        enemyX[i] = (short) (attempts - quantity);
                                    }

                                    // Zero out any further entries after this one
                                    f = i + 1;
                                    while (f < cursorMax) {
                                        enemyX[f] = 0;
                                        f++;
                                    }
                                    break;
                                }

                                // General case for all other indices
                                if (cost + enemyX[i] * enemyY[i] <= accumA) {
                                    cost = cost + enemyX[i] * enemyY[i];  // Add to total cost
                                    quantity += enemyX[i];  // Add to total quantity
                                    i++;  // Increment index
                                } else {
                                    // When it's no longer possible to continue, adjust quantity based on money
                                    f = accumA - cost;
                                    j = f / enemyY[i];
                                    enemyX[i] = (short) j;

                                    // Zero out any further entries after this one
                                    f = i + 1;
                                    while ((f) < cursorMax) {
                                        enemyX[f] = 0;
                                        f++;
                                    }
                                    break;  // Exit the loop
                                }
                            }

                            // Refreshes the digit hint for the selected row after the trim.
                            if (enemyX[editStart] != 0) {
                                hintLength = (byte) ((enemyX[editStart] + "").length());
                            } else {
                                hintLength = 0;
                            }
                        } else {
                            // Already over capacity, so the whole order is dropped.
                            for (int i = 0; i < cursorMax; i++) {
                                enemyX[i] = 0;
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
                        if (ammo > attempts) {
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
							if (ammo > attempts) {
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
                                        totalCount += enemyX[i];
                                        totalCost += enemyX[i] * enemyY[i];
                                    }

                                    if (accumA >= totalCost && totalCount <= (attempts - ammo)) {
                                        for (int i = 0; i < cursorMax; i++) {
                                            // activeMode 1 task: baseA counts units of row
                                            // bgIndexA bought at blockedIndex, or, when
                                            // blockedIndex is 10, holdings plus the new order. At
                                            // bgIndexB, that many units are removed and the
                                            // sub-task advances. This runs before the purchase
                                            // below is added, so e.g. baseA 4, bgIndexB 10 and a
                                            // buy of 7 removes 10 from currentValues before adding
                                            // 7.
                                            if ((activeMode) == 1 && (currentLevel == blockedIndex || blockedIndex == 10)) {
                                                if (i == bgIndexA && currentLevel == blockedIndex) {
                                                    baseA += enemyX[i];
                                                } else if (i == bgIndexA && blockedIndex == 10) {
                                                    baseA = currentValues[i] + enemyX[i];
                                                }

                                                if (baseA >= bgIndexB) {
                                                    ammo -= bgIndexB;
                                                    currentValues[i] -= bgIndexB;
                                                    loadSubTask();
                                                    baseA = 0;
                                                }
                                            }
                                            // Funds, total stock and row stock change together,
                                            // keeping ammo equal to the sum of currentValues plus
                                            // equipment units.
                                            accumA -= enemyX[i] * enemyY[i];
                                            ammo += enemyX[i];
                                            currentValues[i] += enemyX[i];

                                            // Fragment 45 is used for quantities above 1 and 44
                                            // otherwise.
                                            if (enemyX[i] > 0) {
                                                addJournalEntry(spriteSizes[43][0] + " " +
                                                        enemyX[i] + " " +
                                                        (enemyX[i] > 1 ? spriteSizes[45][0] : spriteSizes[44][0]) + " " +
                                                        labelTable[14][i][0] + " " +
                                                        spriteSizes[46][0] + " " +
                                                        (formatCount2(enemyX[i] * enemyY[i])) + " " +
                                                        spriteSizes[47][0]);
                                            }

                                            // Only rows that still hold units and were bought this
                                            // time update their average.
                                            if (currentValues[i] > 0) {
                                                if (enemyX[i] > 0) {
                                                    if (avgCost[i] == 0) {
                                                        avgCost[i] = enemyY[i];
                                                    } else {
                                                        avgCost[i] = (short) ((avgCost[i] + enemyY[i]) / 2);
                                                    }
                                                }
                                            }
                                            enemyX[i] = 0; // Zero out after use
                                        }
                                    } else if (totalCount > (attempts - ammo)) {
                                        // When already over capacity the order is emptied, and an
                                        // empty order drops the dialog. Otherwise it is trimmed
                                        // first to free space and then to funds, always from row
                                        // 0, unlike the confirm trim, which favours the selected
                                        // row.
                                        battleActive = true;
                                        message = readMessages(93);
                                        message = formatText(message[0], attempts);
                                        // attempts - ammo is negative here, so every order, even
                                        // an empty one, reaches this branch.
                                        if (ammo > attempts) {
                                            int total2 = 0;
                                            for (int k = 0; k < cursorMax; k++) {
                                                total2 += enemyX[k];
                                                enemyX[k] = 0;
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
                                                if ((sum + enemyX[k]) <= (attempts - ammo)) {
                                                    sum += enemyX[k];
                                                } else {
                                                    enemyX[k] = (short) ((attempts - ammo) - sum); // Adjust to fit
                                                    // Zero out rest explicitly
                                                    while (++k < cursorMax) {
                                                        enemyX[k] = 0;
                                                    }
                                                    break;
                                                }
                                            }

                                            sum = 0;
                                            // Inner budget split
                                            for (int k = 0; k < cursorMax; k++) {
                                                if ((sum + enemyX[k] * enemyY[k]) <= accumA) {
                                                    sum += enemyX[k] * enemyY[k];
                                                } else {
                                                    enemyX[k] = (short) ((accumA - sum) / enemyY[k]);
                                                    // Zero out rest explicitly
                                                    while (++k < cursorMax) {
                                                        enemyX[k] = 0;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (accumA < totalCost) {
                                        // Example: funds 50, quantities 2 and 3 at prices 10 and
                                        // 20: row 0 costs 20 and fits, so row 1 becomes (50 - 20)
                                        // / 20 = 1.
                                        battleActive = true;
                                        message = readMessages(86);
                                        int sum = 0;
                                        for (int k = 0; k < cursorMax; k++) {
                                            if ((sum + enemyX[k] * enemyY[k]) <= accumA) {
                                                sum += enemyX[k] * enemyY[k];
                                            } else {
                                                enemyX[k] = (short) ((accumA - sum) / enemyY[k]);
                                                while (++k < cursorMax) {
                                                    enemyX[k] = 0;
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
                                        if (currentValues[k] < enemyX[k]) canSell = false;
                                    }

                                    if (canSell) {
                                        for (int k = 0; k < cursorMax; k++) {
                                            accumA += enemyX[k] * enemyY[k];
                                            ammo -= enemyX[k];
                                            currentValues[k] -= enemyX[k];

                                            if (enemyX[k] > 0) {
                                                addJournalEntry(spriteSizes[49][0] + " " +
                                                        enemyX[k] + " " +
                                                        (enemyX[k] > 1 ? spriteSizes[45][0] : spriteSizes[44][0]) + " " +
                                                        labelTable[14][k][0] + " " +
                                                        spriteSizes[46][0] + " " +
                                                        (formatCount2(enemyX[k] * enemyY[k])) + " " +
                                                        spriteSizes[47][0]);
                                            }

                                            // A row sold down to zero loses its average price.
                                            if (currentValues[k] == 0) {
                                                avgCost[k] = 0;
                                            }
                                            // Selling the tracked row reduces activeMode 1
                                            // progress, clamped at 0.
                                            if (k == bgIndexA && baseA > 0) {
                                                if (baseA <= enemyX[k]) {
                                                    baseA = 0;
                                                } else {
                                                    baseA -= enemyX[k];
                                                }
                                            }
                                            enemyX[k] = 0; // Zero out after use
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
                                        accumA += currentValues[k] * enemyY[k];
                                        ammo -= currentValues[k];
                                        if (currentValues[k] > 0) {
                                            addJournalEntry(spriteSizes[49][0] + " " +
                                                    currentValues[k] + " " +
                                                    (currentValues[k] > 1 ? spriteSizes[45][0] : spriteSizes[44][0]) + " " +
                                                    labelTable[14][k][0] + " " +
                                                    spriteSizes[46][0] + " " +
                                                    formatCount2(currentValues[k] * enemyY[k]) + " " +
                                                    spriteSizes[47][0]);
                                        }
                                        if (k == bgIndexA && baseA > 0) {
                                            if (baseA <= currentValues[k]) {
                                                baseA = 0;
                                            } else {
                                                baseA -= currentValues[k];
                                            }
                                        }
                                        currentValues[k] = 0;
                                        avgCost[k] = 0;
                                        enemyX[k] = 0;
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
                                    loanPhase = 0;
                                    loanStage = 2;
                                    amountOne = amountTwo = 0;
                                    hintLength = 0;
                                } else if (action == 1) {
                                    state = 12;
                                }
                            } else if (loanStage == 2) {
                                // Repayment (amountOne) takes precedence over borrowing
                                // (amountTwo) when both are entered and funds cover the repayment.
                                if (loanPhase != 0 && loanPhase != 1) {
                                    if (loanPhase == 2) {
                                        // Repaying while also asking to borrow with a loan open
                                        // gives message 88; with no loan it gives 87.
                                        if (amountOne > 0 && accumA >= amountOne) {
                                            if (amountTwo > 0 && (reserve != 0)) {
                                                battleActive = true;
                                                message = readMessages(88);
                                            } else if (reserve >= amountOne) {
                                                // A repayment larger than the loan pays only the
                                                // loan: e.g. reserve 300, request 500 and funds 1000
                                                // leave funds 700 and reserve 0.
                                                accumA -= amountOne;
                                                reserve -= amountOne;
                                                amountOne = 0;
                                            } else if ((reserve) == 0) {
                                                battleActive = true;
                                                message = readMessages(87);
                                            } else {
                                                accumA -= reserve;
                                                reserve = 0;
                                                amountOne = 0;
                                            }
                                        } else if (amountOne > 0 && accumA < amountOne) {
                                            battleActive = true;
                                            message = readMessages(86);
                                        } else if (amountTwo > 0 && (2 * accumA) >= amountTwo && reserve == 0) {
                                            // Borrowing needs no open loan and is capped at twice
                                            // the funds (funds 1000 allow up to 2000); above
                                            // 5000000 it gives message 90.
                                            if (amountTwo > 5000000) {
                                                battleActive = true;
                                                message = readMessages(90);
                                            } else {
                                                accumA += amountTwo;
                                                reserve += amountTwo;
                                                amountTwo = 0;
                                            }
                                        } else if (amountTwo > 0 && (2 * accumA) < amountTwo && (reserve) == 0) {
                                            battleActive = true;
                                            message = readMessages(89);
                                        } else if (amountTwo > 0 && reserve != 0) {
                                            battleActive = true;
                                            message = readMessages(88);
                                        }
                                    } else if (loanPhase == 3) {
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
                                    depositPhase = 0;
                                    depositStage = 2;
                                    optionValueOne = optionValueTwo = 0;
                                    hintLength = 0;
                                } else if (action == 1) {
                                    state = 12;
                                }
                            } else if (depositStage == 2) {
                                if (depositPhase != 0 && depositPhase != 1) {
                                    if (depositPhase == 2) {
                                        // The withdrawal is applied before the deposit, so
                                        // withdrawn funds can count toward a deposit made on the
                                        // same confirm.
                                        if (optionValueTwo > 0 && savings >= optionValueTwo) {
                                            accumA += optionValueTwo;
                                            savings -= optionValueTwo;
                                            optionValueTwo = 0;
                                        } else if (optionValueTwo > 0 && savings < optionValueTwo) {
                                            // A short withdrawal leaves the whole state 3 handler,
                                            // so the deposit entered with it is not applied.
                                            battleActive = true;
                                            message = readMessages(91);
                                            break;
                                        }

                                        if (optionValueOne > 0 && accumA >= optionValueOne) {
                                            accumA -= optionValueOne;
                                            savings += optionValueOne;

                                            // activeMode 2 task: deposits made at blockedIndex
                                            // build up until they reach countB, and then the
                                            // sub-task advances.
                                            if (activeMode == 2 && currentLevel == blockedIndex) {
                                                accumulated += optionValueOne;
                                            }
                                            optionValueOne = 0;
                                        } else if (optionValueOne > 0 && accumA < optionValueOne) {
                                            battleActive = true;
                                            message = readMessages(86);
                                        }

                                        if (activeMode == 2 && currentLevel == blockedIndex && accumulated >= countB) {
                                            loadSubTask();
                                            accumulated = 0;
                                        }
                                    } else if (depositPhase == 3) {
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
                                    depositPhase = 0;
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
									
                                    // A balance below 10 on levels 0 to 2 gives message 86 and no
                                    // charge; otherwise 10 is taken on level 1 and 20 on any other
                                    // level.
                                    if (level == 1 && accumA < 10 || (level == 0 || level == 2) && accumA < 10) {
										battleActive = true;
										message = readMessages(86);
									} else if (level == 1) {
										accumA -= 10;
									} else {
										accumA -= 20;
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
                                    } else if (computeScore() > accumA)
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
                                    // Payment happens only when the cost is strictly below the
                                    // funds; either way the screen returns to the service menu.
                                    if (computeScore() < accumA)
                                    {
                                        accumA -= computeScore();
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
                                    holdingsIndex = 0;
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
                                    // there with option 0 pays it and calls restoreState.
                                    if (accumA >= fee) {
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
                                    accumA -= fee;
                                    if (fee > 0) {
                                        addJournalEntry(spriteSizes[51][0] + " " +
                                                (formatCount2(fee)) + " " +
                                                spriteSizes[47][0]);
                                    }
                                    restoreState(category);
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

                                        if (accumA < m) {
                                            battleActive = true;
                                            message = readMessages(86);
                                        } else if (quantities[0] > 0 && (quantities[0] * 5) > (attempts - ammo)) {
                                            // Example: 3 units of row 0 need 15 free units of
                                            // capacity.
                                            battleActive = true;
                                            message = readMessages(93);
                                            message = formatText(message[0], attempts);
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
                                                accumA -= quantities[k] * prices[k];
                                                if (quantities[k] > 0) {
                                                    addJournalEntry(spriteSizes[43][0] + " " +
                                                            quantities[k] + " " +
                                                            labelTable[20][k][0] + " " +
                                                            spriteSizes[46][0] + " " +
                                                            formatCount2(quantities[k] * prices[k]) + " " +
                                                            spriteSizes[47][0]);
                                                }
                                                if (k == 0) {
                                                    ammo += quantities[0] * 5;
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
                                        if (currentValues[k] != 0) {
                                            editStart = k;
                                            editing = true;
                                            break;
                                        }
                                    }

                                    nonEmpty = 0;
                                    editIndex = 0;

                                    for (byte k = 0; k < cursorMax; k++) {
                                        if (currentValues[k] != 0) {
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
                            // Option 0 calls advanceRound, and option 1 clears frameCount and the
                            // option.
                            if (action == 0) {
                                advanceRound();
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
                                    finishBattle((byte) 0);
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
                                            finishBattle((byte) 1);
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
                                        finishBattle((byte) 1);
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
                                    // When bonusReady is 1 the task branches are skipped.
                                    if (bonusReady == 1) {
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
                                        enemyX[k] = 0;
                                        if (currentValues[k] == 0) {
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
                                    prepareVoyage();
                                }
                                busy = false;

                                animating = true;
                                // Waypoints come from routes[from][destination] as x, y pairs.
                                pathCoords = routes[from][destination];

                                // With no waypoints the voyage is one straight segment between the
                                // two location coordinates.
                                if ((pathCoords.length) == 0) {
                                    trailLen = 1;
                                    mapCells = new int[trailLen][];
                                    hitMap = new int[trailLen][];
                                    buildSegment(0, xPositions[from], yPositions[from], xPositions[destination], yPositions[destination]);
                                    animStep = 0;
                                } else {
                                    // Example: 4 waypoint coordinates make 2 pairs and 3 segments;
                                    // only segment 0, from the start location to the first
                                    // waypoint, is built here.
                                    trailLen = (byte) ((pathCoords).length / 2 + 1);
                                    mapCells = new int[trailLen][];
                                    hitMap = new int[trailLen][];
                                    buildSegment(0, xPositions[from], yPositions[from], pathCoords[0], pathCoords[1]);
                                    // The remainder gives 0 to trailLen - 2, and 0 is replaced by
                                    // trailLen - 1, so trailLen 3 yields 1 or 2.
                                    animStep = Math.abs(random.nextInt()) % (trailLen - 1);
                                    if (animStep == 0) {
                                        animStep = trailLen - 1;
                                    }
                                }

                                // Per-voyage battle flags start clear, and phase 0 means no
                                // encounter unless a rule below applies.
                                bossHitFlash = false;
                                combo = 0;
                                hitTarget = false;
                                lastMove = 0;
                                hitCounter = 0;
                                phase = 0;

                                // toTarget matches travel to blockedIndex from altLevel;
                                // fromTarget matches the reverse direction. The value 10 widens
                                // either match.
                                boolean toTarget = (destination == blockedIndex || blockedIndex == 10) && (from == altLevel || altLevel == 10);
                                boolean fromTarget = (destination == altLevel || blockedIndex == 10) && (from == blockedIndex || altLevel == 10);
                                // Rules are tried in priority order, and at most one encounter is
                                // chosen per voyage.
                                if (activeMode == 3 && (toTarget || fromTarget)) {
                                    phase = 1;
                                    if (altSubtype == 1) {
                                        encounterSubType = 0;
                                    } else {
                                        encounterSubType = 1;
                                        finishBattle((byte) 0);
                                    }
                                } else if (activeMode == 4 && (destination == blockedIndex || blockedIndex == 10)) {
                                    phase = 2;
                                    if (flagMode == 1) {
                                        choice = 0;
                                    } else {
                                        choice = 1;
                                        finishBattle((byte) 1);
                                    }
                                } else if (activeMode == 5) {
                                    phase = 3;
                                    finishBattle((byte) 0);
                                } else if (armorSlot > lives && (random.nextInt() % 2) == 0) {
                                    // The armor encounter resets its counter without starting a
                                    // battle here.
                                    armorSlot = 0;
                                    phase = 5;
                                } else if (attemptCount > gameSpeed && (random.nextInt() % 2) == 0) {
                                    // The attempt encounter resets its counter and starts a
                                    // battle.
                                    attemptCount = 0;
                                    phase = 4;
                                    finishBattle((byte) 0);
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
                        if (affordable != 0 && (affordable == (editStart))) {
                            editStart--;
                        }

                        if (cursorRow2 == 0 && enemyX[editStart] != 0) {
                            hintLength = (byte) ((enemyX[editStart] + "").length());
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
                                holdingsIndex = (holdingsIndex > 0) ? (holdingsIndex - 1) : 3;

                                if (quantities[holdingsIndex] != 0) {
                                    hintLength = (byte) ((quantities[holdingsIndex] + "").length());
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

                        if (affordable != 0 && affordable == editStart) {
                            editStart = 0;
                        }

                        if (cursorRow2 == 0 && enemyX[editStart] != 0) {
                            hintLength = (byte) ((enemyX[editStart] + "").length());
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
                                holdingsIndex = (holdingsIndex < 3) ? (holdingsIndex + 1) : 0;

                                if (quantities[holdingsIndex] != 0) {
                                    hintLength = (byte) ((quantities[holdingsIndex] + "").length());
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
                            // selectNextEnemy.
                            selectNextEnemy();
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
                    updateMenu();
                    playSound();
                    break;
                case 1:
                    drawMainMenu();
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
                    drawShop();
                    playSound();
                    break;
                case 7:
                    // The result screen is drawn before sound is stopped, whereas the ending
                    // screen stops sound first.
                    drawResultScreen();
                    if (!paused) stopSound();

                    break;
                case 8:
                    drawHelpScreen();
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
                    drawMain();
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

}
