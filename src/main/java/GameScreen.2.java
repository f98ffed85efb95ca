import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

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

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[]   levelScores;
    public static int     cursor;
    public static int     animTick;
    public static boolean audioMuted;
    public static final byte[] chunkTypeIhdr = "IHDR".getBytes();
    public static final byte[] chunkTypePlte = "PLTE".getBytes();
    public static final byte[] chunkTypeIend = "IEND".getBytes();
    public static final byte[] chunkTypeIdat = "IDAT".getBytes();
    public static short[][]    animFrames;
    public static boolean      loadingFlag = false;
    public static byte[]  readBuffer = new byte[4096];
    public static byte[]  dataBuffer = new byte[8996];
    public static int     colorType;
    public static boolean frameSkipping;
    public static int     bufferOffset;
    public static byte[]  outputBuffer = new byte[8996];
    public static Image[] iconImages = new Image[49];
    public static boolean[]      keyHeld;
    public static Player[]       players;
    public static ToneControl[]  toneControls;
    public static PlayerListener playerListener;
    public static boolean        paused = false;
    public static VolumeControl  volumeControl;
    public static Font   bigFont         = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font   boldFont        = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font   boldLargeFont   = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font   smallFont       = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int    frameTick;
    public static int    lastFontIndex   = -1;
    public static int    lastFontClip    = -1;
    public static Graphics drawGraphics  = null;
    public static int    clipX           = 0;
    public static int    clipY           = 0;
    public static int    screenWidth     = 176;
    public static int    screenHeight    = 220;
    public static int    frameStart;
    public static int    now;
    public static int    clock;
    public static int    frameDelta;
    public static boolean paused2;
    public static int    blinkTimer;
    public static boolean dirty;
    public static int    currentTimeMs;
    public static int    cellSize;
    public static int    margin;
    public static int    averageFrameTime;
    public static int    cursorY2;
    public static int[]  frameTimeHistory = new int[4];
    public static byte[] bestLevels;
    public static byte[] loadData;
    public static short[] flags;
    public static int[]  charPositions;
    public static boolean gameActive;
    public static byte    defaultLabelChar;
    public static boolean isHinting;
    public static int     loadingDots;
    public static DataInputStream resourceStream;
    public static String[]  messages = new String[66];
    public static int[]     counters = new int[20];
    public static boolean[] flagTable = new boolean[110];
    public static boolean[] achieved = new boolean[20];
    public static int       keyQueueCount = 0;
    public static boolean   frameReady;
    public static Graphics  graphics;
    public static boolean   hasMoves;
    public static boolean   inLoadingScreen;
    public static boolean   hidden;
    public static boolean   frameReady2;
    public static boolean   needsRedraw;
    public static GameScreen instance;
    public static int    lastKeyTime;
    public static Object keyLock = new Object();
    public static boolean autoKeyEnabled;
    public static boolean autoKeyDone;
    public static int currentSlot;
    public static int cellH;
    public static int ammo;
    public static int lifeCount;
    public static int boardW;
    public static boolean exitRequested;

    private static void drawSprite(int spriteId, int x, int y, int anchor, int transform) {
        int pageWidth  = getPageWidth(spriteId);
        int pageHeight = getPageHeight(spriteId);
        // Transforms 1, 3, 6 and 7 are treated as exchanging width and height, so the anchor
        // offset is taken from the drawn size.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap   = pageWidth;
            pageWidth  = pageHeight;
            pageHeight = swap;
        }
        x -= anchorOffsetX(anchor, pageWidth);
        y -= anchorOffsetY(anchor, pageHeight);
        int pageIndex = findPageIndex(spriteId, transform);
        // Drawn with anchor 0, which MIDP treats as TOP|LEFT, so the requested anchor must already
        // be applied to x and y.
        graphics.drawImage(iconImages[pageIndex], x, y, 0);
    }

    private static void setVolume(int level) {
        if (players != null) {
            // Maps a 0..64 level onto 0..100 and clamps to 0..99; the `* 256 >> 8` leaves the
            // value unchanged. For example, level 32 gives 50 and level 64 gives 100, which is
            // clamped to 99.
            int volume = (level * 100 >> 6) * 256 >> 8;
            if (volume > 99) {
                volume = 99;
            } else if (volume < 0) {
                volume = 0;
            }
            for (int i = 0; i < 8; i++) {
                if (players[i] != null) {
                    volumeControl = (VolumeControl) players[i].getControl("VolumeControl");
                    volumeControl.setLevel(volume);
                }
            }
        }
    }

    private static void initSound() {
        keyHeld = new boolean[2];
        playerListener = new PlayerListener() {
            public final void playerUpdate(Player player, String event, Object eventData) {}
        };
        players = new Player[8];
        for (int i = 0; i < 2; i++) {
            keyHeld[i] = false;
        }
        // `paused` marks that sound has been initialised. stopAllSounds and loadSoundBank depend
        // on it.
        paused = true;
    }

    private static void loadSoundBank(int bank) {
        if (!paused) {
            initSound();
        }
        // `keyHeld` here holds one loaded flag per sound bank; there are two banks.
        if (keyHeld[bank]) {
            return;
        }
        // `flags[90 + bank]` is the first sound index of the bank and `flags[88 + bank]` its
        // count. Sound data starts at `charPositions[4 + first]` in resource "s".
        short first = flags[90 + bank];
        short count = flags[88 + bank];
        int offset  = charPositions[4 + first];
        try {
            openResource("s", offset);
            for (int i = first; i < first + count; i++) {
                byte type = loadData[i];
                int size  = charPositions[12 + i];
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
                    skipBytes((long) size);
                }
            }
            // The bank is marked loaded only after every entry succeeds. Any exception leaves it
            // unmarked, so the next call retries the whole bank.
            keyHeld[bank] = true;
            setVolume(bestLevels[1]);
        } catch (Exception e) {
            // ignore
        }
    }

    private static void startPlayer(int slot, int loopCount) {
        try {
            // A loop count of 1 keeps the player's default single play.
            if (loopCount != 1) {
                // 0 means loop forever
                if (loopCount == 0) {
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

    private static void playSound(int sound, int loopCount) {
        byte type = loadData[sound];
        // `bestLevels[0]` non-zero means sound is on, and type 0 entries are silent. Stopping
        // everything first leaves at most one sound playing.
        if (bestLevels[0] != 0 && type != 0) {
            stopAllSounds();
            if (type == 1 || type == 13) {
                startPlayer(flags[92 + sound], loopCount);
            }
            if (type == 11) {
                startTone(flags[92 + sound]);
            }
        }
    }

    private static void stopSound(int sound) {
        short slot = flags[92 + sound];
        byte type  = loadData[sound];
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

    private static void stopSoundBank(int bank) {
        if (keyHeld[bank]) {
            short first = flags[90 + bank];
            short count = flags[88 + bank];
            for (int i = first; i < first + count; i++) {
                stopSound(i);
            }
        }
    }

    private static void stopAllSounds() {
        if (paused) {
            for (int i = 0; i < 2; i++) {
                stopSoundBank(i);
            }
        }
    }

    private static int anchorOffsetX(int anchor, int width) {
        // HCENTER is checked before RIGHT. For example, a width of 30 centred gives an offset of
        // 15.
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        } else {
            return ((anchor & Graphics.RIGHT) != 0) ? width : 0;
        }
    }

    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        } else {
            return ((anchor & Graphics.BOTTOM) != 0) ? height : 0;
        }
    }

    // Low 7 bits select the font; 0x200 adds a drop shadow, 0x400 an outline.
    private static void drawText(int style, String text, int x, int y, int anchor) {
        setFontStyle(graphics, style & 0x7f);
        int color = graphics.getColor();
        graphics.setColor(frameTick);

        // The shadow and outline use `frameTick` as their colour and must be drawn before the main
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

    private static int textWidth(int style, String text) {
        Font font = getFont(style);
        return font.stringWidth(text);
    }

    private static Font getFont(int style) {
        // Only styles 0, 1, 2 and 16 map to a font; any other low-7-bit value gives null.
        switch (style & 0x7f) {
        case 0:
            return bigFont;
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

    private static void setFontStyle(Graphics target, int style) {
        style &= 0x7f;
        // The cache key includes the frame counter, so the font is set again at least once per
        // frame even on the same Graphics.
        if (drawGraphics != target || lastFontClip != frameStart || lastFontIndex != style) {
            drawGraphics  = target;
            lastFontClip  = frameStart;
            lastFontIndex = style;
            target.setFont(getFont(style));
        }
    }

    private static int getFontHeight(int style) {
        switch (style & 0x7f) {
        case 0:
            return bigFont.getHeight();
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

    private static void setClipRect(int x, int y, int w, int h) {
        clipX        = x;
        clipY        = y;
        // This overwrites `screenWidth` and `screenHeight` with the clip size.
        screenWidth  = w;
        screenHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, screenWidth, screenHeight);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int swap = x1;
            x1       = x2;
            x2       = swap;
        }
        // The far end is exclusive, so equal endpoints draw nothing.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void drawVLine(int x, int y1, int y2) {
        if (y2 < y1) {
            int swap = y1;
            y1       = y2;
            y2       = swap;
        }
        graphics.fillRect(x, y1, 1, y2 - y1);
    }

    private static void initTiming() {
        // Base time; every later timestamp is milliseconds since this point, so it stays small
        // enough for an int.
        cursorY2  = (int) System.currentTimeMillis();
        now     = 0;
        currentTimeMs   = 0;
        cellSize    = 0;
        resetTiming();
    }

    private static void resetTiming() {
        frameStart     = 0;
        margin     = 0;
        frameDelta     = 0;
        clock        = 0;
        dirty      = false;
        now     = (int) System.currentTimeMillis() - cursorY2;
        for (int i = 0; i < 4; i++) {
            frameTimeHistory[i] = 0;
        }
        paused2  = true;
        blinkTimer = 0;
    }

    private static void updateTiming() {
        frameStart++;
        cellSize  = now;
        currentTimeMs = (int) System.currentTimeMillis() - cursorY2;
        // This is measured against the previous smoothed `now`, not the previous real timestamp.
        int delta  = currentTimeMs - cellSize;
        for (int i = 0; i < 3; i++) {
            frameTimeHistory[i] = frameTimeHistory[i + 1];
        }
        frameTimeHistory[3] = currentTimeMs;
        if (margin < 4) {
            margin++;
        }
        // Averages over the last `margin` timestamps, with up to 4 kept. With history 0, 40, 80,
        // 120 and margin 4, this gives (120 - 0) / 4 = 30.
        averageFrameTime = (currentTimeMs - frameTimeHistory[4 - margin]) / margin;
        frameDelta     = now;
        // `now` is a smoothed clock. It first advances by the average frame time, then moves a
        // quarter of the way toward the real time. For example, now=100 and average=30 give 130;
        // with real time 150 it becomes 130 + (20 >> 2) = 135, so frameDelta is 35.
        now   += averageFrameTime;
        now   += (currentTimeMs - now) >> 2;
        frameDelta      = now - frameDelta;
        // A jump of more than a second from the previous smoothed time, as after the clock changes
        // or the app resumes, is replaced by a fixed 10 ms step.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }
        // Negative steps are clamped so the game clock never runs backwards.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        // The game clock advances only in play while not `dirty`.
        if (hasMoves && !dirty) {
            clock += frameDelta;
        }
        // Toggles `paused2` roughly every 300 ms of smoothed time, driving blinking.
        if (now - blinkTimer > 300) {
            paused2  = !paused2;
            blinkTimer = now;
        }
    }

    private static void loadOptions() {
        bestLevels = readRecord("ropt");
        // Anything but a 4-byte record is discarded for defaults: sound on (byte 0 = 1), all other
        // bytes 0.
        if (bestLevels == null || bestLevels.length != 4) {
            bestLevels = new byte[4];
            for (int i = 0; i < 4; i++) {
                bestLevels[i] = 0;
            }
            bestLevels[0] = 1;
            bestLevels[1] = 0;
        }
        // Byte 1 of the stored options moves into `defaultLabelChar` and is cleared in memory, so
        // saveOptions writes 0 there unless it is set again first.
        defaultLabelChar = bestLevels[1];
        bestLevels[1] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", bestLevels);
    }

    private static void loadResourceTable() {
        try {
            // Resource "i" holds 8 type bytes, then 230 big-endian shorts, then 86 ints, read in
            // that order.
            openResource("i", 0L);
            loadData = new byte[8];
            readFully(0, 8, loadData);
            flags = new short[230];
            for (int i = 0; i < 230; i++) {
                flags[i] = resourceStream.readShort();
            }
            charPositions = new int[86];
            for (int i = 0; i < 86; i++) {
                charPositions[i] = resourceStream.readInt();
            }
            closeResourceStream();
        } catch (IOException e) {
            // ignore
        }
    }

    private static void renderCurrentScreen() {
        if (inLoadingScreen) {
            if (isHinting) {
                String text = messages[29];
                // Appends 1 to 3 dots, cycling on each call.
                for (int i = 0; i < 1 + loadingDots % 3; i++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                loadingDots++;
                int w = textWidth(0x200,
                        new StringBuffer().append(messages[29]).append("...").toString());
                // The box is sized from the text with all three dots and widened by a quarter, so
                // it does not resize as dots change. For example, w=80 gives w2=100.
                int w2 = w + (w >> 2);
                int h = bigFont.getHeight();
                int y = 110 - (h >> 1) - h;
                graphics.setColor(0);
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
                // The hint is drawn once per request; later frames fall through to the progress
                // bar.
                isHinting = false;
                return;
            }
            drawProgressBar();
            return;
        }

        if (exitRequested) {
            drawNameEntry();
            return;
        }

        if (!hasMoves) {
            paintScreen();
            return;
        }

        renderState();
    }

    private static void tickGame(int keyCode, int unused) {
        if (!gameActive) {
            return;
        }
        updateTiming();
        checkRefresh();
        needsRedraw = true;
    }

    private static void startLoading() {
        isHinting = true;
        waitForFrame();
    }

    public final void hideNotify() {
        if (autoKeyEnabled && !autoKeyDone) {
            // `keyPressed` adds 50 back, so this queues key code `flags[4]` directly. The same
            // happens on both hide and show.
            GameScreen.instance.keyPressed(flags[4] - 50);
        }
        needsRedraw = true;
        stopAllSounds();
        if (hasMoves) {
            resetState();
        }
        hidden = true;
    }

    public final void showNotify() {
        resetKeys();
        needsRedraw = true;
        frameReady2 = true;
        if (autoKeyEnabled && !autoKeyDone) {
            GameScreen.instance.keyPressed(flags[4] - 50);
        }
        hidden = false;
    }

    private static byte[] readRecord(String name) {
        RecordStore store  = null;
        byte[]      result = null;
        try {
            store  = RecordStore.openRecordStore(name, false);
            // Only record ID 1 is used. A missing store makes `openRecordStore` throw, and null is
            // returned.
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

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store   = null;
        boolean     success = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(data, 0, data.length);
            byte[] bytes = baos.toByteArray();
            // The first record added to a new store gets ID 1; later writes overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            // Any failure, including null data, returns false; the store is still closed below.
            success = false;
        }
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }
        return success;
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // ignore
        }
    }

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

    private static void openResource(String name, long offset) {
        try {
            // Opening a resource ticks the game, so timing and redraws continue during long loads.
            tickGame(4, (int) offset);
            closeResourceStream();
            DataInputStream stream = new DataInputStream(
                instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
            long remaining = offset;
            // skip may skip fewer bytes than asked, so it is repeated until the offset is reached.
            while (remaining > 0L) {
                remaining -= stream.skip(remaining);
            }
            resourceStream = stream;
        } catch (Exception e) {
            // ignore
        }
    }

    private static void readFully(int offset, int count, byte[] buffer) throws IOException {
        // read may return fewer bytes than requested, so this loops until `count` bytes are
        // stored.
        while (count > 0) {
            int read = resourceStream.read(buffer, offset, count);
            offset += read;
            count -= read;
        }
    }

    private static void skipBytes(long count) throws IOException {
        while (count > 0L) {
            count -= resourceStream.skip(count);
        }
    }

    private static byte[] readCachedBytes(int id, int offset, int length, byte[] buffer) {
        // A buffer that is already large enough is reused, so bytes past `length` keep earlier
        // contents.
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

    private static int[] readCachedInts(int id, int offset, int length, int[] buffer) {
        // `length` is in bytes; `length >> 2` ints are read. For example, a length of 10 reads 2
        // ints and ignores 2 bytes.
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

    private static void loadStringGroup(int group) {
        // A group covers messages from `flags[33 + group]` up to, but not including, `flags[34 +
        // group]`. It counts as loaded when its first message is non-null.
        if (messages[flags[33 + group]] != null) {
            return;
        }
        try {
            openResource("l", charPositions[group]);
            for (int i = flags[33 + group]; i < flags[33 + (group + 1)]; i++) {
                messages[i] = resourceStream.readUTF();
            }
            closeResourceStream();
        } catch (Exception e) {
            // ignore
        }
    }

    private static String replacePlaceholder(String text, String value, int index) {
        // Only the first marker is replaced, and markers are taken as exactly two characters, so
        // indices must be single digits. For example, "Level %1" with "5" gives "Level 5".
        int pos = text.indexOf(new StringBuffer("%").append(index).toString());
        if (pos == -1) return text;
        return new StringBuffer()
            .append(text.substring(0, pos))
            .append(value)
            .append(text.substring(pos + 2, text.length()))
            .toString();
    }

    private static String formatString(String template, String[] args) {
        for (int i = 0; i < args.length; i++) {
            template = replacePlaceholder(template, args[i], i + 1);
        }
        return template;
    }

    private static void resetKeys() {
        keyQueueCount = 0;
        for (int i = 0; i < 110; i++) {
            flagTable[i] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        // Wakes any thread waiting on keyLock. The time and wake-up happen even for codes rejected
        // below.
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        int validate1 = 0;
        if (keyCode + 50 >= 110) validate1 = 1;
        int validate2 = 0;
        if (keyCode < -50) validate2 = 1;
        if ((validate1 | validate2) != 0) return;

        frameReady = true;
        // At 19 queued events the queue is dropped, so the index never exceeds the 20-entry
        // arrays.
        if (keyQueueCount >= 19) resetKeys();
        // Accepted codes are -50..59; adding 50 maps them onto flagTable indices 0..109.
        keyCode += 50;
        counters[keyQueueCount]   = keyCode;
        achieved[keyQueueCount] = true;
        keyQueueCount++;
    }

    public final void keyReleased(int keyCode) {
        int validate1 = 0;
        if (keyCode + 50 >= 110) validate1 = 1;
        int validate2 = 0;
        if (keyCode < -50) validate2 = 1;
        if ((validate1 | validate2) != 0) return;

        frameReady = true;
        if (keyQueueCount >= 19) resetKeys();
        keyCode += 50;
        counters[keyQueueCount]   = keyCode;
        achieved[keyQueueCount] = false;
        keyQueueCount++;
    }

    private static void processKeys() {
        for (int i = 0; i < keyQueueCount; i++) {
            int keyCode = counters[i];
            if (achieved[i]) {
                // Presses set the held flag and are dispatched by mode: name entry, then menu when
                // `hasMoves` is false, otherwise play. Releases only clear the flag.
                flagTable[keyCode] = true;
                if (exitRequested) {
                    handleKeyInput(keyCode);
                } else if (!hasMoves) {
                    handleKey(keyCode);
                } else {
                    handleKeyPress(keyCode);
                }
            } else if (flagTable[keyCode]) {
                flagTable[keyCode] = false;
            }
        }

        // Mirror the game-action key states into the slots of the matching key codes (offset by 50)
        int state = GameScreen.instance.getKeyStates();
        // Slots 46..49 correspond to key codes -4..-1.
        flagTable[46] = (state & GameCanvas.RIGHT_PRESSED) != 0;
        flagTable[47] = (state & GameCanvas.LEFT_PRESSED)  != 0;
        flagTable[49] = (state & GameCanvas.UP_PRESSED)    != 0;
        flagTable[48] = (state & GameCanvas.DOWN_PRESSED)  != 0;

        // The queue is emptied after every pass, so events are handled once.
        keyQueueCount = 0;
    }

    // Values of 65536 and above encode a key list: count in the high 16 bits, start index into flags in the low 16 bits.
    private static boolean isKeyDown(int encoded) {
        if (encoded < 65536) {
            return flagTable[encoded];
        }
        int count = encoded >> 16;
        // For example, `(3 << 16) | 120` checks the key codes in `flags[120]` to `flags[122]`.
        for (int i = 0; i < count; i++) {
            if (flagTable[flags[(encoded & 0xFFFF) + i]]) return true;
        }
        return false;
    }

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

}
