import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
  public static int[] crcTable;
  public static int chunkCrc;
  public static int chunkLength;
  public static final byte[] IEND_CHUNK = "IEND".getBytes();
  public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
  public static byte[] pngBuffer = new byte[4096];
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static int pressedKey = -1;
  public static int currentTime;
  public static byte[] settings;
  public static byte[] recordBuffer;
  public static int[] resourceOffsets;
  public static boolean soundOn;
  public static boolean vibrationOn;
  public static int state;
  public static String[] texts = new String[66];
  public static boolean paused;
  public static Graphics graphics;
  public static boolean resourcesLoaded = false;
  public static boolean repaintNeeded;
  public static ByteArrayOutputStream byteOut;
  public static DataOutputStream dataOut;
  public static boolean saveExists;
  public static boolean boardChanged;
  public static int[] menuValues = new int[5];
  public static int tickCount;
  public static String statusText;
  public static int menuIndex;
  public static int menuTop;
  public static int scrollOffset;
  public static int scrollLimit;
  public static int[] board;
  public static Slot[] slots;
  public static boolean[] matched;
  public static int activeSlot;
  public static int[] fillStack;
  public static int minGemKind;
  public static int maxGemKind;
  public static int levelScore;
  public static int dropSpeed;
  public static int dropOffset;
  public static int lastDropTime;
  public static int chainCount;
  public static int comboCount;
  public static int animFrame;
  public static int animTimer;
  public static int flashFrame;
  public static int flashTimer;
  public static int idleTime;
  public static int messageTime;
  public static int cursorX;
  public static int cursorY;
  public static Gem[] fallingGems;
  public static short fallingGemCount;
  public static Gem[] handGems;
  public static short handGemCount;
  public static boolean countdownActive;
  public static int lastStepTime;
  public static int lastSwapTime;
  public static int lastCountdownTime;
  public static int stepInterval;
  public static byte shakeStep;
  public static int lastShakeTime;
  public static byte level;
  public static boolean levelStarted;
  public static int introStep;
  public static int introStartTime;
  public static byte energy;
  public static int score;
  public static int clearedGems;
  public static int clearedRows;
  public static short dropsLeft;
  public static short dropsTotal;
  public static short dropsPending;
  public static boolean specialDropped;
  public static boolean settled;
  public static int settleTime;
  public static boolean arraysAllocated;
  public static int[] level1Board;
  public static int[] level2Board;
  public static int[] level3Board;
  public static int[] level4Board;
  public static int[] level5Board;
  public static int[] level6Board;
  public static int[] level7Board;
  public static int[] level8Board;
  public static int[] endlessBoard;
  public static int[] bonusBoard;
  public static int[] level1Params;
  public static int[] level2Params;
  public static int[] level3Params;
  public static int[] level4Params;
  public static int[] level5Params;
  public static int[] level6Params;
  public static int[] level7Params;
  public static int[] level8Params;
  public static int[] endlessParams;
  public static int[] bonusParams;
  public static Gem tempGem;
  public static int[] levelParams;
  public static byte selectedLane;
  public static int waitTime;

  private static void drawLevelPanel()
  {
    graphics.setColor(7798784);

    for (int i = 1; i < 3; i++) {
      if (i == 2) {
        drawHLine(7, 15 - i, 107);
        drawVLine(7 - i, 14, 29 + i);
      } else {
        drawHLine(7, 15 - i, 108);
        drawVLine(7 - i, 13, 29 + i);
      }
    }

    graphics.setColor(0);
    graphics.fillRect(7, 15, 84, 14);

    graphics.setColor(16772642);
    graphics.drawLine(7, 15, 7 + 98, 15);
    graphics.drawLine(7, 15 + 14, 7 + 84, 15 + 14);
    graphics.drawLine(7, 15, 7, 15 + 14);

    graphics.setColor(11175953);
    int grid_x = 7;

    // The six dividers sit every 14 px, at x = 21 through 91, one per board column.
    for (int i = 0; i < 6; i++) {
      grid_x += 14;
      graphics.drawLine(grid_x, 16, grid_x, 16 + 12);
    }

    drawSprite(34, laneX() + 1, 16, 20, 0);

    graphics.setColor(16777215);
  }

  private static void drawActiveGems() {
    for (int i = 0; i < fallingGemCount; i++) {
      drawGem(fallingGems[i], false, true);

      // Arrows are drawn only for active gems whose state is 1..3.
      if ((fallingGems[i].active) && (fallingGems[i].state > 0) && (fallingGems[i].state <= 3)) {
        int y = adjustForStack(
          columnY(fallingGems[i].column), i) / 3404 + 
          14;
        drawArrow(fallingGems[i].state, 
          y, 
          fallingGems[i].column);
      }
    }
  }

  private static void drawPlayerGems(boolean paramBoolean) {
    for (int i = 0; i < handGemCount; i++)
      if (i == 4) {
        setClipRect(91, 57, 14, 14);
        drawGem(handGems[i], false, false);
        setClipRect(0, 0, 176, 220);
      } else {
        // Only the first hand gem can jitter, and only when the caller asks for it.
        drawGem(handGems[i], (i == 0) && 
          (paramBoolean), false);
      }
  }

  private static void drawGem(Gem gem, boolean friendly, boolean playerGem)
  {
    int linear_x = gem.pixelX;
    int linear_y = gem.pixelY;

    // Jitter the gem during the last 200 ms before the next step.
    if ((friendly) && 
      (levelStarted) && 
      (currentTime - lastStepTime >= stepInterval - 200) && 
      (currentTime - lastShakeTime >= 100)) {
      lastShakeTime = currentTime;

      byte b1;
      // The five offsets repeat every five changes. Each change happens at most once per 100 ms,
      // and updateCountdown resets shakeStep to 0 after every drop.
      if ((b1 = (byte)(shakeStep % 5)) == 0) {
        linear_x -= 300;
      } else if (b1 == 1) {
        linear_x += 300;
        linear_y += 300;
      } else if (b1 == 2) {
        linear_x += 300;
        linear_y -= 300;
      } else if (b1 == 3) {
        linear_x -= 300;
        linear_y -= 300;
      } else if (b1 == 4) {
        linear_y += 300;
      }
      shakeStep += 1;
    }
    // Positions are fixed point: 6241 units per pixel on x and 3404 on y, so 87381 units is one 14
    // px column and 47662 is one 14 px row. For example, 567931 / 6241 + 1 = 92.
    int grid_x = linear_x / 6241 + 1;
    int grid_y = linear_y / 3404 + 1;
    int gem_frame = 0;
    int offset;
    int sprite_id;
    // Kind 0 is an empty cell. Kinds with no sprite listed here are also skipped.
    if (gem.kind == 0) {
      return;
    }
    offset = 20;
    if (gem.kind == 4) {
      sprite_id = 11;
    } else if (gem.kind == 5) {
      sprite_id = 12;
    } else if (gem.kind == 6) {
      sprite_id = 13;
    } else if (gem.kind == 7) {
      sprite_id = 14;
    } else if (gem.kind == 8) {
      sprite_id = 15;
    } else if (gem.kind == 9) {
      sprite_id = 16;
    } else if (gem.kind == 10) {
      sprite_id = 17;
    } else if (gem.kind == 11) {
      sprite_id = 18;
    } else if (gem.kind == 12) {
      sprite_id = 19;
    } else if (gem.kind == 13) {
      sprite_id = 20;
    } else if (gem.kind == 2)
    {
      // Kind 2 advances its frame on every draw call, so its animation speed follows the redraw
      // rate. Frames wrap 0..2, which selects sprites 21..23.
      if (playerGem) {
        gem.frame = (byte)(gem.frame + 1);
        if (gem.frame > 2) {
          gem.frame = 0;
        }
      }
      sprite_id = 21 + gem.frame;
    } else if (gem.kind == 3)
    {
      gem_frame = 0;
      if (gem.frame == 1) {
        gem_frame = 1;
      } else if (gem.frame == 2) {
        gem_frame = 2;
      } else if (gem.frame == 3) {
        gem_frame = 3;
      }
      // Kind 3 cycles frames 0..3 on sprite 27.
      if (playerGem) {
        gem.frame = (byte)((byte)(gem.frame + 1) % 4);
      }
      offset = 20;
      sprite_id = 27;
    } else if (gem.kind == 29) {
      sprite_id = 24;
    } else if (gem.kind == 30) {
      sprite_id = 25;
    } else if (gem.kind == 31) {
      sprite_id = 26;
    } else {
      return;
    }
    drawSprite(sprite_id, grid_x, grid_y, offset, gem_frame);
  }

  private static void drawBoardBackground()
  {
    graphics.setColor(0);
    // The gradient is limited to the board rectangle, and the clip is reset to the full screen
    // afterwards.
    setClipRect(7, 29, 84, 154);

    fillGradientRect(8, 29, 83, 154, 
      592321, 0, 40);
    graphics.setColor(16777215);
    setClipRect(0, 0, 176, 220);
  }

  private static void drawBoardGems(boolean animating)
  {
    drawBoardBackground();

    resetGem(tempGem);
    int initial_pixel_x = 7 * 6241;
    int initial_pixel_y = 29 * 3404;
    tempGem.pixelX = initial_pixel_x;
    tempGem.pixelY = initial_pixel_y;

    // The board is 11 rows of 6 cells, stored row-major at row * 6 + col, which gives 66 entries.
    // At 14 px per cell that covers exactly the 84 x 154 area starting at (7, 29).
    for (int row = 0; row <= 10; row++) {
      for (int col = 0; col <= 5; col++) {
        tempGem.kind = board[(row * 6 + col)];

        if (tempGem.kind != 0) {
          // During the intro the gems are drawn with the appearing sprites.
          if ((animating) && (introStep < 4)) {
            if (introStep == 0)
              tempGem.kind = 31;
            else if (introStep == 1)
              tempGem.kind = 30;
            else if (introStep == 2) {
              tempGem.kind = 29;
            }
          }
          drawGem(tempGem, false, false);
        }

        tempGem.pixelX += 87381;
      }

      tempGem.pixelX = initial_pixel_x;
      tempGem.pixelY += 47662;
    }
  }

  private static void drawBoardBorder()
  {
    graphics.setColor(7798784);

    // Border shadows are drawn in two passes, at 1 and 2 px offsets, with slightly different
    // lengths.
    for (int k = 1; k < 3; k++) {
      if (k == 2) {
        drawVLine(7 - k, 29, 185);
        drawHLine(7, 29 + 154 + k, 93);
        drawVLine(7 + 98 + k, 29 + 44, 15);
        drawVLine(7 + 84 + k, 29 + 155, 71);
        drawHLine(7 + 84, 29 + 42 + k, 106);
      }
      else {
        drawVLine(7 - k, 29, 186);
        drawHLine(7, 29 + 154 + k, 94);
        drawVLine(7 + 98 + k, 29 + 45, 15);
        drawVLine(7 + 84 + k, 29 + 155, 71);
        drawHLine(7 + 84, 29 + 42 + k, 106);
      }

    }

    graphics.setColor(16772642);
    graphics.drawRect(7, 29, 84, 154);
    graphics.setColor(16777215);
  }

  private static void decreaseEnergy()
  {
    // Energy stays within 0..5.
    if (energy > 0)
      energy -= 1;
  }

  private static void increaseEnergy()
  {
    if (energy < 5)
      energy += 1;
  }

  private static void updateLevel()
  {
    if (!levelStarted) {
      levelStarted = true;
    }
    if (countdownActive) {
      // The countdown advances at most once per 500 ms, and only while the hand is aligned.
      if ((isHandAligned()) && (currentTime - lastCountdownTime >= 500)) {
        lastCountdownTime = currentTime;
        updateCountdown();
      }
    } else
      resetIdleTimer();
  }

  private static void updateCountdown()
  {
    if (dropsLeft > 0) {
      startHandDrop();

      if ((handGems[0].kind == 2) || 
        (handGems[0].kind == 3)) {
        clearPendingFlags();
        playSoundEvent(6, 1);
        specialDropped = true;
      }

      dropsLeft -= 1;

      // The shift rounds down on odd totals, for example 151 gives 75.
      if (dropsLeft == dropsTotal >> 1) {
        showText(texts[59], 
          16772642, 
          49, 
          106, 
          500, 
          7798784, 
          true);
      }

      if (dropsLeft == 20) {
        showText(texts[60], 
          16772642, 
          49, 
          106, 
          500, 
          7798784, 
          true);
      }

      if ((!isBonusLevel()) && 
        (dropsLeft == dropsTotal / 3))
      {
        showText(texts[61], 
          16772642, 
          49, 
          106, 
          500, 
          7798784, 
          true);
        // At one third of the drops left the step interval shrinks to 70%, for example 2000 to
        // 1400 ms. Bonus levels skip this speed-up and its message.
        stepInterval = (stepInterval * 7 / 10);
      }

      addScore(1, -1, -1);

      // A new gem is spawned only while more than 4 drops remain.
      if (dropsLeft > 4) {
        spawnNextGem();
      }
      shakeStep = 0;

      if (!anyPending()) {
        playSoundEvent(1, 1);
        settled = true;
        settleTime = currentTime;
      }

      // When the last drop is used the mode becomes 5 with a 200 ms wait.
      if (dropsLeft <= 0) {
        setMode(5);
        waitTime = 200;
      }
    }
  }

  private static void updateStatusMessage()
  {
    if (currentTime - lastSwapTime >= 200) {
      // Hand gems 0 and 1 are swapped at most once every 200 ms.
      lastSwapTime = currentTime;
      swapHandGems(0, 1);
    }
  }

  private static void startLevel()
  {
    for (int i = 0; i < 66; i++) {
      board[i] = bonusBoard[i];
    }
    // levelParams[0] is the number of drops and levelParams[1] is the step interval in ms.
    levelParams[0] = bonusParams[0];
    levelParams[1] = bonusParams[1];
    dropsLeft = (short)levelParams[0];
    dropsTotal = dropsLeft;
    stepInterval = levelParams[1];

    findBestColumns();

    minGemKind = 4;
    maxGemKind = 11;
    if (level >= 3) {
      maxGemKind = 13;
    }

    // Arrays are allocated only while arraysAllocated is false, but the reset loops below run
    // every time.
    if (!arraysAllocated)
      slots = new Slot[33];
    for (int i = 0; i < slots.length; i++) {
      if (!arraysAllocated)
        slots[i] = new Slot();
      slots[i].timer = 0;
      slots[i].lane = -1;
      slots[i].gem = -1;
    }
    activeSlot = -1;

    if (!arraysAllocated) {
      matched = new boolean[66];
    }
    for (int i = 0; i < matched.length; i++) {
      matched[i] = false;
    }

    if (!arraysAllocated) {
      fillStack = new int[0];
    }
    clearFillStack();

    // Reroll random cells until they do not start a group of three.
    for (int row = 0; row <= 10; row++) {
      for (int col = 0; col <= 5; col++) {
        if (board[(row * 6 + col)] == 1) {
          do {
            clearFillStack();

            int kind = randomInRange(4, level >= 3 ? 13 : 11);
            board[(row * 6 + col)] = kind;
          }
          while (floodFillCount(col, row) >= 3);
          clearFillStack();
        }
      }
    }

    levelStarted = false;

    discardHand();
    discardQueue();

    for (int i = 0; i < 5; i++) {
      resetGem(tempGem);
      tempGem.pixelX = 567931;
      tempGem.pixelY = ((15 + i * 14) * 3404);

      // On a bonus level the hand starts with kind 2 in slots 0, 1, 2 and 4, and slot 3 gets a
      // random kind.
      if (i < 3)
        tempGem.kind = 2;
      else if (i % 2 == 0)
        tempGem.kind = 2;
      else {
        tempGem.kind = randomSpawnType();
      }
      pushHandGem(tempGem);
    }
    countdownActive = true;

    chainCount = 0;
    comboCount = 0;
    waitTime = 20000;
    boardChanged = true;
  }

  private static void nextLevel(boolean reverseOrder)
  {
    introStep = 0;
    introStartTime = currentTime;
    clearedGems = 0;
    clearedRows = 0;
    if (reverseOrder) {
      level += 1;
    }
    // From level 9 on, a bonus level is handed to startLevel and saved at once, skipping the
    // shared setup below.
    if (level >= 9) {
      if (isBonusLevel()) {
        startLevel();
        saveGameState();
        return;
      }

      for (int i = 0; i < 66; i++) {
        board[i] = endlessBoard[i];
      }
      levelParams[0] = endlessParams[0];
      levelParams[1] = endlessParams[1];
      levelParams = readCachedInts(resourceOffsets[80], 
        resourceOffsets[81], 
        resourceOffsets[82], 
        (int[])null);
      // Endless levels get more drops as the level rises, for example 160 at level 9 and 165 at
      // level 10. Levels 9, 10 and 11 override the loaded step interval with 2000 or 1750 ms.
      dropsLeft = (short)(150 + 
        (level - 7) * 5);
      dropsTotal = dropsLeft;
      stepInterval = levelParams[1];
      if (level == 9) {
        stepInterval = 2000;
      } else if ((level == 10) || 
        (level == 11)) {
        stepInterval = 1750;
      }
    }
    else {
      // A level below 1 matches none of these branches and keeps the current board and params.
      if (level == 1) {
        for (int i = 0; i < 66; i++) {
          board[i] = level1Board[i];
        }
        levelParams[0] = level1Params[0];
        levelParams[1] = level1Params[1];
      } else if (level == 2) {
        for (int i = 0; i < 66; i++) {
          board[i] = level2Board[i];
        }
        levelParams[0] = level2Params[0];
        levelParams[1] = level2Params[1];
      } else if (level == 3) {
        for (int i = 0; i < 66; i++) {
          board[i] = level3Board[i];
        }
        levelParams[0] = level3Params[0];
        levelParams[1] = level3Params[1];
      } else if (level == 4) {
        for (int i = 0; i < 66; i++) {
          board[i] = level4Board[i];
        }
        levelParams[0] = level4Params[0];
        levelParams[1] = level4Params[1];
      } else if (level == 5) {
        for (int i = 0; i < 66; i++) {
          board[i] = level5Board[i];
        }
        levelParams[0] = level5Params[0];
        levelParams[1] = level5Params[1];
      } else if (level == 6) {
        for (int i = 0; i < 66; i++) {
          board[i] = level6Board[i];
        }
        levelParams[0] = level6Params[0];
        levelParams[1] = level6Params[1];
      } else if (level == 7) {
        for (int i = 0; i < 66; i++) {
          board[i] = level7Board[i];
        }
        levelParams[0] = level7Params[0];
        levelParams[1] = level7Params[1];
      } else if (level == 8) {
        for (int i = 0; i < 66; i++) {
          board[i] = level8Board[i];
        }
        levelParams[0] = level8Params[0];
        levelParams[1] = level8Params[1];
      }

      dropsLeft = (short)levelParams[0];
      dropsTotal = dropsLeft;
      stepInterval = levelParams[1];
    }

    findBestColumns();

    minGemKind = 4;
    maxGemKind = 11;
    if (level >= 3) {
      maxGemKind = 13;
    }

    if (!arraysAllocated)
      slots = new Slot[33];
    for (int i = 0; i < slots.length; i++) {
      if (!arraysAllocated)
        slots[i] = new Slot();
      slots[i].timer = 0;
      slots[i].lane = -1;
      slots[i].gem = -1;
    }
    activeSlot = -1;

    if (!arraysAllocated) {
      matched = new boolean[66];
    }
    for (int i = 0; i < matched.length; i++) {
      matched[i] = false;
    }

    if (!arraysAllocated) {
      fillStack = new int[0];
    }
    clearFillStack();

    // Reroll random cells until they do not start a group of three.
    for (int row = 0; row <= 10; row++) {
      for (int col = 0; col <= 5; col++) {
        if (board[(row * 6 + col)] == 1) {
          do {
            clearFillStack();

            int kind = randomInRange(4, level >= 3 ? 13 : 11);
            board[(row * 6 + col)] = kind;
          }
          while (floodFillCount(col, row) >= 3);
          clearFillStack();
        }
      }
    }

    // On levels from 9 up, each column loses a random count of 0 to 8 gems. This runs after the
    // reroll, so the removal works on a fully filled board.
    if (level >= 9) {
      for (int col = 0; col <= 5; col++) {
        int kill_count = randomInRange(0, 8);
        removeRange(col, kill_count);
      }

    }

    levelStarted = false;

    discardHand();
    discardQueue();

    for (int i = 0; i < 5; i++) {
      resetGem(tempGem);
      tempGem.pixelX = 567931;
      tempGem.pixelY = ((15 + i * 14) * 3404);
      tempGem.kind = randomSpawnType();

      pushHandGem(tempGem);
    }
    resetIdleTimer();

    chainCount = 0;
    comboCount = 0;
    waitTime = 20000;

    recordBestLevel();
    saveGameState();
    boardChanged = true;
  }

  private static void recordBestLevel()
  {
    // Only levels above 1 that beat the stored best in settings[3] are recorded.
    if ((level > 1) && (level > settings[3])) {
      settings[3] = level;
      saveOptions();
    }
  }

  /**
   * The write order below is the save record layout, and the loader must read it in the same
   * order. The size is 289 bytes plus 10 per hand gem, so 339 bytes for five gems. Kind and column
   * are written as single bytes. Any exception returns false.
   */
  private static boolean saveGameState()
  {
    try {
      byteOut = new ByteArrayOutputStream();
      dataOut = new DataOutputStream(byteOut);
      dataOut.writeByte(level);

      dataOut.writeInt(score);

      for (int i = 0; i < 66; i++) {
        dataOut.writeInt(board[i]);
      }

      dataOut.writeInt(levelScore);
      dataOut.writeInt(cursorX);
      dataOut.writeInt(cursorY);

      dataOut.writeShort(handGemCount);

      for (int i = 0; i < handGemCount; i++) {
        dataOut.writeByte(handGems[i].column);
        dataOut.writeInt(handGems[i].pixelX);
        dataOut.writeInt(handGems[i].pixelY);
        dataOut.writeByte(handGems[i].kind);
      }

      dataOut.writeInt(stepInterval);
      dataOut.writeShort(dropsLeft);

      byte[] data = byteOut.toByteArray();

      byteOut = null;
      dataOut = null;
      boolean success = writeRecord("GemDropGameState", data);
      // The save state is reset only after the record was written.
      if (success) {
        resetSaveState();
      }
      return success;
    }
    catch (Exception e) {
    }
    return false;
  }
}
