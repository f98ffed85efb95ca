import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that also holds the game state; the methods shown turn packed frames from resources into
 * Images by encoding each one as an in-memory PNG.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int crcValue;
    public static int pngPos;
    public static int pngLength;
    public static boolean rgbaFrame;
    public static final byte[] TAG_IHDR = "IHDR".getBytes();
    public static final byte[] TAG_PLTE = "PLTE".getBytes();
    public static final byte[] TAG_tRNS = "tRNS".getBytes();
    public static final byte[] TAG_IEND = "IEND".getBytes();
    public static final byte[] TAG_IDAT = "IDAT".getBytes();
    public static short[][] colorTables;
    public static boolean animReady = false;
    public static byte[] pngData = new byte[4096];
    public static byte[] pngBuffer = new byte[8996];
    public static int framePalette;
    public static boolean frameSkipping;
    public static int frameW;
    public static int frameH;
    public static byte[] frameData = new byte[8996];
    public static int blitX;
    public static Image[] frameSprites = new Image[49];
    public static int[] frameFlags = new int[49];
    public static int frameOffsets;
    public static boolean[] soundFlags;
    public static Player[] players;
    public static ToneControl[] toneControls;
    public static PlayerListener playerListener;
    public static boolean soundBusy = false;
    public static VolumeControl volumeControl;
    public static Font FONT_SMALL = Font.getFont(0, 0, 8);
    public static Font FONT_BOLD_MEDIUM = Font.getFont(64, 1, 0);
    public static Font FONT_BOLD = Font.getFont(64, 1, 16);
    public static Font FONT_SMALL_INFO = Font.getFont(0, 0, 8);
    public static int keyCode;
    public static int lastKeyCode = -1;
    public static int repeatKeyCode = -1;
    public static Graphics graphics = null;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewWidth = 176;
    public static int viewHeight = 220;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static boolean keyPressed;
    public static int keyHoldTime;
    public static boolean keyReleased;
    public static int cursorX;
    public static int cursorY;
    public static int scrollX;
    public static int scrollY;
    public static int scrollStep;
    public static int[] boundsRect = new int[4];
    public static byte[] mapLayer;
    public static byte[] mapFlags;
    public static short[] atlas;
    public static int[] offsetTable;
    public static boolean loadingDone;
    public static boolean loadingStarted;
    public static byte loadingStep;
    public static boolean resourceOpen;
    public static int resourcePos;
    public static DataInputStream midiStream;
    public static String[] message = new String[66];
    public static int[] roleMaxStats = new int[20];
    public static boolean[] notFound = new boolean[110];
    public static boolean[] done = new boolean[20];
    public static int menuIndex = 0;
    public static boolean repaintNeeded;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Graphics screenGraphics;
    public static boolean paused = false;
    public static boolean saveDirty;
    public static ByteArrayOutputStream saveBytesOut;
    public static DataOutputStream saveOut;
    public static ByteArrayInputStream saveBytesIn;
    public static DataInputStream saveIn;
    public static boolean soundEnabled;
    public static boolean vibraEnabled;
    public static boolean musicEnabled;
    public static boolean hintsEnabled;
    public static boolean tutorialShown;
    public static boolean gameSaved;
    public static GameController controller;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int frameCounter;
    public static Object lock = new Object();
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean fireHeld;
    public static boolean softHeld;
    public static int gameState;
    public static String statusText;
    public static int[] menuItems = new int[5];
    public static int[] menuValues = new int[5];
    public static int[] stats = new int[6];
    public static int level;
    public static int score;
    public static int highScore;
    public static int lives;
    public static int stage;
    public static int timeLeft;
    public static int bonus;
    public static int combo;
    public static int moves;
    public static int targetScore;
    public static int bestCombo;
    public static int playTime;
    public static int[] labelColors;
    public static String[] labelStrings;
    public static int listTop;
    public static int listSize;
    public static int listCursor;
    public static int listScroll;
    public static int[] entryIds = new int[140];
    public static String[] entryNames = new String[140];
    public static String[] entryTexts = new String[140];
    public static byte[] textData;
    public static int textPos;
    public static int textLength;
    public static boolean textDone;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogLines;
    public static int dialogLineHeight;
    public static int dialogScroll;
    public static int dialogPage;
    public static int dialogPages;
    public static int dialogTimer;
    public static int dialogPadding;
    public static int dialogColor;
    public static int dialogBorder;
    public static String dialogTitle;
    public static String dialogText;
    public static int dialogResult;
    public static String inputText;
    public static boolean inputActive;
    public static int boardX;
    public static int boardY;
    public static int boardWidth;
    public static int boardHeight;
    public static byte[] cellHead;
    public static byte[] cellNext;
    public static boolean boardReady;
    public static Random random;
    public static int[] cellColors;
    public static Shot[] shots;
    public static boolean[] cellMarked;
    public static int shotCount;
    public static int[] xTable;
    public static int selX;
    public static int selY;
    public static int swapX;
    public static int swapY;
    public static int swapTimer;
    public static int swapDir;
    public static boolean swapping;
    public static boolean swapBack;
    public static Actor[] actors;
    public static int actorCount;
    public static int actorTimer;
    public static boolean falling;
    public static int gemDropX;
    public static int gemDropY;
    public static int gemHold;
    public static int gemChain1;
    public static int gemChain2;
    public static int gemCount;
    public static int gemCoolDown;
    public static int clearC;
    public static int bossMaxHp;
    public static boolean chainActive;
    public static boolean clearing;
    public static boolean dropping;
    public static int hintTimer;
    public static boolean hintShown;
    public static boolean autoMove;
    public static int hintX;
    public static int hintY;
    public static Gem[] gems;
    public static short gemTotal;
    public static int[] gemCounts;
    public static int gemIndex;
    public static Gem[] spareGems;
    public static short spareCount;
    public static boolean bossActive;
    public static int bossHp;
    public static int bossX;
    public static int bossY;
    public static boolean bossHit;
    public static int bossProjectileX;
    public static int bossProjectileY;
    public static int bossProjectileType;
    public static boolean bossAttacking;
    public static int[] bossPattern;
    public static int bossProjectileSpeed;
    public static byte atkTimer;
    public static int bossSpecialTimer;
    public static byte atkAlt;
    public static byte gameOverCounter;
    public static boolean gameOver;
    public static int shopTimer;
    public static int shopMsgTimer;
    public static byte gemItm;
    public static int shopCache;
    public static int agiBuffer;
    public static int atkBuffer;
    public static int defBuffer;
    public static int luckBuffer;
    public static short gemPt1;
    public static short gemPt2;
    public static short gemPt3;
    public static int buyCost;
    public static String currentName;
    public static boolean finished;
    public static boolean nameEditing;
    public static int nameEditPos;
    public static boolean shopOpen;
    public static String shopAmount;
    public static Gem gemAnim;
    public static boolean itemSelected;
    public static boolean itemBought;
    public static int shopBuyX;
    public static boolean shopScrolling;
    public static int shopPrevY;
    public static boolean helpShown;
    public static int helpPage;
    public static boolean effectActive;
    public static int effectTimer;
    public static boolean immortal;
    public static boolean heroDying;
    public static boolean heroHitEnemy;
    public static int[] sfxSpeedTable;
    public static int[] freqStart;
    public static int[] freqEnd;
    public static int[] freqSpeedUp;
    public static int[] soundOffsets;
    public static int[] levelTargets;
    public static int[] levelTimes;
    public static int[] levelColors;
    public static int[] itemPrices;
    public static int[] itemLimits;
    public static int[] heroStats;
    public static int[] heroBaseStats;
    public static int[] enemyStats;
    public static int[] enemyHp;
    public static int[] enemyAttack;
    public static int[] enemyDefense;
    public static int[] enemyRewards;
    public static int[] skillCosts;
    public static int[] skillPower;
    public static int[] skillCooldowns;
    public static Gem player;
    public static int[] effectValues;
    public static int effectX;
    public static int effectY;
    public static Effect[] effects;
    public static int effectCount;
    public static byte effectFrame;
    public static int logoX;
    public static int logoY;
    public static int logoTimer;

    /**
     * Standard CRC-32 table (reflected polynomial 0xEDB88320) as used by PNG. It is built lazily
     * on first use.
     */
    private static void buildCrcTable() {
        crcTable = new int[256];

        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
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
     * Folds into crcValue only. The caller presets it to all ones and complements the result.
     */
    private static void updateCrc(byte[] buf, int length) {
        if (crcTable == null)
            buildCrcTable();

        for (int n = 0; n < length; n++) {
            // Masking with 0xff discards the sign extension of buf[n].
            crcValue = crcTable[(crcValue ^ buf[n]) & 0xff] ^ (crcValue >>> 8);
        }
    }

    /**
     * Big-endian, as PNG stores all integers.
     */
    private static void writeIntAt(int position, int value) {
        pngData[position] = (byte) (value >>> 24);
        pngData[position + 1] = (byte) ((value >>> 16 & 0xff));
        pngData[position + 2] = (byte) ((value >>> 8 & 0xff));
        pngData[position + 3] = (byte) ((value & 0xff));
    }

    private static void writeExact(byte[] bytes, int length) {
        for (int i = 0; i < length; i++) {
            pngBuffer[pngPos++] = bytes[i];
        }
    }

    private static void writeInt(int value) {
        pngBuffer[pngPos++] = (byte) (value >>> 24);
        pngBuffer[pngPos++] = (byte) (value >>> 16);
        pngBuffer[pngPos++] = (byte) (value >>> 8);
        pngBuffer[pngPos++] = (byte) (value);
    }

    /**
     * The payload must already be in pngData, so at most 4096 bytes. As PNG requires, the CRC
     * covers the tag and data but not the length.
     */
    private static void writeChunk(byte[] tag, int length) {
        crcValue = 0xffffffff;

        writeInt(length);

        writeExact(tag, 4);

        writeExact(pngData, length);

        updateCrc(tag, 4);
        updateCrc(pngData, length);

        writeInt(crcValue ^ 0xffffffff);
    }

    // Builds a PNG file at the start of pngBuffer from the raw frame pixels found at the given offset,
    // using uncompressed deflate blocks. Returns the offset just past the consumed pixels.
    private static int encodePNG(int offset) throws Exception {
        // Every encode restarts at offset 0, so pngBuffer holds at most one PNG at a time and it
        // must be turned into an Image before the next encode.
        pngPos = 0;
        writeExact(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);

        // frameSkipping is set by blitRotated, so a transposed frame is encoded with width and
        // height swapped.
        int width = frameSkipping ? frameH : frameW;
        int height = frameSkipping ? frameW : frameH;
        int palette = framePalette;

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

        if (palette != 255) {
            // palette entries are stored as RGB565
            for (int n = 1; n < colorTables[palette].length; n++) {
                short rgb565 = colorTables[palette][n];
                int r = rgb565 >> 11 & 0x1f;
                // Expands 5-bit and 6-bit channels to 8 bits by repeating the top bits. For
                // example, r = 31 gives 248 + 7 = 255, g = 63 gives 252 + 3 = 255, and 0 stays 0.
                pngData[n * 3] = (byte) ((r << 3) + (r >> 2));
                int g = rgb565 >> 5 & 0x3f;
                pngData[n * 3 + 1] = (byte) ((g << 2) + (g >> 4));
                int b = rgb565 & 0x1f;
                pngData[n * 3 + 2] = (byte) ((b << 3) + (b >> 2));
            }
            writeChunk(TAG_PLTE, colorTables[palette].length * 3 + 3);
            // A one-byte tRNS gives an alpha only to palette index 0. PNG treats all other indices
            // as opaque.
            writeChunk(TAG_tRNS, 1);
        }

        // Start of the pixels relative to blitX. The blit methods use it as their read index into
        // frameData, and drawFrame uses it as the prefix length it copies back.
        frameOffsets = offset - blitX;

        // zlib header
        pngData[0] = 120;
        pngData[1] = -38;
        // A zlib stream may be split across IDAT chunks, which decoders join. So the 2-byte
        // header, each stored block and the checksum each get their own chunk.
        writeChunk(TAG_IDAT, 2);

        // Adler-32 runs over the uncompressed bytes, filter bytes included, modulo 65521, and
        // starts at A = 1, B = 0.
        int adlerA = 1;
        int adlerB = 0;
        // Counted in units, not bytes: one filter byte per row plus one unit per pixel. For
        // example, width 10 and height 4 gives 44 units.
        int remaining = (width + 1) * height;
        int pos = 0;

        // A do-while so that even zero units emit one empty final block, which keeps the zlib
        // stream valid.
        do {
            int blockSize = remaining;
            // Caps keep each stored block inside the 4096-byte pngData. Indexed: 4087 + 5 header
            // bytes = 4092. RGBA: 1015 units of up to 4 bytes each is at most 4060 + 5.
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
                    // Position 0 of each row is the filter byte, left as 0 (no filter). Only the
                    // other positions consume source pixels.
                    if (pos % (width + 1) != 0) {
                        // Source pixels are stored blue, green, red, alpha and are written out in
                        // PNG's red, green, blue, alpha order. Bytes are signed, so each is lifted
                        // back into 0..255 before it feeds Adler-32.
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
                // From here blockSize counts output bytes, because one RGBA unit expands to four
                // bytes while remaining was reduced in units.
                blockSize = out;
            } else {
                for (int n = 0; n < blockSize; n++) {
                    int value = 0;
                    if (pos % (width + 1) != 0) {
                        value = pngBuffer[offset++];
                    }
                    pos++;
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
            // Deflate stores LEN and NLEN low byte first. For 4092 (0x0FFC) that gives FC 0F, then
            // 03 F0.
            pngData[1] = (byte) (blockSize & 0xff);
            pngData[2] = (byte) (blockSize >>> 8 & 0xff);
            pngData[3] = (byte) (0xffff - blockSize & 0xff);
            pngData[4] = (byte) (0xffff - blockSize >>> 8 & 0xff);
            writeChunk(TAG_IDAT, blockSize + 5);
        } while (remaining > 0);

        // zlib ends with Adler-32 big-endian, B in the high half.
        writeIntAt(0, (adlerB << 16) + adlerA);
        writeChunk(TAG_IDAT, 4);
        writeChunk(TAG_IEND, 0);

        pngLength = pngPos;
        return offset;
    }

    /**
     * Loads every palette once. A failure leaves animReady false, so the next page load tries
     * again.
     */
    private static void loadPalettes() {
        if (animReady) {
            return;
        }
        try {
            openResource("p", 0L);

            int num = midiStream.readByte();
            if (num < 0) {
                num += 256;
            }

            colorTables = new short[num][];

            for (int n = 0; n < num; n++) {
                int cnt = midiStream.readByte();
                if (cnt < 0) {
                    cnt += 256;
                }

                colorTables[n] = new short[cnt];

                // Entry 0 of each table is never read from the stream and stays 0.
                for (int i = 1; i < cnt; i++) {
                    colorTables[n][i] = midiStream.readShort();
                }
            }

            animReady = true;
        } catch (Exception ex) {
        }
    }

    private static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        return Image.createImage(imageData, imageOffset, imageLength);
    }

    /**
     * Keeps an untransformed copy of the pixels in frameData and remembers where they sat, so each
     * variant can be redrawn to the same place.
     */
    private static void loadScanline(int toff, int pngSize) {
        blitX = toff;
        for (int i = 0; i < pngSize; i++) {
            frameData[i] = pngBuffer[(i + toff)];
        }
    }

    private static void blitFlipped(boolean hflip, boolean vflip) {
        frameSkipping = false;
        int wright = 1;
        int hright = 0;
        // pngBuffer is both the PNG output, written from the front, and the raw pixel source, read
        // near the end. Encoding works only while the written PNG stays below the next pixel still
        // to be read.
        int dataPos = blitX + frameOffsets;
        int index = frameOffsets;

        if (hflip) {

            wright = -1;
            dataPos += rgbaFrame ? (frameW - 1) * 4 : frameW - 1;

            if (!vflip) {
                // With hflip, each row is written right to left, leaving dataPos one before the
                // row's start, and 2 * frameW reaches the next row's end. For example, w = 3 and h
                // = 2 writes 2,1,0, then -1 + 6 = 5 and writes 5,4,3. The vertical case mirrors
                // this with -2 * frameW.
                hright = frameW * 2;
            }
        }

        if (vflip) {

            dataPos += rgbaFrame ? frameW * (frameH - 1) * 4 : frameW * (frameH - 1);

            if (!hflip) {
                hright = -frameW * 2;
            }
        }

        for (int y = 0; y < frameH; y++) {

            for (int x = 0; x < frameW; x++) {

                pngBuffer[dataPos] = frameData[index];

                if (rgbaFrame) {
                    pngBuffer[(dataPos + 1)] = frameData[(index + 1)];

                    pngBuffer[(dataPos + 2)] = frameData[(index + 2)];

                    pngBuffer[(dataPos + 3)] = frameData[(index + 3)];
                    dataPos += 4 * wright;
                    index += 4;
                } else {
                    dataPos += wright;
                    index++;
                }
            }

            dataPos += (rgbaFrame ? 4 * hright : hright);
        }
    }

    /**
     * Transposes the frame into pngBuffer: source (x, y) lands at x * frameH + y, mirrored per
     * flag. max is the step per source pixel, one output row of frameH, and min returns to the
     * next column after a source row. Steps and start are scaled by 4 for RGBA.
     */
    private static void blitRotated(boolean hflip, boolean vflip) {
        frameSkipping = true;

        // swap the stored width and height
        pngBuffer[blitX] = frameData[2];

        pngBuffer[(blitX + 1)] = frameData[3];

        pngBuffer[(blitX + 2)] = frameData[0];

        pngBuffer[(blitX + 3)] = frameData[1];

        // Example with no flips, w = 3 and h = 2: row 0 goes to 0, 2, 4; j = 6 - 6 + 1 = 1; row 1
        // goes to 1, 3, 5.
        int max = frameH;
        int min = -frameW * frameH + 1;

        int j = blitX + frameOffsets;
        int i = frameOffsets;

        if ((hflip) && (vflip)) {

            max = -frameH;
            min = frameH * frameW - 1;

            j += (rgbaFrame ? (frameW * frameH - 1) * 4 : frameW * frameH - 1);
        } else if (hflip) {

            min = -frameH * frameW - 1;

            j += (rgbaFrame ? (frameH - 1) * 4 : frameH - 1);
        } else if (vflip) {

            min = frameH * frameW + 1;

            max = -frameH;

            j += (rgbaFrame ? frameH * (frameW - 1) * 4 : frameH * (frameW - 1));
        }
        for (int y = 0; y < frameH; y++) {
            for (int x = 0; x < frameW; x++) {

                pngBuffer[j] = frameData[i];

                if (rgbaFrame) {
                    pngBuffer[(j + 1)] = frameData[(i + 1)];

                    pngBuffer[(j + 2)] = frameData[(i + 2)];

                    pngBuffer[(j + 3)] = frameData[(i + 3)];
                    j += 4 * max;
                    i += 4;
                } else {
                    j += max;
                    i += 1;
                }
            }
            j += (rgbaFrame ? 4 * min : min);
        }
    }

    /**
     * Rebuilds a transformed copy from frameData, which still holds the untransformed pixels from
     * readFrame, and then re-encodes it from blitX.
     */
    private static void drawFrame(int transform) throws Exception {
        for (int n = 0; n < frameOffsets; n++) {
            pngBuffer[(n + blitX)] = frameData[n];
        }

        // Codes: 1 transpose + hflip, 2 both flips, 3 transpose + vflip, 4 hflip, 5 vflip, 6
        // transpose, 7 transpose + both flips. Any other code re-encodes without rewriting pixels.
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

        encodePNG(blitX);
    }

    /**
     * readFrame tags frameFlags[i] and stores that variant's image at i + 1, so a match returns
     * the slot just before the transformed image. Transform 0 returns the base slot.
     */
    private static int findPageIndex(int texIndex, int transform) {
        int i = atlas[(42 + texIndex)];

        if (transform != 0) {
            int t;
            do {
                t = frameFlags[i];
                // 15 ends a frame's variant list; if the transform is absent, the terminator's
                // slot is returned. The scan relies on a match or a 15 lying ahead.
                if (t == 15)
                    break;
                i++;
            }
            while (t != transform);
        }

        return i;
    }

    private static int getPageHeight(int texIndex) {
        return frameSprites[findPageIndex(texIndex, 0)].getHeight();
    }

    private static int getPageWidth(int texIndex) {
        return frameSprites[findPageIndex(texIndex, 0)].getWidth();
    }

    /**
     * atlas[38 + index] and atlas[38 + index + 1] bound the sprite slots of a page. Frames are
     * read until the next page's first slot.
     */
    private static void loadPage(int index) {
        int texStart = atlas[38 + index];

        loadPalettes();

        // A filled first slot means the page is already loaded. Palettes are loaded first because
        // encodePNG reads colorTables.
        if (frameSprites[texStart] != null) {
            return;
        }

        try {
            openResource("g" + index, 0L);

            for (; texStart < atlas[(38 + (index + 1))]; texStart = readFrame(texStart)) {
                showLoadProgress(2, texStart);
            }

            closeResourceStream();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads one frame header (u16 width, u16 height, u8 palette with 255 meaning RGBA), the
     * pixels, then up to 15 transform codes. Returns the next free sprite slot, past all variants.
     */
    private static int readFrame(int i) {
        try {
            frameW = midiStream.readUnsignedShort();
            frameH = midiStream.readUnsignedShort();
            framePalette = midiStream.readUnsignedByte();
            int pngSize = (framePalette == 255 ? frameW * 4 : frameW) * frameH;

            // raw pixels go to the end of the buffer, the PNG is built at its start
            int limit = 8996 - pngSize - 1;

            // Example: 16x16 indexed needs 256 bytes, so the raw data sits at 8739; 16x16 RGBA
            // needs 1024 bytes and sits at 7971.
            readFully(limit, pngSize, pngBuffer);

            frameSkipping = false;
            loadScanline(limit, pngSize);

            encodePNG(limit);

            frameSprites[i] = createImage(pngBuffer, 0, pngLength);

            int flips = midiStream.readByte();

            // Only the low four bits give the variant count, so there are at most 15 variants.
            flips &= 0xF;
            if (flips > 0) {
                int[] trans = new int[flips];

                for (int k = 0; k < flips; k++) {
                    trans[k] = midiStream.readByte();
                }

                for (int k = 0; k < flips; k++) {
                    drawFrame(trans[k]);

                    frameSprites[(i + 1)] = createImage(pngBuffer, 0, pngLength);

                    frameFlags[i] = trans[k];
                    i++;
                }
                // Terminates the variant list scanned by findPageIndex.
                frameFlags[i] = 15;
            }
        } catch (Exception ex) {
        }
        // Also reached after a swallowed failure, so loadPage's loop still advances past the slots
        // filled so far.
        return ++i;
    }
}
