/*
 * Shows the how-to-play text read from the /howtoplay.txt resource, using the first font in
 * Fonts.list. The Back command sends message 5 to the game controller.
 */
package tube42.bixi;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import tube42.game.GameController;
import tube42.game.Screen;

public final class HelpForm extends Form implements CommandListener,Screen
{
    private GameController controller;
    private Command backCommand;
    
    public HelpForm(GameController controller)
    {        
        super("How to play");
        this.controller = controller;
        
        String text = GameController.readText("/howtoplay.txt");
        // When the resource cannot be read, this message is shown instead, so the form always has
        // content.
        if(text == null) text = "ERROR: unable to load instruction file";
        
        StringItem si = new StringItem("", text);
        si.setFont( Fonts.list[0] );
        append( si );
        
        addCommand(backCommand = new Command("Back", Command.BACK, 0));      
        setCommandListener(this);       
    }

    public void commandAction(Command cmd, Displayable d)
    {
        // Only the Back command is handled; the form itself does nothing else with the controller.
        if(cmd == backCommand) controller.handleMessage(5);
    }
    /**
     * Nothing needs refreshing when the form becomes active, since its text is fixed at
     * construction.
     */
    public void setActive(boolean active) { } 
    public Displayable getDisplayable()   { return this; }
}
