import java.util.Arrays;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, on the state a started game leaves, paused in menu 3. */
public class RulesTest extends GameDriver {
    @BeforeClass
    public static void startAndPause() {
        startToPlay();
        press(BACK);
        waitFor("the pause menu", () -> menu() == 3 && !GameScreen.inGame);
        settle();
    }

    @Before
    public void levelOne() {
        GameScreen.level = 1; // the base score is 60 + 10 * level = 70
        GameScreen.chainLength = 0;
    }

    /** A board empty but for the rows from top down (6 cells a row). */
    static int[] board(int top, int... cells) {
        int[] board = new int[66];
        System.arraycopy(cells, 0, board, top * 6, cells.length);
        return board;
    }

    static void use(int[] board) {
        System.arraycopy(board, 0, GameScreen.boardCells, 0, 66);
        call("findBestColumns");
    }

    /** A gem of that kind lands on the column as settleGems handles it: pushed, then resolved. */
    static boolean land(int column, int kind) {
        Gem gem = (Gem) call("newGem");
        gem.column = column;
        gem.type = kind;
        call("pushCell", column, kind);
        return (Boolean) call("resolveGem", gem);
    }

    static int score(int kind, int type, int count, boolean chained) {
        return (Integer) call("calculateScore", kind, type, count, chained);
    }

    static void type(String want, int... keys) {
        for (int key : keys) {
            call("handleInputKey", key + 50);
        }
        assertEquals(want, GameScreen.inputText);
    }

    @Test
    public void floodFillCountsJoinedCellsOfOneKind() {
        use(board(8,
            0, 0, 0, 4, 0, 0,   // diagonal to the group
            5, 4, 4, 0, 0, 0,
            4, 4, 5, 0, 0, 0));
        assertEquals(4, call("markMatches", 0, 10));
    }

    @Test
    public void scores() {
        assertEquals(70, score(4, 4, 3, false));
        assertEquals(350, score(4, 4, 4, false));
        assertEquals(700, score(11, 11, 3, false));
        assertEquals(420, score(5, 2, 4, false));   // 105 a cell
        assertEquals(210, score(3, 3, 2, false));
        GameScreen.chainLength = 2;                 // the second drop in a row that matched
        assertEquals(140, score(4, 4, 3, false));
        assertEquals(420, score(4, 4, 3, true));    // a cascade: six times
        assertEquals(1420, score(4, 4, 3, true));   // the next cascade: 1000 more
    }

    @Test
    public void kind2ClearsEveryCellOfTheKindItLandsOn() {
        use(board(9,
            5, 0, 0, 0, 0, 0,
            4, 5, 4, 5, 4, 5));
        int before = GameScreen.score;
        assertTrue(land(1, 2));
        // 29 marks the cells settleGems empties; the special gem itself is gone.
        assertArrayEquals(board(9,
            29, 0, 0, 0, 0, 0,
            4, 29, 4, 29, 4, 29), GameScreen.boardCells);
        assertEquals(420, GameScreen.score - before);
    }

    @Test
    public void kind3ClearsTheColumnBelowAndItsRow() {
        use(board(9,
            4, 0, 0, 5, 11, 6,  // the row skips the gap and stops at a bonus gem (11)
            5, 6, 4, 7, 5, 4));
        int before = GameScreen.score;
        assertTrue(land(2, 3));
        assertArrayEquals(board(9,
            29, 0, 0, 29, 11, 6,
            5, 6, 29, 7, 5, 4), GameScreen.boardCells);
        assertEquals(315, GameScreen.score - before);
    }

    @Test
    public void multiTapEntry() {
        // As readText sets up the entry, with room for three letters.
        GameScreen.keyChars = (byte[]) call("readCachedBytes", 0, 0, 51, null);
        GameScreen.keyCharOffsets = (byte[]) call("readCachedBytes", 0, 51, 11, null);
        GameScreen.inputText = "";
        GameScreen.inputMaxLength = 3;
        GameScreen.lastInputKey = -1;
        type("A", '2');
        type("B", '2');
        type("A", '2', '2', '2');                   // C, 2, and round to A
        GameScreen.lastInputTime = GameScreen.now - 1000; // a second without a key
        type("AA", '2');
        type("AAD", '3');
        type("AAG", '4');                           // full: the last letter is replaced
        type("AA", BACK);
    }

    @Test
    public void aSavedGameLoadsBack() {
        GameScreen.level = 3;
        GameScreen.score = 12345;
        GameScreen.dropsLeft = 17;
        for (int i = 0; i < 66; i++) {
            GameScreen.boardCells[i] = i < 30 ? 0 : 4 + i % 7;
        }
        for (int i = 0; i < 5; i++) {
            GameScreen.handGems[i].type = 4 + i;
        }
        int[] board = GameScreen.boardCells.clone();
        assertTrue((Boolean) call("saveGameState"));
        GameScreen.level = 1;
        GameScreen.score = 0;
        GameScreen.dropsLeft = 0;
        Arrays.fill(GameScreen.boardCells, 0);
        call("discardHand");
        assertTrue((Boolean) call("loadGame"));
        assertEquals(3, GameScreen.level);
        assertEquals(12345, GameScreen.score);
        assertEquals(17, GameScreen.dropsLeft);
        assertArrayEquals(board, GameScreen.boardCells);
        assertEquals(5, GameScreen.handGemCount);
        for (int i = 0; i < 5; i++) {
            assertEquals(4 + i, GameScreen.handGems[i].type);
        }
    }

    @Test
    public void numbersAndPlaceholders() {
        assertEquals("1.234.567", call("formatThousands", 1234567));
        assertEquals("123.456", call("formatThousands", 123456));
        assertEquals("Drop", call("replacePlaceholder", "Drop", "5", 1));
        assertEquals("Chain x3", call("formatString", "%2 x%1", new String[] {"3", "Chain"}));
    }

    @Test
    public void textOfTheMostLinesLaysOut() {
        StringBuffer text = new StringBuffer("a");
        for (int line = 1; line < 140; line++) {
            text.append("\na");
        }
        call("layoutText", 512, text.toString(), 166, 150, false);
        assertEquals(140, GameScreen.lineCount);
    }
}
