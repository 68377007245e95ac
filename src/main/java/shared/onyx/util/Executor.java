/*
 * Runs tasks in background threads, with one lazily created Executor per ExecutorId kept in the
 * static arrays ids and exs, which initStatic must create before any lookup. execute either
 * schedules a TimerTask on a per-executor Timer, drops an IUiTask that refuses the id, or queues
 * the Runnable and starts a worker thread running run(). The worker takes tasks from the queue
 * head one at a time, honours the latest requested delay, runs the task, then removes it. When the
 * queue is empty, it waits up to TIMEOUT ms for more work before ending. The queue, counters and
 * worker reference are guarded by the executor's monitor, which execute also notifies to wake a
 * waiting worker.
 */
package shared.onyx.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import shared.onyx.log.OnyxLogger;

public class Executor implements Runnable
{
    public static final int MAP_LOADER_TASK_ID = 124;
    public static final int ROUTER_TASK_ID = 981;
    public static final int POI_PROVIDER_TASK_ID = 333;
    public static final int POI_PROVIDER_TASK_NET_ID = 334;
    public static final int ALTITUDE_LOADER_ID = MAP_LOADER_TASK_ID;
    /**
     * Milliseconds an idle worker waits for a new task before its thread ends.
     */
    public static final int TIMEOUT = 4000;

    /**
     * Reading ExecutorIdCount initialises ExecutorId, whose constants alone construct 17
     * instances, so this holds the number of ExecutorIds built by then and caps the slots in ids
     * and exs.
     */
    public static int MAX_EXE = ExecutorId.ExecutorIdCount;

    /**
     * Parallel arrays: slot 0 holds the default executor, and slots from 1 are filled in order,
     * with ids[i] holding the id value of exs[i] and 0 marking a free slot.
     */
    private static int[] ids;
    private static Executor[] exs;
    /**
     * Pending tasks; the running task stays at the head until it finishes, so duplicate checks
     * also see it.
     */
    private Vector mTaskQueue = new Vector();
    /**
     * Delay of the most recent enqueue; the worker consumes it and resets it to 0 before running
     * its next task.
     */
    private int mDelay;
    private int mMaxCommands;
    /**
     * Tasks accepted but not yet finished; compared with mMaxCommands to refuse new ones.
     */
    private int mCountCommands;
    private Thread mWorker;
    private Timer mTWorker;
    private boolean cancel = false;
    private ExecutorId mId;

    private Executor(int max, ExecutorId id)
    {
        mMaxCommands = max;
        mId = id;
    }

    /**
     * Cancels existing Timers and drops worker references, then replaces both arrays, so later
     * lookups create fresh Executors; worker threads already running are not stopped and keep
     * their old instance.
     */
    public static void initStatic()
    {
        if (exs != null)
        {
            for (int i = 0; i < exs.length; i++)
            {
                try
                {
                    if (exs[i] != null)
                    {
                        if (exs[i].mWorker != null)
                        {
                            exs[i].mWorker = null;
                        }
                        if (exs[i].mTWorker != null)
                        {
                            exs[i].mTWorker.cancel();
                            exs[i].mTWorker = null;
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        ids = new int[MAX_EXE];
        exs = new Executor[MAX_EXE];
    }

    /**
     * Shorthand for the default executor, with no delay, duplicate suppression on and no queue
     * limit.
     */
    public static boolean exec(Runnable command)
    {
        return exec(command, ExecutorId.Default, 0, true, Integer.MAX_VALUE);
    }

    public static boolean exec(Runnable command, ExecutorId id, int delay, boolean singeTask)
    {
        return exec(command, id, delay, singeTask, Integer.MAX_VALUE);
    }
    
    
    public static boolean exec(Runnable command, ExecutorId id)
    {
        return exec(command, id, 0, true, Integer.MAX_VALUE);
    }

    public static boolean exec(final Runnable command, final ExecutorId id, final int delay)
    {
        return exec(command, id, delay, true, Integer.MAX_VALUE);
    }

    /**
     * Returns false when the command was not queued: a refused IUiTask, a full queue, or a
     * duplicate with singeTask set. maxCommands only takes effect when this call creates the
     * executor.
     */
    public static boolean exec(Runnable command, ExecutorId id, int delay, boolean singeTask, int maxCommands)
    {
        
        return getAndCreateById(id,maxCommands).execute(command, delay, singeTask);
    }

    public static Executor getAndCreateById(ExecutorId id)
    {
        return getAndCreateById(id, Integer.MAX_VALUE);
    }

    /**
     * Looks up without locking first and takes the exs lock only to create, so the common case of
     * an existing executor is not serialised.
     */
    public static Executor getAndCreateById(ExecutorId id, int maxCommands)
    {
        Executor exec = getAndCreateById(id, false, maxCommands);
        if (exec != null)
        {
            return exec;
        } else
        {
            synchronized (exs)
            {
                return getAndCreateById(id, true, maxCommands);
            }
        }

    }

    public static Executor getById(ExecutorId id)
    {
        return getAndCreateById(id, false, Integer.MAX_VALUE);
    }

    /**
     * A null id or value 0 maps to slot 0. Other ids are found by a linear scan. Because slots
     * fill in order, reaching a free slot without create means the id was never registered, while
     * with create the free slot is claimed. When every slot holds another id, creating throws.
     */
    private static Executor getAndCreateById(ExecutorId idE, boolean create, int maxCommands)
    {
        int id = (idE != null) ? idE.getValue() : 0;
        if (id == 0)
        {
            if ((exs[0] == null) && create)
            {
                exs[0] = new Executor(maxCommands, ExecutorId.Default);
            }
            return exs[0];
        } else
        {

            for (int i = 1; i < ids.length; i++)
            {
                if (ids[i] == 0)
                {
                    if (create)
                    {
                        ids[i] = id;
                        exs[i] = new Executor(maxCommands, idE);
                    } else
                    {
                        return null;
                    }
                }
                if (ids[i] == id)
                {
                    return exs[i];
                }

            }
            if (create)
            {
                throw new RuntimeException("Max Executors reached!");
            }
        }
        return null;
    }

    public boolean removeItem(Object item)
    {
        synchronized (this)
        {
            return mTaskQueue.removeElement(item);
        }
    }
    
    /**
     * Removes only the first queued item for which compareTo returns 0, which may be the head that
     * is currently running.
     */
    public boolean removeItemPraedicate(ICompareable itemPraedicate)
    {
        synchronized (this)
        {
            int limit = mTaskQueue.size();
            for (int i=0;i<limit;i++)
            {
                Object item = mTaskQueue.elementAt(i);
                if (itemPraedicate.compareTo(item)==0)
                {
                    mTaskQueue.removeElementAt(i);
                    return true;
                }
            }
            return false;
        }
    }
    

    public void removeAll()
    {
        synchronized (this)
        {
            mTaskQueue.removeAllElements();
        }
    }

    @Override
    public void run()
    {
        // This check is unsynchronised; the head is read again under the lock, so task may still
        // be null.
        while (!mTaskQueue.isEmpty())
        {
            Runnable task = null;
            try
            {
                synchronized (this)
                {
                    if (!mTaskQueue.isEmpty())
                    {
                        task = (Runnable) mTaskQueue.firstElement();
                    }
                }

                // The wait loop consumes the current delay each round and keeps waiting while
                // execute sets a new nonzero delay, because execute's notifyAll wakes this thread.
                // A 500 ms delay followed 100 ms later by a 300 ms one waits about 100 ms and then
                // 300 ms; an enqueue with delay 0 ends the wait early.
                if (mDelay > 0)
                {
                    synchronized (this)
                    {
                        while (mDelay != 0)
                        {
                            try
                            {
                                long d = mDelay;
                                mDelay = 0;
                                this.wait(d);
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }

                    }
                }
                if (task != null)
                {
                    // finish runs only when run returns normally; an exception skips it and is
                    // logged below.
                    if (task instanceof CallbackRunnable)
                    {
                        CallbackRunnable ctask = (CallbackRunnable) task;
                        ctask.run();
                        ctask.finish();
                    } else
                    {
                        task.run();
                    }

                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                OnyxLogger.error("EXEC1: ", e);
            }

            // Removal happens only after the run, so the running task keeps blocking duplicates
            // until it is done.
            synchronized (this)
            {
                mTaskQueue.removeElement(task);
                mCountCommands--;
                if (mTaskQueue.isEmpty())
                {
                    try
                    {
                        // Idle grace period: execute's notifyAll ends the wait early when work
                        // arrives, so this thread carries on instead of a new one starting.
                        wait(TIMEOUT);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                // Clearing mWorker under the lock lets the next execute start a new thread;
                // returning here ends this one.
                if (mTaskQueue.isEmpty())
                {
                    mCountCommands = 0;
                    mWorker = null;
                    return;
                }
            }
        }
        mCountCommands = 0;
    }

    private boolean execute(Runnable command, int delay, boolean singeTask)
    {
        // TimerTasks bypass the queue and its limits and are run by the executor's Timer after
        // delay ms; this path always reports true.
        if (command instanceof TimerTask)
        {
            synchronized (this)
            {
                if (mTWorker == null)
                {
                    mTWorker = new Timer();
                }
                mTWorker.schedule((TimerTask) command, delay);
            }
        } else if (command instanceof IUiTask && !((IUiTask) command).shouldExecute(mId))
        {
            return false;
        } else
        {
            synchronized (this)
            {
                boolean addToQueue = true;
                // The duplicate check uses Vector.contains, i.e. equals, and includes the task
                // currently running at the head.
                if ((mCountCommands >= mMaxCommands) || (singeTask && mTaskQueue.contains(command)))
                {
                    addToQueue = false;
                }
                if (addToQueue)
                {
                    mTaskQueue.addElement(command);
                    mCountCommands++;
                    // Only the latest delay is kept, so it applies before whichever task the
                    // worker runs next, not necessarily this one.
                    mDelay = delay;
                }
                this.notifyAll();
                // Ensure thread is running
                if (mCountCommands != 0)
                {
                    // A worker that is null or dead is replaced; a live one picks the new task up
                    // in its loop.
                    if ((mWorker == null) || !mWorker.isAlive())
                    {
                        mWorker = new Thread(this,"Executor:"+mId);
                        mWorker.start();
                    }
                }
                return addToQueue;
            }
        }
        return true;
    }
}
