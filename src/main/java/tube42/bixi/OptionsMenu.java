/*
 * A menu that reads and changes the static Settings fields directly. Difficulty and layout cycle
 * through their name arrays, sound and full screen toggle, and the last entry sends message 5 to
 * the controller. Labels are rebuilt from Settings on every getItemLabel call, so the repaint
 * after each change shows the new value.
 */
package tube42.bixi;

import javax.microedition.lcdui.Image;

import tube42.game.GameController;

public final class OptionsMenu extends MenuCanvas {

	private GameController controller;

	// ---------------------------------------------------------------
	public OptionsMenu (GameController controller, Image logo) {
		super (5, 5, logo);
		this.controller = controller;
	}

	// ---------------------------------------------------------------
	protected final String getItemLabel(int itemIndex) {
		switch (itemIndex) {
		case 0: return Settings.difficultyNames[Settings.difficultyIndex];
		case 1: return Settings.soundOn ? "Sound: on" : "Sound: off";
		case 2: return Settings.fullScreen ? "Full screen: on" : "Full screen: off";
		case 3: return "Layout: " + Settings.layoutNames[Settings.layoutIndex];
		case 4: return "Back";
		}
		return "???";
	}

	// ---------------------------------------------------------------
	protected final void onItemSelected(int itemIndex) {
		switch (itemIndex) {
		case 0:
			// Wraps to the first difficulty after the last.
			if(++ Settings.difficultyIndex == Settings.difficultyNames.length) {
				Settings.difficultyIndex = 0;
			}
			repaint();
			break;

		case 1: Settings.soundOn = !Settings.soundOn; 
		repaint(); break;
		case 2: Settings.fullScreen= !Settings.fullScreen; 
		repaint(); break;

		case 3:
			// Wraps like difficulty; GameRenderer.layout sees the changed index on its next call
			// and recomputes the geometry.
			if(++ Settings.layoutIndex == Settings.layoutNames.length) {
				Settings.layoutIndex = 0;
			}
			repaint();
			break;

		// As the last case, this needs no break.
		case 4: controller.handleMessage(5);
		}
	}
}
