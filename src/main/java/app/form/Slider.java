package app.form;


/**
 * Changes value by one step per tick while a left or right key is held, speeding from 160 ms to 60
 * ms between steps.
 */
public final class Slider implements Runnable {
    private Thread worker;
    /**
     * Read by the worker without the lock.
     */
    private volatile int heldKey;

    public String label;
    public int value;
    public int maxValue;
    public ItemForm owner;

    public Slider(String label, int initialValue, int maxValue) {
        this.label = label;
        this.value = initialValue;
        this.maxValue = maxValue;
    }

    public final synchronized void startAdjust(int heldKey) {
        this.heldKey = heldKey;
        // Only one worker runs; a new key during a run just changes its direction.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public final void stop() {
        heldKey = 0;
    }

    public final void run() {
        // Sleeps 160, 140, 120, 100, 80, then 60 ms.
        long sleepTime = 160;
        // stop() sets heldKey to 0, which ends the loop after the current sleep.
        while (adjusting()) {
            switch (heldKey) {
                case -3: // Keycode_LEFT
                    if (value > 0) {
                        value--;
                        // The listener runs on the worker thread.
                        owner.listener.onEvent(owner);
                    } else {
                        // Reaching either end stops the worker; holding the key again restarts it.
                        return;
                    }
                    break;
                case -4: // Keycode_RIGHT
                    if (value < maxValue) {
                        value++;
                        owner.listener.onEvent(owner);
                    } else {
                        return;
                    }
                    break;
                default:
                    // Returning here leaves worker set; the isAlive check in startAdjust replaces
                    // a dead worker.
                    return;
            }
            owner.paintItems();
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // Ignore
            }
            if (sleepTime > 60) {
                sleepTime -= 20;
            }
        }
    }

    /** The worker ends only under the same lock that startAdjust starts it with. */
    private synchronized boolean adjusting() {
        if (heldKey != 0) {
            return true;
        }
        worker = null;
        return false;
    }
}
