import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

/**
 * This is the canvas and game thread. It renders each frame into a 176 by 220 back buffer and runs
 * the menu stack read from menuTable. While a game is in progress it hands each pass to
 * updateFrame. All state is static.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    public static int resourceOffsets[];
    public static int resourceCount;
    public static int resourceIndex;
    /**
     * These are four-byte PNG chunk type tags, matched by name.
     */
    public static final byte chunkTypeTrns[] = "tRNS".getBytes();
    public static final byte chunkTypeIend[] = "IEND".getBytes();
    public static final byte chunkTypeIdat[] = "IDAT".getBytes();
    public static byte readBuffer[] = new byte[4096];
    public static byte dataBuffer[] = new byte[8996];
    public static int dataLength;
    public static int dataPosition;
    public static int outputLength;
    public static byte outputBuffer[] = new byte[8996];
    public static int itemFlags[] = new int[49];
    public static boolean keyHeld[];
    public static Player players[];
    public static ToneControl toneControls[];
    public static PlayerListener playerListener;
    public static int textMode;
    public static int lastFontIndex = -1;
    public static int lastFontClip = -1;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int previousTime;
    public static int now;
    public static int elapsedTime;
    public static int frameTime;
    public static boolean caretOnPress;
    public static int blinkTimer;
    public static int drawX;
    public static int drawY;
    public static int drawWidth;
    public static int drawHeight;
    public static int drawAnchor;
    public static byte settings[];
    public static short menuTable[];
    public static boolean initialized;
    public static boolean gameIdLoaded;
    public static byte defaultVolume;
    public static boolean hintMode;
    public static int selectedValue;
    public static String messages[] = new String[66];
    public static int stringCount = 0;
    public static boolean repaintRequested;
    public static Image backBufferImage;
    public static Graphics backBufferGraphics;
    public static Graphics graphics;
    public static boolean paintPending = false;
    public static boolean canvasReady;
    public static boolean gameRunning;
    public static boolean inGame;
    public static boolean waitingForFrame;
    public static boolean paused;
    public static boolean repaintNeeded;
    public static boolean needsRedraw;
    public static GameController controller;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int lastKeyTime;
    public static Object keyLock = new Object();
    public static boolean drawPending;
    public static boolean resumeRequested;
    public static boolean introActive;
    public static boolean confirmVisible;
    public static boolean introStarted;
    public static boolean menuLoaded;
    public static int confirmIndex;
    public static String messageText;
    public static int menuStack[] = new int[5];
    public static int cursorStack[] = new int[5];
    public static int visibleItems[] = new int[6];
    public static int menuDepth;
    public static int cursor;
    public static int itemCount;
    public static int menuType;
    public static int titleIndex;
    public static int scrollTop;
    public static int pendingMenu;
    public static int resumeMenu;
    public static int textScroll;
    public static int visibleRows;
    public static int confirmScroll;
    public static int screenIndex;
    public static int lineSpacing;
    public static int confirmLineCount;
    public static int textScrollMax;
    public static String hintTable[] = new String[140];
    public static String descriptionTable[] = new String[140];
    public static int tableCount;
    public static int pendingTextFont;
    public static int pendingTextWidth;
    public static int pendingTextHeight;
    public static String pendingText;
    public static String inputText;
    public static boolean repaintOnly;

    private static int keyToDigit(int key) {
		// Key codes 98 to 107 map to digits 0 to 9; anything else gives -1.
		int digit = key - 98;

		return digit >= 0 && digit <= 9 ? digit : -1;
	}

    private void prepareBackBuffer()
    {
        if(backBufferImage == null || backBufferGraphics == null)
        {
            // The buffer is created once at the fixed 176 by 220 screen size and reused for every
            // frame.
            backBufferImage = Image.createImage(176, 220);
            backBufferGraphics = backBufferImage.getGraphics();
        }
        canvasReady = false;
        paintPending = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        lastFontIndex = -1;
        // Only frames requested through prepareBackBuffer are rendered; other repaints return
        // here.
        if(!paintPending)
            return;
        paintPending = false;
        DirectUtils.getDirectGraphics(backBufferGraphics);
        graphics = backBufferGraphics;
        renderCurrentScreen();
        // Anchor 20 is TOP | LEFT.
        g.drawImage(backBufferImage, 0, 0, 20);
        canvasReady = true;
    }

    private static void waitForFrame()
    {
        // A false canvasReady means a frame is already being painted, so no second one is queued.
        if(!canvasReady)
            return;
        repaintNeeded = false;
        waitingForFrame = true;
        instance.prepareBackBuffer();
        do
            try
            {
                Thread.yield();
            }
            catch(Exception ex) { }
        while(!canvasReady);
        waitingForFrame = false;
        needsRedraw = true;
    }

    private static void initGame()
    {
        if(initialized)
            return;
        initTiming();
        loadOptions();
        loadSound(0);
        loadStringGroup(1);
        initialized = true;
        loadPage(0);
        gameIdLoaded = true;
        resetFlags();
        resetLayout();
    }

    public final void run()
    {
        initialized = false;
        screenIndex = -1;
        // This is set before anything can call waitForFrame, which would otherwise return without
        // drawing.
        canvasReady = true;
        loadResourceTable();
        initGame();
        gameRunning = false;
        inGame = false;
        waitingForFrame = false;
        repaintNeeded = false;
        needsRedraw = true;
        repaintOnly = false;
        hintMode = false;
        paused = false;
        updateMenu();
        resetKeys();
        while(true)
        {
            // stopGame clears gameThread. The loop checks it after every step that can take long,
            // so the thread ends promptly.
            if(gameThread == null)
                return;
            drawPending = false;
            while(paused)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception ex) { }
                if(gameThread == null)
                    return;
            }
            updateTiming();
            processKeys();
            if(gameThread == null)
                return;
            if(repaintOnly)
            {
                needsRedraw = false;
                repaintNeeded = true;
            }
            else
            if(inGame)
            {
                // A false result ends the session and returns to the menus.
                if(!updateFrame())
                {
                    if(gameThread == null)
                        return;
                    clearSession();
                    resetTiming();
                    gameRunning = false;
                    inGame = false;
                    needsRedraw = true;
                    repaintNeeded = false;
                    updateMenu();
                    resetKeys();
                }
            } else
            if(!advanceScroll())
            {
                if(gameThread == null)
                    return;
                repaintNeeded = false;
                needsRedraw = true;
                inGame = true;
                // A new game starts if none is running. Otherwise the game resumes and any pending
                // text is laid out again.
                if(!gameRunning)
                {
                    clearMessage();
                    resetTiming();
                    gameRunning = true;
                    startNewGame();
                } else
                if(pendingText != null)
                    layoutText(pendingTextFont, pendingText, pendingTextWidth, pendingTextHeight, false);
                resetKeys();
            }
            if(gameThread == null)
                return;
            if(repaintNeeded)
            {
                instance.prepareBackBuffer();
                do
                {
                    repaintRequested = false;
                    try
                    {
                        Thread.yield();
                    }
                    catch(Exception ex) { }
                } while(!canvasReady || repaintRequested);
                repaintNeeded = false;
            } else
            {
                if(gameThread == null)
                    return;
                try
                {
                    Thread.yield();
                }
                catch(Exception ex) { }
            }
            // Sleep while idle in the menu for more than ten seconds
            if(!inGame & drawPending & lastKeyTime + 10000 < (int)System.currentTimeMillis())
                synchronized(keyLock)
                {
                    try
                    {
                        keyLock.wait(10000L);
                    }
                    catch(Exception ex)
                    {
                        // An interrupted wait counts as key activity, restarting the ten second
                        // idle count.
                        lastKeyTime = (int)System.currentTimeMillis();
                    }
                }
        }
    }

    public static void stopGame()
    {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void stopController()
    {
        controller.stop();
    }

    private static void resetState()
    {
        stopAllSounds();
        inGame = false;
        needsRedraw = true;
        updateMenu();
    }

    private static void setTableEntry(int index, int type, int value)
    {
        // Each entry is four shorts starting at 158: type, value, selectability, message index.
        // Only the first two are written here.
        menuTable[158 + index * 4] = (short) type;
        menuTable[158 + (index * 4 + 1)] = (short) value;
    }

    private static void resetFlags()
    {
        introActive = true;
        introStarted = false;
        menuLoaded = false;
        titleIndex = -1;
        pendingMenu = -1;
        resumeMenu = -1;
        confirmVisible = false;
    }

    private static void setPendingMenu(int menu)
    {
        pendingMenu = menu;
    }

    private static void updateMenu()
    {
        // The intro comes first. Entry 9 may open a confirmation before it, and advanceScroll
        // holds the intro back until that closes.
        if(introActive)
        {
            loadPage(1);
            loadStringGroup(2);
            settings[0] = 0;
            startMessage(9);
            return;
        }
        // This is how many rows fit between the list top at y 40 and the soft key line at 215 -
        // fontHeight(0) - 2, less a 2 pixel gap. With both fonts 15 high: (215 - 15 - 4 - 40) / 15
        // = 10 rows.
        visibleRows = (215 - getFontHeight(0) - 2 - 2 - 40) / getFontHeight(512);
        resumeRequested = false;
        resetMenuDepth();
        if(gameRunning)
        {
            if(resumeMenu != -1)
            {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            } else
            {
                pushMenu(3);
            }
            stopAllSounds();
            return;
        }
        loadStringGroup(0);
        if(!menuLoaded)
        {
            resetGame();
            menuLoaded = true;
        }
        pushMenu(1);
        if(pendingMenu != -1)
        {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static void clearMessage()
    {
        messageText = null;
    }

    private static boolean advanceScroll()
    {
        if(introActive)
        {
            if(!introStarted && !confirmVisible)
            {
                startIntro();
                introStarted = true;
            }
            repaintNeeded = true;
            return true;
        }
        // A resume request makes run switch to the game on this pass.
        if(resumeRequested)
            return false;
        // This keeps the cursor inside the visible window. With 5 rows, cursor 7 and scrollTop 0,
        // scrollTop becomes 3.
        while(scrollTop > cursor)
            scrollTop--;
        while(scrollTop + visibleRows <= cursor)
            scrollTop++;
        if(menuType == 0)
            getFontHeight(512);
        repaintNeeded = true;
        return true;
    }

    // Returns true when the entry may run now, false when a confirmation was opened instead
    private static boolean startMessage(int index)
    {
        // Entries of type 2 and 3 use their value field as a confirm flag, where 1 means ask
        // first. While a confirmation is already open this returns true, which is how the yes
        // choice gets the deferred entry to run.
        short needsConfirm = menuTable[158
             + (index * 4 + 1)];
        if(confirmVisible || needsConfirm != 1)
            return true;
        confirmVisible = true;
        confirmIndex = index;
        messageText = getStateTitle(index);
        if(messageText == null)
        {
            messageText = replacePlaceholder(messages[14], messages[menuTable[158 + (index * 4 + 3)]], 1);
        }
        layoutText(512, messageText, 166, 215 - getFontHeight(0) - 2 - 2 - 40, false);
        confirmScroll = 0;
        return false;
    }

    private static void applyAction(int index, int action)
    {
        short type = menuTable[158 + index * 4];
        short value = menuTable[158 + (index * 4 + 1)];
        if(type == 1 && action == 1)
            pushMenu(value);
        if(type == 4 && action == 1)
        {
            // This flips a 0/1 setting and saves at once. Sound is stopped whenever setting 0 is
            // flipped, in either direction.
            settings[value] = (byte)(1 - settings[value]);
            saveOptions();
            if(value == 0)
                stopAllSounds();
        }
        if(type == 5)
        {
            // Action 1 adjusts by 100, action 2 by +1, action 3 by -1.
            if(action == 1)
                adjustVolume(value, 100);
            if(action == 2)
                adjustVolume(value, 1);
            if(action == 3)
                adjustVolume(value, -1);
            if(value == 0 && settings[value] == 0)
                stopAllSounds();
            saveOptions();
        }
        if(type == 2 && action == 1 && startMessage(index))
            runCommand(index);
        if(type == 3 && action == 1 && startMessage(index))
            applyMenuCommand(index);
    }

    private static void runCommand(int command)
    {
        if(command == 10)
            resumeRequested = true;
        if(command == 5)
            stopController();
        if(command == 12)
            popMenu();
        if(command == 13)
        {
            // This must run while confirmVisible is still true, so startMessage lets the saved
            // entry through instead of opening another confirmation.
            applyAction(confirmIndex, 1);
            confirmVisible = false;
        }
        if(command == 14)
            confirmVisible = false;
        if(command == 7)
            initScoreTable();
        if(command == 9)
        {
            settings[1] = defaultVolume;
            // A default volume of 0 falls back to 32.
            if(settings[1] == 0)
                settings[1] = 32;
            settings[0] = 1;
            setSoundVolume(settings[1]);
        }
    }

    private static void handleKey(int key)
    {
        if(confirmVisible)
        {
            if(isKeyInSet(key, 196612))
                applyAction(13, 1);
            if(isKeyInSet(key, 43))
                applyAction(14, 1);
            if(isKeyInSet(key, 131072) && --confirmScroll < 0)
                confirmScroll = 0;
            // confirmScroll stays within 0 to confirmLineCount - 1.
            if(isKeyInSet(key, 131074) && ++confirmScroll >= confirmLineCount - 1)
                confirmScroll = confirmLineCount - 1;
            return;
        }
        if(introActive)
        {
            if(introStarted && !isIntroPlaying())
            {
                introActive = false;
                updateMenu();
                resetKeys();
            }
            return;
        }

        switch(menuType)
        {
			case 0: {
				int moveStep = 0;

				if(isKeyInSet(key, 131072)) {
					moveStep = -1;
				}

				if(isKeyInSet(key, 131074)) {
					moveStep = 1;
				}

				// Skip entries that cannot be selected
				while(moveStep != 0) {
					caretOnPress = true;
					blinkTimer = now;
					cursor += moveStep;

					if(cursor < 0) {
						cursor = itemCount - 1;
					}

					if(cursor >= itemCount) {
						cursor = 0;
					}

					// Field 2 of an entry means 0 selectable, 1 shown greyed and stepped over, 2
					// hidden by loadMenuEntry. The loop keeps stepping, wrapping at both ends,
					// until it lands on a 0.
					if(menuTable[158 + (visibleItems[cursor] * 4 + 2)] == 0) {
						moveStep = 0;
					}
				}

				int index = visibleItems[cursor];
				if(isKeyInSet(key, 196612) || isKeyInSet(key, 131085) || isKeyInSet(key, 131087)) {
					int action = 1;

					if(isKeyInSet(key, 196612)) {
						action = 1;
					} else if(isKeyInSet(key, 131085)) {
						action = 2;
					} else if(isKeyInSet(key, 131087)) {
						action = 3;
					}

					applyAction(index, action);
				}
			}
			break;

			case 1: {
				if(isKeyInSet(key, 131074)) {
					textScroll++;
				}

				if(isKeyInSet(key, 131072)) {
					textScroll--;
				}

				if(textScroll > textScrollMax) {
					textScroll = textScrollMax;
				}

				if(textScroll < 0) {
					textScroll = 0;
				}
			}
			break;

			case 2: {
				handleInput(key, menuStack[menuDepth]);

				if(isKeyInSet(key, 131072) || isKeyInSet(key, 131074)) {
					caretOnPress = true;
					blinkTimer = now;
				}

				// This returns before the shared back-key handling below, so the input screen
				// handles its keys itself.
				return;
			}

			default:
				break;
		}

		if(isKeyInSet(key, 43)) {
			if(menuDepth == 0) {
				// Back at the top level resumes the game (entry 10) or exits (entry 5), and deeper
				// it pops (entry 12). Going through applyAction lets those entries ask for
				// confirmation.
				applyAction(gameRunning ? 10 : 5, 1);
				return;
			}
			applyAction(12, 1);
		}
    }

    private static void resetMenuDepth()
    {
        // This is -1 so the next pushMenu lands on level 0, with no level to save a cursor for.
        menuDepth = -1;
    }

    private static void loadMenuEntry()
    {
        int menu = menuStack[menuDepth];
        // menuTable[148 + menu] gives the menu record's offset from 100. A record holds its type
        // and title message. Lists follow with a count and entry indices, where -1 is skipped.
        // Text screens follow with a kind and its argument.
        short offset = menuTable[148 + menu];

        menuType = menuTable[100 + offset];
        titleIndex = menuTable[100 + (offset + 1)];

        itemCount = 0;
        scrollTop = 0;

        if(menuType == 0) {
            for(int i = 3; i < menuTable[100 + (offset + 2)] + 3; i++) {
                short entry;
                if((entry = menuTable[100 + (offset + i)]) != -1
                    && menuTable[158 + (entry * 4 + 2)] != 2) {
                    visibleItems[itemCount] = entry;
                    itemCount++;
                }
            }
            return;
        }
        if(menuType == 1) {
            String text = "";
            short kind = menuTable[100 + (offset + 2)];
            short arg = menuTable[100 + (offset + 3)];

            switch(kind) {
                case 1:
                    text = messages[arg];
                    if(menu == 4) {
                        text += "\n\n" + messages[2];
                    }
                    break;
                case 2:
                    // Kinds 2 and 3 fill the text only for arguments below 256; otherwise the
                    // screen shows empty text.
                    if(arg < 256) {
                        text = buildScoreText(arg);
                    }
                    break;
                case 3:
                    if(arg < 256) {
                        text = takeEnteredName();
                    }
                    break;
                default:
                    break;
            }
            layoutText(512, text, 166, 215 - getFontHeight(0) - 2 - 2 - 40, false);
            textScroll = 0;
            itemCount++;
            return;
        }
        if(menuType == 2) {
            onStateEntered(menu);
        }
    }

    private static void pushMenu(int menu)
    {
        // The cursor of the level being left is saved so popMenu can restore it. menuStack holds 5
        // levels, so depth tops out at 4.
        if(menuDepth >= 0)
        {
            cursorStack[menuDepth] = cursor;
        }
        menuDepth++;
        menuStack[menuDepth] = menu;
        cursor = 0;
        loadMenuEntry();
    }

    private static void popMenu()
    {
        menuDepth--;
        cursor = cursorStack[menuDepth];
        loadMenuEntry();
    }

    private static void drawScrollArrows(boolean showUp, boolean showDown)
    {
        if(hintMode)
            return;
        int arrowY = 215 - getFontHeight(0) - 2 + (getFontHeight(512) >> 1);
        int arrowHeight;
        int arrowWidth = arrowHeight = getFontHeight(512) >> 1;

        // A black shadow is drawn first, then the yellow arrow one pixel right and one pixel up.
        graphics.setColor(0x000000);

        if(showUp) {
            // DirectGraphics takes an ARGB colour, so the alpha byte is forced to 0xff for an
            // opaque fill.
            DirectUtils.getDirectGraphics(graphics).fillTriangle(
					88 - arrowWidth, arrowY - 1,
					88, arrowY - arrowHeight - 1,
					88 + arrowWidth, arrowY - 1,
					graphics.getColor() & 0xffffff | 0xff000000);
        }

        if(showDown) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(
					88 - arrowWidth, arrowY + 1,
					88, arrowY + arrowHeight + 1,
					88 + arrowWidth, arrowY + 1,
					graphics.getColor() & 0xffffff | 0xff000000);
        }

        arrowY--;
        graphics.setColor(0xffee22);

        if(showUp) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(
					89 - arrowWidth, arrowY - 1,
					89, arrowY - arrowHeight - 1,
					89 + arrowWidth, arrowY - 1,
					graphics.getColor() & 0xffffff | 0xff000000);
        }

        if(showDown) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(
					89 - arrowWidth, arrowY + 1,
					89, arrowY + arrowHeight + 1,
					89 + arrowWidth, arrowY + 1,
					graphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    private static void drawScrollArrowsAlt(boolean showLeft, boolean showRight)
    {
        if(hintMode)
            return;
        int arrowY = 215 - getFontHeight(0) - 2 + (getFontHeight(512) >> 1);
        int arrowHeight;
        // Width is forced odd: height 7 gives width 7, height 8 gives width 9.
        int arrowWidth = ((arrowHeight = getFontHeight(512) >> 1) & 1) != 0 ? arrowHeight : arrowHeight + 1;

        graphics.setColor(0x000000);

        if(showLeft) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(
					87, arrowY - arrowHeight,
					88 - arrowWidth, arrowY,
					87, arrowY + arrowHeight,
					graphics.getColor() & 0xffffff | 0xff000000);
        }

        if(showRight) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(
					89, arrowY - arrowHeight,
					88 + arrowWidth, arrowY,
					89, arrowY + arrowHeight,
					graphics.getColor() & 0xffffff | 0xff000000);
        }

        arrowY--;
        graphics.setColor(0xffee22);

        if(showLeft) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(
					88, arrowY - arrowHeight,
					89 - arrowWidth, arrowY,
					88, arrowY + arrowHeight,
					graphics.getColor() & 0xffffff | 0xff000000);
        }

        if(showRight) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(
					90, arrowY - arrowHeight,
					89 + arrowWidth, arrowY,
					90, arrowY + arrowHeight,
					graphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    private static void drawSoftKeys(int left, int right)
    {
        if(hintMode)
            return;
        textMode = 0;
        graphics.setColor(0xffffff);

        if(left != -1) {
            drawText(1024, messages[left], 2, 215 - getFontHeight(0) - 2, 20);
        }

        if(right != -1) {
            // Anchor 24 is TOP | RIGHT. The right label ends 2 pixels from the right edge,
            // mirroring the left one at x 2.
            drawText(1024, messages[right], 174, 215 - getFontHeight(0) - 2, 24);
        }
    }

    private static void drawTitle()
    {
        textMode = 0;
        graphics.setColor(0xffee22);
        // Anchor 17 is TOP | HCENTER, so the title centres on x 88, half the 176 pixel width.
        drawText(513, messages[titleIndex], 88, 13, 17);
    }

    private static void paintScreen()
    {
        setClipRect(0, 0, 176, 220);

        if(confirmVisible) {
            refreshScreen();
            graphics.setColor(0xffee22);
            drawTextLines(512, 5, 40, confirmScroll * lineSpacing);

            boolean hasPrev = false;

            if(confirmScroll > 0) {
                hasPrev = true;
            }

            boolean hasNext = false;

            if(confirmScroll < confirmLineCount - 1) {
                hasNext = true;
            }

            drawScrollArrows(hasPrev, hasNext);
            drawSoftKeys(12, 13);
            return;
        }

        if(introActive) {
            updateIntro();
            drawSoftKeys(43, -1);
            return;
        }

        // This is set only on a plain menu paint and cleared at the top of each loop pass. The
        // idle wait in run therefore never starts while a confirmation or the intro is showing.
        drawPending = true;
        refreshScreen();
        int y = 40;
        drawTitle();

        int selected = -1;
        boolean hasPrev = false;
        boolean hasNext = false;

        // The right soft key message is 16 inside a submenu, 19 at the top level with a game
        // running, and 18 otherwise, matching what the back key does there.
        int softKey = menuDepth > 0 ? 16 : gameRunning ? 19 : 18;

        switch(menuType) {
            case 0: {
                for(int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; row++) {
                    int entry = visibleItems[row] * 4;
                    short type = menuTable[158 + entry];
                    short param = menuTable[158 + (entry + 1)];
                    short disabled = menuTable[158 + (entry + 2)];
                    short msgIndex = menuTable[158 + (entry + 3)];
                    String label = messages[msgIndex];
                    int color = 0xffee22;

                    if(type == 4) {
                        String value = label + " : ";
                        label = settings[param] == 1
							? (value + messages[20])
							: (value + messages[21]);
                    }

                    int labelX = 88;

                    if(type == 5) {
                        label += " : ";
                        int labelWidth = textWidth(512, label);
                        // Label and bar are centred as one block on x 88. The label is drawn
                        // centred, so labelX sits half its width left of the bar. With label 40
                        // and bar 60: barX = 88 - 50 + 40 = 78, labelX = 58, and the label spans
                        // 38 to 78.
                        int barX = 88 - (labelWidth + getBarWidth() >> 1) + labelWidth;
                        labelX = barX - (labelWidth >> 1);
                        // A volume entry with value 0 takes its level from settings[1], since
                        // settings[0] holds the sound on/off flag set by command 9.
                        drawVolumeBar(barX, y, getBarWidth(), getFontHeight(512), settings[param == 0 ? 1 : param]);
                        if(row == cursor) {
                            drawScrollArrowsAlt(true, true);
                        }
                    }

                    if(disabled == 1) {
                        color = 0x555555;
                    } else if(row == cursor) {
                        color = 0xffffff;
                        // The left soft key message is 17 for toggles and volume bars and 15 for
                        // other items. Greyed rows leave it off.
                        selected = type != 4 && type != 5
							? 15
							: 17;
                    }

                    textMode = 0;
                    graphics.setColor(color);
                    drawText(512, label, labelX, y, 17);
                    y += getFontHeight(512);
                }

                if(scrollTop > 0) {
                    hasPrev = true;
                }

                if(scrollTop < itemCount - visibleRows) {
                    hasNext = true;
                }

                drawScrollArrows(hasPrev, hasNext);

                drawSoftKeys(selected, softKey);
                return;
            }

            case 1:
                graphics.setColor(0xffee22);
                drawTextLines(512, 5, 40, textScroll);

                if(textScroll > 0) {
                    hasPrev = true;
                }

                if(textScroll < textScrollMax) {
                    hasNext = true;
                }

                drawScrollArrows(hasPrev, hasNext);
                drawSoftKeys(-1, softKey);
                return;
            case 2:
                drawMenuScreen(menuStack[menuDepth]);
                break;
            default:
                break;
        }
    }
}
