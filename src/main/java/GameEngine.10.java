/*
 * Holds the game's shared state and the text, number-entry, save and sound helpers around it.
 * Strings are passed to expandAndWrap or expandAndWrapArg, which fill in placeholders, then to
 * wrapText, which splits them into lines by pixel width. drawText renders strings glyph by glyph
 * through the renderer, using the same width table. Game progress and the fight message log are
 * each kept as one record in their own record store, written and read field by field in matching
 * order. Key flags come from the static canvas, where editNumberField reads them and clearKeys
 * resets them. playMusic creates the music player, and the other sound methods start, pause or
 * replace it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static and shared by every instance; the message log, its count and the music
 * player are per-instance fields.
 */
public class GameEngine {

    // ==================== Renderer ====================

    private static Renderer renderer;
    private static Controller canvas;

    // ==================== Resources ====================

    private static String[][][] textTable;
    public static int currentScreen;
    /**
     * Read to blink the number-entry cursor.
     */
    private static int blinkTick;

    // ==================== Game Stats ====================

    private static boolean isPaused = false;
    private static boolean isRunning = true;

    /**
     * Selects the row of monsterTypes, so it must stay between 0 and 2.
     */
    private static byte difficultyLevel;
    private static byte x;
    private static byte backgroundImage = 0;
    /**
     * expandAndWrap indexes a monsterTypes row with playerLevel - 1, so it must stay between 1 and
     * 7.
     */
    private static byte playerLevel = 4;

    /**
     * One row per difficultyLevel, seven codes each; a code picks a name entry in textTable[13].
     */
    private static byte[][] monsterTypes = {
        {0,4,6,1,2,8,5},{7,4,3,5,8,2,9},{9,5,7,2,1,6,8}
    };

    private static short gamePlayRound = 0;
    private static short mapLevel = 0;
    private static int goldReceived = 0;
    private static int moneySpent = 0;
    private static int moneyLost = 0;
    private static byte healCost = 2;
    private static byte score = 10;
    private final byte screenWidth2;
    private static byte bonusCount;
    /**
     * Parallel arrays of nine slots; only the first bonusCount entries are saved, so bonusCount
     * must not exceed 9.
     */
    private static short[] bonusEffectTime1 = new short[9];
    private static short[] bonusCost1 = new short[9];
    private static short[] bonusCost2 = new short[9];
    private static int shipLuck = 3;
    private static int roughSeasType = 0;
    private static short[] gameWeaponInfo = new short[4];
    private static int shipCursor = 0;
    private static int counter = 0;
    private static byte playerStatus = 0;
    private static byte roundCount = 0;
    private static short gold = 1700;
    private final byte screenHeight2;
    /**
     * Only slots 1, 15, 13, 2, 6, 5 and 4 are saved and loaded.
     */
    private static short[] equipments = new short[18];

    private int[][] bullets;

    private final byte touchSize;
    private final byte menuOption;
    private final byte offset1;
    private final byte offset2;

    public static byte flashLight;
    private static byte mapSpeedX;
    private static byte roughSeaLevel;
    /**
     * Only the first bossCount values are saved; loadGame sets the other slots to 50.
     */
    private static byte[] bossHP = new byte[17];
    private static byte bossCount;
    private static byte menuIndex;

    // Line buffer for wrapped text
    private static String[] roughSeas = new String[80];

    private static StringBuffer tempStringBuffer;
    /**
     * Cursor position among the digits of the value being edited; it is static, so every input box
     * shares it.
     */
    private static byte digitCount = 0;
    private static StringBuffer inputBuffer = new StringBuffer();
    /**
     * Newest entry first; each entry ends with " ~", so wrapText puts each one on its own line.
     */
    StringBuffer fightMessageBuffer;
    /**
     * Number of entries in the log; addMessage caps it at 30.
     */
    byte messageCount;

    /**
     * resumeMusic starts playback only when this is 1.
     */
    public static byte index = 0;

    /**
     * Null until playMusic succeeds and again after stopMusic; playMusic does nothing while it is
     * set.
     */
    Player musicPlayer;
    /**
     * Set to true by pauseMusic and to false when resumeMusic starts playback.
     */
    boolean initialized;

    // ==================== String Wrapping & Expansion ====================

    private String[] wrapText(String src) {
        // Splits src into lines at most 98 pixels wide and breaks only at spaces or at a '~'
        // marker. pixelWidth and lineStart track the current word since the last space, lineWidth
        // tracks the line up to that space, and startPos counts the characters in the line. With
        // these, a break can end the line at the start of the word and move i back so the word is
        // scanned again on the next line.
        int pixelWidth = 0;
        int lineWidth = 0;
        int startPos = 0;
        int lineStart = 0;
        int lineIdex = 0;

        for (int i = 0; i < src.length(); ++i) {
            char c = src.charAt(i);
            // Each character's width is looked up at c - 0x20, so every character must be a space
            // or above.
            pixelWidth += widthTable[c - 0x20];
            ++startPos;
            ++lineStart;
            // A '~' ends the line before it. Example: for "ab ~cd" the line is "ab ", for "ab~cd"
            // it is "ab", and scanning resumes at 'c'.
            if (c == 0x7E) {
                roughSeas[lineIdex++] = src.substring(i - startPos + 1, i);
                pixelWidth = 0;
                lineWidth = 0;
                startPos = 0;
                lineStart = 0;
                continue;
            }
            // On overflow the current word moves down: the line ends before the last space, i goes
            // back to that space, and the loop's ++i restarts at the word's first letter with all
            // counters cleared. A word with no space before it on the line is cut before c.
            if (lineWidth + pixelWidth > 98) {
                boolean longWord = lineStart == startPos;
                roughSeas[lineIdex++] = src.substring(i - startPos + 1, longWord ? i : i - lineStart);
                i -= longWord ? 1 : lineStart;
                pixelWidth = 0;
                lineWidth = 0;
                startPos = 0;
                lineStart = 0;
                continue;
            }
            // A space closes the word: its width joins lineWidth and the word counters restart. A
            // last space falls through, so the last line keeps it.
            if (c == 0x20 && i != src.length() - 1) {
                lineWidth += pixelWidth;
                pixelWidth = 0;
                lineStart = 0;
                continue;
            }
            // The rest of the string becomes the last line; lines that end at a '~' have already
            // been stored.
            if (i == src.length() - 1) {
                roughSeas[lineIdex++] = src.substring(i - startPos + 1, i + 1);
            }
        }
        // roughSeas is an 80-slot scratch area, so the lines are copied into an array of exact
        // size before a later call overwrites them; the input must fit within 80 lines.
        String[] result = new String[lineIdex];
        for (int i = 0; i < lineIdex; ++i) {
            result[i] = roughSeas[i];
        }
        return result;
    }

    private String[] expandAndWrap(String s) {
        // Replaces each '{', its digit and the next character with the name at
        // monsterTypes[difficultyLevel][digit]. Replaces each '%' and the next character with the
        // name at index playerLevel - 1. Example: with difficultyLevel 0, "{3}" gives code
        // monsterTypes[0][3] = 1 and inserts textTable[13][1][0]. The scan continues inside the
        // inserted text.
        tempStringBuffer = new StringBuffer(s);
        for (int i = 0; i < tempStringBuffer.length(); ++i) {
            int digit = 0;
            if (tempStringBuffer.charAt(i) == 123) {
                digit = tempStringBuffer.charAt(i + 1) - 48;
                tempStringBuffer.delete(i, i + 3);
                byte mCode = monsterTypes[difficultyLevel][digit];
                tempStringBuffer.insert(i, textTable[13][mCode][0]);
            } else if (tempStringBuffer.charAt(i) == 37) {
                byte mCode = monsterTypes[difficultyLevel][playerLevel - 1];
                tempStringBuffer.delete(i, i + 2);
                tempStringBuffer.insert(i, textTable[13][mCode][0]);
            }
        }
        final String expanded = tempStringBuffer.toString();
        tempStringBuffer = null;
        return wrapText(expanded);
    }

    private String[] expandAndWrapArg(String s, int arg) {
        // Same scan, but every '%' and the character after it become formatNumber(arg), so two
        // markers show the number twice.
        tempStringBuffer = new StringBuffer(s);
        for (int i = 0; i < tempStringBuffer.length(); ++i) {
            if (tempStringBuffer.charAt(i) == 37) {
                tempStringBuffer.delete(i, i + 2);
                tempStringBuffer.insert(i, formatNumber(arg));
            }
        }
        final String r = tempStringBuffer.toString();
        tempStringBuffer = null;
        return wrapText(r);
    }

    // ==================== Numeric Input ====================

    // Draws a number entry box; while active, digit keys, '#' and left/right edit the value. Returns the new value.
    private int editNumberField(int x, int y, int width, int height, int maxDigits, boolean active, int value) {
        // keyStates slots 2 and 5 serve as cursor left and right here.
        boolean cursorLeft = canvas.keyStates[2];
        boolean cursorRight = canvas.keyStates[5];
        if (!active) {
            renderer.drawBox(255, 255, 255, 255, 0);
            renderer.drawBox(renderer.offsetX + x, renderer.offsetY + y, width, height, 5);
        } else {
            renderer.drawBox(255, 255, 255, 0, 0);
            renderer.drawBox(renderer.offsetX + x, renderer.offsetY + y, width, height, 5);
            // The buffer is rebuilt from value on every edit, so value, not the buffer, carries
            // the number from one frame to the next.
            if (inputBuffer.length() > 0) {
                inputBuffer.delete(0, inputBuffer.length());
            }
            if (Controller.lastKeyCode >= 48 && Controller.lastKeyCode <= 57) {
                if (value != 0) {
                    inputBuffer.append("" + value);
                }
                // The cursor is shared by every box, so one left past this box's digits goes to
                // their end.
                if (digitCount > inputBuffer.length()) {
                    digitCount = (byte) inputBuffer.length();
                }
                if (inputBuffer.length() < maxDigits) {
                    // The digit goes in at the cursor, which then moves right. Example: value 25,
                    // cursor 1, key 7 gives "275" with cursor 2. When maxDigits is already
                    // reached, value is parsed again unchanged.
                    inputBuffer.insert(digitCount, Controller.lastKeyCode - 48);
                    digitCount++;
                }
                // Clearing lastKeyCode uses up the press, so one key adds one digit instead of one
                // per frame.
                Controller.lastKeyCode = 0;
                value = Integer.parseInt(inputBuffer.toString());
                // Typing 0 into an empty box parses as 0, so the cursor returns to the start and
                // the box stays empty.
                if (value == 0) {
                    digitCount = 0;
                }
            } else if (Controller.lastKeyCode == 35 && value > 0) {
                // '#' deletes the digit before the cursor
                inputBuffer.append("" + value);
                // With the cursor at 0 nothing is deleted, and value is parsed again unchanged.
                if (digitCount > 0) {
                    digitCount--;
                    inputBuffer.deleteCharAt(digitCount);
                }
                Controller.lastKeyCode = 0;
                // Deleting the only digit would leave an empty buffer, which parseInt rejects, so
                // a one-digit value becomes 0 directly. Example: value 7 with cursor 1 gives
                // cursor 0 and value 0.
                if (inputBuffer.length() == 0) {
                    value = 0;
                } else {
                    value = Integer.parseInt(inputBuffer.toString());
                }
            } else if (cursorLeft && digitCount > 0) {
                // The cursor stays between 0 and the digit count; clearKeys makes a held key move
                // it only once.
                digitCount--;
                clearKeys();
            } else if (cursorRight && digitCount < ("" + value).length() && value > 0) {
                digitCount++;
                clearKeys();
            }
        }
        // Zero is shown as an empty box.
        if (value > 0) {
            drawText("" + value, renderer.offsetX + x + (width >> 1), renderer.offsetY + y + (height >> 2), 0, 17, 0);
        }
        // The cursor is visible on 5 of every 8 frames. Its x assumes every digit is
        // widthTable[16] wide, the width of '0': start at the centre, go half the text width left,
        // then digitCount digits right. Example: value 275, cursor 2, digits 6 wide gives centre +
        // 12 - 9 - 2, which is centre + 1.
        if (active && blinkTick % 8 < 5) {
            drawText("_", renderer.offsetX + x + (width >> 1) + digitCount * widthTable[16]
                    - ("" + value).length() * widthTable[16] / 2 - 2,
                    renderer.offsetY + y + (height >> 2), 0, 20, 0);
        }
        return value;
    }

    // ==================== Message Log (rmsWrite/rmsRead) ====================

    private void addMessage(String message) {
        // At 30 entries the oldest entry is dropped before the new one is added in front.
        if (messageCount >= 30) {
            messageCount = 30;
            // The scan starts before the final '~' and finds the '~' that ends the next-to-last
            // entry. Example: in "new ~a ~b ~", it deletes "~b ", leaving "new ~a ~".
            for (int i = fightMessageBuffer.length() - 2; i > 0; i--)
                if (fightMessageBuffer.charAt(i) == '~') {
                    fightMessageBuffer.delete(i, fightMessageBuffer.length() - 1);
                    break;
                }
            fightMessageBuffer.insert(0, message + " ~");
        } else {
            messageCount++;
            fightMessageBuffer.insert(0, message + " ~");
        }
        // Each new message is saved at once.
        saveMessageLog();
    }

    private void loadMessageLog() {
        RecordStore messageLog1 = null;
        try {
            // Record 1 holds the entry count as a byte and then the log as a UTF string, as
            // saveMessageLog writes them. With no records, or on any exception, the fields keep
            // their current values.
            messageLog1 = RecordStore.openRecordStore("TW2", true);
            if (messageLog1.getNumRecords() == 0) {
                messageLog1.closeRecordStore();
                messageLog1 = null;
                return;
            }

            byte[] rmsData = messageLog1.getRecord(1);

            if (rmsData == null) {
                messageLog1.closeRecordStore();
                return;
            }

            ByteArrayInputStream buffer1 = new ByteArrayInputStream(rmsData);
            DataInputStream messageLog2 = new DataInputStream(buffer1);

            messageCount = messageLog2.readByte();
            fightMessageBuffer = new StringBuffer(messageLog2.readUTF());

            messageLog2.close();
            buffer1.close();
            buffer1 = null;
            messageLog2 = null;

            messageLog1.closeRecordStore();
            messageLog1 = null;

        } catch (Exception e) {
            // The store is closed here too, unless it never opened or is closed already.
            try { messageLog1.closeRecordStore(); } catch (Exception notOpen) { }
        }
    }

    private void saveMessageLog() {
        try {
            RecordStore messageLog1 = RecordStore.openRecordStore("TW2", true);
            ByteArrayOutputStream buffer1 = new ByteArrayOutputStream();
            DataOutputStream messageLog2 = new DataOutputStream(buffer1);

            messageLog2.writeByte(messageCount);
            // writeUTF throws for text longer than 65535 encoded bytes, and the catch below then
            // skips the save without notice.
            messageLog2.writeUTF(fightMessageBuffer.toString());

            byte[] rmsData = buffer1.toByteArray();

            messageLog2.close();
            buffer1.close();
            buffer1 = null;
            messageLog2 = null;

            // The first record added to a new store gets ID 1, which later saves overwrite and
            // loadMessageLog reads.
            if (messageLog1.getNumRecords() == 0)
                messageLog1.addRecord(rmsData, 0, rmsData.length);
            else
                messageLog1.setRecord(1, rmsData, 0, rmsData.length);

            messageLog1.closeRecordStore();
            messageLog1 = null;
        } catch (Exception e) {
        }
    }

    private void clearMessageLog() {
        try {
            // The buffer and count are reset only if the deletion succeeds; deleteRecordStore
            // throws when the store does not exist or is still open.
            RecordStore.deleteRecordStore("TW2");
            fightMessageBuffer = new StringBuffer(1000);
            messageCount = 0;
        } catch (Exception e) {
        }
    }

    // ==================== Game Save (rmsWrite/rmsRead) ====================

    private void loadGame() {
        RecordStore rms1 = null;
        try {
            // Fields must be read in exactly the order and widths that saveGame writes them. A
            // change to one method needs the same change in the other, or every later field is
            // misread.
            rms1 = RecordStore.openRecordStore("TRADEWINDS2", true);
            if (rms1.getNumRecords() == 0) {
                rms1.closeRecordStore();
                rms1 = null;
                return;
            }

            byte[] rmsData = rms1.getRecord(1);

            if (rmsData == null) {
                rms1.closeRecordStore();
                return;
            }

            ByteArrayInputStream buffer1 = new ByteArrayInputStream(rmsData);
            DataInputStream rms2 = new DataInputStream(buffer1);

            isPaused = rms2.readBoolean();
            isRunning = rms2.readBoolean();
            // counter and shipCursor are ints stored as a byte and a short, so their values
            // survive a save only within those ranges.
            counter = rms2.readByte();
            x = rms2.readByte();
            difficultyLevel = rms2.readByte();
            backgroundImage = rms2.readByte();
            playerLevel = rms2.readByte();
            playerStatus = rms2.readByte();
            roundCount = rms2.readByte();
            gold = rms2.readShort();
            goldReceived = rms2.readInt();
            moneySpent = rms2.readInt();
            moneyLost = rms2.readInt();
            healCost = rms2.readByte();
            score = rms2.readByte();
            logMessage("read333");
            flashLight = rms2.readByte();
            mapSpeedX = rms2.readByte();
            logMessage("read444");
            bossCount = rms2.readByte();

            // Exactly bossCount values follow in the record, so bossCount must not exceed 17.
            for (int i = 0; i < 17; ++i) {
                if (i < bossCount)
                    bossHP[i] = rms2.readByte();
                else
                    bossHP[i] = 50;
            }
            menuIndex = rms2.readByte();
            logMessage("read555");
            bonusCount = rms2.readByte();
            // Three shorts per bonus follow, in the same order as saveGame writes them.
            for (int i = 0; i < bonusCount; i++) {
                bonusEffectTime1[i] = rms2.readShort();
                bonusCost1[i] = rms2.readShort();
                bonusCost2[i] = rms2.readShort();
            }
            logMessage("read666");
            gamePlayRound = rms2.readShort();
            mapLevel = rms2.readShort();
            shipCursor = rms2.readShort();
            logMessage("shipCursor=" + shipCursor);
            // startTask runs with the restored cursor before shipLuck, roughSeasType and the
            // equipment values are read, so it sees their values from before the load.
            startTask(shipCursor);
            shipLuck = rms2.readInt();
            roughSeasType = rms2.readInt();
            equipments[1] = rms2.readShort();
            equipments[15] = rms2.readShort();
            equipments[13] = rms2.readShort();
            equipments[2] = rms2.readShort();
            equipments[6] = rms2.readShort();
            equipments[5] = rms2.readShort();
            equipments[4] = rms2.readShort();

            rms2.close();
            buffer1.close();
            buffer1 = null;
            rms2 = null;

            rms1.closeRecordStore();
            rms1 = null;

            // The message log lives in its own store and is restored after the game state.
            loadMessageLog();
            logMessage("rmsRead completed!!!");
        } catch (Exception e) {
            // An exception stops the read partway: fields already read keep their new values, and
            // the rest stay unchanged. The store is closed unless it never opened or is closed
            // already.
            logMessage("Exception in rmsRead\t" + e);
            try { rms1.closeRecordStore(); } catch (Exception notOpen) { }
        }
    }

    private void saveGame() {
        try {
            // Builds the whole state as one byte array and stores it as record 1, replacing the
            // previous save.
            RecordStore rms2 = RecordStore.openRecordStore("TRADEWINDS2", true);
            
            ByteArrayOutputStream savedGame1 = new ByteArrayOutputStream();
            DataOutputStream savedGame2 = new DataOutputStream(savedGame1);

            savedGame2.writeBoolean(isPaused);
            savedGame2.writeBoolean(isRunning);
            savedGame2.writeByte(counter);
            savedGame2.writeByte(x);
            savedGame2.writeByte(difficultyLevel);
            savedGame2.writeByte(backgroundImage);
            savedGame2.writeByte(playerLevel);
            savedGame2.writeByte(playerStatus);
            savedGame2.writeByte(roundCount);
            savedGame2.writeShort(gold);
            savedGame2.writeInt(goldReceived);
            savedGame2.writeInt(moneySpent);
            savedGame2.writeInt(moneyLost);
            savedGame2.writeByte(healCost);
            savedGame2.writeByte(score);
            savedGame2.writeByte(flashLight);
            savedGame2.writeByte(mapSpeedX);
            savedGame2.writeByte(bossCount);
            // Only bossCount values are written; loadGame fills the remaining slots with 50.
            for (int i = 0; i < bossCount; i++)
                savedGame2.writeByte(bossHP[i]);
            savedGame2.writeByte(menuIndex);
            savedGame2.writeByte(bonusCount);
            for (int i = 0; i < bonusCount; i++) {
                savedGame2.writeShort(bonusEffectTime1[i]);
                savedGame2.writeShort(bonusCost1[i]);
                savedGame2.writeShort(bonusCost2[i]);
            }
            savedGame2.writeShort(gamePlayRound);
            savedGame2.writeShort(mapLevel);
            savedGame2.writeShort(shipCursor);
            savedGame2.writeInt(shipLuck);
            savedGame2.writeInt(roughSeasType);
            // Equipment slots are written in this fixed, non-sequential order, and loadGame reads
            // them back in the same order.
            savedGame2.writeShort(equipments[1]);
            savedGame2.writeShort(equipments[15]);
            savedGame2.writeShort(equipments[13]);
            savedGame2.writeShort(equipments[2]);
            savedGame2.writeShort(equipments[6]);
            savedGame2.writeShort(equipments[5]);
            savedGame2.writeShort(equipments[4]);
            
            byte[] rmsData = savedGame1.toByteArray();
            savedGame2.close();
            
            savedGame1.close();
            savedGame2 = null;
            savedGame1 = null;

            if (rms2.getNumRecords() == 0)
                rms2.addRecord(rmsData, 0, rmsData.length);
            else
                rms2.setRecord(1, rmsData, 0, rmsData.length);

            rms2.closeRecordStore();
            rms2 = null;
            logMessage("rmsWrite completed!!!");

        } catch (Exception e) {
            logMessage("Exception in rmsWrite\t" + e);
        }
    }

    // ==================== Text Drawing (drawString) ====================

    /**
     * Draws a string with the bitmap font. Anchor 17 centres it horizontally,
     * 36 and 40 raise it by 7 pixels and align it left or right.
     */
    public void drawText(String message, int x, int y, int color, int anchor, int flags) {
        // Widths come from the same table wrapText uses. Anchor values other than 17, 36 and 40
        // draw at x, y unchanged.
        int n = 0;
        char ch;
        final int MIN_CHAR = 0x20;
        // Codes 0x20 to 0x87 have widths. Anything outside that range is measured and drawn as
        // '$', which keeps the table index in range.
        final int MAX_CHAR = MIN_CHAR + 103;

        switch (anchor) {
            case 17:
                // An escape for accents a-j adds no width; the accented character is counted on
                // the next pass. Example: text 40 pixels wide moves x 20 pixels left.
                for (int i = 0; i < message.length(); i++) {
                    ch = message.charAt(i);
                    if (ch == '\\') {
                        i++;
                        ch = message.charAt(i);
                        if (ch >= 'a' && ch <= 'j')
                            continue;
                    }
                    if (ch < MIN_CHAR || ch > MAX_CHAR)
                        ch = '$';
                    n += widthTable[ch - MIN_CHAR];
                }
                n /= 2;
                x -= n;
                break;
            case 36:
                y -= 7;
                break;
            case 40:
                // The full width is subtracted, so the text ends at x.
                for (int i = 0; i < message.length(); i++) {
                    ch = message.charAt(i);
                    if (ch == '\\') {
                        i++;
                        ch = message.charAt(i);
                        if (ch >= 'a' && ch <= 'j')
                            continue;
                    }
                    if (ch < MIN_CHAR || ch > MAX_CHAR)
                        ch = '$';
                    n += widthTable[ch - MIN_CHAR];
                }
                x -= n;
                y -= 7;
                break;
        }

        for (int i = 0; i < message.length(); i++) {
            ch = message.charAt(i);
            if (ch < MIN_CHAR || ch > MAX_CHAR)
                ch = '$';

            // linesY is reset for each character, so an escape's shift affects only that glyph.
            int linesY = y;
            if (ch == '\\') {
                // Escape sequence: shifts the glyph vertically; a-j also put an accent over the next character
                i++;
                ch = message.charAt(i);
                if (ch < MIN_CHAR || ch > MAX_CHAR)
                    ch = '$';
                char cbis = ch;
                // Shifts after the backslash: 'k' and 'l' move the glyph 2 pixels down, 'j' moves
                // it 5 down, and anything up to 'i' moves it 5 up.
                if (ch <= 'l') {
                    if (ch > 'j')
                        linesY += 2;
                    else if (ch > 'i')
                        linesY += 5;
                    else
                        linesY -= 5;
                }
                if (ch < 'k') {

                    // For codes below 'k' the next character is taken as well. The accent glyph,
                    // code cbis + 26, is drawn centred over that character by offsetting half the
                    // difference of their widths. The character itself is then drawn at normal
                    // height.
                    i++;
                    ch = message.charAt(i);
                    if (ch >= 'a' && ch <= 'z') {
                        // A bit mask over a-z picks the lowercase letters whose accent sits 2
                        // pixels lower.
                        if (((1 << (ch - 'a')) & 0x3F7F055) != 0)
                            linesY += 2;
                    }
                    if (ch < MIN_CHAR || ch > MAX_CHAR)
                        ch = '$';
                    renderer.drawChar(x + (widthTable[ch - MIN_CHAR] / 2) - (widthTable[cbis - MIN_CHAR] / 2), linesY, (cbis + 26), color, flags);

                    linesY = y;
                }
            }

            // After a 'k' or 'l' escape, the escape letter itself is drawn, shifted down.
            renderer.drawChar(x, linesY, ch, color, flags);
            x += widthTable[ch - MIN_CHAR];
        }
    }

    /**
     * Debug化
     */
    private static void logMessage(String message) {
        // Writes to standard output; used to trace progress and errors during loading and saving.
        System.out.println(message);
    }

    // Reads string table number num from the TEXT resource
    private String[] loadText(int num) {
        // The TEXT resource starts with a 3-byte entry per table: a count byte and a short offset.
        // The offset is counted from the end of that entry. Example: num 2 reads bytes 6 to 8, and
        // the strings start at byte 9 + offset.
        String[] array = null;
        try {
            DataInputStream dis = null;
            dis = new DataInputStream(getClass().getResourceAsStream("TEXT"));
            int count = 0, offset = 0;
            dis.skipBytes(3 * num);
            // count is a signed byte, so a table holds at most 127 strings.
            count = dis.readByte();
            offset = dis.readShort();
            array = new String[count];
            dis.skipBytes(offset);
            for (int i = 0; i < count; i++) {
                array[i] = dis.readUTF();
            }
            dis.close();
            dis = null;
        } catch (Exception e) {
            // On failure the result is null, or partly filled if reading stopped among the
            // strings.
            logMessage("Exception in readMessage " + e);
        }
        return array;
    }

    private static short[] readShortArray(DataInputStream dis, int howMany) throws IOException {
        // Reads howMany big-endian shorts and throws if the stream ends early.
        short[] array = new short[howMany];
        for (int i = 0; i < howMany; i++) {
            array[i] = dis.readShort();
        }
        return array;
    }

    private short[] loadShortArray(String path, int howMany) {
        short[] array = null;
        try {
            // Only IOException is caught, in which case the result is null.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            array = readShortArray(dis, howMany);
            dis.close();
        } catch (IOException e) {
        }
        return array;
    }

    private void refreshScreen() {
        // serviceRepaints runs right after repaint, so the queued paint is carried out before this
        // returns.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public void clearKeys() {
        // Clears every key flag, so a key still held does not act again on the next frame.
        for (int i = 0; i < canvas.keyStates.length; i++)
            canvas.keyStates[i] = false;
    }

    private static final int isqrt(long x) {
        // Finds the largest r with r*r <= x by trying each bit from 1<<14 down and keeping it when
        // the square does not exceed x. The result is at most 32767, whose square still fits in an
        // int. Example: x = 50 keeps bits 4, 2 and 1, giving 7 (49 <= 50 < 64).
        int res = 0;
        for (int i = 1 << 14; i != 0; i >>= 1) {
            int t = res | i;
            if (t * t <= x) res = t;
        }
        return res;
    }

    // ==================== Sound ====================

    public void playMusic(int x) {
        // Does nothing while a player exists, so stopMusic must clear musicPlayer first. It loads
        // the resource named by the number plus ".mid", for example 1.mid, and realizes it without
        // starting it; resumeMusic starts it.
        if (musicPlayer != null) {
            return;
        }
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(x + ".mid"), "audio/midi");
            musicPlayer.realize();
        } catch (Exception e) {
            logMessage(" Exception in sound " + e);

        }
    }


    void resumeMusic() {
        try {
            // Playback starts only when index is 1 and the player is not already started. prefetch
            // is needed again because pauseMusic deallocates. Exceptions, including a missing
            // player, are ignored.
            if (index == 1) {
                if (musicPlayer.getState() != Player.STARTED) {

                    musicPlayer.prefetch();
                    musicPlayer.start();
                    initialized = false;
                }
            }
        } catch (Exception e) {

        }
    }

    public void pauseMusic() {
        try {
            // deallocate frees the prefetched data but keeps the player, so resumeMusic can start
            // it again.
            musicPlayer.stop();
            musicPlayer.deallocate();
            initialized = true;
        } catch (Exception e) {
            logMessage(" Exception in stop sound " + e);

        }
    }

    public void stopMusic() {
        // To stop the initial music
        try {
            // Closing releases the player completely, unlike pauseMusic.
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        } catch (Exception e) {
            logMessage(" Exception in stop title sound " + e);
        }

        try {
            // Set to null again in case the first block failed before doing so; otherwise
            // playMusic would return early. A fresh player for track 1, not yet started, takes its
            // place.
            musicPlayer = null;
            playMusic(1);
        } catch (Exception e) {

        }
    }

}
