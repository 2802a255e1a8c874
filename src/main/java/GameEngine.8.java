/*
 * Runs enemy ships, projectiles and end-of-battle handling for a small battle screen with a
 * 128-pixel-wide view. The spawn methods fill one row of `effects` per enemy, and `spawnWave`
 * takes its positions from the slot grid that `layoutHud` writes into `buffs`. Each frame
 * `drawEnemies` draws every ship, advances its sinking animation and calls `fireShot` on the
 * ship's fire rhythm. `fireShot` claims free rows 15–24 of `bullets`, and `moveBullet` steps them
 * toward their targets and applies hits to the player values in `stats` or to the enemy rows.
 * Victory or defeat is reported through `gameState`, `autoPlay`, `autoBattle`, `messageLines` and
 * `cash`, while `updatePhase` counts down timers and branches on `battleResult`.
 */
import java.util.Random;

public class GameEngine {

    // ============================================================
    // Fields
    // ============================================================

    private static Renderer renderer;
    private static String[][][] textTable;
    private static Random random;
    /**
     * Read as a frame counter: a ship fires whenever this is a multiple of its fire interval, and
     * its second start-animation sprite is drawn two frames in three.
     */
    private static int blinkTick;
    /**
     * `drawEnemies` shifts every ship vertically by `menuIndex` minus 11, so the default of 11
     * gives no shift.
     */
    private int menuIndex = 11;
    private final byte bufferSize;
    private final byte frameDelay;
    /**
     * Values 1 to 4 pick the branch in `updatePhase`; value 2 also changes the reward rule, the
     * hit effects and the start-animation frame.
     */
    private static int battleResult;
    private final byte columnCount;
    private final byte cellHeight;
    private final byte cellSize;
    private static String[] infoLines;
    private static String[] hintLines;
    private static String[] altHints;

    private static String[] messageLines = {""};
    private static boolean running = true;
    private static int scrollOffset = -32;
    private static byte cursorSlot;
    private static byte dir;
    private static byte currentPort = 0;
    private static byte fromPort = 0;
    private static byte toPort = 0;
    private static byte attackRange = 2;
    /**
     * Indexed by `currentPort` when `updatePhase` calls `renderer.setMode`.
     */
    private static short[] hpTable = {576, 256, 708, 193, 320, 641, 384, 128, 511, 451};
    static String emptyA = "";
    public static byte index = 0;
    private static short cargoLoad = 0;
    private static int cash = 0;

    private static byte bonusValue3;
    private static byte codeF;
    private static byte codeD;
    private static byte bonusBase3;
    private static byte cursorRow;
    private static byte bonusCounter;
    private static int frameCount;
    private static short[] spareShorts = new short[4];
    public static boolean autoBattle = false;

    private byte gameState;
    /**
     * Shared player values: 1 is HP, 15 is max HP, 13 is damage level 0–2, and 11/12 are the ship
     * position in pixels. Entries 5 and 6 are decremented by weapon modes 2 and 1, entry 4 by mode
     * 3, and entry 17 is a five-call tick counter.
     */
    private static short[] stats = new short[18];
    private byte selected;
    private boolean autoPlay;
    private static int phaseOneNext;
    private static int phaseTwoNext;
    /**
     * Per-projectile row: 0/1 position in 8.8 fixed point, 2/3 target in pixels, 4 kind (80 for
     * enemy shots), 7 active flag, 8 damage, 9 owner (0 enemy, 1 player), 10 targeted enemy, 11
     * speed in 8.8, 12 special-hit flag.
     */
    private int[][] bullets;
    private byte rotation;
    private byte bounce;
    /**
     * Row chosen by the weapon mode in `bounce`; columns 0, 1 and 2 become bullet fields 4, 6 and
     * 8.
     */
    private final short[][] attackTable;
    private byte attackCount;
    private byte deadCount;
    private byte attacksThisWave;
    /**
     * Per-enemy row: 0/1 position, 2 base sprite, 3 sprite offset or damage stage, 4 HP, 13 max
     * HP, 5 fire interval, 7–10 two muzzle points, 11 state (0 afloat, 1 sinking, 2 gone), 12
     * sinking depth.
     */
    private short[][] effects;
    private byte enemyCount;
    private byte enemiesLeft;
    private byte cellIndex;
    /**
     * Slot grid from `layoutHud`; `spawnWave` reads column 0 as a slot's x and column 2 as its y.
     */
    private short[][] buffs;
    private boolean done;
    private byte cursorIndex;


    // ============================================================
    // Bullet Movement
    // ============================================================

    private final void moveBullet(int bullet) {
        // Positions carry 8 fractional bits, so `>> 8` yields pixels, while targets in fields 2
        // and 3 are already pixels.
        int curX = bullets[bullet][0];
        int curY = bullets[bullet][1];
        int speed = bullets[bullet][11];

        // ---- Step 1: Compute movement angle ----
        int targetX = bullets[bullet][2];
        int targetY = bullets[bullet][3];
        // An angle of 0 from `computeAngle` is taken as arrival. Speed 1024 moves 4 pixels per
        // call.
        int angle = computeAngle(curX >> 8, curY >> 8, targetX, targetY);
        int newX = curX + projectX(speed, angle);
        int newY = curY + projectY(speed, angle);
        boolean impact = false;
        if (angle == 0) {
            impact = true;
        } else {
            // Impact means the 4×4 box centred on the new pixel overlaps the 4×4 box on the
            // target. New (50,60) gives box 48–52/58–62, which overlaps a target at (51,61).
            int toX = (newX >> 8) - 2;
            int toY = (newY >> 8) - 2;
            int toW = 4, toH = 4;
            targetX = bullets[bullet][2] - 2;
            targetY = bullets[bullet][3] - 2;
            int tarW = 4, tarH = 4;
            impact = overlaps(toX, toY, toW, toH, targetX, targetY, tarW, tarH);

        }
        if (impact) {
            // Deactivate this bullet
            bullets[bullet][7] = 0;
            // ---- Enemy bullet → hits player ----
            if (bullets[bullet][9] == 0) {
                // Damage applies only if the impact pixel lies strictly inside the 25×25 square
                // starting 15 pixels up-left of the player position; a shot landing elsewhere
                // still vanishes.
                if (containsPoint(
                        // Point (convert Q8.8 back to pixels)
                        newX >> 8,
                        newY >> 8,
                        // Ship bounds: x, y, width, height
                        stats[11] - 15,
                        stats[12] - 15,
                        25, 25) && stats[1] > 0) {
                    // Each hit costs 5 HP. With max HP 90, HP below 60 gives damage level 1 and HP
                    // below 45 gives level 2, the second test overriding the first.
                    stats[1] -= 5;
                    if (stats[1] < (stats[15] - stats[15] / 3))
                        stats[13] = 1;
                    if (stats[1] < (stats[15] - stats[15] / 2))
                        stats[13] = 2;
                    attackRange = (byte) (stats[0] + stats[13]);
                    if (stats[1] > 0)
                        addMissile(newX >> 8, newY >> 8);
                }

                // Checked on every enemy impact, hit or not. Zero HP stops auto play, sets
                // `stats[10]` and reports `gameState` 2.
                if (stats[1] <= 0) {
                    autoPlay = false;
                    stats[10] = 1;
                    gameState = 2;
                }

                // ---- Player bullet → hits enemy ----
            } else {
                // Get the enemy this bullet targets
                int enemy = bullets[bullet][10];
                // Only regular player bullets subtract damage; special-hit bullets just call
                // `addBullet` at the impact point.
                if (bullets[bullet][12] == 0) {
                    // Regular bullet hit
                    effects[enemy][4] -= bullets[bullet][8];
                    // HP is clamped at 0. The state test counts a ship as destroyed only once, and
                    // later hits on a sinking ship only call `addBullet`.
                    if (effects[enemy][4] <= 0) {
                        effects[enemy][4] = 0;
                        if (effects[enemy][11] == 0) {
                            done = false;
                            effects[enemy][11] = 1;
                            effects[enemy][12] = 0;
                            enemiesLeft--;
                            // With `battleResult` 2, the last kill ends the battle at once.
                            // Otherwise the victory is reported by `drawEnemies` when the last
                            // sinking animation finishes.
                            if (enemiesLeft <= 0) {
                                enemiesLeft = 0;
                                if (battleResult == 2) {
                                    // All enemies defeated → victory
                                    autoPlay = false;
                                    gameState = 1;
                                    autoBattle = true;
                                    messageLines = loadText(101);
                                    // Reward is 20000 plus a roll from 0 to 9 times
                                    // `enemyCount`×1000; two ships and a roll of 7 give 20000 +
                                    // 14000 = 34000.
                                    int gold_Reward = 20000 + Math.abs(random.nextInt()) % 10 * (enemyCount * 1000);
                                    messageLines = expandAndWrapArg(messageLines[0], gold_Reward);
                                    cash += gold_Reward;
                                }
                            } else selectNextSlot();
                        } else addBullet(newX >> 8, newY >> 8);
                    } else {
                        if (battleResult != 2) {
                            // Surviving ships change sprite offset with damage, using the same
                            // two-thirds and half thresholds as the player.
                            if (effects[enemy][4] < (effects[enemy][13] - effects[enemy][13] / 3)) {
                                effects[enemy][3] = 1;
                            }
                            if (effects[enemy][4] < (effects[enemy][13] - effects[enemy][13] / 2)) {
                                effects[enemy][3] = 2;
                            }
                            addMissile(newX >> 8, newY >> 8);
                        } else if (battleResult == 2) {
                            // Here only kind-80 hits are counted, and every third one calls
                            // `addExplosion`: `rotation` goes 1, 2, then 3 resets it to 0.
                            if (bullets[bullet][4] == 80) {
                                rotation++;
                                if (rotation > 2) {
                                    rotation = 0;
                                    addExplosion(newX >> 8, newY >> 8, enemy);
                                }
                            }
                        }
                    }

                } else {
                    // Special weapon bullet hit
                    addBullet(newX >> 8, newY >> 8);
                }
            }
        }

        // Update bullet position
        bullets[bullet][0] = newX;
        bullets[bullet][1] = newY;


    }

    // ============================================================
    // Phase Update
    // ============================================================

    private final void updatePhase() {
        // Cleared on every call, so a result of 1 or 2 set by `moveBullet` is seen for one call
        // only.
        gameState = 0;

        // Every fifth call: count down
        if (++stats[17] == 5) {
            stats[2]--;
            cargoLoad -= 5;
            stats[17] = 0;
        }

        // Phase Transitions
        if (battleResult == 1) {
            // When `codeD` is 1, only the follow-up marker is set and `battleResult` stays 1.
            if (codeD == 1) {
                phaseOneNext = 2;
            } else {
                loadSubTask();
                dir = 13;
                battleResult = 0;
            }
        } else if (battleResult == 2) {
            // In this branch `battleResult` is never reset to 0, unlike in branches 1, 3 and 4.
            advanceFrame();
            if (codeF == 1) {
                phaseTwoNext = 2;

            } else {
                loadSubTask();
                // Both port indices go to `toPort` before `findSelectedIndex`
                // and `setMode` read them.
                currentPort = toPort;
                fromPort = toPort;
                dir = 12;
                cursorSlot = findSelectedIndex();
                renderer.setMode(hpTable[currentPort], 1);
                centerPlayer();
                randomizePrices();
            }
        } else if (battleResult == 3) {
            dir = 13;
            battleResult = 0;
            // `loadSubTask` runs only on every `bonusValue3`-th outcome of kind 3; with
            // `bonusValue3` 3, the third call resets the counter and loads.
            bonusBase3++;
            if (bonusBase3 == bonusValue3) {
                bonusBase3 = 0;
                loadSubTask();
            }
        } else if (battleResult == 4) {
            dir = 13;
            battleResult = 0;
        }
    }

    // ============================================================
    // Firing
    // ============================================================

    private final void fireShot(byte isBullet, int shipIdx) {
        int p1 = 0, t = 0;

        // With auto play off, nothing is fired while any enemy remains.
        if (!autoPlay && enemiesLeft > 0) {
            return;
        }
        // Enemy shot from ship `shipIdx`: the first free slot among 15–24 gets a random muzzle
        // (columns 7/8 or 9/10), aims at the player, deals 10 and moves 4 pixels per step. With
        // all ten slots busy, the shot is dropped.
        if (isBullet != 0) {
            // ---- Enemy projectile (from one of two random muzzle points) ----
            for (byte i = 15; i < 25; i++) {
                if (bullets[i][7] == 0) {
                    int side = Math.abs(random.nextInt() % 2);
                    bullets[i][0] = effects[shipIdx][7 + side * 2] << 8;
                    bullets[i][1] = effects[shipIdx][8 + side * 2] << 8;
                    bullets[i][2] = stats[11];
                    bullets[i][3] = stats[12];
                    bullets[i][4] = 80;
                    bullets[i][5] = 0;
                    bullets[i][6] = 1;
                    bullets[i][7] = 1;
                    bullets[i][8] = 10;
                    bullets[i][9] = 0;
                    bullets[i][11] = 1024;
                    return;
                }
            }
            return;
        }

        // ---- Player projectiles ----
        byte k1 = 0;
        // `p` is both the number of bullets and, while counting down, the launch point. With 3: a
        // centre shot at speed 1280, then a left one at 768, then a right one at 1024.
        int p = Math.abs(random.nextInt() % 3) + 1;
        int target = selected;
        if (bounce != 0) {
            p = 1;
            // Mode 1 fires only if at least `enemiesLeft` slots are free; it then spends one
            // `stats[6]` and sends one bullet per remaining enemy. Otherwise it fires nothing and
            // keeps mode 1 through `k1`, so the next call retries.
            if (bounce == 1) {
                target = -1;
                p = 0;
                k1 = bounce;
                if (hasFreeSlot()) {
                    stats[7 - bounce]--;
                    p = enemiesLeft;
                    k1 = 0;
                }
            } else if (bounce == 3) {
                // Mode 3 fires one normal-table bullet and, unless the start animation is running,
                // deals 100 to every enemy and starts that animation.
                p = 1;
                k1 = 0;
                bounce = 0;
                if (!done) {
                    stats[4]--;
                    done = true;
                    cursorIndex = 0;
                    for (int i = 0; i < enemyCount; i++) {
                        effects[i][4] -= 100;
                        if (effects[i][4] < 0) {
                            effects[i][4] = 0;
                        }
                    }
                }
            }
        }
        // Each bullet takes the first free slot 15–24; if none is free, that bullet is skipped.
        for (; p != 0; p--) {
            byte e = 15;
            while (e < 25) {
                if (bullets[e][7] != 0) {
                    e++;
                    continue;
                }
                if (bounce == 1) {
                    // Next enemy that is not exploding
                    for (int i = target + 1; i < enemyCount; i++) {
                        if (effects[i][11] == 0) {
                            target = i;
                            break;
                        }
                    }
                } else if (bounce == 2) {
                    // Mode 2 spends one `stats[5]` for each bullet placed.
                    stats[7 - bounce]--;
                }
                if (p == 3) {
                    bullets[e][0] = stats[11] << 8;
                    bullets[e][1] = stats[12] << 8;
                    bullets[e][11] = 1280;
                } else if (p == 2) {
                    bullets[e][0] = (stats[11] - 9) << 8;
                    bullets[e][1] = (stats[12] - 5) << 8;
                    bullets[e][11] = 768;
                } else if (p == 1) {
                    bullets[e][0] = (stats[11] + 9) << 8;
                    bullets[e][1] = (stats[12] - 10) << 8;
                    bullets[e][11] = 1024;
                }
                int attractionTargetX = effects[target][0] + 15;
                int attractionTargetY = effects[target][1] - 3;
                // In normal mode, special hits are allowed up to `deadCount` per cycle, with about
                // half odds. They aim across the ship width less 5 pixels on each side: width 40
                // gives x offsets 5 to 34.
                if (bounce == 0 && attacksThisWave < deadCount && random.nextInt() % 2 != 0) {
                    attacksThisWave++;
                    bullets[e][12] = 1;

                    attractionTargetX = effects[target][0] + 5 + Math.abs(random.nextInt() % (renderer.frameSizes[effects[target][2]][0] - 10));
                    attractionTargetY = effects[target][1] + 3;
                } else {
                    bullets[e][12] = 0;
                    if (battleResult == 2) {
                        // With `battleResult` 2, aim falls in the upper part of the sprite. Height
                        // 60 gives y offsets from -50 to -31 against the ship's y.
                        attractionTargetX = effects[target][0] + 20 + Math.abs(random.nextInt() % (renderer.frameSizes[effects[target][2]][0] - 36));
                        attractionTargetY = effects[target][1] + 10 - renderer.frameSizes[effects[target][2]][1] + Math.abs(random.nextInt() % (renderer.frameSizes[effects[target][2]][1] / 2 - 10));
                    } else {
                        attractionTargetX = effects[target][0] + 5 + Math.abs(random.nextInt() % (renderer.frameSizes[effects[target][2]][0] - 10));

                        // Otherwise aim lands 3 to 9 pixels above the ship's y.
                        attractionTargetY = effects[target][1] - 3 - Math.abs(random.nextInt() % 7);
                    }


                }
                bullets[e][2] = attractionTargetX;
                bullets[e][3] = attractionTargetY;
                // Field 4 matters to `moveBullet`, which treats kind 80 specially.
                bullets[e][4] = attackTable[bounce][0];
                bullets[e][5] = 0;
                bullets[e][6] = attackTable[bounce][1];
                bullets[e][7] = 1;
                bullets[e][8] = attackTable[bounce][2];
                bullets[e][9] = 1;

                bullets[e][10] = target;
                // After 11 normal shots, the special-hit quota refills.
                if (bounce == 0) {
                    attackCount++;
                    if (attackCount > 10) {
                        attackCount = 0;
                        attacksThisWave = 0;
                    }
                }
                break;
            }

        }
        // Mode returns to 0 unless a mode-1 request lacked free slots.
        bounce = k1;
    }

    /**
     * Returns true as soon as the free slots among 15–24 reach `enemiesLeft`. With `enemiesLeft`
     * 0, one free slot suffices.
     */
    private final boolean hasFreeSlot() {
        byte count = 0;
        for (byte i = 15; i < 25; i++) {
            if (bullets[i][7] == 0) {
                count++;
                if (count >= enemiesLeft) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Frees all 25 rows, including rows 0–14 that `fireShot` never fills.
     */
    private final void clearBullets() {

        for (byte i = 0; i < 25; i++) {
            bullets[i][7] = 0;
        }
    }

// ============================================================
// Collision Detection (AABB)
// ============================================================

    private final boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Strict comparisons mean boxes that only touch do not overlap: a at x 0 with width 4
        // against b at x 4 gives 4 > 4, which is false.
        return (ax + aw > bx && bx + bw > ax && ay + ah > by && by + bh > ay);
    }

    private final boolean containsPoint(int px, int py, int rx, int ry, int rw, int rh) {
        // All four edges are exclusive, so a point on the border is outside.
        return px > rx && py > ry && px < rx + rw && py < ry + rh;
    }


// ============================================================
// Enemy Spawning
// ============================================================

    private final void spawnFirstWave() {
        // { Max. Anzahl Schiffe, Anzahl Statuszeilen }
        byte[][] waveTable = {
                {1, 1},
                {2, 1},
                {2, 2},
                {2, 3},
                {2, 3}
        };

        // { Sprite-Versatz, HP, Feuerrate, Wert 6 }
        short[][] ENEMY_STATS = {
                { 0, 250, 20, 2 },    // Leicht
                { 1, 350, 16, 3 },    // Mittel
                { 2, 450, 12, 4 },    // Stark
        };
        // --- Schiffe auswählen ---
        enemiesLeft = enemyCount = (byte) (Math.abs(random.nextInt() % waveTable[cellIndex][0]) + 1);

        int randomIndex = 0;
        int r2 = 0;
        switch (enemyCount) {
            case 1: {
                // One ship goes at a random x between 10 and 128 − (width + 20) + 9 from the
                // view's left; width 40 gives offsets 10 to 77.
                r2 = 128 - ((renderer.frameSizes[66][0]) + 20);
                randomIndex = Math.abs(random.nextInt() % r2);

                effects[0][0] = (short) (renderer.viewX + 10 + randomIndex);
                break;
            }
            case 2: {
                Math.abs(random.nextInt() % 4);
                // The fixed selector always runs case 3: the first ship at view x + 64 and the
                // second one sprite width to its left.
                switch (3) {
                    case 0:
                        effects[0][0] = (short) (renderer.viewX + 10);
                        effects[1][0] = (short) (renderer.viewX + (128 - (renderer.frameSizes[66][0] + 10)));
                        break;
                    case 1:
                        effects[0][0] = (short) (renderer.viewX + 10);
                        effects[1][0] = (short) (renderer.viewX + 10 + renderer.frameSizes[66][0]);
                        break;
                    case 2:
                        effects[0][0] = (short) (renderer.viewX + (128 - (renderer.frameSizes[66][0] + 10)));
                        effects[1][0] = (short) (effects[0][0] - renderer.frameSizes[66][0]);
                        break;
                    case 3:
                        effects[0][0] = (short) (renderer.viewX + 64);
                        effects[1][0] = (short) (effects[0][0] - renderer.frameSizes[66][0]);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        for (int j = 0; j < enemyCount; j++) {
            // Every ship sits 80 pixels below the view top, with a stats row drawn from the first
            // `waveTable[cellIndex][1]` rows.
            effects[j][1] = (short) (80 + renderer.viewY);
            r2 = Math.abs(random.nextInt() % waveTable[cellIndex][1]);
            effects[j][2] = 66;                                       // Sprite
            effects[j][3] = ENEMY_STATS[r2][0];                       // Sprite-Versatz
            effects[j][13] = effects[j][4] = ENEMY_STATS[r2][1];      // HP
            effects[j][12] = 0;
            effects[j][11] = 0;                                       // Nicht explodierend
            effects[j][5] = ENEMY_STATS[r2][2];                       // Feuerrate
            effects[j][6] = ENEMY_STATS[r2][3];

            // Zwei Abschusspunkte (x, y) für feindliche Schüsse
            effects[j][8] = effects[j][10] = (short) (effects[j][1] - (renderer.frameSizes[66][1] - 15));
            effects[j][7] = (short) (effects[j][0] + 18);
            effects[j][9] = (short) (effects[j][7] + 17);


        }
        if (effects[0][3] == effects[1][3]) {
            effects[1][5] += 5;  // Gleicher Typ: Feuerrate des zweiten Schiffs versetzen
        }
    }

    private final void spawnWave() {
        // { Max. Anzahl Schiffe, Anzahl Statuszeilen }
        byte[][] waveTable = {
                {2, 1},
                {2, 2},
                {3, 3},
                {3, 4},
                {3, 5}
        };

        short[][] ENEMY_STATS = {
                // Sprite  HP    Feuerrate  Wert 6
                {54, 100, 20, 3},
                {54, 200, 18, 1},
                {54, 300, 18, 2},
                {54, 400, 16, 2},
                {54, 500, 16, 3},
        };
        // Slot-Reihenfolgen in buffs
        byte[][] enemyOrder = {
                {0, 1, 5},
                {0, 1, 2},
                {0, 1, 3},
                {0, 2, 3},
                {1, 2, 3},
                {2, 3, 4},
        };

        // --- Schiffe auswählen ---
        int randomIndex = 0;
        enemiesLeft = enemyCount = (byte) (Math.abs(random.nextInt() % waveTable[cellIndex][0]) + 1);
        if (enemiesLeft > 3) {
            enemyCount = 2;
            enemiesLeft = 2;
        }

        int r1 = 0;
        int r2 = 0;
        int r3 = 0;
        switch (enemyCount) {
            case 1: {
                // A single ship gets a random x keeping one player-frame width of margin, and a y
                // taken from slot 0, 1 or 2.
                r2 = 128 - (renderer.frameSizes[stats[0]][0] * 2);
                randomIndex = Math.abs(random.nextInt() % r2);
                effects[0][0] = (short) (renderer.viewX + renderer.frameSizes[stats[0]][0] + randomIndex);
                randomIndex = Math.abs(random.nextInt() % 3);
                effects[0][1] = buffs[randomIndex][2];

                break;
            }
            case 2:
            case 3: {
                // Two or three ships take slot positions in the order of a random `enemyOrder`
                // row; order {0,2,3} with two ships uses slots 0 and 2.
                r1 = Math.abs(random.nextInt() % enemyOrder.length);
                byte[] order = enemyOrder[r1];

                for (int j = 0; j < enemyCount; j++) {
                    r3 = order[j];

                    effects[j][0] = buffs[r3][0];
                    effects[j][1] = buffs[r3][2];
                }
                break;
            }

            case 4: {
                for (int j = 0; j < enemyCount; j++) {
                    effects[j][0] = buffs[j][0];
                    effects[j][1] = buffs[j][2];
                }
                break;
            }

            default:
                break;
        }

        for (int i = 0; i < enemyCount; i++) {
            randomIndex = Math.abs(random.nextInt() % waveTable[cellIndex][1]);
            // Every ship uses sprite 54 and starts at offset 0, which `moveBullet` raises as it
            // takes damage.
            effects[i][2] = ENEMY_STATS[randomIndex][0];
            effects[i][3] = 0;

            effects[i][13] = effects[i][4] = ENEMY_STATS[randomIndex][1];
            effects[i][12] = 0;

            effects[i][11] = 0;
            effects[i][5] = ENEMY_STATS[randomIndex][2];
            effects[i][6] = ENEMY_STATS[randomIndex][3];

            // Muzzles sit 8 pixels above the ship's y, at a quarter and three-quarters of its
            // width; width 40 gives x + 10 and x + 30.
            effects[i][8] = effects[i][10] = (short) (effects[i][1] - 8);
            effects[i][7] = (short) (effects[i][0] + (renderer.frameSizes[effects[i][2]][0] / 2 - renderer.frameSizes[effects[i][2]][0] / 4));
            effects[i][9] = (short) (effects[i][0] + (renderer.frameSizes[effects[i][2]][0] / 2 + renderer.frameSizes[effects[i][2]][0] / 4));


        }
        // Gleiche Feuerraten auseinanderziehen
        for (int i = 0; i < enemyCount; i++) {
            // Each later duplicate is pushed back 5. Intervals 16, 16, 16 become 16, 21, 21 after
            // i = 0, then 16, 21, 26.
            for (int j = i + 1; j < enemyCount; j++) {
                if (effects[i][5] == effects[j][5]) {
                    effects[j][5] += 5;
                }
            }
        }


    }


    // ============================================================
    // Enemy Slot Layout
    // ============================================================

    public final void layoutHud() {

        // `bottom` is 103 minus the height of frame 8, and `rightEdge` leaves the width of frame
        // 54 plus 5 pixels on the right.
        int bottom = 103 - renderer.frameSizes[8][1];
        int rightEdge = 128 - (renderer.frameSizes[54][0] + 5);


        int shieldRightX = rightEdge - (5 + renderer.frameSizes[54][0] + 5);
        int shieldCenterX =  (shieldRightX/2);

        // When the space is negative, the x values and column 1 of slots 0–3 stay as they were.
        if (shieldRightX < 0) {
            logMessage(" JOOOOOOOOOOOOOOOLLLL in X of enemy ship");
        } else {
            buffs[0][0] = 845;
            buffs[0][1] = (short) shieldCenterX;
            buffs[2][0] = 845;
            buffs[2][1] = (short) shieldCenterX;
            // Slots 1 and 3 share an x that lies `rightEdge − shieldCenterX` to the right of the
            // value used for slots 0 and 2.
            buffs[1][0] = (short) (rightEdge - shieldCenterX+840);
            buffs[1][1] = (short) shieldCenterX;
            buffs[3][0] = (short) (rightEdge - shieldCenterX+840);
            buffs[3][1] = (short) shieldCenterX;
        }


        // `space` is half the height left between y 70 and the bottom less one sprite and 5
        // pixels; slots 4 and 5 get that as column 3.
        int remaining = (bottom - (renderer.frameSizes[54][1] + 5)) - 70;
        int space = remaining / 2;
        int startY = 85;
        int shipY = bottom ;
        // Slots 0/1 sit at y 85, slots 2/3 15 below `bottom`, slot 4 at 70 and slot 5 one `space`
        // above `bottom`.
        buffs[0][2] = (short) startY;
        buffs[0][3] = 1;
        buffs[2][2] = (short) (shipY+0x0f);
        buffs[2][3] = 1;
        buffs[1][2] = (short) startY;
        buffs[1][3] = 1;
        buffs[3][2] = (short) (shipY+0x0f);
        buffs[3][3] = 1;
        buffs[4][2] = (short) 70;
        buffs[4][3] = (short) space;
        buffs[5][2] = (short) (shipY-space) ;
        buffs[5][3] = (short) space;

        buffs[4][0] = (short) (64 - renderer.frameSizes[54][0] + 840);
        buffs[4][1] = (short) (renderer.frameSizes[stats[0]][0]);

        buffs[5][0] = (short) (64 - renderer.frameSizes[54][0] + 840);
        buffs[5][1] = (short) (renderer.frameSizes[stats[0]][0]);
    }

    // ============================================================
    // Enemy Drawing
    // ============================================================

    private final void drawEnemies() {
        int menuFrame = menuIndex;
        // Gemeinsamer Y-Versatz der Schiffe in der Startanimation
        int yShift = menuFrame - 11;
        for (int i = 0; i < enemyCount; i++) {
            // Zerstörte Schiffe überspringen
            if (effects[i][11] == 2) continue;
            // ---- Startanimation für alle gleichzeitig ----
            if (done) {
                renderer.drawFrame(renderer.viewX + 64 + 3, renderer.viewY + 32, 79, 0, 0);
                int frame = 0;
                if (battleResult == 2) {
                    frame = 102;
                    yShift = 0;
                } else {
                    // Frame is 96 plus twice `(sprite − 54) / 4`, so sprite 54 gives 96. Battle
                    // kind 2 uses 102 and also drops the shift for later drawing.
                    frame = 96 + (effects[i][2] - 54) / 4 + ((effects[i][2] - 54) / 4) * 1;
                }

                renderer.drawFrame(effects[i][0], (effects[i][1] + yShift), frame, 0, 0);
                // Zweites Sprite in zwei von drei Frames
                if ((blinkTick % 3) != 0)
                    renderer.drawFrame(effects[i][0], (effects[i][1] + yShift), frame + 1, 0, 0);
                // Phase endet, wenn der Zähler 80 erreicht
                cursorIndex++;
                if (cursorIndex == 80) {
                    done = false;
                }

            }

            // Type-66 ships get neither the sinking animation nor the HP bar frame path below, but
            // still fire.
            if (effects[i][2] == 66) {
                // Typ 66: nur Sprite zeichnen
                renderer.drawFrame(effects[i][0], effects[i][1], effects[i][2] + effects[i][3], 0, 0);
            } else {
                // ---- Explosion ----
                if (effects[i][11] == 1) {
                    // Sinking lowers the sprite 3 pixels per call inside an 80-wide clip above its
                    // base; after 14 calls the depth reaches 42 ≥ 40 and the ship is marked gone.
                    effects[i][12] += 3;
                    // Sinkendes Schiff über dem Wasserspiegel abschneiden
                    renderer.setClip(effects[i][0] - 40, (effects[i][1] + (menuFrame - 11)) - renderer.frameSizes[effects[i][2]][1], 80, renderer.frameSizes[effects[i][2]][1], 0);
                }

                renderer.drawFrame(effects[i][0], effects[i][1] + (menuFrame - 11) + effects[i][12], (effects[i][2] + effects[i][3]), 0, 0);
                if (effects[i][11] == 1) {
                    // The clip is reset to the full 128×128 view before anything else is drawn.
                    renderer.setClip(renderer.viewX, renderer.viewY, 128, 128, 0);
                    if (effects[i][12] >= 40) {
                        effects[i][11] = 2;
                        // Alle Schiffe besiegt?
                        if (enemiesLeft <= 0) {
                            autoPlay = false;
                            gameState = 1;
                            autoBattle = true;
                            messageLines = loadText(101);
                            int gold_Reward = 0;
                            // Reward is `enemyCount` × 1000 × (`cellIndex` + 1) for the first two
                            // cells, and × 2000 beyond that; three ships in cell 3 give 24000.
                            if (cellIndex < 2) {
                                gold_Reward = enemyCount * 1000 * (cellIndex + 1);
                            } else {
                                gold_Reward = enemyCount * 2000 * (cellIndex + 1);
                            }
                            messageLines = expandAndWrapArg(messageLines[0], gold_Reward);
                            cash += gold_Reward;

                        }
                    }
                } else {
                    // Ships still afloat get frame `menuFrame` drawn at their horizontal centre,
                    // clipped to a 20-pixel-high band; then the clip is the full view again.
                    renderer.setClip(effects[i][0], effects[i][1], renderer.frameSizes[69][0], 20, 0);
                    renderer.drawFrame(effects[i][0] + renderer.frameSizes[effects[i][2]][0] / 2, effects[i][1] + (menuFrame - 11), menuFrame, 0, 0);
                    renderer.setClip(renderer.viewX, renderer.viewY, 128, 128, 0);
                }
            }

            // Ausgewähltes Schiff: HP-Balken
            if (i == selected && effects[i][11] == 0) {
                int y1 = effects[i][1] - (renderer.frameSizes[effects[i][2]][1] + renderer.frameSizes[69][1]);
                // Frame 69: Rahmen über dem Schiff
                renderer.drawFrame(effects[i][0], y1, 69, 0, 0);
                renderer.drawPrimitive(255, 0, 0, 0, 0);
                // Fehlender HP-Anteil wird gefüllt
                int barW = (23 * effects[i][4]) / effects[i][13];
                renderer.drawPrimitive(effects[i][0] + 4 + barW, y1 + 4, 23 - barW, 2, 5);
                drawSprite(effects[i][0] + 10, (effects[i][1] - 10));

            }
            // ---- Schiff schießt, gesteuert über die Feuerrate ----
            if (effects[i][11] == 0 && blinkTick % effects[i][5] == 0) {
                fireShot((byte) 1, i);
            }
        }

    }

}
