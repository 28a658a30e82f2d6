/*
 * A stand-in for the phone's tone device, on the classpath ahead of MicroEmulator, whose
 * Manager.createPlayer(String) gives no player. It sounds nothing: a player keeps the sequence that
 * its ToneControl is given, and start() prints how long that sequence is. It holds only the member
 * that tube42.game.TonePlayer calls, and never goes into the MIDlet jar.
 */
package javax.microedition.media;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.control.ToneControl;

public final class Manager implements InvocationHandler
{
    private byte[] sequence;

    /**
     * The player is its own ToneControl.
     */
    public static Player createPlayer(String locator)
    {
        return (Player)Proxy.newProxyInstance(Manager.class.getClassLoader(),
                new Class[] { Player.class, ToneControl.class }, new Manager());
    }

    public Object invoke(Object player, Method method, Object[] args)
    {
        String name = method.getName();
        if(name.equals("getControl"))
            return "ToneControl".equals(args[0]) ? player : null;
        if(name.equals("setSequence"))
            sequence = (byte[])args[0];
        else if(name.equals("start"))
            System.out.println("Tone device: a tone of " + sequence.length + " bytes would sound");
        return null;
    }
}
