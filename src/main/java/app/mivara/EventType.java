package app.mivara;

// Event type enum

public enum EventType {
    /**
     * Event codes map as 1 RIDE, 2 EXIT, 13 FILL, 6 TRANSITION, 9 CANCELLATION, 14 ISSUING.
     */
    RIDE, EXIT, FILL, TRANSITION, CANCELLATION, ISSUING, UNKNOWN
}
