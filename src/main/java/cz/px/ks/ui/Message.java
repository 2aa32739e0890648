package cz.px.ks.ui;

import cz.px.ks.model.FeedID;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps text message and an (optional) status which can change UI status elements.
 */
public class Message {

    private static final Logger LOG = LogManager.getLogger(Message.class);

    public final String text;
    public final LocalDateTime timestamp;

    public final Event associatedEvent;

    public Message(String text) {
        this(text, null);
    }

    public Message(String text, Event associatedEvent) {
        this.text = text;
        // Taken from the system clock when the message is created, not when it is shown.
        this.timestamp = LocalDateTime.now();
        this.associatedEvent = associatedEvent;
    }

    public String shortFormat() {
        LocalTime tm = timestamp.toLocalTime();
        // Uses the local time of construction. For example, 9:05:03 gives "09:05:03   text" with
        // three spaces before the text.
        return String.format("%02d:%02d:%02d   %s", tm.getHour(), tm.getMinute(), tm.getSecond(), text);
    }

    /**
     * Loaded when the class initializes. If the "messages" bundle cannot be found, initialization
     * fails and every use of Message fails.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("messages");

    /**
     * Retrieves text from the resource bundle, returns the given string when no such string exists in the bundle
     */
    public static String get(String id) {
        try {
            return bundle.getString(id);
        } catch (MissingResourceException e) {
            LOG.warn("Missing ID in resource bundle: " + id);
            return id;
        }
    }

    /**
     * Retrieves text from the resource bundle, returns the given string when no such string exists in the bundle
     */
    public static String format(String id, Object... args) {
        try {
            String s = bundle.getString(id);
            // Only a missing key falls back. The fallback returns the raw id, and args are not
            // applied.
            return String.format(s, args);
        } catch (MissingResourceException e) {
            LOG.warn("Missing ID in resource bundle: " + id);
            return id;
        }
    }

    /**
     * Retrieves text from the resource bundle, returns the given string when no such string exists in the bundle. If
     * the id is found, a colon and given string is appended.
     */
    public static String getWith(String id, String append) {
        try {
            return bundle.getString(id) + ": " + append;
        } catch (MissingResourceException e) {
            LOG.warn("Missing ID in resource bundle: " + id);
            // The suffix is kept even when the key is missing, so "x" and "y" give "x: y".
            return id + ": " + append;
        }
    }

    public static String feed(FeedID feedID) {
        // The key is "feed_" followed by the enum constant name.
        return get("feed_" + feedID.name());
    }

    /**
     * Gets a simple message without any associated status handle.
     */
    public static Message of(String id) {
        return new Message(get(id));
    }

    /**
     * Message with a given event associated
     */
    public static Message of(String id, Event e) {
        return new Message(get(id), e);
    }

    /**
     * Message formated with formatter and parameters
     */
    public static Message ofFormat(String id, Object... args) {
        return new Message(format(id, args));
    }

}
