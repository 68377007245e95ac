/*
 * A Runnable task that decides, for a given ExecutorId, whether it should execute.
 */
package shared.onyx.util;

public interface IUiTask extends Runnable {
    boolean shouldExecute(ExecutorId executorId);
}
