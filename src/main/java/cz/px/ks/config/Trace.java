/*
 * Static switches, all false until set copies them from the trace.* keys of a Config. Code that
 * traces checks a switch before writing to LOG. Per-feed switches sit in an array indexed by
 * FeedID ordinal and are read through internalFeed.
 */
package cz.px.ks.config;

import cz.px.ks.model.FeedID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Trace switches from conf/ks.ini (trace.* keys); LOG writes at trace level.
 */
public final class Trace {

    public static final Logger LOG = LogManager.getLogger("trace");

    public static boolean metadata;
    public static boolean databaseRead;
    public static boolean databaseWrite;
    public static boolean internalRequest;
    public static boolean internalResponse;
    public static boolean start;
    /**
     * One slot per FeedID, sized from FeedID.values(), so every feed has a switch.
     */
    private static boolean[] feeds = new boolean[FeedID.values().length];

    private Trace() {
    }

    public static void set(Config config) {
        metadata = config.flag("trace.metadata");
        databaseRead = config.flag("trace.database.read");
        databaseWrite = config.flag("trace.database.write");
        internalRequest = config.flag("trace.internal.request");
        internalResponse = config.flag("trace.internal.response");
        start = config.flag("trace.start");
        for (FeedID id : FeedID.values()) {
            // The key is trace.feed. followed by the enum constant name, matched exactly as the
            // name is written.
            feeds[id.ordinal()] = config.flag("trace.feed." + id.name());
        }
    }

    public static boolean internalFeed(FeedID feedID) {
        return feeds[feedID.ordinal()];
    }
}
