/*
 * Routes integer messages from the screens to three kinds of action: show another screen, pause or
 * resume the current one, or save settings and exit. The constructor loads settings, builds every
 * screen with one shared logo image and then loads the saved game. `handleMessage` maps a code to
 * a screen. A switch always deactivates the old screen, makes the new one current on the display
 * and then activates it. `currentScreen` is the only state shared between the two message methods.
 * Static helpers read text resources and pack ints into byte arrays, low byte first.
 */
package tube42.game;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import tube42.bixi.AboutForm;
import tube42.bixi.AlertHelper;
import tube42.bixi.GameScreen;
import tube42.bixi.HelpForm;
import tube42.bixi.MainMenu;
import tube42.bixi.OptionsMenu;
import tube42.bixi.SaveStore;
import tube42.bixi.ScoreForm;

public class GameController 
{
    private MIDlet midlet;

    /**
     * The screen last put on the display, or null before the first switch; it is deactivated
     * before being replaced and is the return target for alerts.
     */
    private Screen currentScreen;
    private GameScreen gameScreen;
    private MainMenu mainMenu;
    private AboutForm aboutForm;
    private OptionsMenu optionsMenu;
    private HelpForm helpForm;
    private ScoreForm scoreForm;
    

    public void handleMessage(int message)
    {
        try
        {
            System.out.println("Got simple message: " + message);
            Screen screen = null;
            // Codes 0 and 5 both select the main menu and codes 100 to 104 select the other
            // screens. Codes 1 and 2 only pause or resume the current screen without changing the
            // display. Any other code leaves `screen` null, so nothing changes.
            switch(message)
            {
            case 0:
            case 5:
                screen = mainMenu;
                break;

            default:
                System.out.println("Unknown simple message: " + message);
                break;

            case 101:
                screen = gameScreen;
                break;

            case 100:
                screen = scoreForm;
                // The score is copied from the game screen just before the score form is shown, so
                // the form displays the latest value.
                scoreForm.setScore(gameScreen.getScore());
                break;

            case 103:
                screen = optionsMenu;
                break;

            case 104:
                screen = helpForm;
                break;

            case 1:
                if(currentScreen != null)
                    currentScreen.setActive(false);
                break;

            case 3:
                if(currentScreen != null)
                    currentScreen.setActive(false);
                // The current screen is deactivated and settings are saved before
                // `notifyDestroyed`, because the MIDlet ends after that call.
                SaveStore.getInstance().saveSettings();
                midlet.notifyDestroyed();
                break;
                
            case 102:
                screen = aboutForm;
                break;

            case 2:
                if(currentScreen != null)
                    currentScreen.setActive(true);
                break;

            }
            // Choosing the screen that is already current does nothing, so it is not deactivated
            // and reactivated.
            if(screen != null && screen != currentScreen)
            {
                if(currentScreen != null)
                    currentScreen.setActive(false);
                currentScreen = screen;
                Display.getDisplay(midlet).setCurrent(currentScreen.getDisplayable());
                if(currentScreen != null)
                    currentScreen.setActive(true);
            }
        }
        catch(Exception exception)
        {
            // Any exception, including a null screen field, is reported here and never reaches the
            // caller.
            AlertHelper.getInstance().showError("post error:", exception);
        }
    }

    public void handleComplexMessage(int message, Object obj)
    {
        System.out.println("Got complex message: 7");
        try
        {
            // `obj` must be an `Alert`; any other object throws `ClassCastException`, which the
            // catch below reports.
            Alert alert = (Alert)obj;
            // setCurrent(alert, next) needs a screen to return to, so mainMenu is used when
            // nothing is shown yet.
            if(currentScreen == null)
                currentScreen = mainMenu;
            Display.getDisplay(midlet).setCurrent(alert, currentScreen.getDisplayable());
            System.out.println("Unknown complex message: 7");
        }
        catch(Exception exception)
        {
            AlertHelper.getInstance().showError("post error:", exception);
        }
    }

    public GameController(MIDlet midlet)
    {
        this.midlet = midlet;
        // Settings are loaded before any screen is constructed.
        SaveStore.getInstance().loadSettings();

        new AlertHelper(this);
        Image image = null;
        try
        {
            // If the logo cannot be loaded, `image` stays null and every screen below receives
            // null.
            image = Image.createImage("/Logo.png");
        }
        catch(Exception exception) { }
        currentScreen = null;
        gameScreen = new GameScreen(this);
        mainMenu = new MainMenu(this, gameScreen, image);
        aboutForm = new AboutForm(this, image);
        scoreForm = new ScoreForm(this, image);
        optionsMenu = new OptionsMenu(this, image);
        helpForm = new HelpForm(this);
        // The saved game is loaded only after all screens exist.
        gameScreen.loadGame();
    }

    public GameController()
    {
    }

    /**
     * An attribute of the MIDlet's descriptor, or null if it has none.
     */
    public String getAppProperty(String name)
    {
        return midlet.getAppProperty(name);
    }

    /**
     * Reads the resource one byte at a time and turns each byte into the char with the same code 0
     * to 255, so no charset decoding happens. It returns null if the resource is missing or any
     * read fails. The stream is closed in every case.
     */
    public static String readText(String name)
    {
        String text = null;
        InputStream inputstream = null;
        try
        {
            inputstream = name.getClass().getResourceAsStream(name);
            StringBuffer stringbuffer = new StringBuffer();
            int i;
            while((i = inputstream.read()) != -1) 
                stringbuffer.append((char)i);
            
            text = stringbuffer.toString();
        }
        catch(Exception exception) { }
        finally
        {
            if(inputstream != null)
                try
                {
                    inputstream.close();
                }
                catch(Exception exception1) { }
        }
        return text;
    }

    /**
     * Reads four bytes from off, least significant first. The & 255 stops sign extension.
     * {0x34,0x12,0,0} gives 0x1234.
     */
    public static int readIntLE(byte[] buf, int off, int len)
    {
        int val = 0;
        for(int i = 0; i < 4; i++)
            val |= (buf[off + i] & 255) << i * 8;

        return val;
    }

    /**
     * Stores `val` low byte first and shifts right by 8 after each byte. For example, 0x1234
     * becomes {0x34,0x12,0,0}. Only four bytes are written, so the sign bits brought in by `>>=`
     * never reach the array.
     */
    public static void writeIntLE(byte[] buf, int off, int len, int val)
    {
        for(int i = 0; i < 4; i++)
        {
            buf[off + i] = (byte)val;
            val >>= 8;
        }

    }
}
