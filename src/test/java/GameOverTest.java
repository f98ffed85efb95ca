import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GameOverTest extends GameDriver {
    @Test
    public void aFullColumnEndsTheGameAndTheNameGoesIntoTheScores() {
        startToPlay();
        // Nothing drops before the step interval (3 s). Fill the lane's column to the top as a
        // level board would be (rows 0-10 taken, kinds alternating so nothing matches), with its
        // top where findBestColumns puts it.
        int column = GameScreen.handLane;
        for (int row = 0; row <= 10; row++) {
            GameScreen.boardCells[row * 6 + column] = 4 + row % 2;
        }
        GameScreen.columnTops[column] = 0;
        // A minute into the game, as a long game is: its last drop comes that late on the game clock.
        GameScreen.clock += 60000;
        hold(FIRE, "the game over box", () -> GameScreen.gameState == 3);
        hold(FIRE, "the name entry", () -> GameScreen.textInputActive);

        for (int i = 0; i < 8; i++) {
            press(BACK); // the entry starts with the default name
        }
        waitFor("an empty name", () -> GameScreen.inputText.isEmpty());
        press('2');
        press('2');
        waitFor("B", () -> "B".equals(GameScreen.inputText));
        waitFor("a pause over a second", () -> GameScreen.now - GameScreen.lastInputTime > 1000);
        press('2');
        press('3');
        press('6');
        press(BACK);
        press(FIRE);
        waitFor("the scores after the game", () -> !GameScreen.textInputActive && menu() == 7);
        settle();
        assertEquals("1 BAD L1", GameScreen.lines[0]);
        assertEquals("" + GameScreen.score, GameScreen.lineValues[0]);
        press(BACK);
        waitFor("the main menu", () -> menu() == 1);
        settle();
        assertEquals("Continue stays hidden", 1, GameScreen.visibleItems[0]);
        newGame();
        hold(FIRE, "a drop in the second game", () -> GameScreen.dropsLeft == 29);
    }
}
