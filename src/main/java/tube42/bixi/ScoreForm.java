package tube42.bixi;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import tube42.game.GameController;
import tube42.game.Screen;

/**
 * Shown when a game ends: the final score and the high-score table, with the new entry marked.
 */
public final class ScoreForm extends Form implements CommandListener, Screen {

	private GameController controller;
	private StringItem scoreItem;
	private StringItem[] tableItems;
	private Command backCommand;

	public ScoreForm(final GameController controller, final Image img) {
		super("Game over");
		this.controller = controller;

		if (img != null) {
			append(new ImageItem("", img, ImageItem.LAYOUT_CENTER, ""));
		}

		append(scoreItem = new StringItem("Score ", ""));

		tableItems = new StringItem[HighScores.scores.length];
		for (int i = 0; i < tableItems.length; i++) {
			append(tableItems[i] = new StringItem("" + (i + 1) + ". ", ""));
		}

		addCommand(backCommand = new Command("Back", Command.BACK, 0));
		setCommandListener(this);

		for (int i = 0; i < size(); i++) {
			get(i).setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
		}
	}

	/**
	 * Enters the score in the high-score table and shows both. A score that does not enter is
	 * shown without a mark.
	 */
	public final void setScore(int score) {
		final int entry = HighScores.addScore(score);
		scoreItem.setText("" + score);
		for (int i = 0; i < tableItems.length; i++) {
			tableItems[i].setText("" + HighScores.scores[i] + (i == entry ? "  <- new" : ""));
		}
	}

	public final void commandAction(final Command c, final Displayable d) {
		if (c == backCommand) {
			controller.handleMessage(5);
		}
	}

	public final void setActive(boolean active) { }

	public final Displayable getDisplayable() {
		return this;
	}
}
