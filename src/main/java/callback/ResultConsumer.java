/*
 * A one-method callback; implementations must handle a null result.
 */
package callback;

/**
 * Takes the result of a ResultProducer; null when the producer failed.
 */
public interface ResultConsumer {
    void accept(Object result);
}
