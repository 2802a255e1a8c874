/*
 * Draws a set of management screens: a side panel with three money totals and a list of page tabs,
 * and five content panels for income, item deposit, bank, loan and upgrade. It also rolls new item
 * prices and a new debt. All game values live in static fields that every panel reads, and mode
 * fields (phase, bankMode, loanMode, mode4State, cameraMode) pick what each panel shows. Panels
 * that take input first read canvas.keys[1] and canvas.keys[6] to move a focus index, then draw,
 * passing the focused numeric fields through editNumberField and storing the returned value back.
 * Money is turned into short text by formatNumber before it is drawn.
 */
import java.util.Random;

public class GameEngine {
	private static Renderer renderer;//GRAFICA PRINCIPALE DEL GIOCO
	private static Controller canvas;
	private static String[][][] textTable;
	private static String[][] hints;//LE SCRITTE
	private static Random random;
	/**
	 * Frame counter used only for blinking: a focused button shows its highlighted image when
	 * blinkTick % 10 is above 5, so in 4 of every 10 ticks.
	 */
	private static int blinkTick;
	/**
	 * Starts as a one-element array so the list-drawing calls always have an array to read.
	 */
	private static String[] messageLines = new String[]{""};
	/**
	 * Shared y cursor for the tab list in drawStats; it is reset to 70 there on every call and is
	 * left past the last row afterwards.
	 */
	private static int listY;
	private static byte difficulty;

	private static short cargoLoad = 0;//-----------VARIABILI PRINCIPALI
	private static short cargoCapacity = 0;
	private static int cash = 0;
	private static int bankedCash = 0;
	private static int loanDebt = 0;
	private static byte bonusRate = 2;
	/**
	 * Shown with a percent sign on the bank edit form.
	 */
	private static byte cursorY = 10;
	private static byte menuPage;
	private static int phase;
	private static byte itemCursor = 0;
	private static byte bonusCounter;
	/**
	 * Focus index on the deposit screen, clamped to 0..4: 0 is the amount field and 1..4 are the
	 * four buttons.
	 */
	private static byte cameraMode = 0;

	/**
	 * The four arrays below all have one entry per item and are indexed by itemCursor;
	 * randomizePrices fills all 9 entries of itemUnitCost.
	 */
	private static short[] depositAmounts = new short[9];//-------------------------DEPOSITO
	private static short[] itemUnitCost = new short[9];
	private static short[] itemBought = new short[9];
	private static short[] hitBox = new short[9];
	/**
	 * Starts at 3, and randomizePrices sets it to 3, 4 or 5, which picks the range the new debt is
	 * drawn from.
	 */
	private static int fleetValue = 3;
	private static int debt = 0;

	private static int bankMode;//---------------------------------------------BANCA
	/**
	 * Focus on the bank edit form, clamped to 0..3: 0 and 1 are the itemCount and pendingBonus
	 * fields, 2 and 3 are the two buttons.
	 */
	private static int bankSelection = 0;
	private static int itemCount;
	private static int pendingBonus;

	private static int loanMode;//----------------------------------------------PRESTITO
	/**
	 * Focus on the loan edit form with the same layout as bankSelection: fields loanAmountA and
	 * loanAmountB, then two buttons.
	 */
	private static int loanSelection = 0;
	private static int loanAmountA;
	private static int loanAmountB;

	private static int mode4State;//-------------------------------------------------POTENZIAMENTO
	private static short[] slots = new short[4];

	private int[][] bullets;

	private final byte cellWidth;
	private final byte cellHeight2;
	private final byte frameDelay;
	private final byte gridRows;

	private byte cursorIndex;

	private static byte cmdB;
	private static String[] helpLines;
	private static byte rewardType;
	private static int counter;
	private static String[] eventLines;
	private static String[] descriptionLines;
	private static String[] buttonLines;
	private static byte fame;
	private static String[] altLabels;
	private static String[] helpTitles;
	private static String[] hintLines;
	private static String[] buttonLabels;
	/**
	 * Set to the number of digits of a stored field value whenever focus moves onto that field
	 * while it is nonzero, and reset to 0 in every other case.
	 */
	private static byte digitCount = 0;
	byte pending;
	public static byte index = 0;

	private void drawStats() {// DISEGNA SE STESSA LO SCHERMO
		// The three totals are drawn 9 pixels apart, starting 10 below offsetY; only the third one
		// (loanDebt) uses text color 1.
		renderer.drawPanel(renderer.offsetX, renderer.offsetY - 1, 8, 20, 0);
		int stats_x_end = renderer.offsetY + 10;
		int offset = 35;
		drawText(new StringBuffer().append("").append(formatNumber(cash)).toString(), renderer.offsetX + offset, stats_x_end, 0, 17, 0);
		stats_x_end += 9;
		drawText(new StringBuffer().append("").append(formatNumber(bankedCash)).toString(), renderer.offsetX + offset, stats_x_end, 0, 17, 0);
		stats_x_end += 9;
		drawText(new StringBuffer().append("").append(formatNumber(loanDebt)).toString(), renderer.offsetX + offset, stats_x_end, 1, 17, 0);
		listY = 70;
		// Rows start at listY 70 and step 13; subtracting 33 puts the first tab at offsetY + 37,
		// the second at offsetY + 50, and so on. The number of tabs comes from
		// textTable[11].length.
		for(int l = 0; l < textTable[11].length; listY += 13, l++) {
			// Only the tab whose index equals menuPage gets image 37; every other tab gets image
			// 38.
			if(l == menuPage) {// SE L'INDICE DELLA PAGINA E' = AL VALORE DEFINITO "MENUPAGE" DISEGNA LA PAGINA AL COLORE DI AZIONE
				renderer.drawImage(renderer.offsetX + 10, renderer.offsetY + listY - 33, 37, 0, 0);
			} // alrimenti disegna la pagina nel colore di inattivo
			else {
				renderer.drawImage(renderer.offsetX + 10, renderer.offsetY + listY - 33, 38, 0, 0);
			}
			drawText(textTable[11][l][0], renderer.offsetX + 30, renderer.offsetY + listY + 2 - 33, 0, 17, 0);
		}
	}

	private String formatNumber(int value) { //FORMATTA I NUMERI PRENDENDO COME ARGOMENTO UN INT
		String display;//VERRA' PRINTATO
		// Values below 1000, negatives included, are printed as they are with no separator.
		if(value < 1000) //SE VALORE < DI 1000 RITORNA QUEL VALORE
			display = new StringBuffer().append("").append(value).toString();
		else{
			if(value > 99999999) {//SE VALORE > 99999999
				// Dividing by 100000000 gives tenths of a billion, so 1,500,000,000 becomes 15 and
				// prints as "1.5 bil"; 150,000,000 becomes 1 and prints as "0.1 bil".
				int scaled = value / 100000000;//per arrotondare prende il valore e lo divide per 100000000
				display = new StringBuffer().append(scaled / 10).append(".").append(scaled % 10).append(" bil").toString();//MILIARDI CON UN DECIMALE
			} else if(value > 999999) {//SE VALORE > DI 999999 NUMERO ROTONDO
				// Dividing by 100000 keeps tenths of a million: 2,560,000 gives 25, printed as
				// "2.5 mil"; the rest is cut off, not rounded.
				int scaled = value / 100000;//ARROTONDA DIVIDENDO IL VALORE PER 100000
				display = new StringBuffer().append(scaled / 10).append(".").append(scaled % 10).append(" mil").toString();//MILIONI CON UN DECIMALE
			} else { //SE VALORE MINORE O UGUALE A 999999 INSERISCE UNA VIRGOLA PRIMA DELLE ULTIME 3 CIFRE
				// This branch only gets values from 1000 to 999999, so there are always at least
				// four digits and the comma goes before the last three: 1000 becomes "1,000" and
				// 123456 becomes "123,456".
				StringBuffer testo = new StringBuffer(new StringBuffer().append("").append(value).toString());
				testo.insert(testo.length() - 3, ',');
				display = testo.toString();
			}
		}
		return display;// RITORNA IL NUMERO ORA FORMATTATO
	}

	private void drawIncomeMenu() {//DISEGNA LA GESTIONE DEI REDDITI
		// The variable pages is a running y offset from offsetY; it goes 5, then 7 for the title,
		// then 37 for the image row, then further depending on phase.
		int draw_x = renderer.offsetX + 64;
		int draw_y = renderer.offsetY;
		final int textCenter = 64;
		int pages = 5;
		renderer.drawPanel(draw_x, draw_y, 5, 17, 0);
		renderer.drawImage(renderer.offsetX + textCenter, renderer.offsetY, 23, 0, 0);
		pages += 2;
		drawText(textTable[9][0][0], renderer.offsetX + 64, renderer.offsetY + pages, 0, 17, 0);
		pages += 30;
		renderer.drawImage(renderer.offsetX + textCenter, renderer.offsetY + pages, 14, 0, 0);
		// At phase 0 the rows are drawn 30 pixels lower, at offset 67; every other phase draws
		// image 21 over image 14 at offset 37.
		if(phase == 0) {
			pages += 30;
			drawMenuRows(messageLines, hints[14], 2, 64, pages, 0);

		} else {
			renderer.drawImage(renderer.offsetX + textCenter, renderer.offsetY + pages, 21, 0, 0);
		}
		// Each phase from 2 to 7 draws a different pair of label arrays at 25 or 30 pixels further
		// down; phases 4 and 6 share one pair, and so do 5 and 7.
		if(phase == 3) {
			pages += 25;
			drawMenuRows(messageLines, hints[14], 2, 64, pages, 0);
		} else if(phase == 2) {
			pages += 30;
			drawMenuRows(descriptionLines, buttonLines, 2, 64, pages, 0);
		} else if(phase == 6 || phase == 4) {
			pages += 30;
			drawMenuRows(messageLines, altLabels, 2, 64, pages, 0);
		} else if(phase == 7 || phase == 5) {
			pages += 30;
			drawMenuRows(helpTitles, hintLines, 2, 64, pages, 0);
		} else if(phase == 1) {
			// At phase 1 every text line first moves pages down by 10 and is then drawn at pages -
			// 10, so each line sits 10 pixels below the one before it.
			pages += 10;
			drawText(hints[8][0], renderer.offsetX + 64, renderer.offsetY + pages - 10, 0, 17, 0);
			pages += 10;

			for(int l = 0; l < helpLines.length; l++) {
				pages += 10;
				drawText(helpLines[l], renderer.offsetX + 64, renderer.offsetY + pages - 10, 0, 17, 0);
			}

			pages += 10;
			drawText(hints[9][0], renderer.offsetX + 64, renderer.offsetY + pages - 10, 0, 17, 0);
			pages += 10;
			// A rewardType of 0 shows one line made of counter and hints[10]; any other value
			// lists every entry of eventLines.
			if(rewardType == 0) {
				drawText(new StringBuffer().append(counter).append(" ").append(hints[10][0]).toString(), renderer.offsetX + 64, renderer.offsetY - 10 + pages, 0, 17, 0);
			} else {
				for(int l = 0; l < eventLines.length; l++) {
					drawText(eventLines[l], renderer.offsetX + 64, renderer.offsetY + pages - 10, 0, 17, 0);
					pages += 10;
				}
			}
			showMenu(hints[11], hints[14]);
		}
	}

	private void drawDepositMenu() { // DISEGNA LO SCHERMO DI CHI COMPRA ITEM E LO AGGIORNA
		boolean keyUp = canvas.keys[1];
		boolean keyDown = canvas.keys[6];
		// Input is handled before drawing, so the focus shown in this frame already includes this
		// frame's key press.
		if(keyUp || keyDown) {
			if(keyUp) {
				cameraMode = (byte) (cameraMode > 0 ? cameraMode - 1 : 0);
				// On returning to the amount field, digitCount takes the length of the stored
				// amount, for example 3 for 250; an amount of 0 gives 0.
				if(cameraMode == 0 && depositAmounts[itemCursor] != 0) {
					digitCount = (byte) new StringBuffer().append("").append(depositAmounts[itemCursor]).toString().length();
				} else {
					digitCount = 0;
				}
				clearKeys();
			} else if(keyDown) {
				cameraMode = (byte) (cameraMode < 4 ? cameraMode + 1 : 4);
				clearKeys();
			}
		}
		renderer.drawPanel(renderer.offsetX + 64, renderer.offsetY, 5, 17, 0);
		renderer.drawImage(renderer.offsetX + 64, renderer.offsetY, 23, 0, 0);

		drawText(textTable[9][1][0], renderer.offsetX + 64, renderer.offsetY + 7, 0, 17, 0);
		// Both arrow images and the item image are placed at half the height of image 41, below
		// offsetY; the item image is 42 + itemCursor, so images 42 to 50 cover the nine items.
		renderer.drawImage(renderer.offsetX + 64 - 25, renderer.offsetY + (renderer.imageSizes[41][1] >> 1), 111, 0, 0);
		renderer.drawImage(renderer.offsetX + 64 + 20, renderer.offsetY + (renderer.imageSizes[41][1] >> 1), 112, 0, 0);
		renderer.drawImage(renderer.offsetX + 64, renderer.offsetY + (renderer.imageSizes[41][1] >> 1), 42 + itemCursor, 0, 0);
		drawText(textTable[14][itemCursor][0], renderer.offsetX + 64, renderer.offsetY + 40 - 5, 0, 17, 0);

		for(int j = 0; j < textTable[15].length; j++) {
			drawText(textTable[15][j][0], renderer.offsetX + 10, renderer.offsetY + 45 + j * 12, 0, 20, 0);
		}

		// COLORE DEL PREZZO: 2 SE SALITO, 1 SE SCESO
		int priceColor = 0;
		if(itemUnitCost[itemCursor] > hitBox[itemCursor] && itemBought[itemCursor] != 0) {
			priceColor = 2;
		} else if(itemUnitCost[itemCursor] < hitBox[itemCursor] && itemBought[itemCursor] != 0) {
			priceColor = 1;
		}

		drawText(new StringBuffer().append("").append(formatNumber(cash)).toString(), renderer.offsetX + 55, renderer.offsetY + 45 + 48, 0, 20, 0);
		renderer.drawImage(renderer.offsetX + 35, renderer.offsetY + 45 + 48, 108, 0, 0);


		drawText(new StringBuffer().append("").append(formatNumber(itemUnitCost[itemCursor])).toString(), renderer.offsetX + 64 + 32, renderer.offsetY + 45, priceColor, 17, 0);
		drawText(new StringBuffer().append("").append(itemBought[itemCursor]).toString(), renderer.offsetX + 64 + 32, renderer.offsetY + 45 + 12, 0, 17, 0);
		// The field has focus only while cameraMode is 0; the int it returns is cast back to short
		// before it is stored.
		depositAmounts[itemCursor] = (short) editNumberField(83, 67, 35, 12, 3, cameraMode == 0, depositAmounts[itemCursor]);
		drawText(new StringBuffer().append(cargoLoad).append("/").append(cargoCapacity).toString(), renderer.offsetX + 64 + 32, renderer.offsetY + 47 + 36, 0, 17, 0);

		// The four buttons form a 2 by 2 grid: j 1 and 2 use the left column, j 3 and 4 the right;
		// j 2 and 4 are 13 pixels lower than j 1 and 3.
		for(int j = 1; j <= 4; j++) {
			int buttonX = renderer.offsetX + 64 - (renderer.imageSizes[37][0] + 5);
			int buttonY = renderer.offsetY + 128 - 45;
			if(j == 3 || j == 4) {
				buttonX = renderer.offsetX + 64 + 5;
			}

			if(j == 2 || j == 4) {
				buttonY += 13;
			}

			int buttonImage;
			// A button blinks only when j equals cameraMode, so while the amount field has focus
			// (cameraMode 0) no button blinks.
			if(j == cameraMode && blinkTick % 10 > 5) {
				buttonImage = 37;
			} else {
				buttonImage = 38;
			}

			renderer.drawImage(buttonX, buttonY + 20, buttonImage, 0, 0);
			// The label is centered on the button using half of the width of the image that was
			// drawn for it.
			drawText(textTable[16][j - 1][0], buttonX + (renderer.imageSizes[buttonImage][0] >> 1), buttonY + 2 + 20, 0, 17, 0);
		}

	}

	private void randomizePrices() {// RANDOMIZZA I PREZZI DEGLI ITEM E IL DEBITO, ARROTONDATO ALLE MIGLIAIA
		// Each price is a random step from 0 to 9 times a per-item step plus a base, so item 0
		// costs 10 to 55, item 3 costs 150 to 420 and item 8 costs 5000 to 8150, all within the
		// short range.
		itemUnitCost[0] = (short) (Math.abs(random.nextInt()) % 10 * 5 + 10);
		itemUnitCost[1] = (short) (Math.abs(random.nextInt()) % 10 * 10 + 10);
		itemUnitCost[2] = (short) (Math.abs(random.nextInt()) % 10 * 15 + 50);
		itemUnitCost[3] = (short) (Math.abs(random.nextInt()) % 10 * 30 + 150);
		itemUnitCost[4] = (short) (Math.abs(random.nextInt()) % 10 * 50 + 300);
		itemUnitCost[5] = (short) (Math.abs(random.nextInt()) % 10 * 100 + 1000);
		itemUnitCost[6] = (short) (Math.abs(random.nextInt()) % 10 * 200 + 2000);
		itemUnitCost[7] = (short) (Math.abs(random.nextInt()) % 10 * 300 + 3000);
		itemUnitCost[8] = (short) (Math.abs(random.nextInt()) % 10 * 350 + 5000);
		// The remainder of nextInt() % 3 is between -2 and 2, so after Math.abs the sum is 3, 4 or
		// 5.
		fleetValue = 3 + Math.abs(random.nextInt() % 3); // VALORE CASUALE TRA 3 E 5
		if(fleetValue == 3) { //SE È 3 DEBT PARTE DA 40000
			// With a fleetValue of 3 the debt is 40000 plus a remainder below 20000; 4 gives 70000
			// plus a remainder below 130000, and 5 gives 200000 plus a remainder below 800000.
			debt = 40000 + Math.abs(random.nextInt() * 1000) % 20000;
		} else if(fleetValue == 4) {// SE È 4 DEBT PARTE DA 70000
			debt = 70000 + Math.abs(random.nextInt() * 10000) % 130000;
		} else if(fleetValue == 5) {
			debt = 200000 + Math.abs(random.nextInt() * 100000) % 800000;
		}

		// Integer division drops the last three digits, so for example 52734 becomes 52000.
		debt = debt / 1000 * 1000;//tronca alle migliaia
	}

	private void drawBankMenu() {//DISEGNA IL MENU DELLA BANCA
		boolean keyUp = canvas.keys[1];
		boolean keyDown = canvas.keys[6];
		// Focus keys move the selection only while bankMode is 2; in the other modes up and down
		// are not read here.
		if(keyUp && bankMode == 2) {
			bankSelection = bankSelection > 0 ? bankSelection - 1 : 0;
			// digitCount gets the length of the stored value when focus lands on a nonzero field,
			// for example 5 for an itemCount of 12000, and 0 on the buttons or on an empty field.
			if(bankSelection == 0 && itemCount != 0) {
				digitCount = (byte) new StringBuffer().append("").append(itemCount).toString().length();
			} else if(bankSelection == 1 && pendingBonus != 0) {
				digitCount = (byte) new StringBuffer().append("").append(pendingBonus).toString().length();
			} else
				digitCount = 0;
			clearKeys();
		} else if(keyDown && bankMode == 2) {
			bankSelection = bankSelection < 3 ? bankSelection + 1 : 3;
			if(bankSelection == 0 && itemCount != 0) {
				digitCount = (byte) new StringBuffer().append("").append(itemCount).toString().length();
			} else if(bankSelection == 1 && pendingBonus != 0) {
				digitCount = (byte) new StringBuffer().append("").append(pendingBonus).toString().length();
			} else
				digitCount = 0;
			clearKeys();
		}
		int stats_x_end = 7;
		renderer.drawPanel(renderer.offsetX + 64, renderer.offsetY, 5, 17, 0);
		renderer.drawImage(renderer.offsetX + 64, renderer.offsetY, 23, 0, 0);
		drawText(textTable[9][2][0], renderer.offsetX + 64, renderer.offsetY + stats_x_end, 0, 17, 0);
		if(bankMode == 2) {
			renderer.drawPrimitive(255, 0, 0, 0, 0);
			// Ten cells make 5 rows of 2: l % 2 picks the column, with the left cell 55 pixels
			// left of center, and l / 2 picks a row 14 pixels tall starting 25 below offsetY.
			for(int l = 0; l < 10; l++) {
				renderer.drawPrimitive(renderer.offsetX + 64 - 55 * (l % 2), renderer.offsetY + 25 + 14 * (l / 2), 55, 14, 4);
			}
			for(int l = 0; l < textTable[18].length; l++) {
				drawText(textTable[18][l][0], renderer.offsetX + 64 - 25, renderer.offsetY + 44 + l * 14, 0, 17, 0);
			}
			drawText(new StringBuffer().append("").append(formatNumber(cash)).toString(), renderer.offsetX + 64 + 25, renderer.offsetY + 44 - 15, 0, 17, 0);
			renderer.drawImage(renderer.offsetX + 64 - 25, renderer.offsetY + 44 - 11, 108, 0, 0);

			drawText(new StringBuffer().append("").append(formatNumber(loanDebt)).toString(), renderer.offsetX + 64 + 25, renderer.offsetY + 44, 0, 17, 0);
			drawText(new StringBuffer().append("").append(cursorY).append("%").toString(), renderer.offsetX + 64 + 25, renderer.offsetY + 44 + 15, 0, 17, 0);
			// Only the field whose index matches bankSelection gets focus, so at most one of the
			// two fields can be edited at a time.
			itemCount = editNumberField(67, 68, 50, 12, 8, bankSelection == 0, itemCount);
			pendingBonus = editNumberField(67, 83, 50, 12, 8, bankSelection == 1, pendingBonus);
			// Selections 2 and 3 are the two buttons drawn 13 pixels apart; the focused one
			// switches to image 1 while blinking, and button 3 takes the hints[14] label in place
			// of hints[13].
			for(int l = 2; l <= 3; l++) {
				int ystat = renderer.offsetY + 128 - 48;
				int buttonImage = 0;
				if(l == bankSelection && blinkTick % 10 > 5) {
					buttonImage = 0 + 1;
				}
				String text = hints[13][0];
				if(l == 3) {
					text = hints[14][0];
				}
				renderer.drawImage(renderer.offsetX + 64, (ystat) + (l - 2) * 13 + 20, buttonImage, 0, 0);
				drawText(text, renderer.offsetX + 64, (ystat) + (l - 2) * 13 + 2 + 20, 0, 17, 0);
			}
		} else {
			stats_x_end += 25;
			renderer.drawImage(renderer.offsetX + 64, renderer.offsetY + stats_x_end, 14, 0, 0);
			renderer.drawImage(renderer.offsetX + 64, renderer.offsetY + stats_x_end, 19, 0, 0);
			// Mode 0 offers the two choices hints[12] and hints[14], mode 1 adds altLabels as a
			// third choice, and mode 3 draws the help rows in place of a menu.
			if(bankMode == 0) {
				stats_x_end += 30;
				drawPagedList(messageLines, 2, 64, stats_x_end - 5, 1);
				showMenu(hints[12], hints[14]);
			} else if(bankMode == 1) {
				stats_x_end += 30;
				drawPagedList(messageLines, 2, 64, stats_x_end - 5, 1);
				showMenu3(altLabels, hints[12], hints[14]);
			} else if(bankMode == 3) {
				stats_x_end += 30;
				drawMenuRows(helpTitles, hintLines, 2, 64, stats_x_end, 0);
			}
		}
	}

	private void drawLoanMenu() {// DISEGNA E AGGIORNA IL MENU PER L'ACCENSIONE DI UN MUTUO
		boolean keyUp = canvas.keys[1];
		boolean keyDown = canvas.keys[6];
		// Loan focus handling follows the bank screen: only in loanMode 2 do the keys move
		// loanSelection between 0 and 3, setting digitCount from the field that now has focus.
		if(keyUp && loanMode == 2) {
			loanSelection = loanSelection > 0 ? loanSelection - 1 : 0;
			if(loanSelection == 0 && loanAmountA != 0) {
				digitCount = (byte) new StringBuffer().append("").append(loanAmountA).toString().length();
			} else if(loanSelection == 1 && loanAmountB != 0) {
				digitCount = (byte) new StringBuffer().append("").append(loanAmountB).toString().length();
			} else
				digitCount = 0;
			clearKeys();
		} else if(keyDown && loanMode == 2) {// DEFINISCI DUE AZIONI ALTERNATIVE
			loanSelection = loanSelection < 3 ? loanSelection + 1 : 3;
			if(loanSelection == 0 && loanAmountA != 0) {
				digitCount = (byte) new StringBuffer().append("").append(loanAmountA).toString().length();
			} else if(loanSelection == 1 && loanAmountB != 0) {
				digitCount = (byte) new StringBuffer().append("").append(loanAmountB).toString().length();// SALVA I LORO VALORI DANDO ALLA VARIABILE DIGITCOUNT IL NUMERO DELLE CIFRE DELLA SOMMA
			} else
				digitCount = 0;
			clearKeys();
		}
		int stats_x_end = 7;
		renderer.drawPanel(renderer.offsetX + 64, renderer.offsetY, 5, 17, 0);
		renderer.drawImage(renderer.offsetX + 64, renderer.offsetY, 23, 0, 0);
		drawText(textTable[9][3][0], renderer.offsetX + 64, renderer.offsetY + stats_x_end, 0, 17, 0);
		if(loanMode == 2) {// SE LA MODALITA' È UGUALE A 2 FA VERIFICHE SULLE SCELTE NEL MENU
			renderer.drawPrimitive(255, 0, 0, 0, 0);
			// The grid matches the bank form except that rows are 15 pixels tall, so the labels,
			// amounts and fields below are spaced by 15 as well.
			for(int l = 0; l < 10; l++) {
				renderer.drawPrimitive(renderer.offsetX + 64 - 55 * (l % 2), renderer.offsetY + 25 + 15 * (l / 2), 55, 15, 4);
			}
			for(int l = 0; l < textTable[17].length; l++) {
				drawText(textTable[17][l][0], renderer.offsetX + 64 - 25, renderer.offsetY + 44 + l * 15, 0, 17, 0);
			}
			drawText(new StringBuffer().append("").append(formatNumber(cash)).toString(), renderer.offsetX + 64 + 25, renderer.offsetY + 44 - 15, 0, 17, 0);
			renderer.drawImage(renderer.offsetX + 64 - 25, renderer.offsetY + 44 - 11, 108, 0, 0);

			drawText(new StringBuffer().append("").append(formatNumber(bankedCash)).toString(), renderer.offsetX + 64 + 25, renderer.offsetY + 44, 0, 17, 0);
			// The edit form shows bankedCash and bonusRate, not loanDebt and cursorY as on the bank
			// form.
			drawText(new StringBuffer().append("").append(bonusRate).append("%").toString(), renderer.offsetX + 64 + 25, renderer.offsetY + 44 + 15, 0, 17, 0);
			loanAmountA = editNumberField(66, 72, 50, 13, 8, loanSelection == 0, loanAmountA);
			loanAmountB = editNumberField(66, 87, 50, 13, 8, loanSelection == 1, loanAmountB);
			for(int l = 2; l <= 3; l++) {
				int ystat = renderer.offsetY + 128 - 45;
				int buttonImage = 0;
				if(l == loanSelection && blinkTick % 10 > 5) {
					buttonImage = 0 + 1;
				}
				String text = hints[13][0];
				if(l == 3) {
					text = hints[14][0];
				}
				renderer.drawImage(renderer.offsetX + 64, (ystat) + (l - 2) * 13 + 20, buttonImage, 0, 0);
				drawText(text, renderer.offsetX + 64, (ystat) + (l - 2) * 13 + 2 + 20, 0, 17, 0);
			}
		} else {
			stats_x_end += 30;
			renderer.drawImage(renderer.offsetX + 64, renderer.offsetY + stats_x_end, 14, 0, 0);
			renderer.drawImage(renderer.offsetX + 64, renderer.offsetY + stats_x_end, 18, 0, 0);

			if(loanMode == 0) {
				stats_x_end += 20;
				// At difficulty 2 mode 0 draws rows with the hints[14] labels and no two-way menu,
				// while every other difficulty gets the paged list with hints[12] and hints[14] as
				// choices.
				if(difficulty == 2) {
					drawMenuRows(messageLines, hints[14], 2, 64, stats_x_end, 1);
				} else {
					drawPagedList(messageLines, 2, 64, stats_x_end, 1);
					showMenu(hints[12], hints[14]);
				}
			} else if(loanMode == 1) {
				stats_x_end += 30;
				// At difficulty 2 mode 1 offers only altLabels and hints[14]; other difficulties
				// draw the list one unit narrower and also offer hints[12].
				if(difficulty == 2) {
					drawPagedList(messageLines, 2, 64, stats_x_end, 1);
					showMenu(altLabels, hints[14]);
				} else {
					drawPagedList(messageLines, 1, 64, stats_x_end, 1);
					showMenu3(altLabels, hints[12], hints[14]);
				}
			} else if(loanMode == 3) {
				stats_x_end += 25;
				drawMenuRows(helpTitles, hintLines, 2, 64, stats_x_end, 0);
			}
		}
	}

	private void drawUpgradeMenu() {// DISEGNA IL MENU DEL POTENZIAMENTO
		int ystat = 0;
		renderer.drawPanel(renderer.offsetX + 64, renderer.offsetY, 5, 17, 0);
		renderer.drawImage(renderer.offsetX + 64, renderer.offsetY, 23, 0, 0);
		ystat += 2;
		drawText(textTable[9][4][0], renderer.offsetX + 64, renderer.offsetY + 5 + ystat, 0, 17, 0);
		ystat += 30;
		renderer.drawImage(renderer.offsetX + 64, (renderer.offsetY + 2) + ystat, 14, 0, 0);
		renderer.drawImage(renderer.offsetX + 64, (renderer.offsetY + 2) + ystat, 22, 0, 0);
		ystat += 20;
		// State 3 draws the help rows with 3 in place of the 2 used by the other panels; all other
		// states share the paged list and differ only in which menu choices follow.
		if(mode4State == 3) {
			drawMenuRows(helpTitles, hintLines, 3, 64, ystat, 0);
		} else {
			drawPagedList(messageLines, 2, 64, ystat, 1);
			if(mode4State == 0) {
				showMenu(hints[12], hints[14]);
			} else if(mode4State == 2) {
				// State 2 offers hints[17], hints[18] and hints[14], and state 1 swaps the first
				// choice for altLabels.
				showMenu3(hints[17], hints[18], hints[14]);
			} else if(mode4State == 1) {
				showMenu3(altLabels, hints[18], hints[14]);
			}
		}

	}
}
