import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneRenderer {
	
	private int bufferTilesX;
	
	private int bufferTilesY;
	
	private int bufferWidth;
	
	private int bufferHeight;
	
	private Image bufferImage;
	
	private Graphics bufferGraphics;
	
	private int scrollX;
	
	private int scrollY;
	public int viewX;
	public int viewY;
	public int pendingFlag = 0;
	public Image tileImage;
	
	public static int spritesLoaded;
	
	public byte[][] spriteData;
	
	public Image[] pngImages;
	
	public static int pngImageCount;
	
	public byte[] mapData;
	
	public int mapStride;
	
	public int tileTotal;
	
	public int mapWidth;
	
	public int mapHeight;
	
	public int loadLimit = 0;
	public int loadedCount = 0;
	
	public short[] spriteOffsets;
	
	public int fontBase;
	
	public char charCode;
	
	public int charWidth;
	
	public int charHeight;
	
	public Image[] spriteImages;
	
	// Each command is six shorts; the last one is the command type.
	private short[] commands;
	
	public int commandCount;
	
	public MainCanvas owner;
	private static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
	private static final byte[] trnsChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
	private static final byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

	public SceneRenderer(MainCanvas owner) {
		this.owner = owner;
	}

	public void initArrays() {
		this.spriteImages = new Image[this.spriteData.length];
		this.commands = new short[5000];
		this.pngImages = new Image[pngImageCount];
	}

	/**
	 * The buffer is one tile wider on each side than requested, at 8 px per tile: 26 tiles give 28
	 * tiles, 224 px.
	 */
	public void createBackBuffer(int tilesX, int tilesY) {
		this.bufferTilesX = (tilesX + 2);
		this.bufferTilesY = (tilesY + 2);
		this.bufferWidth = ((tilesX + 2) << 3);
		this.bufferHeight = ((tilesY + 2) << 3);
		this.bufferImage = null;
		this.bufferGraphics = null;
		this.bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
		this.bufferGraphics = this.bufferImage.getGraphics();
	}

	/**
	 * Treats the back buffer as a wrap-around ring in both axes. It fills the rectangle one tile
	 * cell at a time and wraps coordinates that pass the buffer edge back to zero.
	 */
	private void redrawRect(int x, int y, int width, int height, int layerOffset) {
		try {
			int camTileX = (this.scrollX >> 3) % this.bufferTilesX;
			int camTileY = (this.scrollY >> 3) % this.bufferTilesY;
			// These give the part of the seam column and seam row already refreshed for the next
			// wrap. The sub-tile scroll 0..7 is scaled to buffer tiles, so a whole row or column
			// is refreshed over 8 px of scroll.
			int camSubX = (this.scrollX & 0x7) * this.bufferTilesY >> 3;
			int camSubY = (this.scrollY & 0x7) * this.bufferTilesX >> 3;
			int baseTileX = (this.scrollX >> 3) - camTileX;
			int baseTileY = (this.scrollY >> 3) - camTileY;

			int py = y;
			while (height > 0) {
				// Steps only to the next 8 px boundary, so one pass never crosses a tile: py 13
				// gives stepY 3.
				int stepY = 8 - (py & 0x7);
				if (stepY > height) {
					stepY = height;
				}
				int px = x;
				int remainingW = width;
				while (remainingW > 0) {
					int stepX = 8 - (px & 0x7);
					if (stepX > remainingW) {
						stepX = remainingW;
					}
					int tileCol = baseTileX + (px >> 3);
					int tileRow = baseTileY + (py >> 3);

					// Buffer columns left of the seam, and rows above camSubX in the seam column,
					// already hold map tiles one buffer width further on.
					if ((px >> 3 < camTileX) || ((px >> 3 == camTileX) && (py >> 3 < camSubX))) {
						tileCol += this.bufferTilesX;
					}
					if ((py >> 3 < camTileY) || ((py >> 3 == camTileY) && (px >> 3 < camSubY))) {
						tileRow += this.bufferTilesY;
					}
					int index = tileCol + tileRow * this.mapStride;
					byte cell = this.mapData[index];
					// A nonzero layerOffset points at the cell this buffer slot showed before the
					// scroll. The tile is redrawn only when that cell differs.
					if (((layerOffset == 0) || (cell != this.mapData[(index + layerOffset)])) && ((cell & 0x8000) == 0)) {
						this.bufferGraphics.setClip(px, py, 8, 8);
						// The low nibble is the tile-sheet column and the high nibble the row, 8
						// px each. Cell 0x23 shifts the sheet 24 px left and 16 px up.
						this.bufferGraphics.drawImage(this.tileImage, (px & 0xFFFFFFF8) - ((cell & 0xF) << 3),
								(py & 0xFFFFFFF8) - ((cell & 0xF0) >> 1), 20);
					}
					this.bufferGraphics.setClip(px, py, 208, 208);
					px += stepX;
					if (px >= this.bufferWidth) {
						px -= this.bufferWidth;
					}
					remainingW -= stepX;
				}
				py += stepY;
				if (py >= this.bufferHeight) {
					py -= this.bufferHeight;
				}
				height -= stepY;
			}
		} catch (Exception ex) {
			System.out.println("exc in validateRect " + ex);
		}
	}

	private int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		return value > max ? max : value;
	}

	public void loadPngImage(int num) {
		try {
			if (this.pngImages[num] == null) {
				this.pngImages[num] = Image.createImage(new StringBuffer().append("/").append(num).append(".png").toString());
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Exception in createPNG num = ").append(num).append("\tExce = ").append(ex)
					.toString());
		}
	}

	public void setCamera(int x, int y) {
		// The view may run 16 px past the scroll range. Scroll trails the view by 8 px, and both
		// are clamped to the map.
		this.viewX = ((short) clamp(x, 0, this.mapWidth - this.bufferWidth + 16));
		this.viewY = ((short) clamp(y, 0, this.mapHeight - this.bufferHeight + 16));

		this.scrollX = ((short) clamp(x - 8, 0, this.mapWidth - this.bufferWidth));
		this.scrollY = ((short) clamp(y - 8, 0, this.mapHeight - this.bufferHeight));

		// A jump can move any distance, so the whole buffer is redrawn.
		redrawRect(0, 0, this.bufferWidth, this.bufferHeight, 0);
	}

	/**
	 * Moves one tile boundary at a time, so each step refreshes at most one buffer column or row.
	 * From viewX 21, left steps 5 and right steps 3. Within 8 px of either end only the view
	 * moves, and the buffer is left as it is.
	 */
	public void panCamera(int targetX, int targetY) {
		int clampedX = clamp(targetX, 0, this.mapWidth - this.bufferWidth + 16);
		while (this.viewX > clampedX) {
			int step = this.viewX - (this.viewX - 1 & 0xFFFFFFF8);
			if (step > this.viewX - clampedX) {
				step = this.viewX - clampedX;
			}
			this.viewX -= step;

			if ((this.viewX < 8) || (this.viewX >= this.mapWidth - this.bufferWidth + 8)) {
				continue;
			}
			this.scrollX -= step;
			int start = (this.scrollX & 0x7) * this.bufferTilesY & 0xFFFFFFF8;
			int end = ((this.scrollX & 0x7) + step) * this.bufferTilesY & 0xFFFFFFF8;

			// Passing bufferTilesX skips tiles identical to what the slot already shows.
			redrawRect((this.scrollX & 0xFFFFFFF8) % this.bufferWidth, start, 8, end - start, this.bufferTilesX);
		}

		while (this.viewX < clampedX) {
			int step = (this.viewX + 8 & 0xFFFFFFF8) - this.viewX;
			if (step > clampedX - this.viewX) {
				step = clampedX - this.viewX;
			}
			this.viewX += step;

			if ((this.viewX <= 8) || (this.viewX > this.mapWidth - this.bufferWidth + 8)) {
				continue;
			}
			int start = (this.scrollX & 0x7) * this.bufferTilesY & 0xFFFFFFF8;
			int end = ((this.scrollX & 0x7) + step) * this.bufferTilesY & 0xFFFFFFF8;

			// Moving right refreshes the column at the old scroll position, because that slot now
			// takes the next wrap.
			int oldScrollX = this.scrollX;
			this.scrollX += step;

			redrawRect((oldScrollX & 0xFFFFFFF8) % this.bufferWidth, start, 8, end - start, -this.bufferTilesX);
		}

		int clampedY = clamp(targetY, 0, this.mapHeight - this.bufferHeight + 16);
		while (this.viewY > clampedY) {
			int step = this.viewY - (this.viewY - 1 & 0xFFFFFFF8);
			if (step > this.viewY - clampedY) {
				step = this.viewY - clampedY;
			}
			this.viewY -= step;

			if ((this.viewY < 8) || (this.viewY >= this.mapHeight - this.bufferHeight + 8)) {
				continue;
			}
			this.scrollY -= step;
			int start = (this.scrollY & 0x7) * this.bufferTilesX & 0xFFFFFFF8;
			int end = ((this.scrollY & 0x7) + step) * this.bufferTilesX & 0xFFFFFFF8;

			// The layer offset here is a whole buffer height of map rows.
			redrawRect(start, (this.scrollY & 0xFFFFFFF8) % this.bufferHeight, end - start, 8, this.mapStride * this.bufferTilesY);
		}

		while (this.viewY < clampedY) {
			int step = (this.viewY + 8 & 0xFFFFFFF8) - this.viewY;
			if (step > clampedY - this.viewY) {
				step = clampedY - this.viewY;
			}
			this.viewY += step;

			if ((this.viewY <= 8) || (this.viewY > this.mapHeight - this.bufferHeight + 8)) {
				continue;
			}
			int start = (this.scrollY & 0x7) * this.bufferTilesX & 0xFFFFFFF8;
			int end = ((this.scrollY & 0x7) + step) * this.bufferTilesX & 0xFFFFFFF8;

			int oldScrollY = this.scrollY;
			this.scrollY += step;

			redrawRect(start, (oldScrollY & 0xFFFFFFF8) % this.bufferHeight, end - start, 8, -this.mapStride * this.bufferTilesY);
		}
	}

	/**
	 * Loads only sprite start, and only below loadLimit.
	 */
	public void requestImages(int start, int end) {
		if (start < this.loadLimit) {
			loadSpriteRange(start, start + 1);
		}
	}

	/**
	 * spriteOffsets holds the first sprite index of each file. In a file, the int at slot k gives
	 * the bytes from just after that slot to sprite k. Each sprite is an int length followed by
	 * PNG bytes.
	 */
	public void loadSpriteRange(int start, int end) {
		int i = 0;
		try {
			int searchIndex = 0;
			while ((start > this.spriteOffsets[searchIndex]) && (searchIndex + 1 < this.spriteOffsets.length)) {
				searchIndex++;
			}
			if (start < this.spriteOffsets[searchIndex]) {
				searchIndex--;
			}
			int fileIndex = searchIndex;
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("sprPng").append(fileIndex).toString()));
			stream.skipBytes(4 * (start - this.spriteOffsets[searchIndex]));
			stream.skipBytes(stream.readInt());
			for (i = start; i < end; i++) {
				try {
					byte[] bs = new byte[stream.readInt()];
					stream.readFully(bs);
					this.spriteImages[i] = Image.createImage(bs, 0, bs.length);

					MainCanvas.loadProgress++;
					this.owner.requestRepaint();
				} catch (Exception ex) {
					// Continue with the next sprite file
					fileIndex++;
					stream.close();
					stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("sprPng").append(fileIndex).toString()));
					stream.skipBytes(stream.readInt());
					i--;
				}
				System.gc();
				System.gc();
			}
			stream.close();

			System.gc();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Error in createImages ").append(i).append(" ").append(ex).toString());
		}
	}

	/**
	 * With six shorts per command, 5000 shorts hold 833 commands. Values are cut to 16 bits.
	 */
	public synchronized void addShapeCommand(int x, int y, int w, int h, int kind) {
		this.commands[(this.commandCount++)] = ((short) x);
		this.commands[(this.commandCount++)] = ((short) y);
		this.commands[(this.commandCount++)] = ((short) w);
		this.commands[(this.commandCount++)] = ((short) h);
		this.commands[(this.commandCount++)] = ((short) kind);
		this.commands[(this.commandCount++)] = 0;
	}

	public synchronized void addSpriteCommand(int x, int y, int sprite, int frame, int flip) {
		this.commands[(this.commandCount++)] = ((short) x);
		this.commands[(this.commandCount++)] = ((short) y);
		this.commands[(this.commandCount++)] = ((short) sprite);
		this.commands[(this.commandCount++)] = ((short) frame);
		this.commands[(this.commandCount++)] = ((short) flip);
		this.commands[(this.commandCount++)] = 1;
	}

	public synchronized void addPngCommand(int x, int y, int num, int anchor, int h) {
		this.commands[(this.commandCount++)] = ((short) x);
		this.commands[(this.commandCount++)] = ((short) y);
		this.commands[(this.commandCount++)] = ((short) num);
		this.commands[(this.commandCount++)] = ((short) anchor);
		this.commands[(this.commandCount++)] = ((short) h);
		this.commands[(this.commandCount++)] = 2;
	}

	public synchronized void addClipCommand(int x, int y, int w, int h, int mode) {
		this.commands[(this.commandCount++)] = ((short) x);
		this.commands[(this.commandCount++)] = ((short) y);
		this.commands[(this.commandCount++)] = ((short) w);
		this.commands[(this.commandCount++)] = ((short) h);
		this.commands[(this.commandCount++)] = ((short) mode);
		this.commands[(this.commandCount++)] = 3;
	}

	public synchronized void addTextCommand(int x, int y, int code, int font, int scale) {
		this.commands[(this.commandCount++)] = ((short) x);
		this.commands[(this.commandCount++)] = ((short) y);
		this.commands[(this.commandCount++)] = ((short) code);
		this.commands[(this.commandCount++)] = ((short) font);
		this.commands[(this.commandCount++)] = ((short) scale);
		this.commands[(this.commandCount++)] = 4;
	}

	public synchronized void clearCommands() {
		this.commandCount = 0;
	}

	public synchronized void renderCommands(Graphics g, int originX, int originY) {
		try {
			int startX = 0;
			// Tiles the wrapped buffer over the screen. viewY 30 with a 224 px buffer draws it at
			// -30 and 194.
			for (int startY = -this.viewY % this.bufferHeight; startY < this.bufferHeight - 16; startY += this.bufferHeight) {
				for (startX = -this.viewX % this.bufferWidth; startX < this.bufferWidth - 16; startX += this.bufferWidth) {
					g.drawImage(this.bufferImage, startX, startY, 20);
				}
			}
			int clipX = 0;
			int clipY = 0;
			int clipW = 0;
			int clipH = 0;
			int clipState = 0;
			int cursor = 0;

			while (cursor < this.commandCount) {
				short x = this.commands[(cursor++)];
				short y = this.commands[(cursor++)];
				short w = this.commands[(cursor++)];
				short h = this.commands[(cursor++)];
				short mode = this.commands[(cursor++)];
				short type = this.commands[(cursor++)];
				if (type == 0) {
					switch (mode) {
						case 0:
							g.setColor(y, w, h);
							break;
						case 0x9:
							g.setStrokeStyle(x);
							break;
						case 1:
							g.drawLine(x - this.viewX, y - this.viewY, w - this.viewX, h - this.viewY);
							break;
						case 2:
							g.drawArc(x - this.viewX - (w >> 1), y - this.viewY - (h >> 1), w, h, 0, 360);
							break;
						case 3:
							g.fillArc(x - this.viewX - (w >> 1), y - this.viewY - (h >> 1), w, h, 0, 360);
							break;
						case 4:
							g.drawRect(x - this.viewX, y - this.viewY, w, h);
							break;
						case 5:
							g.fillRect(x - this.viewX, y - this.viewY, w, h);
							break;
						case 6:
							g.drawRoundRect(x - this.viewX, y - this.viewY, w, h, 5, 5);
							break;
						case 7:
							g.fillRoundRect(x - this.viewX, y - this.viewY, w, h, 5, 5);
					}

				} else if (type == 1) {
					byte[] bs = this.spriteData[w];
					if (this.spriteImages[w] == null) {
						requestImages(w, h);
					}
					// Bytes 2 and 3 of the sprite data are its draw offset.
					g.drawImage(this.spriteImages[w], x - this.viewX - bs[2], y - this.viewY - bs[3], 20);
				} else if (type == 2) {
					if (this.pngImages[w] == null) {
						loadPngImage(w);
					}
					g.drawImage(this.pngImages[w], x - this.viewX, y - this.viewY, h);
				} else if (type == 3) {
					// Mode 0 clips only the next command and then restores the saved clip. Mode 1
					// keeps its clip until a mode 2 command restores it.
					if ((mode == 0) || (mode == 1)) {
						if (mode == 0) {
							clipState = 1;
						}
						clipX = g.getClipX();
						clipY = g.getClipY();
						clipW = g.getClipWidth();
						clipH = g.getClipHeight();
						g.setClip(x - this.viewX, y - this.viewY, w, h);
					} else if (mode == 2) {
						clipState = 2;
					}
				} else if (type == 4) {
					this.charCode = ((char) w);
					if (h == 2) {
						// ':' follows '9', so a comma draws as the eleventh digit-sheet glyph.
						if (this.charCode == ',') {
							this.charCode = ':';
						}
						g.setClip(x - this.viewX, y - this.viewY, this.charWidth, this.charHeight);
						g.drawImage(this.pngImages[(this.fontBase + 2)], x - this.viewX - (this.charCode - '0') * this.charWidth,
								y - this.viewY, 20);
						g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
					} else {
						g.setClip(x - this.viewX, y - this.viewY, this.charWidth, this.charHeight);
						if ((x - this.viewX > 0) && (x - this.viewX < 208)) {
							// Glyph sheets have 13 per row, starting at space. 'A' is index 33:
							// column 7, row 2.
							g.drawImage(h == 0 ? this.pngImages[this.fontBase] : this.pngImages[(this.fontBase + 1)],
									x - this.viewX - (this.charCode - ' ') % 13 * this.charWidth,
									y - this.viewY - (this.charCode - ' ') / 13 * this.charHeight, 20);
						}
						g.setClip(0, 0, this.bufferWidth, this.bufferHeight);
					}
				}
				if (clipState == 1) {
					clipState = 2;
				} else if (clipState == 2) {
					g.setClip(clipX, clipY, clipW, clipH);
					clipState = 0;
				}
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Exception in engine paint ").append(ex).toString());
		}
	}
}
