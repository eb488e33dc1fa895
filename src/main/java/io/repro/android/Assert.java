package io.repro.android;

/**
 * Assertion
 */
public class Assert {
    /**
     * Assertion Failed
     * Crashes if the environment is configured to crash on soft assertion failures
     * @param message assertion failure message
     */
    static public void assertFailed(String message) {
        Log.a(message);
        if (Config.env.getShouldCrashOnSoftAssertionFailed())
            throw new AssertionError(message);
    }

    /**
     * Assertion Failed
     * Crashes if the environment is configured to crash on soft assertion failures
     * @param message assertion failure message
     * @param exception cause of the failure
     */
    static public void assertFailed(String message, Throwable exception) {
        Log.a(message, exception);
        if (Config.env.getShouldCrashOnSoftAssertionFailed())
            throw new AssertionError(message, exception);
    }
}
