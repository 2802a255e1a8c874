/*
 * Runs the mission flow and short-lived battle effects of a game, with most state held in static
 * fields that all methods share. loadTask reads a task file resource named "T" plus a number. The
 * file holds a subtask count, that many subtask offsets, the source port and place, texts and a
 * reward. loadSubTask later reopens the same file and skips to one of those offsets to read a
 * subtask record whose layout depends on its type byte. startTask and resumeTask copy a taskTable
 * row into stats, and resumeTask replays the recorded reward items through applyBonuses. Fixed
 * slot pools hold bullets, missiles and explosions, and advanceFrame moves a calendar that applies
 * monthly interest.
 */
import java.io.DataInputStream;
import java.util.Random;

public class GameEngine {

    private static Renderer renderer;
    private static Random random;
    private static int gameState;
    private static int blinkTick;
    private static byte difficulty;
    /**
     * Raised by one for each reward item 17; applyReward gives bonusCounter +1 when it reaches 7
     * and +2 at every other level.
     */
    private static byte hullLevel = 4;
    // Maps a port index read from a task file to a port number, per difficulty
    private static byte[][] levelTable;
    static {
        // One row per difficulty, indexed by a port index 0..6 from a task file; all values lie in
        // 0..9, so the pass-through value 10 and the reset value 11 never collide with a mapped
        // port.
        levelTable = new byte[][]{{0, 4, 6, 1, 2, 8, 5},
                {7, 4, 3, 5, 8, 2, 9},
                {9, 5, 7, 2, 1, 6, 8}};
    }
    /**
     * Always recomputed as stats[0] + stats[13] after either changes, in startTask, resumeTask and
     * reward item 7.
     */
    private static byte attackRange = 2;
    /**
     * Lowered by 5 for every unit of stats[2] that resumeTask trims back to the task's cap.
     */
    private static short cargoLoad = 0;
    /**
     * Set from stats[7] in resumeTask, then raised 20% for each recorded item 7 or 13,
     * compounding: 100 becomes 120, then 144.
     */
    private static short cargoCapacity = 0;
    private static int cash = 0;
    /**
     * Grows by bonusRate percent at each month rollover while positive.
     */
    private static int bankedCash = 0;
    /**
     * Grows by cursorY percent at each month rollover while both are positive.
     */
    private static int loanDebt = 0;
    /**
     * Percent rate for bankedCash; item 14 adds half of it with integer division, so 2 becomes 3,
     * then 4, then 6.
     */
    private static byte bonusRate = 2;
    /**
     * Percent rate for loanDebt; item 5 halves it (10, 5, 2, 1, 0) and item 6 sets it to zero.
     */
    private static byte cursorY = 10;
    private static short[] addBase = new short[4];
    /**
     * Index into daysInMonth; wraps to 0 after the last entry, and each wrap increments amount.
     */
    private static byte cursor = 0;
    /**
     * Day within the current daysInMonth entry, advanced seven at a time by advanceFrame.
     */
    private static byte dayNumber = 0;
    private static short amount = 1700;
    /**
     * One row per task; startTask copies a whole row into the front of stats, and resumeTask
     * copies only selected columns.
     */
    private final short[][] taskTable;
    /**
     * Shared per-task values: 11 and 12 are the player x and y, 15 keeps the base for 1, 13 is
     * added into attackRange, and 0 indexes renderer.frameSizes.
     */
    private static short[] stats = new short[18];
    /**
     * Reward items in the order they were received; bonusCount is the number of filled entries,
     * and applyBonuses replays them.
     */
    private static byte[] bonusHistory = new byte[17];
    private static byte bonusCount;
    private final byte initialLevel;
    private static boolean running = true;
    private static int phase;
    public int exitRequested = 0;

    public static byte level;

    private byte selected;
    /**
     * Rows of an int pool addressed by index like the other slot tables.
     */
    private int[][] bullets;
    private final byte maxRows;
    private final byte height;
    private final byte columnCount;

    private byte attackCount;
    private byte deadCount;
    private byte attacksThisWave;
    /**
     * Per-enemy rows; column 11 equal to 0 marks a row that selectNextSlot may pick.
     */
    private short[][] effects;
    private final byte roomD;
    private byte enemyCount;
    private final short borderY;
    /**
     * Ten bullet slots: columns 0 and 1 are the position, 2 is the active flag and 3 is the age in
     * ticks.
     */
    private short[][] items;
    /**
     * Fifteen missile slots with the same column layout as items.
     */
    private short[][] enemies;
    private final byte difficulty2;

    /**
     * Twenty explosion slots in two groups of ten; column 2 is the active flag and columns 0 and 1
     * are the position.
     */
    private short[][] effectTable;
    private static byte bonusCounter;

    private static int currentTask = 0;

    /**
     * Day counts per calendar entry, read by advanceFrame through cursor.
     */
    private byte[] daysInMonth;

    public static byte index2 = 0;

    private static int fleetValue = 3;

    /**
     * Subtask count of the loaded task file, which is also the length of indexTable.
     */
    private static byte cmdA;
    /**
     * Source port number of the current task
     */
    private static byte cmdB;
    /**
     * Source place byte of the task, 11 after a reset.
     */
    private static byte cmdC;
    private static String[] helpLines;
    private static byte rewardType;
    private static int counter;

    private static byte optA;

    private static String[] eventLines;
    private static String[] descriptionLines;
    private static String[] buttonLines;
    /**
     * Index of the next subtask to load; loadSubTask uses it as the offset index and increments it
     * after a successful read, and resetTaskVariables sets it back to 0.
     */
    private static byte fame;

    private static String[] infoLines;
    /**
     * Subtask type byte that picks the record layout in loadSubTask; 7 while no subtask is loaded.
     */
    private static byte bonusKind;

    // Sine values for 0..90 degrees, scaled by 10000
    private static short[] sinTable;

    private static byte eventLevel;
    private static byte eventParam;

    private static String[] altLabels;
    private static String[] helpTitles;
    private static String[] hintLines;

    private static byte eventItem;
    private static byte bonusValue;
    private static int bonusValue2;

    private static byte altLevel;
    private static byte codeB;
    private static byte altFlag;

    private static String[] hintText;
    private static String[] altHints;
    private static String[] choiceLabelsB;

    private static byte conversationPresent;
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

    /**
     * Byte offsets of each subtask record, measured from the start of the task file, because
     * loadSubTask reopens the file before skipping.
     */
    private static int[] indexTable;

    /**
     * Scratch holder for the string just read, nulled after each load.
     */
    private static String currentText;

    /**
     * Set from costTable on every subtask load; the value 17 is written by reward item 17 and
     * loadTask leaves it in place, while any other value becomes 50.
     */
    private static byte codeJ;

    byte frameState;
    static String inputText = "";

    /**
     * Shows frame 39 when blinkTick is a multiple of 3 and frame 40 otherwise, which makes the
     * sprite flicker as blinkTick advances.
     */
    private void drawSprite(int x, int y) {
        byte frame = 40;
        if (blinkTick % 3 == 0) {
            frame = 39;
        }

        Renderer target = this.renderer;
        target.drawImage(x, y, frame, 0, 0);
    }

    /**
     * Moves selected to the next row after it whose effects[i][11] is 0, wrapping to the start.
     * For example, with enemyCount 4, selected 1, rows 2 and 3 busy and row 0 free, the result is
     * 0. If no other row is free, selected stays unchanged.
     */
    private final void selectNextSlot() {
        int i;
        // When selected is already the last row, only rows before it are searched.
        if (this.selected == this.enemyCount - 1) {
            for(i = 0; i < this.selected; ++i) {
                if (this.effects[i][11] == 0) {
                    this.selected = (byte)i;
                    return;
                }
            }

        } else {
            boolean found = false;

            for(int j = this.selected + 1; j < this.enemyCount; ++j) {
                if (this.effects[j][11] == 0) {
                    this.selected = (byte)j;
                    found = true;
                    break;
                }
            }

            if (!found) {
                for(i = 0; i < this.selected; ++i) {
                    if (this.effects[i][11] == 0) {
                        this.selected = (byte)i;
                        break;
                    }
                }
            }

        }
    }

    /**
     * Each call draws and ages every active bullet by one tick. The frame is 87 + age/2, so ages
     * 0..5 show frames 87, 87, 88, 88, 89, 89, and the slot is freed once the age reaches 6.
     */
    private final void updateBullets() {
        int frame;
        for(int i = 0; i < 10; ++i) {
            if (this.items[i][2] != 0) {
                Renderer target = this.renderer;
                short x = this.items[i][0];
                short y = this.items[i][1];
                frame = 87 + this.items[i][3] / 2;
                target.drawImage(x, y, frame, 0, 0);
                ++this.items[i][3];
                if (this.items[i][3] == 6) {
                    this.items[i][2] = 0;
                }
            }
        }

    }

    /**
     * Takes the first inactive slot and restarts its age at 0; when all ten slots are active, the
     * request is dropped with no effect.
     */
    private final void addBullet(int x, int y) {
        byte slot = 0;

        while(slot < 10) {
            if (this.items[slot][2] != 0) {
                ++slot;
            } else {
                this.items[slot][2] = 1;
                this.items[slot][3] = 0;
                this.items[slot][0] = (short)x;
                this.items[slot][1] = (short)y;
                break;
            }
        }

    }

    private final void clearBullets2() {
        for(int i = 0; i < 10; ++i) {
            this.items[i][2] = 0;
        }

    }

    /**
     * Same ageing scheme as updateBullets over 15 slots: frame 90 + age/2 gives frames 90 to 94
     * over ages 0..9, and the slot is freed at age 10.
     */
    private final void updateMissiles() {
        for(int i = 0; i < 15; ++i) {
            if (this.enemies[i][2] != 0) {
                Renderer target = this.renderer;
                short x = this.enemies[i][0];
                short y = this.enemies[i][1];
                int frame = 90 + this.enemies[i][3] / 2;
                target.drawImage(x, y, frame, 0, 0);
                ++this.enemies[i][3];
                if (this.enemies[i][3] == 10) {
                    this.enemies[i][2] = 0;
                }
            }
        }

    }

    /**
     * Takes the first of the fifteen missile slots that is free; with none free, the call does
     * nothing.
     */
    private final void addMissile(int x, int y) {
        byte slot = 0;

        while(slot < 15) {
            if (this.enemies[slot][2] != 0) {
                ++slot;
            } else {
                this.enemies[slot][2] = 1;
                this.enemies[slot][3] = 0;
                this.enemies[slot][0] = (short)x;
                this.enemies[slot][1] = (short)y;
                break;
            }
        }

    }

    private final void clearMissiles() {
        for(int i = 0; i < 15; ++i) {
            this.enemies[i][2] = 0;
        }

    }

    /**
     * Draws every active explosion with the fixed frame 95; nothing here ages or frees them, so
     * they stay until clearExplosions.
     */
    private final void drawExplosions() {
        for(int i = 0; i < 20; ++i) {
            if (this.effectTable[i][2] != 0) {
                Renderer target = this.renderer;
                short x = this.effectTable[i][0];
                short y = this.effectTable[i][1];
                target.drawImage(x, y, 95, 0, 0);
            }
        }

    }

    // Each group holds ten slots; the first free slot in the group is taken
    private final void addExplosion(int x, int y, int group) {
        // Turns the group number into the first slot of that group, so group 1 searches slots
        // 10..19; only groups 0 and 1 stay inside the 20 slots, and a full group drops the
        // request.
        group *= 10;

        for(int i = group; i < group + 10; ++i) {
            if (this.effectTable[i][2] == 0) {
                this.effectTable[i][2] = 1;
                this.effectTable[i][0] = (short)x;
                this.effectTable[i][1] = (short)y;
                break;
            }
        }

    }

    private final void clearExplosions() {
        for(int i = 0; i < 20; ++i) {
            this.effectTable[i][2] = 0;
        }

    }

    /**
     * Places the player at originX + 64 and originY + 78, writing straight into stats[11] and
     * stats[12].
     */
    private final void centerPlayer() {
        stats[11] = (short)(renderer.originX + 64);
        stats[12] = (short)(renderer.originY + 128 - 50);
    }

    /**
     * Picks a random x so the sprite of width w = frameSizes[stats[0]][0] keeps w units clear of
     * both ends of the 128-unit span. For example, with w = 10 the range is 108, so x runs from
     * originX + 10 to originX + 117. The range must stay positive, because a frame width of 64 or
     * more makes the modulo fail or go negative.
     */
    private final void randomizeStart() {
        int range = 128 - this.renderer.frameSizes[stats[0]][0] * 2;
        int offset = this.random.nextInt();
        // nextInt can be negative, and the remainder keeps its sign, so abs is applied after the
        // modulo to keep the offset in 0..range-1.
        offset = Math.abs(offset % range);
        stats[11] = (short)(this.renderer.originX + this.renderer.frameSizes[stats[0]][0] + offset);
        stats[12] = (short)(this.renderer.originY + 128 - 25);
        stats[10] = 0;
        this.attackCount = 0;
        // The dead count starts at 10 minus stats[9].
        this.deadCount = (byte)(10 - stats[9]);
        this.attacksThisWave = 0;
    }

    /**
     * Starts a task from scratch: the whole taskTable row is copied into stats, then the per-run
     * counters are zeroed and the player is centred.
     */
    private final void startTask(int task) {
        fleetValue = 3;
        currentTask = task;

        // The copy runs backwards over the row length, so a row may be shorter than stats and only
        // its own columns are overwritten.
        for(int i = taskTable[task].length - 1; i > -1; --i) {
            stats[i] = taskTable[task][i];
        }

        stats[10] = 0;
        stats[13] = 0;
        // Keeps an unmodified copy of the task's stats[1] value in stats[15], which reward item 15
        // raises and item 7 restores from.
        stats[15] = taskTable[task][1];
        stats[16] = 0;
        stats[17] = 0;
        this.attackRange = (byte)(stats[0] + stats[13]);
        this.centerPlayer();
    }

    /**
     * Continues a task while keeping the current progress columns (such as 10, 11, 12 and 16) and
     * refreshing only the listed columns from taskTable. Bonuses are then replayed on top of the
     * fresh values.
     */
    private final void resumeTask(int task) {
        this.currentTask = task;
        stats[0] = this.taskTable[task][0];
        stats[1] = this.taskTable[task][1];
        stats[8] = this.taskTable[task][8];
        stats[9] = this.taskTable[task][9];
        // Anything held above the task's cap in column 3 is converted. For example, a surplus of 2
        // adds 2 * 6000 = 12000 to cash and takes 10 from cargoLoad before stats[2] is cut to the
        // cap.
        if (stats[2] > this.taskTable[task][3]) {
            cash += (stats[2] - this.taskTable[task][3]) * 75 * 80;
            cargoLoad -= (stats[2] - this.taskTable[task][3]) * 5;
            stats[2] = this.taskTable[task][3];
        }

        stats[3] = this.taskTable[task][3];
        stats[13] = 0;
        stats[15] = taskTable[task][1];
        stats[7] = this.taskTable[task][7];
        stats[17] = 0;
        this.attackRange = (byte)(stats[0] + stats[13]);
        // cargoCapacity is reset to the task's base before applyBonuses, so the 20% raises compound from
        // the base rather than stacking across calls.
        cargoCapacity = stats[7];
        applyBonuses();
        // Runs after applyBonuses, so stats[1] ends as the raised stats[15], whatever item 7 wrote
        // into stats[1] during the replay.
        stats[1] = stats[15];
    }

    /**
     * Replays every recorded reward in order. Items 7 and 13 each raise cargoCapacity by 20% with integer
     * division, and item 15 raises stats[15] by 20%. For example, stats[15] of 50 with two item-15
     * entries becomes 60, then 72.
     */
    private void applyBonuses() {
        int pct = 0;

        for(int i = 0; i < this.bonusCount; ++i) {
            switch(bonusHistory[i]) {
                case 7:
                    stats[1] = this.taskTable[difficulty][1];
                    cargoCapacity += cargoCapacity * 20 / 100;
                    break;
                case 13:
                    cargoCapacity += cargoCapacity * 20 / 100;
                    break;
                case 15:
                    stats[15] += stats[15] * 20 / 100;
            }
        }

    }

    // Angle in degrees from (x, y) towards (tx, ty), looked up in the sine table
    private final int computeAngle(int x, int y, int tx, int ty) {
        // The target is above when ty < y, since the quadrant logic treats smaller y as up.
        int baseAngle = 0;
        int dx = x - tx;
        int dy = y - ty;
        int dist = isqrt((long)(dx * dx + dy * dy));
        int spare = 0;
        int absDy = y - ty;
        if (absDy < 0) {
            absDy *= -1;
        }

        // Finds the smallest degree whose scaled sine times dist lies within 1 of |dy|; if no
        // degree matches, baseAngle stays 0.
        for(int i = 0; i < 91; ++i) {
            if (Math.abs(absDy) >= dist * sinTable[i] / 10000 - 1
                    && Math.abs(absDy) <= dist * sinTable[i] / 10000 + 1) {
                baseAngle = i;
                break;
            }
        }

        int angle = baseAngle;
        // Maps the 0..90 base into a full circle. A target to the right and above keeps the base,
        // and one to the right and below gives 360 - base. A target to the left gives 180 - base,
        // or 180 + base when it is below. For example, a target 10 right and 10 up yields about
        // 45.
        if (x <= tx) {
            if (y >= ty) {
                angle = baseAngle;
            } else {
                angle = 360 - baseAngle;
            }
        } else {
            angle = 180 - baseAngle;
            if (y < ty) {
                angle = baseAngle + 180;
            }
        }

        return angle;
    }

    /**
     * Returns the horizontal part dist * cos(angle), using sinTable[90 - a] for the cosine and
     * choosing the sign by quadrant. For example, dist 100 at angle 180 gives -100. Angles above
     * 360 return 0.
     */
    public final int projectX(int dist, int angle) {
        int result = 0;
        if (angle <= 90) {
            result = 0;
            return result = dist * this.sinTable[90 - angle] / 10000;
        } else if (angle <= 90 || angle > 180) {
            if (angle <= 180 || angle > 270) {
                return angle <= 270 || angle > 360 ? 0 : (result = dist * this.sinTable[angle - 270] / 10000);
            } else {
                result = 0;
                return result = -dist * this.sinTable[270 - angle] / 10000;
            }
        } else {
            result = 0;
            return result = -dist * this.sinTable[angle - 90] / 10000;
        }
    }

    /**
     * Returns the vertical part with y growing downward, so angles from 0 to 180 give negative
     * values. For example, dist 50 at angle 90 gives -50, which matches the directions
     * computeAngle produces.
     */
    public final int projectY(int dist, int angle) {
        int result = 0;
        if (angle <= 90) {
            result = 0;
            return result = -dist * this.sinTable[angle] / 10000;
        } else if (angle <= 90 || angle > 180) {
            if (angle <= 180 || angle > 270) {
                return angle <= 270 || angle > 360 ? 0 : (result = dist * this.sinTable[360 - angle] / 10000);
            } else {
                result = 0;
                return result = dist * this.sinTable[angle - 180] / 10000;
            }
        } else {
            result = 0;
            return result = -dist * this.sinTable[180 - angle] / 10000;
        }
    }

    /**
     * Each call moves the calendar on one week. For example, day 28 of a 31-day entry becomes 35,
     * which rolls over to day 4 of the next entry after interest is applied; only one rollover
     * happens per call.
     */
    private final void advanceFrame() {
        dayNumber += 7;
        if (dayNumber > daysInMonth[cursor]) {
            dayNumber -= daysInMonth[cursor];
            this.applyInterest();
            ++cursor;
            if (cursor == daysInMonth.length) {
                cursor = 0;
                ++amount;
            }

        }
    }

    /**
     * Integer percent growth: bankedCash 1000 at rate 2 becomes 1020. Amounts small enough that
     * amount * rate is below 100 do not grow at all.
     */
    private void applyInterest() {
        if (bankedCash > 0) {
            bankedCash += bankedCash * this.bonusRate / 100;
        }

        if (loanDebt > 0 && this.cursorY > 0) {
            loanDebt += loanDebt * this.cursorY / 100;
        }

    }

    private void loadTask(boolean rewardApplied) {
        // level is raised and the reward applied before the reset below, so applyReward still sees
        // the previous task's rewardType, counter and optA.
        if (rewardApplied) {
            ++level;
            this.applyReward();
        }
        // The task file number comes from a table indexed by difficulty and the new level.
        int tileIndex = this.tileIndex[this.difficulty][level];
        this.resetTaskVariables();
        this.resetSubTaskVariables();
        logMessage("******************************************");
        StringBuffer sb = new StringBuffer();
        logMessage(sb.append("*********** LOADING TASK NO ").append
                (level).append(" *********** Task File No = ").append
                (tileIndex).toString());
        logMessage("******************************************");

        DataInputStream stream = null;
        try {
            // The resource name is "T" followed by the file number; the fields below must be read
            // in exactly this order to follow the file's layout.
            stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("T").append(tileIndex).toString()));
            cmdA = stream.readByte();
            sb = new StringBuffer();
            logMessage(sb.append("taskNoOfSubtasks = ").append(cmdA).toString());
            this.indexTable = new int[cmdA];

            for(int i = 0; i < cmdA; ++i) {
                this.indexTable[i] = stream.readInt();
            }

            int portIndex = stream.readByte();
            // Port index 10 is stored unchanged, and any other index is mapped through levelTable
            // for the current difficulty.
            if (portIndex == 10) {
                cmdB = (byte)portIndex;
            } else {
                cmdB = this.levelTable[this.difficulty][portIndex];
            }
            sb = new StringBuffer();
            logMessage(sb.append("taskSourcePort = ").append(cmdB).toString());

            cmdC = stream.readByte();
            sb = new StringBuffer();
            logMessage(sb.append("taskSourcePlace = ").append(cmdC).toString());

            this.currentText = stream.readUTF();
            this.helpLines = this.expandAndWrap(this.currentText);
            sb = new StringBuffer();
            logMessage(sb.append("taskTitle = ").append(this.currentText).toString());

            rewardType = stream.readByte();
            sb = new StringBuffer();
            logMessage(sb.append("taskRewardType = ").append(rewardType).toString());

            // Reward type 0 is followed by an int amount; any other type is followed by an item
            // byte and its text.
            if (rewardType == 0) {
                counter = stream.readInt();
                sb = new StringBuffer();
                logMessage(sb.append("taskRewardAmount = ").append(counter).toString());
            }else {
                optA = stream.readByte();
                sb = new StringBuffer();
                logMessage(sb.append("taskRewardItem = ").append(optA).toString());
                this.currentText = stream.readUTF();
                this.eventLines = this.expandAndWrap(this.currentText);
                sb = new StringBuffer();
                logMessage(sb.append("taskRewardItem = ").append(this.currentText).toString());
            }
            this.currentText = stream.readUTF();
            this.descriptionLines = this.expandAndWrap(this.currentText);
            sb = new StringBuffer();
            logMessage(sb.append("taskDiscriptionText = ").append(this.currentText).toString());

            this.currentText = stream.readUTF();
            this.buttonLines = this.expandAndWrap(this.currentText);
            sb = new StringBuffer();
            logMessage(sb.append("taskDiscriptionButton = ").append(this.currentText).toString());

            // The info lines shown before the first subtask are loaded from text 105 rather than
            // from this file.
            this.infoLines = this.loadText(105);
            phase = 1;
            bonusKind = 7;
            if (codeJ != 17) {
                codeJ = 50;
            }

            this.currentText = null;
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) {
            logMessage(new StringBuffer().append("Exception in loadTask\tExc ").append(e).toString());
        }

    }

    /**
     * Requires a prior loadTask, since it uses indexTable and fame. The file is reopened and the
     * skip is relative to byte 0, so each offset is absolute. After the title, type and
     * destination port and place, the record layout depends on the type: 0 has three texts, 1 a
     * goods type and quantity, 2 an int deposit, and 3 a source port, optional texts and an
     * optional conversation. Type 4 has two optional text groups and type 5 a fight count; other
     * types read nothing more.
     */
    private void loadSubTask() {
        this.resetSubTaskVariables();
        int taskFile = this.tileIndex[this.difficulty][level];
        // The file number is looked up again here, so difficulty and level must not change between
        // loadTask and this call.
        codeJ = this.costTable[taskFile][fame];
        logMessage(new StringBuffer().append("*********** LOADING SUBTASK NO ").append(fame).append(" ***********").toString());

        DataInputStream stream = null;
        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("T").append(taskFile).toString()));
            stream.skipBytes(this.indexTable[fame]);
            this.currentText = stream.readUTF();
            this.infoLines = this.expandAndWrap(this.currentText);
            StringBuffer sb = new StringBuffer();
            logMessage(sb.append("subTaskTitle = ").append(this.currentText).toString());

            bonusKind = stream.readByte();
            sb = new StringBuffer();
            logMessage(sb.append("subTaskType = ").append(bonusKind).toString());

            int portIndex = stream.readByte();

            // Same mapping as the task's source port: 10 passes through, and 0..6 are mapped
            // through levelTable.
            if (portIndex == 10) {
                this.eventLevel = (byte)portIndex;
            } else {
                this.eventLevel = this.levelTable[this.difficulty][portIndex];
            }

            sb = new StringBuffer();
            logMessage(sb.append("subTaskDestinationPort = ").append(this.eventLevel).toString());

            this.eventParam = stream.readByte();
            sb = new StringBuffer();
            logMessage(sb.append("subTaskDestinationPlace = ").append(this.eventParam).toString());

            switch(bonusKind) {
                case 0:
                    this.currentText = stream.readUTF();
                    this.altLabels = this.expandAndWrap(this.currentText);
                    sb = new StringBuffer();
                    logMessage(sb.append("subTaskDiscriptionEnableButton = ").append(this.currentText).toString());

                    this.currentText = stream.readUTF();
                    this.helpTitles = this.expandAndWrap(this.currentText);
                    sb = new StringBuffer();
                    logMessage(sb.append("subTaskDiscriptionText = ").append(this.currentText).toString());

                    this.currentText = stream.readUTF();
                    this.hintLines = this.expandAndWrap(this.currentText);
                    sb = new StringBuffer();
                    logMessage(sb.append("subTaskDiscriptionButton = ").append(this.currentText).toString());
                    break;
                case 1:
                    this.eventItem = stream.readByte();
                    sb = new StringBuffer();
                    logMessage(sb.append("subTaskTradeGoodsType = ").append(this.eventItem).toString());

                    this.bonusValue = stream.readByte();
                    sb = new StringBuffer();
                    logMessage(sb.append("subTaskTradeGoodsQuantity = ").append(this.bonusValue).toString());
                    break;
                case 2:
                    this.bonusValue2 = stream.readInt();
                    sb = new StringBuffer();
                    logMessage(sb.append("subTaskDepositQuantity = ").append(this.bonusValue2).toString());
                    break;
                case 3:
                    portIndex = stream.readByte();
                    if (portIndex == 10) {
                        this.altLevel = (byte)portIndex;
                    } else {
                        this.altLevel = this.levelTable[this.difficulty][portIndex];
                    }

                    sb = new StringBuffer();
                    logMessage(sb.append("subTaskSourcePort = ").append(this.altLevel).toString());

                    this.codeB = stream.readByte();
                    sb = new StringBuffer();
                    logMessage(sb.append("subTaskSourcePlace = ").append(this.codeB).toString());

                    this.altFlag = stream.readByte();
                    sb = new StringBuffer();
                    logMessage(sb.append("subTaskPirateTextPresent = ").append(this.altFlag).toString());

                    if (this.altFlag == 1) {
                        this.currentText = stream.readUTF();
                        this.hintText = this.expandAndWrap(this.currentText);
                        sb = new StringBuffer();
                        logMessage(sb.append("subTaskPirateName = ").append(this.currentText).toString());

                        this.currentText = stream.readUTF();
                        this.altHints = this.expandAndWrap(this.currentText);
                        sb = new StringBuffer();
                        logMessage(sb.append("subTaskPirateText = ").append(this.currentText).toString());

                        this.currentText = stream.readUTF();
                        this.choiceLabelsB = this.expandAndWrap(this.currentText);
                        sb = new StringBuffer();
                        logMessage(sb.append("subTaskPirateButton = ").append(this.currentText).toString());
                    }

                    this.conversationPresent = stream.readByte();
                    sb = new StringBuffer();
                    logMessage(sb.append("subTaskConversationPresent = ").append(this.conversationPresent).toString());

                    if (this.conversationPresent == 1) {
                        this.currentText = stream.readUTF();
                        this.conversationHeadingLines = this.expandAndWrap(this.currentText);
                        sb = new StringBuffer();
                        logMessage(sb.append("subTaskConversationHeading = ").append(this.currentText).toString());

                        this.currentText = stream.readUTF();
                        this.conversationTextLines = this.expandAndWrap(this.currentText);
                        sb = new StringBuffer();
                        logMessage(sb.append("subTaskConversationText = ").append(this.currentText).toString());

                        this.currentText = stream.readUTF();
                        this.conversationButtonLines = this.expandAndWrap(this.currentText);
                        sb = new StringBuffer();
                        logMessage(sb.append("subTaskConversationButton = ").append(this.currentText).toString());
                    }
                    break;
                case 4:
                    this.codeE = stream.readByte();
                    sb = new StringBuffer();
                    logMessage(sb.append("subTaskFortTextPresent = ").append(this.codeE).toString());

                    if (this.codeE == 1) {
                        this.currentText = stream.readUTF();
                        this.eventText = this.expandAndWrap(this.currentText);
                        sb = new StringBuffer();
                        logMessage(sb.append("subTaskFortHeading = ").append(this.currentText).toString());

                        this.currentText = stream.readUTF();
                        this.eventOptionsA = this.expandAndWrap(this.currentText);
                        sb = new StringBuffer();
                        logMessage(sb.append("subTaskFortText = ").append(this.currentText).toString());

                        this.currentText = stream.readUTF();
                        this.buttonLabels = this.expandAndWrap(this.currentText);
                        sb = new StringBuffer();
                        logMessage(sb.append("subTaskFortButton = ").append(this.currentText).toString());
                    }

                    this.codeF = stream.readByte();
                    sb = new StringBuffer();
                    logMessage(sb.append("subTaskFortConversationPresent = ").append(this.codeF).toString());

                    if (this.codeF == 1) {
                        this.currentText = stream.readUTF();
                        this.alertText = this.expandAndWrap(this.currentText);
                        sb = new StringBuffer();
                        logMessage(sb.append("subTaskFortConversationHeading = ").append(this.currentText).toString());

                        this.currentText = stream.readUTF();
                        this.alertOptionsA = this.expandAndWrap(this.currentText);
                        sb = new StringBuffer();
                        logMessage(sb.append("subTaskFortConversationText = ").append(this.currentText).toString());

                        this.currentText = stream.readUTF();
                        this.alertOptionsB = this.expandAndWrap(this.currentText);
                        sb = new StringBuffer();
                        logMessage(sb.append("subTaskFortConversationButton = ").append(this.currentText).toString());
                    }
                    break;
                case 5:
                    this.bonusValue3 = stream.readByte();
                    sb = new StringBuffer();
                    logMessage(sb.append("subTaskContinuousNoOfFights = ").append(this.bonusValue3).toString());
            }

            // Only reached when every read succeeded, so a failed load leaves fame pointing at the
            // same subtask.
            ++fame;
            this.currentText = null;
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) {
            logMessage(new StringBuffer().append("Exception in loadSubTask\t").append(e).toString());
        }

    }

    /**
     * Clears everything loadTask fills; ports and places return to 11, a value levelTable never
     * yields, and optA returns to 50.
     */
    private void resetTaskVariables() {
        logMessage("Reseting Task Related Variables");

        fame = 0;
        cmdA = 0;
        cmdB = 11;
        cmdC = 11;
        this.helpLines = null;
        rewardType = 0;
        counter = 0;
        optA = 50;
        this.eventLines = null;
        this.descriptionLines = null;
        this.buttonLines = null;
        this.indexTable = null;
        this.currentText = null;
    }

    /**
     * Returns every subtask field to its empty state, with bonusKind 7, ports and places 11, and
     * eventItem 10, so fields from one subtask type never carry into the next.
     */
    private void resetSubTaskVariables() {
        logMessage("Reseting SubTask Related Variables");

        this.infoLines = null;
        bonusKind = 7;
        this.eventLevel = 11;
        this.eventParam = 11;
        this.altLabels = null;
        this.helpTitles = null;
        this.hintLines = null;
        this.eventItem = 10;
        this.bonusValue = 0;
        this.bonusValue2 = 0;
        this.altLevel = 11;
        this.codeB = 11;
        this.altFlag = 0;
        this.hintText = null;
        this.altHints = null;
        this.choiceLabelsB = null;
        this.conversationPresent = 0;
        this.conversationHeadingLines = null;
        this.conversationTextLines = null;
        this.conversationButtonLines = null;
        this.codeE = 0;
        this.eventText = null;
        this.eventOptionsA = null;
        this.buttonLabels = null;
        this.codeF = 0;
        this.alertText = null;
        this.alertOptionsA = null;
        this.alertOptionsB = null;
        this.bonusValue3 = 0;
    }

    /**
     * Applies the reward of the task just finished. Money goes to cash, and items are recorded in
     * bonusHistory so resumeTask can replay them, except item 17, whose hull upgrade is applied
     * once and never replayed.
     */
    private void applyReward() {
        if (rewardType == 0) {
            logMessage(new StringBuffer().append("taskRewardAmount = ").append(counter).toString());

            cash += counter;
            // level has already been incremented, so level 1 here means the first task of
            // difficulty 0 was finished, and item 12 is recorded for it.
            if (level == 1 && this.difficulty == 0) {
                this.bonusHistory[this.bonusCount++] = 12;
            }
        } else if (rewardType == 1) {
            logMessage(new StringBuffer().append("taskRewardItem = ").append(optA).toString());
            if (optA != 17) {
                this.bonusHistory[this.bonusCount++] = optA;
            }

            switch(optA) {
                case 5:
                    cursorY /= 2;
                    break;
                case 6:
                    cursorY = 0;
                    break;
                case 7:
                    // Restores stats[1] to its base in stats[15] and zeroes stats[13], so
                    // attackRange falls back to stats[0].
                    stats[1] = stats[15];
                    cargoCapacity += cargoCapacity * 20 / 100;
                    stats[13] = 0;
                    this.attackRange = (byte)(stats[0] + stats[13]);
                    break;
                case 13:
                    cargoCapacity += cargoCapacity * 20 / 100;
                    break;
                case 14:
                    bonusRate += bonusRate / 2;
                    break;
                case 15:
                    stats[15] += stats[15] * 20 / 100;
                    break;
                default:
                    break;
                case 17:
                    ++hullLevel;
                    codeJ = 17;
                    if (hullLevel == 7) {
                        ++bonusCounter;
                    } else {
                        bonusCounter += 2;
                    }
            }
        }

    }
}
