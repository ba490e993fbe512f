package app.bridge;

public enum Availability {
    READY,
    UNAVAILABLE
}
