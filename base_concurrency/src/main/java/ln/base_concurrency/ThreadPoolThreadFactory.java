package ln.base_concurrency;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolThreadFactory implements ThreadFactory {
	private final AtomicInteger counter = new AtomicInteger(0);
	private final String namePrefix;

	public ThreadPoolThreadFactory() {
		this("ThreadPoolThread");
	}

	public ThreadPoolThreadFactory(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public Thread newThread(Runnable r) {
		// The name takes the counter before it is incremented, in one step, so the first thread is
		// "ThreadPoolThread(0)" and no two threads share a name.
		Thread thread = new Thread(r, namePrefix + "(" + counter.getAndIncrement() + ")");
		// This handler only sees exceptions that escape the Runnable the pool passes in.
		thread.setUncaughtExceptionHandler((t, e) -> {
			System.err.println("Thread " + t + " caught exception");
			e.printStackTrace();
		});
		return thread;
	}
}
