import javax.microedition.rms.RecordStore;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OptionsTest extends GameDriver {
    /** Waits until settings[i] holds the value and the options record ("ropt") saved it too. */
    static void expect(int i, int value) {
        waitFor("settings[" + i + "] = " + value + " saved", () -> {
            if (GameScreen.settings[i] != value) {
                return false;
            }
            try {
                RecordStore store = RecordStore.openRecordStore("ropt", false);
                byte[] saved = store.getRecord(1);
                store.closeRecordStore();
                return saved[i] == value;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void soundTogglesAndVolumeStepsAreSaved() {
        startToMainMenu(false);
        choose(2);
        waitFor("the options menu", () -> menu() == 0);
        settle();
        assertEquals(8, GameScreen.visibleItems[GameScreen.cursor]);
        press(FIRE);
        expect(0, 1);
        press(FIRE);
        expect(0, 0);

        press(DOWN);
        settle();
        assertEquals(11, GameScreen.visibleItems[GameScreen.cursor]);
        // Each step waited for, so a wrong wrap cannot pass on the way: 8, 16 ... 64, then 0.
        for (int i = 1; i <= 9; i++) {
            press(RIGHT);
            expect(1, i * 8 % 72);
        }
        press(LEFT);
        expect(1, 64);
    }
}
