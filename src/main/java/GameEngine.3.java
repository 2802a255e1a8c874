/*
 * Runs one frame of a port-trading game: reads the key flags on canvas, changes the game state
 * according to the active screen in dir, then draws that screen. A message window is drawn on top
 * when autoBattle is set. All state sits in static fields shared with the drawing, task and battle
 * methods. Each screen keeps its own sub-state: phase for income, cameraMode for trade, bankMode,
 * loanMode, mode4State, frameCount for the shipyard, battleResult for the voyage. Enter advances
 * these, and key code 42 moves between the port screen and the voyage screen.
 */
import java.util.Random;

/**
 * Game state is held in static fields, so every method of the class reads and writes the same
 * cash, cargo, port and screen values.
 */
public class GameEngine {

   private static Renderer renderer;
   private static Controller canvas;
   /**
    * Text blocks addressed as [group][entry][line]. Group 14 holds item names and group 20 add-on
    * names, both indexed like the item arrays. The length of group 24 bounds the shipyard page
    * cursor.
    */
   private static String[][][] textTable;
   /**
    * Single text fragments, read as [row][0], that are joined into trade and payment log lines.
    */
   private static String[][] textRows;

   /** Currently highlighted option of the active menu */
   public static byte inputAction;
   /**
    * Set to 1 by the reset key and back to 0 by the cancel option of screen 8. While it is 1, each
    * frame pauses the music if it is not paused already.
    */
   public static int pendingRedraw;
   private static Random random;
   private static int frameTimer;
   /**
    * Frame counter kept in 0..1001. Its remainder picks one of several text variants, for example
    * blinkTick%7 picks one of seven bank greetings.
    */
   private static int blinkTick;

   /** String array containing message to be drawn */
   private static String[] messageLines = {""};
   /**
    * Copy of messageLines kept while screen 14 is shown. Enter on that screen puts it back and
    * clears this field.
    */
   private static String[] savedMessageLines;
   private static boolean optionFlag = false;
   private static boolean running = true;
   private static int scrollOffset = -32;
   /**
    * Row index into portTable and tileIndex. Difficulty 2 also changes the deposit screen, and
    * difficulty 1 halves the upgrade fee.
    */
   private static byte difficulty;
   /**
    * When 1, the income screen only shows a message and Enter leaves it.
    */
   private static byte chosenIndex;

   /** Current selected choice of the port menu */
   private static byte cursorSlot;
   /**
    * Active screen: 0 income, 1 trade, 2 loans, 3 deposits, 4 upgrade, 5 shipyard, 6 console, 7
    * help, 8 restart prompt, 9 battle, 12 port, 13 voyage, 14 saved message, 15 ending.
    */
   private static byte dir;
   /**
    * Screen restored by Enter on screen 14.
    */
   private static byte lastMenuState;
   private static byte currentPort = 0;
   /**
    * Only the first portCount entries of a portTable row count as open ports when the destination
    * cursor cycles.
    */
   private static byte portCount = 4;
   private static byte fromPort = 0;
   private static byte toPort = 0;
   /**
    * One row per difficulty, listing port ids. The first portCount entries of the row are the
    * reachable ports.
    */
   private static byte[][] portTable = {{0, 4, 6, 1, 2, 8, 5}, {7, 4, 3, 5, 8, 2, 9}, {9, 5, 7, 2, 1, 6, 8}};
   /**
    * One code per port id, passed to renderer.applyPortCode when the fleet arrives at that port.
    */
   private static short[] portCodes = {576, 256, 708, 193, 320, 641, 384, 128, 511, 451};
   /**
    * With defTable, gives the per-port coordinate pair that buildCurve receives as the start or
    * end of a voyage segment.
    */
   private static short[] atkTable = {46, 21, 57, 83, 85, 85, 110, 53, 19, 9};
   private static short[] defTable = {55, 82, 73, 87, 61, 37, 25, 21, 32, 67};
   /**
    * Recomputed as stats[0]+stats[13] after a repair. Because stats[13] is cleared there, it
    * becomes stats[0].
    */
   private static byte attackRange = 2;
   /**
    * Units of cargo on board. Buying and add-on 0 raise it, selling lowers it. Above
    * cargoCapacity, departure and buying are refused.
    */
   private static short cargoLoad = 0;
   private static short cargoCapacity = 0;
   private static int cash = 0;
   private static int bankBalance = 0;
   private static int loanDebt = 0;
   private boolean initialized = false;
   private static boolean editMode;
   private static boolean confirming;
   private static byte cursorRow;
   private static byte consolePage;
   private static int phase;
   private static byte itemCursor = 0;
   private static byte itemCount;
   private static byte cameraMode = 0;
   /**
    * Quantity entered for each item on the trade screen. It is not applied until a buy or sell is
    * confirmed, and each entry is cleared once applied.
    */
   private static short[] depositAmounts = new short[9];
   /**
    * Current price of one unit of each item. It is used for both buying and selling.
    */
   private static short[] itemUnitCost = new short[9];
   /**
    * Units of each item owned.
    */
   private static short[] itemBought = new short[9];
   /**
    * Average price paid for each owned item, or 0 when none is owned.
    */
   private static short[] hitBox = new short[9];
   /**
    * Argument passed to resumeTask when a shipyard purchase is confirmed.
    */
   private static int fleetValue = 3;
   /**
    * Price checked and charged on shipyard substate 6 and 7.
    */
   private static int repairCost = 0;
   /**
    * Loan screen sub-state: 0 intro menu, 1 event intro menu, 2 amount entry, 3 event finished.
    */
   private static int bankMode;
   private static int bankSelection = 0;
   private static int repayAmount;
   private static int borrowAmount;
   /**
    * Deposit screen sub-state, with the same meaning as bankMode: 0 intro, 1 event intro, 2 entry,
    * 3 finished.
    */
   private static int loanMode;
   private static int loanSelection = 0;
   private static int depositAmount;
   private static int withdrawAmount;
   /**
    * Upgrade screen sub-state: 0 intro, 1 event intro, 2 main menu, 3 event finished.
    */
   private static int mode4State;
   /**
    * Shipyard sub-state: 0 intro, 1 event intro, 2 main menu, 3 event finished, 4 repair confirm,
    * 5 purchase menu, 6 paged list, 7 purchase confirm, 8 add-on editor.
    */
   private static int frameCount;
   private static int addCursor = 0;
   private static int addState = 0;
   private static short[] addCounts = new short[4];
   /**
    * Price of one unit of each of the four add-ons. Each unit of add-on 0 also takes 5 cargo
    * space.
    */
   private static short[] addCosts = {6000, 1000, 1000, 25000};
   /**
    * Working copy of the add-on counts. The editor loads it from stats[2], stats[6], stats[5] and
    * stats[4], and writes it back to the same slots.
    */
   private static short[] addBase = new short[4];

   /** True while the fleet is on its way to another port */
   private static boolean dirty = false;
   /**
    * Number of curve segments of the current voyage: one more than the number of waypoints.
    */
   private static byte pathLength = 0;
   /**
    * Waypoint coordinates of the current route, stored as x,y pairs.
    */
   private static short[] cache;
   private static int[][] curveX;
   private static int[][] curveY;
   /**
    * Segment index chosen at random when a route has waypoints.
    */
   private static int gridOffset = 0;
   private boolean busy;
   private byte fadeDir;
   private int stepCount;
   private static int frameIndex = 0;

   /** If true, a message window is shown and keys only close it */
   public static boolean autoBattle = false;
   private static byte pageIndex;
   private static byte cursor = 0;
   private static short amount = 1700;
   private byte gameState;
   /**
    * Fleet statistics. stats[1] is compared with stats[15] to detect damage, and stats[1] must be
    * above 0 before a battle can auto-play. stats[3] caps add-on 0, stats[7] is shown in the
    * no-space message, and stats[0] with stats[13] give attackRange.
    */
   private static short[] stats = new short[18];
   private byte selected;
   private boolean autoPlay;
   /**
    * Encounter set up at departure: 0 none, 1 bonus-3 event, 2 bonus-4 event, 3 bonus-5 event, 4
    * or 5 random encounters.
    */
   private static int battleResult;
   private static int attackCount2;
   private static int eventSubstep;
   private byte facing;
   private byte animIndex;
   private byte animTick;
   private byte animLoop;
   private static int itemTotal;
   private final byte marginLeft;
   private final byte marginTop;
   private short[][] effects;
   private final byte lineHeight;
   private final byte columnWidth;
   private byte cellHeight2;
   private byte enemiesLeft;
   private final short panelWidth;
   private final byte rowHeight;
   private final byte iconSize;
   private final byte padding;
   private boolean done;
   private byte cursorIndex;
   private short[][] unitStats;
   /**
    * Task counter. Finishing a task below 19 loads the next one. At 19 it goes to 20 and the
    * ending screen starts.
    */
   public static byte level;
   private static byte fame;
   private static byte cmdB;
   private static byte cmdC;
   private static byte cmdA;
   private static String[] labels;
   /**
    * Kind of the active side event: 1 buy goods, 2 deposit money, 3 and 4 voyage events, 5 a
    * battle on every departure, 0 a port screen event chosen by eventParam.
    */
   private static byte bonusKind;
   /**
    * Port id of the event, where 10 means any port.
    */
   private static byte eventLevel;
   private static byte eventParam;
   private static byte eventItem;
   private static byte bonusCurrent;
   private static int bonusBase;
   private static int bonusCurrent2;
   private static int bonusBase2;
   private static byte bonusEventLevel;
   private static byte altFlag;
   private static String[] menuItems;
   private static String[] helpLines;
   private static byte codeE;
   private static String[] itemNames;
   private static byte[] enemies = new byte[17];
   /**
    * Console row that pending applies to.
    */
   private static byte pendingRow;
   /**
    * Pending console entry. The value 50 means none, and 17 makes the next departure show a
    * message first.
    */
   private static byte pending;
   /**
    * Number of digits in the value being edited, or 0 when that value is 0. For example, 125 gives
    * 3.
    */
   private static byte digitCount = 0;
   byte stepIndex;
   static String emptyText = "";
   public static byte stateFlag = 0;
   boolean musicPaused;

   /**
    * Called once per frame. Input is handled first and drawing after, so a change made by a key is
    * drawn in the same frame.
    */
   private void drawGame() {
      try {
         // Keeps blinkTick in 0..1001 so the remainders used to pick text variants stay small.
         if (blinkTick>1000) blinkTick=0; else blinkTick++;
         // The key flags are copied once here, so the handling below sees the state they had at
         // the start of the frame.
         boolean isEnterKey = canvas.keys[8];
         boolean isBackKey  = canvas.keys[13];
         boolean isResetKey = canvas.keys[14];
         boolean isUpKey    = canvas.keys[2];
         boolean isDownKey  = canvas.keys[5];

         /** Keys 4 and 6 also move the cursor on the port and fleet screens */
         if (dir==12 || dir==13) {
            // On the port and voyage screens, the last keypad code can also count as up or down.
            isUpKey=canvas.keys[2]    || Controller.lastKey==52;
            isDownKey=canvas.keys[5]  || Controller.lastKey==54;
         }

         // The reset key moves the highlight to the first option and sets pendingRedraw. This
         // happens even when a message window is open.
         if (isResetKey) {
            inputAction = 0;
            pendingRedraw = 1;
            if (!musicPaused) pauseMusic();
            clearKeys();
         }

         // While a message window is open, no key is handled below. The screen and the window are
         // still drawn every frame.
         if (!autoBattle) {
            if (isBackKey) {
               // From the port screen, Back opens the console at its first page.
               if (dir == 12) {
                  consolePage = 0;
                  dir = 6;
                  prepareMenu();
               }
               else if (dir == 6) {

                  // Back inside console edit mode does not leave the console. It loads the text
                  // 106+entry for the current row, or the pending entry when that row has one that
                  // is not 50, and sets confirming so the next Enter dismisses it.
                  if (editMode) {
                     confirming = true;
                     int menuItemIdx = 106+enemies[cursorRow];
                     if (pending!=50 && cursorRow==pendingRow) menuItemIdx = 106+pending;
                     messageLines = loadText(menuItemIdx);
                  } else {
                     // Back outside edit mode returns to the port screen.
                     dir = 12;
                  }

               }
               else if (dir==1) {

                  // Back on the trade screen fills in a maximum quantity. First, the entries are
                  // clamped to the free space. Example: capacity 100, load 60, entries [30,20]: 30
                  // fits, so the second becomes 40-30=10 and later entries become 0.
                  if (cargoLoad<=cargoCapacity) {
                     // Limit the amounts to the free cargo space
                     int flag = 0;
                     for (int i=0;i<itemCount;i++) {
                        if (flag+depositAmounts[i]<=cargoCapacity-cargoLoad) {
                           flag+=depositAmounts[i];
                        } else {
                           depositAmounts[i]=(short)(cargoCapacity-cargoLoad-flag);
                           for (int k=i+1;k<itemCount;k++) {
                              depositAmounts[k]=0;
                           }
                           break;
                        }
                     }
                     // Fill the selected item up to what cash and space allow
                     flag = 0;
                     int load2 = cargoLoad;
                     for (int i=0;i<=itemCursor;i++) {
                        if (i==itemCursor) {
                           if (cargoCapacity-load2>(cash-flag)/itemUnitCost[i]) {
                              depositAmounts[i]=(short)((cash-flag)/itemUnitCost[i]);
                           } else {
                              depositAmounts[i]=(short)(cargoCapacity-load2);
                           }
                           // Entries after the cursor are cleared, so the maximum counts only the
                           // items up to the selected one.
                           for (int k=i+1;k<itemCount;k++) {
                              depositAmounts[k]=0;
                           }
                           break;
                        } else if (flag+depositAmounts[i]*itemUnitCost[i]<=cash) {
                           flag+=depositAmounts[i]*itemUnitCost[i];
                           load2+=depositAmounts[i];
                        } else {
                           depositAmounts[i]=(short)((cash-flag)/itemUnitCost[i]);
                           for (int k=i+1;k<itemCount;k++) {
                              depositAmounts[k]=0;
                           }
                           break;
                        }
                     }

                     // Digit count of the new value, for example 10 gives 2.
                     if (depositAmounts[itemCursor]!=0) digitCount = (byte)(""+depositAmounts[itemCursor]).length();
                     else digitCount=0;
                  } else {
                     // When the cargo is already over capacity, nothing can be bought, so all
                     // entries are cleared.
                     for (int i=0;i<itemCount;i++)
                     depositAmounts[i]=0;
                     digitCount = 0;
                  }

               }
               clearKeys();

            } else if (Controller.lastKey==42) {
               if (dir == 12) {
                  // An overloaded fleet cannot sail. Message 104 is shown and the port screen
                  // stays.
                  if (cargoLoad>cargoCapacity) {
                     autoBattle=true;
                     messageLines = loadText(104);
                  } else {
                     gameState=0;
                     // Pending entry 17 shows one of two texts, by blinkTick parity, wrapped to
                     // the window. It is set to 50 so the message appears only once.
                     if (pending==17) {
                        autoBattle=true;
                        messageLines=loadText(98+blinkTick%2);
                        messageLines=expandAndWrap(messageLines[0]);
                        pending=50;
                     }
                     // The voyage always starts from the current port. toPort keeps its value
                     // until the player picks a destination.
                     fromPort = currentPort;
                     dir = 13;
                  }
               } else if (dir == 13 && !dirty && gameState!=3) {
                  dir = 12;
                  toPort = currentPort;
                  cursorSlot = findSelectedIndex();
               } else if (dir==1 || dir==2 || dir==3
                 || dir==4 || dir==5) {
                  dir=12;
               } else if (dir == 6) {
                  // In edit mode the key does nothing, so the console cannot be left while
                  // editing.
                  if (!editMode) {
                     if (cargoLoad>cargoCapacity) {
                        autoBattle=true;
                        messageLines = loadText(104);
                     } else {
                        if (pending==17) {
                           autoBattle=true;
                           messageLines=loadText(98+blinkTick%2);
                           messageLines=expandAndWrap(messageLines[0]);
                           pending=50;
                        }
                        fromPort = currentPort;
                        dir = 13;
                     }
                  }
               } else if (dir == 9 && autoPlay && stats[10]==0) {
                  stats[10]=3;
                  stats[14]=0;
               }
               // Clears the code so this press is handled only once.
               Controller.lastKey=0;
            } else if (isEnterKey) {
               pageIndex = 0;

               switch (dir) {
                  /** Income */
                  case 0:
                     // Income screen: phase 0 or 3 leaves, phase 1 takes the first option to phase
                     // 2, phases 2 and 5 complete a step, 4 goes to 5, 6 goes to 7, and 7 finishes
                     // the task.
                     if (phase == 3 || phase==0) {
                        dir = 12;
                     } else if (phase == 1) {
                        if (inputAction == 0) {
                           phase = 2;
                        } else {
                           dir = 12;
                        }
                     } else if (phase == 2 || phase==5) {
                        phase = 3;
                        dir = 12;
                        // Phase 3 marks this step as done, so a later visit to the screen leaves
                        // at once.
                        loadSubTask();
                     } else if (phase == 4) {
                        phase = 5;
                     } else if (phase == 6) {
                        phase = 7;
                     } else if (phase == 7) {
                        phase = 1;
                        dir = 12;
                        // Example: finishing at level 19 makes it 20, stops the game loop flag,
                        // clears the task state and opens the ending with text 143+difficulty.
                        if (level<19) {
                           loadTask(true);
                        } else {
                           level++;
                           running = false;
                           resetTaskVariables();
                           resetSubTaskVariables();
                           dir = 15;
                           messageLines = loadText(143+difficulty);
                           labels = loadText(105);
                        }
                     }
                     break;

                  /** Item buy/sell */
                  case 1:
                     switch (cameraMode) {
                        // A purchase is all or nothing: the entries are applied only when both the
                        // total cost and the total quantity fit.
                        case 1: // Buy
                        int sum = 0;
                        int cash2 = 0;
                        for (int i=0;i<itemCount;i++) {
                           sum+=depositAmounts[i];
                           cash2+=depositAmounts[i]*itemUnitCost[i];
                        }
                        if (cash>=cash2 && sum<=cargoCapacity-cargoLoad) {
                           for (int i=0;i<itemCount;i++) {
                              // For the buy event, units of eventItem bought at the event port add
                              // to bonusBase. With eventLevel 10, bonusBase counts the owned units
                              // plus the new ones. Example: bonusCurrent 50, bonusBase 30, buying
                              // 25 gives 55, so 50 units leave the cargo and the holdings, the
                              // next sub-task loads, and the progress restarts at 0.
                              if (bonusKind==1 && (currentPort==eventLevel || eventLevel==10)) {
                                 if (i==eventItem && currentPort==eventLevel) {
                                    bonusBase+=depositAmounts[i];
                                 } else if (i==eventItem && eventLevel==10) {
                                    bonusBase=itemBought[i]+depositAmounts[i];
                                 }
                                 if (bonusBase>=bonusCurrent) {
                                    cargoLoad-=bonusCurrent;
                                    itemBought[i]-=bonusCurrent;
                                    loadSubTask();
                                    bonusBase=0;
                                 }
                              }
                              // This runs after the event check, so the purchased units are added
                              // even when the event has just taken its share.
                              cash-=depositAmounts[i]*itemUnitCost[i];
                              cargoLoad+=depositAmounts[i];
                              itemBought[i]+=depositAmounts[i];

                              // The log line uses the singular or plural fragment by quantity,
                              // then the item name and the formatted total price.
                              if (depositAmounts[i]>0) addMessage(textRows[43][0]+" "+depositAmounts[i] + " "+(depositAmounts[i]>1?textRows[45][0]:textRows[44][0])
                                    + " " + textTable[14][i][0] + " "+textRows[46][0] + " "+formatNumber(depositAmounts[i]*itemUnitCost[i])+" "+textRows[47][0]);

                              // Average price paid for the owned goods
                              if (itemBought[i]>0) {
                                 // The new price is averaged with the previous average, whatever
                                 // the quantities. Example: paid 40, then 60, gives 50.
                                 if (hitBox[i]==0) hitBox[i]=itemUnitCost[i];
                                 else hitBox[i]=(short)((hitBox[i]+itemUnitCost[i])/2);
                              }
                              depositAmounts[i]=0;
                           }
                        } else if (sum>cargoCapacity-cargoLoad) {
                           autoBattle=true;
                           messageLines = loadText(93);
                           messageLines = expandAndWrapArg(messageLines[0],stats[7]);

                           // Already over capacity: all entries are cleared. If none had been
                           // entered, the message window is closed again.
                           if (cargoLoad>cargoCapacity) {
                              int lamount=0;
                              for (int i=0;i<itemCount;i++)  {
                                 lamount+=depositAmounts[i];
                                 depositAmounts[i]=0;
                              }
                              if (lamount==0) autoBattle=false;
                              digitCount = 0;
                              break;
                           }
                           // Trims by space, in item order. Then the pass below trims by cash.
                           // Example: cash 500, two items at 100, entries [3,4]: the second
                           // becomes 2.
                           sum=0;
                           for (int i=0;i<itemCount;i++)  {
                              if (sum+depositAmounts[i]<=cargoCapacity-cargoLoad) sum+=depositAmounts[i];
                              else {
                                 depositAmounts[i]=(short)(cargoCapacity-cargoLoad-sum);
                                 for (int k=i+1;k<itemCount;k++) depositAmounts[k]=0;
                                 break;
                              }
                           }

                           int flag = 0;
                           for (int i=0;i<itemCount;i++) {
                              if (flag+depositAmounts[i]*itemUnitCost[i]>cash) {
                                 depositAmounts[i]=(short)((cash-flag)/itemUnitCost[i]);
                                 for (int k=i+1;k<itemCount;k++) depositAmounts[k]=0;
                                 break;
                              } else {
                                 flag+=depositAmounts[i]*itemUnitCost[i];
                              }
                           }

                        } else if (cash<cash2) {
                           autoBattle=true;
                           messageLines = loadText(86);

                           int flag =0;
                           for (int i=0;i<itemCount;i++) {
                              if (flag+depositAmounts[i]*itemUnitCost[i]>cash) {
                                 depositAmounts[i]=(short)((cash-flag)/itemUnitCost[i]);
                                 for (int k=i+1;k<itemCount;k++) depositAmounts[k]=0;
                                 break;
                              } else {
                                 flag+=depositAmounts[i]*itemUnitCost[i];
                              }
                           }
                        }
                        break;
                        case 2: // Sell
                        // Selling needs every entry to be at most the units owned. With no items
                        // the check passes.
                        boolean qq2 = true;
                        for (int i=0;i<itemCount;i++)  {
                           qq2=(itemBought[i]>=depositAmounts[i]) ? true : false;
                           if (!qq2) break;
                        }

                        if (qq2) {
                           for (int i=0;i<itemCount;i++) {
                              cash+=depositAmounts[i]*itemUnitCost[i];
                              cargoLoad -=depositAmounts[i];
                              itemBought[i]-=depositAmounts[i];

                              if (depositAmounts[i]>0) addMessage(textRows[49][0]+" "+depositAmounts[i] + " "+(depositAmounts[i]>1?textRows[45][0]:textRows[44][0])
                                    + " " + textTable[14][i][0] + " "+textRows[46][0] + " "+formatNumber(depositAmounts[i]*itemUnitCost[i])+" "+textRows[47][0]);

                              // The average price is forgotten once the item is sold out.
                              if (itemBought[i]==0) hitBox[i]=0;

                              // Selling the event item lowers the buy-event progress, but never
                              // below 0.
                              if (i==eventItem && bonusBase>0) {
                                 if (bonusBase<=depositAmounts[i]) bonusBase = 0;
                                 else bonusBase-=depositAmounts[i];
                              }
                              depositAmounts[i]=0;
                           }
                        } else {
                           autoBattle=true;
                           messageLines = loadText(96);
                        }
                        break;
                        // Sells every owned unit at the current price, whatever was entered, and
                        // resets all entries and averages.
                        case 3: // Sell all

                        for (int i=0;i<itemCount;i++) {
                           cash+=itemBought[i]*itemUnitCost[i];
                           cargoLoad -=itemBought[i];

                           if (itemBought[i]>0) addMessage(textRows[49][0]+" "+itemBought[i] + " "+(itemBought[i]>1?textRows[45][0]:textRows[44][0])
                                    + " " + textTable[14][i][0] + " "+textRows[46][0] + " "+formatNumber(itemBought[i]*itemUnitCost[i])+" "+textRows[47][0]);

                           if (i==eventItem && bonusBase>0) {
                              if (bonusBase<=itemBought[i]) bonusBase = 0;
                              else bonusBase-=itemBought[i];
                           }
                           itemBought[i]=0;
                           hitBox[i]=0;
                           depositAmounts[i]=0;
                        }
                        break;
                        case 4: // Leave
                        dir = 12;
                        break;
                     }
                     break;

                  /** Borrowing and repaying */
                  case 2:
                     // Intro menu: option 0 opens amount entry and option 1 leaves.
                     if (bankMode==0) {
                        if (inputAction==0) {
                           bankSelection = 0;
                           bankMode = 2;
                        } else if (inputAction==1) {
                           dir = 12;
                        }

                     } else if (bankMode==2) {

                        // Rows 0 and 1 are the amount fields, where Enter does nothing. Row 2
                        // confirms and row 3 returns to the intro.
                        switch (bankSelection) {
                           case 0:
                           case 1:
                              break;
                           case 2:
                              // A repayment above the debt is cut to the debt. Example: debt 300,
                              // repay 500, cash 1000 gives cash 700 and debt 0. With no debt,
                              // message 87 is shown and nothing is paid.
                              if (repayAmount>0 && cash>=repayAmount) {
                                 if (loanDebt>=repayAmount) {
                                    cash-=repayAmount;
                                    loanDebt-=repayAmount;
                                 } else if (loanDebt==0) {
                                    autoBattle=true;
                                    messageLines = loadText(87);
                                 } else {
                                    cash-=loanDebt;
                                    loanDebt=0;
                                 }
                                 repayAmount=0;
                              } else if (repayAmount>0 && cash<repayAmount) {
                                 autoBattle= true;
                                 messageLines = loadText(86);
                              } else if (borrowAmount>0 && 2*cash>=borrowAmount && loanDebt==0) {
                                 if (borrowAmount>5000000) {
                                    autoBattle=true;
                                    messageLines = loadText(90);
                                 } else {
                                    cash +=borrowAmount;
                                    loanDebt +=borrowAmount;
                                    borrowAmount=0;
                                 }
                              }
                              else if (borrowAmount>0 && 2*cash<borrowAmount && loanDebt==0) {
                                 autoBattle=true;
                                 messageLines = loadText(89);
                              }
                              else if (borrowAmount>0 && loanDebt!=0) {
                                 autoBattle=true;
                                 messageLines = loadText(88);
                              }
                              break;
                           case 3:
                              inputAction=0;
                              bankMode=0;
                              // Back on the intro, one of seven greeting texts is shown.
                              messageLines = loadText(37+(blinkTick%7));
                        }
                     } else if (bankMode==1) {
                        // Event intro: option 0 finishes the event, 1 opens amount entry and 2
                        // leaves.
                        if (inputAction==0) {
                           bankMode=3;
                        } else if (inputAction==1) {
                           bankMode=2;
                        } else if (inputAction==2) {
                           dir = 12;
                        }
                     } else if (bankMode==3) {
                        dir = 12;
                        loadSubTask();
                     }
                     break;

                  /** Deposits and withdrawals */
                  case 3:
                     if (loanMode==0) {
                        // On difficulty 2 the intro's Enter always leaves, so no deposit entry is
                        // possible from the plain intro.
                        if (difficulty==2) {
                           dir = 12;
                        } else if (inputAction==0) {
                           loanSelection = 0;
                           loanMode = 2;
                        } else if (inputAction==1) {
                           dir = 12;
                        }
                     } else if (loanMode==2) {
                        switch (loanSelection) {
                           case 0:
                           case 1:
                              break;
                           case 2:
                              if (depositAmount>0 && cash>=depositAmount) {
                                 cash -= depositAmount;
                                 bankBalance += depositAmount;
                                 // The deposit event counts money deposited at its port.
                                 if (bonusKind==2 && currentPort==eventLevel) {
                                    bonusBase2+=depositAmount;
                                 }
                                 depositAmount = 0;
                              }
                              else if (depositAmount>0 && cash<depositAmount) {
                                 autoBattle  = true;
                                 messageLines = loadText(86);
                              }
                              else if (withdrawAmount>0 && bankBalance>=withdrawAmount) {
                                 cash += withdrawAmount;
                                 bankBalance -= withdrawAmount;
                                 withdrawAmount = 0;
                              }
                              else if (withdrawAmount>0 && bankBalance<withdrawAmount) {
                                 autoBattle  = true;
                                 messageLines = loadText(91);
                              }
                              // Checked after every confirm, so the event finishes as soon as its
                              // deposit target is reached.
                              if (bonusKind==2 && currentPort==eventLevel && bonusBase2>=bonusCurrent2) {
                                 loadSubTask();
                                 bonusBase2=0;
                              }
                              break;
                           case 3:
                              // Returns to the event intro while the event for this screen is
                              // still open, otherwise to the plain intro.
                              if (currentPort==eventLevel && eventParam==3 && bonusKind==0) loanMode = 1;
                              else loanMode = 0;
                        }
                     } else if (loanMode==1) {
                        // On difficulty 2 the event intro has only two options: finish or leave.
                        if (difficulty==2) {
                           if (inputAction==0) {
                              loanMode = 3;
                           } else if (inputAction==1) {
                              dir = 12;
                           }
                           break;
                        }
                        if (inputAction==0) {
                           loanMode = 3;
                        } else if (inputAction==1) {
                           loanSelection = 0;
                           loanMode = 2;
                        } else if (inputAction==2) {
                           dir = 12;
                        }
                     } else if (loanMode==3) {
                        loanMode = 0;
                        // Finishing an event loads the next task when fame equals cmdA, otherwise
                        // the next sub-task. Upgrade and shipyard do the same.
                        if (fame==cmdA) loadTask(true);
                        else loadSubTask();
                     }
                     break;

                  /** Upgrade */
                  case 4:
                     if (mode4State==0) {
                        if (inputAction==0) {
                           mode4State = 2;
                           // Shows one of nine texts on entering the main menu.
                           messageLines = loadText(55+(blinkTick%9));
                        } else if (inputAction==1) {
                           dir = 12;
                        }
                     } else if (mode4State==2) {
                        if (inputAction==0) {
                           messageLines = loadText(71+(blinkTick%7));
                        } else if (inputAction==1) {
                           messageLines = loadText(64+(blinkTick%7));
                           // Option 1 costs 10 on difficulty 1 and 20 otherwise. Without that much
                           // cash, message 86 is shown and nothing is charged.
                           if (difficulty==1 && cash<10 ||
                              (difficulty==0 || difficulty==2) && cash<20) {
                              autoBattle = true;
                              messageLines = loadText(86);
                           }
                           else if (difficulty==1) cash -= 10;
                           else cash -= 20;
                        } else if (inputAction==2) {
                           inputAction = 0;
                           mode4State = 0;
                           messageLines = loadText(54);
                        }
                     } else if (mode4State==1) {
                        if (inputAction==0) {
                           mode4State = 3;
                        } else if (inputAction==1) {
                           mode4State = 2;
                           messageLines = loadText(55+(blinkTick%9));
                        } else if (inputAction==2) {
                           dir = 12;
                        }
                     } else if (mode4State==3) {
                        dir = 12;
                        if (fame==cmdA) loadTask(true);
                        else loadSubTask();
                     }
                     break;

                  /** Shipyard */
                  case 5:

                     if (frameCount==0) {
                        if (inputAction==0) {
                           frameCount = 2;
                        } else if (inputAction==1) {
                           dir = 12;
                        }
                     } else if (frameCount==2) {
                        if (inputAction==0) {
                           // stats[1] equal to stats[15] means no damage, because a repair sets
                           // them equal, so message 97 is shown instead.
                           if (stats[1]==stats[15]) {
                              autoBattle = true;
                              messageLines = loadText(97);
                           } else if (computeRate()>cash) {
                              autoBattle = true;
                              messageLines = loadText(86);
                           } else {
                              // Opens the repair prompt with option 1 highlighted, so a plain
                              // Enter does not pay.
                              inputAction   = 1;
                              frameCount  = 4;
                              messageLines = loadText(84);
                           }
                        } else if (inputAction==1) {
                           inputAction = 0;
                           frameCount = 5;
                        } else if (inputAction==2) {
                           inputAction = 0;
                           frameCount   = 0;
                           messageLines = loadText(78+blinkTick%5);
                        }
                     } else if (frameCount==1) {
                        if (inputAction==0) {
                           frameCount = 3;
                        } else if (inputAction==1) {
                           inputAction = 0;
                           frameCount = 2;
                        } else if (inputAction==2) {
                           dir = 12;
                        }
                     } else if (frameCount==3) {
                        dir = 12;
                        if (fame==cmdA) loadTask(true);
                        else loadSubTask();
                     }

                     /** Repair confirmation */
                     else if (frameCount==4) {
                        if (inputAction==0) {
                           // The cash must be strictly greater than the repair cost. A repair
                           // costing exactly the cash on hand gets message 86.
                           if (computeRate()<cash) {
                              cash-=computeRate();
                              if (computeRate()>0) addMessage(textRows[50][0]+" "+formatNumber(computeRate())+" "+textRows[47][0]);
                              stats[1]=stats[15];
                              stats[13]=0;
                              attackRange = (byte)(stats[0]+stats[13]);
                           } else {
                              autoBattle = true;
                              messageLines = loadText(86);
                           }
                        }

                        // After either answer the main shipyard menu returns, with the first
                        // option highlighted.
                        inputAction = 0;
                        frameCount = 2;
                     } else if (frameCount==5) {

                        if (inputAction==0) {
                           pageIndex = 0;
                           frameCount = 6;
                        } else if (inputAction==1) {
                           // The add-on editor starts with zero counts and a fresh copy of the
                           // current add-on stats.
                           addCursor = 0;
                           addState=0;
                           frameCount = 8;
                           addBase[0] = stats[2];
                           addBase[1] = stats[6];
                           addBase[2] = stats[5];
                           addBase[3] = stats[4];
                           for (int i = 0; i<4; i++) addCounts[i]=0;
                           digitCount = 0;
                        } else if (inputAction==2) {
                           inputAction = 0;
                           frameCount = 2;
                        }
                     } else if (frameCount==6) {

                        if (inputAction==0) {
                           // Needs cash of at least repairCost, then asks for confirmation with
                           // option 1 preselected.
                           if (cash>=repairCost) {
                              inputAction = 1;
                              frameCount   = 7;
                              messageLines = loadText(85);
                           } else {
                              autoBattle = true;
                              messageLines = loadText(86);
                           }
                        } else if (inputAction==1) {
                           inputAction = 0;
                           frameCount   = 5;
                        }
                     } else if (frameCount==7) {
                        if (inputAction==0) {
                           cash -= repairCost;
                           if (repairCost>0) addMessage(textRows[51][0]+" "+formatNumber(repairCost)+" "+textRows[47][0]);
                           // After paying, resumeTask receives fleetValue.
                           resumeTask(fleetValue);
                        }
                        inputAction = 0;
                        frameCount   = 6;
                     } else if (frameCount==8 && addState!=0) {
                        // Checks run in this order: cash, cargo space (each add-on 0 unit takes
                        // 5), the stats[3] cap on add-on 0, then a 999 cap on the other three.
                        // Example: 2 units of add-on 0 need 10 free space.
                        if (addState==1) {
                           int cash2 = 0;
                           for (int i = 0; i<4; i++) cash2+=addCounts[i]*addCosts[i];
                           if (cash<cash2) {
                              autoBattle = true;
                              messageLines = loadText(86);
                           } else if (addCounts[0]>0 && addCounts[0]*5>cargoCapacity-cargoLoad) {
                              autoBattle = true;
                              messageLines = loadText(93);
                              messageLines = expandAndWrapArg(messageLines[0],stats[7]);
                           } else if (stats[3]<addBase[0]+addCounts[0]) {
                              autoBattle = true;
                              messageLines = loadText(94);
                              messageLines = expandAndWrapArg(messageLines[0],stats[3]);
                           } else if (999>=addBase[1]+addCounts[1] &&
                              999>=addBase[2]+addCounts[2] &&
                              999>=addBase[3]+addCounts[3]) {

                              for (int i = 0; i<4; i++) {
                                 cash-=addCounts[i]*addCosts[i];
                                 if (addCounts[i]>0) addMessage(textRows[43][0]+" "+(addCounts[i])+" "+textTable[20][i][0]+  " "+textRows[46][0] + " "+formatNumber(addCounts[i]*addCosts[i])+" "+textRows[47][0]);
                                 if (i==0) cargoLoad+=addCounts[0]*5;

                                 addBase[i]+=addCounts[i];
                                 addCounts[i] = 0;
                              }
                           } else {
                              autoBattle = true;
                              messageLines = loadText(95);
                           }

                           // Written back every time. If the purchase was refused, addBase is
                           // unchanged, so the stats stay the same.
                           stats[2] = addBase[0];
                           stats[6] = addBase[1];
                           stats[5] = addBase[2];
                           stats[4] = addBase[3];
                        } else if (addState==2) {
                           inputAction = 0;
                           frameCount   = 5;
                        }
                     }
                     break;

                  /** I/O Console */
                  case 6:
                     // Enter first dismisses an open confirmation. Otherwise it toggles edit mode
                     // and puts both cursors back at the top.
                     if (confirming) {
                        confirming=false;
                     } else {
                        itemCursor = 0;
                        cursorRow  = 0;
                        editMode = !editMode;
                     }
                     break;

                  /** Help pages */
                  case 7:
                     // Help has pages 0..4 showing texts 18..22. The first page offers next and
                     // leave, the middle pages previous, next and leave, and the last page
                     // previous and leave. Leaving goes to screen 9.
                     if (itemTotal==0) {
                        if (inputAction==0) {
                           itemTotal++;
                           inputAction=1;
                           messageLines=loadText(18+itemTotal);
                        } else if (inputAction==1) dir = 9;
                     } else if (itemTotal==1 || itemTotal==2 || itemTotal==3) {
                        if (inputAction==0) {
                           itemTotal--;
                           messageLines=loadText(18+itemTotal);
                        } else if (inputAction==1) {
                           itemTotal++;
                           messageLines=loadText(18+itemTotal);
                        } else if (inputAction==2) dir = 9;
                     } else if (itemTotal==4) {
                        if (inputAction==0) {
                           itemTotal--;
                           messageLines=loadText(18+itemTotal);
                        } else dir = 9;
                     }
                     break;

                  /** Restart or cancel */
                  case 8:
                     if (inputAction==0) {
                        restartLevel();
                     }
                     else if (inputAction==1) {
                        pendingRedraw=0;
                        inputAction=0;
                     }
                     break;

                  /** Battle */
                  case 9:
                     // Bonus-3 event: attackCount2 0 starts mode 0, 1 lets the battle auto-play
                     // while the ship is alive and enemies remain, and 2 ends it. On the end, a
                     // bonus-4 event for the destination starts at once.
                     if (battleResult==1) {
                        if (attackCount2==0) {
                           attackCount2 = 1;
                           setMode((byte) 0);
                        } else if (attackCount2==2) {
                           battleResult = 0;
                           dir= 13;
                           loadSubTask();

                           if (bonusKind==4 && (toPort==eventLevel || eventLevel==10)) {
                              battleResult=2;
                              if (codeE==1) {
                                 eventSubstep = 0;
                              } else {
                                 eventSubstep = 1;
                                 setMode((byte)1);
                              }
                           }
                        } else if (attackCount2==1) {
                           if (stats[1]>0 && enemiesLeft>0) autoPlay = true;
                        }

                     } else if (battleResult==2) {

                        // Bonus-4 event: substep 0 starts mode 1. Substep 2 is arrival: the fleet
                        // moves to toPort, and the port code, view and prices are refreshed.
                        if (eventSubstep==0) {
                           eventSubstep = 1;
                           setMode((byte)1);

                        } else if (eventSubstep==2) {
                           advanceFrame();
                           currentPort=toPort;
                           fromPort=toPort;
                           dir= 12;
                           cursorSlot = findSelectedIndex();
                           renderer.applyPortCode(portCodes[currentPort],1);
                           centerPlayer();
                           randomizePrices();
                           // Both counters grow on each arrival. At departure they are compared
                           // with facing and animIndex to allow random encounters.
                           animTick++;
                           animLoop++;
                           loadSubTask();
                        } else if (eventSubstep == 1) {
                           if (stats[1]>0 && enemiesLeft>0) autoPlay = true;
                        }
                     } else if ((battleResult==3 || battleResult==4) && stats[1]>0 && enemiesLeft>0) {
                        autoPlay = true;
                     }
                     break;

                  /** Enter the selected port menu */
                  case 12: {
                     // The selected port slot holds the number of the screen it opens. Each case
                     // below sets up that screen's state before prepareMenu runs.
                     dir = (byte) enemySpawns[currentPort][cursorSlot][0];
                     inputAction = 0;
                     switch (dir) {
                        case 0:
                           if (chosenIndex==1) {
                              phase    = 0;
                              messageLines = loadText(35+blinkTick%2);
                              break;
                           }
                           messageLines = loadText(23+(blinkTick%6));

                           // An event whose eventParam matches this screen number turns the screen
                           // into its event variant. The bank, deposit, upgrade and shipyard cases
                           // follow the same rule.
                           if (currentPort==eventLevel && eventParam==0 && bonusKind==0) {
                              if (fame==cmdA) phase = 6;
                              else phase = 4;
                           } else if (currentPort==cmdB && cmdC==0) {
                              byte mtype = tileIndex[difficulty][level];
                              if (cmdA==0) phase = 1;
                              else if (fame==cmdA && mtype!=2 && mtype!=7 && mtype!=8 && mtype!=10 && mtype!=25) phase = 6;
                              else phase = 3;
                           } else {
                              phase     = 0;
                              messageLines = loadText(29+blinkTick%6);
                           }
                           break;

                        case 1:
                           itemCursor = 0;
                           cameraMode    = 0;
                           // Entries from an earlier visit are cleared, and averages are dropped
                           // for items no longer owned.
                           for (int i=0;i<itemCount;i++) {
                              depositAmounts[i]=0;
                              if (itemBought[i]==0) hitBox[i]=0;
                           }
                           digitCount = 0;
                           break;

                        case 2:
                           if (currentPort==eventLevel && eventParam==2 && bonusKind==0) {
                              bankMode = 1;
                           } else {
                              bankMode = 0;
                           }
                           messageLines = loadText(37 + (blinkTick%7));
                           repayAmount = 0;
                           borrowAmount = 0;
                           digitCount    = 0;
                           break;

                        case 3:
                           if (currentPort==eventLevel && eventParam==3 && bonusKind==0) loanMode = 1;
                           else loanMode = 0;
                           if (difficulty==2) {
                              messageLines = loadText(51+blinkTick%3);
                           } else {
                              messageLines = loadText(44+(blinkTick%7));
                           }
                           depositAmount = 0;
                           withdrawAmount = 0;
                           digitCount = 0;
                           break;

                        case 4:
                           if (currentPort==eventLevel && eventParam==4 && bonusKind==0) mode4State = 1;
                           else mode4State = 0;
                           messageLines = loadText(54);
                           break;

                        case 5:
                           if (currentPort==eventLevel && eventParam==5 && bonusKind==0)  frameCount = 1;
                           else frameCount = 0;
                           messageLines = loadText(78+blinkTick%5);
                           break;

                        default:
                           break;
                     }
                     prepareMenu();
                  } break;

                  /** Start the voyage to the chosen port */
                  case 13:
                     // Keeps only the low 8 bits of frameIndex.
                     frameIndex&=0xFF;

                     // Departs only when not already under way and when a different port is
                     // chosen. The game is saved first when gameState is 0.
                     if (!dirty && fromPort!=toPort) {
                        if (gameState==0) saveGame();

                        initialized      = false;
                        dirty  = true;

                        // The route table gives waypoint pairs between two ports. With none, one
                        // segment joins the two ports directly.
                        cache = dropTable[fromPort][toPort];
                        if (cache.length==0) {
                           pathLength = 1;
                           curveX  = new int[pathLength][];
                           curveY  = new int[pathLength][];
                           buildCurve(0,atkTable[fromPort],defTable[fromPort],atkTable[toPort],defTable[toPort]);
                           gridOffset  = 0;
                        } else {
                           // Example: 4 values are 2 waypoints, which gives 3 segments. Only the
                           // first segment is built now, from the port to the first waypoint.
                           pathLength = (byte)((cache.length/2)+1);
                           curveX  = new int[pathLength][];
                           curveY  = new int[pathLength][];
                           buildCurve(0,atkTable[fromPort],defTable[fromPort],cache[0],cache[1]);
                           // Picks a segment in 1..pathLength-1. Example: with 3 segments the
                           // remainder is 0 or 1, and 0 becomes 2.
                           gridOffset  = Math.abs(random.nextInt())%(pathLength-1);
                           if (gridOffset==0) gridOffset=pathLength-1;
                        }
                        done       = false;
                        cursorIndex = 0;
                        busy = false;
                        stepCount   = 0;
                        fadeDir = 0;
                        battleResult = 0;

                        // checkA matches a trip from bonusEventLevel to eventLevel, checkB the
                        // trip back. Either port may be 10, which matches any port.
                        boolean checkA = (toPort==eventLevel || eventLevel==10) &&
                           (fromPort==bonusEventLevel || bonusEventLevel==10);
                        boolean checkB = (toPort==bonusEventLevel || bonusEventLevel==10) &&
                           (fromPort==eventLevel || eventLevel==10);

                        // Only one encounter is chosen, in this priority: bonus-3, bonus-4,
                        // bonus-5, then the two random kinds. Each random kind needs its counter
                        // above its limit and an even random number. When it fires, its counter
                        // resets.
                        if (bonusKind==3 && (checkA || checkB)) {
                           battleResult = 1;
                           if (altFlag==1) {
                              attackCount2    = 0;
                           } else {
                              attackCount2    = 1;
                              setMode((byte)0);
                           }

                        } else if (bonusKind==4 && (toPort==eventLevel || eventLevel==10)) {
                           battleResult=2;
                           if (codeE==1) {
                              eventSubstep = 0;
                           } else {
                              eventSubstep = 1;
                              setMode((byte)1);
                           }

                        } else if (bonusKind==5) {
                           battleResult=3;
                           setMode((byte)0);
                        } else if ((animLoop>animIndex && random.nextInt()%2==0)) {
                           animLoop=0;
                           battleResult = 5;
                        } else if ((animTick > facing && random.nextInt()%2==0)) {
                           animTick=0;
                           battleResult = 4;
                           setMode((byte)0);
                        }

                     }
                     break;

                  /** Back to the screen shown before the message */
                  case 14:
                     // Goes back to the screen and the text saved before the message was shown.
                     dir = lastMenuState;
                     messageLines = savedMessageLines;
                     savedMessageLines = null;
                     break;

                  case 15:
                     // Leaving the ending clears running and shows the port screen.
                     running = false;
                     dir = 12;
                     clearKeys();
                     break;
               }
               clearKeys();
            } else if (isUpKey) {
               if (dir == 12) {
                  // Up increases the slot index and wraps from the last slot to 0. Example: with 3
                  // slots, 2 becomes 0.
                  cursorSlot=(byte)(cursorSlot<enemySpawns[currentPort].length-1?cursorSlot+1:0);
                  clearKeys();
               } else if (dir==1 && cameraMode==0 ) {
                  // Up moves to the previous item, wrapping to the last one, and reloads the digit
                  // count for that item's entry.
                  itemCursor = (byte)(itemCursor>0 ? itemCursor-1 : itemCount-1);

                  if (cameraMode==0 && depositAmounts[itemCursor]!=0) digitCount=(byte)(""+depositAmounts[itemCursor]).length();
                  else digitCount=0;

                  clearKeys();
               } else if (dir == 13 && !dirty) {
                  /** Next port that is open on this difficulty */
                  byte pending2=toPort;
                  // Steps through port ids until one is among the open ports of this difficulty.
                  // Example: with open ports 0, 4, 6 and 1, from 1 it skips 2 and 3 and stops at
                  // 4.
                  do {
                     pending2 = (byte)(pending2<10 ? pending2+1 : 0);
                     boolean exists = false;
                     for (int i = 0; i<portCount; i++)
                        if (pending2==portTable[difficulty][i]) {
                           exists = true;
                           break;
                        }
                     if (exists) break;
                  } while (true);
                  toPort = pending2;
                  clearKeys();

               } else if (dir==5) {
                  if (frameCount==8 && addState==0) {
                     // The add-on cursor wraps over the four add-ons.
                     addCursor = addCursor>0 ? addCursor-1 : 3;
                     if (addCounts[addCursor]!=0) digitCount=(byte)(""+addCounts[addCursor]).length();
                     else digitCount=0;
                     clearKeys();
                  } else if (frameCount==6 && pageIndex>0) {
                     pageIndex--;
                     clearKeys();
                  }
               /** Switch to upper battle option */
               } else if (dir == 9) {
                  // Battle selection skips rows whose effects[i][11] is not 0. From the last row
                  // it searches only upward. Otherwise it searches upward, then from the bottom
                  // back down to just below the current row. If no row qualifies, the selection
                  // stays.
                  if (selected==cellHeight2-1) {
                     for (int i = selected-1; i>-1; i--) {
                        if (effects[i][11]==0) {
                           selected = (byte) i;
                           break;
                        }
                     }
                  } else {
                     boolean qq = false;
                     for (int i = selected-1; i>-1; i--) {
                        if (effects[i][11]==0) {
                           selected = (byte) i;
                           qq = true;
                           break;
                        }
                     }

                     if (!qq)
                        for (int i = cellHeight2-1; i>selected; i--) {
                           if (effects[i][11]==0) {
                              selected = (byte) i;
                              break;
                           }
                        }
                  }
                  clearKeys();
               }
            } else if (isDownKey) {
               if (dir == 12 ) {
                  // Down decreases the slot index, wrapping from 0 to the last slot.
                  cursorSlot = (byte)(cursorSlot>0 ? cursorSlot-1 : enemySpawns[currentPort].length-1);
                  clearKeys();
               } else if (dir==1 && cameraMode==0) {
                  itemCursor = (byte)(itemCursor<itemCount-1 ? itemCursor+1 : 0);

                  if (cameraMode==0 && depositAmounts[itemCursor]!=0) digitCount=(byte)(""+depositAmounts[itemCursor]).length();
                  else digitCount=0;

                  clearKeys();
               } else if (dir == 13 && !dirty) {
                  /** Previous port that is open on this difficulty */
                  byte pending2 = toPort;
                  do {
                     // Searches backward for an open port, wrapping from 0 to 9.
                     pending2 = (byte)(pending2>0 ? pending2-1 : 9);
                     boolean exists = false;
                     for (int i = 0; i<portCount; i++)
                        if (pending2==portTable[difficulty][i]) {
                           exists = true;
                           break;
                        }
                     if (exists) break;
                  } while (true);
                  toPort = pending2;
                  clearKeys();

               } else if (dir==5) {
                  if (frameCount==8 && addState==0) {
                     addCursor = addCursor<3 ? addCursor+1 : 0;
                     if (addCounts[addCursor]!=0) digitCount=(byte)(""+addCounts[addCursor]).length();
                     else digitCount=0;
                     clearKeys();
                  } else if  (frameCount==6 && pageIndex<(textTable[24].length)/2) {
                     pageIndex++;
                     clearKeys();
                  }
               /** Switch to lower battle option */
               } else if (dir == 9) {
                  selectNextSlot();
                  clearKeys();
               }
            }

         }
         // Drawing runs every frame, even while a message window blocks input. Screens 7, 8, 9, 13
         // and 15 pause the music first if it is still playing.
         switch (dir) {
            case 0:
               drawBackground();
               drawIncomeMenu();
               break;
            case 1:
               drawBackground();
               drawDepositMenu();
               break;
            case 2:
               drawBackground();
               drawBankMenu();
               break;
            case 3:
               drawBackground();
               drawLoanMenu();
               break;
            case 4:
               drawBackground();
               drawUpgradeMenu();
               break;
            case 5:
               drawBackground();
               drawScreen();
               break;
            case 6:
               drawBackground();
               handleMenu();
               break;
            case 7:
               if (!musicPaused) pauseMusic();
               drawOptionMenu();
               break;
            case 8:
               if (!musicPaused) pauseMusic();
               drawTitle();
               break;
            case 9:
               if (!musicPaused) pauseMusic();
               updateBattle();
               break;
            case 12:
               drawBackground();
               drawPortScreen();
               break;
            case 13:
               if (!musicPaused) pauseMusic();
               drawBoard();
               break;
            case 14:
               drawBackground();
               drawTitleMessage(messageLines);
               break;
            case 15:
               if (!musicPaused) pauseMusic();
               drawFrame();
               break;
         }

         if (pendingRedraw==1 && !musicPaused) pauseMusic();
         // The message window is drawn last, so it covers the screen.
         if (autoBattle) drawMessage(messageLines);
         // Clears the keypad code every frame, so one press is never handled twice.
         Controller.lastKey = 0;

      } catch (Exception os) {
         os.printStackTrace();
         logMessage("Exception in drawGame "+os);
      }
   }

}
