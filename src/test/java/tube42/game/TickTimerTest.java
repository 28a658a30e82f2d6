package tube42.game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The game's clock: its interval, and a resume that comes while its thread is about to wait.
 */
public class TickTimerTest {

    private volatile int ticks;

    private final TickListener counter = new TickListener() {
        public void onTick(int dt) {
            ticks++;
        }
    };

    @Test
    public void ticksComeOncePerInterval() throws Exception {
        TickTimer timer = new TickTimer(counter, 200);
        timer.setRunning(true);
        Thread.sleep(700);
        timer.setRunning(false);
        assertTrue("ticks: " + ticks, ticks >= 2 && ticks <= 6);
    }

    @Test
    public void aResumeBeforeTheThreadWaitsIsNotLost() throws Exception {
        TickTimer timer = new TickTimer(counter, 10);
        timer.setRunning(true);
        Field f = TickTimer.class.getDeclaredField("lock");
        f.setAccessible(true);
        // The thread sees the timer stopped and reaches the lock, but the resume comes first.
        synchronized (f.get(timer)) {
            timer.setRunning(false);
            Thread.sleep(100);
            timer.setRunning(true);
        }
        int before = ticks;
        Thread.sleep(200);
        timer.setRunning(false);
        assertTrue("ticks: " + ticks, ticks > before);
    }
}
