import java.util.Arrays;
import javax.microedition.lcdui.game.GameCanvas;
import org.junit.Test;
import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class PlayTest extends GameDriver {
    @Test
    public void laneDropSwapAndMatch() {
        startToPlay();
        // The timed drop is not under test: a long step interval keeps the game from dropping
        // gems by itself while the test moves the lane.
        GameScreen.stepInterval = 1000000;
        // The level's board and hand are random. A known board (two gems of kind 5 at the bottom
        // of column 5, the rest empty) and hand (6, 4, 5) make the landing cells and the match certain.
        int[] cells = GameScreen.boardCells;
        Arrays.fill(cells, 0);
        cells[59] = cells[65] = 5;
        System.arraycopy(new int[] {11, 11, 11, 11, 11, 9}, 0, GameScreen.columnTops, 0, 6);
        GameScreen.handGems[0].type = 6;
        GameScreen.handGems[1].type = 4;
        GameScreen.handGems[2].type = 5;

        press(LEFT);
        press(RIGHT);
        waitFor("lane 1 (LEFT stops at lane 0)", () -> GameScreen.handLane == 1);
        for (int i = 0; i < 5; i++) {
            press(RIGHT);
        }
        press(LEFT);
        waitFor("lane 4 (RIGHT stops at lane 5)", () -> GameScreen.handLane == 4);

        hold(FIRE, "the drop", () -> GameScreen.dropsLeft == 29);
        waitFor("the gem on the bottom of column 4",
                () -> GameScreen.fallingGemCount == 0 && GameScreen.columnTops[4] == 10);
        assertEquals(6, cells[64]);
        assertEquals(1, GameScreen.score);

        // The emulator records a held arrow for GameCanvas.getKeyStates, which play reads for UP;
        // keyPressed alone does not, so the key is recorded as the emulator does.
        GameCanvasKeyAccess keys = MIDletBridge.getGameCanvasKeyAccess(GameScreen.instance);
        keys.recordKeyPressed(GameScreen.instance, GameCanvas.UP);
        GameScreen.instance.keyPressed(UP);
        waitFor("the swap", () -> GameScreen.handGems[0].type == 5);
        keys.recordKeyReleased(GameScreen.instance, GameCanvas.UP);
        GameScreen.instance.keyReleased(UP);
        assertEquals(4, GameScreen.handGems[1].type);

        press(RIGHT);
        waitFor("lane 5", () -> GameScreen.handLane == 5);
        hold(FIRE, "the drop", () -> GameScreen.dropsLeft == 28);
        waitFor("column 5 cleared", () -> GameScreen.fallingGemCount == 0 && GameScreen.columnTops[5] == 11);
        assertEquals(0, cells[53] + cells[59] + cells[65]);
        assertEquals(6, cells[64]);
        // Two drops of 1 point and three of a kind at level 1: 60 + 10 * level.
        assertEquals(72, GameScreen.score);

        // Fire held on one lane drops a gem every 500 ms, several in flight in one column: all settle.
        hold(FIRE, "four drops", () -> GameScreen.dropsLeft == 24);
        waitFor("every gem on the board", () -> GameScreen.fallingGemCount == 0);
        hold(FIRE, "play going on", () -> GameScreen.dropsLeft == 23);
    }
}
