package tube42.game;

/**
 * With TickTimer, dt is always at least 1 ms.
 */
public interface TickListener 
{
    /** 
     * onTick is called at a frequency depending on the timer
     *
     * @param dt the time (in ms) since last onTick call.
     */
    public void onTick(int dt);
}
