package timon.common;

/**
 * Logs errors on standard error; there is no window to show them in.
 */
public class Log {
	
	/**
	 * Logs the given throwable with its stack trace.
	 */
	public static void error(Throwable t) {
		// The stack trace goes to standard error.
		t.printStackTrace();
	}
	
	/**
	 * Logs the given throwable like {@link #error(Throwable)} and also tells the user its message.
	 */
	public static void showError(Throwable t) {
		// The full trace comes first, then the one-line message.
		error(t);
		System.err.println("Error: " + t.getMessage());
	}
	
}
