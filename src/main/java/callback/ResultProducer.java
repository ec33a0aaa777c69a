/*
 * A one-method task that may throw any exception; in that case its consumer sees null.
 */
package callback;

/**
 * Work run off the caller's thread whose result is handed to a ResultConsumer.
 */
public interface ResultProducer {
    Object call() throws Exception;
}
