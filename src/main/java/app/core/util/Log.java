/*
 * Prints each message as one line on standard output, prefixed with its category in brackets.
 */
package app.core.util;

/**
 * Trace lines on standard output.
 */
public class Log {
	private Log() {}

	public static void write(Object source, String category, String message) {
		System.out.println("[" + category + "] " + message);
	}
}
