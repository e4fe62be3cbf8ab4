/*
 * Times from a caller-set startTime. logElapsed records lastMark and formats the elapsed
 * milliseconds with a label.
 */
package app.mivara;

public final class Stopwatch {
    long startTime;
    private long lastMark;

    public final void logElapsed(String message) {
        lastMark = System.currentTimeMillis();
        final long deltaTime = lastMark - startTime;
        final String msg = String.format("%s: %dms", message, deltaTime);
    }
}
