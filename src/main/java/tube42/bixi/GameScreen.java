package tube42.bixi;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import tube42.game.GameController;
import tube42.game.Screen;
import tube42.game.TickListener;
import tube42.game.TickTimer;

/** The gamecanvas used when playing the actual game */
public final class GameScreen extends GameCanvas implements CommandListener, Screen, TickListener {

    // to notify the controller
    private GameController controller;

    private Command mainMenuCommand;
    private Command pauseCommand;

    private GameBoard game;
    private GameRenderer renderer;
    private TickTimer ticker;

    // ---------------------------------------------------------------

    /**
     * Construct a new GameScreen.
     *
     * @param controller The game controller it notifies.
     */
    public GameScreen(final GameController controller) {
        super(false);
        this.controller = controller;

        this.game = new GameBoard();
        this.renderer = new GameRenderer();
        this.ticker = new TickTimer(this, 50);

        addCommand(mainMenuCommand = new Command("Main menu", Command.EXIT, 1));
        addCommand(pauseCommand = new Command("Pause", Command.SCREEN, 2));

        setCommandListener(this);
        setActive(false);
        renderer.markDirty();
    }

    // ---------------------------------------------------------------

    public final void onTick(int elapsedTicks) {
        // Time doesn't advance while the board's isActive() flag is set. The pause command toggles
        // that flag.
        if (game.isActive()) {
            return;
        }

        // Update game.
        int timeResult;

        // Locked on the board so time advancing, key moves and painting never interleave.
        synchronized (game) {
            if ((timeResult = game.advanceTime(elapsedTicks)) != 0) {
                repaint();
            }

            // Result 3 is passed to the controller as message 100.
            if (timeResult == 3) {
                controller.handleMessage(100);
            }
        }
    }

    public final synchronized void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        renderer.layout(w, h);
        synchronized (game) {
            renderer.render(g, game);
        }
    }

    // ---------------------------------------------------------------
    public final int getScore() {
        return game.getScore();
    }

    /**
     * State 2 is a game in progress, the one kept across visits. It is saved when the screen is
     * left and not reset when it is shown again; any other state is no game to continue.
     */
    public final boolean isGameOver() {
        return game.getState() != 2;
    }

    public final boolean loadGame() {
        return game.loadState(SaveStore.getInstance().getState());
    }

    // ---------------------------------------------------------------
    // CommandListener
    // ---------------------------------------------------------------
    public final void commandAction(final Command c, final Displayable d) {
        if (c == mainMenuCommand) {
            controller.handleMessage(5);
        } else if (c == pauseCommand) {
            game.setActive(!game.isActive());
        }
        repaint();
    }

    // ---------------------------------------------------------------
    // Event processing
    // ---------------------------------------------------------------
    public final void pointerPressed(final int x, final int y) {
    }

    private void dispatchKey(final int keyAction) {
        synchronized (game) {
            if (keyAction == GameCanvas.UP) {
                game.moveUp();
            } else if (keyAction == GameCanvas.DOWN) {
                game.moveDown();
            } else if (keyAction == GameCanvas.LEFT) {
                game.moveLeft();
            } else if (keyAction == GameCanvas.RIGHT) {
                game.moveRight();
            } else if (keyAction == GameCanvas.FIRE) {
                game.usePowerUp();
            }
        }
    }

    protected final void keyPressed(final int keyAction) {
        dispatchKey(getGameAction(keyAction));
    }

    /**
     * Held keys repeat the same action as a press.
     */
    protected final void keyRepeated(final int keyAction) {
        dispatchKey(getGameAction(keyAction));
    }

    // ---------------------------------------------------------------
    // Screen interface
    // ---------------------------------------------------------------
    public final void setActive(boolean active) {
        // Update fullscreen.
        if (active) {
            // Full screen is applied only on activation, so a change in options takes effect when
            // play resumes.
            setFullScreenMode(Settings.fullScreen);
        }

        if (active) {
            // Start new game if old one has ended.
            if (game.getState() != 2) {
                game.reset();
            }

            // The board may have changed while hidden, so everything is drawn again.
            renderer.markDirty();
        } else {
            // Save state. An ended game is saved as none, so a later start doesn't continue it.
            if (game.getState() != 0) {
                SaveStore.getInstance().setState(game.saveState());
            }
        }

        // The ticker runs only while this screen is shown, from after a new game is set up.
        ticker.setRunning(active);
    }

    public final Displayable getDisplayable() {
        return this;
    }

}
