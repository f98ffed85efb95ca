/*
 * Runs a complete falling-gem puzzle game from one GameCanvas, with all of its state held in
 * static fields. At start-up run() reads the packed resource index "i" into flags and
 * resourceOffsets, which nearly every later step indexes: sprite pages are decoded from raw pixels
 * and re-encoded as PNG images in memory, while strings and sound banks load on demand and menus
 * are driven by records in flags. The main loop drains queued keys, then advances the name entry,
 * the menu or the game through updateFrame, and renders through prepareBackBuffer and paint into a
 * 176 by 220 back buffer. The board is a 6 by 11 grid in boardCells; gems wait in a hand queue,
 * fall as Gem entries in fallingGems, and settle into columns whose tops are tracked in
 * columnTops. Scores, options and a saved game persist in record stores.
 */
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;


/**
 * Doubles as the Runnable for gameThread. The constructor that takes a controller sets instance to
 * this canvas, so static code can reach repaint, getKeyStates and keyPressed through it.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Screen height is written as the literal 220 throughout, and x 88, used for centring, is half
     * this width.
     */
    private static final int SCREEN_WIDTH = 176;
    /**
     * Built on first use by buildCrcTable when updateCrc finds it null.
     */
    public static int[] crcTable;
    /**
     * Running CRC register for the chunk being written; writeChunk seeds it with all ones before
     * each chunk.
     */
    public static int crcValue;
    /**
     * Write position in pngBuffer; encodePNG resets it to 0 and leaves it at the finished PNG's
     * length.
     */
    public static int pngPos;
    public static int pngLength;
    /**
     * True while encoding a frame whose palette byte is 255, which stores 4 bytes per pixel
     * instead of one palette index.
     */
    public static boolean rgbaFrame;
    /**
     * Four-byte PNG chunk types, written and fed to the CRC by writeChunk.
     */
    public static final byte[] TAG_IHDR = "IHDR".getBytes();
    public static final byte[] TAG_PLTE = "PLTE".getBytes();
    public static final byte[] TAG_tRNS = "tRNS".getBytes();
    public static final byte[] TAG_IEND = "IEND".getBytes();
    public static final byte[] TAG_IDAT = "IDAT".getBytes();
    /**
     * One RGB565 table per palette, indexed by a frame's palette byte; entry 0 of each is never
     * read from the resource and stays 0.
     */
    public static short[][] colorTables;
    public static boolean palettesLoaded = false;
    /**
     * Staging area for one chunk payload; writeChunk copies its first length bytes into pngBuffer.
     * Stored deflate blocks are sized so the 5 header bytes plus data fit its 4096 bytes.
     */
    public static byte[] pngData = new byte[4096];
    /**
     * Holds the PNG being built from index 0 upward and, at its tail, the raw frame pixels read by
     * readFrame; both regions share these 8996 bytes.
     */
    public static byte[] pngBuffer = new byte[8996];
    public static int[] intBuffer;
    public static int framePalette;
    public static boolean frameTransposed;
    public static int frameW;
    public static int frameH;
    /**
     * Untouched copy of the current frame's raw bytes, so each transformed variant is blitted from
     * the original rather than from an earlier variant.
     */
    public static byte[] frameData = new byte[8996];
    /**
     * Index in pngBuffer where the current raw frame begins.
     */
    public static int rawFrameOffset;
    /**
     * Decoded images by slot; a page's frames and their transformed variants take consecutive
     * slots.
     */
    public static Image[] frameSprites = new Image[49];
    /**
     * Per slot, the transform code of the variant stored in the following slot, or 15 to end a
     * frame's variant list.
     */
    public static int[] frameTransforms = new int[49];
    /**
     * Offset of the first pixel from rawFrameOffset, set by encodePNG and used as the read index
     * by the blit methods.
     */
    public static int pixelOffset;
    public static boolean[] soundBankLoaded;
    /**
     * Eight player slots shared by both sound banks; flags[92 + sound] picks the slot for a sound.
     */
    public static Player[] players;
    public static ToneControl[] toneControls;
    public static PlayerListener playerListener;
    public static boolean soundInitialized = false;
    public static VolumeControl volumeControl;
    /**
     * Font code 0 in getFont; the other three are codes 1, 2 and 16.
     */
    public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Colour drawText uses for its shadow and outline passes.
     */
    public static int shadowColor;
    /**
     * Cache keys for setFontStyle; paint resets lastFontIndex to -1 so the first text of each
     * paint sets the font again.
     */
    public static int lastFontIndex = -1;
    public static int lastFontFrame = -1;
    public static Graphics lastFontGraphics = null;
    /**
     * Current clip rectangle, kept so applyClip can apply it again.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = SCREEN_WIDTH;
    public static int clipHeight = 220;
    public static int frameCount;
    /**
     * Smoothed milliseconds since baseTime, advanced in updateTiming.
     */
    public static int now;
    /**
     * Game time in ms; it advances only while inGame and not clockFrozen, so game timers stop
     * while the menu is shown.
     */
    public static int clock;
    /**
     * How far now moved in the last updateTiming, clamped at 0 and set to 10 after a jump of more
     * than a second.
     */
    public static int frameDelta;
    public static boolean caretVisible;
    public static int blinkTimer;
    public static boolean clockFrozen;
    public static int currentTimeMs;
    public static int previousNow;
    public static int historyCount;
    public static int averageFrameTime;
    public static int baseTime;
    /**
     * Last four raw timestamps, oldest first, for the average frame time.
     */
    public static int[] frameTimeHistory = new int[4];
    /**
     * Four option bytes stored in record "ropt": [0] sound on, [1] volume 0 to 64 in steps of 8,
     * [3] highest level reached, which caps the start-level spinner.
     */
    public static byte[] settings;
    /**
     * Per sound: 0 silent, 1 MIDI player, 11 tone sequence; loadSoundBank and playSound branch on
     * it.
     */
    public static byte[] soundTypes;
    /**
     * Table from resource "i" that drives the game: key code lists at the start, string group
     * bounds at 33, sprite page bounds at 38, sprite base slots at 42, sound bank counts and first
     * sounds at 88 and 90, player slots at 92, menu records from 100 with their offsets at 148,
     * and four-field menu entries from 158.
     */
    public static short[] flags;
    /**
     * Ints from resource "i": string group offsets from index 0, sound bank start offsets at 4
     * plus the first sound, sound sizes at 12 plus the sound, and from 26 triples of resource id,
     * offset and length for the level tables.
     */
    public static int[] resourceOffsets;
    public static boolean initialized;
    public static boolean loaded;
    public static byte defaultVolume;
    public static boolean loadingNoticePending;
    public static int loadingDots;
    public static DataInputStream resourceStream;
    /**
     * Text by index, filled a group at a time by loadStringGroup; a null entry means its group is
     * not loaded yet.
     */
    public static String[] messages = new String[66];
    /**
     * Pending key events, filled by keyPressed and keyReleased on the event thread and drained by
     * processKeys on the game thread; codes are stored plus 50.
     */
    public static int[] queuedKeyCodes = new int[20];
    /**
     * Held state per key code plus 50, covering raw codes -50 to 59.
     */
    public static boolean[] keysDown = new boolean[110];
    public static boolean[] queuedPresses = new boolean[20];
    public static int keyQueueCount = 0;
    /**
     * Set by key events so the repaint wait loops in run and readText go round again and pick up
     * input that arrived during a paint.
     */
    public static boolean repaintRequested;
    /**
     * Off-screen image that all drawing goes to; paint copies it to the screen.
     */
    public static Image backBufferImage;
    public static Graphics backBufferGraphics;
    /**
     * Target of every draw helper; paint points it at the back buffer before rendering.
     */
    public static Graphics graphics;
    /**
     * Set only by prepareBackBuffer, so paint renders only the frames the game thread asks for.
     */
    public static boolean paintPending = false;
    /**
     * False from a repaint request until paint has copied the frame; the wait loops spin on it.
     */
    public static boolean canvasReady;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    /**
     * A game session exists, whether in play or paused in the menu.
     */
    public static boolean gameRunning;
    /**
     * True while the game screen rather than the menu is active; it gates the game clock and key
     * routing.
     */
    public static boolean inGame;
    /**
     * True while waitForFrame is waiting, which makes renderCurrentScreen draw the loading screen.
     */
    public static boolean waitingForFrame;
    public static boolean paused;
    public static boolean repaintNeeded;
    /**
     * Requests a full redraw of the game screen instead of updating only the parts that change.
     */
    public static boolean needsRedraw;
    public static GameController controller;
    /**
     * Cleared by stopGame; every loop checks it and returns once it is null.
     */
    public static Thread gameThread;
    public static GameScreen instance;
    /**
     * Time of the last key press, used to let the menu loop sleep after ten idle seconds.
     */
    public static int lastKeyTime;
    /**
     * keyPressed notifies on it to wake the idle wait in run.
     */
    public static Object keyLock = new Object();
    public static boolean menuShown;
    public static boolean resumeRequested;
    public static boolean introActive;
    public static boolean confirmVisible;
    public static boolean introStarted;
    public static boolean menuLoaded;
    /**
     * Menu entry whose action waits on the open confirmation.
     */
    public static int confirmIndex;
    public static String messageText;
    /**
     * Menu ids by depth and the cursor saved at each depth; pushMenu and popMenu keep them in
     * step, five levels deep.
     */
    public static int[] menuStack = new int[5];
    public static int[] cursorStack = new int[5];
    /**
     * Entry indices of the current list menu, with hidden and -1 entries left out.
     */
    public static int[] visibleItems = new int[6];
    public static int menuDepth;
    public static int cursor;
    public static int itemCount;
    /**
     * 0 list, 1 text page, 2 level spinner, read from the menu record.
     */
    public static int menuType;
    public static int titleIndex;
    public static int scrollTop;
    public static int pendingMenu;
    public static int resumeMenu;
    public static int textScroll;
    public static int visibleRows;
    public static int confirmScroll;
    public static int scoreTable;
    public static int[] scoreData;
    public static String[] scoreNames;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int lastPageStart;
    /**
     * Laid-out text lines with their alignment style, or -65535 for a label/value line whose value
     * sits in lineValues.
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
    public static int pendingTextFont;
    public static int pendingTextWidth;
    public static int pendingTextHeight;
    public static String pendingText;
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
     * 66 cells, 6 columns by 11 rows, index row * 6 + column with row 0 at the top; 0 is empty and
     * 29 marks a cell waiting to be removed.
     */
    public static int[] boardCells;
    /**
     * Stack of cells collected by the flood fill, topped at activeSlot (-1 when empty); it doubles
     * as the visited set.
     */
    public static Slot[] slots;
    public static boolean[] matched;
    public static int activeSlot;
    /**
     * Kinds the flood fill never groups; besides this, a fillable kind must lie in
     * minGemKind..maxGemKind.
     */
    public static int[] excludedKinds;
    public static int minGemKind;
    public static int maxGemKind;
    public static int scoreTableIndex;
    public static int barStartTime;
    public static int lastRefreshTime;
    public static int barWidth;
    public static boolean refreshDue;
    public static boolean drawingLoadingBar;
    /**
     * Ring of 10 on-board texts, starting at msgHead with msgCount live entries.
     */
    public static Message[] floatingMessages;
    public static int msgHead;
    public static int msgCount;
    public static boolean staticMessages;
    public static int spinnerHeight;
    public static int spinnerTopY;
    public static int spinnerWidth;
    public static int spinnerLeftX;
    public static int spinnerRightX;
    public static int introStartTime;
    public static int introFrame;
    public static int clearC;
    public static int bossMaxHp;
    public static boolean introDone;
    public static boolean introPlaying;
    public static boolean gameOver;
    public static int hintTimer;
    public static boolean hintShown;
    public static boolean autoMove;
    /**
     * 1 play, 2 level complete, 3 a column overflowed, 4 level intro, 5 last drops still falling;
     * setMode changes it.
     */
    public static int gameState;
    public static int modeStartTime;
    /**
     * Gems in flight, in queue order; fallingGemCount of the 66 pooled Gem objects are live.
     */
    public static Gem[] fallingGems;
    public static short fallingGemCount;
    /**
     * Indices into fallingGems that settleGems has pushed onto the board but resolvePendingGems
     * has not resolved yet; -1 marks a resolved entry.
     */
    public static int[] pendingIndices;
    public static int activeCount;
    /**
     * Up to 5 waiting gems with the head at index 0; the head drops into lane handLane.
     */
    public static Gem[] handGems;
    public static short handGemCount;
    public static boolean countdownActive;
    public static int lastStepTime;
    public static int lastSwapTime;
    public static int lastCountdownTime;
    public static boolean dropsCounterVisible;
    public static int bossProjectileX;
    public static int bossProjectileY;
    public static int bossProjectileType;
    public static boolean boardChanged;
    /**
     * Per column, the row of its highest filled cell, 11 for an empty column, and -1 once a push
     * went past row 0.
     */
    public static int[] columnTops;
    /**
     * Ms between automatic drops; isIdle compares against it.
     */
    public static int stepInterval;
    public static byte shakeStep;
    public static int lastShakeTime;
    public static byte level;
    public static byte shownLevel;
    public static boolean levelStarted;
    public static int introStep;
    public static int lastIntroStepTime;
    /**
     * Lane 0 to 5 above the board where the head gem drops.
     */
    public static byte handLane;
    public static int score;
    public static int displayedScore;
    public static int displayedLevelScore;
    public static int bonusStreak;
    public static int chainLength;
    /**
     * Drops left in the level; dropsTotal keeps the starting value for the halfway and one-third
     * announcements.
     */
    public static short dropsLeft;
    public static short dropsTotal;
    public static short shownDropsLeft;
    public static int spawnRollCount;
    public static String currentName;
    public static boolean loadOk;
    public static boolean barReady;
    public static int nameEditPos;
    public static boolean shopOpen;
    public static String levelFrameTitle;
    public static Gem emptyGem;
    public static boolean bonusArmed;
    public static boolean fallPending;
    public static int scoreSoundTime;
    public static boolean bigScoreSoundPlaying;
    public static int bigScoreSoundTime;
    public static boolean dropSoundPlaying;
    public static int dropSoundTime;
    public static boolean bonusSeen;
    public static int effectTimer;
    public static boolean bonusFlag;
    public static boolean bonusPending;
    /**
     * Set after the first level setup, so later setups reuse the Slot, matched and excludedKinds
     * arrays instead of allocating again.
     */
    public static boolean arraysAllocated;
    /**
     * Start boards per level, read by resetLayout; a cell holding 1 is replaced by a random kind
     * when the level starts.
     */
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
    /**
     * Two ints per level: [0] drops and [1] step interval in ms.
     */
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
    public static int effectX;
    public static int effectY;
    /**
     * Ring of 10 sparkle effects with the newest at effectHead and effectSize live.
     */
    public static Effect[] effects;
    public static int effectSize;
    public static byte effectHead;
    public static int lastEffectSpawn;
    public static int lastEffectStep;
    /**
     * Upper bound in ms of the random wait between sparkle spawns.
     */
    public static int effectSpawnDelay;


    /**
     * Fills the 256-entry lookup table for the CRC-32 that PNG chunks carry, working out each
     * entry one bit at a time.
     */
    private static void buildCrcTable() {
        crcTable = new int[256];

        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                // When the dropped bit is 1 the register is shifted and xored with 0xedb88320, the
                // reflected CRC-32 polynomial PNG uses.
                if ((c & 0x00000001) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * Folds the first length bytes of buf into crcValue; callers seed crcValue with all ones and
     * invert the result afterwards, as writeChunk does.
     */
    private static void updateCrc(byte[] buf, int length) {
        if (crcTable == null)
            buildCrcTable();

        for (int n = 0; n < length; n++) {
            // Masking with 0xff drops the sign extension of negative bytes, so only the byte's low
            // 8 bits pick the table entry.
            crcValue = crcTable[(crcValue ^ buf[n]) & 0xff] ^ (crcValue >>> 8);
        }
    }

    /**
     * Stores value big-endian in pngData at position; used for the IHDR sizes and the Adler-32
     * trailer.
     */
    private static void writeIntAt(int position, int value) {
        pngData[position] = (byte) (value >>> 24);
        pngData[position + 1] = (byte) ((value >>> 16 & 0xff));
        pngData[position + 2] = (byte) ((value >>> 8 & 0xff));
        pngData[position + 3] = (byte) ((value & 0xff));
    }

    /**
     * Appends the first length bytes of bytes to pngBuffer at pngPos, advancing it.
     */
    private static void writeExact(byte[] bytes, int length) {
        for (int i = 0; i < length; i++) {
            pngBuffer[pngPos++] = bytes[i];
        }
    }

    /**
     * Appends value big-endian at pngPos, as PNG length and CRC fields require.
     */
    private static void writeInt(int value) {
        pngBuffer[pngPos++] = (byte) (value >>> 24);
        pngBuffer[pngPos++] = (byte) (value >>> 16);
        pngBuffer[pngPos++] = (byte) (value >>> 8);
        pngBuffer[pngPos++] = (byte) (value);
    }

    /**
     * Writes one PNG chunk: length, four tag bytes, the first length bytes of pngData, then the
     * CRC over tag and data. The payload must already be staged in pngData, so every caller fills
     * pngData just before calling.
     */
    private static void writeChunk(byte[] tag, int length) {
        crcValue = 0xffffffff;

        writeInt(length);

        writeExact(tag, 4);

        writeExact(pngData, length);

        updateCrc(tag, 4);
        updateCrc(pngData, length);

        // Inverting the register gives the final CRC.
        writeInt(crcValue ^ 0xffffffff);
    }

    // Builds a PNG file at the start of pngBuffer from the raw frame pixels found at the given offset,
    // using uncompressed deflate blocks. Returns the offset just past the consumed pixels.
    private static int encodePNG(int offset) throws Exception {
        pngPos = 0;
        // The standard 8-byte PNG signature.
        writeExact(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);

        // frameTransposed is set by blitRotated, so a transposed frame is encoded with width and
        // height swapped.
        int width = frameTransposed ? frameH : frameW;
        int height = frameTransposed ? frameW : frameH;
        int palette = framePalette;

        // IHDR payload: width, height, bit depth 8, colour type, then compression, filter and
        // interlace methods, all 0.
        writeIntAt(0, width);
        writeIntAt(4, height);
        pngData[8] = 8;

        rgbaFrame = palette == 255;

        // colour type: 6 = RGBA, 3 = indexed
        pngData[9] = (byte) (rgbaFrame ? 6 : 3);
        pngData[10] = 0;
        pngData[11] = 0;
        pngData[12] = 0;
        writeChunk(TAG_IHDR, 13);

        // Indexed frames get a PLTE built from the frame's RGB565 table and a one-byte tRNS; a
        // palette byte of 255 means the pixels carry their own RGBA.
        if (palette != 255) {
            // palette entries are stored as RGB565
            for (int n = 1; n < colorTables[palette].length; n++) {
                short rgb565 = colorTables[palette][n];
                int r = rgb565 >> 11 & 0x1f;
                // Each 5- or 6-bit field is widened to 8 bits by repeating its top bits, so full
                // scale stays full: red 31 gives (31 << 3) + (31 >> 2) = 255, and green 63 gives
                // 252 + 3 = 255.
                pngData[n * 3] = (byte) ((r << 3) + (r >> 2));
                int g = rgb565 >> 5 & 0x3f;
                pngData[n * 3 + 1] = (byte) ((g << 2) + (g >> 4));
                int b = rgb565 & 0x1f;
                pngData[n * 3 + 2] = (byte) ((b << 3) + (b >> 2));
            }
            // The PLTE length counts one RGB triple per table entry plus one more triple.
            writeChunk(TAG_PLTE, colorTables[palette].length * 3 + 3);
            // The single tRNS byte, pngData[0], sets the alpha of palette index 0 only.
            writeChunk(TAG_tRNS, 1);
        }

        // Start of the pixels relative to rawFrameOffset. The blit methods use it as their read index into
        // frameData, and encodeTransformed uses it as the prefix length it copies back.
        pixelOffset = offset - rawFrameOffset;

        // zlib header
        pngData[0] = 120;
        pngData[1] = -38;
        // The two zlib header bytes go out in their own IDAT chunk; a decoder joins all IDAT
        // payloads, so the stored blocks that follow continue the same stream.
        writeChunk(TAG_IDAT, 2);

        // Adler-32 state over the uncompressed bytes, filter bytes included, written after the
        // last block.
        int adlerA = 1;
        int adlerB = 0;
        // Units to emit: one filter byte per row plus one unit per pixel, so a 10 by 4 frame gives
        // (10 + 1) * 4 = 44.
        int remaining = (width + 1) * height;
        int pos = 0;

        do {
            // Caps a block so the 5 header bytes plus its payload fit pngData: an RGBA unit
            // becomes up to 4 bytes, so 1015 units give at most 4060 bytes, and an indexed block
            // of 4087 bytes totals 4092.
            int blockSize = remaining;
            if (palette == 255 && blockSize > 1015) {
                blockSize = 1015;
            } else if (blockSize > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;

            if (palette == 255) {
                int out = 0;
                for (int n = 0; n < blockSize; n++) {
                    // each row starts with a zero filter byte
                    int value = 0;
                    // pos counts units across blocks, so row starts are still found when a block
                    // ends in the middle of a row.
                    if (pos % (width + 1) != 0) {
                        // The source stores blue, green, red, alpha, and PNG wants red, green,
                        // blue, alpha, so the bytes are reordered below; each is made unsigned
                        // before it enters the checksum.
                        int blue = pngBuffer[offset++];
                        int green = pngBuffer[offset++];
                        int red = pngBuffer[offset++];
                        int alpha = pngBuffer[offset++];
                        if (alpha < 0) {
                            alpha += 256;
                        }
                        if (red < 0) {
                            red += 256;
                        }
                        if (green < 0) {
                            green += 256;
                        }
                        if (blue < 0) {
                            blue += 256;
                        }

                        // out + 5 leaves room for the stored-block header written after the loop.
                        pngData[out + 5] = (byte) red;
                        adlerA = (adlerA + red) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        out++;

                        pngData[out + 5] = (byte) green;
                        adlerA = (adlerA + green) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        out++;

                        pngData[out + 5] = (byte) blue;
                        adlerA = (adlerA + blue) % 65521;
                        adlerB = (adlerB + adlerA) % 65521;
                        out++;

                        value = alpha;
                    }
                    pos++;
                    pngData[out + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA = (adlerA + value) % 65521;
                    adlerB = (adlerB + adlerA) % 65521;
                    out++;
                }
                // The block length in the header counts bytes, not units.
                blockSize = out;
            } else {
                for (int n = 0; n < blockSize; n++) {
                    int value = 0;
                    if (pos % (width + 1) != 0) {
                        value = pngBuffer[offset++];
                    }
                    pos++;
                    // Indexed pixels are copied as they are, one byte each.
                    pngData[n + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA = (adlerA + value) % 65521;
                    adlerB = (adlerB + adlerA) % 65521;
                }
            }

            // stored block header: final flag, length and its complement
            pngData[0] = (byte) (remaining == 0 ? 1 : 0);
            pngData[1] = (byte) (blockSize & 0xff);
            pngData[2] = (byte) (blockSize >>> 8 & 0xff);
            pngData[3] = (byte) (0xffff - blockSize & 0xff);
            pngData[4] = (byte) (0xffff - blockSize >>> 8 & 0xff);
            // For a 44 byte block the header bytes are 1 or 0, then 44, 0, 211, 255, since 0xffff
            // - 44 is 0xffd3.
            writeChunk(TAG_IDAT, blockSize + 5);
        } while (remaining > 0);

        // zlib ends with the Adler-32 value B << 16 | A, big-endian, sent in its own IDAT chunk;
        // IEND then closes the file.
        writeIntAt(0, (adlerB << 16) + adlerA);
        writeChunk(TAG_IDAT, 4);
        writeChunk(TAG_IEND, 0);

        // pngLength is the byte count that readFrame passes to Image.createImage.
        pngLength = pngPos;
        return offset;
    }

    /**
     * Loads every palette once. A failure leaves palettesLoaded false, so the next page load tries
     * again.
     */
    private static void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            // Resource "p" holds a palette count, then for each palette its size and its colours.
            openResource("p", 0L);

            // The count and each table size are unsigned bytes, so a stored 200, read as -56,
            // becomes 200 again.
            int num = resourceStream.readByte();
            if (num < 0) {
                num += 256;
            }

            colorTables = new short[num][];

            for (int n = 0; n < num; n++) {
                int cnt = resourceStream.readByte();
                if (cnt < 0) {
                    cnt += 256;
                }

                colorTables[n] = new short[cnt];

                // Index 0 is skipped, so the resource holds cnt - 1 shorts per table and entry 0
                // stays 0.
                for (int i = 1; i < cnt; i++) {
                    colorTables[n][i] = resourceStream.readShort();
                }
            }

            palettesLoaded = true;
        } catch (Exception ex) {
        }
    }

    /**
     * Decodes a complete PNG held in a range of bytes.
     */
    private static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        return Image.createImage(imageData, imageOffset, imageLength);
    }

    /**
     * Copies the raw pixels into frameData from index 0 and remembers where they sat, so frameData
     * index i matches pngBuffer index rawStart + i.
     */
    private static void copyFrameData(int rawStart, int pixelBytes) {
        rawFrameOffset = rawStart;
        for (int i = 0; i < pixelBytes; i++) {
            frameData[i] = pngBuffer[(i + rawStart)];
        }
    }

    /**
     * Writes frameData's pixels back into pngBuffer mirrored. Pixels are read in order and written
     * at dataPos, which steps by pixelStep within a row and by rowStep after it. With hflip only,
     * writing starts at the first row's last pixel, runs left to one before the row start, and 2 *
     * frameW lands on the next row's last pixel. With vflip only, it starts on the last row, and
     * -2 * frameW goes from just past that row to the start of the row above. With both, it starts
     * at the last pixel and runs backwards throughout.
     */
    private static void blitFlipped(boolean hflip, boolean vflip) {
        frameTransposed = false;
        int pixelStep = 1;
        int rowStep = 0;
        int dataPos = rawFrameOffset + pixelOffset;
        int index = pixelOffset;

        if (hflip) {

            pixelStep = -1;
            dataPos += rgbaFrame ? (frameW - 1) * 4 : frameW - 1;

            if (!vflip) {
                rowStep = frameW * 2;
            }
        }

        if (vflip) {

            dataPos += rgbaFrame ? frameW * (frameH - 1) * 4 : frameW * (frameH - 1);

            if (!hflip) {
                rowStep = -frameW * 2;
            }
        }

        for (int y = 0; y < frameH; y++) {

            for (int x = 0; x < frameW; x++) {

                pngBuffer[dataPos] = frameData[index];

                if (rgbaFrame) {
                    pngBuffer[(dataPos + 1)] = frameData[(index + 1)];

                    pngBuffer[(dataPos + 2)] = frameData[(index + 2)];

                    pngBuffer[(dataPos + 3)] = frameData[(index + 3)];
                    dataPos += 4 * pixelStep;
                    index += 4;
                } else {
                    dataPos += pixelStep;
                    index++;
                }
            }

            // Row steps count pixels, so they are scaled by 4 for RGBA, like the start offsets
            // above.
            dataPos += (rgbaFrame ? 4 * rowStep : rowStep);
        }
    }

    /**
     * Transposes the frame into pngBuffer: source (x, y) lands at x * frameH + y, mirrored per
     * flag. stepPerPixel is the step per source pixel, one output row of frameH, and stepPerRow
     * returns to the next column after a source row. Steps and start are scaled by 4 for RGBA.
     */
    private static void blitRotated(boolean hflip, boolean vflip) {
        frameTransposed = true;

        // swap the stored width and height
        pngBuffer[rawFrameOffset] = frameData[2];

        pngBuffer[(rawFrameOffset + 1)] = frameData[3];

        pngBuffer[(rawFrameOffset + 2)] = frameData[0];

        pngBuffer[(rawFrameOffset + 3)] = frameData[1];

        // With no flip, a 3 by 2 frame writes source row 0 to 0, 2 and 4; j is then 6, and
        // stepPerRow -6 + 1 brings it to 1, so row 1 goes to 1, 3 and 5.
        int stepPerPixel = frameH;
        int stepPerRow = -frameW * frameH + 1;

        int j = rawFrameOffset + pixelOffset;
        int i = pixelOffset;

        if ((hflip) && (vflip)) {

            stepPerPixel = -frameH;
            stepPerRow = frameH * frameW - 1;

            j += (rgbaFrame ? (frameW * frameH - 1) * 4 : frameW * frameH - 1);
        } else if (hflip) {

            stepPerRow = -frameH * frameW - 1;

            j += (rgbaFrame ? (frameH - 1) * 4 : frameH - 1);
        } else if (vflip) {

            stepPerRow = frameH * frameW + 1;

            stepPerPixel = -frameH;

            j += (rgbaFrame ? frameH * (frameW - 1) * 4 : frameH * (frameW - 1));
        }
        for (int y = 0; y < frameH; y++) {
            for (int x = 0; x < frameW; x++) {

                pngBuffer[j] = frameData[i];

                if (rgbaFrame) {
                    pngBuffer[(j + 1)] = frameData[(i + 1)];

                    pngBuffer[(j + 2)] = frameData[(i + 2)];

                    pngBuffer[(j + 3)] = frameData[(i + 3)];
                    j += 4 * stepPerPixel;
                    i += 4;
                } else {
                    j += stepPerPixel;
                    i += 1;
                }
            }
            j += (rgbaFrame ? 4 * stepPerRow : stepPerRow);
        }
    }

    /**
     * Rebuilds a transformed copy from frameData, which still holds the untransformed pixels from
     * readFrame, and then re-encodes it from rawFrameOffset.
     */
    private static void encodeTransformed(int transform) throws Exception {
        // Restores the bytes before the pixels; the blit below then writes the transformed pixels
        // after them.
        for (int n = 0; n < pixelOffset; n++) {
            pngBuffer[(n + rawFrameOffset)] = frameData[n];
        }

        // Codes 1, 3, 6 and 7 transpose the frame through blitRotated, and drawSprite swaps their
        // drawn size to match; 2, 4 and 5 only mirror. Other codes write no pixels, so the raw
        // region keeps whatever was last written there.
        switch (transform) {
            case 1:
                blitRotated(true, false);
                break;
            case 2:
                blitFlipped(true, true);
                break;
            case 3:
                blitRotated(false, true);
                break;
            case 4:
                blitFlipped(true, false);
                break;
            case 5:
                blitFlipped(false, true);
                break;
            case 6:
                blitRotated(false, false);
                break;
            case 7:
                blitRotated(true, true);
                break;
            default:
                break;
        }

        // Re-encodes from rawFrameOffset, so the new PNG again starts at pngBuffer index 0.
        encodePNG(rawFrameOffset);
    }

    /**
     * readFrame tags frameTransforms[i] and stores that variant's image at i + 1, so a match returns
     * the slot just before the transformed image. Transform 0 returns the base slot.
     */
    private static int findSpriteSlot(int texIndex, int transform) {
        // Base slot of the texture, which holds its untransformed image.
        int i = flags[(42 + texIndex)];

        if (transform != 0) {
            int t;
            do {
                t = frameTransforms[i];
                if (t == 15)
                    break;
                // The increment happens before the match test, so on a match the result is the
                // slot after the tagged one, which readFrame filled with that variant's image.
                // When no tag matches, the scan stops on the slot tagged 15.
                i++;
            }
            while (t != transform);
        }

        return i;
    }

    /**
     * Height of the untransformed image; drawSprite swaps width and height itself for transposing
     * transforms.
     */
    private static int getSpriteHeight(int texIndex) {
        return frameSprites[findSpriteSlot(texIndex, 0)].getHeight();
    }

    /**
     * Width of the untransformed image, read from the texture's base slot.
     */
    private static int getSpriteWidth(int texIndex) {
        return frameSprites[findSpriteSlot(texIndex, 0)].getWidth();
    }

    /**
     * flags[38 + index] and flags[38 + index + 1] bound the sprite slots of a page. Frames are
     * read until the next page's first slot.
     */
    private static void loadPage(int index) {
        // flags[38 + index] is the page's first slot.
        int texStart = flags[38 + index];

        loadPalettes();

        // A filled first slot means this page was decoded before, so nothing is read again.
        if (frameSprites[texStart] != null) {
            return;
        }

        try {
            openResource("g" + index, 0L);

            // readFrame returns the slot after the frame and its variants, so slots run on without
            // gaps. tickGame between frames advances the timer and lets checkRefresh repaint the
            // loading screen during long decodes. A failure stops the page part way, keeping the
            // slots already filled.
            for (; texStart < flags[(38 + (index + 1))]; texStart = readFrame(texStart)) {
                tickGame(2, texStart);
            }

            closeResourceStream();
        } catch (Exception ex) {
        }
    }

    /**
     * Decodes one frame record from resourceStream into frameSprites[i], plus one more slot per
     * transformed variant, and returns the next free slot.
     */
    private static int readFrame(int i) {
        try {
            frameW = resourceStream.readUnsignedShort();
            frameH = resourceStream.readUnsignedShort();
            framePalette = resourceStream.readUnsignedByte();
            // Bytes of pixel data: 4 per pixel when the palette byte is 255, otherwise one palette
            // index per pixel.
            int pixelBytes = (framePalette == 255 ? frameW * 4 : frameW) * frameH;

            // raw pixels go to the end of the buffer, the PNG is built at its start
            int limit = 8996 - pixelBytes - 1;

            // For a 16 by 16 RGBA frame, pixelBytes is 1024 and limit 7971, so the raw data
            // occupies 7971 to 8994 while the PNG grows from 0.
            readFully(limit, pixelBytes, pngBuffer);

            frameTransposed = false;
            // The untransformed pixels are saved before encoding, since the variant blits
            // overwrite the raw region in pngBuffer.
            copyFrameData(limit, pixelBytes);

            encodePNG(limit);

            frameSprites[i] = createImage(pngBuffer, 0, pngLength);

            // The low four bits give how many transformed variants follow, each named by one
            // transform byte.
            int flips = resourceStream.readByte();

            flips &= 0xF;
            if (flips > 0) {
                int[] trans = new int[flips];

                for (int k = 0; k < flips; k++) {
                    trans[k] = resourceStream.readByte();
                }

                // Each variant goes into the slot after the current one and its code is tagged on
                // the current one, which is how findSpriteSlot finds it.
                for (int k = 0; k < flips; k++) {
                    encodeTransformed(trans[k]);

                    frameSprites[(i + 1)] = createImage(pngBuffer, 0, pngLength);

                    frameTransforms[i] = trans[k];
                    i++;
                }
                // Terminates the variant list scanned by findSpriteSlot.
                frameTransforms[i] = 15;
            }
        } catch (Exception ex) {
        }
        // On success i points at the last image written, so ++i is the next free slot; after a
        // failure it is one past wherever i had reached.
        return ++i;
    }


    /**
     * Draws a sprite or one of its transformed variants with a Graphics-style anchor. Sizes come
     * from the base image, swapped for the transposing codes 1, 3, 6 and 7, and the anchor is
     * converted to a top-left position here, since drawImage gets anchor 0. A 10 by 20 sprite
     * drawn with code 1 at (50, 50) and HCENTER | VCENTER is 20 by 10, so it lands at (40, 45).
     */
    private static void drawSprite(int spriteId, int x, int y, int anchor, int transform) {
        int drawnWidth  = getSpriteWidth(spriteId);
        int drawnHeight = getSpriteHeight(spriteId);
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap   = drawnWidth;
            drawnWidth  = drawnHeight;
            drawnHeight = swap;
        }
        x -= anchorOffsetX(anchor, drawnWidth);
        y -= anchorOffsetY(anchor, drawnHeight);
        graphics.drawImage(frameSprites[findSpriteSlot(spriteId, transform)], x, y, 0);
    }

    private static void setVolume(int level) {
        if (players != null) {
            // Maps level 0..64 to 0..99: 32 gives 32 * 100 >> 6 = 50, kept at 50 by the * 256 >>
            // 8, and 64 gives 100, which is clamped to 99.
            int volume = (level * 100 >> 6) * 256 >> 8;
            if (volume > 99) {
                volume = 99;
            } else if (volume < 0) {
                volume = 0;
            }
            // Only slots that hold a player are set.
            for (int i = 0; i < 8; i++) {
                if (players[i] != null) {
                    volumeControl = (VolumeControl) players[i].getControl("VolumeControl");
                    volumeControl.setLevel(volume);
                }
            }
        }
    }

    /**
     * Sets up empty player and tone-control arrays for the two banks; the listener ignores every
     * event.
     */
    private static void initSound() {
        soundBankLoaded = new boolean[2];
        playerListener = new PlayerListener() {
            public final void playerUpdate(Player player, String event, Object eventData) {}
        };
        players = new Player[8];
        toneControls = new ToneControl[8];
        for (int i = 0; i < 2; i++) {
            soundBankLoaded[i] = false;
        }
        // `soundInitialized` marks that sound has been initialised. stopAllSounds and loadSoundBank
        // depend on it.
        soundInitialized = true;
    }

    private static void loadSoundBank(int bank) {
        if (!soundInitialized) {
            initSound();
        }
        // `soundBankLoaded` holds one loaded flag per sound bank; there are two banks.
        if (soundBankLoaded[bank]) {
            return;
        }
        // `flags[90 + bank]` is the first sound index of the bank and `flags[88 + bank]` its
        // count. Sound data starts at `resourceOffsets[4 + first]` in resource "s".
        short first = flags[90 + bank];
        // Per bank, the number of sounds it holds; sound data lies consecutively in resource "s".
        short count = flags[88 + bank];
        int offset  = resourceOffsets[4 + first];
        try {
            openResource("s", offset);
            for (int i = first; i < first + count; i++) {
                byte type = soundTypes[i];
                int size  = resourceOffsets[12 + i];
                // Type 1 data is MIDI, prefetched so playback starts without delay; type 11 data
                // is a tone sequence loaded into the device tone player. Other types are skipped
                // so the stream stays on the next sound's data.
                if (type == 1) {
                    short slot  = flags[92 + i];
                    byte[] data = new byte[size];
                    readFully(0, size, data);
                    players[slot] = Manager.createPlayer(new ByteArrayInputStream(data, 0, size), "audio/midi");
                    players[slot].prefetch();
                    players[slot].addPlayerListener(playerListener);
                } else if (type == 11) {
                    short slot  = flags[92 + i];
                    byte[] data = new byte[size];
                    readFully(0, size, data);
                    players[slot] = Manager.createPlayer("device://tone");
                    players[slot].realize();
                    toneControls[slot] = (ToneControl) players[slot].getControl("ToneControl");
                    toneControls[slot].setSequence(data);
                } else {
                    skipBytes(size);
                }
            }
            // Set only after every sound is read; any failure leaves it unset, so the next call
            // reads the bank again from the start.
            soundBankLoaded[bank] = true;
            // Newly created players take the current volume.
            setVolume(settings[1]);
        } catch (Exception e) {
            // ignore
        }
    }

    private static void startPlayer(int slot, int loopCount) {
        try {
            // A loop count of 1 is the player's default, so it is not set.
            if (loopCount != 1) {
                // 0 means loop forever
                if (loopCount == 0) {
                    // -1 is the MMAPI loop count for playing without end.
                    loopCount = -1;
                }
                players[slot].setLoopCount(loopCount);
            }
            players[slot].start();
        } catch (Exception e) {
            // ignore
        }
    }

    private static void startTone(int slot) {
        try {
            players[slot].start();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Plays a sound by index; MIDI and type 13 sounds go through startPlayer with loopCount, tone
     * sounds through startTone.
     */
    private static void playSound(int sound, int loopCount) {
        byte type = soundTypes[sound];
        // `settings[0]` non-zero means sound is on, and type 0 entries are silent. Stopping
        // everything first leaves at most one sound playing.
        if (settings[0] != 0 && type != 0) {
            stopAllSounds();
            if (type == 1 || type == 13) {
                startPlayer(flags[92 + sound], loopCount);
            }
            if (type == 11) {
                startTone(flags[92 + sound]);
            }
        }
    }

    /**
     * Stops the player of a MIDI or tone sound; failures, including a slot with no player, are
     * caught and ignored.
     */
    private static void stopSound(int sound) {
        short slot = flags[92 + sound];
        byte type  = soundTypes[sound];
        if (type == 1) {
            try {
                players[slot].stop();
            } catch (Exception e) {
                // ignore
            }
        }
        if (type == 11) {
            try {
                players[slot].stop();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Only loaded banks are touched, whose player slots were filled by loadSoundBank.
     */
    private static void stopSoundBank(int bank) {
        if (soundBankLoaded[bank]) {
            short first = flags[90 + bank];
            short count = flags[88 + bank];
            for (int i = first; i < first + count; i++) {
                stopSound(i);
            }
        }
    }

    /**
     * soundBankLoaded is null before initSound, hence the guard.
     */
    private static void stopAllSounds() {
        if (soundInitialized) {
            for (int i = 0; i < 2; i++) {
                stopSoundBank(i);
            }
        }
    }

    /**
     * Pixels to subtract from x for an anchor: half the width for HCENTER, which takes precedence
     * over RIGHT, all of it for RIGHT, else 0. A 30 wide sprite anchored HCENTER moves left 15.
     */
    private static int anchorOffsetX(int anchor, int width) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        } else {
            return ((anchor & Graphics.RIGHT) != 0) ? width : 0;
        }
    }

    /**
     * Pixels to subtract from y: half the height for VCENTER, which takes precedence over BOTTOM,
     * the full height for BOTTOM, else 0.
     */
    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        } else {
            return ((anchor & Graphics.BOTTOM) != 0) ? height : 0;
        }
    }

    // Low 7 bits select the font; 0x200 adds a drop shadow, 0x400 an outline.
    private static void drawText(int style, String text, int x, int y, int anchor) {
        // The shadow and outline bits are masked off, so only the font code reaches the font
        // cache.
        setFontStyle(graphics, style & 0x7f);
        int color = graphics.getColor();
        graphics.setColor(shadowColor);

        // The shadow and outline use `shadowColor` as their colour and must be drawn before the main
        // text, which then goes on top in the caller's colour.
        if ((style & 0x200) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }

        if ((style & 0x400) != 0) {
            graphics.drawString(text, x - 1, y,     anchor);
            graphics.drawString(text, x,     y - 1, anchor);
            graphics.drawString(text, x + 1, y,     anchor);
            graphics.drawString(text, x,     y + 1, anchor);
        }

        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Width in the font chosen by the low 7 bits of style; the shadow and outline bits do not
     * change it.
     */
    private static int textWidth(int style, String text) {
        return getFont(style).stringWidth(text);
    }

    /**
     * Only the low 7 bits select a font, so 512 and 1024 both give plainFont and 513 gives
     * boldFont. Unlisted codes give null.
     */
    private static Font getFont(int style) {
        switch (style & 0x7f) {
        case 0:
            return plainFont;
        case 1:
            return boldFont;
        case 2:
            return boldLargeFont;
        case 16:
            return smallFont;
        default:
            return null;
        }
    }

    /**
     * Skips setFont when the same Graphics, frame and font were set last; the frame counter makes
     * it set the font at least once per frame.
     */
    private static void setFontStyle(Graphics target, int style) {
        style &= 0x7f;
        if (lastFontGraphics != target || lastFontFrame != frameCount || lastFontIndex != style) {
            lastFontGraphics  = target;
            lastFontFrame  = frameCount;
            lastFontIndex = style;
            target.setFont(getFont(style));
        }
    }

    /**
     * Height of the font code's font, or -1 for codes getFont does not know.
     */
    private static int getFontHeight(int style) {
        switch (style & 0x7f) {
        case 0:
            return plainFont.getHeight();
        case 1:
            return boldFont.getHeight();
        case 2:
            return boldLargeFont.getHeight();
        case 16:
            return smallFont.getHeight();
        default:
            return -1;
        }
    }

    /**
     * Stores the rectangle before applying it, so applyClip can restore it later.
     */
    private static void setClipRect(int x, int y, int w, int h) {
        clipX        = x;
        clipY        = y;
        clipWidth  = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Fills from the smaller x up to, but not including, the larger: drawHLine(0, 0, 3) fills x 0
     * to 2.
     */
    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int swap = x1;
            x1       = x2;
            x2       = swap;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * Same as drawHLine for a column; equal ends draw nothing.
     */
    private static void drawVLine(int x, int y1, int y2) {
        if (y2 < y1) {
            int swap = y1;
            y1       = y2;
            y2       = swap;
        }
        graphics.fillRect(x, y1, 1, y2 - y1);
    }

    /**
     * Measures time from baseTime, so the int values stay small instead of holding the full system
     * time.
     */
    private static void initTiming() {
        baseTime  = (int) System.currentTimeMillis();
        now     = 0;
        currentTimeMs   = 0;
        previousNow    = 0;
        resetTiming();
    }

    /**
     * Restarts the frame history and the game clock at 0 and zeroes the step, swap, countdown and
     * shake timers, which are compared against clock.
     */
    private static void resetTiming() {
        frameCount     = 0;
        historyCount     = 0;
        frameDelta     = 0;
        clock        = 0;
        lastStepTime = lastSwapTime = lastCountdownTime = lastShakeTime = 0;
        clockFrozen      = false;
        now     = (int) System.currentTimeMillis() - baseTime;
        for (int i = 0; i < 4; i++) {
            frameTimeHistory[i] = 0;
        }
        caretVisible  = true;
        blinkTimer = 0;
    }

    /**
     * Advances now by the average frame time plus a quarter of the remaining gap to real time, so
     * motion stays even while still following the real clock.
     */
    private static void updateTiming() {
        frameCount++;
        previousNow  = now;
        currentTimeMs = (int) System.currentTimeMillis() - baseTime;
        int delta  = currentTimeMs - previousNow;
        for (int i = 0; i < 3; i++) {
            frameTimeHistory[i] = frameTimeHistory[i + 1];
        }
        frameTimeHistory[3] = currentTimeMs;
        if (historyCount < 4) {
            historyCount++;
        }
        // Averages over the last `historyCount` timestamps, with up to 4 kept. With history 0, 40, 80,
        // 120 and historyCount 4, this gives (120 - 0) / 4 = 30.
        averageFrameTime = (currentTimeMs - frameTimeHistory[4 - historyCount]) / historyCount;
        // Example: now 100, average 30 and real time 140 give 130, then 130 + ((140 - 130) >> 2) =
        // 132, so frameDelta is 32.
        frameDelta     = now;
        now   += averageFrameTime;
        now   += (currentTimeMs - now) >> 2;
        frameDelta      = now - frameDelta;
        // delta is real time against the previous smoothed time; a gap of more than a second, such
        // as after a pause, counts as a 10 ms step.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        // The game clock advances only in play while not `clockFrozen`.
        if (inGame && !clockFrozen) {
            clock += frameDelta;
        }
        // Toggles `caretVisible` roughly every 300 ms of smoothed time, driving blinking.
        if (now - blinkTimer > 300) {
            caretVisible  = !caretVisible;
            blinkTimer = now;
        }
    }

    private static void loadOptions() {
        settings = readRecord("ropt");
        // A missing record or one of the wrong size gives defaults: sound on, volume 0 and no
        // levels reached.
        if (settings == null || settings.length != 4) {
            settings = new byte[4];
            for (int i = 0; i < 4; i++) {
                settings[i] = 0;
            }
            settings[0] = 1;
            settings[1] = 0;
        }
        // Byte 1 of the stored options moves into `defaultVolume` and is cleared in memory, so
        // saveOptions writes 0 there unless it is set again first.
        defaultVolume = settings[1];
        settings[1] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", settings);
    }

    /**
     * Reads resource "i": 8 sound type bytes, then 230 shorts into flags and 86 ints into
     * resourceOffsets. run calls it before initGame, since nearly every loader indexes these
     * tables.
     */
    private static void loadResourceTable() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[8];
            readFully(0, 8, soundTypes);
            flags = new short[230];
            for (int i = 0; i < 230; i++) {
                flags[i] = resourceStream.readShort();
            }
            resourceOffsets = new int[86];
            for (int i = 0; i < 86; i++) {
                resourceOffsets[i] = resourceStream.readInt();
            }
            closeResourceStream();
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Chooses what paint draws: the loading screen while waitForFrame waits, else name entry, else
     * the menu, otherwise the game.
     */
    private static void renderCurrentScreen() {
        if (waitingForFrame) {
            if (loadingNoticePending) {
                String text = messages[29];
                // Appends 1 to 3 dots, one more on each call, wrapping back to 1.
                for (int i = 0; i < 1 + loadingDots % 3; i++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                loadingDots++;
                // The box width comes from the text with all three dots plus a quarter, so it
                // stays put as the dots cycle: text 80 wide gives a box 100 wide starting at x 38.
                int w = textWidth(0x200,
                        new StringBuffer().append(messages[29]).append("...").toString());
                int w2 = w + (w >> 2);
                int h = plainFont.getHeight();
                int y = 110 - (h >> 1) - h;
                graphics.setColor(0);
                // A black copy one pixel left and two down serves as a drop shadow for the box.
                graphics.fillRect(88 - (w2 >> 1) - 1, y + 2, w2, h << 1);
                graphics.setColor(0x770000);
                graphics.fillRect(88 - (w2 >> 1), y, w2, h << 1);
                graphics.setColor(0xFFEE22);
                graphics.drawRect(88 - (w2 >> 1), y, w2, h << 1);
                graphics.setColor(0xFFEE22);
                drawText(0x200, text,
                        88 - (textWidth(0x200,
                                new StringBuffer().append(messages[29]).append("...").toString()) >> 1),
                        110, Graphics.BOTTOM | Graphics.LEFT);
                // The notice is drawn for one request; later loading frames draw the progress bar
                // instead.
                loadingNoticePending = false;
                return;
            }
            drawProgressBar();
            return;
        }

        if (textInputActive) {
            drawNameEntry();
            return;
        }

        if (!inGame) {
            paintScreen();
            return;
        }

        drawScreen();
    }

    /**
     * Keeps the clock and the loading screen moving during long loads; openResource and loadPage
     * call it. It does nothing until initGame has set initialized.
     */
    private static void tickGame(int keyCode, int unused) {
        if (!initialized) {
            return;
        }
        updateTiming();
        checkRefresh();
        needsRedraw = true;
    }

    /**
     * Asks for one frame that shows the loading notice and waits until it is drawn.
     */
    private static void startLoading() {
        loadingNoticePending = true;
        waitForFrame();
    }

    /**
     * Called when the canvas is hidden. During the intro it feeds keyPressed the first code of the
     * list at flags[4]; flags hold codes plus 50, so subtracting 50 hands keyPressed a raw code
     * that it shifts back. Play is left for the menu and sounds stop.
     */
    public final void hideNotify() {
        if (introActive && !confirmVisible) {
            GameScreen.instance.keyPressed(flags[4] - 50);
        }
        needsRedraw = true;
        stopAllSounds();
        if (inGame) {
            resetState();
        }
        paused = true;
    }

    public final void showNotify() {
        // Drops presses and held states left over from before the canvas was hidden.
        resetKeys();
        needsRedraw = true;
        repaintNeeded = true;
        if (introActive && !confirmVisible) {
            GameScreen.instance.keyPressed(flags[4] - 50);
        }
        paused = false;
    }

    /**
     * Returns record 1 of the named store, or null when it is missing or unreadable; the store is
     * closed in its own try, so a failed read still closes it.
     */
    private static byte[] readRecord(String name) {
        RecordStore store  = null;
        byte[]      result = null;
        try {
            store  = RecordStore.openRecordStore(name, false);
            result = store.getRecord(1);
        } catch (Exception e) {
            // ignore
        }
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    /**
     * Keeps one record per store: the first write adds it, later writes overwrite record 1.
     * Returns false when anything before closing fails.
     */
    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store   = null;
        boolean     success = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(data, 0, data.length);
            byte[] bytes = baos.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            success = false;
        }
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }
        return success;
    }

    /**
     * Removes the whole store; a missing store is ignored.
     */
    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Clearing the field leaves null as the mark of no open resource.
     */
    private static void closeResourceStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
                // ignore
            }
            resourceStream = null;
        }
    }

    /**
     * Opens the jar resource "/" + name and skips to offset, closing any stream already open. skip
     * may skip fewer bytes than asked, hence the loop. On failure the caller's later reads fail
     * and land in its own catch.
     */
    private static void openResource(String name, long offset) {
        try {
            tickGame(4, (int) offset);
            closeResourceStream();
            DataInputStream stream = new DataInputStream(
                instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
            long remaining = offset;
            while (remaining > 0L) {
                remaining -= stream.skip(remaining);
            }
            resourceStream = stream;
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Loops because a stream read may return fewer bytes than requested.
     */
    private static void readFully(int offset, int count, byte[] buffer) throws IOException {
        while (count > 0) {
            int read = resourceStream.read(buffer, offset, count);
            offset += read;
            count -= read;
        }
    }

    /**
     * Loops because skip may skip fewer bytes than requested.
     */
    private static void skipBytes(long count) throws IOException {
        while (count > 0L) {
            count -= resourceStream.skip(count);
        }
    }

    /**
     * Reads length bytes from resource "b" + id at offset into buffer, allocating a new array when
     * buffer is null or too short. On failure the returned array keeps whatever was read.
     */
    private static byte[] readCachedBytes(int id, int offset, int length, byte[] buffer) {
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }
        try {
            openResource(new StringBuffer("b").append(id).toString(), offset);
            readFully(0, length, buffer);
            closeResourceStream();
        } catch (IOException e) {
            // ignore
        }
        return buffer;
    }

    /**
     * length is in bytes and is read as length >> 2 big-endian ints: 264 bytes give 66 ints, one
     * board.
     */
    private static int[] readCachedInts(int id, int offset, int length, int[] buffer) {
        if (buffer == null || buffer.length < length >> 2) {
            buffer = new int[length >> 2];
        }
        try {
            openResource(new StringBuffer("b").append(id).toString(), offset);
            for (int i = 0; i < length >> 2; i++) {
                buffer[i] = resourceStream.readInt();
            }
            closeResourceStream();
        } catch (IOException e) {
            // ignore
        }
        return buffer;
    }

    /**
     * Group g covers messages flags[33 + g] up to flags[34 + g], stored as UTF strings from
     * resourceOffsets[g] in resource "l". A non-null first message marks the group as loaded.
     */
    private static void loadStringGroup(int group) {
        if (messages[flags[33 + group]] != null) {
            return;
        }
        try {
            openResource("l", resourceOffsets[group]);
            for (int i = flags[33 + group]; i < flags[33 + (group + 1)]; i++) {
                messages[i] = resourceStream.readUTF();
            }
            closeResourceStream();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Replaces the first "%" + index in text; two characters are removed, so only indices 1 to 9
     * work. "%1 pts" with "50" gives "50 pts"; without the marker the text comes back unchanged.
     */
    private static String replacePlaceholder(String text, String value, int index) {
        int pos = text.indexOf(new StringBuffer("%").append(index).toString());
        if (pos == -1) return text;
        return new StringBuffer()
            .append(text.substring(0, pos))
            .append(value)
            .append(text.substring(pos + 2, text.length()))
            .toString();
    }

    /**
     * args[0] fills %1, args[1] fills %2 and so on, each at its first occurrence.
     */
    private static String formatString(String template, String[] args) {
        for (int i = 0; i < args.length; i++) {
            template = replacePlaceholder(template, args[i], i + 1);
        }
        return template;
    }

    /**
     * Empties the queue and clears all held flags; the game-action slots are set again from
     * getKeyStates on the next processKeys.
     */
    private static void resetKeys() {
        keyQueueCount = 0;
        for (int i = 0; i < 110; i++) {
            keysDown[i] = false;
        }
    }

    /**
     * Runs on the event thread: records the press for the game thread and wakes the idle wait in
     * run.
     */
    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        int tooHigh = 0;
        // Codes outside -50..59 do not fit keysDown and are dropped.
        if (keyCode + 50 >= 110) tooHigh = 1;
        int tooLow = 0;
        if (keyCode < -50) tooLow = 1;
        if ((tooHigh | tooLow) != 0) return;

        repaintRequested = true;
        // A queue holding 19 events is emptied first, losing them, so the 20 entries are never
        // exceeded.
        if (keyQueueCount >= 19) resetKeys();
        // Accepted codes are -50..59; adding 50 maps them onto keysDown indices 0..109.
        keyCode += 50;
        queuedKeyCodes[keyQueueCount]   = keyCode;
        queuedPresses[keyQueueCount] = true;
        keyQueueCount++;
    }

    /**
     * Queues a release for processKeys with the same range check and overflow rule as keyPressed.
     */
    public final void keyReleased(int keyCode) {
        int tooHigh = 0;
        if (keyCode + 50 >= 110) tooHigh = 1;
        int tooLow = 0;
        if (keyCode < -50) tooLow = 1;
        if ((tooHigh | tooLow) != 0) return;

        repaintRequested = true;
        if (keyQueueCount >= 19) resetKeys();
        keyCode += 50;
        queuedKeyCodes[keyQueueCount]   = keyCode;
        queuedPresses[keyQueueCount] = false;
        keyQueueCount++;
    }

    /**
     * Runs on the game thread once per loop, handling queued events in arrival order.
     */
    private static void processKeys() {
        for (int i = 0; i < keyQueueCount; i++) {
            int keyCode = queuedKeyCodes[i];
            if (queuedPresses[i]) {
                // Presses set the held flag and are dispatched by mode: name entry, then menu when
                // `inGame` is false, otherwise play. Releases only clear the flag.
                keysDown[keyCode] = true;
                if (textInputActive) {
                    handleInputKey(keyCode);
                } else if (!inGame) {
                    handleKey(keyCode);
                } else {
                    handleKeyPress(keyCode);
                }
            } else if (keysDown[keyCode]) {
                keysDown[keyCode] = false;
            }
        }

        // Mirror the game-action key states into the slots of the matching key codes (offset by 50)
        int state = GameScreen.instance.getKeyStates();
        keysDown[46] = (state & GameCanvas.RIGHT_PRESSED) != 0;
        keysDown[47] = (state & GameCanvas.LEFT_PRESSED)  != 0;
        keysDown[49] = (state & GameCanvas.UP_PRESSED)    != 0;
        keysDown[48] = (state & GameCanvas.DOWN_PRESSED)  != 0;

        keyQueueCount = 0;
    }

    // Values of 65536 and above encode a key list: count in the high 16 bits, start index into flags in the low 16 bits.
    private static boolean isKeyDown(int encoded) {
        if (encoded < 65536) {
            return keysDown[encoded];
        }
        // For example 131074 is 2 << 16 | 2, the two codes flags[2] and flags[3], and 196612 is 3
        // << 16 | 4, the three codes from flags[4].
        int count = encoded >> 16;
        for (int i = 0; i < count; i++) {
            if (keysDown[flags[(encoded & 0xFFFF) + i]]) return true;
        }
        return false;
    }

    /**
     * Same encoding as isKeyDown, but tests one event's code against the list instead of the held
     * states.
     */
    private static boolean isKeyInSet(int keyCode, int encoded) {
        if (encoded < 65536) {
            return keyCode == encoded;
        }
        int count = encoded >> 16;
        for (int i = 0; i < count; i++) {
            if (flags[(encoded & 0xFFFF) + i] == keyCode) return true;
        }
        return false;
    }


    /**
     * Stored codes are raw + 50, so 98..107 are raw codes 48..57, the MIDP KEY_NUM0 to KEY_NUM9
     * ('0' to '9'), giving digits 0 to 9; anything else gives -1.
     */
    private static int keyToDigit(int key) {
		int digit = key - 98;

		return digit >= 0 && digit <= 9 ? digit : -1;
	}

    /**
     * Creates the back buffer on first use, marks a frame as requested and pending, and asks for a
     * repaint. serviceRepaints returns once paint has run, and canvasReady then signals completion
     * to the waiting loops.
     */
    private void prepareBackBuffer()
    {
        if(backBufferImage == null || backBufferGraphics == null)
        {
            backBufferImage = Image.createImage(SCREEN_WIDTH, 220);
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
        // System repaints without a pending request return here, leaving the screen as last drawn;
        // requested ones render into the back buffer and copy it to the screen at 0, 0.
        if(!paintPending)
            return;
        paintPending = false;
        DirectUtils.getDirectGraphics(backBufferGraphics);
        graphics = backBufferGraphics;
        renderCurrentScreen();
        g.drawImage(backBufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        canvasReady = true;
    }

    /**
     * Renders one frame in the loading mode and waits for it. It returns at once while a paint is
     * still outstanding, so nested loaders do not pile up requests.
     */
    private static void waitForFrame()
    {
        if(!canvasReady)
            return;
        repaintNeeded = false;
        waitingForFrame = true;
        instance.prepareBackBuffer();
        // Yields until paint sets canvasReady.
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

    /**
     * Runs once: timing and options first, then the first sound bank and string group 1.
     * initialized is set before loadPage(0) so tickGame updates the loading screen while sprites
     * decode; resetLayout then builds the pools and reads the level tables.
     */
    private static void initGame()
    {
        if(initialized)
            return;
        initTiming();
        loadOptions();
        loadSoundBank(0);
        loadStringGroup(1);
        initialized = true;
        loadPage(0);
        loaded = true;
        resetFlags();
        resetLayout();
    }

    /**
     * Game thread body. It loads the tables, initialises, shows the first menu, then loops until
     * gameThread is cleared: wait while paused, update timing and keys, advance the name entry,
     * the game or the menu, render a frame, and sleep when idle in the menu.
     */
    public final void run()
    {
        initialized = false;
        scoreTable = -1;
        // Marks the screen ready so the waitForFrame calls made during loading go ahead.
        canvasReady = true;
        loadResourceTable();
        initGame();
        gameRunning = false;
        inGame = false;
        waitingForFrame = false;
        repaintNeeded = false;
        needsRedraw = true;
        textInputActive = false;
        loadingNoticePending = false;
        paused = false;
        updateMenu();
        resetKeys();
        while(true)
        {
            if(gameThread == null)
                return;
            menuShown = false;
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
            if(textInputActive)
            {
                needsRedraw = false;
                repaintNeeded = true;
            }
            else
            if(inGame)
            {
                // updateFrame returns false when the session is over; it is then cleared and the
                // main menu shown.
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
                // Reached when advanceScroll returned false because resumeRequested was set: play
                // begins.
                inGame = true;
                // With no session a new game starts; returning to a running game lays out the
                // remembered level-frame text again, since menu text has since replaced the shared
                // line arrays.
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
                // Repeats while a key arrived during the paint, so the next frame shows its
                // effect.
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
            if(!inGame & menuShown & lastKeyTime + 10000 < (int)System.currentTimeMillis())
                synchronized(keyLock)
                {
                    try
                    {
                        // After ten seconds without a key in the menu, waits up to ten seconds;
                        // keyPressed's notifyAll ends it early, and an interruption resets
                        // lastKeyTime.
                        keyLock.wait(10000L);
                    }
                    catch(Exception ex)
                    {
                        lastKeyTime = (int)System.currentTimeMillis();
                    }
                }
        }
    }

    /**
     * Clearing gameThread makes run and readText return at their next check; options are saved on
     * the way out.
     */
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

    /**
     * Leaves play for the menu: inGame false stops the clock, and updateMenu, seeing gameRunning,
     * opens the pause menu.
     */
    private static void resetState()
    {
        stopAllSounds();
        inGame = false;
        needsRedraw = true;
        updateMenu();
    }

    /**
     * Sets fields 0 (type) and 1 (value, or the confirmation flag for commands) of menu entry
     * index; fields 2 and 3 stay as loaded.
     */
    private static void setTableEntry(int index, int type, int value)
    {
        flags[158 + index * 4] = (short) type;
        flags[158 + (index * 4 + 1)] = (short) value;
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
        // During the intro only: sprite page 1 and string group 2 are loaded, sound is switched
        // off, and entry 9's confirmation opens when that entry asks for one; accepting runs
        // command 9, which turns sound back on at the stored volume.
        if(introActive)
        {
            loadPage(1);
            loadStringGroup(2);
            settings[0] = 0;
            startMessage(9);
            return;
        }
        // This is how many rows fit between the list top at y 40 and the soft key line at 215 -
        // getFontHeight(0) - 2, less a 2 pixel gap. With both fonts 15 high: (215 - 15 - 4 - 40) / 15
        // = 10 rows.
        visibleRows = (215 - getFontHeight(0) - 2 - 2 - 40) / getFontHeight(512);
        resumeRequested = false;
        resetMenuDepth();
        // A running session goes to resumeMenu when one was set, else to menu 3, and sounds are
        // stopped.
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
        // resetGame runs once per start-up, the first time the main menu is built.
        if(!menuLoaded)
        {
            resetGame();
            menuLoaded = true;
        }
        // The main menu is 1; pendingMenu, such as the 7 set after a game over, is pushed on top
        // of it.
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

    /**
     * Called each menu loop. Returns false only when resumeRequested is set, which tells run to
     * enter play. Otherwise it starts the intro once, or keeps scrollTop so the cursor row is
     * visible: with 10 rows and cursor 12, scrollTop 0 moves to 3.
     */
    private static boolean advanceScroll()
    {
        if(introActive)
        {
            // The intro starts only after any open confirmation is answered, so sound 0 plays only
            // when sound was switched back on.
            if(!introStarted && !confirmVisible)
            {
                startIntro();
                introStarted = true;
            }
            repaintNeeded = true;
            return true;
        }
        if(resumeRequested)
            return false;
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
        // Field 1 of a command entry is 1 when it needs confirmation. While a confirmation is open
        // this returns true, which lets command 13 run the confirmed entry through applyAction.
        short needsConfirm = flags[158
             + (index * 4 + 1)];
        if(confirmVisible || needsConfirm != 1)
            return true;
        confirmVisible = true;
        confirmIndex = index;
        messageText = getConfirmQuestion(index);
        if(messageText == null)
        {
            // Without a specific question, the generic messages[14] gets the entry's own label
            // (field 3) as %1.
            messageText = replacePlaceholder(messages[14], messages[flags[158 + (index * 4 + 3)]], 1);
        }
        // Laid out in the same area as a text page, below the title and above the soft keys.
        layoutText(512, messageText, 166, 215 - getFontHeight(0) - 2 - 2 - 40, false);
        confirmScroll = 0;
        return false;
    }

    /**
     * Performs action 1 (select), 2 (the right key list) or 3 (the left key list) on menu entry
     * index. Type 1 opens menu value, 4 flips settings[value], 5 adjusts setting value with select
     * toggling it, and 2 and 3 run runCommand or applyMenuCommand once any confirmation is passed.
     * Options are saved after each change.
     */
    private static void applyAction(int index, int action)
    {
        short type = flags[158 + index * 4];
        short value = flags[158 + (index * 4 + 1)];
        if(type == 1 && action == 1)
            pushMenu(value);
        if(type == 4 && action == 1)
        {
            settings[value] = (byte)(1 - settings[value]);
            saveOptions();
            if(value == 0)
                stopAllSounds();
        }
        if(type == 5)
        {
            if(action == 1)
                adjustSetting(value, 100);
            if(action == 2)
                adjustSetting(value, 1);
            if(action == 3)
                adjustSetting(value, -1);
            // Turning the volume down to 0 stops any sound at once.
            if(value == 0 && settings[value] == 0)
                stopAllSounds();
            saveOptions();
        }
        if(type == 2 && action == 1 && startMessage(index))
            runCommand(index);
        if(type == 3 && action == 1 && startMessage(index))
            applyMenuCommand(index);
    }

    /**
     * Commands by entry index: 10 resume, 5 stop through the controller, 12 back, 13 confirm, 14
     * cancel, 7 reset scores, 9 sound on.
     */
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
            // confirmVisible is still true here, so startMessage lets the action straight through;
            // it is cleared only afterwards.
            applyAction(confirmIndex, 1);
            confirmVisible = false;
        }
        if(command == 14)
            confirmVisible = false;
        if(command == 7)
            resetAllScores();
        if(command == 9)
        {
            settings[1] = defaultVolume;
            // A stored volume of 0 would leave sound on but silent, so 32 is used instead.
            if(settings[1] == 0)
                settings[1] = 32;
            settings[0] = 1;
            setVolume(settings[1]);
        }
    }

    /**
     * Menu key handler, given a code plus 50. An open confirmation takes every key first, then the
     * intro, then the current menu type; the back key closes the menu at the end.
     */
    private static void handleKey(int key)
    {
        if(confirmVisible)
        {
            // The select list (196612) accepts through entry 13 and key 43 declines through entry
            // 14; 131072 pages the question back and 131074 forward.
            if(isKeyInSet(key, 196612))
                applyAction(13, 1);
            if(isKeyInSet(key, 43))
                applyAction(14, 1);
            if(isKeyInSet(key, 131072) && --confirmScroll < 0)
                confirmScroll = 0;
            // confirmScroll stays within 0 to pageCount - 1.
            if(isKeyInSet(key, 131074) && ++confirmScroll >= pageCount - 1)
                confirmScroll = pageCount - 1;
            return;
        }
        if(introActive)
        {
            // isIntroFinished returns true until now reaches 3332, so earlier keys are ignored;
            // after that any key leaves the intro for the main menu.
            if(introStarted && !isIntroFinished())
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
					caretVisible = true;
					blinkTimer = now;
					cursor += moveStep;

					if(cursor < 0) {
						cursor = itemCount - 1;
					}

					if(cursor >= itemCount) {
						cursor = 0;
					}

					// Field 2 of an entry means 0 selectable, 1 shown greyed and stepped over, 2
					// hidden by loadCurrentMenu. The loop keeps stepping, wrapping at both ends,
					// until it lands on a 0.
					if(flags[158 + (visibleItems[cursor] * 4 + 2)] == 0) {
						moveStep = 0;
					}
				}

				int index = visibleItems[cursor];
				// Select gives action 1, the right list 2 and the left list 3; applyAction uses
				// the last two for sliders.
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

			// Text pages scroll one line per key between 0 and lastPageStart.
			case 1: {
				if(isKeyInSet(key, 131074)) {
					textScroll++;
				}

				if(isKeyInSet(key, 131072)) {
					textScroll--;
				}

				if(textScroll > lastPageStart) {
					textScroll = lastPageStart;
				}

				// lastPageStart is negative for text shorter than a page, and this clamp then
				// holds textScroll at 0.
				if(textScroll < 0) {
					textScroll = 0;
				}
			}
			break;

			// The level spinner handles its own keys, including select and back, through
			// handleInput.
			case 2: {
				handleInput(key);

				if(isKeyInSet(key, 131072) || isKeyInSet(key, 131074)) {
					caretVisible = true;
					blinkTimer = now;
				}

				return;
			}

			default:
				break;
		}

		// At depth 0 back runs entry 10 while a game runs, else entry 5; in submenus it runs entry
		// 12.
		if(isKeyInSet(key, 43)) {
			if(menuDepth == 0) {
				applyAction(gameRunning ? 10 : 5, 1);
				return;
			}
			applyAction(12, 1);
		}
    }

    /**
     * -1 means empty, so the first pushMenu lands at depth 0 without saving a cursor.
     */
    private static void resetMenuDepth()
    {
        menuDepth = -1;
    }

    private static void loadCurrentMenu()
    {
        int menu = menuStack[menuDepth];
        // flags[148 + menu] gives the menu record's offset from 100. A record holds its type
        // and title message. Lists follow with a count and entry indices, where -1 is skipped.
        // Text screens follow with a kind and its argument.
        short offset = flags[148 + menu];

        // Type and title are the first two shorts of the record.
        menuType = flags[100 + offset];
        titleIndex = flags[100 + (offset + 1)];

        itemCount = 0;
        scrollTop = 0;

        if(menuType == 0) {
            for(int i = 3; i < flags[100 + (offset + 2)] + 3; i++) {
                short entry;
                // Entries hidden by field 2 = 2, such as continue without a saved game, are left
                // out of the list.
                if((entry = flags[100 + (offset + i)]) != -1
                    && flags[158 + (entry * 4 + 2)] != 2) {
                    visibleItems[itemCount] = entry;
                    itemCount++;
                }
            }
            return;
        }
        if(menuType == 1) {
            String text = "";
            short kind = flags[100 + (offset + 2)];
            short arg = flags[100 + (offset + 3)];

            switch(kind) {
                case 1:
                    text = messages[arg];
                    // Menu 4 adds messages[2] after a blank line.
                    if(menu == 4) {
                        text += "\n\n" + messages[2];
                    }
                    break;
                case 2:
                    if(arg < 256) {
                        text = formatScores(arg);
                    }
                    break;
                case 3:
                    if(arg < 256) {
                        text = buildScoreSummary();
                    }
                    break;
                default:
                    break;
            }
            layoutText(512, text, 166, 215 - getFontHeight(0) - 2 - 2 - 40, false);
            textScroll = 0;
            // The text page counts as one item.
            itemCount++;
            return;
        }
        if(menuType == 2) {
            // The spinner keeps no list entries, so itemCount stays 0.
            initLevelSpinner(menu);
        }
    }

    /**
     * Saves the cursor of the current depth, then opens menu at the next depth with the cursor on
     * its first row.
     */
    private static void pushMenu(int menu)
    {
        if(menuDepth >= 0)
        {
            cursorStack[menuDepth] = cursor;
        }
        menuDepth++;
        menuStack[menuDepth] = menu;
        cursor = 0;
        loadCurrentMenu();
    }

    /**
     * Restores the parent menu and its cursor; loadCurrentMenu resets scrollTop, and advanceScroll
     * brings the cursor back into view.
     */
    private static void popMenu()
    {
        menuDepth--;
        cursor = cursorStack[menuDepth];
        loadCurrentMenu();
    }

    /**
     * Draws up and down triangles centred on x 88 on the soft-key line: a black copy first, then a
     * yellow one a pixel right and up, which leaves the black as a shadow. Nothing is drawn while
     * the loading notice is pending.
     */
    private static void drawScrollArrows(boolean showUp, boolean showDown)
    {
        if(loadingNoticePending)
            return;
        int arrowY = 215 - getFontHeight(0) - 2 + (getFontHeight(512) >> 1);
        int arrowHeight;
        int arrowWidth = arrowHeight = getFontHeight(512) >> 1;

        graphics.setColor(0x000000);

        if(showUp) {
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

    private static void drawSideArrows(boolean showLeft, boolean showRight)
    {
        if(loadingNoticePending)
            return;
        int arrowY = 215 - getFontHeight(0) - 2 + (getFontHeight(512) >> 1);
        int arrowHeight;
        // The half height is bumped to an odd width: a 15 pixel font gives height 7 and width 7, a
        // 16 pixel font height 8 and width 9.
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

    /**
     * -1 leaves a side empty. Labels sit above the plain font's height from y 215 with a black
     * outline, the left one at x 2.
     */
    private static void drawSoftKeys(int left, int right)
    {
        if(loadingNoticePending)
            return;
        shadowColor = 0;
        graphics.setColor(0xffffff);

        if(left != -1) {
            drawText(1024, messages[left], 2, 215 - getFontHeight(0) - 2, Graphics.TOP | Graphics.LEFT);
        }

        if(right != -1) {
            // The right label ends 2 pixels from the right edge, mirroring the left one at x 2.
            drawText(1024, messages[right], 174, 215 - getFontHeight(0) - 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Uses font code 513, the bold font with a drop shadow.
     */
    private static void drawTitle()
    {
        shadowColor = 0;
        graphics.setColor(0xffee22);
        // The title centres on x 88, half the 176 pixel width.
        drawText(513, messages[titleIndex], 88, 13, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the whole menu side: an open confirmation first, then the intro, then the current menu
     * type.
     */
    private static void paintScreen()
    {
        setClipRect(0, 0, SCREEN_WIDTH, 220);

        if(confirmVisible) {
            refreshScreen();
            graphics.setColor(0xffee22);
            // confirmScroll counts pages, so it is multiplied by lines per page.
            drawTextLines(512, 5, 40, confirmScroll * linesPerPage);

            drawScrollArrows(confirmScroll > 0, confirmScroll < pageCount - 1);
            drawSoftKeys(12, 13);
            return;
        }

        if(introActive) {
            updateIntro();
            drawSoftKeys(43, -1);
            return;
        }

        menuShown = true;
        refreshScreen();
        int y = 40;
        drawTitle();

        int leftSoftKey = -1;

        // Right soft-key label: 16 in submenus, 19 at the top while a session runs, 18 otherwise.
        int softKey = menuDepth > 0 ? 16 : gameRunning ? 19 : 18;

        switch(menuType) {
            case 0: {
                for(int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; row++) {
                    int entry = visibleItems[row] * 4;
                    short type = flags[158 + entry];
                    short param = flags[158 + (entry + 1)];
                    short disabled = flags[158 + (entry + 2)];
                    short msgIndex = flags[158 + (entry + 3)];
                    String label = messages[msgIndex];
                    int color = 0xffee22;

                    // Toggle rows show their label with messages[20] when the setting is 1, else
                    // with messages[21].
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
                        // Centres label and bars together: a label 60 wide and bars 44 give barX =
                        // 88 - 52 + 60 = 96, and the label centred at 66 ends at 96.
                        int barX = 88 - (labelWidth + volumeBarWidth() >> 1) + labelWidth;
                        labelX = barX - (labelWidth >> 1);
                        // Slider 0 shows settings[1], the volume, since settings[0] only holds on
                        // or off.
                        drawVolumeBars(barX, y, volumeBarWidth(), getFontHeight(512), settings[param == 0 ? 1 : param]);
                        if(row == cursor) {
                            drawSideArrows(true, true);
                        }
                    }

                    // Greyed entries get no highlight; the selected one turns white and sets the
                    // left soft key to 15, or 17 for toggles and sliders.
                    if(disabled == 1) {
                        color = 0x555555;
                    } else if(row == cursor) {
                        color = 0xffffff;
                        leftSoftKey = type != 4 && type != 5
							? 15
							: 17;
                    }

                    shadowColor = 0;
                    graphics.setColor(color);
                    drawText(512, label, labelX, y, Graphics.TOP | Graphics.HCENTER);
                    y += getFontHeight(512);
                }

                drawScrollArrows(scrollTop > 0, scrollTop < itemCount - visibleRows);

                drawSoftKeys(leftSoftKey, softKey);
                return;
            }

            case 1:
                graphics.setColor(0xffee22);
                drawTextLines(512, 5, 40, textScroll);

                drawScrollArrows(textScroll > 0, textScroll < lastPageStart);
                drawSoftKeys(-1, softKey);
                return;
            case 2:
                drawMenu();
                break;
            default:
                break;
        }
    }


    /**
     * Only option 0, the volume, is handled. Steps of 8 wrap, so 64 + 8 becomes 0 and 0 - 8
     * becomes 64, and select toggles between 0 and 64. Sound on follows whether the volume is
     * above 0.
     */
    private static void adjustSetting(int option, int direction) {
        if (option == 0) {
            if (direction == 100) {
                // toggle between muted and full volume
                settings[1] = settings[1] > 0 ? (byte) 0 : (byte) 64;
            } else if (direction > 0) {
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

    private static int volumeBarWidth() {
        return 44;
    }

    /**
     * Eight bars of rising height. The step is 8.8 fixed point, so 44 wide gives 1408 >> 8 = 5
     * pixels per bar with a 1 pixel gap. level * 8 >> 6 bars are lit, so volume 32 lights 4; lit
     * bars are white (-1).
     */
    private static void drawVolumeBars(int x, int y, int width, int height, int level) {
        int step = (width << 8) / 8;
        for (int bar = 0; bar < 8; bar++) {
            graphics.setColor(level * 8 >> 6 > bar ? -1 : -12303292);
            int barHeight;
            // Bar k is (k + 1) * (height - 2) / 9 high, at least 1, and stands on the bottom of
            // the row.
            if ((barHeight = (bar + 1) * (height - 2) / 9) <= 0) {
                barHeight = 1;
            }
            graphics.fillRect(x + bar * (step >> 8), y + 1 + (height - 2) - barHeight, (step >> 8) - 1, barHeight);
        }
    }

    /**
     * Adds a score to table and returns its row, or -1. scoreData holds five columns of 10 rows:
     * score, rank, level, a seconds stamp and an id; scoreNames holds name and extra. Rows stay
     * sorted by falling score.
     */
    private static int insertScore(int table, String name, int score, int level, int id, String extra) {
        if (scoreTable != table || scoreData == null) {
            loadScores(table);
        }
        int inserted = -1;
        int slot = 0;
        while (slot < 10) {
            // Rows scoring at least as much stay above, so a tie keeps the older entry first.
            if (score <= scoreData[slot]) {
                slot++;
                continue;
            }
            if (id == 0) {
                // With id 0 the score is always inserted: rows slot to 8 move down one and row 9
                // drops off.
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
                // A non-zero id keeps one row per id, so the last row carrying that id is looked
                // up.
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
                    // An existing row above slot already holds a score at least as high, so
                    // nothing changes and -1 is returned.
                    if (previous < slot) {
                        break;
                    }
                    if (previous > slot) {
                        // Rows between slot and the old row move down over it, so the table keeps
                        // ten rows.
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
            scoreData[slot + 10] = slot;
            scoreData[slot + 20] = level;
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
        // A row scoring the same as the one above with a non-zero id shares its rank; other rows
        // take their position. Scores 900, 500, 500 with ids give ranks 1, 2, 2.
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
        saveScores();
        return inserted;
    }

    /**
     * Loads table from record "420" + table into the shared arrays. A record that exists returns
     * true even if reading stops early, keeping the rows read; a missing one resets the table to
     * defaults, saves it and returns false.
     */
    private static boolean loadScores(int table) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }
        scoreTable = table;
        byte[] record;
        if ((record = readRecord(new StringBuffer("420").append(scoreTable).toString())) != null) {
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
     * scoreTable -1 means nothing is loaded, so nothing is written.
     */
    private static boolean saveScores() {
        if (scoreTable < 0) {
            return false;
        }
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
            return writeRecord(new StringBuffer("420").append(scoreTable).toString(), record);
        } catch (Exception e) {}
        return false;
    }

    /**
     * Only table 0 exists; scoreTable is restored afterwards.
     */
    private static void resetAllScores() {
        int savedTable = scoreTable;
        for (int table = 0; table < 1; table++) {
            resetScores(table);
        }
        scoreTable = savedTable;
    }

    /**
     * Default rows: ranks 1 to 10, score and level 0, name messages[32], id 0, empty extra and the
     * current time in seconds.
     */
    private static void resetScores(int table) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }
        scoreTable = table;
        for (int row = 0; row < 10; row++) {
            scoreData[row + 10] = row + 1;
            scoreData[row] = getDefaultScore();
            scoreData[row + 20] = getDefaultLevel();
            scoreNames[row] = getDefaultName();
            scoreData[row + 40] = 0;
            scoreData[row + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[row + 10] = "";
        }
        saveScores();
    }

    /**
     * Drops the arrays to free memory. insertScore and formatScores reload them when scoreData is
     * null.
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

    /**
     * Builds text for layoutText: each row starts with character 0x14 (left aligned) and splits at
     * character 0x15 into a label of rank and name and a right-aligned score.
     */
    private static String formatScores(int table) {
        if (scoreTable != table || scoreData == null) {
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
     * Breaks text into lines at most width wide, with height / font height lines per page. Control
     * characters choose alignment styles made of Graphics anchors: 17 is TOP | HCENTER, 20 TOP |
     * LEFT and 24 TOP | RIGHT. remember keeps the arguments so run can lay the text out again
     * later.
     */
    private static void layoutText(int font, String text, int width, int height, boolean remember) {
        if (remember) {
            pendingTextFont = font;
            pendingText = text;
            pendingTextWidth = width;
            pendingTextHeight = height;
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
        // A 154 pixel area in a 15 pixel font gives 10 lines per page.
        linesPerPage = height / getFontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String label = null;
        int valueStart = -1;
        boolean hasText = false;
        highlightedParagraph = -1;
        int paragraph = 0;
        // Paragraph number at each line start, counted by newlines, for highlighting.
        lineParagraphs = new byte[141];
        // Input events are pumped every 250 ms during layout, except while a game is running and
        // inGame is set.
        int lastPump = (int) System.currentTimeMillis();
        textReady = false;
        for (; pos < text.length(); pos++) {
            if ((!gameRunning || !inGame && gameRunning) && (int) (System.currentTimeMillis() - lastPump) > 250) {
                // startLoading shows the loading notice with its dots and waits for that frame, so
                // long layouts keep the screen moving.
                startLoading();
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
                // On a left-aligned line the first character 0x15 splits it: the text so far
                // becomes the label, the rest the value, and the character counts as a space.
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
            // A control character before any visible text only changes this line's style; after
            // text it ends the line, and the style then applies to the next one.
            if (!hasText && nextStyle != -1) {
                style = nextStyle;
                breakLine = false;
                nextStyle = -1;
                lineStart++;
            } else if (!breakLine && textWidth(font, text.substring(lineStart + 1, pos + 1)) >= wrapWidth) {
                breakLine = true;
                if (valueStart >= 0) {
                    lineEnd = valueStart;
                    valueStart = -1;
                    nextStyle = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    lineEnd = pos - 1;
                    splitWord = true;
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            // The last character always closes the final line, taking the text to its end.
            if (!breakLine && pos == text.length() - 1) {
                breakLine = true;
                lineEnd = text.length();
            }
            if (breakLine) {
                if (valueStart >= 0) {
                    lines[lineCount] = label;
                    lineValues[lineCount] = text.substring(valueStart + 1, lineEnd);
                    // -65535 marks a label/value line for drawTextLines.
                    lineStyles[lineCount] = -65535;
                    valueStart = -1;
                } else {
                    lines[lineCount] = text.substring(lineStart + 1, lineEnd);
                    lineStyles[lineCount] = style;
                }
                lineStart = lineEnd;
                pos = lineEnd;
                // After a break inside a word, lineStart steps back once, so the next line starts
                // with the character at lineEnd that the broken line left out; after a space break
                // the next line starts just past the space.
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
                // fresh array, and entry 140 takes the one after a 140th line.
                lineParagraphs[lineCount] = (byte) paragraph;
                int lineWidth;
                if ((lineWidth = textWidth(font, lines[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }
        pageCount = 0;
        // pageCount rounds up and lastPageStart is the first line of the last full page: 23 lines
        // at 10 per page give 3 pages and 13. Text shorter than a page gives a negative
        // lastPageStart.
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }
        lastPageStart = lineCount - linesPerPage;
        textReady = true;
        loadingNoticePending = false;
        System.gc();
    }

    /**
     * Draws linesPerPage lines from firstLine at y, stepping by the font height. Style bits place
     * each line within wrapWidth: HCENTER at the middle, RIGHT at the right edge, otherwise at x.
     * Lines in highlightedParagraph take highlightColor.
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
                // Label/value lines draw the label left-aligned and the value right-aligned at x +
                // wrapWidth.
                if (style == -65535) {
                    style = 20;
                    hasValue = true;
                }
                if ((style & Graphics.HCENTER) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }
                if ((style & Graphics.RIGHT) != 0) {
                    lineX = x + wrapWidth;
                }
                graphics.setColor(lineParagraphs[line] == highlightedParagraph ? highlightColor : color);
                drawText(font, lines[line], lineX, y, style);
                if (hasValue) {
                    drawText(font, lineValues[line], lineX + wrapWidth, y, Graphics.TOP | Graphics.RIGHT);
                }
                y += getFontHeight(font);
            }
            line++;
        }
        graphics.setColor(color);
    }

    /**
     * Lays out text inside a box less its padding and works out the box and text origins. Text
     * shorter than the box is centred vertically. For one page, align bits 4 and 8 shrink the box
     * height to the text (both centred, 4 at the bottom, 8 at the top), and bits 1 and 2 shrink
     * its width toward maxLineWidth. Padding is added back at the end.
     */
    private static void setupTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember) {
        maxLineWidth = 0;
        layoutText(font, text, width - (padX << 1), height - (padY << 1), remember);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = boxY;
        int textHeight;
        if ((textHeight = lineCount * getFontHeight(font)) < boxHeight) {
            textY = textY + (boxHeight >> 1) - (textHeight >> 1);
        }
        if (align != 0) {
            if (pageCount == 1) {
                // With drawLevelFrame's 194 high box, padding 4 and three 15 pixel lines, 186 - 45
                // = 141 is spare, so with align 12 the box moves down 70 and becomes 45 high.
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
     * Moves scrollLine one page down (1) or up (3), undoing the move and returning false past
     * either end. With lastPageStart 13 and 10 lines a page, 0 to 10 to 20 is allowed since 20 <=
     * 22, but 30 is not.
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
     * gameThread is cleared. It then returns the text as it stands. inGame is false meanwhile
     * and restored afterwards.
     */
    private static String readText(String title, String initial, int mode, int maxLength) {
        inputTitle = title;
        inputMode = mode;
        // The characters the number keys cycle through, read from the start of resource "b0".
        keyChars = readCachedBytes(0, 0, 51, null);
        // keyCharOffsets holds 11 start offsets into keyChars, so digit d uses entries from
        // keyCharOffsets[d] up to keyCharOffsets[d+1].
        keyCharOffsets = readCachedBytes(0, 51, 11, null);
        inputMaxLength = maxLength;
        inputText = initial == null ? "" : initial;
        charCycleIndex = 0;
        textInputActive = true;
        inputDone = false;
        lastInputKey = -1;
        lastInputTime = now;
        // inGame is cleared, which stops the game clock during entry, and restored on return.
        boolean savedInGame = inGame;
        inGame = false;
        resetKeys();
        repaintNeeded = true;
        needsRedraw = true;
        while (!inputDone && gameThread != null) {
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    break;
                }
            }
            processKeys();
            // While textInputActive, updateFrame only advances timing, which drives the caret
            // blink and the multi-tap timeout.
            updateFrame();
            if (gameThread == null) {
                break;
            }
            instance.prepareBackBuffer();
            do {
                repaintRequested = false;
                try {
                    Thread.yield();
                } catch (Exception e) {}
            } while (!canvasReady || repaintRequested);
            repaintNeeded = false;
        }
        keyChars = null;
        keyCharOffsets = null;
        textInputActive = false;
        inGame = savedInGame;
        return inputText;
    }

    /**
     * Multi-tap text entry on a code plus 50. A digit within 1000 ms of the same digit swaps the
     * last character for the next one in that key's cycle; otherwise it appends the key's first
     * character, replacing the last one when the text is at its maximum length. Select ends input
     * and key 43 deletes a character.
     */
    private static void handleInputKey(int keyCode) {
        int key;
        // Key 46, which processKeys mirrors from the RIGHT game action, only ends the current
        // multi-tap run.
        if (!isKeyInSet(keyCode, 46)) {
            int digit;
            if ((digit = keyToDigit(keyCode)) != -1) {
                // pressing the same key again within a second cycles through its characters
                if (lastInputKey == digit && now - lastInputTime < 1000) {
                    // The cycle wraps: a key with 3 characters gives indices 0, 1, 2, 0.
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
                if (isKeyInSet(keyCode, 196612)) {
                    inputDone = true;
                    return;
                }
                if (!isKeyInSet(keyCode, 43)) {
                    return;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                    charCycleIndex = 0;
                    caretVisible = true;
                }
                lastInputTime = now;
                key = -1;
            }
        } else {
            key = -1;
        }
        lastInputKey = key;
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Random is created on first use and results passed through abs.
     */
    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    /**
     * Fills height rows in steps bands from topColor toward bottomColor, skipped when the
     * rectangle is off screen. Band height and colour steps are 8.8 fixed point: height 154 in 40
     * steps gives 985, about 3.85 rows per band, drawn 4 rows high so bands leave no gaps.
     */
    private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int steps) {
        if (x < SCREEN_WIDTH && x + width >= 0 && y < 220 && y + height >= 0 && width >= 0 && height >= 0) {
            // colours and rows are stepped in 8.8 fixed point
            int stepHeight = (height << 8) / steps;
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
            // Stops at the rectangle's bottom or at the screen's bottom, y 220, whichever comes
            // first.
            while (rowFixed < y + height << 8 && rowFixed >> 8 < 220) {
                graphics.setColor(redFixed << 8 & 0xff0000 | greenFixed & 0xff00 | blueFixed >> 8 & 0xff);
                graphics.fillRect(x, rowFixed >> 8, width, bandHeight);
                redFixed += redStep;
                greenFixed += greenStep;
                blueFixed += blueStep;
                rowFixed += stepHeight;
            }
        }
    }


	/**
	 * Width of text as drawGlyphs draws it: digits use their sprite widths (textures 36 to 45),
	 * '.' counts 4 and every other character 0.
	 */
	private static int textWidth(String text) {
		int width = 0;

		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i); 
			boolean isSpace = c == ' ';

			if((c >= '0' && c <= '9')) {
				width += getSpriteWidth(36 + (c - '0'));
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

	/**
	 * Draws digits and '.' from sprites with their bottom-left on the baseline; other characters
	 * are skipped. y + 11 puts the baseline 11 below y for a TOP anchor; BOTTOM brings it back to
	 * y and VCENTER to y + 6. RIGHT and HCENTER shift x by the full or half width from textWidth.
	 */
	private static void drawGlyphs(String text, int x, int y, int anchor) {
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
				width = getSpriteWidth(spriteIndex);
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
	 * Groups digits in threes from the right with '.': 1234567 gives "1.234.567", and 100 stays
	 * "100" since no dot goes before the first digit.
	 */
	private static String formatThousands(int amount) {
		String source = new StringBuffer().append(amount).toString();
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
	 * Both bounds are inclusive, and the result lies in lowerBound..upperBound as long as nextRandom returns
	 * a value that is not negative. Returns 0 when lowerBound > upperBound.
	 */
	private static int randomInRange(int lowerBound, int upperBound) {
		if (lowerBound > upperBound) return 0;

		// With bounds 4 and 11 the modulus is 8, giving 4 to 11.
		return lowerBound + (nextRandom() % ((upperBound - lowerBound) + 1));
	}

	/**
	 * Repeated multiplication; calculateScore uses base 5, so a group of 5 cells gives 5^2 = 25.
	 */
	private static long intPower(int baseValue, int exponentValue) {
		if (exponentValue == 0) {
			return 1;
		}

		if (exponentValue == 1) {
			return baseValue;
		}

		if (baseValue == 0) {
			return 0;
		}

		long result = 1;

		for (int factorIndex = 0; factorIndex < exponentValue; factorIndex++) {
			result *= baseValue;
		}

		return result;
	}

	private static int maxInt(int firstValue, int secondValue) {
		if (firstValue > secondValue)	return firstValue;
		return secondValue;
	}

	private static int minInt(int firstValue, int secondValue) {
		if (firstValue < secondValue) return firstValue;

		return secondValue;
	}

	private static int[] newFilledIntArray(int arrayLength, int fillValue) {
		int[] filledArray = new int[arrayLength];
		for (int fillIndex = 0; fillIndex < arrayLength; fillIndex++) {
			filledArray[fillIndex] = fillValue;
		}

		return filledArray;
	}

	/**
	 * Sets every board cell in minV..maxV to newV and returns how many changed; resolveGem marks
	 * cells with 29 this way and settleGems clears the marks.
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

	/**
	 * True as soon as any board cell lies in minV..maxV.
	 */
	private static boolean hasCellInRange(int minV, int maxV) {
		for (int i = 0; i < 66; i++) {
			if (minV <= boardCells[i] && boardCells[i] <= maxV) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Empties the fill stack, clearing only the slots in use; it must run before each new flood
	 * fill, because the stack is also the visited set.
	 */
	private static void clearFillStack() {
		for (int i = 0; i <= activeSlot; i++) {
			Slot cell = slots[i];
			cell.value = 0;
			cell.col = -1;
			cell.row = -1;
		}

		activeSlot = -1;
	}

	/**
	 * Counts the group containing (startX, startY) without marking matched; the cells stay on the
	 * fill stack for setFilledCells.
	 */
	private static int floodFillCount(int startX, int startY) { 
		return floodFillRecurse(startX, startY, 0, false); 
	}

	/**
	 * Linear scan of the fill stack, which doubles as the visited set.
	 */
	private static boolean isFillVisited(int x, int y) {
		for (int i = 0; i <= activeSlot; i++) {
			if (slots[i].col == x && slots[i].row == y) {
				return true;
			}
		}

		return false;
	}

	// Collects the connected cells of the same value, returns the running count
	private static int floodFillRecurse(int x, int y, int count, boolean markMatched) {
		int cellValue;

		// A cell already collected, empty or not fillable ends this branch.
		if (isFillVisited(x, y) || !isFillable((cellValue = boardCells[(y * 6) + x]))) {
			return count;
		}

		count++;
		activeSlot++;
		Slot cell = slots[activeSlot];

		cell.value = cellValue;
		cell.col = x;
		cell.row = y;

		// When markMatched is set, the collected cells are also marked in matched.
		if (markMatched) {
			matched[(y * 6) + x] = true;
		}

		// Neighbours are followed only when equal to this cell, up, down, right and left within
		// the 6 by 11 board; three equal cells in a column give a count of 3.
		if (y > 0 && boardCells[((y - 1) * 6) + x] == cellValue) {
			count = floodFillRecurse(x, y - 1, count, markMatched);
		}

		if (y < 10 && boardCells[((y + 1) * 6) + x] == cellValue) {
			count = floodFillRecurse(x, y + 1, count, markMatched);
		}

		if (x < 5 && boardCells[(y * 6) + (x + 1)] == cellValue) {
			count = floodFillRecurse(x + 1, y, count, markMatched);
		}

		if (x > 0 && boardCells[(y * 6) + (x - 1)] == cellValue) {
			count = floodFillRecurse(x - 1, y, count, markMatched);
		}

		return count;
	}

	/**
	 * Writes value into every collected cell; 29 marks them for removal.
	 */
	private static void setFilledCells(int value) {
		for (int i = 0; i <= activeSlot; i++) {
			boardCells[(slots[i].row * 6) + slots[i].col] = value;
		}
	}

	/**
	 * A value is fillable only if it is non-zero, lies in minGemKind..maxGemKind inclusive and appears
	 * nowhere in excludedKinds.
	 */
	private static boolean isFillable(int value) {
		if (value == 0) {
			return false;

		} else if (value >= minGemKind && value <= maxGemKind) {
			for (int i = 0; i < excludedKinds.length; i++) {
				if (excludedKinds[i] == value) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Defaults for new score rows.
	 */
	private static int getDefaultScore() {
		return 0;
	}

	private static int getDefaultLevel() {
		return 0;
	}

	private static String getDefaultName() {
		return messages[32];
	}

	/**
	 * Records a finished game's score in table scoreTableIndex with id 0 and no extra text;
	 * returns the row or -1.
	 */
	private static int drawLabel(String entryName, int entryScore, int entryLevel) {
		return insertScore(scoreTableIndex, entryName, entryScore, entryLevel, 0, "");
	}

	/**
	 * One line per row from template messages[31], with rank, name, grouped score and level as %1
	 * to %4; it reads scoreData as currently loaded.
	 */
	private static String buildScoreSummary() {
		StringBuffer stringBuffer = new StringBuffer();

		for (int i = 0; i < 10; i++) {
			String[] rowFields = {
					new StringBuffer().append(scoreData[i + 10]).toString(),
					scoreNames[i],
					formatThousands(scoreData[i]),
					new StringBuffer().append(scoreData[i + 20]).toString()
			};

			stringBuffer.append(formatString(messages[31], rowFields));
		}

		return stringBuffer.toString();
	}

	/**
	 * Called from tickGame to decide whether to repaint the loading screen.
	 */
	private static void checkRefresh() {
		// A clock that went backwards is treated as 100 ms since the last refresh.
		if (lastRefreshTime > now) {
			lastRefreshTime = now - 100;
		}

		// After 500 ms refreshDue also asks drawProgressBar to redraw the background.
		if (now - lastRefreshTime >= 500) {
			refreshDue = true;
		}
		
		// Unless refreshDue or needsRedraw is set, frames are waited for at most once every 100 ms.
		if (!(refreshDue || needsRedraw || now - lastRefreshTime >= 100)) return;

		waitForFrame();
		lastRefreshTime = now;
	}

	/**
	 * Loading screen. Before loading ends, or within the first second, it fills the screen with
	 * colour 7798784; later it redraws the full background when refreshDue or barReady is set. The
	 * bar grows 88 pixels over 3000 ms, so 1500 ms in gives 44; at full width it restarts and
	 * redraws the background.
	 */
	private static void drawProgressBar() {
		if (!loaded || now < 1000) {
			graphics.setColor(7798784);
			graphics.fillRect(0, 0, SCREEN_WIDTH, 220);
		} else if (refreshDue || barReady) {
			barReady = false;
			barStartTime = now;
			drawingLoadingBar = true;
			refreshScreen();
			drawingLoadingBar = false;
			refreshDue = false;
		}

		barWidth = (88 * (now - barStartTime)) / 3000;

		// minInt(8, 27) is 8, so the bar is 6 pixels thick, with a black copy one pixel left and
		// one down.
		int barThickness = minInt(8, 27);

		if (barWidth >= 88) {
			barWidth = 0;
			barStartTime = now;

			if (loaded && now >= 1000) {
				drawingLoadingBar = true;
				refreshScreen();
				drawingLoadingBar = false;
			}
		}

		if (loaded) {
			graphics.setColor(16772642);
			shadowColor = 0;
			drawText(512, messages[29], 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
		}

		graphics.setColor(0);
		graphics.fillRect(43, 113, barWidth, barThickness - 2);
		graphics.setColor(16772642);
		graphics.fillRect(44, 112, barWidth, barThickness - 2);
	}
	
	/**
	 * Ages the message at ring index cursor. After 2000 ms of clock the ring head moves on one,
	 * dropping the oldest message. Moving messages rise speed pixels per second: speed 19 after
	 * 1000 ms is 19 pixels up.
	 */
	private static void updateMessage(int cursor) {
		if (clock > floatingMessages[cursor].startTime + 2000) {
			msgHead = (msgHead + 1) % 10;
			msgCount--;

			if (staticMessages) {
				needsRedraw = true;
			}

			return;
		}

		if (!staticMessages) {
			floatingMessages[cursor].y = floatingMessages[cursor].startY - (((clock - floatingMessages[cursor].startTime) * floatingMessages[cursor].speed) / 1000);
		}
	}

	/**
	 * Draws the live messages clipped to the board, 7, 29, 84 by 154, then restores the full clip.
	 */
	private static void drawMessageList() {
		int wrapStart = 0, firstStart = 0, firstEnd = 0, wrapEnd = 0;

		if (msgCount == 0) return;

		setClipRect(7, 29, 84, 154);
		// The ring buffer may wrap past slot 9 back to slot 0
		if (msgHead + msgCount < 10) {
			firstStart = msgHead;
			firstEnd = (msgHead + msgCount) - 1;
			wrapStart = -1;
			wrapEnd = -1;
		} else {
			firstStart = msgHead;
			firstEnd = 10 - 1;
			wrapStart = 0;
			// Example: head 8 with 4 messages gives slots 8 and 9, then 0 to 8 + 4 - 1 - 10 = 1.
			wrapEnd = ((msgHead + msgCount) - 1) - 10;
		}

		for (int cursor = maxInt(0, firstStart); cursor <= firstEnd; cursor++) {
			drawMessageAt(cursor);
		}

		if (wrapStart != -1) {
			for (int wrapIndex = maxInt(0, wrapStart); wrapIndex <= wrapEnd; wrapIndex++) {
				drawMessageAt(wrapIndex);
			}
		}

		setClipRect(0, 0, SCREEN_WIDTH, 220);
	}

	/**
	 * Glyph messages use the digit sprites; text messages use the outlined font with their colour
	 * and blink.
	 */
	private static void drawMessageAt(int cursor) {
		if (floatingMessages[cursor].isGlyph) {
			drawGlyphs(floatingMessages[cursor].text, floatingMessages[cursor].x, floatingMessages[cursor].y, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			graphics.setColor(floatingMessages[cursor].color);
			// With a blinkPeriod, every odd period draws with outline colour 0. With period 250, 250..499
			// ms uses 0 and 500..749 ms uses the stored outlineColor.
			shadowColor = floatingMessages[cursor].blinkPeriod != 0 && ((clock - floatingMessages[cursor].startTime) / floatingMessages[cursor].blinkPeriod) % 2 != 0 ? 0 : floatingMessages[cursor].outlineColor;
			drawText(1024, floatingMessages[cursor].text, floatingMessages[cursor].x, floatingMessages[cursor].y, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Queues a digit string, such as a score, to float up from (x, y).
	 */
	private static void queueMessage(String text, int x, int y, boolean noClampY, int speed) {
		if (staticMessages && msgCount != 0) {
			msgHead = 0;
			msgCount = 0;
			needsRedraw = true;
		}

		int halfWidth = textWidth(text);
		halfWidth >>= 1;

		// x is kept so the text stays inside the board, 7 to 91: text 40 wide at x 10 moves to 28.
		if (x - halfWidth <= 7) {
			x = (7 + halfWidth) + 1;
		} else {
			if (x + halfWidth >= 91) {
				x = (91 - halfWidth) - 1;
			}
		}

		// Unless noClampY, a new message goes at least 15 below the lowest queued one; messages
		// that would start at 183, the board's bottom, or lower are dropped.
		if (!staticMessages) {
			if (!noClampY) {
				y = clampMessageY(y, 8 + 7);
			}

			if (y >= 183) {
				return;
			}
		}

		msgCount++;

		// The new entry goes after the last live one, wrapping at 10.
		int slot = ((msgHead + msgCount) - 1) % 10;
		floatingMessages[slot].text = text;
		floatingMessages[slot].isGlyph = true;
		floatingMessages[slot].color = 0;
		floatingMessages[slot].y = y;
		floatingMessages[slot].x = x;
		floatingMessages[slot].startTime = clock;
		floatingMessages[slot].startY = y;
		
		// -1 picks the default rise speed of 19.
		if (speed == -1) {
			floatingMessages[slot].speed = 19;
		} else {
			floatingMessages[slot].speed = speed;
		}
		
		floatingMessages[slot].blinkPeriod = 0;
		floatingMessages[slot].outlineColor = 0;
	}

	/**
	 * Queues centred, outlined text that replaces every queued message.
	 */
	private static void showText(String text, int textColor, int x, int y, int blinkTime, int outlineColor, boolean fixedY) {
		queueTextLines(text, textColor, x, y, blinkTime, outlineColor, fixedY, false);
	}

	private static void queueTextLines(String text, int color, int x, int y, int blinkTime, int outlineColor, boolean fixedY, boolean splitLine) {
		// Only the top-level call clears the queue; splitLine marks a recursive call for one line, so
		// earlier lines stay queued.
		if (!splitLine && msgCount != 0) {
			msgHead = 0;
			msgCount = 0;
			needsRedraw = true;
		}

		char c;

		// Multi-line text is queued one line at a time
		if (text.indexOf(10) != -1) {
			StringBuffer stringBuffer = new StringBuffer();
			int length = text.length();
			int linesQueued = 0;

			for (int charIndex = 0; charIndex < length; charIndex++) {
				if ((c = text.charAt(charIndex)) != '\n') {
					stringBuffer.append(c);
				}

				if (c == '\n' || charIndex == length - 1) {
					linesQueued++;
					// Each line goes one outlined-font height below the previous; the queue is not
					// cleared again for these lines.
					queueTextLines(stringBuffer.toString(), color, x, y + (getFontHeight(1024) * (linesQueued - 1)), blinkTime, outlineColor, fixedY, true);

					if (charIndex >= length - 1) return;

					stringBuffer = new StringBuffer();
				}
			}
		}

		if (staticMessages && !splitLine && msgCount != 0) {
			msgHead = 0;
			msgCount = 0;
			needsRedraw = true;
		}

		int halfTextWidth = textWidth(1024, text) >> 1;

		// Same clamp as queueMessage, keeping the text within the board's 7 to 91.
		if (x - halfTextWidth <= 7) {
			x = (7 + halfTextWidth) + 1;
		} else if (x + halfTextWidth >= 91) {
			x = (91 - halfTextWidth) - 1;
		}

		if (!staticMessages) {
			if (!fixedY) {
				y = clampMessageY(y, getFontHeight(1024) + 4);
			}

			if (y >= 183) {
				return;
			}
		}

		msgCount++;
		int slot = ((msgHead + msgCount) - 1) % 10;
		floatingMessages[slot].text = text;
		floatingMessages[slot].isGlyph = false;
		floatingMessages[slot].color = color;
		floatingMessages[slot].y = y;
		floatingMessages[slot].x = x;
		floatingMessages[slot].startTime = clock;
		floatingMessages[slot].startY = y;
		floatingMessages[slot].speed = 19;
		floatingMessages[slot].blinkPeriod = blinkTime;
		floatingMessages[slot].outlineColor = outlineColor;
	}

	// Returns y, or the lowest queued message's y plus gap when that is further down
	private static int clampMessageY(int y, int gap) {
		int wrapStart = 0, firstStart = 0, firstEnd = 0, wrapEnd = 0;

		if (msgCount == 0) {
			return y;
		}

		if (msgHead + msgCount < 10) {
			firstStart = msgHead;
			firstEnd = (msgHead + msgCount) - 1;
			wrapStart = -1;
			wrapEnd = -1;
		} else {
			firstStart = msgHead;
			firstEnd = 10 - 1;
			wrapStart = 0;
			wrapEnd = ((msgHead + msgCount) - 1) - 10;
		}

		// Starting from 29, the board top, so any queued message makes the result at least 29 +
		// gap.
		int maxY = 29;

		for (int cursor = maxInt(0, firstStart); cursor <= firstEnd; cursor++) {
			if (floatingMessages[cursor].y > maxY) {
				maxY = floatingMessages[cursor].y;
			}
		}

		if (wrapStart != -1) {
			for (int wrapIndex = maxInt(0, wrapStart); wrapIndex <= wrapEnd; wrapIndex++) {
				if (floatingMessages[wrapIndex].y > maxY) {
					maxY = floatingMessages[wrapIndex].y;
				}
			}
		}

		int newY = maxY + gap;
		return newY > y ? newY : y;
	}

	/**
	 * Key handler for the level spinner, menu type 2.
	 */
	private static void handleInput(int pressedKey) {
		// The selection wraps within 1..settings[3] and only changes when more than one level is
		// available.
		if (settings[3] > 1) {
			if (isKeyDown(131089)) {
				if (level > 1) {
					level = (byte)(level - 1);
				} else {
					level = settings[3];
				}
			} else {
				if (isKeyDown(131091)) {
					if (level < settings[3]) {
						level = (byte)(level + 1);
					} else {
						level = 1;
					}
				}
			}
		}

		if (isKeyInSet(pressedKey, 196612)) {
			resumeRequested = true;
		} else if (isKeyInSet(pressedKey, 43)) {
			applyAction(12, 1);
		}
	}

	private static void drawMenu() {
		refreshScreen();
		int textWidth = textWidth(513, messages[8]);    
		// Title
		graphics.setColor(16772642);
		shadowColor = 0;
		drawText(513, messages[8], 88 - (textWidth >> 1), 13, Graphics.TOP | Graphics.LEFT);
		// Value string
		byte shownLevel = level >= 1 ? level : (byte)1;
		// Draw triangles
        int leftArrowOn = settings[3] > 1 ? 1 : 0;
        int rightArrowOn = settings[3] > 1 ? 1 : 0;
        int arrowSize = spinnerHeight - (spinnerHeight % 2);
        int tipX = spinnerLeftX;
        int tipY = spinnerTopY + (arrowSize >> 1);
        int upperX = spinnerLeftX + (arrowSize >> 1);
        int upperY = spinnerTopY;
        int lowerX = spinnerLeftX + (arrowSize >> 1);
        int lowerY = spinnerTopY + arrowSize;
        graphics.setColor(0);
        DirectUtils.getDirectGraphics(graphics).fillTriangle(tipX - 1, tipY + 1, upperX - 1, upperY + 1, lowerX - 1, lowerY + 1, graphics.getColor() & 16777215 | -16777216);
        graphics.setColor(leftArrowOn == 0 ? 5592405 : 16777215);
        DirectUtils.getDirectGraphics(graphics).fillTriangle(tipX, tipY, upperX, upperY, lowerX, lowerY, graphics.getColor() & 16777215 | -16777216);
        // Draw value
        String spinLabel = new StringBuffer().append(shownLevel).toString();
		graphics.setColor(16772642);
		shadowColor = 0;
		drawText(512, spinLabel,spinnerLeftX + (spinnerWidth >> 1), spinnerTopY + (spinnerHeight >> 3), Graphics.TOP | Graphics.HCENTER);
  		tipX = spinnerRightX;
        tipY = spinnerTopY + (arrowSize >> 1);
        upperX = spinnerRightX - (arrowSize >> 1);
        upperY = spinnerTopY;
        lowerX = spinnerRightX - (arrowSize >> 1);
        lowerY = spinnerTopY + arrowSize;
        graphics.setColor(0);
        DirectUtils.getDirectGraphics(graphics).fillTriangle(tipX - 1, tipY + 1, upperX - 1, upperY + 1, lowerX - 1, lowerY + 1, graphics.getColor() & 16777215 | -16777216);
        graphics.setColor(rightArrowOn == 0 ? 5592405 : 16777215);
        DirectUtils.getDirectGraphics(graphics).fillTriangle(tipX, tipY, upperX, upperY, lowerX, lowerY, graphics.getColor() & 16777215 | -16777216);
    	drawSoftKeys(3, 16);
	}

	private static void startIntro() {
		introStartTime = now;
		introFrame = -1;
		introDone = false;
		introPlaying = true;
		clearPendingFlags();
		playSound(0, 0);
	}

	private static boolean isIntroFinished() {
		introDone = true;
		introPlaying = false;
		return now < 3332;
	}

	private static void updateIntro() { 
		int frameIndex;
		if (((frameIndex = (now - introStartTime) / 1666)) < 0 || frameIndex  > 2) introDone = true;

		if (!(introDone || now >= introStartTime + 5000)) {
			if (frameIndex > introFrame) {
				graphics.setColor(7798784);
				graphics.fillRect(0, 0, SCREEN_WIDTH, 220);
				introFrame = frameIndex;
				drawSprite(8 + frameIndex, 88, 110, Graphics.HCENTER | Graphics.VCENTER, 0);
			}

			return;
		}

		introPlaying = false;
		instance.keyPressed(flags[4] - 50);
	}

	private static void resetGame() {
		if (hasStoredGame()) {
			flags[160] = 0;
			setNewGameAsks(true);
		}
		
		effectSpawnDelay = 2000;
		gameOver = false;
	}


    private static void resolvePendingGems() {
        byte resolved = 0;
        for (int i = 0; i < activeCount; i++) {
            if (pendingIndices[i] != -1) {
                // Only gems with startRow -1 count toward the chain, and a miss by such a gem
                // resets it. Cascade gems, which carry their old row, leave the chain as it is.
                if (resolveGem(fallingGems[pendingIndices[i]]) && fallingGems[pendingIndices[i]].startRow == -1) {
                    chainLength++;
                    if (chainLength >= 2) {
                        String text;
                        if (chainLength >= 3) {
                            int rank;
                            if ((rank = chainLength - 3) > 3) {
                                rank = 3;
                            }
                            String rankText = messages[55 + rank];
                            String[] params = {new StringBuffer().append(chainLength).toString(), rankText};
                            text = formatString(messages[65], params);
                        } else {
                            text = replacePlaceholder(messages[64], new StringBuffer().append(chainLength).toString(), 1);
                        }
                        showText(text, 16772642, 49, 106, 500, 7798784, true);
                    }
                } else if (fallingGems[pendingIndices[i]].startRow == -1) {
                    chainLength = 0;
                }
                pendingIndices[i] = -1;
                resolved++;
            }
        }
        activeCount -= resolved;
    }

    private static void settleGems() {
        boolean collapsed;
        boolean gemsAdded;
        do {
            for (int i = 0; i < fallingGemCount; i++) {
                pushCell(fallingGems[i].column, fallingGems[i].type);
                pendingIndices[activeCount] = i;
                activeCount++;
                markQueueGem(i);
            }
            resolvePendingGems();
            replaceCellRange(29, 29, 0);
            short previousCount = fallingGemCount;
            removeMarkedGems();
            collapsed = collapseGaps();
            gemsAdded = previousCount < fallingGemCount;
        } while (collapsed && gemsAdded);
    }

    /**
     * Only the lowest gap of each column is handled per pass, and settleGems repeats the pass. For
     * example, with a top of 4 and an empty row 7, rows 4–6 become falling gems, rows 4–7 are
     * cleared, and the top moves to 8. A column pushed past full (top -1) is left as it is for
     * the game-over test.
     */
    private static boolean collapseGaps() {
        boolean found = false;
        for (int column = 0; column <= 5; column++) {
            int top = columnTops[column];
            for (int row = 10; row >= top && top >= 0; row--) {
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
        resetGem(tempGem);
        for (int row = fromRow; row >= topRow; row--) {
            int cell;
            if ((cell = boardCells[row * 6 + column]) != 0) {
                tempGem.column = column;
                tempGem.x = (7 + column * 14) * 6241;
                tempGem.y = (29 + row * 14) * 3404;
                tempGem.type = cell;
                tempGem.startTime = clock;
                tempGem.startRow = row;
                // startRow carries the cell's old row. move therefore starts the fall there, and
                // resolveGem treats the gem as a cascade gem.
                enqueueGem(tempGem);
                resetGem(tempGem);
            }
        }
    }

    private static void pushCell(int column, int kind) {
        if (columnTops[column] >= 0 && columnTops[column] <= 11) {
            columnTops[column]--;
            if (columnTops[column] >= 0) {
                boardCells[columnTops[column] * 6 + column] = kind;
                boardChanged = true;
            }
        }
    }

    private static void popCell(int column) {
        if (column < 0) {
            return;
        }
        if (columnTops[column] >= 0 && columnTops[column] <= 10) {
            boardCells[columnTops[column] * 6 + column] = 0;
            boardChanged = true;
            columnTops[column]++;
        }
    }

    private static void clearCells(int column, int count) {
        int top = columnTops[column];
        for (int i = 0; i < count; i++) {
            boardCells[(top + i) * 6 + column] = 0;
        }
        columnTops[column] = minInt(top + count, 11);
    }

    private static boolean resolveGem(Gem gem) {
        if (gem.column >= 0 && gem.column <= 5) {
            int top;
            if ((top = columnTops[gem.column]) >= 0 && top <= 10) {
                if (top > 10) {
                    return false;
                }
                // Kind 2 marks, through replaceCellRange, every cell equal to the one it lands on. On
                // the bottom row (top 10) there is nothing below, so it removes nothing and scores
                // for zero cells.
                if (gem.type == 2) {
                    int removed = 0;
                    if (top < 10) {
                        int below;
                        removed = replaceCellRange(below = boardCells[(top + 1) * 6 + gem.column], below, 29);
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
                if (gem.type == 3) {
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
                if (gem.startRow != -1) {
                    for (int row = top; row <= 10; row++) {
                        int count;
                        if ((count = markMatches(gem.column, row)) >= 3) {
                            matched = true;
                            addScore(calculateScore(slots[0].value, slots[0].value, count, true), gem.column, top + 1);
                            setFilledCells(29);
                        }
                        showBigMatchMessage(count);
                        findBestColumns();
                    }
                    return matched;
                }
                int count;
                if ((count = markMatches(gem.column, top)) >= 3) {
                    matched = true;
                    addScore(calculateScore(slots[0].value, slots[0].value, count, false), gem.column, top + 1);
                    setFilledCells(29);
                }
                findBestColumns();
                showBigMatchMessage(count);
                return matched;
            }
            return false;
        }
        return false;
    }

    private static void showBigMatchMessage(int count) {
        if (count >= 5) {
            showText(messages[62], 16772642, 49, 106, 500, 7798784, true);
        }
    }

    private static void addScore(int points, int column, int row) {
        score += points;
        if (points >= 100) {
            queueMessage(formatThousands(points), 7 + column * 14, 29 + row * 14, true, 38);
            if (points > 1000) {
                if (!bonusArmed) {
                    playSound(3, 1);
                    bigScoreSoundPlaying = true;
                    bigScoreSoundTime = clock;
                }
                return;
            }
            if (!bonusArmed) {
                playSound(2, 1);
                fallPending = true;
                scoreSoundTime = clock;
            }
        }
    }

    private static int calculateScore(int kind, int type, int count, boolean chained) {
        if (chained) {
            bonusStreak++;
            int duration = 500;
            if (bonusStreak > 1 && (duration = 500 - 62 * bonusStreak) <= 0) {
                duration = 125;
            }
            showText(messages[63], 16772642, 49, 106, duration, 7798784, true);
        } else {
            bonusStreak = 0;
        }
        int base = 60 + level * 10;
        // The base is 60 plus 10 per level. At level 2 it is 80: kinds 2 and 3 score 120 per
        // cell, three in a row scores 80, and four scores 80 × 5 = 400.
        int score = type == 2 ? base * 3 / 2 * count : type == 3 ? base * 3 / 2 * count : (int) (base * intPower(5, count - 3));
        if (kind == 11) {
            score *= 10;
        }
        if (chained) {
            return score * 6 + (bonusStreak - 1) * 1000;
        }
        if (chainLength <= 1) {
            return score;
        }
        return score * chainLength;
    }

    private static void move(Gem fallingGem, int i) {
        int rowOffset = 0;
        if (fallingGem.startRow >= 0) {
            rowOffset = fallingGem.startRow * 47662;
        }
        int t = clock - fallingGem.startTime;
        int fallY = 98716 + rowOffset + 476626 * t / 5000 + (2 * t * t >> 2);
        int topY = columnTopY(fallingGem.column);
        int belowY;
        // When the gem catches the gem below, it is held one row (47662) above that gem. Its fall
        // then restarts from there, so startTime and startRow must be reset together.
        if ((belowY = gemBelowY(i)) != -1 && belowY < fallY) {
            fallY = belowY - 47662;
            fallingGem.startTime = clock;
            fallingGem.startRow = rowAtY(fallY);
        }
        int landingY;
        if ((landingY = stackedLandingY(topY, i)) <= fallY && fallingGem.bounceStep < 5) {
            fallingGem.landed = true;
            fallingGem.y = landingY - 3404 * ((fallingGem.bounceStep <= 3) ? fallingGem.bounceStep : (5 - fallingGem.bounceStep + 1));
            fallingGem.bounceStep++;
            return;
        }
        fallingGem.y = minInt(topY, fallY);
    }

    private static int rowAtY(int v) {
        return (v - 98716) / 47662;
    }

    private static int gemBelowY(int j) {
        if (fallingGemCount <= 1 || j == fallingGemCount - 1) {
            return -1;
        }
        int k = -1;

        for (int l = j + 1; l < fallingGemCount; l++) {
            if (fallingGems[l].column != fallingGems[j].column) {
                break;
            }
            if (fallingGems[l].y < fallingGems[j].y) {
                return k;
            }
            k = fallingGems[l].y;
        }
        return k;
    }

    private static void drawArrow(int bounceStage, int midY, int gemColumn) {
        if (bounceStage >= 1 && bounceStage <= 3) {
            int centerX = 7 + gemColumn * 14 + 7;
            int length = 0;
            if (bounceStage == 1) {
                length = 3;
            } else if (bounceStage == 2) {
                length = 7;
            }
            if (bounceStage == 3) {
                length = 3;
            }
            int left = centerX - (length >> 1);
            int top = midY - (length >> 1);
            setClipRect(7, 29, 84, 154);
            graphics.setColor(16777215);
            graphics.drawLine(left, midY - 1, left + length, midY + 1);
            graphics.drawLine(centerX + 1, top, centerX - 1, top + length);
            setClipRect(0, 0, SCREEN_WIDTH, 220);
        }
    }

    private static int stackedLandingY(int startY, int index) {
        if (index != 0 && fallingGemCount > 1) {
            int y = startY;
            for (int i = index - 1; i >= 0 && fallingGems[i].column == fallingGems[index].column && fallingGems[i].y > fallingGems[index].y; i--) {
                y -= 47662;
            }
            return y;
        }
        return startY;
    }

    private static void slideGem(Gem gem, int row) {
        if (!countdownActive) {
            return;
        }
        // The duration shrinks as handLane grows: 0 gives 1166 ticks, 3 gives 666 and 6 gives
        // 166.
        int duration = 1000 * (6 - handLane + 1) / 6;
        if (row == 0) {
            int targetX;
            if ((targetX = laneX() * 6241) != gem.x) {
                int distance = abs(gem.x - targetX);
                int step;
                if ((step = 524288 * (clock - lastStepTime) / duration) < 0) {
                    step = 524288;
                }
                int shift = minInt(step, distance);
                gem.x += targetX > gem.x ? shift : -shift;
            }
            return;
        }
        int limitY = (15 + (row - 1) * 14) * 3404;
        int newY = gem.y - 47662 * (clock - lastStepTime) / duration;
        // A negative elapsed time would move the gem down. Setting 0 lets maxInt snap the gem to
        // limitY instead.
        if (gem.y < newY) {
            newY = 0;
        }
        gem.y = maxInt(limitY, newY);
    }

    private static boolean hasLanded(Gem gem) {
        boolean landed = false;
        if (columnTopY(gem.column) <= gem.y || 575342 <= gem.y) {
            landed = true;
        }
        return landed;
    }

    // fixed-point y just above the top of the given column
    private static int columnTopY(int column) {
        return 98716 + (columnTops[column] - 1) * 47662;
    }

    private static void drawScreen() {
        if (gameState != 1 && gameState != 5) {
            if (gameState == 2) {
                drawPanels();
                String text;
                if (isBonusLevel()) {
                    text = messages[45];
                } else {
                    String rank = null;
                    if (level <= 3) {
                        rank = messages[55];
                    } else if (level <= 6) {
                        rank = messages[56];
                    } else if (level <= 9) {
                        rank = messages[57];
                    } else if (level > 9) {
                        rank = messages[58];
                    }
                    int remaining;
                    // The shown level score closes two thirds of the gap each frame, at least 1. A
                    // gap of 900 adds 600, then 200, then 66. modeStartTime follows the clock until
                    // the target is reached.
                    if ((remaining = level * 1000 - displayedLevelScore) > 0) {
                        int step = remaining * 2 / 3;
                        int increment = 1;
                        if (step > 0) {
                            increment = step;
                        }
                        displayedLevelScore += increment;
                        if (displayedLevelScore < level * 1000) {
                            modeStartTime = clock;
                        }
                    }
                    String[] params = {new StringBuffer().append(level).toString(), rank,
                            new StringBuffer().append(displayedLevelScore).toString()};
                    text = formatString(messages[44], params);
                }
                drawLevelFrame(text);
            } else if (gameState == 4) {
                if (advanceIntroAnimation()) {
                    String text;
                    if (isBonusLevel()) {
                        text = messages[47];
                    } else {
                        String[] params = {new StringBuffer().append(level).toString(),
                                new StringBuffer().append(dropsLeft).toString()};
                        text = formatString(messages[46], params);
                    }
                    drawLevelFrame(text);
                }
            } else if (gameState == 3) {
                drawPanels();
                drawLevelFrame(messages[48]);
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
            drawDropsLeft();
            drawLevel();
            if (needsRedraw || boardChanged) {
                drawBoardGems(false);
            }
            trySpawnLargeEffect();
            drawNextPieceBox();
            drawLaneStrip();
            if (needsRedraw || fallingGemCount > 0) {
                drawActiveGems();
            }
            if (needsRedraw || handGemCount > 0) {
                drawPlayerGems(true);
            }
            drawSideArt();
            drawBoardBorder();
            drawMessageList();
        }
        needsRedraw = false;
    }

    private static boolean advanceIntroAnimation() {
        drawPanels();
        drawPlayerGems(false);
        drawBoardGems(true);
        trySpawnLargeEffect();
        // introStep grows once per 100 ticks, so the message box appears after about 400 ticks.
        if (clock - lastIntroStepTime >= 100) {
            lastIntroStepTime = clock;
            introStep++;
        }
        return introStep >= 4;
    }

    private static void drawPanels() {
        clearScreen();
        drawBackground();
        drawScreenBorder();
        drawSoftKeyArrows();
        drawScore();
        drawBoardBorder();
        trySpawnLargeEffect();
        drawNextPieceBox();
        drawSideArt();
        drawLaneStrip();
        drawDropsLeft();
        drawLevel();
        drawSideIcon();
        drawMessageList();
    }

    private static void clearScreen() {
        graphics.setColor(7798784);
        graphics.fillRect(0, 0, SCREEN_WIDTH, 220);
        graphics.setColor(16777215);
    }

    private static void drawSideIcon() {
        drawSprite(30, 170, 13, Graphics.TOP | Graphics.RIGHT, 0);
    }

    private static void drawSideArt() {
        drawSprite(4, 91, 71, Graphics.TOP | Graphics.LEFT, 0);
    }

    private static void drawScore() {
        int difference;
        if ((difference = score - displayedScore) > 0) {
            int step = difference / 3;
            int increment = 1;
            if (step > 0) {
                increment = step;
            }
            displayedScore += increment;
        }
        graphics.setColor(7798784);
        graphics.fillRect(42, 192, 91, 15);
        graphics.setColor(13373713);
        graphics.drawRect(42, 192, 91, 15);
        graphics.setColor(16777215);
        String text = formatThousands(displayedScore);
        drawGlyphs(text, 94, 199, Graphics.HCENTER | Graphics.VCENTER);
        drawSprite(31, 94 - (textWidth(text) >> 1) - 1, 199, Graphics.VCENTER | Graphics.RIGHT, 0);
    }

    private static void drawDropsLeft() {
        graphics.setColor(7798784);
        graphics.fillRect(91, 93, 78, 15);
        graphics.setColor(13373713);
        graphics.drawRect(91, 93, 78, 15);
        // blink when 20 or less is left
        if (dropsLeft <= 20) {
            if (clock - lastSwapTime >= 500) {
                lastSwapTime = clock;
                dropsCounterVisible = !dropsCounterVisible;
            }
        } else {
            dropsCounterVisible = true;
        }
        if (dropsCounterVisible) {
            graphics.setColor(16777215);
            // This draws the previous frame's shownDropsLeft and takes dropsLeft only afterwards, so
            // the shown value lags one frame.
            drawGlyphs(new StringBuffer().append(shownDropsLeft).toString(), 149, 100, Graphics.VCENTER | Graphics.RIGHT);
            shownDropsLeft = dropsLeft;
        }
    }

    private static void drawLevel() {
        graphics.setColor(7798784);
        graphics.fillRect(114, 122, 55, 19);
        graphics.setColor(13373713);
        graphics.drawRect(114, 122, 55, 19);
        graphics.drawRect(116, 124, 51, 15);
        graphics.setColor(16777215);
        // Like drawDropsLeft, this draws the previous frame's value before taking level.
        drawGlyphs(new StringBuffer().append(shownLevel).toString(), 149, 131, Graphics.VCENTER | Graphics.RIGHT);
        shownLevel = level;
        drawSprite(32, 125, 131, Graphics.HCENTER | Graphics.VCENTER, 0);
    }

    private static void drawBackground() {
        setClipRect(0, 0, SCREEN_WIDTH, 220);
        int y = 0;
        for (int row = 0; row < 13; row++) {
            int x = 0;
            for (int column = 0; column < 10; column++) {
                if (row < 6) {
                    drawSprite(1, x, y, Graphics.TOP | Graphics.LEFT, 0);
                } else if (row == 6) {
                    drawSprite(2, x, y, Graphics.TOP | Graphics.LEFT, 0);
                } else if (row > 6) {
                    drawSprite(3, x, y, Graphics.TOP | Graphics.LEFT, 0);
                }
                x += 18;
            }
            // the middle strip is two tiles high
            if (row == 6) {
                y += 18;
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
        drawHLine(0, 0, 3);
        drawVLine(0, 0, 3);
        drawHLine(172, 219, 175);
        drawVLine(175, 216, 219);
    }

    private static void drawSoftKeyArrows() {
        if (215 - getFontHeight(0) - 2 > 220) {
            drawSoftKeys(53, 54);
            return;
        }
        drawSprite(28, 6, 200, Graphics.TOP | Graphics.LEFT, 0);
        drawSprite(29, 152, 200, Graphics.TOP | Graphics.LEFT, 0);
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
        for (int i = 0; i < 3; i++) {
            y += 14;
            graphics.drawLine(92, y, 104, y);
        }
        graphics.setColor(16777215);
    }


  private static void drawLaneStrip()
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

    for (int i = 0; i < 6; i++) {
      grid_x += 14;
      graphics.drawLine(grid_x, 16, grid_x, 16 + 12);
    }

    drawSprite(34, laneX() + 1, 16, Graphics.TOP | Graphics.LEFT, 0);

    graphics.setColor(16777215);
  }

  private static void drawActiveGems() {
    for (int i = 0; i < fallingGemCount; i++) {
      drawGem(fallingGems[i], false, true);

      if ((fallingGems[i].landed) && (fallingGems[i].bounceStep > 0) && (fallingGems[i].bounceStep <= 3)) {
        int y = stackedLandingY(
          columnTopY(fallingGems[i].column), i) / 3404 + 
          14;
        drawArrow(fallingGems[i].bounceStep, 
          y, 
          fallingGems[i].column);
      }
    }
  }

  private static void drawPlayerGems(boolean jitterFirst) {
    for (int i = 0; i < handGemCount; i++)
      if (i == 4) {
        setClipRect(91, 57, 14, 14);
        drawGem(handGems[i], false, false);
        setClipRect(0, 0, SCREEN_WIDTH, 220);
      } else {
        drawGem(handGems[i], (i == 0) && 
          (jitterFirst), false);
      }
  }

  private static void drawGem(Gem gem, boolean canJitter, boolean animate)
  {
    int linear_x = gem.x;
    int linear_y = gem.y;

    // Jitter the gem during the last 200 ms before the next step.
    if ((canJitter) && 
      (levelStarted) && 
      (clock - lastStepTime >= stepInterval - 200) && 
      (clock - lastShakeTime >= 100)) {
      lastShakeTime = clock;

      byte shakePhase;
      if ((shakePhase = (byte)(shakeStep % 5)) == 0) {
        linear_x -= 300;
      } else if (shakePhase == 1) {
        linear_x += 300;
        linear_y += 300;
      } else if (shakePhase == 2) {
        linear_x += 300;
        linear_y -= 300;
      } else if (shakePhase == 3) {
        linear_x -= 300;
        linear_y -= 300;
      } else if (shakePhase == 4) {
        linear_y += 300;
      }
      shakeStep += 1;
    }
    int pixelX = linear_x / 6241 + 1;
    int pixelY = linear_y / 3404 + 1;
    int gem_frame = 0;
    int sprite_id;
    if (gem.type == 0) {
      return;
    }
    if (gem.type == 4) {
      sprite_id = 11;
    } else if (gem.type == 5) {
      sprite_id = 12;
    } else if (gem.type == 6) {
      sprite_id = 13;
    } else if (gem.type == 7) {
      sprite_id = 14;
    } else if (gem.type == 8) {
      sprite_id = 15;
    } else if (gem.type == 9) {
      sprite_id = 16;
    } else if (gem.type == 10) {
      sprite_id = 17;
    } else if (gem.type == 11) {
      sprite_id = 18;
    } else if (gem.type == 12) {
      sprite_id = 19;
    } else if (gem.type == 13) {
      sprite_id = 20;
    } else if (gem.type == 2)
    {
      if (animate) {
        gem.frame = (byte)(gem.frame + 1);
        if (gem.frame > 2) {
          gem.frame = 0;
        }
      }
      sprite_id = 21 + gem.frame;
    } else if (gem.type == 3)
    {
      gem_frame = 0;
      if (gem.frame == 1) {
        gem_frame = 1;
      } else if (gem.frame == 2) {
        gem_frame = 2;
      } else if (gem.frame == 3) {
        gem_frame = 3;
      }
      if (animate) {
        gem.frame = (byte)((byte)(gem.frame + 1) % 4);
      }
      sprite_id = 27;
    } else if (gem.type == 29) {
      sprite_id = 24;
    } else if (gem.type == 30) {
      sprite_id = 25;
    } else if (gem.type == 31) {
      sprite_id = 26;
    } else {
      return;
    }
    drawSprite(sprite_id, pixelX, pixelY, Graphics.TOP | Graphics.LEFT, gem_frame);
  }

  private static void drawBoardBackground()
  {
    graphics.setColor(0);
    setClipRect(7, 29, 84, 154);

    fillGradient(8, 29, 83, 154, 
      592321, 0, 40);
    graphics.setColor(16777215);
    setClipRect(0, 0, SCREEN_WIDTH, 220);
  }

  private static void drawBoardGems(boolean animating)
  {
    drawBoardBackground();

    resetGem(tempGem);
    int initial_pixel_x = 7 * 6241;
    tempGem.x = initial_pixel_x;
    tempGem.y = 29 * 3404;

    for (int row = 0; row <= 10; row++) {
      for (int col = 0; col <= 5; col++) {
        tempGem.type = boardCells[(row * 6 + col)];

        if (tempGem.type != 0) {
          // During the intro the gems are drawn with the appearing sprites.
          if ((animating) && (introStep < 4)) {
            if (introStep == 0)
              tempGem.type = 31;
            else if (introStep == 1)
              tempGem.type = 30;
            else if (introStep == 2) {
              tempGem.type = 29;
            }
          }
          drawGem(tempGem, false, false);
        }

        tempGem.x += 87381;
      }

      tempGem.x = initial_pixel_x;
      tempGem.y += 47662;
    }
  }

  private static void drawBoardBorder()
  {
    graphics.setColor(7798784);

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

  private static void moveLaneLeft()
  {
    // The lane stays within 0..5.
    if (handLane > 0)
      handLane -= 1;
  }

  private static void moveLaneRight()
  {
    if (handLane < 5)
      handLane += 1;
  }

  private static void tryDropHeadGem()
  {
    if (!levelStarted) {
      levelStarted = true;
    }
    if (countdownActive) {
      if ((isHandAligned()) && (clock - lastCountdownTime >= 500)) {
        lastCountdownTime = clock;
        updateCountdown();
      }
    } else
      resetIdleTimer();
  }

  private static void updateCountdown()
  {
    if (dropsLeft > 0) {
      startHandDrop();

      if ((handGems[0].type == 2) || 
        (handGems[0].type == 3)) {
        clearPendingFlags();
        playSound(6, 1);
        bonusArmed = true;
      }

      dropsLeft -= 1;

      if (dropsLeft == dropsTotal >> 1) {
        showText(messages[59], 
          16772642, 
          49, 
          106, 
          500, 
          7798784, 
          true);
      }

      if (dropsLeft == 20) {
        showText(messages[60], 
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
        showText(messages[61], 
          16772642, 
          49, 
          106, 
          500, 
          7798784, 
          true);
        stepInterval = (stepInterval * 7 / 10);
      }

      addScore(1, -1, -1);

      if (dropsLeft > 4) {
        spawnNextGem();
      }
      shakeStep = 0;

      if (!anyPending()) {
        playSound(1, 1);
        dropSoundPlaying = true;
        dropSoundTime = clock;
      }

      if (dropsLeft <= 0) {
        setMode(5);
        effectSpawnDelay = 200;
      }
    }
  }

  private static void trySwapHandGems()
  {
    if (clock - lastSwapTime >= 200) {
      lastSwapTime = clock;
      swapHandGems(0, 1);
    }
  }

  private static void startBonusLevel()
  {
    for (int i = 0; i < 66; i++) {
      boardCells[i] = bonusBoard[i];
    }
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

    if (!arraysAllocated)
      slots = new Slot[33];
    for (int i = 0; i < slots.length; i++) {
      if (!arraysAllocated)
        slots[i] = new Slot();
      slots[i].value = 0;
      slots[i].col = -1;
      slots[i].row = -1;
    }
    activeSlot = -1;

    if (!arraysAllocated) {
      matched = new boolean[66];
    }
    for (int i = 0; i < matched.length; i++) {
      matched[i] = false;
    }

    if (!arraysAllocated) {
      excludedKinds = new int[0];
    }
    clearFillStack();

    // Reroll random cells until they do not start a group of three.
    for (int row = 0; row <= 10; row++) {
      for (int col = 0; col <= 5; col++) {
        if (boardCells[(row * 6 + col)] == 1) {
          do {
            clearFillStack();

            boardCells[(row * 6 + col)] = randomInRange(4, level >= 3 ? 13 : 11);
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
      tempGem.x = 567931;
      tempGem.y = ((15 + i * 14) * 3404);

      if (i < 3)
        tempGem.type = 2;
      else if (i % 2 == 0)
        tempGem.type = 2;
      else {
        tempGem.type = randomSpawnType();
      }
      pushHandGem(tempGem);
    }
    countdownActive = true;

    msgHead = 0;
    msgCount = 0;
    effectSpawnDelay = 20000;
    needsRedraw = true;
  }

  private static void nextLevel(boolean raiseLevel)
  {
    introStep = 0;
    lastIntroStepTime = clock;
    bonusStreak = 0;
    chainLength = 0;
    if (raiseLevel) {
      level += 1;
    }
    // From level 9 on, a bonus level is handed to startBonusLevel and saved at once, skipping the
    // shared setup below.
    if (level >= 9) {
      if (isBonusLevel()) {
        startBonusLevel();
        saveGameState();
        return;
      }

      for (int i = 0; i < 66; i++) {
        boardCells[i] = endlessBoard[i];
      }
      levelParams[0] = endlessParams[0];
      levelParams[1] = endlessParams[1];
      levelParams = readCachedInts(resourceOffsets[80], 
        resourceOffsets[81], 
        resourceOffsets[82], 
        null);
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
      if (level == 1) {
        for (int i = 0; i < 66; i++) {
          boardCells[i] = level1Board[i];
        }
        levelParams[0] = level1Params[0];
        levelParams[1] = level1Params[1];
      } else if (level == 2) {
        for (int i = 0; i < 66; i++) {
          boardCells[i] = level2Board[i];
        }
        levelParams[0] = level2Params[0];
        levelParams[1] = level2Params[1];
      } else if (level == 3) {
        for (int i = 0; i < 66; i++) {
          boardCells[i] = level3Board[i];
        }
        levelParams[0] = level3Params[0];
        levelParams[1] = level3Params[1];
      } else if (level == 4) {
        for (int i = 0; i < 66; i++) {
          boardCells[i] = level4Board[i];
        }
        levelParams[0] = level4Params[0];
        levelParams[1] = level4Params[1];
      } else if (level == 5) {
        for (int i = 0; i < 66; i++) {
          boardCells[i] = level5Board[i];
        }
        levelParams[0] = level5Params[0];
        levelParams[1] = level5Params[1];
      } else if (level == 6) {
        for (int i = 0; i < 66; i++) {
          boardCells[i] = level6Board[i];
        }
        levelParams[0] = level6Params[0];
        levelParams[1] = level6Params[1];
      } else if (level == 7) {
        for (int i = 0; i < 66; i++) {
          boardCells[i] = level7Board[i];
        }
        levelParams[0] = level7Params[0];
        levelParams[1] = level7Params[1];
      } else if (level == 8) {
        for (int i = 0; i < 66; i++) {
          boardCells[i] = level8Board[i];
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
      slots[i].value = 0;
      slots[i].col = -1;
      slots[i].row = -1;
    }
    activeSlot = -1;

    if (!arraysAllocated) {
      matched = new boolean[66];
    }
    for (int i = 0; i < matched.length; i++) {
      matched[i] = false;
    }

    if (!arraysAllocated) {
      excludedKinds = new int[0];
    }
    clearFillStack();

    // Reroll random cells until they do not start a group of three.
    for (int row = 0; row <= 10; row++) {
      for (int col = 0; col <= 5; col++) {
        if (boardCells[(row * 6 + col)] == 1) {
          do {
            clearFillStack();

            boardCells[(row * 6 + col)] = randomInRange(4, level >= 3 ? 13 : 11);
          }
          while (floodFillCount(col, row) >= 3);
          clearFillStack();
        }
      }
    }

    if (level >= 9) {
      for (int col = 0; col <= 5; col++) {
        clearCells(col, randomInRange(0, 8));
      }

    }

    levelStarted = false;

    discardHand();
    discardQueue();

    for (int i = 0; i < 5; i++) {
      resetGem(tempGem);
      tempGem.x = 567931;
      tempGem.y = ((15 + i * 14) * 3404);
      tempGem.type = randomSpawnType();

      pushHandGem(tempGem);
    }
    resetIdleTimer();

    msgHead = 0;
    msgCount = 0;
    effectSpawnDelay = 20000;

    recordBestLevel();
    saveGameState();
    needsRedraw = true;
  }

  private static void recordBestLevel()
  {
    if ((level > 1) && (level > settings[3])) {
      settings[3] = level;
      saveOptions();
    }
  }

  private static boolean saveGameState()
  {
    try {
      byteOut = new ByteArrayOutputStream();
      dataOut = new DataOutputStream(byteOut);
      dataOut.writeByte(level);

      dataOut.writeInt(score);

      for (int i = 0; i < 66; i++) {
        dataOut.writeInt(boardCells[i]);
      }

      dataOut.writeInt(scoreTableIndex);
      dataOut.writeInt(gameState);
      dataOut.writeInt(modeStartTime);

      dataOut.writeShort(handGemCount);

      for (int i = 0; i < handGemCount; i++) {
        dataOut.writeByte(handGems[i].column);
        dataOut.writeInt(handGems[i].x);
        dataOut.writeInt(handGems[i].y);
        dataOut.writeByte(handGems[i].type);
      }

      dataOut.writeInt(stepInterval);
      dataOut.writeShort(dropsLeft);

      byte[] data = byteOut.toByteArray();

      byteOut = null;
      dataOut = null;
      boolean success = writeRecord("GemDropGameState", data);
      if (success) {
        markGameSaved();
      }
      return success;
    }
    catch (Exception e) {
    }
    return false;
  }


	private static Gem newGem()
	{
		Gem freshGem = new Gem();
		freshGem.column = -1;
		freshGem.x = 0;
		freshGem.y = 0;
		freshGem.type = 0;
		freshGem.frame = 0;
		freshGem.startTime = 0;
		freshGem.startRow = -1;
		freshGem.removed = false;
		freshGem.bounceStep = 1;
		freshGem.landed = false;

		return freshGem;
	}
	
	private static void copyGem(Gem sourceGem, Gem targetGem)
	{
		targetGem.column = sourceGem.column;
		targetGem.x = sourceGem.x;
		targetGem.y = sourceGem.y;
		targetGem.type = sourceGem.type;
		targetGem.frame = sourceGem.frame;
		targetGem.startTime = sourceGem.startTime;
		targetGem.startRow = sourceGem.startRow;
		targetGem.removed = sourceGem.removed;
		targetGem.bounceStep = sourceGem.bounceStep;
		targetGem.landed = sourceGem.landed;
	}
	
	private static void resetGem(Gem targetGem)
	{
		targetGem.column = -1;
		targetGem.x = 0;
		targetGem.y = 0;
		targetGem.type = 0;
		targetGem.frame = 0;
		targetGem.startTime = 0;
		targetGem.startRow = -1;
		targetGem.removed = false;
		targetGem.bounceStep = 1;
		targetGem.landed = false;
	}

	private static int laneX()
	{
		// Each lane step (handLane) moves the x 14 across. For example, handLane 2 gives 35.
		return 7 + handLane * 14;
	}

	private static boolean isIdle()
	{
		// This is true once stepInterval has passed since lastStepTime, which resetIdleTimer and
		// startHandDrop reset.
		return (clock - lastStepTime >= stepInterval);
	}
	
	private static void setMode(int mode)
	{
		modeStartTime = clock;
		if(mode != gameState)
			needsRedraw = true;
		clearEffects();
		gameState = mode;
	}
	
	// Restores a saved game from the record store
	private static boolean loadGame()
	{
		introStep = 0;
		lastIntroStepTime = clock;
		bonusStreak = 0;
		chainLength = 0;
		barReady = true;
		byte data[];
		if ((data = readRecord("GemDropGameState")) != null)
        {
			try
			{
			    byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
				level = dataIn.readByte();
				score = dataIn.readInt();
				int i;
				// The record layout is fixed: a level byte, a score int, 66 board ints,
				// scoreTableIndex, state and modeStartTime ints, a short hand count, then byte/int/int/byte
				// per hand gem, then stepInterval and dropsLeft. Reads must stay in this order. Any read
				// failure falls to the false return, and fields assigned before it keep their new
				// values.
				for(i = 0; i < 66; i++)
					boardCells[i] = dataIn.readInt();

				scoreTableIndex = dataIn.readInt();
				gameState = dataIn.readInt();
				modeStartTime = dataIn.readInt();
				handGemCount = dataIn.readShort();
				for(i = 0; i < handGemCount; i++)
				{
					Gem savedGem;
					(savedGem = handGems[i]).column = dataIn.readByte();
					savedGem.x = dataIn.readInt();
					savedGem.y = dataIn.readInt();
					savedGem.type = dataIn.readByte();
					savedGem.frame = 0;
					savedGem.startTime = 0;
					savedGem.startRow = -1;
					savedGem.removed = false;
				}
				countdownActive = true;
				boardChanged = true;
				findBestColumns();
				minGemKind = 4;
				maxGemKind = level < 3 ? 11 : 13;
				// Arrays are built only when arraysAllocated is false. Otherwise the existing ones are
				// reused and reset below.
				if(!arraysAllocated)
					slots = new Slot[33];
				for(i = 0; i < slots.length; i++)
				{
					if(!arraysAllocated)
						slots[i] = new Slot();
					slots[i].value = 0;
					slots[i].col = -1;
					slots[i].row = -1;
				}

				activeSlot = -1;
				if(!arraysAllocated)
					matched = new boolean[66];
				for(i = 0; i < matched.length; i++)
					matched[i] = false;

				if(!arraysAllocated)
					excludedKinds = new int[0];
				stepInterval = dataIn.readInt();
				dropsLeft = dataIn.readShort();
				levelStarted = true;
				byteIn = null;
				dataIn = null;
				loadOk = true;
				effectSpawnDelay = 20000;
				barReady = false;
				return true;
			}
			catch (Exception exception) { }
        }
		effectSpawnDelay = 20000;
		barReady = false;
		loadOk = false;
		return false;
	}

	private static void markGameSaved()
	{
		flags[160] = 0;
		setNewGameAsks(true);
	}
	
	private static void deleteSavedGame()
	{
		deleteRecord("GemDropGameState");
		flags[160] = 2;
		setNewGameAsks(false);
	}
	
	private static boolean hasStoredGame()
	{
		return readRecord("GemDropGameState") != null;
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
					columnTops[col] = row;
					found = true;
					break;
				}
			if(!found)
				columnTops[col] = 11;
		}
	}
	private static boolean isBonusLevel()
	{
		return (level % 5) == 0;
	}
	private static boolean isHandAligned()
	{
		return (handGems[0].x / 6241) == laneX();
	}
	
	private static void discardHand()
	{
		for(int i = 0; i < 5; i++)
			resetGem(handGems[i]);
		handGemCount = 0;
	}
	
	private static void discardQueue()
	{
		for(int i = 0; i < fallingGemCount; i++)
			resetGem(fallingGems[i]);
		fallingGemCount = 0;	
	}
	
	private static boolean spawnNextGem()
	{
		if(dropsLeft <= 0)
			return false;
		resetGem(tempGem);
		tempGem.x = 567931;
		tempGem.y = 241684;
		// On bonus levels, every even dropsLeft spawns type 11. No gem spawns once dropsLeft reaches 0.
		tempGem.type = isBonusLevel() && dropsLeft % 2 == 0 ? 11 : randomSpawnType();
		return pushHandGem(tempGem);
	}
	
	private static void startHandDrop()
	{
		Gem   gem = takeHeadGem();  
        Gem dropGem = newGem();  

        copyGem(gem, dropGem);  

		for(int i = 0; i < handGemCount; i++)
			handGems[i].y = (15 + i * 14) * 3404;
		dropGem.startTime   = clock;
		dropGem.column = handLane;
		dropGem.x     = laneX() * 6241;  

		lastStepTime = clock;  
		enqueueGem(dropGem); 
	}
	
	private static void resetIdleTimer()
	{
		countdownActive    = true;
        lastStepTime = clock;  
	}	
	
	private static Gem takeHeadGem()
	{
        if (handGemCount <= 0) return emptyGem;

		Gem gem = newGem();
		copyGem(handGems[0], gem);
        for (int i = 1; i < handGemCount; ++i)
        {
            copyGem(handGems[i], handGems[i - 1]);
        }
        resetGem(handGems[handGemCount - 1]);

        --handGemCount;  

        return gem;
	}
	private static boolean pushHandGem(Gem addedGem)
	{
		if(handGemCount >= 5) return false;
		copyGem(addedGem, handGems[handGemCount]);
        ++handGemCount;
        return true;
	}
	private static boolean swapHandGems(int idx1, int idx2)
	{
		if(idx1 >= 5 || idx2 >= 5 || idx1 >= handGemCount || idx2 >= handGemCount)
			return false;
		if(idx1 != idx2)
		{

			int tmpType = handGems[idx1].type;
			handGems[idx1].type = handGems[idx2].type;
			handGems[idx2].type = tmpType;
			byte tmpFrame = handGems[idx1].frame;
			handGems[idx1].frame = handGems[idx2].frame;
			handGems[idx2].frame = tmpFrame;
		}
        return true;		
	}
	
	private static boolean markQueueGem(int index)
	{
		if(fallingGemCount <= 0 || index >= fallingGemCount)
			return false;
		if(fallingGems[index].type == 0)
			return false;
		fallingGems[index].removed = true;		
		return true;
	}
	
	private static void removeMarkedGems()
	{
		for(int i = 0; i < fallingGemCount; i++)
			if(fallingGems[i].removed)
			{
				resetGem(fallingGems[i]);
				for(int j = i + 1; j < fallingGemCount; j++)
					copyGem(fallingGems[j], fallingGems[j - 1]);

				fallingGemCount--;
				i--;
			}

	}	
	
	private static boolean enqueueGem(Gem queuedGem)
	{
		copyGem(queuedGem, fallingGems[fallingGemCount]);
        ++fallingGemCount;
        return true;
	}
	
	// Every tenth roll widens the range of possible gem types
	private static int randomSpawnType()
	{
		spawnRollCount = ++spawnRollCount % 10;
		boolean tenthRoll = spawnRollCount == 0;
		// A tenth roll lowers the minimum from 4 to 2. The maximum is 13 from level 3 on, matching
		// maxGemKind in loadGame.
		return randomInRange(tenthRoll ? 2 : 4, level >= 3 ? 13 : 11);
	}
	
	private static void drawLevelFrame(String title)
	{
		if (!title.equals(levelFrameTitle))
		{
			levelFrameTitle = title;
			setupTextBox(512, title, 6, 13, 164, 194, 4, 4, 12, true);
		}

		int x = boxX;
		int y = boxY;
		int w = boxWidth;
		int h = boxHeight;

		setClipRect(x, y, w, h);
		graphics.setColor(7798784);
		fillGradient(x, y, w, h, 7798784, 13373713, 20);

		setClipRect(0, 0, SCREEN_WIDTH, 220);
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
		if (scrollLine > 0 ) up = true;

		boolean down = false;
		if (scrollLine < lastPageStart) down = true;
		
		drawScrollArrows(up, down);
		graphics.setColor(16772642);
		shadowColor = 0;
		drawTextLines(textFont, textX, textY, scrollLine);
		graphics.setColor(16777215);

		needsRedraw = true;
	}

	private static boolean anyPending()
	{
		return bonusArmed || fallPending || bigScoreSoundPlaying
			|| dropSoundPlaying || bonusSeen || bonusFlag || bonusPending;
	}
	
	private static void clearPendingFlags()
	{
		stopAllSounds();

		bonusArmed = false;
		fallPending = false;
		dropSoundPlaying = false;
		bonusSeen = false;
		bonusFlag = false;
		bonusPending = false;
	}	

	private static void trySpawnSmallEffect()
	{
		// The next spawn waits a random span between half and all of effectSpawnDelay since the
		// last one. With 20000, that is 10000 to 20000.
		if(now - lastEffectSpawn > effectSpawnDelay - randomInRange(0, effectSpawnDelay >> 1))
		{
			int minCorner = 0;
			int maxCorner = 0;
			int x = 0;
			int y = 0;
			
			// The two upper corners are only possible when menuStack[menuDepth] (the menu shown) is 1.
			if(menuStack[menuDepth] != 1)
				minCorner = 2;
			maxCorner = 3;
			if(minCorner > maxCorner)
			{
				updateEffects();
				return;
			}
			int i = randomInRange(minCorner, maxCorner);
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
			lastEffectSpawn = now;
		}
		updateEffects();
	}	
	
	private static void trySpawnLargeEffect()
	{
		if(now - lastEffectSpawn > effectSpawnDelay - randomInRange(0, effectSpawnDelay >> 1))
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
			lastEffectSpawn = now;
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
					// Only a freed newest entry moves the head back; a freed older one stays as
					// an empty slot, which the loop steps past.
					if(head == effectHead)
					{
						effectSize--;
						effectHead--;
						if(effectHead < 0)
							effectHead = 9;
					}
			
				} 
				else
				{
					int x = effects[head].x;
					int y = effects[head].y;
					graphics.setColor(16777215);
					if(effects[head].stage == 1 || effects[head].stage == 5)
					{
						drawSprite(7, x, y, Graphics.TOP | Graphics.LEFT, 0);
					} else
					if(effects[head].stage == 2 || effects[head].stage == 4)
					{
						drawSprite(6, x, y, Graphics.TOP | Graphics.LEFT, 0);
					} else
					if(effects[head].stage == 3)
					{
						drawSprite(5, x, y, Graphics.TOP | Graphics.LEFT, 0);
					}
					// lastEffectStep is shared by all entries. Once one entry advances and resets it,
					// the others see a zero gap, so at most one entry moves a stage per pass, at
					// least 120 apart.
					if(now - lastEffectStep > 120)
					{
						lastEffectStep = now;
						effects[head].stage++;
					}
				}
			}
			head--;
			if(head < 0)
				head = 9;
		}
	}
	
	private static void addEffect(int x, int y)
	{
		effectHead = (byte)((effectHead + 1) % 10);
		if(effectSize < 10)
			effectSize++;
		Effect sparkle;
		(sparkle = newEffect()).x = x;
		sparkle.y = y;
		sparkle.stage = 1;
		effects[effectHead] = sparkle;
	}
	
	private static Effect newEffect()
	{
		Effect sparkle = new Effect();
		resetEffect(sparkle);
		return sparkle;
	}
	
	private static void resetEffect(Effect sparkle)
	{
		sparkle.x = 0;
		sparkle.y = 0;
		sparkle.stage = 0;
	}
	
	private static void clearEffects()
	{
		for(int i = 0; i < effectSize; i++)
			resetEffect(effects[i]);
		effectSize = 0;
	}	
	
    private static void resetLayout() {
        fallingGems = new Gem[66];
        pendingIndices = new int[66];
        for (int i = 0; i < 66; i++) {
            fallingGems[i] = newGem();
        }
        handGems = new Gem[5];
        for (int i = 0; i < 5; i++) {
            handGems[i] = newGem();
        }
        tempGem = newGem();
        emptyGem = newGem();
        boardCells = new int[66];
        columnTops = new int[6];
        floatingMessages = new Message[10];
        effects = new Effect[10];
        for (int i = 0; i < 10; i++) {
            floatingMessages[i] = new Message();
            effects[i] = newEffect();
        }
        levelParams = new int[2];
        // resourceOffsets[26..85] holds 20 triples (resource id, byte offset, byte length): the ten
        // boards, then the ten parameter pairs, in field order.
        int[][] tables = new int[20][];
        for (int i = 0; i < 20; i++) {
            tables[i] = readCachedInts(resourceOffsets[26 + i * 3], resourceOffsets[27 + i * 3], resourceOffsets[28 + i * 3], null);
        }
        level1Board = tables[0];
        level2Board = tables[1];
        level3Board = tables[2];
        level4Board = tables[3];
        level5Board = tables[4];
        level6Board = tables[5];
        level7Board = tables[6];
        level8Board = tables[7];
        endlessBoard = tables[8];
        bonusBoard = tables[9];
        level1Params = tables[10];
        level2Params = tables[11];
        level3Params = tables[12];
        level4Params = tables[13];
        level5Params = tables[14];
        level6Params = tables[15];
        level7Params = tables[16];
        level8Params = tables[17];
        endlessParams = tables[18];
        bonusParams = tables[19];
    }

    private static void refreshScreen() {
        clearScreen();
        drawBackground();
        drawScreenBorder();
        if (!drawingLoadingBar) {
            trySpawnSmallEffect();
        }
    }

    private static int markMatches(int column, int row) {
        clearFillStack();
        return floodFillCount(column, row);
    }

    // A saved game exists: "New game" (entry 1, a game command) then asks before it starts anew.
    private static void setNewGameAsks(boolean saved) {
        setTableEntry(1, 3, saved ? 1 : 0);
    }

    private static String getConfirmQuestion(int entry) {
        if (entry == 9) {
            return messages[22];
        }
        if (entry == 1) {
            return messages[23];
        }
        return null;
    }

    // The level spinner of menu 6: the value between two arrows, centred under the title.
    private static void initLevelSpinner(int menu) {
        level = 1;
        spinnerHeight = getFontHeight(512);
        spinnerTopY = 40;
        spinnerWidth = 60;
        spinnerLeftX = 88 - (spinnerWidth >> 1);
        spinnerRightX = spinnerLeftX + spinnerWidth;
    }

    private static void applyMenuCommand(int entry) {
        if (entry == 0) {
            stopAllSounds();
            loadPage(2);
            loadSoundBank(1);
            if (loadGame()) {
                gameRunning = true;
                resumeRequested = true;
            }
        }
        if (entry == 1) {
            pushMenu(6);
        }
        if (entry == 15) {
            clearSession();
            resetTiming();
            gameRunning = false;
            inGame = false;
            needsRedraw = true;
            updateMenu();
        }
    }

    private static void startNewGame() {
        stopAllSounds();
        loadPage(2);
        loadSoundBank(1);
        score = 0;
        displayedScore = 0;
        setMode(4);
        nextLevel(false);
        arraysAllocated = true;
    }

    private static void clearSession() {
        discardQueue();
        discardHand();
        clearEffects();
        msgHead = 0;
        msgCount = 0;
        clearPendingFlags();
    }

    private static void handleKeyPress(int key) {
        if (isKeyInSet(key, 43)) {
            resetState();
            return;
        }
        if (gameState == 1) {
            if (isKeyInSet(key, 131087)) {
                moveLaneLeft();
            }
            if (isKeyInSet(key, 131085)) {
                moveLaneRight();
            }
        }
        if (gameState >= 2 && gameState <= 4) {
            if (isKeyInSet(key, 131072)) {
                scrollText(3);
            }
            if (isKeyInSet(key, 131074)) {
                scrollText(1);
            }
        }
    }

    // Returns false when the session ends. The keys held on a change of mode are dropped, so
    // the next screen waits for a new press. During the name entry (readText's loop) only the
    // timing moves on, for the multi-tap timeout and the caret.
    private static boolean updateFrame() {
        if (textInputActive) {
            updateTiming();
            return true;
        }
        repaintNeeded = true;
        int head = msgHead;
        int count = msgCount;
        for (int i = 0; i < count; i++) {
            updateMessage((head + i) % 10);
        }
        if (fallPending && clock - scoreSoundTime > 1000) {
            fallPending = false;
        }
        if (bigScoreSoundPlaying && clock - bigScoreSoundTime > 1000) {
            bigScoreSoundPlaying = false;
        }
        if (dropSoundPlaying && clock - dropSoundTime > 1000) {
            dropSoundPlaying = false;
        }
        if (gameState == 4) {
            if (introStep >= 4 && isKeyDown(196612)) {
                setMode(1);
                resetIdleTimer();
                resetKeys();
            }
            return true;
        }
        if (gameState == 1 || gameState == 5) {
            for (int i = 0; i < handGemCount; i++) {
                slideGem(handGems[i], i);
            }
            if (gameState == 1) {
                if (isIdle() || isKeyDown(196612) || isKeyDown(131074)) {
                    tryDropHeadGem();
                }
                if (isKeyDown(131072)) {
                    trySwapHandGems();
                }
            }
            boolean landed = fallingGemCount > 0;
            for (int i = 0; i < fallingGemCount; i++) {
                move(fallingGems[i], i);
                if (!fallingGems[i].landed || fallingGems[i].bounceStep < 5) {
                    landed = false;
                }
            }
            if (fallingGemCount > 0) {
                boardChanged = true;
            }
            if (landed) {
                settleGems();
                for (int column = 0; column < 6; column++) {
                    if (columnTops[column] < 0) {
                        setMode(3);
                        playSound(4, 1);
                        resetKeys();
                        return true;
                    }
                }
            }
            if (gameState == 5 && fallingGemCount == 0) {
                score += level * 1000;
                displayedLevelScore = 0;
                setMode(2);
                resetKeys();
            }
            return true;
        }
        if (!isKeyDown(196612)) {
            return true;
        }
        if (gameState == 2) {
            setMode(4);
            nextLevel(true);
            resetKeys();
            return true;
        }
        if (gameState == 3) {
            drawLabel(readText(messages[24], messages[32], 0, 8), score, level);
            deleteSavedGame();
            setPendingMenu(7);
            return false;
        }
        return true;
    }

    private static void drawNameEntry() {
        refreshScreen();
        shadowColor = 0;
        graphics.setColor(0xffee22);
        drawText(513, inputTitle, 88, 13, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        drawText(512, caretVisible ? new StringBuffer().append(inputText).append('_').toString() : inputText, 88, 100, Graphics.TOP | Graphics.HCENTER);
        drawSoftKeys(25, 26);
    }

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
		gameThread = new Thread(this);
	}
}
