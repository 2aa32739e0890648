package cz.px.ks.ui;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Status messages for UI - UI elements can change according to status of the communication etc.
 */
public class Event {

    public final EventSource source;

    public final EventAction action;

    /**
     * Unique within the process and increasing in creation order; the first event gets 1.
     */
    public final long serialNr;

    /**
     * Shared by all events. It is atomic, so concurrent constructors never get the same number.
     */
    private static AtomicLong counter = new AtomicLong(0);

    public Event(EventSource source, EventAction action) {
        this.source = source;
        this.action = action;
        this.serialNr = counter.incrementAndGet();
    }

}
