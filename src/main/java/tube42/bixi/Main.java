/*
 * Links the MIDlet lifecycle to the game controller. The first start creates the controller and
 * sends it message 0 on a new thread through StartTask. A pause sends message 1, and a later start
 * sends message 2 instead of creating a new controller.
 */
package tube42.bixi;

import javax.microedition.midlet.MIDlet;
import tube42.game.GameController;

public class Main extends MIDlet {
    private boolean paused = false;
    private GameController game = null;


    protected void destroyApp(boolean val) {
    }

    protected void pauseApp() {
        paused = true;
        game.handleMessage(1);
    }

    protected void startApp() {
        if (paused) {
            game.handleMessage(2);
            return;
        }

        game = new GameController(this);
        new Thread(new StartTask(this)).start();
    }

    static GameController getGame(Main main) {
        return main.game;
    }
}
