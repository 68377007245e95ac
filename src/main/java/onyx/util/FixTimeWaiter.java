/*
 * Sets a deadline of now plus a TimeSpan when constructed. Callers can poll it, read the
 * milliseconds left, or block in 100 ms sleeps until it passes.
 */
package onyx.util;

public class FixTimeWaiter {
    private long endTime;

    public FixTimeWaiter(TimeSpan durationIntoFuture) {
        endTime = System.currentTimeMillis() + durationIntoFuture.toMillis();
    }

    public void waitUnilDone() {
        while (!isDone()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public long getRemaining() {
        long remaining = endTime - System.currentTimeMillis();
        if (remaining > 0) {
            return remaining;
        } else {
            return 0;
        }
    }

    /**
     * The deadline counts as passed only once it is strictly exceeded. At the exact millisecond,
     * getRemaining already returns 0 while this still returns false.
     */
    public boolean isDone() {
        long now = System.currentTimeMillis();
        return now > endTime;
    }
}
