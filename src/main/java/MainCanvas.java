import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements Runnable {
	public static byte frameDelayMs = 5;
	public static int loadProgress = 0;
	private static int loadStage = 1;
	public static Thread gameThread;
	public static int stopFlag = 0;
	public static GameMidlet midlet;
	public GameEngine game;
	private SceneRenderer renderer;
	private Image loadingImage;
	public boolean[] keyStates;
	public boolean ready;
	public static int idleCounter = 0;
	public boolean paintAllowed = true;
	public String statusText = "";
	public static int lastKeyCode = 0;

	public MainCanvas(GameMidlet owner) {
		setFullScreenMode(true);
		midlet = owner;
		// Slots 0..13 take game actions below 14, and slots 13 and 14 the soft keys.
		this.keyStates = new boolean[15];
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void run() {
		try {
			this.loadingImage = Image.createImage("/ig.png");
		} catch (Exception ex) {
			logError(new StringBuffer().append("Loading Unable to find the image ").append(ex).toString());
		}
		// Loading runs in one pass, then a splash phase, then the game loop.
		while (stopFlag == 0) {
			long startTime = System.currentTimeMillis();
			if (this.ready) {
				this.game.update();
				if (this.game.exitState == 1) {
					midlet.shutdown();
					return;
				}
			} else if (loadStage == 1) {
				loadProgress += 1;
				requestRepaint();

				this.renderer = new SceneRenderer(this);
				loadProgress += 1;
				requestRepaint();

				this.game = new GameEngine(this, this.renderer);

				this.game.initialize(0);
				loadProgress += 1;
				requestRepaint();

				this.game.loadResources();
				loadProgress += 1;
				requestRepaint();

				this.game.finishLoading();
				logError(" ");
				logError(new StringBuffer().append("Set value of TOTAL_LOAD_COUNT to ").append(loadProgress).append("\t\tTOTAL_LOAD_COUNT = ").append(278)
						.toString());
				logError(" ");

				// The splash reuses loadProgress as a frame counter.
				loadProgress = 0;
				loadStage = 2;
				try {
					this.loadingImage = null;
					this.loadingImage = Image.createImage("/sandlot.png");
				} catch (Exception ex) {
					logError(new StringBuffer().append("Unable to find the image igfun\t").append(ex).toString());
				}
			}
			requestRepaint();

			// Spins with yield until at least frameDelayMs have passed since the frame began.
			while (System.currentTimeMillis() - startTime < frameDelayMs) {
				Thread.yield();
			}
		}
	}

	public void hideNotify() {
		if (this.game != null) {
			this.game.onHide();
			if (GameEngine.menuState == 36) {
				GameEngine.menuIndex = 0;
				GameEngine.menuState = 1;
				if (this.game.soundOn) {
					this.game.stopSound();
				}
			}
		}
		requestRepaint();
		Thread.yield();
	}

	public void paint(Graphics g) {
		int step = 0;
		try {
			step = 1;
			if (stopFlag == 1) {
				return;
			}
			step = 2;
			// Drops a paint that arrives while one is running. step records how far a failing
			// paint got.
			if (!(this.paintAllowed)) {
				return;
			}
			this.paintAllowed = false;
			step = 3;
			if (this.ready) {
				step = 4;
				// Appended after the frame's commands, so the labels draw over it.
				this.game.drawString(GameEngine.leftSoftKeyLabel, this.renderer.viewX + 1, this.renderer.viewY + 208,
						GameEngine.softKeyFont, 36, GameEngine.softKeyStyle);
				this.game.drawString(GameEngine.rightSoftKeyLabel, this.renderer.viewX + 208 - 1, this.renderer.viewY + 208,
						GameEngine.softKeyFont, 40, GameEngine.softKeyStyle);
				step = 5;
				g.setClip(0, 0, 208, 208);
				this.renderer.renderCommands(g, 0, 0);
				step = 6;
			} else if (loadStage == 1) {
				step = 7;
				drawLoadingBar(g);
			} else if (loadStage == 2) {
				step = 9;
				drawSplash(g);
			}
			step = 10;
			g.setColor(255, 255, 0);
		} catch (OutOfMemoryError err) {
			System.gc();
			System.gc();
			logError(new StringBuffer().append(err).append(" EXCEPTION IN OutOfMemoryError ").append(step).toString());
		} catch (Exception ex) {
			logError(new StringBuffer().append(ex).append(" EXCEPTION IN PAINT ").append(step).toString());
		}
		this.paintAllowed = true;
	}

	public void requestRepaint() {
		repaint();

		// Blocks until painted, so each loading step shows before the next begins.
		serviceRepaints();
	}

	private static void logError(String message) {
	}

	private void drawLoadingBar(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 208, 208);
		g.drawImage(this.loadingImage, 104, 74, 3);
		// loadProgress 118 gives a 49 px bar inside the 103 px frame.
		int bar = MainCanvas.loadProgress * 100 / 237;
		g.setColor(16777215);
		g.drawRect(52, 168, 103, 11);
		g.setColor(16711680);
		g.fillRect(54, 170, bar, 8);
	}

	private void drawSplash(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 208, 208);
		g.drawImage(this.loadingImage, 104, 104, 3);

		// The splash stays for about 30 frames before the game starts
		if (MainCanvas.loadProgress++ > 30) {
			this.loadingImage = null;
			System.gc();
			this.ready = true;
		}
	}

	public void keyPressed(int key) {
		// While input is locked, keys -1 and -2 pass only in menu states 1 and 7.
		if (GameEngine.inputLocked && (key == -1 || key == -2)) {
			if (GameEngine.menuState != 1) {
				if (GameEngine.menuState != 7) {
					return;
				}
			}
		}
		lastKeyCode = key;
		if (this.ready) {
			if ((key >= KEY_NUM0) && (key <= KEY_NUM9)) {
				return;
			}
			setKeyState(key, true);
		}
	}

	public void keyRepeated(int key) {
		if (this.ready) {
			if ((key >= KEY_NUM0) && (key <= KEY_NUM9)) {
				return;
			}
			setKeyState(key, true);
		}
	}

	public void keyReleased(int key) {
		// Not gated by ready, so a release always clears its slot.
		setKeyState(key, false);
	}

	private void setKeyState(int key, boolean state) {
		if (key == -6) {
			this.keyStates[13] = state;
		} else if (key == -7) {
			this.keyStates[14] = state;
		} else {
			int gameAction = getGameAction(key);
			if (gameAction < 14) {
				this.keyStates[gameAction] = state;
			}
		}
	}
}
