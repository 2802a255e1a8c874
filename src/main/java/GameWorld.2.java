/**
 * Runs the game's menu system as a state machine keyed on frameCount. Each drawInterface call
 * first handles a confirm press, moving between screen ids and loading text through readMessages.
 * It then queues drawing for whichever screen is now current. drawMenu moves action on up/down
 * keys, and drawInterface reads action on the next confirm, so the two share a choice only through
 * that static field. Screen 7 is a shared confirmation screen whose meaning is picked by phase2,
 * which is always set just before entering it. Nearly all state is static and shared by every
 * instance.
 */
public final class GameWorld {

    /**
     * Receives every queued drawing command; offsetX and offsetY are added to all coordinates, so
     * whole screens are positioned through them.
     */
    private static RenderQueue graphics;

    /**
     * Key source read as booleans: indexes 1 and 6 move the menu cursor, 2 and 5 change the
     * new-game option, and 8 confirms.
     */
    private static GameCanvas input;

    // label tables
    private static String[][][] labelTable;

    // label strings
    private static String[][] spriteSizes;

    // selected menu item
    public static byte action;

    // current menu screen id
    public static int frameCount;

    // current second-level screen id
    public static int phase2;

    private static int generation;

    /**
     * Set to 1 together with GameCanvas.exitFlag when exit is confirmed on screen 7 with phase2 2.
     */
    public int currentMap = 0;

    // draw counter for animation
    private static int tick = 0;

    /**
     * Starts as a one-element array rather than null, so drawScrollList has an array to draw
     * before readMessages is first called.
     */
    private static String[] message = { "" };
    private static String[] originY;

    // set once a new game has been started
    private static boolean introDone = false;

    /**
     * While true, the third new-game option (level 2) shows readMessages(7), gets no selected
     * icon, and a confirm on it is ignored.
     */
    private static boolean active = true;

    // x position of the scrolling title
    private static int scrollOffset = -44;

    /**
     * Running vertical offset inside drawMenu: reset to 3 per call, plus 15 per text row and 3
     * between items.
     */
    private static int cursorY;

    // current option selected for level
    private static byte level;

    /**
     * Holds action from screen 2, or action minus 1 from screen 3; on screen 23 a value of 1
     * starts the game at once, while any other value goes through summary screen 30.
     */
    private static byte bonusReady;

    private static byte currentLevel = 0;

    private static byte cellCount = 4;

    /**
     * Read only in the quit branch of screen 7, where a true value skips saveGame.
     */
    private boolean busy = false;

    private byte aimIndex = (byte) -1;

    private static boolean animating = false;

    private static int frameCounter = 0;

    /**
     * Cleared whenever quitting to the main menu is confirmed, whether or not the game is saved.
     */
    public static boolean battleActive = false;

    /**
     * Reset to 0 on every confirm press and every option change on screen 23.
     */
    private static byte arenaIdx2;

    /**
     * A value of 3 skips saveGame when quitting to the main menu.
     */
    private byte battleOutcome = (byte) 0;

    private static byte arenaIdx;

    /**
     * Toggled between 0 and 1; drawMenu uses it to choose which label fills the language row.
     */
    public static byte languageId = 0;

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
                arenaIdx2 = (byte) 0;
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
                    if (bonusReady == (byte) 1) { // start game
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
                            phase2 = 2;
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
                            languageId = (byte) (languageId == 0 ? 1 : 0);
                            break;
                        case 2: // quit
                            action = (byte) 1;
                            frameCount = 7;
                            phase2 = 3;
                            break;
                        default:
                            break;
                    }
                } else if (frameCount == 2) { // saved games
                    if (action == 2) { // back to main menu
                        frameCount = 0;
                        action = (byte) 0;
                    } else { // go to new game screen
                        // Any row other than 2 becomes bonusReady; the option resets to 0 and
                        // loads its text, readMessages(4).
                        bonusReady = action;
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
                        // Rows 1 and 2 map to bonusReady 0 and 1 through action - 1; confirming
                        // with phase2 1 then opens screen 23.
                        frameCount = 7;
                        phase2 = 1;
                        bonusReady = (byte) (action - 1);
                        action = (byte) 1;
                    }
                } else if (frameCount == 4) { // change language
                    // Row 1 needs no case, because drawMenu never leaves action on 1 while screen
                    // 4 is shown.
                    switch (action) {
                        case 0:
                            languageId = (byte) (GameWorld.languageId == 0 ? 1 : 0);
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
                        // phase2 was set by the screen that opened the confirmation and decides
                        // what accepting does.
                        switch (phase2) {
                            case 0:
                                GameWorld.languageId = 1;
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
                                // Only raises the exit flag and sets currentMap; the screen id is
                                // left at 7.
                                GameCanvas.exitFlag = 1;
                                currentMap = 1;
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
                        // Declining returns to the screen that set phase2, e.g. phase2 3 returns
                        // to pause menu 1.
                        switch (phase2) {
                            case 0:
                                frameCount = 31;
                                GameWorld.languageId = 0;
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
                GameWorld.graphics.addLine(GameWorld.graphics.offsetX + 88,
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
                // phase2 0 to 3 selects spriteSizes rows 3 to 6; each line sits 15 pixels below
                // the last, starting at offsetY + 74.
                int messageIndex = 3 + phase2;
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
        GameWorld.graphics.addLine(GameWorld.graphics.offsetX + scrollOffset,
                GameWorld.graphics.offsetY + 104 + 52, 8, 0, 0);
        GameWorld.graphics.addLine(GameWorld.graphics.offsetX + scrollOffset,
                GameWorld.graphics.offsetY + 104 + 52, scrollSize, 0, 0);
        // The language screen draws no panel, only the arc and the message list at y 30.
        if (frameCount == 31) { // language screen
            GameWorld.graphics.addArc(GameWorld.graphics.offsetX + 88,
                    GameWorld.graphics.offsetY + 40, 3, 17, 0);
            drawScrollList(message, spriteSizes[7], 7,
                    88, 30, 0);
        } else if (frameCount == 0 || frameCount == 1 || frameCount == 2
                || frameCount == 3 || frameCount == 4 || frameCount == 5
                || frameCount == 6) {
            drawHighlightLarge();
            GameWorld.graphics.addArc(GameWorld.graphics.offsetX + 88,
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
            if (GameWorld.languageId == 1) {
                menuItems[1] = spriteSizes[6 * 8 + 4];
            } else {
                menuItems[1] = spriteSizes[6 * 8 + 5];
            }
        } else if (frameCount == 4) { // languages screen
            if (GameWorld.languageId == 1) {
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
                    GameWorld.graphics.addLine(GameWorld.graphics.offsetX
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
            arenaIdx2 = (byte) 0;
            level--;
            if (level == 2 && active) { // saved games exist
                message = readMessages(7);
            } else {
                message = readMessages(4 + level);
            }
            clearKeyStates();
        } else if (dirRight && level < 2) {
            arenaIdx2 = (byte) 0;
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
            GameWorld.graphics.addLine(GameWorld.graphics.offsetX + x,
                    GameWorld.graphics.offsetY + 60, 0xe, 0, 0);
            if (level != i || (i == 2 && active)) {
                continue;
            }
            GameWorld.graphics.addLine(GameWorld.graphics.offsetX + x,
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
        GameWorld.graphics.addLine(GameWorld.graphics.offsetX + 88,
                GameWorld.graphics.offsetY + 60, 0xe, 0, 0);
        GameWorld.graphics.addLine(GameWorld.graphics.offsetX + 88,
                GameWorld.graphics.offsetY + 60, 0xf + level, 0, 0);
        drawScrollList(message, spriteSizes[6 * 1 + 1], 5,
                88, 104 - 19, 0);
    }
}
