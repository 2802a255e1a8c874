/*
 * Draws a game's map and menu screens and moves a marker along a path across the map. drawScreen
 * draws whichever numbered menu `mode` selects, and in mode 8 it also handles the up and down
 * keys. drawMain draws the map's active cells and the chosen target, and while `animating` is set
 * it calls updatePath once per frame. updatePath advances the marker one point per frame over
 * per-segment point arrays that buildSegment fills one segment at a time from `pathCoords`. It
 * pauses the marker for hit or flight events, and at the end of the path it clears the path state
 * and either sets `gameState` to 9 or calls advanceDay.
 */
import java.util.Random;

public final class GameWorld {
    private static SpriteEngine graphics;
    private static GameCanvas canvas;
    private static String[][][] labelTable;
    private static String[][] labelLists;
    private static Random rand;
    private static int tick;
    /**
     * Lines of text drawn by drawTextBlock; each event replaces the whole array with the result of
     * readMessages or splitLines.
     */
    private static String[] message = {""};
    private static String[] auxText;
    private static boolean firstPass = true;
    private static int baseOffset = -44;
    /**
     * Row index into activeTargets, so it must stay between 0 and 2.
     */
    private static byte selectedMap;
    public static byte gameState;
    /**
     * Only the first numTargets entries of a map's row are drawn or can be picked as a new target,
     * so it must not exceed 7.
     */
    private static byte numTargets = 4;
    /**
     * currentCell and targetCell index xPositions and yPositions, so they must stay between 0 and
     * 9.
     */
    private static byte currentCell = 0;
    private static byte targetCell = 0;
    // Map cells that are active on each map
    private static byte[][] activeTargets = {{0, 4, 6, 1, 2, 8, 5}, {7, 4, 3, 5, 8, 2, 9}, {9, 5, 7, 2, 1, 6, 8}};
    // Screen coordinates of the map cells
    private static short[] xPositions = {70, 46, 85, 120, 135, 140, 155, 90, 35, 10};
    /**
     * Paired with xPositions by cell index; for example, cell 6 is drawn at (155, 35) relative to
     * the graphics offset.
     */
    private static short[] yPositions = {95, 152, 134, 145, 98, 66, 35, 33, 50, 106};
    private static byte cursorSprite = 2;
    private static short ammo = 0;
    private static short attempts = 0;
    private static int money = 0;
    private boolean arrived = false;
    private static int category = 3;
    private static int fee = 0;
    private static int mode;
    private static int selectedItem = 0;
    private static int menuRow = 0;
    /**
     * quantities, prices and holdings are all indexed by selectedItem, from 0 to 3; prices fit in
     * a short because the largest, 25000, is below 32767.
     */
    private static short[] quantities = new short[4];
    private static short[] prices = {6000, 1000, 1000, 25000};
    private static short[] holdings = new short[4];
    private static int counter = 0;
    private static boolean animating = false;
    private static byte segmentCount = 0;
    private static int pathStep = 0;
    private static int currentSegment = 0;
    /**
     * Flat waypoint list: waypoint k is at indexes 2k and 2k+1, and waypoint k-1 is where segment
     * k starts.
     */
    private static short[] pathCoords;
    /**
     * pathX[s] and pathY[s] hold the sampled points of segment s, allocated by buildSegment.
     */
    private static int[][] pathX;
    private static int[][] pathY;
    /**
     * Segment on which the halfway-point event of the current phase fires.
     */
    private static int eventSegment = 0;
    private boolean hitTarget = false;
    private byte hitCounter = 0;
    private boolean flying = false;
    private byte flyCounter = 0;
    private static byte eventFlag = 0;
    public int markerX = 0;
    public int markerY = 0;
    public static boolean battleActive = false;
    private static byte upgradePage;
    private byte outcome = 0;
    /**
     * stats[1] is the current value and stats[15] the maximum in the progress bar and score;
     * stats[15] is a divisor there, so it must not be zero.
     */
    private static short[] stats = new short[19];
    private static int phase;
    private byte stage = 4;
    private byte difficulty = 0;
    private static byte alertLevel;
    private static byte activeMode = 7;
    /**
     * With its initial value 11 it matches no entry of activeTargets, so the poison checks stay
     * false until it is changed.
     */
    private static byte poisonCell = 11;
    private static String[] extraColumn;
    private static String[] WarItem;
    private static String[] WarItemDesc;
    private static StringBuffer textBuffer;
    /**
     * Number of digits of the selected quantity, for example 3 for a quantity of 150.
     */
    private static byte hintLength = 0;

    /**
     * Reads the up and down keys only in mode 8, clamping menuRow to 0..2 and clearing the key
     * states, so that one press moves exactly one row.
     */
    private void drawScreen() {
        boolean isUp = canvas.keyStates[1];
        boolean isDown = canvas.keyStates[6];
        int GetAdd = 0;
        int GetDis = 0;
        if (isUp && mode == 8) {
            menuRow = menuRow > 0 ? menuRow - 1 : 0;
            if (menuRow == 0 && quantities[selectedItem] != 0) {
                // Set only when moving onto row 0 with a non-zero quantity; any other up move
                // resets it to 0.
                hintLength = (byte) new StringBuffer().append("").append(quantities[selectedItem]).toString().length();
            } else {
                hintLength = 0;
            }
            clearKeyStates();
        } else if (isDown && mode == 8) {
            menuRow = menuRow < 2 ? menuRow + 1 : 2;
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
        graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 10, 23, 0, 0);
        drawText(topText, graphics.offsetX + 88, graphics.offsetY + 20, 0, 17, 0);

        // Modes 0, 1 and 3 add two sprites at y 50 and push the text start from 10 to 50, and
        // their cases then add 30 more, giving 80.
        if (mode == 0 || mode == 1 || mode == 3) {
            y += 40;
            graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 50, 14, 0, 0);
            graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 50, 20, 0, 0);
        }

        switch (mode) {
            case 0:
                y += 30;
                drawTextBlock(message, 3, 88, y, 1);
                drawTwoColumnList(labelLists[12], labelLists[14]);
                return;
            case 1:
                y += 30;
                drawTextBlock(message, 3, 88, y, 1);
                drawTextBlock(message, 3, 88, y, 1);
                drawThreeColumnList(extraColumn, labelLists[12], labelLists[14]);
                return;
            case 2: {
                graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 75, cursorSprite, 0, 0);
                // Subtracting half of spriteData[58][0] centres sprite 58 on x 88, treating that
                // entry as its width.
                graphics.addLine(graphics.offsetX + 88 - (graphics.spriteData[58][0] >> 1), graphics.offsetY + 77, 58, 0, 0);
                // Part of the progress bar that is left empty
                int progressv = stats[1] * 32 / stats[15];
                // Covers the empty part of the 32-pixel bar to the right of the fill; for example,
                // stats[1] 30 of stats[15] 60 gives progressv 16, so 16 pixels are covered
                // starting 6 + 16 pixels into the frame.
                graphics.addSetColor(graphics.offsetX + 88 - (graphics.spriteData[58][0] >> 1) + 6 + progressv,
                        graphics.offsetY + 77 + 7, 32 - progressv, 1, 5);
                drawText("" + formatCount2(money), graphics.offsetX + 55, graphics.offsetY + 100, 0, 20, 0);
                graphics.addLine(graphics.offsetX + 35, graphics.offsetY + 105, 93, 0, 0);
                drawText(labelLists[19][0] + " " + formatCount2(computeScore()), graphics.offsetX + 88,
                        graphics.offsetY + 115, 0, 17, 0);
                drawThreeColumnList(labelLists[20], labelLists[21], labelLists[14]);
                return;
            }
            case 3:
                y += 30;
                drawScrollList(WarItem, WarItemDesc, 5, 88, y, 0);
                return;
            case 4: {
                graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 75, cursorSprite, 0, 0);
                graphics.addLine(graphics.offsetX + 88 - (graphics.spriteData[58][0] >> 1), graphics.offsetY + 77, 58, 0, 0);
                int progressv = stats[1] * 32 / stats[15];
                graphics.addSetColor(graphics.offsetX + 88 - (graphics.spriteData[58][0] >> 1) + 6 + progressv,
                        graphics.offsetY + 77 + 7, 32 - progressv, 1, 5);
                drawText("" + formatCount2(money), graphics.offsetX + 55, graphics.offsetY + 93, 0, 20, 0);
                graphics.addLine(graphics.offsetX + 35, graphics.offsetY + 98, 93, 0, 0);
                drawText(labelLists[19][0] + " " + formatCount2(computeScore()), graphics.offsetX + 88,
                        graphics.offsetY + 110, 0, 17, 0);
                drawTextBlock(message, 3, 88, 124, 1);
                drawTwoColumnList(labelLists[15], labelLists[16]);
                return;
            }
            case 5:
                graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 75, cursorSprite, 0, 0);
                drawText("" + formatCount2(money), graphics.offsetX + 85, graphics.offsetY + 93, 0, 20, 0);
                graphics.addLine(graphics.offsetX + 65, graphics.offsetY + 98, 93, 0, 0);
                drawThreeColumnList(labelLists[22], labelLists[23], labelLists[14]);
                return;
            case 6: {
                // Column 0 of the category's upgradeTable row supplies the sprite id drawn in the
                // picture slot.
                graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 75, upgradeTable[category][0], 0, 0);
                drawText("" + formatCount2(money), graphics.offsetX + 95, graphics.offsetY + 85, 0, 20, 0);
                graphics.addLine(graphics.offsetX + 75, graphics.offsetY + 90, 93, 0, 0);
                int currentValue = 100;
                // Each row adds i*11 to y, so three rows land at 100, 111 and 133, and the final y
                // is the start point for the second block.
                for (int i = 0; i < labelTable[24][upgradePage * 2].length; i++) {
                    currentValue += i * 11;
                    drawText(labelTable[24][upgradePage * 2][i], graphics.offsetX + 44, graphics.offsetY + currentValue,
                            0, 17, 0);
                    if (i == 0) {
                        drawText(":", graphics.offsetX + 88, graphics.offsetY + currentValue, 0, 20, 0);
                    }
                }
                // Pages 1 and 2 show one number, from column 3 or column 7; pages 0 and 3 show a
                // list from table 26 or table 27 for the category.
                if (upgradePage != 0 && upgradePage != 3) {
                    if (upgradePage == 1 || upgradePage == 2) {
                        String DrawString = "" + upgradeTable[category][3];
                        if (upgradePage == 2) {
                            DrawString = "" + upgradeTable[category][7];
                        }
                        drawText(DrawString, graphics.offsetX + 88 + 44, graphics.offsetY + 100, 0, 17, 0);
                    }
                } else {
                    String[] listToOut = labelTable[26][category];
                    if (upgradePage == 3) {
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
                if (upgradePage * 2 + 1 < labelTable[24].length) {
                    for (int i = 0; i < labelTable[24][upgradePage * 2 + 1].length; i++) {
                        drawText(labelTable[24][upgradePage * 2 + 1][i], graphics.offsetX + 88 - 44,
                                graphics.offsetY + currentValue + i * 11, 0, 17, 0);
                        if (i == 0) {
                            drawText(":", graphics.offsetX + 88, graphics.offsetY + currentValue, 0, 20, 0);
                        }
                    }
                    // The value column reads column 1 on pages 0 and 3, column 8 on page 1, and
                    // the formatted fee on page 2.
                    String DrawString2 = "" + upgradeTable[category][1];
                    if (upgradePage == 1) {
                        DrawString2 = "" + upgradeTable[category][8];
                    } else if (upgradePage == 2) {
                        DrawString2 = "" + formatCount2(fee);
                    }
                    drawText(DrawString2, graphics.offsetX + 88 + 44, graphics.offsetY + currentValue, 0, 17, 0);
                }
                // Page arrows
                if (upgradePage < 3) {
                    // Pages run from 0 to 3, so the right arrow (sprite 97) is hidden on the last
                    // page and the left arrow (sprite 96) on the first.
                    graphics.addLine(graphics.offsetX + 176 - 20, graphics.offsetY + 208 - 62, 97, 0, 0);
                }
                if (upgradePage > 0) {
                    graphics.addLine(graphics.offsetX + 15, graphics.offsetY + 208 - 62, 96, 0, 0);
                }
                drawTwoColumnList(labelLists[24], labelLists[14]);
                return;
            }
            case 7: {
                // Same layout as modes 2 and 4, but it shows the category sprite and the fee line
                // instead of the score.
                graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 75, upgradeTable[category][0], 0, 0);
                int progressv = stats[1] * 32 / stats[15];
                graphics.addSetColor(graphics.offsetX + 88 - (graphics.spriteData[58][0] >> 1) + 6 + progressv,
                        graphics.offsetY + 77 + 7, 32 - progressv, 1, 5);
                drawText("" + formatCount2(money), graphics.offsetX + 55, graphics.offsetY + 93, 0, 20, 0);
                graphics.addLine(graphics.offsetX + 35, graphics.offsetY + 98, 93, 0, 0);
                drawText(labelTable[24][5][0] + " : " + formatCount2(fee), graphics.offsetX + 88,
                        graphics.offsetY + 110, 0, 17, 0);
                drawTextBlock(message, 3, 88, 124, 1);
                drawTwoColumnList(labelLists[15], labelLists[16]);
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
                graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 35, 35, 0, 0);
                // Centres the item sprite inside sprite 35 on both axes, using entry 0 as width
                // and entry 1 as height.
                graphics.addLine(graphics.offsetX + 88 - (graphics.spriteData[cursor][0] >> 1),
                        graphics.offsetY + 35 + (graphics.spriteData[35][1] >> 1) - (graphics.spriteData[cursor][1] >> 1),
                        cursor, 0, 0);
                drawText(labelTable[20][selectedItem][0], graphics.offsetX + 88, graphics.offsetY + 80, 0, 17, 0);
                graphics.addLine(graphics.offsetX + 88 - 35, graphics.offsetY + 55, 96, 0, 0);
                graphics.addLine(graphics.offsetX + 88 + 30, graphics.offsetY + 55, 97, 0, 0);
                int spare = 0;
                for (int i = 0; i < labelTable[19].length; i++) {
                    drawText(labelTable[19][i][0], graphics.offsetX + 20, graphics.offsetY + 90 + i * 15, 0, 20, 0);
                }
                drawText("" + formatCount2(prices[selectedItem]), graphics.offsetX + 88 + 44, graphics.offsetY + 90,
                        0, 17, 0);
                drawText("" + holdings[selectedItem], graphics.offsetX + 88 + 44, graphics.offsetY + 90 + 15, 0, 17, 0);
                // The popup returns the possibly edited quantity, which can change only while
                // menuRow is 0; the result is stored as a short.
                quantities[selectedItem] = (short) showPopup(112, 120, 40, 15, 3, menuRow == 0, quantities[selectedItem]);
                drawText(ammo + "/" + attempts, graphics.offsetX + 88 + 44, graphics.offsetY + 90 + 45, 0, 17, 0);
                drawText("" + formatCount2(money), graphics.offsetX + 55, graphics.offsetY + 90 + 60, 0, 20, 0);
                graphics.addLine(graphics.offsetX + 35, graphics.offsetY + 90 + 60 + 5, 93, 0, 0);

                // Two menu buttons, the selected one blinks
                for (int h = 1; h <= 2; h++) {
                    int advance2 = graphics.offsetY + 208 - 45;
                    int check = 0;
                    // tick % 10 above 5 holds on 4 of every 10 ticks, so the selected button
                    // switches between sprite 0 and sprite 1 to blink; row 0 is the quantity
                    // field, not a button.
                    if (h == menuRow && tick % 10 > 5) {
                        check++;
                    }
                    String wh = labelLists[24][0];
                    if (h == 2) {
                        wh = labelLists[14][0];
                    }
                    // The buttons sit at y 163 and 178 relative to the offset, because 208 - 45 is
                    // 163 and each row adds 15.
                    graphics.addLine(graphics.offsetX + 88, advance2 + (h - 1) * 15, check, 0, 0);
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

    private void drawMain() {
        graphics.addSetColor(255, 0, 0, 0, 0);
        graphics.addSetColor(graphics.offsetX, graphics.offsetY, 176, 220, 5);
        graphics.addArc(graphics.offsetX, graphics.offsetY + 20, 9, 20, 0);
        // Only the first numTargets cells of the selected map's row get sprite 45.
        for (int i = 0; i < numTargets; i++) {
            byte IDX = activeTargets[selectedMap][i];
            graphics.addLine(graphics.offsetX + xPositions[IDX], graphics.offsetY + yPositions[IDX], 45, 0, 0);
        }
        int advance = 0;
        // Cell 6 sits at x 155 and cell 9 at x 10, near the edges of the 176-wide area filled
        // above, so their labels are nudged by -5 and +16 pixels.
        if (targetCell == 6) {
            advance = -5;
        } else if (targetCell == 9) {
            advance = 16;
        }
        drawText(labelTable[13][targetCell][0], graphics.offsetX + xPositions[targetCell] + advance,
                graphics.offsetY + yPositions[targetCell] - 13, 0, 17, 0);

        // While travelling, the trail replaces the blinking marker on the current cell, which
        // shows on 4 of every 10 ticks.
        if (animating) {
            updatePath();
        } else if (tick % 10 > 5) {
            graphics.addLine(graphics.offsetX + xPositions[currentCell], graphics.offsetY + yPositions[currentCell], 47,
                    0, 0);
        }
        // Sprite 89 marks a poisoned target only when idle, with outcome 0 and activeMode 4.
        if (!animating && outcome == 0 && activeMode == 4 && targetCell == poisonCell) {
            graphics.addLine(graphics.offsetX + xPositions[targetCell], graphics.offsetY + yPositions[targetCell] + 3,
                    89, 0, 0);
        }

        graphics.addArc(graphics.offsetX, graphics.offsetY + 208, 7, 36, 0);

        if (!animating) {
            drawTarget(graphics.offsetX + xPositions[targetCell], graphics.offsetY + yPositions[targetCell]);
            drawText(labelLists[27][0], graphics.offsetX + 88, graphics.offsetY + 208 - 12 - 5, 0, 17, 0);
        } else if (stats[1] < stats[15]) {
            drawText(labelLists[39][0] + " " + labelLists[39][1], graphics.offsetX + 88,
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
                graphics.addLine(graphics.offsetX + pathX[o][i], graphics.offsetY + pathY[o][i], 46, 0, 0);
            }
        }
        // Current segment up to the current step
        for (int i = 0; i < pathStep && i < pathX[currentSegment].length; i++) {
            graphics.addLine(graphics.offsetX + pathX[currentSegment][i], graphics.offsetY + pathY[currentSegment][i],
                    46, 0, 0);
            markerX = pathX[currentSegment][i];
            markerY = pathY[currentSegment][i];
            // The last drawn point of the current segment gets the marker head sprite 47 on top of
            // the trail sprite 46.
            if (i == pathStep - 1) {
                markerX = pathX[currentSegment][i];
                markerY = pathY[currentSegment][i];
                graphics.addLine(graphics.offsetX + pathX[currentSegment][i],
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
                flying = true;
            }
        } else if (phase == 4) {
            if (currentSegment == eventSegment && pathStep == pathX[currentSegment].length / 2) {
                hitTarget = true;
            }
        }

        // The marker stays still while a hit or flight effect is playing.
        if (!hitTarget && !flying) {
            pathStep++;
            // At the end of the last segment the path fields are reset and nulled, so a new path
            // must be built before animating is set again.
            if (currentSegment == segmentCount - 1 && pathStep == pathX[currentSegment].length) {
                if (phase == 2) {
                    arrived = true;
                    gameState = 9;
                } else {
                    advanceDay();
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
                if (currentSegment == segmentCount - 1) {
                    buildSegment(currentSegment, pathCoords[(currentSegment - 1) * 2 + 0],
                            pathCoords[(currentSegment - 1) * 2 + 1], xPositions[targetCell], yPositions[targetCell]);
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
                graphics.addLine(graphics.offsetX + markerX, graphics.offsetY + markerY, 89, 0, 0);
            }
            if (++hitCounter > 15) {
                hitTarget = false;
                gameState = 9;
                return;
            }
        } else if (flying) {
            // Cycles the flight sprite through 90, 91 and 92.
            graphics.addLine(graphics.offsetX + markerX, graphics.offsetY + markerY, 90 + flyCounter % 3, 0, 0);
            // The event choice runs only when the counter is exactly 18; clamping it at 19 keeps
            // it at 18 or above, so the choice never repeats and the byte does not overflow.
            if (++flyCounter >= 18) {
                phase = 0;
                chooseEvent:
                {
                    if (flyCounter == 18) {
                        refreshStatus();
                        battleActive = true;
                        // Even-odds test: the absolute remainder is 0 or 1.
                        if (Math.abs(rand.nextInt() % 2) != 0) {
                            // Move the target to the next active cell that is not poisoned
                            byte cell = targetCell;
                            while (true) {
                                // Scans cells in a 0..10 cycle starting after the current target;
                                // 10 never matches, because map rows hold only 0..9. The loop ends
                                // only if the map has at least one active cell other than
                                // poisonCell, and it can pick the current target again if that is
                                // the only eligible cell.
                                cell = (byte) (cell < 10 ? cell + 1 : 0);
                                for (int i = 0; i < numTargets; i++) {
                                    if (cell == activeTargets[selectedMap][i] && cell != poisonCell) {
                                        targetCell = cell;
                                        eventFlag = 1;
                                        message = readMessages(102);
                                        textBuffer = new StringBuffer(message[0]);
                                        // Replace the placeholder with the cell's name
                                        for (int k = 0; k < textBuffer.length(); k++) {
                                            if (textBuffer.charAt(k) == '%') {
                                                // Removes the '%' and the one character after it,
                                                // then puts the cell's name in their place.
                                                textBuffer.delete(k, k + 2);
                                                textBuffer.insert(k, labelTable[13][targetCell][0]);
                                            }
                                        }
                                        message = splitLines(textBuffer.toString());
                                        textBuffer = null;
                                        break chooseEvent;
                                    }
                                }
                            }
                        }
                        // Reached only when the coin toss fails, because a successful move breaks
                        // out of chooseEvent before this point.
                        refreshStatus();
                        message = readMessages(103);
                        eventFlag = 0;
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
}
