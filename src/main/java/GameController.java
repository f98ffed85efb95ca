/*
 * Starts the game once for each MIDlet instance: the first startApp builds GameScreen, shows it
 * and starts GameScreen's static game thread, and later startApp calls only show the screen again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the GameScreen once, shows it and runs its thread. */
public class GameController extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        // A paused MIDlet gets startApp again, and starting the same Thread twice would throw
        // IllegalThreadStateException.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.gameThread.start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stopGame();
    }

    /**
     * stop ends the game through destroyApp before notifyDestroyed hands the MIDlet back to the
     * platform.
     */
    public void stop() {
        destroyApp(true);
        notifyDestroyed();
    }
}
