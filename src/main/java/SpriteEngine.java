import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// =========================================================================
//  SpriteEngine: keeps the tile background in a wrapping off-screen buffer,
//  loads sprite frames and PNG images on demand, and replays a queue of
//  draw commands over the background.
// =========================================================================

public final class SpriteEngine {
    // --- Off-screen tile buffer ---
    private int            bufferCols;    // buffer width in tile cells
    private int            bufferRows;    // buffer height in tile cells
    private int            bufferWidth;   // buffer width in pixels
    private int            bufferHeight;  // buffer height in pixels
    private Image          bufferImage;
    private Graphics       bufferGraphics;
    private int            tileScrollX;   // map position the buffer was drawn for
    private int            tileScrollY;

    // --- Scroll state ---
    public int             offsetX;       // current camera pixel offsets
    public int             offsetY;
    public int             mapIndex = 0;

    // --- Tile resources ---
    public Image                tileSheet;
    public byte[][]             spriteData;  // per-sprite metadata, [2]/[3] = draw offsets
    public Image[]              pngImages;   // cached PNG images for background/UI
    public static int           pngCount;
    public byte[]               tileMap; // tile-index grid
    public int                  mapCols;     // map row stride in cells
    public int                  mapWidth;    // map size in pixels
    public int                  mapHeight;

    // --- Sprite atlas state ---
    public int                  imageLimit = 0;    // sprites below this index may be loaded
    public int                  atlasCount = 0;

    public short[]              chunkStarts;       // first sprite index of each atlas file
    public int                  fontImageIndex;    // PNG index of the first font page

    // --- Text rendering (bitmap font) ---
    public char                 currentChar;
    public int                  charWidth, charHeight;

    // --- Image caches ---
    public Image[]              spriteImages;      // sprite images indexed by sprite id

    // --- Draw command list ---
    // Each command is 6 shorts: [x, y, w, h, op, type]
    private short[] commandList;
    public int commandCount;

    public GameCanvas canvas;

    static {
        // PNG signature, tRNS and IEND chunk bytes
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] trnsChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    }

    public SpriteEngine(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // --- Public: allocate sprite/command/PNG arrays ---
    public final void allocateImages() {
        spriteImages = new Image[spriteData.length];
        commandList = new short[5000];
        pngImages = new Image[pngCount];
    }

    // --- Public: initialize the off-screen buffer (size in tiles, plus a 2-tile margin) ---
    public final void initBuffer(int cols, int rows) {
        bufferCols = cols + 2;
        bufferRows = rows + 2;
        // Shift binds looser than plus, so this is (cols + 2) * 8; for example, cols 22 gives 24
        // cells and 192 pixels.
        bufferWidth = cols + 2 << 3;
        bufferHeight = rows + 2 << 3;
        // The old buffer is dropped before the new image is created, so both are not referenced
        // from here at the same time.
        bufferImage = null;
        bufferGraphics = null;
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    // --- Private: redraw a rectangle of the wrapping tile buffer ---
    // With a non-zero compareOffset, cells whose tile equals the tile at
    // that map offset are skipped, as they already hold the right image.
    private void redrawTiles(int x, int y, int width, int height, int compareOffset) {
        try {
            int wrapCol = (tileScrollX >> 3) % bufferCols;
            int wrapRow = (tileScrollY >> 3) % bufferRows;
            // Columns move into the buffer in slices of bufferRows/8 rows per scrolled pixel, so
            // the wrap column is only partly updated. For example, with bufferRows 28 and
            // tileScrollX & 7 = 3, splitRow is 84 >> 3 = 10, and rows 0 to 9 of that column
            // already hold the next map column.
            int splitRow = (tileScrollX & 7) * bufferRows >> 3;
            int splitCol = (tileScrollY & 7) * bufferCols >> 3;
            // baseCol is the map column shown in buffer column 0 during the current wrap period.
            int baseCol = (tileScrollX >> 3) - wrapCol;
            int baseRow = (tileScrollY >> 3) - wrapRow;
            int py = y;
            int stepY;

            for(; height > 0; height -= stepY) {
                // Steps end at 8-pixel boundaries, so each step stays inside one tile cell.
                if((stepY = 8 - (py & 7)) > height) {
                    stepY = height;
                }

                int px = x;
                int stepX;

                for(int remaining = width; remaining > 0; remaining -= stepX) {
                    if((stepX = 8 - (px & 7)) > remaining) {
                        stepX = remaining;
                    }
                    int col = baseCol + (px >> 3);
                    int row = baseRow + (py >> 3);
                    // Buffer columns left of the wrap point, and the updated top part of the wrap
                    // column itself, show map columns one buffer width further right.
                    if(px >> 3 < wrapCol || px >> 3 == wrapCol &&
                        py >> 3 < splitRow) {
                        col += bufferCols;
                    }

                    if(py >> 3 < wrapRow || py >> 3 == wrapRow &&
                        px >> 3 < splitCol) {
                        row += bufferRows;
                    }

                    // Buffer cells map to tileMap with a row stride of mapCols, not
                    // bufferCols.
                    int cell = col + row * mapCols;
                    byte tile = tileMap[cell];
                    // The tile is a signed byte, so the 0x8000 test is non-zero for every negative
                    // value. Those cells keep their old pixels. A non-zero compareOffset skips
                    // cells whose tile matches the tile the cell held before.
                    if((compareOffset == 0 || tile != tileMap[cell + compareOffset]) &&
                        (tile & 0x8000) == 0) {
                        bufferGraphics.setClip(px, py, 8, 8);
                        // The low nibble is the sheet column and the high nibble the sheet row, in
                        // a sheet 16 tiles wide. For example, tile 0x23 shifts the sheet left by
                        // 24 and up by 16. Anchor 20 is TOP|LEFT.
                        bufferGraphics.drawImage(tileSheet, (px & ~7) -
                            ((tile & 0xf) << 3), (py & ~7) -
                            ((tile & 0xf0) >> 1), 20);
                    }

                    bufferGraphics.setClip(px, py, 176, 208);
                    // A rectangle that crosses the buffer's right or bottom edge continues at 0.
                    if((px += stepX) >= bufferWidth) {
                        px -= bufferWidth;
                    }
                }

                if((py += stepY) >= bufferHeight) {
                    py -= bufferHeight;
                }
            }
            return;

        } catch(Exception error) {
            // Any exception ends the redraw at that point, and the rest of the rectangle keeps its
            // old pixels.
            System.out.println("exc in validateRect " + error);
            return;
        }
    }

    /**
     * min is tested first, so when max < min the result is min for values below min and max for
     * all others.
     */
    private int clamp(int value, int min, int max) {
        if(value < min) {
            return min;
        }
        if(value > max) {
            return max;
        }
        return value;
    }

    // --- Public: load a single background/UI PNG image by number ---
    public final void loadPng(int index) {
        try {
            // A failed load leaves the slot null, so the next call tries again. For example, index
            // 7 reads "/7.png".
            if(pngImages[index] == null) {
                pngImages[index] = Image.createImage("/" + index + ".png");
            }
            return;

        } catch(Exception error) {
            System.out.println("Exception in createPNG num = " + index +
                "\tExce = " + error);
            return;
        }
    }

    // --- Public: jump to pixel coordinates and redraw the whole buffer ---
    public final void scrollTo(int x, int y) {
        // The camera may go 16 pixels past the last buffer origin, while the tile origin trails it
        // by 8. For example, with mapWidth 512 and bufferWidth 192, offsetX lies in 0..336 and
        // tileScrollX in 0..320.
        offsetX = (short)clamp(x, 0, mapWidth - bufferWidth + 16);
        offsetY = (short)clamp(y, 0, mapHeight - bufferHeight + 16);
        tileScrollX = (short)clamp(x - 8, 0, mapWidth - bufferWidth);
        tileScrollY = (short)clamp(y - 8, 0, mapHeight - bufferHeight);
        redrawTiles(0, 0, bufferWidth, bufferHeight, 0);
    }

    // --- Public: scroll toward the target position ---
    // Moves in steps that stop at 8-pixel boundaries and redraws the
    // strip of tiles that each step exposes.
    public final void scrollToward(int x, int y) {
        int targetX = clamp(x, 0, mapWidth - bufferWidth + 16);

        while(offsetX > targetX) {
            int step;
            // This is the distance back to the previous multiple of 8, from 1 to 8. For example,
            // 21 gives 5 and 16 gives 8. It is capped by the distance left to the target.
            if((step = offsetX - (offsetX - 1 & ~7)) > offsetX - targetX) {
                step = offsetX - targetX;
            }

            offsetX -= step;
            // The tile origin moves only while the camera is at least 8 pixels inside both map
            // edges; at the edges only the camera moves.
            if(offsetX >= 8 && offsetX < mapWidth - bufferWidth + 8) {
                this.tileScrollX -= step;
                // This gives the pixel rows of the wrap column that this step brings into view.
                // For example, with bufferRows 28, tileScrollX & 7 = 2 and a step of 3, it redraws
                // rows 56..135.
                int from = (this.tileScrollX & 7) * bufferRows & ~7;
                int to = ((this.tileScrollX & 7) + step) * bufferRows & ~7;
                // Before this step the cell held the map column one buffer width to the right.
                redrawTiles((this.tileScrollX & ~7) % bufferWidth, from, 8, to - from, bufferCols);
            }
        }

        while(offsetX < targetX) {
            int step;
            if((step = (offsetX + 8 & ~7) - offsetX) > targetX - offsetX) {
                step = targetX - offsetX;
            }

            offsetX += step;
            if(offsetX > 8 && offsetX <= mapWidth - bufferWidth + 8) {
                int from = (this.tileScrollX & 7) * bufferRows & ~7;
                int to = ((this.tileScrollX & 7) + step) * bufferRows & ~7;
                // The origin is advanced before the redraw, so redrawTiles maps the old column to
                // the map column one buffer width ahead.
                int oldX = this.tileScrollX;
                this.tileScrollX += step;
                redrawTiles((oldX & ~7) % bufferWidth, from, 8, to - from, -bufferCols);
            }
        }

        int targetY = clamp(y, 0, mapHeight - bufferHeight + 16);

        while(offsetY > targetY) {
            int step;
            if((step = offsetY - (offsetY - 1 & ~7)) > offsetY - targetY) {
                step = offsetY - targetY;
            }

            offsetY -= step;
            if(offsetY >= 8 && offsetY < mapHeight - bufferHeight + 8) {
                this.tileScrollY -= step;
                int from = (this.tileScrollY & 7) * bufferCols & ~7;
                int to = ((this.tileScrollY & 7) + step) * bufferCols & ~7;
                // Vertical scrolling redraws slices of the wrap row. The compare offset points one
                // buffer height away in map cells.
                redrawTiles(from, (this.tileScrollY & ~7) % bufferHeight, to - from, 8, mapCols * bufferRows);
            }
        }

        while(offsetY < targetY) {
            int step;
            if((step = (offsetY + 8 & ~7) - offsetY) > targetY - offsetY) {
                step = targetY - offsetY;
            }

            offsetY += step;
            if(offsetY > 8 && offsetY <= mapHeight - bufferHeight + 8) {
                int from = (this.tileScrollY & 7) * bufferCols & ~7;
                int to = ((this.tileScrollY & 7) + step) * bufferCols & ~7;
                int oldY = this.tileScrollY;
                this.tileScrollY += step;
                redrawTiles(from, (oldY & ~7) % bufferHeight, to - from, 8, -mapCols * bufferRows);
            }
        }
    }

    // --- Public: load one sprite frame if its index is within the limit ---
    public final void loadSprite(int index, int palette) {
        // Indices at or above imageLimit are ignored.
        if(index < imageLimit) {
            loadSprites(index, index + 1);
        }
    }

    // =====================================================================
    //  Sprite atlas loading: reads sprite frames from the resources
    //  "sprPng0", "sprPng1", etc. Each file starts with an offset table,
    //  followed by length-prefixed PNG data.
    // =====================================================================
    public final void loadSprites(int from, int to) {

        int current = 0;

        try {
            int chunk;
            // This finds the last atlas whose first index is at most from. For example, with
            // starts {0, 40, 90}, 50 selects atlas 1, 40 selects atlas 1 and 120 selects atlas 2.
            for(chunk = 0; from > chunkStarts[chunk] && chunk + 1 < chunkStarts.length;
                chunk++) {
            }

            if(from < chunkStarts[chunk]) {
                chunk--;
            }
            int fileIndex = chunk;  // atlas file currently open
            // Header entry k holds the byte distance from the end of that entry to the length
            // prefix of sprite k.
            DataInputStream sprIn = new DataInputStream(getClass()
                    .getResourceAsStream("sprPng" + fileIndex));

            // Skip to our starting sprite offset
            sprIn.skipBytes(4 * (from - chunkStarts[chunk]));

            // Skip the rest of the header
            sprIn.skipBytes(sprIn.readInt());

            for(current = from; current < to; current++) {
                try {
                    // Read one length-prefixed sprite image
                    byte[] sprite = new byte[sprIn.readInt()];
                    sprIn.readFully(sprite);
                    spriteImages[current] = Image.createImage(sprite, 0, sprite.length);

                    // Each loaded sprite advances the loading bar, which is repainted right away.
                    GameCanvas.loadProgress++;
                    canvas.requestRepaint();

                } catch(Exception e) {
                    // End of file or read error: continue with the next atlas file
                    fileIndex++;
                    sprIn.close();
                    // The next atlas is entered through its header entry 0. An error while opening
                    // it goes to the outer catch and ends the load.
                    int headerLength = (sprIn = new DataInputStream(getClass()
                            .getResourceAsStream("sprPng" + fileIndex))).readInt();
                    sprIn.skipBytes(headerLength);
                    // The same sprite index is read again from the new file.
                    current--;
                }

                System.gc();
                System.gc();
            }

            sprIn.close();
            System.gc();
            return;

        } catch(Exception error) {
            System.out.println("Error in createImages " + current +
                " " + error);
            return;
        }
    }

    // =====================================================================
    //  Draw command queue: buffers primitives, images and text for
    //  drawing over the tile background.
    //  Each command is 6 shorts: [x, y, w, h, op, type]
    // =====================================================================

    public final synchronized void addCommand(int x, int y, int w,
        int h, int op) {
        // Values are truncated to shorts. The 5000-short list holds 833 commands, the adders do
        // not check for space, and the list must be cleared before it fills.
        commandList[commandCount++] = (short)x;
        commandList[commandCount++] = (short)y;
        commandList[commandCount++] = (short)w;
        commandList[commandCount++] = (short)h;
        commandList[commandCount++] = (short)op;
        commandList[commandCount++] = 0;            // type 0: primitive selected by op
    }

    /**
     * Adding, clearing and render share one monitor, so render never sees a half-written command.
     */
    public final synchronized void addSprite(int x, int y, int sprite,
        int palette, int op) {
        commandList[commandCount++] = (short)x;
        commandList[commandCount++] = (short)y;
        commandList[commandCount++] = (short)sprite;
        commandList[commandCount++] = (short)palette;
        commandList[commandCount++] = (short)op;
        commandList[commandCount++] = 1;            // type 1: sprite
    }

    public final synchronized void addImage(int x, int y, int image,
        int anchor, int op) {
        commandList[commandCount++] = (short)x;
        commandList[commandCount++] = (short)y;
        commandList[commandCount++] = (short)image;
        commandList[commandCount++] = (short)anchor;
        commandList[commandCount++] = (short)op;
        commandList[commandCount++] = 2;            // type 2: PNG image
    }

    public final synchronized void addClip(int x, int y, int w,
        int h, int op) {
        commandList[commandCount++] = (short)x;
        commandList[commandCount++] = (short)y;
        commandList[commandCount++] = (short)w;
        commandList[commandCount++] = (short)h;
        commandList[commandCount++] = (short)op;
        commandList[commandCount++] = 3;            // type 3: clip
    }

    public final synchronized void addGlyph(int x, int y, int ch,
        int font, int op) {
        commandList[commandCount++] = (short)x;
        commandList[commandCount++] = (short)y;
        commandList[commandCount++] = (short)ch;
        commandList[commandCount++] = (short)font;
        commandList[commandCount++] = (short)op;
        commandList[commandCount++] = 4;            // type 4: font character
    }

    public final synchronized void clearCommands() {
        commandCount = 0;
    }

    // --- Public: draw the tile buffer and the queued commands ---
    public final synchronized void render(Graphics graphics_1, int x,
        int y) {
        try {
            // Draw the buffered tile background
            for(int drawY = -offsetY % bufferHeight; drawY < bufferHeight - 16; drawY += bufferHeight) {
                // Buffer pixel b holds the map pixel congruent to b modulo the buffer size, so
                // drawing at -scroll % size, and once more a buffer further on, lines it up with
                // the camera. Size - 16 is the visible width from initBuffer, so copies starting
                // past it are skipped. For example, with width 192 and offsetX 200, one copy is
                // drawn at -8.
                for(int drawX = -offsetX % bufferWidth; drawX < bufferWidth - 16; drawX += bufferWidth) {
                    graphics_1.drawImage(bufferImage, drawX, drawY, 20);
                }
            }

            // Only one clip is saved, so a second op 0 or op 1 before the restore overwrites it.
            int clipX       = 0;   // saved clip x
            int clipY       = 0;   // saved clip y
            int clipWidth   = 0;   // saved clip width
            int clipHeight  = 0;   // saved clip height
            int clipState   = 0;   // 1: restore after the next command, 2: restore now
            int cursor      = 0;

            // Replay the queued command list
            while(cursor < commandCount) {
                short dx = commandList[cursor++];
                short dy = commandList[cursor++];
                short dw = commandList[cursor++];
                short dh = commandList[cursor++];
                short dOp = commandList[cursor++];
                short dType;

                // Coordinates are map pixels; the camera offset is subtracted here, at replay
                // time.
                if((dType = commandList[cursor++]) == 0) {
                    switch(dOp) {
                    case 0:
                        // For op 0, y, w and h carry red, green and blue. For op 9, x carries the
                        // stroke style.
                        graphics_1.setColor(dy, dw, dh);
                        break;
                    case 1:
                        graphics_1.drawLine(dx - offsetX, dy - offsetY, dw - offsetX, dh - offsetY);
                        break;
                    case 2:
                        // For arcs, x and y give the centre and w and h the full size.
                        graphics_1.drawArc(dx - offsetX - (dw >> 1), dy - offsetY - (dh >> 1),
                            dw, dh, 0, 360);
                        break;
                    case 3:
                        graphics_1.fillArc(dx - offsetX - (dw >> 1), dy - offsetY - (dh >> 1),
                            dw, dh, 0, 360);
                        break;
                    case 4:
                        graphics_1.drawRect(dx - offsetX, dy - offsetY, dw, dh);
                        break;
                    case 5:
                        graphics_1.fillRect(dx - offsetX, dy - offsetY, dw, dh);
                        break;
                    case 6:
                        graphics_1.drawRoundRect(dx - offsetX, dy - offsetY, dw, dh, 5, 5);
                        break;
                    case 7:
                        graphics_1.fillRoundRect(dx - offsetX, dy - offsetY, dw, dh, 5, 5);
                        break;
                    case 9:
                        graphics_1.setStrokeStyle(dx);
                        break;
                    default:
                        break;
                    }
                } else if(dType == 1) {
                    // type 1: draw sprite, loading it first if needed
                    byte[] sprMeta = spriteData[dw];
                    if(spriteImages[dw] == null) {
                        System.out.println("Engine (Should not call) ============= sprite " + dw + " pal " + dh);
                        loadSprite(dw, dh);
                    }
                    // spriteData [2] and [3] are subtracted so that x, y is the sprite's reference
                    // point rather than its top-left corner.
                    graphics_1.drawImage(spriteImages[dw], dx - offsetX - sprMeta[2], dy - offsetY - sprMeta[3], 20);
                } else if(dType == 2) {
                    // type 2: draw PNG image, loading it first if needed
                    if(pngImages[dw] == null) {
                        System.out.println("Engine (Should not call) ============= PNG " + dw);
                        loadPng(dw);
                    }
                    // The h field is passed straight to drawImage as the anchor.
                    graphics_1.drawImage(pngImages[dw], dx - offsetX, dy - offsetY, dh);
                } else if(dType == 3) {
                    // type 3: op 0 clips the next command, op 1 starts a clip, op 2 ends it
                    if(dOp != 0 && dOp != 1) {
                        if(dOp == 2) {
                            clipState = 2;
                        }
                    } else {
                        if(dOp == 0) {
                            clipState = 1;
                        }

                        clipX = graphics_1.getClipX();
                        clipY = graphics_1.getClipY();
                        clipWidth = graphics_1.getClipWidth();
                        clipHeight = graphics_1.getClipHeight();
                        graphics_1.setClip(dx - offsetX, dy - offsetY, dw, dh);
                    }
                } else if(dType == 4) {
                    // type 4: draw one character from a font page
                    currentChar = (char)dw;
                    if(dh == 2) {
                        // Font 2: digits, with ',' drawn as ':'
                        if(currentChar == ',') {
                            currentChar = ':';
                        }
                        graphics_1.setClip(dx - offsetX, dy - offsetY, charWidth, charHeight);
                        // Font 2 is a single strip that starts at '0', so ':' is the glyph after
                        // '9'. For example, '7' shifts the page left by 7 * charWidth.
                        graphics_1.drawImage(pngImages[fontImageIndex + 2], dx - offsetX - (currentChar - 48) * charWidth, dy - offsetY, 20);
                        graphics_1.setClip(0, 0, bufferWidth, bufferHeight);
                    } else {
                        graphics_1.setClip(dx - offsetX, dy - offsetY, charWidth, charHeight);
                        // Characters at screen x of 0 or less, or 176 or more, are skipped. Font 2
                        // has no such test.
                        if(dx - offsetX > 0 && dx - offsetX < 176) {
                            // Fonts 0 and 1 are 13-column grids starting at ' '. For example, 'A'
                            // becomes 33, which is column 7, row 2.
                            graphics_1.drawImage(dh == 0 ? pngImages[fontImageIndex] : pngImages[fontImageIndex + 1], dx - offsetX - (currentChar - 32) % 13 * charWidth, dy - offsetY - (currentChar - 32) / 13 * charHeight, 20);
                        }

                        graphics_1.setClip(0, 0, bufferWidth, bufferHeight);
                    }
                }

                // After op 0 the clip is kept for one more command and restored after it. Op 2
                // restores it at once.
                if(clipState == 1) {
                    clipState = 2;
                    continue;
                }
                if(clipState == 2) {
                    graphics_1.setClip(clipX, clipY, clipWidth, clipHeight);
                    clipState = 0;
                }
            }
            return;
        } catch(Exception error) {
            // An exception ends the replay for this frame, and the remaining commands are not
            // drawn.
            System.out.println("Exception in engine paint " + error);
            return;
        }
    }
}
