import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts GameController once in this JVM in MicroEmulator's headless host (each test class runs in
 * a JVM of its own) and drives it as a player does: key presses through GameScreen's handlers.
 */
public abstract class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int key) {
        GameScreen.instance.keyPressed(key);
        sleep(100);
        GameScreen.instance.keyReleased(key);
        sleep(100);
    }

    static int menu() {
        return GameScreen.menuStack[GameScreen.menuDepth];
    }

    static String title() {
        return GameScreen.messages[GameScreen.titleIndex];
    }

    /** Starts the MIDlet, answers the sound question and waits for the main menu after the intro. */
    static void startToMainMenu(boolean sound) {
        Headless.main(new String[] {"--appclassloader", "system", "GameController"});
        waitFor("the sound question", () -> GameScreen.confirmVisible);
        // The question's keys count once run has cleared the keys held while it opened.
        while (GameScreen.confirmVisible) {
            press(sound ? FIRE : BACK);
        }
        waitFor("the main menu", () -> !GameScreen.introActive && menu() == 1);
    }

    /** Moves the menu cursor to the entry and selects it. */
    static void choose(int entry) {
        for (int i = 0; i < 20 && GameScreen.visibleItems[GameScreen.cursor] != entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }
}
