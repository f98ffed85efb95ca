import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

/**
 * Nearly all state is static and shared. readText and layoutText pump input or frames themselves
 * on the calling thread, so fields other code reads between frames can change during those calls.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] sharedValues;
    public static int screenMode;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static int gameMode;
    public static int gameState;
    public static int nextMode;
    public static byte[] dataBuffer = new byte[8996];
    public static int loadStep;
    public static boolean[] soundLoaded;
    public static ToneControl[] toneControls;
    public static PlayerListener playerListener;
    public static boolean soundBusy = false;
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font boldLargeFont = Font.getFont(64, 1, 16);
    public static int tick;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public static int frameStart;
    public static int now;
    public static boolean needsRedraw;
    public static byte[] settings;
    public static int[] extraValues;
    public static byte language;
    public static boolean layoutPending;
    public static boolean[] flags = new boolean[110];
    public static boolean[] options = new boolean[20];
    public static boolean repaintPending;
    public static Graphics graphics;
    public static boolean frameShown;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean inGame;
    public static boolean autoUpdate;
    public static boolean paused;
    public static boolean fullRedraw;
    public static boolean redraw;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int cursorX;
    public static int cursorY;
    public static int scoreTable;
    // scoreData: [0..9] scores, [10..19] ranks, [20..29] levels, [30..39] timestamps, [40..49] ids
    public static int[] scoreData;
    // scoreNames: [0..9] names, [10..19] extra text
    public static String[] scoreNames;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int lastPageStart;
    /**
     * Text layout holds at most 140 lines. lines, lineValues, lineStyles and lineParagraphs are
     * all indexed by the same line number.
     */
    public static int[] lineStyles = new int[140];
    public static String[] lines = new String[140];
    public static String[] lineValues = new String[140];
    public static byte[] lineParagraphs;
    public static int highlightedParagraph;
    public static int highlightColor;
    public static boolean textReady;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textX;
    public static int textY;
    public static int maxLineWidth;
    public static int textFont;
    public static int scrollLine;
    public static int wrapWidth;
    public static int layoutFont;
    public static int layoutWidth;
    public static int layoutHeight;
    public static String layoutSource;
    public static String inputText;
    public static int inputMode;
    public static String inputTitle;
    public static boolean textInputActive;
    public static int inputMaxLength;
    public static int lastInputKey;
    public static int lastInputTime;
    public static int charCycleIndex;
    public static byte[] keyCharOffsets;
    public static byte[] keyChars;
    public static boolean inputDone;
    public static Random random;

    /**
     * Volume is kept in settings[1] as 0..64 in steps of 8 and wraps at both ends. settings[0] is
     * 1 whenever the volume is above zero. Only option 0 is handled.
     */
    private static void adjustSetting(int option, int direction) {
        if (option == 0) {
            if (direction == 100) {
                // toggle between muted and full volume
                settings[1] = settings[1] > 0 ? (byte) 0 : (byte) 64;
            } else if (direction > 0) {
                // Going up from 64 lands on 0, so repeated presses cycle through nine levels.
                if ((settings[1] += 8) > 64) {
                    settings[1] = 0;
                }
            } else if ((settings[1] -= 8) < 0) {
                settings[1] = 64;
            }
            settings[0] = settings[1] == 0 ? (byte) 0 : (byte) 1;
            setVolume(settings[1]);
        }
    }

    private static int baseOffset() {
        return 44;
    }

    /**
     * Draws eight rising bars, where a level of 0..64 lights level*8/64 of them, so 32 lights
     * four. Each bar is one pixel narrower than its truncated pitch of width/8, which leaves a gap
     * between bars.
     */
    private static void drawVolumeBars(int x, int y, int width, int height, int level) {
        int step = (width << 8) / 8;
        for (int bar = 0; bar < 8; bar++) {
            graphics.setColor(level * 8 >> 6 > bar ? -1 : -12303292);
            int barHeight;
            // Heights grow in ninths of the inner height and are never below one pixel. With
            // height 20, bar 0 is 2 px and bar 7 is 16 px.
            if ((barHeight = (bar + 1) * (height - 2) / 9) <= 0) {
                barHeight = 1;
            }
            graphics.fillRect(x + bar * (step >> 8), y + 1 + (height - 2) - barHeight, (step >> 8) - 1, barHeight);
        }
    }

    /**
     * Columns sit 10 entries apart in scoreData and scoreNames. A score must be strictly higher to
     * go above an entry, so ties land below older ones. An id of 0 always adds a row and drops row
     * 9. Returns the row written, or -1 when nothing is written.
     */
    private static int insertScore(int table, String name, int score, int level, int id, String extra) {
        if (scoreTable != table || scoreData == null) {
            loadScores(table);
        }
        int inserted = -1;
        int slot = 0;
        while (slot < 10) {
            if (score <= scoreData[slot]) {
                slot++;
                continue;
            }
            if (id == 0) {
                for (int row = 8; row >= slot; row--) {
                    for (int col = 0; col < 5; col++) {
                        scoreData[row + 1 + 10 * col] = scoreData[row + 10 * col];
                    }
                    for (int col = 0; col < 2; col++) {
                        scoreNames[row + 1 + 10 * col] = scoreNames[row + 10 * col];
                    }
                }
            } else {
                // an entry with the same id is replaced instead of added again
                int previous = -1;
                for (int row = 0; row < 10; row++) {
                    if (scoreData[row + 40] == id) {
                        previous = row;
                    }
                }
                if (previous == -1) {
                    for (int row = 8; row >= slot; row--) {
                        for (int col = 0; col < 5; col++) {
                            scoreData[row + 1 + 10 * col] = scoreData[row + 10 * col];
                        }
                        for (int col = 0; col < 2; col++) {
                            scoreNames[row + 1 + 10 * col] = scoreNames[row + 10 * col];
                        }
                    }
                } else {
                    // The same id already sits at or above this rank, so the existing entry is
                    // kept and -1 is returned.
                    if (previous < slot) {
                        break;
                    }
                    // Rows from slot down to the old entry move down one, overwriting it. When
                    // previous equals slot, the entry is overwritten in place.
                    if (previous > slot) {
                        for (int row = previous - 1; row >= slot; row--) {
                            for (int col = 0; col < 5; col++) {
                                scoreData[row + 1 + 10 * col] = scoreData[row + 10 * col];
                            }
                            for (int col = 0; col < 2; col++) {
                                scoreNames[row + 1 + 10 * col] = scoreNames[row + 10 * col];
                            }
                        }
                    }
                }
            }
            scoreData[slot] = score;
            // This rank is temporary; the pass below recomputes every rank.
            scoreData[slot + 10] = slot;
            scoreData[slot + 20] = level;
            // Stored as seconds since the epoch, truncated to int.
            scoreData[slot + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreData[slot + 40] = id;
            scoreNames[slot] = name;
            scoreNames[slot + 10] = extra == null ? "" : extra;
            inserted = slot;
            break;
        }
        if (inserted < 0) {
            return -1;
        }
        // Equal scores share a rank only if the later row has a nonzero id. Scores 50, 50, 40 with
        // ids give ranks 1, 1, 3, but with id 0 in row 1 they give 1, 2, 3.
        int rank = 1;
        int lastScore = -1;
        for (int row = 0; row < 10; row++) {
            if (scoreData[row] == lastScore && scoreData[row + 40] != 0) {
                scoreData[row + 10] = rank;
            } else {
                scoreData[row + 10] = row + 1;
                rank = row + 1;
                lastScore = scoreData[row];
            }
        }
        // Every successful insert writes the whole table back to storage.
        saveScores();
        return inserted;
    }

    /**
     * The record name is "420" followed by the table number. When no record exists, default rows
     * are written and false is returned.
     */
    private static boolean loadScores(int table) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }
        scoreTable = table;
        byte[] record;
        // The record holds 50 ints followed by 20 UTF strings, in the order saveScores writes
        // them.
        if ((record = loadRecord(new StringBuffer("420").append(scoreTable).toString())) != null) {
            try {
                byteIn = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteIn);
                for (int index = 0; index < scoreData.length; index++) {
                    scoreData[index] = dataIn.readInt();
                }
                for (int index = 0; index < scoreNames.length; index++) {
                    scoreNames[index] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {}
            return true;
        }
        resetScores(table);
        return false;
    }

    /**
     * Returns false when no table is selected (scoreTable below zero) or when writing fails.
     * writeUTF throws on a null name, which also ends as false.
     */
    private static boolean saveScores() {
        if (scoreTable < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int index = 0; index < scoreData.length; index++) {
                dataOut.writeInt(scoreData[index]);
            }
            for (int index = 0; index < scoreNames.length; index++) {
                dataOut.writeUTF(scoreNames[index]);
            }
            byte[] record = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            return saveRecord(new StringBuffer("420").append(scoreTable).toString(), record);
        } catch (Exception e) {}
        return saved;
    }

    private static void resetAllScores() {
        int savedTable = scoreTable;
        for (int table = 0; table < 1; table++) {
            resetScores(table);
        }
        // Restores the selected table number after the loop changed it.
        scoreTable = savedTable;
    }

    private static void resetScores(int table) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }
        scoreTable = table;
        for (int row = 0; row < 10; row++) {
            scoreData[row + 10] = row + 1;
            // Default rows all have id 0, so the rank pass in insertScore never lets them share a
            // rank.
            scoreData[row] = defaultScore();
            scoreData[row + 20] = defaultScoreLevel();
            scoreNames[row] = defaultScoreName();
            scoreData[row + 40] = 0;
            scoreData[row + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[row + 10] = "";
        }
        saveScores();
    }

    /**
     * Drops the arrays to free memory. insertScore reloads them when scoreData is null.
     */
    private static void releaseScores() {
        if (scoreData != null) {
            for (int index = 0; index < 20; index++) {
                scoreNames[index] = null;
            }
            scoreData = null;
            scoreNames = null;
        }
    }

    private static String formatScores(int table) {
        if (scoreTable != table) {
            loadScores(table);
        }
        StringBuffer buffer = new StringBuffer();
        for (int row = 0; row < 10; row++) {
            buffer.append('\u0014');
            buffer.append(scoreData[row + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[row]);
            buffer.append('\u0015');
            buffer.append(scoreData[row]);
        }
        return buffer.toString();
    }

    /**
     * Wraps text into lines[] for drawTextLines. Styles 17, 20 and 24 are the Graphics anchors
     * TOP|HCENTER, TOP|LEFT and TOP|RIGHT, and -65535 marks a label/value line. When remember is
     * true, the arguments are kept in the layout fields.
     */
    private static void layoutText(int font, String text, int width, int height, boolean remember) {
        if (remember) {
            layoutFont = font;
            layoutSource = text;
            layoutWidth = width;
            layoutHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int style = 17;
        for (int line = 0; line < 140; line++) {
            lines[line] = null;
            lineValues[line] = null;
        }
        System.gc();
        wrapWidth = width;
        linesPerPage = height / fontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String label = null;
        int valueStart = -1;
        boolean hasText = false;
        highlightedParagraph = -1;
        int paragraph = 0;
        lineParagraphs = new byte[140];
        // Input events are pumped every 250 ms during layout, except in game while autoUpdate is
        // on.
        int lastPump = (int) System.currentTimeMillis();
        textReady = false;
        for (; pos < text.length(); pos++) {
            if ((!inGame || !autoUpdate && inGame) && (int) (System.currentTimeMillis() - lastPump) > 250) {
                pumpEvents();
                lastPump = (int) System.currentTimeMillis();
            }
            boolean breakLine = true;
            boolean splitWord = false;
            int lineEnd = pos;
            int nextStyle = -1;
            char ch;
            // control characters switch the alignment style; \u0015 splits a line into label and value
            if ((ch = text.charAt(pos)) == '\n') {
                paragraph++;
            } else if (ch == '\u0014') {
                nextStyle = 20;
            } else if (ch == '\u0016') {
                nextStyle = 17;
            } else if (ch == '\u0015') {
                if (style == 20 && valueStart < 0) {
                    label = text.substring(lineStart + 1, pos);
                    valueStart = pos;
                    breakLine = false;
                    ch = ' ';
                } else {
                    nextStyle = 24;
                }
            } else {
                hasText = true;
                breakLine = false;
            }
            // Control characters before any text on a line only change its style and are skipped,
            // so they produce no empty line. After text, they end the line.
            if (!hasText && nextStyle != -1) {
                style = nextStyle;
                breakLine = false;
                nextStyle = -1;
                lineStart++;
            } else if (!breakLine && stringWidth(font, text.substring(lineStart + 1, pos + 1)) >= wrapWidth) {
                breakLine = true;
                if (valueStart >= 0) {
                    lineEnd = valueStart;
                    valueStart = -1;
                    nextStyle = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    // A word with no space is cut before the previous character, and that
                    // character and the overflowing one start the next line.
                    lineEnd = pos - 1;
                    splitWord = true;
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            // The final character ends the last line even without a break character.
            if (!breakLine && pos == text.length() - 1) {
                breakLine = true;
                lineEnd = text.length();
            }
            if (breakLine) {
                if (valueStart >= 0) {
                    lines[lineCount] = label;
                    lineValues[lineCount] = text.substring(valueStart + 1, lineEnd);
                    lineStyles[lineCount] = -65535;
                    valueStart = -1;
                } else {
                    lines[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineStyles[lineCount] = style;
                }
                lineStart = lineEnd;
                pos = lineEnd;
                if (splitWord) {
                    lineStart--;
                }
                lineCount++;
                lastSpace = -1;
                hasText = false;
                if (nextStyle != -1) {
                    style = nextStyle;
                }
                // Records the paragraph of the line that starts next. Entry 0 stays 0 from the
                // fresh array.
                lineParagraphs[lineCount] = (byte) paragraph;
                int lineWidth;
                if ((lineWidth = stringWidth(font, lines[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }
        pageCount = 0;
        // Rounds up: 23 lines at 10 per page give 3 pages.
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }
        // This is negative when everything fits on one page.
        lastPageStart = lineCount - linesPerPage;
        textReady = true;
        layoutPending = false;
        System.gc();
    }

    /**
     * Draws one page starting at firstLine. Centered and right-aligned lines anchor at the middle
     * or right edge of wrapWidth, and a value is drawn right-aligned at x + wrapWidth. Lines of
     * the highlighted paragraph use highlightColor, and the caller's colour is restored
     * afterwards.
     */
    private static void drawTextLines(int font, int x, int y, int firstLine) {
        if (!textReady) {
            return;
        }
        int line = firstLine;
        int color = graphics.getColor();
        while (line < firstLine + linesPerPage && line < lineCount) {
            if (line >= 0 && line < 140) {
                int style = lineStyles[line];
                int lineX = x;
                boolean hasValue = false;
                if (style == -65535) {
                    style = 20;
                    hasValue = true;
                }
                if ((style & 1) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }
                if ((style & 8) != 0) {
                    lineX = x + wrapWidth;
                }
                graphics.setColor(lineParagraphs[line] == highlightedParagraph ? highlightColor : color);
                drawString(font, lines[line], lineX, y, style);
                if (hasValue) {
                    drawString(font, lineValues[line], lineX + wrapWidth, y, 24);
                }
                y += fontHeight(font);
            }
            line++;
        }
        graphics.setColor(color);
    }

    /**
     * Lays text inside a box inset by padX/padY and centers it vertically when shorter. A nonzero
     * align shrinks the box toward the text: bits 4 and 8 vertically, only for single-page text,
     * and bits 1 and 2 horizontally against maxLineWidth. The box fields include the padding;
     * textX/textY do not.
     */
    private static void setupTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember) {
        // layoutText only ever raises maxLineWidth, so it is cleared before each layout.
        maxLineWidth = 0;
        layoutText(font, text, width - (padX << 1), height - (padY << 1), remember);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = boxY;
        int textHeight;
        if ((textHeight = lineCount * fontHeight(font)) < boxHeight) {
            // For 3 lines of 12 px in a 90 px inner box, textY moves down 45 - 18 = 27.
            textY = textY + (boxHeight >> 1) - (textHeight >> 1);
        }
        if (align != 0) {
            if (pageCount == 1) {
                int spareY = height - (padY << 1) - textHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += spareY >> 1;
                    boxHeight = boxHeight - spareY;
                } else if ((align & 4) != 0) {
                    textY = boxY + boxHeight - textHeight;
                    boxY = textY;
                    boxHeight = textHeight;
                } else if ((align & 8) != 0) {
                    textY = boxY;
                    boxHeight = textHeight;
                }
            }
            int spareX = width - (padX << 1) - maxLineWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += spareX >> 1;
                boxWidth = boxWidth - spareX;
            } else if ((align & 1) != 0) {
                boxX += spareX >> 1;
                boxWidth = boxWidth - (spareX >> 1);
            } else if ((align & 2) != 0) {
                boxWidth = boxWidth - (spareX >> 1);
            }
        }
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        textFont = font;
        scrollLine = 0;
    }

    /**
     * Direction 1 moves one page forward and 3 one page back. When there is no page that way,
     * scrollLine is kept and false is returned. Moving forward is allowed while the new first line
     * is below lineCount, so 23 lines at 10 per page stop at line 20.
     */
    private static boolean scrollText(int direction) {
        if (direction == 1 && (scrollLine += linesPerPage) > lastPageStart + linesPerPage - 1) {
            scrollLine -= linesPerPage;
            return false;
        }
        if (direction == 3 && (scrollLine -= linesPerPage) < 0) {
            scrollLine += linesPerPage;
            return false;
        }
        return true;
    }

    /**
     * Blocks the caller, running its own input, update and repaint loop until input is finished or
     * gameThread is cleared. It then returns the text as it stands. autoUpdate is off meanwhile
     * and restored afterwards.
     */
    private static String readText(String title, String initial, int mode, int maxLength) {
        inputTitle = title;
        inputMode = mode;
        keyChars = loadBytes(0, 0, 51, (byte[]) null);
        // keyCharOffsets holds 11 start offsets into keyChars, so digit d uses entries from
        // offsets[d] up to offsets[d+1].
        keyCharOffsets = loadBytes(0, 51, 11, (byte[]) null);
        inputMaxLength = maxLength;
        inputText = initial == null ? "" : initial;
        charCycleIndex = 0;
        textInputActive = true;
        inputDone = false;
        lastInputKey = -1;
        lastInputTime = now;
        boolean savedAutoUpdate = autoUpdate;
        autoUpdate = false;
        resetKeys();
        fullRedraw = true;
        redraw = true;
        while (!inputDone && gameThread != null) {
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    break;
                }
            }
            processInput();
            updateFrame();
            if (gameThread == null) {
                break;
            }
            instance.repaintFrame();
            // Waits until the frame has been shown and no new repaint was requested since.
            do {
                repaintPending = false;
                try {
                    Thread.yield();
                } catch (Exception e) {}
            } while (!frameShown || repaintPending);
            fullRedraw = false;
        }
        keyChars = null;
        keyCharOffsets = null;
        textInputActive = false;
        autoUpdate = savedAutoUpdate;
        return inputText;
    }

    /**
     * Multi-tap entry on the digit keys. The 46 key ends the current character cycle without
     * typing anything, 196612 finishes input, and 43 deletes the last character. Any other key is
     * ignored.
     */
    private static void handleInputKey(int keyCode) {
        int key;
        if (!isKey(keyCode, 46)) {
            int digit;
            if ((digit = keyToDigit(keyCode)) != -1) {
                // pressing the same key again within a second cycles through its characters
                if (lastInputKey == digit && now - lastInputTime < 1000) {
                    // Wraps to the first character once the cycle reaches the key's character
                    // count.
                    if (++charCycleIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
                        charCycleIndex = 0;
                    }
                    if (inputText.length() > 0) {
                        inputText = inputText.substring(0, inputText.length() - 1);
                    }
                    inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
                } else if (lastInputKey != digit || now - lastInputTime >= 1000) {
                    charCycleIndex = 0;
                    if (inputText.length() == inputMaxLength) {
                        inputText = inputText.substring(0, inputText.length() - 1);
                    }
                    inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
                }
                lastInputTime = now;
                key = digit;
            } else {
                if (isKey(keyCode, 196612)) {
                    inputDone = true;
                    return;
                }
                if (!isKey(keyCode, 43)) {
                    return;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                    charCycleIndex = 0;
                    needsRedraw = true;
                }
                lastInputTime = now;
                key = -1;
            }
        } else {
            key = -1;
        }
        lastInputKey = key;
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged, so nextRandom
     * returns a negative value in that one case.
     */
    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    /**
     * Draws a vertical gradient in steps bands, so steps must be nonzero. Nothing is drawn when
     * the area lies off the 176x220 screen or has negative size, and bands stop at the bottom
     * edge.
     */
    private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int steps) {
        if (x < 176 && x + width >= 0 && y < 220 && y + height >= 0 && width >= 0 && height >= 0) {
            // colours and rows are stepped in 8.8 fixed point
            int stepHeight = (height << 8) / steps;
            // Bands are one pixel taller than the step, so truncated band positions leave no gaps.
            // Height 100 with 8 steps gives a 12.5 px step and 13 px bands.
            int bandHeight = (stepHeight >> 8) + 1;
            int red = topColor >> 16 & 0xff;
            int green = topColor >> 8 & 0xff;
            int blue = topColor & 0xff;
            int redStep = ((bottomColor >> 16 & 0xff) - red << 8) / steps;
            int greenStep = ((bottomColor >> 8 & 0xff) - green << 8) / steps;
            int blueStep = ((bottomColor & 0xff) - blue << 8) / steps;
            int redFixed = red << 8;
            int greenFixed = green << 8;
            int blueFixed = blue << 8;
            int rowFixed = y << 8;
            while (rowFixed < y + height << 8 && rowFixed >> 8 < 220) {
                // Takes the integer part of each fixed-point channel: red is shifted up into bits
                // 16-23, green is already in place, and blue is shifted down.
                graphics.setColor(redFixed << 8 & 0xff0000 | greenFixed & 0xff00 | blueFixed >> 8 & 0xff);
                graphics.fillRect(x, rowFixed >> 8, width, bandHeight);
                redFixed += redStep;
                greenFixed += greenStep;
                blueFixed += blueStep;
                rowFixed += stepHeight;
            }
        }
    }
}
