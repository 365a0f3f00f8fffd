/*
 * Runs tasks on a ThreadPoolExecutor whose default queue is a PriorityBlockingQueue, so waiting
 * tasks are taken by priority and then by age. execute wraps any task that is not Comparable in a
 * PrioritizedTask, and the schedule methods always wrap. The wrapper renames the worker thread for
 * the run, notifies the listeners added for the inner Runnable before and after it, and prints
 * whatever the task throws. Each constructed pool joins a static list that getThreadPoolStatus
 * reports on. DaemonThread registers itself with the shared instance, so its threads show up in
 * that report.
 */
package ln.base_concurrency;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ln.base_util.FormatUtil;
import ln.base_util.WeakReferenceList;

import org.jetbrains.annotations.NotNull;

public class ThreadPool extends ThreadPoolExecutor {
	/**
	 * Changed only by registerThread and unregisterThread, which DaemonThread.run calls on the
	 * shared instance around its work.
	 */
	private final Set<Thread> runningThreads = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Keyed by the inner Runnable, not by its PrioritizedTask wrapper, because the notify methods
	 * look up the wrapped task, matched by its equals and hashCode.
	 */
	private Map<Runnable, Queue<ThreadPoolTaskListener>> taskListeners = new ConcurrentHashMap<>();
	private final String name;
	private static WeakReferenceList<ThreadPool> pools = new WeakReferenceList<>();

	/**
	 * Hands the executor a PrioritizedTask at NORMAL priority with no name, so execute passes it
	 * straight to the queue. Each finished Future lands on completionQueue for take and poll.
	 */
	public final class PriorityExecutorCompletionService<V> implements CompletionService<V> {

		private final Executor executor;
		private final BlockingQueue<Future<V>> completionQueue;

		private class FutureDoneTask extends FutureTask<Void> {
			private final Future<V> future;

			FutureDoneTask(RunnableFuture<V> f) {
				super(f, null);
				this.future = f;
			}

			@Override
			protected void done() {
				// This runs once the wrapper completes, after f.run has returned, and f holds its
				// own result or exception. f itself is queued, the same object submit returned.
				completionQueue.add(future);
			}
		}

		private class PriorityFutureTask extends PrioritizedTask {
			PriorityFutureTask(RunnableFuture<V> r, ThreadPool.Priority priority) {
				super(new FutureDoneTask(r), priority, null);
			}
		}

		PriorityExecutorCompletionService(Executor executor) {
			this.executor = executor;
			this.completionQueue = new LinkedBlockingQueue<>();
		}

		public Future<V> take() throws InterruptedException {
			return completionQueue.take();
		}

		public Future<V> poll() {
			return completionQueue.poll();
		}

		public Future<V> poll(long timeout, @NotNull TimeUnit unit) throws InterruptedException {
			return completionQueue.poll(timeout, unit);
		}

		@NotNull
		public Future<V> submit(@NotNull Callable<V> task) {
			RunnableFuture<V> f = new FutureTask<>(task);
			// f is wrapped twice: first so its completion is queued, then so it can be ordered
			// against other queued tasks.
			executor.execute(new PriorityFutureTask(f, ThreadPool.Priority.NORMAL));
			return f;
		}

		@NotNull
		public Future<V> submit(@NotNull Runnable task, V result) {
			RunnableFuture<V> f = new FutureTask<>(task, result);
			executor.execute(new PriorityFutureTask(f, ThreadPool.Priority.NORMAL));
			return f;
		}
	}

	public ThreadPool(String name) {
		// The unbounded queue never reports full, so this pool stays at 10 threads. The maximum of
		// 100 takes effect only through setMaxThreads.
		this(name, 10, 100, 2, TimeUnit.MINUTES, new PriorityBlockingQueue<>(), new ThreadPoolThreadFactory());
	}

	public ThreadPool(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
					  BlockingQueue<Runnable> workQueue,
					  ThreadFactory factory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, factory);
		this.name = name;
		pools.add(this);
	}

	public static String getThreadPoolStatus() {
		StringBuilder sb = new StringBuilder();
		for (ThreadPool pool : pools.getObjects()) {
			sb.append(pool.describe()).append("\n\n");
		}
		return sb.toString();
	}

	public static ThreadPool getInstance() {
		// Holder's class is initialized on the first call, so the shared pool is built once, under
		// the JVM's class-initialization lock.
		return Holder.INSTANCE;
	}

	public void addTaskListener(ThreadPoolTaskListener listener, Runnable task) {
		// The lock makes get-then-put atomic, so two callers adding the first listener for a task
		// cannot each create a queue and lose one.
		synchronized (this) {
			Queue<ThreadPoolTaskListener> listeners = taskListeners.get(task);
			if (listeners == null) {
				listeners = new ConcurrentLinkedQueue<>();
				taskListeners.put(task, listeners);
			}
			listeners.add(listener);
		}
	}

	public void removeTaskListener(ThreadPoolTaskListener listener, Runnable task) {
		Queue<ThreadPoolTaskListener> listeners = taskListeners.get(task);
		listeners.remove(listener);
		// The emptiness check and the map removal share addTaskListener's lock, so no add can slip
		// a listener into a queue that is then dropped.
		synchronized (this) {
			if (listeners.isEmpty()) {
				taskListeners.remove(task);
			}
		}
	}

	@Override
	public void execute(Runnable command) {
		// PriorityBlockingQueue needs Comparable entries. Anything else, including the FutureTask
		// that submit builds, is wrapped at NORMAL priority and named by its toString.
		if (command instanceof Comparable) {
			super.execute(command);
		} else {
			schedule(command);
		}
	}

	/**
	 * Declaration order drives compareTo: HIGH (0) sorts before NORMAL (1) and LOW (2), and the
	 * queue hands out the smallest first.
	 */
	private enum Priority {
		HIGH,
		NORMAL,
		LOW
	}

	private class PrioritizedTask implements Runnable, Comparable<PrioritizedTask> {
		private final Runnable task;
		private final String name;
		private final long createdAt;
		private final Priority priority;

		private PrioritizedTask(Runnable task, Priority priority, String name) {
			this.task = task;
			this.name = name;
			this.priority = priority;
			createdAt = System.currentTimeMillis();
		}

		@Override
		public int compareTo(@NotNull ThreadPool.PrioritizedTask o) {
			// A HIGH task created at 200 ms against a NORMAL one created at 100 ms gives 0 - 1 <
			// 0, so the newer HIGH task runs first. Only equal priorities fall through to age.
			int cmp = priority.compareTo(o.priority);
			if (cmp != 0) return cmp;

			if (createdAt < o.createdAt) return -1;
			// Tasks of one priority created in the same millisecond tie, and their order relative
			// to each other is not fixed.
			if (createdAt == o.createdAt) return 0;
			return 1;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			return compareTo((PrioritizedTask) o) == 0;
		}

		@Override
		public int hashCode() {
			// Uses the same two fields as compareTo, so tasks that are equal under equals share a
			// hash code.
			int result = (int) (createdAt ^ (createdAt >>> 32));
			result = 31 * result + (priority != null ? priority.hashCode() : 0);
			return result;
		}

		public void run() {
			String oldName = null;
			// A null name, as from scheduleHighPriority(task), leaves the worker's name alone.
			// Otherwise the original name is restored in the finally.
			if (name != null) {
				oldName = Thread.currentThread().getName();
				Thread.currentThread().setName(name);
			}

			notifyTaskWillStart(task);

			try {
				try {
					task.run();
					notifyTaskFinishedSuccessfully(task);
				} catch (Throwable t) {
					t.printStackTrace();
					notifyTaskFinished(task, t);
				}
			} finally {
				if (oldName != null) {
					Thread.currentThread().setName(oldName);
				}
			}
		}
	}

	public final void schedule(Runnable task) {
		schedule(task, task.toString());
	}

	public void schedule(Runnable task, String name) {
		// Calls super.execute directly because the wrapper is already Comparable.
		super.execute(new PrioritizedTask(task, Priority.NORMAL, name));
	}

	public final void scheduleMinPriority(Runnable task) {
		scheduleMinPriority(task, task.toString());
	}

	public void scheduleMinPriority(Runnable task, String name) {
		super.execute(new PrioritizedTask(task, Priority.LOW, name));
	}

	public final void scheduleHighPriority(Runnable task) {
		scheduleHighPriority(task, null);
	}

	public void scheduleHighPriority(Runnable task, String name) {
		super.execute(new PrioritizedTask(task, Priority.HIGH, name));
	}

	private String describe() {
		String s = name + "\n";
		s += FormatUtil.repeat("=", name.length()) + "\n";
		s += (isTerminated() ? "- terminated" : "- open") + "\n";
		s += (isTerminating() ? "- terminating" : "- running") + "\n";
		s += "- " + FormatUtil.right("" + getMaximumPoolSize(), 4) + " threads maximum" + "\n";
		s += "- " + FormatUtil.right("" + getActiveCount(), 4) + " threads running" + "\n";
		s += "- " + FormatUtil.right("" + getPoolSize(), 4) + " threads total" + "\n";
		s += "- " + FormatUtil.right("" + getQueue().size(), 4) + " tasks currently scheduled in " + getQueue().getClass().getSimpleName() + "\n";
		// These are DaemonThreads counted in runningThreads, separate from this pool's own workers
		// in getPoolSize.
		s += "- " + FormatUtil.right("" + runningThreads.size(), 4) + " registered threads running" + "\n";
		s += "- " + FormatUtil.right("" + getTaskCount(), 4) + " tasks scheduled totally" + "\n";
		s += "- " + FormatUtil.right("" + getCompletedTaskCount(), 4) + " tasks executed  totally" + "\n";
		return s;
	}

	public void setMaxThreads(int numThreads) {
		// With an unbounded queue no thread beyond the core ones is started, so the core size follows
		// the maximum; it is lowered first, as it may never exceed the maximum.
		setCorePoolSize(Math.min(numThreads, getCorePoolSize()));
		// With core 10 and numThreads 5: core becomes min(5, 10) = 5, then max becomes 5, then
		// core 5. With 200: core stays 10, max becomes 200, then core becomes 200.
		setMaximumPoolSize(numThreads);
		setCorePoolSize(numThreads);
	}

	void registerThread(Thread thread) {
		runningThreads.add(thread);
	}

	void unregisterThread(Thread thread) {
		runningThreads.remove(thread);
	}

	private void notifyTaskWillStart(Runnable task) {
		// A task with no listeners skips notification. The ConcurrentLinkedQueue iterator
		// tolerates listeners being added or removed during the loop.
		Queue<ThreadPoolTaskListener> listeners = taskListeners.get(task);
		if (listeners == null) return;
		for (ThreadPoolTaskListener listener : listeners) {
			listener.taskWillStart(task);
		}
	}

	private void notifyTaskFinishedSuccessfully(Runnable task) {
		Queue<ThreadPoolTaskListener> listeners = taskListeners.get(task);
		if (listeners == null) return;
		for (ThreadPoolTaskListener listener : listeners) {
			listener.taskFinishedSuccessfully(task);
		}
	}

	private void notifyTaskFinished(Runnable task, Throwable throwable) {
		Queue<ThreadPoolTaskListener> listeners = taskListeners.get(task);
		if (listeners == null) return;
		for (ThreadPoolTaskListener listener : listeners) {
			listener.taskFinished(task, throwable);
		}
	}

	public <T> CompletionService<T> createCompletionService() {
		// A pool on a PriorityBlockingQueue, as from the one-argument constructor, gets the
		// priority variant. Any other queue gets ExecutorCompletionService.
		return getQueue() instanceof PriorityBlockingQueue
			   ? new PriorityExecutorCompletionService<>(this)
			   : new ExecutorCompletionService<>(this);
	}

	private static final class Holder {
		private static final ThreadPool INSTANCE = new ThreadPool("ExecutionThreadPool");
	}
}
