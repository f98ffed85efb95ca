import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the nine class-path resources GameScreen reads into src/main/resources/:
 * "i" (tables), "l" (strings), "p" (palette), "g0".."g2" (placeholder art), "s" (sounds),
 * "b0" (name entry keys) and "b1" (levels). Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {
    static final String DIR = "src/main/resources/";
    static short[] flags = new short[230];
    static int[] offsets = new int[86];

    // Strings by message index; "" marks an index no code reads. \u0014 starts a left-aligned
    // line and \u0015 puts the rest of it right-aligned (layoutText).
    static final String[] TEXT = {
        "Continue", "New game", "Version 1.0", "Start", "Options", "High scores", "Help", "About",
        "Choose level", "Sound", "Volume", "Reset scores",
        // 12..30: group 1, loaded at start
        "Yes", "No", "%1?", "Select", "Back", "Change", "Exit", "Resume", "On", "Off",
        "Enable sound?", "A saved game exists. Start a new game anyway?", "Enter your name", "OK",
        "Delete", "Main menu", "Paused", "Loading", "",
        // 31..65: group 2, loaded at the intro
        "\u0014%1 %2 L%4\u0015%3", "Player",
        "Gems leave the lane at the top and fall into the board. Move the lane with 4 and 6 or"
            + " left and right, drop with 5, 8 or fire, swap the next two gems with 2 or up. A gem"
            + " also drops by itself after a while. Three or more joined gems of one colour vanish."
            + " Drop all gems of a level before any column overflows.\n\nOne special gem clears all"
            + " gems of the colour it lands on, the other clears its row and the gems below it."
            + " Bonus gems score ten times.\n\nRight soft key: pause.",
        "A falling-gem puzzle.\n\nArt and sound are placeholders.",
        "", "", "", "", "", "", "", "", "Skip",
        "Level %1 complete!\n\n%2\n\nLevel bonus: %3", "Bonus level complete!",
        "Level %1\n\nDrop %2 gems. Do not let a column overflow!",
        "Bonus level!\n\nBonus gems score ten times.", "Game over", "", "", "", "",
        "Drop", "Pause", "Good", "Great", "Super", "Superb", "Halfway!", "20 left!", "Faster!",
        "Big match!", "Cascade!", "Chain x%1", "%2 x%1"
    };
    static final int[] GROUPS = {0, 12, 31, 66};

    // Menu records: type 0 list (type, title, count, entries), type 1 text screen (type, title,
    // kind, argument), type 2 the level spinner (type, title).
    static final int[][] MENUS = {
        {0, 4, 3, 8, 11, 7},                 // 0 options
        {0, 27, 6, 0, 1, 2, 3, 4, 6},        // 1 main (six rows at most: visibleItems; the back key exits)
        {1, 6, 1, 33},                       // 2 help
        {0, 28, 4, 10, 2, 4, 15},            // 3 in game
        {1, 7, 1, 34},                       // 4 about
        {1, 5, 2, 0},                        // 5 high scores (table 0)
        {2, 8},                              // 6 level choice
        {1, 5, 3, 0}                         // 7 scores after a game
    };
    // Entries: type (1 menu, 2 command, 3 game command, 4 on/off, 5 volume), value, state
    // (0 selectable, 2 hidden), label message.
    static final int[][] ENTRIES = {
        {3, 0, 2, 0}, {3, 0, 0, 1}, {1, 0, 0, 4}, {1, 5, 0, 5}, {1, 2, 0, 6}, {2, 1, 0, 18},
        {1, 4, 0, 7}, {2, 1, 0, 11}, {4, 0, 0, 9}, {2, 1, 0, 22}, {2, 0, 0, 19}, {5, 0, 0, 10},
        {2, 0, 0, 16}, {2, 0, 0, 12}, {2, 0, 0, 13}, {3, 0, 0, 27}, {0, 0, 2, 30}, {0, 0, 2, 30}
    };
    // Key sets (MIDP key code + 50): up, down, select, right, left, spinner left, spinner right.
    static final int[][] KEYS = {{0, 49, 100}, {2, 48, 106}, {4, 45, 44, 103}, {13, 46, 104},
        {15, 47, 102}, {17, 47, 102}, {19, 46, 104}};

    // The one palette (RGB); index 0 is transparent and not stored.
    static final int[] PAL = {0,
        0x203048, 0x2c4060, 0x182438, 0xffffff, 0x6080a0, 0x804040,   // 1-3 tiles, 4 white, 5-6 intro
        0x408060, 0x603030, 0x604080, 0xffee22, 0x808080,             // 7 intro, 8 side, 9 icon, 10 ui, 11 lane
        0xff2020, 0x20d020, 0x3070ff, 0xffff40, 0xff40ff, 0x40ffff,   // 12.. gem kinds 4..9
        0xff9020, 0xf0f0f0, 0x9050d0, 0xa0ff40,                       // kinds 10..13 (11 = bonus)
        0xb0b0b0, 0xb06020, 0xffe0a0};                                // 22 kind 2, 23 kind 3, 24 appearing

    static Out[] pages = new Out[3];
    static int slot;

    public static void main(String[] args) throws IOException {
        new java.io.File(DIR).mkdirs();
        for (int[] k : KEYS) {
            for (int i = 1; i < k.length; i++) flags[k[0] + i - 1] = (short) k[i];
        }
        for (int g = 0; g < 4; g++) flags[33 + g] = (short) GROUPS[g];
        int at = 0;
        for (int m = 0; m < MENUS.length; m++) {
            flags[148 + m] = (short) at;
            for (int v : MENUS[m]) flags[100 + at++] = (short) v;
        }
        for (int e = 0; e < ENTRIES.length; e++) {
            for (int f = 0; f < 4; f++) flags[158 + e * 4 + f] = (short) ENTRIES[e][f];
        }
        writeStrings();
        writePalette();
        writeArt();
        writeSounds();
        writeNameKeys();
        writeLevels();

        Out o = open();
        for (int i = 0; i < 8; i++) o.writeByte(1);           // every sound is a MIDI file
        for (short f : flags) o.writeShort(f);
        for (int v : offsets) o.writeInt(v);
        save("i", o);
    }

    // A DataOutputStream that collects its bytes in memory.
    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static Out open() {
        return new Out();
    }

    static void save(String name, Out o) throws IOException {
        FileOutputStream f = new FileOutputStream(DIR + name);
        f.write(o.bytes());
        f.close();
    }

    static void writeStrings() throws IOException {
        Out o = open();
        for (int g = 0; g < 3; g++) {
            offsets[g] = o.size();
            for (int i = GROUPS[g]; i < GROUPS[g + 1]; i++) o.writeUTF(TEXT[i]);
        }
        save("l", o);
    }

    static void writePalette() throws IOException {
        Out o = open();
        o.writeByte(1);
        o.writeByte(PAL.length);
        for (int i = 1; i < PAL.length; i++) {
            int c = PAL[i];
            o.writeShort((c >> 8 & 0xf800) | (c >> 5 & 0x07e0) | (c >> 3 & 0x1f));
        }
        save("p", o);
    }

    // One frame: a w x h image, transparent except a box of colour c at (x, y) of size bw x bh,
    // then its transform variants, which take the next slots.
    static void art(int page, int id, int w, int h, int c, int x, int y, int bw, int bh, int... turns)
            throws IOException {
        if (pages[page] == null) {
            flags[38 + page] = (short) slot;
            pages[page] = open();
        }
        Out o = pages[page];
        flags[42 + id] = (short) slot;
        o.writeShort(w);
        o.writeShort(h);
        o.writeByte(0);
        for (int r = 0; r < h; r++) {
            for (int q = 0; q < w; q++) o.writeByte(q >= x && q < x + bw && r >= y && r < y + bh ? c : 0);
        }
        o.writeByte(turns.length);
        for (int t : turns) o.writeByte(t);
        slot += 1 + turns.length;
    }

    static void box(int page, int id, int w, int h, int c, int... turns) throws IOException {
        art(page, id, w, h, c, 0, 0, w, h, turns);
    }

    static void writeArt() throws IOException {
        flags[42] = flags[75] = -1;                  // sprites 0 and 33 are drawn nowhere
        // page 0, menu art (also used in play): background tiles, sparkle stages 3, 2, 1
        box(0, 1, 18, 18, 1);
        box(0, 2, 18, 36, 2);                        // the middle strip, two tiles high
        box(0, 3, 18, 18, 3);
        box(0, 5, 7, 7, 4);
        art(0, 6, 7, 7, 4, 1, 1, 5, 5);
        art(0, 7, 7, 7, 4, 2, 2, 3, 3);
        // page 1, intro frames
        for (int i = 0; i < 3; i++) box(1, 8 + i, 64, 48, 5 + i);
        // page 2, game art; gems are 13 x 13, drawn 1 px into their 14 px cells
        box(2, 4, 78, 21, 8);                        // side art under the hand
        for (int k = 4; k <= 13; k++) box(2, 7 + k, 13, 13, 8 + k);
        for (int f = 0; f < 3; f++) box(2, 21 + f, 13, 13, 22);          // kind 2, three frames
        for (int s = 0; s < 3; s++) art(2, 24 + s, 13, 13, 24, 2 * s, 2 * s, 13 - 4 * s, 13 - 4 * s);
        box(2, 27, 13, 13, 23, 1, 2, 3);             // kind 3 with transforms 1, 2, 3
        box(2, 28, 18, 14, 10);                      // soft key marks
        box(2, 29, 18, 14, 10);
        box(2, 30, 60, 54, 9);                       // side icon
        box(2, 31, 11, 11, 10);                      // score mark
        box(2, 32, 14, 11, 10);                      // level mark
        box(2, 34, 13, 13, 11);                      // lane cursor
        art(2, 35, 4, 11, 4, 0, 8, 3, 3);            // '.'
        for (int d = 0; d < 10; d++) art(2, 36 + d, 7, 11, 4, 0, 0, 6, 11); // digits 0..9
        flags[41] = (short) slot;
        for (int p = 0; p < 3; p++) save("g" + p, pages[p]);
    }

    // A format 0 MIDI file: one instrument, notes of equal length (96 ticks a quarter note).
    static byte[] midi(int program, int length, int... notes) throws IOException {
        Out t = open();
        t.write(new byte[] {0, (byte) 0xc0, (byte) program});
        for (int n : notes) {
            t.write(new byte[] {0, (byte) 0x90, (byte) n, 100, (byte) length, (byte) 0x80, (byte) n, 0});
        }
        t.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        Out o = open();
        o.writeBytes("MThd");
        o.writeInt(6);
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        o.writeBytes("MTrk");
        o.writeInt(t.size());
        o.write(t.bytes());
        return o.bytes();
    }

    static void writeSounds() throws IOException {
        byte[][] sounds = {
            midi(0, 48, 72, 76, 79, 76, 77, 81, 79, 72),   // 0 title tune
            midi(13, 24, 72),                               // 1 gem dropped
            midi(13, 24, 72, 76),                           // 2 points
            midi(13, 24, 72, 76, 79, 84),                   // 3 many points
            midi(0, 48, 67, 64, 60, 55),                    // 4 game over
            midi(13, 24, 84),                               // 5 blip
            midi(13, 24, 79, 84),                           // 6 special gem dropped
            midi(13, 24, 76)                                // 7 blip
        };
        Out o = open();
        for (int i = 0; i < 8; i++) {
            offsets[4 + i] = o.size();
            offsets[12 + i] = sounds[i].length;
            o.write(sounds[i]);
            flags[92 + i] = (short) i;                  // player slot
        }
        flags[88] = 1;                                  // bank 0: sound 0
        flags[89] = 7;                                  // bank 1: sounds 1..7
        flags[90] = 0;
        flags[91] = 1;
        save("s", o);
    }

    // Multi-tap characters per key 0..9 (51 in all), then the 11 start offsets.
    static void writeNameKeys() throws IOException {
        String[] keys = {" 0", ".,'?!-&()+/:@#1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7",
            "TUV8", "WXYZ9"};
        Out o = open();
        byte[] starts = new byte[11];
        for (int k = 0; k < 10; k++) {
            starts[k] = (byte) o.size();
            o.writeBytes(keys[k]);
        }
        starts[10] = (byte) o.size();
        o.write(starts);
        save("b0", o);
    }

    // Boards are 11 rows of 6 cells (row 10 at the bottom; 0 empty, 1 a random gem), given as
    // column heights: levels 1-8, endless (every column needs 8 rows, since nextLevel then takes
    // up to 8 gems off each), bonus. Parameters: drops, step interval in ms.
    static final int[][] HEIGHTS = {{3, 3, 3, 3, 3, 3}, {4, 3, 3, 3, 3, 4}, {3, 4, 5, 5, 4, 3},
        {5, 4, 4, 4, 4, 5}, {3, 3, 3, 3, 3, 3}, {5, 5, 5, 5, 5, 5}, {6, 5, 5, 5, 5, 6},
        {6, 6, 6, 6, 6, 6}, {8, 8, 8, 8, 8, 8}, {4, 4, 4, 4, 4, 4}};
    static final int[][] PARAMS = {{30, 3000}, {35, 2850}, {40, 2700}, {50, 2550}, {40, 2400},
        {60, 2250}, {70, 2000}, {80, 1800}, {160, 1600}, {50, 2000}};

    static void writeLevels() throws IOException {
        Out o = open();
        for (int t = 0; t < 20; t++) {
            offsets[26 + t * 3] = 1;                    // resource "b1"
            offsets[27 + t * 3] = o.size();
            if (t < 10) {
                for (int cell = 0; cell < 66; cell++) o.writeInt(cell / 6 >= 11 - HEIGHTS[t][cell % 6] ? 1 : 0);
            } else {
                o.writeInt(PARAMS[t - 10][0]);
                o.writeInt(PARAMS[t - 10][1]);
            }
            offsets[28 + t * 3] = o.size() - offsets[27 + t * 3];
        }
        save("b1", o);
    }
}
