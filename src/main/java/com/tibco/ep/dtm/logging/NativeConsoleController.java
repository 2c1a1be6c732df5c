package com.tibco.ep.dtm.logging;

/**
 * Provide support for java code that want to redirect their
 * console output when the native log file is used.
 */
public interface NativeConsoleController {

	/**
	 * Redirect console output to the native logging facility.
	 */
	default void redirectConsoleOutput() {
		// noop
	}

	/**
	 * Restore console output after it was redirected.
	 */
	default void restoreConsoleOutput() {
		// noop
	}
}
