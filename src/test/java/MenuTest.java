/*
 * Both tests share one MIDlet started at the main menu in @BeforeClass, so each must leave the
 * menus as it found them. The first checks the cursor's wrap, the return from Options with the
 * cursor on Options, and that No to the exit question keeps the game thread. The second greys
 * Options and checks that UP and DOWN skip it.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class MenuTest extends GameDriver {
    @BeforeClass
    public static void start() {
        startToMainMenu(false);
    }

    /**
     * Gives the entry number under the cursor, not its row.
     */
    static int entry() {
        return GameScreen.visibleItems[GameScreen.cursor];
    }

    @Test
    public void cursorWrapsSubmenuReturnsAndNoKeepsTheGameRunning() {
        // No game is saved, so Continue (entry 0) is hidden: the cursor starts on New game and
        // UP wraps to the last entry, About.
        assertEquals(1, entry());
        press(UP);
        waitFor("the cursor on About", () -> entry() == 6);
        press(DOWN);
        waitFor("the cursor back on New game", () -> GameScreen.cursor == 0);
        choose(2);
        waitFor("the options", () -> menu() == 0);
        // Two DOWNs from Sound put the cursor on row 2, Reset scores.
        press(DOWN);
        press(DOWN);
        waitFor("the options cursor on Reset scores", () -> GameScreen.cursor == 2);
        press(BACK);
        waitFor("the main menu, its cursor on Options", () -> menu() == 1 && entry() == 2);
        press(BACK);
        waitFor("the exit question", () -> GameScreen.confirmVisible);
        assertEquals("Exit?", GameScreen.messageText);
        press(BACK);
        waitFor("the question to close", () -> !GameScreen.confirmVisible);
        assertEquals(1, menu());
        assertEquals(2, entry());
        assertNotNull(GameScreen.gameThread);
    }

    @Test
    public void greyedEntryIsSteppedOver() {
        // The game's menus have no greyed entry (field 2 = 1); mark Options so, as a menu record may.
        GameScreen.flags[158 + 2 * 4 + 2] = 1;
        // The finally clears the flag, so the other test in this JVM sees Options selectable
        // again.
        try {
            // Steps UP one row at a time until New game, because where the cursor starts depends
            // on which test ran first.
            while (entry() != 1) {
                int at = GameScreen.cursor;
                press(UP);
                waitFor("the cursor to move", () -> GameScreen.cursor != at);
            }
            // DOWN from New game lands on High scores (3), so Options (2) was passed over, and the
            // UP checks the other direction.
            press(DOWN);
            waitFor("the cursor on High scores", () -> entry() == 3);
            press(UP);
            waitFor("the cursor on New game", () -> entry() == 1);
        } finally {
            GameScreen.flags[158 + 2 * 4 + 2] = 0;
        }
    }
}
