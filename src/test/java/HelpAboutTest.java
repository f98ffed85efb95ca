/*
 * Opens Help (entry 4) and steps its text down one line for each DOWN, up to lastPageStart and
 * then past it, before stepping back once. It then opens About (entry 6) and checks that its last
 * laid-out line is message 2.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpAboutTest extends GameDriver {
    @Test
    public void helpScrollsAndAboutEndsWithTheVersion() {
        startToMainMenu(false);
        choose(4);
        waitFor("the help screen", () -> menu() == 2);
        settle();
        assertEquals(1, GameScreen.menuType);
        int last = GameScreen.lastPageStart;
        assertTrue("help fills more than a page", last > 0);
        // The last DOWN must stop at lastPageStart; the UP after it shows where it stopped.
        for (int i = 1; i <= last + 1; i++) {
            // With lastPageStart 3, presses 1 to 4 expect 1, 2, 3 and 3, and the UP after them
            // gives 2.
            int want = Math.min(i, last);
            press(DOWN);
            waitFor("help at line " + want, () -> GameScreen.textScroll == want);
        }
        press(UP);
        waitFor("help back at line " + (last - 1), () -> GameScreen.textScroll == last - 1);
        press(BACK);
        waitFor("the main menu", () -> menu() == 1);

        choose(6);
        waitFor("the about screen", () -> menu() == 4);
        settle();
        assertEquals(1, GameScreen.menuType);
        assertTrue(GameScreen.lineCount > 0);
        assertEquals(GameScreen.messages[2], GameScreen.lines[GameScreen.lineCount - 1]);
    }
}
