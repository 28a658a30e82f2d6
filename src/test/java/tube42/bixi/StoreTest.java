/*
 * Checks RecordTable's slots and SaveStore's settings and game records in the emulator's record
 * store, starting each test from a fresh app through start(true). The stored helper reads raw
 * records, so the tests can check the layout RecordTable writes and can damage a record behind its
 * back. A table's constructor creates or checks the store, so building one is enough to lay out or
 * repair the records.
 */
package tube42.bixi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import tube42.game.RecordTable;

/**
 * The record stores, in MicroEmulator's RMS: fixed-size slots, the settings' version byte, and a
 * corrupt store rebuilt.
 */
public class StoreTest {

    @Before
    public void startFresh() throws Exception {
        Phone.start(true);
    }

    /**
     * Opens without creating, so a missing store fails, and closes in finally so every open is
     * matched even if getRecord throws.
     */
    private static byte[] stored(String name, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void aTableKeepsOneRecordOfFixedSizeASlot() throws Exception {
        RecordTable table = new RecordTable("test.rs", new int[] { 2, 3 });
        // Slot n is record n + 1: one byte holding n, then the slot's size in zero bytes; sizes
        // {2, 3} give 3 and 4 bytes.
        assertArrayEquals(new byte[] { 0, 0, 0 }, stored("test.rs", 1));
        assertArrayEquals(new byte[] { 1, 0, 0, 0 }, stored("test.rs", 2));

        table.setRecord(1, new byte[] { 7, 8, 9 });
        // A record of the wrong length for slot 1 is expected to leave {7, 8, 9} in place, and
        // slot 2 does not exist, so it reads as null.
        table.setRecord(1, new byte[] { 1, 2 });
        table.setRecord(2, new byte[] { 1, 2 });
        assertArrayEquals(new byte[] { 7, 8, 9 }, new RecordTable("test.rs", new int[] { 2, 3 }).getRecord(1));
        assertNull(table.getRecord(2));
    }

    @Test
    public void aCorruptStoreIsRebuiltZeroed() throws Exception {
        new RecordTable("test.rs", new int[] { 2, 3 }).setRecord(0, new byte[] { 4, 5 });
        RecordStore rs = RecordStore.openRecordStore("test.rs", false);
        // Changes record 2's leading byte from its slot index 1 to 5.
        rs.setRecord(2, new byte[] { 5, 0, 0, 0 }, 0, 4);
        rs.closeRecordStore();

        RecordTable table = new RecordTable("test.rs", new int[] { 2, 3 });
        // Because of the bad leading byte the whole store is rebuilt, so slot 0 loses its {4, 5}
        // and record 2 gets its proper layout back.
        assertArrayEquals(new byte[] { 0, 0 }, table.getRecord(0));
        assertArrayEquals(new byte[] { 1, 0, 0, 0 }, stored("test.rs", 2));

        // Opening with one more slot adds a third record.
        new RecordTable("test.rs", new int[] { 2, 3, 1 });
        assertEquals(3, RecordStore.openRecordStore("test.rs", false).getNumRecords());
    }

    @Test
    public void settingsScoresAndAGameAreSavedAndOnlyVersion2SettingsLoad() throws Exception {
        Settings.difficultyIndex = 2;
        Settings.layoutIndex = 3;
        Settings.fullScreen = true;
        Settings.soundOn = false;
        HighScores.scores = new int[] { 70000, 300, 0, 0, 0, 0, 0, 0 };
        SaveStore store = new SaveStore();
        store.saveSettings();
        byte[] game = new byte[256];
        game[0] = 'f';
        store.setState(game);
        // A 10-byte game state is expected to leave the 256-byte state saved before it.
        store.setState(new byte[10]);

        Settings.difficultyIndex = 0;
        Settings.layoutIndex = 0;
        Settings.fullScreen = false;
        Settings.soundOn = true;
        HighScores.scores = new int[8];
        store = new SaveStore();
        store.loadSettings();
        assertEquals(2, Settings.difficultyIndex);
        assertEquals(3, Settings.layoutIndex);
        assertEquals(true, Settings.fullScreen);
        assertEquals(false, Settings.soundOn);
        // 70000 does not fit in 16 bits, so the scores must be saved with more than two bytes
        // each.
        assertArrayEquals(new int[] { 70000, 300, 0, 0, 0, 0, 0, 0 }, HighScores.scores);
        assertEquals('f', store.getState()[0]);

        // Overwrites the settings slot with ten zero bytes, so no valid version byte is left.
        // loadSettings must then leave soundOn alone, and GameBoard must refuse the stored game.
        new RecordTable("bixi.rs", new int[] { 10, 32, 256 }).setRecord(0, new byte[10]);
        Settings.soundOn = true;
        new SaveStore().loadSettings();
        assertEquals(true, Settings.soundOn);
        assertFalse(new GameBoard().loadState(new SaveStore().getState()));
    }
}
