/*
 * Wraps an exception and a message in an error alert that stays until dismissed, and passes it to
 * the game controller as message 7. The latest helper is kept in a static field so other code can
 * reach it.
 */
package tube42.bixi;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import tube42.game.GameController;

/**
 * Shows error alerts through the game controller
 */
public final class AlertHelper {
    private static AlertHelper instance = null;

    private GameController game;

    public static AlertHelper getInstance() {
        return instance;
    }
    
    public AlertHelper(GameController game) {
        this.game = game;
        // The shared instance is set only when a controller is given; with null it is cleared, so
        // getInstance can return null.
        instance = game != null ? this : null;
    }

    public final void showError(String msg, Exception e) {
        Alert alert;
        alert = new Alert("ERROR", msg + " " + e, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);     
        game.handleComplexMessage(7, alert);
    }
    
}
