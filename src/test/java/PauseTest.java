/*
 * Pauses play with BACK and checks that the in-game menu keeps the game running under the title
 * Paused. It then picks Resume (entry 10) and checks that the state, level, score and board are
 * unchanged.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PauseTest extends GameDriver {
    @Test
    public void backPausesAndResumeReturnsToTheSameGame() {
        startToPlay();
        // A copy is taken, since boardCells changes in place.
        int[] board = GameScreen.boardCells.clone();
        int score = GameScreen.score;
        press(BACK);
        waitFor("the in-game menu", () -> !GameScreen.inGame && menu() == 3);
        assertTrue(GameScreen.gameRunning);
        assertEquals("Paused", title());
        choose(10);
        waitFor("play", () -> GameScreen.inGame);
        assertEquals(1, GameScreen.gameState);
        assertEquals(1, GameScreen.level);
        assertEquals(score, GameScreen.score);
        assertArrayEquals(board, GameScreen.boardCells);
    }
}
