package tube42.bixi;

/**
 * The options, changed by OptionsMenu and kept by SaveStore. difficultyIndex picks the label in
 * difficultyNames and the entries of startPowerUps and timePercent.
 */
public final class Settings {

	public static final String[] difficultyNames = { "Difficulty: easy", "Difficulty: normal", "Difficulty: hard" };
	public static int difficultyIndex = 0;

	/** Power-ups queued when a game starts, at most 6. */
	public static final int[] startPowerUps = { 3, 2, 1 };

	/** The clock's period, in percent of 10000. */
	public static final int[] timePercent = { 100, 75, 50 };

	public static boolean soundOn = true;
	public static boolean fullScreen = false;

	/** In the order GameRenderer.layout reads layoutIndex: automatic, then 10, 16 and 32. */
	public static final String[] layoutNames = { "automatic", "small", "medium", "large" };
	public static int layoutIndex = 0;
}
