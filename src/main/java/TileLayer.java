/*
 * Keeps a wrap-around off-screen buffer of 8x8 level tiles with one tile of margin on every side
 * of the view, and builds each frame from it. scrollTo redraws the whole buffer for a jump. panTo
 * moves the view in steps and redraws only the buffer column or row being replaced, spreading that
 * redraw across the eight pixels of a tile. Game code queues drawing commands as six-short records
 * through the add methods. paintTo unwraps the buffer into a view-sized image, replays the queue
 * in level coordinates minus the scroll and copies the result to the screen, while sprite and PNG
 * images are decoded lazily from resources.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileLayer
{
    /**
     * Buffer size in tiles: the view size given to setViewSize plus one tile of margin on each
     * side.
     */
    private int tileCols;
    private int tileRows;
    /**
     * Buffer size in pixels, eight per tile; level pixel x sits at buffer x modulo bufferWidth.
     */
    private int bufferWidth;
    private int bufferHeight;
    /**
     * mapImage holds the wrapped tile buffer; viewImage is 16 pixels smaller in each dimension and
     * receives the unwrapped view plus the queued commands.
     */
    private Image mapImage;
    private Image viewImage;
    private Graphics mapGraphics;
    private Graphics viewGraphics;
    /**
     * Level pixel position of the buffer's top-left, clamped to [0, level size - buffer size];
     * scrollX and scrollY range from these values to these values plus 16.
     */
    private int tileX;
    private int tileY;
    public int scrollX;
    public int scrollY;
    public int spareCounter = 0;
    public Image spriteSheet;
    public byte[][] spriteData;
    public Image[] pngImages;
    public static int pngCount;
    /**
     * Level tile map with tileStride entries per row; bits 0-4 give the sheet column, bits 5-8 the
     * sheet row, and bit 15 mirrors the tile horizontally.
     */
    public short[] tileIndex;
    public int tileStride;
    public int levelWidth;
    public int levelHeight;
    public int loadedCount = 0;
    public int startIndex = 0;
    /**
     * First sprite index of each sprPng resource file, in ascending order; loadSprites uses it to
     * find the file that holds a sprite.
     */
    public short[] spriteOffsets;
    /**
     * Index of the first font sheet in pngImages; addChar's palette value is added to it.
     */
    public int pngBase;
    public char fontChar;
    public int charWidth;
    public int charHeight;
    public Image[] spriteImages;
    /**
     * Queue of six-short drawing records; the sixth short is the record type, 0 to 4, which
     * paintTo switches on.
     */
    private short[] commands;
    public int commandCount;
    public GameView owner;

    static
    {
        byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
        byte[] trnsChunk = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
        byte[] iendChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    }

    public TileLayer(GameView view)
    {
        this.owner = view;
    }


    /**
     * Must run after spriteData and pngCount are set; the queue holds 5000 shorts, which is 833
     * records.
     */
    public final void allocateArrays()
    {
        this.spriteImages = new Image[this.spriteData.length];
        this.commands = new short[5000];
        this.pngImages = new Image[pngCount];
    }


    /**
     * w and h are the view size in tiles; a 16x20 view gives an 18x22-tile buffer, a 144x176
     * mapImage and a 128x160 viewImage. Both images are recreated blank, so the buffer shows
     * nothing until scrollTo redraws it.
     */
    public final void setViewSize(int w, int h)
    {
        this.tileCols = (w + 2);
        this.tileRows = (h + 2);
        this.bufferWidth = ((w + 2) << 3);
        this.bufferHeight = ((h + 2) << 3);

        this.mapImage = null;
        this.viewImage = null;
        this.mapGraphics = null;
        this.viewGraphics = null;

        this.mapImage = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.viewImage = Image.createImage(this.bufferWidth - 16, this.bufferHeight - 16);


        this.mapGraphics = this.mapImage.getGraphics();
        this.viewGraphics = this.viewImage.getGraphics();
    }


    // Redraws the tiles of a wrapped region of the map buffer; tileMove is the index offset
    // of the previous tile position, so unchanged tiles are skipped (0 redraws all).
    private final void repaintRegion(int x, int y, int w, int h, int tileMove)
    {
        try
        {
            // Buffer column and row that currently hold the tile at tileX and tileY; buffer slot c
            // holds level column c modulo tileCols.
            int xCount = this.tileX >> 3;
            xCount %= this.tileCols;

            int yCount = this.tileY >> 3;
            yCount %= this.tileRows;

            // ox and oy count how many tile rows (or columns) of the partly replaced column (or
            // row) already show the incoming tiles, using the same split as panTo's from and to;
            // tileRows 22 with tileX fraction 3 gives ox = 66 >> 3 = 8.
            int ox = (this.tileX & 0x7) * this.tileRows >> 3;
            int oy = (this.tileY & 0x7) * this.tileCols >> 3;


            int tx = (this.tileX >> 3) - xCount;
            int ty = (this.tileY >> 3) - yCount;

            int minY = y;
            int stepY;
            // The region is walked in pieces that never cross an 8-pixel tile boundary; x and y
            // wrap at the buffer size, so a region may span the buffer's edge.
            for (; h > 0; h -= stepY)
            {
                stepY = 8 - (minY & 0x7);
                if (stepY > h) stepY = h;

                int minX = x;
                int stepX;
                for (int left = w; left > 0; left -= stepX)
                {
                    stepX = 8 - (minX & 0x7);
                    if (stepX > left) stepX = left;

                    int tile_x = tx + (minX >> 3);
                    int tile_y = ty + (minY >> 3);

                    // Slots left of xCount, and the first ox rows of slot xCount, already hold
                    // tiles one wrap further right, so tileCols is added; the vertical test does
                    // the same with yCount, oy and tileRows.
                    if (((minX >> 3) < xCount) || (((minX >> 3) == xCount) && ((minY >> 3) < ox)))
                    {
                        tile_x += this.tileCols;
                    }

                    if (((minY >> 3) < yCount) || (((minY >> 3) == yCount) && ((minX >> 3) < oy)))
                    {
                        tile_y += this.tileRows;
                    }

                    int ndx = tile_x + tile_y * this.tileStride;

                    short index = this.tileIndex[ndx];
                    // tileMove is the index distance to the tile this slot held before the pan; an
                    // unchanged tile is not redrawn, and 0 forces a redraw.
                    if ((tileMove == 0) || (index != this.tileIndex[(ndx + tileMove)]))
                    {
                        this.mapGraphics.setClip(minX, minY, 8, 8);
                        if ((index & 0x8000) == 0)
                        {
                            // The whole sheet is drawn offset so the wanted tile lands on the
                            // tile-aligned cell, and the clip cuts away the rest. For index 67 the
                            // column is 67 & 31 = 3 and the row term is (67 & 0x1E0) >> 2 = 16, so
                            // the source is (24,16).
                            this.mapGraphics.drawImage(this.spriteSheet, (minX & 0xFFFFFFF8) - ((index & 0x1F) << 3), (minY & 0xFFFFFFF8) - ((index & 0x1E0) >> 2), 20);
                        }
                        else
                        {
                            // Mirrored tiles copy just the piece, with the source x flipped inside
                            // the tile; a piece starting 2 pixels in and 6 wide reads source
                            // pixels 0 to 5.
                            this.mapGraphics.drawRegion(this.spriteSheet, ((index & 0x1F) << 3) + 8 - (minX & 0x7) - stepX, ((index & 0x1E0) >> 2) + (minY & 0x7), stepX, stepY, Sprite.TRANS_MIRROR, minX, minY, 20);
                        }


                    }

                    this.mapGraphics.setClip(minX, minY, 128, 160);


                    minX += stepX;
                    if (minX >= this.bufferWidth) minX -= this.bufferWidth;

                }

                minY += stepY;
                if (minY >= this.bufferHeight) minY -= this.bufferHeight;

            }

        } catch (Exception e)
        {
            // Any exception is logged and the rest of the region is left as it was.
            System.out.println(new StringBuffer().append("exc in validateRect ").append(e).toString());
        }
    }


    /**
     * Tests min before max; when max is below min, values below min give min and all others give
     * max.
     */
    private final int clamp(int value, int min, int max)
    {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }


    /**
     * Loads /pngNum.png into its slot once; after a failure the slot stays null, so a later call
     * tries again.
     */
    public final void loadPng(int pngNum)
    {
        try
        {
            if (this.pngImages[pngNum] == null) {
                this.pngImages[pngNum] = Image.createImage(new StringBuffer().append("/").append(pngNum).append(".png").toString());
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Exception in createPNG num = ").append(pngNum).append("\tExce = ").append(ex).toString());
        }
    }


    public final void scrollTo(int x, int y)
    {
        // Jump without panning: the view is clamped to [0, level size - buffer size + 16], the
        // buffer starts 8 pixels earlier within [0, level size - buffer size], and every buffer
        // tile is redrawn. With levelWidth 400 and bufferWidth 144, x = 100 gives scrollX 100 and
        // tileX 92, while x = 300 gives 272 and 256. The short casts keep 16 bits, so coordinates
        // must fit in a short.
        this.scrollX = (short)clamp(x, 0, this.levelWidth - this.bufferWidth + 16);
        this.scrollY = (short)clamp(y, 0, this.levelHeight - this.bufferHeight + 16);

        this.tileX = (short)clamp(x - 8, 0, this.levelWidth - this.bufferWidth);
        this.tileY = (short)clamp(y - 8, 0, this.levelHeight - this.bufferHeight);
        repaintRegion(0, 0, this.bufferWidth, this.bufferHeight, 0);
    }


    public final void panTo(int x, int y)
    {
        int i = clamp(x, 0, this.levelWidth - this.bufferWidth + 16);
        // Leftward steps stop at each multiple of 8 or at the target; scrollX 20 steps by 4 to 16,
        // then by 8 to 8.
        while (this.scrollX > i)
        {
            int step = this.scrollX - (this.scrollX - 1 & 0xFFFFFFF8);

            if (step > this.scrollX - i) {
                step = this.scrollX - i;
            }
            this.scrollX -= step;
            // Within 8 pixels of a level edge only the view moves inside the buffer margin, while
            // tileX keeps the clamp that scrollTo applies.
            if ((this.scrollX < 8) || (this.scrollX >= this.levelWidth - this.bufferWidth + 8)) continue;
            this.tileX -= step;
            // from and to are the pixel rows of the incoming column to refresh in this step: rows
            // in proportion to the tile fraction before and after the step, rounded down to whole
            // tiles. The step that completes a tile therefore reaches bufferHeight.
            int from = (this.tileX & 0x7) * this.tileRows;
            from &= 0xFFFFFFF8;

            int to = (this.tileX & 0x7) + step;
            to *= this.tileRows;
            to &= 0xFFFFFFF8;

            // The redrawn column is the one now holding tileX; tileMove tileCols compares each
            // tile with the one a wrap to the right that the slot held before.
            repaintRegion(
                    (this.tileX & 0xFFFFFFF8) % this.bufferWidth,
                    from, 8, to - from,
                    this.tileCols);
        }

        while (this.scrollX < i)
        {
            // Rightward steps end at the next multiple of 8 or at the target.
            int step = (this.scrollX + 8 & 0xFFFFFFF8) - this.scrollX;
            if (step > i - this.scrollX) {
                step = i - this.scrollX;
            }
            this.scrollX += step;
            if ((this.scrollX <= 8) || (this.scrollX > this.levelWidth - this.bufferWidth + 8)) continue;
            // With tileRows 22, a step from fraction 2 to 3 gives from 2*22 = 44 rounded to 40 and
            // to 66 rounded to 64, so tile rows 5 to 7 are refreshed.
            int from = (this.tileX & 0x7) * this.tileRows;
            from &= 0xFFFFFFF8;

            int to = (this.tileX & 0x7) + step;
            to *= this.tileRows;
            to &= 0xFFFFFFF8;

            // The old leftmost slot receives the column one wrap to the right; tileX is advanced
            // first so that repaintRegion's ox matches the rows already switched.
            int j = this.tileX;
            this.tileX += step;
            repaintRegion((j & 0xFFFFFFF8) % this.bufferWidth,
                    from, 8,
                    to - from, -this.tileCols);
        }

        // Vertical panning repeats the horizontal logic with rows and columns swapped; one wrap of
        // rows is tileStride * tileRows index entries.
        i = clamp(y, 0, this.levelHeight - this.bufferHeight + 16);

        while (this.scrollY > i)
        {
            int step = this.scrollY - (this.scrollY - 1 & 0xFFFFFFF8);

            if (step > this.scrollY - i) {
                step = this.scrollY - i;
            }
            this.scrollY -= step;
            if ((this.scrollY < 8) || (this.scrollY >= this.levelHeight - this.bufferHeight + 8)) continue;
            this.tileY -= step;
            int from = (this.tileY & 0x7) * this.tileCols;
            from &= 0xFFFFFFF8;

            int to = (this.tileY & 0x7) + step;
            to *= this.tileCols;
            to &= 0xFFFFFFF8;

            repaintRegion(from, (
                    this.tileY & 0xFFFFFFF8) %
                    this.bufferHeight,
                    to - from, 8,
                    this.tileStride * this.tileRows);
        }

        while (this.scrollY < i)
        {
            int step = (this.scrollY + 8 & 0xFFFFFFF8) - this.scrollY;
            if (step > i - this.scrollY) {
                step = i - this.scrollY;
            }
            this.scrollY += step;
            if ((this.scrollY <= 8) || (this.scrollY > this.levelHeight - this.bufferHeight + 8)) continue;
            int from = (this.tileY & 0x7) * this.tileCols;
            from &= 0xFFFFFFF8;

            int to = (this.tileY & 0x7) + step;
            to *= this.tileCols;
            to &= 0xFFFFFFF8;

            int j = this.tileY;
            this.tileY += step;
            repaintRegion(from, (j & 0xFFFFFFF8) % this.bufferHeight, to - from, 8, -this.tileStride * this.tileRows);
        }
    }


    /**
     * Loads the single sprite i, but only when i is below loadedCount.
     */
    public final void ensureSprite(int i, int palette)
    {
        if (i >= this.loadedCount) return;
        loadSprites(i, i + 1);
    }


    public final void loadSprites(int startIndex, int endIndex)
    {
        int i = 0;
        try
        {
            int part;
            // Finds the last file whose first index is not above startIndex: with offsets {0, 40,
            // 90}, start 50 stops at part 2 and steps back to 1, and start 40 stops at part 1.
            for (part = 0; (startIndex > this.spriteOffsets[part]) && (part + 1 < this.spriteOffsets.length); part++) {}

            if (startIndex < this.spriteOffsets[part]) part--;

            int file = part;
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("sprPng").append(file).toString()));
            // Each file starts with one int per sprite; reading the int for startIndex gives how
            // many bytes follow it before that sprite's record. Each record is an int length
            // followed by PNG bytes.
            in.skipBytes(4 * (startIndex - this.spriteOffsets[part]));

            in.skipBytes(in.readInt());

            for (i = startIndex; i < endIndex; i++) try
            {
                byte[] pngin = new byte[in.readInt()];
                in.readFully(pngin);

                this.spriteImages[i] = Image.createImage(pngin, 0, pngin.length);

                // Each decoded sprite advances GameView.loadCount and repaints synchronously,
                // which moves the loading bar.
                GameView.loadCount += 1;
                this.owner.repaintNow();
            } catch (Exception ex) {
                // continue with the next sprite file and retry the same sprite
                file++;
                // The next file's first table int skips its whole table; if that file cannot be
                // opened or read, the outer handler logs i and later sprites stay unloaded.
                in.close();
                in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("sprPng").append(file).toString()));

                in.skipBytes(in.readInt());

                i--;
            }


            in.close();
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Error in createImages ").append(i).append(" ").append(e).toString());
        }
    }


    /**
     * paintTo reads the five slots in order as x, y, width, height and operation, so the last
     * argument selects the primitive. With 0 the second, third and fourth arguments set the
     * colour; 1 to 7 draw lines, centred ovals and rectangles with the scroll subtracted; 9 sets
     * the stroke style from the first. The add methods and paintTo share the layer's lock, so a
     * record is never read half written.
     */
    public final synchronized void addPrimitive(int obj, int mode, int color, int x, int y)
    {
        this.commands[(this.commandCount++)] = ((short)obj);
        this.commands[(this.commandCount++)] = ((short)mode);
        this.commands[(this.commandCount++)] = ((short)color);
        this.commands[(this.commandCount++)] = ((short)x);
        this.commands[(this.commandCount++)] = ((short)y);
        this.commands[(this.commandCount++)] = 0;
    }


    /**
     * paintTo draws spriteImages[idx] at (x, y) minus the scroll, shifted back by
     * spriteData[idx][2] and [3].
     */
    public final synchronized void addSprite(int x, int y, int idx, int palette, int frame)
    {
        this.commands[(this.commandCount++)] = ((short)x);
        this.commands[(this.commandCount++)] = ((short)y);
        this.commands[(this.commandCount++)] = ((short)idx);
        this.commands[(this.commandCount++)] = ((short)palette);
        this.commands[(this.commandCount++)] = ((short)frame);
        this.commands[(this.commandCount++)] = 1;
    }


    /**
     * Draws pngImages[idx] at (x, y) minus the scroll, with the palette argument passed to
     * drawImage as the anchor.
     */
    public final synchronized void addImage(int x, int y, int idx, int palette, int frame)
    {
        this.commands[(this.commandCount++)] = ((short)x);
        this.commands[(this.commandCount++)] = ((short)y);
        this.commands[(this.commandCount++)] = ((short)idx);
        this.commands[(this.commandCount++)] = ((short)palette);
        this.commands[(this.commandCount++)] = ((short)frame);
        this.commands[(this.commandCount++)] = 2;
    }


    /**
     * Modes 0 and 1 save the current clip and clip to the rectangle in scrolled coordinates. Mode
     * 0 restores the saved clip after the next record, mode 1 keeps the clip in place, and mode 2
     * restores the clip saved by the latest mode 0 or 1.
     */
    public final synchronized void addClip(int x, int y, int w, int h, int mode)
    {
        this.commands[(this.commandCount++)] = ((short)x);
        this.commands[(this.commandCount++)] = ((short)y);
        this.commands[(this.commandCount++)] = ((short)w);
        this.commands[(this.commandCount++)] = ((short)h);
        this.commands[(this.commandCount++)] = ((short)mode);
        this.commands[(this.commandCount++)] = 3;
    }


    /**
     * Glyphs come from font sheet pngImages[pngBase + palette], laid out 13 per row starting at
     * the space. 'A' is 33 past the space, which gives column 7 and row 2. The glyph is drawn only
     * when its screen x is strictly between 0 and 128, and afterwards the clip is reset to the
     * whole buffer.
     */
    public final synchronized void addChar(int x, int y, int ch, int palette, int frame)
    {
        this.commands[(this.commandCount++)] = ((short)x);
        this.commands[(this.commandCount++)] = ((short)y);
        this.commands[(this.commandCount++)] = ((short)ch);
        this.commands[(this.commandCount++)] = ((short)palette);
        this.commands[(this.commandCount++)] = ((short)frame);
        this.commands[(this.commandCount++)] = 4;
    }


    /**
     * paintTo leaves the queue in place, so records build up across frames until this resets the
     * count.
     */
    public final synchronized void clearCommands()
    {
        this.commandCount = 0;
    }


    public final synchronized void paintTo(Graphics g, int destX, int destY)
    {
        try
        {
            if (this.viewImage == null) {
                return;
            }
            // Copies of the wrapped buffer are tiled from the negative scroll remainder so the
            // view reads in level order. With bufferWidth 144 and scrollX 100, copies land at x
            // -100 and 44, so level x 100 appears at view x 0 and level x 144 (buffer x 0) at view
            // x 44.
            int y = -this.scrollY % this.bufferHeight;
            while (y < this.bufferHeight - 16)
            {
                int x = -this.scrollX % this.bufferWidth;
                while (x < this.bufferWidth - 16) {
                    this.viewGraphics.drawImage(this.mapImage, x, y, 20);
                    x += this.bufferWidth;
                }
                y += this.bufferHeight;
            }

            int frame = 0;
            int palette = 0;

            int sectX = 0;
            int sectY = 0;
            int sectW = 0;
            int sectH = 0;
            int toClip = 0;
            int i = 0;

            while (i < this.commandCount)
            {
                // Each record is read by position as x, y, frame, palette, color and type; each
                // add method decides what goes in each position.
                int x = this.commands[(i++)];
                y = this.commands[(i++)];
                frame = this.commands[(i++)];
                palette = this.commands[(i++)];
                int color = this.commands[(i++)];
                int type = this.commands[(i++)];
                if (type == 0) {
                    switch (color)
                    {
                        case 0:
                            this.viewGraphics.setColor(y, frame, palette);
                            break;

                        case 1:
                            this.viewGraphics.drawLine(x - this.scrollX, y - this.scrollY, frame - this.scrollX, palette - this.scrollY);
                            break;

                        case 2:
                            this.viewGraphics.drawArc(x - this.scrollX - (frame >> 1), y - this.scrollY - (palette >> 1), frame, palette, 0, 360);
                            break;

                        case 3:
                            this.viewGraphics.fillArc(x - this.scrollX - (frame >> 1), y - this.scrollY - (palette >> 1), frame, palette, 0, 360);
                            break;

                        case 4:
                            this.viewGraphics.drawRect(x - this.scrollX, y - this.scrollY, frame, palette);
                            break;

                        case 5:
                            this.viewGraphics.fillRect(x - this.scrollX, y - this.scrollY, frame, palette);
                            break;

                        case 6:
                            this.viewGraphics.drawRoundRect(x - this.scrollX, y - this.scrollY, frame, palette, 5, 5);
                            break;

                        case 7:
                            this.viewGraphics.fillRoundRect(x - this.scrollX, y - this.scrollY, frame, palette, 5, 5);
                            break;

                        case 9:
                            this.viewGraphics.setStrokeStyle(x);
                    }
                }

                else if (type == 1)
                {
                    byte[] info = this.spriteData[frame];

                    if (this.spriteImages[frame] == null) {
                        System.out.println(new StringBuffer().append("Engine (Should not call) ============= sprite ").append(frame).append(" pal ").append(palette).toString());

                        ensureSprite(frame, palette);
                    }
                    this.viewGraphics.drawImage(this.spriteImages[frame], x - this.scrollX - info[2], y - this.scrollY - info[3], 20);

                } else if (type == 2)
                {
                    if (this.pngImages[frame] == null) {
                        System.out.println(new StringBuffer().append("Engine (Should not call) ============= PNG ").append(frame).toString());
                        loadPng(frame);
                    }
                    this.viewGraphics.drawImage(this.pngImages[frame], x - this.scrollX, y - this.scrollY, palette);
                } else if (type == 3)
                {
                    if ((color == 0) || (color == 1)) {
                        if (color == 0) toClip = 1;
                        sectX = this.viewGraphics.getClipX();
                        sectY = this.viewGraphics.getClipY();
                        sectW = this.viewGraphics.getClipWidth();
                        sectH = this.viewGraphics.getClipHeight();

                        this.viewGraphics.setClip(x - this.scrollX, y - this.scrollY, frame, palette);
                    }
                    else if (color == 2)
                    {
                        toClip = 2;
                    }
                }
                else if (type == 4)
                {
                    this.fontChar = ((char)frame);
                    this.viewGraphics.setClip(x - this.scrollX, y - this.scrollY, this.charWidth, this.charHeight);
                    if ((x - this.scrollX > 0) && (x - this.scrollX < 128)) {
                        this.viewGraphics.drawImage(this.pngImages[(this.pngBase + palette)], x - this.scrollX - (this.fontChar - ' ') % 13 * this.charWidth, y - this.scrollY - (this.fontChar - ' ') / 13 * this.charHeight, 20);
                    }

                    this.viewGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
                }

                // toClip 1 becomes 2 after the clipped record, and 2 restores the saved clip, so
                // mode 0 clips exactly one following record and mode 2 restores at once.
                if (toClip == 1) {
                    toClip = 2;
                } else if (toClip == 2) {
                    this.viewGraphics.setClip(sectX, sectY, sectW, sectH);
                    toClip = 0;
                }

            }

            // The finished view is copied to the target at (destX, destY) with a top-left anchor.
            g.drawImage(this.viewImage, destX, destY, 20);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Exception in engine paint ").append(ex).toString());
        }
    }
}
