package ln.base_concurrency;

/**
 * This abstract class is necessary to add standard exception handling that writes the
 * exception stack trace to std-error and registers threads at a thread pool to track
 * their number.
 */
public abstract class DaemonThread extends Thread {

	public DaemonThread(String name) {
		super(name);
		setDaemon(true);
	}

	protected boolean logThrowable(Throwable t) {
		return true;
	}

	public final void run() {
		try {
			// Registration happens inside try, so the finally block always unregisters the thread,
			// even when work fails.
			ThreadPool.getInstance().registerThread(this);
			try {
				work();
			} catch (Throwable t) {
				// Notify user about the problem
				if (logThrowable(t)) {
					t.printStackTrace();
				}
			}
		} finally {
			ThreadPool.getInstance().unregisterThread(this);
		}
	}

	protected abstract void work() throws Throwable;
}
