/*
 * Runs on whichever thread executes it and hands the stored result to the consumer only when kind
 * is 6.
 */
package dispatch;

import callback.ResultConsumer;

/**
 * Delivers a result to its consumer on the thread that runs it, by kind.
 */
public final class ResultDelivery implements Runnable {
    private final ResultConsumer consumer;
    private final int kind;
    private final Object result;

    public ResultDelivery(ResultConsumer consumer, int kind, Object result) {
        this.consumer = consumer;
        this.kind = kind;
        this.result = result;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6:
                // The result of a callable dispatch
                consumer.accept(result);
                break;
            // Every other kind is dropped silently, so the consumer is never called for it.
            default:
                break;
        }
    }
}
