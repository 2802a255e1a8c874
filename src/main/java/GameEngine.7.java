/**
 * Holds the game's shared state in static fields and drives its screens, paged text lists and
 * menus, plus the per-frame battle update. screenState selects the current screen, and the methods
 * move it between values such as 12 after a start or restart, 14 for a one-time hint, 7 for the
 * options screen and 13 after fleeing. drawTitle, drawOptionMenu, drawFrame and the message
 * methods all draw through drawPagedList and drawMenuRows, which read keys from canvas.keyStates
 * and share one pageIndex. startNewGame or restartLevel must run before updateBattle, because they
 * set the location, player stats and task text, and they clear the path and curve data. hintFlags
 * keeps one-time hints from being shown again.
 */
public class GameEngine {
    private static Renderer renderer;
    private static Controller canvas;
    /**
     * Screen titles, read as texts[10][screen][0], where the middle index is a screenState value.
     */
    private static String[][][] texts;
    private static String[][] hints;
    public static byte menuItem;
    private static int storedCount;
    public int exitRequested = 0;
    private static int frameCounter;
    /**
     * Body text shown by drawFrame, drawTitle and drawOptionMenu. When a hint opens, the old array
     * is kept in infoBarMessages and this one is replaced by loadText.
     */
    private static String[] scrollingMessages = {""};
    private static String[] infoBarMessages;
    private static boolean optionFlag = false;
    private static boolean enabledFlag = true;
    private static int baseOffset = -32;
    private static int listY;
    private static byte difficulty;
    private static byte gameMode;
    private static byte currentSelection;
    /**
     * Current screen. Values seen here: 12 after start or restart, 14 for a hint popup, 7 for the
     * options screen and 13 after a successful flee.
     */
    private static byte screenState;
    private static byte previousScreen;
    private static byte location = 0;
    private static byte stageLimit = 4;
    private static byte lastLocation = 0;
    private static byte startLocation = 0;
    /**
     * One row per difficulty, so difficulty must be 0 to 2. startNewGame uses only column 0 as the
     * starting location. All entries lie in 0 to 9 and index locationPositions.
     */
    private static byte[][] locationOrder = {
        { 0, 4, 6, 1, 2, 8, 5 },
        { 7, 4, 3, 5, 8, 2, 9 },
        { 9, 5, 7, 2, 1, 6, 8 }
    };
    /**
     * View positions passed to renderer.setView, one for each of the ten location numbers.
     */
    private static short[] locationPositions = {576, 256, 708, 193, 320, 641, 384, 128, 511, 451};
    private static byte combinedStat = 2;
    private static short playerHP = 0;
    private static short playerMP = 0;
    private static int gold = 0;
    private static int bonus = 0;
    private static int reserve = 0;
    private static byte speedLevel = 2;
    private static byte rateLevel = 10;
    private final byte slotCount;
    private final byte laneCount;
    private byte selectedWeapon;
    private byte weaponTimer;
    private static boolean battleOver;
    private static byte savedState;
    private static byte pageMode;
    private static byte stageCount;
    /**
     * Per-weapon counters for nine weapons, all zeroed by startNewGame.
     */
    private static short[] weaponShots = new short[9];
    private static short[] weaponHits = new short[9];
    private static short[] weaponKills = new short[9];
    private static int subPage;
    private static short[] cornerValues = new short[4];
    private static boolean pathActive = false;
    private static int pathIndex = 0;
    private static int pathStep = 0;
    private static short[] pathData;
    /**
     * One point array per curve index, filled by buildCurve. Start and restart set these to null,
     * so the outer arrays must be allocated again before buildCurve runs.
     */
    private static int[][] curveX;
    private static int[][] curveY;
    private boolean menuActive;
    // One bit per hint, so that each hint is shown only once
    private static int hintFlags = 0;
    /**
     * When true, drawMenuRows places option rows at y 83 instead of 101, and updateBattle skips
     * handleTurn. Pressing key 8 in drawMessage clears it.
     */
    public static boolean gameActionStatusFlag = false;
    /**
     * Reused holders, overwritten by every showMenu or showMenu3 call before they are passed to
     * drawMenuItems.
     */
    private static String[][] menuPair = new String[2][];
    private static String[][] menuTriple = new String[3][];
    /**
     * One page index shared by every drawPagedList call, whatever list is being drawn.
     */
    private static byte pageIndex;
    private static byte round = 0;
    private static byte stage = 0;
    private static short countdown = 1700;
    private byte gameState;
    private final byte rowCount;
    /**
     * Indices used here: 0 is the player sprite frame, 2 is the base for HP, 4 to 6 are ammo for
     * weapon keys 3 to 1, 10 is the flee state (3 while fleeing), 11 is x, 14 is the flee check
     * counter, and 15 is copied into 1 after perk scaling.
     */
    private static short[] playerStats = new short[18];
    private byte attackPhase;
    private boolean battleActive;
    /**
     * 1 pairs with victoryStep for the win and reward popups, 2 pairs with eventStep for the event
     * and loss popups, and 3 or 4 also count as a finished battle for the hints.
     */
    private static int battleResult;
    private static int victoryStep;
    private static int eventStep;
    private byte animTick;
    private byte animLoop;
    private static int optionPage;
    /**
     * 25 slots. Columns 0 and 1 are x and y in 8.8 fixed point, 4 is the base frame, 5 the current
     * frame offset, 6 the frame count, and 7 is nonzero while the slot is active.
     */
    private int[][] bullets;
    private final byte columnCount;
    private byte weaponKey;
    private final byte cellWidth;
    private final byte cellHeight;
    private final short[][] spawnTable;
    private final byte marginX;
    private final byte marginY;
    private final byte spacing;
    private final byte gap;
    private byte spawnCount;
    private final byte border;
    public static byte level;
    private static byte fame;
    private static String[] taskText;
    private static byte taskIndex;
    private static byte taskStep;
    private static byte taskKind;
    private static String[] winTitle;
    private static String[] winLines;
    private static String[] winOptions;
    private static byte popupKind;
    private static String[] rewardTitle;
    private static String[] rewardLines;
    private static String[] rewardOptions;
    private static String[] eventTitle;
    private static String[] eventLines;
    private static String[] eventOptions;
    private static String[] lossTitle;
    private static String[] lossLines;
    private static String[] lossOptions;
    /**
     * Slots start at 50 in startNewGame; perkCount is the number filled from the front.
     */
    private static byte[] perks = new byte[17];
    private static byte perkCount;
    private static byte perkValue;
    byte stateByte;
    static byte tempFlag;
    public static byte displayMode = 0;

    // Fills curveX/curveY with points on the line from (x1, y1) to (x2, y2), every 4 pixels
    private void buildCurve(int curveIndex, int x1, int y1, int x2, int y2) {
        // Nudging equal coordinates keeps x2 - x1 nonzero for the slope division. After this, the
        // else branch has |dy| at least |dx| and at least 1, so its slope is at least 1000 in size
        // and never zero.
        if (x1 == x2) x1++;
        if (y1 == y2) y1++;
        // Slope is scaled by 1000 to keep integer precision. Example: (0,0) to (20,10) gives 10 *
        // 1000 / 20 = 500 and intercept 0.
        int slope = (y2 - y1) * 1000 / (x2 - x1);
        int intercept = y1 - (slope * x1) / 1000;
        int step = 4;
        
        // Steps along the longer axis, so neighbouring points are at most 4 pixels apart on either
        // axis.
        if (abs(x2 - x1) > abs(y2 - y1)) {
            // Points step 4 pixels from the start, so count is |dx| / 4 and the end point is
            // usually left out. In the example, count is 5, x runs 0, 4, 8, 12, 16 and y runs 0,
            // 2, 4, 6, 8.
            int count = (x2 - x1) > 0 ? (x2 - x1) / step : (x1 - x2) / step;
            if ((x2 - x1) <= 0) step = -4;
            curveX[curveIndex] = new int[count];
            curveY[curveIndex] = new int[count];
            for (int k = 0; k < count; k++) {
                curveX[curveIndex][k] = x1 + (step * k);
                curveY[curveIndex][k] = (slope * curveX[curveIndex][k]) / 1000 + intercept;
            }
        } else {
            int count = (y2 - y1) > 0 ? (y2 - y1) / step : (y1 - y2) / step;
            if ((y2 - y1) <= 0) step = -4;
            curveX[curveIndex] = new int[count];
            curveY[curveIndex] = new int[count];
            for (int k = 0; k < count; k++) {
                curveY[curveIndex][k] = y1 + (step * k);
                // Inverts y = slope * x / 1000 + intercept. Both the intercept and this division
                // truncate, so x can be off by a pixel.
                curveX[curveIndex][k] = ((curveY[curveIndex][k] - intercept) * 1000) / slope;
            }
        }
    }

    private int abs(int val) { return val < 0 ? -val : val; }

    private void drawTitleMessage(String[] message) {
        // Header panel and badge, then the title of the screen that opened the message
        // (previousScreen), and finally the text with five lines per page.
        renderer.drawImage(renderer.viewX + 128 / 2, renderer.viewY, 5, 17, 0);
        renderer.drawSprite(renderer.viewX + 128 / 2, renderer.viewY + 5, 23, 0, 0);
        drawText(texts[10][previousScreen][0], renderer.viewX + 128 / 2, renderer.viewY + 12, 0, 17, 0);
        drawMenuRows(message, hints[7], 5, 64, 35, 0);
    }

    private boolean tryPushMenu() {
        int bitMask = 0;
        // States 0 to 6 each own one low bit; bits 0x80 and 0x100 belong to the battle-end hints
        // in updateBattle.
        switch (screenState) {
            case 0: bitMask = 0x01; break;
            case 1: bitMask = 0x02; break;
            case 2: bitMask = 0x04; break;
            case 3: bitMask = 0x08; break;
            case 4: bitMask = 0x10; break;
            case 5: bitMask = 0x20; break;
            case 6: bitMask = 0x40; break;
            default: break;
        }
        // On the first visit only, saves the current text, loads text 11 + screenState and
        // switches to screen 14, remembering the old screen for drawTitleMessage. Example: screen
        // 3 uses bit 0x08 and loads text 14.
        if ((hintFlags & bitMask) == 0) {
            hintFlags |= bitMask;
            infoBarMessages = scrollingMessages;
            scrollingMessages = loadText(10 + screenState + 1);
            previousScreen = screenState;
            screenState = 14;
            return true;
        }
        return false;
    }

    private void drawMessage(String[] message) {
        // Centres panel image 6 vertically. Subtraction binds tighter than >>, so this is (128 -
        // height) / 2.
        renderer.drawImage(renderer.viewX + 64, renderer.viewY + (128 - renderer.images[6].getHeight() >> 1), 6, 17, 0);
        int yOffset;
        // Screen 9 shows four lines per page starting 12 pixels into the panel; other screens show
        // five lines starting 20 pixels in.
        if (screenState == 9) {
            yOffset = 128 - renderer.images[6].getHeight() >> 1;
            drawMenuRows(message, hints[7], 4, 64, 12 + yOffset, 0);
        } else {
            yOffset = 128 - renderer.images[6].getHeight() >> 1;
            drawMenuRows(message, hints[7], 5, 64, 20 + yOffset, 0);
        }
        System.out.println("here111");
        // Key 8 closes the message. Clearing the keys stops the same press from also acting on the
        // screen underneath.
        if (canvas.keyStates[8]) {
            System.out.println("here222");
            menuActive = false;
            gameActionStatusFlag = false;
            clearKeys();
        }
    }

    private void drawFrame() {
        renderer.drawImage(renderer.viewX + 64, renderer.viewY, 5, 17, 0);
        // Sprite 113 is shifted left by its own width so that it meets sprite 114 at the centre
        // line.
        renderer.drawSprite(renderer.viewX + 64 - renderer.frameSizes[113][0], renderer.viewY + 10, 113, 0, 0);
        renderer.drawSprite(renderer.viewX + 64, renderer.viewY + 10, 114, 0, 0);
        drawPagedList(scrollingMessages, 4, 64, 52, 0);
        // Centres sprite 37 at the bottom, with the hints[41][0] caption drawn over it 2 pixels
        // lower.
        renderer.drawSprite(renderer.viewX + 64 - (renderer.frameSizes[37][0] >> 1), renderer.viewY + 128 - 12, 37, 0, 0);
        drawText(hints[41][0], renderer.viewX + 64, renderer.viewY + 128 - 10, 0, 17, 0);
    }

    private void showMenu(String[] options, String[] labels) {
        menuPair[0] = options;
        menuPair[1] = labels;
        int yt = 82;
        log("menuItem=" + menuItem);
        drawMenuItems(menuPair, 64, yt + 18);
    }

    private void showMenu3(String[] opt1, String[] opt2, String[] opt3) {
        menuTriple[0] = opt1;
        menuTriple[1] = opt2;
        menuTriple[2] = opt3;
        // Screen 4 moves the three-column menu 3 pixels down, to y 88 instead of 85.
        int menuOffset = screenState == 4 ? 3 : 0;
        int yt = 72 + menuOffset;
        drawMenuItems(menuTriple, 64, yt + 13);
    }

    private void drawMenuRows(String[] messages, String[] options, int lines, int x, int y, int mode) {
        drawPagedList(messages, lines, x, y, mode);
        // The row block moves up 18 pixels while gameActionStatusFlag is set, leaving room for the
        // extra text it brings in.
        int offsetY = gameActionStatusFlag ? 83 : 101;
        int selectedIndexer = 0;
        // Static, but reset on every call. Rows start 3 below offsetY and are spaced 10 pixels
        // apart.
        listY = 3;
        for (int indexer = 0; indexer < options.length; indexer++) {
            // Blinking option marker
            if (frameCounter % 8 < 5) {
                selectedIndexer++;
            }
            // The sprite frame is selectedIndexer, which advances per row only in 5 of every 8
            // frameCounter values and stays 0 otherwise, so the marker changes as the counter
            // runs.
            renderer.drawSprite(renderer.viewX + 64, renderer.viewY + offsetY + listY, selectedIndexer, 0, 0);
            drawText(options[indexer], renderer.viewX + 64, renderer.viewY + offsetY + listY + 2, 0, 17, 0);
            listY += 10;
        }
    }
    
    private void drawPagedList(String[] items, int itemsPerPage, int x, int yOffset, int navigationMode) {
        // The count is held in a byte, so lists are expected to have at most 127 entries.
        byte totalItems = (byte) items.length;
        byte maxPages = (byte) (totalItems / itemsPerPage);
        // maxPages is the index of the last page. Ten items at 4 per page give 2 (pages 0 to 2);
        // eight items give 8 / 4 - 1 = 1. An empty list gives -1, so no page change and no drawing
        // happen.
        if (totalItems % itemsPerPage == 0) maxPages--;
        if (navigationMode == 0) {
            // Mode 0 pages with keys 1 and 6, and mode 1 with keys 2 and 5. Each move clears the
            // keys so that one press moves only one page.
            boolean prevPage = canvas.keyStates[1];
            boolean nextPage = canvas.keyStates[6];
            if (prevPage && pageIndex > 0) {
                pageIndex--;
                clearKeys();
            } else if (nextPage && pageIndex < maxPages) {
                pageIndex++;
                clearKeys();
            }
            // Up and down markers (110, 109) share one spot, and pageMode 1 hides them. Screen 15
            // draws them 7 pixels lower than other screens.
            if (maxPages > 0 && pageMode != 1) {
                if (screenState == 15) {
                    if (pageIndex > 0) renderer.drawSprite(renderer.viewX + 64, renderer.viewY + 128 - 18 - renderer.frameSizes[110][1], 110, 0, 0);
                    if (pageIndex < maxPages) renderer.drawSprite(renderer.viewX + 64, renderer.viewY + 128 - 18 - renderer.frameSizes[110][1], 109, 0, 0);
                } else {
                    if (pageIndex > 0) renderer.drawSprite(renderer.viewX + 64, renderer.viewY + 128 - 25 - renderer.frameSizes[110][1], 110, 0, 0);
                    if (pageIndex < maxPages) renderer.drawSprite(renderer.viewX + 64, renderer.viewY + 128 - 25 - renderer.frameSizes[110][1], 109, 0, 0);
                }
            }
        } else if (navigationMode == 1) {
            boolean nextPage = canvas.keyStates[5];
            if (canvas.keyStates[2] && pageIndex > 0) {
                pageIndex--;
                clearKeys();
            } else if (nextPage && pageIndex < maxPages) {
                pageIndex++;
                clearKeys();
            }
            if (maxPages > 0) {
                // On screen 5 the side arrows (111 left, 112 right) sit at 33 from the bottom
                // unless subPage is 1. Screens 2 to 4 use 48, and all other screens use 59 with a
                // slightly wider spread.
                if (screenState == 5 && (subPage == 0 || subPage == 7 || subPage != 1)) {
                    if (pageIndex < maxPages) renderer.drawSprite(renderer.viewX + 128 - 20, renderer.viewY + 128 - 33, 112, 0, 0);
                    if (pageIndex > 0) renderer.drawSprite(renderer.viewX + 15, renderer.viewY + 128 - 33, 111, 0, 0);
                } else if (screenState != 3 && screenState != 2 && screenState != 4) {
                    if (pageIndex < maxPages) renderer.drawSprite(renderer.viewX + 128 - 15, renderer.viewY + 128 - 59, 112, 0, 0);
                    if (pageIndex > 0) renderer.drawSprite(renderer.viewX + 10, renderer.viewY + 128 - 59, 111, 0, 0);
                } else {
                    if (pageIndex < maxPages) renderer.drawSprite(renderer.viewX + 128 - 20, renderer.viewY + 128 - 48, 112, 0, 0);
                    if (pageIndex > 0) renderer.drawSprite(renderer.viewX + 15, renderer.viewY + 128 - 48, 111, 0, 0);
                }
            }
        }
        int startIndicator = pageIndex * itemsPerPage;
        // The loop also stops at totalItems, so a pageIndex left past the end of a shorter list
        // draws nothing rather than failing.
        for (int indexer = startIndicator; indexer < (pageIndex + 1) * itemsPerPage && indexer < totalItems; indexer++) {
            if (items[indexer] != null) drawText(items[indexer], renderer.viewX + 64, renderer.viewY + yOffset + (indexer - startIndicator) * 13, 0, 17, 0);
        }
    }

    private void startNewGame() {
        screenState = 12;
        // Both the current and the start location come from column 0 of the difficulty row;
        // fleeing later returns to startLocation.
        location = locationOrder[difficulty][0];
        startLocation = locationOrder[difficulty][0];

        currentSelection = pickSelection();

        renderer.setView(locationPositions[location], 1);

        startTask(difficulty);

        playerMP = playerStats[7];
        // HP starts at five times stat 2. MP starts as a copy of stat 7.
        playerHP = (short) (playerStats[2] * 5);
        level = 0;

        fame = 0;
        hintFlags = 0;

        gameActionStatusFlag = false;
        battleOver = false;

        randomizePrices();

        // Mode 0 loads the main task with 4 stages. Other modes load the sub-task and text 140,
        // with a stage limit of 7 and 9 stages.
        if (gameMode == 0) {
            loadTask(false);
            stageLimit = 4;
            stageCount = 4;
        } else {
            loadSubTask();
            resetSubTaskVariables();
            taskText = loadText(140);
            stageLimit = 7;
            stageCount = 9;
        }

        for (int i = 0; i < 9; i++) {
            weaponShots[i] = 0;
            weaponHits[i] = 0;
            weaponKills[i] = 0;
        }

        round = 0;
        stage = 1;
        countdown = 1700;
        speedLevel = 2;
        rateLevel = 10;
        
        animTick = 0;
        animLoop = 0;
        
        perkCount = 0;
        // Every perk slot is reset to 50 before the difficulty adds its own perks from slot 0
        // upward.
        for (int i = 0; i < perks.length; i++) perks[i] = 50;
        perkValue = 50;
        
        if (difficulty == 0) {
            gold = 1000;
            bonus = 0;
            reserve = 0;
            perks[perkCount++] = 0;
            // Two rises are applied one after the other with integer division: 100 becomes 110,
            // then 110 + 22 = 132. The result is copied into stat 1. These scale whatever stat 15
            // already holds.
            playerStats[15] += playerStats[15] * 10 / 100;
            perks[perkCount++] = 1;
            playerStats[15] += playerStats[15] * 20 / 100;
            playerStats[1] = playerStats[15];
        } else if (difficulty == 1) {
            gold = 6000;
            bonus = 0;
            reserve = 2000;
            perks[perkCount++] = 2;
            perks[perkCount++] = 3;
        } else if (difficulty == 2) {
            gold = 20000;
            bonus = 0;
            reserve = 60000;
            perks[perkCount++] = 4;
            perks[perkCount++] = 1;
            // Hard difficulty gets only the 20% rise: 100 becomes 120.
            playerStats[15] += playerStats[15] * 20 / 100;
            playerStats[1] = playerStats[15];
        }

        // Any path in progress and its curve arrays are dropped, so no movement from a previous
        // game carries over.
        pathActive = false;
        pathIndex = 0;
        pathStep = 0;
        pathData = null;
        curveX = null;
        curveY = null;
        
        clearMessageLog();
    }

    private void restartLevel() {
        startTask(difficulty);
        loadGame();
        
        // The byte cast keeps only the low 8 bits of the sum.
        combinedStat = (byte) (playerStats[0] + playerStats[13]);
        
        screenState = 12;
        // The restart point becomes the place fleeing will return to.
        startLocation = location;
        
        currentSelection = pickSelection();

        renderer.setView(locationPositions[location], 1);
        
        centerPlayer();

        gameActionStatusFlag = false;
        battleOver = false;
        
        // Fame is captured before loadTask, which may change it. It is then reapplied one step
        // lower, so a fame of 3 restarts as 2. This happens only in mode 0 up to level 19.
        byte ap1 = fame;
        
        if (gameMode == 0) {
            if (level <= 19) {
                loadTask(false);
                
                if (ap1 != 0) {
                    fame = (byte) (ap1 - 1);
                    applyFame();
                }
            }
        } else {
            taskText = loadText(140);
        }
        
        animTick = 0;
        animLoop = 0;
       
        pathActive = false;
        pathIndex = 0;
        pathStep = 0;
        pathData = null;
        curveX = null;
        curveY = null;
    }

    private final void updateBattle() {
        updateLayout();
        
        drawEnemies();

        if (battleActive) {
            // State 3 moves the player off screen; otherwise only the flee label is shown.
            if (playerStats[10] == 3) updateFlee();
            else drawText("* FLEE", renderer.viewX + 31 + 64, renderer.viewY + 128 - 9, 0, 20, 0);

            // Number keys '1'..'3' select a weapon if it still has ammunition
            if (weaponKey == 0) {
                // Key codes 49 to 51 are '1' to '3'. weaponKey becomes 1 to 3 and selectedWeapon 0
                // to 2. No new key is taken while a weapon is already set.
                if (Controller.lastKey > 48 && Controller.lastKey < 52) {
                    selectedWeapon = weaponKey = (byte) (Controller.lastKey - 48);
                    selectedWeapon--;
                    weaponTimer = 10;
                    // Ammo for key k is stat 7 - k, so key '1' checks stat 6. With no ammo the
                    // choice is undone and selectedWeapon goes back to -1.
                    if (playerStats[7 - weaponKey] <= 0) {
                        weaponKey = 0;
                        selectedWeapon = -1;
                        weaponTimer = 0;
                    }
                    // Consuming the key makes one press select the weapon only once.
                    Controller.lastKey = 0;
                }
            }

            updateEffects();
            updateUnits();
            if (battleResult == 2) updateEvent();
            updateMissiles();
        }

        drawHud();
        drawCountdown();
        
        // Popups draw only at steps 0 and 2. Step 0 is the win or event text and step 2 is the
        // reward or loss text; other steps let play continue.
        if (battleResult == 1 && (victoryStep == 0 || victoryStep == 2)) {
            int luckerPopY = 10;
            renderer.drawImage(renderer.viewX + 128 / 2, renderer.viewY + 0, 5, 17, 0);
            renderer.drawSprite(renderer.viewX + 128 / 2, renderer.viewY + 0, 23, 0, 0);
            
            if (victoryStep == 0) {
                drawText(winTitle[0], renderer.viewX + 128 / 2, renderer.viewY + 0 + 7, 0, 17, 0);
                luckerPopY += 20;
                drawMenuRows(winLines, winOptions, 4, 64, luckerPopY + 0, 0);
            } else if (victoryStep == 2) {
                drawText(rewardTitle[0], renderer.viewX + 128 / 2, renderer.viewY + 0 + 7, 0, 17, 0);
                luckerPopY += 20;
                drawMenuRows(rewardLines, rewardOptions, 5, 64, luckerPopY + 0, 0);
            }
        } else if (battleResult == 2 && (eventStep == 0 || eventStep == 2)) {
            int EventPopY = 5;
            renderer.drawImage(renderer.viewX + 128 / 2, renderer.viewY + 0, 5, 17, 0);
            renderer.drawSprite(renderer.viewX + 128 / 2, renderer.viewY + 0 + EventPopY, 23, 0, 0);
            
            if (eventStep == 0) {
                drawText(eventTitle[0], renderer.viewX + 128 / 2, renderer.viewY + 0 + EventPopY + 10, 0, 17, 0);
                EventPopY += 30;
                drawMenuRows(eventLines, eventOptions, 5, 64, EventPopY + 0, 0);
            } else if (eventStep == 2) {
                drawText(lossTitle[0], renderer.viewX + 128 / 2, renderer.viewY + 0 + EventPopY + 10, 0, 17, 0);
                EventPopY += 30;
                drawMenuRows(lossLines, lossOptions, 5, 64, EventPopY + 0, 0);
            }
        }

        // Turns advance only in game state 1 and while no hint text is open.
        if (gameState == 1 && !gameActionStatusFlag) {
            handleTurn();
        }

        // Hints shown once when a battle has ended
        if ((hintFlags & 0x80) == 0 && (battleResult == 1 && victoryStep == 1 || battleResult == 2 && eventStep == 1 || battleResult == 3 || battleResult == 4)) {
            hintFlags |= 0x80;
            infoBarMessages = scrollingMessages;
            scrollingMessages = loadText(18);
            previousScreen = screenState;
            menuItem = 0;
            screenState = 7;
            optionPage = 0;
        } else if ((hintFlags & 0x100) == 0 && (battleResult == 1 && victoryStep == 1 || battleResult == 2 && eventStep == 1 || battleResult == 3 || battleResult == 4)) {
            hintFlags |= 0x100;
            gameActionStatusFlag = true;
            scrollingMessages = loadText(100);
        }
    }

    private final void drawTitle() {
        renderer.drawImage(renderer.viewX + 64, renderer.viewY, 5, 17, 0);
        renderer.drawSprite(renderer.viewX + 64, renderer.viewY, 23, 0, 0);
        drawText(texts[10][screenState][0], renderer.viewX + 64, renderer.viewY + 7, 0, 17, 0);
        // Body text uses side-arrow paging (mode 1) with five lines per page, followed by a
        // two-column menu.
        drawPagedList(scrollingMessages, 5, 64, 25, 1);
        showMenu(hints[31], hints[32]);
    }

    private final void setMode(byte mode) {
        // All projectiles and the attack state are cleared before the view moves, so nothing from
        // the old mode is left on screen.
        clearBullets();
        clearMissiles();
        clearExplosions();
        clearShots();
        
        attackPhase = 0;
        weaponKey = 0;
        battleActive = false;
        
        // Mode 0 views x 840 and spawns a wave; mode 1 views (0, 20) and spawns the first wave.
        // Any other mode only clears and randomizes.
        if (mode == 0) {
            renderer.setView(840, 0);
            spawnWave();
        } else if (mode == 1) {
            renderer.setView(0, 20);
            spawnFirstWave();
        }
        
        randomizeStart();
    }

    private final void drawOptionMenu() {
        renderer.drawImage(renderer.viewX + 64, renderer.viewY, 5, 17, 0);
        renderer.drawSprite(renderer.viewX + 64, renderer.viewY, 23, 0, 0);
        drawText(texts[10][7][0], renderer.viewX + 64, renderer.viewY + 7, 0, 17, 0);
       
        if (optionPage == 0) {
            drawPagedList(scrollingMessages, 3, 64, 25, 1);
            showMenu(hints[34], hints[35]);
        } else {
            // Page p picks frame 71 + 2 * (p - 1), except that page 2 uses 77 and page 4 uses 73.
            // Pages 1, 3 and 5 therefore give 71, 75 and 79.
            int frame_selected = 71 + 2 * (optionPage - 1);
            if (optionPage - 1 == 1) frame_selected = 77;
            else if (optionPage - 1 == 3) frame_selected = 73;
            
            renderer.drawSprite(renderer.viewX + 64 - (renderer.frameSizes[frame_selected][0] >> 1), renderer.viewY + 20, frame_selected, 0, 0);
            drawPagedList(scrollingMessages, 2, 64, 40, 1);
            String[] caption = hints[34];
            // Page 4 swaps in hints[13] as the middle column caption.
            if (optionPage == 4) caption = hints[13];
            showMenu3(hints[33], caption, hints[35]);
        }
    }

    // Moves the player to the right until it has left the screen
    private final void updateFlee() {
        // Moves 2 pixels right each frame. The edge test below runs only on frames where the
        // counter was exactly 10 before being incremented.
        playerStats[11] += 2;
        if (playerStats[14]++ == 10) {
            // The first test asks whether the sprite's right edge has passed the view's right
            // edge; the inner test asks whether its left edge has too. With a 20-pixel frame and
            // viewX 0, this means x > 118 and x > 138.
            if (playerStats[11] + (renderer.frameSizes[playerStats[0]][0] >> 1) > renderer.viewX + 128) {
                // Resetting the counter makes the edge test run again after another ten frames.
                playerStats[14] = 0;
                if (playerStats[11] - (renderer.frameSizes[playerStats[0]][0] >> 1) > renderer.viewX + 128) {
                    battleResult = 0;
                    screenState = 13;
                    gameState = 3;
                    battleActive = false;
                    // A finished flee returns the player to the location where this round started.
                    location = startLocation;
                    lastLocation = startLocation;
                }
            } else {
                // If the player has not reached the edge when the check runs, the flee state is
                // cleared and fleeing stops.
                playerStats[10] = 0;
            }
        }
    }

    private final void updateEffects() {
        for (byte m = 0; (int) m < 25; m += (byte) 1) {
            if (bullets[(int) m][7] != 0) {
                moveBullet((int) m);
                // Cycles the frame offset from 0 up to count - 1; a 3-frame bullet shows 0, 1, 2,
                // 0.
                bullets[(int) m][5] = bullets[(int) m][5] + 1 == bullets[(int) m][6] ? 0 : bullets[(int) m][5] + 1;
                // Shifting right by 8 turns the 8.8 fixed-point position into pixels.
                renderer.drawSprite(bullets[(int) m][0] >> 8, bullets[(int) m][1] >> 8, bullets[(int) m][4] + bullets[(int) m][5], 0, 0);
            }
        }
    }
}
