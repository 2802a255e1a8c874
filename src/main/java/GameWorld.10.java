/*
 * Holds the static state of a J2ME game and the routines around it: saving that state and a capped
 * text journal to RMS record stores, reading string lists and short tables from resources, drawing
 * text glyph by glyph through the sprite engine, editing a number with the keypad, and loading and
 * playing Nokia tone sounds. saveGame and loadGame must move fields in exactly the same order,
 * with each variable-length section preceded by its count. drawText and editNumber draw through
 * the shared static engine and read input, so both must be set first. All sound goes through the
 * single static snd, and langNo decides whether it plays.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameWorld
{
    private static SpriteEngine engine;
    private static GameCanvas input;
   	public static int frameCount;
    private static Random random;
    private static int lastFrame;
    private static int generation;
    private static int tick;
    
    /**
     * Anchor codes handled by drawText's switch: 17 centers the text on x, 40 makes the text end
     * at x, and 36 keeps x as the left edge; 40 and 36 also raise the text 12 pixels. Any other
     * value, such as the 20 that editNumber passes for its cursor, draws left-aligned at x and y.
     */
    private static final int TA_HCENTER = 17;
    private static final int TA_BOTTOM = 40;
    private static final int TA_BOTTOMCENTER = 36;
    
    //Strings
    private static String[] message = {""};
    private static String[] originY;
    
    //Booleans
    private static boolean introDone = false;
    private static boolean active = true;
    
    //Bytes
    private static byte level;
    private static byte bonusReady;
    private static byte currentLevel = 0;
    private static byte cellCount = 4;
    private static byte[][] allowedIndexes = {{0, 4, 6, 1, 2, 8, 5}, {7, 4, 3, 5, 8, 2, 9}, {9, 5, 7, 2, 1, 6, 8}};
    
    //Shorts
    private static short[] priceTable = {600, 520, 70, 345, 261, 610, 435, 540, 1, 175};
    private static short ammo = 0;
    private static short attempts = 0;
    
    //Integers
    private static int accumA = 0;
    private static int savings = 0;
    private static int reserve = 0;
    
    //Byte
    private static byte savingsRate = 2;
    private static byte interestRate = 10;
    private boolean busy = false;
    
    /**
     * Number of entries of enemyY, currentValues and avgCost that are written and read back. It
     * must not exceed 9, their length, or loadGame fails partway and only logs the exception.
     */
    private static byte cursorMax;
    
    private static short[] enemyY = new short[9];
    
    private static short[] currentValues = new short[9];
    
    private static short[] avgCost = new short[9];
    
    private static int category = 3;
    private static int fee = 0;
    private static byte activeItemSlot = 0;
	private static int animStep = 0;
    private static int frameCounter = 0;
    
    private static byte health = 0;
    
    private static byte day = 0;
    private static short year = 1700;
    
    /**
     * Only indexes 1, 15, 13, 2, 6, 5 and 4 are persisted, in that order, by saveGame and
     * loadGame.
     */
    private static short[] stats = new short[19];
    
    private static byte alertLevel;
    private static byte cargoMax;
    
    private static byte flagMode;
    private static byte defaultAction;
    private static byte soundIndex;
    private static byte baseC;
    private static byte cargoCount2;
    private static byte pendingFlag;
    
    /**
     * Only the first cargoCount entries are saved. loadGame sets every slot past cargoCount to 50.
     */
    private static byte[] actionQueue = new byte[17];

    private static byte cargoCount;
    private static byte inputY;
    
    // Cursor position inside the number being edited
    private static byte hintLength = 0;
    
	/**
	 * Scratch buffer that editNumber fills with the digits of n on each enabled call. It is
	 * emptied at the start of every such call.
	 */
	private static StringBuffer debugLog = new StringBuffer();
    
	/**
	 * Journal text, newest first, with each entry followed by " ~" so the '~' marks where one
	 * entry ends.
	 */
	public StringBuffer textBuffer = new StringBuffer(1000);
	
    /**
     * Count of journal entries, held at no more than 30 by addJournalEntry.
     */
    public byte jCount = 0;
    
    public static Sound snd;
    /**
     * playSound does nothing while this is 0. stopSound and reloadSound stop the current sound
     * only when it is 1.
     */
    public static byte langNo = 0;
    
    /**
     * Draws a w by h box at (x, y) offset by the engine's offset. When b is true it also applies
     * at most one key action to n and returns the new value, with l as the maximum digit count. A
     * digit key inserts that digit at hintLength in the decimal text of n and moves the cursor
     * right: n = 42 with hintLength 1 and key '7' gives "472", so n = 472 and hintLength = 2. When
     * b is false, n is returned unchanged.
     */
    private int editNumber(int x, int y, int w, int h, int l, boolean b, int n)
    {
        boolean left = input.keyStates[2];
        boolean right = input.keyStates[5];
        
        if (!b)
        {
            // Edit Disabled
            engine.addRect(255, 255, 255, 255, 0);
            engine.addRect(engine.offsetX + x, engine.offsetY + y, w, h, 5);
        }
        else
        {
            // Edit Enabled
            engine.addRect(255, 255, 255, 0, 0);
            engine.addRect(engine.offsetX + x, engine.offsetY + y, w, h, 5);
            if (debugLog.length() > 0)
                debugLog.delete(0, debugLog.length());
            // key codes 48..57 are the digits '0'..'9'
            if (GameCanvas.lastKey >= 48 && GameCanvas.lastKey <= 57)
            {
                // A zero value starts with an empty buffer, so the first digit typed replaces it
                // instead of following a 0.
                if (n != 0)
                {                   
                    debugLog.append("" + n);
                }
                // With l digits already present the key press is ignored, but it is still consumed
                // below.
                if (debugLog.length() < l)
                {
                    debugLog.insert(hintLength, (GameCanvas.lastKey - 48));
                    hintLength++;
                }
                // Puts lastKey outside both the digit range and 35, so one press is handled only
                // once and not again on the next frame.
                GameCanvas.lastKey = -100;
                n = Integer.parseInt(debugLog.toString());
                
                // Typing '0' into an empty field parses to 0, and the cursor goes back to the
                // start.
                if(n == 0)
                hintLength = 0;
                
            }
            // key code 35 is '#', which deletes the digit before the cursor
            else if (GameCanvas.lastKey == 35 && n > 0)
            {
                GameCanvas.lastKey = -100;
                
                // Rebuilds the text of n and removes the digit just left of the cursor: n = 472
                // with hintLength 2 drops the '7' at index 1, giving "42" with hintLength 1.
                debugLog.append("" + n);
                
                if (hintLength > 0)
                {
                    hintLength--;
                    debugLog.deleteCharAt(hintLength);
                }
                GameCanvas.lastKey = -100;
                
                // Deleting the only digit of a one-digit number leaves an empty buffer, which
                // Integer.parseInt would reject, so n is set to 0 directly. A one-digit n with the
                // cursor already at 0 also becomes 0.
                if(hintLength == 0 && n < 10)
                {
                    n = 0;
                }
                else
                {
                    n = Integer.parseInt(debugLog.toString());
                }
               
            }
            else if (left && hintLength > 0)
            {
                // Move hint to left
                hintLength--;
                // Clearing all key states stops a held key from moving the cursor again on the
                // next frame, so each press moves it exactly one place.
                this.clearKeyStates();
            }
            else if (right && hintLength < ("" + n).length() && n > 0)
            {
                // Move hint to right
                hintLength++;
                // The cursor can move right only up to the digit count of n, so it sits at most
                // just after the last digit.
                this.clearKeyStates();
            }
        }
        
        // 0 is never drawn, so an empty field shows only the cursor. The cursor is visible on 5 of
        // every 8 ticks. Its x starts at the text's center, moves back half the text width and
        // then forward hintLength characters, using charWidths[16] (the '0' entry, since
        // charWidths is indexed by code minus 0x20) for every digit.
        if (n > 0)
        {
            // Draw Number
            drawText("" + n, engine.offsetX + x + (w >> 1), engine.offsetY + y + (h >> 2), 0, 17, 0);
        }
        
        // Blinking cursor
        if (b && (tick % 8) < 5)
            drawText("_", engine.offsetX + x + (w >> 1) + hintLength * charWidths[16] - ("" + n).length() * charWidths[16] / 2 - 2, engine.offsetY + y + (h >> 2), 0, 20, 0);
        return n;
    }
    
    /**
     * Adds an entry to the front of the journal and saves the whole journal after every call. Once
     * 30 entries are stored, the oldest entry is removed first and the count stays at 30.
     */
    private void addJournalEntry(String string)
    {
        if (jCount >= 30)
        {
            jCount = 30;
            // Drop the oldest entry from the end of the buffer
            for (int i = textBuffer.length() - 2; i > 0; i--)
            {
                if (textBuffer.charAt(i) == '~')
                {
                    textBuffer.delete(i, textBuffer.length() - 1);
                    break;
                }
            }
            
            textBuffer.insert(0, string + " ~");
        }
        else
        {
            jCount++;
            textBuffer.insert(0, string + " ~");
        }
        saveJournal();
    }
    
    /**
     * Reads record 1 of "TW2", which holds the entry count as a byte followed by the text in
     * modified UTF-8, the format saveJournal writes. Any failure is ignored, leaving the journal
     * in memory as it was.
     */
    private void loadJournal()
    {
        try
        {
            // Passing true creates the store when it is absent, so a first run finds no records
            // and returns without reading.
            RecordStore rs = RecordStore.openRecordStore("TW2", true);
            if (rs.getNumRecords() == 0)
            {
                rs.closeRecordStore();
                return;
            }
            byte[] bArray = rs.getRecord(1);        // returns the "1st and the only" record
            if (bArray == null)
            {
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(bArray);
            DataInputStream dataIS = new DataInputStream(bais);
            
            jCount = dataIS.readByte();
            textBuffer = new StringBuffer(dataIS.readUTF());
            
            dataIS.close();
            bais.close();
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Writes jCount and textBuffer into a single record of "TW2". writeUTF rejects text longer
     * than 65535 encoded bytes, and that exception is caught here, so nothing is saved in that
     * case.
     */
    private void saveJournal()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("TW2", true);
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(jCount);
            dos.writeUTF(textBuffer.toString());
            
            byte[] b = baos.toByteArray();
            dos.close();
            baos.close();
            
            // In a new store the first added record gets ID 1, and later saves overwrite it, so
            // the store never holds more than one record.
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(b, 0, b.length);
            }
            else
            {
                rs.setRecord(1, b, 0, b.length);
            }
            
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Deletes the whole "TW2" store. If the delete throws, for example because no store exists,
     * the journal in memory is not reset, because the reset lines are skipped.
     */
    private void clearJournal()
    {
        try
        {
            RecordStore.deleteRecordStore("TW2");
            textBuffer = new StringBuffer(1000);
            jCount = 0;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Restores the game from record 1 of "TRADEWINDS2", reading fields in the exact order saveGame
     * writes them. Adding or reordering a field in one method without the other shifts every value
     * read after it. If an exception occurs partway through, fields read before it keep their new
     * values, and the exception is only logged.
     */
    private void loadGame()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("TRADEWINDS2", true);
            if (rs.getNumRecords() == 0)
            {
                rs.closeRecordStore();
                return;
            }
            byte[] bArray = rs.getRecord(1);        // returns the "1st and the only" record
            if (bArray == null)
            {
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(bArray);
            DataInputStream dataIS = new DataInputStream(bais);
           

            // READ IN DATA
            introDone = dataIS.readBoolean();
            // frameCounter was saved as one byte, so it is sign-extended here: a saved 200 is read
            // back as -56.
            active = dataIS.readBoolean();
            frameCounter = dataIS.readByte();
            
            bonusReady = dataIS.readByte();
            level = dataIS.readByte();
            currentLevel = dataIS.readByte();
            cellCount = dataIS.readByte();
            
            health = dataIS.readByte();
            day = dataIS.readByte();
            year = dataIS.readShort();
            
            accumA = dataIS.readInt();
            savings = dataIS.readInt();
            reserve = dataIS.readInt();
            
            savingsRate = dataIS.readByte();
            interestRate = dataIS.readByte();
            
            alertLevel = dataIS.readByte();
            cargoMax = dataIS.readByte();
            cargoCount = dataIS.readByte();
            
            // All 17 slots are always assigned. Slots past cargoCount are padded with 50 instead
            // of keeping values from earlier play.
            for (int i = 0; i < 17; i++)
            {
                if (i < cargoCount)
                {
                    actionQueue[i] = dataIS.readByte();
                }
                else
                {
                    actionQueue[i] = 50;
                }
            }
            inputY = dataIS.readByte();
            cursorMax = dataIS.readByte();
            for (int i = 0; i < cursorMax; i++)
            {
                enemyY[i] = dataIS.readShort();
                currentValues[i] = dataIS.readShort();
                avgCost[i] = dataIS.readShort();
            }
            activeItemSlot = dataIS.readByte();
            ammo = dataIS.readShort();
            attempts = dataIS.readShort();
            animStep = dataIS.readShort();
            // loadCharacter runs as soon as animStep is known, before the remaining fields are
            // read.
            loadCharacter(animStep);
            category = dataIS.readInt();
            fee = dataIS.readInt();
            stats[1] = dataIS.readShort();
            stats[15] = dataIS.readShort();
            stats[13] = dataIS.readShort();
            stats[2] = dataIS.readShort();
            stats[6] = dataIS.readShort();
            stats[5] = dataIS.readShort();
            stats[4] = dataIS.readShort();
            
            dataIS.close();
            bais.close();
            rs.closeRecordStore();

            // The journal is stored separately in "TW2" and is loaded only after the game record
            // has been read without error.
            this.loadJournal();
            this.logMessage("rmsRead completed!!!");
        }
        catch (Exception e)
        {
            this.logMessage("Exception in rmsRead\t" + e);
        }

    }

    /**
     * Writes every persisted field into a single record of "TRADEWINDS2". Each section that can
     * vary in length is written after its count, so loadGame knows how much to read.
     */
    private void saveGame()
    {
      
        try
        {
            RecordStore rs = RecordStore.openRecordStore("TRADEWINDS2", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
           
            // WRITE ALL DATA NOW
            dos.writeBoolean(introDone);
            dos.writeBoolean(active);
            // writeByte keeps only the low 8 bits of this int, so values outside -128..127 do not
            // come back unchanged.
            dos.writeByte(frameCounter);
           
            dos.writeByte(bonusReady);
            dos.writeByte(level);
            dos.writeByte(currentLevel);
            dos.writeByte(cellCount);
            dos.writeByte(health);
            dos.writeByte(day);
            dos.writeShort(year);
            dos.writeInt(accumA);
            
            dos.writeInt(savings);
            dos.writeInt(reserve);
            
            dos.writeByte(savingsRate);
            dos.writeByte(interestRate);
            
            dos.writeByte(alertLevel);
            dos.writeByte(cargoMax);
            dos.writeByte(cargoCount);
            for (int i = 0; i < cargoCount; i++)
            {
                dos.writeByte(actionQueue[i]);
            }
            dos.writeByte(inputY);
            dos.writeByte(cursorMax);
            
            for (int i = 0; i < cursorMax; i++)
            {
                dos.writeShort(enemyY[i]);
                dos.writeShort(currentValues[i]);
                dos.writeShort(avgCost[i]);
            }
            dos.writeByte(activeItemSlot);
            dos.writeShort(ammo);
            dos.writeShort(attempts);
            dos.writeShort(animStep);
            dos.writeInt(category);
            dos.writeInt(fee);
            dos.writeShort(stats[1]);
            dos.writeShort(stats[15]);
            dos.writeShort(stats[13]);
            dos.writeShort(stats[2]);
            dos.writeShort(stats[6]);
            dos.writeShort(stats[5]);
            dos.writeShort(stats[4]);
            

		    byte[] b = baos.toByteArray();
            dos.close();
            baos.close();
          
            // A fresh store gets record ID 1 from addRecord. Every later save overwrites that same
            // record.
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(b, 0, b.length);
            }
            else
            {
            		rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
            this.logMessage("rmsWrite completed!!!");
        }
        
        catch (Exception e)
        {
           	this.logMessage("Exception in rmsWrite\t" + e);
        }
    }
    
    
        
    /**
     * Draws text one glyph at a time through engine.addGlyph, moving x forward by charWidths[code
     * - 0x20]. Codes outside 0x20..0x87 are drawn as '$'. A backslash starts an escape sequence,
     * and the next character selects a mark or a vertical shift.
     */
    public final void drawText(String text, int x, int y, int color, int anchormode, int layer)
    {
        int xPos = 0;
        int cindex = 0;

        char ch = 0;
        int p = 0;
        // While frameCount is 32 to 35, a leading '~' is removed. In any other frame it is drawn
        // like any other character.
        if( (frameCount == 32 || frameCount == 33 || frameCount == 34 || frameCount == 35) && text.startsWith("~") )
        {
            text = text.substring(1);
        }

        switch(anchormode)
        {
           case TA_BOTTOMCENTER:
               xPos = x;
               y -= 12;
               break;

           case TA_BOTTOM:
               // Measures the text width. A backslash followed by a letter from a to j adds no
               // width, because that mark is drawn over the next character, which is measured on
               // the next pass. Other escaped characters count their own width.
               for (int i = 0; i < text.length(); i++)
              {
                 ch = text.charAt(i);
                 if (ch == 0x5c)   // '\\'
                 {
                    ch = text.charAt(++i);    // Get next character as well
                     if (ch >= 0x61 && ch <= 0x6a)
                      {
                         // In range a to j
                         continue;
                      }
                   }
                  if (ch < 0x20 || ch > 0x87)
                   {
                  ch = 0x24;
                      // default to the $ char
                  }
               p += charWidths[ch - 0x20];
                }
                xPos = x - p;
                y -= 12;
                break;
             case TA_HCENTER:
               for (int i = 0; i < text.length(); i++)
             {
                ch = text.charAt(i);
               if (ch == 0x5c)   // '\\'
                {
                  ch = text.charAt(++i);    // Get next character as well
                    if (ch >= 0x61 && ch <= 0x6a)
                  {
                      // In range a to j
                    continue;
                     }
                   }
                 if (ch < 0x20 || ch > 0x87)
                  {
                     ch = 0x24;
                   }
                p += charWidths[ch - 0x20];
               }
               // Example: two characters each 6 wide give p = 12, so drawing starts at x - 6.
               xPos = x - (p / 2);
               break;
               
          default:
             xPos = x;
          break;
        }
        for (int i = 0; i < text.length(); i++)
        {
            ch = text.charAt(i);
            if (ch < 0x20 || ch > 0x87)
            {
               ch = 0x24;
                // default to the $ char
           }


          // Every character starts at the baseline y. An escape sequence shifts only the glyph it
          // applies to.
          cindex = y;
            if (ch == 0x5c)     // '\\'
          {
                ch = text.charAt(++i);

                // skip to next char
                if(ch < 0x20 || ch > 0x87)
                {
                    ch = 0x24;
                    // default to the $ char
               }
                char savindex = ch;
                // After a backslash, 'k' or 'l' lowers the glyph by 2, 'j' lowers the mark by 5,
                // and any code up to 'i' raises the mark by 10.
                if (ch <= 0x6c)   // 'l'
               {
                  if (ch > 0x6a)
                  {
                      // 'k' or 'l'
                     cindex += 2;        // move down 2 pixels
                   }
                   else if (ch > 0x69)
                   {
                      // 'j'
                       cindex += 5;        // move down 5 pixels
                   }
                    else
                  {
                      cindex -= 10;        // move up 10 pixels
                   }
               }
                // Codes below 'k' are marks drawn over the following character, which is then
                // drawn normally. 'k' and 'l' skip this step and are drawn as their own glyph at
                // the shifted y.
                if( ch < 0x6b )
                {
                   // draw the mark over the following character
                   ch = text.charAt(++i);
                   if (ch >= 0x61 && ch <= 0x7A)
                   {
                      // Some lowercase letters, chosen by this bitmask, push the mark 2 pixels
                      // lower.
                      if (((1 << (ch - 0x61)) & 0x3F7F055) != 0)
                      {
                         cindex += 2;
                      }
                   }
                   // The mark, glyph savindex + 26, is centered over the next character: a next
                   // width of 6 and a mark width of 4 give xPos + 3 - 2 = xPos + 1.
                   engine.addGlyph(xPos + charWidths[ch - 0x20] / 2 - charWidths[savindex - 0x20] / 2, cindex, savindex + 26, color, layer);

                   if (ch < 0x20 || ch > 0x87)
                   {
                      ch = 0x24;
                      // default to the $ char
                   }
                   // Restores the baseline, so the character under the mark is drawn unshifted.
                   cindex = y;
             }
         }

         engine.addGlyph(xPos, cindex, ch, color, layer);
             xPos += charWidths[ch - 0x20];
    }
   }

   private static void logMessage(String message)
   {
        System.out.println(message);
   } 
    
   /**
    * Reads one list of strings from the TEXT resource. The file begins with 3-byte index entries,
    * each a count byte and an offset short. The offset is skipped from the end of the entry just
    * read, not from the start of the file: textID 2 skips 6 bytes, reads 3, then skips indexOffset
    * from byte 9. On any failure it returns null, or an array only partly filled.
    */
   private String[] readMessages(int textID)
   {
        String[] text = null;
        try
        {
            byte numStrings = 0;
            short indexOffset = 0;
            DataInputStream dis;
            dis = new DataInputStream(getClass().getResourceAsStream("TEXT"));

            // each index entry is 3 bytes: the string count and the offset of the string data
            dis.skipBytes(textID * 3);
            
            numStrings = dis.readByte();
            indexOffset = dis.readShort();

            text = new String[numStrings];
            dis.skipBytes(indexOffset);
            for (int i = 0; i < numStrings; i++)
            {

                   text[i] = dis.readUTF();            
            }
            dis.close();
        }
        catch (Exception e)
        {
          this.logMessage("Exception in readMessage " + e);
        }
        return text;
    }  
    
    
    /**
     * readFully blocks until all numOfBytes bytes arrive, and throws EOFException if the stream
     * ends first.
     */
    private static byte[] readBytes(DataInputStream dis, int numOfBytes) throws IOException
    {
        byte[] data = new byte[numOfBytes];
        dis.readFully(data);
        return data;
    }

    /**
     * Each value is two bytes, read high byte first, as DataInputStream always reads them.
     */
    private static short[] readShorts(DataInputStream dis, int numOfShorts) throws IOException
    {
        short[] data = new short[numOfShorts];
        for (int i = 0; i < numOfShorts; i++)
        {
            data[i] = dis.readShort();
        }
        return data;
    }

    /**
     * Reads the first length shorts of a resource. It returns null when an IOException occurs.
     */
    private short[] loadShortResource(String textFile, int length)
    {
        DataInputStream dis;
        short[] dataArray = null;

        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream(textFile));
            dataArray = readShorts(dis, length);
            dis.close();
        }
        catch (IOException e)
        {
        }
		return dataArray;
    }
    
    
    /**
     * repaint only asks for a paint. serviceRepaints waits until that paint has finished, so the
     * screen is up to date when this returns.
     */
    private void repaintCanvas()
    {
        ((Canvas) input).repaint();
        ((Canvas) input).serviceRepaints();
    }

    public final void clearKeyStates()
    {
        for (int i = 0; i < input.keyStates.length; i++)
        {
            input.keyStates[i] = false;
        }
    }
    
    // Integer square root, built one bit at a time from the highest bit down
    private static final int isqrt(long N)
    {
        int res = 0;

        // Tries each bit from 2^14 down to 1 and keeps it if the square still fits: N = 50 keeps 4
        // (16), then 2 (36), then 1 (49), giving 7, the floor of the square root. Results never
        // exceed 32767.
        for (int op = 16384; op != 0; op >>= 1)
        {
            int trial = res | op;
            if (trial * trial <= N)
            {
                res = trial;
            }
        }
        return res;
    }


    public final Sound loadSound(String filename, int sndtype)
	{
        // A sound is read in a single read call into this 1000-byte buffer, so only that many
        // bytes, at most, are used.
        byte[] rd = new byte[1000];    // handle to resource file
	  Sound s = null;
        try
        {
            DataInputStream dis1 = new DataInputStream(getClass().getResourceAsStream(filename));
            int read = dis1.read(rd);
            // Only the bytes actually read are copied. An empty stream returns -1, the array
            // allocation then throws, and the method returns null.
            byte[] soundData = new byte[read];
            System.arraycopy(rd, 0, soundData, 0, soundData.length);
            s = new Sound(soundData, sndtype);
            dis1.close();
        }
        catch (Exception e)
        {
        }
        // Returns null when the resource cannot be read or the Sound cannot be built.
        return s;
    }

    public final void loadSoundEffect(int index)
    {
         // Index 1 loads "/1.ott" from the root of the JAR as a tone sequence.
         snd = loadSound("/" + index + ".ott", Sound.FORMAT_TONE);
    }
      
    /**
     * To play sound
     */
    public final void playSound()
    {
        // Exceptions from play, including a null snd, are ignored, so a sound that failed to load
        // is simply silent.
        if (langNo == 0)
        {
            return;
        }
        try
        {
            snd.play(0);
        }
        catch (Exception e)
        {
            ;
        }
    }

    /**
     * To stop sound
     */
    public final void stopSound()
    {
        try
        {
            // Stops the sound only when langNo is 1. Any other value leaves it playing.
            if (langNo == 1)
            {
                snd.stop();
            }
        }
        catch (Exception e)
        {
            ;
        }
    }

    /*
     * To reload sound
     */
    public final void reloadSound()
    {
        try
        {
		// The old sound is stopped and released only when langNo is 1. Sound effect 1 is reloaded
		// in every case.
		if (langNo == 1)
            {
                snd.stop();
                snd = null;
            }
        }
        catch (Exception e)
        {
           ;
        }
        
        try
        {
            snd = null;
            loadSoundEffect(1);
        }
        catch (Exception e)
        {
          ;
        }
        
    }
   }
