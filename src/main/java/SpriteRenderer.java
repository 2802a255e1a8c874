/*
 * Renders a tile-map scene through a wrap-around tile cache plus a per-frame queue of drawing
 * commands. createBuffers sizes the cache one tile larger than the view on every side, and
 * setCamera fills it completely. scrollTo moves the camera in steps that never cross an 8-pixel
 * boundary and redraws only the cache cells whose map tile changed. Game code queues shapes,
 * sprites, images, clips and glyphs with the add methods; paint copies the cache into the view
 * image, replays the queue in order and draws the result, and clearCommands empties the queue.
 * Sprite frames and numbered images are decoded the first time a command needs them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteRenderer {

    // View and map dimensions
    private int tileViewW;
    private int tileViewH;
    /**
     * Pixel size of the cache image, (tiles + 2) * 8 on each axis.
     */
    private int viewPxW;
    private int viewPxH;

    /**
     * Wrap-around tile cache: cache column c always holds a map tile column congruent to c modulo
     * tileViewW, and likewise for rows.
     */
    private Image bufferImage;
    /**
     * Composition target for one frame, 16 pixels smaller than the cache on each axis.
     */
    private Image viewImage;
    private Graphics bufferGraphics;
    private Graphics viewGraphics;

    // Scroll offsets
    private int mapOffsetX;
    private int mapOffsetY;
    /**
     * Camera position in map pixels; away from the map edges it stays 8 pixels ahead of
     * mapOffsetX/Y, so the cache holds one extra tile on each side of the view.
     */
    public int cameraX;
    public int cameraY;

    public int pendingFrames = 0;
    public Image tileSheet;

    // Sprite management
    public static int loadIndex;
    /**
     * Per-frame data; bytes 2 and 3 of each entry are subtracted from the draw position as the
     * frame's anchor.
     */
    public byte[][] spriteData;
    public Image[] pngImages;
    public static int imageSlots;
    /**
     * Row-major tile indices with mapStride entries per row; bit 15 mirrors a tile, bits 0-4 pick
     * its sheet column and bits 5-8 its sheet row.
     */
    public short[] tileMap;
    public int mapStride;
    public int tileCount;
    public int mapWidthPx;
    public int mapHeightPx;
    public int loadedFrames = 0;
    public int pendingPngs = 0;

    /**
     * First frame index held by each sprPng resource, in ascending order; loadSprites uses it to
     * choose the sheet.
     */
    public short[] frameStarts;
    public int charImageBase;

    // Text rendering
    char currentChar;
    public int charWidth;
    public int charHeight;

    public Image[] sprites;

    // Draw command queue
    private short[] commandBuffer;
    /**
     * Next free slot in commandBuffer; every command occupies six shorts: x, y, p1, p2, p3 and a
     * type tag.
     */
    public int commandCount;

    GameCanvas canvas;

    // PNG format constants
    private static final byte[] PNG_SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
    private static final byte[] PNG_EXTRA_BYTES_A = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, (byte) 230, (byte) 216, 102};
    private static final byte[] PNG_EXTRA_BYTES_B = {0, 0, 0, 0, 73, 69, 78, 68, (byte) 174, 66, 96, (byte) 130};

    public SpriteRenderer(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Allocate sprite and PNG image arrays
     */
    public void allocateBuffers() {
        // spriteData and imageSlots must be assigned before this runs, because they size these
        // arrays.
        sprites = new Image[spriteData.length];
        // Room for 833 six-short commands.
        commandBuffer = new short[5000];
        pngImages = new Image[imageSlots];
    }

    /**
     * Create double-buffered scroll images for the given view size in tiles
     */
    public void createBuffers(int tilesW, int tilesH) {
        // Two extra tiles per axis give the cache a one-tile margin around the visible area.
        tileViewW = tilesW + 2;
        tileViewH = tilesH + 2;

        viewPxW = (tilesW + 2) << 3;
        viewPxH = (tilesH + 2) << 3;

        bufferImage = null;
        viewImage = null;
        bufferGraphics = null;
        viewGraphics = null;

        bufferImage = Image.createImage(viewPxW, viewPxH);
        viewImage = Image.createImage(viewPxW - 16, viewPxH - 16);

        bufferGraphics = bufferImage.getGraphics();
        viewGraphics = viewImage.getGraphics();
    }

    /**
     * Re-render the dirty rectangle from the tile map into the scroll buffer
     */
    private void validateRect(int startX, int startY, int width, int height, int compareStep) {
        int xIndex;
        int yIndex;
        int offX;
        int offY;
        int chunkX;
        int chunkY;
        int baseTileX;
        int baseTileY;
        int tx;
        int ty;
        int tileX;
        int tileY;
        int tileIndex;
        short tile;

        try {
            // xIndex and yIndex are the cache column and row where the map wraps. offX and offY
            // count how many tiles of that wrapping column or row have already moved on to the
            // next map block, in proportion to the sub-tile offset; for example, tileViewH 42 with
            // mapOffsetX & 7 == 2 gives offX = 84 >> 3 = 10 rows.
            xIndex = (mapOffsetX >> 3) % tileViewW;
            yIndex = (mapOffsetY >> 3) % tileViewH;

            offX = ((mapOffsetX & 7) * tileViewH) >> 3;
            offY = ((mapOffsetY & 7) * tileViewW) >> 3;

            // Map tile of cache cell 0, a multiple of the cache size, so each cell c maps to tile
            // base + c or base + c + cache size.
            baseTileX = (mapOffsetX >> 3) - xIndex;
            baseTileY = (mapOffsetY >> 3) - yIndex;

            ty = startY;
            while (height > 0) {
                // chunkX holds the rows left in the current tile row and chunkY the columns left
                // in the current tile column, each capped by what remains of the rectangle.
                chunkX = 8 - (ty & 7);
                if (chunkX > height) {
                    chunkX = height;
                }

                tx = startX;
                for (int remainingWidth = width; remainingWidth > 0; remainingWidth -= chunkY) {
                    chunkY = 8 - (tx & 7);
                    if (chunkY > remainingWidth) {
                        chunkY = remainingWidth;
                    }

                    tileX = baseTileX + (tx >> 3);
                    tileY = baseTileY + (ty >> 3);

                    // buffer cells before the wrap point belong to the next map block
                    if ((tx >> 3) < xIndex || (tx >> 3) == xIndex && (ty >> 3) < offX) {
                        tileX += tileViewW;
                    }
                    if ((ty >> 3) < yIndex || (ty >> 3) == yIndex && (tx >> 3) < offY) {
                        tileY += tileViewH;
                    }
                    tileIndex = tileX + tileY * mapStride;
                    tile = tileMap[tileIndex];
                    // A nonzero compareStep points at the map tile this cell showed before the
                    // scroll, and identical tiles are skipped; 0 redraws every cell.
                    if (compareStep == 0 || tile != tileMap[tileIndex + compareStep]) {
                        bufferGraphics.setClip(tx, ty, 8, 8);
                        if ((tile & 32768) == 0) {
                            // For a plain tile, the whole sheet is offset so the tile at column
                            // tile & 31 and pixel row (tile & 480) >> 2 lands under the 8x8 clip;
                            // anchor 20 is TOP | LEFT.
                            bufferGraphics.drawImage(tileSheet, (tx & -8) - ((tile & 31) << 3),
                                                       (ty & -8) - ((tile & 480) >> 2), 20);
                        } else {
                            // A mirrored tile copies only the chunk still needed from the flipped
                            // source, reading back from the tile's right edge.
                            bufferGraphics.drawRegion(tileSheet, (((tile & 31) << 3) + 8) - (tx & 7) - chunkY,
                                                        ((tile & 480) >> 2) + (ty & 7), chunkY, chunkX, Sprite.TRANS_MIRROR, tx, ty, 20);
                        }
                    }
                    bufferGraphics.setClip(tx, ty, 240, 320);
                    tx += chunkY;
                    // Positions wrap around the cache in both directions, so a rectangle may cross
                    // the cache edge.
                    if (tx >= viewPxW) {
                        tx -= viewPxW;
                    }
                }

                ty += chunkX;
                if (ty >= viewPxH) {
                    ty -= viewPxH;
                }
                height -= chunkX;
            }

        } catch (Exception e1) {
            System.out.println("exc in validateRect " + e1);
        }
    }

    /**
     * Clamp a value between min and max
     */
    private int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        return value > max ? max : value;
    }

    /**
     * Load a PNG image by index if not already loaded
     */
    public void loadPngImage(int index) {
        try {
            if (pngImages[index] == null) {
                pngImages[index] = Image.createImage("/" + index + ".png");
            }
        } catch (Exception e1) {
            System.out.println("Exception in createPNG num = " + index + "\tExce = " + e1);
        }
    }

    /**
     * Set camera position directly (snap)
     */
    public void setCamera(int x, int y) {
        // Example: an 800-pixel-wide map with viewPxW 256 limits cameraX to 0..560 and mapOffsetX
        // to 0..544, 8 pixels behind the camera.
        cameraX = (short) clamp(x, 0, mapWidthPx - viewPxW + 16);
        cameraY = (short) clamp(y, 0, mapHeightPx - viewPxH + 16);
        mapOffsetX = (short) clamp(x - 8, 0, mapWidthPx - viewPxW);
        mapOffsetY = (short) clamp(y - 8, 0, mapHeightPx - viewPxH);
        // A snap redraws the whole cache with no tile comparison.
        validateRect(0, 0, viewPxW, viewPxH, 0);
    }

    /**
     * Smoothly scroll camera toward the given position in 8-pixel steps
     */
    public void scrollTo(int x, int y) {
        int step;
        int startOffset;
        int endOffset;
        // Horizontal movement is handled first, then vertical; each step stops at the next 8-pixel
        // boundary, so at most one tile column or row is ever in transition.
        int targetX = clamp(x, 0, mapWidthPx - viewPxW + 16);

        while (cameraX > targetX) {
            // Example, moving left from cameraX 13 to 0: the first step is 13 - 8 = 5, reaching 8,
            // and the second is 8 - 0 = 8, reaching 0.
            step = cameraX - ((cameraX - 1) & -8);
            if (step > cameraX - targetX) {
                step = cameraX - targetX;
            }
            cameraX -= step;
            // The cache follows the camera only inside the band where it keeps its margin; near
            // the map edges the camera moves over the already-cached margin alone.
            if (cameraX >= 8 && cameraX < mapWidthPx - viewPxW + 8) {
                mapOffsetX -= step;
                // Redraws the rows of the wrapping column that belong to the new sub-tile offset;
                // the range grows by tileViewH / 8 tiles per pixel of step, so a full tile of
                // movement rewrites the whole column.
                startOffset = ((mapOffsetX & 7) * tileViewH) & -8;
                endOffset = (((mapOffsetX & 7) + step) * tileViewH) & -8;
                // Moving left, the offset is lowered first, and tiles are compared with those one
                // cache width to the right, which the cells showed before.
                validateRect(((mapOffsetX & -8) % viewPxW), startOffset, 8, endOffset - startOffset, tileViewW);
            }
        }
        while (cameraX < targetX) {
            step = ((cameraX + 8) & -8) - cameraX;
            if (step > targetX - cameraX) {
                step = targetX - cameraX;
            }
            cameraX += step;
            if (cameraX > 8 && cameraX <= mapWidthPx - viewPxW + 8) {
                startOffset = ((mapOffsetX & 7) * tileViewH) & -8;
                endOffset = (((mapOffsetX & 7) + step) * tileViewH) & -8;
                // Moving right, the row range comes from the old offset, and tiles are compared
                // with those one cache width to the left.
                int oldOffsetX = mapOffsetX;
                mapOffsetX += step;
                validateRect(((oldOffsetX & -8) % viewPxW), startOffset, 8, endOffset - startOffset, -tileViewW);
            }
        }
        int targetY = clamp(y, 0, mapHeightPx - viewPxH + 16);
        while (cameraY > targetY) {
            step = cameraY - ((cameraY - 1) & -8);
            if (step > cameraY - targetY) {
                step = cameraY - targetY;
            }
            cameraY -= step;
            if (cameraY >= 8 && cameraY < mapHeightPx - viewPxH + 8) {
                mapOffsetY -= step;
                startOffset = ((mapOffsetY & 7) * tileViewW) & -8;
                endOffset = (((mapOffsetY & 7) + step) * tileViewW) & -8;
                // Vertical scrolling repeats the same pattern on a cache row, comparing tiles a
                // whole cache height of map rows away.
                validateRect(startOffset, ((mapOffsetY & -8) % viewPxH), endOffset - startOffset, 8,mapStride * tileViewH);
            }
        }
        while (cameraY < targetY) {
            step = ((cameraY + 8) & -8) - cameraY;
            if (step > targetY - cameraY) {
                step = targetY - cameraY;
            }
            cameraY += step;
            if (cameraY > 8 && cameraY <= mapHeightPx - viewPxH + 8) {
                startOffset = ((mapOffsetY & 7) * tileViewW) & -8;
                endOffset = (((mapOffsetY & 7) + step) * tileViewW) & -8;
                int oldOffsetY = mapOffsetY;
                mapOffsetY += step;
                validateRect(startOffset, ((oldOffsetY & -8) % viewPxH),
                               endOffset - startOffset, 8, -mapStride * tileViewH);
            }
        }
    }

    /**
     * Ensure an image is loaded for the current frame
     */
    public void ensureImageLoaded(int index, int unused) {
        // Only frames below loadedFrames are fetched; the second argument is not read.
        if (index < loadedFrames) {
            loadSprites(index, index + 1);
        }
    }

    /**
     * Load sprite images from the sprite PNG sheet(s)
     */
    public void loadSprites(int from, int to) {
        int index = 0;

        try {
            int i;
            // Finds the last sheet whose first frame is at or below from; for example, frameStarts
            // {0, 50, 120} with from 60 stops at i = 2, which steps back to sheet 1.
            for (i = 0; from > frameStarts[i] && i + 1 < frameStarts.length; ++i) {
            }
            if (from < frameStarts[i]) {
                --i;
            }
            int sheet = i;
            DataInputStream png = new DataInputStream(getClass().getResourceAsStream("sprPng" + sheet));

            // Each sheet begins with a table of 4-byte ints; the entry for this frame, read next,
            // gives how many bytes to skip past it to reach the frame data.
            png.skipBytes(4 * (from - frameStarts[i]));

            png.skipBytes(png.readInt());

            for (index = from; index < to; ++index) {
                try {
                    // Each frame is a 4-byte length followed by that many encoded image bytes.
                    byte[] sprBuf = new byte[png.readInt()];
                    png.readFully(sprBuf);

                    sprites[index] = Image.createImage(sprBuf, 0, sprBuf.length);
                    GameCanvas.loadProgress++;
                    canvas.requestRepaint();

                } catch (Exception e) {
                    // current sheet exhausted: continue with the next one
                    ++sheet;
                    png.close();
                    png = new DataInputStream(getClass().getResourceAsStream("sprPng" + sheet));
                    png.skipBytes(png.readInt());

                    // The failed frame is retried from the next sheet, whose first table entry
                    // leads to its first frame.
                    --index;
                }
            }
            png.close();
            png = null;
            System.gc();

        } catch (Exception e) {
            System.out.println("Error in createImages " + index + " " + e);
        }
    }

    /**
     * Queue a primitive draw command (colour, line, arc, rect, stroke)
     */
    public synchronized void addCommand(int x, int y, int p1, int p2, int p3) {
        // All add methods write the same layout and differ only in the final type tag, which paint
        // dispatches on.
        commandBuffer[commandCount++] = (short) x;
        commandBuffer[commandCount++] = (short) y;
        commandBuffer[commandCount++] = (short) p1;
        commandBuffer[commandCount++] = (short) p2;
        commandBuffer[commandCount++] = (short) p3;
        commandBuffer[commandCount++] = 0;
    }

    /**
     * Queue a sprite frame draw command
     */
    public synchronized void addSprite(int x, int y, int p1, int p2, int p3) {
        commandBuffer[commandCount++] = (short) x;
        commandBuffer[commandCount++] = (short) y;
        commandBuffer[commandCount++] = (short) p1;
        commandBuffer[commandCount++] = (short) p2;
        commandBuffer[commandCount++] = (short) p3;
        commandBuffer[commandCount++] = 1;
    }

    /**
     * Queue a PNG image draw command
     */
    public synchronized void addImage(int x, int y, int p1, int p2, int p3) {
        commandBuffer[commandCount++] = (short) x;
        commandBuffer[commandCount++] = (short) y;
        commandBuffer[commandCount++] = (short) p1;
        commandBuffer[commandCount++] = (short) p2;
        commandBuffer[commandCount++] = (short) p3;
        commandBuffer[commandCount++] = 2;
    }

    /**
     * Queue a clip rectangle command
     */
    public synchronized void addClip(int x, int y, int p1, int p2, int p3) {
        commandBuffer[commandCount++] = (short) x;
        commandBuffer[commandCount++] = (short) y;
        commandBuffer[commandCount++] = (short) p1;
        commandBuffer[commandCount++] = (short) p2;
        commandBuffer[commandCount++] = (short) p3;
        commandBuffer[commandCount++] = 3;
    }

    /**
     * Queue a text draw command
     */
    public synchronized void addGlyph(int x, int y, int p1, int p2, int p3) {
        commandBuffer[commandCount++] = (short) x;
        commandBuffer[commandCount++] = (short) y;
        commandBuffer[commandCount++] = (short) p1;
        commandBuffer[commandCount++] = (short) p2;
        commandBuffer[commandCount++] = (short) p3;
        commandBuffer[commandCount++] = 4;
    }

    /**
     * Reset the command buffer for the next frame
     */
    public synchronized void clearCommands() {
        // Only the queue is reset; decoded sprites and images stay cached.
        commandCount = 0;
    }

    /**
     * Main render pass: composite the scroll buffer and run all draw commands
     */
    public synchronized void paint(Graphics g, int offsetX, int offsetY) {

        try {
            if (viewImage == null) {
                return;
            }

            int ii = 0;

            short z = 0;
            short x = 0;
            short y = 0;
            short p1 = 0;
            short p2 = 0;
            short z2 = 0;

            int vX = 0;
            int vY = 0;
            int vWidth = 0;
            int vHeight = 0;

            int pMode = 0;

            // Draw all tile rows using the scroll buffer
            for (int row = -cameraY % viewPxH; row < viewPxH - 16; row += viewPxH) {
                for (int col = -cameraX % viewPxW; col < viewPxW - 16; col += viewPxW) {
                    viewGraphics.drawImage(bufferImage, col, row, 20);
                }
            }

            while (ii < commandCount) {

                x = commandBuffer[ii++];
                y = commandBuffer[ii++];
                p1 = commandBuffer[ii++];
                p2 = commandBuffer[ii++];
                z = commandBuffer[ii++];
                z2 = commandBuffer[ii++];

                // A type 0 command is a primitive chosen by p3: 0 sets the colour from y, p1 and
                // p2, and arcs are centred on x, y with width p1 and height p2; all positions are
                // map pixels minus the camera.
                if (z2 == 0) {

                    switch (z) {

                        case 0:
                            viewGraphics.setColor(y, p1, p2);
                            break;
                        case 1:
                            viewGraphics.drawLine(x - cameraX, y - cameraY, p1 - cameraX, p2 - cameraY);
                            break;
                        case 2:
                            viewGraphics.drawArc(((x - cameraX) - (p1 >> 1)), ((y - cameraY) - (p2 >> 1)), p1, p2, 0, 360);
                            break;

                        case 3:
                            viewGraphics.fillArc(((x - cameraX) - (p1 >> 1)), ((y - cameraY) - (p2 >> 1)), p1, p2, 0, 360);
                            break;
                        case 4:
                            viewGraphics.drawRect(x - cameraX, y - cameraY, p1, p2);
                            break;
                        case 5:
                            viewGraphics.fillRect(x - cameraX, y - cameraY, p1, p2);
                            break;
                        case 6:
                            viewGraphics.drawRoundRect(x - cameraX, y - cameraY, p1, p2, 5, 5);
                            break;
                        case 7:
                            viewGraphics.fillRoundRect(x - cameraX, y - cameraY, p1, p2, 5, 5);
                            break;
                        case 9:
                            viewGraphics.setStrokeStyle(x);
                            break;
                    }

                } else if (z2 == 1) {

                    // Draw a sprite image
                    byte[] sprDat = spriteData[p1];
                    // A sprite frame is decoded the first time it is drawn.
                    if (sprites[p1] == null) {
                        ensureImageLoaded(p1, p2);
                    }
                    viewGraphics.drawImage(sprites[p1], (x - cameraX) - sprDat[2], (y - cameraY) - sprDat[3], 20);

                } else if (z2 == 2) {

                    if (pngImages[p1] == null) {
                        loadPngImage(p1);
                    }
                    viewGraphics.drawImage(pngImages[p1], x - cameraX, y - cameraY, p2);

                } else if (z2 == 3) {

                    // Clip commands: p3 0 clips only the next command, while 1 opens a clip that
                    // lasts until a p3 2 command restores the saved one.
                    if (z == 0 || z == 1) {
                        if (z == 0) {
                            pMode = 1;
                        }
                        vX = viewGraphics.getClipX();
                        vY = viewGraphics.getClipY();
                        vWidth = viewGraphics.getClipWidth();
                        vHeight = viewGraphics.getClipHeight();
                        viewGraphics.setClip(x - cameraX, y - cameraY, p1, p2);
                    } else if (z == 2) {
                        pMode = 2;
                    }

                } else if (z2 == 4) {
                    // Glyph sheets hold 13 characters per row starting from code 32; for 'A' (65),
                    // index 33 gives column 7 and row 2, so the sheet is shifted left 7 widths and
                    // up 2 heights under a one-character clip.
                    currentChar = (char) p1;
                    viewGraphics.setClip(x - cameraX, y - cameraY, charWidth, charHeight);
                    // A glyph is drawn only when its screen x lies strictly between 0 and 240.
                    if (x - cameraX > 0 && x - cameraX < 240) {
                        viewGraphics.drawImage(pngImages[charImageBase + p2], (x - cameraX) - ((currentChar - 32) % 13) * charWidth,
                                                 (y - cameraY) - ((currentChar - 32) / 13) * charHeight, 20);
                    }
                    viewGraphics.setClip(0, 0, viewPxW, viewPxH);

                }
                // pMode 1 delays the clip restore by one command: it becomes 2 and the loop moves
                // on, so the restore below runs after the next command.
                if (pMode == 1) {
                    pMode = 2;
                    continue;
                }
                if (pMode == 2) {
                    viewGraphics.setClip(vX, vY, vWidth, vHeight);
                    pMode = 0;
                }
            }
            
            // Anchor 20 is TOP | LEFT.
            g.drawImage(viewImage, offsetX, offsetY, 20);
       } catch (Exception e) {
            System.out.println("Exception in engine paint " + e);
        }

    }

}
