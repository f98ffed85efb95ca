import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pngTable;
    public static int pngPosition;
    public static int pngLength;
    public static final byte[] chunkTypeIend = "IEND".getBytes();
    public static final byte[] chunkTypeIdat = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] dataBuffer = new byte[8996];
    public static int bufferOffset;
    public static int frameCounter;
    public static VolumeControl volumeControl;
    public static Font   FONT = Font.getFont(0, 0, 8);
    public static int  lastFontIndex = -1;
    public static int  lastFontClip = -1;
    public static int frameStart;
    public static int clock;
    public static boolean paused2;
    public static boolean dirty;
    public static int OFFSET_X, OFFSET_Y;
    public static byte[] bestLevels;
    public static byte[] loadData;
    public static short[] flags;
    public static boolean gameActive, loaded;
    public static boolean isHinting;
    public static String[] messages = new String[66];
    public static boolean frameReady;
    public static Graphics backBufferGraphics, graphics;
    public static boolean needsRedraw;
    public static int[] comboCounts = new int[5];
    public static int bestScore;
    public static int health;
    public static int BOARD_X, BOARD_Y;
    public static int BOARD_W, BOARD_H;
    public static int statsWidth;
    public static int maxLineWidth;
    public static int barStart;
    public static int barPos;
    public static int chainCount;
    public static int messageX;
    public static int bgIndex;
    public static int messageWidth;
    public static int inputPadding;
    public static int bgScroll;
    public static int fgScroll;
    public static int blinkStart;
    public static int charCycleIndex;
    public static int animationStep;
    // board cells: 11 rows of 6 columns, indexed row * 6 + column; 0 is empty, 29 marks a cell for removal
    public static int[] boardCells;
    public static Slot[] slots;
    public static int boxX;
    public static int comboTimer;
    public static int gameState;
    public static int comboTimer2;
    public static Gem[] sprites;
    public static short gemCount;
    public static int[] pendingIndices;
    public static int activeCount;
    public static short bonusCount;
    public static boolean animating;
    public static int effectX;
    public static int comboCount;
    public static boolean levelReady;
    public static boolean boardChanged;
    // topmost occupied row of each column
    public static int[] bestColumns;
    public static byte level2;
    public static byte lives;
    public static int mapWidth;
    public static int lastRoundTick;
    public static byte continueCount;
    public static int elapsedTime;
    public static int displayedMoved;
    public static int displayedLevelScore;
    public static int bonusStreak;
    public static int chainLength;
    public static short bombX;
    public static short bombCount;
    public static String currentLevel;
    public static boolean bonusArmed;
    public static boolean fallPending;
    public static int bonusStep;
    public static boolean bonusActive;
    public static int bonusTimer2;
    public static Gem cursorGem;
    public static byte effectHead;

    private static void resolvePendingGems() {
        byte resolved = 0;
        for (int i = 0; i < activeCount; i++) {
            if (pendingIndices[i] != -1) {
                // Only gems with position -1 count toward the chain, and a miss by such a gem
                // resets it. Cascade gems, which carry their old row, leave the chain as it is.
                if (resolveGem(sprites[pendingIndices[i]]) && sprites[pendingIndices[i]].position == -1) {
                    chainLength++;
                    if (chainLength >= 2) {
                        String text;
                        if (chainLength >= 3) {
                            int rank;
                            // The rank text is messages[55 + chainLength - 3], capped at 58 from a
                            // chain of 6 on.
                            if ((rank = chainLength - 3) > 3) {
                                rank = 3;
                            }
                            // messages[55] to [58] are the same rank texts that the level-complete
                            // screen uses.
                            String rankText = messages[55 + rank];
                            String[] params = {new StringBuffer().append(chainLength).toString(), rankText};
                            text = formatText(messages[65], params);
                        } else {
                            text = replaceParam(messages[64], new StringBuffer().append(chainLength).toString(), 1);
                        }
                        showMessage(text, 16772642, 49, 106, 500, 7798784, true);
                    }
                } else if (sprites[pendingIndices[i]].position == -1) {
                    chainLength = 0;
                }
                // Freed slots are marked -1, and activeCount drops by the number handled.
                pendingIndices[i] = -1;
                resolved++;
            }
        }
        activeCount -= resolved;
    }

    private static void settleGems() {
        boolean collapsed;
        boolean gemsAdded;
        // All falling gems are written into the board and queued before any is resolved, so the
        // matches see every landed gem. The loop repeats while collapsing gaps spawned new falling
        // gems.
        do {
            for (int i = 0; i < gemCount; i++) {
                pushCell(sprites[i].column, sprites[i].kind);
                pendingIndices[activeCount] = i;
                activeCount++;
                finishGem(i);
            }
            resolvePendingGems();
            // Cells marked 29 during resolution are emptied only here, after every pending gem has
            // been resolved.
            replaceCells(29, 29, 0);
            short previousCount = gemCount;
            compactGems();
            collapsed = collapseGaps();
            gemsAdded = previousCount < gemCount;
        } while (collapsed && gemsAdded);
    }

    /**
     * Only the lowest gap of each column is handled per pass, and settleGems repeats the pass. For
     * example, with a top of 4 and an empty row 7, rows 4–6 become falling gems, rows 4–7 are
     * cleared, and the top moves to 8.
     */
    private static boolean collapseGaps() {
        boolean found = false;
        for (int column = 0; column <= 5; column++) {
            int top = bestColumns[column];
            for (int row = 10; row >= top; row--) {
                if (boardCells[row * 6 + column] == 0) {
                    found = true;
                    dropCellsAbove(column, row - 1, top);
                    clearCells(column, row - top + 1);
                    break;
                }
            }
        }
        return found;
    }

    private static void dropCellsAbove(int column, int fromRow, int topRow) {
        resetGem(cursorGem);
        for (int row = fromRow; row >= topRow; row--) {
            int cell;
            if ((cell = boardCells[row * 6 + column]) != 0) {
                cursorGem.column = column;
                // Fixed-point cell position: 6241 units per pixel in x and 3404 in y, with the
                // board origin at pixel 7,29 and 14-pixel cells.
                cursorGem.x = (7 + column * 14) * 6241;
                cursorGem.y = (29 + row * 14) * 3404;
                cursorGem.kind = cell;
                cursorGem.startTick = clock;
                cursorGem.position = row;
                // position carries the cell's old row. move therefore starts the fall there, and
                // resolveGem treats the gem as a cascade gem.
                addGem(cursorGem);
                resetGem(cursorGem);
            }
        }
    }

    /**
     * The column top runs from 0 to 11, and 11 means an empty column. The top moves up before the
     * write. Pushing onto a full column (top 0) leaves the top at -1 and writes nothing.
     */
    private static void pushCell(int column, int kind) {
        if (bestColumns[column] >= 0 && bestColumns[column] <= 11) {
            bestColumns[column]--;
            if (bestColumns[column] >= 0) {
                boardCells[bestColumns[column] * 6 + column] = kind;
                boardChanged = true;
            }
        }
    }

    private static void popCell(int column) {
        if (column < 0) {
            return;
        }
        // A top of 11 is an empty column, so nothing is popped.
        if (bestColumns[column] >= 0 && bestColumns[column] <= 10) {
            boardCells[bestColumns[column] * 6 + column] = 0;
            boardChanged = true;
            bestColumns[column]++;
        }
    }

    /**
     * Clears count cells from the top down and lowers the top by count, capped at 11 for an empty
     * column.
     */
    private static void clearCells(int column, int count) {
        int top = bestColumns[column];
        for (int i = 0; i < count; i++) {
            boardCells[(top + i) * 6 + column] = 0;
        }
        bestColumns[column] = min(top + count, 11);
    }

    private static boolean resolveGem(Gem gem) {
        if (gem.column >= 0 && gem.column <= 5) {
            int top;
            if ((top = bestColumns[gem.column]) >= 0 && top <= 10) {
                if (top > 10) {
                    return false;
                }
                // Kind 2 marks, through replaceCells, every cell equal to the one it lands on. On
                // the bottom row (top 10) there is nothing below, so it removes nothing and scores
                // for zero cells.
                if (gem.kind == 2) {
                    int removed = 0;
                    if (top < 10) {
                        int below;
                        removed = replaceCells(below = boardCells[(top + 1) * 6 + gem.column], below, 29);
                        addScore(calculateScore(below, 2, removed, false), gem.column, top + 1);
                    }
                    popCell(gem.column);
                    showBigMatchMessage(removed);
                    boolean matched = false;
                    if (removed > 0) {
                        matched = true;
                    }
                    return matched;
                }
                // Kind 3 marks the cells below it in its column and the cells left and right on
                // its own row. Each ray stops at a cell of 11, and empty cells are skipped and not
                // counted.
                if (gem.kind == 3) {
                    int removed = 0;
                    if (top <= 10) {
                        int cell;
                        for (int row = top + 1; row <= 10 && (cell = boardCells[row * 6 + gem.column]) != 11; row++) {
                            if (cell != 0) {
                                boardCells[row * 6 + gem.column] = 29;
                                removed++;
                            }
                        }
                        if (gem.column > 0) {
                            for (int column = gem.column - 1; column >= 0 && (cell = boardCells[top * 6 + column]) != 11; column--) {
                                if (cell != 0) {
                                    boardCells[top * 6 + column] = 29;
                                    removed++;
                                }
                            }
                        }
                        if (gem.column < 5) {
                            for (int column = gem.column + 1; column <= 5 && (cell = boardCells[top * 6 + column]) != 11; column++) {
                                if (cell != 0) {
                                    boardCells[top * 6 + column] = 29;
                                    removed++;
                                }
                            }
                        }
                    }
                    addScore(calculateScore(3, 3, removed, false), gem.column, top + 1);
                    popCell(gem.column);
                    showBigMatchMessage(removed);
                    boolean matched = false;
                    if (removed > 0) {
                        matched = true;
                    }
                    return matched;
                }
                boolean matched = false;
                // A cascade gem tests every row from its column top down, so matches opened by the
                // drop are found. These matches are scored as chained.
                if (gem.position != -1) {
                    for (int row = top; row <= 10; row++) {
                        int count;
                        if ((count = markMatches(gem.column, row)) >= 3) {
                            matched = true;
                            addScore(calculateScore(slots[0].kind, slots[0].kind, count, true), gem.column, top + 1);
                            removeCells(29);
                        }
                        showBigMatchMessage(count);
                        refreshColumns();
                    }
                    return matched;
                }
                int count;
                if ((count = markMatches(gem.column, top)) >= 3) {
                    matched = true;
                    addScore(calculateScore(slots[0].kind, slots[0].kind, count, false), gem.column, top + 1);
                    removeCells(29);
                }
                refreshColumns();
                showBigMatchMessage(count);
                return matched;
            }
            return false;
        }
        return false;
    }

    private static void showBigMatchMessage(int count) {
        if (count >= 5) {
            showMessage(messages[62], 16772642, 49, 106, 500, 7798784, true);
        }
    }

    private static void addScore(int points, int column, int row) {
        elapsedTime += points;
        // Points of 100 or more float at the cell's pixel position. Above 1000 they start the
        // bonus effect with sound 3; otherwise they start the fall effect with sound 2. Neither
        // happens while bonusArmed is set.
        if (points >= 100) {
            showFloatingText(formatNumber(points), 7 + column * 14, 29 + row * 14, true, 38);
            if (points > 1000) {
                if (!bonusArmed) {
                    playSound(3, 1);
                    bonusActive = true;
                    bonusTimer2 = clock;
                }
                return;
            }
            if (!bonusArmed) {
                playSound(2, 1);
                fallPending = true;
                bonusStep = clock;
            }
        }
    }

    private static int calculateScore(int kind, int type, int count, boolean chained) {
        if (chained) {
            bonusStreak++;
            int duration = 500;
            // The message shortens by 62 per streak step. It becomes 125 only once the result is
            // zero or less, so a streak of 8 gives 4.
            if (bonusStreak > 1 && (duration = 500 - 62 * bonusStreak) <= 0) {
                duration = 125;
            }
            showMessage(messages[63], 16772642, 49, 106, duration, 7798784, true);
        } else {
            bonusStreak = 0;
        }
        int base = 60 + level2 * 10;
        // The base is 60 plus 10 per level. At level2 2 it is 80: kinds 2 and 3 score 120 per
        // cell, three in a row scores 80, and four scores 80 × 5 = 400.
        int score = type == 2 ? base * 3 / 2 * count : type == 3 ? base * 3 / 2 * count : (int) (base * power(5, count - 3));
        if (kind == 11) {
            score *= 10;
        }
        // A chained score is 6 times the score plus 1000 per streak step beyond the first.
        // Otherwise, a chainLength above 1 multiplies it.
        if (chained) {
            return score * 6 + (bonusStreak - 1) * 1000;
        }
        if (chainLength <= 1) {
            return score;
        }
        return score * chainLength;
    }

    private static void move(Gem spr, int i) {
        int rowOffset = 0;
        if (spr.position >= 0) {
            rowOffset = spr.position * 47662;
        }
        int t = clock - spr.startTick;
        // fallY is fixed-point y: the first row at 98716 (29 px × 3404), plus the old row of a
        // cascade gem, plus about ten rows (476626) per 5000 ticks, plus t*t/2 as acceleration.
        int fallY = 98716 + rowOffset + 476626 * t / 5000 + (2 * t * t >> 2);
        int topY = columnTopY(spr.column);
        int belowY;
        // When the gem catches the gem below, it is held one row (47662) above that gem. Its fall
        // then restarts from there, so startTick and position must be reset together.
        if ((belowY = enqueueGem(i)) != -1 && belowY < fallY) {
            fallY = belowY - 47662;
            spr.startTick = clock;
            spr.position = positionToValue(fallY);
        }
        int landingY;
        // The five bounce frames lift the gem 0, 1, 2, 3 and 2 pixels (3404 per pixel) above its
        // landing spot. After the fifth, it settles at min(topY, fallY).
        if ((landingY = stackedLandingY(topY, i)) <= fallY && spr.bounces < 5) {
            spr.landed = true;
            spr.y = landingY - 3404 * ((spr.bounces <= 3) ? spr.bounces : (5 - spr.bounces + 1));
            spr.bounces++;
            return;
        }
        spr.y = min(topY, fallY);
    }

    private static int positionToValue(int v) {
        // This inverts the row-to-y mapping: 98716 + 3 × 47662 = 241702 gives row 3. Division
        // truncates toward zero.
        return (v - 98716) / 47662;
    }

    /**
     * This relies on sprites of a column being contiguous. It returns the y of the last
     * consecutive same-column sprite that is not above sprite j, or -1 if there is none.
     */
    private static int enqueueGem(int j) {
        if (gemCount <= 1 || j == gemCount - 1) {
            return -1;
        }
        int k = -1;

        for (int l = j + 1; l < gemCount; l++) {
            if (sprites[l].column != sprites[j].column) {
                break;
            }
            if (sprites[l].y < sprites[j].y) {
                return k;
            }
            k = sprites[l].y;
        }
        return k;
    }

    private static void drawArrow(int i, int cursorX, int j) {
        if (i >= 1 && i <= 3) {
            int centerX = 7 + j * 14 + 7;
            int length = 0;
            if (i == 1) {
                length = 3;
            } else if (i == 2) {
                length = 7;
            }
            if (i == 3) {
                length = 3;
            }
            int left = centerX - (length >> 1);
            int top = cursorX - (length >> 1);
            // Clips to the board, 84 × 154 pixels (6 and 11 cells of 14) at 7,29, then restores
            // the full 176 × 220 screen.
            setClipRect(7, 29, 84, 154);
            graphics.setColor(16777215);
            graphics.drawLine(left, cursorX - 1, left + length, cursorX + 1);
            graphics.drawLine(centerX + 1, top, centerX - 1, top + length);
            setClipRect(0, 0, 176, 220);
        }
    }

    private static int stackedLandingY(int startY, int index) {
        if (index != 0 && gemCount > 1) {
            int y = startY;
            // Each earlier sprite in the same column that lies lower raises the landing spot by
            // one row. The sprites must be grouped by column for this to work.
            for (int i = index - 1; i >= 0 && sprites[i].column == sprites[index].column && sprites[i].y > sprites[index].y; i--) {
                y -= 47662;
            }
            return y;
        }
        return startY;
    }

    private static void slideGem(Gem gem, int row) {
        if (!animating) {
            return;
        }
        // The duration shrinks as continueCount grows: 0 gives 1166 ticks, 3 gives 666 and 6 gives
        // 166.
        int duration = 1000 * (6 - continueCount + 1) / 6;
        if (row == 0) {
            int targetX;
            if ((targetX = targetColumn() * 6241) != gem.x) {
                int distance = abs(gem.x - targetX);
                int step;
                // A negative elapsed time jumps a whole step at once. The shift is capped at the
                // remaining distance, so the gem never overshoots the target.
                if ((step = 524288 * (clock - effectX) / duration) < 0) {
                    step = 524288;
                }
                int shift = min(step, distance);
                gem.x += targetX > gem.x ? shift : -shift;
            }
            return;
        }
        int limitY = (15 + (row - 1) * 14) * 3404;
        int newY = gem.y - 47662 * (clock - effectX) / duration;
        // A negative elapsed time would move the gem down. Setting 0 lets max snap the gem to
        // limitY instead.
        if (gem.y < newY) {
            newY = 0;
        }
        gem.y = max(limitY, newY);
    }

    private static boolean hasLanded(Gem gem) {
        boolean landed = false;
        // A gem counts as landed at its column top or at y 575342, whichever it reaches first.
        if (columnTopY(gem.column) <= gem.y || 575342 <= gem.y) {
            landed = true;
        }
        return landed;
    }

    // fixed-point y just above the top of the given column
    private static int columnTopY(int column) {
        // For example, an empty column (top 11) gives row 10: 98716 + 10 × 47662 = 575336.
        return 98716 + (bestColumns[column] - 1) * 47662;
    }

    private static void drawScreen() {
        if (gameState != 1 && gameState != 5) {
            if (gameState == 2) {
                drawPanels();
                String text;
                if (isFinalLevel()) {
                    text = messages[45];
                } else {
                    String rank = null;
                    if (level2 <= 3) {
                        rank = messages[55];
                    } else if (level2 <= 6) {
                        rank = messages[56];
                    } else if (level2 <= 9) {
                        rank = messages[57];
                    } else if (level2 > 9) {
                        rank = messages[58];
                    }
                    int remaining;
                    // The shown level score closes two thirds of the gap each frame, at least 1. A
                    // gap of 900 adds 600, then 200, then 66. comboTimer2 follows the clock until
                    // the target is reached.
                    if ((remaining = level2 * 1000 - displayedLevelScore) > 0) {
                        int step = remaining * 2 / 3;
                        int increment = 1;
                        if (step > 0) {
                            increment = step;
                        }
                        displayedLevelScore += increment;
                        if (displayedLevelScore < level2 * 1000) {
                            comboTimer2 = clock;
                        }
                    }
                    String[] params = {new StringBuffer().append(level2).toString(), rank,
                            new StringBuffer().append(displayedLevelScore).toString()};
                    text = formatText(messages[44], params);
                }
                drawMessageBox(text);
            } else if (gameState == 4) {
                if (advanceEndAnimation()) {
                    String text;
                    if (isFinalLevel()) {
                        text = messages[47];
                    } else {
                        String[] params = {new StringBuffer().append(level2).toString(),
                                new StringBuffer().append(bombX).toString()};
                        text = formatText(messages[46], params);
                    }
                    drawMessageBox(text);
                }
            } else if (gameState == 3) {
                drawPanels();
                drawMessageBox(messages[48]);
            }
        } else {
            if (needsRedraw) {
                clearScreen();
                drawBackground();
                drawScreenBorder();
                drawSoftKeyArrows();
                drawSideIcon();
            }
            drawScore();
            drawTimer();
            drawLevel();
            // On incremental frames, the board is repainted only when a cell changed.
            if (needsRedraw || boardChanged) {
                drawBoard(false);
            }
            drawEffects();
            drawNextPieceBox();
            drawPreview();
            if (needsRedraw || gemCount > 0) {
                drawFallingGems();
            }
            if (needsRedraw || bonusCount > 0) {
                drawBonuses(true);
            }
            drawSideArt();
            drawCursor();
            drawOverlay();
        }
        // Cleared in every state, so the next playing frame draws only what changed.
        needsRedraw = false;
    }

    private static boolean advanceEndAnimation() {
        drawPanels();
        drawBonuses(false);
        drawBoard(true);
        drawEffects();
        // mapWidth grows once per 100 ticks, so the message box appears after about 400 ticks.
        if (clock - lastRoundTick >= 100) {
            lastRoundTick = clock;
            mapWidth++;
        }
        boolean finished = false;
        if (mapWidth >= 4) {
            finished = true;
        }
        return finished;
    }

    private static void drawPanels() {
        clearScreen();
        drawBackground();
        drawScreenBorder();
        drawSoftKeyArrows();
        drawScore();
        drawBoardStatic();
        drawEffects();
        drawNextPieceBox();
        drawSideArt();
        drawPreview();
        drawTimer();
        drawLevel();
        drawSideIcon();
        drawOverlay();
    }

    private static void clearScreen() {
        graphics.setColor(7798784);
        graphics.fillRect(0, 0, 176, 220);
        // Leaves white as the current colour for the text drawn next.
        graphics.setColor(16777215);
    }

    private static void drawSideIcon() {
        drawSprite(30, 170, 13, 24, 0);
    }

    private static void drawSideArt() {
        drawSprite(4, 91, 71, 20, 0);
    }

    private static void drawScore() {
        int difference;
        // The shown score closes a third of the gap each frame, at least 1, so a gap of 300 adds
        // 100.
        if ((difference = elapsedTime - displayedMoved) > 0) {
            int step = difference / 3;
            int increment = 1;
            if (step > 0) {
                increment = step;
            }
            displayedMoved += increment;
        }
        graphics.setColor(7798784);
        graphics.fillRect(42, 192, 91, 15);
        graphics.setColor(13373713);
        graphics.drawRect(42, 192, 91, 15);
        graphics.setColor(16777215);
        String text = formatNumber(displayedMoved);
        drawText(text, 94, 199, 3);
        drawSprite(31, 94 - (stringWidth(text) >> 1) - 1, 199, 10, 0);
    }

    private static void drawTimer() {
        graphics.setColor(7798784);
        graphics.fillRect(91, 93, 78, 15);
        graphics.setColor(13373713);
        graphics.drawRect(91, 93, 78, 15);
        // blink when 20 or less is left
        if (bombX <= 20) {
            if (clock - comboCount >= 500) {
                comboCount = clock;
                levelReady = !levelReady;
            }
        } else {
            levelReady = true;
        }
        if (levelReady) {
            graphics.setColor(16777215);
            // This draws the previous frame's bombCount and takes bombX only afterwards, so the
            // shown value lags one frame.
            drawText(new StringBuffer().append(bombCount).toString(), 149, 100, 10);
            bombCount = bombX;
        }
    }

    private static void drawLevel() {
        graphics.setColor(7798784);
        graphics.fillRect(114, 122, 55, 19);
        graphics.setColor(13373713);
        graphics.drawRect(114, 122, 55, 19);
        graphics.drawRect(116, 124, 51, 15);
        graphics.setColor(16777215);
        // Like the timer, this draws the previous frame's value before taking level2.
        drawText(new StringBuffer().append(lives).toString(), 149, 131, 10);
        lives = level2;
        drawSprite(32, 125, 131, 3, 0);
    }

    private static void drawBackground() {
        setClipRect(0, 0, 176, 220);
        int y = 0;
        for (int row = 0; row < 13; row++) {
            int x = 0;
            for (int column = 0; column < 10; column++) {
                if (row < 6) {
                    drawSprite(1, x, y, 20, 0);
                } else if (row == 6) {
                    drawSprite(2, x, y, 20, 0);
                } else if (row > 6) {
                    drawSprite(3, x, y, 20, 0);
                }
                x += 18;
            }
            // the middle strip is two tiles high
            if (row == 6) {
                y += 18;
                // Skipping row 7 means sprite 3 fills rows 8 to 12 only.
                row++;
            }
            y += 18;
        }
    }

    private static void drawScreenBorder() {
        graphics.setColor(16772642);
        graphics.drawRect(0, 0, 175, 219);
        graphics.setColor(11175953);
        graphics.drawRect(1, 1, 173, 217);
        graphics.setColor(13412881);
        graphics.drawRect(2, 2, 171, 215);
        graphics.setColor(11175953);
        graphics.drawRect(3, 3, 169, 213);
        graphics.setColor(16772642);
        graphics.drawRect(4, 4, 167, 211);
        graphics.setColor(16777215);
        drawHorizontalCorner(0, 0, 3);
        drawVerticalCorner(0, 0, 3);
        drawHorizontalCorner(172, 219, 175);
        drawVerticalCorner(175, 216, 219);
    }

    private static void drawSoftKeyArrows() {
        if (215 - getFontHeight(0) - 2 > 220) {
            drawSoftKeys(53, 54);
            return;
        }
        drawSprite(28, 6, 200, 20, 0);
        drawSprite(29, 152, 200, 20, 0);
    }

    private static void drawNextPieceBox() {
        graphics.setColor(0);
        graphics.fillRect(91, 16, 14, 56);
        graphics.setColor(16772642);
        graphics.drawLine(105, 15, 105, 71);
        graphics.drawLine(91, 29, 91, 71);
        graphics.drawLine(91, 71, 105, 71);
        graphics.setColor(11175953);
        int y = 15;
        // The separator lines fall at y 29, 43 and 57, one per 14-pixel cell.
        for (int i = 0; i < 3; i++) {
            y += 14;
            graphics.drawLine(92, y, 104, y);
        }
        graphics.setColor(16777215);
    }
}
