import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LevelDoneTest extends GameDriver {
    @Test
    public void lastDropEndsTheLevelAndSelectOpensTheNext() {
        startToPlay();
        finishLevel(1);
        hold(FIRE, "play", () -> GameScreen.gameState == 1);
        finishLevel(2);
    }

    /** Drops the last gem, checks the level bonus and selects the next level's intro. */
    static void finishLevel(int level) {
        // A level has 30 or more drops; starting at the last one keeps the test short.
        GameScreen.dropsLeft = 1;
        // The board is random: a head gem of another kind than the top of the lane's column cannot
        // match where it lands (the cell beside it is empty on levels 1 and 2): no match points.
        int lane = GameScreen.handLane;
        int below = GameScreen.boardCells[GameScreen.columnTops[lane] * 6 + lane];
        GameScreen.handGems[0].type = below == 4 ? 5 : 4;
        int score = GameScreen.score;
        hold(FIRE, "the last drop", () -> GameScreen.dropsLeft == 0);
        waitFor("the level's end", () -> GameScreen.gameState == 2);
        assertEquals("a drop point and the level bonus", score + 1 + level * 1000, GameScreen.score);
        press(FIRE);
        waitFor("the next level's intro box", () -> GameScreen.gameState == 4 && GameScreen.level == level + 1
                && GameScreen.introStep >= 4 && GameScreen.levelFrameTitle.startsWith("Level " + (level + 1) + "\n"));
    }
}
