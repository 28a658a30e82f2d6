package tube42.bixi;

/**
 * Kept in descending order. The table size is fixed at 8, which SaveStore stores as 32 bytes.
 */
public final class HighScores {

	public static int[] scores = new int[8];

	/** Add a score to high scores
	 * @param score score to be added
	 * @return the new entry index in the table score array or -1 if not added
	 */
	public static int addScore(int score) {

		// Scores of zero or less are never entered.
		if(score <= 0) {
			return -1;
		}

		// where to put new item
		int index = -1;
		int i;
		for(i = 0; i < scores.length; i++) {
			// Only the first slot the score reaches is taken, so a tie goes above the existing
			// equal entry.
			if((index == -1) && (score >= scores[i])) {
				index = i; 
			}
		}

		if(index == -1) { 
			return -1;
		}

		// move down old scores
		for(i = scores.length; i > index + 1; ) {
			i--;
			scores[i] = scores[i - 1];
		}

		scores[index] = score;
		return index;
	}
}
