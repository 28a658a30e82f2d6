package tube42.game;

import javax.microedition.lcdui.Displayable;

/**
 * Implemented by each view that GameController can put on the display.
 */
public interface Screen 
{
    /** 
     * this is called when the screen is active or not.
     */
    public void setActive(boolean active);

    /** 
     * displayable for the screen.
     */
    public Displayable getDisplayable();

}
