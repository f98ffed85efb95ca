/*
 * Checks that BACK in the main menu opens the exit question (confirmIndex 5) while the game thread
 * still runs. FIRE, its yes, then clears gameThread, lets the thread end and leaves the emulator
 * without this MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExitTest extends GameDriver {
    @Test
    public void backInTheMainMenuAsksAndYesEndsTheMidlet() {
        startToMainMenu(false);
        // The thread is kept here because GameScreen.gameThread is null once it ends.
        Thread thread = GameScreen.gameThread;
        press(BACK); // the main menu's back key is its Exit
        waitFor("the question", () -> GameScreen.confirmVisible);
        assertEquals("the question is Exit's", 5, GameScreen.confirmIndex);
        assertTrue(thread.isAlive());
        press(FIRE);
        waitFor("the game thread to end", () -> GameScreen.gameThread == null && !thread.isAlive());
        // notifyDestroyed hands the emulator back to its launcher.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameController);
    }
}
