/*
 * A mutable holder. Its no-argument constructor leaves type and payload null and isError false, to
 * be filled field by field.
 */
package uk.org.galrivio.sync;

/**
 * One message between the displays of a sync group: its type ("H" heartbeat, "M" message, "T" out
 * of sync), its payload, and whether it reports an error.
 */
public final class SyncMessage {
    public String type;
    public String payload;
    public boolean isError;

    public SyncMessage() {
    }

    public SyncMessage(final String type, final String payload) {
        this.type = type;
        this.payload = payload;
    }
}
