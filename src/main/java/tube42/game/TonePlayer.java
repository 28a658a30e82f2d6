/*
 * Lazily creates one shared instance that builds tone players and starts them. `createTonePlayer`
 * opens the device tone player, realizes it and loads a MIDP tone sequence through its
 * `ToneControl`. `play` stops a player and starts it again.
 */
package tube42.game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

public final class TonePlayer 
{
    private static TonePlayer instance = null;

    public static TonePlayer getInstance()
    {
        if(instance == null)
            instance = new TonePlayer();
        return instance;
    }
    
    private TonePlayer()
    {
    }

    private static void logError(String method, Exception e)
    {
        System.out.println(method + " " + e.getMessage());
        e.printStackTrace();
    }

    /**
     * Returns null on failure, after closing a partly built player. If no `ToneControl` exists,
     * the player is returned without a sequence.
     */
    public final Player createTonePlayer(byte[] theTone)
    {
        Player player = null;
        try
        {
            player = Manager.createPlayer("device://tone");
            player.realize();
            ToneControl tonecontrol = (ToneControl)player.getControl("ToneControl");
            if(tonecontrol != null)
                tonecontrol.setSequence(theTone);
        }
        catch(Exception exception)
        {
            logError("createSequence", exception);
            if(player != null)
                player.close();
            return null;            
        }
        return player;
    }

    /**
     * Errors from `deallocate` and `stop` are ignored because they depend on the player's current
     * state. `prefetch` then `start` returns it to the started state, and failures there are
     * logged.
     */
    public final void play(Player p)
    {
        try
        {
            p.deallocate();
            p.stop();
        }
        catch(Exception exception) { }
        try
        {
            p.prefetch();
            p.start();
        }
        catch(Exception exception)
        {
            logError("playSequence", exception);
        }
    }
}
