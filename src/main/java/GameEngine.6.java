/**
 * Draws the dialog overlay for the current mode and the map of selectable cells, and plays the
 * animation that moves the marker along a path between cells. All three share static state.
 * drawScreen picks its layout from dialogMode and, in the purchase mode, changes addState and
 * addCounts from key input. drawBoard draws cells at positions read from atkTable/defTable. While
 * dirty is set, drawBoard hands each frame to advanceSegment. advanceSegment steps a point index
 * through precomputed curve segments. It can pause for a flash or celebration when battleResult
 * asks for one, and at the destination it commits the move and clears the path data.
 */
public class GameEngine {

    private static Renderer renderer;
    /**
     * Only keys[1] and keys[6] are read here; drawScreen treats them as left/right focus moves in
     * dialog mode 8.
     */
    private static Controller canvas;
    /**
     * Indexed as [group][entry][line]; groups 9, 12, 13, 19, 20, 24, 26 and 27 are read below.
     */
    private static String[][][] textTable;
    private static String[][] hints;

    private static int blinkTick;
    /**
     * Drawn by dialog modes 0, 1, 4 and 7; advanceSegment replaces it with getTextLines(103) once
     * a celebration finishes.
     */
    private static String[] messageLines = {""};
    private static boolean running = true;
    private static int scrollOffset = -32;
    private static byte difficulty;

    private static byte cursorSlot;
    private static byte dir;
    private static byte currentPort = 0;

    /**
     * Number of entries from the difficulty row of levelTable that drawBoard draws; it must stay
     * within that row's 7 entries.
     */
    private static byte hullLevel = 4;
    private static byte fromPort = 0;

    private static byte toPort = 0;

    /**
     * Each row lists 7 cell indices into the 10-entry position tables, and difficulty selects the
     * row, so difficulty must be 0 to 2.
     */
    private static byte[][] levelTable = {{0, 4, 6, 1, 2, 8, 5}, {7, 4, 3, 5, 8, 2, 9}, {9, 5, 7, 2, 1, 6, 8}};
    /**
     * Indexed by currentPort and passed as the x target of renderer.scrollTo when a move is committed.
     */
    private static short[] hpTable = {576, 256, 708, 193, 320, 641, 384, 128, 511, 451};

    /**
     * Used by drawBoard as each cell's x offset from renderer.originX; defTable below gives the
     * matching y offset.
     */
    private static short[] atkTable = {46, 21, 57, 83, 85, 85, 110, 53, 19, 9};

    private static short[] defTable = {55, 82, 73, 87, 61, 37, 25, 21, 32, 67};
    private static byte attackRange = 2;
    private static short cargoLoad = 0;

    private static short cargoCapacity = 0;
    private static int cash = 0;
    private boolean busy2 = false;

    private static byte bonusCounter;

    /**
     * Row into taskTable, textTable[26] and textTable[27]; mode 6 also takes its header from
     * textTable[12][4 + fleetValue].
     */
    private static int fleetValue = 3;

    private static int debt = 0;

    /**
     * Selects the drawScreen branch 0 to 8; any other value draws only the header.
     */
    private static int dialogMode;

    private static int addCursor = 0;
    /**
     * Focus in mode 8: 0 is the number field, 1 and 2 are the two buttons; left/right clamp it to
     * 0..2.
     */
    private static int addState = 0;

    private static short[] addCounts = new short[4];

    /**
     * Per-item prices shown in mode 8; the largest, 25000, still fits a short.
     */
    private static short[] addCosts = {6000, 1000, 1000, 25000};

    private static short[] addBase = new short[4];

    /**
     * True while a path animation is in progress; drawBoard then calls advanceSegment instead of
     * blinking the cursor.
     */
    private static boolean dirty = false;

    /**
     * Segment count of the current path; the last segment (pathLength - 1) ends at the selected
     * cell.
     */
    private static byte pathLength = 0;

    /**
     * Point index within the current segment; animTimer below is the segment index.
     */
    private static int animFrame = 0;
    private static int animTimer = 0;

    /**
     * Flat waypoint list of x,y pairs: waypoint k sits at cache[2k], cache[2k+1], and segment k
     * runs from waypoint k-1 to waypoint k.
     */
    private static short[] cache;
    /**
     * curveX and curveY are parallel per-segment point arrays; advanceSegment fills later segments
     * one at a time via buildCurve.
     */
    private static int[][] curveX;

    private static int[][] curveY;
    /**
     * Segment whose midpoint triggers the flash or celebration chosen by battleResult.
     */
    private static int gridOffset = 0;

    /**
     * While busy, the marker flashes and animFrame does not advance; fadeDir counts the flash
     * frames.
     */
    private boolean busy;
    private byte fadeDir;
    private boolean celebrating;
    private int celebrateFrame;
    public static boolean autoBattle = false;
    private static byte pageIndex;
    private byte gameState;

    private final short[][] taskTable;
    /**
     * Entry 1 is a current value and entry 15 its maximum; both feed the bars and computeRate, so
     * entry 15 must not be zero.
     */
    private static short[] stats = new short[18];
    /**
     * Codes read in advanceSegment: 1, 3 and 4 flash mid-path, 5 celebrates, and 2 stops at the
     * destination without committing the move.
     */
    private static int battleResult;
    private byte animTick;
    private byte animLoop;
    private int[][] bullets;
    private final byte columns;
    private final byte cellHeight2;
    private final byte frameDelay;
    private byte cellIndex;

    private final short baseCost;
    private byte cursorIndex;

    public static byte level;
    private static int counter;

    private static byte bonusKind;

    private static byte eventLevel;
    private static String[] altLabels;

    private static String[] helpTitles;
    private static String[] hintLines;
    private static String[] alertOptionsA;
    private static byte digitCount = 0;

    byte pending;
    static String atkTotal = "";
    public static byte globalMode = 0;

    private void drawScreen() {
        boolean leftHeld = canvas.keys[1];
        boolean rightHeld = canvas.keys[6];
        int textLeft = 0;
        int textTop = 0;
        if (leftHeld && dialogMode == 8) {
            // Moving back onto the field sets digitCount to the current count's length, e.g. 120
            // gives 3, so input continues after the existing digits; a zero count starts with
            // none.
            addState = addState > 0 ? addState - 1 : 0;
            if (addState == 0 && addCounts[addCursor] != 0) {
                digitCount = (byte) ("" + addCounts[addCursor]).length();
            } else digitCount = 0;
            clearKeys();
        } else if (rightHeld && dialogMode == 8) {
            addState = addState < 2 ? addState + 1 : 2;
            clearKeys();
        }

        renderer.fillRect(renderer.originX + 64, renderer.originY, 5, 17, 0);
        String headerText = textTable[9][5][0];
        // Mode 6 swaps the generic header for a fleet-specific title.
        if (dialogMode == 6) {
            headerText = textTable[12][4 + fleetValue][0];
        }
        int lineY = 7;
        renderer.drawImage(renderer.originX + 64, renderer.originY, 23, 0, 0);

        drawText(headerText, renderer.originX + 64, renderer.originY + 7, 0, 17, 0);
        // These modes draw two extra images 30 pixels down, and the body text starts a further 25
        // below, at y offset 62.
        if (dialogMode == 0 || dialogMode == 1 || dialogMode == 3) {
            lineY += 30;
            renderer.drawImage(renderer.originX + 64, renderer.originY + lineY, 14, 0, 0);
            renderer.drawImage((renderer.originX + 64), renderer.originY + lineY, 20, 0, 0);
        }
        switch (dialogMode) {
            case 0:

                lineY += 25;
                drawPagedList(messageLines, 2, 64, lineY, 1);
                showMenu(hints[12], hints[14]);
                break;
            case 1:
                lineY += 25;
                drawPagedList(messageLines, 2, 64, lineY, 1);
                showMenu3(altLabels, hints[12], hints[14]);
                break;
            case 2:
                int sx = renderer.originX + 64;
                int sy = renderer.originY + 50;

                renderer.drawImage(sx, sy, attackRange, 0, 0);
                renderer.drawImage(renderer.originX + 64 - (renderer.spriteSizes[69][0] >> 1), renderer.originY + 50 + 2, 69, 0, 0);
                //bar
                int barLen = stats[1] * 23 / stats[15];
                renderer.drawBar(renderer.originX + 64 - (renderer.spriteSizes[69][0] >> 1) + 4 + barLen, renderer.originY + 52 + 4, 23 - barLen, 2, 5);

                drawText("" + formatNumber(cash), renderer.originX + 55, renderer.originY + 65, 0, 20, 0);
                renderer.drawImage(renderer.originX + 35, renderer.originY + 67, 108, 0, 0);

                drawText(hints[19][0] + " " + formatNumber(computeRate()), renderer.originX + 64, renderer.originY + 76, 0, 17, 0);
                showMenu3(hints[20], hints[21], hints[14]);
                break;
            case 3:
                lineY += 25;
                drawMenuRows(helpTitles, hintLines, 2, 64, lineY, 0);
                break;
            case 4:
                sx = renderer.originX + 64 - 30;
                sy = renderer.originY + 50;
                renderer.drawImage(sx, sy, attackRange, 0, 0);
                renderer.drawImage(renderer.originX + 64 - (renderer.spriteSizes[69][0] >> 1) - 30, renderer.originY + 50 + 2, 69, 0, 0);
                //bar
                barLen = stats[1] * 23 / stats[15];
                renderer.drawBar(renderer.originX + 64 - (renderer.spriteSizes[69][0] >> 1) + 4 + barLen - 30, renderer.originY + 52 + 4, 23 - barLen, 2, 5);

                drawText("" + formatNumber(cash), renderer.originX + 85, renderer.originY + 40, 0, 20, 0);
                renderer.drawImage(renderer.originX + 65, renderer.originY + 42, 108, 0, 0);
                drawText(hints[19][0] + " " + formatNumber(computeRate()), renderer.originX + 64, renderer.originY + 64 + 3, 0, 17, 0);

                drawPagedList(messageLines, 2, 64, 79, 1);
                showMenu(hints[15], hints[16]);
                break;
            case 5:
                sx = renderer.originX + 64;
                sy = renderer.originY + 50;
                renderer.drawImage(sx, sy, attackRange, 0, 0);
                drawText("" + formatNumber(cash), renderer.originX + 55, renderer.originY + 65, 0, 20, 0);
                renderer.drawImage(renderer.originX + 35, renderer.originY + 67, 108, 0, 0);
                showMenu3(hints[22], hints[23], hints[14]);
                break;
            case 6:
                sx = renderer.originX + 64;
                sy = renderer.originY + 50 - 3;
                // Column 0 of the fleet's taskTable row is used as an image id.
                int iconId = taskTable[fleetValue][0];
                renderer.drawImage(sx, sy, iconId, 0, 0);
                //cash
                drawText("" + formatNumber(cash), renderer.originX + 55, renderer.originY + 65 - 13, 0, 20, 0);
                renderer.drawImage(renderer.originX + 35, renderer.originY + 67 - 13, 108, 0, 0);

                int rowY = 64;
                int baseY = rowY;
                // Page p uses label lists textTable[24][2p] and [2p+1]. rowY grows by row * 9 on
                // each pass, so offsets accumulate: 64, 73, 91.
                for (int row = 0; row < textTable[24][pageIndex * 2].length; row++) {
                    rowY += row * 9;

                    drawText(textTable[24][pageIndex * 2][row], renderer.originX + 64 - 32 + 3, renderer.originY + rowY, 0, 17, 0);
                    if (row == 0) {
                        drawText(":", renderer.originX + 64, renderer.originY + rowY, 0, 20, 0);
                    }
                }
                // Pages 0 and 3 show text lines from textTable[26] or [27]; pages 1 and 2 show a
                // single taskTable number instead.
                if (pageIndex == 0 || pageIndex == 3) {

                    String[] lines = textTable[26][fleetValue];
                    if (pageIndex == 3) {
                        lines = textTable[27][fleetValue];
                    }
                    for (int row = 0; row < lines.length; row++) {

                        drawText(lines[row], renderer.originX + 64 + 32, renderer.originY + baseY + row * 9, 0, 17, 0);
                        rowY += row * 9;
                    }

                } else if (pageIndex == 1 || pageIndex == 2) {
                    String valueText = "" + taskTable[fleetValue][3];
                    if (pageIndex == 2) {
                        valueText = "" + taskTable[fleetValue][7];

                    }
                    drawText(valueText, renderer.originX + 64 + 32, renderer.originY + baseY, 0, 17, 0);
                }
                rowY += 13;

                // The second label block is drawn only when textTable[24] has an entry at 2p + 1.
                if (pageIndex * 2 + 1 < textTable[24].length) {

                    for (int row = 0; row < textTable[24][pageIndex * 2 + 1].length; row++) {

                        drawText(textTable[24][pageIndex * 2 + 1][row], renderer.originX + 64 - 32, renderer.originY + rowY + row * 9, 0, 17, 0);
                        if (row == 0) {
                            drawText(":", renderer.originX + 64, renderer.originY + rowY, 0, 20, 0);

                        }
                    }

                    // Column 1 is the default; page 1 shows column 8 and page 2 shows the
                    // formatted debt.
                    String valueText = "" + taskTable[fleetValue][1];

                    if (pageIndex == 1) {
                        valueText = "" + taskTable[fleetValue][8];
                    } else if (pageIndex == 2) {
                        valueText = "" + formatNumber(debt);
                    }
                    drawText(valueText, renderer.originX + 64 + 32, renderer.originY + rowY, 0, 17, 0);
                }
                // The arrows imply pages 0 to 3: right arrow while more pages follow, left arrow
                // after the first.
                if (pageIndex < 3) {
                    renderer.drawImage(renderer.originX + 128 - 20, renderer.originY + 128 - 33, 112, 0, 0);
                }

                if (pageIndex > 0) {
                    renderer.drawImage(renderer.originX + 15, renderer.originY + 128 - 33, 111, 0, 0);
                }
                showMenu(hints[24], hints[14]);
                break;
            case 7:
                sx = renderer.originX + 64 - 30;
                sy = renderer.originY + 50;
                renderer.drawImage(sx, sy, attackRange, 0, 0);
                renderer.drawImage(renderer.originX + 64 - (renderer.spriteSizes[69][0] >> 1) - 30, renderer.originY + 50 + 2, 69, 0, 0);
                //bar
                barLen = stats[1] * 23 / stats[15];
                renderer.drawBar(renderer.originX + 64 - (renderer.spriteSizes[69][0] >> 1) + 4 + barLen - 30, renderer.originY + 52 + 4, 23 - barLen, 2, 5);

                drawText("" + formatNumber(cash), renderer.originX + 85, renderer.originY + 40, 0, 20, 0);
                renderer.drawImage(renderer.originX + 65, renderer.originY + 42, 108, 0, 0);
                drawText(textTable[24][5][0] + " : " + formatNumber(debt), renderer.originX + 64, renderer.originY + 64, 0, 17, 0);

                drawPagedList(messageLines, 2, 64, 74, 1);
                showMenu(hints[15], hints[16]);
                break;
            case 8:
                // Maps cursor to image: 0 gives 71, 1 gives 77, 2 gives 75, 3 gives 73.
                int sprite = 71 + 2 * addCursor;
                if (addCursor == 1) sprite = 77;
                else if (addCursor == 3) sprite = 73;
                renderer.drawImage(renderer.originX + 64 - (renderer.spriteSizes[sprite][0] >> 1), renderer.originY + 2 + (renderer.spriteSizes[41][1] >> 1) - (renderer.spriteSizes[sprite][1] >> 1), sprite, 0, 0);

                drawText(textTable[20][addCursor][0], renderer.originX + 64, renderer.originY + 37, 0, 17, 0);
                // arrows for switching between the purchasable items
                renderer.drawImage(renderer.originX + 64 - 25, renderer.originY + 22, 111, 0, 0);
                renderer.drawImage(renderer.originX + 64 + 20, renderer.originY + 22, 112, 0, 0);
                lineY = 47;
                int rowStep = 11;
                for (int row = 0; row < textTable[19].length; row++) {
                    drawText(textTable[19][row][0], renderer.originX + 20, renderer.originY + lineY + row * rowStep, 0, 20, 0);
                }
                drawText("" + formatNumber(addCosts[addCursor]), (renderer.originX + 64 + 32), renderer.originY + lineY, 0, 17, 0);
                drawText("" + addBase[addCursor], (renderer.originX + 64 + 32), renderer.originY + lineY + rowStep, 0, 17, 0);

                // editNumberField returns the possibly edited value, has focus only when addState
                // is 0, and the result is narrowed back to a short.
                addCounts[addCursor] = (short) editNumberField(64 + 12, lineY + rowStep * 2 - 2, 40, 12, 3, addState == 0, addCounts[addCursor]);

                drawText(cargoLoad + "/" + cargoCapacity, (renderer.originX + 64 + 32), renderer.originY + lineY + rowStep * 3, 0, 17, 0);

                drawText("" + formatNumber(cash), (renderer.originX + 64 - 9), renderer.originY + lineY + rowStep * 4, 0, 20, 0);
                renderer.drawImage(renderer.originX + 64 - 29, renderer.originY + 2 + lineY + rowStep * 4, 108, 0, 0);

                // Buttons 1 and 2 match addState 1 and 2; the focused one shows image 1 instead of
                // 0 when blinkTick % 10 is 6 to 9.
                for (int button = 1; button <= 2; button++) {
                    lineY = renderer.originY + 128 - 24;
                    int iconId2 = 0;
                    // the selected button blinks
                    if (button == addState && blinkTick % 10 > 5) {
                        iconId2++;
                    }
                    String labelText = hints[24][0];
                    if (button == 2) {
                        labelText = hints[14][0];
                    }

                    renderer.drawImage(renderer.originX + 64, lineY + ((button - 1) * 13), iconId2, 0, 0);
                    // Label baseline is lineY + button * 13 - 11, i.e. 2 pixels below the top of
                    // that button's image row.
                    drawText(labelText, renderer.originX + 64, lineY + button * 13 - 11, 0, 17, 0);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Returns 0 at full value. Otherwise it returns stats[15] * (stats[15] - stats[1]) / |50 -
     * cellIndex * 15| in integer math, e.g. max 120, current 60, cellIndex 1 gives 7200 / 35 =
     * 205. The divisor is 50, 35, 20, 5 or 10 for cellIndex 0..4, never zero or negative.
     */
    private final int computeRate() {

        if (stats[1] == stats[15]) return 0;
        return stats[15] * (stats[15] - stats[1]) / Math.abs(50 - cellIndex * 15);
    }

    private final void updateLevel() {
        // Groups levels by five, e.g. level 12 gives 2; level 25 and above yields more than 4 and
        // falls back to 0.
        cellIndex = (byte) (level / 5);
        if (cellIndex > 4) cellIndex = 0;
    }

    private void drawBoard() {
        renderer.fillRect(renderer.originX, renderer.originY, 9, 20, 0);
        // Draws the first hullLevel cells of the current difficulty row as image 51 at their table
        // coordinates.
        for (int slot = 0; slot < hullLevel; slot++) {
            byte cell = levelTable[difficulty][slot];
            renderer.drawImage(renderer.originX + atkTable[cell], renderer.originY + defTable[cell], 51, 0, 0);

        }
        int shift = 0;
        // Per-cell label nudges; the check for 1 and 8 runs last and sets shift to 8 for those two
        // cells.
        if (toPort == 6) {
            shift = -5;
        } else if (toPort == 9) {
            shift = 16;
        }
        if (toPort == 1 || toPort == 8) {
            shift = 8;
        }
        drawText(textTable[13][toPort][0], renderer.originX + atkTable[toPort] + shift, renderer.originY + defTable[toPort] - 13, 0, 17, 0);
        // During a move the path animation replaces the cursor; otherwise the cursor at
        // fromPort blinks 4 ticks in every 10.
        if (dirty) {
            advanceSegment();
        } else {
            if (blinkTick % 10 > 5) {
                renderer.drawImage(renderer.originX + atkTable[fromPort], renderer.originY + defTable[fromPort],
                        53, 0, 0);
            }
        }

        // Marker 104 appears only when idle, gameState is 0, bonusKind is 4 and the current cell
        // equals eventLevel.
        if (!dirty && gameState == 0 && bonusKind == 4 && toPort == eventLevel) {
            renderer.drawImage(renderer.originX + atkTable[toPort],
                    renderer.originY + defTable[toPort] + 3, 104, 0, 0);
        }
        renderer.fillRect(renderer.originX, renderer.originY + 128, 7, 36, 0);

        if (!dirty) {

            drawSprite(renderer.originX + atkTable[toPort],
                    renderer.originY + defTable[toPort]);

            drawText(hints[27][0], renderer.originX + 64, renderer.originY + 128 - 7, 0, 17, 0);

        } else {
            // While moving, the hint line shows only when stats[1] is below its maximum.
            if (stats[1] < stats[15]) {
                drawText(hints[39][0] + " " + hints[39][1], renderer.originX + 64, renderer.originY + 128 - 7, 0, 17, 0);
            }
        }
        drawDateLine();
    }

    private void advanceSegment() {
        int pointX = 0;
        int pointY = 0;
        // segments already travelled
        for (int segment = 0; segment < animTimer; ++segment) {
            for (int dx = 0; dx < curveX[segment].length; ++dx) {
                pointX = renderer.originX + curveX[segment][dx];
                pointY = renderer.originY + curveY[segment][dx];
                renderer.drawImage(renderer.originX + curveX[segment][dx], renderer.originY + curveY[segment][dx], 52, 0, 0);

            }
        }

        // current segment up to the current frame
        for (int step = 0; step < animFrame && step < curveX[animTimer].length; ++step) {
            renderer.drawImage(renderer.originX + curveX[animTimer][step], renderer.originY + curveY[animTimer][step], 52, 0, 0);
            pointX = curveX[animTimer][step];
            pointY = curveY[animTimer][step];
            if (step == animFrame - 1) {
                pointX = curveX[animTimer][step];
                pointY = curveY[animTimer][step];
                renderer.drawImage(renderer.originX + curveX[animTimer][step], renderer.originY + curveY[animTimer][step], 53, 0, 0);
            }
        }

        // halfway through the target segment the move result is shown
        if ((battleResult == 1 || battleResult == 3)
                && animTimer == gridOffset && animFrame == curveX[animTimer].length / 2) {
            busy = true;
        } else if (battleResult == 5 && animTimer == gridOffset && animFrame == curveX[animTimer].length / 2) {
            celebrating = true;
        } else if (battleResult == 4 && animTimer == gridOffset && animFrame == curveX[animTimer].length / 2) {
            busy = true;
        }

        // One point per frame, and only while no flash or celebration holds the animation.
        if (!busy && !celebrating) {
            animFrame++;
            // True after the last point of the final segment has been reached.
            if (animTimer == pathLength - 1 && animFrame == curveX[animTimer].length) {
                // destination reached
                if (battleResult == 2) {
                    busy2 = true;
                    dir = 9;
                } else {
                    // Commits the move: the selected cell becomes both currentPort and fromPort,
                    // the view scrolls to hpTable of that cell, and stats, location and cellIndex
                    // are recomputed.
                    settleTurn();
                    currentPort = toPort;
                    fromPort = toPort;
                    dir = 12;
                    cursorSlot = nextCursorSlot();
                    renderer.scrollTo(hpTable[currentPort], 0);
                    recalcStats();
                    refreshLocation();
                    updateLevel();
                    animTick++;
                    animLoop++;
                }
                // Animation state and curve data are released, so the next move must build a new
                // path.
                dirty = false;
                animFrame = 0;
                animTimer = 0;
                cache = null;
                curveX = null;
                curveY = null;
            } else if (animFrame == curveX[animTimer].length) {
                animTimer++;
                animFrame = 0;
                if (animTimer == pathLength - 1) {
                    buildCurve(animTimer, cache[(animTimer - 1) * 2 + 0], cache[(animTimer - 1) * 2 + 1], atkTable[toPort], defTable[toPort]);
                } else {
                    buildCurve(animTimer, cache[(animTimer - 1) * 2 + 0], cache[(animTimer - 1) * 2 + 1], cache[animTimer * 2 + 0], cache[animTimer * 2 + 1]);
                }
            }
        } else if (busy) {
            // The flash shows on two of every three ticks; after fadeDir passes 15 the pause ends
            // and dir becomes 9. fadeDir is not reset here.
            if (blinkTick % 3 != 0) {
                renderer.drawImage(renderer.originX + pointX, renderer.originY + pointY, 104, 0, 0);
            }
            if (++fadeDir > 15) {
                busy = false;
                dir = 9;
            }
        } else if (celebrating) {
            // Cycles images 105 to 107 at the marker's position.
            renderer.drawImage(renderer.originX + pointX, renderer.originY + pointY, 105 + celebrateFrame % 3, 0, 0);
            if (++celebrateFrame >= 18) {
                battleResult = 0;
                // The celebration ends, so the marker moves on; the count starts again for the
                // next celebration, whose settleTurn, autoBattle and message then run too.
                celebrating = false;
                if (celebrateFrame == 18) {
                    settleTurn();
                    autoBattle = true;
                    messageLines = getTextLines(103);
                }
                celebrateFrame = 0;
            }
        }
    }

}
