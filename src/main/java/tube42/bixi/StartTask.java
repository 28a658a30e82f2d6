package tube42.bixi;

import tube42.game.GameController;

/**
 * Starts the game controller outside of the calling thread
 */
final class StartTask implements Runnable {
    private final Main midlet;

    StartTask(Main m) {
        this.midlet = m;
    }

    /**
     * Message 0 goes to the controller that startApp created just before this thread started.
     */
    public final void run() {
        GameController gc = Main.getGame(midlet);
        gc.handleMessage(0);
    }
}
