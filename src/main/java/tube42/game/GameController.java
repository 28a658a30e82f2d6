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

/**
 * Routes numeric messages to screen switches, pause, resume and exit. Only one screen is active at
 * a time.
 */
public class GameController 
{
    private MIDlet midlet;

    private Screen currentScreen;
    private GameScreen mainMenu;
    private MainMenu playScreen;
    private AboutForm scoreScreen;
    private OptionsMenu infoScreen;
    private HelpForm settingsScreen;
    private ScoreForm splashScreen;
    

    /**
     * Any failure is shown as an error alert instead of propagating.
     */
    public void handleMessage(int i)
    {
        try
        {
            System.out.println((new StringBuffer()).append("Got simple message: ").append(i).toString());
            Screen screen = null;
            switch(i)
            {
            case 0: // '\0'
            case 5: // '\005'
                screen = playScreen;
                break;

            default:
                System.out.println((new StringBuffer()).append("Unknown simple message: ").append(i).toString());
                break;

            case 101: // 'e'
                screen = mainMenu;
                break;

            case 100: // 'd'
                screen = splashScreen;
                // The score is copied before the screen is shown, so it displays the latest value.
                splashScreen.setScore(mainMenu.getScore());
                break;

            case 103: // 'g'
                screen = infoScreen;
                break;

            case 104: // 'h'
                screen = settingsScreen;
                break;

            // Pauses the current screen without switching.
            case 1: // '\001'
                if(currentScreen != null)
                    currentScreen.setActive(false);
                break;

            case 3: // '\003'
                if(currentScreen != null)
                    currentScreen.setActive(false);
                // Settings are saved before notifyDestroyed, because the MIDlet must not run after
                // that call.
                SaveStore.getInstance().saveSettings();
                midlet.notifyDestroyed();
                break;
                
            case 102: // 'f'
                screen = scoreScreen;
                break;

            // Resumes the current screen without switching.
            case 2: // '\002'
                if(currentScreen != null)
                    currentScreen.setActive(true);
                break;

            }
            // Selecting the screen already shown does nothing. Otherwise the old screen is
            // deactivated before the new one is displayed and activated.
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
            AlertHelper.getInstance().showError("post error:", exception);
        }
    }

    /**
     * obj must be an Alert. Anything else throws a ClassCastException, which is shown as an error.
     */
    public void handleComplexMessage(int i, Object obj)
    {
        System.out.println((new StringBuffer()).append("Got complex message: ").append(7).toString());
        try
        {
            Alert alert = (Alert)obj;
            // setCurrent(alert, next) needs a screen to return to, so playScreen is used when
            // nothing is shown yet.
            if(currentScreen == null)
                currentScreen = playScreen;
            Displayable displayable = currentScreen.getDisplayable();
            Display.getDisplay(midlet).setCurrent(alert, displayable);
            System.out.println((new StringBuffer()).append("Unknown complex message: ").append(7).toString());
        }
        catch(Exception exception)
        {
            AlertHelper.getInstance().showError("post error:", exception);
        }
    }

    public GameController(MIDlet midlet1)
    {
        midlet = midlet1;
        // Settings are loaded before any screen is built.
        SaveStore.getInstance().loadSettings();

        new AlertHelper(this);
        Image image = null;
        try
        {
            image = Image.createImage("/Logo.png");
        }
        catch(Exception exception) { }
        currentScreen = null;
        // Created first because it is passed to the MainMenu constructor. The game is loaded only
        // after all screens exist.
        mainMenu = new GameScreen(this);
        playScreen = new MainMenu(this, mainMenu, image);
        scoreScreen = new AboutForm(this, image);
        splashScreen = new ScoreForm(this, image);
        infoScreen = new OptionsMenu(this, image);
        settingsScreen = new HelpForm(this);
        mainMenu.loadGame();
    }

    public GameController()
    {
    }

    /**
     * An attribute of the MIDlet's descriptor, or null if it has none.
     */
    public String getAppProperty(String s)
    {
        return midlet.getAppProperty(s);
    }

    /**
     * Each byte becomes one char, so only single-byte text reads correctly. Returns null if the
     * resource is missing or reading fails.
     */
    public static String readText(String s)
    {
        String s1 = null;
        InputStream inputstream = null;
        try
        {
            inputstream = s.getClass().getResourceAsStream(s);
            StringBuffer stringbuffer = new StringBuffer();
            int i;
            while((i = inputstream.read()) != -1) 
                stringbuffer.append((char)i);
            
            s1 = stringbuffer.toString();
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
        return s1;
    }

    /**
     * Reads four bytes from i, least significant first. The & 255 stops sign extension.
     * {0x34,0x12,0,0} gives 0x1234.
     */
    public static int readIntLE(byte abyte0[], int i, int j)
    {
        int k = 0;
        for(int l = 0; l < 4; l++)
            k |= (abyte0[i + l] & 255) << l * 8;

        return k;
    }

    /**
     * Writes four bytes from off, low byte first. 0x1234 is written as 34 12 00 00.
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
