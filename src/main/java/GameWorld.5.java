import java.util.Random;

public final class GameWorld {
    /**
     * Reference point for layout: the titles sit at DY - 94 and DY - 84, and most centred text
     * uses DX as its x.
     */
    private static final int DX = 88;
    private static final int DY = 104;
    private static SpriteEngine engine;
    private static GameCanvas canvas;
    /**
     * Text table indexed as [group][entry][0]; for example, group 14 holds item names by item
     * index and group 9 holds the screen titles.
     */
    private static String[][][] string;
    private static String[][] labels;
    public static byte option;
    private static Random random;
    private static int tick;
    private static String[] _strings1 = new String[] { "" };
    private static String[] _strings2;
    private static boolean _intro = true;
    private static int introExtraX = -44;
    private static byte levelNum;
    private static byte levelEvent;
    public static byte _state;
    private static byte cursor = 0;
    private static short ammoCount = 0;
    private static short granadeCount = 0;
    private static int points = 0;
    private static int savings = 0;
    private static int loan = 0;
    private static byte interestRate = 2;
    private static byte interestLoanRate = 10;
    private byte lastTable = -1;
    private static byte shopCursor;
    private static byte loanCursor;
    private static byte depositCursor;
    /**
     * Selects what drawMainMenu shows under the title: 1 is the summary, 2 the list, 4 and 6 the
     * choice buttons, 5 and 7 the help pages, and 0 or 3 the _strings1 message.
     */
    private static int menuPhase;
    private static byte selectedItem = 0;
    private static byte stage;
    public static byte shopMenuCursor = 0;
    // amount typed in the shop for each item
    private static short[] orderAmounts = new short[9];
    /**
     * Current shop price per item, rewritten by rollShopStock; indexes 0..8 match orderAmounts,
     * ownedAmounts and the item sprites 36 + index.
     */
    private static short[] prices = new short[9];
    private static short[] ownedAmounts = new short[9];
    // price paid for the items currently owned
    private static short[] boughtPrices = new short[9];
    /**
     * Range 3..5 picked by rollShopStock; it chooses the band tierAmount is drawn from.
     */
    private static int amountTier = 3;
    private static int tierAmount = 0;
    /**
     * Item taken away by the random event in rollShopStock; 0 means nothing was taken, since only
     * items 7 and 8 can ever be chosen.
     */
    private static byte seizedItem = 0;
    private static int loanPhase;
    private static int loanMenuCursor = 0;
    private static int borrowInput;
    private static int repayInput;
    private static int depositPhase;
    private static int depositMenuCursor = 0;
    private static int depositInput;
    private static int withdrawInput;
    private static int helpPhase;
    private static String[] summaryLines;
    private static byte summaryType;
    private static int summaryAmount;
    private static String[] summaryItems;
    private static String[] listLines;
    private static String[] listButtons;
    private static String[] choiceButtons;
    private static String[] helpLines;
    private static String[] helpButtons;
    private static StringBuffer messageBuffer;
    // caret position inside the number being edited
    private static byte _indexString = 0;

    /**
     * Formats n for display: values under 1000 (negatives too) come back unchanged; 1,000..999,999
     * gets one comma, so 12345 becomes "12,345"; above 999,999 it shows one decimal, so 2,500,000
     * gives t = 25 and "2.5 mil", and 1,500,000,000 gives t = 15 and "1.5 bil".
     */
    private String getAmountText(int n) {
        if(n < 1000) return n + "";
        if(n > 99999999) {
            int t = n / 100000000;
            return t / 10 + "." + (t % 10) + " bil";
        }
        if(n > 999999) {
            int t = n / 100000;
            return t / 10 + "." + (t % 10) + " mil";
        }
        StringBuffer t = new StringBuffer(n + "");
        t.insert(t.length() - 3, ',');
        return t.toString();
    }

    private void drawMainMenu() {
        // y follows the layout downward from 10 (DY - 94): +10 for the title and +40 for the
        // panel, so each +30 block starts at 90, which matches the DY - 14 used for phase 0.
        int y = DY - 94;
        drawHighlightSmall();
        engine.addLine(engine.offsetX + DX, engine.offsetY + DY - 94, 23, 0, 0);
        y += 10;
        drawText(string[9][0][0], engine.offsetX + DX, engine.offsetY
                + DY - 84, 0, 17, 0);
        y += 40;
        engine.addLine(engine.offsetX + DX, engine.offsetY + DY - 44, 14, 0, 0);
        // Phase 0 draws its message here and skips the sprite 21 overlay, which every other phase
        // gets.
        if(menuPhase == 0) {
            y += 30;
            drawPagedText(_strings1, labels[14], 5, DX, DY - 14, 0);
        }else{
            engine.addLine(engine.offsetX + DX, engine.offsetY + DY - 44, 21, 0, 0);
        }
        if(menuPhase == 3) {
            y += 30;
            drawPagedText(_strings1, labels[14], 5, DX, y, 0);
        }
        else if(menuPhase == 2) {
            y += 30;
            drawPagedText(listLines, listButtons, 5, DX, y, 0);
        }
        else if(menuPhase == 6 || menuPhase == 4) {
            y += 30;
            drawPagedText(_strings1, choiceButtons, 5, DX, y, 0);
        }
        else if(menuPhase == 7 || menuPhase == 5) {
            y += 30;
            drawPagedText(helpLines, helpButtons, 5, DX, y, 0);
        } else{
            // Phases 0 and 1 fall into this else; only phase 1 draws more. The summary starts with
            // its label at y 80, and each summaryLines entry moves down 10 before it is drawn, so
            // the first line sits at 100.
            if(menuPhase == 1) {
                y += 20;
                drawText(labels[8][0], engine.offsetX + DX, engine.offsetY + y, 0, 17, 0);
                y += 10;
                for(int i = 0; i < summaryLines.length; ++i) {
                    y += 10;
                    drawText(summaryLines[i], engine.offsetX + DX, engine.offsetY + y, 0, 17, 0);
                }
                y += 15;
                drawText(labels[9][0], engine.offsetX + DX, engine.offsetY + y, 0, 17, 0);
                y += 10;
                // summaryType 0 shows one formatted amount followed by the labels[10] suffix; any
                // other value lists summaryItems, 10 pixels apart.
                if(summaryType == 0) {
                    drawText((getAmountText(summaryAmount) + " " +
                    labels[10][0]), engine.offsetX + DX, engine.offsetY + y, 0, 17, 0);
                }else{
                    for(int i = 0; i < summaryItems.length; ++i) {
						drawText(summaryItems[i], engine.offsetX + DX, engine.offsetY + y, 0, 17, 0);
						y += 10;
                    }
                }
                drawTwoColumnList(labels[11], labels[14]);
            }
            return;
        }
    }

    private void drawShop() {
        // Key slots 1 and 6 are read as up and down. shopMenuCursor runs from 0 (the order amount
        // field) to 4 (the last of four buttons) and stops at both ends.
        boolean keyUpPressed = canvas.keyStates[1];
        boolean keyDownPressed = canvas.keyStates[6];

        if(keyUpPressed) {
            shopMenuCursor = (byte)((shopMenuCursor > 0)? shopMenuCursor - 1 : 0);
            // When moving up onto the amount field with an amount already typed, the caret goes to
            // the end of its digits, so 25 puts it at 2; otherwise it starts at 0.
            if(shopMenuCursor == 0 && orderAmounts[selectedItem] != 0)
                _indexString = (byte)("" + orderAmounts[selectedItem]).length();
            else
                _indexString = 0;
            System.out.println("cursor_up" + shopMenuCursor);
            clearKeyStates();
        }else if(keyDownPressed) {
            shopMenuCursor = (byte)((shopMenuCursor < 4)? shopMenuCursor + 1 : 4);
            System.out.println("cursor_down" + shopMenuCursor);
            clearKeyStates();
        }
        drawHighlightSmall();
        engine.addLine(engine.offsetX + DX, engine.offsetY + DY - 94, 23, 0, 0);
        drawText(string[9][1][0], engine.offsetX + DX, engine.offsetY
                + DY - 84, 0, 17, 0);
        engine.addLine(engine.offsetX + DX - 35, engine.offsetY + DY - 49, 96, 0, 0);
        engine.addLine(engine.offsetX + DX + 30, engine.offsetY + DY - 49, 97, 0, 0);
        engine.addLine(engine.offsetX + DX, engine.offsetY + DY - 69, 35, 0, 0);
        // The item sprite is drawn 36 + selectedItem, lowered by half the height of frame sprite
        // 35, so item indexes must stay in 0..8.
        engine.addLine(engine.offsetX + DX, engine.offsetY + DY - 69 + (engine.spriteData[35][1] >> 1), 36 + selectedItem, 0, 0);
        drawText(string[14][selectedItem][0], engine.offsetX + DX, engine.offsetY + DY - 24, 0, 17, 0);
        for(int i = 0; i < string[15].length; ++i) {
            drawText(string[15][i][0], engine.offsetX + 20, engine.offsetY + DY - 10 + i * 15, 0, 20, 0);
        }
        drawText(("" + getAmountText(points)), engine.offsetX + 55, engine.offsetY + DY - 13 + 60, 0, 20, 0);
        engine.addLine(engine.offsetX + 35, engine.offsetY + DY - 8 + 60, 93, 0, 0);
        // price colour: 2 when above the price paid, 1 when below
        int bBonusColor = 0;
        // Both cases need owned stock, so with nothing owned, or with equal prices, the colour
        // stays 0.
        if(prices[selectedItem] > boughtPrices[selectedItem] && ownedAmounts[selectedItem] != 0)
            bBonusColor = 2;
        else if(prices[selectedItem] < boughtPrices[selectedItem] && ownedAmounts[selectedItem] != 0)
            bBonusColor = 1;
        drawText(("" + getAmountText(prices[selectedItem])), engine.offsetX + DX + 44, engine.offsetY + DY - 10, bBonusColor, 17, 0);
        drawText(("" + ownedAmounts[selectedItem]), engine.offsetX + DX + 44, engine.offsetY + DY - 10 + 15, 0, 17, 0);
        // The order amount is edited only while the cursor is on row 0, with at most 3 digits, and
        // the result is stored back as a short.
        orderAmounts[selectedItem] = (short)editNumber(112, 121, 40, 15, 3, shopMenuCursor == 0, orderAmounts[selectedItem]);
        drawText(ammoCount + "/" + granadeCount, engine.offsetX + DX + 44, engine.offsetY + DY - 10 + 45, 0, 17, 0);
        // Four buttons in a 2 by 2 grid: i = 1 and 2 on the left, right-aligned against the width
        // of sprite 31, and 3 and 4 on the right; i = 2 and 4 sit one row (15 pixels) lower.
        for(int i = 1; i <= 4; ++i) {
            int x = engine.offsetX + DX - 10 - engine.spriteData[31][0];
            int y = engine.offsetY + 208 - 45;
            if(i == 3 || i == 4)
                x = engine.offsetX + DX + 10;
            if(i == 2 || i == 4)
                y += 15;
            int sprite = 32;
            // The selected button swaps to sprite 31 on ticks 6 to 9 of every 10, which makes it
            // blink.
            if(i == shopMenuCursor && tick % 10 > 5)
                sprite--;
            engine.addLine(x, y, sprite, 0, 0);
            drawText((string[16][i - 1][0]), x + (engine.spriteData[sprite][0] >> 1), y, 0, 17, 0);
        }
    }

    private void rollShopStock() {
        // Each price is a base plus 0..9 steps; for example prices[3] = 150 + k * 30 falls in
        // 150..420, and the largest, prices[8] at 5000 + 9 * 350 = 8150, still fits in a short.
        prices[0] = (short)(10 + Math.abs(random.nextInt()) % 10 * 5);
        prices[1] = (short)(10 + Math.abs(random.nextInt()) % 10 * 10);
        prices[2] = (short)(50 + Math.abs(random.nextInt()) % 10 * 15);
        prices[3] = (short)(150 + Math.abs(random.nextInt()) % 10 * 30);
        prices[4] = (short)(300 + Math.abs(random.nextInt()) % 10 * 50);
        prices[5] = (short)(1000 + Math.abs(random.nextInt()) % 10 * 100);
        prices[6] = (short)(2000 + Math.abs(random.nextInt()) % 10 * 200);
        prices[7] = (short)(3000 + Math.abs(random.nextInt()) % 10 * 300);
        prices[8] = (short)(5000 + Math.abs(random.nextInt()) % 10 * 350);
        // Math.abs of a remainder by 3 gives 0..2, so the tier is 3, 4 or 5.
        amountTier = 3 + Math.abs(random.nextInt() % 3);
        if(amountTier == 3) {
            tierAmount = 40000 + Math.abs(random.nextInt() * 1000) % 20000;
        }else if(amountTier == 4) {
            tierAmount = 70000 + Math.abs(random.nextInt() * 10000) % 130000;
        }else if(amountTier == 5) {
            tierAmount = 200000 + Math.abs(random.nextInt() * 100000) % 800000;
        }
        // Rounds down to whole thousands; a draw of 47,623 in tier 3 becomes 47,000.
        tierAmount = tierAmount / 1000 * 1000;
        seizedItem = 0;
        // Seizure needs levelEvent 0, stage 7 or higher, and a remainder of 0 out of 7, which is
        // about a one-in-seven chance on each roll.
        if(levelEvent == 0 && stage >= 7 && Math.abs(random.nextInt() % 7) == 0) {
            // Only items 7 and 8 can be taken, and only if some are owned; when both are owned,
            // one is picked at random.
            if(ownedAmounts[7] > 0 && ownedAmounts[8] > 0)
                seizedItem = (byte)(7 + Math.abs(random.nextInt() % 2));
            else if(ownedAmounts[7] > 0)
                seizedItem = 7;
            else if(ownedAmounts[8] > 0)
                seizedItem = 8;
            if(seizedItem != 0) {
                // ammoCount is lowered by the seized quantity before ownedAmounts is cleared, so
                // it still drops by the amount removed.
                ammoCount -= ownedAmounts[seizedItem];
                ownedAmounts[seizedItem] = 0;
                boughtPrices[seizedItem] = 0;
                _strings1 = readMessages(142);
                messageBuffer = new StringBuffer(_strings1[0]);
                // replace the %G, %P and %C placeholders of the message
                for(int i = 0; i < messageBuffer.length(); ++i) {
                    if(messageBuffer.charAt(i) == '%') {
                        if(messageBuffer.charAt(i + 1) == 'G') {
                            messageBuffer.delete(i, i + 2);
                            messageBuffer.insert(i, string[14][seizedItem][0]);
                        }else if(messageBuffer.charAt(i + 1) == 'P') {
                            messageBuffer.delete(i, i + 2);
                            messageBuffer.insert(i, string[13][cursor][0]);
                        }else if(messageBuffer.charAt(i + 1) == 'C') {
                            messageBuffer.delete(i, i + 2);
                            messageBuffer.insert(i, string[23][levelNum][0]);
                        }
                    }
                }
                _strings1 = wrapText(messageBuffer.toString());
                messageBuffer = null;
                // Hands control to state 16 with option 0, which shows the wrapped seizure message
                // kept in _strings1.
                _state = 16;
                option = 0;
            }
        }
    }

    private void drawSettings() {
        boolean keyUpPressed = canvas.keyStates[1];
        boolean keyDownPressed = canvas.keyStates[6];

        // Only the input form (loanPhase 2) takes up and down. Rows 0 and 1 are the borrow and
        // repay fields and rows 2 and 3 are buttons; the caret goes to the end of a field's digits
        // when that field is not empty.
        if(keyUpPressed && loanPhase == 2) {
            loanMenuCursor = (loanMenuCursor > 0)? loanMenuCursor - 1 : 0;
            if(loanMenuCursor == 0 && borrowInput != 0)
                _indexString = (byte)("" + borrowInput).length();
            else if(loanMenuCursor == 1 && repayInput != 0)
                _indexString = (byte)("" + repayInput).length();
            else
                _indexString = 0;
            clearKeyStates();
        }else if(keyDownPressed && loanPhase == 2) {
            loanMenuCursor = (loanMenuCursor < 3)? loanMenuCursor + 1 : 3;
            if(loanMenuCursor == 0 && borrowInput != 0)
                _indexString = (byte)("" + borrowInput).length();
            else if(loanMenuCursor == 1 && repayInput != 0)
                _indexString = (byte)("" + repayInput).length();
            else
                _indexString = 0;
            clearKeyStates();
        }
        int bBonusColor = 0;
        drawHighlightSmall();
        engine.addLine(engine.offsetX + DX, engine.offsetY + (DY - 94), 23, 0, 0);
        drawText(string[9][2][0], engine.offsetX + DX, engine.offsetY + (DY - 84), 0, 17, 0);
        if(loanPhase == 2) {
            engine.addPrimitive(255, 0, 0, 0, 0);
            // Ten 70x22 cells in two columns and five rows: i % 2 picks the column (0 at DX, 1 at
            // DX - 70) and i / 2 picks the row, starting at y 40.
            for(int i = 0; i < 10; ++i) {
                engine.addPrimitive(engine.offsetX + DX - 70 * (i % 2), engine.offsetY + 40 + 22 * (i / 2), 70, 22, 4);
            }
            for(int i = 0; i < string[18].length; ++i) {
                drawText(string[18][i][0], engine.offsetX + DX - 35, engine.offsetY + 70 + i * 22, 0, 17, 0);
            }
            // Values go in the right column at DX + 35: points at y 48, the loan at 70 and the
            // rate at 92. The two 8-digit input fields sit at 108 and 130.
            drawText("" + getAmountText(points), engine.offsetX + DX + 35, engine.offsetY + 70 - 22, 0, 17, 0);
            engine.addLine(engine.offsetX + DX - 35, engine.offsetY + 70 - 17, 93, 0, 0);
            drawText("" + getAmountText(loan), engine.offsetX + DX + 35, engine.offsetY + 70, 0, 17, 0);
            drawText("" + interestLoanRate + "%", engine.offsetX + DX + 35, engine.offsetY + 70 + 22, 0, 17, 0);
            borrowInput = editNumber(90, 108, 67, 19, 8, loanMenuCursor == 0, borrowInput);
            repayInput = editNumber(90, 130, 67, 19, 8, loanMenuCursor == 1, repayInput);
            // Buttons 2 and 3 sit 15 pixels apart from y 163. Their background sprite index is
            // bFlip, so a selected button switches from sprite 0 to sprite 1 on ticks 6 to 9, and
            // button 3 uses the labels[14] text.
            for(int i = 2; i <= 3; ++i) {
                int y = engine.offsetY + 208 - 45;
                int bFlip = 0;
                if(i == loanMenuCursor && tick % 10 > 5)
                    ++bFlip;
                String s1 = labels[13][0];
                if(i == 3)
                    s1 = labels[14][0];
                engine.addLine(engine.offsetX + DX, y + (i - 2) * 15, bFlip, 0, 0);
                drawText(s1, engine.offsetX + DX, y + (i - 2) * 15, 0, 17, 0);
            }
        } else{
            engine.addLine(engine.offsetX + DX, engine.offsetY + 50, 14, 0, 0);
            engine.addLine(engine.offsetX + DX, engine.offsetY + 50, 19, 0, 0);
            // Outside the form: phase 0 shows the message with a two-column list, phase 1 with a
            // three-column list that starts with choiceButtons, and phase 3 shows the help pages.
            if(loanPhase == 0) {
                drawTextBlock(_strings1, 3, DX, 80, 1);
                drawTwoColumnList(labels[12], labels[14]);
            }else if(loanPhase == 1) {
                drawTextBlock(_strings1, 3, DX, 80, 1);
                drawThreeColumnList(choiceButtons, labels[12], labels[14]);
            }else if(loanPhase == 3) {
                drawPagedText(helpLines, helpButtons, 5, DX, 80, 0);
            }
        }
    }

    private void drawOptions2() {
        boolean keyUpPressed = canvas.keyStates[1];
        boolean keyDownPressed = canvas.keyStates[6];

        // Same cursor rules as the loan form, but here for the deposit (row 0) and withdraw (row
        // 1) fields.
        if(keyUpPressed && depositPhase == 2) {
            depositMenuCursor = (depositMenuCursor > 0)? depositMenuCursor - 1 : 0;
            if(depositMenuCursor == 0 && depositInput != 0)
                _indexString = (byte)("" + depositInput).length();
            else if(depositMenuCursor == 1 && withdrawInput != 0)
                _indexString = (byte)("" + withdrawInput).length();
            else
                _indexString = 0;
            clearKeyStates();
        }else if(keyDownPressed && depositPhase == 2) {
            depositMenuCursor = (depositMenuCursor < 3)? depositMenuCursor + 1 : 3;
            if(depositMenuCursor == 0 && depositInput != 0)
                _indexString = (byte)("" + depositInput).length();
            else if(depositMenuCursor == 1 && withdrawInput != 0)
                _indexString = (byte)("" + withdrawInput).length();
            else
                _indexString = 0;
            clearKeyStates();
        }

        int bBonusColor = 0;
        drawHighlightSmall();
        engine.addLine(engine.offsetX + DX, engine.offsetY + (DY - 94), 23, 0, 0);
        drawText(string[9][3][0], engine.offsetX + DX, engine.offsetY + (DY - 84), 0, 17, 0);
        if(depositPhase == 2) {
            engine.addPrimitive(255, 0, 0, 0, 0);
            for(int i = 0; i < 10; ++i) {
                engine.addPrimitive(engine.offsetX + DX - 70 * (i % 2), engine.offsetY + 40 + 22 * (i / 2), 70, 22, 4);
            }
            for(int i = 0; i < string[17].length; ++i) {
                drawText(string[17][i][0], engine.offsetX + DX - 35, engine.offsetY + 70 + i * 22, 0, 17, 0);
            }
            drawText("" + getAmountText(points), engine.offsetX + DX + 35, engine.offsetY + 70 - 22, 0, 17, 0);
            engine.addLine(engine.offsetX + DX - 35, engine.offsetY + 70 - 17, 93, 0, 0);
            // Shows the savings balance and interestRate in the rows where the loan screen shows
            // loan and interestLoanRate.
            drawText("" + getAmountText(savings), engine.offsetX + DX + 35, engine.offsetY + 70, 0, 17, 0);
            drawText("" + interestRate + "%", engine.offsetX + DX + 35, engine.offsetY + 70 + 22, 0, 17, 0);
            depositInput = editNumber(90, 108, 67, 19, 8, depositMenuCursor == 0, depositInput);
            withdrawInput = editNumber(90, 130, 67, 19, 8, depositMenuCursor == 1, withdrawInput);
            for(int i = 2; i <= 3; ++i) {
                // The buttons start 3 pixels higher than on the loan screen, and their text is
                // pushed down 2 pixels.
                int y = engine.offsetY + 208 - 48;
                int bFlip = 0;
                if(i == depositMenuCursor && tick % 10 > 5)
                    ++bFlip;
                String s1 = labels[13][0];
                if(i == 3)
                    s1 = labels[14][0];
                engine.addLine(engine.offsetX + DX, y + (i - 2) * 15, bFlip, 0, 0);
                drawText(s1, engine.offsetX + DX, y + (i - 2) * 15 + 2, 0, 17, 0);
            }
        } else {
            engine.addLine(engine.offsetX + DX, engine.offsetY + 50, 14, 0, 0);
            engine.addLine(engine.offsetX + DX, engine.offsetY + 50, 18, 0, 0);
            if(depositPhase == 0) {
                // At levelNum 2, phase 0 shows the message as 4-line pages with only the
                // labels[14] button, and phase 1 drops the labels[12] column.
                if(levelNum == 2) {
                    drawPagedText(_strings1, labels[14], 4, DX, 80, 1);
                }else{
                    drawTextBlock(_strings1, 3, DX, 80, 1);
                    drawTwoColumnList(labels[12], labels[14]);
                }
            }else if(depositPhase == 1) {
                if(levelNum == 2) {
                    drawTextBlock(_strings1, 4, DX, 80, 1);
                    drawTwoColumnList(choiceButtons, labels[14]);
                }else{
                    drawTextBlock(_strings1, 3, DX, 80, 1);
                    drawThreeColumnList(choiceButtons, labels[12], labels[14]);
                }
            }else if(depositPhase == 3) {
                drawPagedText(helpLines, helpButtons, 5, DX, 80, 0);
            }
        }
    }

    private void drawHelp() {
        int bBonusColor = 0;
        drawHighlightSmall();
        engine.addLine(engine.offsetX + DX, engine.offsetY + (DY - 94), 23, 0, 0);
        drawText(string[9][4][0], engine.offsetX + DX, engine.offsetY + (DY - 84), 0, 17, 0);
        engine.addLine(engine.offsetX + DX, engine.offsetY + DY - 104 + 60, 14, 0, 0);
        engine.addLine(engine.offsetX + DX, engine.offsetY + DY - 104 + 60, 22, 0, 0);
        // Phase 3 shows the help pages. Any other phase shows the _strings1 message in 3-line
        // blocks, and its button row depends on the phase: 0 uses labels 12 and 14, 2 uses labels
        // 17, 18 and 14, and 1 uses choiceButtons with labels 18 and 14.
        if(helpPhase == 3) {
                drawPagedText(helpLines, helpButtons, 5, DX, DY - 14, 0);
        }else{
                drawTextBlock(_strings1, 3, DX, DY - 14, 1);
            if(helpPhase == 0) {
                drawTwoColumnList(labels[12], labels[14]);
            }else if(helpPhase == 2) {
                drawThreeColumnList(labels[17], labels[18], labels[14]);
            }else if(helpPhase == 1) {
                drawThreeColumnList(choiceButtons, labels[18], labels[14]);
            }
        }
    }
}
