// Stand-in for ua.naiksoftware.stomp.dto.LifecycleEvent (StompProtocolAndroid, not served): a connection state change.
package ua.naiksoftware.stomp.dto;

public class LifecycleEvent {

    public enum Type {
        OPENED, CLOSED, ERROR
    }

    private final Type type;
    private final Exception exception;

    public LifecycleEvent(Type type) {
        this(type, null);
    }

    public LifecycleEvent(Type type, Exception exception) {
        this.type = type;
        this.exception = exception;
    }

    public Type getType() {
        return type;
    }

    /** The cause of an ERROR event; null for the other types. */
    public Exception getException() {
        return exception;
    }
}
