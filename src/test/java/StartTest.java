/*
 * Answers the sound question with yes and checks that sound is saved on, the intro ran and the
 * main menu shows.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends GameDriver {
    @Test
    public void loadingIntroAndSoundQuestionLeadToTheMainMenu() {
        startToMainMenu(true);
        assertEquals(1, GameScreen.settings[0]);
        assertTrue(GameScreen.introStarted);
        assertEquals("Main menu", title());
    }
}
