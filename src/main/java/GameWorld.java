/*
 * Holds the game's shared state, mostly in static fields and fixed lookup tables, and runs the
 * startup load and the main frame loop. loadEngine2 must run first: it loads the saved game, reads
 * the sprite attribute table, map, sprite sheets, menu strings and sine table into the
 * SpriteEngine, and advances GameCanvas.loadProgress after each step. gameLoop then repeats until
 * GameCanvas.exitFlag is set. Each pass sends the frame to drawGame or drawInterface, depending on
 * frameCount, and waits until GameCanvas.frameDelay milliseconds have passed since the frame
 * began.
 */
import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Nearly all fields are static, so every GameWorld instance reads and writes the same state. Only
 * the instance fields, such as currentMap, the camera values and the fixed-size arrays, belong to
 * one object.
 */
public final class GameWorld {
    /**
     * Set by the constructor and used by every loader and the loop. Because it is static, building
     * a new GameWorld replaces it for all code.
     */
    private static SpriteEngine engine;
    private static GameCanvas input;
    /**
     * Filled from the /MENU resource as groups, then entries, then strings. Group 8 is moved out
     * to spriteSizes and its slot is set to null.
     */
    private static String[][][] labelTable;
    private static String[][] spriteSizes;
    public static byte action;
    public static int frameCount;
    public static int phase2;
    private static Random random;
    /**
     * Holds the map width in tiles read from the map resource, and generation holds the height.
     * Both are set only by loadMap.
     */
    private static int lastFrame;
    private static int generation;
    public int currentMap = 0;
    private static int tick;
    private static String[] message = {""};
    private static String[] originY;
    private static boolean introDone = false;
    private static boolean active = true;
    private static int scrollOffset = -44;
    private static int cursorY;
    private static byte level;
    private static byte bonusReady;
    public static byte battleStyle;
    public static byte state;
    public static byte lastScreenState;
    private static byte currentLevel = 0;
    private static byte cellCount = 4;
    private static byte from = 0;
    private static byte blinkFlag = 0;
    /**
     * Three rows of seven values, each between 0 and 9, so any entry can index the ten-entry
     * tables below.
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
    private static short[] priceTable = {600, 520, 70, 345, 261, 610, 435, 540, 1, 175};
    private static short[] xPositions = {70, 46, 85, 120, 135, 140, 155, 90, 35, 10};
    private static short[] yPositions = {95, 152, 134, 145, 98, 66, 35, 33, 50, 106};
    private static byte cursorSprite = 2;
    private static short ammo = 0;
    private static short attempts = 0;
    private static int accumA = 0;
    private static int savings = 0;
    private static int reserve = 0;
    private static byte savingsRate = 2;
    private static byte interestRate = 10;
    private boolean busy = false;
    private int rowOffset = 11;
    private byte aimIndex = -1;
    private byte aimTimer = 0;
    private static boolean blink;
    private static boolean inDetail;
    private static boolean editing;
    private static byte cursorIndex;
    private static byte menuIndex2;
    private static byte nonEmpty;
    private static byte editIndex;
    private static int lastTick;
    private static byte editStart = 0;
    private static byte cursorMax;
    public static byte cursorRow2 = 0;
    /**
     * enemyX, enemyY, currentValues and avgCost all have nine slots, so one index covers all four.
     */
    private static short[] enemyX = new short[9];
    private static short[] enemyY = new short[9];
    private static short[] currentValues = new short[9];
    private static short[] avgCost = new short[9];
    private static int category = 3;
    private static int fee = 0;
    private static byte activeItemSlot = 0;
    private static int loanStage;
    private static int loanPhase = 0;
    private static int amountOne;
    private static int amountTwo;
    private static int depositStage;
    private static int depositPhase = 0;
    private static int optionValueOne;
    private static int optionValueTwo;
    private static int buyStage;
    private static int bossHealth;
    private static int bonusScore = 0;
    private static int extraCounter = 0;
    private static short[] quantities = new short[4];
    /**
     * Parallel to quantities and holdings, four slots each. As shorts, each value must stay at or
     * below 32767; the largest starting value, 25000, is within that limit.
     */
    private static short[] prices = {6000, 1000, 1000, 25000};
    private static short[] holdings = new short[4];
    private static int animStep = 0;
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
    private static int enemyCount = 0;
    private static int frames = 0;
    private static short[] pathCoords;
    private static int[][] mapCells;
    private static int[][] hitMap;
    private static int coinCount = 0;
    private boolean hitTarget = false;
    private byte hitCounter = 0;
    private boolean hasBonus = false;
    private byte lastMove = 0;
    private static byte resultState = 0;
    public int cameraX2 = 0;
    public int cameraY = 0;
    private static int frameCounter = 0;
    public static boolean battleActive = false;
    /**
     * Only the outer arrays are allocated here. Their rows stay null until something assigns them.
     */
    private static String[][] helpText = new String[2][];
    private static String[][] aboutText = new String[3][];
    private static byte keyHold;
    private static byte health = 0;
    private static byte day = 0;
    private static short year = 1700;
    private byte[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private byte battleOutcome = 0;
    /**
     * Six rows of eleven shorts. Being final fixes the reference but not the contents.
     */
    private final short[][] upgradeTable = {{2, 200, 4, 6, 0, 2, 2, 100, 10, 5, 15}, {5, 200, 4, 6, 0, 2, 2, 100, 10, 5, 15},
            {8, 300, 8, 8, 1, 10, 10, 150, 10, 6, 15}, {5, 300, 7, 7, 0, 8, 8, 250, 10, 7, 15},
            {5, 400, 7, 7, 0, 10, 10, 300, 10, 7, 15}, {8, 500, 9, 9, 2, 14, 14, 250, 20, 7, 10}};
    private static short[] stats = new short[19];
    private byte cellIndex = 0;
    private boolean enemyActive = false;
    private static int phase;
    private static int encounterSubType;
    private static int choice;
    private byte gameSpeed = 2;
    private byte lives = 4;
    private byte attemptCount = 0;
    private byte armorSlot = 0;
    private static int menuIndex;
    /**
     * A fixed grid of 25 rows and 13 columns. Every index into it must stay inside those bounds.
     */
    private int[][] boardGrid = new int[25][13];
    private byte cursorRow = 0;
    private byte cursorCol = 0;
    private final short[][] rewardTable = {{69, 1, 10}, {74, 1, 50}, {70, 4, 75}, {62, 1, 100}};
    private byte bulletSpeed = 0;
    private byte bulletCount = 0;
    private byte bulletLife = 0;
    /**
     * enemies, bossParts, enemySlots, bulletSlots and bullets are fixed-capacity arrays set up
     * when the object is created. Nothing here grows them, so counts must stay within 4, 6, 10, 15
     * and 20 rows.
     */
    private short[][] enemies = new short[4][14];
    private byte enemiesLeft = 0;
    private byte difficulty = 0;
    private byte combo = 0;
    private int bonusReward = 0;
    private short[][] bossParts = new short[6][4];
    private boolean bossHitFlash = false;
    private byte spawnIndex = 0;
    private short[][] enemySlots = new short[10][4];
    private short[][] bulletSlots = new short[15][4];
    private short[][] bullets = new short[20][3];
    private static byte alertLevel;
    private static byte cameraX = 0;
    private static byte baseRow = 11;
    private static byte baseCol = 11;
    private static String[] dialogLines;
    private static byte bonusLevel;
    private static int taskRewardAmount;
    private static byte rankingLevel;
    private static String[] itemLines;
    private static String[] headerLines;
    private static String[] enemyNames;
    private static byte cargoMax;
    /**
     * Instance field initializers run before the constructor body, so readMessages(105) runs
     * before the constructor sets input and engine. For the first instance those static fields are
     * still null at that moment.
     */
    private String[] instructions = readMessages(105);
    private static byte activeMode = 7;
    private static byte blockedIndex = 11;
    private static byte idleTime = 11;
    private static String[] altLines;
    private static String[] choiceLabels;
    private static String[] choiceValues;
    private static byte bgIndexA;
    private static byte bgIndexB;
    private static int baseA;
    private static int countB;
    private static int accumulated;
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
    private static byte[] actionQueue = new byte[17];
    private static byte cargoCount;
    private static byte inputY;
    /**
     * Fixed at 80 slots. Any writer must stop or wrap at that limit.
     */
    private static String[] logLines = new String[80];
    private static StringBuffer messageBuffer;
    private static byte hintLength = 0;
    private static StringBuffer debugLog = new StringBuffer();
    public StringBuffer textBuffer = new StringBuffer(1000);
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
    public boolean paused = false;
    public static byte languageId = 0;

    /**
     * Stores both collaborators in static fields that loadEngine2, loadMap and gameLoop use
     * through the engine and input references.
     */
    public GameWorld(GameCanvas canvas, SpriteEngine spriteEngine) {
        input = canvas;
        engine = spriteEngine;
    }

    /**
     * Loads the tile sheet and tile map into the engine. The mapIndex argument is not read; it
     * always reads /til0.png and the /0 resource.
     */
    private void loadMap(int mapIndex) {
        try {
            // Releasing the old sheet and collecting first lets the new image be created without
            // the old one still in memory. If createImage then throws, tileSheet stays null.
            engine.tileSheet = null;
            System.gc();
            engine.tileSheet = Image.createImage("/til0.png");
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/0"));
            engine.tileMap = null;
            // The resource starts with two shorts, width then height in tiles, followed by width
            // times height bytes of tile data stored row by row.
            lastFrame = stream.readShort();
            generation = stream.readShort();
            engine.mapStride = lastFrame;
            // Tiles are 8 pixels square, so the pixel size is the tile count shifted left by 3.
            // For example, a map 40 tiles wide is 320 pixels wide, and mapStride stays 40 for
            // stepping between rows.
            engine.mapWidth = lastFrame << 3;
            engine.mapHeight = generation << 3;
            engine.tileMap = readBytes(stream, lastFrame * generation);
            stream.close();
            System.gc();
            logMessage(new StringBuffer().append("MAP Read  map_width = ").append(lastFrame).append("  Hei = ")
                    .append(generation).append("    map=").append(engine.tileMap.length).toString());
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
    public final void loadEngine2() {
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
            engine.charWidth = 11;
            engine.charHeight = 12;
            engine.fontBase = 0;
            GameCanvas.loadProgress++;
            repaintCanvas();
            System.gc();
            engine.spriteData = new byte[106][];
            GameCanvas.loadProgress++;
            repaintCanvas();
            System.gc();
            // /pngAtt holds a short count followed by that many shorts for spriteIndex, then a
            // short imageLimit followed by imageLimit records of four bytes each.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/pngAtt"));
            engine.pendingIndex = stream.readShort();
            engine.spriteIndex = new short[engine.pendingIndex];
            for (index = 0; index < engine.pendingIndex; index++) {
                engine.spriteIndex[index] = stream.readShort();
            }
            engine.imageLimit = stream.readShort();
            System.gc();
            // spriteData was allocated with 106 slots, so an imageLimit above 106 throws here. The
            // catch below then skips every later stage, including the map, sheets, menus and sine
            // table.
            for (index = 0; index < engine.imageLimit; index++) {
                engine.spriteData[index] = new byte[4];
                for (int sub = 0; sub < 4; sub++) {
                    engine.spriteData[index][sub] = stream.readByte();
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
            engine.allocateBuffers();
            GameCanvas.loadProgress++;
            repaintCanvas();
            System.gc();
            engine.mapIndex = 0;
            loadMap(engine.mapIndex);
            engine.initBuffer(22, 26);
            System.gc();
            // Progress still goes up for every one of the ten indexes, including those not loaded,
            // so the step count stays fixed at ten.
            for (index = 0; index < 10; index++) {
                // sheets 4 to 8 are not preloaded here
                if (index != 4 && index != 5 && index != 7 && index != 6 && index != 8) {
                    engine.loadPng(index);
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
            engine.loadSprites(0, engine.imageLimit);
            System.gc();
            GameCanvas.loadProgress++;
            repaintCanvas();
            System.gc();
            GameCanvas.loadProgress++;
            repaintCanvas();
            // /MENU is three nested levels, and each level starts with a count byte. readByte is
            // signed, so a count above 127 comes back negative and the array allocation throws.
            DataInputStream menuStream = new DataInputStream(new Object().getClass().getResourceAsStream("/MENU"));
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
     * Runs frames until GameCanvas.exitFlag becomes nonzero. It also returns early when currentMap
     * becomes 1 after an interface frame.
     */
    public final void gameLoop() {
        // Sets the first screen value and phase2 before the loop starts. Any frameCount other than
        // 36 sends frames to drawInterface.
        frameCount = 7;
        phase2 = 0;
        engine.scrollTo(0, 64);
        while (GameCanvas.exitFlag == 0) {
            // While the canvas is hidden, the loop goes straight to its next pass and skips
            // drawing, repainting and frame pacing.
            if (!((Displayable) input).isShown()) {
                continue;
            }
            // Clears the engine's queued commands at the start of every visible frame, before any
            // drawing code adds new ones.
            engine.clearCommands();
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
                // This check runs only after drawInterface. Setting currentMap to 1 ends gameLoop
                // even while exitFlag is still 0.
                if (currentMap == 1) {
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

}
