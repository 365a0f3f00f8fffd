/*
 * Demonstrates the pool API end to end: three named tasks at different priorities, a listener on
 * one of them, a completion service computing a value, and a DaemonThread. The three scheduled
 * tasks and the daemon thread count down one shared latch, and afterwards the pool is shut down
 * and the status report is printed.
 */
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ln.base_concurrency.DaemonThread;
import ln.base_concurrency.ThreadPool;
import ln.base_concurrency.ThreadPoolTaskListener;

public class ThreadPoolExample {

	static Runnable task(CountDownLatch done) {
		return () -> {
			System.out.println("running on thread " + Thread.currentThread().getName());
			done.countDown();
		};
	}

	public static void main(String[] args) throws Exception {
		ThreadPool pool = new ThreadPool("ExamplePool");
		// The four counts are the three scheduled tasks plus the daemon thread. The completion
		// service result is awaited separately through take().
		CountDownLatch done = new CountDownLatch(4);
		Runnable report = task(done);
		// The listener is attached to report only, so only the normal-priority task produces its
		// messages.
		pool.addTaskListener(new ThreadPoolTaskListener() {
			public void taskWillStart(Runnable task) { System.out.println("listener: report will start"); }
			public void taskFinishedSuccessfully(Runnable task) { System.out.println("listener: report finished"); }
			public void taskFinished(Runnable task, Throwable throwable) { System.out.println("listener: report failed: " + throwable); }
		}, report);
		pool.scheduleMinPriority(task(done), "low task");
		pool.schedule(report, "normal task");
		pool.scheduleHighPriority(task(done), "high task");

		CompletionService<Integer> service = pool.createCompletionService();
		service.submit(() -> 6 * 7);
		System.out.println("completion service gave " + service.take().get());

		new DaemonThread("ExampleDaemon") {
			protected void work() {
				System.out.println("daemon thread " + getName() + " works");
				done.countDown();
			}
		}.start();
		// The result of await is ignored, so the example carries on after ten seconds even if a
		// count is still missing.
		done.await(10, TimeUnit.SECONDS);

		pool.shutdown();
		pool.awaitTermination(10, TimeUnit.SECONDS);
		System.out.print(ThreadPool.getThreadPoolStatus());
	}
}
