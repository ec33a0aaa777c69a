/*
 * An immutable holder of one untyped payload, set at construction.
 */
package core;

/**
 * Work put off for later; RunnableTask kind 14 reads its payload.
 */
public final class DeferredTask {
    public final Object payload;

    public DeferredTask(final Object payload) {
        this.payload = payload;
    }
}
