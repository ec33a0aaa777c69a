/*
 * A marker event with no fields; its type alone carries the meaning.
 */
package events;

/**
 * Posted when no downloads are pending any more.
 */
public final class DownloadsCompleteEvent {
    public DownloadsCompleteEvent() {
    }
}
