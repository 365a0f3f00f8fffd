package ln.base_util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A thread-safe list that holds its objects weakly, so it does not keep them alive.
 */
public class WeakReferenceList<T> {
	/**
	 * Accessed only inside synchronized methods.
	 */
	private final List<WeakReference<T>> references = new ArrayList<>();

	public synchronized void add(T object) {
		references.add(new WeakReference<>(object));
	}

	/**
	 * Returns the objects that are still alive, in the order they were added, and drops the
	 * cleared references.
	 */
	public synchronized List<T> getObjects() {
		List<T> objects = new ArrayList<>();
		for (Iterator<WeakReference<T>> it = references.iterator(); it.hasNext(); ) {
			T object = it.next().get();
			if (object == null) {
				it.remove();
			} else {
				objects.add(object);
			}
		}
		// The returned list holds strong references, so the objects stay alive while the caller
		// uses it.
		return objects;
	}
}
