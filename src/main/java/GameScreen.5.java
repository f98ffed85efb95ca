import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

/// GameScreen - Main game canvas
/// Handles rendering and input

public final class GameScreen extends GameCanvas implements Runnable {
	private static final int SCREEN_WIDTH = 176;  // Screen width

	public static final byte[] chunkTypeIend = "IEND".getBytes();			  // IEND chunk type

	public static byte[] readBuffer = new byte[4096];
	public static byte[] dataBuffer = new byte[8996];

	public static int[] intBuffer;

	public static int bufferOffset;
	public static int dataLength;

	public static Image[] iconImages = new Image[49];

	public static int animTick;

	public static boolean[] itemStates;

	public static VolumeControl volumeControl;

	public static Font bigFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);

	public static int frameTick;
	public static Graphics drawGraphics = null;

	public static int frameStart, now;
	public static int clock, frameDelta;

	public static boolean paused2;
	public static boolean dirty;

	public static int[] frameTimeHistory = new int[4];

	public static byte[] bestLevels;
	public static short[] flags;

	public static int[] charPositions;
	public static boolean gameActive;
	public static boolean loaded;

	public static byte defaultLabelChar;

	public static String[] messages = new String[66];

	public static int[] counters = new int[20];

	public static boolean[] flagTable = new boolean[110];

	public static boolean[] achieved = new boolean[20];

	public static Graphics backBufferGraphics;
	public static Graphics graphics;

	public static DataInputStream dataIn;

	public static boolean needsRedraw;

	public static GameScreen instance;

	public static boolean messageVisible;

	public static int bestScore;

	public static int cellH;

	public static int ammo;
	public static int health;

	public static int cursorX;
	public static int cursorY;
	public static int kills;
	public static int hits;
	public static int lastCommand;

	public static int[] columnHeights;

	public static String[] enemyNames;

	// Grid of 6 columns by 11 rows
	public static int[] boardCells;

	// Cells collected by the flood fill
	public static Slot[] slots;

	public static boolean[] actorActive;
	public static int activeSlot;

	public static int[] actorTimers;

	public static int bulletX;
	public static int bulletY;
	public static int score;
	public static int bulletDamage;
	public static int bulletLife;

	public static int barWidth2;
	public static boolean isBoss;

	public static boolean bossSpawned;
	// Ring buffer of 10 floating messages, msgHead is the first, cursorRow the count
	public static Message[] messages2;
	public static int msgHead;
	public static int cursorRow;
	public static boolean canShoot;

	public static int cursorCol;

	public static int bonusStreak2;

	public static int bonusMultiplier;
	public static int boxX;
	public static int bonus;
	public static int bonusTimer;
	public static int comboTimer;

	public static boolean introDone;
	public static boolean introActive;

	public static boolean gameOver;
	public static byte level2;

	public static boolean barReady;
	public static int autoAdvanceDelay;

	/**
	 * Only digits (sprite 36 + digit) and '.' (4 px) add width; every other character adds
	 * nothing.
	 */
	private static int textWidth(String text) {
		int width = 0;

		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i); 
			boolean isSpace = c == ' ';

			if((c >= '0' && c <= '9')) {
				width += getPageWidth(36 + (c - '0'));
			} else if(c == '.') {
				width += 4;
			} else {
				if(isSpace)
					width += 0;
			}

			if(!isSpace && i < text.length() - 1)
				width += 0;
		}	

		return width;
	}

	private static void drawGlyphs(String text, int x, int y, int anchor) {
		// Sprites are drawn bottom-anchored, so y is moved from top to bottom of the 11 px glyph
		// row first.
		y += 11;
		int width = textWidth(text);
		if((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		} else if((anchor & Graphics.HCENTER) != 0) {
			x -= width >> 1;
		}
		if((anchor & Graphics.BOTTOM) != 0) {
			y -= 11;
		} else if((anchor & Graphics.VCENTER) != 0) {
			y -= 5;
		}

		for (int i = 0; i < text.length(); i++) {
			int spriteIndex = -1;
			char c = text.charAt(i);
			width = 0;

			if ((c >= '0' && c <= '9')) {
				spriteIndex = 36 + (c - '0');
				width = getPageWidth(spriteIndex);
			} else if (c == ' ') {
				x += 0;
			} else if (c == '.') {
				spriteIndex = 35;
				width = 4;
			}

			if(spriteIndex != -1) {
				drawSprite(spriteIndex, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
				x += width;
			}
		}
	}

	/**
	 * Groups digits in threes from the right with '.', e.g. 1234567 gives "1.234.567". No leading
	 * dot when the digit count is a multiple of 3, e.g. 123456 gives "123.456".
	 */
	private static String formatThousands(int l) {
		String source = new StringBuffer().append(l).toString();
		String formatStr = "";

		int len = source.length();

		for (int i = 0; i < len; i++) {
			formatStr = new StringBuffer().append(source.charAt(len - i - 1)).append(formatStr).toString();

			if (i % 3 == 2) {
				if (i < len - 1) {
					formatStr = new StringBuffer(".").append(formatStr).toString();
				}
			}
		}

		return formatStr;
	}

	/**
	 * Both bounds are inclusive, and the result lies in i..i2 as long as randomNonNegative returns
	 * a value that is not negative. Returns 0 when i > i2.
	 */
	private static int randomInRange(int i, int i2) {
		if (i > i2) return 0;

		return i + (randomNonNegative() % ((i2 - i) + 1));
	}

	/**
	 * An exponent of 0 gives 1 even for base 0, and a negative exponent also gives 1. Nothing
	 * guards the long from overflowing.
	 */
	private static long intPower(int i, int i2) {
		if (i2 == 0) {
			return 1;
		}

		if (i2 == 1) {
			return i;
		}

		if (i == 0) {
			return 0;
		}

		long result = 1;

		for (int i3 = 0; i3 < i2; i3++) {
			result *= (long)i;
		}

		return result;
	}

	private static int maxInt(int i, int i2) {
		if (i > i2)	return i;
		return i2;
	}

	private static int minInt(int i, int i2) {
		if (i < i2) return i;

		return i2;
	}

	private static int[] newFilledIntArray(int i, int i2) {
		int[] iArr = new int[i];
		for (int i3 = 0; i3 < i; i3++) {
			iArr[i3] = i2;
		}

		return iArr;
	}

	/**
	 * 66 is the 6 by 11 board; both bounds are inclusive. Returns how many cells changed.
	 */
	private static int replaceCellRange(int minV, int maxV, int newV) {
		int changed = 0;

		for (int i = 0; i < 66; i++) {
			if (boardCells[i] >= minV && boardCells[i] <= maxV) {
				boardCells[i] = newV;
				changed++;
			}
		}

		return changed;
	}

	private static boolean hasCellInRange(int minV, int maxV) {
		for (int i = 0; i < 66; i++) {
			if (minV <= boardCells[i] && boardCells[i] <= maxV) {
				return true;
			}
		}

		return false;
	}

	private static void clearFillStack() {
		for (int i = 0; i <= activeSlot; i++) {
			Slot cell = slots[i];
			cell.value = 0;
			cell.col = -1;
			cell.row = -1;
		}

		activeSlot = -1;
	}

	private static int floodFillCount(int startX, int startY) { 
		return floodFillRecurse(startX, startY, 0, false); 
	}

	private static boolean isFillVisited(int x, int y) {
		for (int i = 0; i <= activeSlot; i++) {
			if (slots[i].col == x && slots[i].row == y) {
				return true;
			}
		}

		return false;
	}

	// Collects the connected cells of the same value, returns the running count
	private static int floodFillRecurse(int x, int y, int count, boolean mode) {
		int ch;

		// The visited scan covers slots 0..activeSlot only, so clearFillStack must run before a
		// fresh fill or cells from the last fill still count as visited.
		if (isFillVisited(x, y) || !isFillable((ch = boardCells[(y * 6) + x]))) {
			return count;
		}

		count++;
		activeSlot++;
		Slot cell = slots[activeSlot];

		cell.value = ch;
		cell.col = x;
		cell.row = y;

		// When mode is set, the collected cells are also marked in actorActive.
		if (mode) {
			actorActive[(y * 6) + x] = true;
		}

		if (y > 0 && boardCells[((y - 1) * 6) + x] == ch) {
			count = floodFillRecurse(x, y - 1, count, mode);
		}

		if (y < 10 && boardCells[((y + 1) * 6) + x] == ch) {
			count = floodFillRecurse(x, y + 1, count, mode);
		}

		if (x < 5 && boardCells[(y * 6) + (x + 1)] == ch) {
			count = floodFillRecurse(x + 1, y, count, mode);
		}

		if (x > 0 && boardCells[(y * 6) + (x - 1)] == ch) {
			count = floodFillRecurse(x - 1, y, count, mode);
		}

		return count;
	}

	private static void setFilledCells(int value) {
		for (int i = 0; i <= activeSlot; i++) {
			boardCells[(slots[i].row * 6) + slots[i].col] = value;
		}
	}

	/**
	 * A value is fillable only if it is non-zero, lies in bulletX..bulletY inclusive and appears
	 * nowhere in actorTimers.
	 */
	private static boolean isFillable(int value) {
		if (value == 0) {
			return false;

		} else if (value >= bulletX && value <= bulletY) {
			for (int i = 0; i < actorTimers.length; i++) {
				if (actorTimers[i] == value) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	private static int getDefaultScore() {
		return 0;
	}

	private static int getDefaultLevel() {
		return 0;
	}

	private static String getHintLabel() {
		return messages[32];
	}

	private static int drawLabel(String string, int i, int i2) {
		return insertScore(score, string, i, i2, 0, "");
	}

	private static String buildScoreSummary() {
		StringBuffer stringBuffer = new StringBuffer();

		for (int i = 0; i < 10; i++) {
			String[] strArr = {
					new StringBuffer().append(columnHeights[i + 10]).toString(),
					enemyNames[i],
					formatThousands(columnHeights[i]),
					new StringBuffer().append(columnHeights[i + 20]).toString()
			};

			stringBuffer.append(formatString(messages[31], strArr));
		}

		return stringBuffer.toString();
	}

	private static void checkRefresh() {
		// A stamp ahead of now is pulled back to now - 100, so the 100 ms test below passes at
		// once.
		if (bulletLife > now) {
			bulletLife = now - 100;
		}

		if (now - bulletLife >= 500) {
			isBoss = true;
		}
		
		// Unless isBoss or needsRedraw is set, frames are waited for at most once every 100 ms.
		if (!(isBoss || needsRedraw || now - bulletLife >= 100)) return;

		waitForFrame();
		bulletLife = now;
	}

	private static void drawProgressBar() {
		if (!loaded || now < 1000) {
			graphics.setColor(7798784);
			graphics.fillRect(0, 0, SCREEN_WIDTH, 220);
		} else if (isBoss || barReady) {
			barReady = false;
			bulletDamage = now;
			bossSpawned = true;
			refreshScreen();
			bossSpawned = false;
			isBoss = false;
		}

		// The bar fills 88 px over 3000 ms; after 1500 ms it is 44 px wide.
		barWidth2 = (88 * (now - bulletDamage)) / 3000;

		int spriteWidth = minInt(8, 27);

		// At full width the bar restarts from empty.
		if (barWidth2 >= 88) {
			barWidth2 = 0;
			bulletDamage = now;

			if (loaded && now >= 1000) {
				bossSpawned = true;
				refreshScreen();
				bossSpawned = false;
			}
		}

		if (loaded) {
			graphics.setColor(16772642);
			frameTick = 0;
			drawText(512, messages[29], 88, 110, 33);
		}

		// The black rectangle sits 1 px left and 1 px lower than the bar, giving a shadow.
		graphics.setColor(0);
		graphics.fillRect(43, 113, barWidth2, spriteWidth - 2);
		graphics.setColor(16772642);
		graphics.fillRect(44, 112, barWidth2, spriteWidth - 2);
	}
	
	private static void updateMessage(int cursor) {
		// Expiry advances msgHead, dropping the oldest entry. Every entry lives 2000 ms and they
		// are queued in time order, so the head expires first.
		if (clock > messages2[cursor].startTime + 2000) {
			msgHead = (msgHead + 1) % 10;
			cursorRow--;

			if (canShoot) {
				needsRedraw = true;
			}

			return;
		}

		// Rises speed pixels per second; with speed 19, 1000 ms after start the message is 19 px
		// above startY.
		if (!canShoot) {
			messages2[cursor].y = messages2[cursor].startY - (((clock - messages2[cursor].startTime) * messages2[cursor].speed) / 1000);
		}
	}

	private static void drawMessageList() {
		int deq_upto1 = 0, deq_from2 = 0, deq_upto2 = 0, deq_upto3 = 0;

		if (cursorRow == 0) return;

		// The clip spans x 7..91 and y 29..183, matching the horizontal clamp and the drop limit
		// used when queueing.
		setClipRect(7, 29, 84, 154);
		// The ring buffer may wrap past slot 9 back to slot 0
		if (msgHead + cursorRow < 10) {
			deq_from2 = msgHead;
			deq_upto2 = (msgHead + cursorRow) - 1;
			deq_upto1 = -1;
			deq_upto3 = -1;
		} else {
			deq_from2 = msgHead;
			deq_upto2 = 10 - 1;
			deq_upto1 = 0;
			deq_upto3 = ((msgHead + cursorRow) - 1) - 10;
		}

		int i5 = deq_upto3;

		for (int cursor = maxInt(0, deq_from2); cursor <= deq_upto2; cursor++) {
			drawMessageAt(cursor);
		}

		if (deq_upto1 != -1) {
			for (int i7 = maxInt(0, deq_upto1); i7 <= i5; i7++) {
				drawMessageAt(i7);
			}
		}

		setClipRect(0, 0, SCREEN_WIDTH, 220);
	}

	private static void drawMessageAt(int cursor) {
		if (messages2[cursor].isGlyph) {
			drawGlyphs(messages2[cursor].text, messages2[cursor].x, messages2[cursor].y, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			graphics.setColor(messages2[cursor].color);
			// With a blinkPeriod, every odd period draws with frame 0. With period 250, 250..499
			// ms uses frame 0 and 500..749 ms uses the stored frame.
			frameTick = messages2[cursor].blinkPeriod != 0 && ((clock - messages2[cursor].startTime) / messages2[cursor].blinkPeriod) % 2 != 0 ? 0 : messages2[cursor].frame;
			drawText(1024, messages2[cursor].text, messages2[cursor].x, messages2[cursor].y, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	private static void queueMessage(String text, int x, int y, boolean noClampY, int speed) {
		if (canShoot && cursorRow != 0) {
			msgHead = 0;
			cursorRow = 0;
			needsRedraw = true;
		}

		int centerX = textWidth(text);
		centerX >>= 1;

		// Keeps the whole text inside the clip horizontally; a half-width of 10 near the left edge
		// gives x = 18.
		if (x - centerX <= 7) {
			x = (7 + centerX) + 1;
		} else {
			if (x + centerX >= 91) {
				x = (91 - centerX) - 1;
			}
		}

		if (!canShoot) {
			if (!noClampY) {
				y = clampMessageY(y, 8 + 7);
			}

			// A message pushed to or below the clip bottom is dropped rather than queued.
			if (y >= 183) {
				return;
			}
		}

		cursorRow++;

		int slot = ((msgHead + cursorRow) - 1) % 10;
		messages2[slot].text = text;
		messages2[slot].isGlyph = true;
		messages2[slot].color = 0;
		messages2[slot].y = y;
		messages2[slot].x = x;
		messages2[slot].startTime = clock;
		messages2[slot].startY = y;
		
		// A speed of -1 selects the default rise of 19 px per second.
		if (speed == -1) {
			messages2[slot].speed = 19;
		} else {
			messages2[slot].speed = speed;
		}
		
		messages2[slot].blinkPeriod = 0;
		messages2[slot].frame = 0;
	}

	private static void showText(String text, int i, int x, int y, int time, int frame, boolean block) {
		queueTextLines(text, i, x, y, time, frame, block, false);
	}

	private static void queueTextLines(String text, int color, int x, int y, int startDelay, int frame, boolean forceTop, boolean nl) {
		// Only the top-level call clears the queue; nl marks a recursive call for one line, so
		// earlier lines stay queued.
		if (!nl && cursorRow != 0) {
			msgHead = 0;
			cursorRow = 0;
			needsRedraw = true;
		}

		char c;

		// Multi-line text is queued one line at a time
		if (text.indexOf(10) != -1) {
			StringBuffer stringBuffer = new StringBuffer();
			int length = text.length();
			int i6 = 0;

			for (int i7 = 0; i7 < length; i7++) {
				if ((c = text.charAt(i7)) != '\n') {
					stringBuffer.append(c);
				}

				// Each line is queued one font height below the previous one. The call returns
				// after the last line, so the joined text is never queued as a whole.
				if (c == '\n' || i7 == length - 1) {
					i6++;
					queueTextLines(stringBuffer.toString(), color, x, y + (getFontHeight(1024) * (i6 - 1)), startDelay, frame, forceTop, true);

					if (i7 >= length - 1) return;

					stringBuffer = new StringBuffer();
				}
			}
		}

		if (canShoot && cursorRow != 0) {
			msgHead = 0;
			cursorRow = 0;
			needsRedraw = true;
		}

		int halfTextWidth = stringWidth(1024, text) >> 1;

		if (x - halfTextWidth <= 7) {
			x = (7 + halfTextWidth) + 1;
		} else if (x + halfTextWidth >= 91) {
			x = (91 - halfTextWidth) - 1;
		}

		if (!canShoot) {
			if (!forceTop) {
				y = clampMessageY(y, getFontHeight(1024) + 4);
			}

			if (y >= 183) {
				return;
			}
		}

		cursorRow++;
		int slot = ((msgHead + cursorRow) - 1) % 10;
		messages2[slot].text = text;
		messages2[slot].isGlyph = false;
		messages2[slot].color = color;
		messages2[slot].y = y;
		messages2[slot].x = x;
		messages2[slot].startTime = clock;
		messages2[slot].startY = y;
		messages2[slot].speed = 19;
		// startDelay is stored as the blink period.
		messages2[slot].blinkPeriod = startDelay;
		messages2[slot].frame = frame;
	}

	// Returns y, or the lowest queued message's y plus gap when that is further down
	private static int clampMessageY(int y, int gap) {
		int deq_upto1 = 0, deq_from2 = 0, deq_upto2 = 0, deq_upto3 = 0;

		if (cursorRow == 0) {
			return y;
		}

		if (msgHead + cursorRow < 10) {
			deq_from2 = msgHead;
			deq_upto2 = (msgHead + cursorRow) - 1;
			deq_upto1 = -1;
			deq_upto3 = -1;
		} else {
			deq_from2 = msgHead;
			deq_upto2 = 10 - 1;
			deq_upto1 = 0;
			deq_upto3 = ((msgHead + cursorRow) - 1) - 10;
		}

		int i4 = deq_upto3;
		int maxY = 29;

		for (int cursor = maxInt(0, deq_from2); cursor <= deq_upto2; cursor++) {
			if (messages2[cursor].y > maxY) {
				maxY = messages2[cursor].y;
			}
		}

		if (deq_upto1 != -1) {
			for (int i6 = maxInt(0, deq_upto1); i6 <= i4; i6++) {
				if (messages2[i6].y > maxY) {
					maxY = messages2[i6].y;
				}
			}
		}

		int newY = maxY + gap;
		return newY > y ? newY : y;
	}

	private static void handleInput(int gameAction) {
		// The selection wraps within 1..bestLevels[3] and only changes when more than one level is
		// available.
		if (bestLevels[3] > 1) {
			if (isKeyDown(131089)) {
				if (level2 > 1) {
					level2 = (byte)(level2 - 1);
				} else {
					level2 = bestLevels[3];
				}
			} else {
				if (isKeyDown(131091)) {
					if (level2 < bestLevels[3]) {
						level2 = (byte)(level2 + 1);
					} else {
						level2 = 1;
					}
				}
			}
		}

		if (isKeyInSet(gameAction, 196612)) {
			messageVisible = true;
		} else if (isKeyInSet(gameAction, 43)) {
			applyAction(12, 1);
		}
	}

	private static void drawMenu() {
		refreshScreen();
		int textWidth = stringWidth(513, messages[8]);    
		// Title
		graphics.setColor(16772642);
		frameTick = 0;
		drawText(513, messages[8], 88 - (textWidth >> 1), 13, 4 | 16);
		// Value string
		byte b2 = level2 >= 1 ? level2 : (byte)1;
		// Draw triangles
        int i3 = bestLevels[3] > 1 ? 1 : 0;
        int i4 = bestLevels[3] > 1 ? 1 : 0;
        int i5 = cursorCol - (cursorCol % 2);
        int i6 = boxX;
        int i7 = bonusStreak2 + (i5 >> 1);
        int i8 = boxX + (i5 >> 1);
        int i9 = bonusStreak2;
        int i10 = boxX + (i5 >> 1);
        int i11 = bonusStreak2 + i5;
        graphics.setColor(0);
        // Each triangle is drawn black, offset by (-1, +1), as a shadow first. The colour is
        // forced opaque because DirectGraphics takes ARGB.
        DirectUtils.getDirectGraphics(graphics).fillTriangle(i6 - 1, i7 + 1, i8 - 1, i9 + 1, i10 - 1, i11 + 1, graphics.getColor() & 16777215 | -16777216);
        // Grey when only one level exists, white otherwise.
        graphics.setColor(i3 == 0 ? 5592405 : 16777215);
        DirectUtils.getDirectGraphics(graphics).fillTriangle(i6, i7, i8, i9, i10, i11, graphics.getColor() & 16777215 | -16777216);
        // Draw value
        String spinLabel = new StringBuffer().append(b2).toString();
		graphics.setColor(16772642);
		frameTick = 0;
		drawText(512, spinLabel,boxX + (bonusMultiplier >> 1), bonusStreak2 + (cursorCol >> 3), 1 | 16);
  		i6 = bonus;
        i7 = bonusStreak2 + (i5 >> 1);
        i8 = bonus - (i5 >> 1);
        i9 = bonusStreak2;
        i10 = bonus - (i5 >> 1);
        i11 = bonusStreak2 + i5;
        graphics.setColor(0);
        DirectUtils.getDirectGraphics(graphics).fillTriangle(i6 - 1, i7 + 1, i8 - 1, i9 + 1, i10 - 1, i11 + 1, graphics.getColor() & 16777215 | -16777216);
        graphics.setColor(i4 == 0 ? 5592405 : 16777215);
        DirectUtils.getDirectGraphics(graphics).fillTriangle(i6, i7, i8, i9, i10, i11, graphics.getColor() & 16777215 | -16777216);
    	drawSoftKeys(3, 16);
	}

	private static void startIntro() {
		bonusTimer = now;
		// -1 makes the first intro frame draw on the first update.
		comboTimer = -1;
		introDone = false;
		introActive = true;
		clearPendingFlags();
		setPhase(0, 0);
	}

	private static boolean isIntroFinished() {
		introDone = true;
		introActive = false;
		return now < 3332;
	}

	private static void updateIntro() { 
		int ord;
		// Each of the three frames shows for 1666 ms; negative elapsed time or a frame past 2 ends
		// the intro.
		if (((ord = (now - bonusTimer) / 1666)) < 0 || ord  > 2) introDone = true;

		// The intro also ends 5000 ms after it starts.
		if (!(introDone || now >= bonusTimer + 5000)) {
			// The screen is redrawn only when the frame index advances.
			if (ord > comboTimer) {
				graphics.setColor(7798784);
				graphics.fillRect(0, 0, SCREEN_WIDTH, 220);
				comboTimer = ord;
				drawSprite(8 + ord, 88, 110, Graphics.HCENTER | Graphics.VCENTER, 0);
			}

			return;
		}

		introActive = false;
		instance.keyPressed(flags[4] - 50);
	}

	private static void resetGame() {
		if (hasStoredGame()) {
			flags[160] = 0;
			setMusicEnabled(true);
		}
		
		autoAdvanceDelay = 2000;
		gameOver = false;
	}
}
