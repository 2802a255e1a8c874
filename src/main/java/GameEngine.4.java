/**
 * Draws a port screen and its paged menu inside a 128-by-128 area offset by renderer.originX and
 * renderer.originY, keeping nearly all screen and game state in static fields shared between
 * calls. handleMenu is the per-frame entry: it first calls drawPortScreen, which calls drawHud,
 * updateLayout and drawDateLine in that order, then reads canvas.pressed to change either the menu
 * page or, in editMode, the cursor of the open page, and draws that page. drawHud also moves an
 * exit animation through stats[16], and once that passes 50 it builds messageLines from text 141
 * with its placeholders filled. blinkTick is only read here and drives the frame cycle, the
 * blinking and the shot timing.
 */
public class GameEngine {

	/**
	 * Page 1 of the menu shows the wrapped messageLog only while this is positive; otherwise it
	 * shows hint 42.
	 */
	byte pending;

	public static byte index = (byte) 0;

	private static String[] infoLines;
	private static String[] messageLines = new String[] { "" };
	private static int scrollOffset = -32;
	private static int listY;
	private static byte chosenIndex;

	/**
	 * Counted from the left of the three right-hand counters; -1 means no counter flashes.
	 */
	private byte flashSlot;
	private byte flashTimer;
	private static byte pageIndex;

	private static short cargoLoad;
	private static byte bonusCount;

	private static byte bonusKind;
	private static byte bonusValue;
	private static int bonusBase;
	private static int bonusValue2;
	private static int bonusBase2;
	private static byte bonusValue3, bonusBase3;
	/**
	 * Only the first bonusCount entries are read; each value selects a textTable[22] entry listed
	 * on menu page 2.
	 */
	private static byte[] bonusHistory = new byte[17];
	private static String[] helpLines;
	private static int storedValue;
	private static byte fame;

	private static byte cursorRow;
	/**
	 * Month index into textTable[21] for the date line, and the value substituted for %M.
	 */
	private static byte cursor = (byte) 0;
	private static int currentTask = 0;

	private static byte itemCursor = (byte) 0;
	private static short[] hitBox = new short[9];
	private static short[] addBase = new short[4];
	private static short[] itemUnitCost = new short[9];
	private static short[] itemBought = new short[9];
	private static boolean editMode;
	private static boolean confirming;
	/**
	 * Day of the month; it picks the ordinal suffix and is substituted for %D.
	 */
	private static byte dayNumber = (byte) 0;
	/**
	 * Printed after the comma on the date line, and the default value for any % placeholder other
	 * than M, D, G or R.
	 */
	private static short amount = (short) 1700;
	private static byte menuPage;

	private static Renderer renderer;
	private static Controller canvas;
	private static String[][][] textTable;
	/**
	 * Indices used here: 0 selects the sprite whose height sizes the exit fill, 1 over 15 sizes
	 * the gauge, 2 is the left counter and gates shots, 4 to 6 are the right counters, 8 is the
	 * shot interval in ticks, 10 flags the exit, 11 and 12 are the sprite x and y, and 16 is the
	 * exit offset added to y.
	 */
	private static short[] stats = new short[18];
	public static byte inputAction;
	private static int blinkTick;
	private static short cargoCapacity = (short) 0;
	/**
	 * Formatted into %G and bucketed by magnitudeLabel for %R.
	 */
	private static int cash = (int) 0;
	private static byte cursorSlot;
	private static byte dir;
	private static byte currentPort = (byte) 0;
	private static String[][] hints;
	private static byte bonusCounter;
	private static byte codeJ;
	/**
	 * drawHud passes this to blit as the sprite index drawn at the moving position.
	 */
	private static byte attackRange = (byte) 2;
	private boolean busy2 = false;
	/**
	 * Set by updateLayout to 11, 12 or 13; drawHud uses it both as a sprite index and as a
	 * vertical offset added to y.
	 */
	private int menuIndex = 11;
	private static StringBuffer logBuffer;


	/**
	  * Draws the port screen: its entries, the selection cursor with the
	  * selected entry's name, the character sprites and the bottom hint bar.
	  */
	private void drawPortScreen() {
		// Each row is {type, x, y}; loc[i] holds flattened {sprite, x, y} triples of extra sprites
		// for row i.
		short[][] enemies = enemySpawns[currentPort];
		logMessage(new StringBuffer().append("port=").append(currentPort).toString());
		short[][] loc = animFrames[currentPort];

		selected = 0;
		busy2 = false;
		renderer.blit(renderer.originX + 64, renderer.originY, 23, 0, 0);
		drawText(textTable[13][currentPort][0], renderer.originX + 64, renderer.originY + 8, 0, 17, 0);

		for (int i = 0; i < enemies.length; i++) {
			// The sprite index is 24 plus the type, plus 6 on odd ports; for example type 2 at
			// port 3 gives 24 + 2 + 6 = 32.
			renderer.blit(renderer.originX + enemies[i][1], renderer.originY + enemies[i][2], 24 + enemies[i][0] + currentPort % 2 * 6, 0, 0);
			// Steps by 3 because each extra sprite takes three values.
			for (int j = 0; j < loc[i].length; j += 3) {
				renderer.blit(renderer.originX + loc[i][j + 1], renderer.originY + loc[i][j + 2], loc[i][j], 0, 0);
			}
		}

		// cursorSlot must be a valid row index for the current port.
		String string = textTable[9][enemies[cursorSlot][0]][0];
		renderer.blit(renderer.originX + enemies[cursorSlot][1], renderer.originY + enemies[cursorSlot][2] - 5, 36, 0, 0);
		// Adding half the width of sprite 36 (>> 1) centres the name on the label sprite.
		drawText(string, renderer.originX + enemies[cursorSlot][1] + (renderer.spriteSizes[36][0] >> 1), renderer.originY + enemies[cursorSlot][2] + 2 - 5, 0, 17, 0);
		drawSprite(renderer.originX + enemies[cursorSlot][1] + (renderer.spriteSizes[36][0] >> 1), renderer.originY + enemies[cursorSlot][2] + renderer.spriteSizes[36][1]);

		// drawHud runs before updateLayout, so it draws with the menuIndex from the previous call,
		// or 11 on the first.
		drawHud();

		updateLayout();

		renderer.drawBox(renderer.originX, renderer.originY + 128, 7, 36, 0);
		drawText(new StringBuffer().append(hints[25][0]).append(" ").append(hints[25][1]).toString(), renderer.originX + 64, renderer.originY + 128 - 7, 0, 17, 0);
		drawDateLine();
	}

	/**
	  * @return Index of the first entry of the current port whose type is
	  *         {@code 1}, or {@code 0} if there is none.
	  */
	private byte findSelectedIndex() {
		// Returns 0 both when entry 0 has type 1 and when no entry does, so callers cannot tell
		// these cases apart.
		for (byte i = 0; i < enemySpawns[currentPort].length; i++) {
			if (enemySpawns[currentPort][i][0] == 1) {
				return i;
			}
		}
		return 0;
	}

	/**
	  * Draws the date line (month, day with its ordinal suffix, year) near
	  * the bottom of the screen.
	  */
	private void drawDateLine() {
		String ext = "th";
		// Only 2, 22, 3 and 23 are tested besides 1, 21 and 31, so 11, 12 and 13 keep "th".
		if (dayNumber != 1 && dayNumber != 31 && dayNumber != 21) {
			if (dayNumber == 2 || dayNumber == 22) {
				ext = "nd";
			} else if (dayNumber == 3 || dayNumber == 23) {
				ext = "rd";
			}
		} else {
			ext = "st";
		}
		// No space follows the comma; with dayNumber 22 and amount 1700 the tail reads
		// "22nd,1700".
		drawText(new StringBuffer().append(textTable[21][cursor][0]).append(" ").append(dayNumber).append(ext).append(",").append(amount).toString(), renderer.originX + 1, renderer.originY + 128 - 23, 0, 20, 0);
	}

	/**
	  * Picks the animation frame (11 to 13) from the tick counter in a
	  * 30-tick cycle.
	  */
	private final void updateLayout() {
		menuIndex = 11;
		// Example: blinkTick 47 gives 47 % 30 = 17, so menuIndex becomes 12; a negative blinkTick
		// gives a negative remainder and stays at 11.
		if (blinkTick % 30 >= 10 && blinkTick % 30 < 20) {
			menuIndex++;
		} else if (blinkTick % 30 >= 20) {
			menuIndex += 2;
		}
	}

	/**
	  * Draws the character sprites and, in state 9, the gauge bar. While the
	  * exit animation runs it advances; once past its end, message 141 is
	  * loaded with its placeholders filled in.
	  */
	private final void drawHud() {
		// While the exit flag is set, stats[16] grows by 5 per call and moves both sprites down.
		if (stats[10] == 1) {
			stats[16] += 5;
			// Covers an 80-pixel-wide strip centred on stats[11], as tall as sprite stats[0].
			renderer.fillRect(stats[11] - 40, stats[12] + menuIndex - renderer.spriteSizes[stats[0]][1], 80, renderer.spriteSizes[stats[0]][1], 0);

			// Starting from 0, the eleventh call reaches 55 and triggers; nothing here clears
			// stats[10] or stats[16], so the message is rebuilt on every later call while they
			// keep these values.
			if (stats[16] > 50) {
				dir = 8;
				messageLines = loadText(141);
				logBuffer = new StringBuffer(messageLines[0]);

				inputAction = (byte) 0;

				/* replace %M, %D, %G, %R and any other %x with their values */
				for (int i = 0; i < logBuffer.length(); i++) {
					if (logBuffer.charAt(i) == '%') {
						// sz defaults to amount and is replaced by cursor for %M and by dayNumber
						// for %D; for example "%D/%M" with day 5 and month 3 becomes "5/3".
						short sz = amount;
						if (logBuffer.charAt(i + 1) == 'M') {
							sz = cursor;
						} else if (logBuffer.charAt(i + 1) == 'D') {
							sz = dayNumber;
						}
						if (logBuffer.charAt(i + 1) == 'G') {
							// Each placeholder's two characters are deleted and the value inserted
							// at the same index, so scanning goes on through the inserted text.
							logBuffer.delete(i, i + 2);
							logBuffer.insert(i, formatNumber(cash));
						} else if (logBuffer.charAt(i + 1) == 'R') {
							logBuffer.delete(i, i + 2);
							logBuffer.insert(i, magnitudeLabel(cash));
						} else {
							logBuffer.delete(i, i + 2);
							logBuffer.insert(i, sz);
						}
					}
				}

				// The filled text is wrapped into display lines, and the buffer is dropped once
				// they are built.
				messageLines = wrapText(logBuffer.toString());
				logBuffer = null;
			}
		}

		// On port 4, unless dir is 9, both sprites are drawn 20 pixels to the right.
		if (currentPort == 4 && dir != 9) {
			// When dir is 12, each sprite is drawn 7 pixels lower.
			if (dir == 12) {
				renderer.blit(stats[11] + 20, stats[12] + menuIndex + stats[16] + 7, attackRange, 0, 0);
			} else {
				renderer.blit(stats[11] + 20, stats[12] + menuIndex + stats[16], attackRange, 0, 0);
			}

			// While stats[10] is 1, a fill of the full 128-by-128 area is drawn in place of the
			// second sprite.
			if (stats[10] == 1) {
				renderer.fillRect(renderer.originX, renderer.originY, 128, 128, 0);
			} else {
				if (dir == 12) {
					renderer.blit(stats[11] + 20, stats[12] + menuIndex + 7, menuIndex, 0, 0);
				} else {
					renderer.blit(stats[11] + 20, stats[12] + menuIndex, menuIndex, 0, 0);
				}
			}
		} else {
			if (dir == 12) {
				renderer.blit(stats[11], stats[12] + menuIndex + stats[16] + 7, attackRange, 0, 0);
			} else {
				renderer.blit(stats[11], stats[12] + menuIndex + stats[16], attackRange, 0, 0);
			}

			if (stats[10] == 1) {
				renderer.fillRect(renderer.originX, renderer.originY, 128, 128, 0);
			} else {
				if (dir == 12) {
					renderer.blit(stats[11], stats[12] + menuIndex + 7, menuIndex, 0, 0);
				} else {
					renderer.blit(stats[11], stats[12] + menuIndex, menuIndex, 0, 0);
				}
			}
		}

		if (dir == 9) {
			renderer.blit(renderer.originX, renderer.originY + 128 - renderer.spriteSizes[70][1], 70, 0, 0);

			// Gauge width out of 59 pixels; for example stats[1] 30 and stats[15] 60 give 29, and
			// the fill covers the other 30 pixels starting at x 12 + 29.
			int pw = stats[1] * 59 / stats[15];
			renderer.fillBar(255, 0, 0, 0, 0);
			renderer.fillBar(12 + pw + renderer.originX, renderer.originY + 128 - 6, 59 - pw, 2, 5);

			// Fires only when no exit runs and the counter is positive, once every stats[8] ticks;
			// with stats[8] 15 that is at ticks 0, 15, 30 and so on.
			if (stats[10] == 0 && stats[2] > 0 && blinkTick % stats[8] == 0) {
				fireShot((byte) 0, 0);
			}
		}
	}

	/**
	  * Maps an amount to one of eleven magnitude labels.
	  *
	  * @param value Amount to bucket.
	  * @return One of the textTable[29] magnitude-slot strings.
	  */
	private String magnitudeLabel(int value) {
		int slot;
		// Each lower bound is inclusive; for example 2500 falls in slot 2 and 750000 in slot 5,
		// while negative values and values of 20000000 or more reach slot 10.
		if (value >= 0 && value < 100) {
			slot = 0;
		} else if (value >= 100 && value < 1000) {
			slot = 1;
		} else if (value >= 1000 && value < 10000) {
			slot = 2;
		} else if (value >= 10000 && value < 100000) {
			slot = 3;
		} else if (value >= 100000 && value < 500000) {
			slot = 4;
		} else if (value >= 500000 && value < 1000000) {
			slot = 5;
		} else if (value >= 1000000 && value < 2000000) {
			slot = 6;
		} else if (value >= 2000000 && value < 5000000) {
			slot = 7;
		} else if (value >= 5000000 && value < 10000000) {
			slot = 8;
		} else if (value >= 10000000 && value < 20000000) {
			slot = 9;
		} else {
			slot = 10;
		}
		return textTable[29][slot][0];
	}

	/**
	  * Draws the top counters (stats[2] on the left, stats[4..6] on the
	  * right) with their icons; the slot in flashSlot blinks until
	  * flashTimer runs out.
	  */
	private final void drawCountdown() {
		int top = 1;
		int x = 128;
		int textY = 23;
		int margin = 10;
		int gap = 10;
		// The left counter shows icon 71 with stats[2] printed below it at textY.
		renderer.blit(margin + renderer.originX, top + renderer.originY, 71, 0, 0);
		drawText(new StringBuffer().append("").append(stats[2]).toString(), renderer.originX + margin, renderer.originY + textY, 0, 20, 0);
		x -= margin;
		x += renderer.originX;
		// Lays out from the right edge leftwards: slot 0 is rightmost and shows stats[4], and each
		// step moves left by the icon width plus gap. Icons 73, 75 and 77 carry overlays 74, 76
		// and 78.
		for (byte slot = 0; slot < 3; slot++) {
			renderer.blit(x - renderer.spriteSizes[73 + slot * 2][0], top + renderer.originY, 73 + slot * 2, 0, 0);
			drawText(new StringBuffer().append("").append(stats[4 + slot]).toString(), (x - renderer.spriteSizes[73 + slot * 2][0]) + 5, renderer.originY + textY, 0, 20, 0);
			// 2 - slot turns the right-to-left slot into a left-to-right index, so flashSlot 0
			// marks the leftmost counter; the overlay shows only on even ticks.
			if (2 - slot == flashSlot && blinkTick % 2 == 0) {
				renderer.blit((x - renderer.spriteSizes[73 + slot * 2 + 1][0]) + 2, (top + renderer.originY) - 3, 73 + slot * 2 + 1, 0, 0);
			}
			x -= renderer.spriteSizes[73 + slot * 2][0] + gap;
		}

		// flashTimer keeps decreasing after it reaches 0 and, being a byte, wraps, so flashSlot is
		// set to -1 again every 256 calls.
		flashTimer--;
		if (flashTimer == 0) {
			flashSlot = (byte) -1;
		}
	}

	/**
	  * Draws the port screen with its menu: up/down either switch the menu
	  * page or, in edit mode, scroll within the open page, which is then
	  * drawn.
	  */
	private void handleMenu() {
		drawPortScreen();

		// Up is checked first, so when both keys are held only up acts.
		boolean upPressed = canvas.pressed[1];
		boolean downPressed = canvas.pressed[6];
		if (upPressed) {
			{
				// In edit mode the keys move the open page's cursor, with each cursor held at its
				// lower bound of 0.
				if (editMode) {
					if (menuPage == 4) {
						pageIndex = pageIndex == 0 ? (byte) 0 : --pageIndex;
					} else if (menuPage == 3) {
						itemCursor = itemCursor == 0 ? (byte) 0 : --itemCursor;
					} else {
						cursorRow = cursorRow == 0 ? (byte) 0 : --cursorRow;
					}
					// Every case clears the keys except scrolling on page 1.
					if (menuPage != 1) {
						clearKeys();
					}
				} else {
					// Wraps around the textTable[11] page count; with five pages, up from page 0
					// goes to page 4.
					menuPage = (byte) (menuPage > 0 ? menuPage - 1 : textTable[11].length - 1);
					clearKeys();
				}
			}
		} else if (downPressed) {
			{
				if (editMode) {
					if (menuPage == 4) {
						// pageIndex stops at 2, matching the last page of the stats list.
						pageIndex = pageIndex == 2 ? (byte) 2 : ++pageIndex;
					} else if (menuPage == 3) {
						if (itemCursor < bonusCounter - 1) {
							itemCursor++;
						}
					} else {
						// When codeJ is 50 the list ends at row bonusCount - 1; otherwise one
						// extra row, index bonusCount, shows textTable[22][codeJ].
						if (codeJ == 50) {
							cursorRow = (byte) (cursorRow == bonusCount - 1 ? bonusCount - 1 : ++cursorRow);
						} else {
							cursorRow = cursorRow == bonusCount ? bonusCount : ++cursorRow;
						}
					}
					if (menuPage != 1) {
						clearKeys();
					}
				} else {
					menuPage = (byte) (menuPage < textTable[11].length - 1 ? menuPage + 1 : 0);
					clearKeys();
				}
			}
		}
		if (editMode) {
			byte titleIndex = menuPage;
			if (menuPage == 4) {
				// Page 4 takes its title from the entry currentTask places after the page's own
				// index.
				titleIndex = (byte) (menuPage + currentTask);
			}
			renderer.drawBox(renderer.originX + 64, renderer.originY, 5, 17, 0);
			renderer.blit(renderer.originX + 64, renderer.originY, 23, 0, 0);
			drawText(textTable[12][titleIndex][0], renderer.originX + 64, renderer.originY + 7, 0, 17, 0);
			if (menuPage == 0) {
				// Help lines appear only when fame is nonzero and chosenIndex is 0.
				if (fame != 0 && chosenIndex == 0) {
					for (int j = 0; j < helpLines.length; j++) {
						drawText(helpLines[j], renderer.originX + 64, renderer.originY + 20 + j * 10, 0, 17, 0);
					}
				}
				int i = 0;
				for (; i < infoLines.length; i++) {
					drawText(infoLines[i], renderer.originX + 64, renderer.originY + 40 + i * 10, 0, 17, 0);
				}

				// Shows the gain of the active bonus kind; for example kind 2 with bonusValue2 12
				// and bonusBase2 7 prints "(5 ...)" just below the last info line, because i still
				// holds the line count.
				if (bonusKind == 1 && bonusValue > 0
						|| bonusKind == 2 && bonusValue2 > 0
						|| bonusKind == 5 && bonusValue3 > 0) {
					int k = bonusValue - bonusBase;
					if (bonusKind == 2) {
						k = bonusValue2 - bonusBase2;
					} else if (bonusKind == 5) {
						k = bonusValue3 - bonusBase3;
					}
					drawText(new StringBuffer().append("(").append(k).append(" ").append(hints[38][0]).append(")").toString(), renderer.originX + 64, renderer.originY + 43 + i * 10, 0, 17, 0);
				}
			} else if (menuPage == 1) {
				if (pending > 0) {
					drawPagedList(wrapText(messageLog.toString()), 4, 64, 25, 0);
				}

				// Four lines per page; 8 lines give 8 / 4 = 2, which drops to 1 because it divides
				// evenly, while 9 lines stay at 2.
				int length = wrapText(messageLog.toString()).length;
				byte lastPage = (byte) (length / 4);
				if (length % 4 == 0) {
					lastPage--;
				}

				// Sprite 110 shows when earlier pages exist and 109 when later ones do, both at
				// the same spot.
				if (pageIndex > 0) {
					renderer.blit(renderer.originX + 64, renderer.originY + 128 - 45 - renderer.spriteSizes[110][1], 110, 0, 0);
				}
				if (pageIndex < lastPage) {
					renderer.blit(renderer.originX + 64, renderer.originY + 128 - 45 - renderer.spriteSizes[110][1], 109, 0, 0);
				}
				if (pending <= 0) {
					drawText(hints[42][0], renderer.originX + 64, renderer.originY + 40, 0, 17, 0);
				}
			} else if (menuPage == 2) {
				if (confirming) {
					drawPagedList(messageLines, 3, 64, 25, 1);
				} else {
					listY = 20;

					// Draws at most four rows; with cursorRow 6, rows 0 to 2 are skipped and rows
					// 3 to 6 are drawn, keeping the cursor row in view.
					int visibleRows = 3;
					byte shown = 0;
					for (int row = 0; row < bonusCount; row++) {
						if (cursorRow > visibleRows && row < cursorRow - visibleRows || shown > visibleRows) {
							continue;
						}
						shown++;
						if (row == cursorRow) {
							renderer.blit(renderer.originX + 10, renderer.originY + listY, 51, 0, 0);
						}
						// Lines within an entry are 9 pixels apart, and each entry is followed by
						// another 13.
						for (int line = 0; line < textTable[22][bonusHistory[row]].length; line++) {
							drawText(textTable[22][bonusHistory[row]][line], renderer.originX + 18, renderer.originY + listY, 0, 20, 0);
							if (line != textTable[22][bonusHistory[row]].length - 1) {
								listY += 9;
							}
						}

						listY += 13;
					}

					if (codeJ != 50) {
						if (cursorRow == bonusCount) {
							renderer.blit(renderer.originX + 10, renderer.originY + listY, 51, 0, 0);
						}
						for (int line = 0; line < textTable[22][codeJ].length; line++) {
							drawText(textTable[22][codeJ][line], renderer.originX + 18, renderer.originY + listY, 0, 20, 0);
							if (line != textTable[22][codeJ].length - 1) {
								listY += 9;
							}
						}
					}
				}
			} else if (menuPage == 3) {
				listY = 20;

				// Each field shows a label; its first line also gets a colon and a value for the
				// item at itemCursor: name, amount bought, hitBox and unit cost.
				for (int field = 0; field < textTable[28].length; field++) {
					for (int line = 0; line < textTable[28][field].length; line++) {
						listY += line * 13;
						drawText(textTable[28][field][line], renderer.originX + 32, (5 + renderer.originY) + listY, 0, 17, 0);

						if (line == 0) {
							drawText(":", renderer.originX + 64, renderer.originY + listY, 0, 17, 0);

							String value = textTable[14][itemCursor][0];
							if (field == 1) {
								value = new StringBuffer().append("").append(itemBought[itemCursor]).toString();
							} else if (field == 2) {
								value = new StringBuffer().append("").append(formatNumber(hitBox[itemCursor])).toString();
							} else if (field == 3) {
								value = new StringBuffer().append("").append(formatNumber(itemUnitCost[itemCursor])).toString();
							}
							int color = 0;
							// The unit cost is coloured 2 when above hitBox and 1 when below it,
							// but only for items with a nonzero bought count.
							if (field == 3 && itemUnitCost[itemCursor] > hitBox[itemCursor] && itemBought[itemCursor] != 0) {
								color = 2;
							} else if (field == 3 && itemUnitCost[itemCursor] < hitBox[itemCursor] && itemBought[itemCursor] != 0) {
								color = 1;
							}
							drawText(value, renderer.originX + 64 + 32, 5 + renderer.originY + listY, color, 17, 0);
						}
					}
					listY += 13;
				}
			} else if (menuPage == 4) {
				int rowY = 10;
				int rowCount = 0;
				// Starts at entry pageIndex * 4 and draws up to four entries, each 13 pixels
				// below the last.
				for (int entry = pageIndex * 4; entry < textTable[25].length && rowCount < 4; entry++) {
					rowCount++;
					rowY += 13;
					for (int line = 0; line < textTable[25][entry].length; line++) {
						rowY += line * 9;
						drawText(textTable[25][entry][line], renderer.originX + 64 - 32, renderer.originY + 5 + rowY, 0, 17, 0);
						if (line == 0) {
							// Entry 6 gets no colon and an empty value.
							if (entry != 6) {
								drawText(":", renderer.originX + 64, renderer.originY + rowY + 4, 0, 20, 0);
							}
							if (entry == 0 || entry == 1) {
								// Entries 0 and 1 print multi-line text for the current task from
								// tables 26 and 27.
								String values[] = textTable[26][currentTask];
								if (entry == 1) {
									values = textTable[27][currentTask];
								}
								for (int n = 0; n < values.length; n++) {
									drawText(values[n], (renderer.originX + 64 + 32) - 3, (5 + renderer.originY + rowY) + n * 9, 0, 17, 0);
								}

							} else {
								// stats[1]/stats[15] is the default, used by entry 2 and any entry
								// past 9.
								String value = new StringBuffer().append(stats[1]).append("/").append(stats[15]).toString();
								if (entry == 3) {
									value = new StringBuffer().append(cargoLoad).append("/").append(cargoCapacity).toString();
								} else if (entry == 4) {
									value = new StringBuffer().append(stats[2]).append("/(").append(stats[3]).append(hints[40][0]).append(")").toString();
								} else if (entry == 5) {
									value = new StringBuffer().append("").append(stats[8]).toString();
								} else if (entry == 6) {
									value = "";
								} else if (entry == 7) {
									value = new StringBuffer().append("").append(stats[6]).toString();
								} else if (entry == 8) {
									value = new StringBuffer().append("").append(stats[5]).toString();
								} else if (entry == 9) {
									value = new StringBuffer().append("").append(stats[4]).toString();
								}
								drawText(value, renderer.originX + 64 + 32, 5 + renderer.originY + rowY, 0, 17, 0);
							}
						}
					}

				}

			}
			// Page arrows for pages 3 and 4 follow the same limits as the key handling above.
			if ((menuPage == 3 && itemCursor > 0) || (menuPage == 4 && pageIndex > 0)) {
				renderer.blit(renderer.originX + 64, renderer.originY + 128 - 45, 110, 0, 0);
			}
			if ((menuPage == 3 && itemCursor < bonusCounter - 1) || (menuPage == 4 && pageIndex < 2)) {
				renderer.blit(renderer.originX + 64, renderer.originY + 128 - 45, 109, 0, 0);
			}
		} else {
			drawStats();
		}

		renderer.drawBox(renderer.originX, renderer.originY + 128, 7, 36, 0);
		// Edit mode shows hint 37 on sprite 37 in place of the two-part hint 26.
		if (editMode) {
			renderer.blit(renderer.originX + 64 - (renderer.spriteSizes[37][0] >> 1), renderer.originY + 128 - 40, 37, 0, 0);
			drawText(hints[37][0], renderer.originX + 64, renderer.originY + 128 - 38, 0, 17, 0);
		} else {
			drawText(new StringBuffer().append(hints[26][0]).append(" ").append(hints[26][1]).toString(), renderer.originX + 64, renderer.originY + 128 - 7, 0, 17, 0);
		}
		// The bonus list, when not confirming, gets an extra hint 36 at the bottom left.
		if (editMode && menuPage == 2 && !confirming) {
			renderer.blit(renderer.originX + 5, (renderer.originY + 128 - 7) - 3, 37, 0, 0);
			drawText(hints[36][0], renderer.originX + 5 + (renderer.spriteSizes[37][0] >> 1), renderer.originY + 128 - 7 - 1, 0, 17, 0);
		}
		drawDateLine();
	}

	/**
	 * Page 1 wraps this text and uses its line count to find the last page.
	 */
	StringBuffer messageLog;
	private final byte maxUnits;
	private byte selected;
	private int bullets[][];
	private final byte cellHeight2;
	private final byte frameDelay;
	private final byte colStep;
	private byte spawnCycle;
	private short[][] array;

}
