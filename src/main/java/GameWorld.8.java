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
import java.util.Random;

public final class GameWorld
{
	private static SpriteEngine graphics;
    private static GameCanvas input;
    private static String[][] spriteSizes;
    private static Random random;
    private static int tick;
    private static String[] message = {""};
    private static String[] pendingText;
    private static boolean active = true;
    public static byte battleStyle;
	public static byte state;
    private static short ammo = 0;
    private static int accumA = 0;
    /**
     * Vertical bob for ship drawing; drawEnemies adds rowOffset - 11, so the starting value 11
     * draws ships at their stored y.
     */
    private int rowOffset = 11;
    private static int animStep = 0;
    public static boolean battleActive = false;
    /**
     * Set to 1 by drawEnemies when the last ship finishes sinking; advancePhase puts it back to 0.
     */
    private byte battleOutcome = 0;
    /**
     * Shared counters read by index: 2, 4, 5, 6 and 17 are counted up or down here, 11 and 12 give
     * the point player shots start from and enemy shots aim at, and 0 names a sprite whose width
     * setupFormationB and initBoss use.
     */
    private static short[] stats = new short[19];
    /**
     * Index of the selected enemy, which gets the health bar and target marker and is the default
     * target of player shots.
     */
    private byte cellIndex = 0;
    private boolean enemyActive = false;
    private static int phase;
    private static int encounterSubType;
    private static int choice;
    private byte lives = 4;
    /**
     * Shot table; spawnShot uses only rows 15 to 24. Columns 0 and 1 hold the start point shifted
     * left 8 bits, 2 and 3 the aim point, 7 the in-use flag, 9 is 1 for player shots and 0 for
     * enemy shots, 10 the target enemy and 12 marks a special shot.
     */
    private int[][] boardGrid = new int[25][13];
    /**
     * Weapon picked for the next player volley, 0 to 3, and the row of rewardTable copied into its
     * shots.
     */
    private byte cursorCol = 0;
    /**
     * One row per cursorCol value; its three numbers go to shot columns 4, 6 and 8.
     */
    private final short[][] rewardTable = new short[][]{{69, 1, 10}, {74, 1, 50},  {70, 4, 75}, {62, 1, 100}};
    /**
     * Counts normal player shots; once it passes 10 it and specialCount reset, so at most
     * specialLimit special shots fall in each run of 11 normal shots.
     */
    private byte bulletSpeed = 0;
    private byte specialLimit = 0;
    private byte specialCount = 0;
    /**
     * One row per ship: 0 and 1 position, 2 sprite id and 3 its frame offset, 4 hit points and 13
     * their starting total, 5 firing interval in ticks, 7 to 10 the two gun points, 11 state and
     * 12 how far a sinking ship has dropped.
     */
    private short[][] enemies = new short[4][14];
    /**
     * The first enemyCount rows of enemies are in use; enemiesLeft starts equal to it.
     */
    private byte enemyCount = 0;
    private byte enemiesLeft = 0;
    /**
     * Row of each formation's format table, 0 to 4.
     */
    private byte difficulty = 0;
    private int bonusReward = 0;
    /**
     * Anchor points filled by initBoss: column 0 x, 2 y, and 1 and 3 spacing values;
     * setupFormationB reads columns 0 and 2.
     */
    private short[][] bossParts = new short[6][4];
    /**
     * True while the effect started by weapon 3 runs; drawEnemies clears it once combo reaches
     * 120.
     */
    private boolean bossHealthVisuals = false;
    private byte combo = 0;
    /**
     * Large explosion pool: columns 0 and 1 position, 2 in-use flag, 3 frame counter.
     */
    private short[][] enemySlots = new short[10][4];
    /**
     * Small explosion pool with the same columns as enemySlots, but 15 slots and a ten frame life.
     */
    private short[][] bulletSlots = new short[15][4];
    private static byte alertLevel;
    private static byte activeMode = 7;
    private static byte idleTime = 11;
    private static byte crew;
    private static byte defaultAction;
    private static byte soundIndex;
    private static byte baseC;
	
    /**
     * Clears battleOutcome and then acts on phase: phases 1, 3 and 4 normally end in state 13 with
     * phase 0, phase 2 loads the next round or day, and any other value gets only the upkeep
     * below.
     */
    private final void advancePhase() {
        this.battleOutcome = 0;
        // stats[17] counts calls and wraps at 5, so every fifth call lowers stats[2] by 1 and ammo
        // by 5 whatever the phase.
        if (++stats[17] == 5) {
            --stats[2];
            ammo -= 5;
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
            if (this.cursorCol != 0) {
                shots = 1;
                // Weapon 1 fires one shot per remaining ship, but only when canSpawnShots finds
                // that many free rows; then one stats[6] is spent and cursorCol later returns to
                // 0. Otherwise no shot is made and count keeps cursorCol at 1 for a later try.
                if (this.cursorCol == 1) {
                    targetIdx = -1;
                    shots = 0;
                    count = this.cursorCol;
                    if (this.canSpawnShots()) {
                        stats[7 - this.cursorCol] = (short) (stats[7 - this.cursorCol] - 1);
                        shots = this.enemiesLeft;
                        count = 0;
                    }
                } else if (this.cursorCol == 3) {
                    shots = 1;
                    count = 0;
                    this.cursorCol = 0;
                    if (!this.bossHealthVisuals) {
                        stats[4] = (short) (stats[4] - 1);
                        this.bossHealthVisuals = true;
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
                        if (this.cursorCol == 1) {
                            // Weapon 1 moves targetIdx, starting at -1, to the next ship in state
                            // 0, so each shot aims at a different ship in index order.
                            for (int s = targetIdx + 1; s < this.enemyCount; ++s) {
                                if (this.enemies[s][11] == 0) {
                                    targetIdx = s;
                                    break;
                                }
                            }
                        } else if (this.cursorCol == 2) {
                            // Weapon 2 spends one stats[5] per shot placed; its volley is a single
                            // shot and count leaves cursorCol at 0 afterwards.
                            stats[7 - this.cursorCol] = (short) (stats[7 - this.cursorCol] - 1);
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
                        int enemyX;
                        int targetY = 0;
                        // A normal shot becomes special about half the time while specialCount is
                        // below specialLimit; it aims inside the ship, 5 pixels from each side and
                        // 3 below its y. Each remainder here needs a divisor above 0, so the
                        // sprite width must exceed 10.
                        if (this.cursorCol == 0 && this.specialCount < this.specialLimit && random.nextInt() % 2 != 0) {
                            ++this.specialCount;
                            this.boardGrid[slot][12] = 1;
                            enemyX = this.enemies[targetIdx][0] + 5 + Math.abs(random.nextInt() % (graphics.spriteData[this.enemies[targetIdx][2]][0] - 10));
                            targetY = this.enemies[targetIdx][1] + 3;
                        } else {
                            this.boardGrid[slot][12] = 0;
                            // In phase 2 the aim is at least 20 pixels in from the left, within
                            // width minus 36, and in a band starting at y + 10 - height and less
                            // than height / 2 - 10 tall. Elsewhere it lands 3 to 9 pixels above
                            // the ship's y.
                            if (phase == 2) {
                                enemyX = this.enemies[targetIdx][0] + 20 + Math.abs(random.nextInt() % (graphics.spriteData[this.enemies[targetIdx][2]][0] - 36));
                                int top;
                                targetY = (top = this.enemies[targetIdx][1] + 10 - graphics.spriteData[this.enemies[targetIdx][2]][1]) + Math.abs(random.nextInt() % (graphics.spriteData[this.enemies[targetIdx][2]][1] / 2 - 10));
                            } else {
                                enemyX = this.enemies[targetIdx][0] + 5 + Math.abs(random.nextInt() % (graphics.spriteData[this.enemies[targetIdx][2]][0] - 10));
                                targetY = this.enemies[targetIdx][1] - 3 - Math.abs(random.nextInt() % 7);
                            }
                        }
                        this.boardGrid[slot][2] = enemyX;
                        this.boardGrid[slot][3] = targetY;
                        // Sprite, column 6 and column 8 values come from the weapon's rewardTable
                        // row; column 9 set to 1 marks the shot as the player's.
                        this.boardGrid[slot][4] = this.rewardTable[this.cursorCol][0];
                        this.boardGrid[slot][5] = 0;
                        this.boardGrid[slot][6] = this.rewardTable[this.cursorCol][1];
                        this.boardGrid[slot][7] = 1;
                        this.boardGrid[slot][8] = this.rewardTable[this.cursorCol][2];
                        this.boardGrid[slot][9] = 1;
                        this.boardGrid[slot][10] = targetIdx;
                        if (this.cursorCol == 0 && ++this.bulletSpeed > 10) {
                            this.bulletSpeed = 0;
                            this.specialCount = 0;
                        }
                        break;
                    }
                }
            }
            // Restores cursorCol from count: 1 only when weapon 1 could not fire, 0 in every other
            // case.
            this.cursorCol = (byte) count;
        } else {
            // Enemy shot: from a random one of the ship's two gun points, aimed at stats[11],
            // stats[12], with the same values as rewardTable row 0 and column 9 set to 0. If no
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
                if (this.bossHealthVisuals) {
                    graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 40, 68, 0, 0);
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
						graphics.addLine(enemies[s][0], enemies[s][1] + overlayOffset, overlaySprite, 0, 0);
					}
                    // combo grows once per drawn ship per frame, so with two ships the effect
                    // lasts about 60 frames instead of 120.
                    if (++this.combo == 120) {
                        this.bossHealthVisuals = false;
                    }
                }
                // Sprite 57 ships from setupFormationA skip the sinking handling below.
                if (enemies[s][2] == 57) {
					graphics.addLine(enemies[s][0], enemies[s][1], enemies[s][2] + enemies[s][3], 0, 0);
                } else {
                    if (enemies[s][11] == 1) {
                        // A sinking ship drops 3 pixels per frame and turns to state 2 once the
                        // drop reaches 40, after 14 frames.
                        enemies[s][12] = (short)(enemies[s][12] + 3);
                        graphics.addFillArc(enemies[s][0] - 40, enemies[s][1] + (yOffset - 11) - graphics.spriteData[enemies[s][2]][1], 80, graphics.spriteData[enemies[s][2]][1], 0);
                    }
                    graphics.addLine(enemies[s][0], enemies[s][1] + (yOffset - 11) + enemies[s][12], enemies[s][2] + enemies[s][3], 0, 0);
                    if (enemies[s][11] == 1) {
                        graphics.addFillArc(graphics.offsetX, graphics.offsetY, 176, 208, 0);
                        if (enemies[s][12] >= 40) {
                            enemies[s][11] = 2;
                            // Only when no ship is left is text 101 filled with bonusReward, which
                            // is also added to accumA.
                            if (this.enemiesLeft <= 0) {
                                this.enemyActive = false;
                                this.battleOutcome = 1;
                                battleActive = true;
                                message = loadText(101);
                                message = formatText(message[0], bonusReward);
                                accumA += bonusReward;
                            }
                        }
                    } else {
                        graphics.addFillArc(enemies[s][0], enemies[s][1], graphics.spriteData[58][0], 20, 0);
                        graphics.addLine(enemies[s][0] + graphics.spriteData[enemies[s][2]][0] / 2, enemies[s][1] + (yOffset - 11), yOffset, 0, 0);
                    }
                }
                // Only the selected, still active ship gets the bar, drawn above the sprite by its
                // height plus the bar sprite's height.
                if (s == this.cellIndex && enemies[s][11] == 0) {
                    int barY = enemies[s][1] - (graphics.spriteData[enemies[s][2]][1] + graphics.spriteData[58][1]);
                    graphics.addLine(enemies[s][0], barY, 58, 0, 0);
                    graphics.addSetColor(255, 0, 0, 0, 0);
                    // barFill scales hit points to 32 pixels; with 150 of 300 it is 16, and the
                    // next call covers the remaining 16 from x + 22. Column 13 must not be 0.
                    int barFill = enemies[s][4] * 32 / enemies[s][13];
                    graphics.addSetColor(enemies[s][0] + 6 + barFill, barY + 7, 32 - barFill, 1, 5);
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
       graphics.addLine(x, y, sprite, 0, 0);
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
            if (this.enemySlots[k][2] != 0) {
                graphics.addLine(this.enemySlots[k][0], this.enemySlots[k][1], 76 + this.enemySlots[k][3] / 2, 0, 0);
                if (++this.enemySlots[k][3] == 6) {
                    this.enemySlots[k][2] = 0;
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
            if (this.enemySlots[slot][2] != 0) {
                ++slot;
            } else {
                this.enemySlots[slot][2] = 1;
                this.enemySlots[slot][3] = 0;
                this.enemySlots[slot][0] = (short)x;
                this.enemySlots[slot][1] = (short)y;
                break;
            }
        }
    }
    
    /**
     * Frees every slot by its in-use flag only.
     */
    private final void clearExplosions() {
        for (byte slot = 0; slot < 10; ++slot) {
            this.enemySlots[slot][2] = 0;
        }
    }
    
    /**
     * Same scheme with sprite 79 + frame / 2 over ten frames, so 79 to 83, each shown twice.
     */
    private final void drawSmallExplosions() {
        for (byte slot = 0; slot < 15; ++slot) {
            if (this.bulletSlots[slot][2] != 0) {
                graphics.addLine(this.bulletSlots[slot][0], this.bulletSlots[slot][1], 79 + this.bulletSlots[slot][3] / 2, 0, 0);
                if (++this.bulletSlots[slot][3] == 10) {
                    this.bulletSlots[slot][2] = 0;
                }
            }
        }
    }
}
