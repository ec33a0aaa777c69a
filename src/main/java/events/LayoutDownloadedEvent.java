/*
 * Carries only the finished layout's id, fixed at construction and never changed.
 */
package events;

/**
 * Posted when a layout's download has finished.
 */
public final class LayoutDownloadedEvent {
    public final int layoutId;

    public LayoutDownloadedEvent(int layoutId) {
        this.layoutId = layoutId;
    }
}
