/*
 * get and tag are the same; each call builds a new Logger, and nothing is cached.
 */
package uk.org.galrivio.log;

/**
 * The player's logging entry point: a Logger for a tag.
 */
public final class AppLog {
    private AppLog() {
    }

    public static Logger get(String tag) {
        return new Logger(tag);
    }

    public static Logger tag(String tag) {
        return get(tag);
    }
}
