/*
 * Runs the game's worker thread and full-screen 128x160 canvas in three phases. In stage 1 the
 * thread builds the tile layer and scene while a progress bar is shown. In stage 2 a splash image
 * stays up for a fixed number of paints. After that the scene ticks once per frame until it asks
 * to exit. Static counters are shared between painting and loading, so loadCount counts loading
 * steps in stage 1 and splash paints in stage 2. Key events become a boolean array indexed by game
 * action, and some keys in soft-key mode go to the scene's interrupt handler instead.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends FullCanvas implements Runnable
{
    /**
     * Minimum frame length in milliseconds; run yields in a loop until this much time has passed
     * since the frame began.
     */
    public static byte frameDelay = 5;
    /**
     * Counts loading steps in stage 1 (TileLayer.loadSprites also increments it), then is reset
     * and reused to count splash paints.
     */
    public static int loadCount;
    /**
     * Value 1 while objects are being built and 2 while the splash image is shown; paint uses it
     * to choose the screen until loaded is set.
     */
    private static int loadStage = 1;

    public static Thread gameThread;
    /**
     * Any nonzero value ends the run loop; the value 1 also makes paint draw nothing.
     */
    public static int exitFlag = 0;
    public static GameMidlet midlet;
    private GameScene scene;
    private TileLayer map;

    private Image background;
    /**
     * Indices below 14 come from getGameAction, while key codes -6 and -7 go to indices 13 and 14.
     */
    public boolean[] keyStates;
    public boolean loaded;
    /**
     * Re-entry guard: it is false while a paint is in progress, so a nested call returns at once.
     */
    public boolean paintAllowed = true;

    /**
     * Last key code pressed; any release resets it to 0.
     */
    public static int lastKey = 0;


    public GameView(GameMidlet parent)
    {
        midlet = parent;
        this.keyStates = new boolean[15];
        // All construction and loading happens on this thread, and it starts from the constructor.
        gameThread = new Thread(this);
        gameThread.start();
    }


    public final void run()
    {
        try
        {
            // Used by drawLoading during stage 1; it is replaced by the splash image once stage 1
            // ends.
            background = Image.createImage("/ig.png");
        } catch (Exception e)
        {
            new StringBuffer().append("Loading Unable to find the image ").append(e);
        }

        while (exitFlag == 0)
        {
            long frameStart = System.currentTimeMillis();

            // Once loaded, each frame is one scene tick; exitState 1 calls shutdown and returns,
            // ending the thread without another repaint.
            if (loaded)
            {
                scene.tick();
                if (scene.exitState == 1)
                {
                    midlet.shutdown();
                    return;
                }
            } else if (loadStage == 1)
            {
                // Each construction step increments loadCount and repaints synchronously, so the
                // bar advances between steps; the map is created first because the scene is built
                // on it.
                loadCount += 1;
                repaintNow();
                map = new TileLayer(this);

                loadCount += 1;
                repaintNow();
                scene = new GameScene(this, map);

                scene.init(0);
                loadCount += 1;
                repaintNow();
                scene.loadResources();

                loadCount += 1;
                repaintNow();
                scene.initGame();

                new StringBuffer().append("Set value of TOTAL_LOAD_COUNT to ").append(loadCount).append("\t\tTOTAL_LOAD_COUNT = ").append(272);

                // Stage 1 runs only once; resetting loadCount lets drawSplash reuse it as a paint
                // counter.
                loadCount = 0;
                loadStage = 2;
                try
                {
                    background = null;
                    background = Image.createImage("/sandlot.png");
                } catch (Exception e)
                {
                    new StringBuffer().append("Unable to find the image igfun\t").append(e);
                }

            }

            // Every frame ends with a synchronous repaint; a frame that already took frameDelay ms
            // or more starts the next one immediately.
            repaintNow();
            while (System.currentTimeMillis() - frameStart < frameDelay)
                Thread.yield();
        }
    }


    /**
     * Platform callback when the canvas is hidden: the scene's interrupt handler runs, and state
     * 36 is forced back to state 1, substate 0, running any pending action.
     */
    public final void hideNotify()
    {
        if (scene != null)
        {
            scene.handleInterrupt();
            if (GameScene.state == 36)
            {
                GameScene.subState = 0;
                GameScene.state = 1;
                if (scene.pendingAction) scene.runPendingAction();

            }

        }
        repaintNow();
        Thread.yield();
    }


    public final void paint(Graphics g)
    {
        if (exitFlag == 1) {
            return;
        }

        if (!this.paintAllowed) {
            return;
        }
        this.paintAllowed = false;
        if (this.loaded)
        {
            // The labels are placed at the screen points (1,160) and (127,160), shifted by the
            // map's scroll position.
            this.scene.drawLabel(GameScene.leftLabel, this.map.scrollX + 1, this.map.scrollY + 160, GameScene.labelFont, 36, GameScene.labelColor);

            this.scene.drawLabel(GameScene.rightLabel, this.map.scrollX + 128 - 1, this.map.scrollY + 160, GameScene.labelFont, 40, GameScene.labelColor);

            g.setClip(0, 0, 128, 160);
            this.map.paintTo(g, 0, 0);

        } else if (loadStage == 1)
        {
            drawLoading(g);
        } else if (loadStage == 2)
        {
            drawSplash(g);
        }
        g.setColor(255, 255, 0);
        this.paintAllowed = true;
    }


    /**
     * repaint only queues a request; serviceRepaints blocks until paint has run, so the game
     * thread never continues with a stale frame on screen.
     */
    public final void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    private final void drawLoading(Graphics g)
    {
        // The bar width scales loadCount to 0..100 pixels against 272 steps; for example,
        // loadCount 136 gives 136*100/272 = 50.
        int barlen = loadCount * 100 / 272;
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        // Anchor 3 is HCENTER|VCENTER, which centres the image on (64,50).
        g.drawImage(this.background, 64, 50, 3);
        g.setColor(16777215);
        g.drawRect(12, 120, 103, 11);
        g.setColor(16711680);
        g.fillRect(14, 122, barlen, 8);


    }


    private final void drawSplash(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 128, 160);

        g.drawImage(this.background, 64, 80, 3);
        // The post-increment compares the old value, so counting from 0 the test succeeds on the
        // 32nd splash paint. That paint frees the image and hands over to the game.
        if (loadCount++ > 30)
        {
            this.background = null;
            System.gc();
            this.loaded = true;
        }
    }


    public final void keyPressed(int keyCode)
    {
        switch (keyCode)
        {
            default:
                if (keyCode == -10) return;
                lastKey = keyCode;

                // In soft-key mode outside state 1, codes -1 and -2 go to the scene's interrupt
                // handler instead of keyStates, except in state 7, where they fall through.
                if ((GameScene.softKeyMode) && (GameScene.state != 1))
                    if ((keyCode == -2) || (keyCode == -1)) {
                        if (GameScene.state != 7) {
                            System.out.println("here in key");
                            this.scene.handleInterrupt();
                            return;
                        }
                    }
                if (this.loaded)
                {
                    // Number keys never reach keyStates, and no key reaches it before loading
                    // finishes.
                    if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) return;

                    setKeyState(keyCode, true);
                }
        }
    }


    public final void keyRepeated(int keyCode)
    {
        switch (keyCode)
        {
            default:
                if (keyCode == -10) return;
                // Repeats of -1 and -2 in soft-key mode are dropped, so the interrupt handler is
                // not called again.
                if ((GameScene.softKeyMode) && (GameScene.state != 1))
                    if ((keyCode == -2) || (keyCode == -1)) {
                        return;
                    }

                if (this.loaded)
                {
                    if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) return;

                    setKeyState(keyCode, true);
                }
        }
    }


    public final void keyReleased(int keyCode)
    {
        switch (keyCode)
        {
            default:
                if ((GameScene.softKeyMode) && (GameScene.state != 1))
                    if ((keyCode == -2) || (keyCode == -1)) {
                        this.scene.handleInterrupt();
                        return;
                    }

                // A release clears the key state even before loading finishes, unlike press and
                // repeat.
                setKeyState(keyCode, false);
                lastKey = 0;
        }
    }


    private final void setKeyState(int keyCode, boolean pressed)
    {
        if (keyCode == -6)
            this.keyStates[13] = pressed;
        else if (keyCode == -7)
            this.keyStates[14] = pressed;
        else
        {
            // getGameAction returns 0 for a key without a game action, so such keys set index 0;
            // actions of 14 or more are ignored.
            int gameAction = getGameAction(keyCode);
            if (gameAction < 14)
                this.keyStates[gameAction] = pressed;
        }
    }

}
