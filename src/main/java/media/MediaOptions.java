/*
 * Wraps a name-to-value map as given, without copying it; a key mapped to null reads the same as a
 * missing one and yields the default.
 */
package media;

import java.util.Map;

/**
 * A media item's options, by name.
 */
public final class MediaOptions {
    private final Map<String, String> values;

    public MediaOptions(final Map<String, String> values) {
        this.values = values;
    }

    /**
     * The option's value, or def when it is not set.
     */
    public String getOption(final String name, final String def) {
        final String value = values.get(name);
        return value != null ? value : def;
    }
}
