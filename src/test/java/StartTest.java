/*
 * Drives the game from launch through the sound question and title to the main menu, then opens
 * the exit question twice. The first time it backs out to the menu; the second time it picks yes
 * and checks that the MIDlet ends with the exit flag set. Each step presses a key, then waits on
 * GameWorld's frameCount, action or confirmKind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: loading, splash, sound question, title, main menu, and Exit ending the MIDlet. */
public class StartTest extends GameHarness {

    @Test
    public void startsThroughTheTitleToTheMenuAndExits() throws Exception {
        startGame();
        assertEquals(0, GameWorld.confirmKind);
        assertTrue("the loading bar ran", GameCanvas.loadProgress > 30);

        press(FIRE); // sound on
        waitFor("the title", () -> GameWorld.frameCount == 31);
        press(FIRE);
        waitFor("the main menu", () -> GameWorld.frameCount == 0);

        pressUntil(DOWN, "the Exit row", () -> GameWorld.action == 4);
        press(FIRE);
        waitFor("the exit question", () -> GameWorld.frameCount == 7 && GameWorld.confirmKind == 2);
        assertEquals("the question opens on its back row", 1, GameWorld.action);
        // The question starts on row 1, so FIRE without moving chooses back.
        press(FIRE); // back
        waitFor("the main menu again", () -> GameWorld.frameCount == 0);

        pressUntil(DOWN, "the Exit row", () -> GameWorld.action == 4);
        press(FIRE);
        waitFor("the exit question", () -> GameWorld.frameCount == 7);
        // UP steps from back (row 1) to yes (row 0).
        pressUntil(UP, "the yes row", () -> GameWorld.action == 0);
        press(FIRE);
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
        assertEquals(1, GameCanvas.exitFlag);
    }
}
