/*
 * Guards a single owner slot with this object's monitor. Callers claim it with getLoadingLock or
 * waitForLoadingLock and give it back with relaseLoadingLock, which wakes a waiter.
 */
package shared.onyx.util;

import shared.onyx.log.OnyxLogger;

public final class Lock {

    public Object lockOwner = null;

    /**
     * A non-blocking attempt that succeeds only while no owner is set.
     */
    public boolean getLoadingLock(Object owner) {
        synchronized (this) {
            if (lockOwner == null) {
                lockOwner = owner;
                return true;
            }
            return false;
        }
    }

    /**
     * Waits in 100 ms steps, at most 40 of them, then takes the lock even if another owner still
     * holds it, logging an error. A caller that already owns the lock returns at once. An
     * interrupt does not end the wait early, and the interrupt flag is set again afterwards.
     */
    public void waitForLoadingLock(Object owner) {
        synchronized (this) {
            if (lockOwner != owner) {
                int timeout = 40;
                boolean interrupted = false;
                while (lockOwner != null && timeout-- > 0) {
                    try {
                        wait(100);
                    } catch (InterruptedException ex) {
                        interrupted = true;
                    }
                }
                if (lockOwner != null)
                    OnyxLogger.error("LoadingLock sync. Error!");
                lockOwner = owner;
                if (interrupted)
                    Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Only the current owner, compared by identity, can release the lock. notify wakes one thread
     * waiting in waitForLoadingLock.
     */
    public void relaseLoadingLock(Object owner) {
        synchronized (this) {
            if (lockOwner == owner) {
                lockOwner = null;
                notify();
            }
        }
    }
}
