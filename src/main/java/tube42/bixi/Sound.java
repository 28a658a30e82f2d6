package tube42.bixi;

import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

import tube42.game.TonePlayer;

/**
 * The sound effects: 0 a push-down, 1 a power-up, 2 the game's end. Other indices play nothing.
 */
public final class Sound {

	private static Sound instance = null;

	private static final byte[][] sequences = {
		{ ToneControl.VERSION, 1, ToneControl.TEMPO, 30, ToneControl.C4 + 7, 4, ToneControl.C4, 8 },
		{ ToneControl.VERSION, 1, ToneControl.TEMPO, 30, ToneControl.C4, 4, ToneControl.C4 + 4, 4, ToneControl.C4 + 7, 4, ToneControl.C4 + 12, 8 },
		{ ToneControl.VERSION, 1, ToneControl.TEMPO, 30, ToneControl.C4 + 7, 8, ToneControl.C4 + 4, 8, ToneControl.C4, 16 }
	};

	private Player[] players;

	/**
	 * Created on first use, with one player for each effect.
	 */
	public static Sound getInstance() {
		if(instance == null) {
			instance = new Sound();
		}
		return instance;
	}

	private Sound() {
		players = new Player[sequences.length];
		for(int i = 0; i < players.length; i++) {
			players[i] = TonePlayer.getInstance().createTonePlayer(sequences[i]);
		}
	}

	public static void play(int n) {
		Player[] p = getInstance().players;
		if(Settings.soundOn && n >= 0 && n < p.length) {
			TonePlayer.getInstance().play(p[n]);
		}
	}
}
