package eu.zenladex.utils;

/**
 * Reports errors that the library handles itself, on the standard error stream.
 */
public final class ErrorReport {

    private ErrorReport() {
    }

    public static void report(String message) {
        System.err.println(message);
    }

    /**
     * Prints the full stack trace to standard error, like report(String).
     */
    public static void report(Throwable error) {
        error.printStackTrace();
    }

}
