/**
 * Runs the screen flow and battle logic of a game, with all shared progress kept in static fields
 * that every method reads and writes. The byte state selects the active screen. tryPushScreen and
 * updateBattle interrupt play by saving the current message, loading new text through readMessages
 * and switching state, and bits in frameCounter make each interrupt fire once per game. Drawing
 * layers sprites through graphics.addLine and text through drawText on a 176 by 208 area, with x
 * 88 as the horizontal center. Battles move projectiles stored in boardGrid against the player
 * values in stats and the enemies table, and battleOutcome, phase and battleActive decide what
 * follows.
 */
public final class GameWorld {

    // ---- Fields ----
    private static SpriteEngine graphics; // sprite engine instance
    private static  GameCanvas input;
    private static String[][][] labelTable; // localized labels
    private static String[][] spriteSizes;
    public static byte action;
    public static int frameCount;
    private static int tick;
    /**
     * Text shown by the paged drawers; tryPushScreen and updateBattle replace it after saving the
     * old array in originY.
     */
    private static String[] message = {""};
    private static String[] originY; // message shown before the current one

    private static boolean active = true;
    private static int scrollOffset = -44;
    private static int cursorY;
    private static byte level;
    private static byte bonusReady;

    public static byte battleStyle;
    /**
     * Active screen: startNewGame, resetLevel and advanceRound set 12, updateFlee sets 13 after a
     * completed flee, tryPushScreen sets 14 and updateBattle sets 7.
     */
    public static byte state;
    public static byte lastScreenState;
    private static byte currentLevel;
    private static byte cellCount = 4;
    private static byte from;
    private static byte blinkFlag;
    /**
     * One row per level (0 to 2); startNewGame takes the first entry of the row as the starting
     * currentLevel, so level 1 starts at 7 and level 2 at 9. A level outside 0 to 2 makes that
     * lookup throw.
     */
    private static byte[][] allowedIndexes = {{0, 4, 6, 1, 2, 8, 5}, {7, 4, 3, 5, 8, 2, 9}, {9, 5, 7, 2, 1, 6, 8}};
    /**
     * Indexed by currentLevel and passed to graphics.scrollToward as the scroll target; for
     * example currentLevel 7 scrolls toward 540.
     */
    private static short[] priceTable = {600, 520, 70, 345, 261, 610, 435, 540, 1, 175};
    private static byte cursorSprite = 2;
    private static short ammo;
    private static short attempts;
    private static int accumA;
    private static int savings;
    private static int reserve;
    private static byte savingsRate = 2;
    private static byte interestRate = 10;
    private byte aimIndex = -1;
    private byte aimTimer;
    private static boolean blink;
    private static byte alertLevel;
    private static byte cursorMax;
    private static short[] enemyX = new short[9];
    private static short[] currentValues = new short[9];
    private static short[] avgCost = new short[9];
    private static int bonusScore;
    private static boolean animating;
    private static int pathStep;
    private static int frames;
    private static short[] pathCoords;
    private static int[][] mapCells;
    private static int[][] hitMap;
    private static int coinCount;
    private boolean hasBonus;
    private static byte resultState;
    /**
     * Bit set of one-shot screens already shown: bits 0 to 6 belong to states 0 to 6 in
     * tryPushScreen, and bits 7 and 8 (128 and 256) belong to the battle messages in updateBattle.
     * startNewGame clears it.
     */
    private static int frameCounter;
    public static boolean battleActive;
    private static String[][] helpText = new String[2][];
    private static String[][] aboutText = new String[3][];
    /**
     * Shared by every paged list, so the current page carries over between screens that use
     * drawPagedText.
     */
    private static byte pageIndex;
    private static byte health;
    private static byte day;
    private static short year = 1700;
    private byte battleOutcome;
    /**
     * Player values used by the battle code: 1 is current health and 15 its maximum, 0 the base
     * sprite and 13 the damage stage added to it, 11 and 12 the position, 10 the mode (3 while
     * fleeing) and 14 the flee check counter.
     */
    private static short[] stats = new short[19];
    private byte cellIndex;
    private boolean enemyActive;
    private static int phase;
    private static int encounterSubType;
    private static int choice;
    private byte lives = 4;
    private byte attemptCount;
    private byte armorSlot;
    private static int menuIndex;
    /**
     * Holds 25 projectile slots of 13 ints each: 0 and 1 position in 8-bit fixed point, 2 and 3
     * target in pixels, 4 base sprite, 5 and 6 current frame and frame count, 7 active flag, 8
     * damage, 9 zero when aimed at the player, 10 target enemy, 11 speed, 12 nonzero for
     * effect-only hits.
     */
    private int[][] boardGrid = new int[25][13];
    private byte cursorRow;
    private byte cursorCol;
    private byte bulletSpeed;
    private byte bulletDelay;
    private byte bulletLife;
    /**
     * Holds 4 enemies of 14 shorts each: 3 sprite stage, 4 health, 11 destroyed flag, 12 cleared
     * on destruction, 13 maximum health.
     */
    private short[][] enemies = new short[4][14];
    private byte enemyCount;
    private byte enemiesLeft;
    private byte difficulty;
    private int bonusReward;
    private boolean bossHitFlash;
    private byte combo;
    private static byte editIndex;
    private static byte cameraX;
    private static byte baseRow = 11;
    private static byte baseCol = 11;
    private static byte bonusLevel;
    private static byte rankingLevel;
    private static byte cargoMax;
    private String[] instructions = readMessages(105);
    private static byte activeMode = 7;
    private static byte idleTime = 11;
    private static byte bgIndexA;
    private static byte bgIndexB;
    private static String[] itemTitles;
    private static String[] fleeLabelsA;
    private static String[] fleeLabelsB;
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
    /**
     * startNewGame fills every slot with 50, then uses cargoCount as the write cursor for the
     * level's two starting entries.
     */
    private static byte[] actionQueue = new byte[17];
    private static byte cargoCount;

    private static byte inputY;


    // ---- Methods ----
    private void drawDialog(String[] lines)
    {
        drawBackdrop();
        graphics.addLine(graphics.offsetX+88, graphics.offsetY+10, 23, 0, 0);
        // The title is taken from labelTable[10] indexed by lastScreenState, the screen that
        // pushed this dialog, not the current state. The text pages seven lines at a time from y
        // 45 using style 0.
        drawText(labelTable[10][lastScreenState][0], graphics.offsetX+88, graphics.offsetY+20, 0, 0x11, 0);
        drawScrollList(lines, spriteSizes[7], 7, 88, 45, 0); 

    }

    // each screen state is shown once; its bit in frameCounter marks it as seen
    private boolean tryPushScreen(){  
        // States 0 to 6 each map to their own bit. Any other state leaves screenBit at 0, so the
        // test below passes on every call.
        int screenBit = 0;
        switch(state) 
        {
            case 0:
                screenBit = 1;    
                break;                                           
            case 1:
                screenBit = 1 << 1;
                break;
            case 2:
                screenBit = 1 << 2;
                break;
            case 3:
                screenBit = 1 << 3;
                break;
            case 4:
                screenBit = 1 << 4;
                break;
            case 5:
                screenBit = 1 << 5;
                break;
            case 6:
                screenBit = 1 << 6;
            default:                                       
                break;
        } 
                
        // This runs only on the first visit. The old message is kept in originY, text set 11 +
        // state is loaded (state 3 loads 14), and play switches to state 14, with true returned to
        // report the switch.
        if((frameCounter & screenBit) == 0) 
        {
            frameCounter |= screenBit; // set the flag
            originY = message; 
            message = readMessages(11 + state);
            lastScreenState = state; 
            state = 14; 
            return true; 
        }
    
        return false; 
    }

    

    private void updateDialog(String[] lines)
    {
        drawHighlightLarge();
        drawScrollList(lines, spriteSizes[7], 5, 88, 65, 0);

        // keyStates[8] confirms the dialog. When resultState is 1 it moves to 2 and the round
        // advances once, so a repeated press cannot advance it again; the path animation data is
        // cleared as well.
        boolean key = input.keyStates[8];
        if(key) 
        {
            if(resultState == 1)
            {
                resultState = 2;

                advanceRound();

                animating = false;
                pathStep = 0;
                frames = 0;
                pathCoords = null;
                mapCells = (int[][]) null;
                hitMap = (int[][]) null;
            }
                
            // These resets happen on every confirm. Clearing battleActive lets updateBattle call
            // advancePhase when battleOutcome is 1, and clearKeyStates keeps the same press from
            // being read again.
            hasBonus = false; 
            battleActive = false;
            clearKeyStates();
        }
        
    }

    private void drawConfirmPanel() 
    {
        drawBackdrop();
    
        // Icon 98 is shifted left by its own width so its right edge meets the center line x 88,
        // where icon 99 starts.
        int leftIconX = graphics.offsetX + 88 - graphics.spriteData[98][0];
        int leftIconY = graphics.offsetY + 10;
        graphics.addLine(leftIconX, leftIconY, 98, 0, 0);
        int rightIconX = graphics.offsetX + 88;
        int rightIconY = graphics.offsetY + 10;
        graphics.addLine(rightIconX, rightIconY, 99, 0, 0);
        // The button is centered by subtracting half its width (>> 1) and sits 25 above the bottom
        // edge at 208, so y is offsetY + 183. The label is drawn at the same point.
        int buttonX = graphics.offsetX + 88 - (graphics.spriteData[31][0] >> 1);
        int buttonY = graphics.offsetY + 208 - 25;
        graphics.addLine(buttonX, buttonY, 31, 0, 0);
        int labelX = graphics.offsetX + 88;
        int labelY = graphics.offsetY + 208 - 25;
        drawText(spriteSizes[41][0], labelX, labelY, 0, 17, 0);
    
        drawPagedText(message, 5, 88, 65, 0);
    }

    private void drawStatusPanel()
    {
        drawBackdrop();
        graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 10, 23, 0, 0);
        drawText(labelTable[9][0][0], graphics.offsetX + 88, graphics.offsetY + 20, 0, 17, 0);

        // Sprites 14 and 21 share one anchor, so 21 is layered over 14.
        graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 60, 14, 0, 0);
        graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 60, 21, 0, 0);

        drawScrollList(message, spriteSizes[55], 5, 88, 90, 0);
    }

    private void drawTwoColumnList(String[] left, String[] right) 
    {
        // The columns are stored in the shared helpText array because drawMenu takes all columns
        // as one two-dimensional array.
        helpText[0] = left;
        helpText[1] = right;
        
        int row = 0;
        drawMenu(helpText, 88, 157);
    }

    private void drawThreeColumnList(String[] left, String[] middle, String[] right) 
    {
        // This works like drawTwoColumnList but uses three columns in aboutText and places the
        // menu at y 142 instead of 157.
        aboutText[0] = left;
        aboutText[1] = middle;
        aboutText[2] = right;
        
        int row = 0;
        drawMenu(aboutText, 88, 142);
    }

    private void drawScrollList(String[] items, String[] sprites, int font, int x, int y, int style) 
    {
        drawPagedText(items, font, x, y, style);
        
        // The row list starts at y 143 while a battle message is up and at 172 otherwise. Rows
        // begin 3 below that top and are 15 apart, and the shared cursorY is reset on every call.
        int listTop;
        if(battleActive == true)
            listTop = 143;
        else
            listTop = 172;
        
        int spriteIndex = 0;
        cursorY = 3;
        
        for(int index = 0; index < sprites.length; ++index) 
        {
            // tick % 8 < 5 gives the same result for the whole loop. During five of every eight
            // ticks row i gets sprite i + 1, and during the rest every row gets sprite 0. Each
            // label is drawn one pixel below its sprite.
            if(tick % 8 < 5) 
                ++spriteIndex;
            
            graphics.addLine(graphics.offsetX + 88, graphics.offsetY + listTop + cursorY, spriteIndex, 0, 0);
            drawText(sprites[index], graphics.offsetX + 88, graphics.offsetY + listTop + cursorY + 1, 0, 17, 0);
            cursorY += 15;
        }
    
    }

    private void drawPagedText(String[] items, int font, int x, int y, int style) 
    {
        byte count;
        // lastPage is the index of the final page. Twelve items at 5 per page give 12 / 5 = 2 with
        // a remainder, so pages 0 to 2. Ten items also give 2, which is reduced to 1 because the
        // division was exact. An empty array gives -1, and the draw loop then returns at once.
        byte lastPage = (byte)((count = (byte)items.length) / font);
        if(count % font == 0) 
            --lastPage;
        
        boolean firstKey;
        boolean secondKey;
        byte arrowShift;
        switch(style) 
        {
            case 0:
                firstKey = input.keyStates[1];
                secondKey = input.keyStates[6];
                // Style 0 pages back with keyStates[1] and forward with [6], keeping pageIndex
                // within 0..lastPage. Each accepted press clears all key states, so one press
                // turns exactly one page.
                if(firstKey && pageIndex > 0) 
                {
                    --pageIndex;
                    clearKeyStates();
                }
                else if(secondKey && pageIndex < lastPage) 
                {
                    ++pageIndex;
                    clearKeyStates();
                }
    
                if(lastPage > 0) 
                {
                    arrowShift = 0;
                    // In state 6 the arrows move 10 pixels right. Both arrows share one spot, 36
                    // above the bottom minus the height of sprite 95.
                    if(state == 6) 
                        arrowShift = 10;
                    
                    if(pageIndex > 0) 
                    {
                        graphics.addLine(graphics.offsetX + 88 + arrowShift, graphics.offsetY + 208 - 36 - graphics.spriteData[95][1], 95, 0, 0);
                    }
    
                    if(pageIndex < lastPage) 
                    {
                        graphics.addLine(graphics.offsetX + 88 + arrowShift, graphics.offsetY + 208 - 36 - graphics.spriteData[95][1], 94, 0, 0);
                    }
                }
                break;
            case 1:
                // Style 1 pages back with keyStates[2] and forward with [5]. Its arrows sit at the
                // left and right edges, 70 above the bottom.
                firstKey = input.keyStates[5];
                secondKey = input.keyStates[2];
                if(secondKey && pageIndex > 0) 
                {
                    --pageIndex;
                    clearKeyStates();
                }
                else if(firstKey && pageIndex < lastPage) 
                {
                    ++pageIndex;
                    clearKeyStates();
                }
    
                if(lastPage > 0) 
                {
                    if(pageIndex < lastPage) 
                        graphics.addLine(graphics.offsetX + 176 - 20, graphics.offsetY + 208 - 70, 97, 0, 0);
                    
                    if(pageIndex > 0) 
                        graphics.addLine(graphics.offsetX + 15, graphics.offsetY + 208 - 70, 96, 0, 0);
                    
                }
        }
    
        // Only the current page's entries are drawn, each 15 below the previous one starting at y.
        // A null entry leaves a blank row, and the loop stops at the end of the array.
        for(int index = pageIndex * font; index < (pageIndex + 1) * font; ++index) 
        {
            if(index >= count) 
                return;
    
            if(items[index] != null) 
                drawText(items[index], graphics.offsetX + 88, graphics.offsetY + y + (index - pageIndex * font) * 15, 0, 17, 0);

        }
    } 

    private void startNewGame() {
        state = 12;
        // The level row's first entry seeds both currentLevel and blinkFlag; advanceRound and
        // updateFlee later copy blinkFlag back into currentLevel.
        currentLevel = allowedIndexes[level][0]; // set current level from level table
        blinkFlag = allowedIndexes[level][0];
        battleStyle = this.findActiveIndex();
        graphics.scrollToward(priceTable[currentLevel], 64); 
        this.loadCharacter(level); // load character for level
        attempts = stats[7];

        // Ammo starts at five times stats[2], so 8 gives 40.
        ammo = (short)(stats[2] * 5);

        editIndex = 0;
        cargoMax = 0;
        frameCounter = 0; // reset screen flags
        battleActive = false;
        blink = false; // reset blinking flag

        // bonusReady chooses the setup. Zero loads the normal task with 4 cells and cursorMax 4;
        // otherwise task state is reset, instruction set 140 is loaded, and the ranges become 7
        // and 9.
        if(bonusReady == 0) 
        {
            loadTask(false);
            cellCount = 4;
            cursorMax = 4;
        } else 
        {
            resetTaskVariables();
            resetSubTaskVariables();
            instructions = readMessages(140);
            cellCount = 7; 
            cursorMax = 9;
        }

        for(int i = 0; i < 9; ++i) 
        {
            enemyX[i] = 0;
            currentValues[i] = 0;
            avgCost[i] = 0;
        }

        rollShopStock();
        health = 0;
        day = 1;
        year = 1700;
        savingsRate = 2;
        interestRate = 10;
        attemptCount = 0;
        armorSlot = 0;
        cargoCount = 0;

        for(int i = 0; i < actionQueue.length; ++i) 
            actionQueue[i] = 50;

        inputY = 50;
        // Each level sets its own money values and two starting queue entries. Percent boosts use
        // integer division and compound: on level 0 a maximum of 100 becomes 110, then 132, and
        // health is refilled to it. Level 1 instead raises attempts by a fifth, so 50 becomes 60.
        if(level == 0) 
        {
            accumA = 1000;
            savings = 0;
            reserve = 0;
            actionQueue[cargoCount++] = 0;
            stats[15] += stats[15] * 10 / 100;
            actionQueue[cargoCount++] = 1;
            stats[15] += stats[15] * 20 / 100;
            stats[1] = stats[15];
        } 
        else if(level == 1) 
        {
            accumA = 6000;
            savings = 0;
            reserve = 2000;
            actionQueue[cargoCount++] = 2;
            actionQueue[cargoCount++] = 3;
            attempts += attempts * 20 / 100;
        } 
        else if(level == 2) 
        {
            accumA = 20000;
            savings = 0;
            reserve = 60000;
            actionQueue[cargoCount++] = 4;
            actionQueue[cargoCount++] = 1;
            stats[15] += stats[15] * 20 / 100;
            stats[1] = stats[15];
        }

        // Animation path data is dropped here, as in resetLevel and updateDialog, so no path from
        // a previous game remains.
        animating = false;
        pathStep = 0;
        frames = 0;
        pathCoords = null;
        mapCells = (int[][]) null;
        hitMap = (int[][]) null;
        this.clearJournal();

    }

    private void resetLevel() {
        this.loadCharacter(level); // load character
        this.loadGame();
        // cursorSprite is rebuilt from the loaded stats as the base sprite stats[0] plus the
        // damage stage stats[13].
        cursorSprite = (byte)(stats[0] + stats[13]);
        state = 12;
        blinkFlag = currentLevel;
        battleStyle = this.findActiveIndex();
        graphics.scrollToward(priceTable[currentLevel], 64);
        this.resetPosition(); // reset position
        battleActive = false;
        blink = false;
        // cargoMax is copied before loadTask runs. When the copy is nonzero, cargoMax is set to
        // one less and loadSubTask is called. Tasks are reloaded only while editIndex is at most
        // 19.
        byte savedCargoMax = cargoMax;
        if(bonusReady == 0) 
        {
            if(editIndex <= 19) 
            {
                this.loadTask(false);
                if(savedCargoMax != 0) 
                {
                    cargoMax = (byte)(savedCargoMax - 1);
                    this.loadSubTask();
                }
            }
        } 
        else 
        {
            instructions = readMessages(140);
        }

        attemptCount = 0;
        armorSlot = 0;
        animating = false; // stop animation
        pathStep = 0; // reset animation step
        frames = 0; // reset frames
        pathCoords = null; // reset path array
        mapCells = (int[][]) null;
        hitMap = (int[][]) null;
    }

    private void updateBattle() 
    {
        updateRowOffset();
        if(enemyActive) 
            drawExplosions();
        
        drawEnemies();
        if(enemyActive) 
        {
            // stats[10] equal to 3 means a flee is in progress, which updateFlee advances each
            // frame; otherwise the flee prompt is drawn.
            if(stats[10] == 3) 
                updateFlee();
            else 
                drawText("1 FLEE", graphics.offsetX + 125 + 5, graphics.offsetY + 195, 0, 20, 0);
    
            // Only while no aim is active (cursorCol 0), key codes 51 to 53 pick cursorCol 1 to 3
            // and aimIndex 0 to 2. For example, 52 gives cursorCol 2, aimIndex 1 and aimTimer 10.
            // The choice is dropped when stats[7 - cursorCol] (here stats[5]) is not positive.
            if(cursorCol == 0 && GameCanvas.lastKey > 50 && GameCanvas.lastKey < 54) 
            {
                aimIndex = cursorCol = (byte)(GameCanvas.lastKey - 50);
                --aimIndex;
                aimTimer = 10;
                if(stats[7 - cursorCol] <= 0)
                {                            
                    cursorCol = 0;
                    aimIndex = -1;
                    aimTimer = 0;
                }
                // consume the key press
                GameCanvas.lastKey = -100;   
            }
    
            updateProjectiles();
            drawExplosions();
            // Bullets are drawn only in phase 2, the phase in which moveProjectile spawns them.
            if(phase == 2) 
                drawBullets();
            
            drawSmallExplosions();
        }
        
        drawStatusIcons();
        drawScrollingMessage();
        
        // Phase 1 with subtypes 0 or 2, and phase 2 with choices 0 or 2, draw a titled panel over
        // the battle, each with its own title and list arrays.
        if(phase == 1 && (encounterSubType == 0 || encounterSubType == 2))
        {
            int row = 0;
            drawBackdrop();
            graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 10, 23, 0, 0);
            if(encounterSubType == 0)
            { 		
                drawText(itemTitles[0], graphics.offsetX + 88, graphics.offsetY + 10 + 10, 0, 17, 0);
                drawScrollList(fleeLabelsA, fleeLabelsB, 5, 88, 60, 0);

            }
            else if(encounterSubType == 2)
            {
                drawText(lostLabelsB[0], graphics.offsetX + 88, graphics.offsetY + 10 + 10, 0, 17, 0);    	

                drawScrollList(fleeLabelsC, fleeLabelsD, 5, 88, 60, 0);
            }
        }
        else if(phase == 2 && (choice == 0 || choice == 2))
        {
            int row = 0;
            drawBackdrop();
            graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 10, 23, 0, 0);
            if(choice == 0)
            {
                drawText(creditNames[0], graphics.offsetX + 88, graphics.offsetY + 10 + 10, 0, 17, 0);

                drawScrollList(creditRoles, creditLinks, 5, 88, 60, 0);

            }
            else if(choice == 2)
            {
                drawText(questTitles[0], graphics.offsetX + 88, graphics.offsetY + 10 + 10, 0, 17, 0);

                drawScrollList(questBodies, questRewards, 5, 88, 60, 0);
            }
        }
        
        // After a win, updateDialog clears battleActive once the message is confirmed, and only
        // then does the next phase begin.
        if(battleOutcome == 1 && !battleActive) 
            this.advancePhase();
        
        // Two one-shot steps run once a qualifying phase is reached. First, bit 128 pushes text
        // set 18 into state 7 and keeps the old message in originY. On a later pass, bit 256 shows
        // set 100 in battle by setting battleActive.
        if((frameCounter & 128) == 0 && (phase == 1 && encounterSubType == 1 || phase == 2 && choice == 1 || phase == 3 || phase == 4)) 
        {
            frameCounter |= 128;
            originY = message;
            message = readMessages(18);
            lastScreenState = state;
            action = 0;
            state = 7;
            menuIndex = 0;
        } 
        else if((frameCounter & 256) == 0 && (phase == 1 && encounterSubType == 1 || phase == 2 && choice == 1 || phase == 3 || phase == 4)) 
        {
            frameCounter |= 256;
            battleActive = true;
            message = readMessages(100);
        }
    
    }

    private void drawHelpScreen() 
    {
        drawBackdrop();
        graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 10, 23, 0, 0);
        // Unlike drawDialog, the title here is indexed by the current state. The text pages seven
        // lines at a time using style 1 edge arrows.
        drawText(labelTable[10][state][0], graphics.offsetX + 88, graphics.offsetY + 20, 0, 17, 0);
        
        this.drawPagedText(message, 7, 88, 45, 1);
        drawTwoColumnList(spriteSizes[31], spriteSizes[32]);
    }

    private void finishBattle(byte side) 
    {
        // All bullet, effect and explosion lists and the aim are cleared first. Side 0 then
        // scrolls toward 840 at 70 with formation B, and side 1 toward 0 at 80 with formation A.
        // Any other side only clears and calls placeRandomly.
        clearBullets();
        clearEffects();
        clearBullets2();
        clearExplosions();
        cellIndex = 0;
        cursorCol = 0;
        enemyActive = false;
        if(side == 0) 
        {
            graphics.scrollToward(840, 70);
            setupFormationB(); 
        } else if(side == 1) 
        {
            graphics.scrollToward(0, 80);
            setupFormationA();
        }

        this.placeRandomly();
    }

    private void advanceRound() {
        advanceDay(); 
        // The level kept in blinkFlag becomes currentLevel and from again, and the camera heads
        // back to that level's priceTable value. attemptCount and armorSlot count rounds since
        // startNewGame or resetLevel zeroed them.
        currentLevel = blinkFlag; 
        from = blinkFlag; 
        state = 12;
        battleStyle = this.findActiveIndex();
        graphics.scrollToward(priceTable[currentLevel], 64); 
        this.resetPosition(); // reset position
        rollShopStock();
        updateVariant();
        attemptCount++;
        armorSlot++;
    }

    private void drawResultScreen() 
    {
        drawBackdrop();
        graphics.addLine(graphics.offsetX + 88, graphics.offsetY + 10, 23, 0, 0);
        drawText(labelTable[10][7][0], graphics.offsetX + 88, graphics.offsetY + 20, 0, 17, 0);
        
        if(menuIndex == 0) 
        {
            this.drawPagedText(message, 6, 88, 40, 1);
            drawTwoColumnList(spriteSizes[34], spriteSizes[35]);
        } else 
        {
            // Icons step by 2 from 60, with two swapped: menuIndex 1 uses 60, 2 uses 66, 3 uses 64
            // and 4 uses 62, and higher values continue from 68. Each icon is centered by
            // subtracting half its width.
            int iconIndex = 60 + 2 * (menuIndex - 1);
            if(menuIndex - 1 == 1) 
                iconIndex = 66;
            else if(menuIndex - 1 == 3) 
                iconIndex = 62;
    
            graphics.addLine(graphics.offsetX + 88 - (graphics.spriteData[iconIndex][0] >> 1), graphics.offsetY + 35, iconIndex, 0, 0);
            this.drawPagedText(message, 6, 88, 70, 1);
            String[] middleColumn = spriteSizes[34];
            // Page 4 replaces the middle column with spriteSizes[13].
            if(menuIndex == 4) 
                middleColumn = spriteSizes[13];
            drawThreeColumnList(spriteSizes[33], middleColumn, spriteSizes[35]);
        }
    }

    private void updateFlee() 
    {
        // The player moves 2 pixels right per call. The edge test runs only when the
        // post-incremented counter stats[14] was 10, which means every eleventh call after a
        // reset.
        stats[11] += 2;
        if(stats[14]++ == 10) 
        {
            // The edges are found using half the base sprite's width. With half width 12 and
            // offsetX 0, x 165 puts the right edge at 177, past 176, so the counter resets. At x
            // 189 the left edge also reaches 177 and the flee succeeds. If the right edge is still
            // on screen at a check, stats[10] is cleared and fleeing stops.
            if(stats[11] + (graphics.spriteData[stats[0]][0] >> 1) > graphics.offsetX + 176) 
            {
                stats[14] = 0;
                if(stats[11] - (graphics.spriteData[stats[0]][0] >> 1) > graphics.offsetX + 176) 
                {
                    // A completed flee ends the battle with outcome 3, moves to state 13 and
                    // restores the level kept in blinkFlag.
                    phase = 0;
                    state = 13;
                    battleOutcome = 3;
                    enemyActive = false;
                    currentLevel = blinkFlag;
                    from = blinkFlag;
                }
            } 
            else 
            {
                stats[10] = 0;
            }
        }
    }
    
    private void updateProjectiles() 
    {
        for(byte slot = 0; slot < 25; ++slot) 
        {
            // moveProjectile runs first and may clear column 7, but the sprite is still drawn at
            // its final position for this frame.
            if(boardGrid[slot][7] != 0) 
            {
                moveProjectile(slot);
                int[] projectile = boardGrid[slot];
                int frame;
                // The frame cycles from 0 to column 6 minus 1, so with 3 frames it runs 0, 1, 2,
                // 0. The sprite drawn is the base in column 4 plus this frame, at the position
                // shifted right by 8 bits into pixels.
                if(boardGrid[slot][5] + 1 == boardGrid[slot][6]) 
                    frame = 0;
                else 
                    projectile[5] = frame = projectile[5] + 1;
                projectile[5] = frame;
                graphics.addLine(boardGrid[slot][0] >> 8, boardGrid[slot][1] >> 8, boardGrid[slot][4] + boardGrid[slot][5], 0, 0);
            }
        }
    }

    private void moveProjectile(int slot) 
    {
        // Positions are fixed point with 8 fractional bits (25600 is pixel 100), so small speeds
        // still accumulate. The step comes from the pixel angle to the target, and the new
        // position is stored at the end even when the projectile ends.
        int posX = boardGrid[slot][0];
        int posY = boardGrid[slot][1];
        int speed = boardGrid[slot][11];
        int angle = angleBetween(posX >> 8, posY >> 8, boardGrid[slot][2], boardGrid[slot][3]);
        int nextX = posX + offsetX(speed, angle);
        int nextY = posY + offsetY(speed, angle);
        // goal reached OR hit confirmed → projectile ends
        if(angle == 0 || rectsOverlap((nextX >> 8) - 2, (nextY >> 8) - 2, 4, 4, boardGrid[slot][2] - 2, boardGrid[slot][3] - 2, 4, 4)) 
        {
            boardGrid[slot][7] = 0;
            // A zero in column 9 marks a shot aimed at the player.
            if(boardGrid[slot][9] == 0) 
            {
                // PLAYER HIT
                if(pointInRect(nextX >> 8, nextY >> 8, stats[11] - 15, stats[12] - 15, 25, 25) && stats[1] > 0) 
                {
                    // The hit box is 25 by 25, starting 15 pixels left of and above the player
                    // position. Each hit takes 5 health. Below two-thirds of the maximum the stage
                    // becomes 1, and below half it becomes 2, so a maximum of 90 gives stage 1
                    // under 60 and stage 2 under 45.
                    stats[1] -= 5;
                    if(stats[1] < stats[15] - stats[15] / 3) 
                        stats[13] = 1;
                    
                    if(stats[1] < stats[15] - stats[15] / 2)
                        stats[13] = 2;
                    
                    cursorSprite = (byte)(stats[0] + stats[13]);
                    if(stats[1] > 0) 
                        addExplosion(nextX >> 8, nextY >> 8);
                }
                // This check runs whenever a player-aimed shot ends, whether it hit or not. At
                // zero health the battle stops with outcome 2.
                if(stats[1] <= 0) 
                {
                    enemyActive = false;
                    stats[10] = 1;
                    battleOutcome = 2;
                }
            } 
            else 
            {
                // ENEMY HIT
                int target = boardGrid[slot][10];
                // A nonzero column 12 skips damage and only adds an effect.
                if(boardGrid[slot][12] == 0) 
                {
                    // enemy takes damage
                    enemies[target][4] -= boardGrid[slot][8];
                    // Health is clamped at 0, and column 11 makes each kill count once, so later
                    // hits on a destroyed enemy only add an effect. When the last enemy falls in
                    // phase 2 the battle is won: the reward is inserted into text 101 and added to
                    // accumA. Otherwise a new target is selected.
                    if(enemies[target][4] <= 0) 
                    {
                        enemies[target][4] = 0;
                        if(enemies[target][11] == 0) 
                        {
                            bossHitFlash = false;
                            enemies[target][11] = 1;
                            enemies[target][12] = 0;
                            if(--enemiesLeft <= 0) 
                            {
                                enemiesLeft = 0;
                                if(phase == 2) 
                                {
                                    enemyActive = false;
                                    battleOutcome = 1;
                                    battleActive = true;
                                    message = readMessages(101);
                                    message = formatText(message[0], bonusReward);
                                    accumA += bonusReward;
                                }
                            } 
                            else 
                            {
                                this.selectNextTarget();
                            }
                        }
                        else
                            addEffect(nextX >> 8, nextY >> 8);
                        
                    } 
                    else if(phase != 2) // update enemy sprite when damaged
                    {
                        // Outside phase 2, a damaged enemy changes sprite stage at two-thirds and
                        // at half of its maximum in column 13, the same thresholds as the player.
                        if(enemies[target][4] < enemies[target][13] - enemies[target][13] / 3) 
                            enemies[target][3] = 1;
                        if(enemies[target][4] < enemies[target][13] - enemies[target][13] / 2) 
                            enemies[target][3] = 2;
                        addExplosion(nextX >> 8, nextY >> 8);
                    } 
                    else if(phase == 2 && boardGrid[slot][4] == 69) 
                    {
                        // In phase 2 only shots with base sprite 69 count. Every third such hit
                        // (cursorRow 1, 2, 3, then 0) spawns a bullet from the target.
                        ++cursorRow;
                        if(cursorRow > 2) 
                        {
                            cursorRow = 0;
                            addBullet(nextX >> 8, nextY >> 8, target);
                        }
                    }
                }
                else
                    addEffect(nextX >> 8, nextY >> 8);
                
            }
        }
        // update position (moves toward target)
        boardGrid[slot][0] = nextX;
        boardGrid[slot][1] = nextY;
    }
}
