/*
 * Holds the game's shared state and the logic around it: character stats, an in-game weekly
 * calendar that compounds two balances each month, fixed pools of effect and bullet slots, and
 * fixed-point trigonometry helpers. Tasks come from resources named "T" plus a file number.
 * loadTask reads a task's header, including the byte offsets of its subtasks, and loadSubTask then
 * reopens the same file, skips to the offset picked by cargoMax and advances cargoMax so the next
 * call reads the next subtask. Every string read from a task file goes through parseText and then
 * wrapText, which share the static logLines buffer.
 */
import java.io.DataInputStream;
import java.util.Random;

public final class GameWorld {
    private static SpriteEngine engine;
    private static GameCanvas input;
    /**
     * Read by parseText and nothing else here: labelTable[13][i][0] is the text put in place of a
     * placeholder for index i.
     */
    private static String[][][] labelTable;
    private static String[][] stringTable;
    public static int frameCount;
    private static Random random;
    private static String[] message = {""};
    private static String[] textLines;
    private static boolean active = true;
    private static byte level;
    /**
     * Starts at 4 and grows only through reward 17; parseText reads
     * allowedIndexes[level][cellCount - 1], so it must stay between 1 and 7.
     */
    private static byte cellCount = 4;
    /**
     * One row of seven indexes per level; a small index read from task data or text picks an entry
     * from the current level's row, e.g. level 1, index 2 gives 3. The loaders never map the value
     * 10 through this table.
     */
    private static byte[][] allowedIndexes = {{0, 4, 6, 1, 2, 8, 5}, {7, 4, 3, 5, 8, 2, 9}, {9, 5, 7, 2, 1, 6, 8}};
    private static byte cursorSprite = 2;
    private static short attempts = 0;
    private static short upgradeValue = 0;
    /**
     * Gets task money rewards and 6000 per unit of stats[2] that restoreState trims.
     */
    private static int accumA = 0;
    private static int savings = 0;
    private static int reserve = 0;
    private static byte savingsRate = 2;
    private static byte interestRate = 10;
    private boolean flagged = false;
    private static int lastTick;
    private static byte extraSlots;
    private static int cursorMax = 3;
    private static int animStep = 0;
    /**
     * Used as the month index into daysInMonth by advanceDay, and nowhere else in this code.
     */
    private static byte health = 0;
    private static byte day = 0;
    private static short year = 1700;
    private byte[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * stats[11] and stats[12] hold the x,y position; stats[15] is the value that rewards grow and
     * copy into stats[1]; stats[0] plus stats[13] gives cursorSprite.
     */
    private static short[] stats = new short[19];
    private byte stepCount = 0;
    private byte stepsLeft = 0;
    private byte tickCount = 0;
    /**
     * Each row is {x, y, active flag, counter}; a zero flag marks a free slot.
     */
    private short[][] effectSlots = new short[15][4];
    /**
     * Each row is {x, y, active flag}; rows 0-9 and 10-19 form two banks that addBullet selects
     * with its s argument.
     */
    private short[][] bullets = new short[20][3];
    /**
     * Index of the current task within the level's row of tileIndexes; loadTask(true) moves it on
     * by one.
     */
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
    /**
     * Index of the next subtask to read. It is cleared by resetTaskVariables and raised only after
     * a subtask loads without error.
     */
    private static byte cargoMax;
    private String[] instructions = readMessages(105);
    private static byte activeMode = 7;
    private static byte blockedIndex = 11;
    private static byte idleTime = 11;
    private static String[] altLines;
    private static String[] choiceLabels;
    private static String[] choiceValues;
    private static byte bgIndexA;
    private static byte bgIndexB;
    private static int countB;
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
    private static byte subTaskParam;
    private static int[] rankScores;
    private static String lastMessage;
    /**
     * Reward item codes in the order they were granted; cargoCount is the count of filled entries,
     * and applyRewards replays them.
     */
    private static byte[] actionQueue = new byte[17];
    private static byte cargoCount;
    private static byte inputY;
    /**
     * Scratch buffer of wrapText, so one call can return at most 80 lines.
     */
    private static String[] logLines = new String[80];
    private static StringBuffer messageBuffer;
    private static short[] sinTable;

    /**
     * Takes the first free slot and resets its counter, so reused slots start fresh. If all 15
     * slots are active, the effect is dropped without any signal.
     */
    private final void addEffect(int x, int y) {
        for (byte i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i][2] == 0) {
                effectSlots[i][2] = 1;
                effectSlots[i][3] = 0;
                effectSlots[i][0] = (short) x;
                effectSlots[i][1] = (short) y;
                return;
            }
        }
    }

    /**
     * Only the active flag is cleared; old x, y and counter values stay until addEffect overwrites
     * them.
     */
    private final void clearEffects() {
        for (byte i = 0; i < effectSlots.length; i++) {
            effectSlots[i][2] = 0;
        }
    }

    /**
     * Sends each active bullet's position to the engine; free slots are skipped even if they still
     * hold old coordinates.
     */
    private final void drawBullets() {
        for (byte i = 0; i < bullets.length; i++) {
            if (bullets[i][2] != 0) {
                engine.addLine(bullets[i][0], bullets[i][1], 84, 0, 0);
            }
        }
    }

    /**
     * s must be 0 or 1: s = 1 scans rows 10 to 19 and s = 0 scans rows 0 to 9. When the chosen
     * bank is full, the bullet is dropped.
     */
    private final void addBullet(int x, int y, int s) {
        for (int i = s * 10; i < (s * 10) + 10; i++) {
            if (bullets[i][2] == 0) {
                bullets[i][2] = 1;
                bullets[i][0] = (short) x;
                bullets[i][1] = (short) y;
                return;
            }
        }
    }

    private final void clearBullets2() {
        for (byte i = 0; i < bullets.length; i++) {
            bullets[i][2] = 0;
        }
    }

    /**
     * With engine offsets (0,0), the position becomes (88,158); 88 is half of the 176 span that
     * randomizePosition uses.
     */
    private final void resetPosition() {
        stats[11] = (short) (engine.offsetX + 88);
        stats[12] = (short) ((engine.offsetY + 208) - 50);
    }

    /** Places the character at a random horizontal position near the bottom of the view. */
    private final void randomizePosition() {
        // The frame width is taken off both edges, so the frame fits inside the 176 span. The
        // range has to be positive: a frame width of 88 or more gives a zero or negative range,
        // and a zero range makes the modulo throw.
        int range = 176 - engine.frameSizes[stats[0]][0] * 2;
        // nextInt() % range lies in -(range-1)..range-1, and abs folds it to 0..range-1. With a
        // frame width of 20, range is 136 and x falls between offsetX+20 and offsetX+155.
        int offset = Math.abs(random.nextInt() % range);
        stats[11] = (short) (engine.offsetX + engine.frameSizes[stats[0]][0] + offset);
        stats[12] = (short) ((engine.offsetY + 208) - 40);
        stats[10] = 0;
        stepCount = 0;
        // The step budget falls as stats[9] grows; stats[9] = 3 leaves 7 steps.
        stepsLeft = (byte) (10 - stats[9]);
        tickCount = 0;
    }

    /**
     * Resets the whole character from row n of upgradeTable, copying from the highest index down,
     * and then zeroes or resets the derived entries. Compare restoreState, which keeps current
     * values and trims them instead.
     */
    private final void loadCharacter(int n) {
        cursorMax = 3;
        animStep = n;
        for (int i = upgradeTable[n].length - 1; i > -1; i--) {
            stats[i] = upgradeTable[n][i];
        }
        stats[10] = 0;
        stats[13] = 0;
        stats[15] = upgradeTable[n][1];
        stats[16] = 0;
        stats[17] = 0;
        stats[18] = upgradeTable[n][10];
        // stats[13] was just zeroed, so this is stats[0].
        cursorSprite = (byte) (stats[0] + stats[13]);
        resetPosition();
    }

    /**
     * Moves the character to row n but keeps the progress it already has. Base values are reloaded
     * from the table, and queued rewards are then replayed on top of them.
     */
    private final void restoreState(int n) {
        animStep = n;
        stats[0] = upgradeTable[n][0];
        stats[1] = upgradeTable[n][1];
        stats[8] = upgradeTable[n][8];
        stats[9] = upgradeTable[n][9];
        // Anything above the new cap is turned into currency and costs attempts. For example,
        // stats[2] = 8 with a cap of 5 gives accumA += 18000, attempts -= 15 and stats[2] = 5.
        if (stats[2] > upgradeTable[n][3]) {
            accumA += (stats[2] - upgradeTable[n][3]) * 6000;
            attempts -= (stats[2] - upgradeTable[n][3]) * 5;
            stats[2] = upgradeTable[n][3];
        }
        stats[3] = upgradeTable[n][3];
        stats[13] = 0;
        stats[15] = upgradeTable[n][1];
        stats[7] = upgradeTable[n][7];
        stats[17] = 0;
        cursorSprite = (byte) (stats[0] + stats[13]);
        // upgradeValue and stats[15] are reset from the table before applyRewards, so replaying
        // the queue rebuilds the bonuses instead of stacking them twice.
        upgradeValue = stats[7];
        applyRewards();
        // Case 15 in applyRewards grows only stats[15], so this line copies the final value into
        // stats[1].
        stats[1] = stats[15];
        stats[18] = upgradeTable[n][10];
    }

    /**
     * Replays every queued reward in the order it was granted. Each percentage applies to the
     * already raised value and uses integer division: stats[15] = 150 after items 0 then 1 becomes
     * 165, then 198. Codes without a case change nothing.
     */
    private void applyRewards() {
        for (byte i = 0; i < cargoCount; i++) {
            byte item = actionQueue[i];
            switch (item) {
                case 0:
                    stats[15] += (stats[15] * 10) / 100;
                    stats[1] = stats[15];
                    break;
                case 1:
                    stats[15] += (stats[15] * 20) / 100;
                    stats[1] = stats[15];
                    break;
                case 3:
                    upgradeValue += (upgradeValue * 20) / 100;
                    break;
                case 7:
                    // Unlike the other cases, this uses the row for level rather than the row
                    // restoreState loaded.
                    stats[1] = upgradeTable[level][1];
                    upgradeValue += (upgradeValue * 20) / 100;
                    break;
                case 13:
                    upgradeValue += (upgradeValue * 20) / 100;
                    break;
                case 15:
                    stats[15] += (stats[15] * 20) / 100;
                    break;
                default:
                    break;
            }
        }
    }

    /** Angle in degrees from the source point to the target point, looked up in the sine table. */
    private final int angleBetween(int targetX, int targetY, int sourceX, int sourceY) {
        // The angle is found by scanning the first 91 sine entries for a match to the vertical
        // part of the distance, rather than by computing an arctangent.
        int dx = targetX - sourceX;
        int dy = targetY - sourceY;
        int tempDistance = isqrt((long) ((dx * dx) + (dy * dy)));
        int tempAngle = 0;
        int tempDy = 0;
        tempDy = targetY - sourceY;
        if (tempDy < 0) {
            tempDy *= -1;
        }
        // Takes the first i where |dy| lies within ±1 of distance·sin(i) in table units. If no
        // entry matches, the angle stays 0. With dy = 0, i = 0 always matches.
        for (int i = 0; i < 91; i++) {
            if (Math.abs(tempDy) >= (tempDistance * sinTable[i]) / 10000 - 1
                    && Math.abs(tempDy) <= (tempDistance * sinTable[i]) / 10000 + 1) {
                tempAngle = i;
                break;
            }
        }
        // Folds the 0-90 result into 0-360 by quadrant. With the target left of or level with the
        // source and y not smaller, the angle is kept; above gives 360 - a; to the right, 180 - a
        // below or 180 + a above.
        if (targetX <= sourceX) {
            if (targetY >= sourceY) {
                return tempAngle;
            }
            return 360 - tempAngle;
        } else if (targetY >= sourceY) {
            return 180 - tempAngle;
        } else {
            return 180 + tempAngle;
        }
    }

    /**
     * Each range of angles is folded back into 0-90 so only the first 91 table entries are read,
     * and the product is divided by 10000 to remove the table's scale. Angle 120 gives
     * -(distance·sinTable[30])/10000. Angles above 360 give 0.
     */
    public final int offsetX(int distance, int angle) {
        int tx = 0;
        if (angle <= 90) {
            tx = (distance * sinTable[90 - angle]) / 10000;
            return tx;
        } else if (angle > 90 && angle <= 180) {
            tx = -(distance * sinTable[angle - 90]) / 10000;
            return tx;
        } else if (angle > 180 && angle <= 270) {
            tx = -(distance * sinTable[270 - angle]) / 10000;
            return tx;
        } else if (angle > 270 && angle <= 360) {
            tx = (distance * sinTable[angle - 270]) / 10000;
            return tx;
        } else {
            return 0;
        }
    }

    /**
     * Negative for angles 0-180 and positive for 181-360. offsetX uses the same table folding, so
     * the two together turn a distance and an angle into a screen displacement.
     */
    public final int offsetY(int distance, int angle) {
        int ty = 0;
        if (angle <= 90) {
            ty = -(distance * sinTable[angle]) / 10000;
            return ty;
        } else if (angle > 90 && angle <= 180) {
            ty = -(distance * sinTable[180 - angle]) / 10000;
            return ty;
        } else if (angle > 180 && angle <= 270) {
            ty = (distance * sinTable[angle - 180]) / 10000;
            return ty;
        } else if (angle > 270 && angle <= 360) {
            ty = (distance * sinTable[360 - angle]) / 10000;
            return ty;
        } else {
            return 0;
        }
    }

    /**
     * Each call moves the calendar on one week. When the day passes the month length, the extra
     * days carry over, both balances compound once, and the month advances. For example, day 27 in
     * a 31-day month becomes day 3 of the next. February always has 28 days.
     */
    private final void advanceDay() {
        day = (byte) (day + 7);
        if (day > daysInMonth[health]) {
            day = (byte) (day - daysInMonth[health]);
            accrueInterest();
            health = (byte) (health + 1);
            // After the twelfth month, the month index wraps to 0 and the year increases.
            if (health == daysInMonth.length) {
                health = (byte) 0;
                year = (short) (year + 1);
            }
        }
    }

    /**
     * Percentage growth with integer division, so small balances may not grow: 49 at 2% adds 0,
     * while 1000 adds 20. Reward 6 sets interestRate to 0, which stops reserve growth entirely.
     */
    private void accrueInterest() {
        if (savings > 0) {
            savings += (savings * savingsRate) / 100;
        }
        if (reserve > 0 && interestRate > 0) {
            reserve += (reserve * interestRate) / 100;
        }
    }

    private void loadTask(boolean advance) {
        // The reward must be granted before resetTaskVariables runs, because it reads bonusLevel,
        // taskRewardAmount and rankingLevel from the task that just finished.
        if (advance) {
            alertLevel = (byte) (alertLevel + 1);
            grantTaskReward();
        }
        byte taskFile = tileIndexes[level][alertLevel];
        resetTaskVariables();
        resetSubTaskVariables();
        logMessage(new StringBuffer().append("*********** LOADING TASK NO ")
                .append(alertLevel).append(" ")
                .append("*********** Task File No = ").append(taskFile)
                .toString());
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("T").append(taskFile).toString()));
            // Header layout: a count byte, then that many int offsets that loadSubTask passes to
            // skipBytes; next an intro index byte, where 10 is kept as is and anything else is
            // mapped through allowedIndexes, a byte and a UTF string.
            cameraX = (byte) in.readByte();
            rankScores = new int[cameraX];
            for (int i = 0; i < cameraX; i++) {
                rankScores[i] = in.readInt();
            }
            byte subTaskIntro = in.readByte();
            if (subTaskIntro == 10) {
                baseRow = (byte) 10;
            } else {
                baseRow = allowedIndexes[level][subTaskIntro];
            }
            baseCol = (byte) in.readByte();
            lastMessage = in.readUTF();
            dialogLines = parseText(lastMessage);
            // A zero kind byte is followed by an int money reward. Any other value is followed by
            // an item code byte and a UTF string. grantTaskReward later reads these fields.
            bonusLevel = (byte) in.readByte();
            if (bonusLevel == 0) {
                taskRewardAmount = in.readInt();
            } else {
                rankingLevel = (byte) in.readByte();
                lastMessage = in.readUTF();
                itemLines = parseText(lastMessage);
            }
            lastMessage = in.readUTF();
            headerLines = parseText(lastMessage);
            lastMessage = in.readUTF();
            enemyNames = parseText(lastMessage);
            instructions = readMessages(105);
            lastTick = 1;
            activeMode = (byte) 7;
            // 17 is the marker set by reward 17, and it is the only value kept across a task load.
            if (inputY != 17) {
                inputY = (byte) 50;
            }
            lastMessage = null;
            in.close();
            System.gc();
        } catch (Exception exc) {
            logMessage(new StringBuffer()
                    .append("Exception in loadTask\t").append("Exc ").append(exc)
                    .toString());
        }
        System.gc();
        System.out.println(new StringBuffer()
                .append("  After ").append("LOAD ").append("TASK    !! ")
                .append(Runtime.getRuntime().freeMemory() / 1024)
                .toString());
    }

    /**
     * loadTask must run first, because the offsets in rankScores come from its header, and
     * cargoMax must be below the count read there. The file is reopened and read from the start
     * each time.
     */
    private void loadSubTask() {
        resetSubTaskVariables();
        byte taskFile = tileIndexes[level][alertLevel];
        // The value from animFrames is skipped only when both the task file is 10 and the
        // reward-17 marker 17 is set.
        if (taskFile != 10 || inputY != 17) {
            inputY = animFrames[taskFile][cargoMax];
        }
        logMessage(new StringBuffer().append("*********** LOADING SUBTASK NO ")
                .append(cargoMax).append(" ***********").toString());
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("T").append(taskFile).toString()));
            // The offsets count from the start of the file, so the skip goes straight to this
            // subtask's record.
            in.skipBytes(rankScores[cargoMax]);
            lastMessage = in.readUTF();
            instructions = parseText(lastMessage);
            activeMode = (byte) in.readByte();
            byte subTaskIntro = (byte) in.readByte();
            if (subTaskIntro == 10) {
                blockedIndex = (byte) 10;
            } else {
                blockedIndex = allowedIndexes[level][subTaskIntro];
            }
            idleTime = (byte) in.readByte();
            // The mode byte chooses what follows the common fields. Mode 0 has three UTF strings,
            // 1 has two bytes, 2 has an int, 3 and 4 have optional groups of three strings each
            // behind a flag byte, and 5 has one byte; other modes have nothing more.
            switch (activeMode) {
                case 0:
                    lastMessage = in.readUTF();
                    altLines = parseText(lastMessage);
                    lastMessage = in.readUTF();
                    choiceLabels = parseText(lastMessage);
                    lastMessage = in.readUTF();
                    choiceValues = parseText(lastMessage);
                    break;
                case 1:
                    bgIndexA = (byte) in.readByte();
                    bgIndexB = (byte) in.readByte();
                    break;
                case 2:
                    countB = in.readInt();
                    break;
                case 3:
                    altLevel = (byte) in.readByte();
                    if (altLevel == 10) {
                        altLevel = (byte) 10;
                    } else {
                        altLevel = allowedIndexes[level][altLevel];
                    }
                    // This byte is read and discarded so the following fields stay aligned.
                    in.readByte();
                    altSubtype = (byte) in.readByte();
                    if (altSubtype == (byte) 1) {
                        lastMessage = in.readUTF();
                        itemTitles = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        fleeLabelsA = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        fleeLabelsB = parseText(lastMessage);
                    }
                    crew = (byte) in.readByte();
                    if (crew == 1) {
                        lastMessage = in.readUTF();
                        lostLabelsB = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        fleeLabelsC = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        fleeLabelsD = parseText(lastMessage);
                    }
                    break;
                case 4:
                    flagMode = (byte) in.readByte();
                    if (flagMode == (byte) 1) {
                        lastMessage = in.readUTF();
                        creditNames = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        creditRoles = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        creditLinks = parseText(lastMessage);
                    }
                    defaultAction = (byte) in.readByte();
                    if (defaultAction == (byte) 1) {
                        lastMessage = in.readUTF();
                        questTitles = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        questBodies = parseText(lastMessage);
                        lastMessage = in.readUTF();
                        questRewards = parseText(lastMessage);
                    }
                    break;
                case 5:
                    subTaskParam = (byte) in.readByte();
                    break;
                default:
                    break;
            }
            // This runs only after a successful read. If an exception occurs, cargoMax stays the
            // same and the next call rereads the same subtask.
            cargoMax = (byte) (cargoMax + 1);
            lastMessage = null;
            in.close();
            System.gc();
        } catch (Exception exc) {
            logMessage(new StringBuffer()
                    .append("Exception in loadSubTask\t").append(exc)
                    .toString());
        }
        System.gc();
        System.out.println(new StringBuffer()
                .append("  After ").append("LOAD SUB ").append("TASK    !! ")
                .append(Runtime.getRuntime().freeMemory() / 1024)
                .toString());
    }

    /**
     * Clearing bonusLevel and taskRewardAmount means a task that fails to load grants 0 money when
     * it is finished. 50 matches no case in grantTaskReward.
     */
    private void resetTaskVariables() {
        logMessage("Reseting Task Related Variables");
        cargoMax = (byte) 0;
        cameraX = (byte) 0;
        baseRow = (byte) 11;
        baseCol = (byte) 11;
        dialogLines = null;
        bonusLevel = (byte) 0;
        taskRewardAmount = 0;
        rankingLevel = (byte) 50;
        itemLines = null;
        headerLines = null;
        enemyNames = null;
        rankScores = null;
        lastMessage = null;
    }

    /**
     * activeMode 7 matches none of the cases in loadSubTask's mode switch.
     */
    private void resetSubTaskVariables() {
        logMessage("Reseting SubTask Related Variables");
        instructions = null;
        activeMode = (byte) 7;
        blockedIndex = (byte) 11;
        idleTime = (byte) 11;
        altLines = null;
        choiceLabels = null;
        choiceValues = null;
        bgIndexA = (byte) 10;
        bgIndexB = (byte) 0;
        countB = 0;
        altLevel = (byte) 11;
        altSubtype = (byte) 0;
        itemTitles = null;
        fleeLabelsA = null;
        fleeLabelsB = null;
        crew = (byte) 0;
        lostLabelsB = null;
        fleeLabelsC = null;
        fleeLabelsD = null;
        flagMode = (byte) 0;
        creditNames = null;
        creditRoles = null;
        creditLinks = null;
        defaultAction = (byte) 0;
        questTitles = null;
        questBodies = null;
        questRewards = null;
        subTaskParam = (byte) 0;
    }

    /**
     * Kind 0 pays money. Kind 1 queues the item code, so applyRewards can replay it, and applies
     * its immediate effect. Other kinds grant nothing. Codes 8-12 and 16 are only queued here.
     */
    private void grantTaskReward() {
        if (bonusLevel == (byte) 0) {
            logMessage(new StringBuffer()
                    .append("taskRewardAmount = ").append(taskRewardAmount)
                    .toString());
            accumA += taskRewardAmount;
            // Finishing task 1 on level 0 also queues item 12 along with the money.
            if (alertLevel == 1 && level == 0) {
                actionQueue[cargoCount++] = (byte) 12;
                return;
            }
            return;
        }
        if (bonusLevel == (byte) 1) {
            logMessage(new StringBuffer()
                    .append("taskRewardItem = ").append(rankingLevel)
                    .toString());
            // Item 17 is never queued, so applyRewards never replays it; its effect lasts only
            // through cellCount and extraSlots.
            if (rankingLevel != 17) {
                actionQueue[cargoCount++] = rankingLevel;
            }
            switch (rankingLevel) {
                case 5:
                    // Repeated halving: 10 becomes 5, then 2, then 1, then 0.
                    interestRate = (byte) (interestRate / 2);
                    return;
                case 6:
                    interestRate = (byte) 0;
                    return;
                case 7:
                    stats[1] = stats[15];
                    upgradeValue += (upgradeValue * 20) / 100;
                    stats[13] = (short) 0;
                    cursorSprite = (byte) (stats[0] + stats[13]);
                    return;
                case 8:
                    return;
                case 9:
                    return;
                case 10:
                    return;
                case 11:
                    return;
                case 12:
                    return;
                case 13:
                    upgradeValue += (upgradeValue * 20) / 100;
                    return;
                case 14:
                    // Grows by half with integer division: 2 becomes 3, then 4, then 6.
                    savingsRate = (byte) (savingsRate + (savingsRate / 2));
                    return;
                case 15:
                    stats[15] += (stats[15] * 20) / 100;
                    return;
                case 16:
                    return;
                case 17:
                    // Setting inputY to 17 marks the reward for the task loaders. The seventh cell
                    // adds one extra slot; every other increase adds two.
                    cellCount = (byte) (cellCount + 1);
                    inputY = 17;
                    if (cellCount == 7) {
                        extraSlots = (byte) (extraSlots + 1);
                        return;
                    }
                    extraSlots = (byte) (extraSlots + 2);
                    return;
                default:
                    return;
            }
        }
    }

    /** Splits text into lines at most 146 pixels wide; '~' forces a line break. */
    private String[] wrapText(String message) {
        // lineWidth is the width of finished words on the current line, wordWidth the width since
        // the last space, wordEnd the characters since the line began, and cursor the characters
        // since the last space.
        int lineWidth = 0;
        int wordWidth = 0;
        int wordEnd = 0;
        int cursor = 0;
        int sentenceStart = 0;
        char character = ' ';
        for (int i = 0; i < message.length(); i++) {
            character = message.charAt(i);
            // Widths are indexed from the space character, so only characters from code 32 upward
            // are valid.
            wordWidth += charWidths[character - 32];
            wordEnd++;
            cursor++;
            if (character == '~') {
                // A '~' ends the line at once, and i is moved back by the characters after the
                // last space.
                logLines[sentenceStart] = message.substring((i - wordEnd) + 1, i - cursor + 1);
                sentenceStart++;
                cursor--;
                i -= cursor;
                lineWidth = 0;
                wordWidth = 0;
                wordEnd = 0;
                cursor = 0;
            } else if (lineWidth + wordWidth > 146) {
                String currentString = message.substring((i - wordEnd) + 1, i - cursor);
                logLines[sentenceStart] = currentString;
                sentenceStart++;
                i -= cursor;
                lineWidth = 0;
                wordWidth = 0;
                wordEnd = 0;
                cursor = 0;
            } else if (character == ' ') {
                lineWidth += wordWidth;
                wordWidth = 0;
                cursor = 0;
            } else {
                // Only a non-space last character flushes the final line; text ending in a space
                // or '~' adds no trailing line.
                if (i == message.length() - 1) {
                    logLines[sentenceStart] = message.substring((i - wordEnd) + 1, i + 1);
                    sentenceStart++;
                }
            }
        }
        // Copies from the shared buffer so the next call can reuse logLines without changing this
        // result.
        String[] sentence = new String[sentenceStart];
        for (int j = 0; j < sentenceStart; j++) {
            sentence[j] = logLines[j];
        }
        return sentence;
    }

    /** Replaces "{n" and "%" placeholders with item names, then wraps the text. */
    private String[] parseText(String t) {
        byte itemIndex;
        messageBuffer = new StringBuffer(t);
        // "{" plus a digit plus one more character, three characters in all, becomes the label for
        // allowedIndexes[level][digit]. For example, "{2}" on level 0 picks entry 6. "%" and the
        // character after it become the label for the cellCount-th entry of the level's row.
        for (int i = 0; i < messageBuffer.length(); i++) {
            int charIndex = 0;
            if (messageBuffer.charAt(i) == '{') {
                charIndex = messageBuffer.charAt(i + 1) - 48;
                messageBuffer.delete(i, i + 3);
                itemIndex = allowedIndexes[level][charIndex];
                messageBuffer.insert(i, labelTable[13][itemIndex][0]);
            } else if (messageBuffer.charAt(i) == '%') {
                itemIndex = allowedIndexes[level][cellCount - 1];
                messageBuffer.delete(i, i + 2);
                messageBuffer.insert(i, labelTable[13][itemIndex][0]);
            }
        }
        String finalMessage = messageBuffer.toString();
        messageBuffer = null;
        return wrapText(finalMessage);
    }

    /**
     * Like parseText, but each "%" and the character after it are replaced by formatCount2(n)
     * instead of a label.
     */
    private String[] formatText(String s, int n) {
        messageBuffer = new StringBuffer(s);
        for (int i = 0; i < messageBuffer.length(); i++) {
            if (messageBuffer.charAt(i) == '%') {
                messageBuffer.delete(i, i + 2);
                messageBuffer.insert(i, formatCount2(n));
            }
        }
        String finalMessage = messageBuffer.toString();
        messageBuffer = null;
        return wrapText(finalMessage);
    }

}
