/**
 * Prints each reported error with its stack trace and keeps only the first exception.
 */
final class ErrorReporter {
	// first exception ever reported
	private static Exception firstError;

	static final void report(Exception error, String message) {
		// Later reports never replace the stored exception.
		if (firstError == null) {
			firstError = error;
		}

		System.out.println("ERROR: " + message);
		error.printStackTrace();
	}
}
