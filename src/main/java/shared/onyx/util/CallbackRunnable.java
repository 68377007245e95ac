/*
 * Executor calls finish() straight after run() returns normally.
 */
package shared.onyx.util;

public interface CallbackRunnable extends Runnable
{
    void finish();
}
