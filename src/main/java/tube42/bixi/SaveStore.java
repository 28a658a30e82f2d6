/*
 * Keeps settings, high scores and a saved-game blob in a record table of three fixed-size records,
 * reached through one lazily created instance. readRecord returns a zeroed buffer of the expected
 * length whenever a record is missing or has the wrong size, and writeRecord drops data of the
 * wrong size. Callers therefore always get full-length arrays. getState returns null until
 * loadSettings has read the saved-game record or setState has run.
 */
package tube42.bixi;

import tube42.game.GameController;
import tube42.game.RecordTable;

public final class SaveStore {

	private static SaveStore instance = null;
	
	/**
	 * Record 0 holds five settings bytes, record 1 holds eight 4-byte little-endian scores, and
	 * record 2 holds the game state.
	 */
	private static final int[] recordSizes = new int[] {10, 32, 256};

	private RecordTable store;
    private byte[] state;

    public SaveStore() {
		store = new RecordTable("bixi.rs", recordSizes);
	}
	
	public final static SaveStore getInstance() {
		if(instance == null) {
			instance = new SaveStore();
		}
		return instance;
	}

	private final byte[] readRecord(int index) {
		if(index < 0 || index >= recordSizes.length) {
			return null;
		}
		byte[] data = store.getRecord(index);
		if(data != null && data.length != recordSizes[index]) {
			data = null;
		}
		if(data == null) {
			data = new byte[recordSizes[index]];
		}
		return data;
	}

	
	private final void writeRecord(int index, byte[] data) {
		if(index < 0 || index >= recordSizes.length) {
			return;
		}
		if(data == null) {
			return;
		}
		if(data.length != recordSizes[index]) {
			return;
		}
		
		store.setRecord(index, data);
	}

	
	// ===============================================================
    public final byte[] getState() {
       return state;
    }

    public final void setState(byte[] state) {
        this.state = state;
        // A state that is not exactly 256 bytes stays in memory but is not written.
        writeRecord(2, state);
    }
	
	// ===============================================================
	public final void loadSettings() {
		byte[] data = readRecord(0);
		// A missing or zeroed record fails this version check, so defaults stay and neither the
		// scores nor the saved game are loaded.
		if(data[0] != 2) return;
		
		Settings.difficultyIndex = data[1];
		Settings.layoutIndex = data[2];
		Settings.fullScreen = data[3] != 0;
		Settings.soundOn = data[4] != 0;
		
		data = readRecord(1);
		for(int i = 0; i < HighScores.scores.length; i++) {
			HighScores.scores[i] = GameController.readIntLE(data, i << 2, 4);
		}

        state = readRecord(2);
	}
	
	// ===============================================================
	public final void saveSettings() {
		byte[] data = new byte[recordSizes[0]];
		data[0] = 2; // version
		data[1] = (byte) Settings.difficultyIndex;
		data[2] = (byte) Settings.layoutIndex;
		data[3] = (byte) (Settings.fullScreen ? 1 : 0);
		data[4] = (byte) (Settings.soundOn ? 1 : 0);
		
		writeRecord(0, data);

		data = new byte[recordSizes[1]];
		for(int i = 0; i < HighScores.scores.length; i++) {
			GameController.writeIntLE(data, i << 2, 4, HighScores.scores[i]);
		}
		writeRecord(1, data);
	}
}
