package tube42.bixi;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator as the phone does, and drives it with keys, commands and taps.
 * The MIDlet's classes come from the emulator's class loader, so they are reached by reflection.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Starts a new MIDlet with the record stores kept in files, as a phone keeps them; a fresh
     * start finds none. A MIDlet still running is paused first, so its clock stops.
     */
    static void start(boolean fresh) throws Exception {
        if (MIDletBridge.getMIDletAccess() != null
                && midlet().getClass().getName().equals("tube42.bixi.Main")) {
            MIDletBridge.getMIDletAccess().pauseApp();
        }
        if (fresh) {
            File[] files = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
        Headless.main(new String[] { "--rms", "file", "tube42.bixi.Main" });
        Object menu = waitFor("MainMenu");
        for (int i = 0; i < 100 && getInt(menu, "canvasWidth") == -1; i++) {
            Thread.sleep(20);
        }
        settle();
    }

    static Object controller() throws Exception {
        return get(midlet(), "game");
    }

    static Object board() throws Exception {
        return get(get(controller(), "gameScreen"), "game");
    }

    static String label(Object menu, int i) throws Exception {
        return (String) call(menu, "getItemLabel", new Object[] { Integer.valueOf(i) });
    }

    static int getInt(Object obj, String name) throws Exception {
        return ((Integer) get(obj, name)).intValue();
    }

    /** Chooses main menu item i with the keys, from the first item. */
    static void choose(int i) throws Exception {
        set(current(), "selectedIndex", Integer.valueOf(0));
        for (; i > 0; i--) {
            key(DOWN);
        }
        key(FIRE);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static MIDlet midlet() {
        return MIDletBridge.getMIDletAccess().midlet;
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the screen of that class is shown, and returns it. */
    static Displayable waitFor(String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            Displayable d = MIDletBridge.getMIDletAccess() == null || display() == null ? null : current();
            if (d != null && d.getClass().getName().endsWith("." + name)) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + name + ", shown: " + current());
    }

    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    /** Waits until the events sent so far are handled, or the MIDlet has ended. */
    static void settle() throws Exception {
        final boolean[] done = new boolean[1];
        MIDlet m = midlet();
        Display.getDisplay(m).callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        for (int i = 0; i < 250 && !done[0] && midlet() == m; i++) {
            Thread.sleep(20);
        }
    }

    static void command(String label) throws Exception {
        Displayable d = current();
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Field of an object, or a static field when obj is a class name of the MIDlet. */
    static Object get(Object obj, String name) throws Exception {
        Field f = field(obj, name);
        return f.get(obj instanceof String ? null : obj);
    }

    static void set(Object obj, String name, Object value) throws Exception {
        field(obj, name).set(obj instanceof String ? null : obj, value);
    }

    static Object call(Object obj, String name, Object[] args) throws Exception {
        for (Class c = obj.getClass(); c != null; c = c.getSuperclass()) {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    ms[i].setAccessible(true);
                    return ms[i].invoke(obj, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(Object obj, String name) throws Exception {
        return call(obj, name, new Object[0]);
    }

    private static Field field(Object obj, String name) throws Exception {
        Class c = obj instanceof String
                ? midlet().getClass().getClassLoader().loadClass((String) obj)
                : obj.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
