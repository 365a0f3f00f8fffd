package ln.base_util;

public class FormatUtil {

	/**
	 * String.repeat throws IllegalArgumentException on a negative count.
	 */
	public static String repeat(String s, int count) {
		return s.repeat(count);
	}

	/**
	 * Pads the text with spaces on the left to the given width; a longer text is not cut.
	 */
	public static String right(String s, int width) {
		// Math.max keeps the count non-negative, e.g. "12345" at width 4 gives 0 spaces.
		return repeat(" ", Math.max(0, width - s.length())) + s;
	}
}
