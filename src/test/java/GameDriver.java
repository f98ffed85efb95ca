import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

    /** The menu shown, or -1 while updateMenu rebuilds the stack (depth -1 until it pushes). */
    static int menu() {
        int depth = GameScreen.menuDepth;
        return depth < 0 ? -1 : GameScreen.menuStack[depth];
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
            settle();
        }
        press(FIRE);
    }

    /** Keeps the key down, as a player holds it, until the check holds, then lets it go. */
    static void hold(int key, String what, Check check) {
        GameScreen.instance.keyPressed(key);
        waitFor(what, check);
        GameScreen.instance.keyReleased(key);
        sleep(100);
    }

    /** Starts without sound and plays level 1: New game, select in the level choice, select in its intro. */
    static void startToPlay() {
        startToMainMenu(false);
        newGame();
    }

    /** From the main menu: New game, select in the level choice, select in its intro. */
    static void newGame() {
        choose(1);
        waitFor("the level choice", () -> menu() == 6);
        press(FIRE);
        waitFor("the level intro", () -> GameScreen.gameState == 4 && GameScreen.introStep >= 4);
        hold(FIRE, "play", () -> GameScreen.gameState == 1);
    }

    /**
     * Waits until the game thread has begun two more passes (updateTiming counts them), so the
     * pass running now, and the keys queued before it ended, have been handled.
     */
    static void settle() {
        int pass = GameScreen.frameCount;
        waitFor("two game passes", () -> GameScreen.frameCount != pass && GameScreen.frameCount != pass + 1);
    }

    /** Calls GameScreen's static method of that name and argument count. */
    static Object call(String name, Object... args) {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
