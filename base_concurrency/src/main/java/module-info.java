/**
 * Exports and opens the concurrency package, needing the util module and annotations.
 */
open module ln.base_concurrency {
	requires ln.base_util;

	requires annotations;

	exports ln.base_concurrency;
}
