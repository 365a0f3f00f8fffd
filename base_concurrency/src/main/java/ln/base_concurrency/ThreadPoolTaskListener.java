/*
 * Callbacks ThreadPool makes before and after running a task a listener was added for.
 */
package ln.base_concurrency;

public interface ThreadPoolTaskListener {
    void taskWillStart(Runnable task);
    void taskFinishedSuccessfully(Runnable task);
    void taskFinished(Runnable task, Throwable throwable);
}
