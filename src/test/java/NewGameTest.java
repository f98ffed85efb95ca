/*
 * Checks the level spinner (menu 6). With one level unlocked, LEFT keeps level 1. With settings[3]
 * at 3, RIGHT and LEFT step through levels 1 to 3 and wrap at both ends, and FIRE opens level 2's
 * intro with its 35 drops.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewGameTest extends GameDriver {
    @Test
    public void levelChoiceStartsTheChosenLevel() {
        startToMainMenu(false);
        choose(1);
        waitFor("the level choice", () -> menu() == 6);
        press(LEFT);
        press(BACK);
        waitFor("the main menu", () -> menu() == 1);
        assertEquals("one level unlocked: the choice stays", 1, GameScreen.level);
        // Reaching level 3 stores 3 here (recordBestLevel, saved in "ropt"); set it so before the choice opens.
        GameScreen.settings[3] = 3;
        choose(1);
        waitFor("the level choice", () -> menu() == 6);
        press(RIGHT);
        press(RIGHT);
        waitFor("level 3", () -> GameScreen.level == 3);
        // From 3, RIGHT wraps to 1, and from 1, LEFT wraps back to 3.
        press(RIGHT);
        waitFor("the wrap to level 1", () -> GameScreen.level == 1);
        press(LEFT);
        waitFor("the wrap to level 3", () -> GameScreen.level == 3);
        press(LEFT);
        waitFor("level 2", () -> GameScreen.level == 2);
        press(FIRE);
        waitFor("the level 2 intro box", () -> GameScreen.gameState == 4 && GameScreen.levelFrameTitle != null
                && GameScreen.levelFrameTitle.startsWith("Level 2\n"));
        assertEquals(2, GameScreen.level);
        // 35 is level 2's drop count among the level parameters.
        assertEquals(35, GameScreen.dropsLeft);
    }
}
