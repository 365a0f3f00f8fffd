/*
 * Tests the per-task listener registry of ThreadPool using single-thread pools from onePool. It
 * checks that listeners hear only about the task they were added for, that removal takes effect,
 * and that a throwing task reports its exception to taskFinished while the pool thread keeps
 * running. It also checks that every listener added concurrently by four threads is kept. Each
 * test waits on a latch counted down by a later task rather than sleeping, and shuts its pool down
 * in finally.
 */
package ln.base_concurrency;

import static java.util.concurrent.TimeUnit.SECONDS;
import static ln.base_concurrency.ThreadPoolTest.await;
import static ln.base_concurrency.ThreadPoolTest.onePool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadPoolTaskListenerTest {

	/**
	 * Records each callback as a string in a synchronized list, because callbacks arrive on the
	 * pool thread while the test thread reads the list.
	 */
	static class RecordingListener implements ThreadPoolTaskListener {
		final List<String> events = Collections.synchronizedList(new ArrayList<>());

		public void taskWillStart(Runnable task) {
			events.add("willStart");
		}

		public void taskFinishedSuccessfully(Runnable task) {
			events.add("finishedSuccessfully");
		}

		public void taskFinished(Runnable task, Throwable throwable) {
			// Includes the exception message so a test can tell which failure was reported. The
			// throwable must not be null here.
			events.add("finished " + throwable.getMessage());
		}
	}

	@Test
	void tellsOnlyTheTasksListeners() {
		ThreadPool pool = onePool("ListenerPool", new PriorityBlockingQueue<>());
		try {
			CountDownLatch done = new CountDownLatch(1);
			Runnable task = () -> {};
			Runnable other = () -> {};
			RecordingListener listener = new RecordingListener();
			RecordingListener removed = new RecordingListener();
			RecordingListener onOther = new RecordingListener();
			pool.addTaskListener(listener, task);
			pool.addTaskListener(removed, task);
			// A listener added and then removed for the same task must never be told anything,
			// which removed.events checks below.
			pool.removeTaskListener(removed, task);
			pool.addTaskListener(onOther, other);
			pool.schedule(task);
			// The one pool thread runs this after the task's listeners were told.
			pool.scheduleMinPriority(done::countDown);
			await(done);
			assertEquals(List.of("willStart", "finishedSuccessfully"), listener.events);
			assertEquals(List.of(), removed.events);
			assertEquals(List.of(), onOther.events);
		} finally {
			pool.shutdownNow();
		}
	}

	@Test
	void tellsAFailureAndTheThreadRunsOn() {
		ThreadPool pool = onePool("FailingPool", new PriorityBlockingQueue<>());
		try {
			List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
			CountDownLatch done = new CountDownLatch(1);
			Runnable failing = () -> {
				threads.add(Thread.currentThread());
				throw new IllegalStateException("broken");
			};
			RecordingListener listener = new RecordingListener();
			pool.addTaskListener(listener, failing);
			pool.schedule(failing);
			// Runs after the failing task and records its thread, so the threads of the two tasks
			// can be compared.
			pool.scheduleMinPriority(() -> { threads.add(Thread.currentThread()); done.countDown(); });
			await(done);
			assertEquals(List.of("willStart", "finished broken"), listener.events);
			// One thread ran both tasks, so the exception did not end the pool's only worker.
			assertSame(threads.get(0), threads.get(1));
		} finally {
			pool.shutdownNow();
		}
	}

	@Test
	void keepsListenersAddedAtTheSameMoment() throws Exception {
		ThreadPool pool = onePool("ConcurrentListenerPool", new PriorityBlockingQueue<>());
		ExecutorService adders = Executors.newFixedThreadPool(4);
		try {
			// All four adders meet at the barrier before adding, so their addTaskListener calls
			// overlap as closely as possible.
			CyclicBarrier barrier = new CyclicBarrier(4);
			// Many rounds raise the chance that an add lost between concurrent callers shows up.
			for (int round = 0; round < 10000; round++) {
				AtomicInteger told = new AtomicInteger();
				ThreadPoolTaskListener listener = new RecordingListener() {
					public void taskWillStart(Runnable task) {
						told.incrementAndGet();
					}
				};
				CountDownLatch ran = new CountDownLatch(1);
				Runnable task = ran::countDown;
				Callable<Object> add = () -> {
					barrier.await(10, SECONDS);
					pool.addTaskListener(listener, task);
					return null;
				};
				// invokeAll waits up to ten seconds for all four adds, and get() rethrows any
				// failure, such as a barrier timeout or a cancelled add.
				for (Future<Object> added : adders.invokeAll(Collections.nCopies(4, add), 10, SECONDS)) added.get();
				pool.schedule(task);
				await(ran);
				// The same listener added four times for one task is told four times, so
				// duplicates are kept, not merged.
				assertEquals(4, told.get(), "round " + round);
			}
		} finally {
			adders.shutdownNow();
			pool.shutdownNow();
		}
	}
}
