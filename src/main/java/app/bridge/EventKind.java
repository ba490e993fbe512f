/*
 * Three event kinds, each carrying a lowercase string label.
 */
package app.bridge;

public enum EventKind {
    ORDER("order"),
    CANCEL("cancel"),
    OTHER("other");

    public final String label;

    EventKind(String label) {
        this.label = label;
    }
}
