/**
 * Makes the ln.base_util package, with FormatUtil and WeakReferenceList, available to other
 * modules.
 */
module ln.base_util {
	exports ln.base_util;
}
