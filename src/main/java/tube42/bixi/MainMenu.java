/*
 * A five-entry menu whose first label reads "Continue" while the game screen holds a game in
 * progress and "Start new game" otherwise. Each selection becomes a controller message: 101 for
 * the game, 104 for how to play, 103 for options, 102 for about and 3 for exit. Any other index
 * does nothing.
 */
package tube42.bixi;

import javax.microedition.lcdui.Image;

import tube42.game.GameController;

/**
 * The main menu that displays top level options.
 */
public final class MainMenu extends MenuCanvas {

	private GameController controller;
	private GameScreen gameScreen;

	public MainMenu(GameController controller, GameScreen gameScreen, Image logo) {
		super(5, 5, logo);
		this.controller = controller;
		this.gameScreen = gameScreen;
	}

	protected final String getItemLabel(int itemIndex) {
		switch (itemIndex) {
		case 0:
			return gameScreen.isGameOver() ? "Start new game" : "Continue";
		case 1: return "How to play";
		case 2: return "Options";
		case 3: return "About";
		case 4: return "Exit";
		}
		return "???";
	}

	protected final void onItemSelected(int itemIndex) {
		switch (itemIndex) {
		case 0: controller.handleMessage(101); break;
		case 1: controller.handleMessage(104); break;
		case 2: controller.handleMessage(103); break;
		case 3: controller.handleMessage(102); break;
		case 4: controller.handleMessage(3); break;
		}
	}
}
