/*
 * Loads sprite attributes, images and menu text from resources, then runs a fixed-rate loop that
 * either draws gameplay or drives a menu state machine. loadEngine2 must run first, because it
 * fills textTable, hints and the renderer's sprite data that every drawing method reads. Menu
 * state lives in the static pendingRedraw, and inputAction is the highlighted row. drawInterface
 * reacts to the select key by moving between states, then draws the scroller and the menu for the
 * state now current. Menu states 0 to 7 also index textTable for their rows, and state 36 hands
 * each frame to drawGame.
 */
import java.io.DataInputStream;
import java.util.Random;

public class GameEngine {

    private static Renderer renderer;
    private static Controller canvas;
    /**
     * Text from the /MENU resource, indexed by group, entry and line. Groups 0 to 7 supply the
     * rows of the menu state with the same number, and group 23 holds the difficulty titles.
     */
    private static String[][][] textTable;
    /**
     * Group 8 of the /MENU data, detached from textTable at load. Rows 7 and 30 feed drawMenuRows,
     * and rows 52 and 53 are swapped in as the label of a toggle row.
     */
    private static String[][] hints;
    /**
     * Highlighted row of the current menu. drawMenuItems wraps it within the row count, and each
     * transition resets it, sometimes to 1 so a confirmation starts on its second row.
     */
    public static byte inputAction;
    /**
     * Current screen state: 0 to 7 are menus, 23 is the difficulty choice, 30 the difficulty
     * confirmation, 31 to 35 pop-ups, and 36 gameplay.
     */
    public static int pendingRedraw;
    /**
     * Chooses which of four confirmations state 7 shows and acts on; its prompt lines come from
     * hints[3 + currentScreen].
     */
    public static int currentScreen;
    private static Random random;
    public int exitRequested = 0;
    private static int blinkTick;
    private static String[] messageLines = {""};
    /**
     * Set when a game is started; after that, the first main-menu row opens state 3 instead of
     * state 2.
     */
    private static boolean paused = false;
    /**
     * When true together with difficulty 2, selection on the slider is blocked and its text
     * switches to loadText(7).
     */
    private static boolean running = true;
    private static int scrollOffset = -32;
    private static int listY;
    /**
     * Kept within 0 to 2 by drawSlider.
     */
    private static byte difficulty;
    /**
     * Either 0 or 1. When the difficulty is confirmed, 1 starts the game at once and 0 passes
     * through the panel of state 30.
     */
    private static byte chosenIndex;
    /**
     * Compared before and after each frame in gameLoop to decide whether to refresh.
     */
    private static byte dir;
    private static byte bonusRate = 2;
    private boolean busy2 = false;
    private final byte enemyD;
    private static byte codeE;
    private static int frameCount;
    private static short[] slots = new short[4];
    private static boolean dirty = false;
    private boolean celebrating;
    public static boolean autoBattle = false;
    private static byte pageIndex;
    private static short amount = 1700;
    private byte gameState;
    private int[][] bullets;
    private final byte maxRows;
    private final short[][] attackTable;
    private final byte frameDelay;
    private final byte cellWidth2;
    private final byte cellHeight2;
    private final byte sizeCap;
    private short[][] effectTable;
    private static String[] menuTitles;
    private static byte bonusCounter;
    private static String[] hintText;
    byte pending;
    private static short[] sinTable;
    /**
     * A 0/1 flag toggled from states 1 and 4 and set by the state 0 confirmation; it picks
     * hints[52] or hints[53] as the toggle row's label.
     */
    public static byte index = 0;

    /**
     * Loads in a fixed order, bumping canvas.progress and repainting after each step so a loading
     * display can advance. Any exception, including a missing resource, is only printed; the
     * remaining steps are skipped and later fields stay null.
     */
    public void loadEngine2() {

        try {

            canvas.progress++;
            refreshScreen();

            sizeLimit();
            canvas.progress++;
            refreshScreen();

            renderer.tileSize = 10;
            renderer.layerMode = 1;
            renderer.lineWidth = 6;
            renderer.colorIndex = 7;
            renderer.clipMode = 0;
            canvas.progress++;
            refreshScreen();
            // Room for 126 sprites; a spriteCount above that in /pngAtt throws inside the loop
            // below and ends loading.
            renderer.spriteAttributes = new byte[126][];
            canvas.progress++;
            refreshScreen();

            // Layout of /pngAtt: a short PNG count, that many shorts of sizes, a short sprite
            // count, then four bytes per sprite.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/pngAtt"));
            renderer.pngCount = dis.readShort();

            renderer.pngSizes = new short[renderer.pngCount];
            for (int i = 0; i < renderer.pngCount; i++) {
                renderer.pngSizes[i] = dis.readShort();
            }
            renderer.spriteCount = dis.readShort();
            logMessage("engine.total_png_limit = " + renderer.spriteCount + "  SPRITES = " + 126);
            // four attribute bytes per sprite
            for (int i = 0; i < renderer.spriteCount; i++) {
                renderer.spriteAttributes[i] = new byte[4];
                for (int j = 0; j < 4; j++) {
                    renderer.spriteAttributes[i][j] = dis.readByte();
                }
                canvas.progress++;
                refreshScreen();
            }

            dis.close();
            dis = null;
            logMessage("spr png Attributes Loaded !!");
            canvas.progress++;
            refreshScreen();
            renderer.buildSpriteTable();
            canvas.progress++;
            refreshScreen();
            renderer.bank = 0;
            selectBank(renderer.bank);


            for (int i = 0; i < 10; i++) {
                renderer.loadPng(i);
                canvas.progress++;
                refreshScreen();
            }

            logMessage("COMMON PNG's Loaded");
            renderer.loadPngRange(0, renderer.spriteCount);
            logMessage("sprPNG Images created from 0 to " + (renderer.spriteCount - 1));
            renderer.setArea(16, 16);
            logMessage("Area Aquired X = 128  Y = 128");
            canvas.progress++;
            refreshScreen();
            //Loading Text Menus
            canvas.progress++;
            refreshScreen();

            // Layout of /MENU: a byte group count, then per group a byte entry count, then per
            // entry a byte line count followed by that many UTF strings. readByte is signed, so
            // each count must lie in 0 to 127, since a negative count makes array creation throw.
            DataInputStream is = new DataInputStream(new Object().getClass().getResourceAsStream("/MENU"));
            textTable = new String[is.readByte()][][];
            for (int i = 0; i < textTable.length; i++) {
                textTable[i] = new String[is.readByte()][];
                for (int j = 0; j < textTable[i].length; j++) {
                    textTable[i][j] = new String[is.readByte()];
                    for (int k = 0; k < textTable[i][j].length; k++) {
                        textTable[i][j][k] = is.readUTF();
                    }
                }
            }
            is.close();
            is = null;
            // entry 8 of the menu file holds the hint lines
            hints = textTable[8];
            // From here on the hint lines are reached through hints, and slot 8 is never drawn as
            // menu rows.
            textTable[8] = null;
            canvas.progress++;
            refreshScreen();
            logMessage("text MENU Loaded");
            random = new Random();
            canvas.progress++;
            refreshScreen();
            sinTable = loadShortArray("/sin", 91);
            canvas.progress++;
            refreshScreen();
            logMessage("loadEngine() Completed !!");
        } catch (Exception e) {
            System.out.println("Exception in LoadEngine " + e);
        }
    }

    /**
     * Runs until canvas.quit becomes nonzero or the quit confirmation sets exitRequested. Each
     * pass draws one frame, gameplay with an 80 ms budget or the interface with 50 ms, then waits
     * out the rest of that budget.
     */
    public void gameLoop() {
        // Starts on confirmation state 7 with screen 0, whose two rows both lead to pop-up 31 with
        // index set to 1 or 0.
        pendingRedraw = 7;
        currentScreen = 0;
        renderer.setViewport(0, 20);

        while (canvas.quit == 0) {
            renderer.beginFrame();
            long start = System.currentTimeMillis();
            byte last_dir = dir;
            int last_redraw = pendingRedraw;
            if (pendingRedraw == 36) {
                canvas.frameTime = 80;
                drawGame();
            } else {
                canvas.frameTime = 50;
                drawInterface();
                if (exitRequested == 1) {
                    return;
                }
            }
            // A frame during which dir or pendingRedraw changed is not pushed to the screen.
            if (last_dir == dir && last_redraw == pendingRedraw) {
                refreshScreen();
            }
            // Waits with Thread.yield; a frame that already exceeded frameTime goes straight on to
            // the next.
            while (System.currentTimeMillis() - start < canvas.frameTime) {
                Thread.yield();
            }
        }
    }

    /**
     * Treats keys[8] as select and performs at most one state transition, then draws whatever
     * state is now current, so the same frame already shows the new state.
     */
    private void drawInterface() {
        try {

            // Wraps to 0 after passing 1000; drawMenuItems reads blinkTick % 8 for the highlight.
            blinkTick = (blinkTick > 1000 ? 0 : blinkTick + 1);
            if (canvas.keys[8]) {
                pageIndex = 0;
                clearKeys();
                // Pop-ups return to the menu that opened them: 31 and 32 go to main menu 0, 33 to
                // 5, and 34 or 35 to 6.
                if (pendingRedraw == 31) {
                    stopMusic();
                    pendingRedraw = 0;
                    inputAction = 0;
                } else if (pendingRedraw == 32) {
                    pendingRedraw = 0;
                } else if (pendingRedraw == 33) {
                    pendingRedraw = 5;
                } else if (pendingRedraw == 34 || pendingRedraw == 35) {
                    pendingRedraw = 6;
                } else if (pendingRedraw == 23) {   //for if .. of DIFFICULTY
                    if (!(difficulty == 2 && running)) {
                        if (chosenIndex == 1) {
                            pendingRedraw = 36;
                            startNewGame();
                            paused = true;
                        } else {
                            pendingRedraw = 30;
                            messageLines = loadText(8 + difficulty);
                        }
                    }
                } else if (pendingRedraw == 30) {
                    pendingRedraw = 36;
                    startNewGame();
                    paused = true;
                } else if (pendingRedraw == 0) {
                    // Main menu: row 0 opens state 3 once a game was started, else state 2. Row 1
                    // shows pop-up 32 with text 0, rows 2 and 3 open menus 4 and 5, and row 4
                    // opens the quit confirmation (state 7, screen 2).
                    switch (inputAction) {
                        case 0: {
                            if (paused) {
                                pendingRedraw = 3;
                            } else {
                                pendingRedraw = 2;
                            }
                            break;
                        }
                        case 1: {
                            pendingRedraw = 32;
                            messageLines = loadText(0);
                            break;
                        }
                        case 2: {
                            pendingRedraw = 4;
                            break;
                        }
                        case 3: {
                            pendingRedraw = 5;
                            break;
                        }
                        case 4: {
                            pendingRedraw = 7;
                            currentScreen = 2;
                            break;
                        }
                    }
                    // The quit confirmation opens with row 1 highlighted, and on screen 2 that row
                    // returns to the main menu.
                    if (inputAction == 4) {
                        inputAction = 1;
                    } else {
                        inputAction = 0;
                    }
                } else if (pendingRedraw == 1) {
                    // Row 0 returns to gameplay without restarting, row 1 flips index, and row 2
                    // opens confirmation screen 3.
                    switch (inputAction) {
                        case 0: {
                            pendingRedraw = 36;
                            break;
                        }
                        case 1: {
                            index = index == 0 ? (byte) 1 : (byte) 0;
                            break;
                        }
                        case 2: {
                            inputAction = 1;
                            pendingRedraw = 7;
                            currentScreen = 3;
                            break;
                        }
                    }
                } else if (pendingRedraw == 2) {
                    // Rows 0 and 1 store the choice in chosenIndex and open the slider at
                    // difficulty 0; row 2 goes back.
                    if (inputAction == 2) {
                        pendingRedraw = 0;
                        inputAction = 0;
                    } else {
                        chosenIndex = inputAction;
                        inputAction = 0;
                        pendingRedraw = 23;
                        difficulty = 0;
                        messageLines = loadText(4);
                    }
                } else if (pendingRedraw == 3) {
                    // Row 0 restarts the level and row 3 goes back. Rows 1 and 2 open confirmation
                    // screen 1 with chosenIndex one lower, so row 2 gives chosenIndex 1.
                    if (inputAction == 0) {
                        pendingRedraw = 36;
                        restartLevel();
                    } else if (inputAction == 3) {
                        pendingRedraw = 0;
                        inputAction = 0;
                    } else {
                        pendingRedraw = 7;
                        currentScreen = 1;
                        chosenIndex = (byte) (inputAction - 1);
                        inputAction = 1;
                    }
                } else if (pendingRedraw == 4) {
                    switch (inputAction) {
                        case 0: {
                            index = index == 0 ? (byte) 1 : (byte) 0;
                            break;
                        }
                        case 1: {
                            pendingRedraw = 0;
                            inputAction = 0;
                            break;
                        }
                    }
                } else if (pendingRedraw == 5) {
                    // States 5 and 6 open pop-ups 33, 34 or 35 with texts 1, 3 or 2, step from 5
                    // to 6, or return to 0; the cursor always restarts at row 0.
                    switch (inputAction) {
                        case 0: {
                            pendingRedraw = 33;
                            messageLines = loadText(1);
                            break;
                        }
                        case 1: {
                            pendingRedraw = 6;
                            break;
                        }
                        case 2: {
                            pendingRedraw = 0;
                            break;
                        }
                    }
                    inputAction = 0;
                } else if (pendingRedraw == 6) {
                    switch (inputAction) {
                        case 0: {
                            pendingRedraw = 34;
                            messageLines = loadText(3);
                            break;
                        }
                        case 1: {
                            pendingRedraw = 35;
                            messageLines = loadText(2);
                            break;
                        }
                        case 2: {
                            pendingRedraw = 0;
                            break;
                        }
                    }
                    inputAction = 0;
                } else if (pendingRedraw == 7) {
                    // Row 0 performs the action of currentScreen. Row 1 takes the alternative,
                    // which for screens 1 to 3 returns to states 3, 0 and 1.
                    if (inputAction == 0) {
                        switch (currentScreen) {
                            case 0: {
                                index = 1;
                                pendingRedraw = 31;
                                resumeMusic();
                                break;
                            }
                            case 1: {
                                inputAction = 0;
                                pendingRedraw = 23;
                                difficulty = 0;
                                messageLines = loadText(4);
                                break;
                            }
                            case 2: {
                                canvas.quit = 1;
                                exitRequested = 1;
                                break;
                            }
                            // Leaving through screen 3 turns autoBattle off and saves only when
                            // dirty and busy2 are false and gameState is not 3.
                            case 3: {
                                pendingRedraw = 0;
                                autoBattle = false;
                                if (!dirty && gameState != 3 && !busy2) {
                                    saveGame();
                                }
                                break;
                            }
                        }
                    } else if (inputAction == 1) {
                        switch (currentScreen) {
                            case 0: {
                                index = 0;
                                pendingRedraw = 31;
                                break;
                            }
                            case 1: {
                                pendingRedraw = 3;
                                break;
                            }
                            case 2: {
                                pendingRedraw = 0;
                                break;
                            }
                            case 3: {
                                pendingRedraw = 1;
                                break;
                            }
                        }
                        inputAction = 0;
                    }
                }
            }
            
            // The scroller and its backdrop sit under every state's content.
            drawScroller();
            if (pendingRedraw == 32 || pendingRedraw == 33
            || pendingRedraw == 34 || pendingRedraw == 35) {
                // This local shadows the static hints array, which is why the lines below qualify
                // it as GameEngine.hints. Pop-up 32 keeps the default title textTable[0][1][0].
                String hints = textTable[0][1][0];
                if (pendingRedraw == 33) {
                    hints = textTable[5][0][0];
                } else if (pendingRedraw == 34) {
                    hints = GameEngine.hints[28][0];
                } else if (pendingRedraw == 35) {
                    hints = GameEngine.hints[29][0];
                }
                renderer.drawSprite(renderer.originX + 64,
                        renderer.originY + 5, 23, 0, 0);
                drawText(hints, renderer.originX + 64, renderer.originY + 12, 0, 17, 0); //Title of Pop up Menus
                drawMenuRows(messageLines, GameEngine.hints[7], 5, 64, 35, 0);
            } else if (pendingRedraw == 23) {
                drawSlider();
            } else if (pendingRedraw == 30) {
                drawPanel();
            } else if (pendingRedraw == 7) {
                // Prompt lines for screen s come from hints[3 + s], stacked 13 pixels apart
                // starting at originY + 34.
                int jj = 3 + currentScreen;
                for (int i = 0; i < GameEngine.hints[jj].length; i++) {
                    drawText(GameEngine.hints[jj][i], renderer.originX + 64,
                            renderer.originY + 64 - 30 + i * 13, 0, 17, 0);
                }
                drawMenuItems(textTable[pendingRedraw], 64, 84);
            } else if (pendingRedraw == 0 || pendingRedraw == 1 || pendingRedraw == 2
                    || pendingRedraw == 4 || pendingRedraw == 3 || pendingRedraw == 5
                    || pendingRedraw == 6) {
                // Each menu starts its rows at its own y offset; states 2, 3, 5 and 6 share 50.
                if (pendingRedraw == 4) {
                    drawMenuItems(textTable[pendingRedraw], 64, 60);    
                } else if (pendingRedraw == 0) {
                    drawMenuItems(textTable[pendingRedraw], 64, 45); 
                } else if (pendingRedraw == 1) {
                    drawMenuItems(textTable[pendingRedraw], 64, 57); 
                } else {
                    drawMenuItems(textTable[pendingRedraw], 64, 50); 
                }
            }
        } catch (Exception e) {
            logMessage("Exception in drawInterface " + e);
        }
    }
    
    private void drawScroller() {
        // The old value is compared before the increment, so the offset climbs from -32 to 161 and
        // then restarts at -32.
        if (scrollOffset++ > 160) {
            scrollOffset = -32;
        }
        // three-frame walk cycle
        int charFrame = 11;
        // Each of frames 11, 12 and 13 lasts 5 pixels of a 15-pixel cycle; offset 37 gives
        // remainder 7 and frame 12. Java's % keeps the sign, so negative offsets give remainders
        // of 0 or below and always show frame 11.
        if (scrollOffset % 15 >= 5 && scrollOffset % 15 < 10) {
            charFrame = 12;
        } else if (scrollOffset % 15 >= 10) {
            charFrame = 13;
        }
        renderer.drawSprite(renderer.originX + scrollOffset, renderer.originY + 64
                + 32, 8, 0, 0);
        renderer.drawSprite(renderer.originX + scrollOffset, renderer.originY + 64 + 32,
                charFrame, 0, 0);
        // Pop-up 31 draws its rows here, because drawInterface has no branch for it.
        if (pendingRedraw == 31) {
            renderer.drawOverlay(renderer.originX + 64,
                    renderer.originY + 29, 3, 17, 0);
            drawMenuRows(messageLines, hints[7], 7, 64, 20, 0);
        } else if (pendingRedraw == 0 || pendingRedraw == 1 || pendingRedraw == 2
                || pendingRedraw == 4 || pendingRedraw == 3 || pendingRedraw == 5
                || pendingRedraw == 6) {
            renderer.drawOverlay(renderer.originX + 64,
                    renderer.originY + 40, 6, 17, 0);
            renderer.drawOverlay(renderer.originX + 64,
                    renderer.originY + 5, 3, 17, 0);
        } else {
            renderer.drawOverlay(renderer.originX + 64,
                    renderer.originY, 5, 17, 0);
        }
    }
    
    /**
     * Moves the highlight with keys[1] and keys[6] and draws every line of sub. A group with
     * several lines forms one selectable row and highlights as a whole.
     */
    private void drawMenuItems(String[][] sub, int x, int y) {
        boolean up = canvas.keys[1];
        boolean down = canvas.keys[6];
        if (up) {
            // Up from row 0 wraps to the last row, and down from the last wraps to 0; with five
            // rows, 0 goes to 4 and 4 goes to 0.
            inputAction = (byte) (inputAction > 0 ? inputAction - 1 : sub.length - 1);
            clearKeys();
        } else if (down) {
            inputAction = (byte) (inputAction < sub.length - 1 ? inputAction + 1 : 0);
            clearKeys();
        }
        // The toggle row's label follows index. sub is the textTable group itself, so the swapped
        // label stays there after this frame.
        if (pendingRedraw == 1) {
            if (index == 1) {
                sub[1] = hints[52];
            } else {
                sub[1] = hints[53];
            }
        } else if (pendingRedraw == 4) {
            if (index == 1) {
                sub[0] = hints[52];
            } else {
                sub[0] = hints[53];
            }
        }
        // Lines are 10 pixels apart with 3 more between rows, so two one-line rows sit at y + 3
        // and y + 16.
        listY = 3;
        for (int i = 0; i < sub.length; i++) {
            for (int j = 0; j < sub[i].length; j++) {
                // the selected row blinks
                int nb = 0;
                // Sprite 1 marks the selection on 5 of every 8 ticks, and sprite 0 is drawn
                // otherwise.
                if (i == inputAction && blinkTick % 8 < 5) {
                    nb++;
                }
                renderer.drawSprite(renderer.originX + x,
                        renderer.originY + y + listY, nb, 0, 0);
                drawText(sub[i][j], renderer.originX + x, renderer.originY + y + listY
                        + 2, 0, 17, 0);
                listY += 10;
            }
            listY += 3;
        }
    }
    
    /**
     * Difficulty selector: keys[2] and keys[5] move difficulty within 0 to 2, reset pageIndex and
     * reload the description text.
     */
    private void drawSlider() {
        boolean left = canvas.keys[2];
        boolean right = canvas.keys[5];
        if (left && difficulty > 0) {
            pageIndex = 0;
            difficulty--;
            // With running set, difficulty 2 shows text 7 and the hints[30] rows and gets no
            // highlight. Other levels load text 4 + difficulty, so level 1 loads text 5.
            if (difficulty == 2 && running) {
                messageLines = loadText(7);
            } else {
                messageLines = loadText(4 + difficulty);
            }
            clearKeys();
        } else if (right && difficulty < 2) {
            pageIndex = 0;
            difficulty++;
            if (difficulty == 2 && running) {
                messageLines = loadText(7);
            } else {
                messageLines = loadText(4 + difficulty);
            }
            clearKeys();
        }
        for (int i = 0; i < textTable[23][difficulty].length; i++) {
            drawText(textTable[23][difficulty][i],
                    renderer.originX + 64,
                    renderer.originY + 10, 0, 17, 0);
        }
        for (int i = 0; i < 3; i++) {
            // Three slots at x 24, 62 and 100. Only the chosen one gets sprite 15 + difficulty
            // over the base sprite 14.
            int x = 24 + i * 38;
            renderer.drawSprite(renderer.originX + x,
                    renderer.originY + 42, 14, 0, 0);
            if (difficulty == i && !(difficulty == 2 && running)) {
                renderer.drawSprite(renderer.originX + x,
                        renderer.originY + 42,
                        15 + difficulty, 0, 0);
            }
        }
        if (difficulty == 2 && running) {
            drawMenuRows(messageLines, hints[30], 3, 64, 63, 0);
        } else {
            drawMenuRows(messageLines, hints[7], 3, 64, 63, 0);
        }
    }
    
    /**
     * Shows the chosen difficulty alone in the centre slot with its title, under the text loaded
     * as 8 + difficulty when state 30 was entered.
     */
    private void drawPanel() {
        for (int i = 0; i < textTable[23][difficulty].length; i++) {
            drawText(textTable[23][difficulty][i],
                    renderer.originX + 64,
                    renderer.originY + 10, 0, 17, 0);
        }
        renderer.drawSprite(renderer.originX + 64,
                renderer.originY + 42, 14, 0, 0);
        renderer.drawSprite(renderer.originX + 64,
                renderer.originY + 42,
                15 + difficulty, 0, 0);
        drawMenuRows(messageLines, hints[7], 3, 64, 63, 0);         
    }
    
}
