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
public final class GameWorld {

    private static SpriteEngine graphics;

    private static GameCanvas input;

    private static String[][][] labelTable;

    private static String[][] spriteSizes;

    public static byte action;

    private static int tick;

    /**
     * Wrapped lines of the current message: drawScrollingMessage replaces it with the filled-in
     * text of readMessages(141), and page 2 shows it when inDetail is set.
     */
    private static String[] message = {""};

    private static String[] originY;

    private static boolean active = true;

    private static int scrollOffset = -44;

    private static int cursorY;

    /**
     * Added to 15 to choose the portrait sprite in drawMainPanel, so level 0 draws sprite 15.
     */
    private static byte level;

    private static byte bonusReady;

    public static byte battleStyle;

    public static byte state;

    private static byte currentLevel = 0;

    private static byte blinkFlag = 0;

    /**
     * Sprite id drawn at the marker position, lowered by rowOffset and by the drop counter
     * stats[16].
     */
    private static byte cursorSprite = 2;

    /**
     * Shown as "ammo/attempts" on pages 3 and 4; while ammo exceeds attempts, page 4 adds a notice
     * line above its rows.
     */
    private static short ammo = 0;

    private static short attempts = 0;

    /**
     * Shown through formatCount2 on the main panel, and put into the built message for %G
     * (formatCount2) or %R (the range label from formatCount).
     */
    private static int accumA = 0;

    private static int savings = 0;

    private static int reserve = 0;

    private static byte savingsRate = 2;

    private static byte interestRate = 10;

    private boolean busy = false;

    /**
     * Cycles through 11, 12 and 13 in updateRowOffset; it moves the marker down by that many
     * pixels and is also passed as the sprite id of the image drawn while no drop is running.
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
     * Selected row on page 2; it may equal cargoCount, which selects the trailing inputY entry.
     */
    private static byte cursorIndex;

    /**
     * Open or highlighted menu page, kept between 0 and labelTable[11].length - 1 and wrapping at
     * both ends.
     */
    private static byte menuIndex2;

    /**
     * Page 3 draws its forward arrow only while editIndex is below nonEmpty - 1.
     */
    private static byte nonEmpty;

    /**
     * Position of editStart among the slots with a nonzero currentValues entry; it moves by one
     * whenever editStart moves.
     */
    private static byte editIndex;

    /**
     * Slot of enemyY, currentValues and avgCost shown on page 3; left and right only move it to
     * slots whose currentValues entry is nonzero.
     */
    private static byte editStart = 0;

    /**
     * The forward slot search stops at index cursorMax - 1.
     */
    private static byte cursorMax;

    /**
     * Page 3 colours its fourth column by comparing this slot with avgCost.
     */
    private static short[] enemyY = new short[9];

    private static short[] currentValues = new short[9];

    private static short[] avgCost = new short[9];

    /**
     * Added to 4 to pick the page 4 title, and selects the detail lines of stat rows 0 and 1 from
     * labelTable[26] and [27].
     */
    private static int subOffset = 0;

    /**
     * Which group of four stat rows page 4 shows, kept between 0 and 2.
     */
    private static byte keyHold;

    /**
     * Month (an index into labelTable[21]), day and year shown by drawDateLine.
     */
    private static byte monthIndex = 0;

    private static byte day = 0;

    private static short year = 1700;

    private byte battleOutcome = 0;

    /**
     * Indices used here: 0 the sprite whose height sizes the drop fill, 1 and 15 current and
     * maximum for the health bar, 2 and 3 a shown pair, 4 to 6 the status icon counts, 8 a page 4
     * value, 10 the drop flag, 11 and 12 the marker position, 16 the drop counter, 18 the shot
     * interval.
     */
    private static short[] stats = new short[19];

    /**
     * Shown on page 0 only while cargoMax is nonzero, bonusReady is zero and the array is set.
     */
    private static String[] dialogLines;

    private static byte cargoMax;

    /**
     * Read once for each instance from readMessages(105) and shown on page 0.
     */
    private String[] instructions = readMessages(105);

    /**
     * Chooses which remaining amount page 0 shows: 1 shows bgIndexB - baseA, 2 shows countB -
     * accumulated, 5 shows soundIndex - baseC; the initial 7 shows none.
     */
    private static byte activeMode = 7;

    private static byte bgIndexB;

    private static int baseA;

    private static int countB;

    private static int accumulated;

    private static byte soundIndex;

    private static byte baseC;

    /**
     * Only the first cargoCount entries are drawn, and each one is a row index into
     * labelTable[22].
     */
    private static byte[] actionQueue = new byte[17];

    private static byte cargoCount;

    /**
     * 50 means no trailing entry; any other value is a labelTable[22] row drawn after the queue on
     * page 2.
     */
    private static byte inputY;

    /**
     * Used only while placeholders are filled in, then set back to null.
     */
    private static StringBuffer messageBuffer;

    /**
     * Journal text, wrapped again on every draw of page 1 and shown only while journalCount is
     * above zero.
     */
    public StringBuffer textBuffer = new StringBuffer(1000);

    public byte journalCount = 0;

    /**
     * Draws the scene for currentLevel: a title, each enemyDefs row as a sprite of 24 plus its
     * column 0 at the row's x and y, that row's decorations, and then the row chosen by
     * battleStyle with sprite 30, its label and a target mark. battleOutcome and busy are cleared
     * on every call.
     */
    private void drawFrame2() {
        short[][] enemyList = enemyDefs[currentLevel];
        short[][] optionList = decorDefs[currentLevel];

        battleOutcome = 0;
        busy = false;
        graphics.addLine(graphics.offsetX + 88, graphics.offsetY, 23, 0, 0);
        drawText(labelTable[13][currentLevel][0], graphics.offsetX + 88, graphics.offsetY + 10, 0, 17, 0);
        // Decorations are read with the same row index as enemyDefs, so decorDefs[currentLevel]
        // must have at least as many rows as enemyDefs[currentLevel].
        for (int row = 0; row < enemyList.length; row++) {
            graphics.addLine(graphics.offsetX + enemyList[row][1], graphics.offsetY + enemyList[row][2], 24 + enemyList[row][0], 0, 0);
            // each decoration entry is a (sprite, x, y) triple
            for (int index = 0; index < optionList[row].length; index += 3) {
                graphics.addLine(graphics.offsetX + optionList[row][index + 1], graphics.offsetY + optionList[row][index + 2], optionList[row][index], 0, 0);
            }
        }
        // The label is looked up by the chosen row's column 0 value, not by battleStyle itself.
        String label = labelTable[9][enemyList[battleStyle][0]][0];
        graphics.addLine(graphics.offsetX + enemyList[battleStyle][1], graphics.offsetY + enemyList[battleStyle][2], 30, 0, 0);
        // The label and the target are centred on sprite 30 by adding half its width
        // (spriteData[30][0] >> 1); the target sits just below the sprite's height.
        drawText(label, graphics.offsetX + enemyList[battleStyle][1] + (graphics.spriteData[30][0] >> 1), graphics.offsetY + enemyList[battleStyle][2], 0, 17, 0);
        drawTarget(graphics.offsetX + enemyList[battleStyle][1] + (graphics.spriteData[30][0] >> 1), graphics.offsetY + enemyList[battleStyle][2] + graphics.spriteData[30][1]);
        // Runs before updateRowOffset, so the marker uses the offset computed on the previous
        // call.
        drawScrollingMessage();
        updateRowOffset();
        // Bottom bar band at y 208, with spriteSizes[25] drawn as two words just above it.
        graphics.addArc(graphics.offsetX, graphics.offsetY + 208, 7, 36, 0);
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
        drawText(new StringBuffer().append(labelTable[21][monthIndex][0]).append(" ").append(day).append(suffix).append(",").append(year).toString(), graphics.offsetX + 1, graphics.offsetY + 208 - 35, 0, 20, 0);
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
            graphics.addFillArc(stats[11] - 40, stats[12] + rowOffset - graphics.spriteData[stats[0]][1], 80, graphics.spriteData[stats[0]][1], 0);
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
                            replacementNumber = monthIndex;
                        } else if (messageBuffer.charAt(textIndex + 1) == 'D') {
                            replacementNumber = day;
                        }
                        if (messageBuffer.charAt(textIndex+1) == 'G') {
                            messageBuffer.delete(textIndex, textIndex + 2);
                            messageBuffer.insert(textIndex, formatCount2(accumA));
                        } else if (messageBuffer.charAt(textIndex+1) == 'R') {
                            messageBuffer.delete(textIndex, textIndex + 2);
                            messageBuffer.insert(textIndex, formatCount(accumA));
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
        graphics.addLine(stats[11], stats[12] + rowOffset + stats[16], cursorSprite, 0, 0);
        // While dropping, a full 176 by 208 fill is queued after the marker; otherwise a second
        // image is drawn using rowOffset as its sprite id.
        if (stats[10] == 1) {
            graphics.addFillArc(graphics.offsetX, graphics.offsetY, 176, 208, 0);
        } else {
            graphics.addLine(stats[11], stats[12] + rowOffset, rowOffset, 0, 0);
        }
        if (state == 9) {
            graphics.addLine(graphics.offsetX, graphics.offsetY + 208 - graphics.spriteData[59][1], 59, 0, 0);
            // Scales the current to maximum ratio into 80 pixels: stats[1] 30 of stats[15] 60
            // gives 40, and the red rectangle then covers the 40 pixels to the right of x 17 + 40.
            int healthWidth = stats[1] * 80 / stats[15];
            graphics.addSetColor(255, 0, 0, 0, 0);
            graphics.addSetColor(17 + healthWidth + graphics.offsetX, graphics.offsetY + 208 - 10, 80 - healthWidth, 4, 5);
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
        graphics.addLine(10 + graphics.offsetX, 7 + graphics.offsetY, 60, 0, 0);
        drawText(new StringBuffer().append("").append(stats[2]).toString(), graphics.offsetX + 10, graphics.offsetY + 35, 0, 20, 0);
        int iconX = 166 + graphics.offsetX;
        // Marker 0 is the rightmost icon; each step moves left by that icon's width plus 10.
        for (byte marker = 0; marker < 3; marker++) {
            graphics.addLine(iconX - graphics.spriteData[62 + marker * 2][0], 7 + graphics.offsetY, 62 + marker * 2, 0, 0);
            drawText(new StringBuffer().append("").append(stats[4 + marker]).toString(), iconX - graphics.spriteData[62 + marker * 2][0] + 5, graphics.offsetY + 35, 0, 20, 0);
            // The flash sprite is the next sprite id after the icon and shows on even ticks only.
            if (2 - marker == aimIndex && tick % 2 == 0) {
                graphics.addLine(iconX - graphics.spriteData[62 + marker * 2 + 1][0] + 2, 7 + graphics.offsetY - 3, 62 + marker * 2 + 1, 0, 0);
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
                        if (currentValues[backIndex]!=0) {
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
                        if (currentValues[forwardIndex]!=0) {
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
            // Page 4 takes its title from row 4 + subOffset of labelTable[12].
            if (menuIndex2 == 4) {
                pageIndex = (byte) (menuIndex2 + subOffset);
            }
            drawHighlightSmall();
            graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 10, 23, 0, 0);
            drawText(labelTable[12][pageIndex][0], graphics.offsetX + 88, graphics.offsetY + 20, 0, 17, 0);
            if (menuIndex2 == 0) {
                cursorY = 40;
                if (cargoMax != 0 && bonusReady == 0 && dialogLines != null) {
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
                    drawPagedText(wrapText(textBuffer.toString()), 7, 88, 45, 0);
                }
                if (journalCount <= 0) {
                    drawText(spriteSizes[42][0], graphics.offsetX + 88, graphics.offsetY + 40, 0, 17, 0);
                }
            } else if (menuIndex2 == 2) {
                if (inDetail) {
                    drawPagedText(message, 6, 88, 45, 1);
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
                                graphics.addLine(graphics.offsetX + 20, graphics.offsetY + cursorY + 5, 45, 0, 0);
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
                            graphics.addLine(graphics.offsetX + 20, graphics.offsetY + cursorY + 5, 45, 0, 0);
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
                                    cellText = new StringBuffer().append("").append(currentValues[editStart]).toString();
                                } else if (column == 2) {
                                    cellText = new StringBuffer().append("").append(formatCount2(avgCost[editStart])).toString();
                                } else if (column == 3) {
                                    cellText = new StringBuffer().append("").append(formatCount2(enemyY[editStart])).toString();
                                }
                                int np2 = 0;
                                // Style 2 when enemyY is above avgCost and 1 when below, only for
                                // slots with a nonzero currentValues entry; equal values keep
                                // style 0.
                                if (column == 3 && enemyY[editStart] > avgCost[editStart] && currentValues[editStart] != 0) {
                                    np2 = 2;
                                } else if (column==3 && enemyY[editStart]<avgCost[editStart] && currentValues[editStart]!=0) {
                                    np2 = 1;
                                }
                                drawText(cellText, graphics.offsetX + 88 + 44, graphics.offsetY + cursorY, np2, 17, 0);
                            }
                        }
                        cursorY += 20;
                    }
                }
                drawText(new StringBuffer().append(ammo).append("/").append(attempts).toString(), graphics.offsetX + 88, graphics.offsetY + 208 - 68, 0, 17, 0);
            } else if (menuIndex2 == 4) {
                int rowY = 30;
                if (ammo > attempts) {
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
                                valueText = new StringBuffer().append(ammo).append("/").append(attempts).toString();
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
                        // Rows 0 and 1 show several detail lines, picked by subOffset, from
                        // labelTable[26] and labelTable[27].
                        String[] detailLines = labelTable[26][subOffset];
                        if (statIndex==1) {
                            detailLines = labelTable[27][subOffset];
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
                graphics.addLine(graphics.offsetX + 88 + 9, graphics.offsetY + 208 - 33 - graphics.spriteData[95][1], 95, 0, 0);
            }
            if (menuIndex2 == 3 && editing && editIndex < nonEmpty - 1 || menuIndex2 == 4 && keyHold < 2) {
                graphics.addLine(graphics.offsetX + 88 + 9, graphics.offsetY + 208 - 33 - graphics.spriteData[95][1], 94, 0, 0);
            }
        } else {
           drawMainPanel();
        }
        graphics.addArc(graphics.offsetX, graphics.offsetY + 208, 7, 36, 0);
        // Inside a page the bottom bar shows a single button with spriteSizes[37]; outside it
        // shows spriteSizes[26] as two words.
        if (blink) {
            graphics.addLine(graphics.offsetX + 88 - (graphics.spriteData[31][0] >> 1), graphics.offsetY + 208 - 55, 31, 0, 0);
            drawText(spriteSizes[37][0], graphics.offsetX + 88, graphics.offsetY + 208 - 55, 0, 17, 0);
        } else {
            drawText(new StringBuffer().append(spriteSizes[26][0]).append(" ").append(spriteSizes[26][1]).toString(), graphics.offsetX + 88, graphics.offsetY + 208 - 12 - 5, 0, 17, 0);
        }
        if (blink) {
            // The action list on page 2 gets an extra left button with spriteSizes[36].
            if (menuIndex2 == 2 && !inDetail) {
                graphics.addLine(graphics.offsetX + 5, graphics.offsetY + 208 - 12 - 5, 31, 0, 0);
                drawText(spriteSizes[36][0], graphics.offsetX + 5 + (graphics.spriteData[31][0] >> 1), graphics.offsetY + 208 - 12 - 5, 0, 17, 0);
            }

        }
        drawDateLine();
    }

    /**
     * Draws two coloured panels, the portrait for level, accumA, savings and reserve (reserve in
     * style 1), and one menu row for each labelTable[11] entry, 15 pixels apart from y 95.
     */
    private void drawMainPanel() {
        // Each colour call is followed by a call with the position and size of the area it fills.
        graphics.addSetColor(255, 94, 45, 11, 0);
        graphics.addSetColor(graphics.offsetX, graphics.offsetY, 82, 195, 5);
        graphics.addSetColor(255, 246, 254, 140, 0);
        graphics.addSetColor(graphics.offsetX + 5, graphics.offsetY + 59, 71, 126, 5);
        graphics.addLine(graphics.offsetX + 40, graphics.offsetY + 30, 15 + level, 0, 0);
        drawText(new StringBuffer().append("").append(formatCount2(accumA)).toString(), graphics.offsetX + 25, graphics.offsetY + 62, 0, 20, 0);
        graphics.addLine(graphics.offsetX + 13, graphics.offsetY + 67, 93, 0, 0);
        drawText(new StringBuffer().append("").append(formatCount2(savings)).toString(), graphics.offsetX + 35, graphics.offsetY + 62 + 10, 0, 17, 0);
        drawText(new StringBuffer().append("").append(formatCount2(reserve)).toString(), graphics.offsetX + 35, graphics.offsetY + 62 + 20, 1, 17, 0);
        cursorY = 95;
        for (int menuIndex = 0; menuIndex < labelTable[11].length; menuIndex++) {
            int mp = 0;
            // The highlighted page gets sprite 31, the others sprite 32.
            int menuSprite = menuIndex == menuIndex2 ? 31 : 32;
            graphics.addLine(graphics.offsetX + 10, graphics.offsetY + cursorY, menuSprite, 0, 0);
            drawText(labelTable[11][menuIndex][0], graphics.offsetX + 30, graphics.offsetY + cursorY + 1, 0, 17, 0);
            cursorY += 15;
        }
    }

}
