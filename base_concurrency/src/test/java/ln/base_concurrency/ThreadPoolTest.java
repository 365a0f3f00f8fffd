/*
 * Tests ThreadPool's priority ordering, task naming, callable submission, completion service and
 * status report. It also provides helpers that the other tests import: onePool builds a
 * single-thread pool, statusOf picks one pool's block out of the global status text, and await
 * waits on a latch for at most ten seconds. With one thread, tasks queued behind a blocking task
 * run exactly in the order the queue hands them out, which makes priorities observable.
 */
package ln.base_concurrency;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadPoolTest {

	/**
	 * The same name is given to the pool and to its thread factory, so pool threads are named like
	 * "NamePool(0)".
	 */
	static ThreadPool onePool(String name, BlockingQueue<Runnable> queue) {
		return new ThreadPool(name, 1, 1, 1, TimeUnit.MINUTES, queue, new ThreadPoolThreadFactory(name));
	}

	/** The block of the status report that describes the pool with this name, or null. */
	static String statusOf(String name) {
		// Blocks are separated by two blank lines and start with the pool name on its own line, so
		// "StatusPool" does not match a block for "StatusPoolX".
		for (String block : ThreadPool.getThreadPoolStatus().split("\n\n\n")) {
			if (block.startsWith(name + "\n")) return block;
		}
		return null;
	}

	/**
	 * Turns a timeout into a test failure and an interrupt into an unchecked exception, so this
	 * can be called inside lambdas that cannot throw checked exceptions.
	 */
	static void await(CountDownLatch latch) {
		try {
			assertTrue(latch.await(10, SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	void runsHighThenNormalThenLowPriority() {
		ThreadPool pool = onePool("PriorityPool", new PriorityBlockingQueue<>());
		try {
			CountDownLatch gate = new CountDownLatch(1);
			CountDownLatch done = new CountDownLatch(3);
			List<String> order = Collections.synchronizedList(new ArrayList<>());
			// Holds the only thread until the gate opens, so the three following tasks all wait in
			// the queue and the queue alone decides their order.
			pool.schedule(() -> await(gate), "blocker");
			pool.scheduleMinPriority(() -> { order.add("low"); done.countDown(); });
			pool.schedule(() -> { order.add("normal"); done.countDown(); });
			// The tasks are scheduled low, normal, high, yet are expected to run high, normal,
			// low.
			pool.scheduleHighPriority(() -> { order.add("high"); done.countDown(); });
			gate.countDown();
			await(done);
			assertEquals(List.of("high", "normal", "low"), order);
		} finally {
			pool.shutdownNow();
		}
	}

	@Test
	void runsTasksUnderTheirNames() {
		ThreadPool pool = onePool("NamePool", new PriorityBlockingQueue<>());
		try {
			List<String> names = Collections.synchronizedList(new ArrayList<>());
			CountDownLatch done = new CountDownLatch(2);
			Runnable recordName = () -> { names.add(Thread.currentThread().getName()); done.countDown(); };
			pool.schedule(recordName, "NamedTask");
			pool.scheduleHighPriority(recordName);
			await(done);
			// A task given a name runs under that name, while the unnamed one keeps the factory's
			// thread name: the pool name plus a counter starting at 0.
			assertEquals(List.of("NamedTask", "NamePool(0)"), names);
		} finally {
			pool.shutdownNow();
		}
		ThreadPoolThreadFactory factory = new ThreadPoolThreadFactory("Prefix");
		assertEquals("Prefix(0)", factory.newThread(() -> {}).getName());
		assertEquals("Prefix(1)", factory.newThread(() -> {}).getName());
		assertEquals("ThreadPoolThread(0)", new ThreadPoolThreadFactory().newThread(() -> {}).getName());
	}

	@Test
	void submitsCallablesOnBothQueues() throws Exception {
		// Both a priority queue and a plain FIFO queue are tried, to cover both queue kinds a pool
		// can be built with.
		for (BlockingQueue<Runnable> queue : List.of(new PriorityBlockingQueue<Runnable>(), new LinkedBlockingQueue<Runnable>())) {
			ThreadPool pool = onePool("SubmitPool", queue);
			try {
				// The first task starts the pool thread; the second one goes through the queue.
				Future<String> first = pool.submit(() -> "first");
				assertEquals("second", pool.submit(() -> "second").get(10, SECONDS));
				assertEquals("first", first.get(10, SECONDS));
			} finally {
				pool.shutdownNow();
			}
		}
	}

	@Test
	void completionServiceReturnsSubmittedFutures() throws Exception {
		for (BlockingQueue<Runnable> queue : List.of(new PriorityBlockingQueue<Runnable>(), new LinkedBlockingQueue<Runnable>())) {
			ThreadPool pool = onePool("CompletionPool", queue);
			try {
				CompletionService<String> service = pool.createCompletionService();
				// The completion service is chosen by queue type: the pool's own priority variant
				// for a PriorityBlockingQueue, and the standard ExecutorCompletionService
				// otherwise.
				assertEquals(queue instanceof PriorityBlockingQueue
							 ? ThreadPool.PriorityExecutorCompletionService.class
							 : ExecutorCompletionService.class, service.getClass());
				Future<String> called = service.submit(() -> "called");
				// take() must return the very Future that submit returned, not a wrapper around
				// it.
				assertSame(called, service.take());
				assertEquals("called", called.get());
				Future<String> ran = service.submit(() -> {}, "ran");
				assertSame(ran, service.poll(10, SECONDS));
				assertEquals("ran", ran.get());
			} finally {
				pool.shutdownNow();
			}
		}
	}

	@Test
	void statusReportShowsEachLivePool() throws Exception {
		ThreadPool pool = onePool("StatusPool", new PriorityBlockingQueue<>());
		pool.setMaxThreads(20);
		String status = statusOf("StatusPool");
		assertTrue(status.startsWith("StatusPool\n==========\n- open\n- running\n"), status);
		// Numbers are padded to four columns after "- ", so 20 appears as "  20", while 12345 is
		// wider and appears uncut.
		assertTrue(status.contains("\n-   20 threads maximum\n"), status);
		pool.setMaxThreads(12345);
		assertTrue(statusOf("StatusPool").contains("\n- 12345 threads maximum\n"));

		pool.schedule(() -> {});
		pool.schedule(() -> {});
		pool.shutdown();
		assertTrue(pool.awaitTermination(10, SECONDS));
		status = statusOf("StatusPool");
		assertTrue(status.contains("\n- terminated\n"), status);
		// Both scheduled tasks must be counted as scheduled and as executed once the pool has
		// terminated.
		assertTrue(status.contains("\n-    2 tasks scheduled totally\n-    2 tasks executed  totally"), status);

		// No variable keeps this pool, so once it is collected the test expects it to disappear
		// from the status report.
		onePool("UnreachablePool", new PriorityBlockingQueue<>());
		// A single System.gc() call need not collect the pool, so the request is repeated for up
		// to about a second.
		for (int i = 0; i < 100 && statusOf("UnreachablePool") != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertEquals(null, statusOf("UnreachablePool"));
	}
}
