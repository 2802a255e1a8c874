/*
 * Runs a 240x320 full-screen game on a thread started in the constructor. While loadStage is 1,
 * that thread builds the renderer and world and draws a progress bar. While loadStage is 2, a
 * second splash is shown for a set number of paints, and after that the world's loop runs once per
 * frame. The game thread and the UI thread share gameReady, loadStage and loadProgress: paint and
 * the key callbacks read them, and requestRepaint forces a synchronous paint from the loop. Keys
 * are recorded in keyStates for the world to poll, and the loop ends when exitFlag becomes nonzero
 * or the world asks to exit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Minimum milliseconds per loop iteration; the loop yields until this much time has passed
     * since the iteration began.
     */
    public static byte frameDelay = 5;
    public static int loadProgress;
    /**
     * 1 while resources are built behind the progress bar, 2 while the second splash counts down;
     * paint reads it to pick which screen to draw.
     */
    private static int loadStage = 1;
    public static Thread gameThread;
    public static int exitFlag = 0;
    public static GameMidlet midlet;
    private GameWorld world;
    private SpriteEngine renderer;
    private Image splashImage;
    /**
     * Indexed by getGameAction results below 14, with slots 13 and 14 also set directly for key
     * codes -6 and -7.
     */
    public boolean[] keyStates;
    public boolean gameReady;
    public static int frameIndex = 0;
    public boolean paused = false;
    public static boolean backgroundFlag = false;
    public static boolean ignoreHide = false;
    /**
     * Prevents a paint from starting while another is in progress, since requestRepaint can force
     * paint synchronously from the game thread.
     */
    boolean paintIdle = true;
    String statusText = "";

    public static int lastKey = 0;

    public int keyAdjust = 0;

    public GameCanvas(GameMidlet owner) {
        midlet = owner;
        setFullScreenMode(true);
        keyStates = new boolean[15];

        try {
            splashImage = Image.createImage("/ig.png");
        } catch (Exception e) {
            logMessage("Loading Unable to find the image " + e);
        }

        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Main game loop: handles world updates and load-stage transitions
     */
    public void run() {

        while (exitFlag == 0) {
            long currentTimeMillis = System.currentTimeMillis();
            // Once drawSplash sets gameReady, every iteration runs one world step and shuts the
            // MIDlet down if the world asks to exit.
            if (gameReady) {
                world.gameLoop();
                if(world.exitRequested == 1){
                    midlet.shutdown();
                    return;
                }

            } else if (loadStage == 1) {
                // Each stage bumps loadProgress and repaints so the bar in drawLoadingBar advances
                // between the slow constructions.
                loadProgress++;
                requestRepaint();
                renderer = new SpriteEngine(this);

                loadProgress++;
                requestRepaint();
                world = new GameWorld(this, renderer);

                world.loadEngine();

                loadProgress++;
                requestRepaint();

                world.loadSoundEffect(1);

                loadProgress++;
                requestRepaint();

                world.initBoss();
                logMessage(" ");
                logMessage("Set value of TOTAL_LOAD_COUNT to " + loadProgress
                            + "\t\tTOTAL_LOAD_COUNT = " + 277);
                logMessage(" ");

                // drawSplash reuses this counter to count paints, so it must restart from zero
                // here.
                loadProgress = 0;
                loadStage = 2;

                try {
                    splashImage = null;
                    splashImage = Image.createImage("/sandlot.png");
                } catch (Exception e) {
                    logMessage("Unable to find the image igfun\t" + e);
                }

            }

            requestRepaint();
            // yield until at least the frame time has passed since the loop began
            while (System.currentTimeMillis() - currentTimeMillis < frameDelay) {
                Thread.yield();
            }
        }

    }

    /**
     * Called when the app is sent to background
     */
    protected void hideNotify() {
        // ignoreHide skips exactly one hide event and then clears itself.
        if (ignoreHide) {
            ignoreHide = false;
            return;
        }
        if ((world.frameCount == 36)
                && (world.state == 9 || world.state == 13)) {
            ignoreHide = false;
            backgroundFlag = true;
        } else if (world.frameCount == 31) {
            ignoreHide = false;
            backgroundFlag = true;
        }

        // When paused, the game's sound and state are left untouched on hide.
        if (paused) {
            return;
        }

        if (world != null) {
            world.stopSound();

            // When frameCount is 36, the sound is reloaded, frameCount is forced back to 1 and
            // action is cleared.
            if (world.frameCount == 36) {
                world.reloadSound();

                if (world.frameCount != 1 && !paused) {
                    world.frameCount = 1;
                    world.action = 0;
                }

            }
        }

        requestRepaint();
        Thread.yield();
    }

    /**
     * Paint the canvas — delegates to world/renderer or loading screens
     */
    protected void paint(Graphics g) {

        try {

            if (exitFlag == 1) {
                return;
            }

            if (!paintIdle) {
                return;
            }
            paintIdle = false;

            if (gameReady) {

                // Status text is drawn at the bottom-left and info text at the bottom-right of the
                // 240x320 area, shifted by the renderer offsets, before the renderer draws the
                // frame.
                world.drawText(world.statusText, renderer.offsetX + 1, renderer.offsetY + 320, world.hudLayout,
                                 Graphics.LEFT | Graphics.BOTTOM, world.hudStyle);
                world.drawText(world.infoText, renderer.offsetX + 240 - 1, renderer.offsetY + 320, world.hudLayout,
                                 Graphics.RIGHT | Graphics.BOTTOM, world.hudStyle);
                g.setClip(0, 0, 240, 320);
                renderer.render(g, 0, 0);
            } else if (loadStage == 1) {
                drawLoadingBar(g);
            } else if (loadStage == 2) {
                drawSplash(g);
            }

            g.setColor(0);

        } catch (Exception exception) {

        }
        // Reset after the try so that a swallowed exception does not block all later paints.
        paintIdle = true;
    }

    /**
     * Force a repaint and immediate service
     */
    public void requestRepaint() {
        // serviceRepaints waits for the pending paint to finish, so progress stays visible while
        // the game thread is busy loading.
        repaint();
        serviceRepaints();
    }

    private static void logMessage(String message) {
    }

    private void drawLoadingBar(Graphics g) {

        // the loading bar details
        int percentD = loadProgress * 100 / 277;
        int halfX = 120;
        int halfy = 130;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(splashImage, halfX, halfy, Graphics.HCENTER | Graphics.VCENTER);

        g.setColor(0xffffff);
        g.drawRect(halfX - 52, 160 + splashImage.getHeight()
                - 40, 103, 11);
        g.setColor(0xff0000);
        g.fillRect(halfX - 50, 160 + splashImage.getHeight()
                - 38, percentD, 8);
    }

    private void drawSplash(Graphics g) {

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(splashImage, 240 / 2, 320 / 2, Graphics.HCENTER
                | Graphics.VCENTER);

        // The post-increment compares the old value, so the first paint that sees 31 (the 32nd
        // since the reset) frees the splash and starts the game.
        if (loadProgress++ > 30) {
            splashImage = null;
            System.gc();
            gameReady = true;
        }

    }

    protected void keyPressed(int keyCode) {
        // The # and * keys shift keyAdjust by 10 even before the game is ready.
        if (keyCode == KEY_POUND) {
            keyAdjust+=10;
        }
        if (keyCode == KEY_STAR) {
            keyAdjust-=10;
        }
        if (keyCode == -10) {
            return;
        }
        lastKey = keyCode;

        // During battle, key codes -1 and -2 pass only while frameCount is 1 or 7.
        if (world.battleActive && (keyCode == -1 || keyCode == -2)) {
            if (world.frameCount != 1 && world.frameCount != 7) {
                return;
            }
        }

        if (gameReady) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                return;
            }
            handleKey(keyCode, true);
        }
    }

    protected void keyRepeated(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        if (gameReady) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                return;
            }
            handleKey(keyCode, true);
        }
    }

    /**
     * Release is forwarded regardless of gameReady, so keys held as loading ends do not stay set.
     */
    protected void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    private void handleKey(int keyCode, boolean pressed) {
        if (keyCode == -6) {
            keyStates[13] = pressed;
            return;
        } else if (keyCode == -7) {
            keyStates[14] = pressed;
            return;
        }

        int key = getGameAction(keyCode);
        // Game actions of 14 and above are dropped.
        if (key < 14) {
            keyStates[key] = pressed;
        }
    }

}
