/*
 * Holds the game's shared state, mostly as static fields and fixed lookup tables, and loads a tile
 * map into the Renderer. The constructor stores the Controller and Renderer in static fields, so
 * every instance reaches the same pair. loadMap then sets the renderer's tile image, its map size
 * in tiles and in pixels, and its map data, all read from bundled resources. The tables are built
 * when the class loads. The counters, cursors and string arrays start at their declared defaults.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Most fields are static, so every GameEngine instance shares them and the last constructor call
 * decides renderer and canvas for all of them; fields without static, such as exitRequested,
 * bullets and items, belong to one instance.
 */
public class GameEngine {
    
    /**
     * Null until the constructor runs; loadMap writes tileImage, the map sizes and mapData through
     * it, and a null here would raise an exception inside loadMap's try block and be caught there.
     */
    private static Renderer renderer;
    private static Controller canvas;
    private static String[][][] textTable;

    private static String[][] menuText;
    
    /**
     * inputAction, pendingRedraw and currentScreen are public static, so other classes can read
     * and change them directly without going through a GameEngine instance.
     */
    public static byte inputAction;
    
    public static int pendingRedraw;
    
    public static int currentScreen;
    private static Random random;
    private static int mapWidth;
    private static int counter2;

    
    public int exitRequested = 0;
    private static int blinkTick;

    /**
     * Starts as a one-element array rather than null, so reading its length or its first element
     * works before any message has been assigned.
     */
    private static String[] messageLines = new String[]{""};
    
    private static String[] labels;
    
    private static boolean paused = false;

    private static boolean running = true;
    
    private static int scrollOffset = -32;
    private static int listY;

    private static byte difficulty;
    private static byte chosenIndex;
    private static byte cursorSlot;
    private static byte dir;

    private static byte lastMenuState;
    private static byte currentPort = 0;
    private static byte hullLevel = 4;
    private static byte fromPort = 0;

    private static byte toPort = 0;

    
    /**
     * Three rows of seven entries; the first index must stay within 0 to 2 and the second within 0
     * to 6, or an ArrayIndexOutOfBoundsException follows.
     */
    private static byte[][] levelTable = new byte[][]{
        {0, 4, 6, 1, 2, 8, 5},
        {7, 4, 3, 5, 8, 2, 9},
        {9, 5, 7, 2, 1, 6, 8}
    };
    


    /**
     * Three rows of twenty entries; many columns hold the same value in every row (column 2 is 2
     * and column 9 is 9 in all three), so switching rows changes only the differing columns.
     */
    private static byte[][] tileIndex = new byte[][]{
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19},
        {20, 21, 2, 3, 4, 5, 6, 7, 22, 9, 23, 11, 12, 13, 14, 15, 16, 24, 25, 26},
        {27, 28, 2, 3, 4, 29, 6, 30, 31, 9, 32, 11, 12, 13, 14, 33, 16, 34, 35, 36}
    };
    


    /**
     * Ten groups of three-value entries, holding three to five entries each (group 0 has four,
     * group 6 has three), so code walking a group must use that group's own length.
     */
    private static short[][][] placementTable = new short[][][]{
        {
            {3, 38, 38}, 
            {0, 0, 18}, 
            {1, 1, 44}, 
            {4, 82, 43}
        }, 
        {
            {0, 1, 18}, 
            {1, 0, 49}, 
            {5, 80, 68}, 
            {4, 48, 36}, 
            {2, 80, 43}
        },
        {
            {0, -2, 27},
            {4, 47, 39},
            {3, 87, 44},
            {5, 78, 74},
            {1, 0, 49}
        },
        {
            {0, 70, 18}, 
            {1, 1, 52}, 
            {2, 0, 25}, 
            {3, 44, 40}, 
            {4, 82, 52}
        }, 
        {
            {0, -5, 35}, 
            {1, 44, 44}, 
            {5, 15, 69}, 
            {4, 83, 38}
        }, 
        {
            {0, 0, 27}, 
            {1, 0, 50}, 
            {5, 82, 77}, 
            {4, 43, 43},
            {3, 85, 35}
        }, 
        {
            {0, 36, 34}, 
            {1, 1, 45}, 
            {2, 81, 45}
        }, 
        {
            {4, -2, 45}, 
            {0, 79, 18}, 
            {2, 79, 43}, 
            {1, 39, 57}
        }, 
        {
            {0, 57, 18}, 
            {1, 0, 32}, 
            {4, 82, 47}
        }, 
        {
            {0, 72, 24}, 
            {4, 40, 43}, 
            {3, -5, 43}, 
            {1, 83, 47}
        }
    };
    


    /**
     * Ten groups whose entry counts match placementTable group by group (four in group 0, five in
     * group 1, three in group 6); every inner array's length is a multiple of three, so it reads
     * as one or more triples, e.g. the third array of group 0 holds nine values, three triples.
     */
    private static short[][][] animFrames = new short[][][]{
        {
            {120, 38, 62},
            {120, 0, 35},
            {
            124, -15, 72,
            124, 4, 72,
            124, 23, 72
            },
            {120, 82, 67}
        },
        {
            {120, -5, 36},
            {124, -40, 77,
             124, -21, 77,
             124, -2, 77,
              124, 17, 77
            },
            {
            124, 68, 93,
            124, 87, 93,
            124, 106, 93
            },
            {120, 52, 59},
            {120, 75, 64}
        },
        {
            {120, -5, 47},
            {120, 45, 63},
            {120, 86, 66},
            {124, 64, 97, 124, 83, 97, 124, 102, 97},
            {
            124, -23, 75,
            124, -4, 75,
            124, 15, 75,
            124, 34, 75
            }
        },
        {
            {120, 70, 36},
            {
            124, -25, 75,
            124, -6, 75,
            124, 13, 75
            },
            {120, 0, 45, 120, -10, 48},
            {120, 44, 61},
            {124, 70, 79, 124, 89, 79}
        },
        {
            {120, -7, 53},
            {118, 42, 67},
            {
            124, -36, 93, 124, -19, 93, 124, 0, 93, 124, 19, 93
            },
            {120, 86, 62}
        },
        {
            {120, -5, 43},
            {
            124, -19, 75, 124, 0, 75, 124, 19, 75, 124, 38, 75
            },
            {
            124, 70, 100, 124, 89, 100, 124, 108, 100
            },
            {120, 43, 67},
            {120, 85, 57}
        },
        {
            {120, 36, 54},
            {119, 1, 67},
            {
            124, 50, 71, 124, 69, 71, 124, 88, 71
            }
        },
        {
            {120, -2, 67},
            {120, 79, 36, 120, 72, 36},
            {120, 79, 63},
            {
            124, -24, 77, 124, -5, 77, 124, 14, 77, 124, 33, 77, 124, 52, 77
            }
        },
        {
            {120, 57, 36},
            {120, 0, 53},
            {
            124, 48, 75, 124, 67, 75, 124, 86, 75, 124, 105, 75
            }
        },
        {
            {120, 72, 42},
            {119, 35, 64, 119, 40, 64},
            {118, 15, 67, 124, -22, 70, 124, -3, 70},
            {118, 83, 67}
        }
    };
    


    /**
     * hpTable, atkTable and defTable each hold ten entries, the same count as the groups in
     * placementTable and animFrames, so one index from 0 to 9 stays in bounds for all of them.
     */
    private static short[] hpTable = new short[]{576, 256, 708, 193, 320, 641, 384, 128, 511, 451};
    
    private static short[] atkTable = new short[]{46, 21, 57, 83, 85, 85, 110, 53, 19, 9};
    


    private static short[] defTable = new short[]{55, 82, 73, 87, 61, 37, 25, 21, 32, 67};
    
    private static byte attackRange = 2;
    
    private static short cargoLoad = 0;
    
    private static short cargoCapacity = 0;
    
    /**
     * cash, bankedCash and loanDebt are int while cargoCapacity and cargoLoad are short, so the latter
     * two wrap once they pass 32767.
     */
    private static int cash = 0;
    
    private static int bankedCash = 0;
    private static int loanDebt = 0;

    private static byte bonusRate = 2;
    
    private static byte cursorY = 10;
    
    private boolean handled = false;
    private int menuIndex = 11;

    private final byte maxHp = 40;
    private final byte initialLevel = 5;
    private final byte startHp = 59;
    private final byte sizeLimit = 2;
    private final byte baseAtk = 12;
    private final byte baseDef = 6;
    private byte targetSlot = -1;
    private byte flashTimer = 0;
    private static boolean flagActive;
    private static boolean flagPending;
    private static byte stepIndex;
    private static byte stepCount;
    private static int stepTimer;
    private static byte selectionIndex = 0;
    private static byte selectionCount;
    private static byte pageOffset = 0;
    /**
     * Four parallel nine-slot arrays; one index picks a slot's id, count, price and level
     * together, so the arrays must stay the same length for any slot index from 0 to 8.
     */
    private static short[] slotIds = new short[9];
    private static short[] slotCounts = new short[9];
    private static short[] slotPrices = new short[9];
    private static short[] slotLevels = new short[9];
    private static int remainingTries = 3;
    private static int scoreTotal = 0;
    private static int targetX;
    private static int targetY = 0;
    private static int originX;
    private static int originY;
    private static int viewX;
    private static int viewY = 0;
    private static int drawX;
    private static int drawY;
    private static int drawWidth;
    private static int drawHeight;
    private static int elapsedTicks = 0;
    private static int lastTicks = 0;
    private static short[] resourceAmounts = new short[4];
    /**
     * Parallel to resourceAmounts and resourceDeltas, all four entries long; every limit fits a
     * short, the largest being 25000 against the 32767 maximum.
     */
    private static short[] resourceLimits = new short[]{6000, 1000, 1000, 25000};
    private static short[] resourceDeltas = new short[4];
    private static int turnCount = 0;
    private static boolean turnEnded = false;
    /**
     * A ten-by-ten grid of short arrays, with both indices running from 0 to 9; many cells are
     * zero-length arrays, so a loop over such a cell runs no times, while the filled cells hold
     * two to six values.
     */
    private static short[][][] routeTable = new short[][][]{
        {new short[0], new short[0], new short[0], {67, 71, 74, 91}, {50, 56},
         new short[0], {56, 60, 65, 54}, {66, 64}, {55, 56, 60, 40}, {32, 72}},
        {new short[0], new short[0], {60, 62}, {21, 108, 37, 89}, {27, 60}, {58, 55}, {60, 58, 50}, {50, 50},
         new short[0], {45, 67}},
        {new short[0], {57, 56}, new short[0], {72, 75, 80}, new short[0], new short[0], {110, 88, 115, 78},
         {53, 83, 68, 63}, {73, 77, 70, 64, 63, 40}, new short[0]},
        {{72, 91, 73, 63}, {58, 81, 22, 102}, {84, 80, 73}, {85, 74}, new short[0], {110, 85}, {113, 76},
         new short[0], {84, 80, 73, 63, 54, 32}, {83, 69, 63, 58}},
        {new short[0], {62, 60, 55}, new short[0], new short[0], new short[0], new short[0], {93, 59}, {67, 69},
         {55, 50, 45, 40, 38, 34}, new short[0]},
        {new short[0], {62, 55}, new short[0], {110, 85}, new short[0], new short[0], {115, 45}, {78, 58, 72, 58},
         {40, 37, 34, 32}, new short[0]},
        {{70, 57}, {55, 58}, {115, 78, 110, 88}, {113, 76}, {93, 59}, new short[0], new short[0], {60, 53, 50},
         {110, 55}, {65, 53, 42, 58}},
        {{67, 69}, {50, 50}, new short[0], new short[0], new short[0], {67, 37}, {55, 60}, new short[0], {53, 40},
         {63, 44, 67, 63, 41, 69}},
        {{80, 50, 75, 55, 70, 63}, {75, 40}, {75, 40}, {63, 44, 67, 63, 69}, {47, 39}, new short[0], {75, 40},
         {53, 40}, new short[0], {63, 44, 67, 63, 41, 69}},
        {{32, 72}, {30, 80}, new short[0], {55, 60, 65, 58, 83}, new short[0], {85, 45}, {42, 60, 70, 56},
         {70, 65, 60, 45, 24}, {70, 65, 60, 45, 33}, new short[0]}
    };
    private static byte routeIndex = 0;
    private static int routeStep = 0;
    private static int routeProgress = 0;
    /**
     * routePoints, pathNodes and pathCosts start as null, so code must assign them before reading
     * their length or elements.
     */
    private static short[] routePoints;
    private static int[][] pathNodes;
    private static int[][] pathCosts;
    private static int pathLength = 0;
    
    private boolean busy = false;
    
    private byte fadeDir = 0;
    
    private boolean celebrating = false;
    private int celebrateFrame = 0;
    


    private static int frameIndex = 0;
    


    public static boolean autoBattle = false;
    
    /**
     * The outer arrays are sized for two, one and three pages, but each inner array stays null
     * until it is filled, so an entry must be set before its length is read.
     */
    private static String[][] twoPageText = new String[2][];
    private static String[][] onePageText = new String[1][];
    private static String[][] threePageText = new String[3][];

    private static byte pageIndex;
    private static byte cursor = 0;
    
    private static byte dayNumber = 0;
    private static short timeLimit = 1700;
    
    /**
     * Month lengths with index 0 as January; February is fixed at 28, so no leap day is ever
     * counted.
     */
    private byte[] daysInMonth = new byte[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    
    /**
     * The state constants below repeat values (stateIdle and stateWalk are both 1, stateDead and
     * stateHit both 0), so comparing one variable against them cannot tell those names apart.
     */
    private byte gameState = 0;
    private final byte stateIdle = 1;
    private final byte stateRun = 2;
    private final byte stateJump = 3;
    private final byte stateDead = 0;
    private final byte stateWalk = 1;
    private final byte stateHit = 0;
    private final byte stateOpen = 1;
    private final byte stateTalk = 2;
    private final byte stateSave = 3;
    private final byte stateLoad = 4;
    private final byte stateBuy = 5;
    
    /**
     * Six rows of eleven values; final fixes only the array reference, so the inner values can
     * still be changed through it.
     */
    private final short[][] taskTable = {
            {2, 200, 4, 6, 0, 2, 2, 100, 10, 5, 4},
            {5, 200, 4, 6, 0, 2, 2, 120, 10, 5, 4},
            {8, 300, 8, 8, 1, 10, 10, 150, 10, 6, 3},
            {5, 300, 7, 7, 0, 8, 8, 250, 10, 7, 3},
            {5, 400, 7, 7, 0, 10, 10, 300, 10, 7, 3},
            {8, 500, 9, 9, 2, 14, 14, 250, 20, 7, 2}
    };
    /**
     * Eighteen shorts, all zero until written.
     */
    private static short[] statBuffer = new short[18];
    
    private final byte unitTypeA = 0;
    private final byte unitTypeB = 1;
    private final byte unitTypeC = 2;
    private final byte unitTypeD = 3;
    private final short tradeCost = 840;
    private final byte fillMode = 0;
    private byte selected = 0;
    private boolean autoPlay = false;
    private static int battleResult;
    private static int attackCount2;

    

    private static int eventSubstep;
    
    private byte facing = 2;
    private byte animIndex = 4;
    private byte animTick = 0;
    private byte animLoop = 0;
    private static int spawnTimer;
    
    private final byte maxLevel = 10;
    private final byte minLevel = 2;
    private final byte baseRange = 25;
    /**
     * Twenty-five rows of thirteen ints per instance, zero-filled at construction like effects,
     * buffs, items, enemies and effectTable below.
     */
    private int [][] bullets = new int[25][13];
    private final byte bossCap = 15;
    
    private final byte shopOpen = 0;
    private final byte tradeMode = 1;
    private final byte questA = 2;
    private final byte questB = 3;
    private final byte questC = 4;
    private final byte questD = 5;
    private final byte questE = 6;
    private final byte questF = 7;
    private final byte questG = 8;
    private final byte maxRows = 9;
    private final byte questI = 10;
    private final byte questJ = 11;
    private final byte questK = 12;
    
    private final byte questH = 0;
    private final byte dialogB = 1;
    private final byte dialogC = 0;
    private final byte dialogD = 1;
    private final byte dialogE = 1;
    private final byte dialogF = 0;
    
    private final int scrollLimit = 1024;
    private byte rotation = 0;
    private byte bounce = 0;
    private final byte shake = 0;
    private final byte flashOn = 1;
    private final byte height = 2;
    private final byte columnCount = 3;
    
    /**
     * Four rows of three values; a row index must stay within 0 to 3.
     */
    private final short[][] attackTable = {
        {
            80, 1, 10
        },{
            85, 1, 50
        },{
            81, 4, 75
        },
        {
            73, 1, 100
        }
    };
    private byte attackCount = 0;
    private byte deadCount = 0;
    private byte attacksThisWave = 0;
    private short[][] effects = new short[4][14];
    
    private final byte roomA = 0;
    private final byte roomB = 1;
    private final byte roomC = 2;
    private final byte roomD = 3;
    private final byte roomE = 4;
    private final byte roomF = 5;
    private final byte roomG = 6;
    private final byte roomH = 7;
    private final byte cellHeight2 = 8;
    private final byte roomJ = 9;
    private final byte roomK = 10;
    private final byte roomL = 11;
    private final byte roomM = 12;
    private final byte roomN = 13;
    private byte enemyCount = 0;
    private byte enemiesLeft = 0;
    
    private byte cellIndex = 0;
    private final byte cellOrigin = 0;
    private final byte tileB = 1;
    private final byte tileC = 2;
    private final short borderX = 0;
    private final short borderY = 20;
    private final short borderW = 80;
    private final short borderH = 10;
    private final byte cellWidth2 = 5;
    private final short baseCost = 70;
    private final byte marginW = 5;
    private short[][] buffs = new short[6][4];
    private final byte slotA = 0;
    private final byte borderSize = 1;
    private final byte slotC = 2;
    private final byte slotD = 3;
    private final byte gridRows = 4;
    private final byte colStep = 4;
    private final byte slotG = 23;
    private final byte cellSize = 2;
    private boolean done = false;
    
    private byte cursorIndex = 0;
    private short[][] items = new short[10][4];
    private final byte itemA = 0;
    private final byte itemB = 1;
    private final byte itemC = 2;
    private final byte itemD = 3;
    private final byte tabA = 0;
    private final byte tabB = 1;
    private final byte tabC = 2;
    private short[][] enemies = new short[15][4];
    private final byte cellHeight = 0;
    private final byte difficulty2 = 1;
    private final byte enemyC = 2;
    private final byte enemyD = 3;
    private short[][] effectTable = new short[20][3];
    private final byte npcA = 0;
    private final byte npcB = 1;
    private final byte npcC = 2;
    private final byte npcD = 1;
    private final byte npcE = 0;
    public static byte level;
    

    private static byte cmdA;


    private static byte cmdB;


    private static byte cmdC;


    private static String[] helpLines;


    private static byte rewardType;


    private static int counter;


    private static byte optA;


    private static String[] eventLines;


    private static String[] descriptionLines;


    private static String[] buttonLines;


    private static byte fame;


    private static String[] infoLines;


    private static byte bonusKind;


    private static byte eventLevel;


    private static byte eventParam;


    private static String[] altLabels;


    private static String[] helpTitles;


    private static String[] hintLines;


    private static byte menuCount;


    private static byte bonusValue;


    private static int bonusBase;


    private static int bonusValue2;


    private static int bonusBase2;


    private static byte altLevel;


    private static byte codeB;


    private static byte altFlag;


    private static String[] hintText;


    private static String[] altHints;


    private static String[] choiceLabelsB;


    private static byte codeD;


    private static String[] conversationHeadingLines;


    private static String[] conversationTextLines;


    private static String[] conversationButtonLines;


    private static byte codeE;


    private static String[] eventText;


    private static String[] eventOptionsA;


    private static String[] buttonLabels;


    private static byte codeF;


    private static String[] alertText;


    private static String[] alertOptionsA;


    private static String[] alertOptionsB;


    private static byte bonusValue3;


    private static byte bonusBase3;


    private static int[] indexTable;


    private static String currentText;


    /**
     * Rows differ in length, from two entries up to eleven, so the second index must stay below
     * the chosen row's own length; reading column 2 of row 0 throws, for example.
     */
    private static byte[][] costTable = new byte[][]{
        {50, 50},
        {50, 50},
        {18, 18},
        {50, 19},
        {50, 50}, {50, 50, 50}, {50, 50}, {50, 50, 50, 19, 20},
        {50, 21, 21},
        {22, 22, 22, 22, 50}, {50, 50, 50, 23, 23}, {50, 24}, {50, 50, 25, 26}, {50, 50}, {50, 50, 50, 27},
        {50, 50, 50, 50, 50, 50, 50, 50},
        {50, 50},
        {50, 50, 50, 50, 50, 50, 50},
        {50, 50, 50, 50, 50, 28, 29, 50, 50, 50, 50},
        {50, 50, 50, 50, 50, 50, 50, 50, 30, 50, 50} ,
        {50, 50, 50}, 
        {50, 25},
        {50, 50, 50},
        {50, 50, 50, 50},
        {50, 50, 50, 50, 50},
        {50, 31, 50},
        {50, 50, 50, 50, 50, 50, 50, 50, 30, 50, 50},
        {50, 50},
        {50, 50, 50, 32},
        {50, 50, 50, 50},
        {50, 50},
        {50, 21, 21},
        {50, 50, 33},
        {50, 28, 28},
        {50, 50, 50, 50, 50},
        {50, 50, 50, 50, 50, 28, 29, 50, 50, 50, 50},
        {50, 50, 50, 50, 50, 50, 50, 50, 30, 50, 50}
    };
    


    /**
     * Seventeen slots; bonusCount is a byte, so it cannot usefully count past 127.
     */
    private static byte[] bonusHistory = new byte[17];
    
    private static byte bonusCount;
    

    private static byte codeJ;
    
    /**
     * Eighty slots that all start as null, so a slot must be filled before it is read as text.
     */
    private static String[] messages = new String[80];
    private static StringBuffer logBuffer;

    private static byte digitCount = 0;
    private static StringBuffer inputBuffer = new StringBuffer();

    
    /**
     * Starts with room for 1000 characters; StringBuffer grows past that when appended to, and
     * this log belongs to one instance, unlike the static logBuffer, which stays null until it is
     * created.
     */
    StringBuffer messageLog = new StringBuffer(1000);
    
    byte pending = 0;
    
    /**
     * Holds 104 entries, so an index into it must stay within 0 to 103.
     */
    private static byte[] widthTable = new byte[] 
    {3, 2, 3, 5, 5, 5, 5, 3, 3, 3,
     4, 4, 3, 4, 2, 5, 5, 3, 5, 5,
     5, 5, 5, 5, 5, 5, 2, 2, 5, 4,  
     5, 5, 7, 6, 6, 6, 6, 6, 6, 6, 
     6, 4, 4, 6, 6, 6, 6, 6, 6, 6, 
     6, 6, 6, 6, 6, 6, 6, 6, 6, 
     4, 6, 4, 6, 6, 3, 5, 5, 5, 5, 
     5, 5, 5, 5, 2, 4, 5, 2, 6, 5,
     5, 5, 5, 4, 6, 5, 5, 6, 6, 6, 
     5, 5, 6, 5, 3, 3, 3, 6, 2, 4,
     5, 4, 2, 5, 5};
    
    /**
     * pendingText and titleText are static with package access, so other classes in the same
     * package can set them directly.
     */
    static String pendingText = "";
    static String titleText = "";
    
    static byte codeK;
    
    static byte codeL;
    


    private static short[] spriteSteps;
    
    public static byte index = 0;

    Player musicPlayer = null;
    boolean initialized = false;


    /**
     * The two references go into static fields, so a second GameEngine built with other arguments
     * replaces them for every existing instance too.
     */
    public GameEngine(Controller controllerIn, Renderer rendererIn) {
        canvas = controllerIn;
        renderer = rendererIn;
    }




    // Map file: width and height as shorts, followed by the tile data.
    private void loadMap(int mapIndex) {
        // Any exception thrown below is caught at the end, so a failed load leaves the renderer
        // partly updated rather than stopping the game, for example a new tileImage beside a null
        // mapData.
        try {
            // Dropping the old image and asking for garbage collection first lets its memory be
            // reclaimed before the new image is allocated, which lowers the peak memory the load
            // needs.
            renderer.tileImage = null;
            System.gc();
            
            // Image.createImage throws an IOException when the resource cannot be read, which the
            // catch below reports.
            renderer.tileImage = Image.createImage("/til0.png");
            
            // getResourceAsStream returns null for a missing resource; the DataInputStream wrapper
            // accepts that, and the first readShort then throws a NullPointerException that the
            // catch block handles.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/0"));
            
            // Released before the new array is read, so the old and new map data are never both
            // held at once.
            renderer.mapData = null;
            
            // readShort reads a signed big-endian 16-bit value; the width comes first and the
            // height second, and counter2 holds that height.
            mapWidth = stream.readShort();
            counter2 = stream.readShort();
            
            renderer.mapWidth = mapWidth;
            renderer.mapHeight = counter2;
            
            // Shifting left by three multiplies by 8, so each tile is eight pixels on a side: a
            // 40-tile-wide map gives 320 pixels.
            renderer.mapPixelWidth = mapWidth << 3;
            renderer.mapPixelHeight = counter2 << 3;
            
            // The cell count is width times height, so a 40 by 30 map asks for 1200 values.
            renderer.mapData = readShortArray(stream, mapWidth * counter2);
            
            // Closed only on the success path; setting the local to null before the next gc leaves
            // no reference to the stream.
            stream.close();
            stream = null;
            
            System.gc();
            
            // Reports the width, the height and the length of mapData, so the loaded cell count
            // can be checked against width times height.
            logMessage("MAP Read  map_width = " + mapWidth + "  Hei = " + counter2 + "    map=" + renderer.mapData.length);
        } 
        catch (Exception ex) {
            // Catches every Exception, including a missing resource, and only prints it, so
            // callers get no sign that the load failed.
            System.out.println("Map init error " +  ex);
        }
    }


    

}
