package events;

/**
 * Posted on the event bus when a media item fails while it expires.
 */
public final class MediaErrorEvent {
}
