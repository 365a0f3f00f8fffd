/*
 * Checks that a DaemonThread is a daemon, and that it is counted among the shared pool's
 * registered threads only while its work runs. It also checks that the count returns to its
 * earlier value whether the work returns or throws. System.err is captured for both runs, so the
 * test can also require that nothing at all is written there.
 */
package ln.base_concurrency;

import static ln.base_concurrency.ThreadPoolTest.await;
import static ln.base_concurrency.ThreadPoolTest.statusOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DaemonThreadTest {

	/**
	 * Reads the number from the shared pool's status block and fails the test if no such line is
	 * found.
	 */
	static int registeredThreads() {
		// The shared pool is created on first use.
		ThreadPool.getInstance();
		// The count may be left-padded with spaces, as in "-    3 registered threads running",
		// which is why the pattern allows one or more spaces after the dash.
		Matcher m = Pattern.compile("- +(\\d+) registered threads running").matcher(statusOf("ExecutionThreadPool"));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	void isCountedWhileItWorks() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The autoflushing capture collects anything written to System.err during both runs. The
		// finally block restores the real stream even if an assertion fails.
		System.setErr(new PrintStream(printed, true));
		try {
			for (boolean fails : new boolean[] {false, true}) {
				CountDownLatch started = new CountDownLatch(1);
				CountDownLatch release = new CountDownLatch(1);
				int before = registeredThreads();
				DaemonThread thread = new DaemonThread("TestDaemon") {
					protected void work() {
						started.countDown();
						await(release);
						if (fails) throw new IllegalStateException("broken");
					}

					// The test ends by expecting System.err to be empty, so the failing run
					// depends on this override returning false.
					protected boolean logThrowable(Throwable t) {
						return false;
					}
				};
				assertTrue(thread.isDaemon());
				thread.start();
				await(started);
				// This is checked while work is blocked on release, so the thread is certainly
				// inside work() at this point.
				assertEquals(before + 1, registeredThreads());
				release.countDown();
				thread.join(10000);
				assertFalse(thread.isAlive());
				// After the join the count must be back to before, including on the run that
				// threw, so the thread is unregistered however work ends.
				assertEquals(before, registeredThreads());
			}
		} finally {
			System.setErr(err);
		}
		assertEquals("", printed.toString());
	}
}
