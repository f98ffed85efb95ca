import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HighScoresTest extends GameDriver {
    /** Opens High scores from the main menu and waits until its text is laid out. */
    static void openScores() {
        choose(3);
        waitFor("the high scores", () -> menu() == 5);
        settle();
    }

    static void assertRow(int row, String name, int score) {
        assertEquals((row + 1) + " " + name, GameScreen.lines[row]);
        assertEquals("" + score, GameScreen.lineValues[row]);
    }

    @Test
    public void resultsAreListedInOrderAndResetRestoresTheDefaults() {
        startToMainMenu(false);
        // Results as a lost game enters them (updateFrame: drawLabel(name, score, level)); only
        // the game over job drives one through play.
        call("drawLabel", "AAA", 500, 2);
        call("drawLabel", "BBB", 900, 3);
        call("drawLabel", "CCC", 700, 1);
        openScores();
        assertRow(0, "BBB", 900);
        assertRow(1, "CCC", 700);
        assertRow(2, "AAA", 500);
        assertRow(3, GameScreen.messages[32], 0);

        press(BACK);
        waitFor("the main menu", () -> menu() == 1);
        choose(2);
        waitFor("the options menu", () -> menu() == 0);
        choose(7);
        waitFor("the question", () -> GameScreen.confirmVisible);
        press(FIRE);
        waitFor("the answer", () -> !GameScreen.confirmVisible);
        press(BACK);
        waitFor("the main menu", () -> menu() == 1);
        openScores();
        for (int row = 0; row < 10; row++) {
            assertRow(row, GameScreen.messages[32], 0);
        }
        // A table whose arrays were released to free memory is read back from its record.
        Object shown = call("formatScores", GameScreen.scoreTable);
        call("releaseScores");
        assertEquals(shown, call("formatScores", GameScreen.scoreTable));
    }
}
