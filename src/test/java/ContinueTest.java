/*
 * Plays one drop, leaves through the in-game menu's entry 15 to the main menu, and then picks
 * Continue (entry 0). It checks that level 1, score 0, 30 drops and the board as it stood before
 * that drop come back, and that play goes on from there.
 */
import java.util.Arrays;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ContinueTest extends GameDriver {
    @Test
    public void mainMenuThenContinueRestoresTheSavedLevel() {
        startToPlay();
        int[] saved = GameScreen.boardCells.clone();
        // A minute into the game, as a long game is: its drop comes that late on the game clock.
        GameScreen.clock += 60000;
        hold(FIRE, "a drop", () -> GameScreen.dropsLeft == 29);
        waitFor("the drop on the board",
                () -> GameScreen.fallingGemCount == 0 && !Arrays.equals(saved, GameScreen.boardCells));
        // BACK during play opens the in-game menu, menu 3.
        press(BACK);
        waitFor("the in-game menu", () -> menu() == 3);
        choose(15);
        waitFor("the main menu with Continue first",
                () -> menu() == 1 && !GameScreen.gameRunning && GameScreen.visibleItems[0] == 0);
        choose(0);
        waitFor("the game", () -> GameScreen.inGame);
        assertEquals(4, GameScreen.gameState);
        assertEquals(1, GameScreen.level);
        assertEquals(0, GameScreen.score);
        assertEquals(30, GameScreen.dropsLeft);
        assertArrayEquals(saved, GameScreen.boardCells);
        waitFor("the level box", () -> GameScreen.introStep >= 4);
        hold(FIRE, "play", () -> GameScreen.gameState == 1);
        // The continued game starts again at 30 drops, so its first drop brings dropsLeft to 29
        // once more.
        hold(FIRE, "a drop in the continued game", () -> GameScreen.dropsLeft == 29);
    }
}
