package tube42.game;

/**
 * Runs its own thread, started by the constructor, and calls onTick about once per interval while
 * running. While not running, the thread waits on lock.
 */
public final class TickTimer implements Runnable
{
    private TickListener listener;
    private int interval;
    private int counter;
    private volatile boolean running;
    private boolean ready = false;
    private long lastTime;
    private Object lock;


    public TickTimer(TickListener listener, int interval)
    {
        this.running = false;
        this.counter = 0;
        this.lock = new Object();
        
        this.listener = listener;
        this.interval = interval;
        new Thread(this).start();
    }

    public final void setRunning(boolean running)
    {
        // The flag is set before the notify, so the woken thread sees running as true.
        this.running = running;
        if(running) {
            synchronized(lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * pause the current thread for x milliseconds
     */
    private synchronized void pause(long m) throws InterruptedException
    {
        // safeguard
        if(m > 0) wait(m);
    }

    public final void run()
    {
        lastTime = System.currentTimeMillis();

        // an interruption only restarts the tick loop
        while(true) {
            try {
                while(true) {
                    if(!running) {
                        // sleep until the timer is resumed; the flag is read again under the lock, so
                        // a resume between the check and the wait is not missed
                        synchronized(lock) {
                            if(!running) lock.wait();
                        }
                        // Restart timing after a resume, so the first dt does not include the
                        // paused time.
                        lastTime = System.currentTimeMillis();
                        continue;
                    }
                
                    long prevTime = lastTime;
                    lastTime = System.currentTimeMillis();
                    // Keeps dt at least 1 ms when the clock did not advance or went backwards.
                    if(prevTime >= lastTime) prevTime = lastTime -1;
                    // The deadline is taken before onTick, so listener time counts toward the
                    // period. With interval 50 and an onTick of 20 ms, the pause is 30 ms.
                    long time = lastTime + interval;

                    if(listener != null) 
                        listener.onTick((int)(lastTime - prevTime));
                    
                    long sleepmTime = time - System.currentTimeMillis();
                    if(sleepmTime > 0) 
                        pause(sleepmTime);
                    
                }
            } catch (InterruptedException ie ) {}
        }
    }
}
