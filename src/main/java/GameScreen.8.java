import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{

	public static int[] palette;
	public static int paletteOffset;
	public static int paletteLength;
	public static final byte[] IEND_CHUNK = "IEND".getBytes();
	public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
	public static short[][] spriteFrames;
	public static Font font = Font.getFont(0, 0, 8);
	public static int frameTick;
	public static int lineOffset = 0;
	public static int now;
	public static int clock;
	public static short[] flags;
	public static int pressedKey;
	public static DataInputStream resourceStream;
	public static String[] messages = new String[66];
	public static boolean gameSoundOn;
	public static Image backBufferImage;
	public static Graphics graphics;
	public static boolean resumeSavedGame = false;
	public static boolean canvasReady;
	public static ByteArrayInputStream byteStream;
	public static DataInputStream dataIn;
	public static boolean frameReady;
	public static boolean gameRunning;
	public static boolean needsRedraw;
	public static GameController controller;
	public static Thread gameThread;
	public static GameScreen instance;
	public static int[] comboCounts = new int[5];
	public static int[] bonusCounts = new int[6];
	public static int currentSlot;
	public static int[] columnHeights;
	public static int barMax;
	public static int boardX;
	public static int boardY;
	public static int boardW;
	public static int boardH;
	public static int barY;
	public static int barWidth;
	public static int barStart;
	public static int barPos;
	public static String menuTitle;
	public static String helpText;
	public static int[] boardCells;
	public static Slot[] slots;
	public static boolean[] actorActive;
	public static int activeSlot;
	public static int[] actorTimers;
	public static int bombCount;
	public static int typeCount;
	public static int score;
	public static int cursorX;
	public static int cursorY;
	public static int boxStartX;
	public static int boxStartY;
	public static int boxX2;
	public static int boxY2;
	public static int boxWidth;
	public static int boxHeight;
	public static int animFrame;
	public static int animCounter;
	public static int barValue;
	public static int animTick;
	public static int gameState;
	public static int comboTimer2;
	public static Gem[] sprites;
	public static short gemCount;
	public static Gem[] effects2;
	public static short bonusCount;
	public static boolean animating;
	public static int effectX;
	public static boolean boardChanged;
	public static int[] bestColumns;
	public static int dropTimer;
	public static byte level;
	public static boolean hasSavedGame;
	public static int mapWidth;
	public static int lastRoundTick;
	public static byte continueCount;
	public static int elapsedTime;
	public static int bonusStreak;
	public static int bonusStreak2;
	public static short bombX;
	public static short spawnCount;
	public static int eventTimer;
	public static boolean loadOk;
	public static boolean barReady;
	public static String currentLevel;
	public static Gem emptyGem;
	public static boolean bonusArmed;
	public static boolean fallPending;
	public static boolean bonusActive;
	public static boolean bonusReady;
	public static boolean bonusSeen;
	public static boolean bonusFlag;
	public static boolean bonusPending;
	public static boolean allocated;
	public static Gem cursorGem2;
	public static Effect[] effects;
	public static int effectSize;
	public static byte effectHead;
	public static int frameSkip;
	public static int frameLimit;
	public static int autoAdvanceDelay;

	private static Gem newGem()
	{
		Gem Gem = new Gem();
		Gem.column = -1;
		Gem.x = 0;
		Gem.y = 0;
		Gem.type = 0;
		Gem.frame = 0;
		Gem.startTime = 0;
		Gem.targetIndex = -1;
		Gem.removed = false;
		Gem.multiplier = 1;
		Gem.landed = false;

		return Gem;
	}
	
	private static void copyGem(Gem Gem, Gem Gem2)
	{
		Gem2.column = Gem.column;
		Gem2.x = Gem.x;
		Gem2.y = Gem.y;
		Gem2.type = Gem.type;
		Gem2.frame = Gem.frame;
		Gem2.startTime = Gem.startTime;
		Gem2.targetIndex = Gem.targetIndex;
		Gem2.removed = Gem.removed;
		Gem2.multiplier = Gem.multiplier;
		Gem2.landed = Gem.landed;
	}
	
	private static void resetGem(Gem Gem)
	{
		Gem.column = -1;
		Gem.x = 0;
		Gem.y = 0;
		Gem.type = 0;
		Gem.frame = 0;
		Gem.startTime = 0;
		Gem.targetIndex = -1;
		Gem.removed = false;
		Gem.multiplier = 1;
		Gem.landed = false;
	}

	private static int laneX()
	{
		// Each continue shifts the lane 14 across. For example, continueCount 2 gives 35.
		return 7 + continueCount * 14;
	}

	private static boolean isIdle()
	{
		// This is true once dropTimer ticks have passed since effectX, which resetIdleTimer and
		// startHandDrop reset.
		return (clock - effectX >= dropTimer);
	}
	
	private static void setMode(int mode)
	{
		comboTimer2 = clock;
		// A redraw is requested only on a real change, but the entry time and the effect clear
		// happen on every call.
		if(mode != gameState)
			needsRedraw = true;
		clearEffects();
		gameState = mode;
	}
	
	// Restores a saved game from the record store
	private static boolean loadGame()
	{
		mapWidth = 0;
		lastRoundTick = clock;
		bonusStreak = 0;
		bonusStreak2 = 0;
		barReady = true;
		byte data[];
		if ((data = readRecord("GemDropGameState")) != null)
        {
			try
			{
			    byteStream = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteStream);
				level = dataIn.readByte();
				elapsedTime = dataIn.readInt();
				int i;
				// The record layout is fixed: a level byte, an elapsed-time int, 66 board ints,
				// score, state and comboTimer2 ints, a short hand count, then byte/int/int/byte
				// per hand gem, then dropTimer and bombX. Reads must stay in this order. Any read
				// failure falls to the false return, and fields assigned before it keep their new
				// values.
				for(i = 0; i < 66; i++)
					boardCells[i] = dataIn.readInt();

				score = dataIn.readInt();
				gameState = dataIn.readInt();
				comboTimer2 = dataIn.readInt();
				bonusCount = dataIn.readShort();
				for(i = 0; i < bonusCount; i++)
				{
					Gem gem2;
					(gem2 = effects2[i]).column = dataIn.readByte();
					gem2.x = dataIn.readInt();
					gem2.y = dataIn.readInt();
					gem2.type = dataIn.readByte();
					gem2.frame = 0;
					gem2.startTime = 0;
					gem2.targetIndex = -1;
					gem2.removed = false;
				}
				animating = true;
				boardChanged = true;
				findBestColumns();
				bombCount = 4;
				typeCount = level < 3 ? 11 : 13;
				// Arrays are built only when allocated is false. Otherwise the existing ones are
				// reused and reset below.
				if(!allocated)
					slots = new Slot[33];
				for(i = 0; i < slots.length; i++)
				{
					if(!allocated)
						slots[i] = new Slot();
					slots[i].state = 0;
					slots[i].target = -1;
					slots[i].source = -1;
				}

				activeSlot = -1;
				if(!allocated)
					actorActive = new boolean[66];
				for(i = 0; i < actorActive.length; i++)
					actorActive[i] = false;

				if(!allocated)
					actorTimers = new int[0];
				dropTimer = dataIn.readInt();
				bombX = dataIn.readShort();
				hasSavedGame = true;
				byteStream = null;
				dataIn = null;
				loadOk = true;
				// Both the success and failure paths set the same delay and clear barReady.
				autoAdvanceDelay = 20000;
				barReady = false;
				return true;
			}
			catch (Exception exception) { }
        }
		autoAdvanceDelay = 20000;
		barReady = false;
		loadOk = false;
		return false;
	}

	private static void resetSaveState()
	{
		flags[160] = 0;
		setMusicEnabled(true);
	}
	
	private static void writeSaveState()
	{
		// This removes the stored record, so hasStoredGame returns false afterwards.
		deleteRecord("GemDropGameState");
		flags[160] = 2;
		setMusicEnabled(false);
	}
	
	private static boolean hasStoredGame()
	{
        byte data[] = readRecord("GemDropGameState");
		return data != null;
	}
	
	// For each of the 6 columns, stores the first occupied row (11 when the column is empty)
	private static void findBestColumns()
	{
		for(byte col  = 0; col <= 5; col = (byte)(col + 1))
		{
			boolean found = false;
			for(byte row = 0; row <= 10; row = (byte)(row + 1))
				if(boardCells[row * 6 + col] != 0)
				{
					bestColumns[col] = row;
					found = true;
					break;
				}
			if(!found)
				bestColumns[col] = 11;
		}
	}
	private static boolean isBonusLevel()
	{
		// Every fifth level counts, including level 0.
		return (level % 5) == 0;
	}
	private static boolean isHandAligned()
	{
		// This uses the same x scale that startHandDrop applies with laneX() * 6241, so a gem
		// dropped from the current lane matches.
		return (effects2[0].x / 6241) == laneX();
	}
	
	private static void discardHand()
	{
		for(int i = 0; i < 5; i++)
			resetGem(effects2[i]);
		bonusCount = 0;
	}
	
	private static void discardQueue()
	{
		for(int i = 0; i < gemCount; i++)
			resetGem(sprites[i]);
		gemCount = 0;	
	}
	
	private static boolean spawnNextGem()
	{
		if(bombX <= 0)
			return false;
		resetGem(cursorGem2);
		cursorGem2.x = 567931;
		cursorGem2.y = 241684;
		// On bonus levels, every even bombX spawns type 11. No gem spawns once bombX reaches 0.
		cursorGem2.type = isBonusLevel() && bombX % 2 == 0 ? 11 : randomSpawnType();
		// This is false when the hand already holds 5 gems, and the gem is then dropped.
		return pushHandGem(cursorGem2);
	}
	
	private static void startHandDrop()
	{
		Gem   gem = takeHeadGem();  
        Gem dropGem = newGem();  

        copyGem(gem, dropGem);  

		for(int i = 0; i < bonusCount; i++)
			effects2[i].y = (15 + i * 14) * 3404;
		dropGem.startTime   = clock;
		dropGem.column = continueCount;
		dropGem.x     = laneX() * 6241;  

		effectX = clock;  
		enqueueGem(dropGem); 
	}
	
	private static void resetIdleTimer()
	{
		animating    = true;
        effectX = clock;  
	}	
	
	private static Gem takeHeadGem()
	{
        // An empty hand returns the shared emptyGem instance, not a fresh gem.
        if (bonusCount <= 0) return emptyGem;

		Gem gem = newGem();
		copyGem(effects2[0], gem);
        for (int i = 1; i < bonusCount; ++i)
        {
            copyGem(effects2[i], effects2[i - 1]);
        }
        // After shifting every gem left by one, the old last slot is cleared so it does not hold a
        // duplicate.
        resetGem(effects2[bonusCount - 1]);

        --bonusCount;  

        return gem;
	}
	private static boolean pushHandGem(Gem Gem)
	{
		if(bonusCount >= 5) return false;
		copyGem(Gem, effects2[bonusCount]);
        ++bonusCount;
        return true;
	}
	private static boolean swapHandGems(int idx1, int idx2)
	{
		// Both indices must name held gems. Equal indices succeed without changing anything.
		if(idx1 >= 5 || idx2 >= 5 || idx1 >= bonusCount || idx2 >= bonusCount)
			return false;
		if(idx1 != idx2)
		{

			// Only type and frame are swapped. Position and column stay with the slot, so each gem
			// keeps its place on screen.
			int tmpType = effects2[idx1].type;
			effects2[idx1].type = effects2[idx2].type;
			effects2[idx2].type = tmpType;
			byte tmpFrame = effects2[idx1].frame;
			effects2[idx1].frame = effects2[idx2].frame;
			effects2[idx2].frame = tmpFrame;
		}
        return true;		
	}
	
	private static boolean markQueueGem(int index)
	{
		if(gemCount <= 0 || index >= gemCount)
			return false;
		// A gem of type 0 cannot be marked.
		if(sprites[index].type == 0)
			return false;
		sprites[index].removed = true;		
		return true;
	}
	
	private static void removeMarkedGems()
	{
		for(int i = 0; i < gemCount; i++)
			if(sprites[i].removed)
			{
				resetGem(sprites[i]);
				for(int j = i + 1; j < gemCount; j++)
					copyGem(sprites[j], sprites[j - 1]);

				gemCount--;
				// Stepping back re-checks the gem just shifted into slot i, so adjacent marked
				// gems are all removed.
				i--;
			}

	}	
	
	private static boolean enqueueGem(Gem Gem)
	{
		copyGem(Gem, sprites[gemCount]);
        ++gemCount;
        return true;
	}
	
	// Every tenth roll widens the range of possible gem types
	private static int randomSpawnType()
	{
		eventTimer = ++eventTimer % 10;
		boolean tenthRoll = eventTimer == 0;
		// A tenth roll lowers the minimum from 4 to 2. The maximum is 13 from level 3 on, matching
		// typeCount in loadGame.
		return randomInRange(tenthRoll ? 2 : 4, level >= 3 ? 13 : 11);
	}
	
	private static void drawLevelFrame(String title)
	{
		// The text box is redrawn only when the title changes. The frame below is redrawn on every
		// call.
		if (!title.equals(currentLevel))
		{
			currentLevel = title;
			int angle = 0;	
			int centerX = 0;
			int centerY = 0;
			drawTextBox(512, title, 6, 13, 164, 194, 4, 4, 12, true);
		}

		int x = boardX;
		int y = boardY;
		int w = boardW;
		int h = boardH;

		setClipRect(x, y, w, h);
		graphics.setColor(7798784);
		fillGradientRect(x, y, w, h, 7798784, 13373713, 20);

		// The clip is widened back to the full 176 by 220 screen so the border drawn outside the
		// board is not cut off.
		setClipRect(0, 0, 176, 220);
		graphics.setColor(16772642);
		graphics.fillRect(x, y, 2, h);
		graphics.fillRect(x + w - 2, y, 2, h);
		graphics.fillRect(x, y, w, 2);
		graphics.fillRect(x, y + h, w, 2);
		graphics.setColor(14534423);
		graphics.fillRect(x, y, 1, h + 2);
		graphics.fillRect(x + w - 1, y, 1, h + 2);
		graphics.fillRect(x, y, w, 1);
		graphics.fillRect(x, y + h + 1, w, 1);
		graphics.setColor(16777215);
		drawVLine(x + 1, y + 1, y + 1 + 3);
		drawHLine(x + 1, y + 1, x + 1 + 3);
		graphics.setColor(7798784);
		graphics.drawRect(x + 2, y + 2,
			w - 4 - 1, h - 4 + 1
		);
		graphics.setColor(0);
		graphics.fillRect(x - 1, y + h + 2 + 1 - 1, w, 1);
		graphics.fillRect(x - 1, y + 2 + 1, 1, h + 1 - 1);

		boolean up = false;
		if (barPos > 0 ) up = true;

		boolean down = false;
		if (barPos < barMax) down = true;
		
		drawScrollArrows(up, down);
		graphics.setColor(16772642);
		frameTick = 0;
		drawTextLines(barStart, barY, barWidth, barPos);
		graphics.setColor(16777215);

		needsRedraw = true;
	}

	private static boolean anyPending()
	{
		return bonusArmed || fallPending || bonusActive
			|| bonusReady || bonusSeen || bonusFlag || bonusPending;
	}
	
	private static void clearPendingFlags()
	{
		stopAllSounds();

		bonusArmed = false;
		fallPending = false;
		bonusReady = false;
		bonusSeen = false;
		bonusFlag = false;
		bonusPending = false;
	}	

	private static void trySpawnSmallEffect()
	{
		// The next spawn waits a random span between half and all of autoAdvanceDelay since the
		// last one. With 20000, that is 10000 to 20000.
		if(now - frameSkip > autoAdvanceDelay - randomInRange(0, autoAdvanceDelay >> 1))
		{
			int minSprite = 0;
			int maxSprite = 0;
			int x = 0;
			int y = 0;
			
			// The two upper corners are only possible when comboCounts[currentSlot] is 1.
			if(comboCounts[currentSlot] != 1)
				minSprite = 2;
			maxSprite = 3;
			if(minSprite > maxSprite)
			{
				updateEffects();
				return;
			}
			int i = randomInRange(minSprite, maxSprite);
			if(i == 0)
			{
				x = 7;
				y = 7;
			} else
			if(i == 1)
			{
				x = 159;
				y = 7;
			} else
			if(i == 2)
			{
				x = 0;
				y = 0;
			} else
			if(i == 3)
			{
				x = 166;
				y = 210;
			}
			addEffect(x, y);
			frameSkip = now;
		}
		updateEffects();
	}	
	
	private static void trySpawnLargeEffect()
	{
		if(now - frameSkip > autoAdvanceDelay - randomInRange(0, autoAdvanceDelay >> 1))
		{
			int i;
			int x = 0;
			int y = 0;
			if((i = randomInRange(0, 2)) == 0)
			{
				x = randomInRange(42, 123);
				y = 192;
			} else
			if(i == 1)
			{
				x = randomInRange(91, 159);
				y = 93;
			} else
			if(i == 2)
			{
				x = randomInRange(114, 159);
				y = 122;
			}
			addEffect(x, y);
			frameSkip = now;
		}
		updateEffects();
	}
	
	// Draws the ring buffer of effects from newest to oldest; stage 6 frees the entry
	private static void updateEffects()
	{
		int head = effectHead;
		int size = effectSize;

		for(int i = 0; i < size; i++)
		{
			if(effects[head].stage != 0)
			{
				if(effects[head].stage == 6)
				{
					resetEffect(effects[head]);
					effectSize--;
					effectHead--;
					if(effectHead < 0)
						effectHead = 9;
					head--;
					if(head < 0)
						head = 9;
			
				} 
				else
				{
					int x = effects[head].x;
					int y = effects[head].y;
					graphics.setColor(16777215);
					int frame;
					if(effects[head].stage == 1 || effects[head].stage == 5)
					{
						frame = 7;
						drawSprite(frame, x, y, 20, 0);
					} else
					if(effects[head].stage == 2 || effects[head].stage == 4)
					{
						frame = 6;
						drawSprite(frame, x, y, 20, 0);
					} else
					if(effects[head].stage == 3)
					{
						frame = 5;
						drawSprite(frame, x, y, 20, 0);
					}
					// frameLimit is shared by all entries. Once one entry advances and resets it,
					// the others see a zero gap, so at most one entry moves a stage per pass, at
					// least 120 apart.
					if(now - frameLimit > 120)
					{
						frameLimit = now;
						effects[head].stage++;
					}
					head--;
					if(head < 0)
						head = 9;
				}
			}
		}
	}
	
	private static void addEffect(int x, int y)
	{
		// The head moves forward and wraps at 10, while size is capped at 10, so a full buffer
		// overwrites its oldest entry.
		effectHead = (byte)((effectHead + 1) % 10);
		if(effectSize < 10)
			effectSize++;
		Effect p;
		(p = newEffect()).x = x;
		p.y = y;
		p.stage = 1;
		effects[effectHead] = p;
	}
	
	private static Effect newEffect()
	{
		Effect p = new Effect();
		resetEffect(p);
		return p;
	}
	
	private static void resetEffect(Effect p)
	{
		p.x = 0;
		p.y = 0;
		p.stage = 0;
	}
	
	private static void clearEffects()
	{
		for(int i = 0; i < effectSize; i++)
			resetEffect(effects[i]);
		effectSize = 0;
	}	
	
    /**
     * This form leaves controller, instance and gameThread unset.
     */
    public GameScreen()
    {
        super(false);
    }
    
	public GameScreen(GameController gc)
	{
		super(false);
		controller = gc;
		instance = this;
		setFullScreenMode(true);
		// The thread is created here but not started.
		gameThread = new Thread(this);
	}
}
